/*
 * Holds one choosable value of a price option: its id, its display name and whether it starts
 * selected. Id and name have getter and setter pairs; preSelected can only be set in this class.
 */
package ch.glue.fagime.model.ticketing;

import java.io.Serializable;

/**
 * One value of a price info option, named by its id.
 */
public class PriceInfoValue implements Serializable {

    private static final long serialVersionUID = 0L;

    private String id;
    private String name;
    private boolean preSelected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPreSelected(boolean preSelected) {
        this.preSelected = preSelected;
    }
}
