package de.torralix.fleetbutler.activities;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import de.torralix.fleetbutler.R;
import de.torralix.fleetbutler.adapter.ActiveBookingsAdapter;
import de.torralix.fleetbutler.api.BasicCallback;
import de.torralix.fleetbutler.helper.AcknowledgementHelper;
import de.torralix.fleetbutler.helper.AppLinksHelper;
import de.torralix.fleetbutler.helper.AppUserNotificationHelper;
import de.torralix.fleetbutler.helper.AppUserNotificationsActionsHelper;
import de.torralix.fleetbutler.helper.BookingActionHelper;
import de.torralix.fleetbutler.helper.BookingHelper;
import de.torralix.fleetbutler.helper.ErrorHelper;
import de.torralix.fleetbutler.helper.LicenseCheckHelper;
import de.torralix.fleetbutler.helper.PrintHelper;
import de.torralix.fleetbutler.helper.TeamHelper;
import de.torralix.fleetbutler.helper.WebRoutesHelper;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.Callback;
import de.torralix.fleetbutler_sdk.models.AppUserNotification;
import de.torralix.fleetbutler_sdk.models.AppUserNotificationResponse;
import de.torralix.fleetbutler_sdk.models.Booking;
import de.torralix.fleetbutler_sdk.models.Car;
import de.torralix.fleetbutler_sdk.models.EnumAppUserNotificationName;
import de.torralix.fleetbutler_sdk.models.Team;

/**
 * Base of the map dashboards (free-floating and station-based). It adds to the drawer dashboard
 * what both maps share: the active bookings strip, the QR code scanner button, app links, tapped
 * push notifications and the app user notification cards. It is written in Java because the two
 * subclasses override onReceivedAppUserNotifications and getToolbar with different nullability.
 */
public abstract class DriverDashboardActivity extends DashboardActivity {

    /**
     * The keys of a tapped push: its data arrive as string extras named like the JSON fields of
     * an AppUserNotification.
     */
    private static final String[] PUSH_NOTIFICATION_KEYS = {"name", "title", "message", "url", "team_id", "car_id"};

    private ActiveBookingsAdapter mActiveBookingsAdapter;
    private View mQrCodeButton;

