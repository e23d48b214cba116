package com.netease.mrzhna;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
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
        } else if (resultCode == PermissionNotification.PERMISSION_REQUEST && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The system asks for the permissions; the game goes on meanwhile.
            requestPermissions(PermissionNotification.STORAGE_PERMISSIONS, PermissionNotification.PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                // A refusal brings the second dialog: the settings page or the end of the game.
                Intent intent = new Intent(this, PermissionNotification.class);
                intent.putExtra(PermissionNotification.FIRST_TIME_REQUEST_PERMISSION, false);
                startActivityForResult(intent, PermissionNotification.PERMISSION_NOTIFICATION);
                return;
            }
        }
    }
}
