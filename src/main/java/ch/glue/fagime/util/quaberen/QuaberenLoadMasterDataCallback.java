/*
 * Listener signalling only whether loading master data finished or failed.
 */
package ch.glue.fagime.util.quaberen;

public interface QuaberenLoadMasterDataCallback {

    void onLoadMasterDataSuccess();

    void onLoadMasterDataError(Throwable error);
}
