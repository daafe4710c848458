package de.alrilor.devices.common;

/**
 * Connection state every device wrapper reports through its onConnectionStateChanged hook.
 */
public enum ConnectionState {
    PENDING,
    INITIALIZING,
    CONNECTING,
    CONNECTED,
    DISCONNECTED
}