    /**
     * NavigationFragment opens the live map through this launcher. A booking made there comes
     * back with LiveMapActivity.RESULT_CREATE_BOOKING and is opened at once.
     */
    public final ActivityResultLauncher<Intent> mLiveMapActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != LiveMapActivity.RESULT_CREATE_BOOKING || result.getData() == null) {
                    return;
                }
                Booking booking = result.getData().getParcelableExtra("RESULT_BOOKING");
                if (booking != null) {
                    openBooking(booking);
                }
            });

    /**
     * A scanned code is handled like an app link opened from outside the app.
     */
    private final ActivityResultLauncher<Intent> mQrCodeScannerActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                    return;
                }
                String qrCodeData = result.getData().getStringExtra(ImageCaptureActivity.ARGUMENT_SCANNED_QR_CODE);
                if (qrCodeData != null) {
                    handleAppLinks(Uri.parse(qrCodeData));
                }
            });

    /**
     * A booking created from an app link for a car of no map (station-based dashboard) is opened
     * once it has been confirmed.
     */
    private final ActivityResultLauncher<Intent> mCreateBookingActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != RESULT_OK || result.getData() == null) {
                    return;
                }
                Booking booking = result.getData().getParcelableExtra("RESULT_BOOKING");
                if (booking != null) {
                    openBooking(booking);
                }
            });

    /**
     * Progress of link handling is shown by the subclass; messages of booking actions appear here.
     */
    private final BookingActionHelper.BookingActionListener mBookingActionListener = new BookingActionHelper.BookingActionListener() {
        @Override
        public void onBookingActionHandlingStarted() {
            onAppLinksHandlingStarted();
        }

        @Override
        public void onBookingActionHandlingFinished(@Nullable String message) {
            onAppLinksHandlingFinished();
            if (message != null) {
                AcknowledgementHelper.showSuccessDialog(DriverDashboardActivity.this, message, null);
            }
        }

        @Override
        public void onBookingActionHandlingFailed(@Nullable String message) {
            onAppLinksHandlingFinished();
            if (message != null) {
                ErrorHelper.showError(DriverDashboardActivity.this, message);
            }
        }

        @Override
        public void onReceivedCreateBookingNotification(AppUserNotification appUserNotification, @Nullable Uri staticLinkData) {
            // The link is read; opening its car shows its own progress (the free-floating map its sheet's).
            onAppLinksHandlingFinished();
            handleCreateBookingNotification(appUserNotification, staticLinkData);
        }
    };

    /**
     * Called when a team was chosen while an app link was being handled. With a link the
     * subclasses restart through RoutingActivity, which hands the link back to handleAppLinks.
     */
    protected abstract void onTeamSelectedForStaticLink(Team team, @Nullable Uri staticLinkData);

    protected abstract void onAppLinksHandlingStarted();

    protected abstract void onAppLinksHandlingFinished();

    protected abstract void onReceivedAppUserNotifications(List<AppUserNotification> appUserNotifications);

    protected abstract void onReceivedEmptyAppUserNotifications();

    protected abstract void onNotAuthenticatedErrorShown();

    protected abstract void setRefreshing(boolean isRefreshing);

    /**
     * Fills the horizontal strip of active bookings; it stays hidden while there are none.
     */
    protected void setupBookingsLayout() {
        RecyclerView bookingsRecyclerView = findViewById(R.id.list_bookings);
        // The map dashboard shows no section title; the adapter only ever hides the one it gets.
        mActiveBookingsAdapter = new ActiveBookingsAdapter(90 * PrintHelper.getDisplayWidth(this, false) / 100,
                new TextView(this), true);
        mActiveBookingsAdapter.setOnItemClickListener((view, booking) -> openBooking(booking));
        mActiveBookingsAdapter.setOnBookingActionButtonClickListener(new ActiveBookingsAdapter.OnBookingActionButtonClickListener() {
            @Override
            public void onStartBookingClicked(Booking booking) {
                openBooking(booking);
            }

            @Override
            public void onShowBookingClicked(Booking booking) {
                openBooking(booking);
            }
        });
        mActiveBookingsAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                bookingsRecyclerView.setVisibility(mActiveBookingsAdapter.getEntries().isEmpty() ? View.GONE : View.VISIBLE);
            }
        });
        bookingsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mActiveBookingsAdapter.applyScrollListener(bookingsRecyclerView, new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        bookingsRecyclerView.setAdapter(mActiveBookingsAdapter);
        new PagerSnapHelper().attachToRecyclerView(bookingsRecyclerView);
        bookingsRecyclerView.setVisibility(View.GONE);
    }

    /**
     * Reloads the active bookings strip (first page, offline copies first). Without the strip,
     * as on the free-floating dashboard, nothing happens.
     */
    protected void updateCurrentBooking(boolean firstLoad) {
        if (mActiveBookingsAdapter != null) {
            mActiveBookingsAdapter.reload(this, firstLoad);
        }
    }

    protected void setupQrCodeLayout() {
        mQrCodeButton = findViewById(R.id.qr_code_frame);
        mQrCodeButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, ImageCaptureActivity.class);
            intent.putExtra("ARGUMENT_CAMERA_PERMISSION_TEXT", getString(R.string.camera_permission_qr_code_scanner_info_text));
            intent.putExtra(ImageCaptureActivity.ARGUMENT_FEATURE_QR_CODE_SCAN, true);
            mQrCodeScannerActivityResultLauncher.launch(intent);
        });
    }

    protected void changeQrCodeButtonVisibility(boolean isVisible) {
        if (mQrCodeButton != null) {
            mQrCodeButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * QR code links run the booking action or booking creation stored on the server; deep links
     * carry a booking creation in their query. A magic link signs in, which the user already is.
     */
    @Override
    protected void handleAppLinks(Uri url) {
        AppLinksHelper.EnumAppLinksType type = AppLinksHelper.getAppLinksType(url);
        if (type == AppLinksHelper.EnumAppLinksType.QR_CODE) {
            BookingActionHelper.handleQrCodeActions(this, url, mBookingActionListener);
        } else if (type == AppLinksHelper.EnumAppLinksType.DEEP_LINK) {
            AppUserNotification notification = AppLinksHelper.getAppUserNotificationFromAppLink(url);
            if (notification != null) {
                handleCreateBookingNotification(notification, url);
            }
        }
    }

    /**
     * A car of the selected team is opened right away. For another team the team is switched
     * first; with a link the subclass then restarts with it, without one the car is opened here.
     */
    private void handleCreateBookingNotification(AppUserNotification notification, @Nullable Uri staticLinkData) {
        Team selectedTeam = Api.getInstance().getSelectedTeam();
        if (notification.teamId == null || (selectedTeam != null && notification.teamId.equals(selectedTeam.id))) {
            openCreateBooking(notification.carId, selectedTeam);
            return;
        }
        onAppLinksHandlingStarted();
        TeamHelper.changeSelectedTeam(this, notification.teamId, new TeamHelper.TeamChangeListener() {
            @Override
            public void teamChanged(Team team) {
                onAppLinksHandlingFinished();
                onTeamSelectedForStaticLink(team, staticLinkData);
                if (staticLinkData == null) {
                    openCreateBooking(notification.carId, team);
                }
            }

            @Override
            public void teamChangeFailed() {
                onAppLinksHandlingFinished();
            }
        });
    }

    /**
     * Loads the car and opens the booking creation for it. The free-floating dashboard selects
     * the car on its map instead.
     */
    protected void openCreateBooking(@Nullable Integer carId, @Nullable Team team) {
        if (carId == null) {
            onAppLinksHandlingFinished();
            return;
        }
        onAppLinksHandlingStarted();
        boolean isPrivate = TeamHelper.isDefaultModePrivate();
        Api.getInstance().getCar(this, carId, new Api.ParamsForGetCarBuilder().setIsPrivate(isPrivate), new BasicCallback<Car>(this) {
            @Override
            public void success(Car car) {
                super.success(car);
                Intent intent = new Intent(DriverDashboardActivity.this, CreateBookingActivity.class);
                intent.putExtra("ARGUMENT_CAR", car);
                intent.putExtra("ARGUMENT_IS_PRIVATE", isPrivate);
                mCreateBookingActivityResultLauncher.launch(intent);
                overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
            }

            @Override
            public void finished() {
                super.finished();
                onAppLinksHandlingFinished();
            }
        });
    }

    protected void openBooking(Booking booking) {
        Intent intent = new Intent(this, BookingActivity.class);
        intent.putExtra(BookingActivity.ARGUMENT_BOOKING, booking);
        intent.putExtra("ARGUMENT_ALLOW_BOOKING_AGAIN", BookingHelper.isFinished(booking.state));
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
    }

    /**
     * A push tapped while the app was in the background starts the dashboard with its data as
     * extras. A push that names a notification is handled like a tapped notification card; its
     * extras are then removed so that a recreated activity does not handle it again.
     */
    @Override
    protected void handleBackgroundNotification() {
        Intent intent = getIntent();
        if (intent == null || intent.getStringExtra("name") == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            for (String key : PUSH_NOTIFICATION_KEYS) {
                json.putOpt(key, intent.getStringExtra(key));
            }
        } catch (JSONException e) {
            return;
        }
        for (String key : PUSH_NOTIFICATION_KEYS) {
            intent.removeExtra(key);
        }
        AppUserNotification notification = AppUserNotification.fromJSON(json.toString());
        if (notification != null && notification.name != null) {
            handleAppUserNotificationClicked(notification);
        }
    }

    /**
     * A push that carries only a URL (no notification name) asks the app to open that page.
     * Runs after handleBackgroundNotification, which consumes the URL of a named push.
     */
    protected void checkCustomUrlFromServer() {
        Intent intent = getIntent();
        String url = intent != null ? intent.getStringExtra("url") : null;
        if (TextUtils.isEmpty(url)) {
            return;
        }
        intent.removeExtra("url");
        openNotificationUrl(url);
    }

    /**
     * Loads the app user notifications of the selected team and shows them with the local ones.
     * Without a connection only the local notifications are shown.
     */
    protected void checkAppUserNotifications() {
        Api.getInstance().getAppUserNotifications(this, new BasicCallback<AppUserNotificationResponse>(this) {
            @Override
            public void success(AppUserNotificationResponse response) {
                super.success(response);
                enrichWithLocalNotifications(response);
            }

            @Override
            public void failure(Callback.Error error, JSONObject errorResponse) {
                super.failure(error, errorResponse);
                if (error == Callback.Error.NOT_AUTHENTICATED) {
                    onNotAuthenticatedErrorShown();
                } else {
                    enrichWithLocalNotifications(null);
                }
            }
        });
    }

    /**
     * Adds the local notifications (e.g. "create a PIN") to the server's ones and hands the result
     * to the subclass.
     */
    public void enrichWithLocalNotifications(@Nullable AppUserNotificationResponse response) {
        AppUserNotificationHelper.addLocalNotificationsIfNeeded(this, response,
                new AppUserNotificationHelper.OnEnrichRemoteNotificationsListener() {
                    @Override
                    public void onEnrichingIsDone(List<AppUserNotification> mergedNotifications) {
                        if (!isFinishing()) {
                            onReceivedAppUserNotifications(mergedNotifications);
                        }
                    }

                    @Override
                    public void onNoNotificationsInHand() {
                        if (!isFinishing()) {
                            onReceivedEmptyAppUserNotifications();
                        }
                    }
                });
    }

    /**
     * The actions match the buttons the notification cards show for each kind; other notifications
     * open their URL, if they have one.
     */
    protected void handleAppUserNotificationClicked(AppUserNotification notification) {
        if (notification instanceof AppUserNotificationHelper.LocalAppUserNotification) {
            if (((AppUserNotificationHelper.LocalAppUserNotification) notification).localType == AppUserNotificationHelper.EnumLocalAppUserNotificationType.CREATE_PIN) {
                startActivity(new Intent(this, UserPinActivity.class));
                overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
            }
        } else if (notification.name == EnumAppUserNotificationName.ACTION_CREATE_BOOKING) {
            handleCreateBookingNotification(notification, null);
        } else if (notification.name == EnumAppUserNotificationName.BOOKING_ACTION && notification.bookingAction != null) {
            BookingActionHelper.handleBookingAction(this, String.valueOf(notification.bookingAction.id), mBookingActionListener);
        } else if (notification.name == EnumAppUserNotificationName.DRIVERS_LICENSE_VERIFICATION_EXPIRES_SOON
                || notification.name == EnumAppUserNotificationName.DRIVERS_LICENSE_VERIFICATION_NEEDED) {
            LicenseCheckHelper.start(this);
        } else if (notification.name == EnumAppUserNotificationName.NO_LICENSE_NUMBER) {
            startActivity(new Intent(this, AccountActivity.class).putExtra(AccountActivity.ARGUMENT_SHOULD_OPEN_LICENSE_NUMBER_ENTRY, true));
            overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
        } else if (notification.name == EnumAppUserNotificationName.INCOMPLETE_DRIVERS_LOGS) {
            startActivity(new Intent(this, MyBookingsActivity.class).putExtra(MyBookingsActivity.ARGUMENT_SHOW_OPEN_DRIVERS_LOGS, true));
            overridePendingTransition(R.anim.slide_from_right, R.anim.hold);
        } else if (notification.name == EnumAppUserNotificationName.EMAIL_UNCONFIRMED) {
            AppUserNotificationsActionsHelper.showEmailConfirmationDialog(Api.getInstance().getCurrentUser(), this);
        } else if (!TextUtils.isEmpty(notification.url)) {
            openNotificationUrl(notification.url);
        }
    }

    private void openNotificationUrl(String url) {
        if (url.startsWith("mailto")) {
            WebRoutesHelper.openUrl(this, url);
        } else {
            WebRoutesHelper.openUrlInChromeTab(this, url, false, false);
        }
    }

    /**
     * The cached location is taken over now that it may be read.
     */
    @Override
    protected void onLocationPermissionGranted() {
        readOneTimeCurrentLocation(null);
    }

    /**
     * Without the permission the maps stay at their default bounds; the subclasses handle that.
     */
    @Override
    protected void onLocationPermissionDenied() {
    }
}
