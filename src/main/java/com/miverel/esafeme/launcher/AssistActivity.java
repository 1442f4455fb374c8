package com.miverel.esafeme.launcher;

import android.app.Activity;
import android.os.Bundle;

/**
 * Takes the ASSIST intent while the kiosk runs, and finishes at once.
 */
public class AssistActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
