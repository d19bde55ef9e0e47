/*
 * Hosts a two-page tabbed screen of saved places and keeps the pages' sort order and the user's
 * last known location in step with preferences. onCreate builds the pager adapter from the
 * location passed in the intent and from the stored sort order. onResume then reloads the
 * location, reapplies the sort order and shows it as a toast. setSortOrder pushes an order and a
 * location to each page fragment that implements SortablePlaces, stores the resulting order and
 * invalidates the menu, which is rebuilt from preferences and the selected tab. Bulk menu actions
 * go to fragments that implement GroupOperationWithPlaces.
 */
package su.selralia.forestplaces.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;

import su.selralia.forestplaces.Constants;
import su.selralia.forestplaces.GoogleAdMob;
import su.selralia.forestplaces.R;
import su.selralia.forestplaces.billing.localdb.NoAds;
import su.selralia.forestplaces.utils.PreferencesTools;

public class PlacesActivity extends AppCompatActivity {

    ViewPager mViewPager;
    private Location mCurrentLocation = null;

    PlacesPagerAdapter mPagerAdapter;
    /**
     * -1 means not yet loaded. onCreate replaces it with the stored order, and
     * onPrepareOptionsMenu reloads it from preferences on every menu rebuild.
     */
    private int mSortOrderId = -1;
    /**
     * Kept only for the life of this activity instance and not saved in the bundle, so a recreated
     * activity may ask again.
     */
    private boolean mLocationPermissionAsked = false;
    TabLayout mTabLayout;

    /**
     * Bulk actions that the menu forwards to a page fragment; a fragment that does not implement
     * this interface simply ignores those menu items.
     */
    interface GroupOperationWithPlaces {
        void deletePlaces();

        void showPlacesOnMap(Constants.MapType mapType);

        void sharePlaces(Context context);
    }

    /**
     * Implemented by page fragments that can re-sort. The boolean result reports whether the order
     * was applied; a false keeps the previous order in mSortOrderId.
     */
    interface SortablePlaces {
        boolean setSortOrder(int orderId, Location location);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_places);


        // A location passed by the caller seeds the adapter, so pages can show distances before
        // onResume's own lookup. Without the extra it stays null.
        Intent intent = getIntent();
        if (intent != null) {

            if (intent.hasExtra("instance_current_location")) {
                mCurrentLocation = intent.getParcelableExtra("instance_current_location");
            }
        }

        // Always true on a fresh instance because the field starts at -1, so the stored preference
        // decides the initial order.
        if (mSortOrderId < 0) {
            mSortOrderId = PreferencesTools.getSortOrder(this);
        }

        // Create an adapter that knows which fragment should be shown on each page
        mPagerAdapter = new PlacesPagerAdapter(getSupportFragmentManager(), this, mCurrentLocation, mSortOrderId);


        mViewPager = findViewById(R.id.viewpager);

        // Set the adapter onto the view pager
        mViewPager.setAdapter(mPagerAdapter);

