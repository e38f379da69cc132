/*
 * Manages the SQLite schema for the SDK's track, tracking point, control ticket, station, event
 * and checkout station tables through ORMLite. onCreate creates each mapped table only if it is
 * missing. onUpgrade walks the stored schema version one step at a time up to DATABASE_VERSION,
 * then calls onCreate to add any table that is still absent. Migration helpers either run raw
 * ALTER or DROP statements, or copy a table into a temporary table, rebuild it from its mapped
 * class and copy the rows back column by column. The DAO getters lazily build one ORMLite Dao per
 * entity and cache it on this helper.
 */
package ch.quaberen.mobile.android.sdk.storage.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ch.quaberen.mobile.android.sdk.logging.Logger;
import ch.quaberen.mobile.android.sdk.storage.database.model.CheckoutStation;
import ch.quaberen.mobile.android.sdk.storage.database.model.ControlTicketInternal;
import ch.quaberen.mobile.android.sdk.storage.database.model.Event;
import ch.quaberen.mobile.android.sdk.storage.database.model.StationDAO;
import ch.quaberen.mobile.android.sdk.storage.database.model.TrackDAO;
import ch.quaberen.mobile.android.sdk.storage.database.model.TrackingPoint;
import ch.quaberen.mobile.android.sdk.utils.dagger.component.LibraryComponent;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;

public class SDKQuaberenOpenhelper extends OrmLiteSqliteOpenHelper {

    protected static final String DATABASE_NAME = "quaberenDB";
    /**
     * When this is higher than the stored version, the platform calls onUpgrade. The last step
     * there moves 16 to 17, so raising this number needs a matching new step.
     */
    private static final int DATABASE_VERSION = 17;

    /**
     * Each cached Dao stays null until its getter first builds it.
     */
    private Dao<TrackDAO, String> trackDao = null;
    private Dao<CheckoutStation, String> checkoutStationDao = null;
    private Dao<TrackingPoint, String> trackingPointDao = null;
    private Dao<ControlTicketInternal, Integer> controlTicketDao = null;
    private Dao<StationDAO, Integer> stationDao = null;
    private Dao<Event, Integer> eventDao = null;

    @Inject
    public SDKQuaberenOpenhelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Injection runs through the library component holder inside the constructor, so that
        // component must already exist when the helper is created.
        LibraryComponent.Holder.getLibraryComponent().inject(this);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        Logger.d("onCreate");

        // Because createTableIfNotExists leaves existing tables untouched, onUpgrade can call this
        // again at its end without affecting tables already in place.
        try {
            TableUtils.createTableIfNotExists(connectionSource, TrackDAO.class);
            TableUtils.createTableIfNotExists(connectionSource, TrackingPoint.class);
            TableUtils.createTableIfNotExists(connectionSource, ControlTicketInternal.class);
            TableUtils.createTableIfNotExists(connectionSource, StationDAO.class);
            TableUtils.createTableIfNotExists(connectionSource, Event.class);
            TableUtils.createTableIfNotExists(connectionSource, CheckoutStation.class);
        } catch (SQLException e) {
            Logger.e(e, "Can't create database");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int fromVersion, int toVersion) {
        Logger.d("upgrade from v%s to v%s", fromVersion, toVersion);

        // Each step runs only when fromVersion equals its number and then increments it, so the
        // checks cascade. For example, starting at 14 runs the speed column, then both version 16
        // migrations, then the checkout cleanup, in that order. Versions 1, 2 and 4 need no schema
        // change and only advance.
        if (fromVersion == 1) fromVersion++;

        if (fromVersion == 2) fromVersion++;

        // This bumps to 4 and the next check bumps to 5, so this one script covers both 3 to 4 and
        // 4 to 5.
        if (fromVersion == 3) {
            updateFrom3To5DBScript(sqLiteDatabase);
            fromVersion++;
        }

        if (fromVersion == 4) fromVersion++;

        // Dropping Station here relies on the final onCreate call to rebuild it, empty, from
        // StationDAO.
        if (fromVersion == 5) {
            deleteStationTable(sqLiteDatabase);
            fromVersion++;
        }

        if (fromVersion == 6) {
            deleteStationTable(sqLiteDatabase);
            fromVersion++;
        }

        if (fromVersion == 7) {
            updateFrom7DBScript(sqLiteDatabase);
            fromVersion++;
        }

        if (fromVersion == 8) {
            updateFrom8DBScript(sqLiteDatabase);
            fromVersion++;
        }

        if (fromVersion == 9) {
            deleteStationTable(sqLiteDatabase);
            fromVersion++;
        }

        if (fromVersion == 10) {
            deleteStationTable(sqLiteDatabase);
            fromVersion++;
        }

        // Versions 11, 12 and 13 each rebuild ControlTicket the same way, so starting at 11 runs
        // the copy three times.
        if (fromVersion == 11) {
            recreateControlTicketTable(sqLiteDatabase);
            fromVersion++;
        }

        if (fromVersion == 12) {
            recreateControlTicketTable(sqLiteDatabase);
            fromVersion++;
        }

        if (fromVersion == 13) {
            recreateControlTicketTable(sqLiteDatabase);
            fromVersion++;
        }

        if (fromVersion == 14) {
            addSpeedColumnToTrackingPointTable(sqLiteDatabase);
            fromVersion++;
        }

        // The ControlTicket copy runs before the Station copy; each handles its own errors, so a
        // failure in one does not skip the other.
        if (fromVersion == 15) {
            migrateControlTicketTableToVersion16(sqLiteDatabase);
            migrateStationTableToVersion16(sqLiteDatabase);

            fromVersion++;
        }

        if (fromVersion == 16) {
            deleteCorruptCheckoutStationEntry(sqLiteDatabase);
            fromVersion++;
        }

        // we execute that to create the table if we have nothing in the db
        onCreate(sqLiteDatabase);
    }

