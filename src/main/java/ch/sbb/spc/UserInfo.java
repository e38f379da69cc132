/*
 * Gson model of user profile data, with JSON keys mapped to field names through SerializedName.
 * The birthdate and last data update are kept as strings in their wire formats and parsed to Date
 * on every getter call. The copy constructor formats those Dates back into the same patterns, so a
 * copy serializes the same way as the original.
 */
package ch.sbb.spc;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * User Info class contains all data from a UserInfo Object
 */
public class UserInfo {

	/**
	 * Pattern shared by the copy constructor and getBirthdate, so formatting and parsing agree.
	 */
	private static final String BIRTHDATE_FORMAT_STRING = "yyyy-MM-dd";
	/**
	 * Pattern shared by the copy constructor and getLastDataUpdate.
	 */
	private static final String LAST_DATA_UPDATE_FORMAT_STRING = "yyyy-MM-dd HH:mm:ss";

	@SerializedName("givenname")
	private String firstName;

	@SerializedName("sn")
	private String lastName;

	@SerializedName("gender")
	private UserInfoGender gender;

	@SerializedName("contactEmail")
	private String contactEmail;

	@SerializedName("salutation")
	private String salutation;

	@SerializedName("birthdate")
	private String birthdate;

	@SerializedName("street")
	private String street;

	@SerializedName("postalCode")
	private String zipcode;

	@SerializedName("l")
	private String town;

	@SerializedName("c")
	private String country;

	@SerializedName("tkid")
	private String tkid;

	@SerializedName("SPIdPUID")
	private String spIdPUID;

	@SerializedName("displayLanguage")
	private String displayLanguage;

	@SerializedName("title")
	private String title;

	@SerializedName("careOf")
	private String careOf;

	@SerializedName("postbox")
	private String postbox;

	@SerializedName("ckmNumber")
	private String ckmNumber;

	@SerializedName("roles")
	private List<String> roles;

	@SerializedName("authenEmail")
	private String authenEmail;

	@SerializedName("username")
	private String userID;

	@SerializedName("mobile")
	private String mobile;

	@SerializedName("lastDataUpdate")
	private String lastDataUpdate;


	/**
	 * Package-private copy constructor. It makes new formatters on each call, so no formatter
	 * state is shared between instances or threads. A null argument leaves every field null.
	 */
	UserInfo(UserInfo userInfo) {
		// Locale.US keeps the formatted digits and separators independent of the device locale.
		SimpleDateFormat dateFormatBirthdate = new SimpleDateFormat(BIRTHDATE_FORMAT_STRING, Locale.US);
		SimpleDateFormat dateFormatLastUpdate = new SimpleDateFormat(LAST_DATA_UPDATE_FORMAT_STRING, Locale.US);

		if(userInfo != null) {
			this.firstName = userInfo.getFirstName();
			this.lastName = userInfo.getLastName();
			this.gender = userInfo.getGender();
			this.contactEmail = userInfo.getContactEmail();
			this.salutation = userInfo.getSalutation();
			// The value goes through a Date and back to a string, so a stored birthdate that fails
			// to parse becomes null in the copy.
			this.birthdate = userInfo.getBirthdate() != null ? dateFormatBirthdate.format(userInfo.getBirthdate()) : null;
			this.street = userInfo.getStreet();
			this.zipcode = userInfo.getZipcode();
			this.town = userInfo.getTown();
			this.country = userInfo.getCountry();
			this.tkid = userInfo.getTKID();
			this.spIdPUID = userInfo.getSPIdPUID();
			this.displayLanguage = userInfo.getDisplayLanguage();
			this.title = userInfo.getTitle();
			this.careOf = userInfo.getCareOf();
			this.postbox = userInfo.getPostbox();
			this.ckmNumber = userInfo.getCKMNumber();
			// The list reference itself is assigned, so the copy and the source share one roles
			// list.
			this.roles = userInfo.getRoles();
			this.authenEmail = userInfo.getAuthenEmail();
			this.userID = userInfo.getUserID();
			this.mobile = userInfo.getMobile();
			// Takes the same parse-and-format round trip as the birthdate, with unparsable values
			// becoming null.
			this.lastDataUpdate = userInfo.getLastDataUpdate() != null ? dateFormatLastUpdate.format(userInfo.getLastDataUpdate()) : null;
		}
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public UserInfoGender getGender() {
		return gender;
	}

	public String getContactEmail() {
		return contactEmail;
	}

	public String getSalutation() {
		return salutation;
	}

	/**
	 * Parses the stored string on every call and returns a new Date each time; it returns null
	 * when the value is absent or does not match the pattern.
	 */
	public Date getBirthdate() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(BIRTHDATE_FORMAT_STRING, Locale.US);

		if (birthdate == null) {
			return null;
		} else {
			try {
				return dateFormat.parse(birthdate);
			} catch (ParseException e) {
				return null;
			}
		}
	}

	public String getStreet() {
		return street;
	}

	public String getZipcode() {
		return zipcode;
	}

	public String getTown() {
		return town;
	}

	public String getCountry() {
		return country;
	}

	public String getTKID() {
		return tkid;
	}

	public String getSPIdPUID() {
		return spIdPUID;
	}

	public String getDisplayLanguage() {
		return displayLanguage;
	}

	public String getTitle() {
		return title;
	}

	public String getCareOf() {
		return careOf;
	}

	public String getPostbox() {
		return postbox;
	}

	public String getCKMNumber() {
		return ckmNumber;
	}

	public List<String> getRoles() {
		return roles;
	}

	public String getAuthenEmail() {
		return authenEmail;
	}

	public String getUserID() {
		return userID;
	}

	public String getMobile() {
		return mobile;
	}

	/**
	 * Returns null both for a missing value and for one that does not match the date-and-time
	 * pattern.
	 */
	public Date getLastDataUpdate() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(LAST_DATA_UPDATE_FORMAT_STRING, Locale.US);

		if (lastDataUpdate == null) {
			return null;
		} else {
			try {
				return dateFormat.parse(lastDataUpdate);
			} catch (ParseException e) {
				return null;
			}
		}
	}

}
