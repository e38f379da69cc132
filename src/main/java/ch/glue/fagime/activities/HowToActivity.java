package ch.glue.fagime.activities;

import android.os.Bundle;
import android.view.View;

import ch.glue.fagime.R;

/**
 * How the app is used. Opened from the main screen (extra "isMain", OpenHowToRunnable) it stands
 * over that screen without the tab bar; opened from the menu it is a screen of the MORE tab.
 */
public class HowToActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_howto);

		boolean isMain = getIntent().getBooleanExtra("isMain", false);
		findViewById(R.id.tab_bar).setVisibility(isMain ? View.GONE : View.VISIBLE);
	}

	public void onClose(View v) {
		finish();
	}
}
