/*
 * Turns SDK errors into feedback for the user: short failure notices, dialogs for account,
 * car-connection, support and login problems, and inline errors on form fields. The onApiError
 * overloads all end in AcknowledgementHelper. With an Activity they show a failure
 * acknowledgement; with a bare Context they post a toast to the main thread. Callback.Error values
 * are first mapped to text by errorToString. The validation helpers parse a client-error response
 * into a ValidationError and look for specific attribute reasons, so callers can test for a lock
 * or proximity failure before falling back to a generic message. Each dialog method also records
 * an analytics "local_error" event.
 */
package de.torralix.fleetbutler.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.activities.AccountActivity;
import de.torralix.fleetbutler.activities.GenericInfoModalActivity;
import de.torralix.fleetbutler_sdk.Callback;
import de.torralix.fleetbutler_sdk.models.AttributeError;
import de.torralix.fleetbutler_sdk.models.ValidationError;

import java.util.Objects;

import org.json.JSONObject;

public class ErrorHelper
{
    /**
     * Shared duration handed to AcknowledgementHelper for every failure notice and toast shown
     * here.
     */
    private static final int ERROR_MESSAGE_DURATION = 6000;

    //region Toasts
    public static void onApiError(final Activity activity, final String message, boolean logLocalError)
    {
        // Only on request is the raw message also reported to analytics. In both cases it is then
        // shown through the two-argument overload.
        if(logLocalError)
        {
            AnalyticsHelper.error(activity, "local_error", message);
        }
        onApiError(activity, message);
    }

    public static void onApiError(final Activity activity, final String message)
    {
        // FAILURE selects the error styling of the acknowledgement. The same call is made by
        // showError.
        AcknowledgementHelper.showAcknowledgement(activity, message, ERROR_MESSAGE_DURATION, AcknowledgementHelper.EnumAlertContext.FAILURE);
    }

    public static void onApiError(final Activity activity, Callback.Error error, JSONObject response)
    {
        // The error and its response are turned into text by errorToString before being shown as
        // an acknowledgement.
        onApiError(activity, errorToString(activity, error, response));
    }

    public static void onApiError(final Context context, final String message)
    {
        // A null context is ignored without notice. Posting to the main looper lets callers use
        // this from any thread, because the toast itself is then shown on the UI thread.
        if(context == null) return;
        new Handler(Looper.getMainLooper()).post(
                () -> AcknowledgementHelper.showToast(context, message, ERROR_MESSAGE_DURATION)
        );
    }

    public static void onApiError(final Context context, Callback.Error error, JSONObject response)
    {
        // Same mapping as the Activity overload, but it ends in the posted toast instead of an
        // acknowledgement.
        onApiError(context, errorToString(context, error, response));
    }

    public static void showError(final Activity activity, final String message)
    {
        AcknowledgementHelper.showAcknowledgement(activity, message, ERROR_MESSAGE_DURATION, AcknowledgementHelper.EnumAlertContext.FAILURE);
    }
    //endregion

    public static String emptyStateError(Context context, Callback.Error error)
    {
        // Only NO_CONNECTION gets its own text. A null error and every other error fall back to
        // the generic empty-state text.
        if(error == null)
        {
            return context.getString(R.string.common_error_empty_state_text);
        }
        else if(error == Callback.Error.NO_CONNECTION)
        {
            return context.getString(R.string.common_error_no_connection_error);
        }
        else return context.getString(R.string.common_error_empty_state_text);
    }

    //region Modals
    public static void showAccountCompletionError(final Activity activity)
    {
        // No dialog is built for an activity that is already finishing.
        if (activity.isFinishing()) return;

        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity, R.style.WhiteLabelAlertDialog);

        dialogBuilder.setMessage(activity.getString(R.string.confirm_booking_complete_profile_error));

        dialogBuilder.setPositiveButton(activity.getString(R.string.confirm_booking_complete_profile_button),
                (dialog, which) ->
                {
                    Intent intent = new Intent(activity, AccountActivity.class);
                    // SINGLE_TOP prevents a second AccountActivity from being stacked when one is
                    // already on top.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    activity.startActivity(intent);
                    // The slide transition has to follow startActivity so that it applies to this
                    // launch.
                    activity.overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
                });

