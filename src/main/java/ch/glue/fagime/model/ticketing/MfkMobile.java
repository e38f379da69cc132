package ch.glue.fagime.model.ticketing;

import java.io.Serializable;
import java.util.Objects;

/**
 * A multi-ride card (MFK) ticket as the transfer screens list it: the ticket id, its title and,
 * while it is being transferred, the transfer id with sender and receiver.
 */
public class MfkMobile implements Serializable {

    private static final long serialVersionUID = 0L;

    private Long id;
    private String title;
    private String receiverId;
    private String senderId;
    private Long transferId;

    /**
     * Null while the answer had no id.
     */
    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public Long getTransferId() {
        return transferId;
    }

    public void setTransferId(long transferId) {
        this.transferId = transferId;
    }

    /**
     * The same card in the same transfer, as the transfer screens match a card of a refreshed list.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MfkMobile)) {
            return false;
        }
        MfkMobile other = (MfkMobile) o;
        return Objects.equals(id, other.id) && Objects.equals(transferId, other.transferId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, transferId);
    }
}
