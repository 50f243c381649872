/*
 * Builds the list of permissions from a fixed set that the activity does not yet hold and asks for
 * them in one system prompt. Nothing is requested when all are granted or when the device runs
 * Android 6.0 or lower.
 */
package com.callenia.update;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    /**
     * Checked in this order, and any that are missing are requested in the same order.
     */
    private static String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.REQUEST_INSTALL_PACKAGES", "android.permission.INTERNET"};

    public static void requestPermission(Activity activity) {
        // M is API 23, so the runtime check runs only on API 24 and above.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            List<String> requestPermissionList = new ArrayList<>();
            int i = 0;
            while (true) {
                if (i >= permissions.length) {
                    break;
                }
                if (activity.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissionList.add(permissions[i]);
                }
                i++;
            }
            if (!requestPermissionList.isEmpty()) {
                // Request code 1 identifies this prompt in the activity's permission result
                // callback.
                activity.requestPermissions(requestPermissionList.toArray(new String[requestPermissionList.size()]), 1);
            }
        }
    }
}
