/*
 * Robolectric tests for MainActivity's camera pulse measurement. Every 100 ms of clock time, frame
 * feeds a uniform NV21 frame through the shadow camera's preview callback; alternating DARK and
 * LIGHT frames make beats, and NO_FINGER frames look like a lifted finger. Assertions read the
 * "beat" extra of the intent that starts ResultActivity, the records in ValueStore, and on-screen
 * texts. MainActivity keeps its measurement state in static fields that outlive each activity
 * instance, so resetSharedState clears them by reflection before every test and every run. The
 * choreographer is paused so that the clock moves only through idleFor.
 */
package com.tallarex.ssknife.heartbeat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

/** The measurement screen. Instrumenting the app package makes its System.currentTimeMillis() follow Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tallarex.ssknife.heartbeat")
public class MeasureTest {
    // Luma of a frame whose red average is 230 (lighter), 215 (darker), 100 (no finger)
    private static final int LIGHT = 214, DARK = 201, NO_FINGER = 102;
    /**
     * controller and activity are replaced by each launch(); camera is re-read from MainActivity's
     * static field by each start().
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Camera camera;

    @Before
    public void resetSharedState() {
        ShadowChoreographer.setPaused(true); // else each drawn frame moves the clock on by itself
        // These statics survive from the previous test or run. Without resetting them, beats,
        // times and averages would carry over.
        ReflectionHelpers.setStaticField(MainActivity.class, "camera", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "beatCount", 0d);
        ReflectionHelpers.setStaticField(MainActivity.class, "oldTime", 0L);
        ReflectionHelpers.setStaticField(MainActivity.class, "averageIndex", 0);
        ReflectionHelpers.setStaticField(MainActivity.class, "state", MainActivity.PulseState.GREEN);
        Arrays.fill((int[]) ReflectionHelpers.getStaticField(MainActivity.class, "averageArray"), 0);
        ((AtomicBoolean) ReflectionHelpers.getStaticField(MainActivity.class, "isGettingFrames")).set(false);
    }

    @Test
    public void firstUseRemindOverlayAndEmptyHistory() {
        launch();
        View about = activity.findViewById(R.id.main_about), home = activity.findViewById(R.id.main_home);
        assertFalse(about.isEnabled() || home.isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nulldata).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_scrollview).getVisibility());
        // Closing the overlay removes it, enables both buttons and stores "first" as false, so the
        // second launch below shows no overlay.
        activity.findViewById(R.id.btn_close).performClick();
        assertNull(activity.findViewById(R.id.btn_close));
        assertTrue(about.isEnabled() && home.isEnabled());
        assertFalse(app.getSharedPreferences("first", 0).getBoolean("first", true));
        about.performClick();
        assertEquals(TallarexAbout.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        home.performClick();
        assertEquals(HomePage.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        launch();
        assertNull(activity.findViewById(R.id.btn_close));
    }

    @Test
    public void steadyBeatEndsOnResultWithThatRateAndOneMoreRecord() throws Exception {
        // One stored record lets the test check that a finished measurement adds one more, newest
        // first.
        new ValueStore(app).insert(new HeartRecord(55, "08:00", "2020-01-01"));
        launch();
        start();
        assertEquals("torch", camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(app.getString(R.string.stop), text(R.id.btn_control));
        for (int i = 0; i < 10; i++) frame(LIGHT);
        assertEquals(app.getString(R.string.toast_2), text(R.id.toastTxt));
        frame(NO_FINGER); // finger hint, 000, window and 15 s restart here
        // Polls up to 500 × 20 ms for handler message 1, posted from outside the main thread after
        // the finger lift.
        for (int i = 0; i < 500 && !activity.messageHandler.hasMessages(1); i++) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay()); // up to the next drawn frame
        assertEquals(app.getString(R.string.toast_1), text(R.id.toastTxt));
        assertEquals("000", text(R.id.resultTxt));
        int i = 0;
        // Five dark then five light frames at 100 ms each make one beat per second, which is 60
        // bpm. 140 frames (14 s) are not yet enough to finish.
        for (; i < 140; i++) frame(i % 10 < 5 ? DARK : LIGHT); // 60 beats a minute
        assertFalse(activity.isFinishing());
        for (; i < 160 && !activity.isFinishing(); i++) frame(i % 10 < 5 ? DARK : LIGHT);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        int beat = next.getIntExtra("beat", 0);
        assertTrue(beat + " bpm", beat == 59 || beat == 60); // 2 s windows, each rate truncated
        // The new measurement is inserted ahead of the stored 55, giving two records with the new
        // rate first.
        assertEquals(2, new ValueStore(app).queryAll().size());
        assertEquals(beat, new ValueStore(app).queryAll().get(0).getValue());
    }

    @Test
    public void controlButtonStopsRunAndReleasesCamera() {
        launch();
        start();
        frame(LIGHT);
        frame(DARK);
        activity.findViewById(R.id.btn_control).performClick();
        // Stopping releases the camera and nulls the static field, so the next start must open a
        // fresh camera.
        assertTrue(shadowOf(camera).isReleased());
        assertNull(ReflectionHelpers.getStaticField(MainActivity.class, "camera"));
        assertEquals(app.getString(R.string.start), text(R.id.btn_control));
        assertEquals(View.GONE, activity.findViewById(R.id.surfaceview).getVisibility());
        Camera released = camera;
        start(); // no camera now: the button opens one again
        assertNotSame(released, camera);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(app.getString(R.string.stop), text(R.id.btn_control));
    }

    @Test
    public void leavingTheScreenReleasesTheCameraAndComingBackMeasuresAgain() {
        launch();
        start();
        frame(LIGHT);
        controller.pause().stop();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(View.GONE, activity.findViewById(R.id.surfaceview).getVisibility()); // no idle preview on return
        controller.restart().start().resume();
        start();
        assertTrue(shadowOf(camera).isPreviewing());
        frame(LIGHT);
        frame(DARK);
        // After returning and starting again, one light-to-dark change gives a beat count of 1, so
        // counting starts over.
        assertEquals(1d, (double) ReflectionHelpers.getStaticField(MainActivity.class, "beatCount"), 0);
    }

    @Test
    public void fingerLiftedAgainAndAgainStillEndsOnAResult() {
        launch();
        start();
        for (int lift = 0; lift < 8; lift++) { // 7 windows each: 56 would pass the 50 slots of a bucket
            for (int i = 0; i < 140; i++) frame(i % 10 < 5 ? DARK : LIGHT);
            frame(NO_FINGER);
        }
        // After the repeated lifts, steady beats must still end on a 59 or 60 bpm result within
        // 200 frames.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) frame(i % 10 < 5 ? DARK : LIGHT);
        int beat = shadowOf(activity).getNextStartedActivity().getIntExtra("beat", 0);
        assertTrue(beat + " bpm", beat == 59 || beat == 60);
    }

    @Test
    public void rateChoiceAtTheEnd() {
        // Each window is 20 frames, or 2 s, so a window's rate is beats × 30: 4 gives 120 and 1
        // gives 30.
        assertEquals(120, run(4, 1).getIntExtra("beat", 0)); // high 1, low 1: high (was 0/0)
        assertEquals(30, run(1, 1, 4).getIntExtra("beat", 0)); // low 2, high 1: low
        assertEquals(60, run(1, 2, 4).getIntExtra("beat", 0)); // one each: mid
        // With no windows at all, nothing starts and the nodata toast is shown. Only the three
        // successful runs stored a record.
        assertNull(run());
        assertEquals(app.getString(R.string.nodata), ShadowToast.getTextOfLatestToast());
        assertEquals(3, new ValueStore(app).queryAll().size());
    }

    @Test
    public void windowsOutside30To180AreDropped() {
        // run(7, 6): 7 beats give 210, which is dropped, and 6 give 180, which is kept at the
        // upper bound. run(1) gives 30, which is kept at the lower bound.
        assertEquals(180, run(7, 6).getIntExtra("beat", 0)); // 210 dropped, 180 kept
        assertEquals(30, run(1).getIntExtra("beat", 0));
    }

    @Test
    public void historyNewestFirstWithDayLabels() {
        ValueStore store = new ValueStore(app);
        int[] daysAgo = {400, 2, 1, 0};
        // Values 61–64 go to dates 400, 2, 1 and 0 days ago, so the newest record, 64, is today's.
        for (int i = 0; i < 4; i++) store.insert(new HeartRecord(61 + i, "09:30", day(daysAgo[i])));
        launch();
        assertEquals(View.GONE, activity.findViewById(R.id.nulldata).getVisibility());
        ListView list = activity.findViewById(R.id.mylistview);
        // Today and yesterday get word labels; two days ago drops the "yyyy-" prefix through
        // substring(5); a date over a year old keeps the full date.
        String[] expected = {"64 今天", "63 昨天", "62 " + day(2).substring(5), "61 " + day(400)};
        assertEquals(4, list.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i] + " 09:30", ((TextView) row.findViewById(R.id.resultTxt1)).getText() + " "
                    + ((TextView) row.findViewById(R.id.dateTxt)).getText() + " " + ((TextView) row.findViewById(R.id.timeTxt)).getText());
        }
    }

    /**
     * One measurement: 3 beats, the finger lifted (they must not count), per 2 s window the given
     * beats, then steady light frames; the started result or null.
     */
    private Intent run(int... beatsPerWindow) {
        // Reset here because one test calls run several times, and the statics would otherwise
        // hold the previous run's state.
        resetSharedState();
        launch();
        start();
        // Six alternating frames give 3 beats, and the NO_FINGER frame after them must discard
        // them.
        for (int i = 0; i < 6; i++) frame(i % 2 == 0 ? LIGHT : DARK);
        frame(NO_FINGER);
        for (int beats : beatsPerWindow) {
            // Within a window, DARK falls on odd i while i/2 < beats. For beats=2, frames 1 and 3
            // are dark, and each is surrounded by light, giving two beats.
            for (int i = 0; i < 20; i++) frame(i % 2 == 1 && i / 2 < beats ? DARK : LIGHT);
        }
        // Up to 200 light frames (20 s) let the measurement end on its own.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) frame(LIGHT);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The activity is destroyed so the next run launches a new one.
        controller.pause().stop().destroy();
        return next;
    }

    private void launch() {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Clicks the control button and plays the host's part: the preview surface is created. */
    private void start() {
        // After the control button is tapped, the camera the activity opened is read from its
        // static field.
        activity.findViewById(R.id.btn_control).performClick();
        camera = ReflectionHelpers.getStaticField(MainActivity.class, "camera");
        SurfaceView surface = activity.findViewById(R.id.surfaceview);
        // The fake surface holder never creates a surface by itself, so each registered callback
        // is told here that the surface exists.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
    }

    /** Moves the clock 100 ms, then feeds one NV21 frame of the given luma and neutral chroma. */
    private void frame(int luma) {
        // Idling 100 ms runs due tasks and moves the clock, which the app's
        // System.currentTimeMillis() follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds width × height luma bytes followed by half as many interleaved chroma bytes.
        // For example, a 320x240 preview gives 76800 + 38400 = 115200 bytes.
        byte[] data = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(data, 0, size.width * size.height, (byte) luma);
        Arrays.fill(data, size.width * size.height, data.length, (byte) 128);
        shadowOf(camera).invokePreviewCallback(data);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the date daysAgo days before today as yyyy-MM-dd; day(0) is today.
     */
    static String day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }
}