    /**
     * Removes CheckoutStation rows whose didok is 0 during the 16 to 17 step.
     */
    private void deleteCorruptCheckoutStationEntry(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("DELETE FROM CheckoutStation WHERE didok = 0");
    }

    /**
     * This uses getControlTicketValuesForVersion16, which drops verbundId and adds ticketId. The
     * old table therefore must already have a ticketId column, or reading the first row throws and
     * the catch below ends the copy.
     */
    private void migrateControlTicketTableToVersion16(SQLiteDatabase sqLiteDatabase) {
        try {
            // 1) create temp table with old data
            sqLiteDatabase.execSQL("CREATE TABLE ControlTicket_temp AS SELECT * FROM ControlTicket");

            // 2) remove old table
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS ControlTicket");

            // 3) re-create updated table
            TableUtils.createTableIfNotExists(connectionSource, ControlTicketInternal.class);

            // 4) create readable cursor over the old data
            Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM ControlTicket_temp", null);

            // 5) take any old value and insert to the new structure
            try {
                // moveToFirst returns false on an empty table, so the rebuilt table stays empty
                // and no row is read.
                if (c != null && c.moveToFirst()) {
                    do {
                        // The row is inserted by column name; any column of the new table not set
                        // here gets its default.
                        sqLiteDatabase.insert("ControlTicket", null, getControlTicketValuesForVersion16(c));
                    } while (c.moveToNext());
                }
            } finally {
                // The cursor is closed even if reading a row throws, before the outer catch
                // handles the exception.
                if (c != null) c.close();
            }

            // 6) remove temp table after import
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS ControlTicket_temp");
        } catch (SQLException e) {
            Logger.e(e, "Can't create table");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads each column by name from the temporary table; getColumnIndexOrThrow throws
     * IllegalArgumentException when a column is missing. travellingClass is read as a short and
     * the rest as strings.
     */
    private ContentValues getControlTicketValuesForVersion16(Cursor c) {
        ContentValues controlTicketValues = new ContentValues();
        controlTicketValues.put("validFrom", c.getString(c.getColumnIndexOrThrow("validFrom")));
        controlTicketValues.put("validUntil", c.getString(c.getColumnIndexOrThrow("validUntil")));
        controlTicketValues.put("fare", c.getString(c.getColumnIndexOrThrow("fare")));
        controlTicketValues.put("travellingClass", c.getShort(c.getColumnIndexOrThrow("travellingClass")));
        controlTicketValues.put("fqCode", c.getString(c.getColumnIndexOrThrow("fqCode")));
        controlTicketValues.put("validityArea", c.getString(c.getColumnIndexOrThrow("validityArea")));
        controlTicketValues.put("articleName", c.getString(c.getColumnIndexOrThrow("articleName")));
        controlTicketValues.put("barcodeBase64", c.getString(c.getColumnIndexOrThrow("barcodeBase64")));
        controlTicketValues.put("barcodeMimeType", c.getString(c.getColumnIndexOrThrow("barcodeMimeType")));
        controlTicketValues.put("ticketId", c.getString(c.getColumnIndexOrThrow("ticketId")));

        return controlTicketValues;
    }

    /**
     * Applies the same copy-and-rebuild sequence as the ControlTicket migration to Station,
     * keeping the five columns listed in getStationValuesForVersion16.
     */
    private void migrateStationTableToVersion16(SQLiteDatabase sqLiteDatabase) {
        try {
            // 1) create temp table with old data
            sqLiteDatabase.execSQL("CREATE TABLE Station_temp AS SELECT * FROM Station");

            // 2) remove old table
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Station");

            // 3) re-create updated table
            TableUtils.createTableIfNotExists(connectionSource, StationDAO.class);

            // 4) create readable cursor over the old data
            Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM Station_temp", null);

            // 5) take any old value and insert to the new structure
            try {
                if (c != null && c.moveToFirst()) {
                    do {
                        sqLiteDatabase.insert("Station", null, getStationValuesForVersion16(c));
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) c.close();
            }

            // 6) remove temp table after import
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Station_temp");
        } catch (SQLException e) {
            Logger.e(e, "Can't create table");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * didok is read as an int and lat and lng as doubles; with these getters a NULL numeric cell
     * comes back as 0.
     */
    private ContentValues getStationValuesForVersion16(Cursor c) {
        ContentValues stationValues = new ContentValues();
        stationValues.put("didok", c.getInt(c.getColumnIndexOrThrow("didok")));
        stationValues.put("name", c.getString(c.getColumnIndexOrThrow("name")));
        stationValues.put("lat", c.getDouble(c.getColumnIndexOrThrow("lat")));
        stationValues.put("lng", c.getDouble(c.getColumnIndexOrThrow("lng")));
        stationValues.put("meta", c.getString(c.getColumnIndexOrThrow("meta")));

        return stationValues;
    }

    /**
     * Used for versions 11 to 13. It copies rows through getNewControlTicketValues, which keeps
     * verbundId but not ticketId.
     */
    private void recreateControlTicketTable(SQLiteDatabase sqLiteDatabase) {
        try {
            // 1) create temp table with old data
            sqLiteDatabase.execSQL("CREATE TABLE ControlTicket_temp AS SELECT * FROM ControlTicket");

            // 2) remove old table
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS ControlTicket");

            // 3) re-create updated table
            TableUtils.createTableIfNotExists(connectionSource, ControlTicketInternal.class);

            // 4) create readable cursor over the old data
            Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM ControlTicket_temp", null);

            // 5) take any old value and insert to the new structure
            try {
                if (c != null && c.moveToFirst()) {
                    do {
                        sqLiteDatabase.insert("ControlTicket", null, getNewControlTicketValues(c));
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) c.close();
            }

            // 6) remove temp table after import
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS ControlTicket_temp");
        } catch (SQLException e) {
            Logger.e(e, "Can't create table");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addSpeedColumnToTrackingPointTable(SQLiteDatabase sqLiteDatabase) {
        // Rows that already exist get NULL for speed.
        sqLiteDatabase.execSQL("alter table TrackingPoint add speed REAL DEFAULT NULL");
    }

    private void updateFrom7DBScript(SQLiteDatabase sqLiteDatabase) {
        // For the 7 to 8 step, this adds two nullable barcode columns to ControlTicket; existing
        // rows hold NULL in both.
        sqLiteDatabase.execSQL("alter table ControlTicket add barcodeBase64 VARCHAR ;");
        sqLiteDatabase.execSQL("alter table ControlTicket add barcodeMimeType VARCHAR ;");
    }

    private void updateFrom8DBScript(SQLiteDatabase sqLiteDatabase) {
        // For the 8 to 9 step, this adds a nullable TEXT column to Track.
        sqLiteDatabase.execSQL("alter table Track add abosAsJson TEXT ;");
    }

    /**
     * Adds three ControlTicket columns, then fills them with fixed values wherever verbundId is
     * null. Right after the ALTER, that is every existing row. Finally it drops Station.
     */
    private void updateFrom3To5DBScript(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("alter table ControlTicket add verbundId INTEGER");
        sqLiteDatabase.execSQL("alter table ControlTicket add articleName VARCHAR ;");
        sqLiteDatabase.execSQL("alter table ControlTicket add validityArea VARCHAR ;");

        sqLiteDatabase.execSQL(
                "update ControlTicket set " +
                        "verbundId = 470, " +
                        "validityArea = '" + "Libero Alle Zonen (exkl. Gurtenbahn, Marzilibahn, Mattenlift)" + "', " +
                        "articleName = 'PostPrice-Ticket Libero' " +
                        "where verbundId is null;");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Station");
    }

    private void deleteStationTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Station");
    }

    /**
     * Public way to reset Station from outside the upgrade path: drop, then rebuild from
     * StationDAO. It returns false only when ORMLite fails to create the table; if the DROP fails,
     * execSQL throws instead.
     */
    public boolean deleteAndCreateStationTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Station");

        try {
            TableUtils.createTableIfNotExists(connectionSource, StationDAO.class);
            return true;
        } catch (SQLException e) {
            Logger.e(e, "Can't create Station table");
            return false;
        }
    }

    /**
     * getInt turns a NULL verbundId into 0, so rebuilt rows hold 0 where the old value was NULL.
     */
    private ContentValues getNewControlTicketValues(Cursor c) {
        ContentValues controlTicketValues = new ContentValues();
        controlTicketValues.put("validFrom", c.getString(c.getColumnIndexOrThrow("validFrom")));
        controlTicketValues.put("validUntil", c.getString(c.getColumnIndexOrThrow("validUntil")));
        controlTicketValues.put("fare", c.getString(c.getColumnIndexOrThrow("fare")));
        controlTicketValues.put("travellingClass", c.getShort(c.getColumnIndexOrThrow("travellingClass")));
        controlTicketValues.put("fqCode", c.getString(c.getColumnIndexOrThrow("fqCode")));
        controlTicketValues.put("validityArea", c.getString(c.getColumnIndexOrThrow("validityArea")));
        controlTicketValues.put("articleName", c.getString(c.getColumnIndexOrThrow("articleName")));
        controlTicketValues.put("verbundId", c.getInt(c.getColumnIndexOrThrow("verbundId")));
        controlTicketValues.put("barcodeBase64", c.getString(c.getColumnIndexOrThrow("barcodeBase64")));
        controlTicketValues.put("barcodeMimeType", c.getString(c.getColumnIndexOrThrow("barcodeMimeType")));
        return controlTicketValues;
    }

    /**
     * Builds the Dao on the first call and returns the same instance afterwards; the other five
     * getters follow this pattern for their own entities.
     */
    public Dao<TrackDAO, String> getTrackDao() throws SQLException {
        if (trackDao == null) {
            trackDao = getDao(TrackDAO.class);
        }
        return trackDao;
    }

    public Dao<CheckoutStation, String> getCheckoutStationDao() throws SQLException {
        if (checkoutStationDao == null) {
            checkoutStationDao = getDao(CheckoutStation.class);
        }
        return checkoutStationDao;
    }

    public Dao<TrackingPoint, String> getTrackingPointDao() throws SQLException {
        if (trackingPointDao == null) {
            trackingPointDao = getDao(TrackingPoint.class);
        }
        return trackingPointDao;
    }

    public Dao<ControlTicketInternal, Integer> getControlTicketDao() throws SQLException {
        if (controlTicketDao == null) {
            controlTicketDao = getDao(ControlTicketInternal.class);
        }
        return controlTicketDao;
    }

    public Dao<StationDAO, Integer> getStationDao() throws SQLException {
        if (stationDao == null) {
            stationDao = getDao(StationDAO.class);
        }
        return stationDao;
    }

    public Dao<Event, Integer> getEventDao() throws SQLException {
        if (eventDao == null) {
            eventDao = getDao(Event.class);
        }
        return eventDao;
    }
}
