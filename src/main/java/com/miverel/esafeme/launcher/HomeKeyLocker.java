package com.miverel.esafeme.launcher;

import android.app.Activity;
import android.view.View;

import com.miverel.esafeme.launcher.util.OverlayView;

/**
 * Keeps the home key from leaving the lock screen: an empty overlay window stays on top while
 * locked.
 */
public class HomeKeyLocker {

    private OverlayView overlayView;
    private View view;

    public void lock(Activity activity) {
        if (view == null) {
            overlayView = new OverlayView(activity);
            overlayView.setWidth(0);
            overlayView.setHeight(0);
            view = new View(activity);
            overlayView.add(view);
        }
    }

    public void unlock() {
        if (view != null) {
            overlayView.remove(view);
            view = null;
        }
    }
}
