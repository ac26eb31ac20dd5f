/*
 * Reports an analysis run's busy state, its result with a success flag, or an error.
 */
package com.nordabex.myhomefit.Analyse;

public interface OnAnalyseCallback {
	void onAnalyseWorking(boolean isWorking);
	void onAnalyseFinish(AnalyseData analyseData, boolean success);
	void onAnalyseError(String errorMessage);
}
