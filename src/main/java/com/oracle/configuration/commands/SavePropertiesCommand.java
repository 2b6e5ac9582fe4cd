/*
 * Proxy command asking the device to store property values, whose reply carries only a status byte
 * set after the superclass copy.
 */
package com.oracle.configuration.commands;

import com.oracle.midp.proxy.ProxyCommand;

public class SavePropertiesCommand extends ProxyCommand {
	public SavePropertiesCommand() {
	}
	public SavePropertiesCommand(SavePropertiesCommand b, byte status) {
		this(b);
		this.status = status;
	}

	private SavePropertiesCommand(SavePropertiesCommand b) {
		super(b);
	}
	
}
