/*
 * Checks timer behaviour from the timer page through to the TimerService. Covers setting and
 * resetting the time, and starting, stopping and finishing a countdown. Covers several slots
 * running at once in the paged and side-by-side layouts, a recreated activity resyncing, and how
 * the service picks a slot for each start. The runner delivers service starts only when a test
 * calls deliver or send, and pass advances the main looper's clock so countdowns and the alarm
 * run. Timer ids 0 to 2 appear as Timer 1 to 3 in notifications.
 */
package cc.renretia.mutti;

import static cc.renretia.mutti.TimerServiceRunner.pass;
import static cc.renretia.mutti.TimerServiceRunner.tap;
import static cc.renretia.mutti.TimerServiceRunner.text;
import static cc.renretia.mutti.TimerServiceRunner.timer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TimerServiceRunner.VibrationShadow.class)
public class TimersTest {
    private final TimerServiceRunner runner = new TimerServiceRunner();

    private MainActivity startOnTimer(int page) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page, false);
        // Drains whatever starts MainActivity made while being set up, so later deliveries carry
        // only the test's own.
        runner.deliver();
        return activity;
    }

    /** Sets the timer from 15:00 to 1:00 and starts it. */
    private static void startAtOneMinute(View timer) {
        // 15:00 minus two fives and four ones is 1:00.
        tap(timer, R.id.btnMinFive, 2);
        tap(timer, R.id.btnMinOne, 4);
        timer.findViewById(R.id.btnStart).performClick();
    }

    @Test
    public void setsTheTime() {
        View timer = timer(startOnTimer(0), 0);
        tap(timer, R.id.btnPlusFive, 1);
        assertEquals("20:00", text(timer, R.id.txtTime));
        tap(timer, R.id.btnPlusOne, 1);
        assertEquals("21:00", text(timer, R.id.txtTime));
        tap(timer, R.id.btnMinOne, 1);
        assertEquals("20:00", text(timer, R.id.txtTime));
        tap(timer, R.id.btnMinFive, 3);
        assertEquals("5:00", text(timer, R.id.txtTime));
        // At 5:00 minus-five turns off, because one more tap would go below 1:00.
        assertFalse(timer.findViewById(R.id.btnMinFive).isEnabled());
        tap(timer, R.id.btnMinOne, 4);
        assertEquals("1:00", text(timer, R.id.txtTime));
        assertFalse(timer.findViewById(R.id.btnMinOne).isEnabled());
        // Reset goes back to the 15:00 default.
        tap(timer, R.id.btnReset, 1);
        assertEquals("15:00", text(timer, R.id.txtTime));
    }

    @Test
    public void startRunsTheCountdownInItsSlot() {
        MainActivity activity = startOnTimer(1);
        View timer = timer(activity, 1);
        startAtOneMinute(timer);
        // peek leaves the intent queued for deliver; -9 makes a missing extra fail.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(1, sent.getIntExtra("TIMER_ID", -9));
        assertEquals(60, sent.getIntExtra("TIME", -9));
        runner.deliver();
        pass(10);
        // 60 s less the 10 s passed.
        assertEquals("0:50", text(timer, R.id.txtTime));
        assertFalse(timer.findViewById(R.id.btnPlusOne).isEnabled());
        assertEquals("Stop", text(timer, R.id.btnStart));
        assertEquals("Timer is running", runner.notification().extras.getString(Notification.EXTRA_TITLE));
        // 50 s left counts as less than 1 min.
        assertEquals("Timer 2 has less than 1 min reamining", runner.lines());
    }

    @Test
    public void stopCancelsTheSlot() {
        View timer = timer(startOnTimer(1), 1);
        startAtOneMinute(timer);
        runner.deliver();
        // Stops 5 s in, well before the minute ends.
        pass(5);
        timer.findViewById(R.id.btnStart).performClick();
        runner.deliver();
        assertEquals("Timing is done", runner.notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", runner.lines());
        pass(60);
        assertEquals("Start", text(timer, R.id.btnStart));
        assertTrue(timer.findViewById(R.id.btnPlusOne).isEnabled());
        // Passing the rest of the minute rings nothing after a stop.
        assertTrue(runner.playbacks().isEmpty());
    }

    @Test
    public void finishRingsTheAlarm() {
        View timer = timer(startOnTimer(1), 1);
        startAtOneMinute(timer);
        runner.deliver();
        pass(60);
        assertEquals("Timing is done", runner.notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Timer 2 is up!", runner.lines());
        List<ShadowSoundPool.Playback> played = runner.playbacks();
        assertEquals(1, played.size());
        // A loop of 9 plays 10 times, the default alarm length; 0.5 is the Medium volume.
        assertEquals(9, played.get(0).loop);
        assertEquals(.5f, played.get(0).leftVolume, 0);
        assertEquals(20, TimerServiceRunner.VibrationShadow.pattern.length);
        assertEquals("Start", text(timer, R.id.btnStart));
        // The foreground notification stays after the alarm and is removed within the next 3 s.
        assertFalse(shadowOf(runner.controller.get()).isForegroundStopped());
        pass(3);
        assertTrue(shadowOf(runner.controller.get()).isForegroundStopped());
    }

    @Test
    public void twoTimersRunInTheirOwnSlots() {
        MainActivity activity = startOnTimer(0);
        // Timer 1 is set to 1:00; Timer 3 below keeps the 15:00 default.
        startAtOneMinute(timer(activity, 0));
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        tap(timer(activity, 2), R.id.btnStart, 1);
        runner.deliver();
        pass(30);
        // 30 s after the start, 15:00 has become 14:30 while the untouched Timer 2 stays at 15:00.
        assertEquals("14:30", text(timer(activity, 2), R.id.txtTime));
        assertEquals("15:00", text(timer(activity, 1), R.id.txtTime));
        assertEquals("Start", text(timer(activity, 1), R.id.btnStart));
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0, false);
        pass(1);
        // 31 s in, 1:00 shows 0:29; the page is fetched again because its view can be rebuilt
        // after it leaves the pager's range.
        assertEquals("0:29", text(timer(activity, 0), R.id.txtTime));
        // 29 s and 869 s left round up to 1 and 15 min.
        assertEquals("Timer 1 has less than 1 min reamining|Timer 3 has less than 15 min reamining", runner.lines());
    }

    @Test
    @Config(qualifiers = "w600dp")
    public void sideBySideTimersRunTheirOwnSlots() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNull(activity.findViewById(R.id.pager));
        int[] frags = {R.id.frag_timer1, R.id.frag_timer2, R.id.frag_timer3};
        for (int i = 0; i < 3; i++) {
            View timer = activity.getSupportFragmentManager().findFragmentById(frags[i]).getView();
            // Taps minus-five i times, so the timers start at 15:00, 10:00 and 5:00.
            tap(timer, R.id.btnMinFive, i);
            tap(timer, R.id.btnStart, 1);
        }
        runner.deliver();
        pass(1);
        String[] expected = {"14:59", "9:59", "4:59"};
        for (int i = 0; i < 3; i++) {
            View timer = activity.getSupportFragmentManager().findFragmentById(frags[i]).getView();
            assertEquals(expected[i], text(timer, R.id.txtTime));
        }
    }

    @Test
    public void recreatedActivityResyncsRunningTimer() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        runner.deliver();
        startAtOneMinute(timer(controller.get(), 0));
        runner.deliver();
        pass(20);
        MainActivity old = controller.get();
        controller.recreate();
        runner.deliver();
        View timer = timer(controller.get(), 0);
        // 20 s into the 1:00 run, the new activity picks up the running timer.
        assertEquals("0:40", text(timer, R.id.txtTime));
        assertEquals("Stop", text(timer, R.id.btnStart));
        assertFalse(timer.findViewById(R.id.btnReset).isEnabled());
        // Only the live activity follows a new start to its page.
        runner.send(TimerService.FAVORITE_TIMER_ID, 60);
        // Timer 1 is busy, so the favorite takes Timer 2, which is page 1.
        assertEquals(1, ((ViewPager) controller.get().findViewById(R.id.pager)).getCurrentItem());
        assertEquals(0, ((ViewPager) old.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void serviceChoosesSlots() {
        TimerServiceRunner service = runner.send(1, 600);
        // A favorite start takes the first free slot, and a start never replaces a running timer.
        service.send(TimerService.FAVORITE_TIMER_ID, 300).send(1, 60);
        // 600 s gives less than 11 min. The favorite's 300 s took Timer 1, and the second start
        // for id 1 left Timer 2 running.
        assertEquals("Timer 1 has less than 6 min reamining|Timer 2 has less than 11 min reamining", service.lines());
        // With every slot taken, a further start is dropped.
        service.send(TimerService.EXTERNAL_TIMER_ID, 120).send(TimerService.FAVORITE_TIMER_ID, 60);
        // The external 120 s start took Timer 3; the favorite after it found no free slot.
        assertEquals(3, service.notification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        // The summary text joins each slot's rounded minutes, 6, 11 and 3, in slot order.
        assertEquals("Less than 6/11/3 min reamining", service.notification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void zeroTimeStartsAndCancelsNothing() {
        // The rebroadcast that it still makes is what recreatedActivityResyncsRunningTimer sees.
        runner.send(2, 90).send(2, 0).send(0, 0).send(TimerService.FAVORITE_TIMER_ID, 0);
        // Only the first 90 s start left a timer: the zero-time starts neither cancel it nor start
        // Timer 1 or a favorite.
        assertEquals("Timer 3 has less than 2 min reamining", runner.lines());
    }
}
