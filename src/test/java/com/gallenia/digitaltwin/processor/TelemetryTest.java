/*
 * Posts a two-reading telemetry array from source 4242 to a new Heater executor, then checks that
 * a twin was created with the event's id and model, that both readings were processed with the
 * last temperature kept, and that the wrapper stored the source id.
 */
package com.gallenia.digitaltwin.processor;

import com.gallenia.digitaltwin.common.DigitalTwinWrapper;
import com.gallenia.digitaltwin.example.ExampleHost;
import com.scaleout.client.caching.GridConnectionImpl;
import org.junit.jupiter.api.Test;

import java.util.LinkedList;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TelemetryTest {
    @Test
    void postedMessageCreatesTwinRunsProcessorAndStoresItWithItsSource() throws Exception {
        GridConnectionImpl connection = new GridConnectionImpl();
        ExampleHost.createExecutor(connection, "Heater", ExampleHost.Heater.class, new ExampleHost.HeaterMessageProcessor(),
                ExampleHost.Reading.class, null, null, null, new LinkedList<>(), false);

        ExampleHost.postTelemetry(connection, "Heater", "kitchen", 4242, "[{\"temperature\": 21.5}, {\"temperature\": 22.0}]");

        DigitalTwinWrapper wrapper = ExampleHost.getTwinCache(connection, "Heater", ExampleHost.Heater.class).read("kitchen").getValue();
        ExampleHost.Heater twin = (ExampleHost.Heater) wrapper.getTwin();
        // The wrapper must return the posting source 4242 unchanged.
        assertEquals(4242, wrapper.getSourceAppId());
        assertEquals("kitchen", twin.getId());
        assertEquals("Heater", twin.getModel());
        assertEquals(2, twin.readings);
        assertEquals(22.0, twin.temperature);
    }
}
