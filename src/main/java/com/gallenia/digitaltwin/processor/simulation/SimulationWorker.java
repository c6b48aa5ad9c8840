/*
 * Runs one worker's share of a time-stepped simulation. Twins are held as TwinProxy entries in a
 * priority queue ordered by next simulation time. Each call() pops every entry whose time has
 * come, runs the simulation processor on it, reschedules it and returns it to the queue. reset()
 * must set the current time and interval before a step, and rekey(), create() and put() fill the
 * queue and the proxy set. The proxy cache and checkpoint map are passed in and shared, so create,
 * put, delete and processing results are visible beyond this worker.
 */
package com.gallenia.digitaltwin.processor.simulation;

import com.scaleout.client.caching.CacheException;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.util.AppNameFactory;
import com.scaleout.client.messaging.RunSimulationEventArgs;
import com.gallenia.digitaltwin.common.Constants;
import com.gallenia.digitaltwin.common.DigitalTwinWrapper;
import com.gallenia.digitaltwin.common.OutboundMessagingMultiplexer;
import com.gallenia.digitaltwin.common.alerting.AlertProvider;
import com.gallenia.digitaltwin.core.DigitalTwinBase;
import com.gallenia.digitaltwin.core.PersistenceProvider;
import com.gallenia.digitaltwin.core.ProcessingResult;
import com.gallenia.digitaltwin.core.SendingResult;
import com.gallenia.digitaltwin.core.SimulationProcessor;
import com.gallenia.digitaltwin.core.SimulationStatus;
import com.gallenia.digitaltwin.processor.DigitalTwinExecutor;
import com.gallenia.digitaltwin.processor.InitContextImpl;
import com.gallenia.digitaltwin.processor.ProcessingContextImpl;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements a scheduling state machine which invokes, in simulation-time order,
 * the simulation processor for the twins assigned to this worker.
 */
public class SimulationWorker implements Callable<SimulationStep> {
  private final Logger _logger;
  private final int _slotId;
  private final String _modelName;
  private final GridConnectionImpl _gridConnection;
  private final int _sourceAppId;
  private final SimulationProcessor _simulationProcessor;
  private final Class<? extends DigitalTwinBase> _digitalTwinClass;
  private final ConcurrentHashMap<String, AlertProvider> _alertProviders;
  private final PersistenceProvider _persistenceProvider;
  private final DigitalTwinExecutor _executor;
  /**
   * Ordered by TwinProxy.compareTo, so poll() yields the proxy with the smallest priority, which
   * is the earliest next simulation time.
   */
  private final PriorityQueue<TwinProxy> _timeOrderedQueue;
  /**
   * Maps twin id to its proxy. get(), create() and delete() read it, and processing writes updated
   * proxies back into it.
   */
  private final ConcurrentHashMap<String, TwinProxy> _proxyCacheReference;
  // used for bulk check pointing of dirty twins, this is shared across worker threads
  private final ConcurrentHashMap<String, TwinProxy> _twinsToCheckPoint;
  /**
   * Holds the proxies assigned to this worker. Because TwinProxy equality is by twin id, it
   * refuses a second proxy for an id it already has in put().
   */
  private HashSet<TwinProxy> _proxySet;
  private long _simulationStartTimeMs;
  private long _curSimulationTimeMs;
  private long _simulationIntervalMs;
  /**
   * Set by reset() to current time plus interval and later by each step; create() and put() use it
   * as a new twin's first priority.
   */
  private long _nextSimulationTimeMs;

