/*
 * Reports an asynchronous call's result or failure, tagged with its call ID.
 */
package ch.glue.fagime.fcm;

public interface AsyncCallback<T> {
    void onSuccess(long callId, T result);

    void onError(long callId, Throwable t);
}
