/*
 * Binds a list of track headers into RecyclerView rows showing start, finish, duration, distance,
 * name, lock state and a pick box, and sends row clicks, icon clicks and long-press menu choices
 * to two listener interfaces. setTrackList stores and sorts the list and refreshes the view;
 * getItemCount reports zero until a non-null list is set. Each row looks up its track by adapter
 * position in that shared list. The list of picked track ids is shared between the adapter, every
 * row's check box and whoever passed it in or reads it through getPickedItems.
 */
package su.selralia.forestplaces.ui;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import su.selralia.forestplaces.Constants;
import su.selralia.forestplaces.R;
import su.selralia.forestplaces.db.TrackHeader;
import su.selralia.forestplaces.utils.PlaceTools;

/**
 * Adapter for a list of tracks in the recycler view
 */
public class TracksAdapter extends RecyclerView.Adapter<TracksAdapter.TrackViewHolder> {
    /**
     * Used to read colors, strings and format patterns, and as the context for the no-location
     * toast.
     */
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Stays null until setTrackList is called; onBindViewHolder and getItemCount both guard
     * against that.
     */
    private List<TrackHeader> mTrackHeaders;
    private final ItemClickListener mItemClickListener;
    private final PopUpMenuItemClickListener mPopUpMenuItemClickListener;
    /**
     * Holds each picked id at most once, because the check box listener adds an id only when it is
     * absent.
     */
    private final List<Long> mPickedItems;  // ids of picked items in recyclerview
    /**
     * Returns the live list, not a copy, so changes made through it show up in the check boxes on
     * the next bind.
     */
    public List<Long> getPickedItems() { return mPickedItems; }
    public void clearPickedItems() { mPickedItems.clear(); }

    public interface ItemClickListener {
        /**
         * Called when some {@link RecyclerView.ViewHolder itemView} in {@link RecyclerView}
         * has been clicked, with the track related to that item view
         */
        void onItemClickListener(View itemView, TrackHeader trackHeader);

        /**
         * Method contract defines how to handle click on the locker image view in the item view related
         * to the passed track
         */
        void onLockItemClickListener(View itemView, TrackHeader trackHeader);

        /**
         * Method contract defines how to handle click on the delete image view in the item view related
         * to the passed track
         */
        void onDelItemClickListener(View itemView, TrackHeader trackHeader);
    }

    /**
     * The menu item id passed on is whatever the user chose from the menu_track_item popup,
     * unchanged.
     */
    public interface PopUpMenuItemClickListener {
        void onPopUpMenuItemClickListener(View itemView, int menuItemId, TrackHeader trackHeader);
    }


