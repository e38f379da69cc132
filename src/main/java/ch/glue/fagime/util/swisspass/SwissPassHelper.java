/*
 * Wraps the SwissPass login and mobile clients for the app and mirrors their results into a
 * private SharedPreferences file. Each request method registers a listener, moves the result onto
 * the main thread, logs it, updates the cached user or clears it, and then notifies a weakly held
 * callback. User info results become a cached TravelerEx, and a separately stored override value
 * replaces its reduced flag whenever the cache is read. The same preferences file also holds the
 * fellow travelers list, which the fellow methods rewrite in full. A static token validity state
 * records the outcome of the last user info request.
 */
package ch.glue.fagime.util.swisspass;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.R;
import ch.glue.fagime.model.swisspass.CheckedTravelersResult;
import ch.glue.fagime.model.swisspass.Traveler;
import ch.glue.fagime.model.swisspass.TravelerEx;
import ch.glue.fagime.util.Helper;
import ch.glue.fagime.util.Logger;
import ch.sbb.spc.AccountStatusResponse;
import ch.sbb.spc.Environment;
import ch.sbb.spc.Page;
import ch.sbb.spc.RequestListener;
import ch.sbb.spc.Response;
import ch.sbb.spc.Scope;
import ch.sbb.spc.Settings;
import ch.sbb.spc.SwissPassLoginClient;
import ch.sbb.spc.SwissPassMobileClient;
import ch.sbb.spc.TokenResponse;
import ch.sbb.spc.UserInfo;
import ch.sbb.spc.UserInfoResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * SwissPass helper
 */
public class SwissPassHelper
{
	/** Workaround toggle for the "reduced" override value */
	public static final boolean WORKAROUND_ENABLED = true;

	/** Log tag */
	private static final String TAG = "SwissPassHelper";

	/** SwissPass mobile token validity */
	public enum TokenValidity
	{
		/**
		 * Starting state, kept until a user info request succeeds or fails with the invalid-token
		 * code.
		 */
		UNKNOWN,
		INVALID,
		VALID
	}

	//region Constants & Fields
	private static final String SHARED_PREFS_FILE_NAME = "fg_spm";	// SwissPass mobile
	/**
	 * Key for the cached user, stored as a TravelerEx JSON object string.
	 */
	private static final String USER_KEY = "user";
	/**
	 * Key for the reduced override, stored as an int: absent means no override, 1 means true and
	 * any other stored value means false.
	 */
	private static final String OVERRIDE_VALUE_KEY = "override_value";
	/**
	 * Key for the fellow travelers, stored as a Traveler JSON array string.
	 */
	private static final String FELLOWS_KEY = "fellows";

	/**
	 * Matches an empty string or one of only whitespace; getErrorMessage treats such a user
	 * message as missing.
	 */
	private static final Pattern EMPTY_OR_WHITE_SPACE_ONLY_PATTERN = Pattern.compile("^\\s*$");
	/**
	 * Only setTokenValidity changes this, and only processUserInfoResponse calls that, so other
	 * requests leave it as it was.
	 */
	private static TokenValidity tokenValidity = TokenValidity.UNKNOWN;
	//endregion

	//region Initialize
	public static void initialize(@NonNull Context context, @NonNull String clientId, @NonNull String provider, @NonNull String redirectUri, @NonNull Environment environment)
	{
		// Builds the login client from these settings and hands it to the mobile client; the other
		// methods reach both clients through getInstance().
		SwissPassLoginClient loginClient = SwissPassLoginClient.initialize(context, new Settings(clientId, provider, redirectUri, environment));
		SwissPassMobileClient.initialize(context, loginClient);
	}
	//endregion

