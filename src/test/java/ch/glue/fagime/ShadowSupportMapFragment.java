package ch.glue.fagime;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import maprenderer.FakeGoogleMap;

/**
 * The host's part of every map under Robolectric (registered in robolectric.properties): as Google
 * Play services do on a device, a SupportMapFragment hands its map to each getMapAsync callback on
 * the main looper. The map is the renderer's stand-in, one per fragment, its camera where a new
 * map's is.
 */
@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment {

    private FakeGoogleMap map;

    /** The fragment's map. */
    public FakeGoogleMap map() {
        if (map == null) {
            map = new FakeGoogleMap(new LatLng(0, 0), 2f);
        }
        return map;
    }

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map().googleMap));
    }
}
