/*
 * Fixed hash table from address to VMObject with 32768 buckets. It chains entries through each
 * object's own next field, so an object can sit in only one chain at a time.
 */
package com.oracle.vmagent.vmmodel.vmobject;

import java.util.Arrays;

public class ObjectTable {

    private static final int HASH_BITS = 15;
    private static final int MASK = ((1 << HASH_BITS) - 1);

    // Hash buckets, chained through VMObject.next
    private final VMObject[] data = new VMObject[1 << HASH_BITS];

    private int getIndexByAddress(int address) {
        // Mixes the bits from 2 upward with the bits from 17 upward: 0x1000 maps to 1024, and
        // 0x20000 maps to 0x8001 & 0x7FFF = 1.
        return ((address >>> 2 ^ address >>> 17) & MASK);
    }

    public void add(VMObject vmObject) {
        int address = vmObject.getAddress();
        int index = getIndexByAddress(address);
        // There is no duplicate check: a second object at the same address goes in front, and get
        // returns it first.
        vmObject.setNext(data[index]);
        data[index] = vmObject;
    }

    public VMObject get(int address) {
        int index = getIndexByAddress(address);
        VMObject vmObject = data[index];
        while (vmObject != null) {
            if (vmObject.getAddress() == address) {
                return vmObject;
            }
            vmObject = vmObject.getNext();
        }
        return null;
    }

    /**
     * Unlinks only the first match, and an absent address is ignored.
     */
    public void remove(int address) {
        int index = getIndexByAddress(address);
        VMObject vmObject = data[index];
        VMObject prev = null;
        while (vmObject != null) {
            if (vmObject.getAddress() == address) {
                if (prev == null) {
                    data[index] = vmObject.getNext();
                } else {
                    prev.setNext(vmObject.getNext());
                }
                return;
            }
            prev = vmObject;
            vmObject = vmObject.getNext();
        }
    }
    public void clean() {
        Arrays.fill(data, null);
    }
}
