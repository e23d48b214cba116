/*
 * Stand-in for the CC screen recorder library, which cannot be had here. It keeps the screen-capture
 * result that it is handed, so its caller can see it, and captures nothing.
 */
package com.netease.cc.screen_record.codec;

import android.app.Activity;
import android.content.Intent;

public class CCRecorder {
    public Activity activity;
    public int requestCode;
    public int resultCode;
    public Intent data;

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }
}
