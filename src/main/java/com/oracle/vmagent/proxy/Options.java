/*
 * Holds every proxy setting as a public mutable field with a default, filled in from command-line
 * arguments and then from proxyOptions.txt. parseOptions walks the arguments from left to right,
 * and options that take a value consume the next element through parseString, parseInt or
 * parseDir. Those helpers log the problem and keep the old value when the value is missing or
 * invalid. The file is parsed after the arguments, so a setting in it overrides the same option
 * given on the command line, and the -configs argument decides where the file is looked up. clone
 * gives a shallow copy, and static helpers derive fixed port numbers.
 */
package com.oracle.vmagent.proxy;

import com.oracle.vmagent.util.Configs;
import com.oracle.vmagent.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The structure to contain all parsed command line options.
 */
public class Options implements Cloneable {
    /**
     * Only prints text; the parser does not read it, and -help just sets the help flag.
     */
    public static void usage() {
        System.out.println(
                "java -jar proxy.jar \n" +
                        "    [-serverSocketPort <port>] [-socket <addr> [-socketPort <port>]]\n" +
                        "    [-keystoreFile <file-name> -keystorePassword <password> -keypairAlias <alias> -keypairPassword <password>]\n" +
                        "    [-deviceAuthId <value> ]" +
                        "[-serial <port-name> [-baudRate <value>]] [-jdbport <port>] \n" +
                        "    [-cliport <port>] [-cliAcceptAnyHost] [-i][-bcastports <request port> <response port>]\n" +
                        "    [-nocycle] [-flightRec [-play|-rec]] [-clog] [-cpuprof] [-tree] [-mlog] \n" +
                        "    [-fileLog <filename>] [-configs <dir>] [-work <dir>] [-debug] [-debugModel <bits>] \n" +
                        "    [-default (tty|tcp|file)] [-storageRoot <path>] [-detect] [-profileSystemCalls] [-help]\n" +
                        "\n" +
                        " -serverSocketPort server socket port of the proxy for VMs to connect to \n" +
                        " -socket address of the VM to connect from the proxy \n" +
                        "   -socketPort socket port of the VM to connect from the proxy \n" +
                        " -keystoreFile < file> & -keystorePassword <password> define a keystore (JKS) with \n" +
                        "    a valid keypair, of which the certificate is installed on the device\n" +
                        "    by means of \"ks-import -proxy\" or \"mekeytool -import -proxy\" commands.\n" +
                        " -keypairAlias <alias> & -keypairPassword <password> identify the certain keypair\n" +
                        "    in the keystore defined above. Please note that the device might be configured\n" +
                        "    to require secured connection (proxy.secured = true). In this case the proxy\n" +
                        "    falls in the secured mode, so the keystore parameters MUST be properly set.\n" +
                        " -deviceAuthId <value> enable device authentication. The value MUST be equal to \n" +
                        "    \"proxy.deviceAuthId\" property on the connected device \n" +
                        " -serial port name for the communication with the VM \n" +
                        "   -baudRate baud rate for the serial based communication with the VM \n" +
                        " -jdbport port of the proxy for Java debugger connection from IDE \n" +
                        " -cliport port of the proxy for CLI connection \n" +
                        " -cliAcceptAnyHost accept connections to CLI from any host,\n" +
                        "   by default, only localhost connections are accepted\n" +
                        " -cliDisable disable CLI connection\n" +
                        " -cliForceEnable force CLI enable even is -cliDisable is specified\n" +
                        " -i interactive mode, CLI in the command shell proxy is launched from\n" +
                        " -bcastports ports to use for udp broadcast device detection\n" +
                        " -nocycle do not reconnect the proxy on dropped connection with VM \n" +
                        " -flightRec use flight recorder \n" +
                        "   -rec start flight recording \n" +
                        "   -play play flight recorded data log \n" +
                        " -clog log Java method calls and exits \n" +
                        " -fileLog to switch proxy log4j console output to file \n" +
                        " -configs directory with ROM mapping data and other setting files \n" +
                        " -work directory to save logs, dumps, etc. produced by the proxy \n" +
                        " -dumpStamp use timestamp in Java heap dumps instead of single file rewrite \n" +
                        " -dumpHPROF generate Java heap dump in HPROF format along with plain text dump \n" +
                        " -dumpNullRefs preserve null refs in the Java heap dump in plain text format \n" +
                        " -cpuprof collect CPU profiling data for Java methods \n" +
                        " -tree maintain Java methods call tree\n" +
                        " -mlog log VM model events \n" +
                        " -proxyhost HTTP proxy address for outbound IP connections from the proxy \n" +
                        " -proxyport HTTP proxy port for outbound IP connections from the proxy \n" +
                        " -debug debug level of the proxy logging \n" +
                        " -debugModel flags for extra checks and prints for VM model debugging \n" +
                        " -default default redirection for tty, out & err channels \n" +
                        " -storageRoot path to store temporary installation files to \n" +
                        " -detect initiate device detection for 10s and exit\n" +
                        " -profileSystemCalls enable profiling for system (ROMized) method calls \n" +
                        " -kdpcp enable automatic KDP subsystem start with the given classpath \n" +
                        " -help this usage info \n" +
                        " -nokeepalive disable checking of connected device availability\n");
    }

