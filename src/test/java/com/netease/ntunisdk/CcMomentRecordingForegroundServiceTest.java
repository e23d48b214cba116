/*
 * Checks that starting CcMomentRecordingForegroundService posts a foreground notification and that
 * its binder later hands the start extras to a CCRecorder. It also checks that without a start, or
 * after a restart with a null intent, the recorder gets zeros and null. Before Android 8 the
 * notification has no channel, and tapping it leads through UniDeepLinkActivity to Launcher. The
 * service helper builds and creates the service, and record binds it and drives the binder. Any
 * startCommand must run on the controller before record for its extras to reach the recorder.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;

import com.netease.cc.screen_record.codec.CCRecorder;
import com.netease.mrzhna.Launcher;
import com.netease.ntunisdk.base.deeplink.UniDeepLinkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CcMomentRecordingForegroundServiceTest {

    private static ServiceController<CcMomentRecordingForegroundService> service(Intent intent) {
        return Robolectric.buildService(CcMomentRecordingForegroundService.class, intent).create();
    }

    private static CCRecorder record(ServiceController<CcMomentRecordingForegroundService> controller) {
        controller.bind();
        CcMomentRecordingForegroundService.RecordingServiceBinder binder =
                (CcMomentRecordingForegroundService.RecordingServiceBinder) controller.get().onBind(new Intent());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CCRecorder recorder = new CCRecorder();
        binder.startRecord(activity, recorder);
        // Shows the binder passed the given activity on to the recorder.
        assertSame(activity, recorder.activity);
        // A second call with a null recorder must return without throwing.
        binder.startRecord(activity, null);
        return recorder;
    }

    @Test
    public void startPostsTheNotificationAndBinderHandsOnTheResult() {
        Intent data = new Intent("projection");
        // Extras under the keys whose values the test expects on the recorder; 7 is just a value
        // easy to trace.
        Intent start = new Intent().putExtra("requestCode", 7).putExtra("resultCode", Activity.RESULT_OK)
                .putExtra("data", data);
        // startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand.
        ServiceController<CcMomentRecordingForegroundService> controller = service(start).startCommand(0, 1);

        ShadowService shadow = shadowOf(controller.get());
        Notification notification = shadow.getLastForegroundNotification();
        assertEquals(32961, shadow.getLastForegroundNotificationId());
        assertEquals("Recording screen...", notification.extras.getString(Notification.EXTRA_TITLE));
        // From Android 8 on, the channel id is the service's simple class name.
        assertEquals("CcMomentRecordingForegroundService", notification.getChannelId());

        CCRecorder recorder = record(controller);
        assertEquals(7, recorder.requestCode);
        assertEquals(Activity.RESULT_OK, recorder.resultCode);
        assertEquals("projection", recorder.data.getAction());

        controller.unbind();
        // Unbinding is expected to take the service out of the foreground.
        assertTrue(shadow.isForegroundStopped());
    }

    @Test
    public void beforeAnyStartOrAfterARestartWithoutIntentTheRecorderGetsZerosAndNull() {
        // An intent without extras and no startCommand, so the binder has no stored result yet.
        ServiceController<CcMomentRecordingForegroundService> controller = service(new Intent());
        CCRecorder recorder = record(controller);
        assertEquals(0, recorder.requestCode);
        assertEquals(0, recorder.resultCode);
        assertNull(recorder.data);

        // The system restarts a sticky service with a null intent.
        controller.get().onStartCommand(null, 0, 1);
        // Even with a null intent, the service still goes to the foreground with the same
        // notification id.
        assertEquals(32961, shadowOf(controller.get()).getLastForegroundNotificationId());
        recorder = record(controller);
        // The null-intent restart leaves the recorder with the default values rather than failing.
        assertEquals(0, recorder.resultCode);
        assertNull(recorder.data);
    }

    @Test
    public void beforeAndroid8TheNotificationNamesNoChannel() {
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to N_MR1 (25) so the pre-channel branch runs; the finally restores it so
        // later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            Notification notification = shadowOf(service(new Intent()).startCommand(0, 1).get())
                    .getLastForegroundNotification();
            assertEquals("Recording screen...", notification.extras.getString(Notification.EXTRA_TITLE));
            assertNull(notification.getChannelId());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void notificationTapBringsTheGameBack() {
        ServiceController<CcMomentRecordingForegroundService> controller = service(new Intent()).startCommand(0, 1);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // getSavedIntent reads the intent inside the PendingIntent without sending it.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UniDeepLinkActivity.class.getName(), tap.getComponent().getClassName());

        // setup runs onCreate, which starts the package's launch intent, here Launcher, and
        // finishes the activity.
        UniDeepLinkActivity deepLink = Robolectric.buildActivity(UniDeepLinkActivity.class, tap).setup().get();
        Intent launch = shadowOf(deepLink).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), launch.getComponent().getClassName());
        assertTrue(deepLink.isFinishing());
        // Tapping the notification must not take the service out of the foreground.
        assertFalse(shadowOf(controller.get()).isForegroundStopped());
    }
}
