package com.gallenia.digitaltwin.common;

/**
 * Names of the grid namespaces and grids the processor uses.
 */
public final class Constants {
    private Constants() {}

    /**
     * Returns the name of the grid whose posted events a model's executor handles.
     * @param model the model name.
     * @return the grid name.
     */
    public static String getDigitalTwinGridName(String model) {
        // Example: model "Pump" gives "DigitalTwin_Pump"; OutboundMessagingMultiplexer turns this
        // name into the grid id that commands go to.
        return "DigitalTwin_" + model;
    }

    /**
     * Returns the namespace of a model's timer with the given index (a twin has at most five timers).
     * @param model the model name.
     * @param index the timer index, 0 to 4.
     * @return the namespace.
     */
    public static String getTimerNamespace(String model, int index) {
        // Example: model "Pump" and index 2 give "Pump_timers_2".
        return model + "_timers_" + index;
    }

    /**
     * Returns the namespace of the data shared by a model's twins.
     * @param model the model name.
     * @return the namespace.
     */
    public static String getSharedDataNamespace(String model) {
        return model + "_shared_data";
    }

    /**
     * Returns the name of a connector's grid.
     * @param id the connector's identifier.
     * @param type the connector's type.
     * @return the grid name.
     */
    public static String getConnectorGridName(String id, ConnectionType type) {
        // The type adds its enum name, e.g. id "rec1" gives "Connector_MessageRecording_rec1".
        return "Connector_" + type + "_" + id;
    }
}
