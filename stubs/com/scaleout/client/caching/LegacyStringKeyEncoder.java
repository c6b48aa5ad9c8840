// Stand-in for the grid client (in-memory, for running the processor without a grid server).
package com.scaleout.client.caching;

/** Encodes keys as their string form. */
public class LegacyStringKeyEncoder<K> {
    /** Creates the encoder for a key cache. */
    public LegacyStringKeyEncoder(StringKeyCache<K> keyCache) {
    }

    String encode(K key) {
        return String.valueOf(key);
    }
}
