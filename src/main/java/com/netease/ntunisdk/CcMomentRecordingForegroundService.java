/*
 * Keeps a screen-recording session alive as a foreground service and stores the screen-capture
 * result that arrives in the start intent. A client first starts the service with "requestCode",
 * "resultCode" and "data" extras, then binds and calls the binder's startRecord, which passes that
 * stored result to a recorder. If startRecord runs before onStartCommand, the recorder gets 0, 0
 * and null. Unbinding takes the service out of the foreground.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.netease.cc.screen_record.codec.CCRecorder;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.deeplink.UniDeepLinkActivity;

public class CcMomentRecordingForegroundService extends Service {
    private static final String TAG = "CcMomentRecordingForegroundService";

    private static final String CHANNEL_ID = "CcMomentRecordingForegroundService";
    /**
     * The mask keeps the notification id within 0 to 65535; the same id is used for every
     * startForeground call.
     */
    private static final int ID = 460488897 & 0xFFFF;

    /**
     * These three fields hold the activity-result triple copied from the last non-null start
     * intent, and startRecord reads them later.
     */
    private int requestCode;
    private int resultCode;
    private Intent data;
    /**
     * One binder per service instance, so every bound client reaches this same service.
     */
    private RecordingServiceBinder mBinder = new RecordingServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Runs on each start command; creating a channel whose id already exists leaves it unchanged,
     * so repeats are harmless. Below Android 8 nothing is created.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //重要性等级
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Foreground Service Channel", importance);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                UniSdkUtils.e(TAG, "NotificationManager is null !");
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        UniSdkUtils.i(TAG, "onStartCommand: " + intent + ", " + flags + ", " + startId);

        // On Android 8 and later the channel must exist before a notification that names it is
        // posted.
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, UniDeepLinkActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Context context = getBaseContext();
        // The builder that takes a channel exists only from Android 8, as do channels.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        Notification notification = builder
                .setContentTitle("Recording screen...")
                .setContentIntent(pendingIntent)
                .build();
        // The notification must be posted through startForeground so the service counts as a
        // foreground service during recording.
        startForeground(ID, notification);
        UniSdkUtils.i(TAG, "startForeground done.");

        // A sticky restart by the system brings a null intent, which leaves the kept result as it
        // is. Missing extras default to 0 or null.
        if (intent != null) {
            requestCode = intent.getIntExtra("requestCode", 0);
            resultCode = intent.getIntExtra("resultCode", 0);
            data = intent.getParcelableExtra("data");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        UniSdkUtils.i(TAG, "onUnbind: " + intent);
        // Removes the notification, but a service that was started keeps running until it is
        // stopped.
        stopForeground(true);
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        UniSdkUtils.i(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Replays the stored result into the recorder as though the activity had received it; a null
     * recorder makes this do nothing.
     */
    private void startRecord(final Activity activity, CCRecorder recorder) {
        if (recorder != null) {
            recorder.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public class RecordingServiceBinder extends Binder {
        /**
         * Lets a bound client reach the service's private startRecord.
         */
        public void startRecord(final Activity activity, CCRecorder recorder) {
            UniSdkUtils.i(TAG, "Binder - startLive");
            CcMomentRecordingForegroundService.this.startRecord(activity, recorder);
        }
    }
}
