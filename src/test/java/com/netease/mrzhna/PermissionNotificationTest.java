/*
 * Runs Launcher and PermissionNotification together under Robolectric and checks each path through
 * the two dialogs. openScreen builds Launcher, takes the intent it started and builds the screen
 * from a copy of it. click presses a dialog button and drains the main looper. answer checks the
 * result code, the exit flag and that the screen is finishing, then delivers that result to
 * Launcher. The three fields are set by openScreen and read by answer and
 * assertReturnedToLauncher, so every test must call openScreen before either of them.
 */
package com.netease.mrzhna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Launcher and PermissionNotification as the app joins them: Launcher starts the screen for a
 * result and receives what the screen hands back.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionNotificationTest {

    private ActivityController<Launcher> launcherController;
    private Launcher launcher;
    /**
     * The intent Launcher really started; results go back against it, and the resume test rebuilds
     * the screen from it unchanged.
     */
    private Intent screenIntent;

    /** Starts Launcher and the PermissionNotification it asks for, created but not yet resumed. */
    private PermissionNotification openScreen(Boolean firstTime) {
        launcherController = Robolectric.buildActivity(Launcher.class).setup();
        launcher = launcherController.get();
        screenIntent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PermissionNotification.class.getName(), screenIntent.getComponent().getClassName());
        // A copy, so the first-time extra never lands on screenIntent, which answer passes to
        // receiveResult.
        Intent intent = new Intent(screenIntent);
        // Passing null leaves the extra out, and the tests expect the first dialog in that case.
        if (firstTime != null) {
            intent.putExtra(PermissionNotification.FIRST_TIME_REQUEST_PERMISSION, firstTime.booleanValue());
        }
        // Only create runs, which is already enough for the dialog the tests read.
        return Robolectric.buildActivity(PermissionNotification.class, intent).create().get();
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Drains anything the click posted to the main looper, so the screen's result is set
        // before it is checked.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Checks the result the screen hands back, then hands it to Launcher, as Android does when the
     * screen finishes.
     */
    private void answer(PermissionNotification screen, int resultCode, boolean exitOrSetting) {
        assertEquals(resultCode, shadowOf(screen).getResultCode());
        assertEquals(exitOrSetting, shadowOf(screen).getResultIntent()
                .getBooleanExtra(PermissionNotification.EXIT_OR_SETTING, !exitOrSetting));
        assertTrue(screen.isFinishing());
        // Passing the original request intent lets Robolectric deliver the result under the
        // request code Launcher used to start the screen.
        shadowOf(launcher).receiveResult(screenIntent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    @Test
    public void firstDialogConfirmRequestsTheStoragePermissions() {
        PermissionNotification screen = openScreen(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.neox_permission_notification),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Confirm", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        click(DialogInterface.BUTTON_POSITIVE);
        // On the first dialog, Confirm hands back PERMISSION_REQUEST without the exit flag, so
        // Launcher stays and asks the system for both storage permissions.
        answer(screen, PermissionNotification.PERMISSION_REQUEST, false);
        assertFalse(launcher.isFinishing());
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(launcher).getLastRequestedPermission().requestedPermissions);

        // One denial among the results is enough: Launcher's loop stops at the first non-granted
        // value and opens the screen again.
        launcher.onRequestPermissionsResult(PermissionNotification.PERMISSION_REQUEST,
                PermissionNotification.STORAGE_PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED,
                        PackageManager.PERMISSION_DENIED});
        Intent second = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PermissionNotification.class.getName(), second.getComponent().getClassName());
        // The default is true, so only an explicit false extra passes, marking the second dialog.
        assertFalse(second.getBooleanExtra(PermissionNotification.FIRST_TIME_REQUEST_PERMISSION, true));
    }

    @Test
    public void secondDialogConfirmOpensTheAppSettings() {
        PermissionNotification screen = openScreen(false);
        assertEquals("Cancel", ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        click(DialogInterface.BUTTON_POSITIVE);
        // On the second dialog, Confirm hands back PERMISSION_NOTIFICATION, which Launcher turns
        // into its page in the system settings.
        answer(screen, PermissionNotification.PERMISSION_NOTIFICATION, false);
        Intent settings = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The URI is built from the package name of the app under test.
        assertEquals(Uri.parse("package:com.netease.mrzhna"), settings.getData());
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void secondDialogCancelEndsTheGame() {
        PermissionNotification screen = openScreen(false);
        click(DialogInterface.BUTTON_NEGATIVE);
        // Cancel hands back the same result code with the exit flag set, and Launcher checks that
        // flag first, so it finishes without opening settings.
        answer(screen, PermissionNotification.PERMISSION_NOTIFICATION, true);
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void backAndResumeOnceGrantedReturnToLauncherWithoutExiting() {
        PermissionNotification screen = openScreen(null);
        screen.onBackPressed();
        assertReturnedToLauncher(screen);

        // Granting at the application level lets the rebuilt screen see both permissions when it
        // resumes.
        shadowOf(screen.getApplication()).grantPermissions(PermissionNotification.STORAGE_PERMISSIONS);
        ActivityController<PermissionNotification> resumed = Robolectric.buildActivity(
                PermissionNotification.class, screenIntent).create().start().resume();
        assertReturnedToLauncher(resumed.get());
    }

    private void assertReturnedToLauncher(PermissionNotification screen) {
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), back.getComponent().getClassName());
        // Masking limits the check to the CLEAR_TOP bit, so other flags on the intent don't
        // matter.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(screen.isFinishing());

        // The default is true, so a missing EXIT_GAME extra fails here.
        assertFalse(back.getBooleanExtra(PermissionNotification.EXIT_GAME, true));
        // Handing the intent to the running Launcher acts as CLEAR_TOP bringing it back; with
        // EXIT_GAME false, onNewIntent leaves it running.
        launcherController.newIntent(back);
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void launcherEndsOnExitGameAndSkipsTheScreenWhenTold() {
        Activity skipped = Robolectric.buildActivity(Launcher.class,
                new Intent().putExtra(PermissionNotification.SKIP_NOTIFICATION, true)).setup().get();
        // With SKIP_NOTIFICATION set, Launcher's onCreate starts no activity.
        assertNull(shadowOf(skipped).getNextStartedActivity());

        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
        // EXIT_GAME through onNewIntent is the other way Launcher finishes, apart from the exit
        // flag in a result.
        controller.newIntent(new Intent().putExtra(PermissionNotification.EXIT_GAME, true));
        assertTrue(controller.get().isFinishing());
    }
}
