/*
 * Builds the settings screen from the preferences XML and keeps each preference's summary showing
 * its current value. The alarm length and alarm volume lists show their selected entry and update
 * it on change, and the default time shows the stored seconds formatted through FavoriteTime.
 * About, contact and version all open an email composer, and licenses opens a dialog listing the
 * bundled libraries.
 */
package cc.renretia.mutti;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import cc.renretia.mutti.favorites.FavoriteTime;

import de.psdev.licensesdialog.LicensesDialog;
import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;
import de.psdev.licensesdialog.model.Notice;
import de.psdev.licensesdialog.model.Notices;

public class SettingsActivityFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        ListPreference pref = (ListPreference) findPreference("alarm_length");
        // getEntry gives the label of the stored value, so the summary is correct before any
        // change.
        pref.setSummary(pref.getEntry());
        pref.setOnPreferenceChangeListener((preference, newValue) -> {
            ListPreference listPreference = (ListPreference) preference;
            // newValue is the raw stored value; findIndexOfValue maps it to its position so the
            // matching label can be shown, and returning true lets the new value be saved.
            CharSequence entry = listPreference.getEntries()[listPreference.findIndexOfValue(newValue.toString())];
            listPreference.setSummary(entry);
            return true;
        });
        setupAlarmVolumeUI();

        Preference defaultTime = findPreference("default_time");
        // Reads the key DefaultTimeSettingActivity writes, falling back to 900 seconds;
        // FavoriteTime turns the seconds into display text.
        FavoriteTime fav = new FavoriteTime(getPreferenceManager().getSharedPreferences().getInt("default_time", 900));
        defaultTime.setSummary(fav.toString());
        defaultTime.setOnPreferenceChangeListener((preference, newValue) -> {
            // The new value arrives as an Object and is parsed from its string form into seconds.
            FavoriteTime newDefault = new FavoriteTime(Integer.parseInt(newValue.toString()));
            defaultTime.setSummary(newDefault.toString());
            return true;
        });

        // Every change is accepted with no side effect.
        findPreference("vibrate").setOnPreferenceChangeListener((preference, newValue) -> {
            return true;
        });

        // One listener instance serves three preferences, which all open the same email.
        Contact contact = new Contact();
        findPreference("about").setOnPreferenceClickListener(contact);
        findPreference("contact").setOnPreferenceClickListener(contact);
        findPreference("version").setOnPreferenceClickListener(contact);
        findPreference("licenses").setOnPreferenceClickListener((preference -> {
            // Lists three libraries under the Apache 2.0 license; setIncludeOwnLicense adds the
            // license dialog library's own notice.
            final Notices notices = new Notices();
            notices.addNotice(new Notice("Rate this app", "https://github.com/kobakei/Android-RateThisApp", "Kobakei", new ApacheSoftwareLicense20()));
            notices.addNotice(new Notice("Realm database", "https://github.com/realm/realm-java", "Realm", new ApacheSoftwareLicense20()));
            notices.addNotice(new Notice("Realm fieldname helper", "https://github.com/cmelchior/realmfieldnameshelper", "cmelchior", new ApacheSoftwareLicense20()));

            new LicensesDialog.Builder(getActivity())
                    .setNotices(notices)
                    .setIncludeOwnLicense(true)
                    .build()
                    .show();
            return true;
        }));
    }

    private class Contact implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:")); // only email apps should handle this
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"app@mutti.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Mutti");
            startActivity(intent);
            // Returning false reports the click as not handled, so the preference's default click
            // handling still runs.
            return false;
        }
    }

    /**
     * Applies the same summary pattern as alarm_length to the alarm_volume list.
     */
    private void setupAlarmVolumeUI() {
        // set summary
        ListPreference lstPref = (ListPreference) findPreference("alarm_volume");
        lstPref.setSummary(lstPref.getEntry());
        lstPref.setOnPreferenceChangeListener((preference, newValue) -> {
            ListPreference listPreference = (ListPreference) preference;
            CharSequence entry = listPreference.getEntries()[listPreference.findIndexOfValue(newValue.toString())];
            listPreference.setSummary(entry);
            return true;
        });
    }
}
