package ch.glue.fagime.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import ch.glue.fagime.model.QLocation;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the recent query locations as one serialized list under a single preferences key. The
 * methods that change the list are static synchronized, so they lock the class and each
 * read-modify-write runs without another one in between.
 */
public final class RecentQueryLocationHelper
{
	private static final String TAG = "RecentQueryLocationHelper";

	// Maximum number of "least recently used" to save
	private static final int MAX_NUMBER_OF_RECENT_QUERY_LOCATIONS_TO_SAVE = 100;

	// Maximum number of "least recently used" to show
	private static final int MAX_NUMBER_OF_QUERY_LOCATIONS_TO_SHOW = 5;

	// Favorite property
	private static final String KEY_LEAST_RECENTLY_USED = "least_recently_used";

	// Shared Preferences file name
	private static final String SHARED_PREFS_FILE_NAME = "fg_favorites";

	/**
	 * Save Recently Query Locations in Shared Preferences.
	 *
	 * @param context
	 * @param queryLocation
	 */
	public static synchronized void saveRecentlyUsedQueryLocation(@NonNull final Context context, @NonNull final QLocation queryLocation, final int index)
	{
		// index is the position to insert at. For [A,B,C] with index 1 and new X,
		// the result is [A,X,B,C]. An index that is negative or not below the old size never
		// matches, so X is added at the end.
		ArrayList<QLocation> oldQueryLocations = getAllRecentlyUsedQueryLocations(context);
		ArrayList<QLocation> arrayList = new ArrayList<>(oldQueryLocations.size());
		boolean isFavoriteAdded = false;

		// Make a duplicate collection without the given location. The given location is inserted at the requested position.
		for (int i = 0; i < oldQueryLocations.size(); i++)
		{
			if (i == index)
			{
				arrayList.add(queryLocation);
				isFavoriteAdded = true;
			}
			QLocation qLoc = oldQueryLocations.get(i);
			// An older copy equal to queryLocation is dropped. If it sits before the insertion
			// index, X ends up one place earlier: [X,A,B] with index 2 gives [A,X,B].
			if (!qLoc.equals(queryLocation))
			{
				arrayList.add(qLoc);
			}
			else
			{
				// We found a duplicate that we don't add
				Logger.d(TAG, "Removing recently used query location " + qLoc);
			}
		}

		// If we did not add the favorite yet, add it at the end
		if (!isFavoriteAdded)
		{
			arrayList.add(queryLocation);
		}

		// Remove the last older entry if the collection size exceeds the maximum allowed
		if (arrayList.size() > MAX_NUMBER_OF_RECENT_QUERY_LOCATIONS_TO_SAVE)
		{
			arrayList.remove(isFavoriteAdded ? arrayList.size() - 1 : arrayList.size() - 2);
		}

		saveRecentlyUsedQueryLocations(context, arrayList);
	}

	/**
	 * This method removes a recently used query location from the list.
	 *
	 * @param context
	 * @param queryLocation
	 * @return The index of the first removed occurrence, or -1 if the location was not found.
	 */
	public static synchronized int removeRecentlyUsedQueryLocation(@NonNull final Context context, @NonNull final QLocation queryLocation)
	{
		// Removes every equal entry but reports only the first index: [A,X,B,X] becomes [A,B] and
		// 1 is returned. The list is saved even when nothing matched.
		ArrayList<QLocation> oldQueryLocations = getAllRecentlyUsedQueryLocations(context);
		ArrayList<QLocation> newQueryLocations = new ArrayList<>(oldQueryLocations.size());
		int indexRemove = -1;
		// Detect duplicates and remove it
		for (int i = 0; i < oldQueryLocations.size(); i++)
		{
			QLocation qLoc = oldQueryLocations.get(i);
			if (!qLoc.equals(queryLocation))
			{
				newQueryLocations.add(qLoc);
			}
			else if (indexRemove == -1)
			{
				// set index to the position where the location was found first time
				indexRemove = i;
			}
		}
		saveRecentlyUsedQueryLocations(context, newQueryLocations);
		return indexRemove;
	}

	/**
	 * Save Recently Query Locations array in Shared Preferences.
	 *
	 * @param context
	 * @param queryLocations An ArrayList of QLocation objects.
	 */
	private static synchronized void saveRecentlyUsedQueryLocations(@NonNull final Context context, @NonNull final ArrayList<QLocation> queryLocations)
	{
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_FILE_NAME, 0);

