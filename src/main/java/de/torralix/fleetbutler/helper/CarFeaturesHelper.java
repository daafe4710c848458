package de.torralix.fleetbutler.helper;

import android.content.Context;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler_sdk.models.Car;

import java.util.ArrayList;

/**
 * What the booking screen lists about a vehicle besides its features from the server.
 */
public class CarFeaturesHelper {

    public static class CarSpecification {
        public String title;

        CarSpecification(String title) {
            this.title = title;
        }
    }

    /**
     * The fuel type and whether a card for refuelling or charging comes with the vehicle.
     */
    public static ArrayList<CarSpecification> getCarSpecificationsList(Context context, Car car) {
        ArrayList<CarSpecification> specifications = new ArrayList<>();
        if (car == null) {
            return specifications;
        }
        if (car.fuelType != null) {
            specifications.add(new CarSpecification(PrintHelper.fuelType(context, car.fuelType)));
        }
        if (Boolean.TRUE.equals(car.hasFuelChargeCard)) {
            specifications.add(new CarSpecification(context.getString(R.string.car_specification_card_included)));
        }
        return specifications;
    }

    /**
     * The booking screen has three highlight slots.
     */
    public static int getNumberOfVisibleCarFeatureHighlights(Context context) {
        return 3;
    }
}
