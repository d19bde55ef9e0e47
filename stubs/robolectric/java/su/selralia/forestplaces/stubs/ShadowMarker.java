// Part of the stand-in for the Google Maps renderer (see ShadowGoogleMap): a Robolectric shadow of
// the real play-services-maps Marker, holding what its MarkerOptions and later calls set.
package su.selralia.forestplaces.stubs;

import com.google.android.gms.internal.maps.zzah;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Marker.class)
public class ShadowMarker {

    @RealObject
    private Marker realMarker;
    private ShadowGoogleMap map;
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private boolean visible;
    private Object tag;

    static Marker create(ShadowGoogleMap map, MarkerOptions options) {
        // The renderer's marker object is the obfuscated zzah; this stand-in needs none.
        Marker marker = ReflectionHelpers.callConstructor(Marker.class, ClassParameter.from(zzah.class, null));
        ShadowMarker shadow = Shadow.extract(marker);
        shadow.map = map;
        shadow.position = options.getPosition();
        shadow.title = options.getTitle();
        shadow.icon = options.getIcon();
        shadow.visible = options.isVisible();
        return marker;
    }

    @Implementation
    protected void __constructor__(zzah delegate) {
    }

    @Implementation
    protected LatLng getPosition() {
        return position;
    }

    @Implementation
    protected String getTitle() {
        return title;
    }

    @Implementation
    protected boolean isVisible() {
        return visible;
    }

    @Implementation
    protected void setTag(Object tag) {
        this.tag = tag;
    }

    @Implementation
    protected Object getTag() {
        return tag;
    }

    /** A removed marker has no info window to show. */
    @Implementation
    protected void showInfoWindow() {
        if (map.holds(realMarker)) map.showInfoWindow(realMarker);
    }

    @Implementation
    protected boolean isInfoWindowShown() {
        return map.isInfoWindowShown(realMarker);
    }

    @Implementation
    protected void remove() {
        map.remove(realMarker);
    }

    @Implementation
    @Override
    public boolean equals(Object other) {
        return other == realMarker;
    }

    @Implementation
    @Override
    public int hashCode() {
        return System.identityHashCode(realMarker);
    }

    /** The icon the marker was given (null for the default marker); see ShadowBitmapDescriptorFactory.describe. */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
