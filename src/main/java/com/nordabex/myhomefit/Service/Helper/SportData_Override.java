/*
 * Post-processes each SportData sample from a home trainer, replacing or deriving heart rate,
 * cadence, speed, distance, calories and stroke rate according to the trainer's sensors and
 * override settings. External sensor readings arrive through the setters and wait in fields until
 * overrideSportData copies them into the sample. overrideSportData runs its steps in a fixed
 * order, so later steps see earlier results: heart rate is set before calories read it, sensor and
 * watt-based speed are set before speed-based distance reads it, and percentage scaling comes
 * after the distance steps. Running sums and last-processed timestamps persist in fields across
 * calls and are zeroed when a sample reports aktiv 0, or zero strokes for rowing.
 */
package com.nordabex.myhomefit.Service.Helper;

import android.content.Context;

import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.Sensor;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.SportTargetMode;
import com.nordabex.myhomefit.Fields.Stroke;
import com.nordabex.myhomefit.Fields.User;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.util.ArrayList;

public class SportData_Override {
    /**
     * Stroke-count history with timestamps, kept by overrideSPM and trimmed to a window of about
     * ten seconds.
     */
    private ArrayList<Stroke> stroke_list = new ArrayList<Stroke>();
    /**
     * Sample history for overrideRPM, appended only when the distance changes and trimmed to the
     * same ten-second window.
     */
    private ArrayList<SportData> sportData_list = new ArrayList<SportData>();
    /**
     * Latest external sensor readings, written by the setters and copied into samples by the
     * device override methods.
     */
    private int heartrateBT;
    private int heartrateANT;
    private int cadenceBT;
    private int lastStroke;
    /**
     * Accumulated kcal as a double, so fractional amounts survive between calls even though the
     * sample receives a truncated int.
     */
    private double sumCalorie;
    private float aktuelleDistance;
    private double sumDistanceInMeter_RPM;
    private double sumDistanceInMeter_Speed;
    /**
     * Each lastAllTimeInSecond field holds the elapsed time last processed by its step, so a step
     * adds at most once per new time value.
     */
    private int lastAllTimeInSecond_Distance_RPM;
    private int lastAllTimeInSecond_Speed;
    private double speed;
    private int lastAllTimeInSecond_Calorie;
    private double speedBT;


    /**
     * The context is not kept.
     */
    public SportData_Override(Context context) {
    }
    /**
     * Clears only the stroke history; the accumulators are zeroed by the aktiv and stroke checks
     * inside the override steps, and sportData_list is left as is.
     */
    public void reset(){
        stroke_list.clear();
    }

    /**
     * Copies the ANT or Bluetooth heart rate into the sample depending on the active HR sensor
     * type; any other type, or no active sensor, leaves the sample's value unchanged.
     */
    private void overrideHeartrateDevice(Hometrainer hometrainer, SportData sportData) {
        if (hometrainer != null) {
            Sensor sensor =hometrainer.findAktivHRSensor();
            if (sensor != null) {
                switch (sensor.getEquipmentType()) {
                    case HR_ANT:
                        sportData.setHrc(heartrateANT);
                        break;
                    case HR_BTLE:
                    case CL_837:
                    case POLAR_H10:
                    case POLAR_H9:
                        sportData.setHrc(heartrateBT);
                        break;

                }
            }
        }
    }

    private void overrideCadenceDevice(Hometrainer hometrainer, SportData sportData) {
        // hometrainer is dereferenced without a check here; overrideSportData guarantees it is
        // non-null.
        Sensor sensor =hometrainer.findSensorForFeatureSupportRPM();
        if (sensor == null)
            return;

        {
            sportData.setRpm(cadenceBT);
        }
    }


    /**
     * Replaces the sample speed with the stored sensor speed rounded to two decimals whenever a
     * speed-and-record sensor exists.
     */
    private void overrideSpeedDevice(Hometrainer hometrainer, SportData sportData) {
        Sensor sensor =hometrainer.findSensorForFeatureSupportSpeedAndRecord();
        if (sensor == null)
            return;
        {
            sportData.setSpeed((float) Utils.doubleRound(speedBT,2));
        }
    }


