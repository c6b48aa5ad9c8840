package com.gallenia.digitaltwin.processor;

import com.gallenia.digitaltwin.common.Constants;
import com.gallenia.digitaltwin.common.DigitalTwinTimer;
import com.gallenia.digitaltwin.common.OutboundMessagingMultiplexer;
import com.gallenia.digitaltwin.common.alerting.AlertProvider;
import com.gallenia.digitaltwin.common.util.Toolbox;
import com.gallenia.digitaltwin.core.AlertMessage;
import com.gallenia.digitaltwin.core.DigitalTwinBase;
import com.gallenia.digitaltwin.core.PersistenceProvider;
import com.gallenia.digitaltwin.core.ProcessingContext;
import com.gallenia.digitaltwin.core.SendingResult;
import com.gallenia.digitaltwin.core.SimulationController;
import com.gallenia.digitaltwin.core.TimerActionResult;
import com.gallenia.digitaltwin.core.TimerHandler;
import com.gallenia.digitaltwin.core.TimerMetadata;
import com.gallenia.digitaltwin.core.TimerType;
import com.gallenia.digitaltwin.processor.simulation.SimulationControllerImpl;
import com.google.gson.Gson;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.CacheBuilder;
import com.scaleout.client.caching.CacheException;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.LegacyStringKeyEncoder;
import com.scaleout.client.caching.StringKeyCache;
import com.scaleout.client.caching.util.AppNameFactory;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The context of a twin while its messages, timers or simulation steps are processed.
 */
public class ProcessingContextImpl implements ProcessingContext {
    /**
     * Timer slots run from 0 to 4, and each slot has its own cache namespace.
     */
    static final int MAX_TIMERS = 5;

    private final Gson _gson = new Gson();
    private final GridConnectionImpl _connection;
    private final ConcurrentHashMap<String, AlertProvider> _alertProviders;
    private final PersistenceProvider _persistenceProvider;
    private final SimulationControllerImpl _simulationController;
    private final boolean _simulationActive;
    /**
     * reset leaves this list as it is. Signals collect across twins until the caller takes them
     * through getSignals.
     */
    private final List<OutboundMessagingMultiplexer.WorkItemSignal<SendingResult>> _signals = new LinkedList<>();
    private DigitalTwinBase _twin;
    private String _model;
    private String _id;
    private Date _currentTime;
    private long _timestamp;
    private int _source;
    private boolean _forceSave;

    /**
     * Creates a processing context.
     * @param connection the grid connection.
     * @param alertProviders the alert providers by name.
     * @param persistenceProvider the model's persistence provider, or null.
     * @param simulationController the running simulation's controller, or null.
     * @param simulationActive whether a simulation is running.
     */
    public ProcessingContextImpl(GridConnectionImpl connection, ConcurrentHashMap<String, AlertProvider> alertProviders,
                                 PersistenceProvider persistenceProvider, SimulationControllerImpl simulationController, boolean simulationActive) {
        _connection = connection;
        _alertProviders = alertProviders;
        _persistenceProvider = persistenceProvider;
        _simulationController = simulationController;
        _simulationActive = simulationActive;
    }

    /**
     * Sets the context up for a twin.
     * @param twin the twin.
     * @param model the model name.
     * @param id the twin's identifier.
     * @param currentTime the current (simulation) time.
     * @param timestamp the time of the message being processed.
     * @param source the grid id of the message's data source.
     */
    public void reset(DigitalTwinBase twin, String model, String id, Date currentTime, long timestamp, int source) {
        _twin = twin;
        _model = model;
        _id = id;
        _currentTime = currentTime;
        _timestamp = timestamp;
        _source = source;
        // The save flag is cleared for each twin, so a timer change forces a save only for the
        // twin it belongs to.
        _forceSave = false;
    }

    /**
     * Returns whether the twin must be saved although the model did not update it: a timer was started or stopped.
     * @return true when the twin's timer table changed.
     */
    public boolean forceSave() {
        return _forceSave;
    }

    /**
     * Returns the signals of the sends made through this context.
     * @return the signals.
     */
    public List<OutboundMessagingMultiplexer.WorkItemSignal<SendingResult>> getSignals() {
        return _signals;
    }

    @Override
    public SendingResult sendToDataSource(Object message) {
        List<byte[]> messages = new LinkedList<>();
        // One message, serialized by Gson as UTF-8 JSON.
        messages.add(_gson.toJson(message).getBytes(StandardCharsets.UTF_8));
        // The message goes from this model's grid back to the source _source, carrying the time of
        // the message being processed.
        OutboundMessagingMultiplexer.WorkItemSignal<SendingResult> signal = OutboundMessagingMultiplexer.send(
                AppNameFactory.gridNameToId(Constants.getDigitalTwinGridName(_model)), _source, _model, _id, messages, _timestamp);
        // A failed send is not added to the signals, so the caller waits only on sends that were
        // enqueued.
        if (signal.fail()) {
            return SendingResult.NotHandled;
        }
        _signals.add(signal);
        return SendingResult.Enqueued;
    }

