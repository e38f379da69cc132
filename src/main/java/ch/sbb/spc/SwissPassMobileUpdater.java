/*
 * Runs a background WorkManager job that refreshes the security element. The constructor reads the
 * settings and a force flag from the worker's input data. doWork rebuilds the token provider by
 * reflection from the class name in those settings and initializes the task manager if it is not
 * yet set up. If the update is forced or the manager says one is needed, it asks the provider for
 * a token and passes that token to the security element update. Both steps report back through
 * callbacks, so the worker thread blocks on a latch until a callback records the outcome in the
 * shared workerResult field.
 */
package ch.sbb.spc;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker class for security element updates.
 */
public class SwissPassMobileUpdater extends Worker {

	private static final Logger LOGGER = LoggerFactory.getLogger(SwissPassMobileUpdater.class);

	public static final String SETTINGS_JSON = "settings_json";
	public static final String FORCE_UPDATE = "force_update";

	private SwissPassMobileSettings settings;
	private boolean forceUpdate;
	private Context context;

	/**
	 * Starts as failure, so this value is returned if the latch wait ends before either callback
	 * has set the field.
	 */
	private Result workerResult = Result.failure();

	public SwissPassMobileUpdater(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
		this.context = context;
		// settings are passed to the worker as a JSON string
		String settingsJson = workerParams.getInputData().getString(SETTINGS_JSON);
		// A missing or empty JSON string leaves settings null, and doWork then returns failure
		// straight away.
		if (!StringUtils.isEmpty(settingsJson)) {
			settings = new Gson().fromJson(settingsJson, SwissPassMobileSettings.class);
		}
		this.forceUpdate = workerParams.getInputData().getBoolean(FORCE_UPDATE, false);
	}

	@Override
	@NonNull
	public Result doWork() {
		LOGGER.info("updater: start");

		if (settings == null) {
			LOGGER.error("updater: Settings null");
			return Result.failure();
		}

		TokenProvider tokenProvider;
		try {
			// The lookup does not run the class's static initializers, and the type check below
			// rejects any class that is not a TokenProvider before a constructor is invoked.
			Class<?> c = Class.forName(settings.getTokenProviderClassName(), false,
				SwissPassMobileUpdater.class.getClassLoader());
			if (!TokenProvider.class.isAssignableFrom(c)) {
				LOGGER.error("updater: class is not a TokenProvider: " + c.getName());
				return Result.failure();
			}
			// The provider class must declare a (Context, Environment) constructor, which matches
			// the TokenProvider base constructor.
			Constructor<?> constructor = c.getDeclaredConstructor(Context.class, Environment.class);
			Environment environment = settings.getEnvironment();
			tokenProvider = (TokenProvider) constructor.newInstance(context, environment);
		} catch (InstantiationException e) {
			LOGGER.error("updater: InstantiationException: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
			return Result.failure();
		} catch (IllegalAccessException e) {
			LOGGER.error("updater: IllegalAccessException: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
			return Result.failure();
		} catch (NoSuchMethodException e) {
			LOGGER.error("updater: NoSuchMethodException: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
			return Result.failure();
		} catch (InvocationTargetException e) {
			LOGGER.error("updater: InvocationTargetException: message: " + e.getMessage() + ", cause: " + e.getCause(),
				e);
			return Result.failure();
		} catch (ClassNotFoundException e) {
			LOGGER.error("updater: ClassNotFoundException: message: " + e.getMessage() + ", cause: " + e.getCause(), e);
			return Result.failure();
		}

		// initialize with tokenProvider
		if (!SwissPassMobileTaskManager.isInitialized()) {
			SwissPassMobileTaskManager.init(context, settings, tokenProvider);
		}

		if (forceUpdate || SwissPassMobileManager.getInstance().isSecurityElementUpdateNeeded()) {

			// The count is 1 because each path ends with exactly one countDown: either a failed
			// token request or the update's result.
			CountDownLatch countDownLatch = new CountDownLatch(1);

			RequestListener<Response> securityElementUpdateListener =
				new RequestListener<Response>() {
					@Override
					public void onResult(Response response) {
						// An error code of 0 is treated as success, and any other code maps to
						// failure.
						if (response.getErrorCode() == 0) {
							workerResult = Result.success();
							countDownLatch.countDown();
						} else {
							workerResult = Result.failure();
							countDownLatch.countDown();
						}
					}
				};

			RequestListener<TokenResponse> tokenListener = new RequestListener<TokenResponse>() {
				@Override
				public void onResult(TokenResponse response) {
					if (response.getErrorCode() == 0) {
						// call update
						SwissPassMobileManager.getInstance().updateSecurityElement(
							settings, response.getAccessToken(), securityElementUpdateListener
						);
					} else {
						workerResult = Result.failure();
						countDownLatch.countDown();
					}
				}
			};

			// Passing forceUpdate as forceNew means a forced run also skips a token the provider
			// has cached.
			tokenProvider.requestToken(forceUpdate, tokenListener);

			try {
				countDownLatch.await();
			} catch (InterruptedException e) {
				// ignore
			}
		} else {
			// When no update is needed the job counts as a success and makes no token request.
			LOGGER.info("updater: SecurityElement update is not needed");
			return Result.success();
		}

		LOGGER.info("updater: done " + workerResult.toString());
		return workerResult;
	}
}
