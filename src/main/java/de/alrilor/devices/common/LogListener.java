package de.alrilor.devices.common;

/**
 * Receives the library's log lines, so the app can route them into its own log.
 */
public interface LogListener {
    void log(String message);
}