    // the port for VM to connect to when -serverSocketPort is given
    public int vmTCPPort = 2200;
    // the port for IDE to connect to debug this app
    public int ideDebuggerTCPPort = 2801; // default value for IDE debugger port
    // ports to use for UDP broadcast based device detection
    public int udpDetectionRequestPort = 55208;
    /**
     * Paired with udpDetectionRequestPort; -bcastports sets both, request port first.
     */
    public int udpDetectionResponsePort = 55209;
    /**
     * Set by -detect.
     */
    public boolean deviceDetection = false;

    /**
     * Chosen with -default, whose value is upper-cased before lookup, so "tcp" and "TCP" both
     * select TCP.
     */
    public enum OutputType {
        TTY, TCP, FILE
    }

    /**
     * Setting this does not stop parsing; the remaining arguments are still applied.
     */
    public boolean help = false;
    public boolean flightRecorderPlayerOn = false;
    public OutputType defaultChannelOutput = OutputType.TTY;
    /**
     * Cleared by -nocycle.
     */
    public boolean reconnectOnDrop = true;
    public boolean flightRec = true;

    /**
     * These four stay null unless their options are given.
     */
    public String keystoreFile = null;
    public String keystorePassword = null;
    public String keypairAlias = null;
    public String keypairPassword = null;

    /**
     * A -deviceAuthId with no value following it yields an empty string, not null.
     */
    public String deviceAuthId = null;

    // this will be false if -serverSocketPort or -cldcvm option is given
    public boolean useClientSocket = true;

    // the address of the VM to connect to, set by -socket option
    public String deviceAddr = "localhost";
    // the port for this app to make connection to the VM
    public int devicePort = 2201;

    // the port for CLI connection
    public int cliTCPPort = 65002;
    public boolean cliAcceptAnyHost = false;
    /**
     * Defaults to false until -i is given.
     */
    public boolean isInteractive;
    public boolean debug = false;

    // if -serial option is given 
    public boolean useSerialPort = false;
    // serial port designator if -serial option is given
    public String serialPortName = "COM1";
    public int serialPortBaudRate = 115200;
    /**
     * Set by -cldcvm, which also clears useClientSocket.
     */
    public boolean skipHandshake = false;

    public boolean methodCallLoggerOn = false;
    public boolean methodTreeOn = false;
    public boolean vmModelLogOn = false;
    /**
     * Set by -rec, while -play sets flightRecorderPlayerOn.
     */
    public boolean flightRecorderOn = false;
    public boolean traceContext = false;
    /**
     * -cpuprof sets this together with traceContext.
     */
    public boolean cpuprof = false;
    public boolean profileSystemCalls = false;
    public boolean dumpStamp = false;
    public boolean dumpHPROF = true;
    public boolean dumpNullRefs = false;

