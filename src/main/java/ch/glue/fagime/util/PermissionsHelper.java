/*
 * Checks and requests Android runtime permissions for a context, activity or fragment. All checks
 * pass through one private method that runs ContextCompat.checkSelfPermission on each non-null
 * name and keeps either the granted or the not-granted ones. The boolean checks compare the size
 * of that list with the number of permissions expected. Requests go straight to ActivityCompat or
 * to the fragment, and the outcome arrives in the caller's onRequestPermissionsResult with the
 * same request code.
 */
package ch.glue.fagime.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class PermissionsHelper {
    private static final String TAG = PermissionsHelper.class.getSimpleName();

    public static boolean hasPermissionBeenGranted(Context context, String permission)  {
        // A null permission is skipped by the filter, which then returns an empty list, so the
        // result is false.
        return 1 == getGrantedOrNotGrantedPermissions(context, new String[] { permission }, true).size();
    }

    /**
     * A null array expects zero and gets an empty list, so it counts as granted. A null entry is
     * skipped and never counted, so any null entry makes the result false.
     */
    public static boolean havePermissionsBeenGranted(Context context, String[] permissions)  {
        int expectedNumberOfGrantedPermissions;

        if (null == permissions) {
            expectedNumberOfGrantedPermissions = 0;
        }
        else {
            expectedNumberOfGrantedPermissions = permissions.length;
        }

        return expectedNumberOfGrantedPermissions == getGrantedOrNotGrantedPermissions(context, permissions, true).size();
    }

    public static List<String> getGrantedPermissions(Context context, String[] permissions) {
        return getGrantedOrNotGrantedPermissions(context, permissions, true);
    }

    public static List<String> getNotGrantedPermissions(Context context, String[] permissions) {
        return getGrantedOrNotGrantedPermissions(context, permissions, false);
    }

    /**
     * Throws whenever context is null, whatever permissions are asked about; a null array or null
     * entries just give fewer results. Duplicate names are checked and added once for each
     * occurrence.
     */
    private static List<String> getGrantedOrNotGrantedPermissions(Context context, String[] permissions, boolean getGranted) {
        if (null == context) {
            throw new NullPointerException("Context null, cannot test for " + (getGranted ? "" : "not ") + " granted permissions");
        }

        List<String> result = new ArrayList<>();

        if (null != permissions) {
            for (String requiredPermission : permissions) {
                if (null != requiredPermission) {
                    boolean permissionHasBeenGranted = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, requiredPermission);

                    if (getGranted == permissionHasBeenGranted) {
                        result.add(requiredPermission);
                    }
                }
            }
        }

        return result;
    }

    public static boolean shouldExplainWhyPermissionsAreNeeded(Activity activity, String[] permissions) {
        boolean shouldExplainWhyPermissionsAreNeeded = false;

        if (null != permissions) {
            for (String requiredPermission : permissions) {
                if (null != requiredPermission) {
                    // Only permissions that are still missing are asked about, and the loop stops
                    // at the first one that needs a rationale.
                    if (!PermissionsHelper.hasPermissionBeenGranted(activity, requiredPermission)) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, requiredPermission)) {
                            shouldExplainWhyPermissionsAreNeeded = true;

                            // at least one permission needs a rationale -> explain the need to grant them all
                            break;
                        }
                    }
                }
            }
        }

        return shouldExplainWhyPermissionsAreNeeded;
    }

    public static void requestPermissions (Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Requesting through the fragment delivers the result to that fragment's own
     * onRequestPermissionsResult.
     */
    public static void requestPermissions (Fragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }
}