    private void overrideCalorie(User user, Hometrainer hometrainer, SportData sportData){

        // A sample with aktiv 0 restarts the calorie sum, so a new session begins from zero.
        if (sportData.getAktiv() == 0) {
            sumCalorie = 0;
            lastAllTimeInSecond_Calorie = 0;
        }

        if (hometrainer.isCalc_Calorie() == false)
            return;

        // Calories are added only when elapsed time moves forward; if it moves backwards the
        // marker is just resynced, with nothing added.
        if (lastAllTimeInSecond_Calorie != sportData.getAllTimeInSecond()) {
            if (lastAllTimeInSecond_Calorie < sportData.getAllTimeInSecond()) {

                // Heart rate falls back to the configured no-HR value when the sample has none,
                // and is then floored at 50 bpm, as are weight at 50 kg and age at 18 years.
                int hrcTmp=sportData.getHrc();
                if (hrcTmp==0)
                    hrcTmp=hometrainer.getCalc_Calorie_NoHR();
                if (hrcTmp<50)
                    hrcTmp=50;
                float weightFloat=user.getWeight();
                if (weightFloat<50)
                    weightFloat=50;
                // Converts kilograms to pounds for the formula below.
                double weightTmp = weightFloat *  2.205;

                double ageFloat = user.getAgeInYear();
                 if (ageFloat<18)
                     ageFloat=18;
                double ageTmp=ageFloat;

                double calc;
                // Sex 0 selects the first set of coefficients, any other value the second. Example
                // for sex 0, 80 kg (176.4 lb), 120 bpm, age 30: 15.94 + 75.71 + 6.05 - 55.10 =
                // 42.60.
                if (user.getSex() == 0)
                    calc =  ( weightTmp * 0.09036 + hrcTmp * 0.6309 + ageTmp * 0.2017) - 55.0969;
                else
                    calc =  ( - weightTmp * 0.05741 + hrcTmp * 0.4472 + ageTmp * 0.074 ) - 20.4022;

                // Multiplying by 0.2390057 (1/4.184) converts kJ to kcal and dividing by 60 gives
                // a per-second rate; in the example 42.60 gives 10.18 kcal/min, or 0.1697 kcal/s,
                // which is then multiplied by the seconds elapsed since the last update.
                double kcalProSec = (calc * 0.2390057361376673) /60 ;
                kcalProSec = kcalProSec * (sportData.getAllTimeInSecond() - lastAllTimeInSecond_Calorie);
                MyLog.info( "Hrc: " + hrcTmp + " weight: " + weightFloat + " age: " + ageTmp + " kcalProSec: " + kcalProSec + " sumCalorie: " + sumCalorie);
                // A negative rate, possible for low inputs under the second coefficient set, is
                // clamped so the sum never decreases.
                if (kcalProSec<0)
                    kcalProSec=0;
                sumCalorie += kcalProSec;
            }
            lastAllTimeInSecond_Calorie = sportData.getAllTimeInSecond();
        }
        sportData.setCalorie((int) (sumCalorie));
    }

    private void overrideDistance_RPM(Hometrainer hometrainer, SportData sportData) {

        if (sportData.getAktiv() == 0) {
            sumDistanceInMeter_RPM = 0;
            lastAllTimeInSecond_Distance_RPM = 0;
        }

        // Runs only for non-rowers that have cadence from the trainer or a sensor, with the RPM
        // distance override on and the speed distance override off, so the two distance overrides
        // never both write.
        if (hometrainer.isRower())
            return;


        if ((hometrainer.hasRPM() == false) && hometrainer.findSensorForFeatureSupportRPM()==null)
            return;

        if (hometrainer.isOverride_DistanceInMeter_With_Calc_RPM_Aktiv() == false)
            return;

        if (hometrainer.isOverride_DistanceInMeter_With_Calc_Speed_Aktiv())
            return;

        if (lastAllTimeInSecond_Distance_RPM != sportData.getAllTimeInSecond()) {
            if (lastAllTimeInSecond_Distance_RPM < sportData.getAllTimeInSecond()) {
                double distanceTmp = 0;
                if (sportData.getRpm() != 0) {
                    // The setting is divided by 10000 and multiplied by the current rpm, adding
                    // one increment per time change whatever the number of seconds elapsed; for
                    // example a setting of 500 at 80 rpm adds 0.05 * 80 = 4 m.
                    distanceTmp = hometrainer.getOverride_DistanceInMeter_With_Calc_RPM();
                    if (distanceTmp != 0)
                        distanceTmp /= 10000;
                }
                double glatted = sumDistanceInMeter_RPM;
                glatted += distanceTmp * sportData.getRpm();
                sumDistanceInMeter_RPM = glatted;
            }
            lastAllTimeInSecond_Distance_RPM = sportData.getAllTimeInSecond();
        }
        sportData.setDistanceInMeter((int) (sumDistanceInMeter_RPM  ));
    }

