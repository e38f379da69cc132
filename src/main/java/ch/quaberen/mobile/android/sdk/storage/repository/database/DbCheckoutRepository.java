/*
 * Keeps checkout station rows in a database through the ORMLite DAO obtained from the open helper.
 * The didok column is the lookup key for reads and deletes. Activation either bumps an existing
 * row's count and marks it checked, or creates a new row from a StationDAO. The listing returns
 * rows sorted by name, and the active list filters that sorted list in memory.
 */
package ch.quaberen.mobile.android.sdk.storage.repository.database;

import ch.quaberen.mobile.android.sdk.storage.database.SDKQuaberenOpenhelper;
import ch.quaberen.mobile.android.sdk.storage.database.model.CheckoutStation;
import ch.quaberen.mobile.android.sdk.storage.database.model.StationDAO;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DbCheckoutRepository implements CheckoutRepository {

    private final SDKQuaberenOpenhelper quaberenOpenhelper;

    public DbCheckoutRepository(SDKQuaberenOpenhelper quaberenOpenhelper) {
        this.quaberenOpenhelper = quaberenOpenhelper;
    }

    /**
     * Invalid stations are ignored without notice, and SQL errors are rethrown as unchecked
     * RuntimeException.
     */
    public void activateCheckoutStationEntry(StationDAO station) {
        if (station.isValidStation()) {
            try {
                CheckoutStation checkoutStation = quaberenOpenhelper.getCheckoutStationDao().queryBuilder()
                        .where()
                        .eq("didok", station.getDidok())
                        .queryForFirst();

                // Only the first row with a matching didok is touched. For example, a station
                // already stored gets addCount and checked set to true, and createOrUpdate writes
                // it back.
                if (checkoutStation != null) {
                    checkoutStation.addCount();
                    checkoutStation.setChecked(true);
                    quaberenOpenhelper.getCheckoutStationDao().createOrUpdate(checkoutStation);
                } else {
                    // A new row takes all of its values from the CheckoutStation constructor;
                    // neither count nor checked is set here.
                    CheckoutStation newCheckoutStation = new CheckoutStation(station);
                    quaberenOpenhelper.getCheckoutStationDao().createOrUpdate(newCheckoutStation);
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void updateCheckoutStationEntry(CheckoutStation checkoutStation) {
        // Uses the same validity gate as activation; createOrUpdate inserts the row or overwrites
        // it by the DAO's id.
        if (checkoutStation.isValidStation()) {
            try {
                quaberenOpenhelper.getCheckoutStationDao().createOrUpdate(checkoutStation);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Deletes every row whose didok equals the given station's, with no validity check beforehand.
     */
    public void cleanupCheckoutEntry(CheckoutStation checkoutStation) {
        try {
            DeleteBuilder<CheckoutStation, String> deleteBuilder = quaberenOpenhelper.getCheckoutStationDao().deleteBuilder();
            Where<CheckoutStation, String> where = deleteBuilder.where();
            where.eq("didok", checkoutStation.getDidok());
            deleteBuilder.delete();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public List<CheckoutStation> getCheckoutEntries() {
        List<CheckoutStation> stations = null;
        // A failing query is swallowed and yields an empty list, so callers cannot tell an error
        // from an empty table.
        try {
            stations = quaberenOpenhelper.getCheckoutStationDao().queryBuilder()
                    .orderBy("name", true)
                    .query();
        } catch (SQLException e) {
        }
        return stations == null ? new ArrayList<>() : stations;
    }

    /**
     * Keeps the name order of getCheckoutEntries. For example, stations A (checked), B and C
     * (checked) give [A, C].
     */
    public List<CheckoutStation> getActiveCheckoutEntries() {
        List<CheckoutStation> stations = getCheckoutEntries();
        List<CheckoutStation> activeStations = new ArrayList<>();
        for (CheckoutStation station : stations) {
            if (station.isChecked()) {
                activeStations.add(station);
            }
        }
        return activeStations;
    }

    /**
     * Returns null both when no row matches and when the query fails; in the failure case the
     * stack trace is printed first.
     */
    public CheckoutStation getStationFromId(String didok) {
        try {
            return quaberenOpenhelper.getCheckoutStationDao()
                    .queryBuilder()
                    .where()
                    .eq("didok", didok)
                    .queryForFirst();
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
        return null;
    }
}
