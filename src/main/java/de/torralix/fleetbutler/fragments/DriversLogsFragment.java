/*
 * Lists the driver's log entries of one booking in a paged list with pull-to-refresh, and lets the
 * user mark an entry as personal, drive home or official from a context menu. Tapping a row opens
 * the context menu for that row's view. onCreateContextMenu reads the entry from the view's tag
 * into mContextMenuDriversLog, and onContextItemSelected turns the chosen item into a kind and
 * calls updateDriversLog. An official entry needs a purpose, so the first call opens a dialog
 * whose OK button calls updateDriversLog again with the text. The entry is changed locally and the
 * list redrawn before the request is sent.
 */
package de.torralix.fleetbutler.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.adapter.DriversLogsAdapter;
import de.torralix.fleetbutler.api.BasicCallback;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.models.Booking;
import de.torralix.fleetbutler_sdk.models.DriversLog;
import de.torralix.fleetbutler_sdk.models.EnumDriversLogKind;

public class DriversLogsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private static final String ARGUMENT_BOOKING = "ARGUMENT_BOOKING";

    private DriversLogsAdapter mDriversLogsAdapter;
    private Booking mBooking;
    /**
     * Entry whose context menu is open. It is set in onCreateContextMenu, cleared once a choice is
     * applied, and null when the row's tag held no DriversLog.
     */
    private DriversLog mContextMenuDriversLog;

    public DriversLogsFragment() {
        // Required empty public constructor
    }

    public static DriversLogsFragment newInstance(Booking booking) {
        DriversLogsFragment fragment = new DriversLogsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGUMENT_BOOKING, booking);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mBooking = getArguments().getParcelable(ARGUMENT_BOOKING);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_drivers_logs, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        mDriversLogsAdapter = new DriversLogsAdapter(mBooking);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mDriversLogsAdapter);

        // A tap opens the host's context menu for the tapped row view; this fragment builds that
        // menu through the listener registered below.
        mDriversLogsAdapter.setOnItemClickListener((itemView, log) -> {
            // Use itemView to share it with the context menu dialog
            if (getActivity() == null) {
                return;
            }
            getActivity().openContextMenu(itemView);
        });
        mDriversLogsAdapter.applyScrollListener(recyclerView, new LinearLayoutManager(getContext()));
        mDriversLogsAdapter.setOnCreateContextMenuListener(this);

        TextView emptyView = view.findViewById(R.id.empty);
        emptyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        mDriversLogsAdapter.applyEmptyState(recyclerView, emptyView);

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The spinner started by a pull stops once the adapter reports a loaded page.
        mDriversLogsAdapter.setOnPageLoadedListener((items, rowCount) -> swipeRefreshLayout.setRefreshing(false));

        return view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View itemView, ContextMenu.ContextMenuInfo menuInfo) {
        if (getActivity() == null) {
            return;
        }
        // Reset first so that a row whose tag holds no DriversLog cannot reuse the entry from an
        // earlier menu.
        mContextMenuDriversLog = null;
        Object temp = itemView.getTag(R.id.drivers_log_kind);
        if (temp instanceof DriversLog) {
            mContextMenuDriversLog = (DriversLog) temp;
        }

        menu.setHeaderTitle(getString(R.string.drivers_logs_choose_type_title));
        getActivity().getMenuInflater().inflate(R.menu.drivers_log, menu);
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // No entry was captured, so the choice is consumed without changing anything.
        if (mContextMenuDriversLog == null) {
            return true;
        }

        // Get appropriate drivers log kind by context menu selection
        EnumDriversLogKind driversLogKind = null;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_set_kind_personal:
                driversLogKind = EnumDriversLogKind.PERSONAL;
                break;
            case R.id.action_set_kind_drive_home:
                driversLogKind = EnumDriversLogKind.DRIVE_HOME;
                break;
            case R.id.action_set_kind_official:
                driversLogKind = EnumDriversLogKind.OFFICIAL;
                break;
        }
        // If there was no hit in switch, do whatever standard has to do
        if (driversLogKind == null) {
            return super.onContextItemSelected(item);
        }

        // Send update request
        updateDriversLog(mContextMenuDriversLog, driversLogKind, null);

        // Clear this reference (should not be used later on)
        mContextMenuDriversLog = null;

        return true;
    }

    /**
     * With kind OFFICIAL and a null purpose this only opens the purpose dialog; its OK button
     * calls back with non-empty text, which then passes that check. Every other kind sends a null
     * purpose, so any purpose stored on the entry is cleared locally and sent as null.
     */
    private void updateDriversLog(DriversLog driversLog, EnumDriversLogKind kind, String purpose) {
        // Id is mandatory
        if (driversLog.id == null || getContext() == null) {
            return;
        }

        if (kind == EnumDriversLogKind.OFFICIAL && purpose == null) {
            openEnterPurposeDialog(driversLog.purpose, driversLog);
            return;
        }

        // Optimistic UI
        driversLog.incomplete = false;
        // Changing the entry in place and then notifying the adapter shows the new kind before the
        // server answers.
        driversLog.purpose = purpose;
        driversLog.kind = kind;
        mDriversLogsAdapter.notifyDataSetChanged();

        Api.ParamsForUpdateDriversLogBuilder parameters = new Api.ParamsForUpdateDriversLogBuilder();
        parameters.setKind(kind);
        parameters.setPurpose(purpose);
        // The anonymous callback overrides nothing, so a failed update gets only BasicCallback's
        // analytics and error display.
        Api.getInstance().updateDriversLog(getContext(), driversLog.id, parameters, new BasicCallback<DriversLog>(getContext()) {

        });
    }

    /**
     * The field starts out with the entry's current purpose so it can be edited rather than typed
     * again.
     */
    private void openEnterPurposeDialog(String currentPurpose, DriversLog affectedLog) {
        if (getContext() == null) {
            return;
        }

        EditText editText = new EditText(getContext());
        if (currentPurpose != null) {
            editText.append(currentPurpose);
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext(), R.style.WhiteLabelAlertDialog);
        AlertDialog dialog = builder
                .setTitle(R.string.drivers_logs_purpose_label)
                .setMessage(R.string.drivers_logs_purpose_info_text)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, null)
                .create();

        // The OK button gets a null listener in the builder and is wired up again once the dialog
        // shows. A builder listener would close the dialog even on empty input; this way an empty
        // purpose keeps the dialog open and shows an error.
        dialog.setOnShowListener(getOnShowListenerPurposeDialog(editText, affectedLog));
        dialog.show();
    }

    private DialogInterface.OnShowListener getOnShowListenerPurposeDialog(EditText editText, DriversLog affectedLog) {
        // getButton returns the button only after the dialog is shown, which is why the wiring
        // happens on show.
        return (DialogInterface dialogInterface) -> ((AlertDialog) dialogInterface)
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(getOnClickListenerPurposeDialogPositiveButton(dialogInterface, editText, affectedLog));
    }

    private View.OnClickListener getOnClickListenerPurposeDialogPositiveButton(DialogInterface dialogInterface, EditText editText, DriversLog affectedLog) {
        return view -> {
            // Only an empty string is rejected; a purpose made only of spaces is accepted.
            if (editText.getText().toString().isEmpty()) {
                editText.setError(getString(R.string.drivers_logs_purpose_required_error));
            } else {
                // The purpose is non-null here, so updateDriversLog skips the dialog and sends the
                // request.
                updateDriversLog(affectedLog, EnumDriversLogKind.OFFICIAL, editText.getText().toString());
                dialogInterface.dismiss();
            }
        };
    }

    @Override
    public void onRefresh() {
        if (getContext() == null) {
            return;
        }
        // Leaves the reload to the adapter; the page-loaded listener set in onCreateView stops the
        // spinner afterwards.
        mDriversLogsAdapter.reload(getContext(), false);
    }
}
