package com.gallenia.digitaltwin.common;

import com.gallenia.digitaltwin.common.util.Toolbox;
import com.gallenia.digitaltwin.core.SendingResult;
import com.google.gson.Gson;
import com.scaleout.client.caching.EventPayload;
import com.scaleout.client.caching.GridConnectionImpl;
import com.scaleout.client.caching.util.AppNameFactory;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends the processor's outgoing messages and commands as posted events through the grid, and writes its log messages.
 */
public final class OutboundMessagingMultiplexer {
    private static final Logger _logger = LogManager.getLogger(OutboundMessagingMultiplexer.class);
    private static final Gson _gson = new Gson();
    /**
     * Must be set by connect before any send. post dereferences it and catches only
     * RejectedExecutionException, so an earlier send throws.
     */
    private static GridConnectionImpl _connection;

    private OutboundMessagingMultiplexer() {}

    /**
     * Sets the grid connection that carries the outgoing events.
     * @param connection the grid connection.
     */
    public static void connect(GridConnectionImpl connection) {
        _connection = connection;
    }

    /**
     * Sends messages, as one JSON array, to the handler of a grid.
     * @param source the sender's grid id.
     * @param targetGridId the receiving grid's id.
     * @param model the twin's model name.
     * @param id the twin's identifier.
     * @param messages the messages, each a JSON value.
     * @param timestamp the time of the messages.
     * @return the signal of the send.
     */
    public static WorkItemSignal<SendingResult> send(int source, int targetGridId, String model, String id, List<byte[]> messages, long timestamp) {
        // Messages are joined raw into one array, so each must already be a JSON value; e.g.
        // {"a":1} and 2 go as [{"a":1},2].
        return post(targetGridId, new EventInfo(model, id, null, source, timestamp), Toolbox.getSerializedJsonArray(messages));
    }

    /**
     * Sends a request verb (createEnforce, remove, ...) to a model's own grid.
     * @param source the sender's app id.
     * @param model the twin's model name.
     * @param id the twin's identifier.
     * @param verb the request verb.
     * @param payload the request's payload; null goes as an empty one.
     * @param timestamp the time of the request.
     * @return the signal of the send.
     */
    public static WorkItemSignal<SendingResult> command(int source, String model, String id, String verb, byte[] payload, long timestamp) {
        // The target grid comes from the model name, so commands always reach the model's own
        // grid, whatever the source.
        return post(AppNameFactory.gridNameToId(Constants.getDigitalTwinGridName(model)), new EventInfo(model, id, verb, source, timestamp),
                payload == null ? new byte[0] : payload);
    }

    /**
     * Sends a processed message's payload to the message recording connector.
     * @param gridId the connector's grid id.
     * @param model the twin's model name.
     * @param id the twin's identifier.
     * @param payload the message's payload.
     */
    public static void sendToMessageRecorder(int gridId, String model, String id, byte[] payload) {
        // The returned signal is dropped, so the caller neither waits for this send nor sees a
        // refusal. The source is the model grid's id, not the caller's.
        post(gridId, new EventInfo(model, id, null, AppNameFactory.gridNameToId(Constants.getDigitalTwinGridName(model)), System.currentTimeMillis()), payload);
    }

    /**
     * Logs a message of a model.
     * @param model the model name.
     * @param level the level.
     * @param message the message.
     */
    public static void logMessage(String model, Level level, String message) {
        _logger.log(toLog4jLevel(level), "[{}] {}", model, message);
    }

    /**
     * Logs a message of the processor.
     * @param level the level.
     * @param message the message.
     */
    public static void logSystemMessage(Level level, String message) {
        _logger.log(toLog4jLevel(level), message);
    }

    private static org.apache.logging.log4j.Level toLog4jLevel(Level level) {
        // Maps java.util.logging levels by threshold: SEVERE and above become ERROR, WARNING
        // becomes WARN, INFO becomes INFO, and CONFIG, FINE and below all become DEBUG.
        if (level.intValue() >= Level.SEVERE.intValue()) {
            return org.apache.logging.log4j.Level.ERROR;
        } else if (level.intValue() >= Level.WARNING.intValue()) {
            return org.apache.logging.log4j.Level.WARN;
        } else if (level.intValue() >= Level.INFO.intValue()) {
            return org.apache.logging.log4j.Level.INFO;
        }
        return org.apache.logging.log4j.Level.DEBUG;
    }

    private static WorkItemSignal<SendingResult> post(int gridId, EventInfo info, byte[] payload) {
        try {
            // The twin id is the event's key. A refused post becomes a failed signal, not an
            // exception, so callers can test fail() and retry.
            return new WorkItemSignal<>(_connection.postEvent(gridId, info.getId(), new EventPayload(_gson.toJson(info), payload)), null);
        } catch (RejectedExecutionException e) {
            return new WorkItemSignal<>(null, "Queue refused the message: " + e.getMessage());
        }
    }

    /**
     * The signal of one send: done once the receiver handled it.
     * @param <T> the result type of the send.
     */
    public static class WorkItemSignal<T> {
        /**
         * Set from postEvent on the normal path and null when the queue refused the send.
         */
        private final CompletableFuture<Void> _delivery;
        private final String _refusal;

        WorkItemSignal(CompletableFuture<Void> delivery, String refusal) {
            _delivery = delivery;
            _refusal = refusal;
        }

        /**
         * Waits until the receiver handled the send (at once when it was refused).
         */
        public void await() {
            // Delivery failures are logged at debug and swallowed; use getError to see them.
            if (_delivery != null) {
                try {
                    _delivery.join();
                } catch (CompletionException e) {
                    _logger.debug("Delivery failed: " + e.getCause());
                }
            }
        }

        /**
         * Returns whether the queue refused the send; the caller may retry.
         * @return true when refused.
         */
        public boolean fail() {
            return _refusal != null;
        }

        /**
         * Returns the error of the send: the refusal, or the delivery's failure once done.
         * @return the error, or null.
         */
        public String getError() {
            if (_refusal != null) {
                return _refusal;
            }
            // A delivery that is still pending counts as no error, so call await first to learn
            // the outcome.
            if (_delivery.isCompletedExceptionally()) {
                // handle turns the exception into a string without throwing, and join returns at
                // once because the future is already done.
                return _delivery.handle((v, e) -> String.valueOf(e)).join();
            }
            return null;
        }
    }
}