	//region Login & logout
	public static void requestLoginAndUserInfo(@NonNull Context context, @Nullable final SwissPassCallback callback)
	{
		Logger.d(TAG, "requestLoginAndUserInfo()");

		// The listeners capture this context and write the cache with it after the results arrive,
		// when the caller's own context may be gone.
		Context applicationContext = context.getApplicationContext();
		// A weak reference does not keep the callback alive; if it has been collected, the cache
		// is still updated but nobody is notified.
		final WeakReference<SwissPassCallback> callbackReference = new WeakReference<>(callback);

		// Request login
		SwissPassLoginClient.getInstance().requestLogin(new Scope(), new RequestListener<TokenResponse>()
		{
			@Override
			public void onResult(final TokenResponse tokenResponse)
			{
				// Results may arrive on any thread; this runs the rest on the main thread, so
				// callers can touch UI from the callback.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// User info is requested only after a successful login, so the callback
						// gets either the user info response or the failed token response, never
						// both.
						logResponse("Login response", tokenResponse);

						// Success?
						if (isSuccessfulResponse(tokenResponse))
						{
							// Request user info
							SwissPassLoginClient.getInstance().requestUserInfo(new RequestListener<UserInfoResponse>()
							{
								@Override
								public void onResult(final UserInfoResponse response)
								{
									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											logResponse("User info response", response);
											// The cache is updated before the callback runs, so
											// getSwissPassUser already returns the new user inside
											// the callback.
											processUserInfoResponse(applicationContext, response);
											SwissPassCallback callback = callbackReference.get();
											Logger.d(TAG, "requestLogin(): callback " + (callback != null ? "!= null" : "== null"));
											if (callback != null)
												callback.onSwissPassResponse(response);
										}
									});
								}
							});
						}
						else
						{
							// A failed or cancelled login drops any cached user and its override
							// value.
							removeCachedUserInfo(applicationContext);
							SwissPassCallback callback = callbackReference.get();
							Logger.d(TAG, "requestLogin(): callback " + (callback != null ? "!= null" : "== null"));
							if (callback != null)
								callback.onSwissPassResponse(tokenResponse);
						}
					}
				});
			}
		});
	}

	public static void requestDeactivationAndLogout(@NonNull Context context, @Nullable final SwissPassCallback callback)
	{
		Context applicationContext = context.getApplicationContext();
		final WeakReference<SwissPassCallback> callbackReference = new WeakReference<>(callback);

		// The deactivation result is only logged; its listener is not moved to the main thread.
		SwissPassMobileClient.getInstance().requestSwissPassMobileDeactivation(new RequestListener<Response>()
		{
			@Override
			public void onResult(Response response)
			{
				logResponse("Deactivation response", response);

				// Logout is requested whatever the deactivation result, and the callback receives
				// only the logout response.
				SwissPassLoginClient.getInstance().requestLogout(new RequestListener<Response>()
				{
					@Override
					public void onResult(final Response response)
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								logResponse("Logout response", response);
								// The cache is cleared after any logout result, successful or not.
								removeCachedUserInfo(applicationContext);
								SwissPassCallback callback = callbackReference.get();
								Logger.d(TAG, "requestLogout(): callback " + (callback != null ? "!= null" : "== null"));
								if (callback != null)
									callback.onSwissPassResponse(response);
							}
						});
					}
				});
			}
		});
	}
	//endregion

	//region Activation
	public static void requestActivation(@Nullable final SwissPassCallback callback)
	{
		Logger.d(TAG, "requestActivation()");

		final WeakReference<SwissPassCallback> callbackReference = new WeakReference<>(callback);

		// Activation leaves the cached user and the token validity unchanged.
		SwissPassMobileClient.getInstance().requestSwissPassMobileActivation(new RequestListener<Response>()
		{
			@Override
			public void onResult(final Response response)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						logResponse("Activation response", response);

						SwissPassCallback callback = callbackReference.get();
						Logger.d(TAG, "requestActivation(): callback " + (callback != null ? "!= null" : "== null"));
						if (callback != null)
							callback.onSwissPassResponse(response);
					}
				});
			}
		});
	}
	//endregion

	//region User info
	public static void requestUserInfo(@NonNull Context context, @Nullable final SwissPassUserInfoCallback callback)
	{
		Logger.d(TAG, "requestUserInfo()");

		Context applicationContext = context.getApplicationContext();
		final WeakReference<SwissPassUserInfoCallback> callbackReference = new WeakReference<>(callback);

		// Request user info
		SwissPassLoginClient.getInstance().requestUserInfo(new RequestListener<UserInfoResponse>()
		{
			@Override
			public void onResult(final UserInfoResponse response)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						logResponse("User info response", response);
						// Same processing as in the login flow: updates the token validity and the
						// cache before the callback runs.
						processUserInfoResponse(applicationContext, response);
						SwissPassUserInfoCallback callback = callbackReference.get();
						if (callback != null)
							callback.onSwissPassUserInfoResponse(response);
					}
				});
			}
		});
	}
	//endregion

	//region Open SwissPass pages
	public static void openSwissPassAccountManagementPage(@Nullable final SwissPassCallback callback)
	{
		final WeakReference<SwissPassCallback> callbackReference = new WeakReference<>(callback);

		// Opens the account management page; the three page methods differ only in the page
		// constant and the log label.
		SwissPassLoginClient.getInstance().openSwissPass(Page.ACCOUNT_MANAGEMENT, new RequestListener<Response>()
		{
			@Override
			public void onResult(final Response result)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						logResponse("Opening SwissPass account management page result", result);
						SwissPassCallback callback = callbackReference.get();
						if (callback != null)
							callback.onSwissPassResponse(result);
					}
				});
			}
		});
	}

	public static void openSwissPassInfoPage(@Nullable final SwissPassCallback callback)
	{
		final WeakReference<SwissPassCallback> callbackReference = new WeakReference<>(callback);

		SwissPassLoginClient.getInstance().openSwissPass(Page.INFO_SWISSPASS, new RequestListener<Response>()
		{
			@Override
			public void onResult(final Response result)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						logResponse("Opening SwissPass info page result", result);
						SwissPassCallback callback = callbackReference.get();
						if (callback != null)
							callback.onSwissPassResponse(result);
					}
				});
			}
		});
	}

	public static void openSwissPassSubscriptionsPage(@Nullable final SwissPassCallback callback)
	{
		final WeakReference<SwissPassCallback> callbackReference = new WeakReference<>(callback);

		SwissPassLoginClient.getInstance().openSwissPass(Page.INFO_ABOS, new RequestListener<Response>()
		{
			@Override
			public void onResult(final Response result)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						logResponse("Opening subscription page result", result);
						SwissPassCallback callback = callbackReference.get();
						if (callback != null)
							callback.onSwissPassResponse(result);
					}
				});
			}
		});
	}
	//endregion

	//region User info response --> internal data structure
	private static void processUserInfoResponse(@NonNull Context context, @Nullable UserInfoResponse response)
	{
		// Read before the cache is overwritten, so the checked flag chosen by the user survives a
		// refresh of the user info.
		Traveler previousUser = getSwissPassUser(context);

		if (isSuccessfulResponse(response))
		{
			// Any successful user info response marks the token valid, even if it carries no user
			// info.
			setTokenValidity(TokenValidity.VALID);

			UserInfo userInfo = response.getUserInfo();
			if (userInfo != null)
			{
				Logger.d(TAG, userInfo.toString());

				TravelerEx user = new TravelerEx();
				user.setFirstName(userInfo.getFirstName());
				user.setLastName(userInfo.getLastName());
				user.setDateOfBirth(userInfo.getBirthdate());
				user.setTkid(userInfo.getTKID());
				// Both the tkid and the uuid get the TKID value.
				user.setUuid(userInfo.getTKID());
				// Stored as false; getCachedUserInfo replaces it with the override value when one
				// is stored.
				user.setReduced(false);
				// No earlier user, for example right after login, gives an unchecked user.
				user.setChecked(previousUser != null && previousUser.isChecked());
				user.setCkm(userInfo.getCKMNumber());

				String email = userInfo.getContactEmail();
				// Falls back to the authentication email when the contact email fails
				// Helper.isEmailValid.
				user.setEmail(!Helper.isEmailValid(email) ? userInfo.getAuthenEmail() : email);
				user.setPhone(userInfo.getMobile());

				// A null or non-numeric zip code makes parseInt throw NumberFormatException,
				// leaving zip code 0; "8000" gives 8000.
				int zipCode = 0;
				try
				{
					zipCode = Integer.parseInt(userInfo.getZipcode());
				}
				catch (NumberFormatException e)
				{
				}
				user.setZipCode(zipCode);
				setCachedUserInfo(context, user);
			}
			else
			{
				// A successful response without user info clears the cache rather than keeping an
				// older user.
				removeCachedUserInfo(context);
			}
		}
		else
		{
			// Invalid token (10003 = SPC_ERROR_INVALID_TOKEN)?
			if (response != null && response.getErrorCode() == 10003)
				setTokenValidity(TokenValidity.INVALID);
			// Every failure, including a null response, clears the cached user and the override
			// value.
			removeCachedUserInfo(context);
		}
	}
	//endregion

	//region Shared preferences (SwissPass mobile)
	@Nullable
	private static synchronized TravelerEx getCachedUserInfo(@NonNull Context context)
	{
		// Absent key gives null, meaning no user is logged in.
		String value = getSharedPreferences(context).getString(USER_KEY, null);
		if (value != null)
		{
			try
			{
				// A stored string that fails to parse with IllegalArgumentException is logged and
				// treated as no user.
				TravelerEx traveler = TravelerEx.fromJsonObjectString(value);
				if (traveler != null)
				{
					// The override is applied on each read, so changing it takes effect without
					// rewriting the cached user.
					Boolean overrideValue = getOverrideValue(context);
					if (overrideValue != null)
					{
						Logger.d(TAG, "Workaround enabled, setting \"reduced\" property to " + overrideValue);
						traveler.setReduced(overrideValue);
					}
				}
				return traveler;
			}
			catch (IllegalArgumentException e)
			{
				Logger.e(TAG, "Cached user info invalid", e);
				return null;
			}
		}
		else
		{
			return null;
		}
	}

	private static synchronized void setCachedUserInfo(@NonNull Context context, @Nullable TravelerEx traveler)
	{
		// Passing null to putString removes the key, so a null traveler clears the cache.
		String value = traveler != null ? TravelerEx.toJsonObjectString(traveler, false) : null;
		getSharedPreferences(context).edit()
			.putString(USER_KEY, value)
			.apply();
	}

	private static synchronized void removeCachedUserInfo(@NonNull Context context)
	{
		getSharedPreferences(context).edit()
			.remove(USER_KEY)
			.apply();

		// The override belongs to the cached user, so it is dropped together with it.
		removeOverrideValue(context);
	}

	@NonNull
	private static synchronized SharedPreferences getSharedPreferences(@NonNull Context context)
	{
		// All cached data shares this one file, private to the app.
		return context.getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
	}
	//endregion

	//region Accessors
	public static synchronized boolean isSwissPassUserLoggedIn(@NonNull Context context)
	{
		// True exactly when a cached user can be read and parsed.
		return getSwissPassUser(context) != null;
	}

	/**
	 * Returns the cached SwissPass user, or null if there is none.
	 */
	public static synchronized Traveler getSwissPassUser(@NonNull Context context)
	{
		Logger.d(TAG, "getSwissPassUser()");
		return getCachedUserInfo(context);
	}
	//endregion

	//region Fellows
	@NonNull
	public static synchronized ArrayList<Traveler> getFellows(@NonNull Context context)
	{
		// A missing key or a string that fails to parse yields an empty list, so callers never get
		// null.
		ArrayList<Traveler> fellows = Traveler.fromJsonArrayString(getSharedPreferences(context).getString(FELLOWS_KEY, null));
		return fellows != null ? fellows : new ArrayList<Traveler>(0);
	}

	@Nullable
	public static synchronized Traveler getFirstFellow(@NonNull Context context)
	{
		List<Traveler> fellows = getFellows(context);
		// Returns the first stored fellow, or null when the list is empty.
		return !fellows.isEmpty() ? fellows.get(0) : null;
	}

	public static synchronized boolean setFellows(@NonNull Context context, @NonNull List<Traveler> fellows)
	{
		// The whole list is rewritten; apply() writes in the background, and the method returns
		// true in every case.
		String value = Traveler.toJsonArrayString(fellows, false);
		getSharedPreferences(context).edit()
			.putString(FELLOWS_KEY, value)
			.apply();
		return true;
	}

	public static synchronized boolean registerFellow(@NonNull Context context, @NonNull Traveler fellow)
	{
		// No duplicate check: registering an equal traveler twice stores it twice.
		List<Traveler> fellows = getFellows(context);
		fellows.add(fellow);
		return setFellows(context, fellows);
	}

	public static synchronized boolean updateFellow(@NonNull Context context, @NonNull Traveler fellow)
	{
		List<Traveler> fellows = getFellows(context);
		// Matching uses Traveler.equals, and only the first equal entry is replaced; false means
		// nothing was written.
		int index = fellows.indexOf(fellow);
		if (index >= 0)
		{
			fellows.set(index, fellow);
			return setFellows(context, fellows);
		}
		else
		{
			return false;
		}
	}

	public static synchronized boolean unregisterFellow(@NonNull Context context, @NonNull Traveler fellow)
	{
		List<Traveler> fellows = getFellows(context);
		// Removes only the first equal entry; false means nothing matched and nothing was written.
		if (fellows.remove(fellow))
		{
			return setFellows(context, fellows);
		}
		else
		{
			return false;
		}
	}
	//endregion

	//region Checked travelers
	public static CheckedTravelersResult getCheckedTravelers(@NonNull Context context, @Nullable Traveler owner, @Nullable List<Traveler> fellows, boolean requireOwner)
	{
		// Returns null, not a result, when an owner is required but absent.
		if (requireOwner && owner == null)
			return null;

		List<Traveler> checkedTravelers = new ArrayList<>(1);
		int count = 0;

		// The owner, if checked, comes first, then the checked fellows in list order.
		if (owner != null && owner.isChecked())
		{
			checkedTravelers.add(owner);
			count++;
		}

		if (fellows != null)
		{
			for (Traveler fellow : fellows)
			{
				if (fellow.isChecked())
				{
					count++;
					checkedTravelers.add(fellow);
				}
			}
		}

		String displayText;
		// Example: checked owner plus two checked fellows gives count 3 and the
		// spm_several_travelers text formatted with 3.
		switch (count)
		{
			case 0:
				displayText = context.getString(R.string.spm_no_travelers);
				break;

			case 1:
				// A single traveler is shown by full name, falling back to spm_one_traveler when
				// the name is empty.
				displayText = checkedTravelers.get(0).getFullName();
				if (TextUtils.isEmpty(displayText))
					displayText = context.getString(R.string.spm_one_traveler);
				break;

			default:
				displayText = context.getString(R.string.spm_several_travelers, count);
				break;
		}

		return new CheckedTravelersResult(checkedTravelers, displayText);
	}
	//endregion

	//region Activation states
	public static boolean isSwissPassMobileActivated()
	{
		// Asks the mobile client directly; nothing cached is consulted.
		return SwissPassMobileClient.getInstance().isSwissPassMobileAvailable();
	}
	//endregion

	//region Token validity
	public static synchronized TokenValidity getLastKnownTokenValidityState()
	{
		// Last state set by processUserInfoResponse, or UNKNOWN if none happened yet.
		return tokenValidity;
	}

	private static synchronized void setTokenValidity(TokenValidity tokenValidity)
	{
		SwissPassHelper.tokenValidity = tokenValidity;
	}
	//endregion

	//region Response helpers
	private static void logResponse(String name, Response response)
	{
		// Builds a one-line summary with code and both error messages plus type-specific fields; a
		// blank name becomes "Response".
		StringBuilder sb = new StringBuilder();

		if (response != null)
		{
			sb.append(TextUtils.isEmpty(name) ? "Response" : name)
				.append(": { ")
				.append("code: ").append(getResponseCodeString(response))
				.append(", developerErrorMessage: ");
			String developerErrorMessage = response.getDeveloperErrorMessage();
			sb.append(developerErrorMessage != null ? "\"" + developerErrorMessage + "\"" : "<null>")
				.append(", userErrorMessage: ");
			String userErrorMessage = response.getUserErrorMessage();
			sb.append(userErrorMessage != null ? "\"" + userErrorMessage + "\"" : "<null>");

			if (response instanceof TokenResponse)
			{
				// Token (never logged in clear text)
				TokenResponse tokenResponse = (TokenResponse) response;
				// Only whether an access token is present is logged, never its value.
				sb.append(", accessToken: ");
				String accessToken = tokenResponse.getAccessToken();
				sb.append(accessToken != null ? "<hidden>" : "<null>")
					.append(", scope: ");
				Scope scope = tokenResponse.getSidScope();
				sb.append(scope != null ? scope.toString() : "<null>");
			}
			else if (response instanceof UserInfoResponse)
			{
				// User info
				UserInfoResponse userInfoResponse = (UserInfoResponse) response;
				UserInfo userInfo = userInfoResponse.getUserInfo();
				if (userInfo != null)
				{
					sb.append(", firstName: ");
					String firstName = userInfo.getFirstName();
					sb.append(firstName != null ? firstName : "<null>")
						.append(", lastName: ");
					String lastName = userInfo.getLastName();
					sb.append(lastName != null ? lastName : "<null>")
						.append(", customerNumber: ");

					String customerNumber = userInfo.getCKMNumber();
					sb.append(customerNumber != null ? customerNumber : "<null>")
						.append(", userId: ");
					String userId = userInfo.getUserID();
					sb.append(userId != null ? userId : "<null>");
				}
				else
				{
					sb.append(", userInfo: <null>");
				}
			}
			else if (response instanceof AccountStatusResponse)
			{
				// Account status
				AccountStatusResponse accountStatusResponse = (AccountStatusResponse) response;
				sb.append(", swissPassStatus: ");
				// Appended through its toString(), or "<null>".
				Object status = accountStatusResponse.getSwissPassMobileAccountStatus();
				sb.append(status != null ? status : "<null>");
			}

			sb.append(" }");
		}
		else
		{
			sb.append(TextUtils.isEmpty(name) ? "Response" : name)
				.append(": null");
		}

		Logger.d(TAG, sb.toString());
	}

	public static boolean isSuccessfulResponse(@Nullable Response response)
	{
		// Success means a non-null response with error code 0.
		return response != null && response.getErrorCode() == 0;
	}

	@Nullable
	public static String getErrorMessage(@Nullable Response response)
	{
		// Returned unchanged only when the response itself is null.
		String msg = "Es ist ein unerwarteter Fehler aufgetreten.";

		if (response != null)
		{
			// A non-blank user error message from the response wins over the texts below.
			msg = response.getUserErrorMessage();
			int code = response.getErrorCode();

			// Reached when the message is null, empty or whitespace only.
			if (msg == null || EMPTY_OR_WHITE_SPACE_ONLY_PATTERN.matcher(msg).matches())
			{
				// Error codes as named in getResponseCodeString()
				switch (code)
				{
					// No error and no message gives null, so callers can test for an error by
					// null.
					case 0:
						msg = null;
						break;

					case 10001:
						msg = "Bei der \u00dcbertragung ist ein Fehler aufgetreten.";
						break;

					case 10002:
						msg = "Der Zugriff wurde verweigert.";
						break;

					case 10003:
						msg = "Die Zugangsdaten sind ung\u00fcltig.";
						break;

					case 10004:
						msg = "Die Operation wurde abgebrochen.";
						break;

					case 10005:
						msg = "Auf dem Ger\u00e4t ist kein Web-Browser installiert.";
						break;

					case 10006:
						msg = "Der Benutzer darf f\u00fcr diese Operation nicht angemeldet sein.";
						break;

					case 10008:
						msg = "Die Nutzungsbedingungen wurden durch den Benutzer abgelehnt.";
						break;

					case 10009:
						msg = "Das SwissPass-Konto ist gesperrt.";
						break;

					case 10010:
						msg = "Der SwissPass fehlt.";
						break;

					case 10011:
						msg = "Zu viele Aktivierungsversuche innert kurzer Zeit.";
						break;

					// Codes not listed here get the generic text with the code appended, for
					// example code 42 gives "(Code 42)".
					default:
						msg = "Es ist ein unerwarteter Fehler aufgetreten (Code " + code + ").";
						break;
				}
			}
		}

		return msg;
	}

	@NonNull
	private static String getResponseCodeString(Response response)
	{
		// Maps error codes to their constant names for logging only.
		if (response != null)
		{
			switch (response.getErrorCode())
			{
				case 0:
					return "SPC_ERROR_NO_ERROR";

				case 10001:
					return "SPC_ERROR_IO";

				case 10002:
					return "SPC_ERROR_ACCESS_DENIED";

				case 10003:
					return "SPC_ERROR_INVALID_TOKEN";

				case 10004:
					return "SPC_ERROR_CANCELLED";

				case 10005:
					return "SPC_ERROR_NO_WEB_BROWSER_FOUND";

				case 10006:
					return "SPC_ERROR_USER_LOGGED_IN";

				case 10008:
					return "SPC_ERROR_TERMS_NOT_ACCEPTED";

				case 10009:
					return "SPC_ERROR_BLOCKED_SWISSPASS";

				case 10010:
					return "SPC_ERROR_MISSING_SWISSPASS";

				case 10011:
					return "SPC_ERROR_TOO_MANY_SWISSPASS_ACTIVATIONS";
			}
		}
		// Null responses and unlisted codes give an empty string.
		return "";
	}
	//endregion

	//region Workaround
	private static void runOnUiThread(Runnable runnable)
	{
		Looper mainLooper = Looper.getMainLooper();
		// Posting when off the main thread and running inline when already on it makes the
		// runnable run on the main thread in both cases.
		if (mainLooper.getThread() != Thread.currentThread())
			new Handler(mainLooper).post(runnable);
		else
			runnable.run();
	}

	public static Boolean getOverrideValue(@NonNull Context context)
	{
		// -1 is the default for an absent key and stands for no override.
		int intValue = getSharedPreferences(context).getInt(OVERRIDE_VALUE_KEY, -1);
		// Example: stored 1 gives true, stored 0 gives false, absent gives null.
		Boolean boolValue = intValue == -1 ? null : intValue == 1;
		Logger.d(TAG, "getOverrideValue() --> " + intValue + " --> " + boolValue);
		return boolValue;
	}

	public static void setOverrideValue(@NonNull Context context, boolean overrideValue)
	{
		// Stores true as 1 and false as 0; the logged text only describes the stored value.
		Logger.d(TAG, "setOverrideValue(" + overrideValue + ") --> " + (overrideValue ? 1 : 0) + " --> " + (overrideValue ? "1/2" : "1/1"));
		getSharedPreferences(context).edit()
			.putInt(OVERRIDE_VALUE_KEY, overrideValue ? 1 : 0)
			.apply();
	}

	public static void removeOverrideValue(@NonNull Context context)
	{
		// Also called by removeCachedUserInfo, so every cache clear drops the override too.
		getSharedPreferences(context).edit()
			.remove(OVERRIDE_VALUE_KEY)
			.apply();
	}
	//endregion
}
