/*
 * Drives the app through its outside entry points: a set-timer intent from another app, the alarm
 * broadcast, the share row, and the rate prompt shown on launch. JUnit makes a fresh instance for
 * each test, so app and runner are new every time. The runner owns one TimerService and feeds it
 * every service start the activities make. launch and startTimer produce the start counts and
 * timer starts that the rate-prompt tests need, and pass moves the main looper's clock forward to
 * cover the days.
 */
package cc.renretia.mutti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.AlarmClock;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimerServiceRunner runner = new TimerServiceRunner();

    @Test
    public void setTimerFromAnotherAppStartsAndAnnounces() throws InterruptedException {
        // EXTRA_LENGTH is in seconds: 125 s is 2 min 5 s, which the notification rounds up to less
        // than 3 min and the speech reads out in full.
        Intent intent = new Intent(AlarmClock.ACTION_SET_TIMER).putExtra(AlarmClock.EXTRA_LENGTH, 125);
        // Checks that the manifest routes the set-timer action to MainActivity, which the test
        // then builds directly.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        runner.deliver();
        assertEquals("Timer 1 has less than 3 min reamining", runner.lines());
        // Turning the screen does not start the timer again.
        controller.recreate();
        runner.deliver();
        assertEquals("Timer 1 has less than 3 min reamining", runner.lines());
        ShadowTextToSpeech tts = shadowOf((TextToSpeech) ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The spoken text may not be recorded yet when the activity returns, so this polls every
        // 100 ms, at most 100 times (about 10 s).
        for (int i = 0; i < 100 && tts.getLastSpokenText() == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("Starting timer 1 at 2 minutes and 5 seconds", tts.getLastSpokenText());
        // Without EXTRA_LENGTH the start falls back to 15:00, so the next free slot, Timer 2,
        // shows less than 16 min.
        Robolectric.buildActivity(MainActivity.class, new Intent(AlarmClock.ACTION_SET_TIMER)).setup();
        runner.deliver();
        assertEquals("Timer 1 has less than 3 min reamining|Timer 2 has less than 16 min reamining", runner.lines());
    }

    @Test
    public void alarmBroadcastPostsANotification() throws Exception {
        // Fails early if the alarm sound asset cannot be opened as a file descriptor.
        app.getAssets().openFd("alarm_sound.mp3").close();
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("TIMER_ID", 2));
        // This broadcast has no TIMER_ID, and its notification is found under id -1 below.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        // Idles the main looper so both broadcasts are delivered before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The notification id is the broadcast's TIMER_ID.
        Notification n = shadowOf(manager).getNotification(2);
        assertEquals("Time is up!", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_stat_action_alarm, n.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNotNull(shadowOf(manager).getNotification(-1));
    }

    @Test
    public void shareSendsTheStoreLink() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.llShare).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=cc.renretia.mutti"));
    }

    /** Starts the app the given number of times and gives the last activity. */
    private static MainActivity launch(int times) {
        // Stays null when times is 0.
        MainActivity activity = null;
        for (int i = 0; i < times; i++) {
            activity = Robolectric.setupActivity(MainActivity.class);
        }
        return activity;
    }

    private static void startTimer(MainActivity activity) {
        TimerServiceRunner.tap(TimerServiceRunner.timer(activity, 0), R.id.btnStart, 1);
    }

    @Test
    @Config(instrumentedPackages = "com.kobakei.ratethisapp")
    public void ratePromptComesAfterFiveStartsAndThreeDays() {
        MainActivity activity = launch(4);
        // Advances the main looper clock by 259200 s, the three days the prompt waits for.
        TimerServiceRunner.pass((int) Duration.ofDays(3).getSeconds());
        startTimer(activity);
        // Four starts and three days give no prompt; the fifth start below does.
        assertNull(ShadowDialog.getLatestDialog());
        startTimer(launch(1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        startTimer(launch(1));
        // getLatestDialog still returns the dismissed prompt, so "not showing" means no new one
        // opened after the negative button.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(instrumentedPackages = "com.kobakei.ratethisapp")
    public void ratePromptWaitsForBothCriteria() {
        // Five starts before three days have passed give no prompt; one more start after the days
        // pass does.
        startTimer(launch(5));
        assertNull(ShadowDialog.getLatestDialog());
        TimerServiceRunner.pass((int) Duration.ofDays(3).getSeconds());
        startTimer(launch(1));
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
