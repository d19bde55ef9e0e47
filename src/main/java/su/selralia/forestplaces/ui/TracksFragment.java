/*
 * Lists stored track headers in a RecyclerView and lets the user pick, lock, rename, delete, share
 * and open tracks on a map. onCreate reads the location and sort order from the arguments.
 * onCreateView builds the adapter, restoring any picked ids, and onStart subscribes to the
 * ViewModel's LiveData, whose observer feeds each header list to the adapter and restores the
 * saved scroll position once. The last list, location and sort order stay in fields so
 * setSortOrder can re-sort without new data. Track points are read on the disk executor before a
 * map activity starts, and each deletion passes through one or two confirmation dialogs.
 */
package su.selralia.forestplaces.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import su.selralia.forestplaces.AppExecutors;
import su.selralia.forestplaces.Constants;
import su.selralia.forestplaces.Constants.MapType;
import su.selralia.forestplaces.DataRepository;
import su.selralia.forestplaces.R;
import su.selralia.forestplaces.db.AppDatabase;
import su.selralia.forestplaces.db.Track;
import su.selralia.forestplaces.db.TrackHeader;
import su.selralia.forestplaces.db.TrackPoint;
import su.selralia.forestplaces.utils.GpxTool;
import su.selralia.forestplaces.utils.PreferencesTools;
import su.selralia.forestplaces.vm.TrackListViewModel;

import timber.log.Timber;

/**
 * "Tracks" ViewPager Fragment.
 */
