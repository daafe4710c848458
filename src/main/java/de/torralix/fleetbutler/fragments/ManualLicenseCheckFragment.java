/*
 * Shows the user's driver's license number for a license check and lets the user edit it. On view
 * creation the account is fetched to fill the number, the selected team's check info is shown, and
 * a warning note appears in fallback mode. Tapping the number opens a dialog prefilled with the
 * shown value; OK sends an account update and displays the number the server returns. Both network
 * calls go through updateProgressVisibility, which swaps the number for a spinner while a request
 * runs.
 */
package de.torralix.fleetbutler.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.api.BasicCallback;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.models.Team;
import de.torralix.fleetbutler_sdk.models.User;

public class ManualLicenseCheckFragment extends Fragment {

    /**
     * Argument key for the fallback flag passed to newInstance.
     */
    private static final String ARGUMENT_IS_FALLBACK = "ARGUMENT_IS_FALLBACK";

    /**
     * Stays false when the fragment has no arguments; it decides whether the fallback note is
     * shown.
     */
    private boolean mIsFallback;

    private ProgressBar mProgress;
    private TextView mDriversLicenseNumber;

    /**
     * Empty public constructor so the framework can recreate the fragment; state travels through
     * newInstance's arguments.
     */
    public ManualLicenseCheckFragment() {
    }

    public static ManualLicenseCheckFragment newInstance(boolean isFallback) {
        ManualLicenseCheckFragment fragment = new ManualLicenseCheckFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_IS_FALLBACK, isFallback);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the method returns early and mIsFallback keeps its default of false.
        if(getArguments() == null) {
            return;
        }
        mIsFallback = getArguments().getBoolean(ARGUMENT_IS_FALLBACK, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_manual_license_check, container, false);

        mDriversLicenseNumber = v.findViewById(R.id.drivers_license);
        mProgress = v.findViewById(R.id.progress);

        // Must run after mProgress and mDriversLicenseNumber are found, because it calls
        // updateProgressVisibility synchronously on both.
        loadCurrentLicenseNumber();

        // Show the selected team's information on the driver's license check
        TextView info = v.findViewById(R.id.info);
        // With no selected team this gets null, which TextView shows as empty text.
        info.setText(getLicenseValidationInfo());

        if(mIsFallback) {
            TextView fallbackNote = v.findViewById(R.id.fallback_note);
            fallbackNote.setVisibility(View.VISIBLE);
            // The warning icon is set only while a context is present; the note text is visible
            // either way.
            if(getContext() != null) {
                fallbackNote.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_warning_outline_yellow_24dp), null, null, null);
            }
        }

        v.findViewById(R.id.drivers_license_frame).setOnClickListener(view -> showEditLicenseNumberDialog());

        return v;
    }

    private void showEditLicenseNumberDialog() {
        if(getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // The dialog field is prefilled with whatever the number view currently shows, so the user
        // edits the current value.
        View view = getActivity().getLayoutInflater().inflate(R.layout.layout_dialog_single_input, null);
        final EditText newLicenseNumber = view.findViewById(R.id.input_field);
        newLicenseNumber.setText(mDriversLicenseNumber.getText().toString());
        newLicenseNumber.requestFocus();

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity(),
                R.style.WhiteLabelAlertDialog);
        builder.setTitle(R.string.account_license_number_label);
        builder.setView(view);
        // OK sends the edited text and dismisses; the shown number changes only when the server
        // answers.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            updateDriversLicenseNumber(newLicenseNumber.getText().toString());
            dialog.dismiss();
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        // SOFT_INPUT_STATE_VISIBLE opens the keyboard with the dialog; together with requestFocus
        // the user can type at once.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();
    }

    private void updateDriversLicenseNumber(String newLicenseNumber) {
        if (getActivity() == null) {
            return;
        }
        updateProgressVisibility(true);

        Api.ParamsForUpdateAccountBuilder params = new Api.ParamsForUpdateAccountBuilder();
        // An empty input is sent as null rather than as an empty string; for example, clearing the
        // field sends a null license number.
        params.setLicenseNumber(TextUtils.isEmpty(newLicenseNumber) ? null : newLicenseNumber);

        Api.getInstance().updateAccount(getActivity(), params, new BasicCallback<User>(getActivity()) {
            @Override
            public void success(User user) {
                // Shows the number from the server's response, not the typed text; an empty or
                // null value leaves the old number on screen.
                setDriversLicenseNumber(user.licenseNumber);
            }
            @Override
            public void finished() {
                // Whatever the outcome, the spinner is hidden again once the callback reports it
                // is finished.
                super.finished();
                updateProgressVisibility(false);
            }
        });
    }

    private void setDriversLicenseNumber(String licenseNumber) {
        // Null or empty values keep the current text, so a missing number never blanks the view.
        if(TextUtils.isEmpty(licenseNumber)) {
            return;
        }
        mDriversLicenseNumber.setText(licenseNumber);
    }

    private void loadCurrentLicenseNumber() {
        if(getActivity() == null) {
            return;
        }

        updateProgressVisibility(true);
        Api.getInstance().getAccount(getActivity(), new BasicCallback<User>(getActivity()) {
            @Override
            public void success(User object) {
                // The account call can return after the fragment was removed; isAdded skips
                // writing to stale views.
                if(isAdded()) {
                    setDriversLicenseNumber(object.licenseNumber);
                }
            }
            @Override
            public void finished() {
                super.finished();
                updateProgressVisibility(false);
            }
        });
    }

    /**
     * INVISIBLE, not GONE, keeps the number's layout space while the spinner shows.
     */
    private void updateProgressVisibility(boolean isLoading) {
        mProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        mDriversLicenseNumber.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Returns the selected team's license check text, or null when no team is selected.
     */
    @Nullable
    private static String getLicenseValidationInfo() {
        Team selectedTeam = Api.getInstance().getSelectedTeam();
        if(selectedTeam != null) {
            return selectedTeam.licenseCheckInfo;
        }
        return null;
    }
}
