// Part of the stand-in for the Google Maps renderer: the real GoogleMapOptions reads a <fragment>'s
// map attributes through com.google.android.gms.maps.R, which in this project is the first commit's
// own older copy without those attributes. The layouts set no map attribute, so the options are the
// defaults.
package su.selralia.forestplaces.stubs;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.maps.GoogleMapOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleMapOptions.class)
public class ShadowGoogleMapOptions {

    @Implementation
    protected static GoogleMapOptions createFromAttributes(Context context, AttributeSet attrs) {
        return new GoogleMapOptions();
    }
}
