/*
 * Callback that receives the decoded ResourceInfo for one askResourceInfo request.
 */
package com.oracle.vmagent.proxy.resource;

public interface ResourceInfoListener {
	void process(ResourceInfo info); 
}
