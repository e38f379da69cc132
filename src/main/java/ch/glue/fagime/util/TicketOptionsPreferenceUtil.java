package ch.glue.fagime.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Both maps are loaded lazily into static fields and shared across the process. The getters return
 * the cached map itself, so changes to it are not saved until a set method runs.
 */
public final class TicketOptionsPreferenceUtil
{
	private static final String TAG = "TicketOptionsPreferenceUtil";

	private static final String SHARED_PREFS_FILE_NAME = "user_prefs";

	private static HashMap<String, String> ticketOptionsMap = null;
	private static HashMap<String, Integer> ticketCountMap = null;

	/**
	 * Setting preference and saving it in Shared Preferences.
	 *
	 * @param ticketOptionsToSet A HashMap of Ticket options.
	 * @return True if the map has been set otherwise false.
	 */
	public static boolean setAndSaveTicketOptionsMap(final HashMap<String, String> ticketOptionsToSet, Context context)
	{
		// init map if not done yet
		if (ticketOptionsMap == null)
		{
			// Loading first makes sure the field exists. The load also writes the stored or
			// default map back.
			initTicketOptionsMap(context);
		}

		// if input is not null set it as permanent preference and save in shared preferences
		if (ticketOptionsToSet != null)
		{
			Logger.d(TAG, "Settings and saving new ticket options: " + ticketOptionsToSet);
			// clear and putAll keep the same map instance, so maps already handed out by the
			// getter see the new values.
			HashMap<String, String> newTicketOptions = new HashMap<>(ticketOptionsToSet);
			ticketOptionsMap.clear();
			ticketOptionsMap.putAll(newTicketOptions);
			// save to shared preferences
			saveTicketOptionsMapToSharedPreferences(context);
			return true;
		}
		return false;
	}

	/**
	 * @return The ticket options collection if exists otherwise a default HashMap.
	 */
	public static HashMap<String, String> getTicketOptionsMap(Context context)
	{
		if (ticketOptionsMap == null)
		{
			initTicketOptionsMap(context);
		}
		return ticketOptionsMap;
	}

	/**
	 * Setting preference for ticket counts and saving it in Shared Preferences.
	 *
	 * @param ticketCountsToSet
	 * @return True if the given map was not null otherwise false.
	 */
	public static boolean setAndSaveTicketCountMap(final HashMap<String, Integer> ticketCountsToSet, Context context)
	{
		// if the new ticket counts are not null
		if (ticketCountsToSet != null)
		{
			// calculate the summed entries, if more than one ticket is inserted, save nothing
			int totalTicketNumber = 0;
			// A null count throws while unboxing. For {"0"=1,"1"=0} the total is 1 and the map is
			// saved. For {"0"=1,"1"=1} the total is 2 and nothing is saved.
			for (String key : ticketCountsToSet.keySet())
			{
				totalTicketNumber += ticketCountsToSet.get(key);
			}
			if (totalTicketNumber <= 1)
			{
				Logger.d(TAG, "Setting and saving new ticket counts: " + ticketCountsToSet);

				// init map if not done yet
				if (ticketCountMap == null)
				{
					initTicketCountMap(context);
				}
				// set the new ticket counts as internal preference
				HashMap<String, Integer> newTicketCounts = new HashMap<>(ticketCountsToSet);
				ticketCountMap.clear();
				ticketCountMap.putAll(newTicketCounts);
				// save the updated map in shared preferences
				saveTicketCountMapInSharedPreferences(context);
			}
			else
			{
				Logger.d(TAG, "Not setting and saving new ticket counts, because total number of tickets is greater than 1: " + ticketCountsToSet);
			}
			// Returns true for any non-null input, including a map that was not saved.
			return true;
		}
		return false;
	}

	/**
	 * Obtain all setting for ticket counts and their amounts. If the preference did not exist yet, create a default map with {"0"=1, "1"=0}. First
	 * String is tariff group, second is the count.
	 */
	public static HashMap<String, Integer> getTicketCountMap(Context context)
	{
		// init map if not done yet
		if (ticketCountMap == null)
		{
			initTicketCountMap(context);
		}

		// return map
		return ticketCountMap;
	}

	private static void initTicketOptionsMap(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE_NAME, 0);
		// A missing key, or a stored "null", gives the defaults confort=1 and discount=0.
		String serializedTicketOptionsMap = prefs.getString("ticketopts", "null");
		if (serializedTicketOptionsMap.equals("null"))
		{
			Logger.d(TAG, "Ticket options map does not exist, creating default map");
			ticketOptionsMap = new HashMap<>();
			ticketOptionsMap.put("confort", "1");
			ticketOptionsMap.put("discount", "0");
		}
		else
		{
			Logger.d(TAG, "Deserializing ticket options map");
			try
			{
				ticketOptionsMap = (HashMap<String, String>) ObjectSerializer.deserialize(serializedTicketOptionsMap);
			}
			catch (Exception e)
			{
				Logger.e(TAG, "Could not deserialize ticket options map, using empty map", e);
				// A read failure gives an empty map, not the defaults. The save below then
				// overwrites the stored string with it.
				ticketOptionsMap = new HashMap<>();
			}
		}

		// Always writes back, so the defaults are stored the first time they are read.
		saveTicketOptionsMapToSharedPreferences(context);
	}

	private static void initTicketCountMap(Context context)
	{
		// read the serialized ticket count map from shared preferences
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE_NAME, 0);
		String serializedTicketCountMap = prefs.getString("nbrTicketOpts", "null");

		Logger.d(TAG, "serializedTicketCountMap: " + serializedTicketCountMap);

		// if the map does not exist create a default map
		if (serializedTicketCountMap.equals("null") || serializedTicketCountMap.equals(""))
		{
			Logger.d(TAG, "No serialized ticket count map found, creating default map");
			ticketCountMap = new HashMap<>();
			ticketCountMap.put("0", 1);
			ticketCountMap.put("1", 0);
		}
		else
		{
			Logger.d(TAG, "Deserializing ticket count map");
			try
			{
				ticketCountMap = (HashMap<String, Integer>) ObjectSerializer.deserialize(serializedTicketCountMap);
			}
			catch (Exception e)
			{
				Logger.e(TAG, "Could not deserialize ticket count map", e);
				// A read failure gives an empty map, not the {"0"=1,"1"=0} defaults, and that
				// empty map is then saved.
				ticketCountMap = new HashMap<>();
			}
		}

		saveTicketCountMapInSharedPreferences(context);
	}

	private static void saveTicketOptionsMapToSharedPreferences(Context context)
	{
		Logger.d(TAG, "Saving current ticket options map to shared preferences");
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE_NAME, 0);
		try
		{
			String serializedTicketOptions = ObjectSerializer.serialize(ticketOptionsMap);
			// commit() writes on the calling thread. Its result is ignored.
			prefs.edit().putString("ticketopts", serializedTicketOptions).commit();
		}
		catch (Exception e)
		{
			Logger.e(TAG, "Could not serialize ticket options map", e);
		}
	}

	private static void saveTicketCountMapInSharedPreferences(Context context)
	{
		Logger.d(TAG, "Saving current ticket count map to shared preferences: " + ticketCountMap);
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE_NAME, 0);
		try
		{
			String serializedTicketCountMap = ObjectSerializer.serialize(ticketCountMap);
			prefs.edit().putString("nbrTicketOpts", serializedTicketCountMap).commit();
		}
		catch (Exception e)
		{
			Logger.e(TAG, "Could not serialize ticket count map", e);
		}
	}
}
