/*
 * Keeps a map from ticket ids to image strings in a static cache, loaded lazily from the
 * "ticket_prefs" shared preferences, where it is stored as one serialized string. Saving writes
 * the serialized map and then replaces the cache, so later reads return the saved map without
 * touching preferences.
 */
package ch.glue.fagime.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public final class TicketPreferenceHelper
{
	private static final String TAG = "TicketPreferenceHelper";

	/**
	 * Id to ticket image map
	 */
	private static HashMap<String, String> idToImage;

	/**
	 * Name of Shared Preferences file.
	 */
	static final String TICKET_PFREFS = "ticket_prefs";

	public static HashMap<String, String> findIdToTktImageMap(Context context)
	{
		// Preferences are read only while the cache is null; an empty stored string or a failed
		// deserialization leaves it null, so null is returned and the next call tries again.
		if (idToImage == null)
		{
			SharedPreferences prefs = context.getSharedPreferences(TICKET_PFREFS, 0);
			// retrieve string from app preferences
			String string = prefs.getString("idToImageMap", "");

			if (!string.equals(""))
			{
				// deserialize object to get results
				try
				{
					idToImage = (HashMap<String, String>) ObjectSerializer.deserialize(string);
				}
				catch (Exception e)
				{
					Logger.e(TAG, "couldn't get home address!", e);
				}
			}
		}
		return idToImage;
	}

	public static boolean saveIdToTktImageMap(Context context, HashMap<String, String> idToImageMap)
	{
		SharedPreferences prefs = context.getSharedPreferences(TICKET_PFREFS, 0);
		try
		{
			String idToImageMapString = ObjectSerializer.serialize(idToImageMap);
			prefs.edit().putString("idToImageMap", idToImageMapString).commit();
			// The cache is replaced only after serialization succeeded; if it throws, both cache
			// and stored value stay unchanged and false is returned.
			idToImage = idToImageMap;
			return true;
		}
		catch (Exception e)
		{
			Logger.e(TAG, "couldn't save id to image map!", e);
		}
		return false;
	}
}
