package com.gallenia.digitaltwin.core;

import java.util.List;

/**
 * Gives a message processor the messages that arrived for a twin.
 * @param <V> the message type.
 */
public interface MessageFactory<V> {
    /**
     * Returns the incoming messages.
     * @return the incoming messages, in arrival order.
     */
    List<V> getIncomingMessages();
}