  public SimulationWorker(int slotId, String model, GridConnectionImpl connection,
                          SimulationProcessor modelProcessor,
                          Class<? extends DigitalTwinBase> digitalTwinClass,
                          ConcurrentHashMap<String, AlertProvider> alertProviders,
                          PersistenceProvider persistenceProvider,
                          DigitalTwinExecutor executor,
                          ConcurrentHashMap<String, TwinProxy> proxyCacheReference,
                          ConcurrentHashMap<String, TwinProxy> twinsToCheckPoint) {
    _timeOrderedQueue = new PriorityQueue<>();
    _logger = LogManager.getLogger(SimulationWorker.class);
    _slotId = slotId;
    _modelName = model;
    _gridConnection = connection;
    _sourceAppId = AppNameFactory.gridNameToId(Constants.getDigitalTwinGridName(model));
    _simulationProcessor = modelProcessor;
    _digitalTwinClass = digitalTwinClass;
    _alertProviders = alertProviders;
    _persistenceProvider = persistenceProvider;
    _executor = executor;
    _proxyCacheReference = proxyCacheReference;
    _twinsToCheckPoint = twinsToCheckPoint;
    _proxySet = new HashSet<>();
  }

  /**
   * Must run before each call(), since call() and runThisInstance() read the current time and
   * interval from these fields; for example current 1000 and iteration 100 give a next time of
   * 1100.
   */
  public void reset(RunSimulationEventArgs runSimulationEventArgs) {
    this._curSimulationTimeMs = runSimulationEventArgs.getCurSimulationTime();
    this._simulationIntervalMs = runSimulationEventArgs.getIterationSize();
    this._nextSimulationTimeMs = runSimulationEventArgs.getCurSimulationTime() + runSimulationEventArgs.getIterationSize();
    _logger.info(String.format("Worker reset... cur: %s interval: %s", _curSimulationTimeMs, _simulationIntervalMs));
  }

  /**
   * Empties only this worker's queue and set; the shared cache and checkpoint map keep their
   * entries.
   */
  public void shutdown() {
    _timeOrderedQueue.clear();
    _proxySet.clear();
  }

  /**
   * Replaces the worker's proxies wholesale; the queue is rebuilt from the given set, so earlier
   * queue entries are dropped.
   */
  public void rekey(HashSet<TwinProxy> twins) {
    this._proxySet = twins;
    _timeOrderedQueue.clear();
    _timeOrderedQueue.addAll(twins);
  }

  public void initSimulation(long startTime) {
    this._simulationStartTimeMs = startTime;
  }

  /**
   * An id already in the shared cache is logged and ignored, and if the executor fails to build or
   * store the twin nothing is added. On success the new proxy is active and scheduled at the
   * worker's next simulation time.
   */
  public void create(String id, String jsonTwin, boolean allowReadThrough, boolean forceReadThrough) {
    if (_proxyCacheReference.get(id) != null) {
      _logger.error("Attempted to create existing simulation twin; ignoring and returning.");
      return;
    }

    DigitalTwinWrapper wrapper = null;
    try {
      InitContextImpl initContext = new InitContextImpl(_gridConnection);
      wrapper = _executor.createAndStoreTwin(initContext,
              _modelName, id, jsonTwin, allowReadThrough, forceReadThrough, true, this._curSimulationTimeMs);
    } catch (Exception e) {
      _logger.error("Could not create (instantiate) and store (in SOSS) digital twin.");
      _logger.error(e);
      return;
    }
    TwinProxy proxy = new TwinProxy(wrapper, this._nextSimulationTimeMs);
    proxy.setProxyState(ProxyState.Active);
    _proxyCacheReference.put(id, proxy);
    _timeOrderedQueue.add(proxy);
    _proxySet.add(proxy);
  }

  /**
   * Unlike create(), the proxy is marked dirty and the twin is not stored through the executor. If
   * the set already holds a proxy for this id, add() returns false and the queue is left alone,
   * yet the cache still points at the new proxy.
   */
  public void put(String id, DigitalTwinWrapper wrapper) {
    TwinProxy proxy = new TwinProxy(wrapper, this._nextSimulationTimeMs);
    proxy.setProxyState(ProxyState.Active);
    proxy.setDirty(true);
    if (_proxySet.add(proxy)) {
      _timeOrderedQueue.add(proxy);
    }
    _proxyCacheReference.put(id, proxy);
  }

