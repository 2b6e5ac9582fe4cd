/*
 * Wraps an agent object whose type is not known at compile time and exposes it as KDPInternal by
 * calling the agent's public methods of the same names through reflection on every call. Each
 * forwarding method looks up the method by name and exact parameter types on the agent's runtime
 * class and invokes it. It turns any failure into a RuntimeException after printing the stack
 * trace. The two connection callbacks are not forwarded and always throw.
 */
package com.oracle.vmagent.proxy.adapter81;

import com.oracle.kdp.KDPInternal;
import com.oracle.kdp.VMDebugConnection;

public class KDPAdapter implements com.oracle.kdp.KDPInternal
{
    /**
     * The wrapped agent; every call is dispatched reflectively against its runtime class, so it
     * must declare public methods matching the names and parameter types used below.
     */
    private final Object handle;
    private final ClassLoader loader;

    public KDPAdapter(Object vmAgent)
    {
        this.handle = vmAgent;
        // Captured once so callers can resolve types through the agent's own loader; a null agent
        // fails here with NullPointerException, and a class loaded by the bootstrap loader yields
        // null.
        this.loader = vmAgent.getClass().getClassLoader();
    }

    public Object getHandle()
    {
        return handle;
    }

    public ClassLoader getHandleClassLoader()
    {
        return loader;
    }

    @Override
    public void setJdwpPort(int jdwpPort)
    {
        try
        {
            // getMethod finds only public methods and needs int.class, not Integer.class, to match
            // a primitive parameter; a missing method, an access failure or an exception thrown
            // inside the agent all land in the catch below.
            handle.getClass().getMethod("setJdwpPort", int.class).invoke(handle, jdwpPort);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setClasspath(String s)
    {
        try
        {
            handle.getClass().getMethod("setClasspath", String.class).invoke(handle, s);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getClasspath()
    {
        try
        {
            return (String)handle.getClass().getMethod("getClasspath").invoke(handle);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void addPath(String s)
    {
        try
        {
            handle.getClass().getMethod("addPath", String.class).invoke(handle, s);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void removePath(String s)
    {
        try
        {
            handle.getClass().getMethod("removePath", String.class).invoke(handle, s);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public int addApplication(String s)
    {
        try
        {
            // The agent's int return arrives boxed as Integer; a null result would throw
            // NullPointerException on unboxing, which the catch also wraps.
            return (Integer)handle.getClass().getMethod("addApplication", String.class).invoke(handle, s);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void removeApplication(int applicationId)
    {
        try
        {
            handle.getClass().getMethod("removeApplication", int.class).invoke(handle, applicationId);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void start(String s)
    {
        try
        {
            handle.getClass().getMethod("start", String.class).invoke(handle, s);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void stop()
    {
        try
        {
            handle.getClass().getMethod("stop").invoke(handle);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setVMDebugConnection(com.oracle.kdp.VMDebugConnection vmDebugConnection)
    {
        throw new RuntimeException("setVMDebugConnection not supported");
    }

    @Override
    public void notifyVMConnect()
    {
        throw new RuntimeException("notifyVMConnect not supported");
    }
}
