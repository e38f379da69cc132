/*
 * Holds the three inputs that set one marker bitmap apart from another (icon selector, optional
 * label and badge flag) and gives value equality over them, so equal descriptors also hash alike
 * and can key a hash-based map.
 */
package ch.glue.fagime.map;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class MarkerBitmapDescriptor {

    @NonNull
    private String iconSelector;

    @Nullable
    private String label;

    private boolean badgeVisible;

    public MarkerBitmapDescriptor(@NonNull String iconSelector, @Nullable String label, boolean badgeVisible) {
        this.iconSelector = iconSelector;
        this.label = label;
        this.badgeVisible = badgeVisible;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        MarkerBitmapDescriptor that = (MarkerBitmapDescriptor) o;

        if (badgeVisible != that.badgeVisible)
            return false;
        if (!iconSelector.equals(that.iconSelector))
            return false;
        // A null label equals only another null label; hashCode maps a null label to 0 to keep the
        // two methods consistent.
        return label != null ? label.equals(that.label) : that.label == null;
    }

    @Override
    public int hashCode() {
        int result = iconSelector.hashCode();
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + (badgeVisible ? 1 : 0);
        return result;
    }
}
