/*
 * Custom view that draws a horizontal scale from 29dp to 326dp at a height of 390dp. The scale is
 * split into three colored zones labelled 30, 60, 100 and 140, using the colors HeartRateChart
 * gives bars in the same ranges. setValue stores one reading and requests a redraw. onDraw paints
 * the zones and labels, then drawValueMarker adds a tick above the scale at the reading's
 * position, with the number next to it.
 */
package com.tallarex.ssknife.heartbeat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

public class PulseScaleView extends View {
    // 最低值绘画颜色，中等值绘画颜色，最高值绘画颜色，读数画笔，网格画笔
    private Paint lowZonePaint, normalZonePaint, highZonePaint, labelPaint, gridPaint;
    // 环境，值
    private Context context;
    private int value;

    public PulseScaleView(Context context) {
        super(context);
        this.context = context;
        initPaints();
    }

    //Draw value markings and text
    private void drawValueMarker(Canvas canvas) {
        // Logs the value at error level on every draw. The number's baseline is 7.5dp right of the
        // tick and 4dp above its top. For example, value 80 puts the tick at 164dp and the text at
        // 171.5dp.
        Log.e("tj", value+"");
        // A value of 0 or less, including the default, draws no marker. The marker x is 29 +
        // (value - 30) * 2.7 dp, so 60 gives 110dp, 100 gives 218dp and 140 gives 326dp. These are
        // the zone ends drawn in onDraw; values outside 30..140 fall beyond the scale. The label's
        // 36.5 is in dp, as the marker's 29 is.
        if (value > 0) {
            //绘制刻度
            canvas.drawLine(DensityUtil.dpToPx(context, (float) (29 + (value - 30) * 2.7)), DensityUtil.dpToPx(context, 384), DensityUtil.dpToPx(context, (float) (29 + (value - 30) * 2.7)),DensityUtil.dpToPx(context, 397), gridPaint);
            //绘制刻度上的数字
            canvas.drawText(value + "", (int) (DensityUtil.dpToPx(context, value-30) * 2.7f + DensityUtil.dpToPx(context, 36.5f)), DensityUtil.dpToPx(context, 380), labelPaint);
        }
    }

    /**
     * Each zone stroke is 5dp thick and centered on 390dp, so the 384dp-to-397dp tick crosses it.
     * All text uses one 15dp paint.
     */
    public void initPaints() {
        // 区间线段画笔相关逻辑
        lowZonePaint = new Paint();
        lowZonePaint.setColor(Color.rgb(254, 216, 63));
        lowZonePaint.setStrokeWidth(DensityUtil.dpToPx(context, 5));

        normalZonePaint = new Paint();
        // 设置画笔颜色
        normalZonePaint.setColor(Color.parseColor("#a3d55f"));
        // 设置宽度
        normalZonePaint.setStrokeWidth(DensityUtil.dpToPx(context, 5));

        highZonePaint = new Paint();
        highZonePaint.setColor(Color.parseColor("#e92076"));
        highZonePaint.setStrokeWidth(DensityUtil.dpToPx(context, 5));

        //网格画笔相关逻辑
        gridPaint = new Paint();
        gridPaint.setColor(Color.parseColor("#666666"));
        gridPaint.setStrokeWidth(DensityUtil.dpToPx(context, 2.5f));

        labelPaint = new Paint();
        labelPaint.setTextSize(DensityUtil.dpToPx(context, 15));
        labelPaint.setColor(Color.parseColor("#666666"));
        labelPaint.setAntiAlias(true);
    }

    //设置测量的值
    public void setValue(int value) {
        // A value of 0 or below hides the marker on the next draw.
        this.value = value;
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //绘制细长直线,绘制不同测量值范围和对应的颜色
        canvas.drawLine(DensityUtil.dpToPx(context, 29),DensityUtil.dpToPx(context, 390),DensityUtil.dpToPx(context, 110), DensityUtil.dpToPx(context, 390), lowZonePaint);
        canvas.drawLine(DensityUtil.dpToPx(context, 110), DensityUtil.dpToPx(context, 390), DensityUtil.dpToPx(context, 218), DensityUtil.dpToPx(context, 390), normalZonePaint);
        canvas.drawLine(DensityUtil.dpToPx(context, 218),DensityUtil.dpToPx(context, 390),DensityUtil.dpToPx(context, 326), DensityUtil.dpToPx(context, 390), highZonePaint);
        //在线段下的间隔处绘制文本数字
        canvas.drawText("30", DensityUtil.dpToPx(context, 21.5f), DensityUtil.dpToPx(context, 415), labelPaint);
        canvas.drawText("60", DensityUtil.dpToPx(context, 102.5f), DensityUtil.dpToPx(context, 415), labelPaint);
        canvas.drawText("100",DensityUtil. dpToPx(context, 211.5f),DensityUtil. dpToPx(context, 415), labelPaint);
        canvas.drawText("140", DensityUtil.dpToPx(context, 310.5f), DensityUtil.dpToPx(context, 415),labelPaint);
        //绘制测量值的标识和文本
        drawValueMarker(canvas);

        super.onDraw(canvas);
    }
}
