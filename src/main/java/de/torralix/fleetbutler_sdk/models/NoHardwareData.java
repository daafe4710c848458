package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * Data of a vehicle without hardware: why the driver reports the mileage.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NoHardwareData extends BaseModel {

    @JsonProperty("driver_mileage_report_purpose")
    public EnumNoHardwareDriverMileageReportPurpose driverMileageReportPurpose;
}
