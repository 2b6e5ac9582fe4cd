/*
 * Serializable pair of resource usage and limit values decoded from one reply.
 */
package com.oracle.vmagent.proxy.resource;

import java.io.Serializable;

public class ResourceInfo implements Serializable {
	public int usage;
	public int limit;

	@Override
	public String toString() {
		return "ResourceInfo[usage=" + usage + ",limit=" + limit + "]";
	}
}
