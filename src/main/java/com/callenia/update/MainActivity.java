/*
 * Hosts the game in a Unity player activity, asks for the missing storage, install and network
 * permissions as soon as it is created, and passes update requests on to a single UpdateManager
 * that it creates the first time one is needed. It also keeps a small key-value store in the app's
 * private shared preferences.
 */
package com.callenia.update;

import android.os.Bundle;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity {
    private UpdateManager updateMan;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Runs after super.onCreate, so the permission prompt is shown over the activity once it
        // is set up.
        PermissionUtil.requestPermission(this);
    }

    public void checkUpdate(String newVersion, String dwonUrl, int update_type) {
        // The manager is built lazily and then reused, so every later call shares its handler and
        // download state.
        if (this.updateMan == null) {
            // The callback does nothing, so starting the installer has no further effect on this
            // activity.
            this.updateMan = new UpdateManager(this, new UpdateManager.UpdateCallBack() {
                @Override
                public void onInstallStart() {
                }
            });
        }
        this.updateMan.checkUpdate(newVersion, dwonUrl, update_type);
    }

    public void ClearSave() {
        // "FALSE" is also what getSPData returns for a missing key, so after this call the key
        // reads the same as if it had never been set.
        saveSPData("GetURL", "FALSE");
    }

    public void TestLog(String info) {
        Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
    }

    private void saveSPData(String key, String val) {
        // commit writes to disk synchronously before returning, unlike apply.
        getSharedPreferences("hzquxing", MODE_PRIVATE).edit().putString(key, val).commit();
    }

    private String getSPData(String key) {
        return getSharedPreferences("hzquxing", MODE_PRIVATE).getString(key, "FALSE");
    }
}