    private void overrideDistance_Speed(Hometrainer hometrainer, SportData sportData) {

        if (sportData.getAktiv() == 0) {
            sumDistanceInMeter_Speed = 0;
            lastAllTimeInSecond_Speed = 0;
        }

        // Mirror image of the RPM distance step: active only when the speed override is on and the
        // RPM override is off.
        if (hometrainer.isRower())
            return;
        if (hometrainer.hasSpeed() == false)
            return;
        if (hometrainer.isOverride_DistanceInMeter_With_Calc_Speed_Aktiv() == false)
            return;
        if (hometrainer.isOverride_DistanceInMeter_With_Calc_RPM_Aktiv())
            return;

        if (lastAllTimeInSecond_Speed != sportData.getAllTimeInSecond()) {
            if (lastAllTimeInSecond_Speed < sportData.getAllTimeInSecond()) {
                double distanceTmp = 0;
                if (sportData.getSpeed() != 0) {
                    // Converts km/h to m/s and adds it once per time change; 18 km/h adds 5 m.
                    distanceTmp = (double) sportData.getSpeed()* 1000/3600 ;
                    // Guards the sum against a NaN speed, which would otherwise stay NaN for the
                    // rest of the session.
                    if (Double.isNaN(distanceTmp))
                        distanceTmp=0;

                }

                sumDistanceInMeter_Speed += distanceTmp ;

            }

            lastAllTimeInSecond_Speed = sportData.getAllTimeInSecond();
        }
        sportData.setDistanceInMeter((int) (sumDistanceInMeter_Speed  ));
    }

    private void overrideDistance_Rower(Hometrainer hometrainer, SportData sportData) {

        // Zero strokes mark a new rowing session, so the distance and the last stroke count start
        // over.
        if (sportData.getStrokes() == 0) {
            aktuelleDistance = 0;
            lastStroke = 0;
        }

        if (hometrainer.isRower() == false)
            return;
        if (hometrainer.isOverride_Stroke_Distance_Aktiv() == false)
            return;

        float dynamicDistanceNeu = 0;

            // The watt-dependent extra per stroke is watt * setting / 100 and is zero when either
            // value is zero; for example 150 W with a setting of 2 adds 3 m per stroke.
            if (sportData.getWatt() != 0) {
                float dynamicDistance = hometrainer.getOverride_Dynamic_Distance();
                if (dynamicDistance == 0)
                    dynamicDistanceNeu = dynamicDistance;
                else
                    dynamicDistanceNeu = sportData.getWatt() * (dynamicDistance / 100);
            }

            // Distance grows by the number of new strokes times (base distance + watt extra); with
            // a base of 8 m and the 3 m extra, two new strokes add 22 m.
            if (sportData.getStrokes() != lastStroke) {
                float strokeDiff = sportData.getStrokes() - lastStroke;
                float distance = strokeDiff * (hometrainer.getOverride_Distance() + dynamicDistanceNeu);
                aktuelleDistance += distance;
                lastStroke = sportData.getStrokes();
            }

        sportData.setDistanceInMeter((int) aktuelleDistance);
    }


