/*
 * Wraps the vendor car library for a single reservation. initialize checks the credentials and
 * gets the library singleton; connect waits until the library service is ACTIVE and then starts a
 * reservation scan. The scanner listener matches reservationId, stores the reservation and its car
 * and moves the state to CONNECTED. unlock and lock then call login, logout or endReservation on
 * that car, and the result lambdas turn each outcome into a Status or a BleErrorReason for the
 * subclass hooks. The read requests map dashboard, GPS and vehicle-state replies into Status
 * objects for a caller-supplied listener.
 */
package de.alrilor.devices.external.landerel;

import android.content.Context;

import ch.landerel.ccorebtlib.CAppLib;
import ch.landerel.ccorebtlib.CAppLibError;
import ch.landerel.ccorebtlib.entities.Car;
import ch.landerel.ccorebtlib.entities.Dashboard;
import ch.landerel.ccorebtlib.entities.Reservation;
import ch.landerel.ccorebtlib.entities.vehicleState.ChargeCableState;
import ch.landerel.ccorebtlib.entities.vehicleState.DistanceUnit;
import ch.landerel.ccorebtlib.entities.vehicleState.FuelChargeLevel;
import ch.landerel.ccorebtlib.entities.vehicleState.GPSData;
import ch.landerel.ccorebtlib.entities.vehicleState.IgnitionState;
import ch.landerel.ccorebtlib.entities.vehicleState.Mileage;
import ch.landerel.ccorebtlib.entities.vehicleState.VehicleState;
import ch.landerel.ccorebtlib.interfaces.CarListener;
import ch.landerel.ccorebtlib.interfaces.ScannerListener;
import ch.landerel.ccorebtlib.utils.CAppLibLogLevel;

import de.alrilor.devices.common.BleErrorReason;
import de.alrilor.devices.common.ConnectionState;
import de.alrilor.devices.common.LogListener;
import de.alrilor.devices.external.landerel.states.LockedUnlocked;
import de.alrilor.devices.external.landerel.states.OffOn;
import de.alrilor.devices.external.landerel.states.Status;

import java.util.List;

/**
 * Manages the connection to the Landerel car.
 */
public abstract class Connection implements LogListener {

    /**
     * All three must be non-empty for initialize to proceed; reservationId must also parse as a
     * decimal int, because the scanner compares it with Integer.parseInt.
     */
    private final String appKey;
    private final String userId;
    private final String reservationId;

    /**
     * Null until initialize passes validation; when validation fails it stays null, so connect
     * returns early.
     */
    private CAppLib cAppLib;

    /**
     * setState only notifies on a real change, so the first initialize reports PENDING to
     * INITIALIZING.
     */
    private ConnectionState state = ConnectionState.PENDING;
    /**
     * Set together by the scanner listener, with the reservation first, so a non-null car always
     * has its reservation; disconnect clears both.
     */
    private Car currentCar = null;
    private Reservation currentReservation = null;

    public Connection(String appKey, String userId, String reservationId) {
        this.appKey = appKey;
        this.userId = userId;
        this.reservationId = reservationId;
    }

    /**
     * Initializes the Landerel library, ready to use connect()
     */
    public void initialize(Context context) {
        // Makes initialize idempotent, which lets connect, unlock and lock all call it first.
        if (cAppLib != null) {
            log("⚒️ CAppLib is already initialized for this app session.");
            return;
        }

        log("⚒️ Initializing CAppLib...");

        // Reported before validation, so after a validation failure the state stays INITIALIZING.
        setState(ConnectionState.INITIALIZING);

        if (appKey.isEmpty() || userId.isEmpty() || reservationId.isEmpty()) {
            log("❗Failed to initialize Landerel - invalid auth data");
            onAuthenticationFailed();
            cAppLib = null;
            return;
        }

        // Passes the application context to the library rather than the caller's context.
        cAppLib = CAppLib.Companion.getInstance(context.getApplicationContext());
        cAppLib.setConsoleLogLevel(CAppLibLogLevel.DEBUG);
        CAppLib.setUserId(userId, appKey, context.getApplicationContext());
    }

    /**
     * Connects to the Landerel record and refreshes the known list of reservations and cars.
     * When the correct car is found after refresh, it gets connected as current car.
     */
    public void connect(Context context) {
        log("connect()");

        initialize(context);
        if (cAppLib == null) {
            return;
        }

        log("⚒️ Current service state: " + cAppLib.getServiceState().name());

        // When the service is already ACTIVE the scan starts now; otherwise every later callback
        // that reports ACTIVE starts a scan.
        if (cAppLib.getServiceState() == CAppLib.ServiceState.ACTIVE) {
            refresh();
        } else {
            cAppLib.setServiceListener(serviceState -> {
                log("⚒️ onCAppLibServiceStateChanged(): " + serviceState.name());
                if (serviceState == CAppLib.ServiceState.ACTIVE) {
                    refresh();
                }
            });
        }
    }

