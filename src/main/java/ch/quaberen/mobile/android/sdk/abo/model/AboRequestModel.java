/*
 * Serializable carrier for the data of a new abo to register: local network number, abo type,
 * Verbund id, travelling class, zone list, all-zones flag and usableTo date. It holds values
 * through plain accessors with no checks, so nulls pass through unchanged.
 */
package ch.quaberen.mobile.android.sdk.abo.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * This class is used to transport data of a new abojournement to the server for
 * registration.
 * 
 */

public class AboRequestModel implements Serializable {

	/**
	 * A primitive int, so it is 0 when never set, while the boxed Integer fields stay null.
	 */
	private int lokalnetz;
	private String aboTyp;
	private Integer verbundId;
	private Integer travellingclass;
	private List<Integer> zones;
	private boolean allZones;
	private Date usableTo;

	public int getLokalnetz() {
		return lokalnetz;
	}

	public void setLokalnetz(int lokalnetz) {
		this.lokalnetz = lokalnetz;
	}

	public String getAboTyp() {
		return aboTyp;
	}

	public void setAboTyp(String aboTyp) {
		this.aboTyp = aboTyp;
	}

	public Integer getVerbundId() {
		return verbundId;
	}

	public void setVerbundId(Integer verbundId) {
		this.verbundId = verbundId;
	}

	public Integer getTravellingclass() {
		return travellingclass;
	}

	public void setTravellingclass(Integer travellingclass) {
		this.travellingclass = travellingclass;
	}

	public List<Integer> getZones() {
		return zones;
	}

	public void setZones(List<Integer> zones) {
		this.zones = zones;
	}

	public boolean isAllZones() {
		return allZones;
	}

	public void setAllZones(boolean allZones) {
		this.allZones = allZones;
	}

	public Date getUsableTo() {
		return usableTo;
	}

	public void setUsableTo(Date usableTo) {
		this.usableTo = usableTo;
	}
}
