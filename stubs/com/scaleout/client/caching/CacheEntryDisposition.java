// Stand-in for the grid client (in-memory, for running the processor without a grid server).
package com.scaleout.client.caching;

/** What to do with an object whose timeout elapsed. */
public enum CacheEntryDisposition {
    Save,
    Remove
}
