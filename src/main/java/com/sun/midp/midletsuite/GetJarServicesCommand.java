/*
 * Proxy command asking which services a JAR file provides; the reply keeps the service array and
 * flattens the nested provider lists into two parallel arrays.
 */
package com.sun.midp.midletsuite;

import com.oracle.midp.proxy.ProxyCommand;

public class GetJarServicesCommand extends ProxyCommand {
    /** Arguments */
    public String jarFile;
    public String []service;

    /** Results. */
    public int []map;
    public String []providers;
    
    public GetJarServicesCommand() {
    }

    public GetJarServicesCommand(String jarFile) {
        super(FLAVOR_REQUEST);
        this.jarFile = jarFile;
    }

    public GetJarServicesCommand(
            GetJarServicesCommand command,
            String []service,
            String [][]providers) {
        super(command);
        this.jarFile = command.jarFile;
        this.service = service;
        
        // Flattens providers row by row, and map[k] holds the outer index of providers[k], so
        // {{a,b},{c}} yields providers [a,b,c] and map [0,0,1].
        int count = 0;
        for (String [] current : providers) {
            count += current.length;
        }
        this.providers = new String[count];
        this.map = new int[count];
        int k = 0;
        for (int i = 0; i < providers.length; i++) {
            for (String provider : providers[i]) {
                this.providers[k] = provider;
                this.map[k] = i;
                k++;
            }
        }
    }
}
