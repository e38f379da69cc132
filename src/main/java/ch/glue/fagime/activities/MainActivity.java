/*
 * The main screen has two faces: a start tab that shows the favorites list in place of the map,
 * and a map tab with a Google map, a routing widget and a sliding departure panel. onCreate wires
 * the views, asks for the map asynchronously, starts background update tasks and reads the launch
 * intent. onMapReady creates the overlay task worker, and every map-object or panel method that
 * dereferences overlayTaskWorker may only run after that. Other callbacks wait MAP_READY_DELAY and
 * retry once. Camera moves here first re-apply padding from computeMapPadding, which combines the
 * input bar, tab bar, panel offset and keyboard height. Tab changes arrive in onTabSwitch, which
 * reconfigures this screen or launches the tickets, Quaberen or more activity.
 */
package ch.glue.fagime.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.favorites.FavoritesActivity;
import ch.glue.fagime.fcm.CloudMessaging;
import ch.glue.fagime.fcm.CloudMessagingHelper;
import ch.glue.fagime.map.AddressMapObject;
import ch.glue.fagime.map.GoogleOverlayTaskWorker;
import ch.glue.fagime.map.MapManager;
import ch.glue.fagime.map.MapObject;
import ch.glue.fagime.map.PoiMapObject;
import ch.glue.fagime.map.StationMapObject;
import ch.glue.fagime.map.StopMapObject;
import ch.glue.fagime.map.VehiclePathMapObject;
import ch.glue.fagime.model.Address;
import ch.glue.fagime.model.ClosestStation;
import ch.glue.fagime.model.Departure;
import ch.glue.fagime.model.Direction;
import ch.glue.fagime.model.IFavorite;
import ch.glue.fagime.model.Poi;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.model.Query;
import ch.glue.fagime.model.Route;
import ch.glue.fagime.model.RouteExtra;
import ch.glue.fagime.model.Station;
import ch.glue.fagime.model.StationExtra;
import ch.glue.fagime.model.Stop;
import ch.glue.fagime.model.quaberen.QuaberenUser;
import ch.glue.fagime.tabbar.TabBarListener;
import ch.glue.fagime.tabbar.TabId;
import ch.glue.fagime.task.GooglePoiTask;
import ch.glue.fagime.task.NewsTask;
import ch.glue.fagime.task.NodeUpdateTask;
import ch.glue.fagime.task.PoiIconsCacheUpdateTask;
import ch.glue.fagime.task.UpdateCheckTask;
import ch.glue.fagime.util.FavoriteHelper;
import ch.glue.fagime.util.FragmentHelper;
import ch.glue.fagime.util.GooglePoiHelper;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.KeyboardObserver;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.MapHelper;
import ch.glue.fagime.util.PermissionsHelper;
import ch.glue.fagime.util.QueryCache;
import ch.glue.fagime.util.UserHelper;
import ch.glue.fagime.util.quaberen.QuaberenCallback;
import ch.glue.fagime.util.swisspass.SwissPassCallback;
import ch.glue.fagime.util.swisspass.SwissPassHelper;
import ch.glue.fagime.util.swisspass.SwissPassUserInfoCallback;
import ch.glue.fagime.util.ui.Dialogs;
import ch.glue.fagime.widget.DeparturePanel;
import ch.glue.fagime.widget.FavoriteMigrateDialog;
import ch.glue.fagime.widget.PanelCallbacks;
import ch.glue.fagime.widget.RoutingWidget;
import ch.sbb.spc.Response;
import ch.sbb.spc.UserInfoResponse;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PointOfInterest;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

import ly.count.android.api.Countly;

/**
 * The activity is its own map location source and listener for map, panel, routing-widget,
 * keyboard, POI-task, overlay-worker and login callbacks, so most of its state is shared between
 * these callbacks on the main thread.
 */
