/*
 * Maps the notification-name strings used in JSON to enum constants and back. Jackson calls
 * fromStringValue to turn an incoming string into a constant, and toString gives the constant's
 * string again. Each constant keeps its string in the value field, which the constructor sets
 * once. A string that matches no constant is logged as a warning and becomes null, so an
 * unrecognized name yields a null field rather than a failed parse.
 */
package de.torralix.fleetbutler_sdk.models;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum EnumAppUserNotificationName {

    APP_UPDATE("app_update"),
    COMMERCIAL_BOOKINGS_BLOCKED("commercial_bookings_blocked"),
    DRIVERS_LICENSE_VERIFICATION_EXPIRES_SOON("drivers_license_verification_expires_soon"),
    DRIVERS_LICENSE_VERIFICATION_IN_PROGRESS("drivers_license_verification_in_progress"),
    DRIVERS_LICENSE_VERIFICATION_NEEDED("drivers_license_verification_needed"),
    EMAIL_MISSING("email_missing"),
    EMAIL_UNCONFIRMED("email_unconfirmed"),
    INCOMPLETE_DRIVERS_LOGS("incomplete_drivers_logs"),
    NO_CARS_IN_TEAM("no_cars_in_team"),
    NO_LICENSE_NUMBER("no_license_number"),
    OPEN_PAYMENT_CONFLICTS("open_payment_conflicts"),
    PAYINS_NOT_CONFIGURED("payins_not_configured"),
    PENDING_ENROLLMENT_REQUESTS("pending_enrollment_request"),
    PRIVATE_BOOKINGS_BLOCKED("private_bookings_blocked"),
    SEPA_BLOCKED("sepa_blocked"),
    SIGNUP_FEE_PENDING("signup_fee_pending"),
    SUBSCRIPTION_COSTS_PENDING("subscription_costs_pending"),
    BOOKING_CANCELLED("booking_cancelled"),
    BOOKING_CANCELLED_AUTOMATICALLY("booking_cancelled_automatically"),
    BOOKING_CONFLICT("booking_conflict"),
    BOOKING_CONFLICT_DRIVER_UNKNOWN("booking_conflict_driver_unknown"),
    BOOKING_CREATED("booking_created"),
    BOOKING_ENDS_SOON("booking_ends_soon"),
    BOOKING_FINISHED("booking_finished"),
    BOOKING_NOT_YET_STARTED("booking_not_yet_started"),
    BOOKING_PAID("booking_paid"),
    BOOKING_STARTED("booking_started"),
    BOOKING_UPCOMING_SEPA_CHARGE("booking_upcoming_sepa_charge"),
    BOOKING_UPDATED("booking_updated"),
    BOOKING_WITH_INSUFFICIENT_FUEL_ENDS_SOON_COMBUSTION("booking_with_insufficient_fuel_ends_soon.combustion"),
    BOOKING_WITH_INSUFFICIENT_FUEL_ENDS_SOON_ELECTRIC("booking_with_insufficient_fuel_ends_soon.electric"),
    CHARGING_PROGRESS_NOTIFICATION("charging_progress_notification"),
    CHARGING_START_NOTIFICATION("charging_start_notification"),
    LICENSE_CHECK_OVERDUE("license_check_overdue"),
    LICENSE_EXPIRATION_REMINDER("license_expiration_reminder"),
    LICENSE_EXPIRED("license_expired"),
    NOTIFY_FAILED_PAYMENT("notify_failed_payment"),
    SUCCESSFUL_LICENSE_CHECK("successful_license_check"),
    ACTION_CREATE_BOOKING("action_create_booking"),
    CUSTOM_TEAM_NOTIFICATION("custom_team_notification"),
    DECLINED_ENROLLMENT_REQUESTS("declined_enrollment_request"),
    PAYIN_SOURCE_NOT_SCA_COMPLIANT("payin_source_not_sca_compliant"),
    BOOKING_ACTION("booking_action");

    /**
     * Wire string for the constant, such as "booking_created" for BOOKING_CREATED; it is final and
     * set only by the constructor.
     */
    private final String value;

    private EnumAppUserNotificationName(String value) {
        this.value = value;
    }

    /**
     * Jackson uses this factory to build the enum from a JSON string. It compares the input
     * against each known string in turn and returns on the first exact match. Matching is
     * case-sensitive, so "APP_UPDATE" or "App_Update" does not match "app_update" and falls
     * through to the warning branch. Because every string in the chain is distinct, the order of
     * the checks does not change the result, only how many comparisons are made.
     */
    @JsonCreator
    protected static EnumAppUserNotificationName fromStringValue(String value) {
        // A null input returns null at once, with no warning logged.
        if (value == null) {
            return null;
        }

        String val = String.valueOf(value);
        if (val.equals("app_update")) {
            return APP_UPDATE;
        } else if (val.equals("commercial_bookings_blocked")) {
            return COMMERCIAL_BOOKINGS_BLOCKED;
        } else if (val.equals("drivers_license_verification_expires_soon")) {
            return DRIVERS_LICENSE_VERIFICATION_EXPIRES_SOON;
        } else if (val.equals("drivers_license_verification_in_progress")) {
            return DRIVERS_LICENSE_VERIFICATION_IN_PROGRESS;
        } else if (val.equals("drivers_license_verification_needed")) {
            return DRIVERS_LICENSE_VERIFICATION_NEEDED;
        } else if (val.equals("email_missing")) {
            return EMAIL_MISSING;
        } else if (val.equals("email_unconfirmed")) {
            return EMAIL_UNCONFIRMED;
        } else if (val.equals("incomplete_drivers_logs")) {
            return INCOMPLETE_DRIVERS_LOGS;
        } else if (val.equals("no_cars_in_team")) {
            return NO_CARS_IN_TEAM;
        } else if (val.equals("no_license_number")) {
            return NO_LICENSE_NUMBER;
        } else if (val.equals("open_payment_conflicts")) {
            return OPEN_PAYMENT_CONFLICTS;
        } else if (val.equals("payins_not_configured")) {
            return PAYINS_NOT_CONFIGURED;
        } else if (val.equals("pending_enrollment_request")) {
            return PENDING_ENROLLMENT_REQUESTS;
        } else if (val.equals("private_bookings_blocked")) {
            return PRIVATE_BOOKINGS_BLOCKED;
        } else if (val.equals("sepa_blocked")) {
            return SEPA_BLOCKED;
        } else if (val.equals("signup_fee_pending")) {
            return SIGNUP_FEE_PENDING;
        } else if (val.equals("subscription_costs_pending")) {
            return SUBSCRIPTION_COSTS_PENDING;
        } else if (val.equals("booking_cancelled")) {
            return BOOKING_CANCELLED;
        } else if (val.equals("booking_cancelled_automatically")) {
            return BOOKING_CANCELLED_AUTOMATICALLY;
        } else if (val.equals("booking_conflict")) {
            return BOOKING_CONFLICT;
        } else if (val.equals("booking_conflict_driver_unknown")) {
            return BOOKING_CONFLICT_DRIVER_UNKNOWN;
        } else if (val.equals("booking_created")) {
            return BOOKING_CREATED;
        } else if (val.equals("booking_ends_soon")) {
            return BOOKING_ENDS_SOON;
        } else if (val.equals("booking_finished")) {
            return BOOKING_FINISHED;
        } else if (val.equals("booking_not_yet_started")) {
            return BOOKING_NOT_YET_STARTED;
        } else if (val.equals("booking_paid")) {
            return BOOKING_PAID;
        } else if (val.equals("booking_started")) {
            return BOOKING_STARTED;
        } else if (val.equals("booking_upcoming_sepa_charge")) {
            return BOOKING_UPCOMING_SEPA_CHARGE;
        } else if (val.equals("booking_updated")) {
            return BOOKING_UPDATED;
        } else if (val.equals("booking_with_insufficient_fuel_ends_soon.combustion")) {
            return BOOKING_WITH_INSUFFICIENT_FUEL_ENDS_SOON_COMBUSTION;
        } else if (val.equals("booking_with_insufficient_fuel_ends_soon.electric")) {
            return BOOKING_WITH_INSUFFICIENT_FUEL_ENDS_SOON_ELECTRIC;
        } else if (val.equals("charging_progress_notification")) {
            return CHARGING_PROGRESS_NOTIFICATION;
        } else if (val.equals("charging_start_notification")) {
            return CHARGING_START_NOTIFICATION;
        } else if (val.equals("license_check_overdue")) {
            return LICENSE_CHECK_OVERDUE;
        } else if (val.equals("license_expiration_reminder")) {
            return LICENSE_EXPIRATION_REMINDER;
        } else if (val.equals("license_expired")) {
            return LICENSE_EXPIRED;
        } else if (val.equals("notify_failed_payment")) {
            return NOTIFY_FAILED_PAYMENT;
        } else if (val.equals("successful_license_check")) {
            return SUCCESSFUL_LICENSE_CHECK;
        } else if (val.equals("action_create_booking")) {
            return ACTION_CREATE_BOOKING;
        } else if (val.equals("custom_team_notification")) {
            return CUSTOM_TEAM_NOTIFICATION;
        } else if (val.equals("declined_enrollment_request")) {
            return DECLINED_ENROLLMENT_REQUESTS;
        } else if (val.equals("payin_source_not_sca_compliant")) {
            return PAYIN_SOURCE_NOT_SCA_COMPLIANT;
        } else if (val.equals("booking_action")) {
            return BOOKING_ACTION;
        } else {
            Log.w(EnumAppUserNotificationName.class.getSimpleName(), "Invalid enum value \"" + String.valueOf(value) + "\"");
            return null;
        }
    }

    /**
     * Returns the wire string, so BOOKING_PAID.toString() gives "booking_paid" rather than the
     * constant name; it falls back to "" only if value is null.
     */
    public String toString() {
        return (this.value == null) ? "" : this.value;
    }

}
