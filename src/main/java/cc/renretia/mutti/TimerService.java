/*
 * Runs up to MAX_NO_TIMERS countdown timers in a started service, each a TimerThread that wraps a
 * CountDownTimer. Commands arrive as intents that carry a slot id and a time in seconds: a
 * positive time starts that slot, or the first free slot for the two sentinel ids, and a negative
 * time cancels it. Every tick sends the remaining seconds as a local "timer-broadcast" and
 * rebuilds one foreground notification, which plays the alarm and vibrates once a timer reaches
 * zero. The timers array is shared by command handling and timer callbacks, and is guarded by
 * synchronizing on it. Spoken announcements run on a single-thread executor that waits on a latch
 * released by the TextToSpeech init callback.
 */
package cc.renretia.mutti;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class TimerService extends Service {
    /**
     * Slot per timer id, where null means free; loops are bounded by MAX_NO_TIMERS, so that
     * resource value must not exceed this array's length of three.
     */
    private final TimerThread[] timers = {null, null, null};
    /**
     * Zero until onCreate reads R.integer.no_timers, so no slot is usable before then.
     */
    private int MAX_NO_TIMERS;
    private static final String CHANNEL_ID = "DEFAULT";
    private static final String TTS_TAG = "TTS";

    private NotificationManager notificationManager;
    private SoundPool sp;
    private SharedPreferences prefs;
    private int soundId;

    /**
     * Counted down once by the TTS init callback; sayStartingTimer waits on it so speech is not
     * requested before the engine is ready.
     */
    private final CountDownLatch ttsReady = new CountDownLatch(1);
    /**
     * A single worker keeps announcements in request order and keeps the latch wait off the main
     * thread.
     */
    private final ExecutorService ttsExecutor = Executors.newSingleThreadExecutor();
    private TextToSpeech tts;

    /**
     * Sentinel ids asking onStartCommand to pick the first free slot; the external one also
     * announces the start by speech.
     */
    public static final int FAVORITE_TIMER_ID = -1;
    public static final int EXTERNAL_TIMER_ID = -2;

    public static final String EXTRA_TIMER = "TIME";
    public static final String EXTRA_TIMER_ID = "TIMER_ID";

    public TimerService() {}


    @Override
    public void onCreate() {
        super.onCreate();
        setupNotificationChannel();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        MAX_NO_TIMERS = getResources().getInteger(R.integer.no_timers);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // maxStreams of 1, so at most one alarm sound plays at a time on the alarm stream.
        sp = new SoundPool(1, AudioManager.STREAM_ALARM, 0);
        try {
            // If the asset can't be opened, the exception is only printed and soundId keeps its
            // default of 0.
            AssetFileDescriptor afd = getAssets().openFd("kitchen_timer.mp3");
            soundId = sp.load(afd, 0);
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The callback reads the tts field, which is assigned only after this constructor returns;
        // the latch is released whatever the status is, and the status is only logged.
        tts = new TextToSpeech(getApplicationContext(),
                status -> {
                    if (tts != null) {
                        tts.setLanguage(Locale.US);
                        Log.d(TTS_TAG, "TTS init status " + status);
                        ttsReady.countDown();
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        tts.shutdown();
        ttsExecutor.shutdown();
        sp.release();
    }

    private void setupNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Timer updates";
            // Low importance makes the per-second updates appear without sound; the audible alarm
            // comes from the SoundPool instead.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing id defaults to FAVORITE_TIMER_ID, so an intent carrying only a time starts a
        // timer in the first free slot.
        int timerId = intent.getIntExtra(EXTRA_TIMER_ID, FAVORITE_TIMER_ID);
        // Seconds: positive starts, negative cancels, and zero only rebroadcasts the current state
        // through notifyMessenger below.
        int time = intent.getIntExtra(EXTRA_TIMER, 0);
        // Example: EXTERNAL_TIMER_ID with time 90 and slot 0 free makes timerId 0 and queues
        // "Starting timer 1 at 1 minutes and 30 seconds". With every slot taken, timerId stays
        // negative and the range check below skips the start.
        if ((timerId == FAVORITE_TIMER_ID || timerId == EXTERNAL_TIMER_ID) && time > 0) {
            synchronized (timers) {
                for (int i = 0; i < MAX_NO_TIMERS; i++)
                    if (timers[i] == null) {
                        if (timerId == EXTERNAL_TIMER_ID)
                            sayStartingTimer(i, time);
                        timerId = i;
                        break;
                    }
            }
        }
        // The else-if binds to "if (time > 0)", so cancelling also needs an in-range id.
        if (timerId < MAX_NO_TIMERS && timerId >= 0)
            if (time > 0)
                synchronized (timers) {
                    // An occupied slot keeps running and the new start is ignored; "timer-info"
                    // tells the UI which slot a start was given.
                    if (timers[timerId] == null) {
                        timers[timerId] = new TimerThread(timerId, time);
                        Intent answer = new Intent("timer-info");
                        answer.putExtra("timerid", timerId);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
                    }
                }
            else if (time < 0)
                synchronized (timers) {
                    if (timers[timerId] != null) {
                        // cancelTimer already clears the slot and rebuilds the notification; the
                        // assignment that follows repeats the clearing.
                        timers[timerId].cancelTimer();
                        timers[timerId] = null;
                    }
                }

        // Sends the state of every running timer, so a UI that has just opened can sync even from
        // a zero-time command.
        notifyMessenger();
        // Not sticky, so the system does not recreate the service with a null intent, which the
        // getIntExtra calls above would not handle.
        return START_NOT_STICKY;
    }

    private void sayStartingTimer(int timerId, int time) {
        ttsExecutor.execute(() -> {
            try {
                // The result of await is ignored: after five seconds without init, speak is still
                // called. An interrupt drops the announcement.
                ttsReady.await(5, TimeUnit.SECONDS);
                Log.d(TTS_TAG, "Speaking");
                tts.speak("Starting timer " + (timerId + 1) + " at " + time / 60 + " minutes and " + time % 60 + " seconds", TextToSpeech.QUEUE_ADD, null);
            } catch (InterruptedException e) {

            }
        });
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Only notifications are cleared; the running CountDownTimers are not cancelled here.
        notificationManager.cancelAll();
    }

    private void notifyMessenger() {
        // The lock is taken separately for each element while iterating the array.
        for(TimerThread tt : timers)
            synchronized (timers) {
                if(tt != null)
                    notifyMessenger(tt);
            }
    }

    private void notifyMessenger(TimerThread tt) {
        Intent answer = new Intent("timer-broadcast");
        answer.putExtra("timerid", tt.getTimerId());
        answer.putExtra("time", tt.getSeconds());
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * Rebuilds the single notification from all occupied slots; it is called on every tick of
     * every timer, on finish and on cancel.
     */
    private void notifyNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        boolean running = false, done = false;
        String contentText = "Less than ";
        for(TimerThread tt : timers)
            if(tt != null) {
                String timerName = "Timer "+(tt.getTimerId()+1);
                String line;
                if(tt.getSeconds() > 0) {
                    running = true;
                    // Rounds up to whole minutes: 150 s gives 150/60+1 = 3, 30 s gives 1, and
                    // exactly 120 s gives 3.
                    line = timerName + " has less than "+(tt.getSeconds()/60+1)+" min reamining";
                    contentText += (tt.getSeconds()/60+1) + "/";
                } else {
                    // Zero seconds is only seen from onFinish, which runs this before clearing its
                    // slot, so a finished timer shows "is up!" and triggers the alarm.
                    done = true;
                    line = timerName + " is up!";
                }
                inboxStyle.addLine(line);
            }

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_ID);

        if(running) {
            notification.setContentTitle("Timer is running");
            // Gives e.g. "Less than 3/1 min reamining".
            contentText = contentText.substring(0, contentText.length()-1)+" min reamining";
        } else {
            notification.setContentTitle("Timing is done");
            contentText = "";
        }

        if(done) {
            // Both preferences are stored as strings. With the default length 10, the vibration
            // pattern has 20 entries of 500 ms, alternating a pause and a pulse, giving ten
            // half-second pulses.
            int alarmLength = Integer.parseInt(prefs.getString("alarm_length", "10"));
            float alarmVolume = Float.parseFloat(prefs.getString("alarm_volume", ".5"));
            if(prefs.getBoolean("vibrate", true)) {
                long[] pattern = new long[2*alarmLength];
                Arrays.fill(pattern, 500);
                notification.setVibrate(pattern);
            }
            // The loop count is the number of repeats, so alarmLength-1 plays the sound
            // alarmLength times in total.
            sp.play(soundId, alarmVolume, alarmVolume, 0, alarmLength-1, 1.0f);
        }

        notification.setSmallIcon(R.drawable.ic_stat_action_alarm)
                .setContentIntent(intent)
                .setContentText(contentText)
                .setStyle(inboxStyle);

        Notification n = notification.build();
        // Replaces any flags set by the builder, so the notification can't be swiped away while it
        // is in the foreground.
        n.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // The fixed id 1 makes each call replace the same notification.
        startForeground(1, n);
        // With nothing left running, the final state stays visible for three seconds before
        // stopForeground(true) removes it; the Handler binds to the calling thread's looper.
        if(!running) {
            Handler h = new Handler();
            h.postDelayed(() -> stopForeground(true), 3000);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Runs no thread of its own: the CountDownTimer callbacks are delivered on the looper of the
     * thread that created it.
     */
    private class TimerThread {
        private final CountDownTimer countDownTimer;
        private final int timerId;
        private int seconds;

        TimerThread(int timerId, int seconds) {
            this.seconds = seconds;
            this.timerId = timerId;
            // Timing begins in the constructor; ticks come each 1000 ms and truncate, so 89 600 ms
            // left becomes 89.
            countDownTimer = new CountDownTimer(this.seconds * 1000, 1000) {
                public void onTick(long millisUntilFinished) {
                    TimerThread.this.seconds =(int)(millisUntilFinished / 1000);
                    notifyMessenger(TimerThread.this);
                    notifyNotification();
                }

                // Broadcasts zero and builds the notification before freeing the slot, so the
                // finished timer is still listed and sounds the alarm.
                public void onFinish() {
                    TimerThread.this.seconds = 0;
                    notifyMessenger(TimerThread.this);
                    notifyNotification();
                    synchronized (timers) {
                        timers[timerId] = null;
                    }
                    Log.d("TimerService", "Countdown expired");
                }
            };
            countDownTimer.start();
        }

        /**
         * The slot is cleared before notifyNotification, so a cancelled timer is left out of the
         * notification and plays no alarm; no broadcast is sent for it here.
         */
        public void cancelTimer() {
            countDownTimer.cancel();
            this.seconds = 0;
            synchronized (timers) {
                TimerService.this.timers[timerId] = null;
            }
            notifyNotification();
        }

        public int getTimerId() {
            return timerId;
        }

        public int getSeconds() {
            return seconds;
        }
    }
}