    @Override
    public SendingResult sendAlert(String alertProviderName, AlertMessage alert) {
        AlertProvider provider = _alertProviders.get(alertProviderName);
        // An unknown provider name gives NotHandled and does not throw.
        if (provider == null) {
            return SendingResult.NotHandled;
        }
        return provider.sendAlert(_model, _id, alert);
    }

    @Override
    public <T extends DigitalTwinBase> TimerActionResult startTimer(String timerName, Duration interval, TimerType timerType, TimerHandler<T> timerHandler) {
        TimerActionResult result = startTimer(_connection, _twin, _model, _id, timerName, interval, timerType, timerHandler);
        // Only a successful start changes the timer table, so only a success forces a save.
        _forceSave |= result == TimerActionResult.Success;
        return result;
    }

    @Override
    public TimerActionResult stopTimer(String timerName) {
        // A name that has no timer changes nothing and needs no save.
        TimerMetadata metadata = _twin.TimerHandlers.remove(timerName);
        if (metadata == null) {
            return TimerActionResult.FailedNoSuchTimer;
        }
        _forceSave = true;
        try {
            // The timer entry is keyed by the twin id in its slot's namespace. If the cache fails,
            // the table entry is already removed and _forceSave is already set.
            getTimerCache(_connection, _model, metadata.getTimerId()).remove(_id);
        } catch (CacheException e) {
            throw new RuntimeException(e);
        }
        return TimerActionResult.Success;
    }

    @Override
    public PersistenceProvider getPersistenceProvider() {
        return _persistenceProvider;
    }

    @Override
    public SimulationController getSimulationController() {
        // The controller is exposed only while a simulation runs; otherwise this returns null even
        // when one was given.
        return _simulationActive ? _simulationController : null;
    }

    @Override
    public Date getCurrentTime() {
        return _currentTime;
    }

    /**
     * Starts (or restarts) a twin's timer: timer i is stored in its own namespace under the twin's id, with the interval as its timeout.
     */
    static <T extends DigitalTwinBase> TimerActionResult startTimer(GridConnectionImpl connection, DigitalTwinBase twin, String model, String id,
                                                                    String timerName, Duration interval, TimerType timerType, TimerHandler<T> timerHandler) {
        // Restarting a named timer reuses its slot, so its cache entry is replaced and not
        // duplicated.
        TimerMetadata existing = twin.TimerHandlers.get(timerName);
        int index = existing != null ? existing.getTimerId() : -1;
        // Takes the lowest free slot and stops at the first one found. For example, with slots 0
        // and 2 in use, the slot is 1.
        for (int i = 0; i < MAX_TIMERS && index == -1; i++) {
            final int candidate = i;
            if (twin.TimerHandlers.values().stream().noneMatch(m -> m.getTimerId() == candidate)) {
                index = i;
            }
        }
        // All MAX_TIMERS slots are held by other timer names.
        if (index == -1) {
            return TimerActionResult.FailedTooManyTimers;
        }
        try {
            // The interval is the cache entry's timeout. The entry is written before the twin's
            // table, so a cache error leaves the table unchanged.
            getTimerCache(connection, model, index).addOrUpdate(id, new DigitalTwinTimer(model, index, timerName, timerType), interval);
        } catch (CacheException e) {
            throw new RuntimeException(e);
        }
        // A put under an existing name replaces that name's metadata. The interval is kept in
        // milliseconds.
        twin.TimerHandlers.put(timerName, new TimerMetadata(timerHandler.getClass().getName(), timerType, interval.toMillis(), index));
        return TimerActionResult.Success;
    }

    /**
     * A new cache object is built on every call; its namespace comes from the model and the slot.
     */
    private static Cache<String, DigitalTwinTimer> getTimerCache(GridConnectionImpl connection, String model, int index) {
        String namespace = Constants.getTimerNamespace(model, index);
        return new CacheBuilder<String, DigitalTwinTimer>(connection, namespace, new LegacyStringKeyEncoder<>(new StringKeyCache<>(connection, namespace, true)), String.class)
                .customSerialization(new Toolbox.JsonCacheValueSerializer<>(DigitalTwinTimer.class), new Toolbox.JsonCacheValueDeserializer<>(DigitalTwinTimer.class))
                .build();
    }
}
