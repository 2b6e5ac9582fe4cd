/*
 * Builds a call tree per thread from method entry, exit and thread-switch events, and splits time
 * by packet: each newTimestamp closes a packet, and every event counted in it gets an equal share
 * of its duration. Nodes touched in a packet wait in timeUpdateList, and switch-out and switch-in
 * moments wait as Time objects in timeList, until the packet closes. The handlers share
 * currentNode and the packet counters, so events must arrive in order. On vmDispose, updateTree
 * derives self times and a grand total, and dump prints a call-stack tree and a per-method list.
 */
package com.oracle.vmagent.util;

import com.oracle.vmagent.vmmodel.MethodListener;
import com.oracle.vmagent.vmmodel.TimeListener;
import com.oracle.vmagent.vmmodel.VMModel;
import com.oracle.vmagent.vmmodel.vmobject.VMMethod;
import com.oracle.vmagent.vmmodel.vmobject.VMThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MethodsTree implements MethodListener, TimeListener {
    /**
     * A thread's root has no method and no parent. totalTime spans from entry to exit, including
     * child calls and switched-out time, and totalSuspendTime holds the switched-out part.
     */
    class Node {
        VMMethod method;
        List<Node> children;
        Node parent;
        int entryCounter;
        int exitCounter;
        long totalTime;
        long totalSuspendTime;
        long __nodeTime;

        /**
         * EntryPoint packet calculating
         */
        long _entryPointPacketFinishTS;
        /**
         * Event index at the last entry, cleared on exit and once newTimestamp credits it; _weight
         * counts events already owed to this node in the current packet.
         */
        int _entryPointPacketEventsCounter;
        int _weight;

        Node(VMMethod method, Node parent) {
            this.method = method;
            this.parent = parent;
            children = new LinkedList<MethodsTree.Node>();
            entryCounter = 0;
            exitCounter = 0;
            totalTime = 0;
        }

        boolean isRootNode() {
            return parent == null;
        }
    }

    class PlainNode implements Comparable<PlainNode> {
        VMMethod method;
        long time;
        int count;

        PlainNode(VMMethod method) {
            this.method = method;
            time = 0;
        }

        // order by time desc
        @Override
        public int compareTo(PlainNode b) {
            return time < b.time ? 1 : time > b.time ? -1 : 0;
        }
    }

    /**
     * Stays 0 until the second newTimestamp call, because each call moves the previous finish in
     * here; Time warns if it is built before then.
     */
    long packetStartTimestamp = 0;
    long packetFinishTimestamp;
    /**
     * Each handler increments this first, so the first event in a packet has index 1, even when
     * the event is then dropped.
     */
    int packetEventsCounter;
    
    VMModel model;

    public HashMap<VMThread, Node> threadTopNodes = new HashMap<VMThread, Node>();
    public HashMap<VMThread, Node> threadCurrentNodes = new HashMap<VMThread, Node>();

    /**
     * A node can appear here several times, but only its first occurrence adds time, because
     * crediting zeroes its counters.
     */
    public List<Node> timeUpdateList = new LinkedList<MethodsTree.Node>();
    
    public MethodsTree(VMModel model) {
        this.model = model;
    }

    /**
     * Null before the first threadSwitch and after an exit from a root; while it is null, entry
     * and exit events are dropped with a message.
     */
    Node currentNode;
    VMThread currentThread;

    @Override
    public void methodEntry(VMMethod method) {
        packetEventsCounter++;

        Node node = null;
        if (currentNode == null) {
            System.out.println("## method entry handler error: currentNode is null!");
            return;
        }

        // find node by method
        Iterator<Node> childrenIterator = currentNode.children.iterator();
        while (childrenIterator.hasNext()) {
            Node child = childrenIterator.next();
            if (method.equals(child.method)) {
                node = child;
                break;
            }
        }

        // if node not found then create new one
        if (node == null) {
            node = new Node(method, currentNode);
            currentNode.children.add(node);
        }

        node.entryCounter++;
        // Records which packet and which event index this entry fell on, for methodExit and
        // newTimestamp.
        node._entryPointPacketFinishTS = packetFinishTimestamp;
        node._entryPointPacketEventsCounter = packetEventsCounter;
        currentNode = node;
        timeUpdateList.add(currentNode);
    }

    @Override
    public void methodExit() {
        packetEventsCounter++;

        if (currentNode == null) {
            System.out.println("## method exit handler error: currentNode is null!");
            return;
        }

        // An exit in the entry's packet owns the events in between, so entry at event 3 and exit
        // at event 7 add 4 to _weight. Otherwise newTimestamp already credited the tail of the
        // entry packet, whole packets in between are added directly, and the events up to the exit
        // go to _weight.
        if (currentNode._entryPointPacketFinishTS == packetFinishTimestamp) {
            currentNode._weight += (packetEventsCounter - currentNode._entryPointPacketEventsCounter);
        } else {
            // first exit at the packet
            currentNode.totalTime += (packetStartTimestamp - currentNode._entryPointPacketFinishTS);
            currentNode._weight += packetEventsCounter;
        }
        timeUpdateList.add(currentNode);

        // Cleared so that newTimestamp does not also credit this node from its entry to the end of
        // the packet.
        currentNode._entryPointPacketEventsCounter = 0;
        currentNode._entryPointPacketFinishTS = 0;
        currentNode.exitCounter++;

        if (currentNode.parent == null) {
            System.out.println("## method exit handler error: exiting from method with empty call stack!");
        }
        currentNode = currentNode.parent;
    }

    /**
     * A point in the current packet fixed by its event index; its timestamp is known only after
     * the packet closes and update interpolates it.
     */
    class Time {
        long start;
        long finish;
        int eventsCounter;
        long calculatedTime = 0;
        TimeInterval listener = null;

        Time() {
            if (packetStartTimestamp == 0)
                System.out.println("## timestamp is not initialized");
            start = packetStartTimestamp;
            finish = packetFinishTimestamp;
            eventsCounter = packetEventsCounter;
            timeList.add(this);
        }

        Time(TimeInterval listener) {
            this();
            this.listener = listener;
        }

        void update(int totalEvents) {
            // With start 1000, finish 2000, 10 events and index 4, this gives 100 * 4 + 1000 =
            // 1400. totalEvents is at least 1, because Times are made only in threadSwitch after
            // its increment.
            calculatedTime = (finish - start) / totalEvents * eventsCounter + start;
            if (listener != null)
                listener.onUpdate();
        }
    }

    /**
     * When the end Time resolves, the start Time has already resolved, because it entered timeList
     * earlier or in an earlier packet.
     */
    class TimeInterval {
        Time timeStart;
        Time timeEnd;
        long calculatedTime = 0;

        TimeInterval() {
            timeStart = new Time();
            interalList.add(this);
        }

        void finish() {
            timeEnd = new Time(this);
        }

        void onUpdate() {
            calculatedTime = timeEnd.calculatedTime - timeStart.calculatedTime;
            interalList.remove(this);
        }
    }

    class MethodSuspend extends TimeInterval {
        Node node;

        MethodSuspend(Node node) {
            super();
            this.node = node;
        }

        void onUpdate() {
            super.onUpdate();

            // The switched-out span is charged to the node and to every ancestor up to the root.
            node.totalSuspendTime += calculatedTime;
            Node n = node.parent;
            while (n != null) {
                n.totalSuspendTime += calculatedTime;
                n = n.parent;
            }
        }
    }

    List<TimeInterval> interalList = new LinkedList<TimeInterval>();
    List<Time> timeList = new LinkedList<Time>();

    /**
     * Closes the first still-open suspend for this node, in creation order. A thread's first
     * switch-in lands on a new root that has no suspend, so a miss is reported only for non-root
     * nodes.
     */
    void suspendFinish(Node node) {
        Iterator<TimeInterval> it = interalList.listIterator(0);
        while (it.hasNext()) {
            MethodSuspend suspend = (MethodSuspend) it.next();
            if (node.equals(suspend.node) && suspend.timeEnd == null) {
                suspend.finish();
                return;
            }
        }
        if (!node.isRootNode()) {
            System.out.println("## thread switch handler error: time interval object not found");
        }
    }

    @Override
    public void threadSwitch(VMThread currentThread) {
        packetEventsCounter++;

        if (this.currentThread != null) {
            threadCurrentNodes.put(this.currentThread, currentNode);
            new MethodSuspend(currentNode);
        }

        this.currentThread = currentThread;

        currentNode = threadCurrentNodes.remove(currentThread);
        if (currentNode == null) {
            currentNode = threadTopNodes.get(currentThread);
        }
        if (currentNode == null) {
            Node threadNode = new Node(null, null);
            threadTopNodes.put(this.currentThread, threadNode);

            currentNode = threadNode;
        }
        suspendFinish(currentNode);
    }

    @Override
    public void vmSleep() {
    }

    /**
     * Credits the queued nodes, resolves the pending Times, then moves the window so the new
     * packet runs from the old finish to finishTimestamp. Anything queued implies at least one
     * counted event, so packetEventsCounter is not zero in the divisions.
     */
    @Override
    public void newTimestamp(long timestamp, long totalCounts, long finishTimestamp) {

        Iterator<Node> nodesIterator = timeUpdateList.iterator();
        while (nodesIterator.hasNext()) {
            Node node = nodesIterator.next();

            long packetTime = packetFinishTimestamp - packetStartTimestamp;
            if (node._entryPointPacketEventsCounter != 0) {
                // A call still open at packet end owns the events after its entry: 1000 ticks, 10
                // events and entry at event 4 add 100 * 6 = 600.
                node.totalTime += (packetTime / packetEventsCounter)
                        * (packetEventsCounter - node._entryPointPacketEventsCounter);
                node._entryPointPacketEventsCounter = 0;
            }

            if (node._weight != 0) {
                node.totalTime += (packetTime / packetEventsCounter) * node._weight;
                node._weight = 0;
            }
        }
        timeUpdateList.clear();

        Iterator<Time> itt = timeList.iterator();
        while (itt.hasNext()) {
            Time time = itt.next();
            time.update(packetEventsCounter);
        }
        timeList.clear();
        packetEventsCounter = 0;
        packetStartTimestamp = packetFinishTimestamp;
        packetFinishTimestamp = finishTimestamp;
    }

    void dumpNode(Node node, String indent) {
        // A node is printed only when its net time exceeds 1% of topNodesTime, which updateTree
        // sets; its children are still visited with two more spaces of indent.
        if (node.method != null && node.totalTime - node.totalSuspendTime > topNodesTime / 100) {
            long mcrsec = ((node.totalTime - node.totalSuspendTime) * 1000L) / model.getTimestampFrequency();
            System.out.format("%6.3f %9d %-32s%n", (float) mcrsec / 1000, node.entryCounter, indent
                    + node.method.toString());
        }
        for (Node child : node.children) {
            dumpNode(child, "  " + indent);
        }
    }

    public void dump() {
        System.out.println("----------- Hot call stack list ------------");
        System.out.println("--------- Seconds | Count | Name  ----------");

        Iterator<Map.Entry<VMThread, Node>> it = threadTopNodes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<VMThread, Node> entry = it.next();
            VMThread thread = entry.getKey();
            Node topNode = entry.getValue();
            System.out.println(thread);
            dumpNode(topNode, "");
        }
        System.out.println("------------ Hot methods list  -------------");
        System.out.println("----- Seconds | Percent | Count | Name -----");
        if (topNodesTime == 0) {
            return;
        }
        ArrayList<PlainNode> plainList = preparePlainList();
        Iterator<PlainNode> plainListIterator = plainList.iterator();
        while (plainListIterator.hasNext()) {
            PlainNode node = plainListIterator.next();
            long mcrsec = (node.time * 1000L) / model.getTimestampFrequency();
            // The percent is an integer, so methods under 1% are skipped; the zero check above
            // keeps this from dividing by zero.
            long percent = node.time * 100 / topNodesTime;
            if (percent > 0)
                System.out.format("%6.3f %2d%% %8d %-32s%n", (float) mcrsec / 1000, percent, node.count,
                        node.method);
        }

        System.out.println("--------------------------------------------");
    }

    /**
     * Roots have no method, so they all add into the PlainNode under the null key.
     */
    void setPlainList_Node(Node node, HashMap<VMMethod, PlainNode> hm) {
        PlainNode pn = hm.get(node.method);
        if (pn == null) {
            pn = new PlainNode(node.method);
            hm.put(node.method, pn);
        }
        pn.time += node.__nodeTime;
        pn.count += node.entryCounter;

        Iterator<Node> childrenIterator = node.children.iterator();
        while (childrenIterator.hasNext()) {
            Node child = childrenIterator.next();
            setPlainList_Node(child, hm);
        }
    }

    ArrayList<PlainNode> preparePlainList() {
        HashMap<VMMethod, PlainNode> hm = new HashMap<VMMethod, PlainNode>();

        Iterator<Map.Entry<VMThread, Node>> it = threadTopNodes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<VMThread, Node> entry = it.next();
            Node topNode = entry.getValue();
            setPlainList_Node(topNode, hm);
        }

        ArrayList<PlainNode> ret = new ArrayList<PlainNode>();
        Iterator<Map.Entry<VMMethod, PlainNode>> ht_it = hm.entrySet().iterator();
        while (ht_it.hasNext()) {
            Map.Entry<VMMethod, PlainNode> entry = ht_it.next();
            ret.add(entry.getValue());
        }
        Collections.sort(ret);
        return ret;
    }

    /**
     * Post-order: self time is net time minus the children's net time, so total 500, suspend 100
     * and children netting 150 and 50 leave 200.
     */
    void calcNodesTime(Node node) {
        long ch_time = 0;
        Iterator<Node> it = node.children.iterator();
        while (it.hasNext()) {
            Node child = it.next();
            calcNodesTime(child);
            ch_time += child.totalTime - child.totalSuspendTime;
        }
        node.__nodeTime = node.totalTime - node.totalSuspendTime - ch_time;
    }

    long topNodesTime = 0;

    /**
     * Self times are computed while roots still hold their own totals. Roots with children then
     * take the sum of their children's totals, and only those roots add to topNodesTime.
     */
    void updateTree() {
        Iterator<Map.Entry<VMThread, Node>> it = threadTopNodes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<VMThread, Node> entry = it.next();
            calcNodesTime(entry.getValue());
        }
        it = threadTopNodes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<VMThread, Node> entry = it.next();
            Node node = entry.getValue();
            if (node.children.isEmpty())
                continue;
            node.totalTime = 0;
            node.totalSuspendTime = 0;
            Iterator<Node> childrenIterator = node.children.iterator();
            while (childrenIterator.hasNext()) {
                Node child = childrenIterator.next();
                node.totalTime += child.totalTime;
                node.totalSuspendTime += child.totalSuspendTime;
            }
        }
        it = threadTopNodes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<VMThread, Node> entry = it.next();
            Node node = entry.getValue();
            if (node.children.isEmpty())
                continue;
            topNodesTime += node.totalTime - node.totalSuspendTime;
        }
    }

    public void verifyNode(Node node) {
        int time = 0;
        Iterator<Node> it = node.children.iterator();
        while (it.hasNext()) {
            Node child = it.next();
            time += child.totalTime;
            verifyNode(child);
        }
        if (time > node.totalTime) {
            if (node.method != null)
                System.out.println("## Total time mismatch error: " + time + ":" + node.totalTime + " - "
                        + node.method);
        }

        if (node.totalSuspendTime > node.totalTime)
            System.out.println("## Total time mismatch error: " + time + ":" + node.totalTime + " - "
                    + node.method);
    }

    public void verify() {
        Iterator<Map.Entry<VMThread, Node>> it = threadTopNodes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<VMThread, Node> entry = it.next();
            verifyNode(entry.getValue());
        }
    }

    @Override
    public void vmDispose() {
        // updateTree must come before dump, which reads __nodeTime and topNodesTime.
        updateTree();
        dump();
    }
}
