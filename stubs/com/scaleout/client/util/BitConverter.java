// Stand-in for the grid client (in-memory, for running the processor without a grid server).
package com.scaleout.client.util;

import com.scaleout.client.caching.util.AppNameFactory;

/** Hashing of strings to ints. */
public final class BitConverter {
    private BitConverter() {
    }

    /** Same value as AppNameFactory.gridNameToId(s). */
    public static int hashStringOneInt(String s) {
        return AppNameFactory.gridNameToId(s);
    }
}
