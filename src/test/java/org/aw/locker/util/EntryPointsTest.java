/*
 * Drives the app's entry points one by one under Robolectric: the push listener service, a
 * power-connected broadcast, the launch interstitial, the geo lookup task and the main activity's
 * startup. Each test checks only what the component leaves in shadows, preferences or analytics.
 * The geo test serves JSON from a local HttpServer and points the task at it through the
 * geoinfo.url system property, which it clears afterwards.
 */
package org.aw.locker.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;

import com.aw.applock.fingerprint.app.locker.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpServer;

import org.aw.locker.ui.MainActivity;
import org.aw.locker.ui.services.MessageFirebaseListener;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Starts the listener with the message extras under the messaging action, then returns every
     * notification posted so far. Notifications accumulate across calls within a test.
     */
    private List<Notification> push(Intent message) {
        Robolectric.buildService(MessageFirebaseListener.class, message.setAction("com.google.firebase.MESSAGING_EVENT"))
                .create().startCommand(0, 1);
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void pushWithBodyPostsStoreNotificationAndDataOnlyPostsNothing() {
        // A message with a data key but no notification body must post nothing.
        assertTrue(push(new Intent().putExtra("from", "x").putExtra("promo", "1")).isEmpty());
        // get(0) is this push's notification only because the first push posted none.
        Notification n = push(new Intent().putExtra("from", "x").putExtra("gcm.notification.body", "Hello")).get(0);
        assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.application_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("https://play.google.com/store/apps/details?id=com.aw.applock.fingerprint.app.locker",
                shadowOf(n.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void powerConnectedShowsToast() {
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        // Runs the receiver's onReceive, dispatched on the main looper, before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Power Connected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void interstitialIsTransparentAndFinishesOnSecondResume() {
        ActivityController<LaunchInterstitialActivity> c = Robolectric.buildActivity(LaunchInterstitialActivity.class).setup();
        assertTrue(c.get().getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent}).getBoolean(0, false));
        assertFalse(c.get().isFinishing());
        // setup already resumed once, so this gives the second onResume, which must finish the
        // activity.
        c.pause().resume();
        assertTrue(c.get().isFinishing());
    }

    private JSONObject geo(String url) throws Exception {
        System.setProperty("geoinfo.url", url);
        // Starts as an empty object, so a callback that never ran is told apart from one that
        // passed null.
        final JSONObject[] result = {new JSONObject()};
        new GeoInfoTask() {
            @Override
            public void onResult(JSONObject json) {
                result[0] = json;
            }
        }.execute().get(10, TimeUnit.SECONDS);
        // Runs work the task posted to the main looper, so its callback has fired before result is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void geoTaskHandsJsonOrNullOnFailure() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back from the server's address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/geo", exchange -> {
            byte[] body = "{\"country\":\"NL\",\n\"city\":\"Delft\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals("Delft", geo(base + "/geo").getString("city"));
            // No context matches /missing, so HttpServer answers 404 and the task must hand null.
            assertNull(geo(base + "/missing"));
        } finally {
            // Runs even when an assertion fails, so later tests don't see the property or the open
            // port.
            server.stop(0);
            System.clearProperty("geoinfo.url");
        }
    }

    @Test
    public void mainStartUpRecordsLaunchLauncherAndAnalytics() throws Exception {
        // A home activity with MAIN, HOME and DEFAULT categories makes the default-launcher lookup
        // resolve to com.home.
        ComponentName home = new ComponentName("com.home", "com.home.Launcher");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
        // Turned off first, so reading true after setup shows that startup turned it on.
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
        assertNotEquals(0L, PrefUtils.getInstance(app).getLong("7xx18012018", 0L));
        assertEquals("com.home", PrefUtils.getInstance(app).getString("31xx18012018", null));
        main.logScheduleActive();
        assertTrue(FirebaseAnalytics.getInstance(app).getLoggedEvents().contains("schedule_active"));
    }
}
