/*
 * Callback reporting that a CPU or MEMORY profiler has STARTED or FINISHED, with an id and untyped
 * data.
 */
package com.oracle.vmagent.proxy;

public interface ProfilerStatusListener {
    public enum ProfilerType {
        CPU, MEMORY
    }

    public enum ProfilerStatus {
        STARTED, FINISHED
    }

    public void profilerStatusChanged(ProfilerType type, ProfilerStatus status, int id, Object data);
}
