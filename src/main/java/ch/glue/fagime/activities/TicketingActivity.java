/*
 * Hosts the tickets tab around a single RoutingWidgetWithTicketing, which onCreate builds and
 * which intents, tab switches, lifecycle steps and widget callbacks then drive. Its first content
 * comes from a station in the intent, or else from the departure and destination cached in
 * QueryCache, and onResume copies those cached locations back into the widget on every return. The
 * activity also shows a registration reminder, guarded by a flag that is set just before the
 * reminder appears, and a favorites migration dialog when old favorites are stored. It reports its
 * start and stop to Countly.
 */
package ch.glue.fagime.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.favorites.AddFavoriteActivity;
import ch.glue.fagime.activities.registration.RegistrationActivity;
import ch.glue.fagime.fragment.RoutingDetailsFragment;
import ch.glue.fagime.model.Departure;
import ch.glue.fagime.model.Direction;
import ch.glue.fagime.model.IFavorite;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.Query;
import ch.glue.fagime.model.RouteExtra;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.model.StationExtra;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.tabbar.TabId;
import ch.glue.fagime.util.FragmentHelper;
import ch.glue.fagime.util.QueryCache;
import ch.glue.fagime.util.UserHelper;
import ch.glue.fagime.util.ticketing.TicketCacheHelper;
import ch.glue.fagime.util.ui.Dialogs;
import ch.glue.fagime.widget.FavoriteMigrateDialog;
import ch.glue.fagime.widget.PanelCallbacks;
import ch.glue.fagime.widget.RoutingWidgetWithTicketing;

import java.util.ArrayList;
import java.util.List;

import ly.count.android.api.Countly;

public class TicketingActivity extends BaseActivity implements PanelCallbacks, RoutingWidgetWithTicketing.Callbacks, LocationListener
{
	private static final String TAG = "TicketingActivity";

