/*
 * Adds a ticketing panel to the routing settings screen. It fetches purchasable tickets for a
 * station, a coordinate or a whole connection through background tasks, keeps the unfiltered
 * result, filters it by the chosen routing date and hands the rest to a TicketingWidget. It also
 * registers the current user when needed and loads that user's active and archived mobile tickets,
 * caching them and an id-to-image map in shared preferences. Every task reports back to this
 * fragment as its listener, on the UI thread, and each result overwrites the shared ticket list.
 * The widget is created in onCreateView, so methods that use it without a null check need that to
 * have run first.
 */
package ch.glue.fagime.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.ticketing.PriceLevelOptionActivity;
import ch.glue.fagime.activities.ticketing.ShowTicketActivity;
import ch.glue.fagime.activities.ticketing.TicketTypeOptionActivity;
import ch.glue.fagime.model.GeoPoint;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.Query;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.model.StationExtra;
import ch.glue.fagime.model.ticketing.MobileTicket;
import ch.glue.fagime.model.ticketing.MobileTicketContainer;
import ch.glue.fagime.model.ticketing.PriceInfo;
import ch.glue.fagime.model.ticketing.User;
import ch.glue.fagime.model.ticketing.UsersMobileTickets;
import ch.glue.fagime.task.ActiveTicketLoadTask;
import ch.glue.fagime.task.NearestStationTask;
import ch.glue.fagime.task.RegisterUserTask;
import ch.glue.fagime.task.TicketForStationTask;
import ch.glue.fagime.task.UserTicketsLoadTask;
import ch.glue.fagime.util.DateUtil;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.HttpHelper;
import ch.glue.fagime.util.JsonHelper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.ObjectSerializer;
import ch.glue.fagime.util.RecentQueryLocationHelper;
import ch.glue.fagime.util.UserHelper;
import ch.glue.fagime.util.ticketing.TicketCacheHelper;
import ch.glue.fagime.widget.DateTimePickerFragment;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the listener interfaces of the date picker, the suggestion list, the widget and each
 * background task, so all of them report back to this one instance.
 */
public class RoutingSettingsTicketingFragment extends RoutingSettingsFragment implements DateTimePickerFragment.OnDateTimeChangedListener, AdapterView.OnItemClickListener, TicketingWidget.OnTicketClickCallback, ActiveTicketLoadTask.TicketLoadCallback, RegisterUserTask.RegisterCallback, TicketForStationTask.PriceInfoCallback, NearestStationTask.NearestStationCallback, UserTicketsLoadTask.UserTicketLoadCallback {
	
	private static final String TAG = RoutingSettingsTicketingFragment.class.getSimpleName();
	
	/**
	 * Shared preferences file for ticket data and the serialized id-to-image map; package-private
	 * so other classes in this package can open the same file.
	 */
	static final String TICKET_PFREFS = "ticket_prefs";
	
	/**
	 * Marker inside a mobile ticket body that onMobileTicketClick replaces with the image string
	 * stored in idToImageMap for the ticket's image key.
	 */
	public static final String IMAGE_PLACE_HOLDER = ":image_placeholder:";
	
	protected TicketingWidget ticketingWidget;
	/**
	 * True while the from field is being edited; decides whether updateTickets(QLocation) puts the
	 * chosen location into the query's from or its to.
	 */
	private boolean fromIsBeingChanged = false;
	/**
	 * User read in onCreateView; registered there if needed, and compared with the server response
	 * in onRegisterCompleted before being marked registered.
	 */
	private User toBeRegistered;
	private Station nearestStation;
	/**
	 * Unfiltered tickets from the latest result; filterPurchasableTickets derives the shown list
	 * from it on each date change, so it must never hold a filtered list.
	 */
	private List<PriceInfo> originalPurchasableTicketsList = new ArrayList<>();
	private Date routingDate = new Date();
	/**
	 * Set by a suggestion click so the next afterTextChanged, caused by the chosen text filling
	 * the field, keeps ticketing visible; afterTextChanged resets it.
	 */
	private boolean suggestionClicked = false;
	/**
	 * Image key to image string, filled from the server in onTicketsLoaded(UsersMobileTickets) or
	 * from preferences in findIdToImageMap.
	 */
	private HashMap<String, String> idToImageMap = new HashMap<>();
	
	public RoutingSettingsTicketingFragment() {
		super();
	}
	
