/*
 * Builds a tree of method-call contexts for each VM thread from method entry, exit and
 * thread-switch events, and can attribute execution and suspend time to each node. A single
 * current node is tracked. threadSwitch parks the outgoing thread's node in threadCurrentNodes,
 * then resumes the incoming thread's saved node, or its root, or creates a root the first time the
 * thread appears. When options.cpuprof is set, each node gets a TimerCounter2, which records
 * moments as event counts within the current packet. Those counts become real times only when
 * newTimestamp completes the packet and interpolates between the packet's start and finish. The
 * threadTopNodes lock is held while roots or children are added and while the trees are copied or
 * pruned.
 */
package com.oracle.vmagent.vmmodel;

import com.oracle.vmagent.proxy.Options;
import com.oracle.vmagent.util.Logger;
import com.oracle.vmagent.vmmodel.vmobject.VMMethod;
import com.oracle.vmagent.vmmodel.vmobject.VMThread;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * This class implements a method invocation tracking plugin for VM Model.
 * It waits for VM Model method entry and exit events and builds context tree
 * representing hierarchical method invocation structure per thread.
 *
 */
public
class ContextTree
    implements MethodListener, TimeListener
{
    /**
     * Callbacks driven by Node.entry, Node.exit and threadSwitch; copy is used when the Node copy
     * constructor clones a tree.
     */
    public
    interface Counter
    {
        void            entry();
        void            exit();
        void            threadOff();
        void            threadOn();
        
        Counter         copy();
    }
    
    /**
     * Holds the totals shared by both timer variants; vmSleep casts any node counter to this type
     * to add suspend time.
     */
    public abstract
    class TimerCounter implements Counter
    {
        public long     executionTime;
        public long     suspendTime;
        public int      entryCounter;
    }
    
    /**
     * Reads vmmodel.getCurrentTime() directly at each event, so its totals are final as soon as
     * each event is handled.
     */
    class TimerCounter1 extends TimerCounter 
    {
        long    entryTime;
        long    threadOffTime;
        
        @Override
        public void entry() {
            entryCounter++;
            entryTime = vmmodel.getCurrentTime();
        }

        @Override
        public void exit() {
            executionTime += vmmodel.getCurrentTime() - entryTime;
        }

        @Override
        public void threadOff() {
            threadOffTime = vmmodel.getCurrentTime();
        }

        @Override
        public void threadOn() {
            // A threadOffTime of 0 means the node was never switched off, so a threadOn before any
            // threadOff adds nothing.
            if (threadOffTime != 0)
                suspendTime += vmmodel.getCurrentTime() - threadOffTime;
        }

        @Override
        public TimerCounter1    copy() {
            TimerCounter1       clone = new TimerCounter1();
            clone.executionTime = executionTime;
            clone.suspendTime = suspendTime;
            clone.entryTime = entryTime;
            clone.threadOffTime = threadOffTime;
            clone.entryCounter = entryCounter;
            return clone;
        }
    };
    
    // Each packet has associated initial and final moments of time
    // Each packet also has a counter which increases with each event registered
    class Packet  {
        /**
         * Set from the realTime and remainingInterval arguments of newTimestamp; eventsCounter
         * counts the entry and exit events seen in this packet so far.
         */
        long    start, finish;
        int     eventsCounter;
        
        Packet(long s, long f) {
            start = s;
            finish = f;
        }
        
        /**
         * Every point handed out while this packet is current, so that complete can turn each one
         * into a time.
         */
        List<PacketTime>  updateList = new LinkedList<PacketTime>();
        
        /**
         * The point captures the packet's event count at this moment and is queued for later
         * completion.
         */
        PacketTime getCurrentTime() {
            PacketTime pt = new PacketTime(this);
            updateList.add(pt);
            return pt;
        }
        
        void complete() {
            for (PacketTime pt : updateList)
                pt.complete();            
        }
    }
    
    class PacketTime {
        Packet          packet;
        int             eventsCounter;
        long            value;
        PacketTimeInterval  waiter;
        
        PacketTime(Packet packet) {
            this.packet = packet;
            eventsCounter = this.packet.eventsCounter;
        }
        
        void    notifyMe(PacketTimeInterval pti) {
            waiter = pti;
        }
        
        /**
         * Interpolates linearly by event position. Example: start 1000, finish 2000 and 4 packet
         * events with this point at count 1 give 1000 + 1000 * 1 / 4 = 1250. A packet with zero
         * events maps every point to start.
         */
        void    complete() {
            value = packet.start + (packet.eventsCounter == 0 ? 
                                        0 
                                        : (packet.finish - packet.start) * (long) eventsCounter / (long) packet.eventsCounter);
            // Points are completed in creation order, and an interval's start point is created
            // before its finish point, so the start value is already set when the waiting interval
            // completes here.
            if (waiter != null)
                waiter.complete();
        }
    }
    
    class PacketTimeInterval {
        PacketTime  start;
        PacketTime  finish;
        
        /**
         * Registers itself on the finish point, so the subclass's complete runs once that point
         * has a time.
         */
        PacketTimeInterval(PacketTime start, PacketTime finish) {
            this.start = start;
            this.finish = finish;
            finish.notifyMe(this);
        }
        
        void    complete() {            
        }
    }
    
    /**
     * Turns every pending point of the previous packet into a time, and then opens the packet in
     * which later events are counted.
     */
    @Override
    public void newTimestamp(long newRealTime, long processInterval, long remainingInterval) {
        if (ContextTree.this.currentPacket != null)
            ContextTree.this.currentPacket.complete();
        ContextTree.this.currentPacket = new Packet(newRealTime, remainingInterval);
    }
    
    /**
     * Stores packet points instead of times, so executionTime and suspendTime grow only when the
     * packet holding an interval's finish point is completed by a later newTimestamp.
     */
    class TimerCounter2 extends TimerCounter 
    {
        PacketTime      entryTime;
        PacketTime      threadOffTime;
        
        class ExecutionTimePacketTimeInterval extends PacketTimeInterval {
            ExecutionTimePacketTimeInterval(PacketTime start, PacketTime finish) {
                super(start, finish);
            }
            
            @Override
            void complete() {
                executionTime += finish.value - start.value;
            }
        }
        
        class SuspendTimePacketTimeInterval extends PacketTimeInterval {
            SuspendTimePacketTimeInterval(PacketTime start, PacketTime finish) {
                super(start, finish);
            }
            
            @Override
            void complete() {
                suspendTime += finish.value - start.value;
            }
        }
        
        @Override
        public void entry() {
            // Entry and exit increment the packet's event count before taking a point, which
            // spreads them evenly over the packet. For example, an entry and an exit that are the
            // only events in a packet resolve to its midpoint and its finish. Thread on and off
            // events do not add to the count.
            currentPacket.eventsCounter++;
            entryCounter++;
            entryTime = currentPacket.getCurrentTime();
        }

        @Override
        public void exit() {
            // An exit with no recorded entry is logged and adds no time.
            if (entryTime == null) {
                Logger.error("VMModel error. Exit without entry");
                return;
            }
            currentPacket.eventsCounter++;
            new ExecutionTimePacketTimeInterval(entryTime, 
                                                currentPacket.getCurrentTime());
        }

        @Override
        public void threadOff() {
            threadOffTime = currentPacket.getCurrentTime(); 
        }

        @Override
        public void threadOn() {
            if (threadOffTime != null)
                new SuspendTimePacketTimeInterval(threadOffTime, currentPacket.getCurrentTime());
        }

        @Override
        public TimerCounter2    copy() {
            TimerCounter2       clone = new TimerCounter2();
            clone.executionTime = executionTime;
            clone.suspendTime = suspendTime;
            // The clone shares the point objects. Intervals already created credit the original
            // counter, because their complete methods update the instance that created them.
            clone.entryTime = entryTime;
            clone.threadOffTime = threadOffTime;
            clone.entryCounter = entryCounter;
            return clone;
        }
    };
    
    /**
     * Set in the constructor, so it is never null afterwards.
     */
    Packet  currentPacket;

    /**
     * The copy constructor keeps the source node's id, so a copied tree can be matched against the
     * live one.
     */
    int         next_node_id = 0;
    /**
     * Node of the method currently running on currentThread; it is null before the first
     * threadSwitch that names a thread.
     */
    Node        currentNode;
        
    public
    class Node
    {
        // A top node (OS thread root node) has a null method
        
        public VMMethod       method;
        public Vector<Node>   children;
        public Node           parent;
        public Counter        counter;
        public int            uniqueId;
        
        Node() {
            children = new Vector<Node>();
            // Without cpuprof the counter stays null, and every timing call is skipped.
            if (options.cpuprof)
                counter = new TimerCounter2();
            this.uniqueId = next_node_id++;
        }
        
        Node(Node oth, Node parent) {
            method = oth.method;
            children = new Vector<Node>();
            // Deep copy: each child is copied recursively with the new node as its parent.
            for (Node oc : oth.children)
                children.add(new Node(oc, this));
            this.parent = parent;
            counter = oth.counter != null ? oth.counter.copy() : null;
            this.uniqueId = oth.uniqueId;
        }
        
        Node(VMMethod method, Node parent) {
            this();
            this.method = method;
            this.parent = parent;
        }
        
        public boolean isRootNode() {
            return (parent == null);
        }
        
        /**
         * Searches the children linearly for an equal method. Repeated calls of the same method
         * from the same context therefore share one node and its counter, and a new child is
         * created only the first time.
         */
        public Node  entry(VMMethod method) {
            Node ctx = null;
            int size = children.size();
            for (int i = 0; i < size; i++) {
                Node c = children.elementAt(i);
                if (method.equals(c.method)) {
                    ctx = c;
                    break;
                }
            }
            if (ctx == null) {
                ctx = new Node(method, this);
                
                // Uses the lock that getExecutionTree holds while copying, so a copy never walks a
                // child list while it grows.
                synchronized (threadTopNodes) {
                    children.add(ctx);
                }
            }
            
            if (ctx.counter != null)            
                ctx.counter.entry();
            
            return ctx;
        }
        
        /**
         * Exiting from a root returns null; the next entry or exit then only logs an error until a
         * threadSwitch sets a node again.
         */
        public Node exit() {
            if (counter != null)
                counter.exit();
            return parent;
        }
    }
    
    final HashMap<VMThread, Node>    threadTopNodes  = new HashMap<VMThread, Node>();
    HashMap<VMThread, Node>     threadCurrentNodes = new HashMap<VMThread, Node>();

    /**
     * Returns the live map without a lock or a copy, and logs if the current packet still holds
     * unresolved points, because the latest times are not yet final.
     */
    public HashMap<VMThread, Node> getRawExecutionTreeData() {
        if ((currentPacket != null) && (currentPacket.updateList != null) && !currentPacket.updateList.isEmpty()) {
            Logger.error("VMModel error. Execution tree is not yet completed");
        }
        return threadTopNodes;
    }

    /**
     * Each root is deep-copied with a null parent while the lock is held; the VMThread keys are
     * shared with the live map.
     */
    public HashMap<VMThread, Node> getExecutionTree(int filterTaskId) {
        HashMap<VMThread, Node>     copy;
        synchronized (threadTopNodes) {
            copy = new HashMap<VMThread, Node>();
            for (Map.Entry<VMThread, Node> e : threadTopNodes.entrySet()) {
                VMThread ticket = e.getKey();
                Node top = e.getValue();
    
                Node copyNode = new Node(top, null);
                copy.put(ticket, copyNode);
            }
        }
        
        return copy;
    }
    
    @Override
    public void methodEntry(VMMethod method) {
        // A NullPointerException caused by a null current node is only logged; one thrown while
        // the node is non-null is rethrown.
        try {
            currentNode = currentNode.entry(method);
        } catch (NullPointerException npe) {
            if (currentNode != null) 
                throw npe;
            Logger.error("method entry handler error: currentNode is null!");
        }
    }

    @Override
    public void methodExit() {
        try {
            currentNode = currentNode.exit();
            
        } catch (NullPointerException npe) {
            if (currentNode != null) 
                throw npe;
            Logger.error("method entry handler error: currentNode is null!");
        }
    }

    VMThread    currentThread;
    
    @Override
    public void threadSwitch(VMThread newTicket) {
        // The outgoing thread's node is switched off and saved before the incoming thread is
        // looked up, so its suspend interval starts at the switch.
        if (currentThread != null) {
            if (null != currentNode && (null != currentNode.counter)) {
                currentNode.counter.threadOff();
            }
            threadCurrentNodes.put(currentThread, currentNode);
        }
        currentThread = newTicket;
        // The saved node is removed so that it is not used again after the thread switches away
        // and saves a newer node; a thread with nothing saved resumes at its root.
        currentNode = threadCurrentNodes.remove(newTicket);
        if (currentNode == null) {
            currentNode = threadTopNodes.get(newTicket);
        }
        if (null != currentNode && (null != currentNode.counter)) {
            currentNode.counter.threadOn();
        }

        // A null ticket leaves currentNode null, so method events that follow are only logged.
        if (currentNode == null && newTicket != null) {
            currentNode = new Node();
            synchronized (threadTopNodes) {
                threadTopNodes.put(currentThread, currentNode);
            }
        }
    }
    
    @Override
    public void vmSleep() {
        if (null != currentNode && (null != currentNode.counter)) {
            TimerCounter tc = (TimerCounter) currentNode.counter;
            // Adds the whole current packet span directly as suspend time, rather than recording
            // points.
            tc.suspendTime += currentPacket.finish - currentPacket.start;
        }
    }

    public Node     getCurrentContext() {
        return currentNode;
    }
    
    private final Options options;
    private final VMModel vmmodel;

    public ContextTree(Options options, VMModel vmmodel) {
        this.options = options;
        this.vmmodel = vmmodel;
        // tracing may start in the middle of a packet
        currentPacket = new Packet(vmmodel.getCurrentTime(), vmmodel.getCurrentTime());
    }

    @Override
    public void vmDispose() {
    }

    /**
     * Clean-up the execution tree. Removes all threads in the execution tree which
     * belong to the finished task.
     *
     * @param taskFinished id of the finished task
     */
    public void notifyTaskFinished(int taskFinished) {
        // Only the roots are removed; nodes saved in threadCurrentNodes for the finished task's
        // threads are left in place.
        synchronized (threadTopNodes) {
            Iterator<Map.Entry<VMThread, Node>> it = threadTopNodes.entrySet().iterator();
            while (it.hasNext()) {
                if (it.next().getKey().getTaskId() == taskFinished) {
                    it.remove();
                }
            }
        }
    }
}
