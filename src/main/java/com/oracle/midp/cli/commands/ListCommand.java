/*
 * Implements "ams-list" in two modes. With no argument or "-l", it lists the installed application
 * suites or the liblets, each with its vendor and, for applications, a task status. With an index
 * or a "NAME|VENDOR" argument, it lists that suite's MIDlets, each with its own status. execute
 * stores the fetched suites and tasks in fields that getSuite and getTaskStatus then read, so each
 * run refreshes those fields before the helpers use them.
 */
package com.oracle.midp.cli.commands;

import com.oracle.midp.cli.OutputWriter;
import com.oracle.swm.ManagerProvider;
import com.oracle.swm.Suite;
import com.oracle.swm.SuiteManager;
import com.oracle.swm.SuiteNotFoundException;
import com.oracle.swm.SuiteType;
import com.oracle.swm.Task;
import com.oracle.swm.TaskManager;
import com.oracle.swm.TaskStatus;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Implements MIDlets list command.
 */
public class ListCommand implements Command {

    /**
     * The task list from the most recent fetch; while it is null, every status is reported as
     * "UNKNOWN".
     */
    private List<Task> tasks;
    /**
     * The suites of the type fetched on this run; both the index lookup and getSuite search this
     * list.
     */
    private List<Suite> suites;

    private SuiteManager suiteManager;
    private TaskManager taskManager;

    /**
     * Constructor.
     *
     * @param managerProvider {@link ManagerProvider} object
     */
    public ListCommand(ManagerProvider managerProvider) {
        suiteManager = managerProvider.getSuiteManager();
        taskManager = managerProvider.getTaskManager();
    }

    @Override
    public void execute(String commandName, String[] params, OutputWriter writer) {
        // params[0] is the command word, so at most one argument is allowed.
        if (params.length < 1 || params.length > 2) {
            writer.line("<<ams-list,FAIL,invalid parameters\r\n");
            return;
        }

        try {
            // Only an exact "-l" selects library suites; any other argument keeps application
            // suites and is treated as a suite selector.
            boolean doLiblets = (params.length==2 && params[1].equals("-l"));
            suites = suiteManager.getSuites(doLiblets ? SuiteType.LIBRARY : SuiteType.APPLICATION);

            // Listing mode applies with no argument, or with "-l".
            if (1 == params.length || doLiblets) {
                String name = doLiblets ? "liblets" : "suites";

                // A null or empty list gives a zero count without fetching tasks.
                if (suites == null || suites.isEmpty()) {
                    writer.line("<<ams-list,OK,0 " + name + " are installed\r\n");
                    return;
                }
                tasks = taskManager.getTaskList(false);

                int cnt = 0;
                // cnt counts only the suites whose name and vendor could be read, so null entries
                // and suites that throw are skipped without using up a number; for example,
                // entries A, null, B print as "0.A" and "1.B".
                for (Suite info : suites) {
                    if (null == info) {
                        continue;
                    }
                    try {
                        // Liblet lines leave out the status field, while application lines end
                        // with the suite's task status.
                        writer.line("<<ams-list," + cnt + "." + info.getName() + "|" + info.getVendor() + (doLiblets ? "" : ("," + getTaskStatus(info))));
                        ++cnt;
                    } catch (SuiteNotFoundException ignored) {
                        // ignored
                    }
                }
                writer.line("<<ams-list,OK," + cnt + " " + name + " are installed\r\n");
            } else if (2 == params.length) {
                Suite info;

                // An argument without '|' is read as a zero-based position in suites.
                if (-1 == params[1].indexOf('|')) {
                    // Find suite by index
                    info = null;
                    Integer index;

                    try
                    {
                        index = Integer.valueOf(params[1]);

                        // A numeric index outside 0..size-1 leaves info null and is reported as
                        // "not found", whereas non-numeric text is reported as "invalid
                        // parameter".
                        if(suites != null && index >= 0 && index < suites.size()) {
                            info = suites.get(index);
                        }
                    }catch (NumberFormatException e) {
                        writer.line("<<ams-list,FAIL,invalid parameter\r\n");
                        return;
                    }

                } else {
                    // Find suite by name|vendor
                    info = getSuite(params[1]);
                }

                if (null == info) {
                    writer.line("<<ams-list,FAIL,not found\r\n");
                    return;
                }

                int count = 0;
                try {
                    // The task list is fetched again here so that the per-MIDlet statuses are
                    // current.
                    tasks = taskManager.getTaskList(false);
                }
                catch(IOException e) {
                    writer.line("<<ams-list,FAIL,connection is closed\r\n");
                    return;
                }

                try {
                    // MIDlets are numbered from 1, unlike the zero-based suite list, and each
                    // MIDlet's status is matched by its name against task names.
                    Iterator<?> iter = info.getMIDlets();
                    while(iter.hasNext()) {
                        String midlet = (String)iter.next();
                        ++count;

                        writer.line("<<ams-list," + count + "." + midlet + "," + getTaskStatus(midlet));
                    }
                    writer.line("<<ams-list,OK,"  + count + " midlets are installed in " + info.getName() + "|" + info.getVendor() + "\r\n");
                } catch (SuiteNotFoundException e) {
                    writer.line("<<ams-list,FAIL,not found\r\n");
                }
            }
        } catch(IOException e) {
            writer.line("<<ams-list,FAIL,connection is closed\r\n");
        }
    }

    /**
     * Returns the mapped status of the first task that matches obj, or "STOPPED" when no task
     * matches.
     */
    private String getTaskStatus(Object obj) {
        if (tasks == null) {
            return "UNKNOWN";
        }

        for (Task task : tasks) {
            if (equals(task, obj)) {
                return taskStatus2String(task.getStatus());
            }
        }
        return "STOPPED";
    }

    /**
     * Suites match a task through equals on the task's suite, and MIDlet names match through the
     * task's name; any other type never matches.
     */
    private boolean equals(Task task, Object obj) {
        if (obj instanceof Suite) {
            return ((Suite)obj).equals(task.getSuite());
        } else if (obj instanceof String) {
            return ((String)obj).equals(task.getName());
        }
        return false;
    }

    /**
     * The three exit states all map to "DESTROYED"; STARTING and RUNNING keep their names, and any
     * other status gives "UNKNOWN".
     */
    private String taskStatus2String(TaskStatus status) {
        switch (status) {
            case STARTING:
                return "STARTING";
            case RUNNING:
                return "RUNNING";
            case EXITED_REGULAR:
            case EXITED_FATAL:
            case EXITED_TERMINATED:
                return "DESTROYED";
        }

        return "UNKNOWN";
    }

    @Override
    public String getCommandName() {
        return "ams-list";
    }

    @Override
    public String getHelpMessage() {
        return "<<ams-list,Usage: ams-list [INDEX or NAME|VENDOR]\r\n" + 
               "<<ams-list,list all installed MIDlet suite. show detail of Nth MIDlet suite with parameter \r\n";
    }

    /**
     * Returns the first suite whose "name|vendor" exactly equals key, with case counting; suites
     * that throw while their details are read are skipped.
     */
    private Suite getSuite(String key) {
        if (suites == null) {
            return null;
        }
        for(Suite info : suites){
            try{
                if (info != null && key.equals(info.getName() + "|" + info.getVendor())){
                    return info;
                }
            } catch (SuiteNotFoundException e) {
               // ignored
            }
        }
        return null;
    }
}
