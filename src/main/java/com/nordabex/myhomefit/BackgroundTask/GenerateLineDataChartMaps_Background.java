/*
 * Builds line-chart points of elevation over distance on a background thread, one point per
 * program track, and passes the filled wrapper to a listener on the UI thread. The caller fills
 * programTracks and a non-null entriesLine; maxLine is raised in place.
 */
package com.nordabex.myhomefit.BackgroundTask;

import android.os.AsyncTask;

import com.nordabex.myhomefit.Fields.ProgramTrack;
import com.nordabex.myhomefit.Utility.MyLog;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;

public class GenerateLineDataChartMaps_Background extends AsyncTask<BarLineData_Wrapper, Void, BarLineData_Wrapper> {

    public interface OnGenerateBarDataChartMapsCompleted {
        void onGenerateBarDataChartMapsCompleted(BarLineData_Wrapper result);
    }

    private OnGenerateBarDataChartMapsCompleted listener;

    public GenerateLineDataChartMaps_Background(OnGenerateBarDataChartMapsCompleted listener) {
        this.listener = listener;
    }

    @Override
    protected BarLineData_Wrapper doInBackground(BarLineData_Wrapper... programTracks) {
        BarLineData_Wrapper wrapper = programTracks[0];
        ArrayList<ProgramTrack> programTracksList = wrapper.programTracks;

        if( programTracksList != null && programTracksList.size() != 0) {
            for (ProgramTrack programTrack : programTracksList) {
                float elevation = (float) programTrack.getElevation();
                // Distance is cut to whole 100 m units, so 250 m gives 2 and the point lands at
                // 2.5, matching the bar centres.
                int xPos = (int)(programTrack.getDistance()/100.0);

                // maxLine is only ever raised, so the caller's starting value is the floor.
                if( elevation > wrapper.maxLine)
                    wrapper.maxLine = elevation;

                wrapper.entriesLine.add(new Entry(xPos+0.5f , elevation));
            }
        }
        else {
            // An empty list still gives the chart one point at (0,0).
            wrapper.entriesLine.add(new Entry(0,0));
        }

        MyLog.info("Entries size=" + wrapper.entriesLine.size());

        return wrapper;
    }

    @Override
    protected void onPostExecute(BarLineData_Wrapper result) {
        MyLog.info("");
        if (listener != null) {
            listener.onGenerateBarDataChartMapsCompleted( result);
        }
    }
}
