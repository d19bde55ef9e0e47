// Part of the stand-in for the Google Maps renderer (see ShadowGoogleMap): a Robolectric shadow of
// the real play-services-maps UiSettings, keeping the switches the app sets.
package su.selralia.forestplaces.stubs;

import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UiSettings.class)
public class ShadowUiSettings {

    private boolean mapToolbar = true, rotateGestures = true, otherGestures = true, zoomControls,
            myLocationButton = true, compass = true;

    @Implementation
    protected void __constructor__(IUiSettingsDelegate delegate) {
    }

    @Implementation
    protected void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    @Implementation
    protected boolean isMapToolbarEnabled() {
        return mapToolbar;
    }

    /** Scroll, zoom, tilt and rotate gestures at once. */
    @Implementation
    protected void setAllGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
        otherGestures = enabled;
    }

    @Implementation
    protected boolean isZoomGesturesEnabled() {
        return otherGestures;
    }

    @Implementation
    protected void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    @Implementation
    protected boolean isRotateGesturesEnabled() {
        return rotateGestures;
    }

    @Implementation
    protected void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    @Implementation
    protected boolean isZoomControlsEnabled() {
        return zoomControls;
    }

    @Implementation
    protected void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    @Implementation
    protected boolean isMyLocationButtonEnabled() {
        return myLocationButton;
    }

    @Implementation
    protected void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    @Implementation
    protected boolean isCompassEnabled() {
        return compass;
    }
}
