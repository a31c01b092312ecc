package com.melnovex.meteormayhem;

/**
 * A pooled object that returns to its start state when it goes back to its pool.
 */
public interface IResettable {
    void reset();
}
