// Stand-in for the grid client (in-memory, for running the processor without a grid server).
package com.scaleout.client.caching.util;

import java.nio.charset.StandardCharsets;

/** Maps application and grid names to 32-bit ids. */
public final class AppNameFactory {
    private AppNameFactory() {
    }

    /** The id of an application (namespace) name. */
    public static int appNameToId(String name) {
        return fnv1a(name);
    }

    /** The id of a grid name. */
    public static int gridNameToId(String name) {
        return fnv1a(name);
    }

    private static int fnv1a(String name) {
        int hash = 0x811c9dc5;
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            hash ^= b & 0xff;
            hash *= 0x01000193;
        }
        return hash;
    }
}
