// Part of the stand-in for the Google Maps renderer (see ShadowGoogleMap): a Robolectric shadow of
// the real play-services-maps Circle, holding what its CircleOptions and later calls set.
package su.selralia.forestplaces.stubs;

import com.google.android.gms.internal.maps.zzl;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Only the centre, radius and visibility are kept. The stroke, fill, z-index and tag from
 * CircleOptions are dropped, whereas a real Circle reports them back. No setter except setVisible
 * is shadowed.
 */
@Implements(Circle.class)
public class ShadowCircle {

    @RealObject
    private Circle realCircle;
    private ShadowGoogleMap map;
    private LatLng center;
    private double radius;
    private boolean visible;

    static Circle create(ShadowGoogleMap map, CircleOptions options) {
        // The renderer's circle object is the obfuscated zzl; this stand-in needs none.
        Circle circle = ReflectionHelpers.callConstructor(Circle.class, ClassParameter.from(zzl.class, null));
        ShadowCircle shadow = Shadow.extract(circle);
        shadow.map = map;
        shadow.center = options.getCenter();
        shadow.radius = options.getRadius();
        shadow.visible = options.isVisible();
        return circle;
    }

    @Implementation
    protected void __constructor__(zzl delegate) {
    }

    @Implementation
    protected LatLng getCenter() {
        return center;
    }

    @Implementation
    protected double getRadius() {
        return radius;
    }

    @Implementation
    protected void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Implementation
    protected boolean isVisible() {
        return visible;
    }

    @Implementation
    protected void remove() {
        map.remove(realCircle);
    }

    @Implementation
    @Override
    public boolean equals(Object other) {
        return other == realCircle;
    }

    @Implementation
    @Override
    public int hashCode() {
        return System.identityHashCode(realCircle);
    }
}
