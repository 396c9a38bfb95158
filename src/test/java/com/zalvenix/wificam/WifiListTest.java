/*
 * Checks WifiListActivity against networks placed in range with inRange. open builds the list and
 * waits for its first scan, row lays the list out so that rows can be clicked, and password types
 * into the password field before the join button or a scan. scan feeds an image through the
 * capture screen and hands its result back to the list. The screen and list fields are set by open
 * and torn down after each test, and nothingSaved clears the saved camera network first, so each
 * test starts with nothing remembered.
 */
package com.zalvenix.wificam;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.zalvenix.tf023.R;
import com.zalvenix.wificam.utils.PrefsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Wi-Fi list: the camera networks in range by signal, one picked and joined, or named by a QR
 * code.
 */
public class WifiListTest extends PhoneWifiTestBase {
    private ActivityController<WifiListActivity> screen;
    private WifiListActivity list;

    @Before
    public void nothingSaved() {
        // what the splash reads from empty prefs
        app.setDvrSsid("");
        app.setDvrPassword("");
    }

    // The list closes, and its scans stop
    @After
    public void close() {
        // screen stays null when a test fails before open is reached.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void theCameraNetworksAreListedBySignalAndThePickedOneIsJoined() throws Exception {
        // HomeNet is the strongest network but is not listed. The two camera networks are listed
        // strongest first, so -50 comes above -70.
        inRange("MyDVR-0001", -70);
        inRange("HomeNet", -40);
        inRange("DVR18Y-ABCD", -50);
        open(2);
        assertEquals("DVR18Y-ABCD", name(0));
        assertEquals("MyDVR-0001", name(1));
        // The strongest row is picked when the list opens, with the default password filled in.
        assertEquals("DVR18Y-ABCD", text(R.id.wifi_title));
        assertEquals("123456789", text(R.id.wifi_password));

        row(1).performClick();
        assertEquals("MyDVR-0001", text(R.id.wifi_title));
        // Seven characters are refused, with the password_8_num toast and no connecting spinner.
        // Eight characters are accepted below.
        password("1234567");
        list.findViewById(R.id.btn_add_wifi).performClick();
        assertEquals(list.getString(R.string.password_8_num), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, list.findViewById(R.id.wait_wifi_connecting).getVisibility());

        password("12345678");
        list.findViewById(R.id.btn_add_wifi).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.wait_wifi_connecting).getVisibility());
        // The list finishes once it has joined. The network and password are then held by the app
        // and saved in prefs.
        waitFor(finished());
        assertEquals("MyDVR-0001", app.getDvrSsid());
        assertEquals("12345678", app.getDvrPassword());
        assertEquals("MyDVR-0001", PrefsUtils.getSavedString(app, "wifi_ssid"));
        assertEquals("12345678", PrefsUtils.getSavedString(app, "wifi_password"));
    }

    @Test
    public void theSavedPasswordIsOfferedForTheSavedCamera() throws Exception {
        // The saved network is the weaker one here, so it is row 1 and the first row gets the
        // default password. Picking row 1 brings back the saved password.
        app.setDvrSsid("MyDVR-0001");
        app.setDvrPassword("secret-pass");
        inRange("MyDVR-0001", -70);
        inRange("MyDVR-0002", -60);
        open(2);
        assertEquals("123456789", text(R.id.wifi_password));
        row(1).performClick();
        assertEquals("secret-pass", text(R.id.wifi_password));
    }

    @Test
    public void aTapBeforeTheListIsLaidOutAgainIsLetGo() throws Exception {
        inRange("MyDVR-0001", -70);
        inRange("MyDVR-0002", -60);
        open(2);
        // first is row 0's view from this layout. row(1) lays the list out again before its click,
        // and the later click on first leaves row 1's network picked.
        View first = row(0);
        row(1).performClick();
        first.performClick();
        assertEquals("MyDVR-0001", text(R.id.wifi_title));
    }

    @Test
    public void noCameraInRangeSaysSoAndAsksForLocation() throws Exception {
        inRange("HomeNet", -40);
        // With the GPS provider off and no camera network in range, open(0) waits for a toast
        // instead of for rows.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        open(0);
        assertEquals(list.getString(R.string.try_open_gps), ShadowToast.getTextOfLatestToast());
        assertEquals(0, recycler().getAdapter().getItemCount());
        assertEquals(list.getString(R.string.not_check_dvr_nearly), text(R.id.wifi_title));
    }

    @Test
    public void aScannedCodeNamesTheNetworkThatIsJoined() throws Exception {
        inRange("MyDVR-0001", -70);
        // The scanned network is the weakest and is not the one picked, so joining it shows that
        // the code decides which network is joined. The password is typed before the scan because
        // joining follows the scan with no further tap.
        inRange("MyDVR-77AB", -80);
        open(2);
        password("12345678");
        scan(qr("MyDVR-77AB"));
        waitFor(finished());
        assertEquals("MyDVR-77AB", app.getDvrSsid());
    }

    @Test
    public void aCodeThatIsNoCameraOrCantBeReadSaysSo() throws Exception {
        inRange("MyDVR-0001", -70);
        open(1);
        // A code whose text is not a camera network gives er_wei_ma_not_ssid. A new TYPE_INT_RGB
        // image is all black and holds no code, which gives er_wei_ma_scan_fail. The list stays
        // open after both.
        scan(qr("https://example.com/"));
        assertEquals(list.getString(R.string.er_wei_ma_not_ssid), ShadowToast.getTextOfLatestToast());
        scan(new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB));
        assertEquals(list.getString(R.string.er_wei_ma_scan_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(!list.isFinishing());
    }

    // The list as the first scan fills it
    private void open(final int rows) throws Exception {
        screen = Robolectric.buildActivity(WifiListActivity.class).setup();
        list = screen.get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // With rows expected, it waits for exactly that count. With none expected, it
                // waits for the first toast, since an empty list gives no count to wait for.
                return rows > 0 ? recycler().getAdapter().getItemCount() == rows : ShadowToast.shownToastCount() > 0;
            }
        });
    }

    private RecyclerView recycler() {
        return (RecyclerView) list.findViewById(R.id.wifi_list_view);
    }

    private View row(int position) {
        RecyclerView recycler = recycler();
        // The list is measured and laid out at 480 by 2000 so that view holders exist. Before a
        // layout, findViewHolderForAdapterPosition gives null and the itemView read below would
        // throw.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.wifi_name)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) list.findViewById(id)).getText().toString();
    }

    private void password(String password) {
        ((EditText) list.findViewById(R.id.wifi_password)).setText(password);
    }

    private Callable<Boolean> finished() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.isFinishing();
            }
        };
    }

    // The scan screen opened from the list, with this image before the phone's camera
    private void scan(BufferedImage frame) throws Exception {
        // The frame is written to the cache folder before the scan button is clicked, so it is
        // already there when the capture screen starts.
        ImageIO.write(frame, "png", new File(app.getCacheDir(), "camera_frame.png"));
        list.findViewById(R.id.btn_scan_wifi).performClick();
        ShadowActivity shadow = shadowOf(list);
        // The scan button starts CaptureActivity for a result. The capture screen is built from
        // that request, and its result code and Intent are handed back to the list as the system
        // would do.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), request.getComponent().getClassName());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
        shadow.receiveResult(request, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    private static BufferedImage qr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                // Set cells of the matrix become black pixels and the rest white, with one image
                // pixel for each cell of the 200 by 200 matrix.
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        return image;
    }
}
