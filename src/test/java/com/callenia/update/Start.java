package com.callenia.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

// The start: Android launches MainActivity, then the game's script calls the method named in -Dcall
// ("checkUpdate VERSION URL TYPE", "ClearSave" or "TestLog TEXT"); each dialog is answered with its positive button.
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String call = System.getProperty("call", "");
        String[] a = call.split(" ");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        System.out.println("permissions asked: " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        shadowOf(activity).getNextStartedActivity(); // the permission request
        if (a[0].equals("checkUpdate")) {
            activity.checkUpdate(a[1], a[2], Integer.parseInt(a[3]));
        } else if (a[0].equals("ClearSave")) {
            activity.ClearSave();
        } else if (a[0].equals("TestLog")) {
            activity.TestLog(call.substring(8));
        }
        Intent started = null;
        for (long end = System.currentTimeMillis() + 10000; started == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                Button positive = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                if (positive.getVisibility() == View.VISIBLE) {
                    System.out.println("dialog answered with: " + positive.getText());
                    positive.performClick();
                }
            }
            started = shadowOf(activity).getNextStartedActivity();
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getMessage() + (dialog.isShowing() ? " (showing)" : " (closed)"));
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        if (started != null) {
            System.out.println("started: " + started.getAction() + " " + started.getData() + " " + started.getType() + " flags=0x" + Integer.toHexString(started.getFlags()));
        }
        System.out.println("preferences hzquxing: " + activity.getSharedPreferences("hzquxing", 0).getAll());
    }
}
