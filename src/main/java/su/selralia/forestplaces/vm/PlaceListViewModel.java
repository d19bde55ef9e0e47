/*
 * Holds the LiveData list of all places, which is requested once from the shared DataRepository
 * when the view model is built, and forwards count and reset calls to that repository.
 */
package su.selralia.forestplaces.vm;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.List;

import su.selralia.forestplaces.DataRepository;
import su.selralia.forestplaces.db.PlaceEntity;

public class PlaceListViewModel extends AndroidViewModel {

    private final LiveData<List<PlaceEntity>> mAllPlaces;

    private final DataRepository mRepository;

    public PlaceListViewModel(@NonNull Application application) {
        super(application);
        mRepository = DataRepository.getInstance(application);
        mAllPlaces = mRepository.loadAllPlaces();
    }

    public LiveData<List<PlaceEntity>> getAllPlaces() {
        return mAllPlaces;
    }

    public int getPlacesCount() {
        return mRepository.getPlacesCount();
    }

    /**
     * Reset goes through the repository's resetInstance, but mAllPlaces was obtained earlier and
     * is not requested again here.
     */
    public void resetData(Application application) {
        mRepository.resetInstance(application);
    }
}
