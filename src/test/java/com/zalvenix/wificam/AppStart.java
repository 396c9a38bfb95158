package com.zalvenix.wificam;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvenix.standin.CameraStandIn;
import com.zalvenix.standin.UpdateServerStandIn;
import com.zalvenix.wificam.config.AppConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the app in Robolectric, its host, from the activity that the
 * manifest marks as the launcher, with the camera and update-server stand-ins on loopback and the
 * settings pointed at them. It lets the splash hand over, then prints the screen that shows and the
 * texts on it, and draws the screen into target/start-screen.png.
 * Run: mvn -B test -Dtest=AppStart (the normal test run leaves it out: its name doesn't end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void start() throws Exception {
        String host = System.getProperty("camera.ip", "127.0.0.1");
        CameraStandIn camera = new CameraStandIn(folder.newFolder("camera"), host);
        UpdateServerStandIn server = new UpdateServerStandIn(folder.newFolder("updates"), host);
        camera.start();
        server.start();
        AppConfig.cameraIp = host;
        AppConfig.appUpdateUrl = server.url("DVR_APP.txt");
        AppConfig.tf023ConfigUrl = server.url("TF023.txt");
        try {
            Application app = RuntimeEnvironment.getApplication();
            Activity screen = handOver(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            System.out.println("Screen: " + screen.getClass().getName());
            print(screen.getWindow().getDecorView(), "  ");
            // The latest dialog may belong to any screen on the way; it is printed only while it
            // still shows.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog:");
                print(dialog.getWindow().getDecorView(), "  ");
            }
            File png = new File("target", "start-screen.png");
            draw(screen.getWindow().getDecorView(), png);
            System.out.println("Drawn: " + png.getPath());
        } finally {
            camera.stop();
            server.stop();
        }
    }

    // Starts each screen the last one opens, until one stays for two seconds
    private static Activity handOver(Intent intent) throws Exception {
        Activity screen = null;
        while (intent != null) {
            System.out.println("Opens: " + intent.getComponent().getClassName());
            // setup runs create, start and resume, as a launch would.
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            intent = null;
            long end = System.currentTimeMillis() + 2000;
            // Each screen gets 2 s to open the next one. A finishing screen gets 8 s more, 10 in
            // all. The last screen opened is returned even if it is finishing.
            while (intent == null && (System.currentTimeMillis() < end || screen.isFinishing() && System.currentTimeMillis() < end + 8000)) {
                // idle runs work posted to the main thread, and the sleep lets background threads
                // move on.
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(screen).getNextStartedActivity();
                Thread.sleep(20);
            }
        }
        return screen;
    }

    private static void print(View view, String indent) {
        // A hidden view and all its children are skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText() + (view.isEnabled() ? "" : " (off)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static void draw(View view, File png) throws Exception {
        // The view must be laid out: a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // This creates target when it doesn't exist yet.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
