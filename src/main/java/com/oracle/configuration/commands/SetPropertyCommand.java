/*
 * Proxy command carrying a property name and its new value, which the reply copies from the
 * request and toString appends to the superclass text.
 */
package com.oracle.configuration.commands;

import com.oracle.midp.proxy.ProxyCommand;

public class SetPropertyCommand extends ProxyCommand {
	public String name;
	public String value;

	public SetPropertyCommand() {
	}
	
	public SetPropertyCommand(String name, String value) {
		super(FLAVOR_REQUEST);
		this.name = name;
		this.value = value;
	}

	public SetPropertyCommand(SetPropertyCommand b) {
		super(b);
		this.name = b.name;
		this.value = b.value;
	}
	
	public String toString() {
		return super.toString() + ", name=" + name + ", value=" + value;
	}
}
