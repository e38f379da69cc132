/*
 * Declares storage operations on checkout station entries. These cover activating, updating and
 * removing an entry, listing all entries or only checked ones, and finding one by its didok value.
 */
package ch.quaberen.mobile.android.sdk.storage.repository.database;

import ch.quaberen.mobile.android.sdk.storage.database.model.CheckoutStation;
import ch.quaberen.mobile.android.sdk.storage.database.model.StationDAO;

import java.util.List;

public interface CheckoutRepository {
    void activateCheckoutStationEntry(StationDAO station);
    void updateCheckoutStationEntry(CheckoutStation station);
    void cleanupCheckoutEntry(CheckoutStation station);
    List<CheckoutStation> getCheckoutEntries();
    List<CheckoutStation> getActiveCheckoutEntries();
    CheckoutStation getStationFromId(String didok);
}
