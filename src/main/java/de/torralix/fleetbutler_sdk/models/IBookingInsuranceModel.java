package de.torralix.fleetbutler_sdk.models;

import android.os.Parcelable;

/**
 * An insurance as the booking screens list it; passed between screens in intents.
 */
public interface IBookingInsuranceModel extends Parcelable {
}
