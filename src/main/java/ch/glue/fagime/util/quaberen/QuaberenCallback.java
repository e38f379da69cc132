/*
 * Generic listener receiving either an async result of type T or its failure.
 */
package ch.glue.fagime.util.quaberen;

public interface QuaberenCallback<T> {

    void onSuccess(T returnValue);

    void onError(Throwable error);
}
