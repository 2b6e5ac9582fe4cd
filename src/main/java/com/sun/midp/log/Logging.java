package com.sun.midp.log;

import org.apache.log4j.Logger;

/**
 * MIDP logging API on top of log4j. Each channel maps to the logger "VM." plus the channel name.
 * REPORT_LEVEL and the enable flags are stored but never consulted by report, trace or assertTrue.
 */
public class Logging {

    // Main reporting flags:
    /** Logging level */
    static public int     REPORT_LEVEL   = Constants.REPORT_LEVEL;
    /** Assertion logging flag */
    static public boolean ASSERT_ENABLED = Constants.ASSERT_ENABLED;
    /** Trace monitoring flag */
    static public boolean TRACE_ENABLED  = Constants.TRACE_ENABLED;

    /**
     * Value for the argument of 
     * {@link #setReportLevel(int)} to keep the current level 
     */
    final public static int CURRENT = Constants.LOG_CURRENT;

    /* Reporting severity levels */
    final public static int INFORMATION = Constants.LOG_INFORMATION;
    final public static int WARNING     = Constants.LOG_WARNING;
    final public static int ERROR       = Constants.LOG_ERROR;
    final public static int CRITICAL    = Constants.LOG_CRITICAL;
    /** Disable report for all channels */
    final public static int DISABLED    = Constants.LOG_DISABLED;

    private static final String PARENT_LOGGER_PREFIX = "VM.";

    /**
     * Get the log4j Logger object for the given channel ID.
     **/
    private static Logger getLogger(int channelID) {
        // Each call asks log4j for the logger by name; log4j returns the same instance for the
        // same name.
        return Logger.getLogger(PARENT_LOGGER_PREFIX + LogChannels.getChannelName(channelID));
    }

    /**
     * The default logger.
     */
    private static final Logger DEFAULT_LOGGER = getLogger(0);

    /**
     * Report a message to the given logging channel
     *
     * @param severity to be used for reporting
     * @param channelID to report message to
     * @param message string to be reported
     */
    static public void report(int severity, int channelID, String message) {
        // severity is not filtered against REPORT_LEVEL here; log4j's own configuration decides
        // what is written.
        Logger logger = getLogger(channelID);
        switch (severity) {
          case Logging.INFORMATION:
            logger.info(message);
            break;
          // Warnings are logged at log4j debug level, so they are hidden under a configuration
          // that only passes info and above.
          case Logging.WARNING:
            logger.debug(message);
            break;
          case Logging.ERROR:
            logger.error(message);
            break;
          case Logging.CRITICAL:
            logger.fatal(message);
            break;
          // An out-of-range severity is still logged, at the highest level, with its number put
          // before the message.
          default:
            logger.fatal("(Unknown severity " + severity + ") " + message);
            break;
        }
    }

    /**
     * Log a trace message with the given exception to the default logger.
     *
     * @param e Throwable instance to be used for printing exception stack
     * @param message string to be reported
     */
    static public void trace(Throwable e, String message) {
        // Goes to channel 0 at log4j trace level whatever TRACE_ENABLED says.
        DEFAULT_LOGGER.trace(message, e);
    }

    /**
     * Verifies the provided condition and logs a message if it is false.
     *
     * @param condition boolean expression to be checked
     * @param message to be logged in the case of failure
     */
    static public void assertTrue(boolean condition, String message) {
        // Runs whatever ASSERT_ENABLED says and only logs, so a false condition never throws.
        if (!condition) {
            DEFAULT_LOGGER.debug("ASSERT FAILED: " + message);
        }
    }

    // Settings methods section:

    /**
     * Set logging report level limit.
     *
     * @param level reporting level defined in Constants.java
     */
    static public void setReportLevel(int level) {
        // CURRENT (-1) keeps the level; any other value is stored without a range check.
        if (level != Logging.CURRENT) {
            REPORT_LEVEL = level;
        }
    }

    /**
     * Set flag for internal trace monitoring.
     * 
     * @param value positive to enable, zero to disable, negative to keep
     */
    static public void enableTrace(int value) {
        // For example 5 enables trace, 0 disables it, and -3 keeps the current setting.
        if (value >= 0) {
            TRACE_ENABLED = value > 0;
        }
    }

    /**
     * Sets flag for assertions execution.
     * 
     * @param value positive to enable, zero to disable, negative to keep
     */
    static public void enableAsserts(int value) {
        // Uses the same encoding as enableTrace.
        if (value >= 0) {
            ASSERT_ENABLED = value > 0;
        }
    }

    /**
     * Does nothing.
     *
     * @param foundation unused
     */
    static public void initLogSettings(int foundation) {
    }
}
