/*
 * Proxy command asking for the version of a named API, with the request carrying the name and the
 * proprietary and MEEP flags, and the reply adding versionString.
 */
package com.oracle.configuration.commands;

import com.oracle.midp.proxy.ProxyCommand;

public class GetAPIVersionCommand extends ProxyCommand {
		public String apiName;
		public boolean proprietaryApi;
        public boolean meepApi;
		public String versionString;

        public GetAPIVersionCommand() {
        }

        public GetAPIVersionCommand(String apiName, boolean proprietaryApi,
                                    boolean meepApi) {
            super(FLAVOR_REQUEST);
            this.apiName = apiName;
            this.proprietaryApi = proprietaryApi;
            this.meepApi = meepApi;
        }

		/**
		 * The reply copies apiName but not the two flags; a null versionString makes the host
		 * report no version.
		 */
		public GetAPIVersionCommand(GetAPIVersionCommand b, String versionString) {
			super(b);
			this.apiName = b.apiName;
			this.versionString = versionString;
		}
	}
