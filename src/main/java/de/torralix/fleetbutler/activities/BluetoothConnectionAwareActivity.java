/*
 * Base for activities that follow the vehicle connection. They register with the
 * VehicleConnectionHelper singleton in onCreate and again in onResume, and unregister in onStop.
 * Registering again in onResume brings the listener back after a stop and restart. The listener
 * methods are empty by default, so subclasses override only the events they need.
 */
package de.torralix.fleetbutler.activities;

import android.os.Bundle;

import de.torralix.fleetbutler.helper.VehicleConnectionHelper;
import de.torralix.fleetbutler_sdk.models.CarState;

public abstract class BluetoothConnectionAwareActivity extends BaseActivity implements VehicleConnectionHelper.VehicleConnectionListener {

  protected VehicleConnectionHelper mVehicleConnectionHelper;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The singleton can be null. Every register and unregister call is skipped in that case.
    mVehicleConnectionHelper = VehicleConnectionHelper.getInstance();
    if (mVehicleConnectionHelper != null) {
      mVehicleConnectionHelper.register(this, this, false);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (mVehicleConnectionHelper != null) {
      mVehicleConnectionHelper.register(this, this, false);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    if (mVehicleConnectionHelper != null) {
      mVehicleConnectionHelper.unregister(this, this);
    }
  }

  @Override
  public void onUpdateCarState(CarState prevCarState, CarState newCarState) {

  }

  @Override
  public void onUpdateBikeLockState(VehicleConnectionHelper.BikeLockState bikeLockState) {

  }

  @Override
  public void onUpdateBikeLockBatteryState(int batterySoc) {

  }

  @Override
  public void onCarConnectionChanged(VehicleConnectionHelper.ConnectionStatus connectionStatus) {

  }

  @Override
  public void onBleActionError(VehicleConnectionHelper.EnumBleActionError bleActionError) {

  }

  @Override
  public void onClientAuthenticationError() {

  }

}
