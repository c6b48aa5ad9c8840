package com.gallenia.digitaltwin.common;

import com.gallenia.digitaltwin.core.DigitalTwinBase;
import com.google.gson.Gson;

/**
 * Holds a twin in the grid with the app id of its message source.
 */
public class DigitalTwinWrapper {
    private static final Gson GSON = new Gson();

    private int _sourceAppId;
    private int _partitionId;
    private int _version;
    private String _jsonTwin;
    private DigitalTwinBase _twin;
    /**
     * Needed only to parse _jsonTwin, so it must be set before the first getTwin call on a wrapper
     * built from JSON.
     */
    private Class<? extends DigitalTwinBase> _twinClass;

    /**
     * Creates a wrapper of a twin given as JSON; {@link #setTwinClass} names its class.
     * @param sourceAppId the app id of the twin's message source (-1 when unknown).
     * @param partitionId the twin's partition (-1 when unassigned).
     * @param version the wrapper's version.
     * @param jsonTwin the twin as JSON.
     */
    public DigitalTwinWrapper(int sourceAppId, int partitionId, int version, String jsonTwin) {
        _sourceAppId = sourceAppId;
        _partitionId = partitionId;
        _version = version;
        _jsonTwin = jsonTwin;
    }

    /**
     * Creates a wrapper of a twin.
     * @param sourceAppId the app id of the twin's message source (-1 when unknown).
     * @param partitionId the twin's partition (-1 when unassigned).
     * @param version the wrapper's version.
     * @param twin the twin.
     */
    public DigitalTwinWrapper(int sourceAppId, int partitionId, int version, DigitalTwinBase twin) {
        _sourceAppId = sourceAppId;
        _partitionId = partitionId;
        _version = version;
        _twin = twin;
    }

    /**
     * Returns the twin, read from its JSON the first time when the wrapper was built from JSON.
     * @return the twin.
     */
    public DigitalTwinBase getTwin() {
        // Parses once and keeps the result; a later setTwin replaces it. With neither JSON nor a
        // twin this returns null.
        if (_twin == null && _jsonTwin != null) {
            _twin = GSON.fromJson(_jsonTwin, _twinClass);
        }
        return _twin;
    }

    public void setTwin(DigitalTwinBase twin) { _twin = twin; }

    public void setTwinClass(Class<? extends DigitalTwinBase> twinClass) { _twinClass = twinClass; }

    public int getSourceAppId() { return _sourceAppId; }

    public void setSourceAppId(int sourceAppId) { _sourceAppId = sourceAppId; }

    int getPartitionId() { return _partitionId; }

    int getVersion() { return _version; }

    @Override
    public String toString() {
        // Forces the twin to be parsed, so a wrapper read from JSON needs its twin class set
        // before this is called.
        return "DigitalTwinWrapper{source=" + _sourceAppId + ", twin=" + GSON.toJson(getTwin()) + "}";
    }
}
