/*
 * Empty activity that MainActivity enables briefly while it starts the home intent.
 */
package com.miverel.esafeme.launcher.activity;

import androidx.appcompat.app.AppCompatActivity;

public class FakeHomeActivity extends AppCompatActivity {
}
