/*
 * Coordinates one model's digital twins on a grid host. It reacts to grid signals that start,
 * step, stop or rekey a simulation, and routes per-twin calls to a fixed set of SimulationWorker
 * instances by hashing the twin id. A step resets every worker, runs them all in a thread pool,
 * and folds their results into one status and the earliest next time. The static counters and
 * locks are shared with message-processing code, so a step's results reach the grid's shared merge
 * object only once no message processing is in progress. Twin state moves between the shared proxy
 * cache and the grid through the executor, with checkpoints taken every configured number of
 * steps.
 */
package com.gallenia.digitaltwin.processor.simulation;

import com.google.gson.reflect.TypeToken;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.CacheBuilder;
import com.scaleout.client.caching.CacheException;
import com.scaleout.client.caching.CacheResponse;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.LegacyStringKeyEncoder;
import com.scaleout.client.caching.LockToken;
import com.scaleout.client.caching.RequestStatus;
import com.scaleout.client.caching.StringKeyCache;
import com.scaleout.client.ighosting.InvocationGridSignal;
import com.scaleout.client.ighosting.InvocationGridSignalHandler;
import com.scaleout.client.messaging.RekeySimulationEventArgs;
import com.scaleout.client.messaging.RunSimulationEventArgs;
import com.scaleout.client.util.Hashing;
import com.gallenia.digitaltwin.common.DigitalTwinWrapper;
import com.gallenia.digitaltwin.common.SimulationControl;
import com.gallenia.digitaltwin.common.SimulationMergeObject;
import com.gallenia.digitaltwin.common.SimulationMergeObjectDeserializer;
import com.gallenia.digitaltwin.common.SimulationMergeObjectSerializer;
import com.gallenia.digitaltwin.common.alerting.AlertProvider;
import com.gallenia.digitaltwin.common.util.Toolbox;
import com.gallenia.digitaltwin.core.DigitalTwinBase;
import com.gallenia.digitaltwin.core.InitSimulationContext;
import com.gallenia.digitaltwin.core.PersistenceProvider;
import com.gallenia.digitaltwin.core.ProcessingResult;
import com.gallenia.digitaltwin.core.SimulationProcessor;
import com.gallenia.digitaltwin.core.SimulationStatus;
import com.gallenia.digitaltwin.processor.DigitalTwinExecutor;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.javatuples.Pair;

public class Scheduler implements InvocationGridSignalHandler {
    /**
     * Guards the INC_PROC/OUT_PROC pair and the NEXT_TIME counters, so a step's reset and a
     * merge's read each see both counts together. It is static, so every Scheduler in the JVM
     * shares it.
     */
    public static final Object ATOMIC_MERGE_LOCK = new Object();

    /**
     * MERGE_LOCK and MERGE_SIGNAL let runSimulation wait after its step until MESSAGE_PROC_IN_PROG
     * drops back, and MERGE_IN_PROG is set true just before that wait.
     */
    public static final Lock MERGE_LOCK = new ReentrantLock();
    public static final Condition MERGE_SIGNAL = MERGE_LOCK.newCondition();
    public static final AtomicBoolean MERGE_IN_PROG = new AtomicBoolean(false);
    public static final AtomicInteger MESSAGE_PROC_IN_PROG = new AtomicInteger(0);
    /**
     * These are the two counts passed to SimulationMergeObject.updateCounts for the current step;
     * a normal step loads them from the NEXT_TIME_ counters.
     */
    public static final AtomicInteger INC_PROC = new AtomicInteger(0);
    public static final AtomicInteger OUT_PROC = new AtomicInteger(0);
    /**
     * Counts collected ahead of time for the step at NEXT_TIME; a normal step moves them into
     * INC_PROC and OUT_PROC and zeroes them.
     */
    public static final AtomicInteger NEXT_TIME_INC_PROC = new AtomicInteger(0);
    public static final AtomicInteger NEXT_TIME_OUT_PROC = new AtomicInteger(0);
    /**
     * Simulation time that the NEXT_TIME_ counts belong to, or 0 when unset; a normal step logs an
     * error if it is set and differs from the step's time, then clears it.
     */
    public static final AtomicLong NEXT_TIME = new AtomicLong(0);
    public static final AtomicInteger PROCESSED = new AtomicInteger(0);
    public static final AtomicInteger QUEUED = new AtomicInteger(0);
    public static final AtomicInteger SENT = new AtomicInteger(0);

