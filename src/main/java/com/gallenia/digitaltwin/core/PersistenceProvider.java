package com.gallenia.digitaltwin.core;

/**
 * Reads and writes persisted twin instances as JSON.
 */
public interface PersistenceProvider {
    /**
     * Reads a persisted instance.
     * @param model the model name.
     * @param id the twin's identifier.
     * @return the instance's JSON, or null when it is not stored.
     */
    String getInstance(String model, String id);

    /**
     * Stores an instance, replacing a stored one.
     * @param model the model name.
     * @param id the twin's identifier.
     * @param json the instance's JSON.
     */
    void updateInstance(String model, String id, String json);
}
