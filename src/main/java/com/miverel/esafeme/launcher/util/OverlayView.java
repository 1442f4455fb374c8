package com.miverel.esafeme.launcher.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * Class used to overlay view.
 */
public class OverlayView {
    private final Context context;
    /**
     * Both dimensions default to MATCH_PARENT; the setters only affect later calls to add(View).
     */
    private int width = WindowManager.LayoutParams.MATCH_PARENT;
    private int height = WindowManager.LayoutParams.MATCH_PARENT;

    /**
     * Class constructor.
     * @param context the context
     */
    public OverlayView(Context context) {
        this.context = context;
    }

    /**
     * Displays view in an overlay window.
     * @param pView the view to be displayed in overlay window
     */
    public void add(View pView) {
        WindowManager.LayoutParams params;
        // From Android 5.1 an accessibility overlay window is used, a type meant for an
        // accessibility service context; older versions use the system error window type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // FLAG_NOT_TOUCH_MODAL lets touches outside the overlay reach the windows behind it.
            params = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        }
        else {
            params = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
        }
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // A view that already has a parent is attached, so it is never added twice.
        if (wm != null && pView != null && pView.getParent() == null) {
            wm.addView(pView, params);
        }
    }

    /**
     * Displays view in an overlay window.
     * @param pView the view to be displayed in overlay window
     * @param params parameters to set to overlay window (size, gravity, flags...)
     */
    public void add(View pView, WindowManager.LayoutParams params) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null && pView != null && pView.getParent() == null) {
            wm.addView(pView, params);
        }
    }

    /**
     * Removes an overlay window.
     * @param pView the overlay view to be removed
     */
    public void remove(View pView) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Only an attached view is removed, so a second call does nothing.
        if (wm != null && pView != null && pView.getParent() != null) {
            wm.removeView(pView);
        }
    }

    public int getWidth() { return width; }

    public void setWidth(int width) { this.width = width; }

    public int getHeight() { return height; }

    public void setHeight(int height) { this.height = height; }
}
