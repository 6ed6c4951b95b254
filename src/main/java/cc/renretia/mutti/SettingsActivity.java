/*
 * Shows the settings layout and makes its toolbar the support action bar.
 */
package cc.renretia.mutti;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows SettingsActivityFragment below its own toolbar.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Must follow setContentView, because the toolbar only exists once the layout has been
        // inflated.
        setSupportActionBar(findViewById(R.id.toolbar));
    }
}