    /**
     * Refreshes the possible reservations for the given booking information.
     */
    private void refresh() {
        // Moves the state back to PENDING, so a repeated refresh after a successful match reports
        // PENDING again.
        setState(ConnectionState.PENDING);
        cAppLib.registerScannerListener(scannerListener);
        cAppLib.refresh(5);
    }

    public void disconnect() {
        if (cAppLib == null) {
            return;
        }
        // The library disconnect is only called in the CONNECTED state; the fields are cleared in
        // every case, and state itself is not changed here.
        if (currentCar != null && state == ConnectionState.CONNECTED) {
            currentCar.disconnect();
        }
        currentCar = null;
        currentReservation = null;
    }

    public void unlock(Context context) {
        initialize(context);
        // Does nothing until a car has been found; currentReservation is non-null whenever
        // currentCar is, because both are set in that order.
        if (currentCar != null) {
            log("logging in (unlocking)...");
            currentCar.login(currentReservation, false, carLoginResult);
        }
    }

    public void lock(Context context, boolean endReservation) {
        initialize(context);
        if (currentCar != null) {
            // Both branches report LOCKED on success; they differ only in which library call and
            // result handler are used.
            if (endReservation) {
                log("end reservation (locking)...");
                currentCar.endReservation(currentReservation, endReservationResult);
            } else {
                log("logging out (locking)...");
                currentCar.logout(carLogoutResult);
            }
        }
    }

    private void onReservationFound(Reservation reservation) {
        log("✅ Reservation is found");
        // May be stored without a car: if the matching reservation has no car, the scan continues
        // and didEndScanning reports DISCONNECTED.
        currentReservation = reservation;
    }

    private void onCarFound(Car car) {
        log("✅ Car is found");

        currentCar = car;

        connectToCar();
    }

    private void connectToCar() {
        log("connectToCar()");

        // An existing listener on the car is kept, not replaced.
        if (currentCar.getListener() == null) {
            currentCar.setListener(carListener);
        }

        // CONNECTED is set as soon as the car object is stored; the CarListener connect and
        // disconnect callbacks only log and never change state.
        setState(ConnectionState.CONNECTED);
    }

    private void setState(ConnectionState newState) {
        // A repeated state, such as PENDING to PENDING, reaches no hook.
        if (state != newState) {
            onConnectionStateChanged(newState);
        }
        state = newState;
    }

    private final ScannerListener scannerListener = new ScannerListener() {
        @Override
        public void didStartScanning() {
            log("didStartScanning()");
        }

        @Override
        public void didUpdateReservations(List<Reservation> list) {
            log("didUpdateReservations() - reservations count:" + list.size());

            // Later reservation updates in the same scan are ignored once a car is connected.
            if (state == ConnectionState.CONNECTED && currentReservation != null && currentCar != null) {
                log("✅ Already found reservation and car -> No need to continue.");
                return;
            }

            for (Reservation reservation : list) {
                // Parsed on every iteration, so a reservationId that is not a decimal int throws
                // NumberFormatException here, e.g. "42" matches identifier 42.
                if (Integer.parseInt(reservationId) == reservation.getIdentifier()) {
                    onReservationFound(reservation);
                    Car car = reservation.getCar();
                    // The scan stops at the first matching reservation that has a car; a match
                    // without a car keeps looking through the list.
                    if (car != null) {
                        cAppLib.stopScan();
                        onCarFound(car);
                        break;
                    }
                }
            }
        }

        @Override
        public void didUpdateNearbyCars(List<Car> list) {
        }

        @Override
        public void didEndScanning() {
            log("didEndScanning()");

            // Three outcomes: no reservation reports onFailedToLoadReservation and DISCONNECTED; a
            // reservation without a car reports DISCONNECTED only; with both found the state is
            // left as set by connectToCar.
            if (currentReservation == null) {
                log("❗SDK is not ready, telling user...");
                onFailedToLoadReservation();
                setState(ConnectionState.DISCONNECTED);
            } else if (currentCar == null) {
                log("❗No in-range car on the reservation");
                setState(ConnectionState.DISCONNECTED);
            }
        }

        @Override
        public void didEndScanningWithError(CAppLibError cAppLibError) {
            log("❗didEndScanning() with error:" + cAppLibError.toString());
            setState(ConnectionState.DISCONNECTED);
        }
    };

