/*
 * A RelativeLayout that acts as a single button built from a layout resource, taking over that
 * layout's children so the whole area receives focus and clicks. The setters find a child by id
 * and change it only when it is the matching widget type. Three listener setters wrap the
 * one-method OnClickListener into single-click, long-click or double-click handling, and the
 * double-click variant keeps the time of the previous tap in timestamp.
 */
package com.miverel.esafeme.launcher.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RelativeLayoutButton extends RelativeLayout {

    /**
     * One callback type serves single, long and double clicks alike.
     */
    public interface OnClickListener {
        void doAction();
    }

    /**
     * Time in milliseconds of the previous tap, seen by the double-click handler; 0 until the
     * first tap.
     */
    private long timestamp = 0;

    public RelativeLayoutButton(Context context) {
        super(context);
    }

    /*
        Instantiate a new RelativeLayoutButton from the XML layout ID
        The children of the inflated RelativeLayout are moved into this button and made
        non-clickable, so that the button itself receives the focus and the clicks
     */
    public RelativeLayoutButton(Context context, int id) {

        super(context);

        // With a non-Activity context the constructor stops here, leaving an empty layout that is
        // not made clickable.
        if (!(context instanceof Activity)) {
            return;
        }

        View view = LayoutInflater.from(context).inflate(id, null, false);

        // A layout whose root is not a RelativeLayout also leaves this button empty and not
        // clickable.
        if (!(view instanceof RelativeLayout)) {
            return;
        }

        RelativeLayout relativeLayout = (RelativeLayout) view;

        // Always takes index 0, because each removal shifts the remaining children down. Each
        // child must leave its old parent before addView will accept it.
        while (relativeLayout.getChildCount() > 0) {
            View v = relativeLayout.getChildAt(0);
            relativeLayout.removeViewAt(0);
            this.addView(v);
            v.setClickable(false);
            v.setFocusable(false);
            v.setFocusableInTouchMode(false);
        }

        relativeLayout.removeAllViews();

        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(false);
    }

    public RelativeLayoutButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing when the id is missing or names a view that is not a TextView.
     */
    public void setText(int id, CharSequence text) {

        View view = this.findViewById(id);

        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    public void setTextColor(int id, int color) {

        View view = this.findViewById(id);

        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        }
    }

    public void setImageDrawable(int id, Drawable drawable) {

        View view = this.findViewById(id);

        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        }
    }

    public void setImageResource(int id, int imageId) {

        View view = this.findViewById(id);

        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(imageId);
        }
    }

    /**
     * Uses the same click slot as setOnDoubleClickListener, so whichever of the two is called last
     * replaces the other.
     */
    public void setOnClickListener(final OnClickListener onClickListener) {
        super.setOnClickListener(v -> onClickListener.doAction());
    }

    public void setOnLongClickListener(final OnClickListener onClickListener) {
        // Returning true consumes the long press, so no ordinary click follows it.
        super.setOnLongClickListener(v -> {onClickListener.doAction(); return true;});
    }

    public void setOnDoubleClickListener(final OnClickListener onClickListener) {

        super.setOnClickListener(v -> {
            // Example: the first tap compares against timestamp 0, so the gap is huge and nothing
            // fires. Taps at 1000 and 1200 ms give a 200 ms gap, 200 <= 300, so the action fires.
            // A third tap at 1600 ms gives 400 ms and does not fire. The timestamp is updated on
            // every tap, including one that fires.
            long millisCounter = System.currentTimeMillis() - timestamp;
            timestamp = System.currentTimeMillis();
            if (millisCounter <= DOUBLE_CLICK_TIMEOUT) {
                onClickListener.doAction();
            }
        });
    }

    private static final int DOUBLE_CLICK_TIMEOUT = 300;
}
