/*
 * Stand-in for the map renderer of Google Play services (play-services-maps draws nothing without
 * them, and Robolectric, the host, has none): a GoogleMap that keeps camera, markers and polylines.
 */
package maprenderer;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzah;
import com.google.android.gms.internal.maps.zzap;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The renderer's stand-in, which the host hands to a SupportMapFragment's getMapAsync callbacks: a
 * real {@link GoogleMap} built through its public constructor on a proxy of
 * {@link IGoogleMapDelegate}. It keeps the camera, moved by the camera updates the app asks for (the
 * camera-idle listener is told after each move, as the map does), answers the visible region of a
 * {@value #WIDTH_DP} x {@value #HEIGHT_DP} dp view around it, and records the markers and polylines
 * the app adds, with their tags, until the app removes them. Every other call gets a default answer:
 * nothing is drawn, and there are no gestures and no location dot. The marker and polyline
 * delegates' methods are named as play-services-maps 19.0.0 names them.
 */
public final class FakeGoogleMap {

    static final int WIDTH_DP = 400, HEIGHT_DP = 600;
    private static final float MAX_ZOOM = 21f;

    /** A marker or polyline the app added: its options and tag, until removed. */
    public static final class Shape {
        final Object options;
        public Object tag;
        boolean removed;
        Object delegate;

        Shape(Object options) {
            this.options = options;
        }

        public MarkerOptions marker() {
            return (MarkerOptions) options;
        }

        public PolylineOptions polyline() {
            return (PolylineOptions) options;
        }

        /** The marker's icon as the app drew it. */
        public Bitmap icon() {
            return (Bitmap) ObjectWrapper.unwrap(marker().getIcon().zza());
        }
    }

    public final GoogleMap googleMap;
    private final List<Shape> markers = new ArrayList<>(), polylines = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private CameraPosition camera;
    private Object cameraIdleListener;
    private Method cameraIdle;

    public FakeGoogleMap(LatLng target, float zoom) {
        camera = new CameraPosition(target, zoom, 0, 0);
        // Bitmap descriptors carry the bitmap (or the name) they are made of; camera updates the
        // camera position they lead to.
        BitmapDescriptorFactory.zza(proxy(zzi.class,
                (method, args) -> ObjectWrapper.wrap(args != null && args.length > 0 ? args[0] : null)));
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, this::cameraUpdate));
        googleMap = new GoogleMap(proxy(IGoogleMapDelegate.class, this::map));
    }

    public CameraPosition camera() {
        return camera;
    }

    /** The markers shown now. */
    public List<Shape> markers() {
        return shown(markers);
    }

    /** The polylines shown now. */
    public List<Shape> polylines() {
        return shown(polylines);
    }

    /** The Marker the map hands to a click listener for a shown marker. */
    public static Marker marker(Shape shape) {
        return new Marker((zzah) shape.delegate);
    }

    private static List<Shape> shown(List<Shape> shapes) {
        List<Shape> shown = new ArrayList<>();
        for (Shape shape : shapes) {
            if (!shape.removed) {
                shown.add(shape);
            }
        }
        return shown;
    }

    private Object map(Method method, Object[] args) throws Exception {
        switch (method.getName()) {
            case "getCameraPosition":
                return camera;
            case "getProjection":
                return proxy(IProjectionDelegate.class,
                        (m, a) -> m.getName().equals("getVisibleRegion") ? visibleRegion() : null);
            case "getUiSettings":
                return proxy(IUiSettingsDelegate.class, (m, a) -> null);
            case "addMarker":
                return shape(markers, zzah.class, args[0], "zzz", "zzi", "zzo");
            case "addPolyline":
                return shape(polylines, zzap.class, args[0], "zzz", "zzi", "zzp");
            case "moveCamera":
            case "animateCamera":
            case "animateCameraWithCallback":
            case "animateCameraWithDurationAndCallback":
                camera = (CameraPosition) ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                main.post(this::cameraIdle);
                return null;
            case "setOnCameraIdleListener":
                cameraIdleListener = args[0];
                cameraIdle = args[0] != null ? method.getParameterTypes()[0].getDeclaredMethods()[0] : null;
                return null;
            case "setMapStyle":
                return true;
            default:
                return null;
        }
    }

    private void cameraIdle() {
        if (cameraIdleListener != null) {
            try {
                cameraIdle.invoke(cameraIdleListener);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A shape's delegate: keeps the tag (set, get) and the removal. */
    private Object shape(List<Shape> shapes, Class<?> type, Object options, String setTag, String getTag, String remove) {
        Shape shape = new Shape(options);
        shapes.add(shape);
        shape.delegate = proxy(type, (method, args) -> {
            String name = method.getName();
            if (name.equals(setTag)) {
                shape.tag = ObjectWrapper.unwrap((IObjectWrapper) args[0]);
            } else if (name.equals(getTag)) {
                return ObjectWrapper.wrap(shape.tag);
            } else if (name.equals(remove) && args == null) {
                shape.removed = true;
            }
            return null;
        });
        return shape.delegate;
    }

    private Object cameraUpdate(Method method, Object[] args) {
        CameraPosition position;
        switch (method.getName()) {
            case "newCameraPosition":
                position = (CameraPosition) args[0];
                break;
            case "newLatLng":
                position = new CameraPosition((LatLng) args[0], camera.zoom, 0, 0);
                break;
            case "newLatLngZoom":
                position = new CameraPosition((LatLng) args[0], (Float) args[1], 0, 0);
                break;
            case "newLatLngBounds":
                position = fit((LatLngBounds) args[0], (Integer) args[1]);
                break;
            case "zoomTo":
                position = new CameraPosition(camera.target, (Float) args[0], 0, 0);
                break;
            default:
                position = camera;
        }
        return ObjectWrapper.wrap(position);
    }

    /** The camera that shows the bounds (padding in dp) as close as it can. */
    private static CameraPosition fit(LatLngBounds bounds, int padding) {
        double longitudes = bounds.northeast.longitude - bounds.southwest.longitude;
        double latitudes = (bounds.northeast.latitude - bounds.southwest.latitude)
                / Math.cos(Math.toRadians(bounds.getCenter().latitude));
        double zoom = Math.min(
                log2(360.0 * Math.max(WIDTH_DP - 2 * padding, 1) / 256 / longitudes),
                log2(360.0 * Math.max(HEIGHT_DP - 2 * padding, 1) / 256 / latitudes));
        return new CameraPosition(bounds.getCenter(), (float) Math.min(zoom, MAX_ZOOM), 0, 0);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    /** The view's region around the camera target at the camera's zoom (256 dp per 360° at zoom 0). */
    private VisibleRegion visibleRegion() {
        double longitudes = 360.0 * WIDTH_DP / 256 / Math.pow(2, camera.zoom);
        double latitudes = longitudes * HEIGHT_DP / WIDTH_DP * Math.cos(Math.toRadians(camera.target.latitude));
        LatLng southwest = new LatLng(camera.target.latitude - latitudes / 2, camera.target.longitude - longitudes / 2);
        LatLng northeast = new LatLng(camera.target.latitude + latitudes / 2, camera.target.longitude + longitudes / 2);
        LatLng southeast = new LatLng(southwest.latitude, northeast.longitude);
        LatLng northwest = new LatLng(northeast.latitude, southwest.longitude);
        return new VisibleRegion(southwest, southeast, northwest, northeast, new LatLngBounds(southwest, northeast));
    }

    interface Answer {
        Object answer(Method method, Object[] args) throws Exception;
    }

    /** A proxy of the interface: Object's methods by identity, the rest by the answer, else a default value. */
    private static <T> T proxy(Class<T> type, Answer answer) {
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    if (method.getParameterCount() == 1 && method.getParameterTypes()[0] == Object.class) {
                        return proxy == args[0];
                    }
                    break;
                case "hashCode":
                    if (method.getParameterCount() == 0) {
                        return System.identityHashCode(proxy);
                    }
                    break;
                case "toString":
                    if (method.getParameterCount() == 0) {
                        return type.getSimpleName() + " stand-in";
                    }
                    break;
                default:
            }
            Object result = answer.answer(method, args);
            return result != null ? result : defaultValue(method.getReturnType());
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        } else if (type == int.class) {
            return 0;
        } else if (type == float.class) {
            return 0f;
        } else if (type == double.class) {
            return 0d;
        } else if (type == long.class) {
            return 0L;
        }
        return null;
    }
}