		// Serialize and save.
		try
		{
			// apply() writes in the background. If serialization throws, nothing is written and
			// the stored list stays as it was.
			settings.edit().putString(KEY_LEAST_RECENTLY_USED, ObjectSerializer.serialize(queryLocations)).apply();
		}
		catch (Exception e)
		{
			Logger.e(TAG, "Failed to save recently used query locations!", e);
		}
	}

	/**
	 * Test if a specific location was recently used by the user.
	 *
	 * @param context
	 * @param queryLocation
	 * @return True if the location was recently used otherwise false.
	 */
	public static boolean isRecentlyUsedQueryLocation(@NonNull final Context context, @NonNull final QLocation queryLocation)
	{
		return getAllRecentlyUsedQueryLocations(context).contains(queryLocation);
	}

	/**
	 * Retrieve all Recently Used Query Locations from Shared Preferences.
	 *
	 * @param context Needed to access this application's preferences.
	 * @return An ArrayList of QLocation objects.
	 */
	@NonNull
	public static synchronized ArrayList<QLocation> getAllRecentlyUsedQueryLocations(@NonNull final Context context)
	{
		// initialize return variable
		ArrayList<QLocation> queryLocations = new ArrayList<>();

		// A null context gives an empty list.
		if (context != null)
		{
			// retrieve string from app preferences
			SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE_NAME, 0);
			if (prefs != null)
			{
				// The string "null" marks a missing key, so a stored value of exactly "null" also
				// reads as no history.
				String string = prefs.getString(KEY_LEAST_RECENTLY_USED, "null");

				if (!string.equals("null"))
				{
					// deserialize object to get results
					try
					{
						// Corrupt or unreadable data is logged and reads as an empty list. The
						// next save then overwrites it.
						ArrayList<QLocation> deserializedEntry = (ArrayList<QLocation>) ObjectSerializer.deserialize(string);
						if (deserializedEntry != null)
						{
							queryLocations = deserializedEntry;
						}
					}
					catch (Exception e)
					{
						Logger.e(TAG, "Failed to get recently used query locations!", e);
					}
				}
			}
		}
		return queryLocations;
	}

	/**
	 * This method searches for recently used query locations matching an input parameter. The search is performed on every name of a query location (every
	 * token is one word).
	 *
	 * @param context
	 * @param uppercaseWord
	 * @return The matching recently used query locations.
	 */
	@NonNull
	public static ArrayList<QLocation> getMatchingRecentlyUsedQueryLocations(@NonNull final Context context, @NonNull final String uppercaseWord)
	{
		ArrayList<QLocation> matchingQLocations = new ArrayList<>();
		ArrayList<QLocation> recentlyUsedQueryLocations = new ArrayList<>(getAllRecentlyUsedQueryLocations(context));

		for (QLocation qLocation : recentlyUsedQueryLocations)
		{
			// Splits on single whitespace characters. An empty uppercaseWord matches every name,
			// because every token starts with "".
			String[] splitQLocationName = qLocation.getName().split("\\s");

			for (String oneStringToken : splitQLocationName)
			{
				// Search for the first matching token and add it to list
				if (oneStringToken.toUpperCase().startsWith(uppercaseWord.toUpperCase()))
				{
					if (!matchingQLocations.contains(qLocation))
					{
						matchingQLocations.add(qLocation);
					}
					// Break after one matching token, thus we avoid duplicates
					break;
				}
			}
		}
		Logger.d(TAG, "Number of recently used query locations matching one of the words \"" + uppercaseWord + "\": " + matchingQLocations.size());
		return matchingQLocations;
	}

	/**
	 * This method searches for recently used query locations matching an input parameter. The search is performed on every name of a query location (every
	 * token is one word).
	 *
	 * @param context
	 * @param uppercaseWord
	 * @param geonames
	 * @return An ArrayList, containing a fixed maximum number of recently used query locations, which match the input string in the parameter.
	 */
	public static ArrayList<QLocation> getMatchingRecentlyUsedQueryLocations(@NonNull final Context context, @NonNull final String uppercaseWord,
			@NonNull final List<QLocation> geonames)
	{
		// search for matching recently used query locations
		ArrayList<QLocation> matchingQLocations = getMatchingRecentlyUsedQueryLocations(context, uppercaseWord);

		// add geonames to result list
		for (QLocation qLocation : geonames)
		{
			// Recent matches come first and geonames are appended after them. Entries already in
			// the list, by equals, are not added twice.
			if (qLocation != null && qLocation.getName() != null)
			{
				String[] splitQLocationName = qLocation.getName().split("\\s");

				for (String oneStringToken : splitQLocationName)
				{
					// Search for the first matching token and add it to list
					if (oneStringToken.toUpperCase().startsWith(uppercaseWord.toUpperCase()))
					{
						if (!matchingQLocations.contains(qLocation))
						{
							matchingQLocations.add(qLocation);
						}
						// Break after one matching token, thus we avoid duplicates
						break;
					}
				}
			}
		}

		// limit the result list to MAX_NUMBER_OF_QUERY_LOCATIONS_TO_SHOW entries
		final int numberOfResults = matchingQLocations.size();
		// Truncation happens before sorting, so recent matches take precedence. With 3 recent and
		// 4 geoname matches, all 3 recent and the first 2 geonames are kept.
		if (numberOfResults > MAX_NUMBER_OF_QUERY_LOCATIONS_TO_SHOW)
		{
			// remove all elements not needed
			matchingQLocations.subList(MAX_NUMBER_OF_QUERY_LOCATIONS_TO_SHOW, numberOfResults).clear();
		}

		// sort matches by location name
		Collections.sort(matchingQLocations, new Comparator<QLocation>()
		{
			@Override
			public int compare(QLocation o1, QLocation o2)
			{
				// String.compareTo is case-sensitive, so every uppercase first letter sorts before
				// any lowercase one.
				return o1.getName().compareTo(o2.getName());
			}
		});

		return matchingQLocations;
	}

	/**
	 * Print all recently used query locations to a print stream.
	 *
	 * @param context
	 * @param printStream
	 */
	public static void print(@NonNull final Context context, @NonNull final PrintStream printStream)
	{
		printStream.println("Persisted recently used locations:");

		final ArrayList<QLocation> qLocations = getAllRecentlyUsedQueryLocations(context);
		for (final QLocation qLocation : qLocations)
		{
			printStream.println(qLocation.getClass().getSimpleName() + ": " + qLocation);
		}
	}
}
