/*
 * Pairs an encrypted payment-method string with the PaymentOption it belongs to, and compares
 * instances by both values.
 */
package ch.glue.fagime.model.ticketing;

import java.io.Serializable;

public class DataTransAliasPaymentInfo implements Serializable
{
    private static final long serialVersionUID = -1144831777194935974L;
    private String encryptedPm;
    private PaymentOption paymentOpt;

    public String getEncryptedPm() {
        return encryptedPm;
    }

    public void setEncryptedPm(String encryptedPm) {
        this.encryptedPm = encryptedPm;
    }

    public PaymentOption getPaymentOpt() {
        return paymentOpt;
    }

    public void setPaymentOpt(PaymentOption paymentOpt) {
        this.paymentOpt = paymentOpt;
    }

    /**
     * Hashes paymentOpt only, so a null paymentOpt gives 31*1+0 = 31. Two instances that differ
     * only in encryptedPm share a hash yet are unequal, which still keeps the hashCode contract
     * because equals checks both fields.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((paymentOpt == null) ? 0 : paymentOpt.hashCode());
        return result;
    }

    /**
     * Equal only for the exact same class with equal paymentOpt (through PaymentOption.equals) and
     * equal encryptedPm, where two nulls count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DataTransAliasPaymentInfo other = (DataTransAliasPaymentInfo) obj;
        if (paymentOpt == null) {
            if (other.paymentOpt != null)
                return false;
        } else if (!paymentOpt.equals(other.paymentOpt))
            return false;
        if (encryptedPm == null) {
            if (other.encryptedPm != null)
                return false;
        } else if (!encryptedPm.equals(other.encryptedPm))
            return false;
        return true;
    }
}
