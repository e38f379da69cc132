/*
 * Carries a plusId, three lists of MfkMobile entries grouped as for sending, in transfer and for
 * receiving, and an error message and code, each set and read through plain accessors.
 */
package ch.glue.fagime.model.ticketing;

import java.io.Serializable;
import java.util.List;

public class MfkInfo implements Serializable
{

    private String plusId;
    /**
     * The three lists are null, not empty, until their setters run, so callers must null-check
     * before iterating.
     */
    private List<MfkMobile> mfksForSending;
    private List<MfkMobile> mfksInTransfer;
    private List<MfkMobile> mfksForReceiving;

    public String getPlusId()
    {
        return plusId;
    }

    public void setPlusId(String plusId)
    {
        this.plusId = plusId;
    }

    public List<MfkMobile> getMfksForSending()
    {
        return mfksForSending;
    }

    public void setMfksForSending(List<MfkMobile> mfksForSending)
    {
        this.mfksForSending = mfksForSending;
    }

    public List<MfkMobile> getMfksInTransfer()
    {
        return mfksInTransfer;
    }

    public void setMfksInTransfer(List<MfkMobile> mfksInTransfer)
    {
        this.mfksInTransfer = mfksInTransfer;
    }

    public List<MfkMobile> getMfksForReceiving()
    {
        return mfksForReceiving;
    }

    public void setMfksForReceiving(List<MfkMobile> mfksForReceiving)
    {
        this.mfksForReceiving = mfksForReceiving;
    }

    /**
     * The error fields are independent of the data fields; this class sets neither from the other.
     */
    private String errorMessage;
    private String errorCode;

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public String getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(String errorCode)
    {
        this.errorCode = errorCode;
    }

}
