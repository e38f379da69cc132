/*
 * Stores a station row in its own CheckoutStation table, reusing every StationDAO column and
 * adding a counter and a boolean flag. Copying a StationDAO starts the counter at 1 with the flag
 * set, and addCount raises the counter by one.
 */
package ch.quaberen.mobile.android.sdk.storage.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "CheckoutStation")
public class CheckoutStation extends StationDAO {

    @DatabaseField(columnName = "checkoutCount")
    public int checkoutCount;

    @DatabaseField(columnName = "checkoutStationState")
    public boolean checkoutState;

    /**
     * No-argument constructor for ORMLite. It leaves the count at 0 and the flag false.
     */
    public CheckoutStation() {

    }

    public CheckoutStation(StationDAO stationDAO) {
        super(stationDAO);
        this.checkoutCount = 1;
        this.checkoutState = true;
    }

    public int getCheckoutCount() {
        return checkoutCount;
    }

    public void setCheckoutCount(int checkoutCount) {
        this.checkoutCount = checkoutCount;
    }

    public void addCount() {
        this.checkoutCount++;
    }

    public boolean isChecked() {
        return checkoutState;
    }

    public void setChecked(boolean checkoutState) {
        this.checkoutState = checkoutState;
    }
}
