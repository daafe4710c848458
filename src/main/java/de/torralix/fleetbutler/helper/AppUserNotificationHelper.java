package de.torralix.fleetbutler.helper;

import android.content.Context;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler_sdk.models.AppUserNotification;
import de.torralix.fleetbutler_sdk.models.AppUserNotificationResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds the notifications the app raises itself (e.g. "set up your PIN") in front of the ones the
 * server sends.
 */
public class AppUserNotificationHelper {

    public enum EnumLocalAppUserNotificationType {
        CREATE_PIN
    }

    /**
     * A notification made on the device; its action is chosen by localType, not by name.
     */
    public static class LocalAppUserNotification extends AppUserNotification {
        public EnumLocalAppUserNotificationType localType;
    }

    public interface OnEnrichRemoteNotificationsListener {
        void onEnrichingIsDone(List<AppUserNotification> mergedNotifications);

        void onNoNotificationsInHand();
    }

    /**
     * The PIN card shows while the team asks for a PIN and none is set on this device. A null
     * response counts as no remote notifications.
     */
    public static void addLocalNotificationsIfNeeded(Context context, AppUserNotificationResponse response,
                                                     OnEnrichRemoteNotificationsListener listener) {
        List<AppUserNotification> merged = new ArrayList<>();
        if (UserPinHelper.isPinCreationNeeded(context)) {
            LocalAppUserNotification createPin = new LocalAppUserNotification();
            createPin.localType = EnumLocalAppUserNotificationType.CREATE_PIN;
            createPin.title = context.getString(R.string.intro_screen_pin_title_label);
            createPin.message = context.getString(R.string.intro_screen_pin_info_text);
            merged.add(createPin);
        }
        if (response != null && response.notifications != null) {
            merged.addAll(response.notifications);
        }

        if (merged.isEmpty()) {
            listener.onNoNotificationsInHand();
        } else {
            listener.onEnrichingIsDone(merged);
        }
    }
}
