/*
 * Receives posted grid events for digital twins, turns their payloads into typed messages, runs
 * the registered message processor or timer handler on the twin, and writes the changed twin back
 * to the grid. Lookups go through concurrent maps keyed by app id (derived from model names by
 * AppNameFactory) or by model name; the constructor and initialize fill them, and
 * handleSimulationSendToSource can add entries later. A twin is fetched by getTwinWrapper from the
 * simulation scheduler, the proxy cache or the grid cache, creating it when absent.
 * processMessages then runs user code on it, and updateTwin decides whether and where to store it,
 * optionally writing behind to persistent storage. During an active simulation, updates may stay
 * dirty in the proxy cache until updateLocalTwins flushes them on a thread pool, and onMessage
 * uses shared Scheduler counters and locks to wake merge waiters when the last in-flight message
 * finishes.
 */
package com.gallenia.digitaltwin.processor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.scaleout.client.ServiceEvents;
import com.scaleout.client.ServiceEventsException;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.CacheBuilder;
import com.scaleout.client.caching.CacheException;
import com.scaleout.client.caching.CacheResponse;
import com.scaleout.client.caching.EventPayload;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.LegacyStringKeyEncoder;
import com.scaleout.client.caching.PostedEventHandler;
import com.scaleout.client.caching.RequestStatus;
import com.scaleout.client.caching.StringKeyCache;
import com.scaleout.client.caching.util.AppNameFactory;
import com.scaleout.client.ighosting.InvocationGridSignal;
import com.scaleout.client.ighosting.InvocationGridSignalHandler;
import com.scaleout.client.messaging.MessagingException;
import com.gallenia.digitaltwin.common.ConnectionType;
import com.gallenia.digitaltwin.common.ConnectorStatusMessageRecording;
import com.gallenia.digitaltwin.common.Constants;
import com.gallenia.digitaltwin.common.DigitalTwinTimer;
import com.gallenia.digitaltwin.common.DigitalTwinWrapper;
import com.gallenia.digitaltwin.common.DigitalTwinWrapperDeserializer;
import com.gallenia.digitaltwin.common.DigitalTwinWrapperSerializer;
import com.gallenia.digitaltwin.common.EventInfo;
import com.gallenia.digitaltwin.common.OutboundMessagingMultiplexer;
import com.gallenia.digitaltwin.common.ProcessorStats;
import com.gallenia.digitaltwin.common.StatisticsService;
import com.gallenia.digitaltwin.common.alerting.AlertProvider;
import com.gallenia.digitaltwin.common.util.Toolbox;
import com.gallenia.digitaltwin.core.AlertProviderConfiguration;
import com.gallenia.digitaltwin.core.DigitalTwinBase;
import com.gallenia.digitaltwin.core.DigitalTwinTimerMessage;
import com.gallenia.digitaltwin.core.MessageProcessor;
import com.gallenia.digitaltwin.core.PersistenceProvider;
import com.gallenia.digitaltwin.core.PersistenceProviderType;
import com.gallenia.digitaltwin.core.ProcessingResult;
import com.gallenia.digitaltwin.core.SimulationProcessor;
import com.gallenia.digitaltwin.core.TimerHandler;
import com.gallenia.digitaltwin.core.TimerMetadata;
import com.gallenia.digitaltwin.persistentstorage.AzureDigitalTwinsPersistenceProvider;
import com.gallenia.digitaltwin.processor.simulation.ProxyState;
import com.gallenia.digitaltwin.processor.simulation.Scheduler;
import com.gallenia.digitaltwin.processor.simulation.SimulationControllerImpl;
import com.gallenia.digitaltwin.processor.simulation.TwinProxy;
import com.gallenia.digitaltwin.processor.timers.TimerExpirationHandler;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is the main driver for DigitalTwin processing.
 */
public class DigitalTwinExecutor implements PostedEventHandler<String>, Serializable, InvocationGridSignalHandler {
    /**
     * App id to model name. handleSimulationSendToSource treats an app id as registered once it
     * has an entry here.
     */
    private ConcurrentHashMap<Integer, String> _models;
    /**
     * Reverse of _models (model name to app id), filled by initializeAppIds. Many methods fall
     * back to AppNameFactory.appNameToId when a name is missing.
     */
    private ConcurrentHashMap<String, Integer> _appIds;
    private ConcurrentHashMap<Integer, MessageProcessor> _messageProcessors;
    private ConcurrentHashMap<Integer, SimulationProcessor> _modelProcessors;
    /**
     * Per app id flag. When true, twins are served from that model's simulation scheduler and user
     * processing runs while holding the wrapper's monitor.
     */
    private ConcurrentHashMap<Integer, Boolean> _simulationSupportEnabled;
    /**
     * Element type Gson uses to parse a payload into a List. setupTimerEventHandler also adds an
     * entry for the timer app id.
     */
    private ConcurrentHashMap<Integer, Class<?>> _messageProcessorValueTypes;
    private ConcurrentHashMap<Integer, Class<? extends DigitalTwinBase>> _digitalTwins;
    /**
     * Per app id wrapper serializers and deserializers. Every grid cache handle for a model is
     * built from the pair registered for that model's app id.
     */
    private ConcurrentHashMap<Integer, DigitalTwinWrapperSerializer> _serializers;
    private ConcurrentHashMap<Integer, DigitalTwinWrapperDeserializer> _deserializers;

    /**
     * Keyed by model name, not app id. Read when initialize builds persistence helpers and
     * providers.
     */
    private ConcurrentHashMap<String,String> _persistenceConfigurations;
    private ConcurrentHashMap<String,PersistenceProviderType> _persistenceTypes;

    private ConcurrentHashMap<String, AlertProvider> _alertProviders;
    private List<AlertProviderConfiguration> _alertProviderConfigs;
    /**
     * Model name to storage helper. createTwin uses it to read through and updateTwin uses it to
     * write behind.
     */
    private ConcurrentHashMap<String, PersistentStorageHelper> _persistentStorageHelpers;
    private ConcurrentHashMap<String, PersistenceProvider> _persistenceProviders;
    /**
     * Its keys, not its values, decide which models get a storage helper in initialize.
     */
    private ConcurrentHashMap<String, Boolean> _persistenceEnabled;
    private ConcurrentHashMap<Integer, Boolean> _messageRecordingEnabled;
    /**
     * App id to the recorder grid id set by onSignal on StartMessageRecording. An entry means
     * recording is active.
     */
    private ConcurrentHashMap<Integer, Integer> _messageRecordingActive;

    private StatisticsService _service;

    /**
     * One scheduler per app id. setupSimulationEventHandler installs only the running model's
     * entry, and other lookups may find none.
     */
    private ConcurrentHashMap<Integer, Scheduler> _simulationSchedulers;
    /**
     * Twin id to proxy, used while a simulation is active. Entries flagged dirty hold updates not
     * yet written to the grid cache.
     */
    private ConcurrentHashMap<String, TwinProxy> _proxyCache;
    private String _name;
    /**
     * A single Date shared by every caller of getCurrentTime. Its value is overwritten with the
     * scheduler time on each call.
     */
    private Date _currentTime;
    private Logger _logger;
    private Gson _gson;
    private GridConnectionImpl _gridConnection;
    /**
     * Thread pools created in initialize. The first reads local twins in parallel, the second
     * flushes dirty proxies.
     */
    private transient ExecutorService _rekeyService;
    private transient ExecutorService _flushCacheService;
    /**
     * Only read through getOrDefault by model name. When no entry exists, the caller builds a new
     * cache handle on every call.
     */
    private ConcurrentHashMap<String, Cache<String, DigitalTwinWrapper>> _twinCaches;

