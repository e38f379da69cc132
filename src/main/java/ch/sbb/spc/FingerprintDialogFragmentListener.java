/*
 * Callbacks through which the fingerprint dialog reports its outcome, each carrying the request
 * id.
 */
package ch.sbb.spc;

/**
 * Callback for fingerprint dialog.
 */
interface FingerprintDialogFragmentListener {
  void onSuccess(String requestId);

  void onBackup(String requestId);

  void onCancel(String requestId);

  void onError(String requestId, int errorCode, String errorMessage);
}