public class TracksFragment extends Fragment implements
        TracksAdapter.ItemClickListener,
        TracksAdapter.PopUpMenuItemClickListener,
        PlacesActivity.GroupOperationWithPlaces,
        PlacesActivity.SortablePlaces {

    /**
     * Argument key for the page number; onCreate reads back only the location and sort order,
     * which use their own literal keys.
     */
    public static final String ARG_PAGE = "arg_page";
    /**
     * Bundle key for the layout manager state saved in onSaveInstanceState and read in
     * onActivityCreated.
     */
    private static final String BUNDLE_RECYCLER_LAYOUT = "Tracks.mRecyclerView.layout";
    /**
     * Holds the instance that newInstance hands out until it is destroyed with its activity.
     */
    private static TracksFragment sTracksFragment = null;
    /**
     * Monitor held while newInstance builds a fragment and stores it in sTracksFragment.
     */
    private static final Object LOCK = new Object();
    // UI data
    private RecyclerView mRecyclerView;
    /**
     * Created in onCreateView, so it is null before the first view exists; most entry points check
     * it before use.
     */
    private TracksAdapter mAdapter;
    private View mEmptyTextView;
    /**
     * A linear list in portrait and a two-column grid otherwise; the observer uses it to restore
     * the scroll state.
     */
    private RecyclerView.LayoutManager mLayoutManager;
    private TrackListViewModel mTrackListViewModel;
    /**
     * Set in onActivityCreated from the saved state and consumed, then cleared, by the first
     * LiveData update that finds it set.
     */
    private Parcelable mSavedRecyclerLayoutState = null;
    /**
     * The last header list delivered by LiveData, kept so setSortOrder can re-sort it straight
     * away.
     */
    private List<TrackHeader> mTrackHeaders = null;
    /**
     * Passed to the adapter on every update together with mSortOrderId; replaced by setSortOrder
     * only when a non-null location is given.
     */
    private Location mCurrentLocation = null;
    private int mSortOrderId = Constants.ORDER_BY_DISTANCE;


    /**
     * Only the first call, or the first after that instance was destroyed, builds the fragment
     * and its arguments. Later calls return that same instance, and their page, location and sort
     * order are not applied to it.
     */
    public static TracksFragment newInstance(int page, Location location, int sortOrderId) {
        // A destroyed instance is replaced, so a recreated activity gets a fresh fragment with the
        // new arguments.
        if (sTracksFragment == null
                || sTracksFragment.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            synchronized (LOCK) {
                Bundle args = new Bundle();
                args.putInt(ARG_PAGE, page);
                args.putParcelable("arg_location", location);
                args.putInt("arg_sort_order_id", sortOrderId);
                sTracksFragment = new TracksFragment();
                sTracksFragment.setArguments(args);
            }
        }
        return sTracksFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields, including the cached headers, location and
        // ViewModel reference, across activity recreation, while onCreateView still runs again and
        // builds a new adapter.
        setRetainInstance(true);
        if (getArguments() != null) {
            mCurrentLocation = getArguments().getParcelable("arg_location");
            // Bundle.getInt gives 0 when the key is absent, so arguments without a sort order
            // replace the distance default with 0.
            mSortOrderId = getArguments().getInt("arg_sort_order_id");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The observer is tied to the view's lifecycle, so it stops receiving updates once the
        // view is destroyed.
        setupViewModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tracks, container, false);

        mEmptyTextView = root.findViewById(R.id.empty_text);
        mRecyclerView = root.findViewById(R.id.rv_track_list);

        // Picked ids come back from the saved state as a long array; null tells the adapter that
        // nothing was picked.
        List<Long> listOfPickedTracks = null;
        if (savedInstanceState != null)
            if (savedInstanceState.containsKey("instance_list_of_picked_tracks")) {
                long[] array = savedInstanceState.getLongArray("instance_list_of_picked_tracks");
                if (array != null) {
                    // Convert long[] to List<Long>
                    listOfPickedTracks = new ArrayList<>(array.length);
                    for (long e : array)
                        listOfPickedTracks.add(e);
                }
            }
        // The fragment is passed twice because it serves as both the item click listener and the
        // pop-up menu listener.
        mAdapter = new TracksAdapter(getActivity(), this, this, listOfPickedTracks);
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

    /**
     * RecyclerView item click listener.
     *
     * @param trackHeader used to open appropriate activity
     */
    @Override
    public void onItemClickListener(View unusedView, TrackHeader trackHeader) {
        // A plain click opens the stored preferred map type without changing it; only the explicit
        // menu choices below update the preference.
        MapType preferredMapType = PreferencesTools.getPreferredMapType(getContext());
        showOneTrackOnMapActivity(trackHeader, preferredMapType);
    }

    private void showGoogleMapActivity(TrackHeader trackHeader) {
        showOneTrackOnMapActivity(trackHeader, MapType.GOOGLE_MAP);
        // The map type chosen from the menu is stored, so later plain clicks on any track open the
        // same kind of map.
        PreferencesTools.setPreferredMapType(getContext(), MapType.GOOGLE_MAP);
    }

    private void showOsmActivity(TrackHeader trackHeader) {
        showOneTrackOnMapActivity(trackHeader, MapType.OSM);
        PreferencesTools.setPreferredMapType(getContext(), MapType.OSM);
    }

    @Override
    public void onLockItemClickListener(View unusedView, TrackHeader trackHeader) {
        // Any value above 0 counts as locked. Unlocking asks for confirmation, while locking
        // happens at once with no dialog.
        if (trackHeader.getLocked() > 0) {
            // If track header is locked show dialog and unlock (or not) it
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setTitle(R.string.unlock_track_for_deletion);
            builder.setPositiveButton(R.string.yes,
                    (dialog, which) -> {
                        // The header object is changed in place and then handed to the ViewModel
                        // to persist.
                        trackHeader.setLocked(0);
                        mTrackListViewModel.updateTrackHeader(trackHeader);
                    });
            builder.setNegativeButton(R.string.no,
                    (dialog, which) -> {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            trackHeader.setLocked(1);
            mTrackListViewModel.updateTrackHeader(trackHeader);
        }
    }

    @Override
    public void onDelItemClickListener(View unusedView, TrackHeader trackHeader) {
        deleteTrack(trackHeader);
    }

    private void nameTrackDialog(TrackHeader trackHeader) {

        // Inflated with no parent because the dialog supplies its own container once setView is
        // applied.
        View linearlayout = getLayoutInflater().inflate(R.layout.dialog_name_track, null);

        // build alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // set the alert dialog layout
        builder.setView(linearlayout);
        final EditText etNewTrackName = linearlayout.findViewById(R.id.et_name);
        final CheckBox cbLockTrack = linearlayout.findViewById(R.id.cb_lock);
        etNewTrackName.setText(trackHeader.getName());
        cbLockTrack.setChecked(trackHeader.getLocked() > 0);

        // The builder's buttons are placeholders. The real save handler is attached in the show
        // listener because the buttons exist only once the dialog is shown, and it dismisses the
        // dialog itself.
        builder.setPositiveButton(R.string.save, (dialog, which) -> {
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
        });

        final AlertDialog alertDialogResourceDialog = builder.create();
        alertDialogResourceDialog.setOnShowListener(
                dialogInterface -> {
                    Button button =
                            alertDialogResourceDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(
                            view -> {
                                // A null text leaves the old name, while an empty text stores an
                                // empty name, which the delete dialog then treats as an unnamed
                                // track.
                                if (etNewTrackName.getText() != null) {
                                    String name = etNewTrackName.getText().toString();
                                    trackHeader.setName(name);
                                }
                                // The checkbox maps to the same 1/0 lock values the lock button
                                // writes.
                                if (cbLockTrack.isChecked()) {
                                    trackHeader.setLocked(1);
                                } else {
                                    trackHeader.setLocked(0);
                                }
                                mTrackListViewModel.updateTrackHeader(trackHeader);
                                alertDialogResourceDialog.dismiss();
                            });
                });
        alertDialogResourceDialog.show();
    }

    @Override
    public void onPopUpMenuItemClickListener(View unusedView, int menuItemId, TrackHeader trackHeader) {
        // Menu ids that match no case are ignored.
        switch (menuItemId) {
            case R.id.menu_item_name:
                nameTrackDialog(trackHeader);
                break;
            case R.id.menu_item_delete:
                deleteTrack(trackHeader);
                break;
            case R.id.menu_item_google_map:
                showGoogleMapActivity(trackHeader);
                break;
            case R.id.menu_item_osm:
                showOsmActivity(trackHeader);
                break;
            case R.id.menu_item_share:
                // A single track is shared through the same GpxTool path as a group share by
                // wrapping its id in a one-element list.
                List<Long> listOfOneTrack = new ArrayList<>();
                listOfOneTrack.add(trackHeader.getTrackId());
                GpxTool gpxTool = new GpxTool(requireContext());
                gpxTool.shareTracks(listOfOneTrack);
                break;
        }
    }

    private void deleteTrack(TrackHeader trackHeader) {
        // Locked tracks cannot be deleted from either the delete button or the menu; the user must
        // unlock them first with the lock button.
        if (trackHeader.getLocked() > 0) {
            Toast.makeText(getActivity(), getString(R.string.track_protected_from_deletion),
                    Toast.LENGTH_LONG).show();
        } else {
            showDeleteConfirmationDialog(trackHeader);
        }
    }

    private void showOneTrackOnMapActivity(TrackHeader trackHeader, MapType mapType) {

        // A null header does nothing.
        if (trackHeader == null) return;

        // The point query runs on the disk executor, and the map intent is built and started from
        // that thread.
        AppExecutors.getInstance().diskIO().execute(() -> {
            AppDatabase db = AppDatabase.getInstance(getContext());
            List<TrackPoint> trackPointList = db.trackDao().getTrackById(trackHeader.getTrackId());
            if (trackPointList != null) {
                Intent showMapIntent;
                // GOOGLE_MAP opens MapActivity, and every other map type opens MapOsmActivity.
                if (mapType == MapType.GOOGLE_MAP) {
                    showMapIntent = new Intent(getActivity(), MapActivity.class);
                } else {
                    showMapIntent = new Intent(getActivity(), MapOsmActivity.class);
                }
                showMapIntent.putParcelableArrayListExtra("instance_track_points",
                        (ArrayList<? extends Parcelable>) trackPointList);
                startActivity(showMapIntent);
            } else {
                Toast.makeText(getActivity(), "No data for this track.",
                        Toast.LENGTH_LONG).show();
            }
        });

    }


    /**
     * For each picked id the points and header are loaded and wrapped in a Track. Tracks whose
     * bounds are null are left out, so three picked ids with one empty track send a list of two.
     */
    private void showTracksOnMapActivity(List<Long> pickedTrackIdList, MapType mapType) {
        // Load the picked tracks and send them to the map
        AppExecutors.getInstance().diskIO().execute(() -> {
            AppDatabase db = AppDatabase.getInstance(getContext());
            List<Track> trackList = new ArrayList<>();
            for (long pickedTrackId : pickedTrackIdList) {
                List<TrackPoint> trackPointList = db.trackDao().getTrackById(pickedTrackId);
                TrackHeader trackHeader = db.trackHeaderDao().getTrackHeaderById(pickedTrackId);
                Track track = new Track(trackHeader, trackPointList);
                if (track.getBounds() != null) {
                    // If Track has data then add Track to the list
                    trackList.add(track);
                }
            }
            // When no picked track had bounds, no map opens and a hint toast is posted to the UI
            // thread.
            if (trackList.size() > 0) {
                Intent showMapIntent;
                if (mapType == MapType.GOOGLE_MAP) {
                    showMapIntent = new Intent(getActivity(), MapActivity.class);
                } else {
                    showMapIntent = new Intent(getActivity(), MapOsmActivity.class);
                }
                showMapIntent.putParcelableArrayListExtra("instance_stored_tracks",
                        (ArrayList<? extends Parcelable>) trackList);
                startActivity(showMapIntent);
            } else {
                // No data for tracks
                requireActivity().runOnUiThread(() ->
                        Toast.makeText(getContext(), getString(R.string.pick_tracks_for_map),
                                Toast.LENGTH_SHORT).show()
                );
            }
        });
    }

    private void showDeleteConfirmationDialog(TrackHeader trackHeader) {
        // Create an AlertDialog.Builder and set the message, and click listeners
        // for the positive and negative buttons on the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // An empty name gets a generic question, and any other name is put into the formatted
        // message.
        if (trackHeader.getName().isEmpty()) {
            builder.setMessage(getString(R.string.delete_track) + "?");
        } else {
            builder.setMessage(String.format(Locale.getDefault(),
                    getString(R.string.msg_delete_dialog), trackHeader.getName()));
        }
        builder.setPositiveButton(R.string.delete, (dialog, id) -> {
            // User clicked the "Delete" button, so delete the track.
            mTrackListViewModel.deleteTrack(trackHeader.getTrackId());
            // Picks are cleared so the deleted id does not stay picked.
            mAdapter.clearPickedItems();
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
        // The ViewModel is looked up once with this fragment as its owner; later starts reuse the
        // reference.
        if (mTrackListViewModel == null) {
            mTrackListViewModel = new ViewModelProvider(this).get(TrackListViewModel.class);
        }

        mTrackListViewModel.loadAllTrackHeaders().observe(
                getViewLifecycleOwner(), trackHeaders -> {
                    Timber.d("Updating list of tracks " +
                            "from LiveData in ViewModel from TrackFragment");
                    // Updates that arrive before the adapter exists are skipped, and mTrackHeaders
                    // is left unchanged.
                    if (mAdapter == null)
                        return;
                    mTrackHeaders = trackHeaders;
                    // The adapter sorts the list using the current location and sort order, so
                    // each fresh list keeps the user's chosen order.
                    mAdapter.setTrackList(trackHeaders, mCurrentLocation, mSortOrderId);
                    // The empty-text view replaces the list whenever the adapter ends up with no
                    // items.
                    if (mAdapter.getItemCount() < 1) {
                        mRecyclerView.setVisibility(View.GONE);
                        mEmptyTextView.setVisibility(View.VISIBLE);
                    } else {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mEmptyTextView.setVisibility(View.GONE);
                    }

                    // The scroll position is restored only after items are set, because there is
                    // nothing to position before that. It is restored once, so later list updates
                    // keep the user's position.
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
        // The state is only stored here; it is applied once the observer has delivered items to
        // position.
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
        // Picked ids are written as a primitive long array under the same key onCreateView reads
        // back.
        if ((mAdapter != null) && (mAdapter.getPickedItems() != null)) {
            List<Long> listOfPickedItems = mAdapter.getPickedItems();
            // Convert List<Object> to primitive-type array of long[]
            long[] array = new long[listOfPickedItems.size()];
            for (int i = 0; i < listOfPickedItems.size(); i++)
                array[i] = listOfPickedItems.get(i);
            // Save picked items in the Bundle:
            currentState.putLongArray("instance_list_of_picked_tracks", array);
        }

        // requireNonNull throws if the RecyclerView has no layout manager; onCreateView always
        // sets one.
        currentState.putParcelable(BUNDLE_RECYCLER_LAYOUT,
                Objects.requireNonNull(mRecyclerView.getLayoutManager()).onSaveInstanceState());
        super.onSaveInstanceState(currentState);
    }

    @Override
    public boolean setSortOrder(int sortOrderId, Location location) {
        // A null location is rejected, and the stored order and location stay as they were. When
        // there is no adapter or data yet, the new values are still stored for the next LiveData
        // update, but false is returned.
        if (location == null)
            return false;
        mCurrentLocation = location;
        mSortOrderId = sortOrderId;
        if ((mAdapter != null) && (mTrackHeaders != null))
            return mAdapter.setTrackList(mTrackHeaders, location, sortOrderId);
        return false;
    }

    /**
     * A dialog about deleting old Tracks.
     */
    private void deleteOldTracksDialog() {

        // Get the layout inflater
        View linearlayout = getLayoutInflater().inflate(R.layout.dialog_del_old_tracks, null);

        // Build alert dialog (resource)
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // Set the alert dialog layout
        builder.setView(linearlayout);
        // The field and the plural label both start from the day count stored in preferences.
        final EditText etDays = linearlayout.findViewById(R.id.et_days);
        int days = PreferencesTools.getDaysForTrackDeletion(getContext());
        etDays.setText(String.valueOf(days));
        final TextView tvDays = linearlayout.findViewById(R.id.tv_days);
        int daysForTrackDeletion = PreferencesTools.getDaysForTrackDeletion(getContext());
        etDays.setText(String.valueOf(daysForTrackDeletion));
        tvDays.setText(getResources().getQuantityString(
                R.plurals.older_then_days, daysForTrackDeletion, daysForTrackDeletion));
        etDays.addTextChangedListener(
                new TextWatcher() {

                    public void afterTextChanged(Editable s) {
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        int days;
                        String strDays = s.toString();
                        // An empty field or a value below 1 is replaced by 1. Typing 0 sets the
                        // text to "1", which triggers this callback again and takes the other
                        // branch.
                        if (strDays.isEmpty() || (Integer.parseInt(strDays) < 1)) {
                            etDays.setText("1");
                            days = 1;
                        } else {
                            days = Integer.parseInt(strDays);
                        }
                        // Remember new value days in Preferences
                        PreferencesTools.setDaysForTrackDeletion(getContext(), days);
                        tvDays.setText(getResources().getQuantityString(
                                R.plurals.older_then_days, days, days));
                    }

                });

        // Same pattern as the rename dialog. The positive handler is attached after show, opens
        // the last-chance dialog and then dismisses this one.
        builder.setPositiveButton(R.string.delete, (dialog, id) -> {
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, id) -> {
            // User cancelled, so just dismiss the dialog
        });

        final AlertDialog alertDialogResourceDialog = builder.create();
        alertDialogResourceDialog.setOnShowListener(
                dialogInterface -> {
                    Button button =
                            alertDialogResourceDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(
                            view -> {
                                // User clicked OK button
                                deleteOldTracksLastChanceDialog();
                                alertDialogResourceDialog.dismiss();
                            });
                });
        alertDialogResourceDialog.show();
    }

    /**
     * A dialog for the last chance to cancel deletion of Old Tracks.
     */
    private void deleteOldTracksLastChanceDialog() {
        // Create an AlertDialog.Builder and set the message, and click listeners
        // for the positive and negative buttons on the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // Reads the day count the text watcher last stored, so it matches what the user typed in
        // the previous dialog.
        int days = PreferencesTools.getDaysForTrackDeletion(getContext());
        // The product is taken in long, so any day count the field takes stays exact. For
        // example, 7 days gives 604800 s, which is 604,800,000 ms before now.
        long deleteTimeOlderThen = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat(getString(R.string.format_date_and_time), Locale.getDefault());
        // The cutoff time is formatted so the user sees the exact date before which tracks will
        // go.
        String dateStringFromLong = dateTimeFormat.format(new Date(deleteTimeOlderThen));

        // Set message notification for user that Old Tracks will be deleted
        builder.setMessage(String.format(Locale.getDefault(),
                getString(R.string.msg_del_old_track_last_chance), dateStringFromLong));
        // User clicked the "Ok" button, delete it.
        builder.setPositiveButton(R.string.delete, (dialog, id) ->
                deleteTracksOlderThen(deleteTimeOlderThen)
        );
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

    /**
     * The repository deletes by cutoff time in milliseconds. Picks are cleared because some picked
     * tracks may have been removed.
     */
    private void deleteTracksOlderThen(long deleteTimeOlderThen) {
        DataRepository repository = DataRepository.getInstance(getContext());
        repository.deleteTracksWithHeadersOlderThen(deleteTimeOlderThen);
        mAdapter.clearPickedItems();
    }

    /**
     * With at least one picked track only those are deleted; otherwise the age-based deletion flow
     * starts.
     */
    @Override
    public void deletePlaces() {
        // Check if Tracks are Selected first
        if ((mAdapter != null) &&
                (mAdapter.getPickedItems().size() > 0)) {
            // Delete only selected Tracks
            deletePickedTracksDialog();
        } else {
            // Delete Tracks older then...
            deleteOldTracksDialog();
        }
    }

    private void deletePickedTracksDialog() {
        // Create an AlertDialog.Builder and set the message, and click listeners
        // for the positive and negative buttons on the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // Set message notification for user that selected Tracks will be deleted
        builder.setMessage(getString(R.string.msg_del_selected_records));
        // User clicked the "Ok" button, delete it.
        builder.setPositiveButton(R.string.delete, (dialog, id) -> deletePickedTracks());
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

    /**
     * The repository is called once per picked id.
     */
    private void deletePickedTracks() {
        // Delete selected (picked) items
        for (long pickedTrackId : mAdapter.getPickedItems()) {
            DataRepository repository = DataRepository.getInstance(getContext());
            repository.deleteTrackWithHeader(pickedTrackId);
        }
        // Picks are cleared after the loop so the removed ids do not stay picked.
        mAdapter.clearPickedItems();
    }

    /**
     * With no picks the method returns after a toast and the map type is not stored. Otherwise,
     * including when there is no adapter yet, the chosen type is stored as the preference.
     */
    @Override
    public void showPlacesOnMap(MapType mapType) {
        if (mAdapter != null) {
            // Show selected (picked) items on the map
            if (mAdapter.getPickedItems().size() == 0) {
                Toast.makeText(getActivity(), getString(R.string.pick_tracks_for_map),
                        Toast.LENGTH_SHORT).show();
                return;
            } else {
                showTracksOnMapActivity(mAdapter.getPickedItems(), mapType);
            }
        }
        PreferencesTools.setPreferredMapType(getContext(), mapType);
    }

    /**
     * GpxTool is built from the context passed in by the caller rather than the fragment's own
     * context.
     */
    @Override
    public void sharePlaces(Context context) {
        if (mAdapter != null) {
            // Share selected (picked) items
            if (mAdapter.getPickedItems().size() == 0) {
                Toast.makeText(getActivity(), getString(R.string.pick_tracks_for_sharing),
                        Toast.LENGTH_SHORT).show();
            } else {
                GpxTool gpxTool = new GpxTool(context);
                gpxTool.shareTracks(mAdapter.getPickedItems());
            }
        }


    }
}
