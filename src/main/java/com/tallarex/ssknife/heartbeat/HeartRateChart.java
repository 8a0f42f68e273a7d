/*
 * Custom view that draws a fixed-size bar chart of heart-rate values in dp coordinates. It has two
 * horizontal axes at 440dp and 540dp labelled 30 to 140, one colored bar per value, and a dashed
 * line at the integer average. onDraw paints the axes and labels, then calls drawBars, which also
 * recomputes total, then drawAverage, which reads that total, so the two calls must stay in this
 * order. Until setValues is called, the chart shows four built-in sample values.
 */
package com.tallarex.ssknife.heartbeat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HeartRateChart extends View {
    private Rect barRect;
    private Paint barPaint, axisPaint, textPaint, barTextPaint, avgTextPaint;
    private Context context;
    private Paint dashPaint;
    //The collection of values to be drawn
    private List<Integer> values;
    // The total measurement value
    private int total;
    @SuppressLint("NewApi")
    public HeartRateChart(Context context) {
        super(context);
        this.context = context;
        setLayerType(LAYER_TYPE_HARDWARE, null);
        values = new ArrayList<>();
        values.add(50);
        values.add(130);
        values.add(80);
        values.add(60);
        initPaints();
    }

    /**
     * Returns true when the locale's language code ends with "zh". onDraw uses it only to shift
     * the "last" caption 5dp to the left.
     */
    private boolean isChineseLocale() {
        Resources resources = getResources();     //获得res资源对象
        Configuration config = resources.getConfiguration();      //获得设置对象
        Locale currentLocale = config.locale;
        String lang = currentLocale.getLanguage();
        if (lang.endsWith("zh")) {
            return true;
        }
        return false;
    }

    public void initPaints() {
        // Text paint related logic
        textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#8a000000"));
        textPaint.setTextSize(DensityUtil.dpToPx(context, 12));
        textPaint.setStrokeWidth(1);
        textPaint.setAntiAlias(true);

        barPaint = new Paint();
        avgTextPaint = new Paint();
        avgTextPaint.setTextSize(DensityUtil.dpToPx(context, 12));
        avgTextPaint.setColor(Color.parseColor("#8a000000"));
        avgTextPaint.setAntiAlias(true);
        barRect = new Rect();

        barTextPaint = new Paint();
        barTextPaint.setTextSize(DensityUtil.dpToPx(context, 12));
        barTextPaint.setColor(Color.parseColor("#8a000000"));
        barTextPaint.setAntiAlias(true);
        //Set to draw text in horizontal center
        barTextPaint.setTextAlign(Paint.Align.CENTER);

        axisPaint = new Paint();
        axisPaint.setColor(Color.parseColor("#e5000000"));
        axisPaint.setTextSize(DensityUtil.dpToPx(context, 12));
        axisPaint.setStrokeWidth(1);
        axisPaint.setAntiAlias(true);
    }

    /**
     * A value v maps to top = 540dp - (v - 30) * 99dp / 110 in integer math. So 30 sits on the
     * lower axis and 140 reaches 441dp, just under the upper axis. At density 1, v = 80 gives 540
     * - 50 * 99 / 110 = 495.
     */
    public void drawBars(Canvas canvas) {
        total = 0;
        for (int index = 0; index < values.size(); index++) {
            total += values.get(index);
            //Set brush color based on measurement value
            //When the color value is between 30-60
            if (values.get(index) > 30 && values.get(index) <= 60) {
                barPaint.setColor(Color.rgb(254, 216, 63));
            }
            //When the color value is between 60-100
            else if (values.get(index) > 60 && values.get(index) <= 100) {
                barPaint.setColor(Color.parseColor("#a3d55f"));
            }
            //When the color value is above 100
            else if (values.get(index) > 100) {
                barPaint.setColor(Color.parseColor("#e92076"));
            }

            //Calculate the coordinate position of the bar chart
            int top, bottom, left, right;
            bottom = DensityUtil.dpToPx(context, 540);
            // Values of 30 or less match none of the color branches, so barPaint keeps the
            // previous bar's color, or Paint's default color for the first bar. Such values also
            // put top at or below bottom.
            top = bottom - (values.get(index) - 30) * DensityUtil.dpToPx(context, 99) / 110;
            // Bars are 16dp wide, separated by equal gaps of (252 - n * 16) / (n + 1) dp
            // truncated, starting 45dp from the left. With n = 4 the gap is 37dp, so the bars
            // start at 82, 135, 188 and 241dp.
            left = DensityUtil.dpToPx(context, 45) + DensityUtil.dpToPx(context, (252 - values.size() * 16) / (values.size() + 1)) * (index + 1) + DensityUtil.dpToPx(context, 16) * index;
            right = left + DensityUtil.dpToPx(context, 16);
            // Draw bar chart
            barRect.set(left, top, right, bottom);
            canvas.drawRect(barRect, barPaint);

            //Draw the value of the bar chart
            canvas.drawText("" + String.valueOf(values.get(index)), (right + left) / 2, top, barTextPaint);
        }
    }

    /**
     * Copies the given list, so later changes by the caller do not alter the chart, then requests
     * a redraw. A null list throws NullPointerException from addAll.
     */
    public void setValues(List<Integer> values) {
        this.values = new ArrayList<>();
        this.values.addAll(values);
        super.invalidate();
    }

    /**
     * The average is total / n in integer division and uses the same value-to-y mapping as the
     * bars. For example, the sample values sum to 320, which gives 80. An empty list draws
     * nothing. The caption sits at the line's right end, lowered 6sp to sit roughly level with the
     * line.
     */
    public void drawAverage(Canvas canvas) {
        dashPaint = new Paint();
        // Set dashed brush color
        dashPaint.setColor(Color.parseColor("#8a000000"));
        dashPaint.setAntiAlias(true);
        dashPaint.setStyle(Paint.Style.STROKE);
        // Set brush to dashed line, 20px length, 20px spacing
        PathEffect effects = new DashPathEffect(new float[]{20, 20}, 1);
        dashPaint.setPathEffect(effects);
        // Brush width
        dashPaint.setStrokeWidth(1);
        //Calculate the average value
        if (values.size() > 0) {
            int num = total / values.size();
            //Draw a dashed line chart
            canvas.drawLine(DensityUtil.dpToPx(context, 45), DensityUtil.dpToPx(context, 540) - (num - 30) * DensityUtil.dpToPx(context, 99) / 110, DensityUtil.dpToPx(context, 290), DensityUtil.dpToPx(context, 540) - (num - 30) * DensityUtil.dpToPx(context, 99) / 110, dashPaint);
            canvas.drawText(context.getString(R.string.avg) + num, DensityUtil.dpToPx(context, 290), DensityUtil.dpToPx(context, 540) - (num - 30) * DensityUtil.dpToPx(context, 99) / 110 + DensityUtil.spToPx(context, 6), avgTextPaint);
        }
    }

    /**
     * The label baselines approximate the bar mapping: 100 maps to 477dp and is labelled at 480dp,
     * and 60 maps to 513dp and is labelled at 515dp.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        //Draw the axis of the bar chart
        canvas.drawLine(DensityUtil.dpToPx(context, 45), DensityUtil.dpToPx(context, 440), DensityUtil.dpToPx(context, 340), DensityUtil.dpToPx(context, 440), axisPaint);
        canvas.drawLine(DensityUtil.dpToPx(context, 45), DensityUtil.dpToPx(context, 540), DensityUtil.dpToPx(context, 340), DensityUtil.dpToPx(context, 540), axisPaint);
        //Paint text and draw text
        canvas.drawText("140", DensityUtil.dpToPx(context, 13), DensityUtil.dpToPx(context, 445), textPaint);
        canvas.drawText("100", DensityUtil.dpToPx(context, 13), DensityUtil.dpToPx(context, 480), textPaint);
        canvas.drawText("60", DensityUtil.dpToPx(context, 21), DensityUtil.dpToPx(context, 515), textPaint);
        canvas.drawText("30", DensityUtil.dpToPx(context, 21), DensityUtil.dpToPx(context, 540), textPaint);
        if (isChineseLocale()){
            canvas.drawText(this.context.getString(R.string.last), DensityUtil.dpToPx(context, 240), DensityUtil.dpToPx(context, 550) + DensityUtil.spToPx(context, 12), textPaint);
        }else {
            canvas.drawText(this.context.getString(R.string.last), DensityUtil.dpToPx(context, 245), DensityUtil.dpToPx(context, 550) + DensityUtil.spToPx(context, 12), textPaint);
        }

        //Draw the bar chart
        drawBars(canvas);

        //Draw lines and text averages
        drawAverage(canvas);

        super.onDraw(canvas);
    }
}
