/*
 * Pairs the abo list with a set of abo ids that validateAbos leaves out of expiry reporting. When
 * a field is null, both getters return a new empty collection that is not stored. Changes to that
 * returned collection are therefore lost, and addAboIdToSilentSet creates the set instead.
 */
package ch.quaberen.mobile.android.sdk.abo.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AboResponseWrapper {

	private List<AboResponse> list;
	private Set<Integer> silentAboSet;

	public AboResponseWrapper(List<AboResponse> aboResponseList, HashSet<Integer> silentAboSet) {
		this.list = aboResponseList;
		this.silentAboSet =  silentAboSet;
	}

	public List<AboResponse> getAboResponseList() {
		if (list == null) {
			return new ArrayList<>();
		}
		return list;
	}

	public void setList(List<AboResponse> model) {
		this.list = model;
	}

	public Set<Integer> getSilentAboSet() {
		if (silentAboSet == null) {
			return new HashSet<>();
		}
		return silentAboSet;
	}

	public void addAboIdToSilentSet(int aboId){
		if (silentAboSet == null) {
			silentAboSet = new HashSet<>();
		}
		silentAboSet.add(aboId);
	}

	/**
	 * On a null set this creates an empty one, so the set exists afterwards even though nothing
	 * was removed.
	 */
	public void removeAboIdFromSilentSet(int aboId){
		if (silentAboSet == null) {
			silentAboSet = new HashSet<>();
		} else if (silentAboSet.contains(aboId)) {
			silentAboSet.remove(aboId);
		}
	}
}
