package su.selralia.forestplaces.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import su.selralia.forestplaces.Constants;
import su.selralia.forestplaces.Constants.MapType;
import su.selralia.forestplaces.DataRepository;
import su.selralia.forestplaces.R;
import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.utils.PlaceTools;
import su.selralia.forestplaces.utils.PreferencesTools;
import su.selralia.forestplaces.vm.PlaceListViewModel;

import timber.log.Timber;

/**
 * "Points" ViewPager Fragment.
 */
public class PointsFragment extends Fragment implements
        PointsAdapter.ItemClickListener,
        PointsAdapter.PopUpMenuItemClickListener,
        PlacesActivity.GroupOperationWithPlaces,
        PlacesActivity.SortablePlaces {

    public static final String ARG_PAGE = "arg_page";
    private static final String BUNDLE_RECYCLER_LAYOUT = "Points.mRecyclerView.layout";
    /**
     * Holds the instance that newInstance hands out until it is destroyed with its activity.
     */
    private static PointsFragment sPointsFragment = null;
    private static final Object LOCK = new Object();
    // UI data
    private RecyclerView mRecyclerView;
    private PointsAdapter mAdapter;
    private View mEmptyTextView;
    private RecyclerView.LayoutManager mLayoutManager;
    private PlaceListViewModel mPlaceListViewModel;
    private Parcelable mSavedRecyclerLayoutState = null;
    private List<PlaceEntity> mPlaces = null;
    private Location mCurrentLocation = null;
    private int mSortOrderId = Constants.ORDER_BY_DISTANCE;


    /**
     * Only the first call, or the first after that instance was destroyed, builds the fragment
     * and its arguments. Later calls return that same instance, and their page, location and sort
     * order are not applied to it.
     */
    public static PointsFragment newInstance(int page, Location location, int sortOrderId) {
        if (sPointsFragment == null
                || sPointsFragment.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            synchronized (LOCK) {
                Bundle args = new Bundle();
                args.putInt(ARG_PAGE, page);
                args.putParcelable("arg_location", location);
                args.putInt("arg_sort_order_id", sortOrderId);
                sPointsFragment = new PointsFragment();
                sPointsFragment.setArguments(args);
            }
        }
        return sPointsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // PlacesActivity.onResume may already have handed this page its order and the cached
        // location through setSortOrder before the page was created; those are newer.
        if (getArguments() != null && mCurrentLocation == null) {
            mCurrentLocation = getArguments().getParcelable("arg_location");
            mSortOrderId = getArguments().getInt("arg_sort_order_id");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setupViewModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The tracks tab's layout holds just what this list needs: the list and the empty text.
        View root = inflater.inflate(R.layout.fragment_tracks, container, false);

        mEmptyTextView = root.findViewById(R.id.empty_text);
        mRecyclerView = root.findViewById(R.id.rv_track_list);

        mAdapter = new PointsAdapter(getActivity(), this, this);
        mRecyclerView.setAdapter(mAdapter);

        // Decide if it will be LIST or GRID
        if (getResources().getBoolean(R.bool.isPortrait)) {
            mLayoutManager = new LinearLayoutManager(getActivity());
        } else {
            mLayoutManager = new GridLayoutManager(getActivity(), 2);
        }
        mRecyclerView.setLayoutManager(mLayoutManager);

        return root;
    }

    @Override
    public void onDestroyView() {
        // Recycles the rows, which stops their rotation sensor listeners.
        mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    /**
     * RecyclerView item click listener.
     *
     * @param pointId id of the place to open
     */
    @Override
    public void onItemClickListener(View unusedView, long pointId) {
        Intent intent = new Intent(getActivity(), PlaceDetailActivity.class);
        intent.putExtra(Constants.INSTANCE_PLACE_ID, pointId);
        startActivity(intent);
    }

    @Override
    public void onSpecialItemClickListener() {
        // The adapter shows no special item, so nothing calls this.
    }

    @Override
    public void onPopUpMenuItemClickListener(View unusedView, int menuItemId, PlaceEntity place) {
        switch (menuItemId) {
            case R.id.menu_item_google_map:
                showPlaceOnMapActivity(place, MapType.GOOGLE_MAP);
                break;
            case R.id.menu_item_osm:
                showPlaceOnMapActivity(place, MapType.OSM);
                break;
            case R.id.menu_item_share:
                PlaceTools.sharePlaceWithDynaLink(requireActivity(), place, true);
                break;
            case R.id.menu_item_delete:
                showDeleteConfirmationDialog(place);
                break;
        }
    }

    /**
     * Opens the map with the place as its target. Picking a map also makes it the preferred type.
     */
    private void showPlaceOnMapActivity(PlaceEntity place, MapType mapType) {
        Intent showMapIntent;
        if (mapType == MapType.GOOGLE_MAP) {
            showMapIntent = new Intent(getActivity(), MapActivity.class);
        } else {
            showMapIntent = new Intent(getActivity(), MapOsmActivity.class);
        }
        showMapIntent.putExtra(Constants.INSTANCE_PLACE_ID, place.getId());
        startActivity(showMapIntent);
        PreferencesTools.setPreferredMapType(getContext(), mapType);
    }

    private void showDeleteConfirmationDialog(PlaceEntity place) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage(String.format(Locale.getDefault(),
                getString(R.string.msg_delete_dialog), place.getPlaceName()));
        builder.setPositiveButton(R.string.delete, (dialog, id) -> {
            // User clicked the "Delete" button, so delete the place.
            DataRepository repository = DataRepository.getInstance(getContext());
            repository.deletePlace(place.getId());
        });
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
            // User clicked the "Cancel" button, so dismiss the dialog.
            if (dialog != null) {
                dialog.dismiss();
            }
        });

        // Create and show the AlertDialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void setupViewModel() {
        if (mPlaceListViewModel == null) {
            mPlaceListViewModel = new ViewModelProvider(this).get(PlaceListViewModel.class);
        }

        mPlaceListViewModel.getAllPlaces().observe(
                getViewLifecycleOwner(), places -> {
                    Timber.d("Updating list of places " +
                            "from LiveData in ViewModel from PointsFragment");
                    if (mAdapter == null)
                        return;
                    // Kept so that setSortOrder can re-sort without reloading from the database.
                    mPlaces = places;
                    mAdapter.setPlaceList(places, mCurrentLocation, mSortOrderId);
                    // An empty list swaps the RecyclerView for the empty-state text.
                    if (mAdapter.getItemCount() < 1) {
                        mRecyclerView.setVisibility(View.GONE);
                        mEmptyTextView.setVisibility(View.VISIBLE);
                    } else {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mEmptyTextView.setVisibility(View.GONE);
                    }

                    if ((mSavedRecyclerLayoutState != null) && (mLayoutManager != null)) {
                        mLayoutManager.onRestoreInstanceState(mSavedRecyclerLayoutState);
                        mSavedRecyclerLayoutState = null;
                    }
                });
    }

    /**
     * Restore RecyclerView position.
     *
     * @param savedInstanceState holds the saved RecyclerView layout state
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null)
            if (savedInstanceState.containsKey(BUNDLE_RECYCLER_LAYOUT)) {
                mSavedRecyclerLayoutState =
                        savedInstanceState.getParcelable(BUNDLE_RECYCLER_LAYOUT);
            }
    }

    /**
     * Save RecyclerView position.
     */
    @Override
    public void onSaveInstanceState(Bundle currentState) {
        currentState.putParcelable(BUNDLE_RECYCLER_LAYOUT,
                Objects.requireNonNull(mRecyclerView.getLayoutManager()).onSaveInstanceState());
        super.onSaveInstanceState(currentState);
    }

    /**
     * The adapter sorts by time without a location; sorting by distance needs one.
     */
    @Override
    public boolean setSortOrder(int sortOrderId, Location location) {
        mCurrentLocation = location;
        mSortOrderId = sortOrderId;
        // If places have not loaded yet, the new order and location are still stored and applied
        // when the observer delivers data.
        if ((mAdapter != null) && (mPlaces != null))
            return mAdapter.setPlaceList(mPlaces, location, sortOrderId);
        return false;
    }

    /**
     * Every map shows all saved places, so the chosen map is opened without a target.
     */
    @Override
    public void showPlacesOnMap(MapType mapType) {
        Intent showMapIntent;
        if (mapType == MapType.GOOGLE_MAP) {
            showMapIntent = new Intent(getActivity(), MapActivity.class);
        } else {
            showMapIntent = new Intent(getActivity(), MapOsmActivity.class);
        }
        startActivity(showMapIntent);
        PreferencesTools.setPreferredMapType(getContext(), mapType);
    }

    @Override
    public void deletePlaces() {
        // The menu offers this item on the tracks tab only.
    }

    @Override
    public void sharePlaces(Context context) {
        // The menu offers this item on the tracks tab only.
    }
}
