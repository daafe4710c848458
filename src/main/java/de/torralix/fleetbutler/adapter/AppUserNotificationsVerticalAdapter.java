/*
 * Lists the user's notifications vertically through the paged base adapter. Each load requests all
 * notifications, merges in local ones through AppUserNotificationHelper, and passes the merged
 * list to onSuccess without pagination. If the request fails, the local notifications are still
 * shown. Binding sets title, message, an action label and an icon from the entry's type and name.
 * Items disabled in bind are remote entries with no known name and no URL.
 */
package de.torralix.fleetbutler.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.api.BasicCallback;
import de.torralix.fleetbutler.helper.AppUserNotificationHelper;
import de.torralix.fleetbutler.helper.PrintHelper;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.Callback;
import de.torralix.fleetbutler_sdk.models.AppUserNotification;
import de.torralix.fleetbutler_sdk.models.AppUserNotificationResponse;
import de.torralix.fleetbutler_sdk.models.EnumAppUserNotificationName;

import java.util.List;

import org.json.JSONObject;

/**
 * Adapter for showing app user notifications in a list.
 */
public class AppUserNotificationsVerticalAdapter extends PaginatedAdapter<AppUserNotification, AppUserNotificationsVerticalAdapter.ViewHolder> {
    /**
     * Optional hook run after the base adapter's empty-state handling.
     */
    private OnAfterEmptyStateListener mOnAfterEmptyStateListener;

    public void setOnAfterEmptyStateListener(OnAfterEmptyStateListener onAfterEmptyStateListener) {
        mOnAfterEmptyStateListener = onAfterEmptyStateListener;
    }


    @Override
    protected void loadPage(Context context, int page) {
        Api.getInstance().getAppUserNotifications(context, new BasicCallback<AppUserNotificationResponse>(context) {
            @Override
            public void success(AppUserNotificationResponse response) {
                // The BasicCallback handling runs first. Only then are the local notifications
                // merged in and shown.
                super.success(response);
                enrichWithLocalNotifications(context, response);
            }

            @Override
            public void failure(Callback.Error error, JSONObject errorResponse) {
                // onFailure runs before the local entries are merged. Those entries then arrive
                // through onSuccess using an empty response.
                super.failure(error, errorResponse);
                onFailure(context, error, errorResponse);
                // If GET /appUserNotifications returns with an error, show the local app notifications only.
                enrichWithLocalNotifications(context, new AppUserNotificationResponse());
            }
        });
    }

    /**
     * The helper reports back either a merged list or that there is nothing to show. Both results
     * go to onSuccess with no pagination, and the second passes null entries.
     */
    private void enrichWithLocalNotifications(Context context, AppUserNotificationResponse response) {
        AppUserNotificationHelper.addLocalNotificationsIfNeeded(context, response, new AppUserNotificationHelper.OnEnrichRemoteNotificationsListener() {
            @Override
            public void onEnrichingIsDone(List<AppUserNotification> mergedNotifications) {
                AppUserNotificationsVerticalAdapter.this.onSuccess(mergedNotifications, null);
            }

            @Override
            public void onNoNotificationsInHand() {
                AppUserNotificationsVerticalAdapter.this.onSuccess(null, null);
            }
        });
    }

