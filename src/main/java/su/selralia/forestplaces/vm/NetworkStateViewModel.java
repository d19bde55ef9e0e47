/*
 * Keeps a LiveData flag for whether a network is connected. The constructor reads the current
 * state, then registers a callback for networks with internet capability, and onCleared
 * unregisters it. The callbacks arrive off the main thread, so they write with postValue.
 */
package su.selralia.forestplaces.vm;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * Holds whether a network is connected. The value is set from the start and follows the
 * ConnectivityManager's callbacks until the model is cleared.
 */
public class NetworkStateViewModel extends AndroidViewModel {

    private final ConnectivityManager mConnectivityManager;
    private final MutableLiveData<Boolean> mNetworkAvailable;

    /**
     * The anonymous callback refers to mNetworkAvailable, so it may only fire after the
     * constructor has created that LiveData.
     */
    private final ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            // postValue, not setValue, because ConnectivityManager calls back on its own thread.
            mNetworkAvailable.postValue(true);
        }

        @Override
        public void onLost(@NonNull Network network) {
            // Another network may still be connected, so the state is read again.
            mNetworkAvailable.postValue(isConnected());
        }
    };

    public NetworkStateViewModel(@NonNull Application application) {
        super(application);
        mConnectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // mConnectivityManager must be assigned first, since isConnected reads it to seed the
        // starting value.
        mNetworkAvailable = new MutableLiveData<>(isConnected());
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        // Registration comes last, after the LiveData exists, so an early onAvailable has
        // somewhere to post.
        mConnectivityManager.registerNetworkCallback(request, mNetworkCallback);
    }

    private boolean isConnected() {
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // disconnected.
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public LiveData<Boolean> isNetworkAvailable() {
        return mNetworkAvailable;
    }

    @Override
    protected void onCleared() {
        // Unregistering drops the manager's reference to the callback, which would otherwise keep
        // this model alive.
        mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
        super.onCleared();
    }
}
