package com.gallenia.digitaltwin.common;

import com.gallenia.digitaltwin.common.util.Toolbox;

/**
 * Stores a {@link SimulationMergeObject} in the grid as JSON.
 */
public class SimulationMergeObjectSerializer extends Toolbox.JsonCacheValueSerializer<SimulationMergeObject> {
    public SimulationMergeObjectSerializer() {
        // Every private field is written, so renaming a field changes the stored JSON.
        super(SimulationMergeObject.class);
    }
}
