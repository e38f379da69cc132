/*
 * Holds one price as an amount in cents, an id, a ready-formatted text and a currency; PriceInfo
 * keeps these as the values of its short-id map.
 */
package ch.glue.fagime.model.ticketing;

import java.io.Serializable;

/**
 * POJO for price ticket. Used in price info.
 * 
 */
public class PriceTicket implements Serializable {
    private static final long serialVersionUID = -6704499503604730679L;
    /**
     * Whole cents, for example 350 for 3.50; formatedPrice is set separately and is not derived
     * from it.
     */
    private int priceInCents;
    private String id;
    private String formatedPrice;
    private String currency;

    public int getPriceInCents() {
        return priceInCents;
    }

    public void setPriceInCents(int priceInCents) {
        this.priceInCents = priceInCents;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFormatedPrice() {
        return formatedPrice;
    }

    public void setFormatedPrice(String formatedPrice) {
        this.formatedPrice = formatedPrice;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
