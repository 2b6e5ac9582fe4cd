package com.oracle.kdp;

/**
 * The debugger bridge of a proxy: a JDWP port for a Java debugger, carried to the VM's debug agent.
 */
public interface KDP {

    /**
     * Port the debugger attaches to; without it the proxy's -jdbport is used.
     */
    void setJdwpPort(int jdwpPort);

    /**
     * Replaces every path, including those added with addPath.
     */
    void setClasspath(String classpath);

    String getClasspath();

    void addPath(String path);

    void removePath(String path);

    /**
     * Adds the class path of an application; the id returned removes it again.
     */
    int addApplication(String path);

    /**
     * Takes the id addApplication returned; an unknown id changes nothing.
     */
    void removeApplication(int applicationId);

    /**
     * Opens the debugger port; dir is the directory relative class path entries are taken from.
     */
    void start(String dir);

    /**
     * Closes the debugger side and the VM side.
     */
    void stop();
}
