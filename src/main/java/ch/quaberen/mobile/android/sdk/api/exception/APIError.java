/*
 * Holds the numeric code and message that the backend sends in an error body. BaseService creates
 * it by passing the error body through Retrofit's converter and wraps it in an APIException.
 */
package ch.quaberen.mobile.android.sdk.api.exception;

public class APIError {

  /**
   * Fields are set here or by the body converter; neither value is checked, so the message may be
   * null.
   */
  public APIError(int errorCode, String errorMessage) {
    this.errorMessage = errorMessage;
    this.errorCode = errorCode;
  }

  private String errorMessage;
  private int errorCode;

  public String getErrorMessage() {
    return errorMessage;
  }

  public int getErrorCode() {
    return errorCode;
  }

  /**
   * Integer constants to compare against getErrorCode. All values are distinct but not contiguous,
   * grouped as 100 to 109, 202 to 207, 400 to 405, 500, 600 to 605 and 701 to 709. Compile-time
   * static constants are allowed in this non-static inner class, so they are read as
   * APIError.Code.NAME without any instance.
   */
  public class Code {
    public static final int UNKNOWN_API_ERROR = 100;
    public final static int AUTORISATION_ERROR = 101;
    public final static int USER_BLOCKED = 102;
    public final static int START_STATION_NULL = 103;
    public final static int APP_VERSION_TOO_OLD = 104;
    public final static int INVALID_DEVICE_TIME = 105;
    public final static int INPUT_LENGTH_EXCEEDED = 106;
    public final static int UNSUPPORTED_CHANNNEL = 107;
    public final static int NO_PAYMENT_AUTHORIZATION = 108;
    public final static int PAYMENT_METHOD_EXPIRED = 109;
    public final static int ABO_NR_NOT_IN_KUBA = 600;
    public final static int ABO_ADDED_TWICE = 602;
    public final static int KUBA_ERROR = 604;
    public final static int SWISSPASS_ABO_NOT_DELETABLE = 605;
    public final static int AUTOCHECKOUT = 500;
    public final static int NO_TRACK_FOUND = 202;
    public final static int TRACK_ALREADY_CHECKED_OUT = 203;
    public final static int DUPLICATED_CHECKIN = 207;
    public final static int PHONE_NUMBER_NO_CORRECT_FORMAT = 400;
    public final static int UNABLE_SEND_VALIDATION_SMS = 401;
    public final static int WRONG_TOKEN = 402;
    public final static int UNABLE_VERIFY_PHONE_ALIAS = 403;
    public final static int PHONE_VALIDATION_MAX_TRIES_ERROR = 404;
    public final static int PHONE_VALIDATION_NUMBER_BLACKLISTED_ERROR = 405;
    public final static int NO_CC_ALIAS_GIVEN = 703;
    public final static int NO_NAME_GIVEN = 704;
    public final static int CC_EXPM_EXPY_MISSING = 705;
    public final static int NO_BIRTHDATE_GIVEN = 701;
    public final static int CUSTOMER_TOO_YOUNG = 702;
    public final static int NOT_SUPPORTED_ABO = 601;
    public static final int FARE_REDUCTION_MANDATORY = 706;
    public static final int SWISSPASS_INVALID_CUSTOMER_NUMBER = 707;
    public static final int SWISSPASS_NO_MATCH = 708;
    public static final int TWINT_NOT_ALLOWED = 709;
  }
}
