// Stand-in for the Android support library's ActivityCompat: hands the work to the framework's
// android.app.Activity permission requests.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    /** Asks the user; the answer comes to the activity's onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike the support library, this stub makes no SDK check, and this call does not exist
        // before Android M.
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
