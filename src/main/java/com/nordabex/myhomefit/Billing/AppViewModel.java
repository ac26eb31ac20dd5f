/*
 * Gives activities a ViewModel whose premium flag is the repository's purchase LiveData for
 * PRODUCT_ID. It is built through the nested factory because it needs the repository passed in.
 */
package com.nordabex.myhomefit.Billing;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/**
 * App-weiter Kaufstatus für die Activities: Premium = "Werbung entfernen" gekauft.
 */
public class AppViewModel extends ViewModel {

    private final MyHomeFITRepository myHomeFITRepository;

    public AppViewModel(MyHomeFITRepository myHomeFITRepository) {
        this.myHomeFITRepository = myHomeFITRepository;
    }

    public LiveData<Boolean> isPremium() {
        return myHomeFITRepository.isPurchased(MyHomeFITRepository.PRODUCT_ID);
    }

    /**
     * A factory is needed because ViewModelProvider can only build a ViewModel with a no-argument
     * constructor without one.
     */
    public static class AppViewModelFactory implements ViewModelProvider.Factory {

        private final MyHomeFITRepository myHomeFITRepository;

        public AppViewModelFactory(MyHomeFITRepository myHomeFITRepository) {
            this.myHomeFITRepository = myHomeFITRepository;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // isAssignableFrom also accepts supertypes such as ViewModel itself; any unrelated
            // class fails with IllegalArgumentException.
            if (modelClass.isAssignableFrom(AppViewModel.class))
                return (T) new AppViewModel(myHomeFITRepository);
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
