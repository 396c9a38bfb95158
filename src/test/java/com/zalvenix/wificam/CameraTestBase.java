package com.zalvenix.wificam;

import android.os.Looper;

import com.zalvenix.standin.CameraStandIn;
import com.zalvenix.wificam.application.WificamApplication;
import com.zalvenix.wificam.bus.EventBus;
import com.zalvenix.wificam.config.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.functions.Consumer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric against the camera stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CameraTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected CameraStandIn camera;
    protected WificamApplication app;

    /** A loopback address: 127.0.0.1 unless -Dcamera.ip names another. */
    @BeforeClass
    public static void pointAtStandIn() {
        // This runs once per class, before any app code reads cameraIp.
        AppConfig.cameraIp = System.getProperty("camera.ip", "127.0.0.1");
    }

    @Before
    public void startCamera() throws IOException {
        // Each test gets a fresh folder, so camera files never carry over between tests.
        camera = new CameraStandIn(folder.newFolder("camera"), AppConfig.cameraIp);
        camera.start();
        app = (WificamApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopCamera() {
        camera.stop();
    }

    /** Connects the app to the camera as the app's own connect does, and waits for its device info. */
    protected void connect() throws Exception {
        app.reconnectCamera();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The model name is awaited as well, since the link can be up before the device
                // info has arrived.
                return app.isDvrConnected() && app.getModelName() != null;
            }
        });
    }

    /** A file in the camera's folder, e.g. cameraFile("DRF/M_video", "NORM_20261201_100000A.MP4"). */
    protected File cameraFile(String folder, String name) throws IOException {
        File file = new File(camera.root, folder + "/" + name);
        // Each file holds its own name, so a downloaded copy can be matched by its contents.
        java.nio.file.Files.write(file.toPath(), name.getBytes("UTF-8"));
        return file;
    }

    /** Every value that reaches the app's bus under this id from now on. */
    protected static <T> List<T> observe(int id, Class<T> type) {
        // Synchronized, because bus values may arrive on threads other than the test's.
        final List<T> values = Collections.synchronizedList(new ArrayList<T>());
        EventBus.getInstance().observe(id, type).subscribe(new Consumer<T>() {
            @Override
            public void accept(T value) {
                values.add(value);
            }
        });
        return values;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // idle runs the main thread's posted work, and the sleep gives background threads
            // time.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // After the deadline the condition is checked once more, and the test fails with "timed
        // out" unless it holds.
        assertTrue("timed out", condition.call());
    }

    protected static Callable<Boolean> sizeIs(final List<?> list, final int size) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // This uses >=, so values beyond the expected count still pass.
                return list.size() >= size;
            }
        };
    }
}
