package ch.glue.fagime.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import ch.glue.fagime.R;

/**
 * A street address found by the location search. Poi extends it.
 */
public class Address extends QLocation implements IFavorite {

    private static final long serialVersionUID = 0L;

    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    public Address() {
    }

    /**
     * Address adds no fields; subclasses read theirs after this.
     */
    protected Address(Parcel in) {
        super(in);
    }

    /**
     * Copies key, name, description and position; tickets are not copied. A null description
     * comes back as the name, as QLocation.getDescription returns it.
     */
    public Address cloneAddress() {
        Address address = new Address();
        address.setKey(getKey());
        address.setName(getName());
        address.setDescription(getDescription());
        address.setLatLng(getLatLng());
        return address;
    }

    @Override
    public CharSequence getName(Context context) {
        return getName();
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_pin_l;
    }
}