    /**
     * Constructor.
     *
     * @param name               Grid name.
     * @param connection         Grid connection.
     * @param models             appID -> Model
     * @param persistenceEnabled Model -> persistence enabled
     * @param persistenceConfigurations Model -> persistence configuration
     * @param persistenceTypes Model -> persistence provider type
     * @param digitaltwins       appID -> TwinType
     * @param messageProcessors  appID -> MessageProcessor
     * @param simulationProcessors  appId -> ModelProcessor
     * @param simulationSupportEnabled  appId -> isEnabled
     * @param messageProcessorValueTypes appId -> message type handled by the MessageProcessor
     * @param alertProviderConfigs alert provider configurations.
     * @param messageRecordingEnabled appId -> isEnabled
     */
    public DigitalTwinExecutor(String name,
                               GridConnectionImpl connection,
                               HashMap<Integer, String> models,
                               HashMap<String, Boolean> persistenceEnabled,
                               HashMap<String,String> persistenceConfigurations,
                               HashMap<String,PersistenceProviderType> persistenceTypes,
                               HashMap<Integer, Class<? extends DigitalTwinBase>> digitaltwins,
                               HashMap<Integer, MessageProcessor> messageProcessors,
                               HashMap<Integer, SimulationProcessor> simulationProcessors,
                               HashMap<Integer, Boolean> simulationSupportEnabled,
                               HashMap<Integer, Class<?>> messageProcessorValueTypes,
                               List<AlertProviderConfiguration> alertProviderConfigs,
                               HashMap<Integer, Boolean> messageRecordingEnabled)
    {
        _name = name;
        _gridConnection = connection;
        // Each input map is copied into a new ConcurrentHashMap, so later changes to the caller's
        // HashMaps are not seen here.
        _models = new ConcurrentHashMap<>(models);
        _messageProcessors = new ConcurrentHashMap<>(messageProcessors);
        _modelProcessors = new ConcurrentHashMap<>(simulationProcessors);
        _simulationSupportEnabled = new ConcurrentHashMap<>(simulationSupportEnabled);
        _messageProcessorValueTypes = new ConcurrentHashMap<>(messageProcessorValueTypes);
        _digitalTwins = new ConcurrentHashMap<>(digitaltwins);
        _serializers = new ConcurrentHashMap<>();
        _deserializers = new ConcurrentHashMap<>();
        _simulationSchedulers = new ConcurrentHashMap<>(_modelProcessors.size());
        _persistenceEnabled = new ConcurrentHashMap<>(persistenceEnabled);
        _persistenceConfigurations = new ConcurrentHashMap<>(persistenceConfigurations);
        _persistenceTypes = new ConcurrentHashMap<>(persistenceTypes);
        _messageRecordingEnabled = new ConcurrentHashMap<>(messageRecordingEnabled);
        _messageRecordingActive = new ConcurrentHashMap<>();
        _twinCaches = new ConcurrentHashMap<>();
        // Kept by reference, unlike the maps, and turned into providers in initialize.
        _alertProviderConfigs = alertProviderConfigs;

        // One serializer/deserializer pair for each app id that has a message processor. A missing
        // twin class or value type for that id is passed as null.
        for (Integer i : messageProcessors.keySet()) {
            _serializers.put(i, new DigitalTwinWrapperSerializer(0, _digitalTwins.get(i), _messageProcessorValueTypes.get(i)));
            _deserializers.put(i, new DigitalTwinWrapperDeserializer(0, _digitalTwins.get(i), _messageProcessorValueTypes.get(i)));
        }

        // Must run after the maps above are filled, since persistence setup, scheduler setup and
        // timer registration all read them.
        initialize();
    }

