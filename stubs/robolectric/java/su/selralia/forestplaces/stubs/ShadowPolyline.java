// Part of the stand-in for the Google Maps renderer (see ShadowGoogleMap): a Robolectric shadow of
// the real play-services-maps Polyline, holding what its PolylineOptions and later calls set.
package su.selralia.forestplaces.stubs;

import com.google.android.gms.internal.maps.zzap;
import com.google.android.gms.maps.model.Cap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the points, caps and visibility are kept. The colour, width, pattern, joint type and tag
 * from PolylineOptions are dropped, whereas a real Polyline reports them back. Neither setPoints
 * nor setVisible is shadowed.
 */
@Implements(Polyline.class)
public class ShadowPolyline {

    @RealObject
    private Polyline realPolyline;
    private ShadowGoogleMap map;
    private List<LatLng> points;
    private Cap startCap, endCap;
    private boolean visible;

    static Polyline create(ShadowGoogleMap map, PolylineOptions options) {
        // The renderer's polyline object is the obfuscated zzap; this stand-in needs none.
        Polyline polyline = ReflectionHelpers.callConstructor(Polyline.class, ClassParameter.from(zzap.class, null));
        ShadowPolyline shadow = Shadow.extract(polyline);
        shadow.map = map;
        shadow.points = new ArrayList<>(options.getPoints());
        shadow.startCap = options.getStartCap();
        shadow.endCap = options.getEndCap();
        shadow.visible = options.isVisible();
        return polyline;
    }

    @Implementation
    protected void __constructor__(zzap delegate) {
    }

    @Implementation
    protected List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    @Implementation
    protected void setStartCap(Cap cap) {
        startCap = cap;
    }

    @Implementation
    protected Cap getStartCap() {
        return startCap;
    }

    @Implementation
    protected void setEndCap(Cap cap) {
        endCap = cap;
    }

    @Implementation
    protected Cap getEndCap() {
        return endCap;
    }

    @Implementation
    protected boolean isVisible() {
        return visible;
    }

    @Implementation
    protected void remove() {
        map.remove(realPolyline);
    }

    @Implementation
    @Override
    public boolean equals(Object other) {
        return other == realPolyline;
    }

    @Implementation
    @Override
    public int hashCode() {
        return System.identityHashCode(realPolyline);
    }
}
