package de.torralix.fleetbutler_sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.torralix.fleetbutler_sdk.special_models.BaseModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The error body of a refused call: a reason the app reacts to, a message to show, or per
 * attribute messages. On the wire the attribute errors are an object keyed by attribute name;
 * here they are a list whose entries carry that name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ValidationError extends BaseModel {

    @JsonProperty("reason")
    public EnumValidationErrorReason reason;

    @JsonProperty("error_message")
    public String errorMessage;

    @JsonIgnore
    public List<AttributeError> errors;

    @JsonProperty("suggested_team")
    public Team suggestedTeam;

    @JsonProperty("resolve_href")
    public String resolveHref;

    @JsonProperty("errors")
    private void setErrorsByAttribute(Map<String, AttributeError> errorsByAttribute) {
        if (errorsByAttribute == null) {
            errors = null;
            return;
        }
        errors = new ArrayList<>();
        for (Map.Entry<String, AttributeError> entry : errorsByAttribute.entrySet()) {
            if (entry.getValue() != null) {
                entry.getValue().name = entry.getKey();
                errors.add(entry.getValue());
            }
        }
    }

    @JsonProperty("errors")
    private Map<String, AttributeError> getErrorsByAttribute() {
        if (errors == null) {
            return null;
        }
        Map<String, AttributeError> errorsByAttribute = new LinkedHashMap<>();
        for (AttributeError error : errors) {
            errorsByAttribute.put(error.name, error);
        }
        return errorsByAttribute;
    }

    /**
     * Returns null for null input, for a body that doesn't parse, and for a body that carries
     * none of reason, message and attribute errors (then it is no validation error).
     */
    public static ValidationError fromJSON(String data) {
        if (data == null) {
            return null;
        }

        try {
            ValidationError error = getObjectMapper().readValue(data, ValidationError.class);
            if (error.reason == null && error.errorMessage == null && error.errors == null) {
                return null;
            }
            return error;
        } catch (IOException e) {
            return null;
        }
    }
}
