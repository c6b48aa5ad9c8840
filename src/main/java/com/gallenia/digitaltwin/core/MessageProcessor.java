package com.gallenia.digitaltwin.core;

/**
 * Processes the messages that arrive for a digital twin.
 * @param <T> the twin type.
 * @param <V> the message type.
 */
public interface MessageProcessor<T extends DigitalTwinBase, V> {
    /**
     * Processes incoming messages for a twin.
     * @param context the processing context.
     * @param twin the twin instance.
     * @param messageFactory the incoming messages.
     * @return whether the twin was updated.
     * @throws Exception when the model's code fails.
     */
    ProcessingResult processMessages(ProcessingContext context, T twin, MessageFactory<V> messageFactory) throws Exception;
}
