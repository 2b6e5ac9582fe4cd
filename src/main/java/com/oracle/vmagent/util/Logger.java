/*
 * Routes the program's logging through one static log4j logger. The plain methods pass a message
 * straight through at debug, info, error or trace level, and the variadic ones build it with
 * String.format first. initConsole picks the level and the destination from command-line flags and
 * attaches one appender to the root logger, replacing any appender an earlier call installed.
 */
package com.oracle.vmagent.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

public class Logger {
    /**
     * Appender attached by the latest initConsole call, kept so the next call can close it first.
     */
    static private WriterAppender console = null;
    static private final org.apache.log4j.Logger log4j = org.apache.log4j.Logger.getLogger(Logger.class);

    static public void debug(String str) {
        log4j.debug(str);
    }
    static public void info(String str) {
        log4j.info(str);
    }
    static public void error(String str) {
        log4j.error(str);
    }
    static public void trace(String str) {
        log4j.trace(str);
    }
    static public void debug(String str, Object ... a) {
        log4j.debug(String.format(str, a));
    }
    static public void info(String str, Object ... a) {
        log4j.info(String.format(str, a));
    }
    static public void error(String str, Object ... a) {
        log4j.error(String.format(str, a));
    }
    static public void trace(String str, Object ... a) {
        log4j.trace(String.format(str, a));
    }

    static public void initConsole(String[] args) {
        if (console != null) {
            console.close();
            // This clears every appender on the root logger, not only the one held in console.
            org.apache.log4j.Logger.getRootLogger().removeAllAppenders();
            console = null;
        }
        Level level = Level.INFO;
        String path = null;
        // Unknown arguments are ignored, and a repeated -fileLog keeps the last path.
        for (int idx = 0; idx < args.length; idx++) {
            if (args[idx].equals("-debug")) {
                level = Level.DEBUG;
            } else if (args[idx].equals("-i")) {
                // Lowers only from INFO, so -debug wins whether it comes before or after -i.
                if (level == Level.INFO) {
                    level = Level.ERROR;
                }
            } else if (args[idx].equals("-fileLog")) {
                if (idx < args.length - 1) {
                    idx++;
                    path = args[idx];
                } else {
                    // With no value after the flag, the path keeps any earlier value, or null if
                    // there was none.
                    System.err.println("Options error: missing -fileLog value");
                }
            }
        }
        if (path != null) {
            try {
                console = new FileAppender(new PatternLayout(), path);
            } catch (IOException e) {
                System.err.println("Cannot create file logger: " + e);
            }
        }
        // Still null when no path was given or the FileAppender could not be created.
        if (console == null) {
            console = new ConsoleAppender(new PatternLayout());
        }
        log4j.setLevel(level);
        console.setThreshold(level);
        console.activateOptions();
        org.apache.log4j.Logger.getRootLogger().addAppender(console);
    }

    static public void errorStackTrace(Throwable th) {
        StringWriter sw = new StringWriter();
        th.printStackTrace(new PrintWriter(sw));
        log4j.error(sw.toString());
    }
}
