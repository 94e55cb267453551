/*
 * Runs as a foreground service that, on a repeating timer, shows a full-screen overlay window
 * holding a WebView animation for a set number of seconds, and separately adds up each day's
 * screen-on minutes in SharedPreferences. onCreate loads the interval and duration, takes a
 * 10-hour partial wake lock, schedules the reminder and screen-time runnables on Handlers, then
 * goes foreground with an ongoing notification whose text reflects the current settings.
 * onStartCommand takes intents that show a reminder at once or change settings, which reschedules
 * the timer and refreshes the notification. The overlay view, the isOverlayShowing flag and the
 * auto-close runnable are shared by the show, remove and timer paths. The page receives a token in
 * its URL query and through a JavaScript bridge that reads the Flutter preferences file.
 */
package cn.syvarex.hyws;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class EyesReminderService extends Service {
    private static final String CHANNEL_ID = "eyes_reminder_service_channel";
    private static final int NOTIFICATION_ID = 1001;
    private static final String CHANNEL_NAME = "护眼搭档";
    private static final String PREFS_NAME = "EyesFlutterPrefs";
    private static final String KEY_REMINDER_INTERVAL = "reminder_interval";
    private static final String KEY_REMINDER_DURATION = "reminder_duration";
    private static final String KEY_SCREEN_TIME = "screenTimeMinutes";
    private static final String KEY_LAST_DATE = "lastDate";
    private static final String TAG = "EyesReminderService";
    /**
     * Partial wake lock held from onCreate until onDestroy or its 10-hour timeout, whichever comes
     * first.
     */
    private PowerManager.WakeLock wakeLock;
    private Handler handler;
    private Handler screenTimeHandler;
    private Runnable reminderRunnable;
    private Runnable screenTimeRunnable;
    /**
     * Built at construction, so it posts to the looper of the thread that creates the service;
     * both showOverlayReminder and createWebViewOverlay post autoCloseRunnable here.
     */
    private Handler autoCloseHandler = new Handler();
    private Runnable autoCloseRunnable;
    private WindowManager windowManager;
    private View overlayView;
    /**
     * Set true only after WindowManager.addView succeeds and false only after removeView succeeds,
     * so it guards against adding or removing the same view twice.
     */
    private boolean isOverlayShowing = false;
    /**
     * Defaults match the fallback values used by loadReminderSettings and onStartCommand; onCreate
     * overwrites them from preferences before any timer is scheduled.
     */
    private int reminderIntervalMinutes = 5;
    private int reminderDurationSeconds = 20;
    /**
     * Wall-clock time of the previous screen-time tick; updateScreenTime measures elapsed minutes
     * from it and always advances it, even when nothing is counted.
     */
    private long lastUpdateTime;

    // 动画页面基础URL
    private static final String BASE_HTML_URL = "https://eyes-reminder.example/eye_animation.html";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "服务创建");

        // 加载保存的提醒设置
        loadReminderSettings();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The tag string only identifies the lock in system diagnostics; the timeout of 10 * 60 *
        // 60 * 1000 ms is 36,000,000 ms, after which the lock frees itself even if onDestroy never
        // runs.
        wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "eyes_flutter:service_wake_lock"
        );
        wakeLock.acquire(10 * 60 * 60 * 1000L);

        handler = new Handler();
        // Self-rescheduling runnable: after each reminder it posts itself again using the interval
        // read at that moment, so a changed interval applies from the next cycle on; 5 minutes
        // gives 5 * 60 * 1000 = 300,000 ms.
        reminderRunnable = new Runnable() {
            @Override
            public void run() {
                showOverlayReminder();
                handler.postDelayed(this, reminderIntervalMinutes * 60 * 1000);
            }
        };
        handler.postDelayed(reminderRunnable, reminderIntervalMinutes * 60 * 1000);

        // Closes the overlay only if it is still up; if the user already tapped it away, the post
        // is harmless.
        autoCloseRunnable = new Runnable() {
            @Override
            public void run() {
                if (isOverlayShowing) {
                    removeOverlayWindow();
                }
            }
        };

        initScreenTimeTracking();
        startForegroundWithNotification();
    }

    /**
     * Resets the daily counter first if the date changed, then starts lastUpdateTime at now so the
     * first tick one minute later measures about 60,000 ms.
     */
    private void initScreenTimeTracking() {
        checkAndResetDailyTime();
        lastUpdateTime = System.currentTimeMillis();
        screenTimeHandler = new Handler();
        screenTimeRunnable = new Runnable() {
            @Override
            public void run() {
                updateScreenTime();
                screenTimeHandler.postDelayed(this, 60 * 1000);
            }
        };
        screenTimeHandler.postDelayed(screenTimeRunnable, 60 * 1000);
    }

    /**
     * Compares today's yyyy-MM-dd string with the stored one; on any mismatch, including the empty
     * default on first run, the minute count is zeroed and today's date is stored.
     */
    private void checkAndResetDailyTime() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String lastDate = prefs.getString(KEY_LAST_DATE, "");
        String currentDate = getCurrentDateString();
        if (!currentDate.equals(lastDate)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(KEY_SCREEN_TIME, 0);
            editor.putString(KEY_LAST_DATE, currentDate);
            editor.apply();
        }
    }

    private String getCurrentDateString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Runs once a minute and on destroy; it resets the count on a new day, then adds elapsed whole
     * minutes only while the screen is interactive.
     */
    private void updateScreenTime() {
        checkAndResetDailyTime();
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        int currentMinutes = prefs.getInt(KEY_SCREEN_TIME, 0);
        long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - lastUpdateTime;
        // Integer division floors the gap: 119,000 ms gives 1 minute, and the remainder is dropped
        // because lastUpdateTime is then reset to now.
        int minutesDiff = (int) (timeDiff / (60 * 1000));
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Rounds a gap over 30 seconds up to one minute, so a tick after 45,000 ms still counts 1;
        // gaps of 30 seconds or less count 0.
        if (powerManager.isInteractive() && timeDiff > 30 * 1000) {
            if (minutesDiff == 0) minutesDiff = 1;
        }
        // Screen-off gaps add nothing, and since lastUpdateTime still moves forward below, that
        // off time is never counted later either.
        if (powerManager.isInteractive() && minutesDiff > 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(KEY_SCREEN_TIME, currentMinutes + minutesDiff);
            editor.apply();
            updateNotification();
        }
        lastUpdateTime = currentTime;
    }

    /**
     * Skips entirely if an overlay is already up, so a timer tick and a SHOW_NOW request cannot
     * stack two windows.
     */
    private void showOverlayReminder() {
        if (isOverlayShowing) return;
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A short-lived wake lock that turns the screen on and keeps it bright; it is not stored,
        // so its release relies on the timeout of reminderDurationSeconds * 1000 ms, e.g. 20,000
        // ms for the default 20 seconds.
        PowerManager.WakeLock reminderWakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                "eyes_flutter:reminder_wake_lock"
        );
        reminderWakeLock.acquire(reminderDurationSeconds * 1000);
        // removeOverlayWindow nulls overlayView after a successful close, so each reminder
        // normally builds a fresh WebView; a view left over from a failed addView is reused.
        if (overlayView == null) {
            createWebViewOverlay();
        }
        addOverlayToWindow();
        // Schedules the close after the configured duration; removeOverlayWindow cancels every
        // pending post of this runnable, so an early tap does not leave a stale timer.
        autoCloseHandler.postDelayed(autoCloseRunnable, reminderDurationSeconds * 1000);
    }

    /**
     * Builds a black FrameLayout holding a full-size WebView that loads the animation page,
     * installs the JavaScript bridge as window.Android, and wires a tap anywhere to close the
     * overlay.
     */
    private void createWebViewOverlay() {
        overlayView = new FrameLayout(this);
        overlayView.setBackgroundColor(Color.BLACK); // 使用黑色背景

        WebView webView = new WebView(this);
        // With a transparent WebView, the black FrameLayout shows through wherever the page itself
        // has no background.
        webView.setBackgroundColor(Color.TRANSPARENT); // 关键：设置WebView背景为透明

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // The bridge object is exposed to page JavaScript under the name Android, giving the page
        // access to getUserToken and getUserId.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After load, makes visible every img whose src ends in 1.gif by setting its
                // display to block.
                webView.evaluateJavascript(
                        "(function() { " +
                                "  var gifs = document.getElementsByTagName('img'); " +
                                "  for(var i=0; i<gifs.length; i++) { " +
                                "      if(gifs[i].src.endsWith('1.gif')) { " +
                                "          gifs[i].style.display = 'block'; " +
                                "      } " +
                                "  }" +
                                "})();",
                        null
                );
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e(TAG, "WebView加载错误: " + description);
                // Replaces the failed page with an inline transparent page showing a load-failure
                // message, so the overlay still shows something until it auto-closes or is tapped.
                view.loadDataWithBaseURL(null,
                        "<html><body style='background-color:transparent;display:flex;justify-content:center;align-items:center;height:100%;'>" +
                                "<div style='text-align:center;color:#666;'>" +
                                "<h3>加载失败</h3>" +
                                "<p>请检查网络连接</p>" +
                                "</div></body></html>",
                        "text/html", "UTF-8", null);
            }
        });

        // The token is read each time the overlay is built, so a login or logout in the app takes
        // effect at the next reminder.
        String urlWithToken = buildUrlWithToken();
        Log.d(TAG, "加载URL: " + urlWithToken);
        webView.loadUrl(urlWithToken);

        FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        webViewParams.setMargins(0, 0, 0, 0);
        webView.setLayoutParams(webViewParams);

        ((FrameLayout) overlayView).addView(webView);
        // Touches go to the WebView first; on ACTION_UP it triggers the container's click
        // listener, which removes the overlay. Other touch actions return false so the WebView
        // still handles them.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_UP && overlayView.performClick();
            }
        });
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeOverlayWindow();
            }
        });
        autoCloseHandler.postDelayed(autoCloseRunnable, reminderDurationSeconds * 1000);
    }

    private void addOverlayToWindow() {
        // Needs a built view and no window already showing; otherwise it returns without touching
        // WindowManager.
        if (overlayView == null || isOverlayShowing) return;
        int layoutFlag;
        // Android O and later require TYPE_APPLICATION_OVERLAY for app-drawn overlays; older
        // releases use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutFlag = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // No not-focusable or not-touchable flag is set, so the window takes all touches; the
        // flags keep the screen on, show over the lock screen and let the window extend across the
        // full display.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                layoutFlag,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN,
                PixelFormat.TRANSLUCENT
        );
        // On Android P and later, lets the content extend into display-cutout areas along the
        // short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 0;
        params.windowAnimations = android.R.style.Animation_Toast;
        // Adding fails when the overlay permission is not granted; the error is logged and the
        // flag stays false, so the next reminder tries again.
        try {
            windowManager.addView(overlayView, params);
            isOverlayShowing = true;
            Log.d(TAG, "悬浮窗已显示");
        } catch (Exception e) {
            Log.e(TAG, "无法显示悬浮窗: " + e.getMessage());
        }
    }

    /**
     * Takes the window down, destroys the WebView and drops the view so the next show rebuilds it;
     * the cancel below runs even when nothing was showing.
     */
    private void removeOverlayWindow() {
        if (overlayView != null && isOverlayShowing) {
            try {
                windowManager.removeView(overlayView);
                isOverlayShowing = false;
                ((WebView) ((FrameLayout) overlayView).getChildAt(0)).destroy();
                overlayView = null;
                Log.d(TAG, "悬浮窗已关闭");
            } catch (Exception e) {
                Log.e(TAG, "关闭悬浮窗失败: " + e.getMessage());
            }
        }
        autoCloseHandler.removeCallbacks(autoCloseRunnable);
    }

    /**
     * Missing keys fall back to a 5-minute interval and a 20-second duration.
     */
    private void loadReminderSettings() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        reminderIntervalMinutes = prefs.getInt(KEY_REMINDER_INTERVAL, 5);
        reminderDurationSeconds = prefs.getInt(KEY_REMINDER_DURATION, 20);
        Log.d(TAG, "加载设置：间隔" + reminderIntervalMinutes + "分钟，持续" + reminderDurationSeconds + "秒");
    }

    /**
     * Written with apply, so the values land in memory at once and reach disk in the background.
     */
    private void saveReminderSettings() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_REMINDER_INTERVAL, reminderIntervalMinutes);
        editor.putInt(KEY_REMINDER_DURATION, reminderDurationSeconds);
        editor.apply();
        Log.d(TAG, "保存设置：间隔" + reminderIntervalMinutes + "分钟，持续" + reminderDurationSeconds + "秒");
    }

    /**
     * Stores the new values, then drops the pending reminder and schedules a new one a full new
     * interval from now, so the countdown restarts rather than continuing.
     */
    private void updateSettings(int interval, int duration) {
        reminderIntervalMinutes = interval;
        reminderDurationSeconds = duration;
        saveReminderSettings();
        if (handler != null && reminderRunnable != null) {
            handler.removeCallbacks(reminderRunnable);
            handler.postDelayed(reminderRunnable, reminderIntervalMinutes * 60 * 1000);
        }
        updateNotification();
        Log.d(TAG, "已更新设置：间隔" + reminderIntervalMinutes + "分钟，持续" + reminderDurationSeconds + "秒");
    }

    /**
     * Reposting under NOTIFICATION_ID replaces the foreground notification in place with freshly
     * built text.
     */
    private void updateNotification() {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.notify(NOTIFICATION_ID, createNotification());
    }

    private void startForegroundWithNotification() {
        createNotificationChannel();
        Notification notification = createNotification();
        startForeground(NOTIFICATION_ID, notification);
    }

    private Notification createNotification() {
        // Tapping the notification opens the app's launcher activity; FLAG_IMMUTABLE is required
        // for PendingIntents on recent Android releases.
        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Custom content view using the platform single-line list layout, showing only the fixed
        // running text.
        RemoteViews remoteViews = new RemoteViews(getPackageName(), android.R.layout.simple_list_item_1);
        remoteViews.setTextViewText(android.R.id.text1, "护眼搭档后台运行中");
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("护眼搭档后台运行中")
                .setContentText("每" + reminderIntervalMinutes + "分钟提醒您休息" + reminderDurationSeconds + "秒钟")
                .setSmallIcon(R.drawable.logo)
                .setContentIntent(pendingIntent)
                .setCustomContentView(remoteViews)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
    }

    /**
     * Channels exist only on Android O and later, and the channel must exist before
     * startForeground posts on it, which is why startForegroundWithNotification calls this first.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Both extras may arrive on one intent; SHOW_NOW is handled first, so the reminder shows with
     * the duration in effect before any settings change in the same intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "服务启动");
        // With START_STICKY, a restarted service may receive a null intent, so it simply keeps
        // running with its existing timers.
        if (intent != null) {
            if (intent.getBooleanExtra("SHOW_NOW", false)) {
                Log.d(TAG, "收到立即显示提醒请求");
                showOverlayReminder();
            }
            if (intent.getBooleanExtra("UPDATE_SETTINGS", false)) {
                // Missing extras fall back to the same defaults as the stored settings.
                int interval = intent.getIntExtra("INTERVAL_MINUTES", 5);
                int duration = intent.getIntExtra("DURATION_SECONDS", 20);
                updateSettings(interval, duration);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "服务销毁");
        // Counts the minutes since the last tick before the timers stop, so the last partial
        // period is not lost.
        updateScreenTime();
        if (handler != null && reminderRunnable != null) {
            handler.removeCallbacks(reminderRunnable);
        }
        if (screenTimeHandler != null && screenTimeRunnable != null) {
            screenTimeHandler.removeCallbacks(screenTimeRunnable);
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Removes any visible overlay and cancels the pending auto-close before the service goes
        // away.
        removeOverlayWindow();
        super.onDestroy();
    }

    /**
     * 构建带token的动画页面URL
     * @return 带token的完整URL
     */
    private String buildUrlWithToken() {
        // Returns the base URL with the token as a URL-encoded token query parameter, or the base
        // URL alone when no token is stored or encoding fails.
        String token = getUserTokenFromPrefs();
        if (token != null && !token.isEmpty()) {
            try {
                String encodedToken = URLEncoder.encode(token, "UTF-8");
                String urlWithToken = BASE_HTML_URL + "?token=" + encodedToken;
                Log.d(TAG, "构建带token的URL成功");
                return urlWithToken;
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "URL编码失败", e);
                return BASE_HTML_URL;
            }
        } else {
            Log.w(TAG, "未找到token，使用基础URL");
            return BASE_HTML_URL;
        }
    }

    /**
     * 从SharedPreferences中获取用户token
     * @return 用户token字符串，如果未找到则返回空字符串
     */
    private String getUserTokenFromPrefs() {
        // Reads the preferences file where Flutter stores its values, with keys carrying the
        // flutter. prefix.
        SharedPreferences prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
        Map<String, ?> allPrefs = prefs.getAll();
        Log.d(TAG, "SharedPreferences中的所有keys: " + allPrefs.keySet().toString());

        // 尝试可能的键名
        String token = prefs.getString("flutter.jwt_token", "");
        Log.d(TAG, "尝试flutter.jwt_token: " + (token.isEmpty() ? "空" : "已获取，长度: " + token.length()));

        // Falls back to flutter.token only when flutter.jwt_token is empty; the result is never
        // null, at worst an empty string.
        if (token.isEmpty()) {
            token = prefs.getString("flutter.token", "");
            Log.d(TAG, "尝试flutter.token: " + (token.isEmpty() ? "空" : "已获取"));
        }

        Log.d(TAG, "最终获取的token: " + (token.isEmpty() ? "空" : "已获取，长度: " + token.length()));
        return token;
    }

    /**
     * WebView与Android原生代码的交互接口
     * 提供给HTML页面（通过JavaScript）调用以获取用户信息
     */
    public class WebAppInterface {
        /**
         * Context used to open the Flutter preferences file; the service passes itself.
         */
        Context mContext;

        WebAppInterface(Context context) {
            mContext = context;
        }

        /**
         * 获取用户Token
         * 此方法通过@JavascriptInterface注解，允许HTML页面的JavaScript代码调用。
         * 例如，在HTML中可以通过 `window.Android.getUserToken()` 来调用此方法。
         * @return 用户Token的字符串
         */
        @JavascriptInterface
        public String getUserToken() {
            // Called from the page's JavaScript; it tries flutter.token, then flutter.jwt_token,
            // then flutter.user_token, the reverse of the service's own first two lookups, and
            // returns an empty string if all are empty.
            SharedPreferences prefs = mContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            String token = prefs.getString("flutter.token", "");
            if (token.isEmpty()) {
                token = prefs.getString("flutter.jwt_token", "");
            }
            // 如果还有其他可能的键，可以继续添加
            if (token.isEmpty()) {
                token = prefs.getString("flutter.user_token", "");
            }
            Log.d(TAG, "获取到的token: " + (token.isEmpty() ? "空" : "已获取"));
            return token;
        }

        /**
         * 获取用户ID
         * 此方法供HTML页面调用，以获取当前登录用户的ID。
         * @return 用户ID的字符串
         */
        @JavascriptInterface
        public String getUserId() {
            // Tries flutter.user_id and then flutter.userId, returning an empty string if neither
            // holds a value.
            SharedPreferences prefs = mContext.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            String userId = prefs.getString("flutter.user_id", "");
            if (userId.isEmpty()) {
                userId = prefs.getString("flutter.userId", "");
            }
            Log.d(TAG, "获取到的用户ID: " + (userId.isEmpty() ? "空" : userId));
            return userId;
        }
    }
}
