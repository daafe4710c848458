package de.torralix.fleetbutler.helper;

import android.content.Context;

import de.torralix.fleetbutler_sdk.models.Car;
import de.torralix.fleetbutler_sdk.models.CarState;
import de.torralix.fleetbutler_sdk.models.DemoData;
import de.torralix.fleetbutler_sdk.models.EnumLockState;
import de.torralix.fleetbutler_sdk.models.EnumReplayReason;
import de.torralix.fleetbutler_sdk.models.Location;

/**
 * A demo booking has no hardware: the vehicle is played here. It is reachable at once, and open
 * and close answer with the unlocked or locked state like a real box would. The demo page of the
 * booking (demo url and PIN) is shown by the booking screen.
 */
public class DemoCarConnectionHelper extends VehicleConnectionHelper {

    private final DemoData mDemoData;

    DemoCarConnectionHelper(Context context, DemoData demoData) {
        super(context);
        mDemoData = demoData;
    }

    @Override
    synchronized void connect() {
        super.connect();
        setConnected(ConnectionStatus.CONNECTED);
    }

    @Override
    synchronized void disconnect() {
        super.disconnect();
        setConnected(ConnectionStatus.DISCONNECTED);
    }

    @Override
    public synchronized void openCar(Context context) {
        super.openCar(context);
        log("Demo vehicle " + (mDemoData != null ? mDemoData.demoUrl : "") + " unlocked");
        updateCarState(getLockCarState(EnumLockState.UNLOCKED), true);
    }

    @Override
    public synchronized void closeCar(Context context, boolean skipMovementCheck) {
        super.closeCar(context, skipMovementCheck);
        log("Demo vehicle " + (mDemoData != null ? mDemoData.demoUrl : "") + " locked");
        updateCarState(getLockCarState(EnumLockState.LOCKED), true);
    }

    private static CarState getLockCarState(EnumLockState lockState) {
        CarState carState = new CarState();
        carState.centralLock = lockState;
        carState.immobilizer = lockState;
        return carState;
    }

    /**
     * The server keeps the state of a demo vehicle itself, so there is nothing to replay.
     */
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
