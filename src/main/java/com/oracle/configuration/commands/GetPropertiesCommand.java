/*
 * Proxy command for listing properties, where the request carries only the detailed flag and each
 * reply constructor stores the given names as strings.
 */
package com.oracle.configuration.commands;

import com.oracle.midp.proxy.ProxyCommand;

import java.util.Arrays;
import java.util.List;

public class GetPropertiesCommand extends ProxyCommand {
	public String[] propertyArray;
	public int [] typeArray;
	public String[] valueArray;
	public String[] changedValueArray;
	public boolean[] readonlyArray;
	public boolean detailed;
	
	public GetPropertiesCommand() {
	}
	
	public GetPropertiesCommand(boolean detailed) {
		super(FLAVOR_REQUEST);
		this.detailed = detailed;
	}

	/**
	 * Full reply: the names plus the parallel type, value, changed-value and read-only arrays, in
	 * the shape the int-typed PropertiesDump constructor accepts; these arrays are stored as
	 * given.
	 */
	public GetPropertiesCommand(GetPropertiesCommand b,
			Object[] givenPropertyArray,
			int[] givenTypeArray,
			String[] givenValueArray,
			String[] givenChangedValueArray,
			boolean[] givenReadonlyArray) {
		super(b);
		// Each given element must be non-null, because toString is called on it.
		propertyArray = new String[givenPropertyArray.length];
		int i = 0;
		for(Object o: givenPropertyArray) {
			propertyArray[i++] = o.toString();
		}
		typeArray = givenTypeArray;
		valueArray = givenValueArray;
		changedValueArray = givenChangedValueArray;
		readonlyArray = givenReadonlyArray;
	}
	
	/**
	 * Names-only reply; the type, value, changed-value and read-only arrays stay null.
	 */
	public GetPropertiesCommand(GetPropertiesCommand b,
			Object[] givenPropertyArray) {
		super(b);
		propertyArray = new String[givenPropertyArray.length];
		int i = 0;
		for(Object o: givenPropertyArray) {
			propertyArray[i++] = o.toString();
		}
	}
	
	public List<String> getList() {
		// Returns null when no names are set, otherwise a fixed-size list backed by propertyArray.
		return propertyArray == null ? null : Arrays.asList(propertyArray);
	}
}
