// Part of the stand-in for the Google Maps renderer (see ShadowGoogleMap): a Robolectric shadow of
// the real play-services-maps BitmapDescriptorFactory. With no renderer to load images, a
// BitmapDescriptor carries a description of its icon (the marker hue or the resource's name).
package su.selralia.forestplaces.stubs;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BitmapDescriptorFactory.class)
public class ShadowBitmapDescriptorFactory {

    @Implementation
    protected static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(ObjectWrapper.wrap("marker of hue " + hue));
    }

    /** Throws Resources.NotFoundException for an id that names no resource, as loading it would. */
    @Implementation
    protected static BitmapDescriptor fromResource(int resourceId) {
        String name = RuntimeEnvironment.getApplication().getResources().getResourceEntryName(resourceId);
        return new BitmapDescriptor(ObjectWrapper.wrap("resource " + name));
    }

    /** What the icon shows; "default marker" for none. */
    public static String describe(BitmapDescriptor icon) {
        return icon == null ? "default marker" : String.valueOf((Object) ObjectWrapper.unwrap(icon.zza()));
    }
}
