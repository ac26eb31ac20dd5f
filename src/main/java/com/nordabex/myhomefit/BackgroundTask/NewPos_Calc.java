/*
 * Finds the point and heading on a track that lies aktuelleDistance along it, resuming from the
 * segment index and distance left in NewPos_Data by the previous run. It walks segment by segment
 * from saveIndexPos_In_LatLngEles, adding each segment length to walkedDistance until the target
 * falls inside one, then interpolates within that segment. The same NewPos_Data object is mutated
 * and passed to onCalcNewPosCompleted. The search therefore only continues from where it stopped
 * if that object is passed in again.
 */
package com.nordabex.myhomefit.BackgroundTask;

import android.os.AsyncTask;

import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

public class NewPos_Calc extends AsyncTask<NewPos_Data, Void, NewPos_Data> {

    public interface OnNewPos_Calc_Completed{
        void onCalcNewPosCompleted(NewPos_Data newPos_data);
    }

    private final OnNewPos_Calc_Completed listener;

    public NewPos_Calc(OnNewPos_Calc_Completed listener) {
        this.listener = listener;
    }

    @Override
    protected NewPos_Data doInBackground(NewPos_Data... params) {
        // Persönlichen Ort suchen auf der Strecke

        NewPos_Data newPos_data = params[0];
        // Without track points nothing is calculated and the data is returned as it came in.
        if(newPos_data==null ||  newPos_data.getLatLngEles() == null){
            MyLog.error("LatLngEles == null");
            return newPos_data;
        }

        // Example with points A, B and C, where A–B is 50 m and B–C is 30 m, starting from index 0
        // with walked 0 and target 60. Segment A–B misses, so walked becomes 50 and the start
        // moves to B. Segment B–C holds the target, so the fraction is (60 − 50) / 30 ≈ 0.33.
        for (int i=newPos_data.getSaveIndexPos_In_LatLngEles(); i < newPos_data.getLatLngEles().size(); i++) {
            //erster Streckenpunkt
            newPos_data.setStartLatLng_Strecke(new LatLng(newPos_data.getLatLngEles().get(i).getLatitude(), newPos_data.getLatLngEles().get(i).getLongitude()));

            //Distanz zwischen den Calcmanpunkten + 10m größer für Messungenauigkeiten
            int index_hilf = 0;
            double distanz_calcman = 0;
            // Widens the segment until its ends are at least 1 m apart, skipping near-duplicate
            // points so the interpolation fraction never divides by a length near zero.
            do{
                index_hilf++;
                if(i+index_hilf < newPos_data.getLatLngEles().size()){
                    //nächster Streckenpunkt
                    newPos_data.setEndLatLng_Strecke(new LatLng(newPos_data.getLatLngEles().get(i+index_hilf).getLatitude(), newPos_data.getLatLngEles().get(i+index_hilf).getLongitude()));
                }else if(i+index_hilf >= newPos_data.getLatLngEles().size()-1 ){
                    //Wenn end des Tracks erreicht
                    index_hilf = newPos_data.getLatLngEles().size()-1 - i;
                    //Point vor dem letzten Track suchen
                    if(i < 1)
                        i = 1;

                    // Past the last point, the heading of the final stretch is taken from the
                    // point before i to the last point. The end is then pushed beyond the last
                    // point by the remaining distance plus 10 m: with target 100 and walked 80 it
                    // moves 30 m further, so the target still falls inside the segment.
                    LatLng newLatLng = new LatLng(newPos_data.getLatLngEles().get((i-1)).getLatitude(), newPos_data.getLatLngEles().get((i-1)).getLongitude());

                    newPos_data.setEndLatLng_Strecke(new LatLng(newPos_data.getLatLngEles().get(newPos_data.getLatLngEles().size()-1).getLatitude(), newPos_data.getLatLngEles().get(newPos_data.getLatLngEles().size()-1).getLongitude()));
                    double heading = SphericalUtil.computeHeading(newLatLng,newPos_data.getEndLatLng_Strecke());
                    double distance_offset = newPos_data.getAktuelleDistance() - newPos_data.getWalkedDistance() + 10.0;
                    newPos_data.setEndLatLng_Strecke(SphericalUtil.computeOffset(newPos_data.getEndLatLng_Strecke(), distance_offset, heading));



                }
                //Abstand zwischen den beiden Streckenpunkten
                distanz_calcman = SphericalUtil.computeDistanceBetween(newPos_data.getStartLatLng_Strecke(), newPos_data.getEndLatLng_Strecke());
            }while(distanz_calcman < 1);



            //Überprüfen ob calcman in der Streckenstrecke ist
            if (newPos_data.getAktuelleDistance() >= newPos_data.getWalkedDistance() && newPos_data.getAktuelleDistance() <= newPos_data.getWalkedDistance()+distanz_calcman) {

                //übergebe alten punkt
                newPos_data.setLastAktPoint_aufStrecke(newPos_data.getAktPoint_aufStrecke());
                newPos_data.setLastAktWinkelVonNord_Strecke(newPos_data.getAktWinkelVonNord_Strecke());


                // The fraction is the share of this segment already covered: 0 gives the segment
                // start and 1 gives its end.
                newPos_data.setAktPoint_aufStrecke(SphericalUtil.interpolate(newPos_data.getStartLatLng_Strecke(), newPos_data.getEndLatLng_Strecke(), (newPos_data.getAktuelleDistance() - newPos_data.getWalkedDistance()) / distanz_calcman));

                newPos_data.setAktWinkelVonNord_Strecke(SphericalUtil.computeHeading(newPos_data.getStartLatLng_Strecke(), newPos_data.getEndLatLng_Strecke()));

                // On the first hit there is no earlier point, so the previous values fall back to
                // the segment start and the current heading.
                if(newPos_data.getLastAktPoint_aufStrecke() == null) {
                    newPos_data.setLastAktPoint_aufStrecke(newPos_data.getStartLatLng_Strecke());
                    newPos_data.setLastAktWinkelVonNord_Strecke(newPos_data.getAktWinkelVonNord_Strecke());
                }

                //speichere bisherige strecke
                newPos_data.setSaveIndexPos_In_LatLngEles(i + index_hilf - 1);

                break;
            }else {
                newPos_data.setWalkedDistance(newPos_data.getWalkedDistance() + distanz_calcman);
                //speichere bisherige strecke
                newPos_data.setSaveIndexPos_In_LatLngEles(i + index_hilf - 1);
                // Together with the loop's i++, the next segment starts at the end point of the
                // one just measured, matching the walkedDistance added above.
                i = i + index_hilf - 1;
            }
        }

        return newPos_data;
    }

    protected void onPostExecute(NewPos_Data newPos_data) {
        if (listener != null)
            listener.onCalcNewPosCompleted(newPos_data);
    }
}
