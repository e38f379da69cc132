package ch.sbb.spc;

/**
 * Reauthentication methods.
 */
public enum ReauthenticationMethod {
  /**
   * Reauthenticate the user with the device's screen lock.
   */
  DEVICE_SCREENLOCK,
  /**
   * Reauthenticate the user with a device fingerprint.
   */
  FINGERPRINT_ONLY,
  /**
   * Reauthenticate the user with a password.
   */
  PASSWORD
}
