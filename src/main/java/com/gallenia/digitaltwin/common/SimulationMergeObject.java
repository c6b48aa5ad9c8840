package com.gallenia.digitaltwin.common;

import com.gallenia.digitaltwin.core.SimulationStatus;

/**
 * The shared result of a simulation step: every processor merges its step into it.
 */
public class SimulationMergeObject {
    private SimulationStatus _status = SimulationStatus.Running;
    /**
     * Starts at the maximum so that the first merged time always wins the min.
     */
    private long _nextSimulationTime = Long.MAX_VALUE;
    private int _incoming;
    private int _outgoing;
    private int _igDone;

    /**
     * Merges a step's result: keeps the lowest next time and the first status that is not Running.
     * @param status the step's status.
     * @param nextSimulationTime the step's next simulation time.
     */
    public void merge(SimulationStatus status, long nextSimulationTime) {
        // Only the first status that is not Running sticks; once it is set, later statuses are
        // ignored, even other non-Running ones.
        if (_status == SimulationStatus.Running) {
            _status = status;
        }
        _nextSimulationTime = Math.min(_nextSimulationTime, nextSimulationTime);
    }

    /**
     * Adds the messages a processor received and sent in the step.
     * @param incoming messages processed.
     * @param outgoing messages sent.
     */
    public void updateCounts(int incoming, int outgoing) {
        // Plain int sums with no overflow check, added up across every processor that merges.
        _incoming += incoming;
        _outgoing += outgoing;
    }

    /**
     * Counts one more processor done with the step.
     */
    public void incrementIgDone() {
        _igDone++;
    }

    public SimulationStatus getStatus() { return _status; }

    public long getNextSimulationTime() { return _nextSimulationTime; }

    @Override
    public String toString() {
        return "SimulationMergeObject{status=" + _status + ", next=" + _nextSimulationTime + ", incoming=" + _incoming
                + ", outgoing=" + _outgoing + ", igDone=" + _igDone + "}";
    }
}