    @Override
    protected ViewHolder onCreateEntryViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_entry_vertical_app_user_notification, parent, false);

        return new ViewHolder(view);
    }


    @Override
    protected ViewHolder onCreateLoadingViewHolder(ViewGroup parent) {
        // Loading rows reuse ViewHolder. Its null checks on icon and action prevent a crash if the
        // loading layout lacks those views.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_entry_loading, parent, false);

        return new ViewHolder(view);
    }


    @Override
    protected void onBindEntryViewHolder(@NonNull ViewHolder holder, int position) {
        final AppUserNotification entry = mEntries.get(position);
        final Context context = holder.message.getContext();

        holder.title.setText(entry.title);
        holder.message.setText(entry.message);

        // needs to be re-setup in every bind since it is recycled
        holder.action.setVisibility(View.VISIBLE);
        holder.icon.setVisibility(View.VISIBLE);
        holder.parentView.setClickable(true);
        holder.parentView.setEnabled(true);

        // Only CREATE_PIN sets its own button text. Icon, text and visibility keep the layout values
        // reset here and above.
        if (entry instanceof AppUserNotificationHelper.LocalAppUserNotification) {
            // Local entries get back the layout's icon and button text, which a previous remote
            // entry may have replaced.
            holder.icon.setImageDrawable(holder.defaultIcon);
            holder.action.setText(holder.defaultAction);
            // Local notifications are told apart by localType, not by name.
            if (((AppUserNotificationHelper.LocalAppUserNotification) entry).localType == AppUserNotificationHelper.EnumLocalAppUserNotificationType.CREATE_PIN) {
                holder.action.setText(context.getString(R.string.dashboard_notification_setup_pin_button));
            }
        } else {
            // Remote entries choose a label and an icon by name. A non-mailto URL gets the generic
            // label with a warning icon, where the card adapter hides the icon instead.
            if (entry.name == EnumAppUserNotificationName.DRIVERS_LICENSE_VERIFICATION_EXPIRES_SOON ||
                    entry.name == EnumAppUserNotificationName.DRIVERS_LICENSE_VERIFICATION_NEEDED) {
                holder.action.setText(context.getString(R.string.dashboard_driving_license_check_button));
                PrintHelper.localPicture(context, R.drawable.ic_drivers_license_24dp, holder.icon);
            } else if (entry.name == EnumAppUserNotificationName.NO_LICENSE_NUMBER) {
                holder.action.setText(context.getString(R.string.dashboard_user_notification_enter_button));
                PrintHelper.localPicture(context, R.drawable.ic_drivers_license_24dp, holder.icon);
            } else if (entry.name == EnumAppUserNotificationName.EMAIL_UNCONFIRMED) {
                holder.action.setText(context.getString(R.string.dashboard_confirm_email_button));
                PrintHelper.localPicture(context, R.drawable.ic_email_24dp, holder.icon);
            } else if (entry.name == EnumAppUserNotificationName.INCOMPLETE_DRIVERS_LOGS) {
                holder.action.setText(context.getString(R.string.dashboard_user_notification_drivers_log_button));
                PrintHelper.localPicture(context, R.drawable.ic_drivers_logs, holder.icon);
            } else if (!TextUtils.isEmpty(entry.url)) {
                if (entry.url.startsWith("mailto")) {
                    holder.action.setText(context.getString(R.string.dashboard_user_notification_send_support_email_button));
                    PrintHelper.localPicture(context, R.drawable.ic_email_24dp, holder.icon);
                } else {
                    holder.action.setText(context.getString(R.string.dashboard_user_notification_generic_button));
                    PrintHelper.localPicture(context, R.drawable.ic_warning_24dp, holder.icon);
                }
            } else {
                // A remote entry with an unknown name and no URL gets no button or icon and cannot
                // be tapped.
                holder.action.setVisibility(View.GONE);
                holder.parentView.setClickable(false);
                holder.parentView.setEnabled(false);
                holder.icon.setVisibility(View.GONE);
            }
        }

        // Calls the base adapter's item listener with the clicked view and the bound entry.
        holder.parentView.setOnClickListener(view -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(view, entry);
            }
        });
    }


    @Override
    protected void onAfterEmptyState(View vEmptyState) {
        // The base empty-state handling runs first, then the optional listener is told.
        super.onAfterEmptyState(vEmptyState);
        if (mOnAfterEmptyStateListener != null) {
            mOnAfterEmptyStateListener.onAfterEmptyState();
        }
    }


    /**
     * Holds the notification row's views and the default icon and action text read from the
     * inflated layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        final View parentView;
        final TextView title;
        final TextView message;
        final TextView action;
        final ImageView icon;
        final Drawable defaultIcon;
        final CharSequence defaultAction;


        ViewHolder(View view) {
            super(view);
            parentView = view.findViewById(R.id.app_user_notification_layout);
            title = view.findViewById(R.id.title);
            icon = view.findViewById(R.id.icon);
            message = view.findViewById(R.id.message);
            action = view.findViewById(R.id.action);
            // Read once here, before any bind changes the views, so that local entries can reset
            // to them.
            defaultIcon = icon != null ? icon.getDrawable() : null;
            defaultAction = action != null ? action.getText() : null;
        }
    }


    /**
     * Told each time the adapter has handled its empty state.
     */
    public interface OnAfterEmptyStateListener {
        void onAfterEmptyState();
    }
}
