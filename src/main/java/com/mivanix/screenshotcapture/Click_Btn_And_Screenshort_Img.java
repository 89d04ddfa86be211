package com.mivanix.screenshotcapture;

import android.app.Application;
import android.content.Intent;

/**
 * The application. Keeps the screen capture consent (result code and data intent) that the home
 * screen receives, so the capture service can rebuild its MediaProjection for every capture.
 */
public class Click_Btn_And_Screenshort_Img extends Application {

    private Intent intent;
    private int resultCode;

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }
}
