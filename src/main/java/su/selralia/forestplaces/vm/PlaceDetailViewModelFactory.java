/*
 * Lets a ViewModelProvider build a PlaceDetailViewModel bound to one place id, passing both
 * constructor arguments it stored.
 */
package su.selralia.forestplaces.vm;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * Hands the application and the place id to PlaceDetailViewModel, which has no no-argument
 * constructor.
 */
public class PlaceDetailViewModelFactory implements ViewModelProvider.Factory {

    private final Application mApplication;
    private final long mPlaceId;

    public PlaceDetailViewModelFactory(Application application, long placeId) {
        mApplication = application;
        mPlaceId = placeId;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // modelClass is not consulted; each call builds a new PlaceDetailViewModel for the stored
        // id and casts it unchecked.
        return (T) new PlaceDetailViewModel(mApplication, mPlaceId);
    }
}
