/*
 * A FrameLayout that paints a drawable over the system-window insets it receives. fitSystemWindows
 * stores the insets and turns drawing on; draw then fills the top and bottom strips across the
 * full width and the left and right strips between them, on top of the children. The drawable is
 * the first attribute of the layout's styleable.
 */
package com.QuariRio.RadioPlayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    /**
     * Painted over each inset area; null when the XML gives no drawable, and then nothing is
     * drawn.
     */
    private Drawable scrimDrawable;

        private Rect insets;
        private InsetsCallback insetsCallback;

        /**
         * Reused for all four strips on every draw, so no Rect is allocated per frame.
         */
        private Rect scrimBounds = new Rect();

        public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(context, attrs, 0);
        }

        public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init(context, attrs, defStyle);
        }

    /**
     * getDrawable(0) reads the first attribute in the styleable, and recycle returns the
     * TypedArray to the system, which must happen after its last read.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
            final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
            if (array == null) {
                return;
            }

            scrimDrawable = array.getDrawable(0);
            array.recycle();

            // Drawing stays off until fitSystemWindows supplies insets, because there is nothing
            // to paint before then.
            setWillNotDraw(true);
        }
        @Override
        public void draw(Canvas canvas) {
            // super.draw runs first so the scrim lands over the children. For example, a 1080x1920
            // view with top 63 and bottom 126 insets gets strips 0–63 and 1794–1920, and
            // zero-width side strips.
            super.draw(canvas);
            final int width = getWidth();
            final int height = getHeight();
            if (insets != null && scrimDrawable != null) {
                final int sc = canvas.save();
                // Offsetting by the scroll position keeps the strips at the visible edges when the
                // content is scrolled.
                canvas.translate(getScrollX(), getScrollY());

                scrimBounds.set(0, 0, width, insets.top);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);

                scrimBounds.set(0, height - insets.bottom, width, height);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);

                scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);

                scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
                scrimDrawable.setBounds(scrimBounds);
                scrimDrawable.draw(canvas);

                canvas.restoreToCount(sc);
            }
        }

        @Override
        protected boolean fitSystemWindows(Rect insets) {
            // Copied because the caller may reuse the Rect it passes.
            this.insets = new Rect(insets);
            setWillNotDraw(scrimDrawable == null);
            android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
            // Returning true marks the insets as consumed, so this view handles them itself.
            return true;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (scrimDrawable != null) {
                // With the callback set, the drawable can invalidate this view, for example when
                // it animates; it is cleared on detach so the drawable does not keep a detached
                // view.
                scrimDrawable.setCallback(this);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (scrimDrawable != null) {
                scrimDrawable.setCallback(null);
            }
        }

        public void setOnInsetsCallback(InsetsCallback insetsCallback) {
            this.insetsCallback = insetsCallback;
        }

        public interface InsetsCallback {
        }
    }
