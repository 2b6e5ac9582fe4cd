/*
 * Proxy command that carries the device's maximum components per suite, internal storage ID and
 * supported IP version, built empty as a request or filled in as the reply.
 */
package com.oracle.configuration.commands;

import com.oracle.midp.proxy.ProxyCommand;

public class GetAPISettingsConstantsCommand extends ProxyCommand {
		public int maxComponentPerSuite;
		public int internalStorageId;
		public short supportedIpVersion;

		public GetAPISettingsConstantsCommand() {
			super(FLAVOR_REQUEST);
		}
		
		/**
		 * Reply constructor: it passes the request to the superclass, then sets the three values
		 * that APISettingsManagerHost reads.
		 */
		public GetAPISettingsConstantsCommand(
			GetAPISettingsConstantsCommand b,
			int mcps,
			int isid,
			short suppIpVersion) {
			super(b);
			maxComponentPerSuite = mcps;
			internalStorageId = isid;
			supportedIpVersion = suppIpVersion;
		}
	}
