package ch.sbb.spc;

/**
 * Response class to populate data related the result of running a request.
 */
public class Response {
  /**
   * The error code.
   */
  private int errorCode;

  /**
   * The developer error message.
   */
  private String developerErrorMessage;

  /**
   * The user error message.
   */
  private String userErrorMessage;

  /**
   * Instantiates a new response.
   */
  public Response() {
    // An error code of 0 equals RequestListener.SPC_ERROR_NO_ERROR; messages start empty rather
    // than null.
    this.errorCode = 0;
    this.developerErrorMessage = "";
    this.userErrorMessage = "";
  }

  /**
   * Instantiates a new response.
   *
   * @param errorCode            the error code
   * @param developerErrorMessage the developer error message
   */
  public Response(int errorCode, String developerErrorMessage) {
    // The user message is set to empty; the developer message is stored as given and may be null.
    this.errorCode = errorCode;
    this.developerErrorMessage = developerErrorMessage;
    this.userErrorMessage = "";
  }

  /**
   * Instantiates a new response.
   *
   * @param errorCode            the error code
   * @param developerErrorMessage the developer error message
   * @param userErrorMessage      the user error message
   */
  public Response(int errorCode, String developerErrorMessage, String userErrorMessage) {
    this.errorCode = errorCode;
    this.developerErrorMessage = developerErrorMessage;
    this.userErrorMessage = userErrorMessage;
  }

  /**
   * Instantiates a new response, copy contructor.
   *
   * @param response the response to be copied
   */
  public Response(Response response) {
    // Copies all three fields; a null argument throws NullPointerException.
    this.errorCode = response.getErrorCode();
    this.developerErrorMessage = response.getDeveloperErrorMessage();
    this.userErrorMessage = response.getUserErrorMessage();
  }

  /**
   * Gets the developer error message.
   *
   * @return the developer error message
   */
  public String getDeveloperErrorMessage() {
    return developerErrorMessage;
  }

  /**
   * Sets the developer error message.
   *
   * @param developerErrorMessage the new developer error message
   */
  public void setDeveloperErrorMessage(String developerErrorMessage) {
    this.developerErrorMessage = developerErrorMessage;
  }

  /**
   * Gets the error code.
   *
   * @return the error code
   */
  public int getErrorCode() {
    return errorCode;
  }

  /**
   * Sets the error code.
   *
   * @param errorCode the new error code
   */
  public void setErrorCode(int errorCode) {
    // Any int is accepted; codes are not checked against the RequestListener constants.
    this.errorCode = errorCode;
  }

  /**
   * Gets the user error message.
   *
   * @return the user error message
   */
  public String getUserErrorMessage() {
    return userErrorMessage;
  }

  /**
   * Sets the user error message.
   *
   * @param userErrorMessage the new user error message
   */
  public void setUserErrorMessage(String userErrorMessage) {
    this.userErrorMessage = userErrorMessage;
  }
}
