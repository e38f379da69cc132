/*
 * Persists mobile tickets in a private SharedPreferences file as serialized ArrayLists under one
 * key for active tickets and one for archived tickets, plus a single ticket kept for resuming; a
 * registration reminder flag lives in a separate preferences file. The add methods read the stored
 * list, drop any entry with the same unique id, append the new ticket and write the list back
 * through the save methods, which keep only the newest thirty entries. Reading active tickets also
 * moves expired ones into the archive, so hasBoughtTickets and addToActiveTickets can cause
 * archive writes. Read failures are logged and come back as null.
 */
package ch.glue.fagime.util.ticketing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import ch.glue.fagime.model.ticketing.MobileTicket;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.util.ObjectSerializer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TicketCacheHelper {

	private static final String TAG = "TicketCacheHelper";

	private static final String TICKET_PFREFS_FILE_NAME = "ticket_prefs";
	private static final String TICKET_REGISTER_REMIND = "ticket_register_remind";
	private static final String TICKET_REGISTER_REMIND_KEY = "ticket_register_remind_key";

	// maximum number of tickets kept in each cached list
	private static final int MAX_TICKETS = 30;

	/**
	 * True when either list has at least one entry; the archive is checked first, and the call to
	 * getSavedValidTickets may move expired tickets into the archive as a side effect.
	 */
	public static boolean hasBoughtTickets(final Context context) {
		List<MobileTicket> tickets = getSavedArchivedTickets(context);
		if (tickets != null && !tickets.isEmpty()) {
			return true;
		}
		tickets = getSavedValidTickets(context);
		return (tickets != null && !tickets.isEmpty());
	}

	/**
	 * Reads the flag written by dontShowReminderAgain; false when the context is null or the flag
	 * was never written.
	 */
	public static boolean didShowRegistrationReminder(final Context context) {
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences(TICKET_REGISTER_REMIND, Context.MODE_PRIVATE);
			return sp.getBoolean(TICKET_REGISTER_REMIND_KEY, false);
		}
		return false;
	}

	public static void dontShowReminderAgain(final Context context) {
		SharedPreferences sp = context.getSharedPreferences(TICKET_REGISTER_REMIND, Context.MODE_PRIVATE);
		sp.edit().putBoolean(TICKET_REGISTER_REMIND_KEY, true).apply();
	}

	/**
	 * Read cached valid tickets. In addition, each of these ticket is tested to be still valid. Expired tickets are moved
	 * to the cached archive tickets list.
	 *
	 * @param ctx Context
	 * @return List of valid MobileTickets; null if nothing is cached, the context is null or reading fails
	 */
	public static List<MobileTicket> getSavedValidTickets(final Context ctx) {
		if (ctx != null) {
			SharedPreferences sp = ctx.getSharedPreferences(TICKET_PFREFS_FILE_NAME, Context.MODE_PRIVATE);
			try {
				@SuppressWarnings("unchecked")
				List<MobileTicket> activeTickets = (ArrayList<MobileTicket>) ObjectSerializer.deserialize(sp.getString("activeTickets", null));

				// pull out expired tickets and move them to archive
				if (activeTickets != null) {
					// Removing through the iterator filters the list in place without a
					// ConcurrentModificationException; each expired ticket costs a full read,
					// modify and write of the archive through addToArchiveTickets.
					Iterator<MobileTicket> tickets = activeTickets.iterator();
					while(tickets.hasNext()) {
						MobileTicket ticket = tickets.next();
						if (!ticket.isActiveTicket()) {
							tickets.remove();
							addToArchiveTickets(ticket, ctx);
						}
					}
				}

				return activeTickets;
			} catch (Exception ex) {
				// Deserialization or cast failures end here, and the caller gets null just as when
				// nothing is cached.
				Logger.e(TAG, "Error retrieving valid tickets", ex);
			}
		}
		return null;
	}

	/**
	 * Returns the archive as stored, with no validity check; null when the context is null,
	 * nothing is stored or reading fails.
	 */
	public static List<MobileTicket> getSavedArchivedTickets(final Context ctx) {
		if (ctx != null) {
			SharedPreferences sp = ctx.getSharedPreferences(TICKET_PFREFS_FILE_NAME, Context.MODE_PRIVATE);

			try {
				@SuppressWarnings("unchecked")
				List<MobileTicket> archiveTickets = (ArrayList<MobileTicket>) ObjectSerializer.deserialize(sp.getString("archiveTickets", null));
				return archiveTickets;
			} catch (Exception ex) {
				Logger.e(TAG, "Error retrieving archived tickets", ex);
			}
		}
		return null;
	}

	/**
	 * Only the tail of the list is stored: with 45 entries the limit is 30 and subList(15, 45)
	 * keeps the last 30, which are the most recently appended because the add methods append; with
	 * 10 entries all 10 are kept.
	 */
	@SuppressLint("ApplySharedPref")
	public static void saveArchivedTickets(final List<MobileTicket> archivedTickets, final Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(TICKET_PFREFS_FILE_NAME, Context.MODE_PRIVATE);

		// keep at most MAX_TICKETS entries
		int listSizeLimit = Math.min(archivedTickets.size(), MAX_TICKETS);
		try {
			// Copying the view into a new ArrayList detaches it from the caller's list and matches
			// the ArrayList cast used when reading back.
			ArrayList<MobileTicket> preselectedArchivedTickets = new ArrayList<>(archivedTickets.subList(archivedTickets.size() - listSizeLimit, archivedTickets.size()));
			sp.edit().putString("archiveTickets", ObjectSerializer.serialize(preselectedArchivedTickets)).apply();

		} catch (Exception e) {
			Logger.e(TAG, "Error saving archived tickets", e);
		}
	}

	/**
	 * Same tail trimming as saveArchivedTickets, applied to the active key.
	 */
	@SuppressLint("ApplySharedPref")
	public static void saveActiveTickets(final List<MobileTicket> activeTickets, final Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(TICKET_PFREFS_FILE_NAME, Context.MODE_PRIVATE);

		// keep at most MAX_TICKETS entries
		int listSizeLimit = Math.min(activeTickets.size(), MAX_TICKETS);

		try {
			ArrayList<MobileTicket> preselectedActiveTickets = new ArrayList<>(activeTickets.subList(activeTickets.size() - listSizeLimit, activeTickets.size()));
			sp.edit().putString("activeTickets", ObjectSerializer.serialize(preselectedActiveTickets)).apply();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The loop keeps the index of the last entry whose id matches; removing it and appending moves
	 * an updated ticket to the end, the position trimming keeps longest. Both ids must be non-null
	 * for the longValue comparison, and the result is true even when saving fails.
	 */
	public static boolean addToArchiveTickets(final MobileTicket ticket, final Context ctx) {
		List<MobileTicket> mobileTickets = getSavedArchivedTickets(ctx);
		if (mobileTickets == null) {
			mobileTickets = new ArrayList<>();
		}

		// look for an existing entry with the same id
		int indexFound = -1;
		for (int i = 0; i < mobileTickets.size(); i++) {
			MobileTicket mobileTicket = mobileTickets.get(i);
			if (mobileTicket.getUniqueId().longValue() == ticket.getUniqueId().longValue()) {
				indexFound = i;
			}
		}

		// Overwrite if found, append otherwise
		if (indexFound != -1) {
			mobileTickets.remove(indexFound);
		}
		mobileTickets.add(ticket);

		saveArchivedTickets(mobileTickets, ctx);
		return true;
	}

	/**
	 * Same replace-or-append as addToArchiveTickets for the active list; reading it first also
	 * sweeps expired tickets into the archive.
	 */
	public static boolean addToActiveTickets(final MobileTicket ticket, final Context ctx) {
		List<MobileTicket> mobileTickets = getSavedValidTickets(ctx);
		if (mobileTickets == null) {
			mobileTickets = new ArrayList<>();
		}

		// look for an existing entry with the same id
		int indexFound = -1;
		for (int i = 0; i < mobileTickets.size(); i++) {
			MobileTicket mobileTicket = mobileTickets.get(i);
			if (mobileTicket.getUniqueId().longValue() == ticket.getUniqueId().longValue()) {
				indexFound = i;
			}
		}

		// Overwrite if found, append otherwise
		if (indexFound != -1) {
			mobileTickets.remove(indexFound);
		}
		mobileTickets.add(ticket);

		saveActiveTickets(mobileTickets, ctx);
		return true;
	}

	/**
	 * Overwrites the single resume slot; returns false only when serialization throws.
	 */
	public static boolean storeTicketForResume(MobileTicket ticket, Context context) {
		SharedPreferences sp = context.getSharedPreferences(TICKET_PFREFS_FILE_NAME, Context.MODE_PRIVATE);
		try {
			sp.edit().putString("cachedTicketForResume", ObjectSerializer.serialize(ticket)).apply();
			return true;
		} catch (Exception e) {
			Logger.e(TAG, "Error storing ticket for resume", e);
		}
		return false;
	}

	/**
	 * Returns null after logging when deserialization or the cast fails.
	 */
	public static MobileTicket getStoredTicketForResume(Context context) {
		SharedPreferences sp = context.getSharedPreferences(TICKET_PFREFS_FILE_NAME, Context.MODE_PRIVATE);
		String serialized = sp.getString("cachedTicketForResume", null);
		try {
			return (MobileTicket) ObjectSerializer.deserialize(serialized);
		} catch (Exception e) {
			Logger.e(TAG, "Error reading ticket for resume", e);
		}
		return null;
	}

}
