/*
 * ViewModel factories that pass in a constructor argument the default factory cannot supply: an
 * AnalyseWorker for AnalyseViewModel and, in the nested class, a MyHomeFITRepository for
 * MakePurchaseViewModel.
 */
package com.nordabex.myhomefit.Analyse;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.nordabex.myhomefit.Billing.MakePurchaseViewModel;
import com.nordabex.myhomefit.Billing.MyHomeFITRepository;

public class AnalyseWorkerFactory extends ViewModelProvider.NewInstanceFactory {

	private final AnalyseWorker analyseWorker;

	public AnalyseWorkerFactory(AnalyseWorker analyseWorker) {
		this.analyseWorker = analyseWorker;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends ViewModel> T create(Class<T> modelClass) {
		// isAssignableFrom also accepts a request for a supertype such as ViewModel itself; any
		// unrelated class throws IllegalArgumentException.
		if (modelClass.isAssignableFrom(AnalyseViewModel.class))
			return (T) new AnalyseViewModel(analyseWorker);
		throw new IllegalArgumentException("Unknown ViewModel class");
	}

	public static class MakePurchaseViewModelFactory implements ViewModelProvider.Factory {

		private final MyHomeFITRepository myHomeFITRepository;

		public MakePurchaseViewModelFactory(MyHomeFITRepository myHomeFITRepository) {
			this.myHomeFITRepository = myHomeFITRepository;
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T extends ViewModel> T create(Class<T> modelClass) {
			// Same check as the outer factory, so each provider builds only its one ViewModel.
			if (modelClass.isAssignableFrom(MakePurchaseViewModel.class))
				return (T) new MakePurchaseViewModel(myHomeFITRepository);
			throw new IllegalArgumentException("Unknown ViewModel class");
		}
	}
}