public class MainActivity extends BaseActivity implements
		OnMapReadyCallback,
		GoogleMap.OnMarkerClickListener,
		GoogleMap.OnPoiClickListener,
		GoogleMap.OnMapLongClickListener,
		GoogleMap.OnMapClickListener,
		GoogleMap.OnCameraIdleListener,
		LocationSource,
		LocationSource.OnLocationChangedListener,
		PanelCallbacks,
		TabBarListener,
		SlidingUpPanelLayout.PanelSlideListener,
		RoutingWidget.Callbacks,
		GoogleOverlayTaskWorker.OverlayCallback,
		KeyboardObserver.Listener,
		GooglePoiTask.Callback,
		SwissPassUserInfoCallback,
		QuaberenCallback<QuaberenUser> {

	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Milliseconds to wait before a single retry when overlayTaskWorker is still null.
	 * setStationToBeFound and setLocationToBeSelected return this value so that callers push their
	 * camera animation back by the same amount.
	 */
	private static final long MAP_READY_DELAY = 200L;
	/**
	 * Fraction of the layout used as the panel's anchor point. onPanelAnchored alternates between
	 * it and a lower point computed from view heights, and finds the current state by an exact
	 * float comparison with this constant, so the anchor point must only ever be set from this
	 * constant or from that computation.
	 */
	private static final float UPPER_ANCHOR_POINT = 0.5f;

	/**
	 * Combined with MAP_READY_DELAY through Math.max in onShowOnMap and onGooglePoiReceived, so
	 * that delayed map work waits at least 500 ms here.
	 */
	private static final long MAX_SLIDING_DURATION = 500L;

	/**
	 * True from the end of onResume until onPause. The Quaberen redirect in onResume leaves it
	 * false. It gates the invalid-token dialog.
	 */
	private boolean inForeground;

	/**
	 * Set once the invalid-token dialog has been shown and never reset in this class, so the
	 * dialog appears at most once per activity instance.
	 */
	private boolean invalidTokenDialogShown;
	/**
	 * Both dialog buttons stay disabled for this many milliseconds after the dialog is shown.
	 */
	private static final long INVALID_TOKEN_DIALOG_BUTTON_ENABLE_DELAY = 1000L;

	/**
	 * ForceCloseRunnable re-hides the panel at this interval and gives up once FORCE_CLOSE_TIMEOUT
	 * has passed since its start time, which allows up to about 20 repeats.
	 */
	private static final long FORCE_CLOSE_DELAY = 50L;
	private static  final long FORCE_CLOSE_TIMEOUT = 1000L;

	/**
	 * Single shared instance. forceClosePanel resets and reposts it, and anchorPanel removes it
	 * from the queue so that a pending close cannot hide a panel that is being opened.
	 */
	private ForceCloseRunnable hidePanelRunnable = new ForceCloseRunnable();
	/**
	 * Created while the activity is constructed on the main thread, so every delayed step posted
	 * here runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	private GoogleMap googleMap;
	private SupportMapFragment googleMapFragment;
	private ProgressBar poiProgressBar;
	/**
	 * The name and Places id of the Google POI last sent to the map by onShowOnMap. The next pair
	 * holds the same for the last suggestion click. getGooglePoiName looks a name up by Places id
	 * when a tapped address marker turns out to be a POI.
	 */
	private @Nullable String googlePoiNameOfShowOnMapClick;
	private @Nullable String googlePoiPlacesIdOfShowOnMapClick;
	private @Nullable String googlePoiNameOfSuggestionClick;
	private @Nullable String googlePoiPlacesIdOfSuggestionClick;
	/**
	 * Listener the map hands over in activate. It is null before that and after deactivate, and
	 * onLocationChanged only forwards while it is set.
	 */
	private OnLocationChangedListener googleMapLocationChangedListener;
	private View rootView;
	private View inputContainer;
	private View tabBar;
	private View dragView;
	private View messageView;
	private SlidingUpPanelLayout slidingUpPanelLayout;
	private RoutingWidget routingWidget;
	private DeparturePanel departurePanel;
	private GoogleOverlayTaskWorker overlayTaskWorker;
	private KeyboardObserver keyboardObserver;
	/**
	 * Station panel requested by an intent before the map was ready. It is opened in onMapReady.
	 */
	private StationExtra pendingStationExtra;
	/**
	 * Paired with pendingStationExtra. onMapReady clears both before it opens the panel.
	 */
	private Departure pendingDeparture;

	/**
	 * onTabSwitch sets this to false around its own setSelectedTab call. If that call re-enters
	 * onTabSwitch with the same tab, the cached routing results in QueryCache are kept; any other
	 * reselection of the same tab clears them.
	 */
	private boolean clearingOfCachedRoutingResultsAllowed;
	/**
	 * True while either query field has focus. anchorPanel then refuses to open the panel.
	 */
	private boolean suppressDeparturePanel;
	/**
	 * Ensures that an intent with a telegram id opens the more tab with the message flag only once
	 * per activity instance.
	 */
	private boolean disruptionScreenShownForDisruptionNotification;
	/**
	 * Set by evaluateIntent and consumed in onResume, which then selects the Quaberen tab instead
	 * of finishing its normal steps.
	 */
	private boolean switchToQuaberenTab;

	private boolean isShowFavorite = true;
	private com.mapbox.mapboxsdk.geometry.LatLng longPressMapCoordinates = null;

	/**
	 * Mirrors the map tab state. It is read from the "isMap" extra and rewritten by
	 * showFavoritesInsteadOfMap.
	 */
	private boolean isMap = false;

	/**
	 * Set in onResume and cleared at the end of every onTabSwitch. While it is true, a map-to-map
	 * reselection leaves the panel open.
	 */
	private boolean isResumeMap = false;
	/**
	 * Station handed to TicketingActivity on the next switch into the tickets tab, then cleared.
	 */
	private Station stationForTicketingActivity;
	/**
	 * Keyboard height in pixels as reported by KeyboardObserver. It is only stored here and takes
	 * effect the next time computeMapPadding runs.
	 */
	private int keyboardHeight;
	/**
	 * Last slide offset reported by the panel. computeMapPadding multiplies it by the layout
	 * height, and ForceCloseRunnable keeps hiding the panel while it is above 0.
	 */
	private float slidingOffset;

	/**
	 * Camera target in onMapReady when no last known location is available.
	 */
	private static final LatLng BERN_LAT_LNG = new LatLng(46.94809, 7.44744);
	/**
	 * Returned by computeMapPadding when the map view is missing or GONE, which means no padding.
	 */
	private static final Rect NO_MAP_PADDING = new Rect();

	public void setStationForTicketingActivity(Station stationForTicketingActivity) {
		this.stationForTicketingActivity = stationForTicketingActivity;
	}

	/**
	 * onActivityResult dispatches on these two request codes.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST_CODE = 101;
	private static int EDIT_FAVORITES_REQUEST_CODE = 111;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		disruptionScreenShownForDisruptionNotification = false;
		UserHelper.removeOldTwintPaymentAliasesFromUser(this, UserHelper.getCurrentUser(this));

		setContentView(R.layout.activity_main);

		rootView = findViewById(R.id.root);
		inputContainer = findViewById(R.id.input_container);
		tabBar = findViewById(R.id.tab_bar);
		slidingUpPanelLayout = findViewById(R.id.sliding_layout);
		slidingUpPanelLayout.setPanelSlideListener(this);
		dragView = slidingUpPanelLayout.findViewById(R.id.dragView);
		poiProgressBar = slidingUpPanelLayout.findViewById(R.id.poi_progress_bar);

		ViewGroup routingWidgetContainer = findViewById(R.id.routing_widget);
		// onCreate creates this widget, but evaluateIntent builds a fresh one on the same
		// container whenever the intent carries a favorite.
		routingWidget = new RoutingWidget(routingWidgetContainer, getSupportFragmentManager());

		// The panel reports back through PanelCallbacks, which this activity implements.
		departurePanel = new DeparturePanel(slidingUpPanelLayout, this);

		googleMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map);
		if (googleMapFragment != null) {
			// onMapReady arrives later. Until then googleMap and overlayTaskWorker are null.
			googleMapFragment.getMapAsync(this);
		} else {
			Logger.e(TAG, "Map fragment not found");
		}

		messageView = findViewById(R.id.message_view);

		checkFirstLoad();

		// Runs after checkFirstLoad because it clears the first-load flag that checkFirstLoad
		// reads.
		addFirstPref();

		checkForFavoritesMigration();

		// Stored stations get their current ids; a newer app version is told of; the map's POI
		// icons are cached.
		new NodeUpdateTask(this).execute();
		new UpdateCheckTask(this).execute();
		new PoiIconsCacheUpdateTask(this).execute();

		// evaluateIntent returns true only for a favorite extra. Otherwise the map centers on the
		// last known location after 1500 ms. Without a known location that call returns without
		// moving the map.
		boolean evaluated = evaluateIntent(getIntent());

		if (!evaluated)
			this.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					centerMapOnCurrentLocation();
				}
			}, 1500L);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing key reads as false, so the start tab is chosen unless the caller asks for
			// the map.
			isMap = extras.getBoolean("isMap");

			if (isMap) {
				configureUiForMapTab();
			} else {
				configureUiForStartTab();
			}
			setSelectedTab(isMap ? TabId.MAP : TabId.START);

			// Optional from and to locations prefill the routing widget.
			if (extras.getSerializable("fromLoc") != null) {

				QLocation fromLocation = (QLocation) extras.getSerializable("fromLoc");

				routingWidget.setInitialFrom(fromLocation);
			}
			if (extras.getSerializable("toLoc") != null) {
				QLocation toLocation = (QLocation) extras

						.getSerializable("toLoc");
				routingWidget.setInitialTo(toLocation);
			}
			if (extras.getBoolean("fromSplash")) {
				// Clearing the flag on the held intent means a later pass over the same intent
				// object skips the news check.
				getIntent().putExtra("fromSplash", false);
				checkForNews();
			}

		} else {
			configureUiForStartTab();
			setSelectedTab(TabId.START);
		}

		// May end in a dialog that finishes the activity when Play Services cannot be made
		// available.
		checkPlayServiceVersion();

		CloudMessaging.getInstance(this).removeBadgeCount();

		// The response comes back in onSwissPassUserInfoResponse, which re-evaluates the
		// invalid-token dialog.
		if (SwissPassHelper.isSwissPassUserLoggedIn(this)) {
			SwissPassHelper.requestUserInfo(this, this);
		}

		keyboardObserver = new KeyboardObserver(this);
		// View.post defers start until the root view is attached to a window, so the observer
		// starts after the hierarchy exists.
		findViewById(R.id.root).post(new Runnable() {
			@Override
			public void run() {
				keyboardObserver.start();
			}
		});
	}

	@Override
	public void onSwissPassUserInfoResponse(@Nullable UserInfoResponse response) {
		showInvalidTokenDialogIfNecessary();
	}

	/**
	 * AVAILABLE sets up cloud messaging at once. NOT_AVAILABLE shows a dialog that finishes the
	 * activity. USER_ACTION_REQUIRED shows the resolution dialog, whose outcome arrives in
	 * onActivityResult under PLAY_SERVICES_RESOLUTION_REQUEST_CODE or in the cancel listener
	 * below.
	 */
	private void checkPlayServiceVersion() {
		final CloudMessaging cloudMessaging = CloudMessaging.getInstance(this);
		switch (cloudMessaging.getPlayServicesStatus(this)) {
			case AVAILABLE:
				initializeCloudMessaging();
				break;
			case NOT_AVAILABLE: {
				Logger.e(TAG, "Play Services not available and cannot be made available, exiting app");
				final boolean finishAfterDialog = true;
				showPlayServicesErrorDialog(R.string.error, R.string.play_services_not_available, finishAfterDialog);
				break;
			}
			case USER_ACTION_REQUIRED:
				boolean dialogShown = cloudMessaging.showPlayServicesErrorDialog(this, PLAY_SERVICES_RESOLUTION_REQUEST_CODE, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// A cancelled resolution dialog re-checks the status and exits only if
						// Play Services are still missing.
						if (cloudMessaging.getPlayServicesStatus(MainActivity.this) != CloudMessaging.PlayServicesStatus.AVAILABLE) {
							Logger.e(TAG, "Play Services still not available (dialog canceled), exiting app");
							final boolean finishAfterDialog = true;
							showPlayServicesErrorDialog(R.string.error, R.string.play_services_not_available, finishAfterDialog);
						}
					}
				});
				if (dialogShown) {
					Logger.d(TAG, "Play services not available, but may be after user action");
				} else {
					Logger.e(TAG, "Play Services still not available (could not show dialog), exiting app");
					final boolean finishAfterDialog = true;
					showPlayServicesErrorDialog(R.string.error, R.string.play_services_not_available, finishAfterDialog);
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d(TAG, "onActivityResult() with request code " + requestCode + " and result code " + resultCode);
		// The Play Services result returns without calling super. The favorites result first
		// rebuilds the favorite list in the widget and then falls through to super.
		if (requestCode == PLAY_SERVICES_RESOLUTION_REQUEST_CODE) {
			final CloudMessaging cloudMessaging = CloudMessaging.getInstance(this);
			if (cloudMessaging.getPlayServicesStatus(this) != CloudMessaging.PlayServicesStatus.AVAILABLE) {
				Logger.e(TAG, "Play Services still not available, exiting app");
				final boolean finishAfterDialog = true;
				showPlayServicesErrorDialog(R.string.error, R.string.play_services_not_available, finishAfterDialog);
				return;
			}
			Logger.e(TAG, "Play Services now available, initializing cloud messaging");
			initializeCloudMessaging();
			return;
		} else if (requestCode == EDIT_FAVORITES_REQUEST_CODE){
			routingWidget.hideFavoriteFragments();
			routingWidget.showFavorites();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The OK button finishes the activity when finishAfterDialog is set, and every caller in this
	 * class passes true.
	 */
	private void showPlayServicesErrorDialog(final int titleResId, final int messageResId, final boolean finishAfterDialog) {
		final AlertDialog dialog = Dialogs.dialogForTitleMessage(getString(titleResId), getString(messageResId), this, new Dialogs.DialogCallback() {
			@Override
			public void onDialogOk() {
				if (finishAfterDialog) {
					finish();
				}
			}
		});
		dialog.show();
	}

	private void initializeCloudMessaging() {
		Logger.d(TAG, "Initializing cloud messaging");

		// Unregister potential legacy GCM installation
		CloudMessagingHelper.unregisterLegacyGcmInstallation(this);

		// Register installation with FCM and migrate topics, if necessary
		CloudMessagingHelper.registerInstallationAndMigrateTopicsAsync(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the onStop call so that the analytics library sees session start and end.
		Countly.sharedInstance().onStart();
	}

	/**
	 * Restores the from/to fields cached by QueryCache, with the cursor at position 0. The Quaberen
	 * redirect returns early, so inForeground stays false and the invalid-token dialog is not
	 * shown while switching away.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// QueryCache keeps the last query endpoints across activities, and non-null ones overwrite
		// the widget fields.
		QLocation departureLocation = QueryCache.getQueryDepartureLocation();
		QLocation destinationLocation = QueryCache.getQueryDestinationLocation();

		if (routingWidget != null) {

			if (departureLocation != null) {
				routingWidget.setInitialFrom(departureLocation);
			}

			if (destinationLocation != null) {
				routingWidget.setInitialTo(destinationLocation);
			}

			routingWidget.setFromEditTextSelection(0);
			routingWidget.setToEditTextSelection(0);
		}
		// Padding is re-applied from the current view sizes on every resume.
		MapHelper.googleSetPadding(googleMap, computeMapPadding());

		isResumeMap = true;
		// The panel's paused state follows the activity's lifecycle: unpaused here and paused
		// again in onPause.
		departurePanel.setPaused(false);
		// The keyboard observer reports to this activity only between onResume and onPause.
		keyboardObserver.setKeyboardHeightObserver(this);
		Logger.d(TAG, "switchToQuaberenTab = " + switchToQuaberenTab);
		if (switchToQuaberenTab) {
			// The flag is cleared before the tab switch so that the next resume takes the normal
			// path.
			switchToQuaberenTab = false;

			setSelectedTab(TabId.QUABEREN);
			return;
		}
		inForeground = true;
		showInvalidTokenDialogIfNecessary();
	}

	/**
	 * A non-null response with error code 0 or 10004 counts as a successful login. Anything else,
	 * including a null response, shows the error text.
	 */
	private SwissPassCallback loginCallback = new SwissPassCallback() {
		@Override
		public void onSwissPassResponse(@Nullable Response response) {
			Logger.d(TAG, "Response received for onLogin()");
			if (response != null && (response.getErrorCode() == 10004 || response.getErrorCode() == 0)) {
				Logger.d(TAG, "Login successful");
			} else {
				showErrorMessage(response);
				Logger.d(TAG, "Login failed");
			}
		}
	};

	private void showErrorMessage(@Nullable final Response response) {
		// No dialog appears when SwissPassHelper has no message for the response. Otherwise the
		// text is shown after a leading line break.
		String errorMessage = SwissPassHelper.getErrorMessage(response);
		if (errorMessage != null) {
			errorMessage = "\n" + errorMessage;
			AlertDialog dialog = Dialogs.dialogForTitleMessage(
					getString(R.string.error),
					errorMessage,
					this,
					new Dialogs.DialogCallback() {
						@Override
						public void onDialogOk() {
						}
					});

			dialog.show();
		}
	}

	private void showInvalidTokenDialogIfNecessary() {
		Logger.d(TAG, "showInvalidTokenDialogIfNecessary()");

		final boolean loggedIn = SwissPassHelper.isSwissPassUserLoggedIn(this);
		final boolean tokenInvalid = SwissPassHelper.getLastKnownTokenValidityState() == SwissPassHelper.TokenValidity.INVALID;

		Logger.d(TAG, "loggedIn = " + loggedIn + ", tokenInvalid = " + tokenInvalid + ", inForeground = " + inForeground + ", invalidTokenDialogShown = " + invalidTokenDialogShown);

		// All six conditions must hold. Because the flag is set before showing, calls from both
		// onResume and the user-info response cannot stack two dialogs.
		if (loggedIn && tokenInvalid && inForeground && !invalidTokenDialogShown && !isFinishing() && !isDestroyed()) {
			invalidTokenDialogShown = true;
			Logger.d(TAG, "invalidTokenDialogShown := true");
			Logger.d(TAG, "Showing invalid token dialog");
			final AlertDialog dialog = Dialogs.dialogForTitleMessageButtons(
					getString(R.string.spm_invalid_token_dialog_title),
					getString(R.string.spm_invalid_token_dialog_message),
					MainActivity.this,
					getString(R.string.spm_invalid_token_dialog_login_button),
					getString(R.string.spm_invalid_token_dialog_later_button),
					new Dialogs.TwoButtonDialogCallback() {
						@Override
						public void onDialogPositive() {
							// The positive button starts a new login, and its result goes to
							// loginCallback.
							SwissPassHelper.requestLoginAndUserInfo(MainActivity.this, loginCallback);
						}
						@Override
						public void onDialogNegative() {}
					}
			);
			dialog.show();
			// AlertDialog.getButton returns the buttons only after show() has built the dialog, so
			// the buttons are fetched after show.
			final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			final Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			positiveButton.setEnabled(false);
			negativeButton.setEnabled(false);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					positiveButton.setEnabled(true);
					negativeButton.setEnabled(true);
				}
			}, INVALID_TOKEN_DIALOG_BUTTON_ENABLE_DELAY);
		} else {
			Logger.d(TAG, "Not showing invalid token dialog");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The token dialog can no longer appear while the activity is paused.
		inForeground = false;
		departurePanel.setPaused(true);
		keyboardObserver.setKeyboardHeightObserver(null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Countly.sharedInstance().onStop();
	}

	@Override
	protected void onDestroy() {
		// Closes the keyboard observer started in onCreate before the activity is torn down.
		keyboardObserver.close();

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {

		// On the start tab, back finishes the activity when no fragment is visible in the
		// container, and otherwise reselects start to return to the favorites. On any other tab,
		// it goes to start when no fragment is visible and to the map tab when one is.
		final Fragment fragment = FragmentHelper.getFragmentInView(this, R.id.container);
		if (getSelectedTab() == TabId.START) {
			if (fragment == null || !fragment.isVisible()) {
				finish();
			} else {
				setSelectedTab(TabId.START);
			}
		} else {
			if (fragment == null || !fragment.isVisible()) {
				setSelectedTab(TabId.START);
			} else {
				setSelectedTab(TabId.MAP);
			}
		}
	}

	/**
	 * Mirrors the extras handling in onCreate, without the splash/news step. The new intent
	 * replaces the launch intent, so intentExtrasContainTelegramId reads the new one.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Re-entry through a new intent keeps the soft keyboard hidden.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		Bundle extras = intent.getExtras();
		if (extras != null) {
			isMap = extras.getBoolean("isMap");

			if (isMap) {
				configureUiForMapTab();
			} else {
				configureUiForStartTab();
			}
			setSelectedTab(isMap ? TabId.MAP : TabId.START);

			if (extras.getSerializable("fromLoc") != null) {

				QLocation fromLocation = (QLocation) extras.getSerializable("fromLoc");

				routingWidget.setInitialFrom(fromLocation);
			}
			if (extras.getSerializable("toLoc") != null) {
				QLocation toLocation = (QLocation) extras

						.getSerializable("toLoc");
				routingWidget.setInitialTo(toLocation);
			}

		} else {
			configureUiForStartTab();
			setSelectedTab(TabId.START);
		}
		// Runs after the tab has been configured, so a favorite opens on top of the chosen tab
		// setup.
		evaluateIntent(intent);
	}

	/**
	 * Returns true only when a "favorite" extra is present. "stationextra" takes precedence over
	 * the favorite itself. switchToQuaberenTab is recomputed on every call, so an intent without
	 * that flag clears it.
	 */
	public boolean evaluateIntent(Intent intent) {
		if (intent == null)
			return false;

		Bundle extras = intent.getExtras();

		switchToQuaberenTab = extras != null && extras.getBoolean("switchToQuaberenTab");

		if (extras != null) {

			if (extras.containsKey("favorite")) {

				ViewGroup routingWidgetContainer = findViewById(R.id.routing_widget);
				// Replaces the field with a new widget bound to the same container. From here on,
				// every routing-widget call goes to the new instance.
				routingWidget = new RoutingWidget(routingWidgetContainer, getSupportFragmentManager());

				Departure departure = null;
				// The departure is optional and stays null without that key. It is later
				// highlighted in the panel.
				if (extras.containsKey("departure")) {
					departure = extras.getParcelable("departure");
				}

				if (extras.containsKey("stationextra")) {

					StationExtra stationExtra = extras.getParcelable("stationextra");

					// overlayTaskWorker exists only after onMapReady, so its presence tells
					// whether the station panel can be opened now or must be parked until then.
					if (overlayTaskWorker != null) {
						openStationPanel(stationExtra, departure);
					} else {
						pendingStationExtra = stationExtra;
						pendingDeparture = departure;
					}
				} else if (extras.containsKey("favorite")) {

					Parcelable favorite = extras.getParcelable("favorite");

					showFavoriteItem(favorite, departure);
				}

				return true;
			}
		}

		return false;
	}

	public void configureUiForStartTab() {
		Logger.d(TAG, "configureUiForStartTab()");

		showFavoritesInsteadOfMap(true);
	}

	public void configureUiForMapTab() {
		Logger.d(TAG, "configureUiForMapTab()");

		showFavoritesInsteadOfMap(false);
	}

	/**
	 * Hides the panel on both tabs. On the start tab the map view becomes GONE, so
	 * computeMapPadding would yield no padding, and padding is recomputed only when the map
	 * becomes visible again.
	 */
	private void showFavoritesInsteadOfMap(boolean showFavorites) {
		Logger.d(TAG, "showFavoritesInsteadOfMap(" + showFavorites + ")");
		isMap = !showFavorites;
		isShowFavorite = showFavorites;
		slidingUpPanelLayout.hidePanel();
		View mapView = googleMapFragment.getView();
		if (mapView != null) {
			if (showFavorites) {
				mapView.setVisibility(View.GONE);
			} else {
				mapView.setVisibility(View.VISIBLE);
				MapHelper.googleSetPadding(googleMap, computeMapPadding());
			}
		}
		routingWidget.setShowFavorites(showFavorites);
	}

	/**
	 * A Station is tested first, so it never reaches the QLocation branch. Stations are shown
	 * through ShowFavoriteItemRunnable, which waits for the map. A Query fills both fields and
	 * starts the search.
	 */
	public void showFavoriteItem(Parcelable favorite, Departure departure) {

		if (favorite instanceof Station) {

			routingWidget.hide();

			ShowFavoriteItemRunnable showFavoriteItemRunnable = new ShowFavoriteItemRunnable((Station) favorite, departure);
			this.handler.post(showFavoriteItemRunnable);

		} else if (favorite instanceof Query) {

			slidingUpPanelLayout.hidePanel();

			Query route = (Query) favorite;
			routingWidget.setInitialFrom(route.getFrom());
			routingWidget.setInitialTo(route.getTo());
			// Posted so that the search runs after this call has returned and the from and to
			// fields have been set.
			handler.post(() -> routingWidget.onSearch());

		} else if (favorite instanceof QLocation) {

			routingWidget.hide();

			slidingUpPanelLayout.hidePanel();

			showMarker((QLocation) favorite);
		}
	}

	@Override
	public void onStartTabClick(final View view) {
		// Routing settings and details fragments are removed before either of these tabs is
		// selected.
		FragmentHelper.removeAllRoutingSettingsAndRoutingDetailsFragments(this);
		setSelectedTab(TabId.START);
	}

	@Override
	public void onMapTabClick(final View view) {
		FragmentHelper.removeAllRoutingSettingsAndRoutingDetailsFragments(this);
		setSelectedTab(TabId.MAP);
	}

	@Override
	public void onTabSwitch(TabId lastTabId, TabId currentTabId) {

		updateTabBarAppearance();

		// A map-to-map reselection closes the panel unless it follows onResume. Any switch to a
		// tab other than map also closes it.
		if ((currentTabId == TabId.MAP && (lastTabId == TabId.MAP)) && !isResumeMap) {
			forceClosePanel();
		} else if(currentTabId != TabId.MAP) {
			forceClosePanel();
		}

		if (currentTabId == TabId.TICKETS && lastTabId != TabId.TICKETS) {
			Intent intent = new Intent(this, TicketingActivity.class);
			// The station for ticketing is handed over once and then cleared, so the next switch
			// into tickets opens the ticketing screen without a station.
			if (stationForTicketingActivity != null) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("fromticketstation", stationForTicketingActivity);
				bundle.putSerializable("priceinfos", stationForTicketingActivity.getTickets());
				intent.putExtras(bundle);
				setStationForTicketingActivity(null);
			}
			// SINGLE_TOP with CLEAR_TOP reuses an existing instance of the target activity instead
			// of stacking a new one, without a transition animation.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		} else if (currentTabId == TabId.QUABEREN && lastTabId != TabId.QUABEREN) {
			Intent intent = new Intent(this, QuaberenActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		} else if (currentTabId == TabId.MORE && lastTabId != TabId.MORE) {
			Intent intent = new Intent(this, MenuActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// A telegram id in the current intent adds the "message" extra, and only the first
			// time in this activity instance.
			if (!disruptionScreenShownForDisruptionNotification && intentExtrasContainTelegramId()) {
				disruptionScreenShownForDisruptionNotification = true;
				intent.putExtra("message", true);
			}
			startActivity(intent);
		}

		if (currentTabId == TabId.START) {

			if (lastTabId == TabId.START) {

				// A deliberate reselection drops the start tab's cached routing results. The
				// guarded nested call further down keeps them.
				if (clearingOfCachedRoutingResultsAllowed) {
					QueryCache.setRoutingResults(TabId.START, null);
				}

				configureUiForStartTab();

				// Reselecting start with an unshown telegram id jumps to the more tab, which then
				// opens the menu with the message flag.
				if (!disruptionScreenShownForDisruptionNotification && intentExtrasContainTelegramId()) {
					setSelectedTab(TabId.MORE);
				}

			} else {

				configureUiForStartTab();

				clearingOfCachedRoutingResultsAllowed = false;
				setSelectedTab(TabId.START);
				clearingOfCachedRoutingResultsAllowed = true;

				// Cached routing results for the tab bring its routing details fragment back.
				if (QueryCache.getRoutingResults(TabId.START) != null && routingWidget != null) {
					routingWidget.showRoutingDetailsFragment(TabId.START);
				}
			}

		} else if (currentTabId == TabId.MAP) {

			if (lastTabId == TabId.MAP) {

				if (clearingOfCachedRoutingResultsAllowed) {
					QueryCache.setRoutingResults(TabId.MAP, null);
				}

				configureUiForMapTab();

			} else {

				configureUiForMapTab();

				clearingOfCachedRoutingResultsAllowed = false;
				setSelectedTab(TabId.MAP);
				clearingOfCachedRoutingResultsAllowed = true;

				if (QueryCache.getRoutingResults(TabId.MAP) != null && routingWidget != null) {
					routingWidget.showRoutingDetailsFragment(TabId.MAP);
				}
			}

			// The map recenters only when coming from start or map, not when returning from
			// tickets, Quaberen or more.
			if (lastTabId == TabId.START || lastTabId == TabId.MAP)
				centerMapOnCurrentLocation();
		}

		isResumeMap = false;
	}

	private boolean intentExtrasContainTelegramId() {
		// Reads the current intent, which onNewIntent replaces.
		Bundle extras = getIntent().getExtras();
		return extras != null && extras.containsKey("push_telegram_id");
	}

	public void onLocateClick(final View view) {
		centerMapOnCurrentLocation();
	}

	private void centerMapOnCurrentLocation() {
		centerVisibleMapRectangle(null);
	}

	/**
	 * A null target falls back to the last known location. If that is also unknown, the camera
	 * does not move.
	 */
	private void centerVisibleMapRectangle(@Nullable LatLng target) {
		if (target == null) {
			target = MapHelper.toGoogleLatLng(Helper.getLastKnownLocation(this));
		}

		if (target == null) {
			return;
		}

		MapHelper.googleSetPadding(googleMap, computeMapPadding());
		MapHelper.googleAnimateTo(googleMap, target, null);
	}

	/**
	 * Top padding is the input container height plus the settings bar height. Bottom padding is
	 * the larger of the panel height and the keyboard height, each minus the tab bar height.
	 * Example: a layout 2000 px high at offset 0.5 gives 1000 px, minus a 150 px tab bar gives
	 * 850. A 900 px keyboard gives 750, so the bottom padding is 850. GONE views count as zero.
	 */
	private Rect computeMapPadding() {
		if (googleMapFragment == null) {
			return NO_MAP_PADDING;
		}

		View mapView = googleMapFragment.getView();

		if (mapView == null || mapView.getVisibility() == View.GONE) {
			return NO_MAP_PADDING;
		}

		int panelTopInset = 0;
		if (inputContainer != null && inputContainer.getVisibility() != View.GONE)
			panelTopInset = inputContainer.getHeight();

		// Looked up on every call because the settings bar is not held in a field and may be
		// absent.
		View settingsBarContainerView = findViewById(R.id.settings_bar_container);
		if (settingsBarContainerView != null && settingsBarContainerView.getVisibility() != View.GONE) {
			panelTopInset += settingsBarContainerView.getHeight();
		}

		int panelBottomInset = 0;
		if (tabBar != null && tabBar.getVisibility() != View.GONE)
			panelBottomInset = tabBar.getHeight();

		// Rounds to the nearest pixel. The tab bar is only subtracted when some panel is showing,
		// and the result never goes below 0.
		int slideUpPanelHeight = (int)(slidingOffset * slidingUpPanelLayout.getHeight() + 0.5f);
		if (slideUpPanelHeight > 0) {
			slideUpPanelHeight = Math.max(slideUpPanelHeight - panelBottomInset, 0);
		}

		// With no keyboard, keyboardHeight minus the tab bar height is negative, so the panel
		// value wins.
		slideUpPanelHeight = Math.max(slideUpPanelHeight, keyboardHeight - panelBottomInset);

		return new Rect(
				0,
				panelTopInset,
				0,
				slideUpPanelHeight
		);
	}

	public void addFavorite(View view) {
		// The result comes back in onActivityResult under EDIT_FAVORITES_REQUEST_CODE, which
		// reloads the favorites.
		Intent editFavoritesActivityIntent = new Intent(this, FavoritesActivity.class);
		startActivityForResult(editFavoritesActivityIntent, EDIT_FAVORITES_REQUEST_CODE);
	}

	@Override
	public void onShowDepartures(Station item) {

		final com.mapbox.mapboxsdk.geometry.LatLng coordinates = item.getLatLng();

		setSelectedTab(TabId.MAP);

		departurePanel.setHighlightedDeparture(null);
		departurePanel.refreshPanel(item);

		long uiDelayAfter = setStationToBeFound(item);

		// Without a map view, neither the anchoring nor the camera move is scheduled.
		View mapView = googleMapFragment != null ? googleMapFragment.getView() : null;
		if (mapView != null) {
			mapView.postDelayed(new Runnable() {
				                    @Override
				                    public void run() {
					                    anchorPanel();

					                    final int animationDurationMs = 500;
					                    handler.postDelayed(new Runnable() {
						                    @Override
						                    public void run() {
							                    LatLng target = MapHelper.toGoogleLatLng(coordinates);
							                    MapHelper.googleSetPadding(googleMap, computeMapPadding());
							                    MapHelper.googleAnimateTo(googleMap, target, 17f);
						                    }
					                    }, animationDurationMs);
				                    }
			                    },
					uiDelayAfter + 500L
			);
		}
	}

	@Override
	public void onShowOnMap(final QLocation location) {
		Logger.d(TAG, "onShowOnMap(" + location + ")");
		setSelectedTab(TabId.MAP);

		departurePanel.setHighlightedDeparture(null);
		rememberGooglePoiForShowOnMapClick(null);

		com.mapbox.mapboxsdk.geometry.LatLng latLng = location.getLatLng();
		double latitude = latLng != null ? latLng.getLatitude() : -1.0;
		double longitude = latLng != null ? latLng.getLongitude() : -1.0;

		if (location instanceof Poi) {
			final Poi poi = (Poi)location;
			// Only a Google POI without coordinates is resolved first. GooglePoiTask reports to
			// onGooglePoiReceived, and its name and Places id are remembered for a later marker
			// tap.
			if ((latitude == -1.0 && longitude == -1.0) && GooglePoiHelper.isGooglePoi(poi)) {
				// Special handling for Google Places POI -> fetch coordinates first

				rememberGooglePoiForShowOnMapClick(location);

				Logger.d(TAG, "Starting " + GooglePoiTask.class.getSimpleName() + " to fetch coordinates for " + poi);
				poiProgressBar.setVisibility(View.VISIBLE);
				new GooglePoiTask(this, poi).execute();
				return;
			}

			departurePanel.refreshPanel(poi);

			handler.postDelayed(new Runnable() {
				                    @Override
				                    public void run() {
					                    if (overlayTaskWorker != null) {
						                    overlayTaskWorker.setLocationToBeSelected(poi);
					                    }
					                    centerVisibleMapRectangle(MapHelper.toGoogleLatLng(latLng));
				                    }
			                    },
					Math.max(MAP_READY_DELAY, MAX_SLIDING_DURATION)
			);
		} else if (location instanceof Address) {
			final Address address = (Address)location;
			departurePanel.refreshPanel(address, false, false);

			handler.postDelayed(new Runnable() {
				                    @Override
				                    public void run() {
					                    if (overlayTaskWorker != null) {
						                    overlayTaskWorker.setLocationToBeSelected(address);
					                    }
					                    centerVisibleMapRectangle(MapHelper.toGoogleLatLng(latLng));
				                    }
			                    },
					Math.max(MAX_SLIDING_DURATION, MAP_READY_DELAY)
			);
		}
	}

	@Override
	public void onGooglePoiReceived(@NonNull final QLocation location, @Nullable final Poi resultPoi) {
		Logger.d(TAG, "onGooglePoiReceived(" + resultPoi + ")");

		poiProgressBar.setVisibility(View.GONE);

		if (resultPoi != null) {
			departurePanel.refreshPanel(resultPoi);

			final com.mapbox.mapboxsdk.geometry.LatLng latLng = resultPoi.getLatLng();
			View mapView = googleMapFragment != null ? googleMapFragment.getView() : null;
			if (mapView != null) {
				mapView.postDelayed(new Runnable() {
					                    @Override
					                    public void run() {
						                    final int animationDurationMs = 500;
						                    handler.postDelayed(new Runnable() {
							                    @Override
							                    public void run() {
								                    LatLng target = MapHelper.toGoogleLatLng(latLng);
								                    MapHelper.googleSetPadding(googleMap, computeMapPadding());
								                    MapHelper.googleAnimateTo(googleMap, target, 17f);
								                    if (overlayTaskWorker != null) {
									                    overlayTaskWorker.setLocationToBeSelected(resultPoi);
								                    }
								                    executeOverlayTaskWorker(10L);
							                    }
						                    }, animationDurationMs);
					                    }
				                    },
						Math.max(MAX_SLIDING_DURATION, MAP_READY_DELAY)
				);
			}
		}
	}

	@Override
	public void onShowSettings() {
		slidingUpPanelLayout.collapsePanel();
	}

	@Override
	public void onQueryEditTextFocusChanged(final boolean fromHasFocus, final boolean toHasFocus) {
		suppressDeparturePanel = fromHasFocus || toHasFocus;
		if (suppressDeparturePanel) {
			forceClosePanel();
		}
	}

	@Override
	public void onDepartureSelected(final QLocation departureLocation) {
		Logger.d(TAG, "onDepartureSelected()   (departureLocation = " + departureLocation + ")");

		if (departureLocation != null) {

			final LatLng target = MapHelper.toGoogleLatLng(departureLocation.getLatLng());
			long uiDelayAfter = setLocationToBeSelected(departureLocation);
			executeOverlayTaskWorker(10L + uiDelayAfter);
			handler.postDelayed(new Runnable() {
				                    @Override
				                    public void run() {
					                    MapHelper.googleSetPadding(googleMap, computeMapPadding());
					                    MapHelper.googleAnimateTo(googleMap, target, 17f);
				                    }
			                    },
					uiDelayAfter + 500L
			);
		}
	}

	@Override
	public void onDestinationSelected(final QLocation destinationLocation) {
		Logger.d(TAG, "onDestinationSelected()   (destinationLocation = " + destinationLocation + ")");
		if (destinationLocation != null) {
			Logger.d(TAG, "destinationLocation instanceof " + destinationLocation.getClass().getSimpleName());
			final LatLng target = MapHelper.toGoogleLatLng(destinationLocation.getLatLng());
			long uiDelayAfter = setLocationToBeSelected(destinationLocation);
			executeOverlayTaskWorker(10L + uiDelayAfter);
			handler.postDelayed(new Runnable() {
				                    @Override
				                    public void run() {
					                    MapHelper.googleSetPadding(googleMap, computeMapPadding());
					                    MapHelper.googleAnimateTo(googleMap, target, 17f);
				                    }
			                    },
					uiDelayAfter + 500L
			);
		}
	}

	@Override
	public void onSuggestionClick(QLocation location) {
		Logger.d(TAG, "onSuggestionClick(" + location + ")");
		setGooglePoiForSuggestionClick(location);
	}

	@Override
	public void onVon(final QLocation location) {
		Logger.d(TAG, "onVon: " + location);
		// Sets the from field with a blink and collapses the panel. onNach does the same for the
		// to field.
		routingWidget.setFromWithBlinking(location);
		slidingUpPanelLayout.collapsePanel();
	}

	@Override
	public void onNach(final QLocation location) {
		Logger.d(TAG, "onNach: " + location);
		routingWidget.setToWithBlinking(location);
		slidingUpPanelLayout.collapsePanel();
	}

	@Override
	public void onRouteSelected(final StationExtra stationExtra, final RouteExtra routeExtra) {
		Logger.d(TAG, "onRouteSelected()");

		if (overlayTaskWorker != null) {
			updateMapForSelectedRouteOrDirection(stationExtra, routeExtra, null);
		} else {

			handler.postDelayed(new Runnable() {
				                    @Override
				                    public void run() {
					                    if (overlayTaskWorker != null) {
						                    updateMapForSelectedRouteOrDirection(stationExtra, routeExtra, null);
					                    } else {
						                    Logger.d(TAG, "Map not ready");
					                    }
				                    }
			                    },
					MAP_READY_DELAY
			);
		}
	}

	@Override
	public void onDirectionSelected(final StationExtra stationExtra, final RouteExtra routeExtra, final Direction direction, List<Departure> departures) {
		Logger.d(TAG, "onDirectionSelected(direction = " + ((direction != null) ? direction.getName() : "<null>") + ")");
		if (overlayTaskWorker != null) {
			updateMapForSelectedRouteOrDirection(stationExtra, routeExtra, direction);
		} else {

			handler.postDelayed(new Runnable() {
				                    @Override
				                    public void run() {
					                    if (overlayTaskWorker != null) {
						                    updateMapForSelectedRouteOrDirection(stationExtra, routeExtra, direction);
					                    } else {
						                    Logger.d(TAG, "Map not ready");
					                    }
				                    }
			                    },
					MAP_READY_DELAY
			);
		}
	}

	@Override
	public void onTicketClicked(StationExtra stationExtra) {
		// The station must be set before the switch, because onTabSwitch reads and clears it when
		// the tickets tab is entered.
		setStationForTicketingActivity(stationExtra.getStation());
		setSelectedTab(TabId.TICKETS);
	}

	/**
	 * Requires a ready map. Puts the previously opened station back as a marker and removes the
	 * marker of the station being opened. The worker is told to ignore the opened station, and
	 * that station's stops are drawn without a route. The panel is then anchored with the given
	 * departure highlighted, and the camera zooms to 17 after 500 ms.
	 */
	public void openStationPanel(StationExtra stationExtra, Departure departure) {
		StationExtra oldExtra = departurePanel.getExtra();

		MapManager mapManager = overlayTaskWorker.getMapManager();

		overlayTaskWorker.setStationExtraToBeIgnored(stationExtra);
		StationMapObject stationMapObject = new StationMapObject(oldExtra);
		Logger.d(TAG, "Adding station marker for " + ((stationMapObject.getStationExtra() != null) ? stationMapObject.getStationExtra().getName() : "<null>"));
		mapManager.putMapObject(stationMapObject);
		StationMapObject openedStationMapObject = mapManager.findStationMapObjectByHid(stationExtra.getHid());
		if (openedStationMapObject != null) {
			Logger.d(TAG, "Removing station marker for " + ((openedStationMapObject.getStationExtra() != null ? openedStationMapObject.getStationExtra().getName() : "<null>")));
			mapManager.removeMapObject(openedStationMapObject);
		}

		Logger.d(TAG, "Removing all stop map objects");
		mapManager.removeAllStopMapObjects();
		Logger.d(TAG, "Adding stop map objects");
		addStopMapObjectsToMap(mapManager, stationExtra, null, null);

		departurePanel.refreshPanel(stationExtra);
		anchorPanel();
		departurePanel.setHighlightedDeparture(departure);

		View mapView = googleMapFragment != null ? googleMapFragment.getView() : null;
		if (mapView != null) {
			mapView.postDelayed(new Runnable() {
				                    @Override
				                    public void run() {
					                    LatLng target = MapHelper.toGoogleLatLng(stationExtra.getLatLng());
					                    MapHelper.googleSetPadding(googleMap, computeMapPadding());
					                    MapHelper.googleAnimateTo(googleMap, target, 17f);
				                    }
			                    },
					500L
			);
		}
	}

	/**
	 * Waits for the map before showing a station favorite. The first run is posted at once and
	 * each further try comes 100 ms later. Example: with no map, runs happen at 0, 100, 200, 300
	 * and 400 ms; the fifth raises attempt to 5 and stops, and the favorite is then not shown.
	 */
	private class ShowFavoriteItemRunnable implements Runnable {

		private static final int MAX_ATTEMPTS = 5;
		private static final long DELAY = 100L;

		private Station station;
		private Departure departure;

		private int attempt;

		public ShowFavoriteItemRunnable(Station station, Departure departure) {
			this.station = station;
			this.departure = departure;
		}

		@Override
		public void run() {
			if (overlayTaskWorker != null) {
				Logger.d(TAG, "Map ready");

				overlayTaskWorker.setStationToBeFound(station);
				onShowDepartures(station);
				// The highlight is set after onShowDepartures because that method clears it to
				// null.
				if (departure != null) {
					departurePanel.setHighlightedDeparture(departure);
				}
			} else {
				++attempt;
				Logger.d(TAG, "Map not ready (attempt " + attempt + " of " + MAX_ATTEMPTS + "), waiting " + DELAY + " ms");

				if (attempt < MAX_ATTEMPTS) {
					handler.postDelayed(this, DELAY);
				}
			}
		}
	}

	/**
	 * Requires a ready map. Clears stop and path objects, selects the POI without ignoring any
	 * station, runs the worker after 10 ms, anchors the panel and zooms the camera to 17 after 500
	 * ms.
	 */
	public void openPoiPanel(final Poi poi) {
		Logger.d(TAG, "openPoiPanel(" + poi + ")");
		MapManager mapManager = overlayTaskWorker.getMapManager();
		mapManager.removeAllPathMapObjects();
		mapManager.removeAllStopMapObjects();

		overlayTaskWorker.setLocationToBeSelected(poi);
		overlayTaskWorker.setStationExtraToBeIgnored(null);
		long uiDelayAfter = 10L;
		executeOverlayTaskWorker(uiDelayAfter);

		departurePanel.refreshPanel(poi);
		anchorPanel();

		View mapView = googleMapFragment != null ? googleMapFragment.getView() : null;
		if (mapView != null) {
			mapView.postDelayed(new Runnable() {
				                    @Override
				                    public void run() {
					                    LatLng target = MapHelper.toGoogleLatLng(poi.getLatLng());
					                    MapHelper.googleSetPadding(googleMap, computeMapPadding());
					                    MapHelper.googleAnimateTo(googleMap, target, 17f);
				                    }
			                    },
					500L
			);
		}
	}

	/**
	 * Same steps as openPoiPanel for an address. Callers pass the check flags as follows: true and
	 * true for a map POI click, true and false for a long press, and false and false for an
	 * address marker.
	 */
	public void openAddressPanel(final Address address, boolean checkDepartures, boolean checkDestinations) {
		Logger.d(TAG, "openAddressPanel(" + address + ", " + checkDepartures + ", " + checkDestinations + ")");
		MapManager mapManager = overlayTaskWorker.getMapManager();
		mapManager.removeAllPathMapObjects();
		mapManager.removeAllStopMapObjects();

		overlayTaskWorker.setLocationToBeSelected(address);
		overlayTaskWorker.setStationExtraToBeIgnored(null);
		long uiDelayAfter = 10L;
		executeOverlayTaskWorker(uiDelayAfter);

		departurePanel.refreshPanel(address, checkDepartures, checkDestinations);
		anchorPanel();

		View mapView = googleMapFragment != null ? googleMapFragment.getView() : null;
		if (mapView != null) {
			mapView.postDelayed(new Runnable() {
				                    @Override
				                    public void run() {
					                    LatLng target = MapHelper.toGoogleLatLng(address.getLatLng());
					                    MapHelper.googleSetPadding(googleMap, computeMapPadding());
					                    MapHelper.googleAnimateTo(googleMap, target, 17f);
				                    }
			                    },
					500L
			);
		}
	}

	/**
	 * On the first launch, saves a ClosestStation favorite with position -1 and stores
	 * FIRST_LOAD_KEY as false through an asynchronous apply.
	 */
	private void addFirstPref() {

		SharedPreferences settings = Helper.getPreferences(this);
		boolean firstLoad = settings.getBoolean("FIRST_LOAD_KEY", true);

		if (firstLoad) {

			ClosestStation station = new ClosestStation();
			FavoriteHelper.saveFavorite(this, station, -1);

			settings.edit().putBoolean("FIRST_LOAD_KEY", false).apply();
		}
	}

	/**
	 * Opens the current news, if the backend has one that was not shown yet.
	 */
	private void checkForNews() {
		new NewsTask(this).execute();
	}

	private void checkFirstLoad() {
		// Read before addFirstPref marks the first load as done: the how-to opens once.
		if (Helper.getPreferences(this).getBoolean("FIRST_LOAD_KEY", true)) {
			// Posted, so the how-to screen starts after the current main-thread message, once
			// onCreate has returned.
			handler.post(new OpenHowToRunnable(this));
		}
	}

	private void checkForFavoritesMigration() {
		// The default "null" means no stored legacy favorites. Both that value and an empty string
		// skip the migration dialog.
		SharedPreferences sharedPreferences = getSharedPreferences("MEZI_FAVORITES", Context.MODE_PRIVATE);
		String oldFavorites = sharedPreferences.getString("favorites", "null");

		if (!oldFavorites.equals("null") && !oldFavorites.isEmpty()) {
			FavoriteMigrateDialog dialog = new FavoriteMigrateDialog();
			dialog.show(getSupportFragmentManager(), "migrate-dialog");
		}
	}

	/**
	 * Debounces worker runs: a pending run is dropped and replaced by one at the new delay.
	 * Example: onCameraIdle at t=0 asks for 10 ms and onDepartureSelected at t=5 asks for 210 ms,
	 * which gives a single run at t=215.
	 */
	private void executeOverlayTaskWorker(long delayMillis) {
		handler.removeCallbacks(workerRunnable);
		handler.postDelayed(workerRunnable, delayMillis);
	}

	private final Runnable workerRunnable = new Runnable() {
		@Override
		public void run() {
			// Does nothing until onMapReady has created the worker.
			if (overlayTaskWorker != null) {
				overlayTaskWorker.execute();
			}
		}
	};

	/**
	 * Keeps hiding the panel every FORCE_CLOSE_DELAY while the slide offset is above 0, and stops
	 * once the offset reaches 0 or FORCE_CLOSE_TIMEOUT has passed since the last resetStartTime.
	 */
	private class ForceCloseRunnable implements Runnable {

		private long startTime;

		public ForceCloseRunnable() {
			resetStartTime();
		}

		public void resetStartTime() {
			startTime = SystemClock.elapsedRealtime();
		}

		@Override
		public void run() {
			if ((slidingOffset > 0f) && (Math.abs(SystemClock.elapsedRealtime() - startTime) < FORCE_CLOSE_TIMEOUT)) {
				slidingUpPanelLayout.hidePanel();
				handler.postDelayed(this, FORCE_CLOSE_DELAY);
			}
		}
	}

	@Override
	public void foundStationExtra(StationExtra stationExtra) {
		openStationPanel(stationExtra, null);
	}

	/**
	 * Opens the panel only on the map tab while no query field has focus. A pending force close is
	 * cancelled first so that it cannot hide the panel right after it opens.
	 */
	private void anchorPanel() {
		Logger.d(TAG, "anchorPanel()");
		if (getSelectedTab() != TabId.MAP) {
			Logger.d(TAG, "anchorPanel: Not opening panel, because selected tab is not map tab");
			return;
		}
		if (suppressDeparturePanel) {
			Logger.d(TAG, "anchorPanel: Not opening panel, because to be suppressed at the moment");
			return;
		}
		if (!slidingUpPanelLayout.isPanelAnchored()) {
			Logger.d(TAG, "anchorPanel: Removing ForceCloseRunnable from message queue");
			handler.removeCallbacks(hidePanelRunnable);

			Logger.d(TAG, "anchorPanel: Opening panel until anchor position reached");
			slidingUpPanelLayout.anchorPanel();
		} else {
			Logger.d(TAG, "anchorPanel: Not opening panel, because already at anchor position");
		}
	}

	/**
	 * Removing the runnable before reposting keeps a single close chain running. The reset start
	 * time gives that chain a fresh 1000 ms window.
	 */
	private void forceClosePanel() {
		Logger.d(TAG, "forceClosePanel()");

		Logger.d(TAG, "forceClosePanel: Removing ForceCloseRunnable from message queue");
		handler.removeCallbacks(hidePanelRunnable);

		Logger.d(TAG, "forceClosePanel: Hiding sliding up panel");
		slidingUpPanelLayout.hidePanel();

		Logger.d(TAG, "forceClosePanel: Resetting start time of ForceCloseRunnable");
		hidePanelRunnable.resetStartTime();
		Logger.d(TAG, "forceClosePanel: Posting new ForceCloseRunnable to message queue (delay = " + FORCE_CLOSE_DELAY + ")");
		handler.postDelayed(hidePanelRunnable, FORCE_CLOSE_DELAY);
	}

	@Override
	public void onPanelSlide(View sliderView, float slideOffset) {
		slidingOffset = slideOffset;
		// Padding follows every slide step, so the visible map area tracks the panel edge.
		MapHelper.googleSetPadding(googleMap, computeMapPadding());
	}

	@Override
	public void onPanelCollapsed(View sliderView) {
		Logger.d(TAG, "onPanelCollapsed()");

		departurePanel.setVisible(false);

		StationExtra stationExtra = departurePanel.getExtra();

		slidingUpPanelLayout.setAnchorPoint(UPPER_ANCHOR_POINT);
		MapHelper.googleSetPadding(googleMap, computeMapPadding());

		overlayTaskWorker.setStationExtraToBeIgnored(null);
		overlayTaskWorker.setLocationToBeSelected(null);

		this.longPressMapCoordinates = null;

		MapManager mapManager = overlayTaskWorker.getMapManager();
		mapManager.removeAllStopMapObjects();
		mapManager.removeAllPathMapObjects();
		mapManager.putMapObject(new StationMapObject(stationExtra));
		mapManager.commitChanges();

		long uiDelayAfter = 10L;
		executeOverlayTaskWorker(uiDelayAfter);
	}

	@Override
	public void onPanelExpanded(View sliderView) {

		Logger.d(TAG, "onPanelExpanded()");
		departurePanel.setVisible(true);

		slidingUpPanelLayout.setAnchorPoint(UPPER_ANCHOR_POINT);
		MapHelper.googleSetPadding(googleMap, computeMapPadding());
	}

	@Override
	public void onPanelAnchored(View sliderView) {

		Logger.d(TAG, "onPanelAnchored()");
		departurePanel.setVisible(true);

		boolean upperAnchorPointSet = slidingUpPanelLayout.getAnchorPoint() == UPPER_ANCHOR_POINT;
		if (upperAnchorPointSet) {
			Logger.d(TAG, "onPanelAnchored: Setting lower anchor point as new anchor point");

			// Compute lower anchor point, so that the sliding panel 'touches' (in other words 'docks to') the tab bar view.
			int rootViewHeight = rootView.getHeight();
			int tabBarHeight = tabBar.getHeight();
			int dragViewHeight = dragView.getHeight();
			float lowerAnchorPoint = (float)(dragViewHeight + tabBarHeight) / rootViewHeight;
			Logger.d(TAG, "onPanelAnchored: rootViewHeight = " + rootViewHeight + ", tabBarHeight = " + tabBarHeight + ", dragViewHeight = " + dragViewHeight + " --> lowerAnchorPoint = " + lowerAnchorPoint);
			slidingUpPanelLayout.setAnchorPoint(lowerAnchorPoint);
		} else {
			Logger.d(TAG, "onPanelAnchored: Setting upper anchor point as new anchor point");
			slidingUpPanelLayout.setAnchorPoint(UPPER_ANCHOR_POINT);
		}

		MapHelper.googleSetPadding(googleMap, computeMapPadding());
	}

	@Override
	public void onPanelHidden(View sliderView) {
		Logger.d(TAG, "onPanelHidden()");
		departurePanel.setVisible(false);
	}

	@SuppressLint("MissingPermission")
	@Override
	public void onMapReady(GoogleMap googleMap) {
		Logger.d(TAG, "onMapReady()");

		MainActivity.this.googleMap = googleMap;

		try {
			// A style that fails to parse or cannot be found is only logged, and the map keeps its
			// default look.
			boolean success = googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));
			if (!success) {
				Logger.e(TAG, "Map style parsing failed");
			}
		} catch (Resources.NotFoundException e){
			Logger.e(TAG, "Can't find style for map", e);
		}

		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		googleMap.setTrafficEnabled(false);
		googleMap.setBuildingsEnabled(true);
		googleMap.setIndoorEnabled(false);
		UiSettings uiSettings = googleMap.getUiSettings();
		uiSettings.setRotateGesturesEnabled(true);
		uiSettings.setScrollGesturesEnabledDuringRotateOrZoom(false);
		uiSettings.setTiltGesturesEnabled(true);
		uiSettings.setCompassEnabled(true);
		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setMapToolbarEnabled(false);
		uiSettings.setIndoorLevelPickerEnabled(false);
		uiSettings.setMyLocationButtonEnabled(true);

		if (PermissionsHelper.havePermissionsBeenGranted(this, new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION })) {
			// The map calls activate with its listener and deactivate to release it.
			// onLocationChanged forwards fixes through that listener.
			googleMap.setLocationSource(this);
			googleMap.setMyLocationEnabled(true);
		} else {
			Logger.e(TAG, "Missing location permissions, cannot set up location source");
		}

		if (googleMapFragment != null && googleMapFragment.getView() != null) {
			com.mapbox.mapboxsdk.geometry.LatLng latLng = Helper.getLastKnownLocation(this);
			LatLng target = latLng != null ? MapHelper.toGoogleLatLng(latLng) : BERN_LAT_LNG;
			MapHelper.googleSetPadding(googleMap, computeMapPadding());
			MapHelper.googleAnimateTo(googleMap, target, 15f);
		}

		// The worker is created before the listeners are registered, so the map callbacks that use
		// it never see it as null.
		overlayTaskWorker = new GoogleOverlayTaskWorker(this, googleMap, messageView, this);

		googleMap.setOnCameraIdleListener(this);
		googleMap.setOnMarkerClickListener(this);
		googleMap.setOnPoiClickListener(this);
		googleMap.setOnMapLongClickListener(this);
		googleMap.setOnMapClickListener(this);

		if (pendingStationExtra != null) {
			// The pending fields are cleared before the panel opens, so the parked station is
			// opened only once.
			StationExtra stationExtra = pendingStationExtra;
			Departure departure = pendingDeparture;
			pendingStationExtra = null;
			pendingDeparture = null;
			openStationPanel(stationExtra, departure);
		}
	}

	@Override
	public void onCameraIdle() {
		executeOverlayTaskWorker(10L);
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		Logger.d(TAG, "onMarkerClick(id = " + marker.getId() + ")");
		MapObject mapObject = (MapObject)marker.getTag();
		if (mapObject == null) {
			Logger.d(TAG, "Ignoring marker click");
			return true;
		}

		routingWidget.unfocusEditTextsAndCloseKeyboard();

		if (mapObject instanceof StationMapObject) {
			StationMapObject stationMapObject = (StationMapObject)mapObject;
			StationExtra stationExtra = stationMapObject.getStationExtra();
			openStationPanel(stationExtra, null);
			return true;
		} else if (mapObject instanceof PoiMapObject) {
			PoiMapObject poiMapObject = (PoiMapObject)mapObject;
			Poi poi = poiMapObject.getPoi();
			openPoiPanel(poi);
			return true;
		} else if (mapObject instanceof AddressMapObject) {
			AddressMapObject addressMapObject = (AddressMapObject)mapObject;
			Address address = addressMapObject.getAddress();
			// An address marker that holds a Google POI goes through onPoiClick only when a
			// remembered name exists for its Places id and it has coordinates. Otherwise it opens
			// as a plain POI panel.
			if (address instanceof Poi) {
				Poi poi = (Poi)address;
				Logger.d(TAG, "Address actually is a POI: " + poi);
				String placesId = GooglePoiHelper.getGooglePlacesIdFromLocation(poi);
				String googlePoiName = getGooglePoiName(placesId);
				LatLng googleLatLng = MapHelper.toGoogleLatLng(poi.getLatLng());
				Logger.d(TAG, "Google POI: placesId = " + placesId + ", name = " + googlePoiName + ", latLng = " + googleLatLng);
				if (TextUtils.isEmpty(placesId) || TextUtils.isEmpty(googlePoiName) || googleLatLng == null) {
					openPoiPanel(poi);
				} else {
					Logger.d(TAG, "Calling onPoiClick(PointOfInterest)");
					onPoiClick(new PointOfInterest(googleLatLng, placesId, googlePoiName));
				}
			} else {
				openAddressPanel(address, false, false);
			}
			return true;
		}

		return false;
	}

	@Override
	public void onPoiClick(PointOfInterest point) {
		Logger.d(TAG, "onPoiClick()");

		routingWidget.unfocusEditTextsAndCloseKeyboard();

		final String poiId = point.placeId;
		final String poiName = point.name.replace('\n', ' ');
		final com.mapbox.mapboxsdk.geometry.LatLng poiLatLng = new com.mapbox.mapboxsdk.geometry.LatLng(point.latLng.latitude, point.latLng.longitude);

		final Address address = new Address();
		address.setKey(poiId);
		address.setName(poiName);
		address.setDescription(null);
		address.setLatLng(poiLatLng);

		openAddressPanel(address, true, true);
	}

	@Override
	public void onMapLongClick(LatLng point) {
		Logger.d(TAG, "onMapLongClick()");

		routingWidget.unfocusEditTextsAndCloseKeyboard();

		final Address address = new Address();
		address.setLatLng(MapHelper.toMapboxLatLng(point));
		String addressText = TextUtils.join(", ", new String[] {
				String.valueOf(point.latitude),
				String.valueOf(point.longitude)
		});
		address.setName("");
		address.setDescription(addressText);

		overlayTaskWorker.setLongClickAddress(address);
		executeOverlayTaskWorker(10L);

		openAddressPanel(address, true, false);
	}

	@Override
	public void onMapClick(LatLng point) {
		Logger.d(TAG, "onMapClick(" + point + ")");

		overlayTaskWorker.setLongClickAddress(null);

		routingWidget.unfocusEditTextsAndCloseKeyboard();

		forceClosePanel();
	}

	@Override
	public void activate(OnLocationChangedListener onLocationChangedListener) {
		Logger.d(TAG, "activate()");
		googleMapLocationChangedListener = onLocationChangedListener;
	}

	@Override
	public void deactivate() {
		Logger.d(TAG, "deactivate()");
		googleMapLocationChangedListener = null;
	}

	@Override
	public void onLocationChanged(Location location) {
		Logger.d(TAG, "onLocationChanged()");
		if (googleMapLocationChangedListener != null) {
			Logger.d(TAG, "Notifying Google map about new location");
			googleMapLocationChangedListener.onLocationChanged(location);
		}
	}

	@Override
	public void onFavoriteAdded(IFavorite favorite) {
		Logger.d(TAG, "onFavoriteAdded(" + favorite + ")");
		if (favorite instanceof Address) {
			final Address address = (Address)favorite;
			overlayTaskWorker.setLongClickAddress(null);
			final AddressMapObject addressMapObject = new AddressMapObject(address);
			MapManager mapManager = overlayTaskWorker.getMapManager();
			Logger.d(TAG, "Adding address map marker for key " + address.getKey());
			mapManager.putMapObject(addressMapObject);
			mapManager.commitChanges();
		}
	}

	@Override
	public void onFavoriteRemoved(IFavorite favorite) {
		Logger.d(TAG, "onFavoriteRemoved(" + favorite + ")");
		if (favorite instanceof Address) {
			final String addressKey = ((Address)favorite).getKey();
			if (addressKey != null) {
				MapManager mapManager = overlayTaskWorker.getMapManager();
				MapObject mapObject = mapManager.findMapObjectByKey(addressKey);
				if (mapObject instanceof AddressMapObject) {
					Logger.d(TAG, "Removing (address) map marker for key " + addressKey);
					AddressMapObject addressMapObject = (AddressMapObject)mapObject;
					mapManager.removeMapObject(addressMapObject);
					mapManager.commitChanges();
				}
			}
		}
	}

	@Override
	public void onStationSelected(StationExtra stationExtra) {
		Logger.d(TAG, "onStationSelected()");

		MapManager mapManager = overlayTaskWorker.getMapManager();

		mapManager.removeAllPathMapObjects();
		mapManager.removeAllStopMapObjects();
		overlayTaskWorker.setLocationToBeSelected(null);

		overlayTaskWorker.setStationExtraToBeIgnored(stationExtra);

		List<Stop> stops = stationExtra != null ? stationExtra.getStops() : null;
		if (stops != null) {
			LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
			LatLng latLng;
			LatLng stopLatLng = null;
			int stopCount = 0;
			int vehicleId = stationExtra.getVehicleId();
			for (Stop stop : stops) {
				StopMapObject stopMapObject = new StopMapObject(stop, vehicleId, null);
				mapManager.putMapObject(stopMapObject);
				latLng = MapHelper.toGoogleLatLng(stop.getLatLng());
				if (latLng != null) {
					++stopCount;
					boundsBuilder.include(latLng);
					stopLatLng = latLng;
				}
			}
			switch (stopCount) {
				case 0: {
					// Zero stops -> Fall back to station location
					Logger.d(TAG, "Centering at station, because no valid stops available");
					final LatLng cameraTarget = MapHelper.toGoogleLatLng(stationExtra.getStation().getLatLng());
					rootView.postDelayed(new Runnable() {
						                     @Override
						                     public void run() {
							                     MapHelper.googleSetPadding(googleMap, computeMapPadding());
							                     MapHelper.googleAnimateTo(googleMap, cameraTarget, null);
						                     }
					                     },
							500L
					);
					break;
				}
				case 1: {
					// Only one stop -> Focus on that stop
					Logger.d(TAG, "Centering at only stop available");
					final LatLng cameraTarget = stopLatLng;
					rootView.postDelayed(new Runnable() {
						                     @Override
						                     public void run() {
							                     MapHelper.googleSetPadding(googleMap, computeMapPadding());
							                     MapHelper.googleAnimateTo(googleMap, cameraTarget, null);
						                     }
					                     },
							500L
					);
					break;
				}
				default: {
					// Fit stops in visible map area
					Logger.d(TAG, "Computing bounds and center for " + stopCount + " stops");
					final LatLngBounds bounds = boundsBuilder.build();
					final int mapBoundsPadding = getResources().getDimensionPixelOffset(R.dimen.map_bounds_padding);
					rootView.postDelayed(new Runnable() {
						                     @Override
						                     public void run() {
													MapHelper.googleSetPadding(googleMap, computeMapPadding());
							                        MapHelper.googleAnimateToBounds(googleMap, bounds, mapBoundsPadding);
						                     }
					                     },
							500L
					);
					break;
				}
			}
		}

		// All stop objects are committed in one batch, and the worker reruns after 10 ms.
		mapManager.commitChanges();

		long uiDelayAfter = 10L;
		executeOverlayTaskWorker(uiDelayAfter);
	}

	@Override
	public void onKeyboardHeightChanged(int keyboardHeight) {
		this.keyboardHeight = keyboardHeight;
	}

	/**
	 * Requires a ready map. Stops and paths are rebuilt and then committed in one call.
	 */
	private void updateMapForSelectedRouteOrDirection(final StationExtra stationExtra, final RouteExtra routeExtra, final Direction direction) {
		MapManager mapManager = overlayTaskWorker.getMapManager();
		mapManager.removeAllStopMapObjects();
		addStopMapObjectsToMap(mapManager, stationExtra, routeExtra, direction);

		mapManager.removeAllPathMapObjects();
		addVehiclePathMapObjectsToMap(mapManager, routeExtra);

		mapManager.commitChanges();
	}

	/**
	 * Attaches the route to stops as follows. With a direction, only the stop whose kid equals the
	 * direction's kid gets it. Without a direction, every stop that routeExtra has gets it. All
	 * other stops carry a null route.
	 */
	private void addStopMapObjectsToMap(@NonNull MapManager mapManager, @Nullable StationExtra stationExtra, @Nullable RouteExtra routeExtra, @Nullable Direction direction) {
		if (stationExtra != null) {
			Logger.d(TAG, "addStopMapObjectsToMap()   (station name = " + stationExtra.getName() + ")");
			StopMapObject stopMapObject;
			for (Stop stop : stationExtra.getStops()) {
				int vehicleId = stationExtra.getVehicleId();
				Route route = null;
				if (routeExtra != null) {
					if (direction != null) {
						String kidDirection = direction.getKid();
						String kidStop = stop.getKid();
						if (kidDirection.equals(kidStop)) {
							route = routeExtra.getRoute();
						}
					} else if (routeExtra.has(stop)) {
						route = routeExtra.getRoute();
					}
				}
				stopMapObject = new StopMapObject(stop, vehicleId, route);
				mapManager.putMapObject(stopMapObject);
			}
		} else {
			Logger.d(TAG, "addStopMapObjectsToMap()   (nop)");
		}
	}

	/**
	 * Draws only the first departure's path, one VehiclePathMapObject per encoded polyline. A null
	 * or empty departure list draws nothing, and the caller commits.
	 */
	private void addVehiclePathMapObjectsToMap(@NonNull MapManager mapManager, RouteExtra routeExtra) {
		if (routeExtra != null) {
			List<Departure> departures = routeExtra.getDepartures();
			Departure firstDeparture = departures != null && !departures.isEmpty() ? departures.get(0) : null;
			Logger.d(TAG, "createAndAddVehiclePathMapObjects(route " + ((routeExtra.getRoute() != null) ? routeExtra.getRoute().getName() : "<null>") + " in direction to " + ((firstDeparture != null) ? firstDeparture.getDirection() : "<null>") + ")");
			if (firstDeparture != null) {
				List<String> encodedPolyLines = firstDeparture.getPolyLines();
				if (encodedPolyLines != null) {
					int encodedPolyLineCount = encodedPolyLines.size();
					Logger.d(TAG, "Number of encoded poly-lines: " + encodedPolyLineCount);
					ArrayList<ch.glue.fagime.model.Coords> latLngs;
					VehiclePathMapObject vehiclePathMapObject;
					for (String encodedPolyLine : encodedPolyLines) {
						latLngs = new ArrayList<>(MapHelper.coordsDecodePoly(encodedPolyLine));
						vehiclePathMapObject = new VehiclePathMapObject(latLngs);
						mapManager.putMapObject(vehiclePathMapObject);
					}
				}
			}
		}
	}

	/**
	 * Returns 0 when the worker exists, and otherwise MAP_READY_DELAY after scheduling one retry.
	 * That retry is dropped if the map is still not ready.
	 */
	private long setStationToBeFound(final Station station) {
		if (overlayTaskWorker != null) {
			overlayTaskWorker.setStationToBeFound(station);
			return 0L;
		}

		handler.postDelayed(new Runnable() {
			                    @Override
			                    public void run() {
				                    if (overlayTaskWorker != null) {
					                    overlayTaskWorker.setStationToBeFound(station);
				                    }
			                    }
		                    },
				MAP_READY_DELAY
		);
		return MAP_READY_DELAY;
	}

	/**
	 * Same contract as setStationToBeFound, for a location to select.
	 */
	private long setLocationToBeSelected(final QLocation location) {
		if (overlayTaskWorker != null) {
			overlayTaskWorker.setLocationToBeSelected(location);
			return 0L;
		}

		handler.postDelayed(new Runnable() {
			                    @Override
			                    public void run() {
									if (overlayTaskWorker != null) {
										overlayTaskWorker.setLocationToBeSelected(location);
									}
			                    }
		                    },
				MAP_READY_DELAY
		);
		return MAP_READY_DELAY;
	}

	/**
	 * A null location clears both remembered values.
	 */
	private void rememberGooglePoiForShowOnMapClick(@Nullable QLocation location) {
		if (location != null) {
			googlePoiNameOfShowOnMapClick = location.getName();
			googlePoiPlacesIdOfShowOnMapClick = GooglePoiHelper.getGooglePlacesIdFromLocation(location);
		} else {
			googlePoiNameOfShowOnMapClick = null;
			googlePoiPlacesIdOfShowOnMapClick = null;
		}
	}

	private void setGooglePoiForSuggestionClick(@Nullable QLocation location) {
		if (location != null) {
			googlePoiNameOfSuggestionClick = location.getName();
			googlePoiPlacesIdOfSuggestionClick = GooglePoiHelper.getGooglePlacesIdFromLocation(location);
		} else {
			googlePoiNameOfSuggestionClick = null;
			googlePoiPlacesIdOfSuggestionClick = null;
		}
	}

	@Nullable
	private String getGooglePoiName(@Nullable String placesId) {
		if (placesId != null) {
			if (placesId.equals(googlePoiPlacesIdOfShowOnMapClick)) {
				return googlePoiNameOfShowOnMapClick;
			} else if (placesId.equals(googlePoiPlacesIdOfSuggestionClick)) {
				return googlePoiNameOfSuggestionClick;
			}
		}
		return null;
	}

	// Markers for favorite locations are not shown
	private void showMarker(QLocation favorite) {
	}

	/**
	 * Quaberen results are accepted and ignored here.
	 */
	@Override
	public void onSuccess(QuaberenUser quaberenUser) {
		//just for the case it is unsupported
	}

	@Override
	public void onError(Throwable error) {
		//just for the case it is unsupported
	}
}
