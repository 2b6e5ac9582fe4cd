/*
 * Presents a memory monitor object that is reached only through reflection as a MemoryMonitor,
 * copying its results into the interface's own ClassInfo and MemoryContextTree types. Queries
 * forward to the target's public methods, and the returned objects are read field by field through
 * private-field access, recursively for context trees. Isolate and context options the target
 * cannot take are dropped with a logged warning on every call. Reflection failures are printed and
 * rethrown as RuntimeException.
 */
package com.oracle.vmagent.proxy.adapter81;

import com.oracle.vmagent.tooling.memorymonitor.ClassInfo;
import com.oracle.vmagent.tooling.memorymonitor.MemoryContextTree;
import com.oracle.vmagent.tooling.memorymonitor.MemoryMonitor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class MemoryMonitorAdapter implements MemoryMonitor
{
    private static final Logger logger = Logger.getLogger(MemoryMonitorAdapter.class);

    private final Object handle;

    public MemoryMonitorAdapter(Object handle)
    {
        this.handle = handle;
    }

    public Object getHandle()
    {
        return handle;
    }

    @Override
    public Collection<ClassInfo> getClassList(int isolateId)
    {
        // Defaults to including system classes.
        return getClassList(false, isolateId);
    }

    @Override
    public Collection<ClassInfo> getClassList(boolean noSystemClasses, int isolateId)
    {
        // isolateId is ignored entirely, and this warning is logged on every call, not once.
        logger.warn("IsolateId filter is not supported in compatibility mode");
        try
        {
            // The target takes the opposite flag, so noSystemClasses=true is sent as false and
            // vice versa.
            Object result = handle.getClass().getMethod("getClassList", boolean.class)
                    .invoke(handle, !noSystemClasses);
            return convertCollection(result);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public MemoryContextTree getAllocationContextTree(String contextNameRegex, int isolateId)
    {
        logger.warn("IsolateId filter is not supported in compatibility mode");
        try
        {
            Object result = handle.getClass().getMethod("getAllocationContextTree", String.class)
                    .invoke(handle, contextNameRegex);
            return convertContextTree(result);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public MemoryContextTree getAllocationContextTree(String contextNameRegex, int isolateId, boolean dumpAllocationContext)
    {
        // dumpAllocationContext is dropped and the call behaves exactly like the two-argument
        // overload, which logs its own isolate warning as well.
        logger.warn("considerContext filter is not supported in compatibility mode");
        return getAllocationContextTree(contextNameRegex, isolateId);
    }

    private MemoryContextTree convertContextTree(Object treeNode)
    {
        Class nodeClass = treeNode.getClass();
        try
        {
            // getDeclaredField searches only the node's exact runtime class, not its superclasses,
            // and setAccessible lets private fields be read.
            Field nameField = nodeClass.getDeclaredField("name");
            nameField.setAccessible(true);
            String name = (String)nameField.get(treeNode);

            Field childrenField = nodeClass.getDeclaredField("children");
            childrenField.setAccessible(true);
            List children = (List)childrenField.get(treeNode);

            Field sizeField = nodeClass.getDeclaredField("size");
            sizeField.setAccessible(true);
            int size = sizeField.getInt(treeNode);

            Field countField = nodeClass.getDeclaredField("count");
            countField.setAccessible(true);
            int count = countField.getInt(treeNode);

            // A null children list on the source node stays null in the copy rather than becoming
            // empty, so consumers must expect null for nodes without children.
            List<MemoryContextTree> treeChildren = null;
            if (children != null)
            {
                treeChildren = new LinkedList<MemoryContextTree>();
                // Each child is converted by this same method, so recursion depth equals tree
                // depth; a child whose class lacks these fields fails with NoSuchFieldException
                // wrapped as RuntimeException.
                for (Object child : children)
                    treeChildren.add(convertContextTree(child));
            }

            return new MemoryContextTree(name, treeChildren, size, count);
        }
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private Collection<ClassInfo> convertCollection(Object collection)
    {
        // Unchecked cast: a result that is not a Collection fails with ClassCastException, which
        // the catch in getClassList wraps.
        Collection<Object> o = (Collection<Object>)collection;
        List<ClassInfo> result = new ArrayList<ClassInfo>(o.size());
        for (Object ci : o)
            result.add(convertClassInfo(ci));

        // Every element is converted eagerly into a new list, which is then wrapped so callers get
        // a synchronized view; the target's collection is not kept.
        return Collections.synchronizedCollection(result);
    }

    private ClassInfo convertClassInfo(Object classInfo)
    {
        Class childClass = classInfo.getClass();
        try
        {
            Field nameField = childClass.getDeclaredField("name");
            nameField.setAccessible(true);
            String name = (String)nameField.get(classInfo);

            // The source field names differ from the interface's: objectsCount and totalSize
            // become the second and third ClassInfo constructor arguments.
            Field objectCountField = childClass.getDeclaredField("objectsCount");
            objectCountField.setAccessible(true);
            int oc = objectCountField.getInt(classInfo);

            Field totalSizeField = childClass.getDeclaredField("totalSize");
            totalSizeField.setAccessible(true);
            int ts = totalSizeField.getInt(classInfo);

            return new ClassInfo(name, oc, ts);
        }
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
