/*
 * Serves as both the background and the touch listener of one view, wired together by
 * createRipple. A down event starts a ValueAnimator that grows the radius from zero to the
 * distance of the farthest corner of the bounds over FILL_MILLIS, redrawing at each step. Up or
 * cancel stops it. The end listener calls the click listener only when that run was not cancelled,
 * and every end clears the radius and the animator field.
 */
package com.gmail.sikambr.alib.strange;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * The background of a view that answers a long press: a circle of the colour grows from the touch
 * point, and once it has filled the view the click listener is called. Lifting the finger earlier
 * cancels it.
 */
public class RippleDrawable extends Drawable implements View.OnTouchListener {
    /**
     * Milliseconds for the circle to reach full size, which is also how long the press has to be
     * held before the click fires.
     */
    private static final long FILL_MILLIS = 1500;

    private final View view;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View.OnClickListener clickListener;
    private ValueAnimator animator;
    private float centerX, centerY, radius;

    /**
     * Private: instances come from createRipple, which also attaches them to the view.
     */
    private RippleDrawable(View view, int color) {
        this.view = view;
        paint.setColor(color);
    }

    public static RippleDrawable createRipple(View view, int color) {
        RippleDrawable drawable = new RippleDrawable(view, color);
        // Replaces the view's background and touch listener. onTouch consumes down, up and cancel,
        // so the view's own click handling does not see those events.
        view.setBackground(drawable);
        view.setOnTouchListener(drawable);
        return drawable;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true for down keeps the rest of the gesture coming to this listener. Move
        // events return false and leave the running circle alone.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                start(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cancel();
                return true;
        }
        return false;
    }

    private void start(float x, float y) {
        // Stops any running circle first, so a new touch always starts from radius zero at the new
        // point.
        cancel();
        centerX = x;
        centerY = y;
        Rect b = getBounds();
        // Example: bounds 0..200 by 0..100 and a touch at (50, 20) give dx 150, dy 80 and an end
        // radius of hypot(150, 80) = 170, which reaches the farthest corner (200, 100).
        float dx = Math.max(x - b.left, b.right - x);
        float dy = Math.max(y - b.top, b.bottom - y);
        animator = ValueAnimator.ofFloat(0, (float) Math.hypot(dx, dy));
        animator.setDuration(FILL_MILLIS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Each start builds a new listener with its own flag, so cancelling one run cannot
            // block the click of a later run.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            // ValueAnimator calls this after onAnimationCancel as well as after a normal finish,
            // so the cleanup below runs for both.
            @Override
            public void onAnimationEnd(Animator animation) {
                // When start() cancels an old run, this runs inside that cancel call, before the
                // new animator is assigned, so the new one is not wiped.
                animator = null;
                radius = 0;
                invalidateSelf();
                if (!cancelled && clickListener != null) {
                    clickListener.onClick(view);
                }
            }
        });
        animator.start();
    }

    private void cancel() {
        if (animator != null) {
            animator.cancel();
        }
        // Resets the radius even when no animator exists, so the circle disappears at once.
        radius = 0;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn at rest, so the area behind the view shows through.
        if (radius > 0) {
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because only the circle is painted and the rest of the bounds stays
        // see-through.
        return PixelFormat.TRANSLUCENT;
    }
}
