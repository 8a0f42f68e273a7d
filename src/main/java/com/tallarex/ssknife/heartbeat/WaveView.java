/*
 * Custom view that tiles one bitmap into 100dp-wide rectangles spanning 365dp to 420dp vertically,
 * scaling the whole bitmap into each one. scrollSegments moves every rectangle by half the given
 * distance. When the last rectangle's left edge has moved into the range from -100dp to 0, it adds
 * another rectangle to its left, so the strip grows as it moves right. Rectangles are removed only
 * by clearSegments, and the next scroll after clearing adds the default rectangle again.
 */
package com.tallarex.ssknife.heartbeat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WaveView extends View {
    private Bitmap waveBitmap;
    private Matrix matrix;
    private List<RectF> segments;
    private int screenWidth, screenHeight;
    /**
     * startX is never assigned, so it stays 0 and the first rectangle spans -100dp to 0, just past
     * the left edge.
     */
    private int startX;
    private Context context;

    public WaveView(Context context) {
        super(context);
        this.context = context;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        matrix = new Matrix();
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
        waveBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.img_xl);
        segments = new ArrayList<>();
        for (int x = 0; x < 1; x ++) {
            segments.add(new RectF(startX - DensityUtil.dpToPx(context, 100), DensityUtil.dpToPx(context, 365), startX,
                    DensityUtil.dpToPx(context, 420)));
        }
    }

    public void clearSegments() {
        segments.clear();
        this.invalidate();
    }

    public void scrollSegments(float scrollX) {
        // The matrix is reset on each call, so each rectangle moves by only this call's half
        // distance, and mapRect writes the result back into the rectangle. Example: scrollX 40
        // moves the first rectangle's left edge to -100dp + 20px, which falls in range, so a new
        // rectangle from -200dp + 20px to -100dp + 20px is added.
        matrix.reset();
        matrix.postTranslate(scrollX / 2, 0);
        for (int i = 0; i < segments.size(); i++) {
            matrix.mapRect(segments.get(i));
        }
        if (segments.size() != 0) {
            if (segments.get(segments.size() - 1).left >= -DensityUtil.dpToPx(context, 100) && segments.get(segments.size() - 1).left <= 0) {
                //最后一个线段的左边缘位于[-100dp, 0]之间时，在其左侧补一个新线段
                RectF rect = new RectF(segments.get(segments.size() - 1).left - DensityUtil.dpToPx(context, 100), DensityUtil.dpToPx(context, 365),
                        segments.get(segments.size() - 1).left, DensityUtil.dpToPx(context, 420));
                segments.add(rect);
            }
        } else {
            //线段列表为空时，添加一个默认线段
            RectF rect = new RectF(startX - DensityUtil.dpToPx(context, 100), DensityUtil.dpToPx(context, 365), startX,
                    DensityUtil.dpToPx(context, 420));
            // This default rectangle is added after the translation loop, so it does not move on
            // this call.
            segments.add(rect);
        }
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < segments.size(); i++) {
            canvas.drawBitmap(waveBitmap, null, segments.get(i), null);
        }
        super.onDraw(canvas);
    }
}
