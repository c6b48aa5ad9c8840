package com.gallenia.digitaltwin.processor.simulation;

import com.gallenia.digitaltwin.core.SimulationStatus;

/**
 * A simulation step describes the simulation time for the current epoch of a digital twin along with
 * the state of the DigitalTwin as it stepped forward.
 */
public class SimulationStep {
    private SimulationStatus _status;
    private long _intervalTime;

    /**
     * Creates a new SimulationStep from the status of the simulation after an update and the time within the simulation's current epoch.
     *
     * @param status Status of the simulation from {@link SimulationControllerImpl#getSimulationStatus}
     * @param intervalTime The simulationStep duration from {@link SimulationControllerImpl#getRequestedDelay}
     */
    SimulationStep(SimulationStatus status, long intervalTime) {
        _status = status;
        _intervalTime = intervalTime;
    }

    /**
     * Returns the status of a simulation after an update.
     * @return The status of a simulation after an update
     */
    public SimulationStatus getStatus() {
        return _status;
    }

    /**
     * Returns the time after the twin's final update in its current simulation epoch. Usually this is the time that the twin is requesting to delay until.
     * @return The desired delay duration of a twin
     */
    public long getTime() { return _intervalTime; }

    /**
     * Merges another simulation step into this one. Keeps the lowest requested delay and the first non-running simulation status.
     * @param result Simulation result to be merged
     */
    void merge(SimulationStep result) {
        //take the other status only if this step is still running
        if(_status == SimulationStatus.Running && result._status != SimulationStatus.Running) {
            // Once a non-running status is taken, later merges cannot replace it, so the first
            // stop recorded wins.
            _status = result._status;
        }

        // Keeps the smallest delay so the earliest requested wake-up wins. For example, 5000
        // merged with 1000 gives 1000, and equal values leave it unchanged.
        if(_intervalTime > result._intervalTime) {
            _intervalTime = result.getTime();
        }
    }
}
