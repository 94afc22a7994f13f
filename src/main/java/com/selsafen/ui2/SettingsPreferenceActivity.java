/*
 * Hosts the settings screen from R.xml.setting_preference in a fragment and keeps the shown
 * summaries in step with the stored values. On creation, and again after every stored change while
 * the fragment is resumed, the fragment sets the "optimization" list's summary and the checked
 * state and summary of the echo, noise and gain checkboxes. A change listener on the list sets its
 * summary to the chosen entry before the value is saved. The preference keys are static fields of
 * the outer activity.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.util.SparseArray;

import com.appslute.dialer.app.R;

public class SettingsPreferenceActivity extends PreferenceActivity {

    public static final class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Does nothing unless the fragment is attached to an activity.
         */
        private void updateSummaries(SharedPreferences sharedPreferences) {
            if (!isAdded()) {
                return;
            }
            ListPreference optimizationPreference = (ListPreference) findPreference(optimizationPrefKey);
            // With no stored value the list is set to "2" and shows the second entry. Otherwise a
            // value maps to entry index value minus one, so "3" shows getEntries()[2]; the values
            // must be whole numbers starting at 1.
            if (optimizationPreference.getValue() == null) {
                optimizationPreference.setValue("2");
                optimizationPreference.setSummary(optimizationPreference.getEntries()[1]);
            } else {
                optimizationPreference.setSummary(optimizationPreference.getEntries()[Integer.parseInt(optimizationPreference.getValue()) - 1]);
            }

            CheckBoxPreference echoPref = (CheckBoxPreference) findPreference(echoPrefKey);
            CheckBoxPreference noisePref = (CheckBoxPreference) findPreference(noisePrefKey);
            CheckBoxPreference gainPref = (CheckBoxPreference) findPreference(gainPrefKey);

            // A missing key counts as enabled, since the default is true. Each checkbox is set to
            // the stored flag and shows "Enabled" or a prompt.
            if (sharedPreferences.getBoolean(echoPrefKey, true)) {
                echoPref.setChecked(true);
                echoPref.setSummary("Enabled");
            } else {
                echoPref.setChecked(false);
                echoPref.setSummary("Select AcousticEchoCanceler");
            }

            if (sharedPreferences.getBoolean(noisePrefKey, true)) {
                noisePref.setChecked(true);
                noisePref.setSummary("Enabled");
            } else {
                noisePref.setChecked(false);
                noisePref.setSummary("Select Noise Suppressor");
            }

            if (sharedPreferences.getBoolean(gainPrefKey, true)) {
                gainPref.setChecked(true);
                gainPref.setSummary("Enabled");
            } else {
                gainPref.setChecked(false);
                gainPref.setSummary("Select AutomaticGainControl");
            }
        }

        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.setting_preference);

            ListPreference optimizationPreference = (ListPreference) findPreference(optimizationPrefKey);
            optimizationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                // Finds the index of the new value among the entry values and shows the entry at
                // that index. If no value matches, idx stays 0 and the first entry is shown. For
                // example, with entry values "1","2","3" and new value "2", idx is 1 and
                // getEntries()[1] is shown. Returning true lets the value be saved.
                public final boolean onPreferenceChange(Preference changed, Object newValue) {
                    int idx = 0;
                    ListPreference preference = (ListPreference) changed;
                    CharSequence[] entries = preference.getEntryValues();
                    for (int i = 0; i < entries.length; i++) {
                        if (entries[i].equals(newValue.toString())) {
                            idx = i;
                            break;
                        }
                    }

                    preference.setSummary(preference.getEntries()[idx]);
                    return true;
                }
            });

            updateSummaries(getPreferenceScreen().getSharedPreferences());
        }

        public final void onPause() {
            // The listener is registered only from onResume to onPause, so no summaries are
            // updated while the screen is paused.
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        public final void onResume() {
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            super.onResume();
        }

        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
            // Any key's change refreshes every summary, not only the changed one.
            updateSummaries(sharedPreferences);
        }
    }

    public static String sipEngineAction = "com.vays.broadcast.sipengine";
    static String optimizationPrefKey = "optimization";

    public static String echoPrefKey = "echo";
    public static String noisePrefKey = "noise";
    public static String gainPrefKey = "gaint";
    private static SparseArray<String> optionNames = new SparseArray<>();
    /**
     * Set to the most recently created instance in onCreate.
     */
    static Activity activity;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment fills the activity's whole content view; replace leaves only this one
        // fragment in that container.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        activity = this;
    }
}