    /**
     * One worker and one pool thread per available processor, so findSlotId spreads twins over
     * exactly this many slots and every worker can run at once in a step.
     */
    private static final int NUM_SIMULATION_WORKERS = Runtime.getRuntime().availableProcessors();
    private final List<SimulationWorker> _workers = new ArrayList<>(NUM_SIMULATION_WORKERS);
    private final ExecutorService _simulationService = Executors.newFixedThreadPool(NUM_SIMULATION_WORKERS, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            // Daemon threads named SimulationWorker-<thread id>, so the pool does not keep the JVM
            // alive.
            Thread t = new Thread(r, "SimulationWorker");
            t.setName(t.getName() + "-" + t.getId());
            t.setDaemon(true);
            return t;
        }
    });

    private final String _modelName;
    private final SimulationProcessor _simulationProcessor;
    private final Class<? extends DigitalTwinBase> _digitalTwinClass;
    private final ConcurrentHashMap<String, AlertProvider> _alertProviders;
    private final PersistenceProvider _persistenceProvider;
    private final DigitalTwinExecutor _executor;
    private final boolean _simulationEnabled;
    private final GridConnectionImpl _connection;
    private final Logger _logger = LogManager.getLogger(Scheduler.class);

    /**
     * Maps twin id to proxy and is handed to every worker, so changes a worker makes show up in
     * the map this Scheduler flushes and clears.
     */
    private ConcurrentHashMap<String, TwinProxy> _proxyCache;
    /**
     * Twins collected for the next checkpoint, flushed and cleared when it runs; it is only
     * created by the simulation constructor and only used where _simulationEnabled is true.
     */
    private ConcurrentHashMap<String, TwinProxy> _twinsToCheckpoint;
    /**
     * _curSimulationTimeMs is set on each normal step; _simStartTimeMs is set when a simulation
     * starts.
     */
    private long _curSimulationTimeMs;
    private long _simStartTimeMs;
    /**
     * Decides whether getCurrentTimeMs returns simulation time or wall-clock time.
     */
    private boolean _simulationActive;
    private boolean _checkpoint;
    /**
     * Set by a rekey; it makes the next run event rebuild the proxy cache from local twins before
     * it handles its flags.
     */
    private boolean _reloadProxyCacheOnNextSimEvent;
    /**
     * The checkpoint interval, read from the simulation control object at start, and the count of
     * normal steps since the last checkpoint.
     */
    private int _checkpointEvery;
    private int _intervalCount;

    //a digital twin simulation
    public Scheduler(String modelName,
                     Class digitalTwinClass,
                     SimulationProcessor<? extends DigitalTwinBase> modelProcessor,
                     ConcurrentHashMap<String, AlertProvider> alertProviders,
                     PersistenceProvider persistenceProvider,
                     DigitalTwinExecutor executor){
        _modelName = modelName;
        _digitalTwinClass = digitalTwinClass;
        _simulationProcessor = modelProcessor;
        _alertProviders = alertProviders;
        _persistenceProvider = persistenceProvider;
        _executor = executor;
        _proxyCache = executor.getProxyCacheReference();
        _twinsToCheckpoint = new ConcurrentHashMap<>();

        // Worker i gets slot id i, matching the index findSlotId returns and the hash set a rekey
        // hands it.
        for(int i = 0; i < NUM_SIMULATION_WORKERS; i++) {
            _workers.add(new SimulationWorker(i, _modelName, executor.getGridConnection(), _simulationProcessor, digitalTwinClass, alertProviders, persistenceProvider, executor, _proxyCache, _twinsToCheckpoint));
        }

        _simulationEnabled = true;
        _simulationActive = false;
        _connection = executor.getGridConnection();
    }

    //just a DT - no simulation
    public Scheduler(String modelName, DigitalTwinExecutor executor){
        // With no simulation processor, no workers are created; runSimulation and rekeySimulation
        // check _simulationEnabled before they touch workers or _twinsToCheckpoint.
        _simulationEnabled = false;
        _simulationActive = false;
        _modelName = modelName;
        _simulationProcessor = null;
        _digitalTwinClass = null;
        _alertProviders = null;
        _persistenceProvider = null;
        _proxyCache = executor.getProxyCacheReference();
        _executor = executor;
        _connection = executor.getGridConnection();
    }

    @Override
    public void onSignal(InvocationGridSignal signal, Object arguments) {
        // Any other signal value matches no case and is ignored.
        switch(signal){
            case RunSimulation:
                runSimulation((RunSimulationEventArgs)arguments);
                break;
            case RekeySimulation:
                rekeySimulation((RekeySimulationEventArgs)arguments);
                break;
        }
    }

    /**
     * Runs a simulation step.  Also checks if any flags are passed to change the state of
     * simulation.
     * @param runSimulationEventArgs provides the current simulation time, iteration size and flags.
     */
    public void runSimulation(RunSimulationEventArgs runSimulationEventArgs){
        _logger.debug("Received run simulation event with args: " + runSimulationEventArgs.getCurSimulationTime() + " iterationSize: " + runSimulationEventArgs.getIterationSize() + " flags: " + runSimulationEventArgs.getSimulationFlags());
        long current = System.currentTimeMillis();
        // Only used in the completion log; the step's real next time comes from runSimulationStep.
        long ret = runSimulationEventArgs.getCurSimulationTime() + runSimulationEventArgs.getIterationSize();

        // Flag bits are 8 for repeat, 1 for start and 2 for stop, tested in that order below. With
        // flags 9 the step is repeated and the start bit is ignored; flags 0 mean a normal step.
        boolean repeatStep = (runSimulationEventArgs.getSimulationFlags() & 8L) != 0L;
        boolean startSim = (runSimulationEventArgs.getSimulationFlags() & 1L) != 0L;
        boolean stopSim = (runSimulationEventArgs.getSimulationFlags() & 2L) != 0L;
        SimulationStep step = null;

        // Runs before any flag is handled, so whatever event follows a rekey sees the proxy cache
        // and worker queues rebuilt from this host's twins.
        if(_reloadProxyCacheOnNextSimEvent){
            _reloadProxyCacheOnNextSimEvent = false;
            List<DigitalTwinWrapper> digitalTwinWrappers = _executor.readLocalDigitalTwins(_modelName);
            _executor.restoreProxyCache(digitalTwinWrappers);
            if(_simulationEnabled) {
                restorePriorityQueue(digitalTwinWrappers);
            }
        }
        // A checkpoint is requested at the end of one event and carried out at the start of the
        // next. With simulation only the twins the workers collected are flushed; without it every
        // local twin is.
        if(_checkpoint){
            _logger.info("Checkpointing");
            if(_simulationEnabled){
                _executor.updateLocalTwins(_twinsToCheckpoint);
                _twinsToCheckpoint.clear();
            }else{
                _executor.updateLocalTwins();
            }
            _checkpoint = false;
        }

        // A repeated step reruns the workers but does not change the simulation time, reload the
        // message counts or advance the checkpoint count.
        if(repeatStep){
            _logger.debug("Simulation Repeat Step");
            if(_simulationEnabled) {
                step = runSimulationStep(runSimulationEventArgs);
            }
        }else if(stopSim){
            // Stopping flushes every local twin to the grid before the proxies are cleared, then
            // stops each worker.
            _simulationActive = false;
            _logger.debug("Stopping simulation; flushing cache and shutting down workers.");
            _executor.updateLocalTwins();
            _proxyCache.clear();
            if(_simulationEnabled) {
                for (SimulationWorker worker : _workers) {
                    worker.shutdown();
                }
            }
        }else if(startSim){
            // signal received to begin simulation -- read the checkpoint interval, then reload the local digital twins
            try{
                // Reads the checkpoint interval from the shared control object; if the object is
                // not retrieved, the previous interval and count stay. Cache failures abort the
                // event as a RuntimeException.
                Type type = new TypeToken<SimulationControl>(){}.getType();
                Cache<String, SimulationControl> simControlCache = new CacheBuilder<String, SimulationControl>(_connection, "__scaleout_simulation_control", new LegacyStringKeyEncoder<String>(new StringKeyCache<>(_connection, "__scaleout_simulation_control", true)), String.class)
                        .customSerialization(new Toolbox.JsonCacheValueSerializer<SimulationControl>(type), new Toolbox.JsonCacheValueDeserializer<SimulationControl>(type)).
                        build();

                CacheResponse<String, SimulationControl> response = simControlCache.read("DT_simulation");
                if(response.getStatus() == RequestStatus.ObjectRetrieved) {
                    SimulationControl obj = response.getValue();
                    _checkpointEvery = obj.getCheckpointInterval();
                    _intervalCount = 0;
                    _logger.info("Checkpointing every: " + _checkpointEvery);
                }
            }catch (CacheException cpEx){
                throw new RuntimeException(cpEx);
            }
            // With simulation, proxies are reloaded with every twin due at time 0, then each
            // twin's init callback runs. Without it, twins are flushed and the executor's rebuilt
            // proxy cache becomes this field's new reference.
            _simulationActive = true;
            if(_simulationEnabled){
                restoreProxyCacheAndPriorityQueue(true);
                simulationStarting(runSimulationEventArgs);
            }else{
                _executor.updateLocalTwins();
                _proxyCache = _executor.restoreProxyCache();
            }
        }else {
            // Time and counters change under ATOMIC_MERGE_LOCK, so writeMergeObject never reads a
            // half-reset pair.
            synchronized(ATOMIC_MERGE_LOCK){
                _curSimulationTimeMs = runSimulationEventArgs.getCurSimulationTime();

                //reset
                INC_PROC.set(0);
                OUT_PROC.set(0);

                //set for this iteration
                long nextTime = NEXT_TIME.get();
                if(nextTime != 0 && nextTime != _curSimulationTimeMs){
                    _logger.error("NEXT TIME was set but not equal to next simulation time!");
                }
                // Counts gathered ahead for this time become this step's counts, and the ahead
                // counters restart at 0.
                INC_PROC.set(NEXT_TIME_INC_PROC.getAndSet(0));
                OUT_PROC.set(NEXT_TIME_OUT_PROC.getAndSet(0));
                NEXT_TIME.set(0);
            }

            if(_simulationEnabled) {
                step = runSimulationStep(runSimulationEventArgs);
            }
            // Only normal steps count toward the checkpoint interval.
            _intervalCount++;
        }

        //if there is no event processing happening, update the master merge object with the step results
        //else, wait for event processing to complete
        try{
            // If any message processing is in progress, this blocks until MERGE_SIGNAL is
            // signalled, and an interrupt does not end the wait. The merge object is written only
            // after this point.
            MERGE_LOCK.lock();
            if(MESSAGE_PROC_IN_PROG.get() != 0) {
                MERGE_IN_PROG.set(true);
                MERGE_SIGNAL.awaitUninterruptibly();
            }
        } finally{
            MERGE_LOCK.unlock();
        }

        //we also use this object to keep track of how many messages get sent and processed,
        //so write this object even if the SIMULATION_FLAGS is start or stop
        if(_simulationEnabled && step != null) {
            // A step result adds its status and next time. Start, stop or a disabled simulation
            // still add this host's counts and done increment.
            writeMergeObject(step);
        }else{
            writeMergeObject();
        }
        _logger.debug(String.format("runSim stage completion in %s ms... returning next: %s", System.currentTimeMillis() - current, ret));

        // With an interval of 3, the count reaches 3 after the third normal step, the flag is set,
        // and the fourth event checkpoints first. An interval of 0 matches whenever the count is
        // still 0 here, for example after a start event.
        if(_intervalCount == _checkpointEvery){
            _checkpoint = true;
            _intervalCount = 0;
        }
    }

    /**
     * Rekeys a simulation.
     * @param rekeySimulationEventArgs provides information about the rekey event.
     */
    public void rekeySimulation(RekeySimulationEventArgs rekeySimulationEventArgs){
        _logger.info("Rekey simulation event received; begin rekey.");
        // Flushes and drops proxies now but defers the reload to the next run event; writing the
        // merge object adds this host's counts and done increment.
        _simulationActive = true;
        if(_simulationEnabled) {
            _executor.updateLocalTwins(_twinsToCheckpoint);
            _executor.clearProxyCache();
            _proxyCache.clear();
        }else{
            _executor.updateLocalTwins();
            _executor.clearProxyCache();
        }
        _reloadProxyCacheOnNextSimEvent = true;
        writeMergeObject();
    }

    public void create(String id, String jsonTwin, boolean allowReadThrough, boolean forceReadThrough){
        // Per-twin calls go to the worker that owns the id's slot, so one id always reaches the
        // same worker.
        int slot = findSlotId(id);
        SimulationWorker worker = _workers.get(slot);
        worker.create(id, jsonTwin, allowReadThrough, forceReadThrough);
    }

    public void runThisInstance(String id) {
        int slot = findSlotId(id);
        SimulationWorker worker = _workers.get(slot);
        worker.runThisInstance(id);
    }

    public void put(String id, DigitalTwinWrapper wrapper) {
        int slot = findSlotId(id);
        SimulationWorker worker = _workers.get(slot);
        worker.put(id, wrapper);
    }

    public DigitalTwinWrapper get(String id) {
        int slot = findSlotId(id);
        SimulationWorker worker = _workers.get(slot);
        return worker.get(id);
    }

    public void delete(String id) {
        int slot = findSlotId(id);
        SimulationWorker worker = _workers.get(slot);
        worker.delete(id);
    }

    /**
     *
     * @return the current time in milliseconds.  If there is an active simulation, this will
     * be the simulation time.  Otherwise, it will be the system time.
     */
    public long getCurrentTimeMs(){
        // _simulationActive is also set by a rekey, so simulation time is returned from then on.
        if(_simulationActive){
            return _curSimulationTimeMs;
        }else{
            return System.currentTimeMillis();
        }
    }

    public long getSimulationStartTimeMs(){
        return _simStartTimeMs;
    }

    public boolean isSimulationActive(){
        return _simulationActive;
    }

    public boolean checkpoint(){
        return _checkpoint;
    }

    /**
     * Runs a single simulation step across all partitions.
     * @param args contain information from the simulation observer about the running simulation.
     * @return SimulationStep containing the status and the next time of the simulation
     */
    private SimulationStep runSimulationStep(RunSimulationEventArgs args){
        long currentTimeMs = System.currentTimeMillis();
        List<Future<SimulationStep>> futures = new LinkedList<>();

        // All workers are reset with this step's arguments before any of them is submitted to the
        // pool.
        for(SimulationWorker worker : _workers){
            worker.reset(args);
        }
        for(SimulationWorker worker : _workers){
            futures.add(_simulationService.submit(worker));
        }

        long next = -1;
        long cur;
        SimulationStatus status = SimulationStatus.Running;
        // Results are read in submission order. Any non-Running status replaces the result, so the
        // last one seen wins, and next keeps the earliest time other than -1. For times -1, 500,
        // 300: -1 is skipped, 500 is taken while next is -1, then 300 replaces it.
        for(Future<SimulationStep> f : futures){
            try {
                SimulationStep step = f.get();
                if(step.getStatus() != SimulationStatus.Running){
                    status = step.getStatus();
                }
                cur = step.getTime();
                if(cur != -1 && cur < next) {
                    next = cur;
                }else if(next == -1 && cur > -1){
                    next = cur;
                }
            } catch (InterruptedException e) {
                _logger.error("Simulation step interrupted.");
                _logger.error(e);
            } catch (ExecutionException e) {
                _logger.error("Simulation step exception thrown.");
                _logger.error(e);
            }
        }

        // If no worker reported a time, the step advances by one iteration: time 1000 with size
        // 100 gives 1100.
        if(next == -1){
            next = args.getCurSimulationTime() + args.getIterationSize();
        }

        _logger.debug(String.format("Simulation step complete in %s ms... returning next: %s", System.currentTimeMillis() -currentTimeMs, next));
        return new SimulationStep(status, next);
    }

    private void simulationStarting(RunSimulationEventArgs args){
        // Must run after the proxy cache is filled. Each twin gets the init callback with the
        // start time and is written through the executor only when the callback returns
        // UpdateDigitalTwin.
        Date startTime = new Date(args.getCurSimulationTime());
        _simStartTimeMs = args.getCurSimulationTime();
        InitSimulationContext context = new InitSimulationContextImpl(_modelName, _connection);
        for(TwinProxy proxy : _proxyCache.values()){
            DigitalTwinWrapper wrapper = proxy.getDigitalTwinWrapper();
            DigitalTwinBase twin = wrapper.getTwin();
            ProcessingResult result = _simulationProcessor.onInitSimulation(context, twin, startTime);
            if(result == ProcessingResult.UpdateDigitalTwin){
                _executor.putTwinWrapper(_modelName, twin.getId(), wrapper);
            }
            // The twin is reattached to its wrapper and proxy whether or not the callback asked
            // for an update.
            wrapper.setTwin(twin);
            proxy.setWrapper(wrapper);
        }

        // Workers get the start time only after every twin's init callback has run.
        for(SimulationWorker worker : _workers){
            worker.initSimulation(args.getCurSimulationTime());
        }
    }

    /**
     * Clear proxy cache and load from grid cache.
     * Organize twin proxies into queues based on the hash of the twin id.
     * @param initializing when true, every proxy starts at simulation time 0
     */
    private long restoreProxyCacheAndPriorityQueue(boolean initializing){
        long current = System.currentTimeMillis();

        //dump updated proxies and wrappers into grid
        _logger.info("Begin local read for simulation.");
        // Current proxies are flushed before the cache is cleared, so their state is written
        // before this host's twins are read back.
        _executor.updateLocalTwins(_proxyCache);
        _proxyCache.clear();
        List<DigitalTwinWrapper> digitalTwinWrappers = _executor.readLocalDigitalTwins(_modelName);

        //sort them into the slots
        HashSet<TwinProxy>[] hashSets = new HashSet[NUM_SIMULATION_WORKERS];
        for(int i = 0; i < hashSets.length; i++){
            hashSets[i] = new HashSet<>();
        }

        for(DigitalTwinWrapper wrapper : digitalTwinWrappers){
            String twinId = wrapper.getTwin().getId();

            //find the slotId the twin will go in
            int slot = findSlotId(twinId);

            //add to the queue and update the cache
            TwinProxy proxy = new TwinProxy(wrapper, initializing?0L:wrapper.getTwin().NextSimulationTime);
            // When initializing, the proxy was given time 0, so every twin runs on the first step;
            // otherwise it keeps the twin's stored NextSimulationTime. Each fresh proxy is Active
            // and not dirty.
            proxy.setProxyState(ProxyState.Active);
            proxy.setDirty(false);

            hashSets[slot].add(proxy);
            _proxyCache.put(twinId, proxy);
        }

        //dump sub arrays into partition objects lists and notify partition threads
        for(SimulationWorker worker : _workers){
            // Each worker receives the set for its own slot, which may be empty.
            worker.rekey(hashSets[worker.getSlotId()]);
        }

        _logger.debug(String.format("Rekey of %s twins completed. Duration: %s", digitalTwinWrappers.size(), System.currentTimeMillis() - current));
        return 0;
    }

    /**
     * Load the given twins into the proxy cache.
     * Organize twin proxies into queues based on the hash of the twin id.
     */
    private long restorePriorityQueue(List<DigitalTwinWrapper> digitalTwinWrappers){
        // Unlike restoreProxyCacheAndPriorityQueue, this neither flushes nor clears the cache and
        // always uses each twin's stored NextSimulationTime; the caller passes wrappers it has
        // already loaded.
        long current = System.currentTimeMillis();

        //sort them into the slots
        HashSet<TwinProxy>[] hashSets = new HashSet[NUM_SIMULATION_WORKERS];
        for(int i = 0; i < hashSets.length; i++){
            hashSets[i] = new HashSet<>();
        }

        for(DigitalTwinWrapper wrapper : digitalTwinWrappers){
            String twinId = wrapper.getTwin().getId();

            //find the slotId the twin will go in
            int slot = findSlotId(twinId);

            //add to the queue and update the cache
            TwinProxy proxy = new TwinProxy(wrapper, wrapper.getTwin().NextSimulationTime);
            proxy.setProxyState(ProxyState.Active);
            proxy.setDirty(false);

            hashSets[slot].add(proxy);
            _proxyCache.put(twinId, proxy);
        }

        //dump sub arrays into partition objects lists and notify partition threads
        for(SimulationWorker worker : _workers){
            worker.rekey(hashSets[worker.getSlotId()]);
        }

        _logger.debug(String.format("Rekey of %s twins completed. Duration: %s", digitalTwinWrappers.size(), System.currentTimeMillis() - current));
        return 0;
    }

    private int findSlotId(String id) {
        // Hash of the id's UTF-8 bytes modulo the worker count; with 8 workers, a hash of 21 gives
        // slot 5.
        return (int)(Hashing.getHash(id.getBytes(StandardCharsets.UTF_8)) % NUM_SIMULATION_WORKERS);
    }

    private void writeMergeObject(SimulationStep step){
        // readMergeObject returns the object locked; updateMergeObject writes it and releases the
        // lock with the same token.
        Pair<SimulationMergeObject, LockToken> simulationMergeObjectLockTokenPair = readMergeObject();
        SimulationMergeObject smo = simulationMergeObjectLockTokenPair.getValue0();
        smo.merge(step.getStatus(), step.getTime());

        int out_done = 0;
        int inc_done = 0;

        // Both counts are read under ATOMIC_MERGE_LOCK, so they come from the same step.
        synchronized(ATOMIC_MERGE_LOCK) {
            out_done = OUT_PROC.get();
            inc_done = INC_PROC.get();
        }

        smo.updateCounts(inc_done, out_done);
        // Each write adds one to the merge object's done count, so every handled event counts
        // once.
        smo.incrementIgDone();
        updateMergeObject(smo, simulationMergeObjectLockTokenPair.getValue1());
    }

    /**
     * Same as the step version, but without merging a status or time.
     */
    private void writeMergeObject(){
        Pair<SimulationMergeObject, LockToken> simulationMergeObjectLockTokenPair = readMergeObject();
        SimulationMergeObject smo = simulationMergeObjectLockTokenPair.getValue0();

        int out_done = 0;
        int inc_done = 0;

        synchronized(ATOMIC_MERGE_LOCK) {
            out_done = OUT_PROC.get();
            inc_done = INC_PROC.get();
        }

        smo.updateCounts(inc_done, out_done);
        smo.incrementIgDone();
        updateMergeObject(smo, simulationMergeObjectLockTokenPair.getValue1());
    }

    private Pair<SimulationMergeObject, LockToken> readMergeObject(){
        try {
            // A cache handle with the merge object's serializer pair is built on every call.
            Cache<String, SimulationMergeObject> simulationMergeCache = new CacheBuilder<String, SimulationMergeObject>(_connection, "__scaleout_simulation_merge", new LegacyStringKeyEncoder<String>(new StringKeyCache(_connection, "__scaleout_simulation_merge", true)), String.class)
                    .customSerialization(new SimulationMergeObjectSerializer(), new SimulationMergeObjectDeserializer()).
                    build();

            //the shared merge object holds the step results and message counts;
            //retry until it is read and locked
            CacheResponse<String, SimulationMergeObject> response = null;

            // Retries every 50 ms, with no limit, until the read also takes the lock, and any
            // other status loops again. An interrupted sleep is logged and the retry goes on.
            do {
                if (response != null) {
                    _logger.debug("Object " + response.getStatus() + " waiting and retrying.");
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        _logger.debug("Couldn't sleep during lock retry.");
                    }
                }
                response = simulationMergeCache.readAndLock("DT_simulation");
            } while (response.getStatus() != RequestStatus.ObjectRetrievedAndLocked);
            SimulationMergeObject smo = response.getValue();
            _logger.debug("simulation merge object " + response.getStatus());
            _logger.debug(smo);
            return new Pair<>(smo, response.getLockToken());
        }catch(CacheException cEx){
            throw new RuntimeException(cEx);
        }
    }

    private void updateMergeObject(SimulationMergeObject simulationMergeObject, LockToken lockToken){
        try {

            _logger.debug("updating merge object...");
            _logger.debug(simulationMergeObject);
            Cache<String, SimulationMergeObject> simulationMergeCache = new CacheBuilder<String, SimulationMergeObject>(_connection, "__scaleout_simulation_merge", new LegacyStringKeyEncoder<String>(new StringKeyCache(_connection, "__scaleout_simulation_merge", true)), String.class)
                    .customSerialization(new SimulationMergeObjectSerializer(), new SimulationMergeObjectDeserializer()).
                    build();

            // Writes the merged object and releases the lock taken by readMergeObject; the
            // response status is only logged.
            CacheResponse<String, SimulationMergeObject> response = simulationMergeCache.updateAndUnlock("DT_simulation", simulationMergeObject, lockToken);
            _logger.debug("merge object " + response.getStatus());
        }catch(CacheException cEx){
            throw new RuntimeException(cEx);
        }
    }

    /**
     * Logs each proxy at trace level.
     */
    private void printProxyCache(){
        for(TwinProxy proxy : _proxyCache.values()){
            _logger.trace("proxy: " + proxy);
        }
    }
}
