package ch.glue.fagime.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ch.glue.fagime.R;
import ch.glue.fagime.fragment.DisruptionFragment;
import ch.glue.fagime.fragment.MenuFragment;

/**
 * The MORE tab: the backend's menu (MenuFragment) in menu_container, where the fragments the menu
 * opens replace one another on the back stack. For a disruption notification MainActivity passes
 * the extra "message", and the disruptions are shown instead.
 */
public class MenuActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		// A recreated activity gets its fragments back from the fragment manager.
		if (savedInstanceState == null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment fragment = getIntent().getBooleanExtra("message", false)
					? DisruptionFragment.newInstance()
					: MenuFragment.newInstance();
			fragmentManager.beginTransaction().add(R.id.menu_container, fragment).commit();
		}
	}
}
