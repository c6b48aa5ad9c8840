package com.gallenia.digitaltwin.core;

/**
 * Values shared between twins, by key.
 */
public interface SharedData {
    /**
     * Reads a value.
     * @param key the key.
     * @return the value, or null when there is none.
     */
    byte[] get(String key);

    /**
     * Stores a value.
     * @param key the key.
     * @param value the value.
     */
    void put(String key, byte[] value);
}
