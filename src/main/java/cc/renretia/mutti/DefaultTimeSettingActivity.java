/*
 * Lets the user pick a default time on a TimerView and stores it as "default_time" in the default
 * shared preferences, the key the settings screen reads back.
 */
package cc.renretia.mutti;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class DefaultTimeSettingActivity extends AppCompatActivity {

    private TimerView timerView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_time_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        timerView = findViewById(R.id.timer_view);
    }

    @Override
    protected void onPause() {
        // Saving on every pause keeps the preference current whenever the screen is left; apply
        // writes it in the background.
        super.onPause();
        // Save default time
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("default_time", timerView.getTime());
        editor.apply();
    }
}
