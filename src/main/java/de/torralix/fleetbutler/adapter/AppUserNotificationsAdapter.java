/*
 * Shows notifications from a list supplied by the caller as fixed-width cards, with no paging.
 * Each bind sets the title, message and icon. The icon depends on whether the entry is a local
 * notification, on its name, and on whether its URL is a mailto link. Remote entries with no known
 * name and no URL are disabled and get no icon. Clicks pass the bound entry to an optional
 * listener.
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
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.helper.AppUserNotificationHelper;
import de.torralix.fleetbutler.helper.PrintHelper;
import de.torralix.fleetbutler_sdk.models.AppUserNotification;
import de.torralix.fleetbutler_sdk.models.EnumAppUserNotificationName;

import java.util.List;

public class AppUserNotificationsAdapter extends RecyclerView.Adapter<AppUserNotificationsAdapter.ViewHolder> {
    /**
     * The caller's list is kept as given, not copied. getItemCount reads its size directly, so the
     * caller must notify the adapter after changing it.
     */
    private final List<AppUserNotification> mEntries;
    /**
     * Width in pixels written into each card's layout params once per holder.
     */
    private final int mItemWidth;
    private AppUserNotificationsAdapter.OnItemClickListener mOnItemClickListener;


    public AppUserNotificationsAdapter(List<AppUserNotification> entries, int itemWidth) {
        mEntries = entries;
        mItemWidth = itemWidth;
    }


    public void setOnItemClickListener(AppUserNotificationsAdapter.OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }


    @NonNull
    @Override
    public AppUserNotificationsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_entry_app_user_notification, parent, false);

        return new AppUserNotificationsAdapter.ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull AppUserNotificationsAdapter.ViewHolder holder, int position) {
        final AppUserNotification entry = mEntries.get(position);
        final Context context = holder.message.getContext();

        // Holders are recycled, so the width is set only on a holder's first bind and recorded in
        // isSizeSet.
        if (!holder.isSizeSet) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) holder.parentView.getLayoutParams();
            params.width = mItemWidth;
            holder.parentView.setLayoutParams(params);
            holder.isSizeSet = true;
        }

        // Hide the title if it is empty, i.e. only the message is shown.
        if (!TextUtils.isEmpty(entry.title)) {
            holder.title.setVisibility(View.VISIBLE);
            holder.title.setText(entry.title);
        } else {
            // Hide. Otherwise we need to reset the visibility when recycling
            holder.title.setVisibility(View.GONE);
        }

        holder.message.setText(entry.message);

        // needs to be reset, too, since it is recycled
        holder.icon.setVisibility(View.VISIBLE);
        holder.parentView.setClickable(true);
        holder.parentView.setEnabled(true);

        // Remote entries get an icon based on their name. For example, EMAIL_UNCONFIRMED or a
        // mailto URL shows the email icon, and any other URL hides the icon but leaves the card
        // clickable.
        if (!(entry instanceof AppUserNotificationHelper.LocalAppUserNotification)) {
            if (entry.name == EnumAppUserNotificationName.DRIVERS_LICENSE_VERIFICATION_EXPIRES_SOON || entry.name == EnumAppUserNotificationName.DRIVERS_LICENSE_VERIFICATION_NEEDED) {
                PrintHelper.localPicture(context, R.drawable.ic_drivers_license_24dp, holder.icon);
            } else if (entry.name == EnumAppUserNotificationName.NO_LICENSE_NUMBER) {
                PrintHelper.localPicture(context, R.drawable.ic_drivers_license_24dp, holder.icon);
            } else if (entry.name == EnumAppUserNotificationName.EMAIL_UNCONFIRMED) {
                PrintHelper.localPicture(context, R.drawable.ic_email_24dp, holder.icon);
            } else if (entry.name == EnumAppUserNotificationName.INCOMPLETE_DRIVERS_LOGS) {
                PrintHelper.localPicture(context, R.drawable.ic_drivers_logs, holder.icon);
            } else if (!TextUtils.isEmpty(entry.url)) {
                if (entry.url.startsWith("mailto")) {
                    PrintHelper.localPicture(context, R.drawable.ic_email_24dp, holder.icon);
                } else {
                    holder.icon.setVisibility(View.GONE);
                }
            } else {
                // A remote entry with an unknown name and no URL has nothing to open, so the card
                // is disabled and shows no icon.
                holder.parentView.setClickable(false);
                holder.parentView.setEnabled(false);
                holder.icon.setVisibility(View.GONE);
            }
        } else {
            // Local notifications get back the icon from the layout, which a previous remote entry
            // in this recycled holder may have replaced.
            holder.icon.setImageDrawable(holder.defaultIcon);
        }

        // Passes the bound entry, not its position, to the listener if one is set.
        holder.parentView.setOnClickListener(view -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClicked(entry);
            }
        });
    }


    @Override
    public int getItemCount() {
        return mEntries.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        final public CardView parentView;
        public final TextView title;
        public final TextView message;
        final ImageView icon;
        /**
         * Captured from the freshly inflated layout, before any bind replaces it, so local entries
         * can restore it.
         */
        final Drawable defaultIcon;
        boolean isSizeSet;


        ViewHolder(View view) {
            super(view);
            parentView = view.findViewById(R.id.app_user_notification_layout);
            title = view.findViewById(R.id.title);
            message = view.findViewById(R.id.message);
            icon = view.findViewById(R.id.icon);
            defaultIcon = icon.getDrawable();
        }
    }


    /**
     * Receives the notification object behind a tapped card.
     */
    public interface OnItemClickListener {
        /**
         * Is called when any entry in the list has been clicked.
         *
         * @param notification The instance of {@link AppUserNotification} for this entry.
         */
        void onItemClicked(AppUserNotification notification);
    }
}