    /**
     * Estimates a speed in km/h from how the distance changed over about the last ten seconds and
     * stores it as rpm, for non-rowers without their own cadence.
     */
    private void overrideRPM(Hometrainer hometrainer, SportData sportData) {
        if (hometrainer.isRower())
            return;
        if (hometrainer.hasRPM())
            return;

        //Einträge zur History

        if (sportData_list.size() > 0)
            if (sportData_list.get(sportData_list.size() - 1).getDistanceInMeter() != sportData.getDistanceInMeter())
                sportData_list.add(sportData);
        // The first sample always starts the history; later samples are appended only when their
        // distance differs from the last entry.
        if (sportData_list.size() == 0)
            sportData_list.add(sportData);

        //Frequenz bestimmen
        float frequenz = 0;
        // Walks back from the newest entry until one is at least 10000 ms older, then steps
        // forward one, so pos is the oldest entry inside the window, or 0 if every entry fits.
        int pos = sportData_list.size() - 1;
        if (pos>=0) {
            long systemTime = sportData_list.get(pos).getSystemTime();
            int distanceInMeter = sportData_list.get(pos).getDistanceInMeter();
            pos--;
            while (pos >= 0) {
                if (systemTime - sportData_list.get(pos).getSystemTime() >= 10000L)
                    break;
                pos--;
            }
            pos++;

            // Entries older than the window are removed here, keeping the list bounded between
            // calls.
            int distanceInMeterTmp = sportData_list.get(pos).getDistanceInMeter();
            long systemTimeTmp =sportData_list.get(pos).getSystemTime();
            if (pos>0)
                while (pos>0){
                    pos--;
                    sportData_list.remove(pos);
                }

            // Meters over seconds times 3.6 gives km/h; 50 m over 10 s gives 5 m/s, that is 18. No
            // positive change in distance yields 0.
            float delta = distanceInMeter - distanceInMeterTmp;
            if ( delta>0){
                delta/=(systemTime-systemTimeTmp)/1000f;
                delta*=3.6f;
            } else {
                delta = 0;
            }

            frequenz = delta;
        }
        // Adding 0.5 before the int cast rounds positive values to the nearest whole number.
        sportData.setRpm((int) (frequenz+0.5f));
    }
    private void overrideSPM(Hometrainer hometrainer, SportData sportData) {
        // Runs only for rowers that report strokes and have the SPM calculation override enabled.
        if (hometrainer.isRower()==false)
            return;
        if (hometrainer.hasSPM() == false)
            return;

        if (hometrainer.isOverride_Calc_SPM_RPM() == false)
            return;

        //Einträge zur History
        if (stroke_list.size() > 0)
            if (stroke_list.get(stroke_list.size() - 1).getStroke() != sportData.getStrokes()){
                // A new history entry is recorded only when the stroke count changes, so the
                // timestamps mark when strokes happened.
                Stroke stroke = new Stroke();
                stroke.setStroke(sportData.getStrokes());
                stroke.setSystemtime(sportData.getSystemTime());
                stroke_list.add(stroke);
            }
        // An empty history, such as after reset, is seeded with the current sample.
        if (stroke_list.size()==0){
            Stroke stroke = new Stroke();
            stroke.setStroke(sportData.getStrokes());
            stroke.setSystemtime(sportData.getSystemTime());
            stroke_list.add(stroke);
        }


        //Frequenz bestimmen
        float frequenz = 0;
        // Same ten-second window search and trimming as the distance history in overrideRPM.
        int pos = stroke_list.size() - 1;
        if (pos>=0) {
            long systemTime = stroke_list.get(pos).getSystemtime();
            int stroke = stroke_list.get(pos).getStroke();
            pos--;
            while (pos >= 0) {
                if (systemTime - stroke_list.get(pos).getSystemtime() >= 10000L)
                    break;
                pos--;
            }
            pos++;

            int strokeTmp = stroke_list.get(pos).getStroke();
            long systemTimeTmp =stroke_list.get(pos).getSystemtime();
            if (pos>0)
                while (pos>0){
                    pos--;
                    stroke_list.remove(pos);
                }

            frequenz = stroke - strokeTmp;
            if ( frequenz>0){
                // Milliseconds per stroke become seconds per stroke, and 60 divided by that gives
                // strokes per minute; 4 strokes over 8000 ms give 2 s per stroke, that is 30 spm.
                frequenz=60/((systemTime-systemTimeTmp)/frequenz/1000);
            } else {
                frequenz = 0;
            }

        }

        sportData.setSpm((int) (frequenz+0.5f));
    }

