package de.alrilor.devices.external.landerel;

import de.alrilor.devices.external.landerel.states.Status;

/**
 * Answer of a one-time status read (vehicle state, dashboard or GPS position).
 */
public interface ReadStatusListener {
    void onReadStatusSuccess(Status status);

    void onReadStatusFailure(String error);
}
