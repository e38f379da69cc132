/*
 * Builds and handles a broadcast that deactivates SwissPass Mobile. createDeactivateIntent puts
 * the token provider's environment and class name into an explicit intent as settings JSON. When
 * the intent arrives, onReceive rebuilds the provider by reflection and initializes the manager if
 * it is not already initialized, then asks the manager to deactivate. The provider travels as a
 * class name rather than as an object, so the receiver can recreate it even when nothing from an
 * earlier session is held in memory.
 */
package ch.sbb.spc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BroadcastReceiver for creating and processing a deactivate intent of swisspass mobile
 */
public final class SwisspassMobileBroadcastReceiver extends BroadcastReceiver {

	private static final Logger LOGGER = LoggerFactory.getLogger(SwisspassMobileBroadcastReceiver.class);

	/**
	 * Custom broadcast intent
	 */
	private static final String DEACTIVATE_INTENT = "ch.sbb.spc.action.DEACTIVATE_SWISSPASSMOBILE";

	public static final String SETTINGS_JSON = "settings_json";

	/**
	 * Creates and returns the deactivate {@link Intent}
	 *
	 * @param context       of that app
	 * @param tokenProvider needed in {@link SwisspassMobileBroadcastReceiver#onReceive(Context, Intent)}
	 * @return deactivate intent
	 */
	static public Intent createDeactivateIntent(@NonNull final Context context, @NonNull final TokenProvider tokenProvider) {
		// An explicit intent naming this receiver class, so the broadcast is delivered to this
		// receiver.
		Intent intent = new Intent(context, SwisspassMobileBroadcastReceiver.class);
		intent.setAction(DEACTIVATE_INTENT);
		SwissPassMobileSettings settings = new SwissPassMobileSettings(tokenProvider.getEnvironment());
		// onReceive later constructs this class through a (Context, Environment) constructor, so
		// the provider's class must declare one.
		settings.setTokenProviderClassName(tokenProvider.getClass().getName());
		intent.putExtra(SETTINGS_JSON, new Gson().toJson(settings));
		return intent;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent.getAction().equals(DEACTIVATE_INTENT)) {
			LOGGER.info("got deactivate intent");

			String settingsJson = intent.getStringExtra(SETTINGS_JSON);
			// if not initialized, initialize swisspass mobile and deactivate afterwards
			if (!SwissPassMobileManager.getInstance().isInitialized() && !StringUtils.isEmpty(settingsJson)) {
				// Only the environment and the provider class name are read back from this JSON.
				SwissPassMobileSettings settings = new Gson().fromJson(settingsJson, SwissPassMobileSettings.class);

				TokenProvider tokenProvider = null;
				try {
					// The class is looked up without being initialized, and it is type-checked
					// before any constructor runs.
					Class<?> c = Class.forName(settings.getTokenProviderClassName(), false,
						SwisspassMobileBroadcastReceiver.class.getClassLoader());
					if (!TokenProvider.class.isAssignableFrom(c)) {
						LOGGER.error("Class is not a TokenProvider: " + c.getName());
						// Every failure in this block returns before init, so an uninitialized
						// manager is never deactivated when its provider cannot be rebuilt.
						return;
					}
					Constructor<?> constructor = c.getDeclaredConstructor(Context.class, Environment.class);
					Environment environment = settings.getEnvironment();
					tokenProvider = (TokenProvider) constructor.newInstance(context, environment);
				}
				catch (InstantiationException e) {
					LOGGER.error("InstantiationException: ", e);
					return;
				}
				catch (IllegalAccessException e) {
					LOGGER.error("IllegalAccessException: ", e);
					return;
				}
				catch (NoSuchMethodException e) {
					LOGGER.error("NoSuchMethodException: ", e);
					return;
				}
				catch (InvocationTargetException e) {
					LOGGER.error("InvocationTargetException: ", e);
					return;
				}
				catch (ClassNotFoundException e) {
					LOGGER.error("ClassNotFoundException: ", e);
					return;
				}

				SwissPassMobileManager.getInstance().init(context, tokenProvider);
			}

			// deactivating on secure element, tokenProvider responsible for token
			if (SwissPassMobileManager.getInstance().isInitialized()) {
				// Runs whether the manager was already initialized or was just initialized above;
				// if the manager was uninitialized and the extra was missing, nothing happens.
				SwissPassMobileManager.getInstance().deactivate(null, "", true, null);
			}
		}
	}

}
