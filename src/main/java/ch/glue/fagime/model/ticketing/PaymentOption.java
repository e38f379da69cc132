/*
 * Describes one payment option by provider, merchant id, name, id and a testing flag, plus an info
 * map of texts. Equality and hashing use the five scalar fields and skip infoMap, and
 * DataTransAliasPaymentInfo builds its own equality on this one.
 */
package ch.glue.fagime.model.ticketing;

import java.io.Serializable;

public class PaymentOption implements Serializable {
    private static final long serialVersionUID = 6223560856656055828L;
    private String provider;
    private String merchantId;
    private String name;
    /**
     * Part of equality: a testing and a non-testing option with otherwise equal fields are
     * different options.
     */
    private boolean testing;
    private String id;
    private PaymentInfoMap infoMap;

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isTesting() {
        return testing;
    }

    public void setTesting(boolean testing) {
        this.testing = testing;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public PaymentInfoMap getInfoMap() {
        return infoMap;
    }

    public void setInfoMap(PaymentInfoMap infoMap) {
        this.infoMap = infoMap;
    }

    /**
     * Folds id, merchantId, name, provider and testing in that order with factor 31, nulls adding
     * 0 and testing adding 1231 or 1237. With every string null and testing false the steps are 1,
     * 31, 961, 29791, 923521, then 923521*31+1237 = 28630388.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((merchantId == null) ? 0 : merchantId.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((provider == null) ? 0 : provider.hashCode());
        result = prime * result + (testing ? 1231 : 1237);
        return result;
    }

    /**
     * Checks the same fields as hashCode, so equal options always hash alike; infoMap is ignored,
     * so options that differ only in their texts count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PaymentOption other = (PaymentOption) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (merchantId == null) {
            if (other.merchantId != null)
                return false;
        } else if (!merchantId.equals(other.merchantId))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (provider == null) {
            if (other.provider != null)
                return false;
        } else if (!provider.equals(other.provider))
            return false;
        if (testing != other.testing)
            return false;
        return true;
    }
}
