package ch.quaberen.mobile.android.sdk.abo.model;

import java.util.List;

/**
 * This class is a wrapper for the validaton check of a list of abonnements.
 * It holds the remaining days of expiring abonnements and the ids of expired ones.
 */

public class AboExpirations {
	/**
	 * Holds remaining day counts of expiring abos, not ids. expiredAbos holds ids. Both lists are
	 * kept as passed in.
	 */
	private final List<Integer> expiringAbos;
	private final List<Integer> expiredAbos;

	public AboExpirations(List<Integer> expiringAbos, List<Integer> expiredAbos) {
		this.expiringAbos = expiringAbos;
		this.expiredAbos = expiredAbos;
	}

	public List<Integer> getExpiringAbos() {
		return expiringAbos;
	}

	public List<Integer> getExpiredAbos() {
		return expiredAbos;
	}
}
