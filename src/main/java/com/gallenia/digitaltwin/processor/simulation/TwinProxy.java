/*
 * Pairs a twin wrapper with a scheduling priority, a state and a dirty flag, for use in both a
 * priority queue and hash-based collections. Ordering uses only the priority, while equality and
 * hashing use the twin id, so two proxies for one twin match in a HashSet even when their
 * priorities differ.
 */
package com.gallenia.digitaltwin.processor.simulation;

import com.scaleout.client.util.Hashing;
import com.gallenia.digitaltwin.common.DigitalTwinWrapper;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Holds a twin wrapper along with its scheduling priority and proxy state.
 */

public class TwinProxy implements Comparable<TwinProxy> {
    private DigitalTwinWrapper _wrapper;
    private long _priority;
    private ProxyState _state;
    private boolean _dirty;

    /**
     * New proxies start Unspecified; the worker sets them Active before queueing.
     */
    public TwinProxy(DigitalTwinWrapper wrapper, long priority) {
        this._wrapper = wrapper;
        this._priority = priority;
        this._state = ProxyState.Unspecified;
    }

    public void setProxyState(ProxyState state) {
        this._state = state;
    }

    public ProxyState getProxyState(){
        return this._state;
    }

    public long getPriority() {
        return _priority;
    }

    public void setPriority(long priority) {
        this._priority = priority;
    }

    public DigitalTwinWrapper getDigitalTwinWrapper() {
        return _wrapper;
    }

    public void setDirty(boolean dirty) {
        this._dirty = dirty;
    }

    public boolean isDirty() {
        return this._dirty;
    }

    // the twin proxy should compare by the priority in the queue.
    @Override
    public int compareTo(TwinProxy o) {
        // Example: priorities 1100 and 1250 give a negative result, so 1100 is polled first; equal
        // priorities compare as 0 and the queue orders them arbitrarily.
        return Long.compare(this._priority, o._priority);
    }

    public void setWrapper(DigitalTwinWrapper wrapper) {
        this._wrapper = wrapper;
    }

    @Override
    public String toString() {
        return "TwinProxy{" +
                "_wrapper=" + _wrapper +
                ", _priority=" + _priority +
                ", _state=" + _state +
                '}';
    }

    // required for HashSet
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TwinProxy proxy = (TwinProxy) o;
        // equality is derived from the underlying twin id
        if (this._wrapper == null || this._wrapper.getTwin() == null) {
            // A proxy without a wrapper or twin equals only itself, through the identity check
            // above.
            return false;
        }
        String id = this._wrapper.getTwin().getId();

        if (proxy.getDigitalTwinWrapper() == null || proxy.getDigitalTwinWrapper().getTwin() == null) {
            return false;
        }
        String otherId = proxy.getDigitalTwinWrapper().getTwin().getId();
        return id.equals(otherId);
    }

    @Override
    public int hashCode() {
        if (this._wrapper == null || this._wrapper.getTwin() == null) {
            // Fallback built from the fields, so such a proxy's hash changes whenever its
            // priority, state or dirty flag changes.
            return Objects.hash(_wrapper, _priority, _state, _dirty);
        }
        // Equal ids give equal hashes, matching equals(); the hash of the id's UTF-8 bytes is
        // narrowed to int.
        return (int) Hashing.getHash(this._wrapper.getTwin().getId().getBytes(StandardCharsets.UTF_8));
    }
}
