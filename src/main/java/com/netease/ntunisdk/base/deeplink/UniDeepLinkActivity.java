package com.netease.ntunisdk.base.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.ntunisdk.base.UniSdkUtils;

/**
 * Opened from a notification: brings the game back by starting the app's launch activity.
 */
public class UniDeepLinkActivity extends Activity {
    private static final String TAG = "UniDeepLinkActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        UniSdkUtils.i(TAG, "onCreate: " + getIntent() + ", launch: " + launch);
        if (launch != null) {
            startActivity(launch);
        }
        finish();
    }
}
