package com.oracle.midp.cli;

import com.oracle.swm.Suite;
import com.oracle.swm.SuiteManager;
import com.oracle.swm.SuiteNotFoundException;
import com.oracle.swm.SuiteType;
import com.oracle.swm.Task;
import com.oracle.swm.TaskManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Lookups shared by the CLI commands that name a suite or a running MIDlet.
 */
public class CliHelper {

    /**
     * Finds a suite by its index in the ams-list numbering or by its exact "NAME|VENDOR" key.
     *
     * @return the suite, or null when none matches
     */
    public static Suite getSuite(SuiteManager suiteManager, String key) throws IOException {
        // Only application suites are listed, so the index counts within this list, as ams-list
        // does.
        List<Suite> suites = suiteManager.getSuites(SuiteType.APPLICATION);
        if (suites == null) {
            return null;
        }
        // A key without '|' is read as a 0-based index: "0" is the first suite, and "-1", "9" with
        // 3 suites, or "abc" give null. A key with '|' must match exactly, e.g. "Demo|Vendor".
        if (key.indexOf('|') == -1) {
            try {
                int index = Integer.parseInt(key);
                return index >= 0 && index < suites.size() ? suites.get(index) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        for (Suite suite : suites) {
            try {
                // Null entries never match.
                if (suite != null && key.equals(suite.getName() + "|" + suite.getVendor())) {
                    return suite;
                }
            } catch (SuiteNotFoundException e) {
                // skipped, as ams-list does
            }
        }
        return null;
    }

    /**
     * Finds the running task of the given MIDlet (1-based) of the suite.
     *
     * @return the task, or null when the MIDlet does not run
     */
    public static Task getTask(TaskManager taskManager, Suite suite, int midletId) throws IOException {
        if (suite == null) {
            return null;
        }
        // className is null when midletId is out of range. Then no task name equals it, so null is
        // returned.
        String className = getClassName(suite, midletId);
        for (Task task : taskManager.getTaskList(false)) {
            if (suite.equals(task.getSuite()) && task.getName().equals(className)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Returns the class name of the given MIDlet (1-based) of the suite, or null.
     */
    public static String getClassName(Suite suite, int midletId) {
        try {
            Iterator<String> midlets = suite.getMIDlets();
            // Numbering starts at 1, so a midletId of 0 or below never matches.
            for (int i = 1; midlets != null && midlets.hasNext(); i++) {
                String className = midlets.next();
                if (i == midletId) {
                    return className;
                }
            }
        } catch (SuiteNotFoundException e) {
            // no MIDlets to name
        }
        return null;
    }
}
