package io.gallero.sdk.ui.utils.events;

/**
 * An event that carries nothing but its arrival.
 */
public class Signal {
    public static Signal signal() {
        // Each call returns a new instance, and Signal does not override equals, so two signals
        // are never equal to each other.
        return new Signal();
    }
}