    private void overrideSpeed_Percent(Hometrainer hometrainer, SportData sportData) {
        if (hometrainer.hasSpeed() == false)
            return;
        if (hometrainer.isOverride_Speed_Distance_Percent_Aktiv() == false)
            return;
        // Only percentages from 1 to 299 are applied; any other value leaves speed and distance
        // unchanged.
        if ((hometrainer.getOverride_Speed_Distance_Percent()<1) || (hometrainer.getOverride_Speed_Distance_Percent()>=300))
            return;

        // Converts the percentage to a factor, for example 110 to 1.1, which scales the speed
        // rounded to two decimals and the truncated distance. Since this runs after the distance
        // steps, it scales whatever distance they produced.
        float value= (1f*hometrainer.getOverride_Speed_Distance_Percent())*0.01f;
        sportData.setSpeed(Utils.floatRound((sportData.getSpeed()*value),2));
        sportData.setDistanceInMeter((int) (sportData.getDistanceInMeter()*value));
    }


    // Luftdichte in kg/m³: barometrische Höhenformel geteilt durch R_spezifisch * T
    private double calcAirDensity(){
        // Takes no input, so every call returns the same rounded value.
        return Utils.doubleRound(Math.pow(0.9909722222222223, 5.256) * 101325.0 / 84151.05269999999, 2);
    }

    /**
     * Bike types whose positions index the parallel coefficient arrays below, each of which holds
     * 15 entries; the watt-based speed calculation reads only index 1, mtb.
     */
    String[] asBike= new String[]{
            "roadster",         //Tourenrad
            "mtb",              //Montainbike
            "tandem",           //Tandem
            "racetops",         //Rennrad aufrecht
            "racedrops",        //Rennrad unten
            "tria",             //Triathlonrad
            "superman",
            "lwbuss",           //Liegerad langer Windschlüpfiger Bus
            "swbuss",           //Liegerad kurzer Windschlüpfiger Bus
            "swbass",           //Liegerad kurzer Windschlüpfiger Bass
            "ko4",              //Kettwiesel
            "ko4tailbox",       //dito mit Heckbox
            "whitehawk",        //Whitehawk
            "questclosed",      //Quest ohne Hauben und so
            "handtrike"};
    Double[] afSin= new Double[]{
            0.95, 0.85, 0.7, 0.89, 0.67, 0.64, 0.55, 0.64, 0.51, 0.44, 0.37, 0.37, 0.0, 0.0,0.55};
    Double[] afCd= new Double[]{
            0.95, 0.79, 0.35, 0.82, 0.6, 0.53, 0.47, 0.85, 0.67, 0.6, 0.50, 0.41, 0.0, 0.0,0.62};
    Double[] afCdBike= new Double[]{
            2.0, 1.5, 1.7, 1.5, 1.5, 1.25, 0.9, 1.7, 1.6, 1.25, 1.2, 1.15, 0.036,  0.09, 1.5};
    Double[] afAFrame= new Double[]{
            0.060, 0.052, 0.060, 0.048, 0.048, 0.048, 0.044, 0.039, 0.036, 0.031, 0.023, 0.026, 1.0, 1.0,0.046};
    Double[] afCATireV= new Double[]{
            1.10, 1.10, 1.10, 1.10, 1.10, 1.10, 0.9, 0.66, 0.8, 0.85, 0.77, 0.77, 0.1, 0.26,0.9};
    Double[] afCATireH= new Double[]{
            0.9,0.9, 0.9, 0.9, 0.9, 0.7, 0.7, 0.9, 0.8, 0.84, 0.49, 0.3, 0.13, 0.16,2.0};
    Double[] afLoadV= new Double[]{
            0.33, 0.45, 0.5, 0.40, 0.45, 0.47, 0.48, 0.32, 0.55, 0.55, 0.63, 0.63, 0.55, 0.72,0.5};
    Double[] afCCrV= new Double[]{
            1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.25, 1.25, 1.25, 1.25, 1.25, 1.25, 1.5, 1.5};
    Double[] afCm= new Double[]{
            1.03,1.025, 1.05, 1.025, 1.025, 1.025, 1.025, 1.04, 1.04, 1.04, 1.05, 1.05, 1.06, 1.09,1.03};//Wirkungsgrad