    /**
     * Plain file names; the parser never changes them.
     */
    public String callLogFileName = "callLog.txt";
    public String vmModelLogFileName = "vmmodelLog.txt";
    public String vmHeapDumpFileName = "vmheapDump.txt";
    public String flightRecorderFileName = "flightRec.bin";
    /**
     * An empty default; -configs replaces it with an absolute directory path ending in the file
     * separator.
     */
    public String configDir = "";
    /**
     * Null unless -work names an existing directory, in which case it ends in the file separator.
     */
    public String workDir;

    /**
     * Final, so no option or file entry can change it.
     */
    public final int initialHeapSize = 16000;
    /**
     * No option sets this, so it keeps its default unless code assigns it directly.
     */
    public boolean isLittleEndian = true;

    /**
     * Defaults to the JVM temporary directory; -storageRoot and -storageroot both override it.
     */
    public String storageRoot = System.getProperty("java.io.tmpdir");

    public String kdpClassPath;

    public boolean autotestMode = false;
    public String autotestJadUrl = "http://127.0.0.1:8080/test/getNextApp.jad";

    /**
     * -cliDisable clears this and -cliForceEnable sets forceCLIEnable; the two are stored
     * independently and neither option changes the other.
     */
    public boolean isCLIEnabled = true;
    public boolean forceCLIEnable = false;
    /**
     * Cleared by -nokeepalive.
     */
    public boolean keepAlive = true;

    /**
     * Single-bit masks that can be combined in debugModel.
     */
    public static final int CHECK_ADDED_OBJECTS = 1;
    public static final int CHECK_DEAD_TASK_OBJECTS = 2;
    public static final int PRINT_MODEL_BYTES = 4;
    /**
     * -debugModel ORs its value into this, so the default CHECK_ADDED_OBJECTS bit cannot be
     * cleared from the command line; for example, "-debugModel 4" gives 1 | 4 = 5.
     */
    public int debugModel = Options.CHECK_ADDED_OBJECTS;

    /**
     * No option sets this.
     */
    public int networkInterfaceRescanSeconds = 180;

    /**
     * True when any bit of mask is set; with debugModel 5, mask 4 gives true and mask 2 gives
     * false.
     */
    public boolean debugModel(int mask) {
        return (debugModel & mask) != 0;
    }

    /**
     * Looked up through Configs.getConfigStream under configDir.
     */
    private static final String OPTIONS_FILE_NAME = "proxyOptions.txt";

    /**
     * Keeps every default and does not read the options file.
     */
    public Options() {
    }

    public Options(String[] args) {
        // The arguments go first so that a -configs given there decides which directory
        // parseOptionsFile searches.
        parseOptions(args);
        parseOptionsFile();
    }

    /**
     * arg is the index of the option name. The next element is returned as is, even if it looks
     * like another option: "-socket -debug" sets deviceAddr to "-debug".
     */
    private String parseString(String[] args, int arg, String def) {
        if (arg + 1 < args.length) {
            return args[arg + 1];
        }
        Logger.error("Options error: missing " + args[arg] + " value");
        return def;
    }

    /**
     * Succeeds only for an existing directory and returns its absolute path with a trailing
     * separator; a missing value, a non-directory or a nonexistent path logs an error and keeps
     * def.
     */
    private String parseDir(String[] args, int arg, String def) {
        String dirName = parseString(args, arg, null);
        File dir = (dirName != null) ? new File(dirName) : null;
        if (dir != null && dir.isDirectory()) {
            return dir.getAbsolutePath() + File.separator;
        }
        Logger.error("Options error: wrong " + args[arg] + "directory path");
        return def;
    }

    /**
     * A missing value or one that is not a decimal int returns def, but the caller has still
     * advanced past the value slot.
     */
    private int parseInt(String[] args, int arg, int def) {
        if (arg + 1 < args.length) {
            try {
                return Integer.parseInt(args[arg + 1]);
            } catch (NumberFormatException exception) {
                Logger.error("Options error: invalid " +
                        args[arg] + " value");
            }
        } else {
            Logger.error("Options error: missing " + args[arg] + " value");
        }
        return def; // makes sense to fail with the default value
    }