  public DigitalTwinWrapper get(String id) {
    TwinProxy proxy = _proxyCacheReference.get(id);
    if (proxy != null) {
      return proxy.getDigitalTwinWrapper();
    }
    return null;
  }

  /**
   * Marks the proxy Removed instead of taking it out of the queue; call() skips non-active entries
   * when it polls them and does not buffer them, so they leave the queue then. An unknown id
   * leaves proxy null and only the map removals run.
   */
  public void delete(String id) {
    TwinProxy proxy = _proxyCacheReference.remove(id);
    _proxySet.remove(proxy);
    _twinsToCheckPoint.remove(id);

    if (proxy != null) {
      proxy.setProxyState(ProxyState.Removed);
      try {
        _executor.deleteTwin(_modelName, id);
      } catch (CacheException e) {
        _logger.error("Could not delete digital twin from SOSS.");
        _logger.error(e);
      }
    }
  }

  public int getSlotId() {
    return _slotId;
  }

  /**
   * Processes one twin at the current simulation time, then reschedules it by the same rules as
   * call(): no delay gives current plus interval, a zero delay keeps the current time, and the
   * marker value is stored unchanged.
   */
  public void runThisInstance(String id) {
    TwinProxy proxy = _proxyCacheReference.get(id);
    // compute immediately
    // remove yourself from the time ordered queue.
    this._timeOrderedQueue.remove(proxy);
    proxy.setPriority(_curSimulationTimeMs);
    DigitalTwinWrapper wrapper = proxy.getDigitalTwinWrapper();
    DigitalTwinBase twin = wrapper.getTwin();
    SimulationControllerImpl simulationController = new SimulationControllerImpl(_sourceAppId, this, _executor);
    ProcessingContextImpl processingContext = new ProcessingContextImpl(
            _gridConnection, _alertProviders, _persistenceProvider, simulationController, true);
    simulationController.reset(_modelName, twin.getId(), _simulationIntervalMs, _curSimulationTimeMs, _sourceAppId);

    Date currentTime = new Date();
    currentTime.setTime(_curSimulationTimeMs);

    processingContext.reset(wrapper.getTwin(), _modelName, wrapper.getTwin().getId(),
            currentTime, currentTime.getTime(), _sourceAppId);
    ProcessingResult result = ProcessingResult.NoUpdate;
    try {
      // Locking the wrapper serializes processing of a twin with other code that synchronizes on
      // the same wrapper.
      synchronized (wrapper) {
        result = _simulationProcessor.processModel(processingContext, twin, currentTime);
      }
    } catch (Exception e) {
      _logger.error("simulation processor threw an exception.", e);
      result = ProcessingResult.NoUpdate;
    }

    if (simulationController.requestedDelay()) {
      // Example: current 5000 and a requested delay of 300 give priority 5300.
      long delay = _curSimulationTimeMs + simulationController.getRequestedDelay();
      // 253402300799999L marks a twin that should not be scheduled again
      if (simulationController.getRequestedDelay() == 253402300799999L) {
        delay = 253402300799999L;
      } else if (simulationController.getRequestedDelay() == 0) {
        delay = _curSimulationTimeMs;
      }
      proxy.setPriority(delay);
      twin.setNextSimulationTime(delay);
    } else {
      proxy.setPriority(_curSimulationTimeMs + _simulationIntervalMs);
      twin.setNextSimulationTime(_curSimulationTimeMs + _simulationIntervalMs);
    }
    // Only an updated twin is put in the shared checkpoint map; NoUpdate leaves it untouched.
    if (result == ProcessingResult.UpdateDigitalTwin) {
      _twinsToCheckPoint.put(twin.getId(), proxy);
    }

    // add back to the queue
    this._timeOrderedQueue.add(proxy);
  }

  // access the simulation start time
  public long getSimulationStartTimeMs() {
    return this._simulationStartTimeMs;
  }

