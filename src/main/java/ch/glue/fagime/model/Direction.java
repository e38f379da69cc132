package ch.glue.fagime.model;

/**
 * One direction of a route at a station. Departures name their direction by its key; the stop
 * served in this direction is named by its kid.
 */
public class Direction {

    private String key;
    private String kid;
    private String name;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKid() {
        return kid;
    }

    public void setKid(String kid) {
        this.kid = kid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
