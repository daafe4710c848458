/*
 * Turns a failed API request into a reaction the user can see, and logs it to analytics on the
 * way. failure first tries to read the error payload as a ValidationError and passes it to
 * handleValidationError, which maps a known reason to a specific notice or screen. Only when that
 * returns false does fallbackError show a generic error. The context is held weakly and fetched
 * again on each path, and reactions that need an Activity are skipped when it is gone or is not an
 * Activity. Subclasses can override the protected and public hooks to change single reactions.
 */
package de.torralix.fleetbutler.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.activities.AccountActivity;
import de.torralix.fleetbutler.activities.BaseActivity;
import de.torralix.fleetbutler.activities.RoutingActivity;
import de.torralix.fleetbutler.helper.AcknowledgementHelper;
import de.torralix.fleetbutler.helper.AnalyticsHelper;
import de.torralix.fleetbutler.helper.ErrorHelper;
import de.torralix.fleetbutler.helper.LicenseCheckHelper;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.Callback;
import de.torralix.fleetbutler_sdk.models.AttributeError;
import de.torralix.fleetbutler_sdk.models.Team;
import de.torralix.fleetbutler_sdk.models.ValidationError;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class BasicCallback<T> extends Callback<T> {

    /**
     * Weak, so a callback that outlives its screen does not keep the Activity alive; get() may
     * return null by the time the response arrives.
     */
    private final WeakReference<Context> mContext;

    public BasicCallback(Context c) {
        mContext = new WeakReference<>(c);
    }

    @Override
    public void failure(Callback.Error error, JSONObject errorPayload) {
        super.failure(error, errorPayload);
        AnalyticsHelper.error(mContext.get(), error.toString());

        if(errorPayload != null) {
            Log.e(getClass().getName(), errorPayload.toString());
            // Handle ValidationError
            ValidationError validationError = ValidationError.fromJSON(errorPayload.toString());
            // When parsing gives null, or the handler declines, control falls through to
            // fallbackError.
            if(validationError != null) {
                if(handleValidationError(validationError)) {
                    return;
                }
            }
        }

        fallbackError(error, errorPayload);
    }

    /**
     * Returns true when it has shown a reaction itself, so failure skips the generic fallback. A
     * known reason wins; otherwise a non-empty errorMessage is shown; otherwise the joined
     * attribute messages are shown; with none of these it returns false. Without a live Activity
     * nothing is shown and it returns false.
     */
    protected boolean handleValidationError(ValidationError validationError) {
        Context context = mContext.get();
        if(!(context instanceof Activity)) {
            return false;
        }

        if(validationError.reason != null) {
            AnalyticsHelper.error(context, "validation_error", validationError.reason.toString());

            // Reasons not listed here leave the switch and are treated like a missing reason, by
            // the message checks below.
            switch (validationError.reason) {
                case HAS_NOT_VALID_LICENSE:
                    showLicenseCheckNotice((Activity) context);
                    return true;
                case HAS_NOT_DRIVER_CUSTOMER_DATA:
                case HAS_NOT_COMPLETE_PROFILE:
                    showAccountCompletionNotice((Activity) context);
                    return true;
                case HAS_NOT_DRIVER_PAYMENT_DATA:
                    showPaymentCompletionNotice((Activity) context);
                    return true;
                // A suggested team is switched to; without one the overridable hook runs, which
                // does nothing by default. Either way the error counts as handled.
                case MUST_BE_DRIVER:
                    if(validationError.suggestedTeam != null) {
                        switchToSuggestedTeam(validationError.suggestedTeam);
                    } else {
                        mustBeDriverError();
                    }
                    return true;
                case CONFIRMATION_ERROR:
                    handleConfirmationError((Activity) context, validationError);
                    return true;
            }
        }

        if(validationError.errorMessage != null && !validationError.errorMessage.isEmpty()) {
            AnalyticsHelper.error(context, "validation_error", validationError.errorMessage);
            ErrorHelper.onApiError((Activity) context, validationError.errorMessage);
            return true;
        } else if(validationError.errors != null && validationError.errors.size() > 0) {
            attributeErrors((Activity) context, validationError.errors);
            return true;
        }
        return false;
    }

    /**
     * Stores the suggested team as the selected one, starts RoutingActivity and finishes the
     * current Activity so it is removed from the back stack.
     */
    protected void switchToSuggestedTeam(Team suggestedTeam) {
        Context context = mContext.get();
        if(!(context instanceof Activity)) {
            return;
        }

        Api.getInstance().setSelectedTeam(context, suggestedTeam);

        Intent intent = new Intent(context, RoutingActivity.class);
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    private void showLicenseCheckNotice(Activity activity) {
        LicenseCheckHelper.start(activity);
    }

    private void showAccountCompletionNotice(Activity activity) {
        AcknowledgementHelper.showSnackbarAction(activity,
                activity.getString(R.string.confirm_booking_complete_profile_error),
                activity.getString(R.string.common_edit),
                v -> {
                    Intent intent = new Intent(activity, AccountActivity.class);
                    // Reuses an AccountActivity already at the top of the stack instead of
                    // stacking a second one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
                });
    }

    private void showPaymentCompletionNotice(Activity activity) {
        AcknowledgementHelper.showSnackbarAction(activity,
                activity.getString(R.string.confirm_booking_complete_payment_data_error),
                activity.getString(R.string.common_edit),
                view -> {
                    AccountActivity.openPaymentConfiguration(activity);
                });
    }

    /**
     * Only Activities that implement ConfirmationErrorListener react. For any other Activity the
     * caller still reports the error as handled, so no fallback message appears.
     */
    private void handleConfirmationError(Activity activity, ValidationError validationError) {
        if(activity instanceof BaseActivity.ConfirmationErrorListener) {
            ((BaseActivity.ConfirmationErrorListener) activity).onConfirmationError(validationError);
        }
    }

    /**
     * Joins each attribute's messages, one per line, and skips attributes whose messages are null.
     * Example: [a, b] and [c] build "a\nb\nc\n", which trimming turns into "a\nb\nc".
     */
    private void attributeErrors(Activity activity, List<AttributeError> list) {
        StringBuilder builder = new StringBuilder();
        for (AttributeError attributeError : list) {
            if (attributeError.messages != null) {
                builder.append(TextUtils.join("\n", attributeError.messages));
                builder.append("\n");
            }
        }
        String errorMessages = builder.toString().trim();
        AnalyticsHelper.error(activity, "validation_error", errorMessages);
        ErrorHelper.onApiError(activity, errorMessages);
    }

    /**
     * Uses the Activity overload while the context is still an Activity; otherwise the Context
     * overload gets whatever get() returned.
     */
    protected void fallbackError(Callback.Error error, JSONObject raw) {
        Context context = mContext.get();
        if(context instanceof Activity) {
            ErrorHelper.onApiError((Activity) context, error, raw);
        } else {
            ErrorHelper.onApiError(context, error, raw);
        }
    }

    /**
     * Hook for MUST_BE_DRIVER when no team is suggested; it is empty here, so by default that case
     * shows nothing.
     */
    public void mustBeDriverError() {
        // To be overridden
    }
}
