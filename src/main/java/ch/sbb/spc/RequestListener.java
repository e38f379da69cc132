package ch.sbb.spc;

/**
 * The listener interface for receiving results and errors.
 *
 * @param <T> the generic type.
 */
public interface RequestListener<T> {

  /**
   * no error.
   */
  int SPC_ERROR_NO_ERROR = 0;

  /**
   * I/O error.
   */
  int SPC_ERROR_IO = 10001;

  /**
   * access denied.
   */
  int SPC_ERROR_ACCESS_DENIED = 10002;

  /**
   * invalid token.
   */
  int SPC_ERROR_INVALID_TOKEN = 10003;

  /**
   * operation cancelled.
   */
  int SPC_ERROR_CANCELLED = 10004;

  /**
   * no web browser found.
   */
  int SPC_ERROR_NO_WEB_BROWSER_FOUND = 10005;

  /**
   * user already logged in.
   */
  int SPC_ERROR_USER_LOGGED_IN = 10006;

  /**
   * terms not accepted.
   */
  int SPC_ERROR_TERMS_NOT_ACCEPTED = 10008;

  /**
   * blocked s-id.
   */
  int SPC_ERROR_BLOCKED_SWISSPASS = 10009;

  /**
   * missing s-id.
   */
  int SPC_ERROR_MISSING_SWISSPASS = 10010;

  /**
   * too many s-id activations.
   */
  int SPC_ERROR_TOO_MANY_SWISSPASS_ACTIVATIONS = 10011;

  /**
   * invalid medium id.
   */
  int SPC_ERROR_INVALID_MEDIUM_ID = 10012;

  /**
   * On result.
   *
   * @param response the result
   */
  void onResult(final T response);
}
