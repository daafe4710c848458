package de.torralix.fleetbutler.models

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import de.torralix.fleetbutler_sdk.models.AttributeError
import de.torralix.fleetbutler_sdk.models.EnumValidationErrorReason
import de.torralix.fleetbutler_sdk.special_models.BaseModel
import java.io.IOException

/**
 * Error body of a Graphiti call, keyed by attribute ("base", "user", ...), so a caller can look
 * at one attribute's reasons.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class GraphitiValidationError {

    @JsonProperty("error_message")
    var errorMessage: String? = null

    @JsonProperty("reason")
    var reason: EnumValidationErrorReason? = null

    @JsonProperty("errors")
    var errors: Map<String, AttributeError>? = null

    companion object {
        /**
         * Null for a body that doesn't parse or carries none of message, reason and errors.
         */
        @JvmStatic
        fun fromJSON(data: String?): GraphitiValidationError? {
            if (data == null) return null
            return try {
                val error = BaseModel.getObjectMapper().readValue(data, GraphitiValidationError::class.java)
                if (error.errorMessage == null && error.reason == null && error.errors == null) null else error
            } catch (e: IOException) {
                null
            }
        }
    }
}
