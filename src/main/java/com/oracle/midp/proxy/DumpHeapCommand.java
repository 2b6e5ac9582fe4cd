/*
 * Carries a heap dump request with a gc flag. The public status constructor builds a response by
 * copying the request's base fields and gc through the private copy constructor, then setting the
 * status.
 */
package com.oracle.midp.proxy;

/**
 * Heap dump command
 */
public class DumpHeapCommand extends ProxyCommand {

    /** Run garbage collector before heap dump if true */
    public boolean gc = false;

    public DumpHeapCommand() {
    }

    public DumpHeapCommand(boolean gc_in) {
        gc = gc_in;
    }

    public DumpHeapCommand(DumpHeapCommand command, byte status) {
        this(command);
        this.status = status;
    }

    private DumpHeapCommand(DumpHeapCommand command) {
        super(command);
        this.gc = command.gc;
    }

    public String toString() {
        return super.toString() + ", gc = " + gc;
    }
}
