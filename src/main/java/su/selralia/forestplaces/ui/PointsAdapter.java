/*
 * Binds saved places to RecyclerView rows showing visit time, name, distance, a shortened note, a
 * thumbnail and, in portrait layouts when a location is known, a live arrow toward the place.
 * setPlaceList installs a sorted list together with the current location and magnetic declination,
 * which later binds and sensor callbacks read. Each bound row registers itself as a
 * rotation-vector listener and unregisters when recycled. onSensorChanged turns the device heading
 * into the arrow's rotation, or into an in-place marker when near. Clicks report the place id, and
 * long clicks open a popup menu whose choices go to the PopUpMenuItemClickListener.
 */
package su.selralia.forestplaces.ui;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import su.selralia.forestplaces.Constants;
import su.selralia.forestplaces.R;
import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.utils.DeviceUtils;
import su.selralia.forestplaces.utils.MyMapUtils;
import su.selralia.forestplaces.utils.PlaceTools;

public class PointsAdapter extends RecyclerView.Adapter<PointsAdapter.PointViewHolder> {
    private final int TYPE_PLACE = 0;
    private final int TYPE_LINK_TO_FULL = 1;
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final ItemClickListener mItemClickListener;
    private final PopUpMenuItemClickListener mPopUpMenuItemClickListener;
    /**
     * A 4x4 rotation matrix buffer shared by every row's sensor callback and filled afresh by each
     * event.
     */
    private final float[] mRotationMatrix = new float[16];
    private List<PlaceEntity> mPlaceList;
    private boolean showNoLimitBanner = false;
    /**
     * Offset between true and magnetic north at the current location. It is added to the sensor
     * heading so the arrow is measured from true north, like bearingTo.
     */
    private float mDeclination;
    private Location mCurrentLocation;
    /**
     * Stays null in landscape layouts, which turns off the compass arrows for every row.
     */
    private SensorManager mSensorManager;

    public PointsAdapter(Context context,
                         ItemClickListener itemClickListener,
                         PopUpMenuItemClickListener popUpMenuItemClickListener) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        mItemClickListener = itemClickListener;
        mPopUpMenuItemClickListener = popUpMenuItemClickListener;
        // The sensor manager is obtained only for portrait layouts.
        boolean isPortrait = context.getResources().getBoolean(R.bool.isPortrait);
        if (isPortrait) {
            mDeclination = MyMapUtils.getDeclination(mCurrentLocation);
            mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
    }

    public void setNoLimitBannerVisibility(boolean visible) {
        this.showNoLimitBanner = visible;
    }


