/*
 * Carries a suite listing request and its reply. The request holds the suite type name and the
 * include-system flag. The reply copies them and adds suites and tasks as arrays, which the
 * getters expose again as lists.
 */
package com.oracle.midp.proxy;

import com.oracle.swm.Suite;
import com.oracle.swm.SuiteType;
import com.oracle.swm.Task;

import java.util.Arrays;
import java.util.List;

/** List command */
public class ListCommand extends ProxyCommand {
    public String        suiteType;
    public boolean       includeSystem;
    public Suite[]       suites;
    public Task[]        tasks;

    public ListCommand() {
    }

    public ListCommand(SuiteType type, boolean includeSystem) {
        super(FLAVOR_REQUEST);
        // A null type throws here, and only the enum's name is stored.
        this.suiteType = type.name();
        // The flag is stored as given.
        this.includeSystem = includeSystem;
    }

    public ListCommand(ListCommand request, List<Suite> list, List<Task> tasks) {
        this(request);
        this.status = STATUS_OK;
        // The reply status is always STATUS_OK, and null lists stay null rather than becoming
        // empty arrays.
        this.suites = list != null? list.toArray(new Suite[list.size()]) : null;
        this.tasks = tasks != null? tasks.toArray(new Task[tasks.size()]) : null;
    }

    private ListCommand(ListCommand request) {
        super(request);
        this.suiteType = request.suiteType;
        this.includeSystem = request.includeSystem;
    }

    public List<Suite> getSuites() {
        // Arrays.asList wraps the array, so the list is fixed-size and writes go through to the
        // array.
        return suites != null? Arrays.asList(suites) : null;
    }

    public List<Task> getTasks() {
        return tasks != null? Arrays.asList(tasks) : null;
    }

    public String toString() {
        return super.toString() + ", suite type=" + suiteType +
                                  ", suites=" + ArrayAsString(suites) +
                                  ", tasks=" + ArrayAsString(tasks);
    }

    private static String ArrayAsString(Object[] a) {
        // Null and empty arrays both print "<empty>"; otherwise each element is wrapped in braces,
        // as in {a}{b}.
        if (a == null || a.length == 0) {
            return "<empty>";
        }
        String str = "";
        for (Object o : a) {
            str += "{" + o.toString() + "}";
        }
        return str;
    }
}
