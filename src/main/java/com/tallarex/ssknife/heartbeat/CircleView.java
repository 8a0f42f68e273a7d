/*
 * Draws a circular progress ring made of a filled disk, a gradient arc that starts at the top and
 * grows clockwise, and a grey track over the rest of the circle. setTime converts elapsed
 * milliseconds into progressAngle and invalidates the view, and onDraw paints from that angle. The
 * geometry is fixed in the constructors from the screen width and dp sizes, not from the view's
 * measured size.
 */
package com.tallarex.ssknife.heartbeat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

public class CircleView extends View {
    private static final int[] gradientColors = {Color.parseColor("#ff9900"), Color.parseColor("#df2e4e")};
    private Context context;
    private float progressAngle;
    private Paint progressPaint = new Paint();
    private Paint backgroundPaint = new Paint();
    private Paint trackPaint = new Paint();
    private RectF arcBounds;
    private RectF backgroundBounds;
    private float centerX;
    private float strokeWidth;
    private float radius;
    private float backgroundRadius;
    private float centerY;

    public CircleView(Context context) {
        super(context);
        this.context = context;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int W = dm.widthPixels;
        // Integer division happens before the float assignment, so a screen 1080 pixels wide gives
        // 540 and one 1081 pixels wide also gives 540. The circle is centred on the screen width
        // and placed 237 dp below the view's top.
        centerX = W / 2;
        centerY = DensityUtil.dpToPx(this.context, 237.0F);
        strokeWidth = DensityUtil.dpToPx(this.context, 7.0F);
        radius = DensityUtil.dpToPx(this.context, 105.0F);
        backgroundRadius = DensityUtil.dpToPx(this.context, 105.0F);

        // In this constructor the ring radius equals the disk radius, so the 7 dp stroke straddles
        // the edge of the disk.
        arcBounds = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setAntiAlias(true);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setAntiAlias(true);

        backgroundPaint.setColor(Color.parseColor("#ffffff"));
        backgroundBounds = new RectF(centerX - backgroundRadius, centerY - backgroundRadius, centerX + backgroundRadius, centerY + backgroundRadius);
        Log.e("tj", "123");
        progressAngle = 0;
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int W = dm.widthPixels;
        centerX = W / 2;
        centerY = DensityUtil.dpToPx(this.context, 237.0F);
        strokeWidth = DensityUtil.dpToPx(this.context, 7.0F);
        // With a 112 dp ring radius, the 7 dp stroke covers 108.5 to 115.5 dp from the centre.
        // That sits just outside the 105 dp disk.
        radius = DensityUtil.dpToPx(this.context, 112.0F);
        backgroundRadius = DensityUtil.dpToPx(this.context, 105.0F);

        arcBounds = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setAntiAlias(true);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setAntiAlias(true);

        backgroundPaint.setColor(Color.parseColor("#ffffff"));
        backgroundBounds = new RectF(centerX - backgroundRadius, centerY - backgroundRadius, centerX + backgroundRadius, centerY + backgroundRadius);
        progressAngle = 0;
    }

    /**
     * time is in milliseconds, and 15000 ms is one full turn. For example, 7500 gives
     * 7500*360/15/1000 = 180°. At exactly 15000 the modulo turns 360 into 0, the same as any
     * longer time, so the ring shows empty.
     */
    public void setTime(float time) {
        if (time <= 15 * 1000) {
            float realTime = time * 360 / 15 / 1000;
            progressAngle = realTime % 360;
            Log.e("tj", "time" + progressAngle);
        } else {
            progressAngle = 0;
        }
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        // backgroundPaint keeps the default fill style, so a 360-degree sweep with useCenter true
        // paints a solid disk.
        canvas.drawArc(backgroundBounds, 0, 360, true, backgroundPaint);
        // The gradient runs vertically from the ring's top edge to its bottom edge and is rebuilt
        // on every draw.
        LinearGradient linearGradient = new LinearGradient(centerX, centerY - radius, centerX, centerY + radius, gradientColors, null, Shader.TileMode.MIRROR);
        progressPaint.setShader(linearGradient);
        // A start of -90 puts the arc's beginning at twelve o'clock, and the extra degree keeps a
        // dot visible at angle 0. For 90° this sweeps 91°, while the track below starts at 0° and
        // sweeps 270°, so the two overlap by one degree.
        canvas.drawArc(arcBounds, -90, progressAngle + 1, false, progressPaint);
        trackPaint.setColor(Color.parseColor("#bcbcbc"));
        canvas.drawArc(arcBounds, progressAngle - 90, 360 - progressAngle, false, trackPaint);

        // At 0 the track call above has already swept 360° over the one-degree progress dot. This
        // call draws the same full grey ring once more.
        if (progressAngle == 0) {
            canvas.drawArc(arcBounds, 0, 360, false, trackPaint);
        }
    }
}
