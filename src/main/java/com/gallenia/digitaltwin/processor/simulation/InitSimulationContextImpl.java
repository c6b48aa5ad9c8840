/*
 * Gives a simulation's init callback two shared-data stores on the grid connection: one under a
 * namespace that Constants derives from the model name, and one under a fixed global namespace.
 * Each getter builds a new SharedDataImpl on every call, and nothing is cached.
 */
package com.gallenia.digitaltwin.processor.simulation;

import com.scaleout.client.caching.GridConnectionImpl;
import com.gallenia.digitaltwin.common.Constants;
import com.gallenia.digitaltwin.common.SharedDataImpl;
import com.gallenia.digitaltwin.core.InitSimulationContext;
import com.gallenia.digitaltwin.core.SharedData;

public class InitSimulationContextImpl implements InitSimulationContext {

    private final String _modelName;
    private GridConnectionImpl _connection;

    public InitSimulationContextImpl(String modelName, GridConnectionImpl connection){
        _modelName = modelName;
        _connection = connection;
    }

    public SharedData getSharedModelData() {
        return new SharedDataImpl(_connection, Constants.getSharedDataNamespace(_modelName));
    }

    @Override
    public SharedData getSharedGlobalData() {
        return new SharedDataImpl(_connection, "__scaleout_shared_data");
    }
}
