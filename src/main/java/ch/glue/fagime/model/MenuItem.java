package ch.glue.fagime.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the backend menu: a title, an icon sent as Base64 image data, and either a link or
 * sub-items. MenuCache stores the items serialized; the decoded icon is not stored and comes back
 * with decodeIcon. Items are equal when title, link, icon data and sub-items are equal.
 */
public class MenuItem implements Serializable, Parcelable {

    private static final long serialVersionUID = 0L;

    private String title;
    private String link;
    private String base64Icon;
    private ArrayList<MenuItem> subItems = new ArrayList<>();

    private transient Bitmap iconBitmap;

    public MenuItem() {
    }

    /**
     * The field order must mirror writeToParcel.
     */
    protected MenuItem(Parcel in) {
        title = in.readString();
        link = in.readString();
        base64Icon = in.readString();
        subItems = in.createTypedArrayList(CREATOR);
        iconBitmap = in.readParcelable(Bitmap.class.getClassLoader());
    }

    public static final Creator<MenuItem> CREATOR = new Creator<MenuItem>() {
        @Override
        public MenuItem createFromParcel(Parcel in) {
            return new MenuItem(in);
        }

        @Override
        public MenuItem[] newArray(int size) {
            return new MenuItem[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setBase64Icon(String base64Icon) {
        this.base64Icon = base64Icon;
        this.iconBitmap = null;
    }

    public List<MenuItem> getSubItems() {
        return subItems;
    }

    public void addSubItem(MenuItem subItem) {
        subItems.add(subItem);
    }

    public boolean hasSubItems() {
        return !subItems.isEmpty();
    }

    /**
     * Null until decodeIcon has run, and when there is no icon or its data is no image.
     */
    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    /**
     * Decodes the icon data of this item and of all its sub-items.
     */
    public void decodeIcon(Context context) {
        iconBitmap = null;
        if (base64Icon != null && !base64Icon.isEmpty()) {
            try {
                byte[] bytes = Base64.decode(base64Icon, Base64.DEFAULT);
                iconBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IllegalArgumentException e) {
                // no valid Base64: no icon
            }
        }
        for (MenuItem subItem : subItems) {
            subItem.decodeIcon(context);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MenuItem)) return false;

        MenuItem menuItem = (MenuItem) o;

        if (title != null ? !title.equals(menuItem.title) : menuItem.title != null) return false;
        if (link != null ? !link.equals(menuItem.link) : menuItem.link != null) return false;
        if (base64Icon != null ? !base64Icon.equals(menuItem.base64Icon) : menuItem.base64Icon != null) return false;
        return subItems.equals(menuItem.subItems);
    }

    @Override
    public int hashCode() {
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (link != null ? link.hashCode() : 0);
        result = 31 * result + (base64Icon != null ? base64Icon.hashCode() : 0);
        return 31 * result + subItems.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(link);
        dest.writeString(base64Icon);
        dest.writeTypedList(subItems);
        dest.writeParcelable(iconBitmap, flags);
    }
}
