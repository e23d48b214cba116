/*
 * Shows a storage-permission prompt and returns the user's choice to the activity that started it,
 * or returns to Launcher once the permissions are held. The FIRST_TIME_REQUEST_PERMISSION extra
 * chooses between two dialogs: one with a single confirm button, and one with confirm and cancel
 * buttons. Either button sets an activity result carrying EXIT_OR_SETTING and finishes. onResume
 * re-checks every entry of mPermissions each time the activity comes to the front, and when all
 * are granted it restarts Launcher with EXIT_GAME false. String resources are looked up by name at
 * runtime, so the dialogs depend on those names existing in the package.
 */
package com.netease.mrzhna;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PermissionNotification extends Activity {
    public static final String SKIP_NOTIFICATION = "__skip_permission_notification";
    public static final String FIRST_TIME_REQUEST_PERMISSION = "__first_time_request_permission";
    public static final String EXIT_GAME = "__exit_game_app";
    public static final String EXIT_OR_SETTING = "__exit_or_setting";
    public static final int PERMISSION_REQUEST = 123456;
    public static final int PERMISSION_NOTIFICATION = 123457;

    private TextView mSetting;
    private TextView mCancel;
    private RelativeLayout mFunc;
    /**
     * The storage permissions that the dialogs ask for; Launcher requests them.
     */
    static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private String[] mPermissions = STORAGE_PERMISSIONS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_notification);
        // The extra defaults to true, so an intent without it gets the first-time dialog.
        boolean firstRequest = getIntent().getBooleanExtra(FIRST_TIME_REQUEST_PERMISSION, true);
        Log.d("[azx]", "PermissionNotification.onCreate " + " firstRequest:" + firstRequest);
        if (firstRequest) {
            showFirstRequestDialog();
        } else {
            showSecondRequestDialog();
        }
    }

    private void showFirstRequestDialog() {
        Log.d("[azx]", "PermissionNotification.showFirstRequestDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getStringId("neox_permission_notification"));
        builder.setCancelable(false);
        builder.setPositiveButton(getStringId("neox_confirm"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("[azx]", "showFirstRequestDialog PositiveButton Click");
                // The result code is PERMISSION_REQUEST here and PERMISSION_NOTIFICATION in the
                // second dialog, which lets the caller tell the two dialogs apart; confirm always
                // sends EXIT_OR_SETTING false.
                setResultRequestOrExit(PERMISSION_REQUEST, false);
            }
        });
        builder.show();
    }

    private void showSecondRequestDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String message = "";
        Context context = this.getApplicationContext();
        // The message stays empty when every permission is already granted or there is no
        // application context, so the dialog then shows only its buttons.
        if (context != null && !checkAllRights(context)) {
            message = this.getResources().getString(getStringId("neox_permission_storage_confirm"));
        }
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getStringId("neox_confirm"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("[azx]", "showSecondRequestDialog PositiveButton Click");
                setResultRequestOrExit(PERMISSION_NOTIFICATION, false);
            }
        });
        builder.setNegativeButton(getStringId("neox_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("[azx]", "showSecondRequestDialog NegativeButton Click");
                // Cancel is the only button that sets EXIT_OR_SETTING to true.
                setResultRequestOrExit(PERMISSION_NOTIFICATION, true);
            }
        });
        builder.show();
    }

    private void setResultRequestOrExit(int requestCode, boolean bExit) {
        Intent intent = new Intent();
        intent.putExtra(EXIT_OR_SETTING, bExit);
        // The constant is passed as the result code, not a request code; finish() then delivers it
        // together with the intent to the activity that started this one for a result.
        setResult(requestCode, intent);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This also runs right after onCreate, so if the permissions are already granted the
        // dialog is bypassed and Launcher is brought back at once.
        if (checkAllRights(this.getApplicationContext()))
            backToExit(false);
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes this activity; backToExit then brings Launcher to the
        // front with EXIT_GAME false.
        super.onBackPressed();
        backToExit(false);
    }

    private void backToExit(boolean exit) {
        Log.d("[azx]", "PermissionNotification.backToExit " + " isExit:" + exit);
        Intent intent = new Intent(this, Launcher.class);
        // CLEAR_TOP removes any activities above an existing Launcher in the task, so that
        // instance is reused rather than a new one stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXIT_GAME, exit);
        startActivity(intent);
        finish();
    }

    private int getStringId(String name) {
        // Returns 0 when no string of that name exists in this package.
        return this.getResources().getIdentifier(name, "string", this.getPackageName());
    }

    private boolean checkSinglePermission(Context context, String permission) {
        if (context == null || permission == null) {
            return false;
        }

        // Below API 23 a permission is never reported as granted
        boolean hasPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int ret = context.checkSelfPermission(permission);
            if (ret == PackageManager.PERMISSION_GRANTED)
                hasPermission = true;
        }
        return hasPermission;
    }

    private boolean checkAllRights(Context context) {
        // Stops at the first missing permission; an empty array would count as all granted.
        for (int i = 0; i < mPermissions.length; i++) {
            if (!checkSinglePermission(context, mPermissions[i]))
                return false;
        }
        return true;
    }

}