    private final CarListener carListener = new CarListener() {
        @Override
        public void carDidLogoutAndDisconnect() {
            log("carDidLogoutAndDisconnect()");
        }

        @Override
        public void car(Car car, Dashboard dashboard) {
            log("dashboard update received.");
            // Dashboard updates pushed by the car go to onStatusUpdate, the same hook as the lock
            // results.
            onStatusUpdate(getStatusFromDashboardUpdate(dashboard));
        }

        @Override
        public void car(Car car, boolean b) {
            log("didDiscoverFuelCard: " + b);
        }

        @Override
        public void car(Car car, CAppLibError cAppLibError) {
            log("❗didReceiveError: " + cAppLibError.name());
        }

        @Override
        public void car(Car car, Car.AuthState authState) {
            log("didRecoverAuthState: " + authState.name());
        }

        @Override
        public void onCarDidDisconnectWithError(Car car, CAppLibError cAppLibError) {
            log("❗onCarDidDisconnectWithError: " + cAppLibError.name());
        }

        @Override
        public void onCarDidDisconnect(Car car) {
            log("onCarDidDisconnect()");
        }

        @Override
        public void onCarIsDisconnecting(Car car) {
            log("onCarIsDisconnecting()");
        }

        @Override
        public void onCarDidConnect(Car car) {
            log("onCarDidConnect()");
        }

        @Override
        public void onCarIsConnecting(Car car) {
            log("onCarIsConnecting()");
        }
    };

    /**
     * ALREADY_LOGGED_IN counts as success; the reported Status has only centralLock set.
     */
    private final Car.LoginResult carLoginResult = error -> {
        Status status = new Status();
        if (error == null || error == CAppLibError.ALREADY_LOGGED_IN) {
            log("Login successful");
            status.centralLock = LockedUnlocked.UNLOCKED;
            onStatusUpdate(status);
        } else {
            log("❗Failed to login - Error:" + error.name());
            onBleError(getBleErrorReason(error));
        }
    };

    /**
     * ALREADY_LOGGED_OUT counts as success, so locking an already locked car still reports LOCKED.
     */
    private final Car.LogoutResult carLogoutResult = error -> {
        Status status = new Status();
        if (error == null || error == CAppLibError.ALREADY_LOGGED_OUT) {
            log("Logout successful");
            status.centralLock = LockedUnlocked.LOCKED;
            onStatusUpdate(status);
        } else {
            log("❗Failed to logout - Error:" + error.name());
            onBleError(getBleErrorReason(error));
        }
    };

    /**
     * ALREADY_ENDED_RESERVATION counts as success; the outcome is reported as LOCKED like a
     * logout.
     */
    private final Car.EndReservationResult endReservationResult = error -> {
        Status status = new Status();
        if (error == null || error == CAppLibError.ALREADY_ENDED_RESERVATION) {
            log("Logout successful");
            status.centralLock = LockedUnlocked.LOCKED;
            onStatusUpdate(status);
        } else {
            log("❗Failed to logout - Error:" + error.name());
            onBleError(getBleErrorReason(error));
        }
    };

    /**
     * Without a car the listener fails at once, on the caller's thread; otherwise exactly one of
     * the two callbacks answers later.
     */
    public void requestDashboard(final ReadStatusListener readStatusListener) {
        if (currentCar == null) {
            log("❗requestDashboard failed: currentCar is null");
            readStatusListener.onReadStatusFailure("❗requestDashboard failed: currentCar is null");
            return;
        }

        log("Reading Dashboard...");

        currentCar.requestDashboard(new Car.DashboardResult() {
            @Override
            public void onCompletion(Dashboard dashboard) {
                readStatusListener.onReadStatusSuccess(getStatusFromDashboardUpdate(dashboard));
            }

            @Override
            public void onFailure(CAppLibError cAppLibError) {
                log("❗Reading Dashboard failed: " + cAppLibError.toString());
                readStatusListener.onReadStatusFailure("❗Reading Dashboard failed: " + cAppLibError.toString());
            }
        });
    }