    /**
     * Sets up the runtime objects in an order that matters. App ids must exist before persistence
     * helpers are looked up by model, and the running model's scheduler is created before timers
     * are registered. Also runs from the constructor.
     */
    void initialize() {
        _gson = new Gson();
        _logger = LogManager.getLogger(DigitalTwinExecutor.class);
        // Statistics service for this grid name, constructed with a fixed "Enabled" setting and
        // false flag.
        _service = new StatisticsService(_name, "Enabled", false, _gridConnection);
        _alertProviders = AlertProvider.generateFromConfiguration(_alertProviderConfigs);
        _persistenceProviders = new ConcurrentHashMap<>();
        _persistentStorageHelpers = new ConcurrentHashMap<>();
        _appIds = new ConcurrentHashMap<>();
        _proxyCache = new ConcurrentHashMap<>();
        // Connects the shared outbound multiplexer used for log messages and message recording
        // below.
        OutboundMessagingMultiplexer.connect(_gridConnection);

        initializeAppIds();

        // Walks every model in the persistence-enabled map whatever its boolean value. A model
        // with a provider type gets a typed helper, and a model without one gets the plain helper.
        for (Map.Entry<String,Boolean> enabled : _persistenceEnabled.entrySet()) {
            PersistenceProviderType type = _persistenceTypes.get(enabled.getKey());
            if(type != null) {
                // The twin class is found by model name to app id to class. A model missing from
                // _appIds makes the unboxed lookup fail here.
                PersistentStorageHelper helper = new PersistentStorageHelper(_gridConnection, enabled.getKey(), type, _persistenceConfigurations.get(enabled.getKey()), _digitalTwins.get(_appIds.get(enabled.getKey())));
                _persistentStorageHelpers.put(enabled.getKey(), helper);

                // DynamoDb and CosmosDb expose the helper's own provider to user code.
                // AzureDigitalTwinsService gets a separate provider built from the same
                // configuration string. SQLite and SQLServer get no user-facing provider, only the
                // helper.
                switch (type) {
                    case DynamoDb: {
                        _persistenceProviders.put(enabled.getKey(), helper.getPersistenceProvider());
                    }
                    break;
                    case CosmosDb: {
                        _persistenceProviders.put(enabled.getKey(), helper.getPersistenceProvider());
                    }
                    break;
                    case AzureDigitalTwinsService: {
                        _persistenceProviders.put(enabled.getKey(), new AzureDigitalTwinsPersistenceProvider(_gridConnection, _persistenceConfigurations.get(enabled.getKey())));
                    }
                    break;
                    case SQLite:
                    case SQLServer:
                        _logger.debug("Ignoring creation of PersistenceProvider (User API) for SQL persistence.");
                }
            }
            else {
                // No provider type means a helper built only from the connection, model and twin
                // class.
                _persistentStorageHelpers.put(enabled.getKey(), new PersistentStorageHelper(_gridConnection, enabled.getKey(), _digitalTwins.get(_appIds.get(enabled.getKey()))));
            }
        }

        //Executor for rekeying process
        _rekeyService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
              // Rekey threads: the pool has one thread per available processor. Threads are
              // daemons so they never keep the JVM alive, and each is named with its id, for
              // example RekeyReader-42.
              Thread t = new Thread(r, "RekeyReader");
              t.setName(t.getName() +  "-" + t.getId());
              t.setDaemon(true);
              return t;
            }
          });

           //Executor for checkpointing
        _flushCacheService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // Flush threads, sized and named the same way, for example CacheFlusher-43. They
                // run the CacheFlusher tasks submitted by updateLocalTwins.
                Thread t = new Thread(r, "CacheFlusher");
                t.setName(t.getName() +  "-" + t.getId());
                t.setDaemon(true);
                return t;
            }
        });

        // The scheduler must exist before any message arrives, because onMessage and
        // getCurrentTime look it up without a null check.
        setupSimulationEventHandler();
        setupTimerEventHandler();

        printInfo();
    }

    /**
     * Logs every registration map. handleSimulationSendToSource calls it again after adding an app
     * id.
     */
    void printInfo() {
        _logger.info("Printing DT Executor info:");

        _logger.info("Registered DTs");
        for (Map.Entry<Integer, Class<? extends DigitalTwinBase>> kvp : _digitalTwins.entrySet()) {
            _logger.info("ID: " + kvp.getKey() + " DT: " + kvp.getValue().getName());
        }

        _logger.info("Registered MessageProcessors");
        for (Map.Entry<Integer, MessageProcessor> kvp : _messageProcessors.entrySet()) {
            _logger.info("ID: " + kvp.getKey() + " MP: " + kvp.getValue());
        }

        _logger.info("Registered MessageProcessor value types");
        for (Map.Entry<Integer, Class<?>> kvp : _messageProcessorValueTypes.entrySet()) {
            _logger.info("ID: " + kvp.getKey() + " MPV: " + kvp.getValue().getName());
        }

        _logger.info("Registered ModelProcessors");
        for (Map.Entry<Integer, SimulationProcessor> kvp : _modelProcessors.entrySet()) {
            _logger.info("ID: " + kvp.getKey() + " MPV: " + kvp.getValue());
        }

        _logger.info("Registered AP values");
        for(AlertProviderConfiguration provider : _alertProviderConfigs) {
            _logger.info("AP: " + provider);
        }

        _logger.info("End DT Executor info.");

        _logger.info("Registered ADT values");
        if (_persistentStorageHelpers != null) {
            _logger.info(_persistentStorageHelpers);
        }

        _logger.info("Message recording enabled");
        for (Map.Entry<Integer, Boolean> kvp : _messageRecordingEnabled.entrySet()) {
            _logger.info("ID: " + _models.get(kvp.getKey()) + " message recording" + ((kvp.getValue()) ? "enabled" : "disabled"));
        }
    }

    /**
     * Builds the model name to app id map by hashing each model name through AppNameFactory.
     */
    void initializeAppIds() {
        for (String modelName : _models.values()) {
            int appId = AppNameFactory.appNameToId(modelName);
            _appIds.put(modelName, appId);
        }
    }

    private void setupTimerEventHandler() {
        // For each model, registers an expiration handler on MAX_TIMERS separate timer namespaces,
        // one per timer index.
        for (String name : _models.values()) {
            for (int i = 0; i < ProcessingContextImpl.MAX_TIMERS; i++) {
                // A failure to register one namespace is logged and the loop continues with the
                // next index, so registration can be partial.
                try {
                    LegacyStringKeyEncoder keyEncoder = new LegacyStringKeyEncoder(new StringKeyCache(_gridConnection, Constants.getTimerNamespace(name, i), true));

                    Type token = new TypeToken<DigitalTwinTimer>() {}.getType();

                    // Timer entries are stored as JSON through Gson using the DigitalTwinTimer
                    // type token.
                    Cache<String, DigitalTwinTimer> timerCache =
                            new CacheBuilder<String, DigitalTwinTimer>(
                                    _gridConnection,
                                    Constants.getTimerNamespace(name, i),
                                    keyEncoder, String.class
                            ).customSerialization(new Toolbox.JsonCacheValueSerializer(token), new Toolbox.JsonCacheValueDeserializer(token)).build();

                    // Install custom timer expiration handler
                    ServiceEvents.setExpirationHandler(timerCache, new TimerExpirationHandler());
                }
                catch(ServiceEventsException e) {
                    _logger.error("Couldn't register for service events on timer namespace.");
                    _logger.error(e);
                }
            }

            // Timer messages are registered under the timer appId (267382767).
            _messageProcessorValueTypes.put(267382767, DigitalTwinTimerMessage.class);

            // Each pass overwrites the same timer app id entry, so the last twin class iterated
            // wins in _digitalTwins. The serializer pair for that id is built from the running
            // model's class and value type, not from twinClass.
            for (Class<? extends DigitalTwinBase> twinClass : _digitalTwins.values()) {
                int appId = AppNameFactory.appNameToId(_name);
                _digitalTwins.put(267382767, twinClass);
                _serializers.put(267382767, new DigitalTwinWrapperSerializer(0, _digitalTwins.get(appId), _messageProcessorValueTypes.get(appId)));
                _deserializers.put(267382767, new DigitalTwinWrapperDeserializer(0, _digitalTwins.get(appId), _messageProcessorValueTypes.get(appId)));
            }
        }
    }

    /**
     * Finds the recorder for StartMessageRecording. It reads the message recording connector's
     * status from the connector metadata namespace and maps its id to a grid id. Returns null when
     * no status object is stored; a cache failure becomes a RuntimeException.
     */
    private Integer handleMessageRecordingStart() {
        try {
            Type token = new TypeToken<ConnectorStatusMessageRecording>() {}.getType();
            LegacyStringKeyEncoder keyEncoder = new LegacyStringKeyEncoder(new StringKeyCache(_gridConnection, "__Connector_Metadata", true));
            Cache<String, ConnectorStatusMessageRecording> messageRecordingCache =
                    new CacheBuilder<String,ConnectorStatusMessageRecording>(_gridConnection, "__Connector_Metadata", keyEncoder, String.class)
                            .customSerialization(new Toolbox.JsonCacheValueSerializer(token), new Toolbox.JsonCacheValueDeserializer(token))
                            .build();

            CacheResponse<String, ConnectorStatusMessageRecording> response = messageRecordingCache.read("__MessageRecordingConnector");

            // Any status other than ObjectRetrieved, such as a missing key, means no recorder, and
            // onSignal then logs that recording did not start.
            if (response.getStatus() != RequestStatus.ObjectRetrieved) {
                return null;
            }

            ConnectorStatusMessageRecording status = response.getValue();
            return AppNameFactory.gridNameToId(Constants.getConnectorGridName(status.getId(), ConnectionType.MessageRecording));
        }
        catch (CacheException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Installs the scheduler for the running model only (_name). Its app id must already be in
     * _appIds, or unboxing the lookup throws.
     */
    private void setupSimulationEventHandler() {
        _logger.info("Registering for run simulation and rekey simulation events.");

        int runningAppId = _appIds.get(_name);
        Scheduler scheduler;
        // A full scheduler is built only when the model has a simulation processor and support is
        // enabled. It gets the twin class, processor, alert providers and the model's persistence
        // provider.
        if ((_modelProcessors.getOrDefault(runningAppId, null) != null) &&
                (_simulationSupportEnabled.getOrDefault(runningAppId, false))
                ) {
            scheduler = new Scheduler(
                    _name,
                    _digitalTwins.get(runningAppId),
                    _modelProcessors.get(runningAppId),
                    _alertProviders,
                    _persistenceProviders.get(_name),
                    this
            );
        } else {
            // Otherwise a scheduler with only the name, so later isSimulationActive and
            // getCurrentTimeMs calls still have an object to use.
            scheduler = new Scheduler(_name,this);
        }
        _simulationSchedulers.put(runningAppId, scheduler);
    }

    /**
     * Decodes a UTF-8 payload into a List of the app id's registered value type. It returns null
     * on JSON that is already an array but malformed.
     */
    private List getMessageList(byte[] bytes, int appId) {
        String json = new String(bytes, StandardCharsets.UTF_8);
        // Trims whitespace and removes NUL characters (the regex \00 is the octal escape for
        // character zero) before parsing.
        json = json.trim().replaceAll("\\00", "");

        List incomingList;
        try {
            incomingList = _gson.fromJson(json, Toolbox.getParameterizedType(List.class, _messageProcessorValueTypes.get(appId)));
        } // A single message may arrive without an enclosing array; wrap it and retry.
        catch (Exception e) {
            // The retry decision rests on the text's ends. Text starting with [ or ending with ]
            // was meant as an array, so the method gives up with null. Otherwise one object, for
            // example {"v":1}, is wrapped as [{"v":1}] and parsed again, and a second failure
            // propagates to the caller.
            if (json.charAt(0) == '[' || json.charAt(json.length() - 1) == ']') {
                _logger.error(e);
                _logger.error("Malformed JSON caused exception (aborting): " + json);
                return null;
            }
            json = String.format("[%s]", json);
            incomingList = _gson.fromJson(json, Toolbox.getParameterizedType(List.class, _messageProcessorValueTypes.get(appId)));
        }
        return incomingList;
    }

    /**
     * Finds the wrapper for a twin in one of three places. For a simulation-enabled model it asks
     * that model's scheduler. If not, and a simulation is active, it uses the proxy cache. If
     * neither yields a wrapper, it reads the grid cache and creates the twin when the read misses.
     */
    private DigitalTwinWrapper getTwinWrapper(InitContextImpl initContext, ProcessingContextImpl processingContext, String model, String id) throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException, CacheException {
        int appId = AppNameFactory.appNameToId(model);

        DigitalTwinWrapper wrapper = null;
        if(_simulationSupportEnabled.getOrDefault(appId, false)) { //If simulation has been enabled for this DT.
            wrapper = _simulationSchedulers.get(appId).get(id);
        }
        else if(_simulationSchedulers.getOrDefault(appId, new Scheduler(_name, this)).isSimulationActive()) { //A simulation is active: use the proxy cache.
            TwinProxy proxy = _proxyCache.get(id);

            // On a proxy-cache miss the proxy is built from the grid cache or a new twin by
            // getTwinProxy.
            if (proxy == null) { proxy = getTwinProxy(initContext, processingContext, model, id, appId); }
            // Only a proxy still in the Unspecified state is activated and stored. One fetched
            // from the cache keeps its state and stays where it is.
            if (proxy.getProxyState() == ProxyState.Unspecified) {
                proxy.setProxyState(ProxyState.Active);
                _proxyCache.put(id, proxy);
            }
            wrapper = proxy.getDigitalTwinWrapper();
        }

        // Also reached when the simulation scheduler returned null for this id.
        if(wrapper == null) { // Read the DT from the cache, or create it if it doesn't exist.
            DigitalTwinWrapperSerializer serializer = _serializers.get(appId);
            DigitalTwinWrapperDeserializer deserializer = _deserializers.get(appId);
            Class<? extends DigitalTwinBase> clazz = _digitalTwins.get(appId);

            // Cache handle for the model's namespace, using the serializer pair of the model's app
            // id.
            Cache<String, DigitalTwinWrapper> cache = _twinCaches.getOrDefault(model, new CacheBuilder<String, DigitalTwinWrapper>(_gridConnection, model, new LegacyStringKeyEncoder(new StringKeyCache(_gridConnection, model, 10000, true)), String.class).customSerialization(serializer, deserializer).build());

            CacheResponse<String, DigitalTwinWrapper> response = cache.read(id);
            if (response.getStatus() == RequestStatus.ObjectRetrieved) {
                wrapper = response.getValue();
            } else {
                wrapper = createTwin(initContext, model, id, clazz);
            }
            // The cast throws ClassCastException if the stored twin is not of the class registered
            // for this app id.
            DigitalTwinBase twin = clazz.cast(wrapper.getTwin());
            wrapper.setTwin(twin);
        }
        return wrapper;
    }

    /**
     * Builds a proxy the same way as the grid fallback in getTwinWrapper: read the model cache by
     * id, or create the twin on a miss. The proxy is returned with -1L and is not yet in the proxy
     * cache.
     */
    TwinProxy getTwinProxy(InitContextImpl initContext, ProcessingContextImpl processingContext, String model, String id, int appId) throws CacheException, InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        DigitalTwinWrapper wrapper = null;
        DigitalTwinWrapperSerializer serializer = _serializers.get(appId);
        DigitalTwinWrapperDeserializer deserializer = _deserializers.get(appId);
        Class<? extends DigitalTwinBase> clazz = _digitalTwins.get(appId);

        Cache<String, DigitalTwinWrapper> cache = _twinCaches.getOrDefault(model, new CacheBuilder<String, DigitalTwinWrapper>(_gridConnection, model, new LegacyStringKeyEncoder(new StringKeyCache(_gridConnection, model, 10000, true)), String.class).customSerialization(serializer, deserializer).build());

        CacheResponse<String, DigitalTwinWrapper> response = cache.read(id);
        if (response.getStatus() == RequestStatus.ObjectRetrieved) {
            wrapper = response.getValue();
        } else
            wrapper = createTwin(initContext, model, id, clazz);

        DigitalTwinBase twin = clazz.cast(wrapper.getTwin());
        wrapper.setTwin(twin);

        return new TwinProxy(wrapper, -1L);
    }

    public GridConnectionImpl getGridConnection() {return _gridConnection;}

    /**
     * Creates a twin from a JSON body for client API and createAndStoreTwin requests. The flags
     * map from verbs as follows: createEnforce passes false/false (JSON only), createPreferStorage
     * passes true/false (storage first, else JSON), createFromStorageOnly passes true/true
     * (storage or error). Model and Id are not set here.
     */
    public DigitalTwinWrapper createTwin(InitContextImpl initContext, String model, String id, String jsonTwin, boolean allowReadThrough, boolean forceReadThrough) throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        // The wrapper deserializes jsonTwin itself and carries an unknown-source app id from
        // Toolbox.
        DigitalTwinWrapper wrapper = new DigitalTwinWrapper(Toolbox.createUnknownSourceAppId(), -1, 0, jsonTwin);
        wrapper.setTwinClass(_digitalTwins.get(_appIds.get(model)));
        DigitalTwinBase twin = null;

        if (_persistentStorageHelpers != null && _persistentStorageHelpers.get(model) != null && allowReadThrough) {
            DigitalTwinBase temp = _persistentStorageHelpers.get(model).readThrough(id);
            if (temp != null) {
                twin = temp;
            }
            else if(forceReadThrough) {
                // With forced read-through, a storage miss fails the request instead of falling
                // back to the JSON body.
                throw new InstantiationException("Could not create DigitalTwinInstance; no twin instance existed in persistence storage.");
            }
        }
        if (twin == null) {
            twin = wrapper.getTwin();
            // Timer handlers are reset before init, so only timers that init registers remain on a
            // twin built from JSON.
            twin.TimerHandlers = new HashMap<>();
            initContext.reset(model, id, twin);
            twin.init(initContext);
        }
        wrapper.setTwin(twin);
        // Counted as created whether the twin came from storage or from JSON.
        ProcessorStats.totalDts.incrementAndGet();
        return wrapper;
    }

    /**
     * Creates a twin by class through its public no-argument constructor, which throws
     * NoSuchMethodException if absent. It always tries read-through when the model has a storage
     * helper, and only a twin not found in storage gets init plus its Model and Id.
     */
    public DigitalTwinWrapper createTwin(InitContextImpl initContext, String model, String id, Class<? extends DigitalTwinBase> clazz) throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        DigitalTwinBase twin = clazz.getConstructor().newInstance();

        boolean init = false;
        if (_persistentStorageHelpers != null && _persistentStorageHelpers.get(model) != null) {
            DigitalTwinBase temp = _persistentStorageHelpers.get(model).readThrough(id);
            if (temp != null) {
                twin = temp;
            } else {
                init = true;
            }
        } else {
            init = true;
        }
        if (init) {
            initContext.reset(model, id, twin);
            twin.init(initContext);
            twin.Model = model;
            twin.Id = id;
        }

        // Marked as new in both cases. onMessage uses this flag to push the wrapper into the
        // simulation scheduler.
        initContext.createdNewTwin();
        ProcessorStats.totalDts.incrementAndGet();
        // Wrapped with an unknown source app id. updateTwin adopts the first real message source
        // later.
        return new DigitalTwinWrapper(Toolbox.createUnknownSourceAppId(),-1, 0, twin);
    }

    /**
     * Runs user code for one batch. The timer app id as source selects the timer branch; any other
     * source selects the message processor branch. A null list returns NoUpdate without touching
     * the twin, and an exception thrown by user code leaves the result at NoUpdate.
     */
    ProcessingResult processMessages(MessageProcessor mp, ProcessingContextImpl context, DigitalTwinWrapper wrapper, List incomingList, int source) throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        ProcessingResult result = ProcessingResult.NoUpdate;
        if (incomingList == null) { return result; }

        //Process messages on digital twin.
        DigitalTwinBase twin = wrapper.getTwin();

        // 267382767 is the timer appId.
        if (source != 267382767) {
            MessageFactoryImpl messageFactory = new MessageFactoryImpl();
            messageFactory.setIncomingMessages(incomingList);
            try {
                // The twin's model is mapped to an app id, falling back to hashing its name. For
                // simulation-enabled models the call holds the wrapper's monitor, the same lock
                // updateTwin takes when writing it.
                if ((_simulationSupportEnabled.getOrDefault(_appIds.getOrDefault(twin.getModel(), AppNameFactory.appNameToId(twin.getModel())), false) )) {
                    synchronized (wrapper) {
                        result = mp.processMessages(context, twin, messageFactory);
                    }
                } else {
                    result = mp.processMessages(context, twin, messageFactory);
                }
            } catch (Exception e) {
                // The full stack trace goes to the local log and to the model's outbound log, and
                // processing continues with no update.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                _logger.error(sw.toString());
                OutboundMessagingMultiplexer.logMessage(twin.getModel(), Level.SEVERE, sw.toString());
                sw = null;
                pw = null;
            }
        }
        else {
            // A timer event must carry exactly one DigitalTwinTimerMessage. Any other count is
            // logged and yields NoUpdate.
            if (incomingList.size() != 1) {
                _logger.error("Incoming list for a timer was > 0.");
                OutboundMessagingMultiplexer.logMessage(twin.getModel(), Level.SEVERE, String.format("Unhandled timer message (%s).", twin.getId()));
                return ProcessingResult.NoUpdate;
            }

            DigitalTwinTimerMessage message = (DigitalTwinTimerMessage) incomingList.get(0);

            _logger.info("TimerMessage: " + message.getTimerName() + " " + message.getModelName() + " " + message.getTwinId() + " " + message.getTimerType() + " " + message.getTimerId());
            for (Map.Entry<String, TimerMetadata> entry : twin.TimerHandlers.entrySet()) {
                _logger.info("twin.TimerHandlers: " + entry.getKey() + " " + entry.getValue());
            }

            // The handler is found by timer name in the twin's own TimerHandlers. A name with no
            // entry is logged at INFO on the outbound log and gives NoUpdate.
            TimerMetadata timerMetadata = twin.TimerHandlers.get(message.getTimerName());

            if (timerMetadata == null) {
                _logger.error("Received timer message for non-existent handler.");
                OutboundMessagingMultiplexer.logMessage(twin.getModel(), Level.INFO, "Received timer message for non-existent handler; continuing.");
            } else {
                // The handler class is loaded by name and a fresh instance is made for each
                // message. ClassNotFoundException and a missing no-argument constructor propagate
                // to the caller.
                Class<? extends TimerHandler<? extends DigitalTwinBase>> timerHandlerClass = (Class<? extends TimerHandler<? extends DigitalTwinBase>>)
                        Class.forName(timerMetadata.getTimerHandlerClass());

                TimerHandler handler = timerHandlerClass.getDeclaredConstructor().newInstance();
                try {
                    result = handler.onTimedMessage(message.getTimerName(), twin, context);
                } catch (Exception e) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    _logger.error("User code threw an exception.");
                    _logger.error(sw.toString());
                    OutboundMessagingMultiplexer.logMessage(twin.getModel(), Level.SEVERE, "User code threw an exception.");
                    OutboundMessagingMultiplexer.logMessage(twin.getModel(), Level.SEVERE, sw.toString());
                    sw = null;
                    pw = null;
                }
            }
        }
        return result;
    }

    /**
     * Writes the wrapper straight to the model's grid cache. It bypasses proxy tracking and
     * write-behind, and wraps a cache failure in a RuntimeException.
     */
    public void putTwinWrapper(String model, String id, DigitalTwinWrapper wrapper) {
        int appId = _appIds.getOrDefault(model, AppNameFactory.appNameToId(model));
        Cache<String, DigitalTwinWrapper> cache = _twinCaches.getOrDefault(model, new CacheBuilder<String, DigitalTwinWrapper>(_gridConnection, model, new LegacyStringKeyEncoder(new StringKeyCache(_gridConnection, model, 10000, true)), String.class).customSerialization(_serializers.get(appId), _deserializers.get(appId)).build());
        try {
            cache.addOrUpdate(id, wrapper);
        } catch (CacheException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decides whether a processed twin is saved and where. An active simulation with a proxy for
     * the id sends the save to the proxy cache, flushed now or later; otherwise it goes to the
     * grid cache. Each save is followed by a write-behind when the model has a storage helper.
     */
    public void updateTwin(ProcessingResult result, ProcessingContextImpl context, EventInfo eventInfo, DigitalTwinWrapper wrapper, boolean updateCount) throws CacheException {
        //Update the local twin value.
        String model = eventInfo.getModel();
        int appId = _appIds.getOrDefault(model, AppNameFactory.appNameToId(model));

        DigitalTwinWrapperSerializer serializer = _serializers.get(appId);
        DigitalTwinWrapperDeserializer deserializer = _deserializers.get(appId);
        Cache<String, DigitalTwinWrapper> cache = _twinCaches.getOrDefault(model, new CacheBuilder<String, DigitalTwinWrapper>(_gridConnection, model, new LegacyStringKeyEncoder(new StringKeyCache(_gridConnection, model, 10000, true)), String.class).customSerialization(serializer, deserializer).build());

        //If this DT doesn't have a source appId yet, take it from the message source.
        if (wrapper.getSourceAppId() == -1) {
            // Only real message sources count: not unknown (-1), timer (267382767), simulation (-285217025) or client API (-1114130).
            if (eventInfo.getSource() != -1 && eventInfo.getSource() != 267382767 && eventInfo.getSource() != -285217025 && eventInfo.getSource() != -1114130) {
                // First contact from a real source binds the twin to it and forces a save even if
                // the processor returned NoUpdate. For example, a new twin at -1 receiving from
                // source 42 becomes 42 and is stored.
                wrapper.setSourceAppId(eventInfo.getSource());
                result = ProcessingResult.UpdateDigitalTwin;
            }
            else if(eventInfo.getSource() != -1114130 && eventInfo.getSource() != -285217025) {
                _logger.error("Unspecified twin and message source.");
            }
        }

        // Force saves a twin. 
        if (context != null) {
            // createAndStoreTwin passes a null context, so only processing calls can force a save
            // this way.
            if (context.forceSave()) {
                result = ProcessingResult.UpdateDigitalTwin;
            }
        }

        if (result == ProcessingResult.UpdateDigitalTwin) {
            // The proxy path requires the model's scheduler, an active simulation and an existing
            // proxy for this twin id. A twin without a proxy is written straight to the grid.
            if (_simulationSchedulers.get(appId) != null && _simulationSchedulers.get(appId).isSimulationActive() && _proxyCache.get(eventInfo.getId()) != null) {
                // At a checkpoint the wrapper is written through and the proxy marked clean, under
                // the wrapper's monitor so user processing cannot change it mid-write.
                if (_simulationSchedulers.get(appId).checkpoint()) {
                    synchronized (wrapper) {
                        cache.addOrUpdate(eventInfo.getId(), wrapper);
                        TwinProxy proxy = _proxyCache.get(eventInfo.getId());
                        proxy.setWrapper(wrapper);
                        proxy.setDirty(false);
                        _proxyCache.put(eventInfo.getId(), proxy);
                    }
                } else {
                    // Without a checkpoint, only mark the proxy dirty; it is flushed later.
                    TwinProxy proxy = _proxyCache.get(eventInfo.getId());
                    // Between checkpoints the grid write is deferred. updateLocalTwins later
                    // flushes every proxy left dirty.
                    proxy.setWrapper(wrapper);
                    proxy.setDirty(true);
                    _proxyCache.put(eventInfo.getId(), proxy);
                }
            } else {
                cache.addOrUpdate(eventInfo.getId(), wrapper);
            }
            // Track simulation progress counters.
            if (_simulationSchedulers.get(appId) != null && _simulationSchedulers.get(appId).isSimulationActive() && updateCount) {
                // The read-compare-set of NEXT_TIME and the counter increments form one step under
                // ATOMIC_MERGE_LOCK.
                synchronized (Scheduler.ATOMIC_MERGE_LOCK) {
                    long curTime = _simulationSchedulers.get(appId).getCurrentTimeMs();
                    long msgTime = eventInfo.getTimestamp();

                    // A message at the scheduler's current time counts in INC_PROC. A message for
                    // another time records that time once in NEXT_TIME and counts in
                    // NEXT_TIME_INC_PROC. For example, at current 1000 with NEXT_TIME 0, a message
                    // at 2000 sets NEXT_TIME to 2000 and adds one.
                    if (curTime != msgTime) {
                        if (Scheduler.NEXT_TIME.get() != 0 && Scheduler.NEXT_TIME.get() != msgTime) {
                            // This should be impossible.
                            _logger.error("NEXT TIME and MSG TIME are inaccurate. " + Scheduler.NEXT_TIME.get() + " " + msgTime);
                        } else if (Scheduler.NEXT_TIME.get() == 0) {
                            // Set the time a fake leader should jump to.
                            Scheduler.NEXT_TIME.set(msgTime);
                        }
                        Scheduler.NEXT_TIME_INC_PROC.incrementAndGet();
                    } else {
                        Scheduler.INC_PROC.incrementAndGet();
                    }
                }
            }

            // Write-behind uses the event's model name. It runs after the grid or proxy update for
            // every saved twin.
            if (_persistentStorageHelpers != null && _persistentStorageHelpers.get(eventInfo.getModel()) != null) {
                _persistentStorageHelpers.get(eventInfo.getModel()).writeBehind(wrapper.getTwin());
            }
        }
    }

    /**
     * Creates a twin from JSON or storage and stores it at once with a forced UpdateDigitalTwin.
     * The event info carries the wrapper's own source id, so updateTwin applies its source rules
     * to that value.
     */
    public DigitalTwinWrapper createAndStoreTwin(InitContextImpl initContext, String model, String id, String jsonTwin, boolean allowReadThrough, boolean forceReadThrough, boolean updateCount, long timestamp) throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException, CacheException {
        DigitalTwinWrapper wrapper = createTwin(initContext, model, id, jsonTwin, allowReadThrough,forceReadThrough);
        EventInfo info = new EventInfo(model, id, "", wrapper.getSourceAppId(),timestamp);
        updateTwin(ProcessingResult.UpdateDigitalTwin, null, info, wrapper, updateCount);
        return wrapper;
    }

    /**
     * Removes the twin only from the model's grid cache. Proxies, scheduler copies and persistent
     * storage are left to the callers.
     */
    public void deleteTwin(String model, String id) throws CacheException {
        int appId = _appIds.getOrDefault(model, AppNameFactory.appNameToId(model));

        DigitalTwinWrapperSerializer serializer = _serializers.get(appId);
        DigitalTwinWrapperDeserializer deserializer = _deserializers.get(appId);
        Cache<String, DigitalTwinWrapper> cache = _twinCaches.getOrDefault(model, new CacheBuilder<String, DigitalTwinWrapper>(_gridConnection, model, new LegacyStringKeyEncoder(new StringKeyCache(_gridConnection, model, 10000, true)), String.class).customSerialization(serializer, deserializer).build());

        cache.remove(id);
    }

    /**
     * Processes telemetry for a twin inside this executor rather than from a posted event. Any
     * exception is logged and swallowed, so the caller never sees a failure.
     */
    public void handleTelemetry(String model, String id, int source, List<byte[]> messages, long timestamp) {
        try {
            int appId = AppNameFactory.appNameToId(model);
            MessageProcessor mp = _messageProcessors.get(appId);
            // The raw messages are joined into one JSON array by Toolbox before parsing.
            List incomingList = getMessageList(Toolbox.getSerializedJsonArray(messages), appId);

            // No simulation controller is attached, and the persistence provider is looked up by
            // the event's model name.
            ProcessingContextImpl processingContext = new ProcessingContextImpl(_gridConnection, _alertProviders, _persistenceProviders.get(model), null, true);
            InitContextImpl initContext = new InitContextImpl(_gridConnection);
            DigitalTwinWrapper wrapper = getTwinWrapper(initContext, processingContext, model, id);
            DigitalTwinBase twin = wrapper.getTwin();
            // Both the time and its millisecond value come from the scheduler clock through
            // getCurrentTime.
            processingContext.reset(twin, model, id, getCurrentTime(), getCurrentTime().getTime(), source);
            ProcessingResult result = ProcessingResult.NoUpdate;

            synchronized (wrapper) {
                // Source -1 is passed so the message processor branch is always taken, even for
                // timer-like input. The real source is used only by updateTwin.
                result = processMessages(mp, processingContext, wrapper, incomingList, -1);
            }
            // Id and Model are reassigned after processing so user code cannot change the twin's
            // identity before it is stored.
            twin.Id = id;
            twin.Model = model;
            wrapper.setTwin(twin);
            updateTwin(result, processingContext, new EventInfo(model, id, null, source,timestamp), wrapper, true);
        } catch (Exception e) {
            _logger.error("Couldn't process local telemetry for simulation.", e);
        }
    }

    /**
     * Registers a new app id as an alias of an existing one. It copies the source's message
     * processor, value type, twin class and serializer pair under appId, and its persistence
     * entries under modelName. Nothing changes when appId is already in _models.
     */
    public void handleSimulationSendToSource(int appIdSource, int appId, String modelName) {
        if (_models.get(appId) == null) {
            MessageProcessor mp = _messageProcessors.get(appIdSource);
            _messageProcessors.put(appId, mp);

            Class msgType = _messageProcessorValueTypes.get(appIdSource);
            _messageProcessorValueTypes.put(appId, msgType);

            Class<? extends DigitalTwinBase> baseClass = _digitalTwins.get(appIdSource);
            _digitalTwins.put(appId, baseClass);

            String name = _models.get(appIdSource);
            // Persistence maps are keyed by model name, so the source's name is resolved through
            // _models first.
            PersistenceProvider provider = _persistenceProviders.get(name);
            if (provider != null) {
                _persistenceProviders.put(modelName, provider);
            }

            PersistentStorageHelper helper = _persistentStorageHelpers.get(name);
            if (helper != null) {
                _persistentStorageHelpers.put(modelName, helper);
            }

            _serializers.put(appId, new DigitalTwinWrapperSerializer(0, _digitalTwins.get(appIdSource), _messageProcessorValueTypes.get(appIdSource)));
            _deserializers.put(appId, new DigitalTwinWrapperDeserializer(0, _digitalTwins.get(appIdSource), _messageProcessorValueTypes.get(appIdSource)));

            // Added last. Its presence is what the guard at the top checks on later calls.
            _models.put(appId, modelName);

            printInfo();
        }
    }

    /**
     * Returns the shared Date set to the running scheduler's current time. Every caller receives
     * the same instance, and its value changes on the next call.
     */
    public Date getCurrentTime() {
        // Double-checked creation, so concurrent first callers end up using one Date object.
        if (_currentTime == null) {
            synchronized (this) {
                if (_currentTime == null) {
                    _currentTime = new Date();
                }
            }
        }
        // Reads the scheduler installed by setupSimulationEventHandler for the running model.
        int runningAppId = _appIds.get(_name);
        Scheduler scheduler = _simulationSchedulers.get(runningAppId);
        _currentTime.setTime(scheduler.getCurrentTimeMs());
        return _currentTime;
    }

    public void updateLocalTwins() {
        updateLocalTwins(_proxyCache);
    }

    /**
     * Writes every dirty proxy to the running model's grid cache in parallel and waits for all of
     * them. For example, 10 cached proxies with 3 dirty log Wrote: 3 Cached: 10.
     */
    public void updateLocalTwins(ConcurrentHashMap<String, TwinProxy> proxyCache) {
        // This copies only the map; the proxies are the same objects, so CacheFlusher clears dirty
        // flags on the live entries.
        ConcurrentHashMap<String, TwinProxy> deepCopy = new ConcurrentHashMap<>(proxyCache);

        int appId = _appIds.get(_name);
        DigitalTwinWrapperSerializer serializer = _serializers.get(appId);
        DigitalTwinWrapperDeserializer deserializer = _deserializers.get(appId);
        Cache<String, DigitalTwinWrapper> cache = new CacheBuilder<String, DigitalTwinWrapper>(_gridConnection, _name, new LegacyStringKeyEncoder(new StringKeyCache(_gridConnection, _name, true)), String.class).customSerialization(serializer, deserializer).build();

        int size = deepCopy.size();
        List<Future<Integer>> futures = new LinkedList<Future<Integer>>();
        for (Map.Entry<String, TwinProxy> proxyEntry : deepCopy.entrySet()) {
            // Clean proxies are skipped; they already match the grid.
            if(proxyEntry.getValue().isDirty()) {
                futures.add(_flushCacheService.submit(new CacheFlusher(
                        _name,
                        proxyEntry.getKey(),
                        proxyEntry.getValue(),
                        cache)));
            }
        }

        int updateCount = 0;
        // Waits in submission order. The first failed or interrupted flush throws a
        // RuntimeException, and the later results are not summed.
        for (Future<Integer> f : futures) {
            try {
                updateCount += f.get();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            }
        }

        _logger.info("Checkpoint completed. Wrote: {} Cached: {}", updateCount, size);
    }

    public void clearProxyCache() {
        _proxyCache.clear();
    }

    /**
     * The live map, not a copy. Changes made by callers affect getTwinWrapper and updateTwin
     * directly.
     */
    public ConcurrentHashMap<String, TwinProxy> getProxyCacheReference() {
        return _proxyCache;
    }

    /**
     * Rebuilds the proxy cache from twins held locally for the running model. Every entry becomes
     * an active, clean proxy keyed by the twin's own id, so a repeated id keeps the last wrapper
     * read.
     */
    public ConcurrentHashMap<String, TwinProxy> restoreProxyCache() {
        List<DigitalTwinWrapper> twins = readLocalDigitalTwins(_name);
        _proxyCache.clear();
        for (DigitalTwinWrapper wrapper : twins) {
            TwinProxy proxy = new TwinProxy(wrapper, -1L);
            proxy.setProxyState(ProxyState.Active);
            proxy.setDirty(false);
            _proxyCache.put(wrapper.getTwin().getId(), proxy);
        }
        return _proxyCache;
    }

    /**
     * Same rebuild from a list supplied by the caller instead of a local grid read.
     */
    public ConcurrentHashMap<String, TwinProxy> restoreProxyCache(List<DigitalTwinWrapper> twins) {
        _proxyCache.clear();
        for (DigitalTwinWrapper wrapper : twins) {
            TwinProxy proxy = new TwinProxy(wrapper, -1L);
            proxy.setProxyState(ProxyState.Active);
            proxy.setDirty(false);
            _proxyCache.put(wrapper.getTwin().getId(), proxy);
        }
        return _proxyCache;
    }

    /**
     * Reads every locally held twin of a model. The local keys come back grouped under integer
     * keys; one DigitalTwinReader per non-null group runs on the rekey pool, and the results are
     * merged in submission order. Any task, interrupt or messaging failure becomes a
     * RuntimeException.
     */
    public List<DigitalTwinWrapper> readLocalDigitalTwins(String modelName) {
        try {
            List<DigitalTwinWrapper> localObjects = new LinkedList<>();
            List<Future<List<DigitalTwinWrapper>>> readFutures = new LinkedList<Future<List<DigitalTwinWrapper>>>();
            HashMap<Integer, Iterable<String>> keyLists = _gridConnection.readLocalKeys(_appIds.get(modelName), new LegacyStringKeyEncoder(new StringKeyCache(_gridConnection, modelName, 10000, true)));
            int appId = _appIds.getOrDefault(modelName, AppNameFactory.appNameToId(modelName));
            DigitalTwinWrapperSerializer serializer = _serializers.get(appId);
            DigitalTwinWrapperDeserializer deserializer = _deserializers.get(appId);
            // Built with 0 where other cache handles in this class use 10000.
            Cache<String, DigitalTwinWrapper> cache = new CacheBuilder<String, DigitalTwinWrapper>(_gridConnection, modelName, new LegacyStringKeyEncoder(new StringKeyCache(_gridConnection, modelName, 0, true)), String.class).customSerialization(serializer, deserializer).build();

            for(Map.Entry<Integer, Iterable<String>> entry : keyLists.entrySet()) {
                if (entry.getValue() != null) {
                    readFutures.add(_rekeyService.submit(new DigitalTwinReader(
                            modelName,
                            entry.getValue(),
                            cache)));
                }
            }

            for (Future<List<DigitalTwinWrapper>> f : readFutures) {
                List<DigitalTwinWrapper> wrappers = f.get();
                localObjects.addAll(wrappers);
            }
            return localObjects;
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } catch (MessagingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gathers signal receivers for metadata changes. Each storage helper contributes its
     * persistent storage, plus its provider when that provider also handles grid signals.
     */
    public List<InvocationGridSignalHandler> getMetadataChangeSignalHandlers() {
        List<InvocationGridSignalHandler> handlers = new LinkedList<InvocationGridSignalHandler>();
        for (PersistentStorageHelper helper : this._persistentStorageHelpers.values()) {
            handlers.add(helper.getPersistentStorage());
            if (helper.getPersistenceProvider() instanceof InvocationGridSignalHandler) {
                handlers.add((InvocationGridSignalHandler) helper.getPersistenceProvider());
            }
        }

        return handlers;
    }

    /**
     * Every registered simulation scheduler receives grid simulation signals.
     */
    public List<InvocationGridSignalHandler> getSimulationHandlers() {
        List<InvocationGridSignalHandler> handlers = new LinkedList<InvocationGridSignalHandler>();
        handlers.addAll(_simulationSchedulers.values());
        return handlers;
    }

    /**
     * Processes an incoming posted event.
     */
    @Override
    public void onMessage(String key, EventPayload eventPayload) {
        // Handles one posted event for a twin. It dispatches on the event source: simulation
        // requests go to the scheduler, client API create or remove verbs create or delete twins,
        // and everything else, including timers and client API calls without a known verb, is
        // parsed and run through processMessages. Then it updates statistics and, in finally,
        // releases the in-progress count.
        try {
            // Counted before any work, so the decrement in finally always balances it, even on
            // early return or exception.
            Scheduler.MESSAGE_PROC_IN_PROG.incrementAndGet();

            // Need to restore these objects for DigitalTwin operations.
            if (_logger == null) {
                _logger = LogManager.getLogger(DigitalTwinExecutor.class);
            }
            if (_gson == null) {
                _gson = new Gson();
            }

            // The event header (model, id, verb, source, timestamp) arrives as JSON beside the
            // binary payload.
            EventInfo eventInfo = _gson.fromJson(eventPayload.getEventInfo(), EventInfo.class);

            SimulationControllerImpl simControlImpl = null;
            // A simulation controller is given to user code only when the running model supports
            // simulation and a simulation is active.
            if (_simulationSupportEnabled.getOrDefault(_appIds.get(_name), false)) {
                if (_simulationSchedulers.get(_appIds.get(_name)).isSimulationActive()) {
                    Scheduler scheduler = _simulationSchedulers.get(_appIds.get(_name));
                    int source = AppNameFactory.gridNameToId(_name);
                    simControlImpl = new SimulationControllerImpl(source, scheduler, this);
                }
            }

            // The persistence provider and simulation state come from the running model (_name),
            // not the event's model. This requires that model's scheduler to be installed.
            ProcessingContextImpl processingContextImpl = new ProcessingContextImpl(_gridConnection, _alertProviders, _persistenceProviders.get(_name), simControlImpl, _simulationSchedulers.get(_appIds.get(_name)).isSimulationActive());
            InitContextImpl initContextImpl = new InitContextImpl(_gridConnection);

            // The event's model decides the processor and value type used below. getTwinWrapper
            // also looks the twin up by this model name.
            Integer appId = AppNameFactory.appNameToId(eventInfo.getModel());

            int messageCount = 0;
            int msgSizeIncrement = 0;
            boolean updateCount = true;
            String twinId = eventInfo.getId();
            switch (eventInfo.getSource()) {
            // A missing or unknown verb is ignored. The three create verbs pass the same flag
            // pairs to scheduler.create that createAndStoreTwin uses for them, and remove deletes
            // the twin from the scheduler.
            case -285217025: // Simulation create/remove requests.
                if (eventInfo.getVerb() == null || (eventInfo.getVerb().compareTo("createEnforce") != 0 && eventInfo.getVerb().compareTo("createFromStorageOnly") != 0 && eventInfo.getVerb().compareTo("createPreferStorage") != 0 && eventInfo.getVerb().compareTo("remove") != 0)) {
                    _logger.warn("Found simulation appId, but verb was not specified; ignoring message.");
                } else {
                    if ("createEnforce".compareTo(eventInfo.getVerb()) == 0) {
                        Scheduler scheduler = _simulationSchedulers.get(appId);
                        if (scheduler == null) {
                            _logger.error("Received simulation create for model that does not support simulation.");
                        } else {
                            scheduler.create(eventInfo.getId(), new String(eventPayload.getPayload(), StandardCharsets.UTF_8), false, false);
                        }
                    } else if ("createFromStorageOnly".compareTo(eventInfo.getVerb()) == 0) {
                        Scheduler scheduler = _simulationSchedulers.get(appId);
                        if (scheduler == null) {
                            _logger.error("Received simulation create for model that does not support simulation.");
                        } else {
                            scheduler.create(eventInfo.getId(), new String(eventPayload.getPayload(), StandardCharsets.UTF_8), true, true);
                        }

                    } else if ("createPreferStorage".compareTo(eventInfo.getVerb()) == 0) {
                        Scheduler scheduler = _simulationSchedulers.get(appId);
                        if (scheduler == null) {
                            _logger.error("Received simulation create for model that does not support simulation.");
                        } else {
                            scheduler.create(eventInfo.getId(), new String(eventPayload.getPayload(), StandardCharsets.UTF_8), true, false);
                        }

                    } else if ("remove".compareTo(eventInfo.getVerb()) == 0) {
                        Scheduler scheduler = _simulationSchedulers.get(appId);
                        if (scheduler == null) {
                            _logger.error("Received simulation delete for model that does not support simulation.");
                        } else {
                            scheduler.delete(eventInfo.getId());
                        }
                    }
                }
                messageCount = 1;
                // Counted as one message of the raw payload length, whatever the verb.
                msgSizeIncrement = eventPayload.getPayload().length;
                break;
            // With a known verb this case creates or deletes the twin and breaks. With no verb or
            // an unknown verb there is no break: control falls into the timer case, which keeps
            // updateCount false, and then into default processing like an ordinary message.
            case -1114130: // Twin client API requests.
                if (eventInfo.getVerb() == null || (eventInfo.getVerb().compareTo("createEnforce") != 0 && eventInfo.getVerb().compareTo("createFromStorageOnly") != 0 && eventInfo.getVerb().compareTo("createPreferStorage") != 0 && eventInfo.getVerb().compareTo("remove") != 0 )) {
                    _logger.info("Found twin client API appId and verb was not specified; treating as client api.");
                    updateCount = false; // so stats won't count client api calls.
                } else {
                    DigitalTwinWrapper created = null;
                    // The scheduler copy is kept in step only for simulation-enabled models.
                    Scheduler simulationScheduler = _simulationSupportEnabled.getOrDefault(appId, false) ? _simulationSchedulers.get(appId) : null;
                    if ("createEnforce".compareTo(eventInfo.getVerb()) == 0) {
                        // All three create verbs pass updateCount false, so simulation progress
                        // counters ignore client-created twins.
                        created = createAndStoreTwin(initContextImpl, eventInfo.getModel(), eventInfo.getId(), new String(eventPayload.getPayload(), StandardCharsets.UTF_8), false, false, false,eventInfo.getTimestamp());
                    } else if ("createFromStorageOnly".compareTo(eventInfo.getVerb()) == 0) {
                        created = createAndStoreTwin(initContextImpl, eventInfo.getModel(), eventInfo.getId(), new String(eventPayload.getPayload(), StandardCharsets.UTF_8), true, true, false,eventInfo.getTimestamp());
                    } else if ("createPreferStorage".compareTo(eventInfo.getVerb()) == 0) {
                        created = createAndStoreTwin(initContextImpl, eventInfo.getModel(), eventInfo.getId(), new String(eventPayload.getPayload(), StandardCharsets.UTF_8), true, false, false,eventInfo.getTimestamp());
                    } else if ("remove".compareTo(eventInfo.getVerb()) == 0) {
                        deleteTwin(eventInfo.getModel(), eventInfo.getId());
                    }
                    // Keep the simulation scheduler's copy of the twin in synch with the grid, as the put below does.
                    if (simulationScheduler != null && created != null) {
                        // After a create, the scheduler holds the same wrapper as the grid.
                        simulationScheduler.put(eventInfo.getId(), created);
                    } else if (simulationScheduler != null) {
                        // After remove (created stays null), the twin is also removed from the
                        // scheduler.
                        simulationScheduler.delete(eventInfo.getId());
                    }

                    messageCount = 1;
                    msgSizeIncrement = eventPayload.getPayload().length;
                    break;
                }
            case 267382767: // Timer messages.
                // Timer events never advance the simulation progress counters.
                updateCount = false;
            default:
                // Timer messages are handled under the timer appId.
                if(eventInfo.getSource() == 267382767){
                    // Switching the app id makes the payload parse as DigitalTwinTimerMessage. The
                    // processor fetched next is not used on the timer branch, and the twin itself
                    // is still looked up by the event's model.
                    appId = 267382767;
                }
                // Without a payload, incomingList stays null.
                List incomingList = null;

                // A null payload skips parsing, so processMessages returns NoUpdate; updateTwin
                // can still save when the source is adopted or a save is forced.
                if (eventPayload.getPayload() != null) {
                    incomingList = getMessageList(eventPayload.getPayload(), appId);
                }

                MessageProcessor mp = _messageProcessors.get(appId);

                DigitalTwinWrapper wrapper = getTwinWrapper(initContextImpl, processingContextImpl, eventInfo.getModel(), eventInfo.getId());

                DigitalTwinBase twin = wrapper.getTwin();
                // The check applies only when both sides name a real source: not unknown, timer,
                // simulation or client API. A mismatch is logged and the event dropped; statistics
                // are skipped and finally still runs.
                if(wrapper.getSourceAppId() != -1 && eventInfo.getSource() != -1 && eventInfo.getSource() != 267382767 && eventInfo.getSource() != -285217025  && eventInfo.getSource() != -1114130 && wrapper.getSourceAppId() != eventInfo.getSource()) { // this should never happen.
                    _logger.error(String.format("Message source differed from created source; disregarding message. (%s, %s)", wrapper.getSourceAppId(), eventInfo.getSource()));
                    OutboundMessagingMultiplexer.logMessage(_name, Level.SEVERE, String.format("Message source differed from created source; disregarding message. (%s, %s)", wrapper.getSourceAppId(), eventInfo.getSource()));
                    return;
                }

                // The context sees the twin's bound source if it has one, else the event's source,
                // which may be -1.
                int source = wrapper.getSourceAppId();
                if (wrapper.getSourceAppId() == -1) {
                    source = eventInfo.getSource() != -1 ? eventInfo.getSource() : -1;
                }

                // The context gets the scheduler clock as current time and the event's own
                // timestamp separately.
                processingContextImpl.reset(twin, eventInfo.getModel(), eventInfo.getId(), getCurrentTime(), eventInfo.getTimestamp(), source);
                if(simControlImpl != null) {
                    Scheduler scheduler = _simulationSchedulers.get(_appIds.get(_name));
                    simControlImpl.reset(eventInfo.getModel(), eventInfo.getId(), 0, scheduler.getCurrentTimeMs(), source);
                }

                // The event's raw source is passed here, so a timer source selects the timer
                // branch.
                ProcessingResult result = processMessages(mp, processingContextImpl, wrapper, incomingList, eventInfo.getSource());

                // Identity is reassigned after user code, matching handleTelemetry.
                twin.Id = eventInfo.getId();
                twin.Model = eventInfo.getModel();

                wrapper.setTwin(twin);
                updateTwin(result, processingContextImpl, eventInfo, wrapper, updateCount);

                messageCount = incomingList == null ? 0 : incomingList.size();
                // Subtracts one separator per message after the first plus two more bytes. For
                // example, three messages in a 100-byte payload count 100 - 2 - 2 = 96 bytes.
                msgSizeIncrement = incomingList == null ? 0 : eventPayload.getPayload().length - (incomingList.size() - 1) - 2;  // Account for commas and trailing null

                // We have to do a put to make sure the proxy cache (simulation scheduler internal twins)
                // stays in synch with native cache during simulation.
                if (
                    (initContextImpl.isNewTwin() || result == ProcessingResult.UpdateDigitalTwin) &&
                    (_simulationSupportEnabled.getOrDefault(appId, false))
                ) {
                    // A twin created by this event or changed by it is pushed into the scheduler,
                    // so its copy matches the grid cache.
                    Scheduler scheduler = _simulationSchedulers.get(appId);
                    if (scheduler != null) {
                        scheduler.put(eventInfo.getId(), wrapper);
                    } else {
                        _logger.warn("Attempted to add twin to simulation scheduler but scheduler did not exist.");
                    }
                }

                // Check if IG has activated message recording
                Integer igId = _messageRecordingActive.getOrDefault(appId, null);
                // Payloads are forwarded only when recording is enabled for this app id and
                // onSignal has recorded an active recorder id for it.
                if (_messageRecordingEnabled.getOrDefault(appId, false) && igId != null) {
                    OutboundMessagingMultiplexer.sendToMessageRecorder(igId, eventInfo.getModel(), eventInfo.getId(), eventPayload.getPayload());
                }

                break;
            }
            // total message size
            ProcessorStats.messageCount.addAndGet(messageCount);
            // Runs after the switch, so an event dropped for a source mismatch is not counted.
            ProcessorStats.totalMessageSize.addAndGet(msgSizeIncrement);
            // Track active Digital Twins
            synchronized (ProcessorStats.STATS_LOCK) {
                // Every handled twin id is recorded as active under the shared stats lock.
                ProcessorStats.totalActiveDts.add(eventInfo.getId());
            }
        } catch (Exception e) {
            // The stack trace goes to the system log as well as the local log, then the failure is
            // rethrown as IllegalStateException to the event source.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            _logger.error("Exception called during processMessages", e);
            OutboundMessagingMultiplexer.logSystemMessage(Level.SEVERE, sw.toString());
            sw = null;
            pw = null;
            throw new IllegalStateException(e);
        }
        finally {
            // Whichever message brings the count to zero wakes threads waiting on MERGE_SIGNAL,
            // but only while a merge is pending. The lock is held around signalAll because a
            // Condition must be signalled under its lock.
            int val = Scheduler.MESSAGE_PROC_IN_PROG.decrementAndGet();
            if (val == 0) {
                if (Scheduler.MERGE_IN_PROG.get()) {
                    try {
                        Scheduler.MERGE_LOCK.lock();
                        Scheduler.MERGE_SIGNAL.signalAll();
                    } finally {
                        Scheduler.MERGE_LOCK.unlock();
                    }
                }
            }
        }
    }

    /**
     * Starts or stops forwarding of payloads to a message recorder for the running model. The
     * recorder id comes from connector metadata; stop removes it. Other signals are logged as
     * unexpected.
     */
    @Override
    public void onSignal(InvocationGridSignal invocationGridSignal, Object o) {
        int appId = 0;
        switch (invocationGridSignal) {
            case StartMessageRecording:
                appId = AppNameFactory.appNameToId(_name);
                // A null id leaves recording inactive and only logs the failure.
                Integer igId = handleMessageRecordingStart();
                if (igId != null) {
                    _logger.info("Message recording started for " + _models.getOrDefault(appId, "DOESN'T EXIST"));
                    _messageRecordingActive.put(appId, igId);
                } else {
                    _logger.error("Message recording not started for " + _models.getOrDefault(appId, "DOESN'T EXIST"));
                }
                break;
            case StopMessageRecording:
                _logger.info("Message recording stopped.");
                appId = AppNameFactory.appNameToId(_name);
                // Removing the entry stops forwarding in onMessage at once, even for events
                // already being processed.
                _messageRecordingActive.remove(appId);
                break;
            default:
                _logger.error("Unexpected signal: " + invocationGridSignal.name());
        }
    }

    /**
     * Reads one group of keys from a model's cache for readLocalDigitalTwins and returns the
     * wrappers that were found.
     */
    public class DigitalTwinReader implements Callable<List<DigitalTwinWrapper>> {
        private Cache<String, DigitalTwinWrapper> _cache;
        private Iterable<String> _keylist;

        public DigitalTwinReader(String modelName, Iterable<String> keyList, Cache<String, DigitalTwinWrapper> cache) {
            _keylist = keyList;
            _cache = cache;
        }

        @Override
        public List<DigitalTwinWrapper> call() throws Exception {
            try {
                List<DigitalTwinWrapper> wrappers = new LinkedList<DigitalTwinWrapper>();
                // A key that no longer returns an object is logged and skipped, so the result can
                // be shorter than the key group.
                for (String next : _keylist) {
                    CacheResponse<String, DigitalTwinWrapper> response = _cache.read(next);
                    if (response.getStatus() == RequestStatus.ObjectRetrieved) {
                        wrappers.add(response.getValue());
                    } else {
                        _logger.info("Rekey for key " + next + " DigitalTwinWrapper " + response.getStatus() );
                    }
                }
                return wrappers;
            }
            catch (Exception e) {
                // The error is logged and rethrown, and reaches readLocalDigitalTwins as an
                // ExecutionException.
                _logger.error("Exception during rekey: " + e.getMessage());
                throw e;
            }
        }
    }

    /**
     * Writes one proxy's wrapper to the grid cache for updateLocalTwins and returns 1, so the
     * futures can be summed into a write count.
     */
    public class CacheFlusher implements Callable<Integer> {
        private final String _model;
        private final String _id;
        private final TwinProxy _twinProxy;
        private final Cache<String, DigitalTwinWrapper> _cache;

        public CacheFlusher(String model, String id, TwinProxy twinProxy, Cache<String, DigitalTwinWrapper> cache) {
            _model = model;
            _id = id;
            _twinProxy = twinProxy;
            _cache = cache;
        }

        @Override
        public Integer call() throws Exception {
            // The wrapper is read when the task runs, so updates made after submission are
            // included.
            DigitalTwinWrapper wrapper = _twinProxy.getDigitalTwinWrapper();
            _cache.addOrUpdate(_id, wrapper);
            // Cleared only after a successful write; a failed write leaves the proxy dirty for a
            // later flush.
            _twinProxy.setDirty(false);
            return 1;
        }
    }

}
