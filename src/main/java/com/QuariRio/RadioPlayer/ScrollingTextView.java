/*
 * A TextView that always reports itself focused and ignores focus losses, so a marquee keeps
 * running even when another view holds the real focus.
 */
package com.QuariRio.RadioPlayer;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context) {
		super(context);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * TextView's marquee scrolls only when it counts as focused, so answering true keeps it
	 * running.
	 */
	@Override
	public boolean isFocused() {
		return true;
	}

	/**
	 * Focus losses never reach TextView, so nothing stops the marquee when focus moves away.
	 */
	@Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (focused) {
        	super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /**
     * Window focus losses are dropped for the same reason.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
        	super.onWindowFocusChanged(focused);
        }
    }
}
