/*
 * Looks up one place by id through the shared DataRepository and exposes it as LiveData, and
 * passes insert, update, delete and count calls straight to that repository.
 */
package su.selralia.forestplaces.vm;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import su.selralia.forestplaces.DataRepository;
import su.selralia.forestplaces.db.PlaceEntity;

public class PlaceDetailViewModel extends ViewModel {

    private final LiveData<PlaceEntity> place;
    private final DataRepository mRepository;

    /**
     * The place LiveData is requested only once, here, so each instance stays bound to the placeId
     * it was constructed with.
     */
    public PlaceDetailViewModel(Application application, long placeId) {
        mRepository = DataRepository.getInstance(application);
        place = mRepository.loadPlaceById(placeId);
    }

    public LiveData<PlaceEntity> getPlace() {
        return place;
    }

    public void insert(PlaceEntity place) {
        mRepository.insertPlace(place);
    }

    public void update(PlaceEntity placeEntity) {
        mRepository.updatePlace(placeEntity);
    }

    public void delete(long placeId) {
        mRepository.deletePlace(placeId);
    }

    public int getPlacesCount() {
        return mRepository.getPlacesCount();
    }
}