    /**
     * Each value-taking case passes i++, so the helper reads args[i + 1] and the loop increment
     * then skips the value. For {"-socketPort", "2300"}, parseInt reads args[1], i becomes 1 and
     * then 2, and the loop ends.
     */
    public void parseOptions(String[] args) {
        // No arguments leaves every field at its default; the message just names them.
        if (args.length == 0) {
            Logger.info("Starting with default parameters: -socket localhost -socketPort 2201 -jdbport 2801");
        } else {
            for (int i = 0; i < args.length; i++) {
                Logger.debug("Parsing option '" + args[i] + "'");
                switch (args[i]) {
                    case "-keystoreFile" :
                        keystoreFile = parseString(args, i++, keystoreFile);
                        break ;
                    case "-keystorePassword" :
                        keystorePassword = parseString(args, i++, keystorePassword);
                        break ;
                    case "-keypairAlias" :
                        keypairAlias = parseString(args, i++, keypairAlias);
                        break ;
                    case "-keypairPassword" :
                        keypairPassword = parseString(args, i++, keypairPassword);
                        break ;
                    case "-deviceAuthId" :
                        deviceAuthId = parseString(args, i++, "");
                        break ;
                    case "-serverSocketPort":
                        vmTCPPort = parseInt(args, i++, vmTCPPort);
                        // The socket mode is set by whichever of -serverSocketPort, -socket or
                        // -cldcvm comes last.
                        useClientSocket = false;
                        break;
                    case "-socket":
                        useClientSocket = true;
                        deviceAddr = parseString(args, i++, deviceAddr);
                        break;
                    case "-socketPort":
                        devicePort = parseInt(args, i++, devicePort);
                        break;
                    case "-jdbport":
                        ideDebuggerTCPPort = parseInt(args, i++, ideDebuggerTCPPort);
                        break;
                    case "-nocycle":
                        reconnectOnDrop = false;
                        break;
                    case "-flightRec":
                        flightRec = true;
                        break;
                    case "-fileLog":
                        // The value is skipped and nothing is stored in this class.
                        i++; break;
                    case "-play":
                        flightRecorderPlayerOn = true;
                        break;
                    case "-rec":
                        flightRecorderOn = true;
                        break;
                    case "-clog":
                        methodCallLoggerOn = true;
                        break;
                    case "-tree":
                        methodTreeOn = true;
                        break;
                    case "-context":
                        traceContext = true;
                        break;
                    case "-mlog":
                        vmModelLogOn = true;
                        break;
                    case "-serial":
                        useSerialPort = true;
                        serialPortName = parseString(args, i++, serialPortName);
                        break;
                    case "-baudRate":
                        serialPortBaudRate = parseInt(args, i++, serialPortBaudRate);
                        break;
                    case "-help":
                        help = true;
                        break;
                    case "-cpuprof":
                        cpuprof = true;
                        // CPU profiling also needs context tracing
                        traceContext = true;
                        break;
                    case "-configs":
                        configDir = parseDir(args, i++, configDir);
                        break;
                    case "-work":
                        workDir = parseDir(args, i++, workDir);
                        break;
                    case "-dumpStamp":
                        dumpStamp = true;
                        break;
                    case "-dumpNullRefs":
                        dumpNullRefs = true;
                        break;
                    case "-dumpHPROF":
                        dumpHPROF = true;
                        break;
                    case "-cliport":
                        cliTCPPort = parseInt(args, i++, cliTCPPort);
                        break;
                    case "-cliAcceptAnyHost":
                        cliAcceptAnyHost = true;
                        break;
                    case "-cliDisable":
                        isCLIEnabled = false;
                        break;
                    case "-cliForceEnable":
                        forceCLIEnable = true;
                        break;
                    case "-i":
                        isInteractive = true;
                        break;
                    case "-bcastports":
                        // Two values are consumed. For "-bcastports 6000 6001" at i = 0, the first
                        // call reads args[1] and moves i to 1, the second reads args[2] and moves
                        // i to 2, and the loop continues at 3.
                        udpDetectionRequestPort = parseInt( args, i++, udpDetectionRequestPort );
                        udpDetectionResponsePort = parseInt( args, i++, udpDetectionResponsePort );
                        break;
                    case "-proxyhost":
                        String host = parseString(args, i++, null);
                        if (host != null) {
                            // These are JVM-wide system properties, so they take effect for the
                            // whole process and are not part of this object or its clones.
                            System.setProperty("http.proxyHost", host);
                        }
                        break;
                    case "-proxyport":
                        String port = parseString(args, i++, null);
                        if (port != null) {
                            System.setProperty("http.proxyPort", port);
                        }
                        break;
                    case "-debug":
                        debug = true;
                        break;
                    case "-debugModel":
                        debugModel |= parseInt(args, i++, debugModel);
                        break;
                    case "-detect":
                        deviceDetection = true;
                        break;
                    case "-profileSystemCalls":
                        profileSystemCalls = true;
                        break;
                    case "-default":
                        // A value other than tty, tcp or file, in any case, makes valueOf throw
                        // IllegalArgumentException, which is not caught here.
                        defaultChannelOutput = OutputType.valueOf(
                                parseString(args, i++, "tty").toUpperCase());
                        break;
                    case "-kdpcp":
                        kdpClassPath = parseString(args, i++, null);
                        break;
                    // Both spellings are accepted.
                    case "-storageroot":
                    case "-storageRoot":
                        storageRoot = parseString(args, i++, storageRoot);
                        break;
                    case "-autotest":
                        autotestMode = true;
                        // The value after -autotest replaces the default address.
                        autotestJadUrl = parseString(args, i++, autotestJadUrl);
                        break;
                     case "-cldcvm":
                        skipHandshake = true;
                        useClientSocket = false;
                        break;
                    case "-nokeepalive":
                        keepAlive = false;
                        break;
                    default:
                        // An unknown argument is logged and skipped; it does not consume a
                        // following value.
                        Logger.error("Unknown argument: " + args[i]);
                }
            }
        }
    }

