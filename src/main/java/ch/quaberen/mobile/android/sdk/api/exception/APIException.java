/*
 * Checked exception that carries the decoded APIError, so subscribers can read its code and
 * message.
 */
package ch.quaberen.mobile.android.sdk.api.exception;

public class APIException extends Exception {

  private final APIError apiError;

  public APIException(APIError apiError) {
    this.apiError = apiError;
  }

  public APIError getAPIError() {
    return apiError;
  }

}