        dialogBuilder.setNegativeButton(activity.getString(R.string.common_cancel),
                (dialog, which) -> dialog.dismiss());

        dialogBuilder.show();
        // The event is logged once the dialog is shown, whichever button the user later picks.
        AnalyticsHelper.error(activity, "local_error", "error_complete_profile");
    }

    public static void showNoConnectionPossibleError(final Activity activity, boolean offerCallToHelpCenter)
    {
        if (activity == null || activity.isFinishing()) return;

        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity, R.style.WhiteLabelAlertDialog);

        String message = activity.getString(R.string.common_error_no_connection_to_car_possible_info);

        // The help-center button is added only on request and takes the negative slot, so Retry
        // stays the positive action.
        if(offerCallToHelpCenter)
        {
            dialogBuilder.setNegativeButton(activity.getString(R.string.common_call),
                    (dialog, which) ->
                            StaticRedirectsHelper.openHelpCenter(activity));
        }

        dialogBuilder.setMessage(message);

        // Retry only dismisses the dialog. Any new attempt is left to the caller.
        dialogBuilder.setPositiveButton(activity.getString(R.string.common_retry),
                (dialog, which) -> dialog.dismiss());

        dialogBuilder.show();
        AnalyticsHelper.error(activity, "local_error", "error_no_connection_to_car_possible");
    }

    public static AlertDialog showCallCustomerSupportError(final Activity activity)
    {
        // Returns null when nothing can be shown; otherwise returns the shown dialog, which the
        // caller can keep in order to dismiss it.
        if (activity == null || activity.isFinishing()) return null;

        AnalyticsHelper.error(activity, "local_error", "error_call_support");

        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity, R.style.WhiteLabelAlertDialog);

        dialogBuilder.setMessage(activity.getString(R.string.common_error_message));

        dialogBuilder.setPositiveButton(activity.getString(R.string.common_call),
                (dialog, which) -> StaticRedirectsHelper.openHelpCenter(activity));

        dialogBuilder.setNegativeButton(activity.getString(R.string.common_cancel),
                (dialog, which) -> dialog.dismiss());

        return dialogBuilder.show();
    }

    public static void showNotAuthenticatedError(final Activity activity, DialogInterface.OnClickListener onClickListener)
    {
        if (activity == null || activity.isFinishing()) return;

        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity, R.style.WhiteLabelAlertDialog);
        dialogBuilder.setMessage(activity.getString(R.string.common_error_not_authenticated));
        // The only button is logout, and the caller's listener decides what it does. The dialog
        // has no cancel option.
        dialogBuilder.setPositiveButton(activity.getString(R.string.common_logout), onClickListener);
        dialogBuilder.show();
        AnalyticsHelper.error(activity, "local_error", "error_not_authenticated");
    }
    //endregion

    //region Utilities
    private static String errorToString(Context context, Callback.Error error, JSONObject response)
    {
        // With a context, the listed errors map to localized text. Any other value, or a null
        // context, falls through to a technical string built from the enum name. For example,
        // CLIENT_ERROR with response {"a":1} becomes "CLIENT_ERROR: {"a":1}".
        if(context != null)
        {
            switch (error)
            {
                case NO_CONNECTION:
                    return context.getString(R.string.common_error_no_connection_error);
                case SERVER_MUTEX_LOCK:
                case SERVER_ERROR:
                case SERVER_EXTERNAL_TIMEOUT:
                    return context.getString(R.string.common_error_server_error);
                case SECURITY_ISSUE:
                    return context.getString(R.string.common_error_security_issue);
            }
        }
        if(response != null)
        {
            return String.format("%s: %s", error.name(), response.toString());
        }
        return error.name();
    }

    public static void clearError(View inputForm)
    {
        // Passing null makes applyError disable the error state and remove its text.
        applyError(inputForm, null);
    }

    /**
     * Marks the corresponding TextInputLayout as wrong with a given error
     * Looks for a TextInputLayout in the parent and then the grandparent view.
     * If none is found, only prints a warning in Log.
     * @param inputForm View for which a TextInputLayout is searched
     * @param error Error to display
     */
    public static void applyError(View inputForm, String error)
    {
        if(inputForm == null) return;
        // Starts at the direct parent with one further level allowed, so at most the parent and
        // the grandparent are checked.
        applyError(inputForm.getParent(), error, true);
    }

    private static void applyError(ViewParent parent, String error, boolean allowDescending)
    {
        if(parent == null) return;
        // setErrorEnabled follows whether an error is given, so a null error clears the layout's
        // error area.
        if(parent instanceof TextInputLayout)
        {
            ((TextInputLayout)parent).setErrorEnabled(error != null);
            ((TextInputLayout)parent).setError(error);
        }
        else
        {
            // One more level up is tried, which covers a field nested one container deep inside
            // the TextInputLayout. Past that, only a warning is logged.
            if(allowDescending)
            {
                applyError(parent.getParent(), error, false);
            }
            else Log.w("Form-Error", "Can't display error for class "+parent.getClass().getName());
        }
    }

    public static boolean lockProcessFailedBecauseOfClientError(Callback.Error error, JSONObject response)
    {
        // Only a CLIENT_ERROR that has a body is inspected; the body is reparsed from its string
        // form. The method returns true as soon as an attribute named "base" lists
        // "cannot_be_locked", e.g. errors [{name:"base", reasons:["cannot_be_locked"]}]. A null
        // parse result or an empty error list yields false.
        if(error == Callback.Error.CLIENT_ERROR && response != null)
        {
            final ValidationError validationError = ValidationError.fromJSON(response.toString());
            if(validationError != null && validationError.errors != null && validationError.errors.size() > 0)
            {
                for(AttributeError attributeError : validationError.errors)
                {
                    if(Objects.equals(attributeError.name, "base"))
                    {
                        if(attributeError.reasons != null && attributeError.reasons.contains("cannot_be_locked"))
                        {
                            return true;
                        }
                    }

                }
            }
        }
        return false;
    }

    public static boolean handleProximityError(Activity activity, Callback.Error error, JSONObject response)
    {
        // True means the info screen was opened and the error is handled. False leaves the error
        // to the caller's generic handling.
        if(failedBecauseOfProximity(error, response))
        {
            showProximityInfo(activity);
            return true;
        }
        else return false;
    }

    public static void showProximityInfo(Activity activity)
    {
        if(activity == null) return;

        // Title, description and button label travel as strings under fixed keys. The icon travels
        // as a drawable resource id.
        Intent intent = new Intent(activity, GenericInfoModalActivity.class);
        intent.putExtra("ARGUMENT_TITLE", activity.getString(R.string.intro_screen_too_far_away_to_access_vehicle_title_label));
        intent.putExtra("ARGUMENT_ICON_DRAWABLE_ID", R.drawable.img_location_3d_image);
        intent.putExtra("ARGUMENT_DESCRIPTION", activity.getString(R.string.intro_screen_too_far_away_to_access_vehicle_text));
        intent.putExtra("ARGUMENT_BUTTON_TITLE", activity.getString(R.string.common_ok));

        activity.startActivity(intent);
        // Slide-from-bottom transition for the modal, set after startActivity so it applies to
        // this launch.
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    private static boolean failedBecauseOfProximity(Callback.Error error, JSONObject response)
    {
        // Same parsing as lockProcessFailedBecauseOfClientError, but it matches an attribute named
        // "user" with the reason "not_in_vehicle_proximity".
        if(error == Callback.Error.CLIENT_ERROR && response != null)
        {
            final ValidationError validationError = ValidationError.fromJSON(response.toString());
            if(validationError != null && validationError.errors != null && validationError.errors.size() > 0)
            {
                for(AttributeError attributeError : validationError.errors)
                {
                    if(Objects.equals(attributeError.name, "user"))
                    {
                        if(attributeError.reasons != null && attributeError.reasons.contains("not_in_vehicle_proximity"))
                        {
                            return true;
                        }
                    }

                }
            }
        }
        return false;
    }

    public static boolean handleValidationErrorWithResolveUrl(Activity activity, JSONObject response)
    {
        ValidationError validationError = null;
        if(response != null) validationError = ValidationError.fromJSON(response.toString());
        // Any parsed validation error that carries resolveHref opens it in a Chrome tab, whatever
        // error type caused it. A null response, a failed parse or a missing link returns false
        // and opens nothing.
        if(validationError != null && validationError.resolveHref != null)
        {
            WebRoutesHelper.openUrlInChromeTab(activity, validationError.resolveHref, true, false);
            return true;
        }
        else return false;
    }
    //endregion
}
