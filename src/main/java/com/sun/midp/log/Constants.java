package com.sun.midp.log;

/**
 * Compile-time logging defaults. Levels go up with severity from 0 to 4, and DISABLED is the
 * highest.
 */
public class Constants {
    /**
     * Value for the argument of setReportLevel()
     * to keep the current level
     */
    final public static int LOG_CURRENT = -1;

    /* Reporting severity levels */

    final public static int LOG_INFORMATION = 0;
    /**
     * Logging.report maps WARNING to log4j debug, not warn.
     */
    final public static int LOG_WARNING     = 1;
    final public static int LOG_ERROR       = 2;
    final public static int LOG_CRITICAL    = 3;
    /** All channels will be disabled */
    final public static int LOG_DISABLED    = 4;

    /**
     * Trace flag declaration that can be changed
     * according to application needs
     */
    final static public boolean TRACE_ENABLED     = true;
    /**
     * Assertion flag declaration that can be changed
     * according to application needs
     */
    final static public boolean ASSERT_ENABLED    = true;

    /**
     * Log reporting level constant that can be changed
     * according to application needs
     */
    final static public int     REPORT_LEVEL      = LOG_INFORMATION;
}
