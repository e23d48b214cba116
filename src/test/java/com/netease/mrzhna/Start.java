/*
 * Walks once through the first start and prints each step instead of asserting. Launcher opens the
 * screen, and the first dialog's message and usable buttons are printed. Confirm is pressed and
 * its result is fed back to Launcher. A grant of both permissions then shows where Launcher goes
 * next.
 */
package com.netease.mrzhna;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start under Robolectric, its host here (README's start command; not one of the tests):
 * runs Launcher and prints what the user sees and where the app goes.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        ActivityController<Launcher> launcher = Robolectric.buildActivity(Launcher.class).setup();
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        System.out.println("Launcher opens " + next.getComponent().getClassName());

        ActivityController<PermissionNotification> screen =
                Robolectric.buildActivity(PermissionNotification.class, next).create();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            // getButton can give null for a button the dialog doesn't have, or a hidden one, so
            // both are skipped.
            if (button != null && button.getVisibility() == Button.VISIBLE) {
                System.out.println("Button: " + button.getText());
            }
        }

        // Unlike in the tests, the screen is resumed before the click, while the permissions are
        // not yet granted.
        screen.start().resume();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirm hands back PERMISSION_REQUEST, so Launcher's onActivityResult calls
        // requestPermissions, which supplies the permission list printed next.
        shadowOf(launcher.get()).receiveResult(next, shadowOf(screen.get()).getResultCode(),
                shadowOf(screen.get()).getResultIntent());
        System.out.println("Confirm: Launcher opens " + shadowOf(launcher.get()).getNextStartedActivity().getAction()
                + " for " + String.join(", ", shadowOf(launcher.get()).getLastRequestedPermission().requestedPermissions));

        // Granting at the application level first keeps the system's view in line with the
        // all-granted results passed straight to onRequestPermissionsResult.
        shadowOf(launcher.get().getApplication()).grantPermissions(PermissionNotification.STORAGE_PERMISSIONS);
        launcher.get().onRequestPermissionsResult(PermissionNotification.PERMISSION_REQUEST,
                PermissionNotification.STORAGE_PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED,
                        PackageManager.PERMISSION_GRANTED});
        // With every result granted, Launcher's loop starts no activity and Launcher doesn't
        // finish.
        Intent after = shadowOf(launcher.get()).getNextStartedActivity();
        System.out.println("Granted: " + (launcher.get().isFinishing() ? "Launcher ends the game"
                : after == null ? "Launcher stays: the game goes on" : "Launcher opens " + after));
    }
}
