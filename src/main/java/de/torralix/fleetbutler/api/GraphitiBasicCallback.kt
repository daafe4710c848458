/*
 * Maps a graphiti JSON error body into the SDK's ValidationError and offers it to
 * handleValidationError. It falls back to fallbackError when there is no body, when fromJSON
 * yields null, or when the mapped error is empty or not handled.
 */
package de.torralix.fleetbutler.api

import android.content.Context
import android.util.Log
import de.torralix.fleetbutler.models.GraphitiValidationError
import de.torralix.fleetbutler_sdk.Callback
import de.torralix.fleetbutler_sdk.models.ValidationError
import org.json.JSONObject

/**
 * BasicCallbacks for graphiti endpoints.
 */
open class GraphitiBasicCallback<T>(context: Context): BasicCallback<T>(context) {

    override fun failure(error: Callback.Error, json: JSONObject?) {
        if (json != null) {
            Log.e(javaClass.name, json.toString())
            val validationError = GraphitiValidationError.fromJSON(json.toString())
            if (validationError != null) {
                val mappedError = ValidationError()
                mappedError.errorMessage = validationError.errorMessage
                mappedError.reason = validationError.reason
                validationError.errors?.let { errors ->
                    errors.values?.let { mappedError.errors = ArrayList(it) }
                }
                // Only a mapped error with a reason, an errors list or a non-empty message is
                // offered; a false return falls through to fallbackError.
                if ((mappedError.reason != null || mappedError.errors != null) || !mappedError.errorMessage.isNullOrEmpty()) {
                    if (handleValidationError(mappedError)) {
                        return
                    }
                }
            }
        }
        fallbackError(error, json)
    }
}