    public void requestLatestGPSPosition(final ReadStatusListener readStatusListener) {
        if (currentCar == null) {
            log("❗requestLatestGPSPosition failed: currentCar is null");
            readStatusListener.onReadStatusFailure("❗requestLatestGPSPosition failed: currentCar is null");
            return;
        }

        log("Reading GPS...");

        currentCar.requestLatestGPSPosition(new Car.GPSResult() {
            @Override
            public void onFailure(CAppLibError cAppLibError) {
                log("❗Reading GPS data failed: " + cAppLibError.toString());
                readStatusListener.onReadStatusFailure("❗Reading GPS data failed: " + cAppLibError.toString());
            }

            @Override
            public void onCompletion(GPSData gpsData) {
                log("🛰️ Received GPS data:");
                log("🛰️ Timestamp: " + gpsData.getTimestamp());
                log("🛰️ Latitude: " + gpsData.getLat());
                log("🛰️ Longitude: " + gpsData.getLon());
                log("🛰️ Satellites: " + gpsData.getSat());

                Status status = new Status();
                // Coordinates are narrowed from double to float; only lat and lng are set in this
                // Status.
                status.lat = Double.valueOf(gpsData.getLat()).floatValue();
                status.lng = Double.valueOf(gpsData.getLon()).floatValue();
                readStatusListener.onReadStatusSuccess(status);
            }
        });
    }

    public void requestVehicleState(final ReadStatusListener readStatusListener) {
        if (currentCar == null) {
            log("❗requestVehicleState failed: currentCar is null");
            readStatusListener.onReadStatusFailure("❗requestVehicleState failed: currentCar is null");
            return;
        }

        log("🚗 Reading vehicle state...");

        currentCar.requestVehicleState(new Car.VehicleStateResult() {
            @Override
            public void onComplete(VehicleState vehicleState) {
                readStatusListener.onReadStatusSuccess(getStatusFromVehicleState(vehicleState));
            }

            @Override
            public void onFailure(CAppLibError cAppLibError) {
                log("❗Reading vehicle state failed: " + cAppLibError.toString());
                readStatusListener.onReadStatusFailure("❗Reading vehicle state failed: " + cAppLibError.toString());
            }
        });
    }

    /**
     * Static and synchronized on the class; it fetches the library singleton with the given
     * context and does not need an initialized connection.
     */
    synchronized public static void pushInternalLogs(Context context) {
        CAppLib cAppLib = CAppLib.Companion.getInstance(context);
        cAppLib.pushInternalLogfileToServer();
    }

    private Status getStatusFromDashboardUpdate(final Dashboard dashboard) {
        log("getStatusFromDashboardUpdate()");

        Status status = new Status();

        // Fuel/Charge
        FuelChargeLevel fuelChargeLevel = dashboard.getFuelChargeLevel();
        if (fuelChargeLevel != null) {
            // Only set when the dashboard reports a level, so absent data leaves the Status
            // default.
            status.fuelLevel = (float) fuelChargeLevel.getLevel();
        }

        // Driven Distance
        Mileage drivenDistance = dashboard.getDrivenDistance();
        if (drivenDistance != null) {
            status.drivenDistance = (float) drivenDistance.getValue();
            // Converts miles to kilometres, e.g. 10 miles becomes 16.0934.
            if (drivenDistance.getUnit() == DistanceUnit.MILES) {
                status.drivenDistance = status.drivenDistance * 1.60934f;
            }
        }

        Dashboard.States states = dashboard.getStates();

        // Ignition
        IgnitionState ignitionState = states.getIgnition();
        log("getIgnition state: " + ignitionState.name());
        // NOT_AVAILABLE maps to UNKNOWN; any other constant leaves ignition unset.
        switch (ignitionState) {
            case ON:
                status.ignition = OffOn.ON;
                break;
            case OFF:
                status.ignition = OffOn.OFF;
                break;
            case NOT_AVAILABLE:
                status.ignition = OffOn.UNKNOWN;
                break;
            default:
                break;
        }

        // Charge
        ChargeCableState chargeCableState = states.getChargeCable();
        log("getChargeCable state: " + chargeCableState.name());
        // A plugged cable that is not charging counts as OFF, the same as unplugged.
        switch (chargeCableState) {
            case PLUGGED_CHARGING:
                status.charge = OffOn.ON;
                break;
            case PLUGGED_NOT_CHARGING:
            case UNPLUGGED:
                status.charge = OffOn.OFF;
                break;
            case NOT_CONFIGURED:
                status.charge = OffOn.UNKNOWN;
                break;
            default:
                break;
        }

        /// Locked Unlocked
        Car.AuthState authState = dashboard.getAuthState();
        log("getAuthState state: " + authState.name());
        // A logged-in session means unlocked and logged out means locked; other auth states leave
        // centralLock unset.
        switch (authState) {
            case LOGGED_IN:
                status.centralLock = LockedUnlocked.UNLOCKED;
                break;
            case LOGGED_OUT:
                status.centralLock = LockedUnlocked.LOCKED;
                break;
            case UNKNOWN:
                status.centralLock = LockedUnlocked.UNKNOWN;
                break;
        }

        return status;
    }