	/**
	 * Creates a new ticketing fragment. The currently active, original query is used, and the optional
	 * from location is the location that is used as the substitute for the from location with the current position.
	 *
	 * @param originalQuery the active query. Used to set most parameters
	 * @param fromLoc       optional fromLocation. Typically, the current position replaced by its coordinates
	 * @return the ticketing fragment
	 */
	public static RoutingSettingsTicketingFragment newInstance(Query originalQuery, QLocation fromLoc) {
		
		// The query is stored under the key query, and fromLoc under fromloc only when it is not
		// null, so the arguments survive re-creation of the fragment.
		RoutingSettingsTicketingFragment fragment = new RoutingSettingsTicketingFragment();
		Bundle args = new Bundle();
		args.putParcelable("query", originalQuery);
		if (fromLoc != null) {
			args.putParcelable("fromloc", fromLoc);
		}
		fragment.setArguments(args);
		return fragment;
		
	}
	
	public void setSuggestionClicked(boolean suggestionClicked) {
		this.suggestionClicked = suggestionClicked;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Marks the click so the text change from filling in the suggestion does not hide the
		// ticketing panel.
		suggestionClicked = true;
		
		//
		// remember the widgets status while waiting for the query to be completed
		//
		block = true;
		
		// The adapter holds QLocation items, so the clicked item is cast and passed on to the
		// host's callbacks.
		QLocation location = (QLocation) parent.getItemAtPosition(position);
		
		if (callbacks != null) {
			callbacks.onSuggestionClick(location);
		}
		
	}
	
	public void setNearestStation(Station station) {
		nearestStation = station;
	}
	
	public void setFromIsBeingChanged(boolean fromIsBeingChanged) {
		this.fromIsBeingChanged = fromIsBeingChanged;
	}
	
	/**
	 * Updates the ticketing widget to show the ticket info (price, mfk, tariff associations) for the given qlocation.
	 * It is expected that the qlocation contains fully initialized price information.
	 *
	 * @param qLocation the QLocation
	 */
	public void updateTickets(QLocation qLocation) {
		
		// Does nothing when the location or its tickets are null, so the previous list and query
		// stay as they were.
		if (qLocation != null && qLocation.getTickets() != null) {
			
			originalPurchasableTicketsList.clear();
			originalPurchasableTicketsList.addAll(qLocation.getTickets());
			
			// The query is changed only when the widget exists, because the no-argument
			// updateTickets writes to the widget.
			if (ticketingWidget != null) {
				
				if (fromIsBeingChanged) {
					query.setFrom(qLocation);
				} else {
					query.setTo(qLocation);
				}
				
				updateTickets();
				
			}
			
		}
		
	}
	
	/**
	 * Picks the ticket source from the query. With both ends set and a from key, equal keys show
	 * an error, otherwise a ConnectionTicketTask fetches connection prices. With only from set,
	 * its own tickets are shown, and fetched when there are none. Example: from is a GeoPoint with
	 * no tickets, so NearestStationTask runs with its coordinates and the result comes back
	 * through updateNearestStation. A null query does nothing.
	 */
	public void updateTickets() {
		
		if (query != null) {
			
			if (query.getFrom() != null && query.getTo() != null && query.getFrom().getKey() != null) {
				
				// The same key at both ends means departure and destination coincide, so no price
				// request is made.
				if (query.getFrom().getKey().equals(query.getTo().getKey())) {
					
					ticketingWidget.setTitleFromTo(query.getFromName(), query.getToName());
					ticketingWidget.showSameDeparturesErrorMessage();
					
				} else {
					final ConnectionTicketTask connectionTicketTask = new ConnectionTicketTask(this);
					connectionTicketTask.execute(query);
				}
				
			} else if (query.getFrom() != null && query.getTo() == null) {
				
				List<PriceInfo> prices = query.getFrom().getTickets();
				
				// The from location's tickets are shown at once, even when null or empty, before
				// any fetch below replaces them.
				ticketingWidget.updatePurchasableTickets(prices);
				
				ticketingWidget.setTitleFrom(query.getFrom().getName());
				
				if (prices == null || prices.isEmpty() || (!fromIsBeingChanged && query.getFrom() == null)) {
					// A coordinate has no station key to price, so the nearest station is resolved
					// first; a station key goes straight to TicketForStationTask.
					if (query.getFrom() instanceof GeoPoint) {
						
						new NearestStationTask(this).execute(query.getFrom().getLatLng());
						
					} else {
						
						new TicketForStationTask(getActivity(), this).execute(query.getFrom().getKey());
						
					}
				}
			}
		}
	}

