package com.gallenia.digitaltwin.processor;

import com.gallenia.digitaltwin.core.MessageFactory;

import java.util.List;

/**
 * Hands the messages of a posted event to a model's message processor.
 */
public class MessageFactoryImpl implements MessageFactory {
    /**
     * Holds the caller's list as given, not a copy. It is null until setIncomingMessages is
     * called.
     */
    private List _incomingMessages;

    public void setIncomingMessages(List incomingMessages) {
        _incomingMessages = incomingMessages;
    }

    @Override
    public List getIncomingMessages() {
        return _incomingMessages;
    }
}
