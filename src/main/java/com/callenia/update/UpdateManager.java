/*
 * Runs an in-app update: checkUpdate takes a version name and a download URL, and a background
 * thread stores them and posts a reminder to updateHandler. On the handler's thread, the reminder
 * dialog's update button leads to checkUpdateCompleted, which shows a progress dialog and starts
 * DownloadThread. That thread writes the APK to disk and reports progress, completion, errors or
 * cancellation back through updateHandler. A successful download ends in installApk. Worker
 * threads and the handler share the static download URL and the progress, canceled, hasNewVersion
 * and newVersion fields; the threads write them and the handler reads them when a message arrives.
 */
package com.callenia.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpdateManager {
    public static final String Check_Update = "open/version";
    /**
     * Message codes for updateHandler; each one is sent from a worker thread or a dialog button
     * and dispatched in handleMessage.
     */
    private static final int UPDATE_CHECKCOMPLETED = 1;
    private static final int UPDATE_DOWNLOADING = 2;
    private static final int UPDATE_DOWNLOAD_CANCELED = 5;
    private static final int UPDATE_DOWNLOAD_COMPLETED = 4;
    private static final int UPDATE_DOWNLOAD_ERROR = 3;
    private static final int UPDATE_DOWNLOAD_REMINDER = 6;
    public static String UPDATE_DOWNURL = "";
    public static String UPDATE_SAVENAME = "new_version.apk";
    /**
     * The download is saved as UPDATE_SAVENAME inside this folder, and installApk reads it from
     * the same place.
     */
    private String apkfolder = FileUtil.jjhgamePath + "apk/";
    /**
     * Written by cancelDownload and read by the download loop after each chunk is written.
     */
    private Boolean canceled;
    private long downloadId = 0;
    private Boolean hasNewVersion;
    private Context mContext;
    private String newVersion;
    private int progress;
    private UpdateCallBack updateCallBack;
    private ProgressDialog updateProgressDialog;
    /**
     * Only value 1 gets a reminder dialog without a cancel button; any other value adds one.
     */
    private int update_type = 1;

    /**
     * Streams UPDATE_DOWNURL into the APK file and reports each step to updateHandler as messages,
     * never touching the UI directly.
     */
    class DownloadThread extends Thread {
        DownloadThread() {
        }

        @Override
        public void run() {
            try {
                URL url = new URL(UpdateManager.UPDATE_DOWNURL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                // HttpURLConnection returns -1 here when the server sends no length.
                int length = conn.getContentLength();
                InputStream ins = conn.getInputStream();
                FileUtil.createDir(UpdateManager.this.apkfolder);
                File ApkFile = new File(UpdateManager.this.apkfolder, UpdateManager.UPDATE_SAVENAME);
                // Any earlier download with the same name is removed before writing starts.
                if (ApkFile.exists()) {
                    ApkFile.delete();
                }
                FileOutputStream fos = new FileOutputStream(ApkFile);
                int count = 0;
                byte[] buf = new byte[512];
                // Copy the download to the APK file, reporting progress, until the stream ends or the user cancels
                while (true) {
                    int numread = ins.read(buf);
                    count += numread;
                    // A percentage for the progress dialog: 25600 bytes of 102400 gives 0.25 × 100
                    // = 25.
                    UpdateManager.this.progress = (int) (((float) count / length) * 100.0f);
                    // The message carries no value; the handler reads the progress field when it
                    // runs, so it shows whatever value was written last.
                    UpdateManager.this.updateHandler.sendMessage(UpdateManager.this.updateHandler.obtainMessage(UPDATE_DOWNLOADING));
                    // read returns -1 at end of stream, which ends the loop and reports
                    // completion.
                    if (numread <= 0) {
                        UpdateManager.this.updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_COMPLETED);
                        break;
                    }
                    fos.write(buf, 0, numread);
                    // Cancellation is noticed only between 512-byte chunks, after the current
                    // chunk has already been written.
                    if (UpdateManager.this.canceled.booleanValue()) {
                        break;
                    }
                }
                if (UpdateManager.this.canceled.booleanValue()) {
                    // The canceled message closes the progress dialog without starting the
                    // installer.
                    UpdateManager.this.updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_CANCELED);
                }
                fos.close();
                ins.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // The exception text travels as message.obj and becomes the error string in
                // downloadCompleted.
                UpdateManager.this.updateHandler.sendMessage(UpdateManager.this.updateHandler.obtainMessage(UPDATE_DOWNLOAD_ERROR, e.getMessage()));
            } catch (IOException e) {
                e.printStackTrace();
                UpdateManager.this.updateHandler.sendMessage(UpdateManager.this.updateHandler.obtainMessage(UPDATE_DOWNLOAD_ERROR, e.getMessage()));
            }
        }
    }

    /**
     * Must be built on a thread with a Looper, because the updateHandler field initializer uses
     * the no-argument Handler constructor, which binds to the current thread's Looper.
     */
    public UpdateManager(Context context, UpdateCallBack callBackFun) {
        this.mContext = context;
        this.updateCallBack = callBackFun;
        this.canceled = false;
        getCurVersion();
    }

    public String getNewVersionName() {
        return this.newVersion;
    }

    private String curVersion;

    private void getCurVersion() {
        try {
            PackageInfo pi = this.mContext.getPackageManager().getPackageInfo(this.mContext.getPackageName(), 0);
            this.curVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // Falls back to "1.0.0" when the package manager cannot find this app.
            this.curVersion = "1.0.0";
        }
    }

    /**
     * Both variants use the same update action. setCancelable(false) means back and outside taps
     * cannot close the dialog, so with type 1 the only way out is to update. Any exception, such
     * as one from showing a dialog on a context with no window, is caught and dropped.
     */
    public void showReminderDialog() {
        Dialog dialog;
        try {
            if (this.update_type == 1) {
                dialog = new AlertDialog.Builder(this.mContext).setMessage("请更新最新版本").setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        UpdateManager.this.updateHandler.sendEmptyMessage(UPDATE_CHECKCOMPLETED);
                    }
                }).create();
            } else {
                dialog = new AlertDialog.Builder(this.mContext).setMessage("请更新最新版本").setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        UpdateManager.this.updateHandler.sendEmptyMessage(UPDATE_CHECKCOMPLETED);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                }).create();
            }
            dialog.show();
            dialog.setCancelable(false);
        } catch (Exception e) {
            e.toString();
        }
    }

    public void checkUpdate(final String infoResult, final String dwonUrl, final int update_type) {
        // Reset before the worker thread runs; only startUpdate sets it back to true.
        this.hasNewVersion = false;
        new Thread() {
            @Override
            public void run() {
                String version = infoResult;
                // Nothing happens for a null or empty version or a null URL. An empty URL still
                // passes this check.
                if (version != null && version.length() > 0) {
                    try {
                        String url = dwonUrl;
                        if (url != null) {
                            UpdateManager.this.startUpdate(infoResult, url, update_type);
                        }
                    } catch (Exception e) {
                        UpdateManager.this.newVersion = "";
                        UpdateManager.UPDATE_DOWNURL = "";
                    }
                }
            }
        }.start();
    }

    private void startUpdate(String tempVersion, String dwonUrl, int update_type) {
        this.hasNewVersion = true;
        this.newVersion = tempVersion;
        UPDATE_DOWNURL = dwonUrl;
        this.update_type = update_type;
        // The worker thread posts to the handler instead of building the dialog itself, so the
        // dialog is created on the handler's thread.
        this.updateHandler.sendEmptyMessage(UPDATE_DOWNLOAD_REMINDER);
    }

    public void installApk() {
        String folder = this.apkfolder;
        String saveName = UPDATE_SAVENAME;
        // Logs the download folder at error level on every install attempt.
        Log.e("install", folder);
        // Hand only a package of this game to the installer, which then checks that it is signed as the installed game
        PackageInfo apk = this.mContext.getPackageManager().getPackageArchiveInfo(new File(folder, saveName).getPath(), 0);
        if (apk == null || !this.mContext.getPackageName().equals(apk.packageName)) {
            // Returns without any message when the archive cannot be parsed or belongs to another
            // package.
            return;
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        // From API 24 the APK must be shared through the FileProvider instead of a file:// URI
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File file = new File(this.apkfolder, saveName);
            // Needed because mContext may not be an activity, and starting an activity from
            // another context requires a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The authority must match a FileProvider declared for this app, and the file must lie
            // under a path listed in its path configuration, or getUriForFile throws.
            Uri contentUri = FileProvider.getUriForFile(this.mContext, this.mContext.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(new File(this.apkfolder, saveName)), "application/vnd.android.package-archive");
        }
        this.mContext.startActivity(intent);
        // Called right after the installer activity is launched, not after the install finishes.
        this.updateCallBack.onInstallStart();
    }

    public void downloadPackage() {
        new DownloadThread().start();
    }

    /**
     * All dialogs and progress updates happen here, on the Looper of the thread that built this
     * manager.
     */
    Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case UPDATE_CHECKCOMPLETED:
                    UpdateManager.this.checkUpdateCompleted(UpdateManager.this.hasNewVersion, UpdateManager.this.newVersion);
                    return;
                case UPDATE_DOWNLOADING:
                    UpdateManager.this.downloadProgressChanged(UpdateManager.this.progress);
                    return;
                case UPDATE_DOWNLOAD_ERROR:
                    // Adding "" turns a null exception message into the text "null".
                    UpdateManager.this.downloadCompleted(false, message.obj + "");
                    return;
                case UPDATE_DOWNLOAD_COMPLETED:
                    UpdateManager.this.downloadCompleted(true, "");
                    return;
                case UPDATE_DOWNLOAD_CANCELED:
                    UpdateManager.this.downloadCanceled();
                    return;
                case UPDATE_DOWNLOAD_REMINDER:
                    UpdateManager.this.showReminderDialog();
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Lets the owner react when the installer is started.
     */
    public interface UpdateCallBack {
        void onInstallStart();
    }

    public void cancelDownload() {
        this.canceled = true;
    }

    /**
     * Drops pending messages but does not stop a running DownloadThread, which can still post new
     * ones.
     */
    public void removeHandler() {
        if (this.updateHandler != null) {
            this.updateHandler.removeCallbacksAndMessages(null);
        }
    }

    public void showToastString(String msg) {
        Toast.makeText(this.mContext, msg, Toast.LENGTH_SHORT).show();
    }

    public void downloadProgressChanged(int progress) {
        // Updates are ignored while the dialog is missing or hidden.
        if (this.updateProgressDialog != null && this.updateProgressDialog.isShowing()) {
            this.updateProgressDialog.setProgress(progress);
        }
    }

    public void downloadCompleted(Boolean isSuccess, CharSequence error) {
        if (this.updateProgressDialog != null && this.updateProgressDialog.isShowing()) {
            this.updateProgressDialog.dismiss();
        }
        // On failure or cancel the dialog is only dismissed; the error text is not shown.
        if (isSuccess.booleanValue()) {
            this.updateProgressDialog = null;
            installApk();
        }
    }

    public void checkUpdateCompleted(Boolean hasNewVersion, CharSequence updateInfo) {
        if (hasNewVersion.booleanValue()) {
            this.updateProgressDialog = new ProgressDialog(this.mContext);
            this.updateProgressDialog.setMessage("正在下载最新版本V" + updateInfo + "，请稍等");
            this.updateProgressDialog.setIndeterminate(false);
            this.updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // A maximum of 100 matches the percentage that DownloadThread computes.
            this.updateProgressDialog.setMax(100);
            this.updateProgressDialog.setProgress(0);
            this.updateProgressDialog.show();
            this.updateProgressDialog.setCancelable(false);
            // The dialog is shown before the thread starts, so the first progress message finds it
            // visible.
            downloadPackage();
        }
    }

    public void downloadCanceled() {
        // Shares the failure path: the progress dialog closes and nothing is installed.
        downloadCompleted(false, "");
    }
}
