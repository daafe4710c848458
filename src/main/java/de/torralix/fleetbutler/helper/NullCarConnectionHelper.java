package de.torralix.fleetbutler.helper;

import android.content.Context;

import de.torralix.fleetbutler_sdk.models.Car;
import de.torralix.fleetbutler_sdk.models.EnumReplayReason;
import de.torralix.fleetbutler_sdk.models.Location;

/**
 * Stands for "no vehicle to talk to": a booking without device data, or none at all. It never
 * connects, so nothing is read and nothing is replayed.
 */
public class NullCarConnectionHelper extends VehicleConnectionHelper {

    NullCarConnectionHelper(Context context) {
        super(context);
    }

    @Override
    protected void replayState(Integer bookingId, Car car, EnumReplayReason reason, String replaySecret, Location location) {
    }

    @Override
    public void startReplayState(Integer bookingId, Car car, String replaySecret, Location location) {
    }

    @Override
    public void endReplayState(Integer bookingId, Car car, String replaySecret, Location location) {
    }

    @Override
    public void genericReplayState(Integer bookingId, Car car, String replaySecret, Location location) {
    }
}
