package com.velsavan.core.ui;

/**
 * A debug row's action: called with the clicked view and a second value (the activity, or the
 * new checked state).
 */
public interface ZenCallable<A, B> {
    Object call(A a, B b) throws Exception;
}
