/*
 * Shows the app's preference screen from XML and keeps two list preferences' summaries matching
 * their selected entries. One listener, registered in onCreate and removed in onDestroy, handles
 * changes. A new sync frequency also re-runs alarm setup, and a lock-screen change restarts the
 * lock-screen service.
 */
package ru.melsania.newark.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.preference.PreferenceFragment;

import ru.melsania.newark.R;
import ru.melsania.newark.services.LockScreenService;
import ru.melsania.newark.utils.AlarmInit;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SharedPreferences settings;
    private ListPreference prefSyncFrequency;
    private ListPreference prefNotificationsType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        prefSyncFrequency = (ListPreference) findPreference("prefSyncFrequency");
        // getEntry gives the label of the stored value, so the summary shows the current choice on
        // opening.
        prefSyncFrequency.setSummary(prefSyncFrequency.getEntry());

        prefNotificationsType = (ListPreference) findPreference("prefNotificationsType");
        prefNotificationsType.setSummary(prefNotificationsType.getEntry());

        settings.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        settings.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys are checked separately; an unlisted key changes nothing.
        if (key.equals("prefSyncFrequency")) {
            prefSyncFrequency.setSummary(prefSyncFrequency.getEntry());
            // AlarmInit.initOnRun runs again so alarms follow the new frequency.
            AlarmInit.initOnRun(getActivity());
        }
        if (key.equals("prefNotificationsType")) {
            prefNotificationsType.setSummary(prefNotificationsType.getEntry());
        }
        if (key.equals("prefLockScreen")) {
            // Stopping before starting makes the service begin anew after the lock-screen setting
            // changes.
            getActivity().stopService(new Intent(getActivity(), LockScreenService.class));
            getActivity().startService(new Intent(getActivity(), LockScreenService.class));
        }
    }

}
