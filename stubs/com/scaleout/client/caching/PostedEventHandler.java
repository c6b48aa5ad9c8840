// Stand-in for the grid client (in-memory, for running the processor without a grid server).
package com.scaleout.client.caching;

/** Receives events posted to a grid id. */
public interface PostedEventHandler<K> {
    /** Called on the grid id's delivery thread, in posting order. */
    void onMessage(K key, EventPayload payload);
}
