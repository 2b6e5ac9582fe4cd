package com.oracle.vmagent.proxy;

import java.io.IOException;

/**
 * DeviceBusyException signals that device associated with current connection is busy or locked.
 * 
 */

public class DeviceBusyException extends IOException {
	public DeviceBusyException(String message) {
		super(message);
	}
}