    /**
     * A null pickedTracks gets a fresh empty list; otherwise the caller's list is used directly
     * and edited in place, so the caller sees picks as they happen.
     */
    public TracksAdapter(     Context context
                            , ItemClickListener itemClickListener
                            , PopUpMenuItemClickListener popUpMenuItemClickListener
                            , List<Long> pickedTracks) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mItemClickListener = itemClickListener;
        mPopUpMenuItemClickListener = popUpMenuItemClickListener;
        if (pickedTracks == null) {
            mPickedItems = new ArrayList<>();
        } else {
            mPickedItems = pickedTracks;
        }
    }

    @NonNull
    @Override
    public TrackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = mInflater.inflate(R.layout.item_track, parent, false);
        return new TrackViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull TrackViewHolder holder, int position) {
        if (mTrackHeaders != null) {
            TrackHeader trackHeader = mTrackHeaders.get(position);

            // Setting the state from mPickedItems makes the check box listener fire on a real
            // change, but that is harmless: a checked id is already present and unchecking an
            // absent id removes nothing.
            holder.mPickCheckBox.setChecked(mPickedItems.contains(trackHeader.getTrackId()));
            // Any locked value above zero counts as locked: primary text color, a black lock and a
            // gray delete icon. Zero or below gives secondary text, an open gray lock and a black
            // delete icon.
            if (trackHeader.getLocked() > 0) {
                holder.setTextColor(mContext.getResources().getColor(R.color.colorPrimaryText));
                holder.mLockImageView.setImageResource(R.drawable.ic_lock_black);
                holder.mDelImageView.setImageResource(R.drawable.ic_delete_gray);
            } else {
                holder.setTextColor(mContext.getResources().getColor(R.color.colorSecondaryText));
                holder.mLockImageView.setImageResource(R.drawable.ic_lock_open_gray);
                holder.mDelImageView.setImageResource(R.drawable.ic_delete_black);
            }
            // Both date formats are built from string resources in the default locale on every
            // bind.
            SimpleDateFormat startDateFormat = new SimpleDateFormat(
                    mContext.getResources().getString(R.string.format_date_and_time),
                    Locale.getDefault());
            // the finish date is omitted when the track starts and ends on the same day
            SimpleDateFormat finishDateFormat = PlaceTools.areDatesTheSame(
                    trackHeader.getStartTime(), trackHeader.getFinishTime())
                    ?
                    new SimpleDateFormat(
                            mContext.getResources().getString(R.string.format_time_only),
                            Locale.getDefault())
                    :
                    new SimpleDateFormat(
                            mContext.getResources().getString(R.string.format_date_and_time),
                            Locale.getDefault());
            holder.mStartTextView.setText(
                    startDateFormat.format(new Date(trackHeader.getStartTime())));
            holder.mFinishTextView.setText(
                    finishDateFormat.format(new Date(trackHeader.getFinishTime())));
            // The duration is rounded to whole minutes before formatting. For example, a start of
            // 0 ms and a finish of 150000 ms give 2.5, which Math.round makes 3, passed on as 3.0.
            holder.mDurationTextView.setText(String.format(
                    Locale.getDefault(), mContext.getString(R.string.format_time_min),
                    (double) Math.round((trackHeader.getFinishTime() - trackHeader.getStartTime())/(1000.0 * 60))));
            holder.mDistanceTextView.setText(
                    PlaceTools.getDistanceBriefString(
                            mContext, trackHeader.getLength()));

            String name = trackHeader.getName();
            // Covers both null and empty names. The else branch must set VISIBLE again, because a
            // recycled holder may have had its name hidden for an earlier track.
            if (TextUtils.isEmpty(name)) {
                holder.mNameTextView.setVisibility(View.GONE);

            } else {
                holder.mNameTextView.setVisibility(View.VISIBLE);
                holder.mNameTextView.setText(name);
            }
        }
    }

    /**
     * Returns false only when a distance sort is asked for without a location. In that case the
     * list is sorted by finish time and shown, with a toast. A null list is passed on to the
     * sorting helpers as it is.
     */
    boolean setTrackList(@Nullable List<TrackHeader> trackHeaders, Location lastLocation,
                         int sortOrderId) {
        // Every branch below replaces this with the result of one of the PlaceTools sorting
        // helpers.
        mTrackHeaders = trackHeaders;

        // 2 - sort by finish time, otherwise by distance to the last location
        if (sortOrderId == Constants.ORDER_BY_TIME) {
            mTrackHeaders = PlaceTools.getSortedByFinishTime(trackHeaders);
        } else {
            if (lastLocation == null) {
                mTrackHeaders = PlaceTools.getSortedByFinishTime(trackHeaders);
                Toast.makeText(mContext,
                        mContext.getString(R.string.no_location_data),
                        Toast.LENGTH_LONG).show();
                // The view is refreshed before the early return, so the time-sorted list is still
                // shown when false is returned.
                notifyDataSetChanged();
                return false;
            } else {
                // Tracks are ordered by the smallest distance to lastLocation, as computed by
                // PlaceTools.
                mTrackHeaders = PlaceTools.getSortedByMinDistanceToThePoint(trackHeaders, lastLocation);
            }
        }
        notifyDataSetChanged();
        return true;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is bound before setTrackList runs.
        if (mTrackHeaders != null) return mTrackHeaders.size();
        return 0;
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener
        , PopupMenu.OnMenuItemClickListener
            , View.OnLongClickListener {

        private final TextView mStartTextView;
        private final TextView mFinishTextView;
        private final TextView mDurationTextView;
        private final TextView mDistanceTextView;
        private final TextView mNameTextView;
        private final ImageView mLockImageView;
        private final ImageView mDelImageView;
        private final CheckBox mPickCheckBox;

        private TrackViewHolder(View itemView) {
            super(itemView);

            mPickCheckBox = itemView.findViewById(R.id.cb_pick);
            // The position is read when the event fires, not when the holder is built, because
            // holders are reused for other rows. The id is boxed as Long, so remove(Object)
            // deletes that value rather than an item at some index.
            mPickCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                // Keep the list of picked track ids in sync with the check box
                TrackHeader trackHeader = mTrackHeaders.get(getAdapterPosition());
                Long trackId = trackHeader.getTrackId();
                if (isChecked && !mPickedItems.contains(trackId)) {
                    mPickedItems.add(trackId);
                } else if (!isChecked) {
                    mPickedItems.remove(trackId);
                }
            });
            mStartTextView = itemView.findViewById(R.id.tv_start);
            mFinishTextView = itemView.findViewById(R.id.tv_finish);
            mDurationTextView = itemView.findViewById(R.id.tv_duration);
            mDistanceTextView = itemView.findViewById(R.id.tv_len);
            mNameTextView = itemView.findViewById(R.id.tv_name);
            mLockImageView = itemView.findViewById(R.id.iv_lock);
            // After the listener runs, all rows are rebound, so the lock and delete icons and the
            // text colors show the current data.
            mLockImageView.setOnClickListener((View view) -> {
                mItemClickListener.onLockItemClickListener(view, mTrackHeaders.get(getAdapterPosition()));
                notifyDataSetChanged();
            });
            mDelImageView = itemView.findViewById(R.id.iv_delete);
            // Same pattern as the lock icon: the listener gets the track at this position, then
            // every row is redrawn.
            mDelImageView.setOnClickListener( (View view) -> {
                mItemClickListener.onDelItemClickListener(view, mTrackHeaders.get(getAdapterPosition()));
                notifyDataSetChanged();
            });
            // Long press opens the track menu, and a plain click goes to the item listener.
            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);
        }

        /**
         * Passes the track related to the clicked item view to the item click listener
         * @param v the item view which was clicked by user
         */
        @Override
        public void onClick(View v) {
            // Uses the holder's current adapter position, so the track is the one now shown in
            // this row.
            mItemClickListener.onItemClickListener(v, mTrackHeaders.get(getAdapterPosition()));
        }

        /**
         * Run corresponding action based on menu item id specified
         */
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
                // Looks up the track by position when the menu item is chosen, not when the popup
                // opened.
                TrackHeader trackHeader = mTrackHeaders.get(getAdapterPosition());
                mPopUpMenuItemClickListener.onPopUpMenuItemClickListener(
                        itemView, menuItem.getItemId(), trackHeader);
            // Always reports the menu click as handled, whichever item id it was.
            return true;
        }

        /**
         * Show context menu when long click performed
         */
        @Override
        public boolean onLongClick(View view) {
            // The popup is anchored to the long-pressed view, and this holder receives its item
            // clicks. Returning true consumes the long press.
            PopupMenu popup = new PopupMenu(view.getContext(), view);
            popup.inflate(R.menu.menu_track_item);
            popup.setOnMenuItemClickListener(this);
            popup.show();
            return true;
        }

        /**
         * Applies one color to all five text views, so a row shows its locked or unlocked state
         * consistently.
         */
        private void setTextColor(int color) {
            mStartTextView.setTextColor(color);
            mFinishTextView.setTextColor(color);
            mDurationTextView.setTextColor(color);
            mDistanceTextView.setTextColor(color);
            mNameTextView.setTextColor(color);
        }
    }
}
