package ch.glue.fagime.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import ch.glue.fagime.R;

/**
 * The "take me home" favorite: an address chosen as home. It is a type of its own beside Address,
 * so the favorite screens and widgets can tell the two apart.
 */
public class HomeAddress extends QLocation implements IFavorite {

    private static final long serialVersionUID = 0L;

    public static final Parcelable.Creator<HomeAddress> CREATOR = new Parcelable.Creator<HomeAddress>() {
        @Override
        public HomeAddress createFromParcel(Parcel in) {
            return new HomeAddress(in);
        }

        @Override
        public HomeAddress[] newArray(int size) {
            return new HomeAddress[size];
        }
    };

    public HomeAddress() {
    }

    protected HomeAddress(Parcel in) {
        super(in);
    }

    /**
     * Copies key, name, description and position; tickets are not copied.
     */
    @Override
    public HomeAddress clone() {
        HomeAddress homeAddress = new HomeAddress();
        homeAddress.setKey(getKey());
        homeAddress.setName(getName());
        homeAddress.setDescription(getDescription());
        homeAddress.setLatLng(getLatLng());
        return homeAddress;
    }

    @Override
    public CharSequence getName(Context context) {
        return getName();
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_home_l;
    }
}
