package ch.glue.fagime.model;

import java.util.List;

/**
 * The map overlay data of one area: station extras, POIs, the POI icons and an optional message.
 * Lists the answer does not contain stay null.
 */
public class InfoExtended {

    private Message message;
    private List<StationExtra> stationExtras;
    private List<Poi> pois;
    private List<PoiIcon> poiIcons;

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public List<StationExtra> getStationExtras() {
        return stationExtras;
    }

    public void setStationExtras(List<StationExtra> stationExtras) {
        this.stationExtras = stationExtras;
    }

    public List<Poi> getPois() {
        return pois;
    }

    public void setPois(List<Poi> pois) {
        this.pois = pois;
    }

    public List<PoiIcon> getPoiIcons() {
        return poiIcons;
    }

    public void setPoiIcons(List<PoiIcon> poiIcons) {
        this.poiIcons = poiIcons;
    }
}
