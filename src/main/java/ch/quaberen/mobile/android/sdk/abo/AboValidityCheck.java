/*
 * Sorts the stored abos into expired and soon-expiring ones. validateAbos reads the wrapper from
 * the repository and skips entries with id 0, ids in the silent set, and abos continued by a
 * replacement with the same Verbund and zones. It checks each remaining abo against the shared
 * static dateNow. Every comparison first cuts the time of day with cleanUpDate, and the end of an
 * abo is taken from getUsableToDisplayValue, the day before usableTo.
 */
package ch.quaberen.mobile.android.sdk.abo;

import ch.quaberen.mobile.android.sdk.abo.model.AboExpirations;
import ch.quaberen.mobile.android.sdk.abo.model.AboResponse;
import ch.quaberen.mobile.android.sdk.abo.model.AboResponseWrapper;
import ch.quaberen.mobile.android.sdk.storage.repository.sharedpreferences.AbonnementRepository;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This abstract class provides the functionality to check the validity status
 * of user owned abonnements.
 */

public abstract class AboValidityCheck {
	
	/**
	 * Days in advance a notice will be shown if the Abo lasts 7 days or less
	 */
	private static final int REMIND_DAYS_ABO_SHORT = 2;
	/**
	 * Days in advance a notice will be shown if the Abo lasts longer than 7 days
	 */
	private static final int REMIND_DAYS_ABO_LONG = 7;
	/**
	 * Reference "today" for every check. It is set once when the class loads and changes only
	 * through setDateNow.
	 */
	private static Date dateNow = new Date();

	/**
	 * Main Method to check validity of all user abonnements
	 * @param 	abonnementRepository	Interface to access the stored user abonnements
	 * @return 	AboExpirations			A wrapper containing the number of remaining days of all
	 * 									abonnements reaching their expiration date soon and the ids
	 * 									of all abonnements that are expired.
	 */
	public static AboExpirations validateAbos(AbonnementRepository abonnementRepository){
		
		// expiredAbos collects abo ids, while expiringAbos collects remaining day counts, not ids.
		List<Integer> expiredAbos = new ArrayList<>();
		List<Integer> expiringAbos = new ArrayList<>();

		AboResponseWrapper aboResponseWrapper = abonnementRepository
				.getAbonnementModel();

		for (AboResponse aboResponse : aboResponseWrapper.getAboResponseList()) {
			if (aboResponse.getAboId() != 0
					&& !aboResponseWrapper.getSilentAboSet().contains(aboResponse.getAboId())) {
				if (replacementAboExists(aboResponse,
						aboResponseWrapper.getAboResponseList())) {
					continue;
				}
				// A parse failure only logs and skips that one check; the other check and the
				// later abos still run.
				try {

					if (isAboExpired(aboResponse, dateNow)) {
						expiredAbos.add(aboResponse.getAboId());
					}

				} catch (ParseException e) {
					e.printStackTrace();
				}
				try {
					// This check and isAboExpired exclude each other. Expired needs today after
					// the display date, while this one needs today on or before it. A display date
					// two days ahead adds 2.
					if (aboExpiresSoon(aboResponse, dateNow)) {
						Date displayDate = aboResponse.getUsableToDisplayValue();
						expiringAbos.add(daysBetween(dateNow, displayDate));
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
		return new AboExpirations(expiringAbos, expiredAbos);
	}

	private static boolean replacementAboExists(AboResponse aboResponse,
			List<AboResponse> aboResponseList) {

		for (AboResponse copareAbo : aboResponseList) {
			if (isAboReplacement(aboResponse, copareAbo)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The reminder window depends on the abo's length from usableFrom to the display end. Seven
	 * days or less gives a 2-day window, longer gives 7. A 7-day abo with 3 days left is not
	 * reported, while a month-long one with 5 days left is.
	 */
	private static boolean aboExpiresSoon(AboResponse aboResponse,
			Date currentDate) throws ParseException {
		currentDate = cleanUpDate(currentDate);

		Date activationDate = cleanUpDate(aboResponse.getUsableFrom());

		Date expirationDate = aboResponse.getUsableToDisplayValue();

		if (currentDate.before(expirationDate)
				|| currentDate.equals(expirationDate)) {
			int daysUntilExpiration = daysBetween(activationDate,
					expirationDate);

			int daysUntilReminderHasToStart = daysUntilExpiration <= REMIND_DAYS_ABO_LONG ? REMIND_DAYS_ABO_SHORT
					: REMIND_DAYS_ABO_LONG;

			int daysUntilExpiry = daysBetween(currentDate, expirationDate);
			if (daysUntilExpiry <= daysUntilReminderHasToStart) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whole days between the two dates with the time stripped. Integer division truncates, and the
	 * result is negative when the second date is earlier.
	 */
	private static int daysBetween(Date currentDate, Date expiration)
			throws ParseException {
		currentDate = cleanUpDate(currentDate);
		expiration = cleanUpDate(expiration);

		long diff = expiration.getTime() - currentDate.getTime();

		return ((int) (diff / (1000 * 60 * 60 * 24)));

	}

	/**
	 * An abo is expired from usableTo's calendar day on, because the display date is the day
	 * before.
	 */
	private static boolean isAboExpired(AboResponse aboResponse,
			Date currentDate) throws ParseException {
		currentDate = cleanUpDate(currentDate);
		return currentDate.after(aboResponse.getUsableToDisplayValue());
	}

	/**
	 * A match needs an equal Verbund id, an equal sorted zone string, and the compare abo starting
	 * on the calendar day of this abo's usableTo. A parse error counts as no replacement.
	 */
	private static boolean isAboReplacement(
			AboResponse aboCheckForReplacement,
			AboResponse aboCompareWithForReplacement) {

		if (aboCheckForReplacement.getVerbundId() != aboCompareWithForReplacement
				.getVerbundId()) {
			return false;
		}
		if (!aboCheckForReplacement.getValidZonesSorted().equals(
				aboCompareWithForReplacement.getValidZonesSorted())) {
			return false;
		}

		boolean isDateFollowing;
		try {
			isDateFollowing = isDateFollowing(
					aboCheckForReplacement.getUsableTo(),
					aboCompareWithForReplacement.getUsableFrom());
		} catch (ParseException e) {
			return false;
		}
		if (!isDateFollowing) {
			return false;
		}

		return true;
	}

	private static boolean isDateFollowing(Date expirationDate,
			Date activationDate) throws ParseException {

		boolean isActivationDateNextDayAfterExpirationDate = cleanUpDate(
				expirationDate).equals(cleanUpDate(activationDate));

		return isActivationDateNextDayAfterExpirationDate;
	}

	/**
	 * Formatting as day/month/year and parsing back yields midnight of that day in the default
	 * time zone.
	 */
	private static Date cleanUpDate(Date date) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		return sdf.parse(sdf.format(date));
	}

	public static void setDateNow(Date dateNow) throws ParseException {
		dateNow = cleanUpDate(dateNow);
		AboValidityCheck.dateNow = dateNow;
	}
}
