/*
 * Insertion-ordered set that can also be drained like a queue, where poll removes the oldest
 * element or returns null when the set is empty. poll reuses one cached iterator, and add, remove
 * and clear drop that iterator so the next poll builds a fresh one.
 */
package com.oracle.vmagent.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class QueueSet<E> extends LinkedHashSet<E> {
    private Iterator<E> it;

    public QueueSet() {
        super();
    }

    public QueueSet(Collection<? extends E> c) {
        super(c);
    }

    public QueueSet(int initialCapacity) {
        super(initialCapacity);
    }

    public QueueSet(int initialCapacity, float loadFactor) {
        super(initialCapacity, loadFactor);
    }

    @Override
	public boolean add(E e) {
        it = null;
        return super.add(e);
    }

    @Override
	public void clear() {
        it = null;
        super.clear();
    }

    @Override
	public boolean remove(Object o) {
        it = null;
        return super.remove(o);
    }

    public E poll() {
        if (it == null)
            it = iterator();
        if (it.hasNext()) {
            E e = it.next();
            it.remove();
            return e;
        }
        return null;
    }
}
