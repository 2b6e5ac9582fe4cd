/*
 * Proxy command for a single property, where the request carries the name and the reply copies it
 * and adds the type code, both values and both flags, the same fields PropertyImpl holds.
 */
package com.oracle.configuration.commands;

import com.oracle.midp.proxy.ProxyCommand;

public class GetPropertyCommand extends ProxyCommand {
	public String name;
	public int type;
	public String value;
	public String changedValue;
	public boolean readonly;
	public boolean isSet;
	
	public GetPropertyCommand() {	
	}
	
	public GetPropertyCommand(String name) {
		super(FLAVOR_REQUEST);
		this.name = name;
	}

	public GetPropertyCommand(GetPropertyCommand b,
			                  String value,
			                  String changedValue,
			                  int type,
			                  boolean readonly,
			                  boolean isSet) {
		super(b);
		this.name = b.name;
		this.type = type;
		this.value = value;
		this.changedValue = changedValue;
		this.readonly = readonly;
		this.isSet = isSet;
	}
	
	/**
	 * Type, values and the read-only flag are appended only for a FLAVOR_RESPONSE command; isSet
	 * is left out.
	 */
	public String toString() {
        String result = super.toString() + ", name=" + name;
		if(flavor == FLAVOR_RESPONSE) {
			result += ", type=" + type +
					  ", value=" + value +
					  ", changedValue=" + changedValue +
					  ", readonly=" + readonly;
		}
		return result;
	}
}
