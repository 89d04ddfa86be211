package com.mivanix.screenshotcapture.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.mivanix.screenshotcapture.R;

/**
 * Support screen, opened from the info button of the settings screen.
 */
public class Application_Suport_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.application_suport);
    }
}
