package ru.melsania.newark.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.melsania.newark.fragments.SettingsFragment;

/**
 * Shows the settings on their own, as the widget's settings button opens them.
 */
public class SettingsActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}
}
