package de.torralix.fleetbutler;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;
import de.torralix.fleetbutler.activities.IntroActivity;
import de.torralix.fleetbutler.activities.RoutingActivity;

/**
 * The start command (run only when named: mvn -B -o -q test -Dtest=StartApp): starts the backend
 * stand-in, points the app at it, launches RoutingActivity the way the launcher does and prints the
 * screen the app reaches with its visible texts; each screen's screenshot goes to
 * target/start-screen-N.png. A first start shows the intro, which it passes with Next.
 * With -Dstart.email=... -Dstart.password=... it then signs in on the screens reached and prints
 * the screen after the sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static int sScreens;

    @Test
    public void start() throws Exception {
        BackendServer backend = AppDriver.startBackend();
        try {
            System.out.println("Backend stand-in: " + backend.getBaseUrl());
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity screen = AppDriver.follow(AppDriver.launch(RoutingActivity.class, launcher));
            print(screen);
            // The intro of the first start: the user goes on with Next (the first tap asks for the
            // location permission, which Robolectric leaves unanswered).
            if (screen instanceof IntroActivity) {
                for (int i = 0; i < 3 && !screen.isFinishing(); i++) {
                    screen.findViewById(R.id.next).performClick();
                    AppDriver.idle();
                }
                screen = AppDriver.follow(screen);
                print(screen);
            }
            String email = System.getProperty("start.email");
            if (email != null) {
                // The welcome screen leads to the sign-in form through its sign-in button.
                if (screen.findViewById(R.id.email) == null) {
                    screen.findViewById(R.id.login_button).performClick();
                    screen = AppDriver.follow(screen);
                }
                ((TextView) screen.findViewById(R.id.email)).setText(email);
                ((TextView) screen.findViewById(R.id.password)).setText(System.getProperty("start.password", ""));
                screen.findViewById(R.id.login_button).performClick();
                screen = AppDriver.follow(screen);
                print(screen);
            }
            assertNotNull(screen);
        } finally {
            backend.stop();
        }
    }

    private static void print(Activity screen) {
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        for (String text : AppDriver.visibleTexts(screen)) {
            System.out.println("  | " + text);
        }
        View root = screen.getWindow().getDecorView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            File file = new File("target/start-screen-" + (++sScreens) + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                System.out.println("Screenshot: " + file.getAbsolutePath());
            } catch (Exception | LinkageError e) {
                System.out.println("No screenshot: " + e);
            }
        }
    }
}
