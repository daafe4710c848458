package de.torralix.fleetbutler_sdk;

import org.json.JSONObject;

import de.torralix.fleetbutler_sdk.models.ErrorMessage;

/**
 * Receives the result of one Api call on the main thread: success or failure, then always
 * finished. Nothing here is abstract, so a subclass overrides only what it needs.
 */
public class Callback<T> {

    /**
     * Why a call failed: from the HTTP status of the answer, or from a call that got no answer.
     */
    public enum Error {
        NO_CONNECTION,
        CLIENT_ERROR,
        NOT_ALLOWED,
        NOT_AUTHENTICATED,
        NOT_FOUND,
        CANCELED,
        SERVER_ERROR,
        SERVER_MUTEX_LOCK,
        SERVER_EXTERNAL_TIMEOUT,
        SECURITY_ISSUE
    }

    /**
     * Gets the parsed answer; null for a Callback<Void>.
     */
    public void success(T result) {
    }

    /**
     * Gets the mapped error and the error body, or null when the body was empty or no JSON
     * object.
     */
    public void failure(Error error, JSONObject json) {
    }

    /**
     * Runs after success and after failure.
     */
    public void finished() {
    }

    /**
     * A callback in the onSuccess/onError form; a failure arrives as an ErrorMessage.
     */
    public static class GeneralCallback<T> extends Callback<T> {

        public void onSuccess(T data) {
        }

        public void onError(ErrorMessage message) {
        }

        @Override
        public void success(T result) {
            onSuccess(result);
        }

        @Override
        public void failure(Error error, JSONObject json) {
            ErrorMessage message = new ErrorMessage();
            message.error = error;
            if (json != null && !json.isNull("error_message")) {
                message.errorMessage = json.optString("error_message");
            }
            onError(message);
        }
    }
}
