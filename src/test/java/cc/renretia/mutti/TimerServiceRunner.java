/*
 * Stands in for Android's service delivery in tests. One TimerService is created once, every start
 * the app queued is handed to it in order, and then the main looper is idled. Static helpers find
 * timer pages, read and tap their views, and advance the clock. playbacks and notification read
 * what the service played and showed. VibrationShadow records the vibration pattern the app asks
 * for.
 */
package cc.renretia.mutti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.time.Duration;
import java.util.List;

/** Hands the intents that the app starts to one TimerService, as Android does, and reads timers. */
class TimerServiceRunner {
    final ServiceController<TimerService> controller;

    TimerServiceRunner() {
        // pattern is static, so it is cleared here to drop any value an earlier runner recorded.
        VibrationShadow.pattern = null;
        // create runs onCreate once; each later start goes through startCommand on this same
        // instance.
        controller = Robolectric.buildService(TimerService.class).create();
    }

    /**
     * Records the vibration pattern that the app sets: from API 26 NotificationCompat leaves it out
     * of a notification that has a channel.
     */
    @Implements(android.app.Notification.Builder.class)
    public static class VibrationShadow {
        static long[] pattern;
        @RealObject
        private Notification.Builder real;

        @Implementation
        protected Notification.Builder setVibrate(long[] vibrate) {
            // Only non-null patterns are kept, so a later call with null does not erase a recorded
            // one.
            if (vibrate != null) {
                pattern = vibrate;
            }
            // Calls the real setVibrate so the builder still behaves as it does on a device.
            return Reflector.reflector(Builder.class, real).setVibrate(vibrate);
        }

        @ForType(Notification.Builder.class)
        interface Builder {
            @Direct
            Notification.Builder setVibrate(long[] vibrate);
        }
    }

    /** Delivers every service start that the app made since the last call. */
    TimerServiceRunner deliver() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Every start gets flags 0 and start id 1.
            controller.withIntent(intent).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    TimerServiceRunner send(int timerId, int time) {
        // Goes through startService like the app does, so the intent is queued and then drained by
        // deliver.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(),
                TimerService.class).putExtra("TIMER_ID", timerId).putExtra("TIME", time));
        return deliver();
    }

    static void pass(int seconds) {
        // Moves the main looper's clock forward and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @SuppressWarnings("unchecked")
    List<ShadowSoundPool.Playback> playbacks() {
        // Reads private fields by name: the service's SoundPool sp and the shadow's playedSounds
        // list.
        SoundPool sound = ReflectionHelpers.getField(controller.get(), "sp");
        return (List<ShadowSoundPool.Playback>) ReflectionHelpers.getField(shadowOf(sound), "playedSounds");
    }

    Notification notification() {
        return shadowOf(controller.get()).getLastForegroundNotification();
    }

    String lines() {
        // Joins the notification's text lines with "|"; an empty array gives an empty string.
        return String.join("|", notification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
    }

    /** The view of timer page i in the paged layout. */
    static View timer(FragmentActivity activity, int i) {
        // This is the tag a pager adapter gives page i; the page must already exist.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView();
    }

    static String text(View timer, int id) {
        return ((TextView) timer.findViewById(id)).getText().toString();
    }

    static void tap(View timer, int id, int times) {
        for (int i = 0; i < times; i++) {
            timer.findViewById(id).performClick();
        }
    }
}
