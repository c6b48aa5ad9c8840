package com.gallenia.digitaltwin.common;

/**
 * Kinds of connector.
 */
public enum ConnectionType {
    /**
     * Its name goes into connector grid names, so renaming it renames those grids.
     */
    MessageRecording
}
