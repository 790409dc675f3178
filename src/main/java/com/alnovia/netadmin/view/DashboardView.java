package com.alnovia.netadmin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * The speed dial: a grey track of {@link #SWEEP_MAX_ANGLE} degrees and a blue arc for the
 * current position.
 */
public class DashboardView extends View {

    public static final float SWEEP_MAX_ANGLE = 266.0F;
    private static final float START_ANGLE = 90 + (360 - SWEEP_MAX_ANGLE) / 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private float progressAngle;

    public DashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12 * getResources().getDisplayMetrics().density);
    }

    public void resetProgress() {
        setProgressAngle(0);
    }

    /**
     * Draws the arc at the point interpolatedTime of the way from oldAngle to newAngle.
     */
    public void updateProgress(float interpolatedTime, float oldAngle, float newAngle) {
        setProgressAngle(oldAngle + (newAngle - oldAngle) * interpolatedTime);
    }

    private void setProgressAngle(float angle) {
        progressAngle = Math.max(0, Math.min(SWEEP_MAX_ANGLE, angle));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth();
        arcBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setColor(0xffe0e0e0);
        canvas.drawArc(arcBounds, START_ANGLE, SWEEP_MAX_ANGLE, false, paint);
        paint.setColor(0xff1e88e5);
        canvas.drawArc(arcBounds, START_ANGLE, progressAngle, false, paint);
    }

    /**
     * One sweep of the arc up the whole dial and back, shown while the test prepares.
     */
    public class SpinAnimation extends Animation {
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            setProgressAngle(SWEEP_MAX_ANGLE * (1 - Math.abs(2 * interpolatedTime - 1)));
        }
    }
}
