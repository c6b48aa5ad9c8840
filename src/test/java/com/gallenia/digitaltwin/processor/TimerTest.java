/*
 * Tests per-twin timers that are started and stopped by telemetry messages. CommandProcessor turns
 * each Command into startTimer or stopTimer and appends the string form of the result to the
 * twin's results. TickHandler and RingHandler count firings on the twin. Because timers fire apart
 * from the posting call, the tests poll or sleep before reading the twin from the cache. They
 * cover recurring against one-time firing, a sixth start being refused, stopping an unknown timer,
 * and a stopped timer never firing.
 */
package com.gallenia.digitaltwin.processor;

import com.gallenia.digitaltwin.common.DigitalTwinWrapper;
import com.gallenia.digitaltwin.core.DigitalTwinBase;
import com.gallenia.digitaltwin.core.MessageFactory;
import com.gallenia.digitaltwin.core.MessageProcessor;
import com.gallenia.digitaltwin.core.ProcessingContext;
import com.gallenia.digitaltwin.core.ProcessingResult;
import com.gallenia.digitaltwin.core.TimerHandler;
import com.gallenia.digitaltwin.core.TimerType;
import com.gallenia.digitaltwin.example.ExampleHost;
import com.scaleout.client.caching.Cache;
import com.scaleout.client.caching.GridConnectionImpl;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TimerTest {
    /**
     * ticks counts recurring firings, rings counts one-time firings, and results holds the string
     * form of each start or stop result in order.
     */
    public static class Clock extends DigitalTwinBase {
        public int ticks;
        public int rings;
        public List<String> results = new ArrayList<>();
    }

    /** A timer command: start (name, interval, one-time or not) or stop (name). */
    public static class Command {
        public String action;
        public String name;
        public long intervalMs;
        public boolean oneTime;
    }

    public static class CommandProcessor implements MessageProcessor<Clock, Command> {
        @Override
        public ProcessingResult processMessages(ProcessingContext context, Clock twin, MessageFactory<Command> messages) {
            for (Command command : messages.getIncomingMessages()) {
                // oneTime picks both the timer type and the handler, so one-time firings count as
                // rings and recurring ones as ticks.
                twin.results.add(String.valueOf("stop".equals(command.action) ? context.stopTimer(command.name)
                        : context.startTimer(command.name, Duration.ofMillis(command.intervalMs),
                                command.oneTime ? TimerType.OneTime : TimerType.Recurring, command.oneTime ? new RingHandler() : new TickHandler())));
            }
            return ProcessingResult.NoUpdate;
        }
    }

    public static class TickHandler implements TimerHandler<Clock> {
        @Override
        public ProcessingResult onTimedMessage(String timerName, Clock twin, ProcessingContext context) {
            twin.ticks++;
            return ProcessingResult.UpdateDigitalTwin;
        }
    }

    public static class RingHandler implements TimerHandler<Clock> {
        @Override
        public ProcessingResult onTimedMessage(String timerName, Clock twin, ProcessingContext context) {
            twin.rings++;
            return ProcessingResult.UpdateDigitalTwin;
        }
    }

    private GridConnectionImpl _connection;
    private Cache<String, DigitalTwinWrapper> _twins;

    @BeforeEach
    void createExecutor() {
        _connection = new GridConnectionImpl();
        ExampleHost.createExecutor(_connection, "Clock", Clock.class, new CommandProcessor(), Command.class, null, null, null, new LinkedList<>(), false);
        _twins = ExampleHost.getTwinCache(_connection, "Clock", Clock.class);
    }

    private Clock twin(String id) throws Exception {
        return (Clock) _twins.read(id).getValue().getTwin();
    }

    /**
     * Re-reads the twin every 20 ms for up to 5 s and returns the last read even if the condition
     * never held, so callers assert again.
     */
    private Clock awaitTwin(String id, Predicate<Clock> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.test(twin(id)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        return twin(id);
    }

    @Test
    void recurringTimerFiresRepeatedlyAndOneTimeTimerOnce() throws Exception {
        ExampleHost.postTelemetry(_connection, "Clock", "c1", 9, "[{\"action\": \"start\", \"name\": \"tick\", \"intervalMs\": 150},"
                + "{\"action\": \"start\", \"name\": \"ring\", \"intervalMs\": 100, \"oneTime\": true}]");

        // Waits for two ticks of the 150 ms recurring timer; the twin then lists both timers.
        Clock twin = awaitTwin("c1", t -> t.ticks >= 2);
        assertEquals(2, twin.TimerHandlers.size());
        assertTrue(twin.ticks >= 2);
        // 300 ms more covers two further tick intervals; rings must still be 1, so the one-time
        // timer fired once.
        Thread.sleep(300);
        assertEquals(1, twin("c1").rings);
    }

    @Test
    void sixthTimerAndUnknownNameAreRefusedAndStoppedTimerNeverFires() throws Exception {
        StringBuilder commands = new StringBuilder("[");
        for (int i = 0; i < 6; i++) {
            // Only t0 has a short interval; t1 to t5 are set an hour out, so none of them fires
            // during the test.
            commands.append("{\"action\": \"start\", \"name\": \"t").append(i).append("\", \"intervalMs\": ").append(i == 0 ? 100 : 3600000).append("},");
        }
        // t0 is stopped twice in the same batch: the first stop succeeds and the second finds no
        // timer.
        commands.append("{\"action\": \"stop\", \"name\": \"t0\"}, {\"action\": \"stop\", \"name\": \"t0\"}]");
        ExampleHost.postTelemetry(_connection, "Clock", "c2", 9, commands.toString());

        Thread.sleep(400);
        Clock twin = twin("c2");
        // Five starts succeed and the sixth (t5) is refused, then the two stops give Success and
        // FailedNoSuchTimer.
        assertEquals(List.of("Success", "Success", "Success", "Success", "Success", "FailedTooManyTimers", "Success", "FailedNoSuchTimer"), twin.results);
        // Four timers remain, t1 to t4, since t0 was stopped and t5 refused.
        assertEquals(4, twin.TimerHandlers.size());
        // t0 was stopped before its 100 ms interval passed, so after 400 ms no tick has happened.
        assertEquals(0, twin.ticks);
    }
}
