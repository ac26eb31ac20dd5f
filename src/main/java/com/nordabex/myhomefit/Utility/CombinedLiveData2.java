package com.nordabex.myhomefit.Utility;

import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

/**
 * Verbindet zwei LiveData zu einem Paar; jede Änderung einer Quelle liefert das Paar neu.
 */
public class CombinedLiveData2<A, B> extends MediatorLiveData<Pair<A, B>> {

    private A first;
    private B second;

    public CombinedLiveData2(LiveData<A> firstLiveData, LiveData<B> secondLiveData) {
        addSource(firstLiveData, a -> {
            first = a;
            setValue(Pair.create(first, second));
        });
        addSource(secondLiveData, b -> {
            second = b;
            setValue(Pair.create(first, second));
        });
    }
}