	/**
	 * Only stores the date; unlike onDateTimeChanged, it neither updates the query nor refilters
	 * the shown tickets.
	 */
	public void setRoutingDate(Date date) {
		this.routingDate = date;
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// Only registered users load tickets here; for unregistered users the RegisterUserTask
		// started in onCreateView ends in onRegisterCompleted, which runs the same steps.
		final User user = UserHelper.getCurrentUser(getActivity());
		
		if (user.isRegistered()) {
			
			// The cached map and cached tickets are shown first, so the panel is filled while
			// UserTicketsLoadTask fetches fresh data.
			findIdToImageMap();
			
			ticketingWidget
					.updateValidArchivedTickets(TicketCacheHelper.getSavedValidTickets(getActivity()),
							TicketCacheHelper.getSavedArchivedTickets(getActivity()));
			
			new UserTicketsLoadTask(getActivity(), this, toBeRegistered).execute();
			
		}
		
	}
	
	/**
	 * Returns a new list and leaves the input unchanged. A null date yields an empty list.
	 * Example: date at 10:00, a normal ticket valid until 09:00 is dropped, while a web link valid
	 * until 09:00 is kept.
	 */
	private List<PriceInfo> filterPurchasableTickets(Date date, List<PriceInfo> originalPurchasableTicketsList) {
		
		// remove tickets that are expired
		List<PriceInfo> purchasableTicketsList = new ArrayList<>();
		
		if (date != null) {
			
			purchasableTicketsList.clear();
			
			for (PriceInfo priceInfo : originalPurchasableTicketsList) {
				
				// always allow web links
				if (!priceInfo.isWebLink() && priceInfo.getMaxDateTime() < date.getTime()) {
					continue;
				}
				
				purchasableTicketsList.add(priceInfo);
			}
			
		}
		return purchasableTicketsList;
	}
	
	@Override
	public void onDateTimeChanged(Date date) {
		
		// Records when the user last changed the date or time.
		lastTimeUpdate = System.currentTimeMillis();
		
		routingDate = date;
		query.setDateTime(routingDate);
		
		// Today's date is shown as a localized word, any other date as day, month and two-digit
		// year.
		if (DateUtil.isToday(date)) {
			dateTextView.setText(getString(R.string.routing_today));
		} else {
			dateTextView.setText(DateUtil.format(date, "dd.MM.yy"));
		}
		timeTextView.setText(DateUtil.format(date, "HH:mm"));
		
		// Refilters the stored unfiltered list against the new date locally, with no network
		// request.
		final List<PriceInfo> purchasableTickets = filterPurchasableTickets(date, originalPurchasableTicketsList);
		
		if (ticketingWidget != null) {
			ticketingWidget.updatePurchasableTickets(purchasableTickets);
		}
		
	}
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Builds the base view first, then reveals the ticket container and attaches a widget
		// bound to the current query.
		final View view = super.onCreateView(inflater, container, savedInstanceState);
		
		view.findViewById(R.id.ticket_container).setVisibility(View.VISIBLE);
		
		ticketingWidget = new TicketingWidget((ViewGroup) view.findViewById(R.id.ticket_container), query, this);
		List<PriceInfo> purchasableTicketsList = null;
		
		// Tickets already attached to the substituted from location are shown right away when the
		// list is not empty.
		if (fromLocToSearchTickets != null) {
			purchasableTicketsList = fromLocToSearchTickets.getTickets();
		}
		
		if (purchasableTicketsList != null && !purchasableTicketsList.isEmpty()) {
			ticketingWidget.updatePurchasableTickets(purchasableTicketsList);
		}
		
		// Then derives or fetches tickets for the current query, which may replace the list shown
		// just above.
		updateTickets();
		
		// An unregistered user is registered now; a successful result reaches onRegisterCompleted,
		// which loads the user's tickets.
		toBeRegistered = UserHelper.getCurrentUser(getActivity());
		
		if (!toBeRegistered.isRegistered()) {
			
			RegisterUserTask registerUserTask = new RegisterUserTask(toBeRegistered, getActivity(), this);
			registerUserTask.execute();
			
		}
		
