// Stand-in for the grid client (in-memory, for running the processor without a grid server).
package com.scaleout.client.caching;

/** Outcome of a cache request. */
public enum RequestStatus {
    ObjectRetrieved,
    ObjectRetrievedAndLocked,
    ObjectNotFound,
    ObjectLocked,
    ObjectPut,
    ObjectRemoved,
    UpdatedAndUnlocked
}
