/*
 * Shows ConfigurationFragment in the settings container under a titled action bar with Up
 * navigation.
 */
package dk.brivelia.app.desktop;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import dk.brivelia.app.desktop.fragments.ConfigurationFragment;

public class SettingsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		getSupportActionBar().setTitle(R.string.menu_configuration);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The fragment is added only on first creation; after recreation the fragment manager
		// restores the existing one.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.settings, new ConfigurationFragment())
					.commit();
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

}
