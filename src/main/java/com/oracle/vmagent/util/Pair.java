package com.oracle.vmagent.util;

/**
 * Two values kept together, e.g. a blueprint address and the object waiting for it.
 */
public class Pair<A, B> {
    /**
     * The references cannot be reassigned, but the objects they point to can still change.
     */
    public final A a;
    public final B b;

    public Pair(A a, B b) {
        this.a = a;
        this.b = b;
    }
}
