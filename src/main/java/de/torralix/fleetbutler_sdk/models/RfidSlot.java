/*
 * Wraps the slot kind; the EnumRfidSlotKind factory maps unknown strings to null with a logged
 * warning, so kind may be null.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * An on-board RFID card slot.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RfidSlot extends BaseModel {

    @JsonProperty("kind")
    public EnumRfidSlotKind kind;
}
