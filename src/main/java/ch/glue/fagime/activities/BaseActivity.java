package ch.glue.fagime.activities;

import android.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ch.glue.fagime.R;
import ch.glue.fagime.fcm.CustomFirebaseMessagingService;
import ch.glue.fagime.model.ticketing.MfkInfo;
import ch.glue.fagime.model.ticketing.MfkMobile;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.model.ticketing.UsersMobileTickets;
import ch.glue.fagime.tabbar.TabBarListener;
import ch.glue.fagime.tabbar.TabId;
import ch.glue.fagime.task.mfk.MfkTransferAcceptTask;
import ch.glue.fagime.task.mfk.MfkTransferDeclineTask;
import ch.glue.fagime.task.mfk.MfkTransferLoadReceivableTicketsTask;
import ch.glue.fagime.util.UserHelper;
import ch.glue.fagime.util.ticketing.TicketCacheHelper;

import java.util.ArrayList;
import java.util.List;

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
		// the screen in front takes the push messages that name a multi-journey card
		synchronized (CustomFirebaseMessagingService.FOREGROUND_ACTIVITY_LOCK) {
			CustomFirebaseMessagingService.foregroundActivity = this;
		}
		if (shownTab != selectedTab) {
			TabId from = shownTab;
			shownTab = selectedTab;
			onTabSwitch(from, selectedTab);
		}
		updateTabBarAppearance();
	}

	@Override
	protected void onPause() {
		synchronized (CustomFirebaseMessagingService.FOREGROUND_ACTIVITY_LOCK) {
			if (CustomFirebaseMessagingService.foregroundActivity == this) {
				CustomFirebaseMessagingService.foregroundActivity = null;
			}
		}
		super.onPause();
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

	/**
	 * A multi-journey card was sent to this user (a push message naming its ticket): loads the
	 * cards sent to the user and asks, for the one named (else for each), whether to accept it,
	 * which makes it one of the user's tickets, or to decline it, which returns it to its sender.
	 */
	public void searchSentMfks(final String mfkTicketId) {
		final User user = UserHelper.getCurrentUser(this);
		new MfkTransferLoadReceivableTicketsTask(new MfkTransferLoadReceivableTicketsTask.MfkTransferLoadReceivableTicketsCallback() {
			@Override
			public void onMfkTransferReceivableTicketsLoaded(MfkInfo result) {
				if (result == null || result.getMfksForReceiving() == null || isFinishing()) {
					return;
				}
				List<MfkMobile> named = new ArrayList<>();
				for (MfkMobile mfkMobile : result.getMfksForReceiving()) {
					if (String.valueOf(mfkMobile.getId()).equals(mfkTicketId)) {
						named.add(mfkMobile);
					}
				}
				for (MfkMobile mfkMobile : named.isEmpty() ? result.getMfksForReceiving() : named) {
					askToReceive(user, mfkMobile);
				}
			}
		}, user, this).execute();
	}

	private void askToReceive(final User user, final MfkMobile mfkMobile) {
		String title = mfkMobile.getTitle() != null ? Html.fromHtml(mfkMobile.getTitle()).toString() : "";
		new AlertDialog.Builder(this, R.style.AlertDialogTheme)
				.setTitle(R.string.tkt_mfk_receive_title)
				.setMessage(getString(R.string.tkt_mfk_receive_message, title))
				.setCancelable(false)
				.setPositiveButton(R.string.tkt_mfk_accept, (dialog, which) ->
						new MfkTransferAcceptTask(new MfkTransferAcceptTask.MfkTransferAcceptCallback() {
							@Override
							public void onMfkTransferAccepted(UsersMobileTickets result) {
								if (result != null && result.getTicket() != null) {
									TicketCacheHelper.addToActiveTickets(result.getTicket(), BaseActivity.this);
									Toast.makeText(BaseActivity.this, R.string.tkt_mfk_received, Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(BaseActivity.this, result != null && result.getErrorMessage() != null
											? result.getErrorMessage() : getString(R.string.no_network), Toast.LENGTH_LONG).show();
								}
							}
						}, user, this, mfkMobile.getTransferId()).execute())
				.setNegativeButton(R.string.tkt_mfk_decline, (dialog, which) ->
						new MfkTransferDeclineTask(null, user, this, mfkMobile.getTransferId()).execute())
				.show();
	}
}