    /**
     * Derives the road speed that the current wattage would give, for speed bikes with the watt
     * override enabled, from rider size, bike weight, temperature, altitude, slope and headwind.
     */
    private void overrideSpeed_withWattCalc(User user, Hometrainer hometrainer, SportData sportData, SportData sportDataZero) {
        if (!hometrainer.hasSpeed())
            return;
        if (!hometrainer.isBike_SpeedBike())
            return;
        if (!hometrainer.isOverride_Speed_With_Calc_Watt_Aktiv())
            return;

        // User height is converted from centimeters to meters.
        double height = user.getHeight()*0.01d;
        double weight = user.getWeight();
        double weight_bike = hometrainer.getOverride_Speed_With_Calc_Watt_Weight_Bike();

        double T=hometrainer.getOverride_Speed_With_Calc_Watt_Temperatur();
        double h=hometrainer.getOverride_Speed_With_Calc_Watt_Meereshoehe();
        double tan=0;
        // In map mode, slope and elevation come from the track point after sportDataZero's program
        // position (or the first point without it), clamped to the last point; the track must not
        // be empty, as size - 1 would then be -1.
        if (sportData.getSportTarget().getSportTargetMode()==SportTargetMode.Target_Maps) {
            int pos = 0;
            if (sportDataZero != null)
                pos = sportDataZero.getProgramPos() + 1;
            if (pos>= sportData.getSportTarget().getProgram().getProgramDataTrack().size())
                pos = sportData.getSportTarget().getProgram().getProgramDataTrack().size() - 1;

            tan = sportData.getSportTarget().getProgram().getProgramDataTrack().get(pos).getSteigungInProzent();
            h= sportData.getSportTarget().getProgram().getProgramDataTrack().get(pos).getElevation();
        }

        double a =Math.atan(0.01*tan); //Steigung Umrechnung von Prozent in Bogenmaß

        double GP=(hometrainer.getOverride_Speed_With_Calc_Watt_Wind());
        GP=GP*0.27778; //Gegenwind km/h in m/s
        double w=Math.abs(sportData.getWatt());
        // A cadence of zero or less is replaced by 90 rpm, since cadence widens the rider's
        // frontal term Ah1 below.
        int rpm=Math.abs(sportData.getRpm());
        if (rpm<=0)
            rpm=90;

        Double[] afCR_Fak = new Double[]{
                0.0033, 0.0031,0.0029,0.005,0.0016, 0.0046};
        Double[] afC_A_Fak = new Double[]{
                0.021, 0.031,0.042,0.048,0.042, 0.055};

        double Ccos=0.1*Math.cos(a);
        // Both factor tables are read at index 5 only.
        double mittelCR = afCR_Fak[5];
        double mittelCA = afC_A_Fak[5];
        double Cr= afLoadV[1]*afCCrV[1]*mittelCR+(1-afLoadV[1])*mittelCR;
        // Rider frontal term computed from weight and height in meters.
        double Ah=Math.sqrt(weight/(height*750));
        double AF= afCdBike[1]*(afCATireV[1]*mittelCA+afCATireH[1]*mittelCA+afAFrame[1]);
        //Roll- und Steigungswiderstand in N
        double Fw = (weight_bike+weight)*9.81*(Cr*Math.cos(a)+Math.sin(a));
        // Cadence, drag and posture coefficients for the mtb entry scale the rider area before it
        // is combined with the bike area AF.
        double Ah1 = (rpm*0.002+1)*afCd[1]*Ah*((height-Ah)*afSin[1]+Ah);
        // Luftdichte mal Stirnfläche, simplifizierte Höhenmeter Formel
        double dichte=Math.exp(-h*0.0001253)*176.5*(Ah1+AF)/(T+273);

        // Leistungsbilanz als kubische Gleichung in v lösen
        double p3 = (Fw*3-GP*4*Ccos)/(dichte*9)-Math.pow(Ccos,2)/(Math.pow(dichte,2)*9)-GP*GP/9;
        // p3 and q2 are the depressed-cubic coefficients of the power balance, and their
        // discriminant selects the solution method.
        double hilf = (Math.pow(Ccos,3)-Math.pow(GP,3))/27+(5*GP*Ccos+Math.pow(Ccos,2)*4/dichte-Fw*6)*GP/(18*dichte);
        double nenner = dichte*2*afCm[1];
        double q2 = -(hilf-w/nenner-Fw*Ccos/(Math.pow(dichte,2)*6));
        double diskriminante = Math.pow(q2,2)+Math.pow(p3,3);
        double rest = q2-Math.sqrt(diskriminante);
        double v;
        if (diskriminante>=0) {
            // A non-negative discriminant gives one real root from the sum of two cube roots;
            // Math.pow returns NaN for a negative base, so a negative rest takes the negated cube
            // root of its absolute value.
            v = Math.pow(q2+Math.sqrt(diskriminante),1.0/3)+(rest<0 ? -Math.pow(-rest,1.0/3) : Math.pow(rest,1.0/3));
        } else {
            double mp3 = -p3;
            // A negative discriminant has three real roots, and the trigonometric form picks the k
            // = 0 one; p3 is then negative, so the square roots are real.
            v = Math.sqrt(mp3)*2*Math.cos(Math.acos(q2/Math.sqrt(Math.pow(mp3,3)))/3);
        }

        // Subtracting GP*2/3 + Ccos/(3*dichte) undoes the shift used to depress the cubic, and
        // multiplying by 3.6 turns m/s into km/h, which is written to the sample and kept in the
        // speed field.
        sportData.setSpeed((float)(speed =(v -(GP*2/3+Ccos/(dichte*3)))*3.6));//Geschwindigkeit
    }



