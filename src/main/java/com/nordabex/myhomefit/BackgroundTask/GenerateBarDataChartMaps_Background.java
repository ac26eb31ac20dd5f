/*
 * Builds bar-chart entries of the incline level, one bar per 100 m of distance, on a background
 * thread and hands the filled wrapper to a listener on the UI thread. The caller fills
 * programTracks, sorted by ascending distance, and a non-null entriesBar, then passes the wrapper
 * to execute. doInBackground appends to entriesBar and raises maxBar, and onPostExecute passes
 * that same wrapper object on.
 */
package com.nordabex.myhomefit.BackgroundTask;

import android.os.AsyncTask;

import com.nordabex.myhomefit.Fields.ProgramTrack;
import com.nordabex.myhomefit.Utility.MyLog;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;

public class GenerateBarDataChartMaps_Background extends AsyncTask<BarLineData_Wrapper, Void, BarLineData_Wrapper> {


    public interface OnGenerateBarDataChartMapsCompleted {
        void onGenerateBarDataChartMapsCompleted(BarLineData_Wrapper result);
    }

    private OnGenerateBarDataChartMapsCompleted listener;

    public GenerateBarDataChartMaps_Background(OnGenerateBarDataChartMapsCompleted listener) {
        this.listener = listener;
    }

    @Override
    protected BarLineData_Wrapper doInBackground(BarLineData_Wrapper... programTracks) {
        // Only the first argument is read; any further wrappers are ignored.
        BarLineData_Wrapper wrapper = programTracks[0];
        ArrayList<ProgramTrack> programTracksList = wrapper.programTracks;

        if( programTracksList != null && programTracksList.size() != 0) {
            int trackIndex = 0;
            // Starting at 1; maxBar is checked for every bar, so a level 1 track still raises it.
            int currentLevel = 1;
            // One bar per 100 m of distance
            for (int i = 0; i < (int)programTracksList.get(programTracksList.size() - 1).getDistance(); i += 100) {
                // trackIndex skips every track that ends before this bar, e.g. with tracks ending at
                // 150 m and 400 m, bar i=200 uses the second.
                while (i > programTracksList.get(trackIndex).getDistance())
                    trackIndex++;
                // The level is truncated to an int, so 2.7 gives a bar of height 2.
                if (currentLevel != (int) programTracksList.get(trackIndex).getLevel_incline()) {
                    currentLevel = (int) programTracksList.get(trackIndex).getLevel_incline();
                }
                if( currentLevel > wrapper.maxBar)
                    wrapper.maxBar = currentLevel;

                // With i=300, xPos is 3.0 and the bar sits at 3.5, centred in its 100 m slot.
                float xPos = i/100f;
                wrapper.entriesBar.add(new BarEntry((int) xPos + 0.5f, currentLevel));
            }
        }
        else {
            // A null or empty track list still gives the chart one zero bar to draw.
            wrapper.entriesBar.add(new BarEntry(0,0));
        }

        MyLog.info("Entries size=" + wrapper.entriesBar.size());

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
