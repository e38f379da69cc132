/*
 * Mapbox info window for a location marker, holding a QLocation that may be null when the marker
 * was built from a bare position. The constructor wires three buttons. The favourite button
 * toggles or starts saving a favourite, and the von and nach buttons hand the location to the
 * context when it implements PanelCallbacks. onOpen fills the texts and, when no location is held,
 * resolves one in the background and stores it, so the listeners read the field at click time
 * rather than at construction.
 */
package ch.glue.fagime.map;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ch.glue.fagime.R;
import ch.glue.fagime.activities.favorites.AddGeoPointFavoriteActivity;
import ch.glue.fagime.model.Address;
import ch.glue.fagime.model.GeoPoint;
import ch.glue.fagime.model.IFavorite;
import ch.glue.fagime.model.QLocation;
import ch.glue.fagime.task.GeoResolveTask;
import ch.glue.fagime.util.FavoriteHelper;
import ch.glue.fagime.util.Logger;
import ch.glue.fagime.widget.PanelCallbacks;

import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.InfoWindow;
import com.mapbox.mapboxsdk.views.MapView;

import java.io.Serializable;

/**
 * InfoWindow, used for showing info when clicking on an Address marker.
 */
public class AddressInfoWindow extends InfoWindow {
    /**
     * Kept as a field so both the click listener and onOpen can set its selected state to mirror
     * whether the location is a saved favourite.
     */
    private final View favButton;
    /**
     * Not final, because onOpen replaces a null value with a GeoPoint at the marker position.
     */
    private QLocation qLocation;


    public AddressInfoWindow(MapView mapView, QLocation qLocation) {
        super(R.layout.address_info_window, mapView);
        this.qLocation = qLocation;

        View infoWindowView = getView();
        final Context context = mapView.getContext();

        Logger.d("InfoWindow", "QLocation is;" + this.qLocation);

        favButton = infoWindowView.findViewById(R.id.fav_button);
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d("InfoWindow", "clicked QLocation is;" + AddressInfoWindow.this.qLocation);
                if ((AddressInfoWindow.this.qLocation != null) && (AddressInfoWindow.this.qLocation instanceof IFavorite)) {
                    Logger.d("InfoWindow", "clicked QLocation is;" + AddressInfoWindow.this.qLocation);
                    // A location already saved is removed at once and the button deselected.
                    // Otherwise an Address or GeoPoint goes to AddGeoPointFavoriteActivity under
                    // the extra key matching its type, with fromMap set. Any other IFavorite is
                    // saved directly with -1 and the button selected.
                    if (FavoriteHelper.isSavedFavorite(context, (IFavorite) AddressInfoWindow.this.qLocation)) {
                        FavoriteHelper.removeSavedFavorite(context, (IFavorite) AddressInfoWindow.this.qLocation);
                        // The two activity branches leave the button state untouched; the next
                        // onOpen call sets it from the saved-favourite check.
                        favButton.setSelected(false);
                    } else if (AddressInfoWindow.this.qLocation instanceof Address) {
                        Intent intent = new Intent(context, AddGeoPointFavoriteActivity.class);
                        intent.putExtra("address", (Serializable) AddressInfoWindow.this.qLocation);
                        intent.putExtra("fromMap", true);
                        context.startActivity(intent);
                    } else if (AddressInfoWindow.this.qLocation instanceof GeoPoint) {
                        Intent intent = new Intent(context, AddGeoPointFavoriteActivity.class);
                        intent.putExtra("geopoint", (Serializable) AddressInfoWindow.this.qLocation);
                        intent.putExtra("fromMap", true);
                        context.startActivity(intent);
                    } else {
                        FavoriteHelper.saveFavorite(getMapView().getContext(), (IFavorite) AddressInfoWindow.this.qLocation, -1);
                        favButton.setSelected(true);
                    }
                }
            }
        });

        View vonButton = infoWindowView.findViewById(R.id.von_button);
        vonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when the context does not implement PanelCallbacks or no location
                // is known yet, such as before the resolve started in onOpen has called back.
                if (context instanceof PanelCallbacks && AddressInfoWindow.this.qLocation != null) {
                    ((PanelCallbacks) context).onVon(AddressInfoWindow.this.qLocation);
                }
            }
        });

        View nachButton = infoWindowView.findViewById(R.id.nach_button);
        nachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as the von button, but forwards to onNach.
                if (context instanceof PanelCallbacks && AddressInfoWindow.this.qLocation != null) {
                    ((PanelCallbacks) context).onNach(AddressInfoWindow.this.qLocation);
                }
            }
        });
    }

    /**
     * The coords text shows the marker's description, which for an AddressMarker is its truncated
     * lat/lng string. With a known location its description fills the address text and, for an
     * IFavorite, the button state.
     */
    @Override
    public void onOpen(final Marker overlayItem) {
        final View infoWindowView = getView();
        TextView coordsView = (TextView) infoWindowView.findViewById(R.id.coords);
        coordsView.setText(overlayItem.getDescription());
        if (qLocation == null) {
            new GeoResolveTask(new GeoResolveTask.Callbacks() {
                @Override
                public void onResolve(QLocation resolvedLocation) {
                    // The stored GeoPoint keeps the marker's coordinates; only the resolved name
                    // is copied, so a failed resolve leaves an unnamed point that the buttons can
                    // still use.
                    qLocation = new GeoPoint(overlayItem.getPoint());
                    if (resolvedLocation != null) {
                        qLocation.setName(resolvedLocation.getName());
                    }
                    Logger.d("InfoWindow", "QLocation found;" + resolvedLocation);
                    TextView addressView = (TextView) infoWindowView.findViewById(R.id.address);
                    if ((addressView != null) && (resolvedLocation != null)) {
                        addressView.setText(resolvedLocation.getDescription());
                    }
                }
            }).execute(overlayItem.getPoint());
        } else {
            TextView addressView = (TextView) infoWindowView.findViewById(R.id.address);
            addressView.setText(qLocation.getDescription());
            // For locations that are not IFavorite the button keeps whatever selected state it
            // had.
            if (qLocation instanceof IFavorite) {
                IFavorite favorite = (IFavorite) qLocation;
                if (FavoriteHelper.isSavedFavorite(infoWindowView.getContext(), favorite)) {
                    favButton.setSelected(true);
                } else {
                    favButton.setSelected(false);
                }
            }
        }

    }

}
