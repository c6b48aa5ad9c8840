// Stand-in for the grid client (in-memory, for running the processor without a grid server).
package com.scaleout.client.util;

/** 64-bit hashing of bytes. */
public final class Hashing {
    private Hashing() {
    }

    /** Deterministic non-negative 64-bit hash (FNV-1a with the sign bit cleared). */
    public static long getHash(byte[] bytes) {
        long hash = 0xcbf29ce484222325L;
        for (byte b : bytes) {
            hash ^= b & 0xff;
            hash *= 0x100000001b3L;
        }
        return hash & Long.MAX_VALUE;
    }
}
