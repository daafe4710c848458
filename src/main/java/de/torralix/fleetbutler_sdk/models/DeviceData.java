/*
 * Jackson maps a booking's device JSON onto one nullable field per connection variant, plus
 * settings shared by all variants. The variant in use is found by which field is non-null, and
 * unknown keys are ignored.
 */
package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

/**
 * How the app reaches a booking's vehicle; exactly one connection variant is set.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceData extends BaseModel {

    @JsonProperty("demo")
    public DemoData demo;

    @JsonProperty("invers")
    public CloudBoxxData invers;

    /**
     * Shares the ILockItData type with iLockItV2, so only the JSON key it came from tells these
     * two variants apart.
     */
    @JsonProperty("movelo")
    public ILockItData movelo;

    @JsonProperty("i_lock_it_v2")
    public ILockItData iLockItV2;

    @JsonProperty("omni_bike")
    public OmniBikeData omniBike;

    @JsonProperty("axa_lock")
    public AxaLockData axaLock;

    @JsonProperty("ota_keys_csm")
    public OTAKeysCSMData otaKeysCsm;

    @JsonProperty("landerel")
    public LanderelData landerel;

    @JsonProperty("no_hardware")
    public NoHardwareData noHardware;

    @JsonProperty("replay_secret")
    public String replaySecret;

    /**
     * These boxed Integer and Boolean fields stay null when their key is missing, so an absent
     * value differs from 0 or false.
     */
    @JsonProperty("lockable_timeout")
    public Integer lockableTimeout;

    @JsonProperty("requires_client_location")
    public Boolean requiresClientLocation;

    @JsonProperty("allow_ignore_return_requirements")
    public Boolean allowIgnoreReturnRequirements;

    @JsonProperty("requires_manual_process_to_lock")
    public Boolean requiresManualProcessToLock;

    @JsonProperty("supports_intermediate_lock")
    public Boolean supportsIntermediateLock;
}
