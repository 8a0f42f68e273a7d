/*
 * Robolectric tests of the result screen, each starting ResultActivity with a "beat" extra through
 * launch(). They check the zero-padded rate, the scale marker, the chart's texts and the history
 * list, then the data panel's toggle and where each button leads. drawn() reads what a view drew
 * from the ShadowCanvas text history. find() picks a custom view among the direct children of
 * secondrl.
 */
package com.tallarex.ssknife.heartbeat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void showsRateScaleChartAndHistory() {
        ValueStore store = new ValueStore(app); // 12 records, 61 oldest .. 72 newest
        // Record 61 is dated 400 days back, 62 two days back, 63 one day back, and the rest today.
        // This gives the list one row for each date form.
        for (int v = 61; v <= 72; v++) store.insert(new HeartRecord(v, "09:30", MeasureTest.day(v == 61 ? 400 : v == 62 ? 2 : v == 63 ? 1 : 0)));
        ResultActivity a = launch(72);
        assertEquals("072", ((TextView) a.findViewById(R.id.result_resultTxt)).getText().toString());
        List<String> scale = drawn(find(a, PulseScaleView.class));
        assertEquals("72", scale.get(scale.size() - 1)); // the marker's label
        List<String> chart = drawn(find(a, HeartRateChart.class)); // axis labels first, then bars oldest..newest, average
        // Only the ten newest records, 63 to 72, are the bar labels before the average. 61 and 62
        // are stored but not drawn as bars.
        assertEquals(Arrays.asList("63", "64", "65", "66", "67", "68", "69", "70", "71", "72", app.getString(R.string.avg) + 67),
                chart.subList(chart.size() - 11, chart.size()));
        ListView list = a.findViewById(R.id.result_listview1);
        assertEquals(12, list.getAdapter().getCount());
        String[] rows = {"72 今天 09:30", "63 昨天 09:30", "62 " + MeasureTest.day(2).substring(5) + " 09:30", "61 " + MeasureTest.day(400) + " 09:30"};
        // The list shows newest first, so rows 0, 9, 10 and 11 hold 72, 63, 62 and 61.
        int[] at = {0, 9, 10, 11};
        for (int i = 0; i < 4; i++) {
            View row = list.getAdapter().getView(at[i], null, list);
            // A date from two days back shows without its first five characters. One from 400 days
            // back shows in full.
            assertEquals(rows[i], ((TextView) row.findViewById(R.id.resultTxt1)).getText() + " "
                    + ((TextView) row.findViewById(R.id.dateTxt)).getText() + " " + ((TextView) row.findViewById(R.id.timeTxt)).getText());
        }
    }

    @Test
    public void padsRateToThreeDigits() {
        // Rates pad to three digits, so 7 shows as "007". 120 already has three digits and is
        // unchanged.
        assertEquals("007", ((TextView) launch(7).findViewById(R.id.result_resultTxt)).getText().toString());
        assertEquals("120", ((TextView) launch(120).findViewById(R.id.result_resultTxt)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone's size: the list's ScrollView takes the touches it covers
    public void touchingDataPanelTogglesChart() {
        ResultActivity a = launch(72);
        View panel = a.findViewById(R.id.result_datall), chart = find(a, HeartRateChart.class);
        assertEquals(View.VISIBLE, chart.getVisibility());
        // The first touch hides the chart and lowers the panel's top margin to 350 dp. The second
        // touch shows the chart again at 575 dp.
        touch(panel);
        assertEquals(View.GONE, chart.getVisibility());
        assertEquals(DensityUtil.dpToPx(a, 350), ((RelativeLayout.LayoutParams) panel.getLayoutParams()).topMargin);
        touch(panel);
        assertEquals(View.VISIBLE, chart.getVisibility());
        assertEquals(DensityUtil.dpToPx(a, 575), ((RelativeLayout.LayoutParams) panel.getLayoutParams()).topMargin);
    }

    @Test
    public void buttonsOpenAboutHomeAndNewMeasurement() {
        ResultActivity a = launch(72);
        a.findViewById(R.id.result_about).performClick();
        assertEquals(TallarexAbout.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // About opens over the result screen. Home and the measure button both finish it.
        assertFalse(a.isFinishing());
        a.findViewById(R.id.result_home).performClick();
        assertEquals(HomePage.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        // A fresh activity is needed because the home click finished the last one.
        a = launch(72);
        a.findViewById(R.id.btn_result).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    private ResultActivity launch(int beat) {
        Intent intent = new Intent(app, ResultActivity.class).putExtra("beat", beat);
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make one tap in the panel's own
        // coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** The texts a view draws, in order. */
    private static List<String> drawn(View view) {
        // A 1×1 bitmap is enough, because only the recorded text calls are read, never pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        // Texts come back in drawing order, which is why the tests index from the end of the list.
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) texts.add(shadow.getDrawnTextEvent(i).text);
        return texts;
    }

    private static <T extends View> T find(ResultActivity a, Class<T> type) {
        ViewGroup root = a.findViewById(R.id.secondrl);
        // Only direct children are searched. A view nested deeper is not found and fails with the
        // type's name.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) return type.cast(root.getChildAt(i));
        }
        throw new AssertionError(type.getSimpleName());
    }
}