    private Status getStatusFromVehicleState(final VehicleState vehicleState) {
        log("getStatusFromVehicleState()");

        Status status = new Status();

        // Fuel/Charge
        FuelChargeLevel fuelChargeLevel = vehicleState.getFuelCharge().getFuelChargeLevel1();
        if (fuelChargeLevel != null) {
            status.fuelLevel = (float) fuelChargeLevel.getLevel();
        }

        // Mileage/Milage
        Mileage mileage = vehicleState.getTotalMileage();
        if (mileage != null) {
            status.mileage = (float) mileage.getValue();
            if (mileage.getUnit() == DistanceUnit.MILES) {
                status.mileage = status.mileage * 1.60934f;
            }
        }

        // Ignition
        IgnitionState ignitionState = vehicleState.getIgnitionState();
        log("getIgnition state: " + ignitionState.name());
        switch (ignitionState) {
            case ON:
                status.ignition = OffOn.ON;
                break;
            case OFF:
                status.ignition = OffOn.OFF;
                break;
            case NOT_AVAILABLE:
                status.ignition = OffOn.UNKNOWN;
                break;
            default:
                break;
        }

        // Charge
        ChargeCableState chargeCableState = vehicleState.getChargeCableState();
        log("getChargeCable state: " + chargeCableState.name());
        switch (chargeCableState) {
            case PLUGGED_CHARGING:
                status.charge = OffOn.ON;
                break;
            case PLUGGED_NOT_CHARGING:
            case UNPLUGGED:
                status.charge = OffOn.OFF;
                break;
            case NOT_CONFIGURED:
                status.charge = OffOn.UNKNOWN;
                break;
            default:
                break;
        }

        GPSData gpsData = vehicleState.getLastPosition();

        // The last position is optional; without it lat and lng keep their defaults.
        if (gpsData != null) {
            log("🛰️ Timestamp: " + gpsData.getTimestamp());
            log("🛰️ Latitude: " + gpsData.getLat());
            log("🛰️ Longitude: " + gpsData.getLon());
            status.lat = Double.valueOf(gpsData.getLat()).floatValue();
            status.lng = Double.valueOf(gpsData.getLon()).floatValue();
        }
        return status;
    }

    /*
    * Map Landerel error types into our app error types
    * Other error types will be mapped to INTERNAL_ERROR
    * */
    private BleErrorReason getBleErrorReason(CAppLibError error) {
        // Login and logout refusals because the engine is on both map to IGNITION_IS_ON.
        switch (error) {
            case NO_LOGIN_ENGINE_ON:
            case NO_LOGOUT_ENGINE_ON:
                return BleErrorReason.IGNITION_IS_ON;

            case KEY_NOT_IN_CAR:
                return BleErrorReason.KEYFOB_IS_OUT;

            case FUEL_CARD_1_MISSING:
                return BleErrorReason.CARD_1_IS_OUT;

            case FUEL_CARD_2_MISSING:
                return BleErrorReason.CARD_2_IS_OUT;

            case FUEL_CARD_3_MISSING:
                return BleErrorReason.CARD_3_IS_OUT;

            case CHARGE_CABLE_UNPLUGGED:
                return BleErrorReason.CHARGE_CABLE_IS_OUT;

            case NO_LOGOUT_KEY_REMOVED_AT_LEAST_ONCE:
                return BleErrorReason.NO_LOGOUT_KEY_REMOVED_AT_LEAST_ONCE;

            default:
                return BleErrorReason.INTERNAL_ERROR;
        }
    }

    /**
     * Called by initialize when any credential is empty; does nothing unless overridden.
     */
    protected void onAuthenticationFailed() {

    }

    /**
     * Called by setState only when the state actually changes.
     */
    protected void onConnectionStateChanged(ConnectionState connectionState) {

    }

    /**
     * Receives Status objects from lock and unlock results and from pushed dashboard updates.
     */
    protected void onStatusUpdate(Status status) {

    }

    /**
     * Receives the mapped reason when login, logout or ending the reservation fails.
     */
    protected void onBleError(BleErrorReason error) {

    }

    /**
     * Called when a scan ends without a matching reservation, just before the state becomes
     * DISCONNECTED.
     */
    protected void onFailedToLoadReservation() {

    }
}
