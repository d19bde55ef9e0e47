// Stand-in for the Google Maps renderer (Google Play services, absent here): a Robolectric shadow of
// the real play-services-maps GoogleMap. It keeps what the app puts on the map (markers, circles,
// polylines, map type, camera, the one open info window) and lets a run do what a user does on a
// map: long-press a point, tap a marker, tap the open info window. Tests and the start command reach
// the map handed out last through ShadowGoogleMap.latest().
package su.selralia.forestplaces.stubs;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;

@Implements(GoogleMap.class)
public class ShadowGoogleMap {

    private static final String[] TYPE_NAMES = {"none", "normal", "satellite", "terrain", "hybrid"};
    private static ShadowGoogleMap latest;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private Marker infoWindowMarker;
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private UiSettings uiSettings;
    private TextView panel;

    private GoogleMap.OnCameraMoveStartedListener moveStartedListener;
    private GoogleMap.OnCameraIdleListener idleListener;
    private GoogleMap.OnMapLongClickListener longClickListener;
    private GoogleMap.OnMarkerClickListener markerClickListener;
    private GoogleMap.OnInfoWindowClickListener infoWindowClickListener;

    static GoogleMap newMap() {
        GoogleMap map = ReflectionHelpers.callConstructor(GoogleMap.class,
                ClassParameter.from(IGoogleMapDelegate.class, null));
        latest = Shadow.extract(map);
        return map;
    }

    /** The map that getMapAsync handed out last, or null. */
    public static ShadowGoogleMap latest() {
        return latest;
    }

    @Resetter
    public static void reset() {
        latest = null;
    }

    @Implementation
    protected void __constructor__(IGoogleMapDelegate delegate) {
    }

    @Implementation
    protected Marker addMarker(MarkerOptions options) {
        Marker marker = ShadowMarker.create(this, options);
        markers.add(marker);
        refresh();
        return marker;
    }

    @Implementation
    protected Circle addCircle(CircleOptions options) {
        Circle circle = ShadowCircle.create(this, options);
        circles.add(circle);
        refresh();
        return circle;
    }

    @Implementation
    protected Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = ShadowPolyline.create(this, options);
        polylines.add(polyline);
        refresh();
        return polyline;
    }

    @Implementation
    protected void clear() {
        markers.clear();
        circles.clear();
        polylines.clear();
        infoWindowMarker = null;
        refresh();
    }

    @Implementation
    protected void setMapType(int type) {
        mapType = type;
        refresh();
    }

    @Implementation
    public int getMapType() {
        return mapType;
    }

    @Implementation
    protected void setMyLocationEnabled(boolean enabled) {
        // This sets the flag without checking permissions. The real GoogleMap throws
        // SecurityException when location is enabled without a granted location permission.
        myLocationEnabled = enabled;
    }

    @Implementation
    protected boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    @Implementation
    protected UiSettings getUiSettings() {
        if (uiSettings == null) uiSettings = ReflectionHelpers.callConstructor(UiSettings.class,
                ClassParameter.from(IUiSettingsDelegate.class, null));
        return uiSettings;
    }

    @Implementation
    public CameraPosition getCameraPosition() {
        return camera;
    }

    @Implementation
    protected void moveCamera(CameraUpdate update) {
        move(ShadowCameraUpdateFactory.operation(update));
    }

    /** The stand-in has no animation: the camera lands at once, and is idle on the next loop. */
    @Implementation
    protected void animateCamera(CameraUpdate update) {
        move(ShadowCameraUpdateFactory.operation(update));
    }

    private void move(UnaryOperator<CameraPosition> operation) {
        if (moveStartedListener != null)
            moveStartedListener.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        camera = operation.apply(camera);
        refresh();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (idleListener != null) idleListener.onCameraIdle();
        });
    }

    @Implementation
    protected void setOnCameraMoveStartedListener(GoogleMap.OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    @Implementation
    protected void setOnCameraIdleListener(GoogleMap.OnCameraIdleListener listener) {
        idleListener = listener;
    }

    @Implementation
    protected void setOnMapLongClickListener(GoogleMap.OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    @Implementation
    protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    @Implementation
    protected void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    // What a user does on the map.

    public void longClick(LatLng point) {
        if (longClickListener != null) longClickListener.onMapLongClick(point);
    }

    /** A tap on a marker; unless the listener consumes it, the map opens its info window and centres on it. */
    public void clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return;
        if (!markers.contains(marker)) return;
        // This opens the info window even for a marker with no title. The real map, using its
        // default info window, shows none when both the title and the snippet are null.
        marker.showInfoWindow();
        LatLng position = marker.getPosition();
        move(old -> new CameraPosition(position, old.zoom, old.tilt, old.bearing));
    }

    /** A tap on the open info window. */
    public void clickInfoWindow() {
        if (infoWindowMarker == null) throw new IllegalStateException("No info window is open");
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
    }

    // What the map holds.

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    // Used by the markers, circles and polylines of this map.

    boolean holds(Object item) {
        return markers.contains(item) || circles.contains(item) || polylines.contains(item);
    }

    void remove(Object item) {
        markers.remove(item);
        circles.remove(item);
        polylines.remove(item);
        if (item == infoWindowMarker) infoWindowMarker = null;
        refresh();
    }

    void showInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        refresh();
    }

    boolean isInfoWindowShown(Marker marker) {
        return marker == infoWindowMarker;
    }

    void showOn(TextView view) {
        panel = view;
        refresh();
    }

    void refresh() {
        if (panel == null) return;
        StringBuilder text = new StringBuilder(String.format(Locale.US,
                "Google map (stand-in), %s, centre %.5f, %.5f, zoom %.1f, bearing %.0f",
                TYPE_NAMES[mapType], camera.target.latitude, camera.target.longitude, camera.zoom, camera.bearing));
        for (Marker marker : markers) {
            if (!marker.isVisible()) continue;
            text.append("\n• ").append(marker.getTitle());
            if (marker == infoWindowMarker) text.append("  [info window]");
        }
        text.append(String.format(Locale.US, "\n%d lines, %d circles", polylines.size(), circles.size()));
        panel.setText(text);
    }
}