	/**
	 * All three branches of onCreate assign it, and only there; later methods other than onResume
	 * use it without a null check.
	 */
	private RoutingWidgetWithTicketing routingWidgetWithTicketing;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_ticketing);

		Bundle intentData = getIntent().getExtras();

		QLocation from = QueryCache.getQueryDepartureLocation();

		// A station in the intent wins over cached query locations. Any "priceinfos" list is
		// appended to the station's ticket list, which is created first if the station has none,
		// before the station is given to the widget.
		if (intentData != null && intentData.containsKey("fromticketstation")) {
			Station station = (Station) intentData.getSerializable("fromticketstation");

			ArrayList infos = (ArrayList) intentData.getSerializable("priceinfos");
			if (infos != null) {
				if (station.getTickets() == null) {
					station.setTickets(new ArrayList<>());
				}

				station.getTickets().addAll(infos);
			}


			routingWidgetWithTicketing = new RoutingWidgetWithTicketing((ViewGroup)findViewById(R.id.routing_widget), getSupportFragmentManager(), station);
		} else if (from != null) {
			// If both cached ends are known, the widget queries tickets for that pair at once;
			// with only a departure it opens on that location, and with neither it gets null.
			QLocation to = QueryCache.getQueryDestinationLocation();

			if (to != null) {
				routingWidgetWithTicketing = new RoutingWidgetWithTicketing((ViewGroup)findViewById(R.id.routing_widget), getSupportFragmentManager());

				routingWidgetWithTicketing.queryForTickets(from, to);
			} else {
				routingWidgetWithTicketing = new RoutingWidgetWithTicketing((ViewGroup)findViewById(R.id.routing_widget), getSupportFragmentManager(), from);
			}
		} else {
			routingWidgetWithTicketing = new RoutingWidgetWithTicketing((ViewGroup)findViewById(R.id.routing_widget), getSupportFragmentManager(), null);
		}

		routingWidgetWithTicketing.setShowFavorites(false);

		checkForFavoriteMigration();

		// Ticketing is shown at once only if fine or coarse location permission is already
		// granted; otherwise the widget keeps the state its constructor gave it.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			routingWidgetWithTicketing.showTicketing();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Paired with Countly's onStop in onStop, so the two calls bracket the time this activity
		// is visible.
		Countly.sharedInstance().onStart();
	}

	protected void onResume()
	{
		super.onResume();

		// The cached ends are reread on every resume so that changes made while this activity was
		// hidden reach the widget; a null end leaves the widget's current value alone.
		final QLocation from = QueryCache.getQueryDepartureLocation();
		final QLocation to = QueryCache.getQueryDestinationLocation();

		if (routingWidgetWithTicketing != null)
		{
			if (from != null) routingWidgetWithTicketing.setFrom(from);
			if (to != null) routingWidgetWithTicketing.setTo(to);

			routingWidgetWithTicketing.setFromEditTextSelection(0);
			routingWidgetWithTicketing.setToEditTextSelection(0);
		}

		User user = UserHelper.getCurrentUser(this);
		// The reminder needs all of these: it was not shown before, the user has no phone number,
		// no phone was ever registered, and tickets have been bought.
		if (!TicketCacheHelper.didShowRegistrationReminder(this) && user.getPhonenumber() == null && !user.isPhoneWasRegistered() && TicketCacheHelper.hasBoughtTickets(this)) {
			AlertDialog alertDialog = Dialogs.dialogForTitleMessageButtons(getString(R.string.register_popup_title), getString(R.string.register_popup_message), this, getString(R.string.register_popup_now), getString(R.string.register_popup_cancel), new Dialogs.TwoButtonDialogCallback() {
				@Override
				public void onDialogPositive() {
					Intent registrationIntent = new Intent(TicketingActivity.this, RegistrationActivity.class);
					registrationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(registrationIntent);
				}

				// Declining has no action of its own.
				@Override
				public void onDialogNegative() {
				}
			});

			// The flag is set before show, so it does not depend on which button the user presses
			// later.
			TicketCacheHelper.dontShowReminderAgain(this);

			alertDialog.show();
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		Countly.sharedInstance().onStop();
	}

	@Override
	public void finish()
	{
		super.finish();

		// Passing 0 for both animations removes the exit transition, so tab switches that finish
		// this activity appear instant.
		overridePendingTransition(0, 0);
	}

	@Override
	public void onTabSwitch(TabId oldTabId, TabId newTabId)
	{
		updateTabBarAppearance();

		// Picking the tickets tab again resets the widget to its ticketing view, and moving to any
		// other tab closes this activity.
		if (oldTabId == TabId.TICKETS && newTabId == TabId.TICKETS) {
			routingWidgetWithTicketing.hide();
			routingWidgetWithTicketing.showTicketing();

		} else if (oldTabId == TabId.TICKETS && newTabId != TabId.TICKETS)
		{
			finish();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back is handled only on the tickets tab, and super is never called, so the default
		// finishing does not happen. From routing details it picks the tickets tab again; from
		// anywhere else it moves to the start tab.
		if (getSelectedTab() == TabId.TICKETS)
		{
			if (FragmentHelper.getFragmentInView(this, R.id.container) instanceof RoutingDetailsFragment)
			{
				setSelectedTab(TabId.TICKETS);
			}
			else setSelectedTab(TabId.START);
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		evaluateIntent(intent);
	}

	/**
	 * Returns true whenever the intent carries extras, even if no known key is among them. A null
	 * intent or missing extras returns false, and missing extras also bring back the ticketing
	 * view.
	 */
	public boolean evaluateIntent(Intent intent)
	{
		if (intent == null) return false;

		final Bundle bundle = intent.getExtras();

		if (bundle != null)
		{
			if (bundle.containsKey("favorite"))
			{
				// From favorites
				final Parcelable item = bundle.getParcelable("favorite");

				// A station favorite hides the widget and is passed to MainActivity through
				// onShowDepartures, a saved query is rebuilt in the widget, and a plain location
				// only hides the widget.
				if (item instanceof Station)
				{
					routingWidgetWithTicketing.hide();

					onShowDepartures((Station) item);
				}
				else if (item instanceof Query)
				{
					routingWidgetWithTicketing.make((Query) item);
				} else if (item instanceof QLocation) {
					routingWidgetWithTicketing.hide();
				}
			}

			if (bundle.containsKey("fromticketstation")) {
				QLocation location = (QLocation) bundle.getSerializable("fromticketstation");
				// Here the same key is read as a QLocation and given to the widget as the place
				// whose tickets to show.
				routingWidgetWithTicketing.setLocationToShowTickets(location);
			}

			return true;
		}
		else
		{
			routingWidgetWithTicketing.showTicketing();

			return false;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		//	Workaround entry for Android bug 19917
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onShowSettings()
	{
	}

	@Override
	public void onProviderEnabled(final String provider)
	{
		// Any provider being enabled triggers the reset; the provider name is ignored.
		routingWidgetWithTicketing.resetCoordinates();
	}

	@Override
	public void onShowDepartures(final Station station)
	{
		// Switch to main activity and show departures for station
		final Intent intent = new Intent(this, MainActivity.class);
		// The cast picks the Parcelable overload. This class reads Station both through
		// getSerializable and through getParcelable, so without the cast the call would be
		// ambiguous. MainActivity gets it under "favorite", the same key evaluateIntent reads.
		intent.putExtra("favorite", (Parcelable) station);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	@Override
	public void onStationSelected(StationExtra stationFrom)
	{
	}

	@Override
	public void onRouteSelected(StationExtra routeStation, RouteExtra route)
	{
	}

	@Override
	public void onDirectionSelected(StationExtra dsStationFrom, RouteExtra dsRoute, Direction dsDirection, List<Departure> departures)
	{
	}

	@Override
	public void onFavoriteAdded(IFavorite favorite)
	{
	}

	@Override
	public void onTicketClicked(StationExtra stationFrom)
	{
	}

	@Override
	public void onFavoriteRemoved(IFavorite favorite)
	{
	}

	@Override
	public void onVon(QLocation from)
	{
		// Forwards a departure location chosen in the panel to the widget.
		routingWidgetWithTicketing.setFrom(from);
	}

	@Override
	public void onNach(QLocation to)
	{
		routingWidgetWithTicketing.setTo(to);
	}

	@Override
	public void onLocationChanged(Location location)
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	public void addFavorite(View v)
	{
		// Opens AddFavoriteActivity with no transition animation.
		final Intent intent = new Intent(this, AddFavoriteActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	private void checkForFavoriteMigration()
	{
		// A stored favorites string brings up the migration dialog; the default "null" stands for
		// an absent entry, so both an absent and an empty value return early.
		final SharedPreferences prefs = getSharedPreferences("MEZI_FAVORITES", MODE_PRIVATE);
		final String favs = prefs.getString("favorites", "null");

		if ("null".equals(favs) || TextUtils.isEmpty(favs)) return;

		// Show migration dialog
		FavoriteMigrateDialog dialog = new FavoriteMigrateDialog();
		dialog.show(getSupportFragmentManager(), "migrate-dialog");
	}
}
