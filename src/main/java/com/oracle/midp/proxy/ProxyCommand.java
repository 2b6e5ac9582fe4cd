/*
 * Base message exchanged with the VM. A request or notification built with a flavor gets a fresh
 * process-wide uid, while a response is built by copying its request, so it keeps the same uid and
 * can be matched back to it. Requests start as STATUS_UNPROCESSED, and whoever builds the response
 * sets its status. Equality and hashing rest only on uid and concrete class, and the string
 * helpers turn the numeric fields into readable log text.
 */
package com.oracle.midp.proxy;

/**
 * The object is used to send a command to the VM and receive the command status
 */
public class ProxyCommand {
    public static final byte STATUS_INPROGRESS = -2;
    public static final byte STATUS_UNPROCESSED = -1;
    public static final byte STATUS_OK = 1;
    public static final byte STATUS_GENERIC_ERROR = 2;
    public static final byte STATUS_INTERNAL_ERROR = 3;
    public static final byte STATUS_INVALID_ARGUMENT = 4;
    public static final byte STATUS_ALREADY_RUNNING = 5; 
    public static final byte STATUS_IO_ERROR = 6;
    
    public static final byte FLAVOR_REQUEST = 1;
    public static final byte FLAVOR_RESPONSE = 2;
    public static final byte FLAVOR_NOTIFICATION = 3;

    /**
     * Stays -1 for a command built by the no-argument constructor, which assigns no uid, status or
     * flavor.
     */
    public  long uid = -1;
    
	private static long nextUid = 0;
	
	/**
	 * Synchronized so concurrent callers never get the same uid; values run from 0 to
	 * Long.MAX_VALUE - 1, and then the counter restarts at 0.
	 */
	private static synchronized long nextUid() {
	    if (nextUid == Long.MAX_VALUE) {
	        nextUid = 0;
	    }
	    
	    return nextUid++;
	}

    public byte status;

    /**
     * Command flavor: request, response or notification.
     */
    public int flavor;

    public ProxyCommand() {
    }

    /**
     * Creates a response command
     * @param request request that the response belongs to
     * @param status command status
     */
    public ProxyCommand(ProxyCommand request, byte status) {
        this(request);

        this.status = status;
    }

    protected ProxyCommand(int flavor) {
        // Responses must come from the copy constructor so they keep the request's uid; building
        // one here would give it a new uid that no request matches.
        if (flavor == FLAVOR_RESPONSE) {
            throw new RuntimeException("Wrong command flavor");
        }

        uid = nextUid();
        status = STATUS_UNPROCESSED;
        this.flavor = flavor;
    }

    /**
     * Creates a response command
     * @param request request that the response belongs to
     */
    protected ProxyCommand(ProxyCommand request) {
        // Status is copied too, so a response keeps the request's status until a subclass or
        // caller overwrites it.
        this.uid = request.uid;
        this.status = request.status;
        this.flavor = FLAVOR_RESPONSE;
    }

    /*
     * Check if this ProxyCommand instance represents a response
     */
    public boolean isResponse() {
        return flavor == FLAVOR_RESPONSE;
    }

    /**
     * Return command status
     * @return  command status
     */
    public byte getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof ProxyCommand)) {
            return false;
        }

        // Classes must match exactly, so a RunCommand and a StopCommand with the same uid are
        // unequal, while a response equals the request it was made from.
        if (!this.getClass().equals(obj.getClass())) {
            return false;
        }

        ProxyCommand command = (ProxyCommand) obj;

        return uid == command.uid;
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Folds the upper 32 bits of uid into the lower ones; for uid 5 the result is 17 * 31 + 5
        // = 532.
        result = 31 * result + (int) (uid ^ (uid >> 32));

        return result;
    }

    public String toString() {
        return "ProxyCommand: type=" + getTypeAsString() + ", uid=" + uid + ", flavor=" + getFlavorAsString()
                + ", status=" + getStatusAsString();
    }
    
    public String getTypeAsString() {
        // getName gives the package-qualified name, and cutting after the last dot yields, for
        // example, RunCommand; a name with no dot (idx -1) is kept whole.
        String simpleName = this.getClass().getName();
        int idx = simpleName.lastIndexOf('.');

        return simpleName.substring(idx > 0 ? (idx + 1) : 0);
    }

    protected String getStatusAsString() {
        String str;
        switch (status) {
            case STATUS_INPROGRESS:
                str = "IN PROGRESS";
                break;
            case STATUS_UNPROCESSED:
                str = "UNPROCESSED";
                break;
            case STATUS_OK:
                str = "OK";
                break;
            case STATUS_GENERIC_ERROR:
                str = "GENERIC ERROR";
                break;
            case STATUS_INTERNAL_ERROR:
                str = "INTERNAL ERROR";
                break;
            case STATUS_INVALID_ARGUMENT:
                str = "INVALID ARGUMENT";
                break;
            case STATUS_ALREADY_RUNNING:
                str = "ALREADY RUNNING";
                break;
            // Any status value not listed above prints as UNKNOWN.
            default:
                str = "UNKNOWN";
        }
        return str;
    }
    
    protected String getFlavorAsString() {
        String str;
        switch (flavor) {
            case FLAVOR_REQUEST:
                str = "REQUEST";
                break;
            case FLAVOR_NOTIFICATION:
                str = "NOTIFICATION";
                break;
            case FLAVOR_RESPONSE:
                str = "RESPONSE";
                break;
            default:
                str = "UNKNOWN";
        }
        return str;
    }
}
