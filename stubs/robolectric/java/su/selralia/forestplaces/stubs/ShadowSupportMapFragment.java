// Stand-in for the Google Maps renderer (Google Play services, absent here): a Robolectric shadow of
// the real play-services-maps SupportMapFragment. Its view is a plain text panel naming what the map
// holds, and getMapAsync hands over one GoogleMap per fragment, posted to the main looper.
package su.selralia.forestplaces.stubs;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment {

    private GoogleMap map;
    private TextView panel;

    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        panel = new TextView(inflater.getContext());
        panel.setBackgroundColor(Color.rgb(0xD8, 0xE8, 0xC8));
        panel.setTextColor(Color.BLACK);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(32, 32, 32, 32);
        if (map != null) ((ShadowGoogleMap) Shadow.extract(map)).showOn(panel);
        return panel;
    }

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            map = ShadowGoogleMap.newMap();
            if (panel != null) ((ShadowGoogleMap) Shadow.extract(map)).showOn(panel);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
