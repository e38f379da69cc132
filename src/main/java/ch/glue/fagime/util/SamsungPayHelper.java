/*
 * Decides once per process whether Samsung Pay can be offered, caches that answer in one static
 * state, and reads Samsung Pay SDK details for diagnostics. determineSamsungPayAvailability moves
 * the state from UNKNOWN to DETERMINING, starts the asynchronous library check, then polls until
 * the shared listener writes AVAILABLE or UNAVAILABLE. Callers such as
 * addSamsungPayProviderIfAvailable and isSamsungPayAvailable read only that cached state, so the
 * check must have run first for a true answer.
 */
package ch.glue.fagime.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import ch.datatrans.payment.PaymentMethodType;
import ch.datatrans.payment.SamsungPayConfig;
import ch.datatrans.payment.android.SamsungPayAvailabilityChecker;
import ch.datatrans.payment.android.SamsungPayAvailabilityListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SamsungPayHelper
{
	private static final String TAG = "SamsungPayHelper";

	private static final long POLLING_DELAY_IN_MILLIS = 250;
	/**
	 * One shared listener; its two callbacks are the only places that write AVAILABLE or
	 * UNAVAILABLE, and the unavailability reason is dropped.
	 */
	private static final SamsungPayAvailabilityListener AVAILABILITY_LISTENER;

	private enum Availability
	{
		UNKNOWN, DETERMINING, AVAILABLE, UNAVAILABLE,
	}

	/**
	 * Read and written only through the synchronized getter and setter below, so the polling
	 * thread sees updates made by the listener's thread.
	 */
	private static Availability availability = Availability.UNKNOWN;

	static
	{
		AVAILABILITY_LISTENER = new SamsungPayAvailabilityListener()
		{
			@Override
			public void onSamsungPayAvailable()
			{
				setAvailability(Availability.AVAILABLE);
			}

			@Override
			public void onSamsungPayUnavailable(final int reason)
			{
				setAvailability(Availability.UNAVAILABLE);
			}
		};
	}

	private static synchronized Availability getAvailability()
	{
		return availability;
	}

	private static synchronized void setAvailability(Availability availability)
	{
		SamsungPayHelper.availability = availability;
	}

	public static void addSamsungPayProviderIfAvailable(@NonNull Context context, @NonNull List<String> providers, boolean productionEnv)
	{
		// Blocks until the availability is known, so the provider list is only extended after a
		// final answer.
		determineSamsungPayAvailability(context, productionEnv);
		if (isSamsungPayAvailable())
		{
			providers.add("datatranssamsung");
		}
	}

	public static void determineSamsungPayAvailability(@NonNull Context context, boolean productionEnv)
	{
		// Availability must not be re-checked if still being checked or already confirmed
		if (getAvailability() != Availability.UNKNOWN)
		{
			return;
		}

		// During availability check, the current Thread must be blocked, thats why we create a polling mechanism here to make this part synchronous
		setAvailability(Availability.DETERMINING);
		SamsungPayConfig samsungPayConfig = createSamsungPayConfig(context);
		SamsungPayAvailabilityChecker availabilityChecker = new SamsungPayAvailabilityChecker(context, samsungPayConfig, productionEnv);
		availabilityChecker.isSamsungPayAvailable(AVAILABILITY_LISTENER);
		// Waits in 250 ms steps with no upper limit until a listener callback replaces
		// DETERMINING.
		while (getAvailability() == Availability.DETERMINING)
		{
			try
			{
				Thread.sleep(POLLING_DELAY_IN_MILLIS);
			}
			catch (InterruptedException e)
			{
				// Resets to UNKNOWN so a later call starts a fresh check, and restores the
				// interrupt flag so the caller can still see the interruption.
				setAvailability(Availability.UNKNOWN);
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public static boolean isSamsungPayAvailable()
	{
		return getAvailability() == Availability.AVAILABLE;
	}

	public static SamsungPayConfig createSamsungPayConfig(@NonNull Context context)
	{
		// Only Visa and Mastercard are configured as accepted card types.
		final ArrayList<PaymentMethodType> paymentMethodTypes = new ArrayList<>();
		paymentMethodTypes.add(PaymentMethodType.VISA);
		paymentMethodTypes.add(PaymentMethodType.MASTERCARD);

		String appName = Helper.getAppLabel(context);

		return new SamsungPayConfig(paymentMethodTypes, appName);
	}

	public static String getSamsungPaySdkVersionName()
	{
		String versionName = null;
		try
		{
			// Looked up by reflection, so a missing class or method, or a failing call, is logged
			// and yields null rather than an error.
			Class clazz = Class.forName("com.samsung.android.sdk.samsungpay.v2.SamsungPayBase");
			Method method = clazz.getMethod("getVersionName");
			versionName = (String) method.invoke(clazz);
		}
		catch (Exception e)
		{
			Logger.e(TAG, "Failed to read Samsung Pay SDK version name", e);
		}
		return versionName;
	}

	public static String getSamsungPayApiVersion(@NonNull Context context)
	{
		String version = null;
		try
		{
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// A missing metadata bundle throws and yields null; a missing key yields the Bundle
			// default, so the result is "0.0".
			version = Float.toString(info.metaData.getFloat("spay_sdk_api_level"));
		}
		catch (Exception e)
		{
			Logger.e(TAG, "Failed to read Samsung Pay SDK API level from manifest", e);
		}
		return version;
	}

	public static boolean isSamsungPayDebugModeEnabled(@NonNull Context context)
	{
		boolean enabled = false;
		try
		{
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// Only the exact string "Y" enables debug mode; any other value, a missing key or a
			// failed lookup gives false.
			enabled = "Y".equals(info.metaData.getString("debug_mode"));
		}
		catch (Exception e)
		{
			Logger.e(TAG, "Error reading meta-data named \"debug_mode\"", e);
		}
		return enabled;
	}
}
