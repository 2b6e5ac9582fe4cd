/*
 * Checked exception type whose only state is an optional reason message passed to Exception.
 */
package com.oracle.midp.cli.commands;

public class UnsupportedCommandException extends Exception {

	public UnsupportedCommandException(String reason) {
		super(reason);
	}

	public UnsupportedCommandException() {
	}

}
