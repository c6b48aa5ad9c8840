package com.gallenia.digitaltwin.common;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of the processor's work.
 */
public final class ProcessorStats {
    private ProcessorStats() {}

    /** Lock guarding {@link #totalActiveDts}. */
    public static final Object STATS_LOCK = new Object();
    /** Twins created. */
    public static final AtomicLong totalDts = new AtomicLong();
    /** Messages processed. */
    public static final AtomicLong messageCount = new AtomicLong();
    /** Bytes of the messages processed. */
    public static final AtomicLong totalMessageSize = new AtomicLong();
    /** Identifiers of the twins that received messages. */
    public static final Set<String> totalActiveDts = new HashSet<>();
}
