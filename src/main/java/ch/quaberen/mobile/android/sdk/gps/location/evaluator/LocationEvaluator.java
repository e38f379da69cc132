package ch.quaberen.mobile.android.sdk.gps.location.evaluator;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import ch.quaberen.mobile.android.sdk.eventbus.GooglePlayServiceConnectionFailed;
import ch.quaberen.mobile.android.sdk.gps.exceptions.MockLocationException;
import ch.quaberen.mobile.android.sdk.gps.location.listener.MyLocationListener;
import ch.quaberen.mobile.android.sdk.gps.location.provider.LocationProvider;
import ch.quaberen.mobile.android.sdk.gps.profiles.LocationProfile;
import ch.quaberen.mobile.android.sdk.logging.Logger;
import ch.quaberen.mobile.android.sdk.storage.database.model.TrackingPoint;

import com.google.android.gms.common.ConnectionResult;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * Keeps the best valid tracking point from the provider and answers one pending check-in or
 * check-out request at a time through a single emitter.
 */
public class LocationEvaluator implements MyLocationListener
{
	private static final String LOG_TAG = "LocationEvaluator";

	private LocationProvider locationProvider;
	private LocationProfile locationProfile;

	/**
	 * Set to null after a value or error is sent, so a later update or tick cannot emit on a
	 * completed request.
	 */
	private ObservableEmitter<TrackingPoint> trackingPointEmitter;

	private Disposable checkinPointSubscription;
	private Disposable checkoutPointSubscription;

	/**
	 * Stays null until the first valid point arrives and is replaced only when
	 * isBetterTrackingPoint returns true.
	 */
	private TrackingPoint currentBestLocation;

	public LocationEvaluator(LocationProvider locationProvider, LocationProfile locationProfile)
	{
		this.locationProvider = locationProvider;
		this.locationProfile = locationProfile;
	}

	public synchronized void registerEvaluator()
	{
		locationProvider.registerListener(this);
	}

	public synchronized TrackingPoint getLatestTp()
	{
		return currentBestLocation;
	}

	public LocationProfile getLocationProfile()
	{
		return locationProfile;
	}

	@Override
	public synchronized void onLocationUpdate(TrackingPoint newTrackingPoint)
	{
		try
		{
			boolean isValid = isTrackingPointValid(newTrackingPoint);
			logNewTrackingPointReceived(newTrackingPoint, isValid);

			// ignore the whole element and skip it, if invalid
			if(!isValid) return;

			// Only valid points get here, so outdated, inaccurate or null points never become the
			// best location.
			updateCurrentBestLocation(newTrackingPoint);
		}
		catch (MockLocationException mle)
		{
			// A mock location fails the pending request. If nothing is pending, the point is
			// simply dropped.
			if(trackingPointEmitter != null)
			{
				trackingPointEmitter.onError(mle);
				trackingPointEmitter.onComplete();
				trackingPointEmitter = null;
			}
		}
	}

	/**
	 * Each request receives exactly one value followed by completion. When no emitter is set,
	 * nothing happens.
	 */
	private void returnTrackingPoint(TrackingPoint trackingPoint)
	{
		if(trackingPointEmitter != null)
		{
			trackingPointEmitter.onNext(trackingPoint);
			trackingPointEmitter.onComplete();

			trackingPointEmitter = null;
		}
	}

	public synchronized void retriveTrackingPointForCheckin(final ObservableEmitter<TrackingPoint> emitter, final Date time)
	{
		Logger.i("Retrieve tracking point for checkin");

		if(currentBestLocation != null)
		{
			Logger.i("Timestamp of latest location is: %s", currentBestLocation.getTimestamp());
		}

		// Replaces any earlier pending emitter.
		disposeSubscriptions();
		trackingPointEmitter = emitter;

		if(isCurrentBestLocationValidForCheckin(time))
		{
			Logger.i("Latest location already valid for checkin");
			returnTrackingPoint(currentBestLocation);
			logValidCheckinPointFound(time);
			return;
		}

		// check every 500ms if another, valid tracking point has been received
		Observable<Long> checkEvery500ms = Observable.interval(500, TimeUnit.MILLISECONDS);

		checkinPointSubscription = checkEvery500ms.subscribe(tick ->
						{ synchronized (LocationEvaluator.this) {
							// the interval ticks every 500ms, so two ticks per unit of maxSearchTime
							int maxTicks = locationProfile.getMaxSearchTime() * 2;

							if(isCurrentBestLocationValidForCheckin(time))
							{
								Logger.i("Valid location for checkin received. Timestamp: %s",currentBestLocation.getTimestamp());

								returnTrackingPoint(currentBestLocation);
								logValidCheckinPointFound(time);

								// Disposes both subscriptions, so whichever search is running
								// stops.
								disposeSubscriptions();
							}

							// Tick values count from 0, and the first arrives 500 ms after
							// subscribing. With maxSearchTime 5, maxTicks is 10 and the search
							// ends on the eleventh tick.
							if(tick >= maxTicks) // stop after x ticks (maxTicks)
							{
								Logger.e("No valid location for checkin received within 5 seconds");
								disposeSubscriptions();
							}
						}});
	}

