package ch.glue.fagime.model.ticketing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An option of a ticket price (e.g. class or reduction) with the values to choose from. The option
 * order sorts the options; the last purchased value is preselected.
 */
public class PriceInfoOption implements Serializable {

    private static final long serialVersionUID = 0L;

    private String key;
    private int optionOrder;
    private String lastPurchasedValueId;
    private int maxValue;
    private List<PriceInfoValue> values = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getOptionOrder() {
        return optionOrder;
    }

    public void setOptionOrder(int optionOrder) {
        this.optionOrder = optionOrder;
    }

    public String getLastPurchasedValueId() {
        return lastPurchasedValueId;
    }

    public void setLastPurchasedValueId(String lastPurchasedValueId) {
        this.lastPurchasedValueId = lastPurchasedValueId;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public List<PriceInfoValue> getValues() {
        return values;
    }
}