    @NonNull
    @Override
    public PointViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        int layoutId;
        if (viewType == TYPE_PLACE) {
            layoutId = R.layout.item_point;
            view = mInflater.inflate(layoutId, parent, false);
        } else {
            layoutId = R.layout.item_no_limits;
            view = mInflater.inflate(layoutId, parent, false);
        }
        return new PointViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PointViewHolder holder, int position) {
        // Positions past the end of the list leave the row as it was.
        if (mPlaceList != null && position < mPlaceList.size()) {

            PlaceEntity currentPlace = mPlaceList.get(position);
            holder.mPlace = currentPlace;

            long currentPlaceTimeOfVisit = currentPlace.getTimeOfVisit();
            // The format pattern comes from resources, so each locale can order date and time its
            // own way.
            SimpleDateFormat sdf = new SimpleDateFormat(mContext.getResources().getString(R.string.format_date_and_time), Locale.getDefault());
            holder.mTimeTextView.setText(sdf.format(new Date(currentPlaceTimeOfVisit)));

            holder.mNameTextView.setText(currentPlace.getPlaceName());

            if (mCurrentLocation != null) {
                holder.mDistanceTextView.setText(PlaceTools.getDistanceString(mContext, currentPlace.getDistanceTo(mCurrentLocation)));
            } else {
                holder.mDistanceTextView.setText("");
            }

            String note = currentPlace.getDescription();
            if (note == null || note.isEmpty()) {
                holder.mNoteTextView.setText("");
            } else if (note.length() > 40) {
                holder.mNoteTextView.setText(note.substring(0, 40));
            } else {
                holder.mNoteTextView.setText(note);
            }

            // Cancels any load still aimed at this reused view, so an earlier photo can't land on
            // it after the new image is set.
            Glide.with(mContext).clear(holder.mPhotoImageView);
            if (currentPlace.getPreferredPhotoUri() != null && !currentPlace.getPreferredPhotoUri().isEmpty()) {
                // The preferred photo is stored as a path relative to the app's external Pictures
                // directory.
                File photosDir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File fullPath = new File(photosDir, currentPlace.getPreferredPhotoUri());
                String fileName = fullPath.getAbsolutePath();
                Glide.with(mContext).load(fileName)
                        .centerCrop()
                        .into(holder.mPhotoImageView);
            } else if (currentPlace.getUserId() == null || currentPlace.getUserId().equals("no_user_id")) {
                // Without a photo, a place with no user id or the no_user_id marker gets the touch
                // icon when its location's sigma is zero and the landscape icon otherwise.
                if (currentPlace.getPlaceLocation().getSigma() == 0) {
                    holder.mPhotoImageView.setScaleType(ImageView.ScaleType.CENTER);
                    holder.mPhotoImageView.setImageResource(R.drawable.ic_touch);
                } else {
                    holder.mPhotoImageView.setScaleType(ImageView.ScaleType.CENTER);
                    holder.mPhotoImageView.setImageResource(R.drawable.ic_landscape_gray);
                }
            } else {
                // Without a photo, a place carrying any other user id gets a person icon.
                holder.mPhotoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.mPhotoImageView.setImageResource(R.drawable.ic_person_gray);
            }

            // With no compass the arrow is hidden. Otherwise the row listens for rotation only
            // when the sensor manager and a location are both present.
            if (!DeviceUtils.hasCompass(mContext) && holder.mPlacePointer != null) {
                holder.mPlacePointer.setVisibility(View.INVISIBLE);
            } else {
                if (mSensorManager != null && mCurrentLocation != null) {
                    // The holder itself is the listener, so each bound row receives its own
                    // updates at UI rate.
                    mSensorManager.registerListener(holder, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI);
                    if (holder.mPlacePointer != null) {
                        holder.mPlacePointer.setVisibility(View.VISIBLE);
                    }
                } else if (holder.mPlacePointer != null) {
                    holder.mPlacePointer.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onViewRecycled(@NonNull PointViewHolder holder) {
        // A recycled row stops listening; binding it again registers it anew.
        if (mSensorManager != null) {
            // Skipped when no sensor manager exists, because no row was registered then.
            mSensorManager.unregisterListener(holder);
        }
    }

    /**
     * Order 2 sorts by visit time; any other order needs a location to sort by distance. Without
     * one, the unsorted list is shown and false is returned.
     */
    boolean setPlaceList(List<PlaceEntity> placeList, Location myLocation, int sortOrder) {
        // The unsorted list is stored first, so the branch without a location still shows it.
        this.mPlaceList = placeList;
        mCurrentLocation = myLocation;
        // Declination is recomputed with every new location for use in onSensorChanged.
        mDeclination = MyMapUtils.getDeclination(myLocation);
        if (sortOrder == Constants.ORDER_BY_TIME) {
            this.mPlaceList = PlaceTools.getSortedByVisitTime(placeList);
        } else if (myLocation != null) {
            this.mPlaceList = PlaceTools.getSortedByDistanceToThePoint(placeList, myLocation);
        } else {
            notifyDataSetChanged();
            return false;
        }
        notifyDataSetChanged();
        return true;
    }

    @Override
    public int getItemCount() {
        // Every place gets a row; with no list the view is empty.
        if (mPlaceList != null) {
            int upperLimit = mContext.getResources().getInteger(R.integer.places_count_limit);
            return mPlaceList.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row is a place row, so onCreateViewHolder always inflates item_point.
        return TYPE_PLACE;
    }

    /**
     * Builds a compass arrow that fills the row's frame_direction container. It returns null when
     * the layout has no such frame, and binding checks for null before changing its visibility.
     */
    private MyPlacePointer LivePlacePointerViewFactory(View v) {
        MyPlacePointer livePlacePointer = new MyPlacePointer(mContext, true);
        livePlacePointer.setVisibility(View.VISIBLE);

        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

        FrameLayout frameLayout = v.findViewById(R.id.frame_direction);
        if (frameLayout != null) {
            frameLayout.addView(livePlacePointer, layoutParams);
            return livePlacePointer;
        }
        return null;
    }

    /**
     * A row click reports the id of the place at that position.
     */
    public interface ItemClickListener {
        void onItemClickListener(View itemView, long pointId);

        void onSpecialItemClickListener();
    }

    public interface PopUpMenuItemClickListener {
        void onPopUpMenuItemClickListener(View itemView, int itemId, PlaceEntity place);
    }

    /**
     * Each row acts as its own click, long-click, popup-menu and sensor listener, and keeps the
     * bound place in mPlace for the sensor callbacks.
     */
    class PointViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, View.OnLongClickListener, SensorEventListener {

        private final MyPlacePointer mPlacePointer;
        private final TextView mTimeTextView;
        private final TextView mNameTextView;
        private final ImageView mPhotoImageView;
        private final TextView mDistanceTextView;
        private final TextView mNoteTextView;
        /**
         * Set on bind; until then the sensor callback hides the arrow.
         */
        private PlaceEntity mPlace = null;

        private PointViewHolder(View itemView) {
            super(itemView);
            mTimeTextView = itemView.findViewById(R.id.tv_start);
            mNameTextView = itemView.findViewById(R.id.tv_name);
            mPhotoImageView = itemView.findViewById(R.id.iv_thumbnail_photo);
            mDistanceTextView = itemView.findViewById(R.id.tv_len);
            mNoteTextView = itemView.findViewById(R.id.tv_no_limits_version);
            // Created once per holder, so a reused row keeps its arrow.
            mPlacePointer = LivePlacePointerViewFactory(itemView);
            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Clicks at positions beyond the list's end are ignored.
            if (getAdapterPosition() < mPlaceList.size()) {
                PlaceEntity place = mPlaceList.get(getAdapterPosition());
                long placeId = place.getId();
                mItemClickListener.onItemClickListener(view, placeId);
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Looks up the place by the row's position when the menu item is chosen, not when the
            // menu opened.
            PlaceEntity place = mPlaceList.get(getAdapterPosition());
            mPopUpMenuItemClickListener.onPopUpMenuItemClickListener(itemView, menuItem.getItemId(), place);
            return true;
        }

        @Override
        public boolean onLongClick(View v) {
            // The long click is always reported as handled, so no plain click follows, even when
            // no menu is shown.
            if (getAdapterPosition() < mPlaceList.size()) {
                PopupMenu pm = new PopupMenu(v.getContext(), v);

                pm.inflate(R.menu.menu_place_item);
                pm.setOnMenuItemClickListener(this);
                pm.show();
            }
            return true;
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Only rotation-vector events are handled, which is the only sensor this adapter
            // registers.
            if (sensorEvent.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) {
                return;
            }
            if (mCurrentLocation == null || mPlace == null || mPlace.getLocation() == null) {
                mPlacePointer.setVisibility(View.INVISIBLE);
            } else {
                float[] results = new float[3];
                Location.distanceBetween(
                        mCurrentLocation.getLatitude(),
                        mCurrentLocation.getLongitude(),
                        mPlace.getLocation().getLatitude(),
                        mPlace.getLocation().getLongitude(),
                        results);

                // Combines both accuracies as a root-sum-square radius; for example, 30 m and 40 m
                // give 50 m.
                int inPlaceRadius = getTotalAccuracy((int) mCurrentLocation.getAccuracy(), (int) mPlace.getLocation().getAccuracy());

                // Within twice that radius the place counts as reached. With 50 m, any distance
                // under 100 m shows the in-place marker instead of an arrow.
                if ((int) results[0] < inPlaceRadius * 2) {

                    mPlacePointer.setInPlace(mContext);
                } else {

                    mPlacePointer.setPointer(mContext);

                    SensorManager.getRotationMatrixFromVector(mRotationMatrix, sensorEvent.values);
                    float[] orientation = new float[3];
                    SensorManager.getOrientation(mRotationMatrix, orientation);
                    // getOrientation gives the azimuth in radians from -pi to pi. It is converted
                    // to degrees and shifted by the declination to measure from true north.
                    float bearing = (float) Math.toDegrees(orientation[0]) + mDeclination;

                    if (bearing > 360) {
                        bearing = bearing - 360;
                    }
                    // calculate rotation for point L
                    float pointRotation = bearing - mCurrentLocation.bearingTo(mPlace.getLocation());
                    // Angle between the device heading and the direction to the place. Example:
                    // heading 90 and a bearing of 30 give 60; bearingTo ranges from -180 to 180,
                    // so the result can be negative.
                    if (pointRotation > 360) {
                        pointRotation = pointRotation - 360;
                    }

                    mPlacePointer.setAzimuth(pointRotation);
                }
                mPlacePointer.setVisibility(View.VISIBLE);
                mPlacePointer.invalidate();
            }
        }

        private int getTotalAccuracy(int acc1, int acc2) {
            // Works in whole metres because both accuracies were truncated to int by the caller.
            return (int) Math.sqrt(acc1 * acc1 + acc2 * acc2);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    }


}