	private boolean isCurrentBestLocationValidForCheckin(Date checkinTime)
	{
		if(currentBestLocation == null)
			return false;

		// A fix qualifies only if strictly newer than checkinTime minus maxAge. For example,
		// check-in at 100000 ms with maxAge 30000 requires a fix timestamp after 70000.
		Date maxValidDate = new Date(checkinTime.getTime() - locationProfile.getMaxAge());
		Date gpsFixTimeStamp = currentBestLocation.getTimestamp();

		return gpsFixTimeStamp.after(maxValidDate);
	}

	public synchronized void retriveTrackingPointForCheckout(final ObservableEmitter<TrackingPoint> emitter)
	{
		Logger.i("Retrieve tracking point for checkout");

		if(currentBestLocation != null)
		{
			Logger.i("Timestamp of latest location is: %s",currentBestLocation.getTimestamp());
		}

		disposeSubscriptions();
		trackingPointEmitter = emitter;

		if(isCurrentBestLocationValidForCheckout())
		{
			Logger.i("Latest location already valid for checkout");
			returnTrackingPoint(currentBestLocation);
			logValidCheckoutPointFound();
			return;
		}

		// check every 500ms if another, valid tracking point has been received
		Observable<Long> checkEvery500ms = Observable.interval(500, TimeUnit.MILLISECONDS);

		checkoutPointSubscription = checkEvery500ms.subscribe(tick ->
				{ synchronized (LocationEvaluator.this) {
					// the interval ticks every 500ms, so two ticks per unit of maxSearchTime
					int maxTicks = locationProfile.getMaxSearchTime() * 2;

					if(isCurrentBestLocationValidForCheckout())
					{
						Logger.i("Valid location for checkout received. Timestamp: %s",currentBestLocation.getTimestamp());

						returnTrackingPoint(currentBestLocation);
						logValidCheckoutPointFound();

						disposeSubscriptions();
					}

					if(tick >= maxTicks) // stop after x ticks (maxTicks)
					{
						Logger.e("No valid location for checkout received within 5 seconds");
						disposeSubscriptions();
					}
				}});
	}

	private boolean isCurrentBestLocationValidForCheckout()
	{
		if(currentBestLocation == null)
			return false;

		// Measured against the current time on each call, so a fix that was fresh when the request
		// started can expire while polling.
		Date checkoutTime = new Date();
		Date maxValidDate = new Date(checkoutTime.getTime() - locationProfile.getMaxAge());
		Date gpsFixTimeStamp = currentBestLocation.getTimestamp();

		return gpsFixTimeStamp.after(maxValidDate);
	}

	@Override
	public synchronized void onConnectionFailed(@NonNull ConnectionResult connectionResult)
	{
		EventBus.getDefault().post(new GooglePlayServiceConnectionFailed(connectionResult));
		// Stops polling and listening and drops any pending emitter without sending it a value.
		cleanup();
	}

	private void cleanup()
	{
		disposeSubscriptions();
		unregisterEvaluator();
		trackingPointEmitter = null;
	}

	private void disposeSubscriptions()
	{
		if(checkinPointSubscription != null && !checkinPointSubscription.isDisposed())
			checkinPointSubscription.dispose();

		if(checkoutPointSubscription != null && !checkoutPointSubscription.isDisposed())
			checkoutPointSubscription.dispose();
	}

	public synchronized void unregisterEvaluator()
	{
		locationProvider.unregisterListener();
	}

	/********************************************************************************************************
	 * Methods for evaluation of the tracking point.
	 ********************************************************************************************************/

	private synchronized void updateCurrentBestLocation(TrackingPoint newTrackingPoint)
	{
		if(isBetterTrackingPoint(locationProfile, currentBestLocation, newTrackingPoint))
		{
			currentBestLocation = newTrackingPoint;
		}
	}

	@VisibleForTesting
	public boolean isTrackingPointValid(TrackingPoint trackingPoint) throws MockLocationException
	{
		// The mock check comes before the age and accuracy checks, so a mock point throws even if
		// it would also be outdated.
		long currentTimeMillis = System.currentTimeMillis();
		boolean valid = true;

		// tracking point is not available
		if(trackingPoint == null)
			return false;

		// using a mocklocation is not allowed
		if(isMockLocation(trackingPoint))
			throw new MockLocationException("MockLocation detected - Context: local check for mocklocation");

		// getTime() must be epoch milliseconds to be comparable with System.currentTimeMillis().
		long age = currentTimeMillis - trackingPoint.getTime();

		// With maxAge 10000, a point 12000 ms old is outdated; one exactly 10000 ms old is still
		// valid. A larger accuracy value is worse, and a value equal to maxAccuracy passes.
		boolean isOutdated = locationProfile.getMaxAge() - age < 0;
		boolean isTooInaccurate = locationProfile.getMaxAccuracy() - trackingPoint.getAccuracy() < 0;

		if(isOutdated || isTooInaccurate)
			valid = false;

		return valid;
	}

