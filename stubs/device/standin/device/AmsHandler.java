// Stand-in for the device's application management (list, run, stop, remove), for running the proxy's ams-* commands without a device.
package standin.device;

import com.oracle.midp.proxy.ListCommand;
import com.oracle.midp.proxy.ProxyCommand;
import com.oracle.midp.proxy.RemoveCommand;
import com.oracle.midp.proxy.RunCommand;
import com.oracle.midp.proxy.StopCommand;
import com.oracle.swm.Suite;
import com.oracle.swm.SuiteType;
import com.oracle.swm.Task;
import com.oracle.swm.TaskStatus;
import com.oracle.vmagent.proxy.Channel;
import com.oracle.vmagent.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers ListCommand, RunCommand, StopCommand and RemoveCommand from the {@link SuiteStore} and
 * the MIDlets it "runs" (kept while the device runs). JAD files dropped in {@code <root>/suites}
 * are installed when the device starts and the file is removed.
 */
public class AmsHandler implements CommandHandler<ProxyCommand> {
    private final StandInDevice device;
    private final SuiteStore store;
    private final List<Task> tasks = new ArrayList<>();

    AmsHandler(StandInDevice device) {
        this.device = device;
        store = new SuiteStore(device.root());
        File[] files = new File(device.root(), "suites").listFiles((d, n) -> n.endsWith(".jad"));
        for (File jad : files != null ? files : new File[0]) {
            try {
                Logger.info("Installed suite " + store.add(readJad(jad)) + " from " + jad);
                jad.delete();
            } catch (IOException e) {
                Logger.error("Cannot install " + jad + ": " + e);
            }
        }
    }

    @Override
    public void handle(ProxyCommand request, CommandChannel channel) throws Exception {
        if (request instanceof ListCommand) {
            ListCommand lc = (ListCommand) request;
            synchronized (tasks) {
                channel.send(new ListCommand(lc, store.suites(SuiteType.valueOf(lc.suiteType)), tasks));
            }
        } else if (request instanceof RunCommand) {
            run((RunCommand) request, channel);
        } else if (request instanceof StopCommand) {
            StopCommand sc = (StopCommand) request;
            Task task = remove(sc.task.getSuite(), sc.task.getName());
            channel.send(new StopCommand(sc, task != null ? ProxyCommand.STATUS_OK : ProxyCommand.STATUS_INVALID_ARGUMENT));
        } else if (request instanceof RemoveCommand) {
            RemoveCommand rc = (RemoveCommand) request;
            Suite suite = store.find(rc.suite.name, rc.suite.vendor);
            if (suite != null) {
                while (remove(suite, null) != null) {
                    // its MIDlets end with it
                }
                store.remove(suite.suiteId);
            }
            channel.send(new RemoveCommand(rc, suite != null ? ProxyCommand.STATUS_OK : ProxyCommand.STATUS_INVALID_ARGUMENT, false));
        }
    }

    private void run(RunCommand rc, CommandChannel channel) throws Exception {
        Suite suite = store.find(rc.suite.name, rc.suite.vendor);
        boolean found = false;
        for (Iterator<String> i = suite != null ? suite.getMIDlets() : null; i != null && i.hasNext(); ) {
            found |= i.next().equals(rc.className);
        }
        if (!found) {
            channel.send(new RunCommand(rc, ProxyCommand.STATUS_INVALID_ARGUMENT));
            return;
        }
        Task task = new Task();
        task.name = rc.className;
        task.suite = suite;
        task.status = TaskStatus.STARTING.name();
        synchronized (tasks) {
            if (tasks.contains(task)) {
                channel.send(new RunCommand(rc, ProxyCommand.STATUS_ALREADY_RUNNING));
                return;
            }
            tasks.add(task);
        }
        channel.send(new RunCommand(rc, ProxyCommand.STATUS_INPROGRESS));
        task.status = TaskStatus.RUNNING.name();
        channel.send(new RunCommand(rc, ProxyCommand.STATUS_OK));
        channel.send(new RunCommand(task));
        device.send(Channel.CHANNEL_TTY, ("MIDlet " + task.name + " of " + suite.name + "|" + suite.vendor
                + " is running\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Ends a task of the suite (the one of this class, or any with null) and returns it, or null.
     */
    private Task remove(Suite suite, String className) {
        synchronized (tasks) {
            for (Task task : tasks) {
                if (task.getSuite().equals(suite) && (className == null || className.equals(task.getName()))) {
                    tasks.remove(task);
                    task.status = TaskStatus.EXITED_TERMINATED.name();
                    return task;
                }
            }
        }
        return null;
    }

    private static Map<String, String> readJad(File jad) throws IOException {
        Map<String, String> attributes = new LinkedHashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(jad), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    attributes.put(line.substring(0, colon), line.substring(colon + 1));
                }
            }
        }
        return attributes;
    }
}
