/*
 * Locates the folder holding this class's jar, picks an OS- and architecture-specific jcomm2me
 * subfolder beneath it, and wires that native library and its jars into the running JVM.
 * addJCommToClasspath is the single public entry: it records the native library path in the
 * jcomm2melib system property, then appends two comm.jar paths to the system class loader through
 * a reflectively opened method. Any exception along the way is rethrown wrapped in
 * CommUtilsException.
 */
package com.oracle.vmagent.proxy.transport;

import com.oracle.vmagent.util.Logger;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;

public final class CommUtils {
    /**
     * Checked wrapper that addJCommToClasspath uses for every exception it catches, keeping the
     * original as the cause.
     */
    public static class CommUtilsException extends Exception {
        public CommUtilsException(final String message) {
            super(message);
        }

        public CommUtilsException(final String message, final Throwable cause) {
            super(message, cause);
        }

        public CommUtilsException(final Throwable cause) {
            super(cause);
        }
    }

    private CommUtils() {
        //Hide constructor
    }

    /**
     * Adds the jcomm jars to the system classloader at runtime via reflection.
     */
    public static void addJCommToClasspath() throws CommUtilsException {
        try {
            // Removes an installed security manager first, so the reflective access and classpath
            // changes below are not refused by permission checks. With none installed the call is
            // skipped, as current JDKs refuse it.
            if (System.getSecurityManager() != null) {
                System.setSecurityManager(null);
            }

            // Computed once and passed to both the library path and the jar list, so both resolve
            // under the same folder.
            final String proxyPath = proxyPath();
            System.setProperty("jcomm2melib", getjcommlib(proxyPath));
            // The system class loader is not a URLClassLoader since JDK 9; its package-private
            // appendToClassPathForInstrumentation is opened by the jar's Add-Opens entry.
            final Method method = ClassLoader.getSystemClassLoader().getClass().getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
            method.setAccessible(true);
            final File[] files = getjcommcp(proxyPath);

            final ClassLoader sys = ClassLoader.getSystemClassLoader();

            for (final File file : files) {
                Logger.info("Adding to the system classpath: " + file);
                // Paths go in as strings, in array order: the shared jar first, then the
                // platform-specific one.
                method.invoke(sys, new Object[]{file.getPath()});
            }
        } catch (final Exception e) {
            throw new CommUtilsException(e);
        }
    }

    private static String getJcommFolder(final String proxyPath) {
        String result = proxyPath + File.separator + "jcomm2me" + File.separator;
        final String osName = System.getProperty("os.name");
        final String osArch = System.getProperty("os.arch");
        // Windows is matched by a "Windows " prefix with a trailing space; amd64 and ia64 select
        // win64, any other arch win32. Linux picks linux64 whenever the arch contains "64", e.g.
        // "aarch64". Other OS names are used verbatim as "<os.name>-<os.arch>".
        if (osName.startsWith("Windows ")) {
            return !"amd64".equals(osArch) && !"ia64".equals(osArch) ? result + "win32" + File.separator : result + "win64" + File.separator;
        } else if (osName.equals("SunOS")) {
            return result + "solaris" + "-" + osArch + File.separator;
        } else if (osName.equals("Linux")) {
            return osArch.contains("64") ? result + "linux64" + File.separator : result + "linux32" + File.separator;
        } else {
            return result + osName + "-" + osArch + File.separator;
        }
    }

    private static String getjcommlib(final String proxyPath) {
        // Uses the same Windows test as the folder choice: comm.dll on Windows, libcomm.so
        // elsewhere, appended to a folder path that already ends in a separator.
        return getJcommFolder(proxyPath) + (System.getProperty("os.name").startsWith("Windows ") ? "comm.dll" : "libcomm.so");
    }

    private static File[] getjcommcp(final String proxyPath) {
        final String jcommFolder = getJcommFolder(proxyPath);
        // The folder already ends with a separator, so the paths contain a doubled one; the first
        // entry climbs to a sibling share folder, e.g. proxy/jcomm2me/linux64//../share/comm.jar,
        // and the second sits inside the platform folder.
        return new File[]{new File(jcommFolder + File.separator + ".." + File.separator + "share" + File.separator + "comm.jar"), new File(jcommFolder + File.separator + "comm.jar")};
    }

    private static String proxyPath() {
        // Goes through a URI so escaped characters such as %20 in the location are decoded; for a
        // jar at /opt/agent/agent.jar this yields /opt/agent.
        return new File(URI.create(CommUtils.class.getProtectionDomain().getCodeSource().getLocation().toString())).getParentFile().getAbsolutePath();
    }

}
