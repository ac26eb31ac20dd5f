package com.nordabex.myhomefit.Activity.Tools;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * Hält den Netzwerkstatus der App (gesetzt von MyHomeFIT über den ConnectivityManager).
 */
public class NetworkStateManager {

    private static NetworkStateManager instance;
    private final MutableLiveData<Boolean> activeNetworkStatus = new MutableLiveData<>(false);

    private NetworkStateManager() {
    }

    public static synchronized NetworkStateManager getInstance() {
        if (instance == null)
            instance = new NetworkStateManager();
        return instance;
    }

    /** Darf aus jedem Thread aufgerufen werden. */
    public void setNetworkConnectivityStatus(boolean connected) {
        activeNetworkStatus.postValue(connected);
    }

    public LiveData<Boolean> getNetworkConnectivityStatus() {
        return activeNetworkStatus;
    }
}
