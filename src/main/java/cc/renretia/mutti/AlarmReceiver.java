/*
 * Plays an alarm sound and posts a notification when a timer alarm broadcast arrives. The timer id
 * from the intent becomes the notification id, so each timer gets its own notification and a
 * second alarm for the same timer replaces the earlier one.
 */
package cc.renretia.mutti;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;

public class AlarmReceiver extends BroadcastReceiver {
    public AlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 is used when the intent has no TIMER_ID.
        int timerId = intent.getIntExtra("TIMER_ID", -1);
        Log.d("ALARM_RECEIVER", "Alarm received");
        SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_ALARM, 0);
        try {
            int soundId = soundPool.load(context.getAssets().openFd("alarm_sound.mp3"), 0);
            // Playback waits for the load-complete callback because a sample cannot play before it
            // has loaded; a loop count of 2 repeats it twice, for three plays in all.
            soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> {
                soundPool.play(soundId, 1.f, 1.f, 0, 2, 1f);
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);

        // The vibrate pattern alternates off and on times in milliseconds: no delay, then three
        // 1000 ms buzzes with 200 ms gaps.
        Notification n  = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_action_alarm)
                .setContentIntent(contentIntent)
                .setContentTitle("Time is up!")
                .setContentText("Time is up!")
                .setVibrate(new long[]{0, 1000, 200, 1000, 200, 1000})
                .build();

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(timerId, n);
    }
}
