package de.torralix.fleetbutler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;

import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import ch.landerel.ccorebtlib.networking.NetworkHandler;
import de.torralix.fleetbutler.helper.ApiHelper;
import de.torralix.fleetbutler.helper.VehicleConnectionHelper;
import de.torralix.fleetbutler_sdk.Api;
import de.torralix.fleetbutler_sdk.Callback;
import de.torralix.fleetbutler_sdk.models.SignInResponse;
import devices.AndroidKeyStore;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * Drives the app the way Android would under Robolectric: the backend stand-in on a free port, the
 * app's backend setting pointed at it, activities started from the intents the app sends.
 */
public final class AppDriver {

    static {
        // The phone's key store (stand-in, stubs/devices): the JVM host has none. Put in anew by
        // each Robolectric sandbox, so its keys meet the sandbox's Android classes.
        Security.removeProvider(AndroidKeyStore.NAME);
        Security.addProvider(new AndroidKeyStore());
    }

    private AppDriver() {
    }

    /**
     * Starts the backend stand-in and writes its address into the setting the app reads at start
     * (ApiHelper.loadCustomBackend), then lets the app read it again: Robolectric created the
     * application before the test could write the setting. The car library's cloud setting
     * ("CAppLib" preferences) points at the same stand-in, which answers its requests too.
     */
    public static BackendServer startBackend() throws Exception {
        startWorkManager();
        // Booking ids start anew with each backend: the vehicle helper an earlier test's booking left in its static goes.
        VehicleConnectionHelper.getInstance(RuntimeEnvironment.getApplication(), null);
        BackendServer backend = new BackendServer();
        backend.start();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ApiHelper.PREF_CUSTOM_BACKEND, backend.getBaseUrl()).commit();
        ApiHelper.loadCustomBackend(app);
        app.getSharedPreferences("CAppLib", Context.MODE_PRIVATE).edit().putString(NetworkHandler.SERVER_URL, backend.getBaseUrl()).commit();
        return backend;
    }

    /**
     * Lets queued background work run as on a device: WorkManager for this test's application (the
     * one of an earlier test stays in WorkManager's statics), in the app's process (Robolectric's
     * process name is not the manifest's), on its own worker threads, with its delays kept
     * on the device's clock (the one the main looper's time runs on), and the network reported as
     * connected and validated (Robolectric's has no capabilities).
     */
    private static void startWorkManager() throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            java.lang.reflect.Field instance = WorkManagerImpl.class.getDeclaredField(name);
            instance.setAccessible(true);
            instance.set(null, null);
        }
        WorkManager.initialize(app, new Configuration.Builder().setClock(ShadowSystem::currentTimeMillis).setDefaultProcessName(Application.getProcessName()).build());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), new NetworkCapabilities.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).build());
    }

    /** The location permission a user granted before, so the first start skips the intro. */
    public static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Signs in through the API client, as a user who signed in on an earlier start; fails when no answer comes in 4 s. */
    public static void signIn(String email, String password) {
        boolean[] done = {false};
        Api.getInstance().signIn(RuntimeEnvironment.getApplication(), new Api.ParamsForSignInBuilder().setEmail(email).setPassword(password),
                new Callback<SignInResponse>() {
                    @Override
                    public void finished() {
                        done[0] = true;
                    }
                });
        for (int i = 0; i < 200 && !done[0]; i++) {
            idle();
        }
        if (!done[0]) {
            throw new AssertionError("the sign-in did not answer");
        }
    }

    public static <A extends Activity> A launch(Class<A> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Runs the main looper and gives the backend calls on their threads time to answer. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs the main looper, its clock at the pace of real time, until the app's backend calls have all answered and
     * their answers have run: a screen that still waits then has its answer in its own test, not in the next test's
     * set-up, where laying it out fails. For a test's end, before the backend stops.
     */
    public static void awaitAnswers() throws ReflectiveOperationException {
        java.lang.reflect.Field client = Api.class.getDeclaredField("mClient");
        client.setAccessible(true);
        Dispatcher calls = ((OkHttpClient) client.get(Api.getInstance())).dispatcher();
        long last = System.currentTimeMillis();
        for (int i = 0; i < 250 && (calls.runningCallsCount() + calls.queuedCallsCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()); i++) {
            idle();
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    /** The next activity the app starts, waiting up to 4 s for backend answers; null if none. */
    public static Intent nextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 200; i++) {
            idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
        }
        return null;
    }

    public static String nextStartedClass() {
        Intent next = nextStarted();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    /**
     * Follows the app from the given screen through every activity it starts in turn (up to ten)
     * and returns the one it stays on.
     */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity screen) throws ClassNotFoundException {
        for (int i = 0; i < 10; i++) {
            Intent next = nextStarted();
            if (next == null || next.getComponent() == null) break;
            screen = launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
        }
        for (int i = 0; i < 50; i++) {
            idle();
        }
        return screen;
    }

    /** The texts a user sees: on the screen, and in a dialog shown over it. */
    public static List<String> visibleTexts(Activity screen) {
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
