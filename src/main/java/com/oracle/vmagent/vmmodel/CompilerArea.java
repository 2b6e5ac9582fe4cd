/*
 * Keeps the compiled-method records for one code-cache range in ascending address order, so the
 * record covering an address can be found by binary search. Records are added through either
 * addMethod overload, and each new address must be above the one added before it. The overload
 * that takes an object id first resolves that id through the model and wraps the result. The
 * public findMethod range-checks the address, then the private recursive findMethod returns the
 * record with the greatest address not above the query; a query below every record gets the first
 * record.
 */
package com.oracle.vmagent.vmmodel;

import com.oracle.vmagent.util.Logger;
import com.oracle.vmagent.vmmodel.vmobject.VMCompiledMethod;
import com.oracle.vmagent.vmmodel.vmobject.VMMethod;
import com.oracle.vmagent.vmmodel.vmobject.VMObject;

import java.util.ArrayList;
import java.util.List;

import static com.oracle.vmagent.util.Unsigned.ADDR;

/**
 * This class represents VM CodeCache area with search-optimized methods list for fast methods search at particular 
 * address 
 *
 */
public class CompilerArea {
    public int getStart() { return startAddr; }
    public int getTop() { return topAddr; }
    
    /**
     * Used only to resolve the object id passed to addMethod(int, int, int).
     */
    private VMModel model;
    private final int startAddr;
    private final int topAddr;
    /**
     * Only sets the initial capacity of the list; it does not limit how many methods can be added.
     */
    private final int cacheSize;
    
    /**
     * Address of the most recently accepted method, starting at 0; each new address must compare
     * above it, so an address equal to 0 is never accepted.
     */
    private int lastAddedAddr;
    private final List<VMCompiledMethod> list;
    
    CompilerArea(VMModel model, int start, int top, int cacheSize) {
        this.model = model;
        this.startAddr = start;
        this.topAddr = top;
        this.cacheSize = cacheSize;
        
        this.lastAddedAddr = 0;
        this.list = new ArrayList<>(this.cacheSize);
        
        // The area is still built when top precedes start, but every address then fails the range
        // tests in findMethod and contains.
        if ((ADDR(this.topAddr) - ADDR(this.startAddr)) < 0)
            Logger.error("Compiler area top less than start: 0x%08x < 0x%08x", top, start);
    }
    
    public int count() {
        return list.size();
    }
    
    /**
     * When the id resolves to nothing or to a non-method object, the error is logged and the
     * method is dropped without an exception.
     */
    public void addMethod(int addr, int objectId, int size) {
        VMObject obj = model.getObject(objectId);
        if (obj == null) {
            Logger.error("Compiled method 0x%08x refers to unknown Java method 0x%08x", addr, objectId);
            return;
        }
        if (!(obj instanceof VMMethod)) {
            Logger.error("Compiled method 0x%08x refers to invalid object %s", addr, obj);
            return;
        }        
        addMethod(new VMCompiledMethod(addr, (VMMethod)obj, size));
    }
    
    public void addMethod(VMCompiledMethod method) {
        int addr = method.getAddress();
        // Keeps the list sorted for the binary search. For example, after 0x1000 is accepted,
        // adding 0x1000 again or 0x0FF0 is logged and ignored, as is any address past top. The
        // start address is not checked here.
        if (((ADDR(addr) - ADDR(this.lastAddedAddr)) <= 0) || ((ADDR(addr) - ADDR(this.topAddr)) > 0)) {
            Logger.error("Invalid compiled method address: 0x%08x", addr);
            return;
        }
        this.list.add(method);
        this.lastAddedAddr = addr;
    }

    /**
     * lo and hi are inclusive indices. Example: with records at 0x100, 0x200 and 0x300 and a query
     * of 0x250, the query is below the last record and not equal to the first. mid is 1 and 0x250
     * is above 0x200, so the call recurses on (1, 1) and returns the 0x200 record.
     */
    private VMCompiledMethod findMethod(int lo, int hi, long addr) {
        VMCompiledMethod loo = this.list.get(lo);
        if (lo == hi) return loo;
        
        VMCompiledMethod hii = this.list.get(hi);
        long lo_addr = ADDR(loo.getAddress());
        // Testing hi first means that any query at or beyond the last record returns it at once,
        // which allows the right-hand recursion to drop hi.
        if ((addr - ADDR(hii.getAddress())) >= 0) return hii;
        if ((addr - lo_addr) == 0) return loo;
        
        int mid = (lo + hi) / 2;
        // A two-element range whose query lies strictly between the two addresses resolves to lo.
        if (mid == lo) return loo;
        
        VMCompiledMethod mm = this.list.get(mid);
        long mm_addr = ADDR(mm.getAddress());
        if ((addr - mm_addr) < 0) return findMethod(lo, mid - 1, addr);
        // mid is kept because its record is below the query and may be the answer; hi is excluded
        // because the query is below its address.
        if ((addr - mm_addr) > 0) return findMethod(mid, hi - 1, addr);
        return mm;
    }
    
    public VMCompiledMethod findMethod(int addr) {
        // The upper bound is inclusive here, while contains treats top as outside the area.
        if (((ADDR(addr) - ADDR(this.startAddr)) < 0) || ((ADDR(addr) - ADDR(this.topAddr)) > 0)) return null;
        if (this.list.isEmpty()) return null;
        return findMethod(0, this.list.size() - 1, ADDR(addr));
    }
    
    /**
     * Half-open range [start, top).
     */
    public boolean contains(int addr) {
        if (((ADDR(addr) - ADDR(this.startAddr)) < 0) || ((ADDR(addr) - ADDR(this.topAddr)) >= 0))
            return false;
        return true;
    }
}
