package com.oracle.midp.proxy;

/**
 * The command to shut down the VM
 */
public class ShutdownCommand extends ProxyCommand {
    public boolean reboot = false;

    public ShutdownCommand() {
    }
    
    /**
     * @param reboot flag to reboot the vm after shutdown
     */
    public ShutdownCommand(boolean reboot) {
        this.reboot = reboot;
    }
    
    public ShutdownCommand(ShutdownCommand request, byte status) {
        this(request);
        this.status = status;
    }

    private ShutdownCommand(ShutdownCommand cmd) {
        super(cmd);
        this.reboot = cmd.reboot;
    }

    public String toString() {
        String str = super.toString();
        str += ", reboot=" + reboot;
        return str;
    }
}