		return view;
	}
	
	/**
	 * Needs onCreateView to have created the widget.
	 */
	public boolean ticketingIsShown() {
		return ticketingWidget.ticketingIsVisible();
	}
	
	/**
	 * The suggestion list and the ticketing panel are shown in turn, never both; hideTicketing
	 * does the reverse.
	 */
	public void showTicketing() {
		hideList();
		ticketingWidget.showTicketing();
	}
	
	public void hideTicketing() {
		
		showList();
		
		if (ticketingWidget != null) {
			ticketingWidget.hideTicketing();
		}
	}
	
	@Override
	public void afterTextChanged(Editable editable, boolean fromIsBeingChanged) {
		
		//
		// remember when and what the user typed
		//
		this.fromIsBeingChanged = fromIsBeingChanged;
		
		// A text change that comes from a suggestion click is consumed once; any typed change
		// hides the ticketing panel.
		if (suggestionClicked) {
			suggestionClicked = false;
		} else {
			hideTicketing();
		}
		
		if (suggestionAdapter == null) {
			
			return;
			
		}
		
		String string = editable.toString();
		
		// Example: "B" clears the suggestions, while "Be" starts a server search.
		if (string.length() <= 1) { // requirement: we need a string with length 2 at least
			clear();
		} else { // we have to run a query on the server!
			
			suggestionListView.smoothScrollToPosition(0);
			
			// check if the currentLocationString is in the entered text
			if (string.equals(currentLocationString)) {
				// Text equal to the current-location label needs no server search; only the query
				// state is restored.
				setQueryState();
			} else {
				
				final AutocompleteTask autocompleteTask;
				
				final LatLng positionFrom = Helper.getLastKnownLocation(getActivity());
				
				// Coordinates are sent only while the from field is edited and a last position is
				// known; the task reads three parameters as needle, latitude and longitude.
				if (fromIsBeingChanged && positionFrom != null) {
					String latString = "" + positionFrom.getLatitude();
					String lngString = "" + positionFrom.getLongitude();
					autocompleteTask = new AutocompleteTask(this);
					autocompleteTask.execute(string, latString, lngString);
				} else {
					autocompleteTask = new AutocompleteTask(this);
					autocompleteTask.execute(string);
				}
				
			}
			
		}
	}
	
	@Override
	public void onTicketClick(PriceInfo priceInfo) {
		
		Activity activity = getActivity();
		
		if (activity == null) {
			return;
		}
		
		// Tickets of this kind need source and destination, so the search is triggered instead of
		// opening the option screen.
		if (priceInfo.isDvTicket()) {
			
			// src/dst needed, click on search button to update
			searchButton.performClick();
			
		} else {
			
			// The option screen gets the price info, the routing date and, when the query has a
			// from, its key as hid and its name as stationname.
			Bundle args = new Bundle();
			args.putSerializable("priceinfo", priceInfo);
			
			if (query != null && query.getFrom() != null) {
				args.putString("hid", query.getFrom().getKey());
				args.putString("stationname", query.getFromName());
			}
			
			args.putSerializable("startdate", routingDate);
			
			activity.startActivity(new Intent(getActivity(), TicketTypeOptionActivity.class)
					.putExtras(args));
			
		}
	}
	
	@Override
	public void onMobileTicketClick(MobileTicket mobileTicket) {
		
		final Activity activity = getActivity();
		
		if (activity == null) {
			
			return;
			
		}
		
		final Bundle args = new Bundle();
		
		// The placeholder is substituted only when the map has an image for the ticket's key and
		// the body is not null. The ticket itself is changed, and every occurrence is replaced.
		if (mobileTicket.getImageKey() != null && idToImageMap != null && idToImageMap.get(mobileTicket.getImageKey()) != null) {
			if (mobileTicket.getBody() != null) {
				mobileTicket.setBody(mobileTicket.getBody().replace(IMAGE_PLACE_HOLDER,
						idToImageMap.get(mobileTicket.getImageKey())));
			}
		}
		
		args.putSerializable("mobileTicket", mobileTicket);
		
		activity.startActivity(new Intent(getActivity(), ShowTicketActivity.class)
				.putExtras(args));
	}
	
	@Override
	public void onMultipleMFKs(List<PriceInfo> prices) {
		
		final Activity activity = getActivity();
		
		if (activity == null) {
			
			return;
			
		}
		
		// The widget found several price levels, so the user picks one on a separate screen that
		// gets the same date and station extras as a single ticket.
		final Intent activityIntent = new Intent(getActivity(),
				PriceLevelOptionActivity.class);
		
		activityIntent.putExtra("mfks", (Serializable) prices);
		activityIntent.putExtra("startdate", routingDate);
		
		if (query != null && query.getFrom() != null) {
			activityIntent.putExtra("hid",
					query.getFrom().getKey());
			activityIntent.putExtra("stationname",
					query.getFromName());
		}
		
		activity.startActivity(activityIntent);
		
	}
	
	/**
	 * On the credential error the current user is replaced by a new User and registered again; any
	 * other error code shows a dialog with the server message. On success the valid or archived
	 * list, chosen by isHistoryRequest, is shown and cached.
	 */
	@Override
	public void onTicketsLoaded(MobileTicketContainer mobileTickets, boolean isHistoryRequest) {
		
		if (mobileTickets == null) {
			return;
		}
		
		if (mobileTickets.getErrorCode() != null) {
			
			if (mobileTickets.getErrorCode().equals("INVALID_CREDENTIALS")) {
				
				User user = new User();
				
				UserHelper.setCurrentUser(getActivity(), user);
				
				final RegisterUserTask registeredUserTask = new RegisterUserTask(user, getActivity(), this);
				
				registeredUserTask.execute();
				
			} else {
				
				new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
						.setTitle(R.string.error)
						.setMessage(mobileTickets.getErrorMessage())
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {}
						}).setIcon(android.R.drawable.ic_dialog_alert)
						.show();
			}
			
			return;
			
		}
		
		if (!isHistoryRequest) {
			ticketingWidget.updateValidTickets(mobileTickets.getTickets());
		} else {
			ticketingWidget.updateArchiveTickets(mobileTickets.getTickets());
		}
		
		if (!isHistoryRequest) {
			// The tickets are copied into an ArrayList before caching.
			TicketCacheHelper.saveActiveTickets(new ArrayList<>(mobileTickets.getTickets()), getActivity());
		} else {
			TicketCacheHelper.saveArchivedTickets(new ArrayList<>(mobileTickets.getTickets()), getActivity());
		}
		
	}
	
	/**
	 * Reads the serialized map from preferences and, when the text is not "null", deserializes it
	 * into idToImageMap. On failure the error is logged and the in-memory map stays as it was.
	 */
	public void findIdToImageMap() {
		
		SharedPreferences prefs;
		
		prefs = getActivity().getSharedPreferences(TICKET_PFREFS, Context.MODE_PRIVATE);
		
		String serializedIdToImageMap = prefs.getString("idToImageMap", "");
		//
		// extract serialized id-to-image map
		//
		if (!serializedIdToImageMap.equals("null")) {
			
			try {
				
				HashMap<String, String> deserializedIdToImageMap = (HashMap<String, String>)
						ObjectSerializer.deserialize(serializedIdToImageMap);
				
				// Cleared before filling so the in-memory map matches the stored one exactly, with
				// no stale keys left.
				idToImageMap.clear();
				idToImageMap.putAll(deserializedIdToImageMap);
				
			} catch (Exception e) {
				
				Logger.e(TAG, "Error deserializing ID-to-image map", e);
				
			}
			
		}
		
		prefs.edit().putString("idToImageMap",
				serializedIdToImageMap).apply();
		
	}
	
	/**
	 * Callback of TicketForStationTask, also used by updateNearestStation. Stores the unfiltered
	 * list and shows the entries still valid at the routing date.
	 */
	@Override
	public void onPriceInfosFound(final List<PriceInfo> priceInfos) {
		
		originalPurchasableTicketsList.clear();
		originalPurchasableTicketsList.addAll(priceInfos);
		
		final List<PriceInfo> purchasableTickets = filterPurchasableTickets(getDateTime(), originalPurchasableTicketsList);
		
		ticketingWidget.updatePurchasableTickets(purchasableTickets);
		
	}
	
	@Override
	public void updateNearestStation(StationExtra station) {
		
		// When no station is found, the tickets already shown stay.
		if (station == null
				|| station.getStation() == null) {
			
			return;
			
		}
		
		onPriceInfosFound(station.getStation().getTickets());
		
	}
	
	/**
	 * Error handling matches the other onTicketsLoaded. On success both lists are shown, the image
	 * map is replaced by the server's, and the active tickets, archived tickets and map are
	 * serialized into preferences under the keys activeTickets, archiveTickets and idToImageMap,
	 * which findIdToImageMap reads.
	 */
	@Override
	public void onTicketsLoaded(UsersMobileTickets tickets) {
		
		if (tickets == null) {
			
			return;
			
		}
		
		if (tickets.getErrorCode() != null) {
			
			if (tickets.getErrorCode().equals("INVALID_CREDENTIALS")) {
				
				User user = new User();
				
				UserHelper.setCurrentUser(getActivity(), user);
				
				final RegisterUserTask registeredUserTask = new RegisterUserTask(user, getActivity(), this);
				
				registeredUserTask.execute();
				
			} else {
				
				new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
						.setTitle(R.string.error)
						.setMessage(tickets.getErrorMessage())
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).setIcon(android.R.drawable.ic_dialog_alert)
						.show();
				
			}
			
			return;
			
		}
		
		ticketingWidget
				.updateValidArchivedTickets(tickets.getActiveTickets(), tickets.getOldTickets());
		
		idToImageMap.clear();
		idToImageMap.putAll(tickets.getImages());
		
		// A failure anywhere in this block is logged, and the preference writes after it are
		// skipped.
		try {
			
			final SharedPreferences prefs = getActivity().getSharedPreferences(TICKET_PFREFS, Context.MODE_PRIVATE);
			
			final String serializedActiveTickets = ObjectSerializer.serialize(
					new ArrayList<>(
							tickets.getActiveTickets()));
			
			prefs.edit().putString("activeTickets", serializedActiveTickets).apply();
			
			final String serializedArchiveTickets = ObjectSerializer.serialize(new ArrayList<>(
					tickets.getOldTickets()));
			
			prefs.edit().putString("archiveTickets", serializedArchiveTickets).apply();
			
			// If serializing the map fails, null is written for the key, which SharedPreferences
			// treats as removing it.
			String serializedIdToImageMap = null;
			
			if (idToImageMap != null) {
				
				try {
					
					serializedIdToImageMap = ObjectSerializer
							.serialize(idToImageMap);
					
				} catch (Exception e) {
					
					Logger.e(TAG, "Error serializing ID-to-image map", e);
					
				}
				
			}
			
			prefs.edit().putString("idToImageMap", serializedIdToImageMap).apply();
			
		} catch (Exception e) {
			
			Logger.e(TAG, "Error storing serialized ID-to-image map", e);
			
		}
		
	}
	
	/**
	 * Date used for filtering tickets; it starts as the fragment's creation time.
	 */
	public Date getDateTime() {
		return routingDate;
	}
	
	/**
	 * A response counts only if it has no error code and its email and registration id both match
	 * toBeRegistered. The user is then marked registered and saved, cached tickets are shown and a
	 * fresh load starts, as in onResume. Any other response leaves the user unregistered.
	 */
	@Override
	public void onRegisterCompleted(RegisterUserTask.RegisterResponse response) {
		
		if (response != null && response.getErrorCode() == null) {
			
			User user = new User();
			user.setEmail(response.getEmail());
			user.setRegistrationId(response.getInstallationId());
			
			if (toBeRegistered.getEmail().equals(user.getEmail()) && toBeRegistered.getRegistrationId().equals(user.getRegistrationId())) {
				
				toBeRegistered.setRegistered(true);
				
				if (toBeRegistered != null && getActivity() != null) {
					
					UserHelper.setCurrentUser(getActivity(),
							toBeRegistered);
					
					findIdToImageMap();
					
					ticketingWidget
							.updateValidArchivedTickets(TicketCacheHelper.getSavedValidTickets(getActivity()),
									TicketCacheHelper.getSavedArchivedTickets(getActivity()));
					
					new UserTicketsLoadTask(getActivity(), this, toBeRegistered).execute();
					
				}
				
			}
			
		}
		
	}
	
	/**
	 * Fetches prices for the from–to connection. The fragment is held by a weak reference so a
	 * pending request does not keep a destroyed fragment; the result is dropped if the fragment is
	 * gone or the result is null.
	 */
	private static class ConnectionTicketTask extends AsyncTask<Query, Void, List<PriceInfo>> {
		
		final WeakReference<RoutingSettingsTicketingFragment> routingSettingsTicketingFragmentWeakReference;
		final HttpHelper httpHelper = new HttpHelper(
				"https://webplattform-prod.transit.example/webplattform/mobile/geo/ticket/ticketForConnection");
		/**
		 * Names are captured when the request is built, so the title matches the query that
		 * produced the prices even if the query changes later.
		 */
		String fromName = "";
		String toName = "";
		
		private ConnectionTicketTask(RoutingSettingsTicketingFragment routingSettingsTicketingFragment) {
			super();
			this.routingSettingsTicketingFragmentWeakReference = new WeakReference<>(routingSettingsTicketingFragment);
		}
		
		@Override
		protected void onPreExecute() {
			// nothing to do
		}
		
		@Override
		protected List<PriceInfo> doInBackground(Query... queries) {
			
			// Only the first query passed to execute is used.
			final Query query = queries[0];
			List<PriceInfo> priceInfos = null;
			
			if (query.getFrom() != null && query.getTo() != null) {
				
				fromName = query.getFromName();
				toName = query.getToName();
				
				final Map<String, String> params = generateParamMap(query);
				
				// Network and parse errors are logged and give a null result, so the widget keeps
				// its previous tickets.
				try {
					
					priceInfos = JsonHelper.parsePriceInfos(httpHelper.doGet(params));
					
				} catch (Exception e) {
					
					Logger.e(TAG, "Error retrieving price infos", e);
					
				}
				
			}
			
			return priceInfos;
			
		}
		
		@Override
		protected void onPostExecute(List<PriceInfo> priceInfos) {
			
			if (priceInfos != null) {
				
				final RoutingSettingsTicketingFragment fragment = routingSettingsTicketingFragmentWeakReference.get();
				
				if (fragment != null) {
					
					fragment.originalPurchasableTicketsList.clear();
					fragment.originalPurchasableTicketsList.addAll(priceInfos);
					
					final List<PriceInfo> purchasableTickets = fragment.filterPurchasableTickets(fragment.getDateTime(), fragment.originalPurchasableTicketsList);
					
					fragment.ticketingWidget.updatePurchasableTickets(purchasableTickets);
					
					fragment.ticketingWidget.setTitleFromTo(fromName,
							toName);
					
				}
				
			}
			
		}
		
		/**
		 * Coordinate ends use the keys fromLoc and toLoc, station ends from and to; each value is
		 * the location key. Example: a GeoPoint start and a station goal give fromLoc and to. The
		 * price level, ticket and DV ticket flags are always requested.
		 */
		private Map<String, String> generateParamMap(Query query) {
			Map<String, String> localParamMap = new HashMap<>();
			
			final QLocation from = query.getFrom();
			final QLocation to = query.getTo();
			
			final String fromParam = from instanceof GeoPoint ? "fromLoc" : "from";
			final String toParam = to instanceof GeoPoint ? "toLoc" : "to";
			if (from != null) {
				localParamMap.put(fromParam, from.getKey());
			}
			localParamMap.put(toParam, to.getKey());
			localParamMap.put("mode", "" + query.getMode());
			localParamMap.put("dateTime", query.getDate());
			localParamMap.put("mfk", "true");
			localParamMap.put("tickets", "true");
			localParamMap.put("dvTickets", "true");
			return localParamMap;
		}
		
	}
	
	/**
	 * An {@link AsyncTask} that gets ticket related autocompletions for the given string input.
	 */
	private static class AutocompleteTask extends AsyncTask<String, Void, List<QLocation>> {
		
		final WeakReference<RoutingSettingsTicketingFragment> weakReferenceToRoutingSettingsTicketingFragment;
		final HttpHelper httpHelper = new HttpHelper(
				"https://webplattform-prod.transit.example/webplattform/mobile/geo/ticket/search");
		/**
		 * queryString is kept for onPostExecute, which matches recent locations with it and passes
		 * it to the adapter.
		 */
		String latString;
		String lngString;
		String queryString;
		
		public AutocompleteTask(RoutingSettingsTicketingFragment routingSettingsTicketingFragment) {
			Logger.d(TAG, AutocompleteTask.class.getSimpleName() + " for " + RoutingSettingsTicketingFragment.class.getSimpleName());
			weakReferenceToRoutingSettingsTicketingFragment = new WeakReference<>(routingSettingsTicketingFragment);
		}
		
		@Override
		protected void onPreExecute() {
			
			RoutingSettingsTicketingFragment routingSettingsTicketingFragment = weakReferenceToRoutingSettingsTicketingFragment
					.get();
			
			if (routingSettingsTicketingFragment != null) {
				// The progress bar stays visible until onPostExecute hides it.
				routingSettingsTicketingFragment.progressBar.setVisibility(View.VISIBLE);
			}
		}
		
		//
		// do this in a background thread to keep UI responsive
		//
		@Override
		protected List<QLocation> doInBackground(String... params) {
			
			queryString = params[0];
			
			List<QLocation> locations = null;
			
			Map<String, String> paramMap = new HashMap<>();
			
			// Coordinates are added only when three parameters were passed; a single parameter
			// searches by text alone.
			if (params.length > 2) {
				if (params[1] != null) {
					latString = params[1];
					paramMap.put("latitude", latString);
				}
				if (params[2] != null) {
					lngString = params[2];
					paramMap.put("longitude", lngString);
				}
			}
			//
			// send request to server
			//
			paramMap.put("needle", queryString);
			paramMap.put("mfk", "true");
			
			// A null response leaves locations null, so onPostExecute only hides the progress bar.
			final String httpResponse = httpHelper.doGet(paramMap);
			
			//
			// parse response and create list
			//
			if (httpResponse != null) {
				locations = JsonHelper.readLocations(httpResponse);
			}
			
			return locations;
		}
		
		//
		// update UI after background task is completed
		//
		@Override
		protected void onPostExecute(List<QLocation> locations) {
			
			RoutingSettingsTicketingFragment routingSettingsTicketingFragment = weakReferenceToRoutingSettingsTicketingFragment
					.get();
			
			if (routingSettingsTicketingFragment == null) {
				return;
			}
			
			// Hidden before the null check so the progress bar also goes away after a failed
			// request.
			routingSettingsTicketingFragment.progressBar.setVisibility(View.GONE);
			
			if (locations == null) {
				return;
			}
			
			// The suggestions are rebuilt in this order: matching recent locations, then server
			// results without those recent ones, then favorites.
			routingSettingsTicketingFragment.suggestionList.clear();
			
			// find matching recently used query locations
			List<QLocation> recentLocations = RecentQueryLocationHelper
					.getMatchingRecentlyUsedQueryLocations(routingSettingsTicketingFragment.getActivity(), queryString,
							routingSettingsTicketingFragment.favoriteList);
			
			// add recently used locations to suggestion list
			routingSettingsTicketingFragment.suggestionList.addAll(recentLocations);
			
			// remove duplicates
			for (QLocation recentLocation : recentLocations) {
				// remove uses QLocation equality, so a location is listed once, among the recent
				// entries.
				locations.remove(recentLocation);
			}
			
			// add matching locations to suggestion list
			routingSettingsTicketingFragment.suggestionList.addAll(locations);
			
			// add favorites to suggestion list
			if (!routingSettingsTicketingFragment.favoriteList.isEmpty()) {
				
				routingSettingsTicketingFragment.suggestionList.addAll(routingSettingsTicketingFragment.favoriteList);
				
				// position of favorites header
				int favoritesHeaderPosition = routingSettingsTicketingFragment.suggestionList.size()
						- routingSettingsTicketingFragment.favoriteList.size();
				routingSettingsTicketingFragment.suggestionAdapter
						.setFavoritesHeaderPosition(Math.max(favoritesHeaderPosition, 0));
				
			} else {
				// -1 tells the adapter there is no favorites header.
				routingSettingsTicketingFragment.suggestionAdapter.setFavoritesHeaderPosition(-1);
			}
			
			routingSettingsTicketingFragment.suggestionAdapter.setQueryString(queryString);
			routingSettingsTicketingFragment.suggestionAdapter.notifyDataSetChanged();
			
			if (routingSettingsTicketingFragment.callbacks != null) {
				routingSettingsTicketingFragment.callbacks.onSuggestionListUpdated();
			}
			
			// Releases the block set in onItemClick and restores the widgets' query state.
			routingSettingsTicketingFragment.block = false;
			routingSettingsTicketingFragment.setQueryState();
		}
	}
	
}
