/*
 * Forwards TransferManager file operations to a handle object by reflection, with one lookup and
 * invoke per call and no caching. Only java.lang types and byte arrays cross the boundary, so
 * unlike the swm adapters no parameter class is loaded through the handle's loader. That loader is
 * still captured and exposed. Failures of lookup, of invocation or inside the target are printed
 * and rethrown as RuntimeException, so callers see no checked exceptions.
 */
package com.oracle.meep.adapter81;

import com.oracle.transfer.TransferManager;

public class TransferManagerAdapter implements TransferManager {
    private final Object handle;
    /**
     * Captured for getHandleClassLoader only; no method in this class uses it for lookups.
     */
    private final ClassLoader loader;

    public TransferManagerAdapter(Object handle) {
        this.handle = handle;
        this.loader = handle.getClass().getClassLoader();
    }

    public Object getHandle() {
        return handle;
    }

    public ClassLoader getHandleClassLoader() {
        return loader;
    }

    @Override
    public void putFile(byte[] fileData, String fileName, boolean overwrite) {
        try {
            // The three putFile overloads are told apart only by their exact parameter-type lists:
            // (byte[], String, Boolean) here, then (byte[], String) and (String, String) below.
            // The boolean overwrite is boxed, so the handle must declare Boolean.
            handle.getClass().getMethod("putFile", byte[].class, String.class, Boolean.class)
                .invoke(handle, fileData, fileName, overwrite);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void putFile(byte[] fileData, String fileName) {
        try {
            // Without the overwrite argument this matches the two-parameter byte[] form; how an
            // existing file is treated is left to the handle.
            handle.getClass().getMethod("putFile", byte[].class, String.class)
                .invoke(handle, fileData, fileName);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void putFile(String src, String dest) {
        try {
            handle.getClass().getMethod("putFile", String.class, String.class)
                .invoke(handle, src, dest);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deleteFile(String fileName) {
        try {
            handle.getClass().getMethod("deleteFile", String.class)
                .invoke(handle, fileName);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deleteDir(String dirName) {
        try {
            handle.getClass().getMethod("deleteDir", String.class)
                .invoke(handle, dirName);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public String[] listDirContents(String dirName) {
        try {
            // The result is cast to String[]; a null result passes the cast and is returned as
            // null.
            return (String[]) handle.getClass().getMethod("listDirContents", String.class)
                .invoke(handle, dirName);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void makeDir(String dirName) {
        try {
            handle.getClass().getMethod("makeDir", String.class)
                .invoke(handle, dirName);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void changeWorkDir(String dirName) {
        try {
            handle.getClass().getMethod("changeWorkDir", String.class)
                .invoke(handle, dirName);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public String printWorkDirCommand() {
        try {
            // The target takes no arguments, so getMethod is given only the name and invoke only
            // the handle.
            return (String) handle.getClass().getMethod("printWorkDirCommand")
                .invoke(handle);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void getFile(String src, String dest) {
        try {
            // The arguments go in the order src then dest, matching the order of the parameter
            // types looked up.
            handle.getClass().getMethod("getFile", String.class, String.class)
                .invoke(handle, src, dest);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
