package com.alnovia.netadmin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One spot of the diagnosis scan: a dot coloured by its state and, while it scans, a ripple whose
 * radius follows the progress (0 to 16 dp beyond the dot).
 */
public class SpotAnimView extends View {

    /** Dot colours by status: 0 waiting, 1 scanning, 2 passed, 3 failed. */
    private static final int[] STATUS_COLORS = {0xff9e9e9e, 0xff1e88e5, 0xff2e9d4a, 0xffe67e22};
    private static final float DOT_RADIUS_DP = 12;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private float progress;
    private int statusType;

    public SpotAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setStatusType(int statusType) {
        this.statusType = statusType;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setColor(STATUS_COLORS[statusType]);
        if (statusType == 1) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setAlpha((int) (255 * (1 - progress / 16f)));
            canvas.drawCircle(cx, cy, (DOT_RADIUS_DP + progress) * density, paint);
            paint.setAlpha(255);
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, DOT_RADIUS_DP * density, paint);
    }
}
