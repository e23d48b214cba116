package com.netease.mrzhna;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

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
            if (button != null && button.getVisibility() == Button.VISIBLE) {
                System.out.println("Button: " + button.getText());
            }
        }

        screen.start().resume();
        next = shadowOf(screen.get()).getNextStartedActivity();
        System.out.println("Nothing left to grant: PermissionNotification returns to "
                + next.getComponent().getClassName() + " with EXIT_GAME "
                + next.getBooleanExtra(PermissionNotification.EXIT_GAME, true));
        launcher.newIntent(next);
        System.out.println(launcher.get().isFinishing() ? "Launcher ends the game" : "Launcher stays: the game goes on");
    }
}
