/*
 * Stand-in for the leaderboard service's SDK, which can no longer be had (the service is gone).
 */
package com.scoreloop.client.android.core.model;

/** Receives the outcome of an asynchronous SDK call: a value, or the error that stopped it. */
public interface Continuation<T> {
    void withValue(T value, Exception error);
}
