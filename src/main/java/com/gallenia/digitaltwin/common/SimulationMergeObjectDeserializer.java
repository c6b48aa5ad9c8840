package com.gallenia.digitaltwin.common;

import com.gallenia.digitaltwin.common.util.Toolbox;

/**
 * Reads a {@link SimulationMergeObject} stored as JSON.
 */
public class SimulationMergeObjectDeserializer extends Toolbox.JsonCacheValueDeserializer<SimulationMergeObject> {
    public SimulationMergeObjectDeserializer() {
        // Gson uses the no-arg constructor, so fields missing from the JSON keep their initial
        // values.
        super(SimulationMergeObject.class);
    }
}
