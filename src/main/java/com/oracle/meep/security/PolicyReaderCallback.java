/*
 * Receives parsed policy entries: client permission lists, grant signers, and single permissions
 * with line numbers.
 */
package com.oracle.meep.security;

import java.util.List;

public interface PolicyReaderCallback {
    public void client(String className, List<String> permissions);
    public void grant(String signer);
    public void permission(String permName, String target, String actions, int lineNum);
}