    /**
     * Every line is split on runs of spaces and tabs, and all tokens are joined into one array, so
     * a value may sit on the line after its option. An empty line, or leading whitespace, yields
     * an empty token that parseOptions reports as an unknown argument. The reader decodes with the
     * platform default charset.
     */
    private void parseInputStream(InputStream stream) throws IOException {
        ArrayList<String> commands = new ArrayList<>();
        BufferedReader br = new BufferedReader(new InputStreamReader(stream));
        while (br.ready()) {
            Collections.addAll(commands, br.readLine().split("([ \\t]+)"));
        }
        // Skipping an empty file avoids parseOptions logging the start-with-defaults message a
        // second time.
        if (!commands.isEmpty()) {
            parseOptions(commands.toArray(new String[commands.size()]));
        }
    }

    /**
     * try-with-resources closes the stream; a missing file is only a debug message, and any other
     * I/O failure is logged with a stack trace while the options parsed so far remain in effect.
     */
    public void parseOptionsFile() {
        try (InputStream stream = Configs.getConfigStream(configDir, OPTIONS_FILE_NAME)) {
            Logger.info("Parsing options file " + OPTIONS_FILE_NAME);
            parseInputStream(stream);
        } catch (FileNotFoundException e) {
            Logger.debug("Option file not found at config dir:" + configDir);
        } catch (IOException e) {
            Logger.error("Failed to parse options file " + OPTIONS_FILE_NAME);
            e.printStackTrace();
        }
    }

    /**
     * A shallow copy: reference fields are shared with the original. The null return is
     * unreachable in practice because the class implements Cloneable.
     */
    public Options clone() {
        try {
            return (Options) super.clone();
        } catch (CloneNotSupportedException e) {
            Logger.error("Options clone error");
        }
        return null;
    }

    /**
     * A fixed base plus the channel id, independent of any option; cid 3 gives 55503.
     */
    public static int getChannelForwardTCPPort(int cid) {
        return 55500 + cid;
    }

    /**
     * Fixed and independent of any option; it equals getChannelForwardTCPPort(16).
     */
    public static int getLogTCPPort() {
        return 55516;
    }
}
