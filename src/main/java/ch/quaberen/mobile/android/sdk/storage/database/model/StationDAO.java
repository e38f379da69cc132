/*
 * Persists a station in the Station table, keyed by its didok number, with indexed name and
 * coordinates and a free-form meta string. The copy constructor lets subclasses such as
 * CheckoutStation take over every column of an existing station.
 */
package ch.quaberen.mobile.android.sdk.storage.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Station")
public class StationDAO {

    @DatabaseField(columnName = "name", index = true)
    private String name;

    @DatabaseField(columnName = "lat", index = true)
    private Double lat;

    @DatabaseField(columnName = "lng", index = true)
    private Double lng;

    /**
     * Primary key set by the caller, not generated. Two stations with the same didok therefore
     * cannot both be stored as separate rows.
     */
    @DatabaseField(columnName = "didok", id = true)
    private int didok;

    @DatabaseField(columnName = "meta")
    private String meta;

    public StationDAO() {

    }

    public StationDAO(StationDAO stationDAO) {
        this.didok = stationDAO.didok;
        this.name = stationDAO.name;
        this.lat = stationDAO.lat;
        this.lng = stationDAO.lng;
        this.meta = stationDAO.meta;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public int getDidok() {
        return didok;
    }

    public void setDidok(int didok) {
        this.didok = didok;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    /**
     * For example, didok 1234 with lat 47.0 and lng null gives false, as does any station whose
     * didok is still 0.
     */
    public boolean isValidStation() {
        return didok != 0 && lat != null && lng != null;
    }
}
