package ir.co.quaberex.dastinemodule.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public class PermissionsUtil {

    public static boolean isAndroid10OrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * True when the app may draw over other apps, which the PIN prompt needs on Android 10+.
     */
    public static boolean checkDrawOverlayPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    /**
     * Opens the system screen where the user grants this app the draw-overlay permission.
     */
    public static void openDrawOverlayPermissionSetting(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }
}
