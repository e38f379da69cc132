package ch.sbb.spc;

/**
 * Callback for FingerprintUIHelper.java.
 */
interface FingerprintUIHelperListener {
  /**
   * Called 1300 ms after a successful match.
   */
  void onAuthenticated();

  /**
   * Called 1600 ms after an error that stopListening did not cause.
   */
  void onError();
}
