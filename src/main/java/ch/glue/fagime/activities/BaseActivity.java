package ch.glue.fagime.activities;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import ch.glue.fagime.R;
import ch.glue.fagime.tabbar.TabBarListener;
import ch.glue.fagime.tabbar.TabId;

/**
 * Base of the app's screens: the tab bar (layout/tab_bar) that most of them show.
 * <p>
 * The selected tab is one for the whole app. Each screen is told of a switch as onTabSwitch(from,
 * to): by default it leaves for the screen below it, which takes the switch when it comes back to
 * the front, until a screen that shows the new tab is reached.
 */
public abstract class BaseActivity extends AppCompatActivity implements TabBarListener {

	private static TabId selectedTab = TabId.START;

	/**
	 * View id of the last selected tab, 0 before any selection.
	 */
	protected static int lastSelectedTabId;

	/**
	 * The tab this screen showed last.
	 */
	private TabId shownTab = selectedTab;

	/**
	 * Set when the screen is left through its own back button.
	 */
	protected boolean backPressed;

	@Override
	protected void onResume() {
		super.onResume();
		if (shownTab != selectedTab) {
			TabId from = shownTab;
			shownTab = selectedTab;
			onTabSwitch(from, selectedTab);
		}
		updateTabBarAppearance();
	}

	public TabId getSelectedTab() {
		return selectedTab;
	}

	/**
	 * Selects the tab, and tells this screen of the switch from the tab selected before.
	 */
	public void setSelectedTab(TabId tab) {
		TabId from = selectedTab;
		selectedTab = tab;
		shownTab = tab;
		lastSelectedTabId = getTabViewId(tab);
		onTabSwitch(from, tab);
	}

	@Override
	public void onTabSwitch(TabId fromId, TabId toId) {
		updateTabBarAppearance();
		if (fromId != toId) {
			finish();
		}
	}

	/**
	 * Marks the selected tab in this screen's tab bar.
	 */
	public void updateTabBarAppearance() {
		for (TabId tab : TabId.values()) {
			View view = findViewById(getTabViewId(tab));
			if (view != null) {
				view.setSelected(tab == selectedTab);
			}
		}
	}

	private static int getTabViewId(TabId tab) {
		switch (tab) {
			case MAP: return R.id.tab_map;
			case TICKETS: return R.id.tab_tickets;
			case QUABEREN: return R.id.tab_quaberen;
			case MORE: return R.id.tab_more;
			default: return R.id.tab_start;
		}
	}

	public void onStartTabClick(final View view) {
		setSelectedTab(TabId.START);
	}

	public void onMapTabClick(final View view) {
		setSelectedTab(TabId.MAP);
	}

	public void onTicketsTabClick(final View view) {
		setSelectedTab(TabId.TICKETS);
	}

	public void onQuaberenTabClick(final View view) {
		setSelectedTab(TabId.QUABEREN);
	}

	public void onMoreTabClick(final View view) {
		setSelectedTab(TabId.MORE);
	}
}
