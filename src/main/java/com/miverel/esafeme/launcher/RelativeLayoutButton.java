/*
 * A clickable RelativeLayout that takes over the child views of an inflated layout resource and
 * lets callers set text, text color and images on those children by view id. The children are made
 * non-clickable and unfocusable so that taps land on the container and its single click listener.
 */
package com.miverel.esafeme.launcher;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

// Special class : A RelativeLayout "clickable", containing TextView
public class RelativeLayoutButton extends RelativeLayout {
 
	public RelativeLayoutButton(Context context, int ressource) {
		super(context);
		// Content is only added for an Activity context whose resource has a RelativeLayout root;
		// otherwise the button stays empty and the setters find nothing.
		if (context instanceof Activity) {
			View v = LayoutInflater.from(context).inflate(ressource, null, false);
			if (v instanceof RelativeLayout) {
				setClickable(true);
				setFocusable(true);
				setFocusableInTouchMode(false);
				RelativeLayout layout = (RelativeLayout) v;
				// Always takes index 0, because each removal shifts the rest down. This moves the
				// children across in their original order, and addView keeps each child's
				// LayoutParams, including relative rules that refer to ids.
				while (layout.getChildCount() > 0) {
					View vchild = layout.getChildAt(0);
					layout.removeViewAt(0);
					addView(vchild);
					vchild.setClickable(false);
					vchild.setFocusable(false);
					vchild.setFocusableInTouchMode(false);
				}
				layout.removeAllViews();
			}
		}
	}

	public void setText(int id, CharSequence text) {
		// A missing id or a view of the wrong type is ignored silently.
		View v = findViewById(id);
		if (v != null) {
			if (v instanceof TextView) {
				((TextView) v).setText(text);
			}
		}
	}
	
	public void setTextColor(int id, int color) {
		View v = findViewById(id);
		if (v != null) {
			if (v instanceof TextView) {
				((TextView) v).setTextColor(color);
			}
		}
	}
	
	public void setImageDrawable(int id, Drawable drawable) {
		View v = findViewById(id);
		if (v != null) {
			if (v instanceof ImageView) {
				((ImageView) v).setImageDrawable(drawable);
			}
		}
	}
	
	public void setImageResource(int id, int image_resource_id) {
		View v = findViewById(id);
		if (v != null) {
			if (v instanceof ImageView) {
				((ImageView) v).setImageResource(image_resource_id);
			}
		}
	}
}
