// A plain placeholder for the ad service: it only shows or hides the placeholder view named viewName.
package su.selralia.forestplaces;

import android.app.Activity;
import android.view.View;

public class GoogleAdMob {

    private final View mAdView;

    /**
     * Looks the view up by its id name in the activity's content; a missing view leaves nothing to
     * show or hide.
     */
    public GoogleAdMob(Activity activity, String viewName) {
        int id = activity.getResources().getIdentifier(viewName, "id", activity.getPackageName());
        mAdView = id != 0 ? activity.findViewById(id) : null;
    }

    public void showAdView() {
        if (mAdView != null) mAdView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        if (mAdView != null) mAdView.setVisibility(View.GONE);
    }
}
