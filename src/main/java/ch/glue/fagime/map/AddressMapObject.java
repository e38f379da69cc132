/*
 * Map object wrapping a nullable Address, with equals and hashCode delegated to it, so wrappers of
 * equal addresses count as the same object. The QLocation constructor copies key, name, position,
 * description and tickets into a fresh Address, so any location kind can be shown as an address.
 */
package ch.glue.fagime.map;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.glue.fagime.model.Address;
import ch.glue.fagime.model.QLocation;

public class AddressMapObject extends MapObject {

    @Nullable
    protected Address address;

    public AddressMapObject() {
    }

    public AddressMapObject(@NonNull Address address) {
        this.address = address;
    }

    /**
     * Builds a new Address, so later setter calls on the source QLocation do not change this one.
     */
    public AddressMapObject(@NonNull QLocation qLocation) {
        this.address = new Address();
        this.address.setKey(qLocation.getKey());
        this.address.setName(qLocation.getName());
        this.address.setLatLng(qLocation.getLatLng());
        this.address.setDescription(qLocation.getDescription());
        this.address.setTickets(qLocation.getTickets());
    }

    @Nullable
    public Address getAddress() {
        return address;
    }

    public void setAddress(@NonNull Address address) {
        this.address = address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass comparison means only exact AddressMapObject instances can be equal; two null
        // addresses are equal and hash to 0.
        if (o == null || getClass() != o.getClass()) return false;

        AddressMapObject that = (AddressMapObject) o;

        return address != null ? address.equals(that.address) : that.address == null;

    }

    @Override
    public int hashCode() {
        return address != null ? address.hashCode() : 0;
    }
}
