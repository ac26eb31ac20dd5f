/*
 * Keeps the LiveData state of an analysis screen and connects it to an AnalyseWorker. update
 * resets the edit and toggle flags, registers a callback with the worker and then starts the
 * analysis. The callback writes running state, result or error into the LiveData fields that
 * screens observe. setValue has to run on the main thread, so the worker must deliver its
 * callbacks there.
 */
package com.nordabex.myhomefit.Analyse;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.nordabex.myhomefit.Utility.CombinedLiveData2;
import com.nordabex.myhomefit.Utility.MyLog;

public class AnalyseViewModel extends ViewModel {

    private final MutableLiveData<Long> eventUID = new MutableLiveData<>(null);
    private final MutableLiveData<Boolean> workoutWithoutWC = new MutableLiveData<>(false);
    private MutableLiveData<AnalyseData> analyseWorkoutData = new MutableLiveData<>();
    private final MutableLiveData<String> analyseWorkoutDataError = new MutableLiveData<>();
    private final MutableLiveData<Boolean> analyseWorkoutAktiv = new MutableLiveData<>(true);
    private final AnalyseWorker analyseWorker;
    private final MutableLiveData<Boolean> editSelfEvaluation = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> editNotice = new MutableLiveData<>(false);
    private final MutableLiveData<Integer> showZoom = new MutableLiveData<>(null);

    public AnalyseViewModel(AnalyseWorker analyseWorker) {
        this.analyseWorker = analyseWorker;
    }

    public void update(Context context, long event_UID, boolean readFromFile, boolean saveAfterRead) {
        editSelfEvaluation.setValue(false);
        editNotice.setValue(false);
        workoutWithoutWC.setValue(false);

        // The callback is registered before analyseWorkOut is called, so no events from that run
        // can arrive before there is a callback to receive them.
        analyseWorker.setMainAnalysingCallback(context, new OnAnalyseCallback() {
            @Override
            public void onAnalyseWorking(boolean aktiv) {
                MyLog.info("Aktiv: " + aktiv);
                analyseWorkoutAktiv.setValue(aktiv);
            }

            @Override
            public void onAnalyseFinish(AnalyseData analyseData, boolean large) {
                MyLog.info("eventUID: " + event_UID);
                // eventUID is set before the null check, so observers learn that the run is done
                // even when it yields no data; the last result is then kept as it was.
                eventUID.setValue(event_UID);

                if (analyseData == null){
                    return;
                }

                analyseWorkoutData.setValue(analyseData);
                workoutWithoutWC.setValue(analyseData.event_WithoutWC);
            }

            @Override
            public void onAnalyseError(String error) {
                MyLog.error(error);
                // An error publishes -1 as the UID, so eventUID observers can tell a failed run
                // from a finished one.
                eventUID.setValue(-1L);
                analyseWorkoutDataError.setValue(error);
            }
        });
        analyseWorker.analyseWorkOut(event_UID, false, readFromFile, saveAfterRead);
    }

    public void clearAll() {
        MyLog.info("");
        analyseWorker.clearAll();
        // After this call, getAnalyseWorkoutData holds a null value.
        analyseWorkoutData.setValue(null);
    }

    public MutableLiveData<AnalyseData> getAnalyseWorkoutData() {
        return analyseWorkoutData;
    }

    public MutableLiveData<String> getAnalyseWorkoutDataError() {
        return analyseWorkoutDataError;
    }

    public MutableLiveData<Boolean> getWorkoutWithoutWC() {
        return workoutWithoutWC;
    }

    /**
     * Every call builds a new CombinedLiveData2 from the same two sources, so each caller gets its
     * own combined object.
     */
    public CombinedLiveData2<AnalyseData, Boolean> getAnalyseDataWorkOutWC() {
        return new CombinedLiveData2<>(analyseWorkoutData, workoutWithoutWC);
    }

    public MutableLiveData<Boolean> getAnalyseWorkoutAktiv() {
        return analyseWorkoutAktiv;
    }

    public MutableLiveData<Boolean> getEditSelfEvaluation() {
        return editSelfEvaluation;
    }

    public MutableLiveData<Boolean> getEditNotice() {
        return editNotice;
    }

    public MutableLiveData<Integer> getShowZoom() {
        return showZoom;
    }
}
