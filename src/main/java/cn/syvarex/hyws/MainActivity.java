/*
 * Opens no screen of its own. It starts the reminder service in the foreground, opens the overlay
 * permission settings page for this package if drawing over other apps is not yet allowed, and
 * then closes itself.
 */
package cn.syvarex.hyws;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

/**
 * 启动入口：启动护眼前台服务，必要时打开悬浮窗权限设置页
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContextCompat.startForegroundService(this, new Intent(this, EyesReminderService.class));
        if (!Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        }
        // The activity finishes even while the settings page is open, so it only acts as a
        // launcher and nothing returns to it.
        finish();
    }
}