  /**
   * Runs one step: polls proxies in priority order until the queue is empty or the head lies
   * beyond the current time. Due twins are processed and rescheduled, and polled proxies are
   * collected in a buffer and re-added only after the loop, so a twin rescheduled into the future
   * is not polled again in the same step.
   */
  @Override
  public SimulationStep call() throws Exception {
    _logger.debug(String.format("running simulation (%s) queue size: %s", _slotId, _timeOrderedQueue.size()));
    SimulationTime simulationTime = new SimulationTime(this._curSimulationTimeMs, this._simulationIntervalMs);

    /*
     * The lowest next simulation time of the twins processed in this step, or Long.MAX_VALUE
     * if no twin was processed.
     */
    long lowestNextSimulationTime = Long.MAX_VALUE;
    /*
     * Tracks the lowest simulationTime in the simulationQueue
     */
    long nextQueueTm = Long.MAX_VALUE;

    // keepProcessing ends the loop, delayed records that any twin asked for a delay, and
    // addToBuffer decides per poll whether the proxy goes back into the queue afterwards.
    boolean keepProcessing = true;
    boolean delayed = false;
    boolean addToBuffer = true;

    SimulationStatus status = SimulationStatus.Running;

    List<TwinProxy> buffer = new LinkedList<>();

    SimulationControllerImpl simulationController = new SimulationControllerImpl(_sourceAppId, this, _executor);
    ProcessingContextImpl processingContext = new ProcessingContextImpl(
            _gridConnection, _alertProviders, _persistenceProvider, simulationController, true);
    Date currentTime = new Date();
    currentTime.setTime(_curSimulationTimeMs);

    int processed = 0;
    // examine each twin in our simulation step, this works by having the earliest time first
    // then proceeding to interact with the objects currently.
    do {
      addToBuffer = true;
      TwinProxy next = _timeOrderedQueue.poll();
      // With the queue drained, nextQueueTm takes the lowest rescheduled time, which is still
      // Long.MAX_VALUE if nothing was processed.
      if (next == null) {
        keepProcessing = false;
        nextQueueTm = lowestNextSimulationTime;
        continue;
      }
      // test if this is active, possibly the next entry to fetch is one that has been deleted
      // by the application.
      if (next.getProxyState() == ProxyState.Active) {
        DigitalTwinWrapper wrapper = next.getDigitalTwinWrapper();
        DigitalTwinBase twin = wrapper.getTwin();

        // if here, we are interested in the priority
        nextQueueTm = next.getPriority();
        // A proxy due at or before the current tick is processed; the first later one ends the
        // loop but is still buffered, so it stays queued and its priority remains in nextQueueTm.
        if (next.getPriority() <= simulationTime.getCurrentSimulationTime()) {

          processed++;
          // The controller and context are shared by every twin in the step, so they are reset to
          // this twin before each call; their signals are read once after the loop.
          simulationController.reset(_modelName, twin.getId(), _simulationIntervalMs, _curSimulationTimeMs, _sourceAppId);
          processingContext.reset(wrapper.getTwin(), _modelName, wrapper.getTwin().getId(),
                  currentTime, currentTime.getTime(), _sourceAppId);
          ProcessingResult result = ProcessingResult.NoUpdate;
          try {
            synchronized (wrapper) {
              result = _simulationProcessor.processModel(processingContext, twin, currentTime);
            }
          } catch (Exception e) {
            _logger.error("simulation processor threw an exception.", e);
            result = ProcessingResult.NoUpdate;
          }
          // if we called delay on the simulation controller during that simulation processor, then defer time
          // processing by that amount.
          if (simulationController.requestedDelay()) {
            delayed = true;
            // requested some milliseconds in the future
            long delay = simulationTime.getCurrentSimulationTime() + simulationController.getRequestedDelay();
            // 253402300799999L marks a twin that should not be scheduled again
            if (simulationController.getRequestedDelay() == 253402300799999L) {
              delay = 253402300799999L;
            } else if (simulationController.getRequestedDelay() == 0) {
              // re-add to the queue, we requested a delay of 0ms, we want immediate re-computation
              _timeOrderedQueue.add(next);
              delay = simulationTime.getCurrentSimulationTime();
              // The proxy is already back in the queue, so buffering it as well would add it
              // twice.
              addToBuffer = false;
            }
            // Example: a tick at 2000 with a delay of 500 gives 2500; the marker delay is kept as
            // is and not added to the current time.
            next.setPriority(delay);
            twin.setNextSimulationTime(delay);
          } else {
            // put the sim the exact time as indicated by the SimulationTime Tick.
            next.setPriority(simulationTime.getNextSimulationTime());
            twin.setNextSimulationTime(simulationTime.getNextSimulationTime());
          }

          // When the controller reports enqueue() as false, the proxy is not buffered and so
          // leaves the queue after this step.
          if (!simulationController.enqueue()) {
            addToBuffer = false;
          }

          // the simulation processor can signify finished state of the simulation.
          status = simulationController.getSimulationStatus();

          // Tracks the earliest new priority among processed twins; for example reschedules to
          // 1100 and 1050 leave 1050.
          if (lowestNextSimulationTime > next.getPriority()) {
            lowestNextSimulationTime = next.getPriority();
          }

          switch (result) {
            case UpdateDigitalTwin:
              // A twin deleted during its own processing is not written back to the cache or
              // checkpoint map.
              if (next.getProxyState() == ProxyState.Removed) break;
              wrapper.setTwin(twin);
              next.setWrapper(wrapper);
              next.setDirty(true);
              // update the proxy reference
              _proxyCacheReference.put(twin.getId(), next);
              _twinsToCheckPoint.put(twin.getId(), next);
              break;
            case NoUpdate:
              break;
            default:
              throw new IllegalStateException("Unknown processing result: " + result);
          }
        } else {
          keepProcessing = false;
        }

        if (addToBuffer) {
          buffer.add(next);
        }
      }
    } while (keepProcessing);

    // return queue items to processing queue
    _timeOrderedQueue.addAll(buffer);

    // Combines the earliest rescheduled time with the last queue head seen, ignoring a head
    // priority of 0. Example: twins rescheduled to 1100 and a waiting head at 1050 give 1050.
    if (nextQueueTm != 0) {
      this._nextSimulationTimeMs = Math.min(lowestNextSimulationTime, nextQueueTm);
    } else  {
      this._nextSimulationTimeMs = lowestNextSimulationTime;
    }
    /*
     * The "INFINITY" time was never updated, meaning that no twins had actions scheduled,
     * set the next simulation time to the next interval.
     */
    if (this._nextSimulationTimeMs == Long.MAX_VALUE && !delayed) {
      // Skipped when any delay was requested, so that case keeps Long.MAX_VALUE.
      this._nextSimulationTimeMs = simulationTime.getNextSimulationTime();
    }

    // These Scheduler counters accumulate across workers and steps; QUEUED adds the size left in
    // this queue.
    Scheduler.PROCESSED.addAndGet(processed);
    Scheduler.QUEUED.addAndGet(_timeOrderedQueue.size());

    //Process signals and collect error messages
    List<OutboundMessagingMultiplexer.WorkItemSignal<SendingResult>> signals = Stream.concat(
            processingContext.getSignals().stream(),
            simulationController.getSignals().stream()
    ).collect(Collectors.toList());

    // Each send issued during the step is awaited before returning, so call() blocks until those
    // messages finish; failures are only logged.
    for (OutboundMessagingMultiplexer.WorkItemSignal<SendingResult> signal: signals) {
      signal.await();
      if (signal.fail()) {
        _logger.error("Failed send: " + signal.getError());
      }
    }
    _logger.debug("returning: " + status + " " + ((processed > 0) ? this._nextSimulationTimeMs : -1));
    // -1 tells the caller no twin was due in this step; otherwise it gets the earliest time this
    // worker needs to run again.
    return new SimulationStep(status, (processed > 0) ? this._nextSimulationTimeMs : -1);
  }
}
