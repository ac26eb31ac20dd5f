package com.nordabex.myhomefit.Billing;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.nordabex.myhomefit.Utility.MyLog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A lifecycle-aware observable that sends only new updates after subscription.
 */
public class SingleMediatorLiveEvent<T> extends MediatorLiveData<T> {

    /**
     * True from setValue until one observer receives the value. The flag is shared, so only one
     * observer gets each value.
     */
    private final AtomicBoolean mPending = new AtomicBoolean(false);


    @MainThread
    @Override
    public void observe(LifecycleOwner owner, final Observer<? super T> observer) {

        // Only a warning; the second observer is still registered but competes for the same flag.
        if (this.hasActiveObservers()) {
            MyLog.warn("Multiple observers registered but only one will be notified of changes.");
        }

        // Forward only values that were set and not yet delivered
        super.observe(owner, new Observer<T>() {
            @Override
            public void onChanged(@Nullable T t) {
                // Clearing the flag atomically stops re-delivery of an old value when the owner
                // becomes active again.
                if (mPending.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            }
        });
    }

    @MainThread
    @Override
    public void setValue(@Nullable T t) {
        // Must be set before super.setValue, which notifies active observers synchronously.
        mPending.set(true);
        super.setValue(t);
    }

    /**
     * Used for cases where T is Void, to make calls cleaner.
     */
    @MainThread
    public void call() {
        setValue(null);
    }


}
