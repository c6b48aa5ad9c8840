package com.gallenia.digitaltwin.processor.simulation;

/**
 * Lifecycle of a TwinProxy; both restore paths in Scheduler mark proxies Active.
 */
public enum ProxyState {
    //Used to mark proxies that were from prior state and are now invalid and need to be removed
    Unspecified,

    //Currently tracked by a worker
    Active,

    //Removed by a worker
    Removed
}
