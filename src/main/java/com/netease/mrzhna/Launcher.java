package com.netease.mrzhna;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

/**
 * The app's start. Shows PermissionNotification first and acts on what it hands back; the engine's
 * own view is not part of this layer.
 */
public class Launcher extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean skip = getIntent().getBooleanExtra(PermissionNotification.SKIP_NOTIFICATION, false);
        Log.d("[azx]", "Launcher.onCreate " + " skipNotification:" + skip);
        if (!skip) {
            Intent intent = new Intent(this, PermissionNotification.class);
            startActivityForResult(intent, PermissionNotification.PERMISSION_REQUEST);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean exit = intent.getBooleanExtra(PermissionNotification.EXIT_GAME, false);
        Log.d("[azx]", "Launcher.onNewIntent " + " isExit:" + exit);
        if (exit) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean exit = data != null && data.getBooleanExtra(PermissionNotification.EXIT_OR_SETTING, false);
        Log.d("[azx]", "Launcher.onActivityResult " + " resultCode:" + resultCode + " isExit:" + exit);
        if (exit) {
            finish();
        } else if (resultCode == PermissionNotification.PERMISSION_NOTIFICATION) {
            // The user turns the permission on in this app's page of the system settings.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        }
        // PERMISSION_REQUEST: PermissionNotification lists no permission, so nothing is requested
        // and the game goes on.
    }
}
