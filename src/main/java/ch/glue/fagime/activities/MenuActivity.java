package ch.glue.fagime.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ch.glue.fagime.R;
import ch.glue.fagime.fragment.DisruptionFragment;

/**
 * The MORE tab: the backend's menu (MenuFragment) in menu_container, where the fragments the menu
 * opens replace one another on the back stack. For a disruption notification MainActivity passes
 * the extra "message", and the disruptions are shown instead.
 */
public class MenuActivity extends BaseActivity {

	/**
	 * The menu fragment is named rather than imported: its base class BaseMenu opens the screens of
	 * every part of the app, and this screen does not depend on them.
	 */
	private static final String MENU_FRAGMENT = "ch.glue.fagime.fragment.MenuFragment";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		// A recreated activity gets its fragments back from the fragment manager.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment fragment = getIntent().getBooleanExtra("message", false)
					? DisruptionFragment.newInstance()
					: fragmentManager.getFragmentFactory().instantiate(getClassLoader(), MENU_FRAGMENT);
			fragmentManager.beginTransaction().add(R.id.menu_container, fragment).commit();
		}
	}
}
