/*
 * Covers the top strip of the screen with an empty overlay window as tall as the status bar, so
 * touches in that strip reach this window instead of the status bar. The size is fixed once in the
 * constructor. lock adds a new view only while none is held, and unlock removes it and clears the
 * field so a later lock can add one again.
 */
package com.miverel.esafeme.launcher.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * Class used to lock status bar and notifications toolbar.
 */
public class StatusBarLocker {

    private final Context context;
    /**
     * Non-null only between lock and unlock; it is the guard that stops a second overlay window
     * from being added.
     */
    private View view;
    private final int width;
    private final int height;

    public StatusBarLocker(Context context){
        this.context = context;

        width = WindowManager.LayoutParams.MATCH_PARENT;
        // Read once here, so a later change in status bar height is not picked up.
        height = getStatusBarHeight();
    }

    /**
     * Locks Android status bar and notification panel (toolbar).
     */
    public void lock() {
        WindowManager.LayoutParams params;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // FLAG_NOT_TOUCH_MODAL lets touches outside the strip pass to windows behind it, and
            // FLAG_NOT_FOCUSABLE keeps key input away from the overlay.
            params = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        }
        else {
            params = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        }
        params.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null && view == null) {
            // Add an overlay view on top of status bar and notification panel (toolbar)
            view = new View(context);
            wm.addView(view, params);
        }
    }

    /**
     * Unlocks Android status bar and notification panel (toolbar).
     */
    public void unlock() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null && view!=null) {
            // The view may already be detached, and removeView would then fail, so in that case
            // only the field is cleared.
            if (view.getParent() != null) {
                wm.removeView(view);
            }
            view = null;
        }
    }

    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the dimen is not found, which leaves the height at 0, so
        // the overlay covers nothing.
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
