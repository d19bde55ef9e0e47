/*
 * Supplies the two pages of the places screen. Position 1 is a TracksFragment and every other
 * position is a PointsFragment, each built with the location and sort order the adapter was given.
 * Tab titles come from string resources; on Lollipop and newer an icon is drawn in front of the
 * text.
 */
package su.selralia.forestplaces.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import su.selralia.forestplaces.R;

public class PlacesPagerAdapter extends FragmentStatePagerAdapter {
    private final Context mContext;
    private final String[] mTabTitles;
    private final int PAGE_COUNT = 2;
    private final Location mCurrentLocation;
    private final int mSortOrderId;

    PlacesPagerAdapter(FragmentManager fm, Context context, Location myLocation, int sortOrderId) {

        // Only the visible fragment reaches the resumed state; the other pages stay started.
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mContext = context;
        mTabTitles = new String[]{
                context.getString(R.string.points),
                context.getString(R.string.tracks)

        };
        mCurrentLocation = myLocation;
        // Location and order are fixed at construction, so every fragment that getItem creates
        // starts with these values.
        mSortOrderId = sortOrderId;
    }

    @Override
    public Fragment getItem(int position) {
        if (position != 1) {
            // Fragments get a 1-based number: position 0 becomes 1, and position 1 becomes 2.
            return PointsFragment.newInstance(position + 1, mCurrentLocation, mSortOrderId);
        } else {
            return TracksFragment.newInstance(position + 1, mCurrentLocation, mSortOrderId);
        }
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        SpannableString sb;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Icons are indexed by position in the same order as mTabTitles: points, then tracks.
            int[] icons = {R.drawable.ic_location_on_small, R.drawable.ic_walk_red};
            Drawable image = ResourcesCompat.getDrawable(mContext.getResources(), icons[position], null);
            if (image != null) {
                // A drawable needs bounds before an ImageSpan can draw it; the intrinsic size
                // keeps its natural dimensions.
                image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
                // Three leading spaces reserve room. The span replaces the first one with the
                // icon, and the other two separate the icon from the title.
                sb = new SpannableString("   " + mTabTitles[position]);
                ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
                sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                sb = new SpannableString(mTabTitles[position]);
            }
        } else {
            sb = new SpannableString(mTabTitles[position]);
        }
        return sb;
    }
}
