package ch.sbb.spc;

/**
 * Internal error codes complementing {@link RequestListener}.
 */
interface RequestListenerInternal {

  /**
   * Intended error code only for internal use in case the login request executed
   * a successful registration.
   */
  int SPC_ERROR_INTERNAL_REGISTRATION_IN_LOGIN_REQUEST = 20001;
}
