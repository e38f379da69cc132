/*
 * Callbacks for an unknown request id and a processed response.
 */
package ch.sbb.spc;

interface CustomTabListener {
    void onRequestNotFound(String requestId);
    void onResponseProcessed();
}
