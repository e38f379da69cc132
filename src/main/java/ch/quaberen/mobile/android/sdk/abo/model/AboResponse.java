/*
 * Holds one registered abo as received from the server, with Gson @SerializedName keys mapping the
 * JSON fields. Besides plain accessors it derives a display end date: getUsableToDisplayValue
 * moves usableTo back one calendar day and strips the time. AboValidityCheck treats that day as
 * the last usable one. getVerbundId turns a missing Verbund id into 0, so the id can be compared
 * as a plain int.
 */
package ch.quaberen.mobile.android.sdk.abo.model;

import ch.quaberen.mobile.android.sdk.utils.helper.DateConverter;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * This class is used to transport data of a registered abojournement from the
 * server to the client.
 * 
 */

public class AboResponse implements Serializable {

	@SerializedName("aboNo")
	private int aboNo;
	/**
	 * The JSON key "id" fills aboId. AboValidityCheck reports this value and the silent set holds
	 * it, whereas aboNo is a separate field.
	 */
	@SerializedName("id")
	private int aboId;
	@SerializedName("aboTyp")
	private String aboTyp;
	@SerializedName("verbundId")
	private Integer verbundId;
	@SerializedName("verbundName")
	private String verbundName;
	@SerializedName("basecardNumber")
	private String basecardNumber;
	@SerializedName("externalFormattedCustomerId")
	private String externalFormattedCustomerId;
	@SerializedName("articleId")
	private Integer articleId;
	@SerializedName("articleDescription")
	private String articleDescription;
	@SerializedName("travellingclass")
	private Integer travellingclass;
	/**
	 * Zones as one pre-sorted string. AboValidityCheck compares it with equals, so only identical
	 * strings count as the same zones for a replacement.
	 */
	@SerializedName("validZonesSorted")
	private String validZonesSorted;
	@SerializedName("usableFrom")
	private Date usableFrom;
	/**
	 * The display value and the expiry checks treat the day before this date as the last usable
	 * day.
	 */
	@SerializedName("usableTo")
	private Date usableTo;
	/**
	 * A primitive int, so a missing key leaves it 0.
	 */
	@SerializedName("lokalnetz")
	private int lokalnetz;
	@SerializedName("lokalnetzName")
	private String lokalnetzName;
	@SerializedName("fromSwissPass")
	private boolean fromSwissPass;

	public int getLokalnetz() {
		return lokalnetz;
	}

	public void setLokalnetz(int lokalnetz) {
		this.lokalnetz = lokalnetz;
	}
	
	public String getLokalnetzName() {
		return lokalnetzName;
	}

	public void setLokalnetzName(String lokalnetzName) {
		this.lokalnetzName = lokalnetzName;
	}
	
	public String getAboTyp() {
		return aboTyp;
	}

	public void setAboTyp(String aboTyp) {
		this.aboTyp = aboTyp;
	}

	public int getAboNo() {
		return aboNo;
	}

	public void setAboNo(int aboNo) {
		this.aboNo = aboNo;
	}

	/**
	 * Unboxes the Integer field. A null verbundId is returned as 0.
	 */
	public int getVerbundId() {
		// Because null maps to 0, isAboReplacement can compare ids with != without unboxing null,
		// and two abos without a Verbund id match on this field.
		return verbundId != null ? verbundId : 0;
	}

	public void setVerbundId(Integer verbundId) {
		this.verbundId = verbundId;
	}

	public String getBasecardNumber() {
		return basecardNumber;
	}

	public void setBasecardNumber(String basecardNumber) {
		this.basecardNumber = basecardNumber;
	}

	public String getExternalFormattedCustomerId() {
		return externalFormattedCustomerId;
	}

	public void setExternalFormattedCustomerId(
			String externalFormattedCustomerId) {
		this.externalFormattedCustomerId = externalFormattedCustomerId;
	}

	public Integer getArticleId() {
		return articleId;
	}

	public void setArticleId(Integer articleId) {
		this.articleId = articleId;
	}

	public String getArticleDescription() {
		return articleDescription;
	}

	public void setArticleDescription(String articleDescription) {
		this.articleDescription = articleDescription;
	}

	public Integer getTravellingclass() {
		return travellingclass;
	}

	public void setTravellingclass(Integer travellingclass) {
		this.travellingclass = travellingclass;
	}

	public String getValidZonesSorted() {
		return validZonesSorted;
	}

	public void setValidZonesSorted(String validZonesSorted) {
		this.validZonesSorted = validZonesSorted;
	}

	public Date getUsableFrom() {
		return usableFrom;
	}

	public void setUsableFrom(Date usableFrom) {
		this.usableFrom = usableFrom;
	}

	public Date getUsableTo() {
		return usableTo;
	}

	public void setUsableTo(Date usableTo) {
		this.usableTo = usableTo;
	}

	public String getVerbundName() {
		return verbundName;
	}

	public void setVerbundName(String verbundName) {
		this.verbundName = verbundName;
	}

	public int getAboId() {
		return aboId;
	}

	public void setAboId(int aboId) {
		this.aboId = aboId;
	}

	public boolean isFromSwissPass() {
		return fromSwissPass;
	}

	public void setFromSwissPass(boolean fromSwissPass) {
		this.fromSwissPass = fromSwissPass;
	}
	
	/**
	 * Returns the date to display for usableTo: the day before usableTo,
	 * without time of day.
	 * 
	 * @return Date 
	 */
	public Date getUsableToDisplayValue() {
		
		return convertUsableToToDisplayValue(this.usableTo);
	}
	
	/**
	 * Moves the given date back by one day and strips the time of day.
	 * 
	 * @param date usableTo
	 * @return Date 
	 */
	private Date convertUsableToToDisplayValue(Date date){
		
		Calendar cal = DateConverter.toCalendar(date);
		// Calendar.add rolls over month and year boundaries, so the first of a month becomes the
		// last day of the previous month. Day 10 at 00:30 becomes day 9 at 00:00 after
		// cleanUpDate.
		cal.add(Calendar.DATE, -1);

		return cleanUpDate(DateConverter.toDate(cal));
	}
	
	/**
	 * Unlike the AboValidityCheck version, a parse failure here returns the input unchanged
	 * instead of throwing, so getUsableToDisplayValue declares no ParseException.
	 */
	private static Date cleanUpDate(Date date) {
		SimpleDateFormat sdf;
		Date cleanedUpDate;
		sdf = new SimpleDateFormat("dd/MM/yyyy");
		try {
			cleanedUpDate = sdf.parse(sdf.format(date));
		} catch (ParseException e) {
			cleanedUpDate = date;
		}
		
		return cleanedUpDate;
	}
}
