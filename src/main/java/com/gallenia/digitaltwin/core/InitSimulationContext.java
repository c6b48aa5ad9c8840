package com.gallenia.digitaltwin.core;

/**
 * What a model's code can reach when a simulation starts.
 */
public interface InitSimulationContext {
    /**
     * Returns the data shared by the twins of this model.
     * @return the model's shared data.
     */
    SharedData getSharedModelData();

    /**
     * Returns the data shared by all models.
     * @return the global shared data.
     */
    SharedData getSharedGlobalData();
}
