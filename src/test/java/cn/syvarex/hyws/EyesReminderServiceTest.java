/*
 * Robolectric tests drive EyesReminderService through its start intents and check what it leaves
 * behind. They check the foreground notification, overlay windows added through the shadow window
 * manager, the web page and JavaScript bridge inside the overlay, and the counters and settings it
 * writes to shared preferences. Time passes only when a test advances the paused main looper, so
 * every schedule is checked by idling an exact number of seconds. Each helper re-reads
 * system-service shadows, so its answers always show the service's latest state.
 */
package cn.syvarex.hyws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class EyesReminderServiceTest {
    /**
     * Bare page address that the service is expected to load; token tests compare against it with
     * a query string appended.
     */
    private static final String PAGE = "https://eyes-reminder.example/eye_animation.html";
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private ServiceController<EyesReminderService> start(Intent intent) {
        // Runs onCreate and then one onStartCommand with flags 0 and start id 1. Later commands
        // sent to the same controller use start id 2.
        return Robolectric.buildService(EyesReminderService.class, intent).create().startCommand(0, 1);
    }

    private ServiceController<EyesReminderService> showNow() {
        return start(new Intent(app, EyesReminderService.class).putExtra("SHOW_NOW", true));
    }

    private List<View> overlays() {
        // Views that the service has added to the window manager and not yet removed, so an empty
        // list means no reminder is on screen.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private WebView webView() {
        // Assumes the overlay root is a FrameLayout whose first child is the WebView.
        return (WebView) ((FrameLayout) overlays().get(0)).getChildAt(0);
    }

    private void idle(long seconds) {
        // Runs every main-looper task due within the given span, which fires the service's delayed
        // reminder, close and per-minute tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String notificationText() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Reads notification 1001 from the notification manager, so it shows text updated after
        // the service started.
        return shadowOf(manager).getNotification(1001).extras.getString(Notification.EXTRA_TEXT);
    }

    private int screenTime() {
        // Returns -1 when the key is missing, so a test can tell "not written" from zero minutes.
        return prefs("EyesFlutterPrefs").getInt("screenTimeMinutes", -1);
    }

    @Test
    public void launcherStartsForegroundServiceWithNotification() {
        prefs("EyesFlutterPrefs").edit().putInt("reminder_interval", 7).putInt("reminder_duration", 30).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The launcher's own start intent is reused below, so the test covers the real launch
        // path.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(EyesReminderService.class.getName(), started.getComponent().getClassName());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());

        // Interval 7 and duration 30 were saved beforehand, so the notification text must be built
        // from stored settings.
        EyesReminderService service = start(started).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("护眼搭档", app.getSystemService(NotificationManager.class)
                .getNotificationChannel("eyes_reminder_service_channel").getName());
        assertEquals("护眼搭档后台运行中", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("每7分钟提醒您休息30秒钟", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.logo, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void reminderShowsEveryIntervalAndClosesAfterDuration() {
        // With no saved settings, the defaults are a 5-minute interval and a 20-second display.
        start(null);
        idle(5 * 60 - 1);
        assertTrue(overlays().isEmpty());
        idle(1);
        assertEquals(1, overlays().size());
        idle(19);
        assertEquals(1, overlays().size());
        idle(1);
        assertTrue(overlays().isEmpty());
        // The reminder showed at 300 s and closed at 320 s, and 280 s more reaches 600 s. So the
        // next reminder is timed from the previous show, not from its close.
        idle(5 * 60 - 20);
        assertEquals(1, overlays().size());
    }

    @Test
    public void overlayClosesOnTapAndIsNeverShownTwice() {
        ServiceController<EyesReminderService> controller = showNow();
        View overlay = overlays().get(0);
        // A second show request while the overlay is up must not add another window.
        controller.withIntent(new Intent().putExtra("SHOW_NOW", true)).startCommand(0, 2);
        assertEquals(1, overlays().size());
        overlay.performClick();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void showNowShowsOverlayAtOnce() {
        showNow();
        assertEquals(1, overlays().size());
    }

    @Test
    public void updateSettingsSavesReschedulesAndIsLoadedAgain() {
        ServiceController<EyesReminderService> controller = start(null);
        controller.withIntent(new Intent().putExtra("UPDATE_SETTINGS", true)
                .putExtra("INTERVAL_MINUTES", 2).putExtra("DURATION_SECONDS", 15)).startCommand(0, 2);
        // The update intent's extras are written under the same keys the launcher test seeds.
        assertEquals(2, prefs("EyesFlutterPrefs").getInt("reminder_interval", 0));
        assertEquals(15, prefs("EyesFlutterPrefs").getInt("reminder_duration", 0));
        assertEquals("每2分钟提醒您休息15秒钟", notificationText());
        // The new 2-minute interval replaces the 5-minute schedule, so the first reminder comes at
        // 120 s.
        idle(2 * 60);
        assertEquals(1, overlays().size());
        idle(15);
        assertTrue(overlays().isEmpty());

        controller.destroy();
        // A fresh service instance must read the saved 2 and 15 back from preferences.
        EyesReminderService again = start(null).get();
        assertEquals("每2分钟提醒您休息15秒钟", shadowOf(again).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void screenTimeCountsInteractiveMinutes() {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        // A lastDate of today keeps the stored 10 minutes, so each elapsed interactive minute adds
        // one: 10 to 11, then 11 to 13.
        prefs("EyesFlutterPrefs").edit().putInt("screenTimeMinutes", 10).putString("lastDate", today).commit();
        start(null);
        idle(60);
        assertEquals(11, screenTime());
        idle(2 * 60);
        assertEquals(13, screenTime());
    }

    @Test
    public void screenTimeSkipsScreenOffAndRestartsOnNewDay() {
        prefs("EyesFlutterPrefs").edit().putInt("screenTimeMinutes", 50).putString("lastDate", "2000-01-01").commit();
        start(null);
        // A past lastDate clears the count as soon as the service starts and replaces the stored
        // date.
        assertEquals(0, screenTime());
        assertFalse("2000-01-01".equals(prefs("EyesFlutterPrefs").getString("lastDate", "")));
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        idle(3 * 60);
        assertEquals(0, screenTime());

        // Another past date is written while the service runs, so the next minute tick must
        // restart from 0 and give 1, not 51.
        prefs("EyesFlutterPrefs").edit().putInt("screenTimeMinutes", 50).putString("lastDate", "2000-01-02").commit();
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        idle(60);
        assertEquals(1, screenTime());
    }

    @Test
    public void pageLoadsWithUrlEncodedJwtToken() {
        prefs("FlutterSharedPreferences").edit()
                .putString("flutter.jwt_token", "a b&c").putString("flutter.token", "other").commit();
        showNow();
        // The jwt_token value wins over token for the page URL and is form-encoded: the space
        // becomes + and & becomes %26.
        assertEquals(PAGE + "?token=a+b%26c", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void pageTokenFallsBackAndFailedLoadShowsLocalPage() {
        showNow();
        WebView page = webView();
        assertEquals(PAGE, shadowOf(page).getLastLoadedUrl());
        // Reporting a load error makes the client load a local page containing the "load failed"
        // text instead.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "offline", PAGE);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("加载失败"));
        // Tapping closes this overlay so the next show request can create a new one.
        overlays().get(0).performClick();

        prefs("FlutterSharedPreferences").edit().putString("flutter.token", "t/1").commit();
        showNow();
        assertEquals(PAGE + "?token=t%2F1", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void bridgeAnswersTokenAndUserIdInKeyOrder() {
        SharedPreferences flutter = prefs("FlutterSharedPreferences");
        flutter.edit().putString("flutter.user_token", "u").putString("flutter.userId", "42").commit();
        showNow();
        // The bridge object is registered under the name "Android".
        EyesReminderService.WebAppInterface android =
                (EyesReminderService.WebAppInterface) shadowOf(webView()).getJavascriptInterface("Android");
        assertEquals("u", android.getUserToken());
        assertEquals("42", android.getUserId());

        flutter.edit().putString("flutter.jwt_token", "j").putString("flutter.user_id", "7").commit();
        // The bridge re-reads preferences on every call. jwt_token wins over user_token, and
        // user_id wins over userId.
        assertEquals("j", android.getUserToken());
        assertEquals("7", android.getUserId());
        flutter.edit().putString("flutter.token", "t").commit();
        // For the bridge, token wins over jwt_token, the reverse of the page URL order tested
        // above.
        assertEquals("t", android.getUserToken());
    }

    @Test
    public void destroyRecordsTimeAndStopsEverything() {
        ServiceController<EyesReminderService> controller = start(null);
        PowerManager.WakeLock serviceLock = ShadowPowerManager.getLatestWakeLock();
        // The most recently created wake lock is taken to be the service's and must be held while
        // it runs.
        assertTrue(serviceLock.isHeld());
        idle(45);
        controller.withIntent(new Intent().putExtra("SHOW_NOW", true)).startCommand(0, 2);
        controller.destroy();
        // The 45 seconds of screen time before destroy must be recorded as one minute.
        assertEquals(1, screenTime());
        assertTrue(overlays().isEmpty());
        assertFalse(serviceLock.isHeld());
        // 45 + 260 = 305 s passes the 300 s mark where a reminder would fire, so no task may
        // survive destroy.
        idle(5 * 60 - 40);
        assertTrue(overlays().isEmpty());
        assertEquals(1, screenTime());
    }
}