	private boolean isMockLocation(TrackingPoint trackingPoint)
	{
		return trackingPoint.isFromMockProvider();
	}

	/**
	 * Determines whether one TrackingPoint is better than the current one.
	 *
	 * @param locationProfile the configuration
	 * @param currentBestLocation the best current location
	 * @param newTrackingPoint the tracking point to evaluate
	 * @return true, if TP is better, false if not
	 */
	@VisibleForTesting
	public boolean isBetterTrackingPoint(LocationProfile locationProfile, TrackingPoint currentBestLocation, TrackingPoint newTrackingPoint)
	{
		if (currentBestLocation == null)
		{
			// A new location is always better than no location
			return true;
		}

		if (newTrackingPoint == null)
		{
			// We have no new location
			return false;
		}

		// Check whether the new tracking Point is newer or not
		long timeDelta = newTrackingPoint.getTime() - currentBestLocation.getTime();
		// Points within plus or minus maxAge of each other are decided by accuracy. With maxAge
		// 10000, a point 15000 ms newer wins outright, 15000 ms older loses outright, and 3000 ms
		// older goes on to the accuracy comparison.
		boolean isSignificantlyNewer = timeDelta > locationProfile.getMaxAge();
		boolean isSignificantlyOlder = timeDelta < -locationProfile.getMaxAge();
		boolean isNewer = timeDelta > 0;

		if (isSignificantlyNewer)
		{
			// A new location with a significant delta in timing is always better than an old location
			return true;
		}
		else if (isSignificantlyOlder)
		{
			// If the location is significantly older, then it will not be better
			return false;
		}

		// Check whether the accuracy of the new location is better/worse
		int accuracyDelta = (int) (newTrackingPoint.getAccuracy() - currentBestLocation.getAccuracy());
		// The int cast truncates toward zero, so differences under 1 count as equal. For example,
		// 10.4 against 10.0 gives 0, which is neither more nor less accurate.
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		// A newer point from the same provider still wins when it is up to 200 worse; a delta of
		// 201 loses.
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check whether the providers are the same
		boolean isFromSameProvider = isSameProvider(newTrackingPoint.getProvider(), currentBestLocation.getProvider());

		// An older point inside the time window wins only when it is more accurate.
		boolean isBetterTrackingPoint = false;

		if (isMoreAccurate) // A more accurate TP, take it
		{
			isBetterTrackingPoint = true;
		}
		else if (isNewer && !isLessAccurate) // Similar accuracy, but possibly better because it's newer
		{
			isBetterTrackingPoint = true;
		}
		else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) // A not much less accurate TP of the same provider is better
		{
			isBetterTrackingPoint = true;
		}

		return isBetterTrackingPoint;
	}

	/**
	 * Tries to figure out with the provider name, whether two Tps
	 * could have received from the same Provider.
	 *
	 * @param provider1 first provider
	 * @param provider2 another provider
	 * @return true, if same provider
	 */
	private boolean isSameProvider(String provider1, String provider2)
	{
		if (provider1 == null)
		{
			// Two null providers count as the same provider.
			return provider2 == null;
		}

		return provider1.equals(provider2);
	}

	/*********************************************
	 * Logging                                    *
	 *********************************************/
	private void logValidCheckinPointFound(Date checkinTime)
	{
		if(currentBestLocation == null)
			return;

		Logger.d( "------------------------------------------------------");
		Logger.d( "TRACKING POINT FOR CHECK-IN:");
		Logger.d( "Accuracy: "                  + currentBestLocation.getAccuracy());
		Logger.d( "GPS Timestamp: "               + currentBestLocation.getGpsFixTimestamp());
		Logger.d( "Check-in time: "                             + checkinTime);
		Logger.d( "------------------------------------------------------");
	}

	private void logValidCheckoutPointFound()
	{
		if(currentBestLocation == null)
			return;

		Logger.d( "------------------------------------------------------");
		Logger.d( "TRACKING POINT FOR CHECK-OUT:");
		Logger.d( "Accuracy: "                  + currentBestLocation.getAccuracy());
		Logger.d( "GPS Timestamp: "               + currentBestLocation.getGpsFixTimestamp());
		Logger.d( "Now:           "             + new Date());
		Logger.d( "------------------------------------------------------");
	}

	private void logNewTrackingPointReceived(TrackingPoint tp, boolean isValid)
	{
		if(tp == null)
			return;

		Logger.d( "------------------------------------------------------");
		Logger.d( "NEW TRACKING POINT RECEIVED:");
		Logger.d( "GPS Timestamp: %s", tp.getGpsFixTimestamp());
		Logger.d( "Accuracy: %s", tp.getAccuracy());

		String isValidString = isValid ? "YES" : "NO";

		Logger.d( "------------------------------------------------------");
		Logger.d( "Tracking Point valid: %s",        isValidString);
		Logger.d( "=======================================================");
	}
}
