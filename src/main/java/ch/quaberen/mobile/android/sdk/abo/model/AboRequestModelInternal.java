package ch.quaberen.mobile.android.sdk.abo.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class AboRequestModelInternal implements Serializable {

	@SerializedName("aboTyp")
	private String aboTyp;
	/**
	 * Here lokalnetz is a boxed Integer and may be null, and Gson's default settings leave null
	 * fields out of the JSON. aboNo and allZones are primitives that are always written, as 0 and
	 * false when unset.
	 */
	@SerializedName("lokalnetz")
	private Integer lokalnetz;
	@SerializedName("aboNo")
	private int aboNo;
	@SerializedName("verbundId")
	private Integer verbundId;
	@SerializedName("travellingclass")
	private Integer travellingclass;
	@SerializedName("zones")
	private List<Integer> zones;
	@SerializedName("allZones")
	private boolean allZones;
	@SerializedName("usableTo")
	private Date usableTo;

	public String getAboTyp() {
		return aboTyp;
	}

	public void setAboTyp(String aboTyp) {
		this.aboTyp = aboTyp;
	}

	public Integer getLokalnetz() {
		return lokalnetz;
	}

	public void setLokalnetz(Integer lokalnetz) {
		this.lokalnetz = lokalnetz;
	}

	public int getAboNo() {
		return aboNo;
	}

	public void setAboNo(int aboNo) {
		this.aboNo = aboNo;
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

	public Date getUsableTo() {
		return usableTo;
	}

	public void setUsableTo(Date usableTo) {
		this.usableTo = usableTo;
	}

	public boolean isAllZones() {
		return allZones;
	}

	public void setAllZones(boolean allZones) {
		this.allZones = allZones;
	}
}
