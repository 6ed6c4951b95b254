/*
 * Checks the settings screen. Every preference is enabled, and the chosen alarm length, volume and
 * vibrate setting reach the alarm the TimerService rings. The default-time screen stores its value
 * when paused, the mail rows compose an email, and the licenses dialog lists its notices.
 * openSettings reaches the fragment the way a user does, through MainActivity's drawer row. click
 * and choose drive preferences and their list dialogs, then idle the main looper. Values are read
 * back from the default shared preferences, and the vibration pattern through TimerServiceRunner's
 * shadow.
 */
package cc.renretia.mutti;

import static cc.renretia.mutti.TimerServiceRunner.pass;
import static cc.renretia.mutti.TimerServiceRunner.tap;
import static cc.renretia.mutti.TimerServiceRunner.text;
import static cc.renretia.mutti.TimerServiceRunner.timer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TimerServiceRunner.VibrationShadow.class)
public class SettingsTest {
    /**
     * The same default preferences the settings screen writes, so tests can seed them or read them
     * directly.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Opens Settings from MainActivity's drawer row. */
    private static SettingsActivityFragment openSettings() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.llSettings).performClick();
        // Takes the intent the drawer row started and builds SettingsActivity from it, so the
        // row's target is what gets tested.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Found through the platform fragment manager, which matches the android.preference types
        // used here.
        return (SettingsActivityFragment) settings.getFragmentManager().findFragmentById(R.id.settings);
    }

    private static Preference click(SettingsActivityFragment settings, String key) {
        Preference pref = settings.findPreference(key);
        pref.performClick(settings.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        return pref;
    }

    private static void choose(SettingsActivityFragment settings, String key, int entry) {
        // entry is the row index in the list dialog this click opens.
        click(settings, key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStarted() {
        // Reads and consumes the next activity started anywhere in the app.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void settingsShowThePreferences() {
        SettingsActivityFragment settings = openSettings();
        for (String key : new String[] {"alarm_length", "alarm_volume", "default_time", "vibrate", "about", "contact", "version", "licenses"}) {
            assertTrue(key, settings.findPreference(key).isEnabled());
        }
    }

    @Test
    public void chosenAlarmLengthAndVolumeReachTheAlarm() {
        SettingsActivityFragment settings = openSettings();
        // These are the defaults before any choice: 10 times and Medium.
        assertEquals("10 times", settings.findPreference("alarm_length").getSummary());
        assertEquals("Medium", settings.findPreference("alarm_volume").getSummary());
        choose(settings, "alarm_length", 1);
        choose(settings, "alarm_volume", 4);
        assertEquals("3 times", settings.findPreference("alarm_length").getSummary());
        assertEquals("Full", settings.findPreference("alarm_volume").getSummary());
        // The stored value is the entry's string "3", not its index 1.
        assertEquals("3", prefs().getString("alarm_length", null));
        // A 1 s timer that pass(1) ends, so the alarm plays once.
        TimerServiceRunner runner = new TimerServiceRunner().send(0, 1);
        pass(1);
        ShadowSoundPool.Playback played = runner.playbacks().get(0);
        // A SoundPool loop of 2 plays the sound 3 times, matching "3 times"; the default "10
        // times" gives 9 in TimersTest.
        assertEquals(2, played.loop);
        // Full is volume 1; Medium gives 0.5.
        assertEquals(1f, played.leftVolume, 0);
    }

    @Test
    public void vibrateOffSetsNoPattern() {
        click(openSettings(), "vibrate");
        // The default passed here is true, so false can only come from the click.
        assertEquals(false, prefs().getBoolean("vibrate", true));
        new TimerServiceRunner().send(0, 1);
        pass(1);
        // The runner's constructor cleared the pattern and the shadow records only non-null
        // values, so null means the alarm set none.
        assertNull(TimerServiceRunner.VibrationShadow.pattern);
    }

    @Test
    public void defaultTimeScreenStoresTheDefault() {
        SettingsActivityFragment settings = openSettings();
        // The summary shows the stored default, 15:00 before any change, and the click starts the
        // default-time screen.
        assertEquals("15:00", click(settings, "default_time").getSummary());
        ActivityController<DefaultTimeSettingActivity> screen =
                Robolectric.buildActivity(DefaultTimeSettingActivity.class, nextStarted()).setup();
        View timer = screen.get().findViewById(R.id.timer_view);
        // The default-time screen reuses the timer view but hides its star and its start controls.
        assertEquals(View.GONE, timer.findViewById(R.id.imgFav).getVisibility());
        assertEquals(View.GONE, timer.findViewById(R.id.LayoutStartStop).getVisibility());
        tap(timer, R.id.btnPlusFive, 1);
        // Up is handled and leads to Settings; Android then pauses this screen (Robolectric has no
        // activity manager to do it).
        assertTrue(shadowOf(screen.get()).clickMenuItem(android.R.id.home));
        assertEquals(SettingsActivity.class.getName(),
                screen.get().getSupportParentActivityIntent().getComponent().getClassName());
        screen.pause();
        // 1200 s is 15:00 plus the five minutes tapped, stored as an int once the screen pauses.
        assertEquals(1200, prefs().getInt("default_time", 0));
        View main = timer(Robolectric.setupActivity(MainActivity.class), 0);
        assertEquals("20:00", text(main, R.id.txtTime));
        tap(main, R.id.btnMinOne, 1);
        // Reset returns to the new default, not to 15:00.
        tap(main, R.id.btnReset, 1);
        assertEquals("20:00", text(main, R.id.txtTime));
    }

    @Test
    public void backAlsoStoresTheDefault() {
        ActivityController<DefaultTimeSettingActivity> screen =
                Robolectric.buildActivity(DefaultTimeSettingActivity.class).setup();
        tap(screen.get().findViewById(R.id.timer_view), R.id.btnMinFive, 1);
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
        screen.pause();
        // 15:00 minus five minutes is 600 s, stored once the finishing screen pauses.
        assertEquals(600, prefs().getInt("default_time", 0));
    }

    @Test
    public void aboutContactAndVersionWriteAnEmail() {
        SettingsActivityFragment settings = openSettings();
        for (String key : new String[] {"about", "contact", "version"}) {
            click(settings, key);
            // nextStarted consumes each intent, so every pass of the loop sees the one its own
            // click started.
            Intent mail = nextStarted();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:", mail.getDataString());
            assertArrayEquals(new String[] {"app@mutti.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals("Mutti", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        }
    }

    @Test
    public void licensesListTheNotices() {
        click(openSettings(), "licenses");
        // The licenses dialog puts its WebView in the dialog's custom panel.
        ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom);
        WebView notices = (WebView) custom.getChildAt(0);
        String html = shadowOf(notices).getLastLoadDataWithBaseURL().data;
        for (String name : List.of("Rate this app", "Realm database", "Realm fieldname helper", "LicensesDialog")) {
            assertTrue(name, html.contains(name));
        }
    }

    @Test
    public void summariesShowTheStoredValues() {
        // commit writes synchronously, so the fragment built next reads these values; 125 s should
        // show as 2:05.
        prefs().edit().putString("alarm_length", "20").putString("alarm_volume", "0").putInt("default_time", 125).commit();
        SettingsActivityFragment settings = openSettings();
        assertEquals("20 times", settings.findPreference("alarm_length").getSummary());
        assertEquals("Silent", settings.findPreference("alarm_volume").getSummary());
        assertEquals("2:05", settings.findPreference("default_time").getSummary());
    }
}
