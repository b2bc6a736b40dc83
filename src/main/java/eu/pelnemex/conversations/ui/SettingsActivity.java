package eu.pelnemex.conversations.ui;

import android.os.Bundle;

import app.ui.AdvancedSettingsFragment;

/**
 * Hosts the settings fragment, which loads the preferences itself. Started for result 500; the
 * fragment sets that result on logout. The fragment's chat login entry calls the inherited
 * openLogin().
 */
public class SettingsActivity extends XmppActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new AdvancedSettingsFragment()).commit();
		}
	}

	@Override
	void onServiceBound() {
		// The preferences do not use the service.
	}

	@Override
	protected void onUiRefresh() {
	}
}