        // Give the TabLayout the ViewPager
        mTabLayout = findViewById(R.id.sliding_tabs);
        mTabLayout.setupWithViewPager(mViewPager);
        // Switching tabs changes which menu items apply, since track items show only on page 1, so
        // the menu is rebuilt.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                invalidateOptionsMenu();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

    }

    private static void updateAdVisibility(GoogleAdMob ad, NoAds noAds) {
        // Ads are shown unless a NoAds record exists and is entitled; a null record counts as not
        // entitled.
        boolean isVisible = noAds == null || !noAds.getEntitled();
        if (isVisible) {
            ad.showAdView();
        } else {
            ad.hide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location is loaded first so that reapplying the sort order below can sort by distance
        // with the newest known position; the toast then reports the order in effect.
        getMyLocation();
        setSortOrder(mSortOrderId);
        showSortOrder();
    }

    private void getMyLocation() {
        // Starts from the last location saved in preferences, so a value is available at once,
        // before permission is granted or the provider answers.
        mCurrentLocation = PreferencesTools.getLocationFromSharedPreferences(getApplicationContext(), "pref_my_latest_location");

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Asked once per screen: the permission dialog's closing resumes the screen again.
            if (!mLocationPermissionAsked) {
                mLocationPermissionAsked = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.REQUEST_PERMISSIONS_REQUEST_LOCATION);
            }
        } else {
            LocationServices.getFusedLocationProviderClient(this).getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // The last known location can be null, for example when no fix has been taken
                    // yet; the stored one is then kept.
                    if (location != null) {
                        mCurrentLocation = location;
                        PreferencesTools.putLocationInSharedPreferences(getApplicationContext(), "pref_my_latest_location", mCurrentLocation);
                        // Only distance order depends on position, so time-ordered pages are not
                        // re-sorted when a new fix arrives.
                        if (mSortOrderId == Constants.ORDER_BY_DISTANCE) {
                            setSortOrder(mSortOrderId);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // 200 is the request code startBackupActivity uses, so returning from the backup screen
        // closes this one.
        if (requestCode == 200) {
            finish();
        } else if (requestCode == Constants.REQUEST_PERMISSIONS_REQUEST_LOCATION) {
            // Retries the lookup, which checks the permission state afresh.
            getMyLocation();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_places, menu);

        MenuItem accuracyItem = menu.findItem(R.id.action_acc_on_tracks);
        // The new value is the inverse of the item's check mark, which is then set to match;
        // onPrepareOptionsMenu reloads the mark from preferences. Returning false lets normal
        // menu handling continue.
        accuracyItem.setOnMenuItemClickListener(menuItem -> {
            boolean accuracy = !menuItem.isChecked();
            menuItem.setChecked(accuracy);
            PreferencesTools.setAccuracyOnTracks(getApplication(), accuracy);
            return false;
        });
        // The sort icon shows the current order: the distance icon for distance order, the time
        // icon for anything else.
        if (mSortOrderId == Constants.ORDER_BY_DISTANCE) {
            menu.findItem(R.id.action_sort).setIcon(R.drawable.ic_sort_d);
        } else {
            menu.findItem(R.id.action_sort).setIcon(R.drawable.ic_sort_t);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Tab 1 is the tracks page, so clearing, sharing and the accuracy toggle appear only
        // there.
        menu.findItem(R.id.action_clear_tracks).setVisible(mTabLayout.getSelectedTabPosition() == 1);
        menu.findItem(R.id.action_share_tracks).setVisible(mTabLayout.getSelectedTabPosition() == 1);
        MenuItem accuracyItem = menu.findItem(R.id.action_acc_on_tracks);
        accuracyItem.setVisible(mTabLayout.getSelectedTabPosition() == 1);
        // The check mark is read from preferences on each rebuild, so it matches the value the
        // click listener saved.
        accuracyItem.setChecked(PreferencesTools.isAccuracyOnTracks(this));
        // Reloaded because setSortOrder stores the order before invalidating the menu. Unlike
        // onCreateOptionsMenu, an order that is neither distance nor time leaves the icon
        // unchanged.
        mSortOrderId = PreferencesTools.getSortOrder(this);
        if (mSortOrderId == Constants.ORDER_BY_DISTANCE) {
            menu.findItem(R.id.action_sort).setIcon(R.drawable.ic_sort_d);
        } else if (mSortOrderId == Constants.ORDER_BY_TIME) {
            menu.findItem(R.id.action_sort).setIcon(R.drawable.ic_sort_t);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_sort) {
            switchSortOrder();
            return true;
        } else if (id == R.id.action_backup) {
            startBackupActivity();
            return true;
        } else if (id == R.id.action_clear_tracks) {
            // Each group action asks the adapter's getItem for the current page position and acts
            // only if the result implements GroupOperationWithPlaces. The menu item is reported as
            // handled either way.
            Fragment f = mPagerAdapter.getItem(mViewPager.getCurrentItem());

            if (f instanceof GroupOperationWithPlaces) {
                ((GroupOperationWithPlaces) f).deletePlaces();
            }
            return true;
        } else if (id == R.id.action_show_google_maps) {
            Fragment f = mPagerAdapter.getItem(mViewPager.getCurrentItem());

            if (f instanceof GroupOperationWithPlaces) {
                ((GroupOperationWithPlaces) f).showPlacesOnMap(Constants.MapType.GOOGLE_MAP);
            }
            return true;
        } else if (id == R.id.action_show_osm) {
            Fragment f = mPagerAdapter.getItem(mViewPager.getCurrentItem());

            if (f instanceof GroupOperationWithPlaces) {
                ((GroupOperationWithPlaces) f).showPlacesOnMap(Constants.MapType.OSM);
            }
            return true;
        } else if (id == R.id.action_share_tracks) {
            Fragment f = mPagerAdapter.getItem(mViewPager.getCurrentItem());

            if (f instanceof GroupOperationWithPlaces) {
                ((GroupOperationWithPlaces) f).sharePlaces(this);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void switchSortOrder() {
        // Toggles between the two orders. Any value other than time, including -1 or an unknown
        // id, switches to time.
        if (mSortOrderId == Constants.ORDER_BY_TIME) {
            setSortOrder(Constants.ORDER_BY_DISTANCE);
        } else {
            setSortOrder(Constants.ORDER_BY_TIME);
        }
        showSortOrder();
    }

    private void setSortOrder(int orderId) {
        // Only the two known ids are tried, and the field changes only when changeSortOrder
        // reports success. The order is written to preferences even when nothing changed. Example:
        // if a fragment returns false for distance, time order stays and is stored again.
        if (orderId == Constants.ORDER_BY_DISTANCE || orderId == Constants.ORDER_BY_TIME) {
            if (changeSortOrder(orderId, mCurrentLocation)) {
                mSortOrderId = orderId;
            }

        }
        PreferencesTools.setSortOrder(this, mSortOrderId);
        // Rebuilds the menu so onPrepareOptionsMenu refreshes the sort icon.
        invalidateOptionsMenu();
    }

    private void showSortOrder() {
        // Unknown orders show no toast.
        if (mSortOrderId == Constants.ORDER_BY_DISTANCE)            {
            Toast.makeText(this, R.string.sort_by_distance, Toast.LENGTH_SHORT).show();
        } else if (mSortOrderId == Constants.ORDER_BY_TIME){

            Toast.makeText(this, R.string.sort_by_time, Toast.LENGTH_SHORT).show();
        }

    }

    private boolean changeSortOrder(int sortId, Location l) {
        // Returns false before the adapter exists. Otherwise it asks every SortablePlaces page and
        // returns true only if none refused.
        if (mPagerAdapter == null) {
            return false;
        }
        boolean success = true;
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            Fragment f = mPagerAdapter.getItem(i);
            if (f instanceof SortablePlaces) {
                // after the first failure the remaining fragments are not asked to re-sort
                success = success && ((SortablePlaces) f).setSortOrder(sortId, l);
            }
        }
        // Called whatever the result, so the pager refreshes its pages even after a refusal.
        mPagerAdapter.notifyDataSetChanged();

        return success;
    }

    private void startBackupActivity() {
        Intent backUpActivityIntent = new Intent(this, BackupActivity.class);
        // Started for a result with code 200, so onActivityResult can close this screen on return.
        startActivityForResult(backUpActivityIntent, 200);
    }
}