    /**
     * Entry point per sample; a null sample or trainer is logged and skipped. user is read by the
     * calorie and watt-speed steps, so it must be non-null whenever those steps get past their
     * flag checks.
     */
    public void overrideSportData(User user, Hometrainer hometrainer,SportData sportData,SportData sportDataZero) {

        if (sportData==null){
            MyLog.error("sportData==null");
            return;
        }

        if (hometrainer==null){
            MyLog.error("hometrainer==null");
            return;
        }


        // Device values come first, so the calculated speed overrides the sensor speed and the
        // distance and calorie steps read the replaced values.
        overrideHeartrateDevice(hometrainer,sportData);
        overrideCadenceDevice(hometrainer,sportData);
        overrideSpeedDevice(hometrainer,sportData);
        overrideSpeed_withWattCalc(user,hometrainer,sportData,sportDataZero);
        overrideDistance_RPM(hometrainer,sportData);
        overrideDistance_Speed(hometrainer,sportData);
        overrideCalorie(user, hometrainer,sportData);
        overrideDistance_Rower(hometrainer,sportData);
        // Percentage scaling runs after all distance steps so it applies to their output.
        overrideSpeed_Percent(hometrainer,sportData);
        overrideSPM(hometrainer,sportData);
    }

    /**
     * Used only when the active HR sensor is one of the Bluetooth types listed in
     * overrideHeartrateDevice.
     */
    public void setHeartrateBT(int heartrateBT) {
        this.heartrateBT = heartrateBT;
    }

    public void setHeartrateANT(int heartrateANT) {
        this.heartrateANT = heartrateANT;
    }

    /**
     * Copied into the sample's rpm whenever a sensor supports RPM.
     */
    public void setCadenceBT(int cadenceBT) {
        this.cadenceBT = cadenceBT;
    }

    /**
     * Rounded to two decimals when copied into the sample.
     */
    public void setSpeedBT(double speedBT) {
        this.speedBT = speedBT;
    }
}
