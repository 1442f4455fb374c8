package com.miverel.esafeme.launcher.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.miverel.esafeme.launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void splashShowsVersion() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("3.4.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
    }
}
