/*
 * Holds the full configuration of one piece of training equipment: its protocol type, level,
 * incline and watt ranges and steps, which values it reports, override and calculation options,
 * screen layout, upload-as-device settings, broadcast options and the sensors attached to it. Most
 * members are plain accessors. The derived queries sort Protokoll_Typ into equipment families and
 * combine the level and incline settings into display choices such as two or four buttons. The
 * static updateHometrainer copies values read from a DeviceSettings object into a stored instance
 * and returns whether anything changed. A sensor list owned by each instance is searched by type,
 * uid or feature and pruned by type or uid.
 */
package com.nordabex.myhomefit.Fields;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.nordabex.myhomefit.Activity.JumpMatrix.JumpMatrixCalculated_ForLevel_X;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Equipment;
import com.nordabex.myhomefit.Fragment.FieldValues_Variant;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Implements Serializable, so serializing an instance also writes everything it references: the
 * screen lists, sensors, jump matrix list and broadcast device set.
 */
public class Hometrainer implements Serializable {
    /**
     * Current schema version for stored equipment. updateHometrainer compares each instance's
     * equipmentVersion with it and writes it in when the two differ.
     */
    public static final int EQUIPMENTVERSION = 1;

    /**
     * Starts at 0 in a new object. Unless it is set first, the first updateHometrainer call on
     * that object finds it different from EQUIPMENTVERSION (1) and reports a change.
     */
    private int equipmentVersion;


    private long equipment_uid;
    private int hometrainer_id;

    private boolean homtrainer_search_bonded = false;    //Nach Gebondeten Geräten suchen

    /**
     * Kept apart from Protokoll_Typ. The family checks such as isRower look only at Protokoll_Typ,
     * while findSensorFor matches sensors by their own EquipmentType.
     */
    private EquipmentType Equipment_Type;
    /**
     * Defaults to Undefined rather than null. On a fresh object the switch-based family checks
     * therefore fall through to false instead of throwing.
     */
    private HometrainerType Protokoll_Typ = HometrainerType.Undefined;
    private DeviceTyp Device_Typ;
    private boolean iConsole_Laufband_alternative;
    private String Bezeichnung;
    private String Hersteller;
    private String Website;
    private int Hinweis;
    private String ImgResourceFileName;
    private String ImgResourceInetName;        //Nur f Inet

    private boolean aktiv;
    private boolean Beta;
    private boolean Universal;
    private boolean LevelToWattConvert = false;      //Level Wattbereich
    private boolean LevelToSimConvert = false;
    private float LevelToSimConverterWithMaxSteigungInPercent = 0;
    /**
     * Starts true, like showSelfEvaluationAfterWorkout; every other boolean in the class starts
     * false.
     */
    private boolean FTMS_Use_Controler = true;



    private boolean WattModus = false;

    private boolean UseDatabaseLevel = false;
    /**
     * updateHometrainer overwrites this from DeviceSettings together with MaxLevel. hasLevel looks
     * only at MaxLevel, not at this lower bound.
     */
    private float   MinLevel;
    private float   MaxLevel;                   //0 = kein Level
    /**
     * With the default step of 1, hasLevelKommaStelle is false until a step below 1 is stored. The
     * value passes through Utils.floatRound with 1 both when it is set and when it is read.
     */
    private float   stepLevel = 1;
    /**
     * Defaults to 1 and is rounded through Utils.floatRound with 1 on set and get, in the same way
     * as stepLevel.
     */
    private float   dividerLevel = 1;

    /**
     * Both gear arrays start null. hasGears needs both to be non-null, and the setters keep the
     * given array references as they are.
     */
    private int[]   GearsRear;
    private int[]   GearsFront;

    private boolean UseDatabaseIncline = false;
    private float MinIncline;
    /**
     * A MaxIncline of 0 makes hasIncline false, and that in turn drives hasTextShow, hasChartShow
     * and the two- or four-button choice.
     */
    private float MaxIncline;
    private float stepIncline = 1;
    private float stepInclineOverride = 0;              //Steigung mit Override einstellen

    private boolean UseDatabaseWatt = false;
    private float MinWatt;
    private float MaxWatt;
    /**
     * Unlike stepLevel and stepIncline, this step is stored and returned without rounding.
     */
    private float stepWatt = 1;

    private boolean supportWattTarget = false;  //WattTarget unterstützt

    private boolean hasLevelDevice;

    private boolean hasStart;
    private boolean hasStartDevice;
    private boolean hasStop;
    private boolean hasStopDevice;
    private boolean hasPause;
    private boolean hasPauseDevice;

    private boolean hasLevelElektrisch;
    private boolean hasLevelManuell;
    private boolean hasLevelOnlyShow;

    private boolean hasDistance;
    /**
     * Each has*Divider starts at 0. This class only stores and returns the dividers; it applies
     * none of them itself.
     */
    private float   hasDistanceDivider = 0;
    private boolean hasSpeed;
    private float   hasSpeedDivider = 0;
    private boolean hasCalorie;
    private float   hasCalorieDivider = 0;
    private boolean hasWatt;
    private float   hasWattDivider = 0;
    private boolean hasStroke;
    private float   hasStrokeDivider = 0;
    private boolean hasHrc;
    private boolean hasRPM;                 //Rotation oder Schritte pro Min
    private float   hasRPMDivider = 0;
    private boolean hasSPM;                 //Strokes pro Min
    private float   hasSPMDivider = 0;
    private boolean hasSteps;
    private boolean hasAvgTime500;          //AvgTime500 wird vom Devices ermittelt
    private boolean hasAutoRestart;
    private boolean hasNoStopLimit;
    private boolean hasErrorRestart;
    private boolean hasNoFTMSResistance;

    private boolean Calc_Calorie;
    private int Calc_Calorie_NoHR;          //Kalorien für kein HR
    private boolean Calc_SPM_RPM;

    private boolean Override_Distance_Aktiv;     //distanz wird ermittelt, nicht übermittelt
    private int Override_Distance;
    private int Override_Dynamic_Distance;

    private boolean Override_Diameter_Aktiv;     //Für CSC auf true
    private int Override_DiameterInMM;
    private int DiameterInMM;

    private boolean Override_Speed_Distance_Percent_Aktiv;
    private int Override_Speed_Distance_Percent;

    private boolean Override_DistanceInMeter_With_Calc_RPM_Aktiv;
    private int Override_DistanceInMeter_With_Calc_RPM;

    private boolean Override_DistanceInMeter_With_Calc_Speed_Aktiv;

    private boolean Override_Speed_With_Calc_Watt_Aktiv = false;
    /**
     * The inputs for the watt-based speed override start at 10, 20, 350 and 0 respectively. This
     * class only stores and returns them.
     */
    private float Override_Speed_With_Calc_Watt_Weight_Bike = 10;
    private float Override_Speed_With_Calc_Watt_Temperatur = 20;
    private float Override_Speed_With_Calc_Watt_Meereshoehe = 350;
    private float Override_Speed_With_Calc_Watt_Wind = 0;

    private boolean Must_Override_Speed_With_Calc_Watt;

    private int Laufband_Ramp_Up_Time;

    private int Lap_Distance;

    private boolean soundNext;
    private boolean soundEnd;
    private int soundVolume;

    private SportLayout screenStartSize;
    /**
     * The three screen lists start empty rather than null, but their setters accept any list,
     * including null.
     */
    private ArrayList<FieldValues_Variant> screenSmallValue = new ArrayList<FieldValues_Variant>();
    private ArrayList<FieldValues_Variant> screenNormalValue = new ArrayList<FieldValues_Variant>();
    private ArrayList<FieldValues_Variant> screenBigValue = new ArrayList<FieldValues_Variant>();
    /**
     * Fixed at 12 slots and final, so the array itself is never replaced. getButtonNormalValue and
     * setButtonNormalValue treat indexes of 12 or more as out of range.
     */
    private final float[] buttonNormalValue = new float[12];
    private boolean buttonNormalAktiv;

    private BluetoothInfo bluetoothInfo;

    /**
     * Defaults to HometrainerFake.Aus, while the other upload override fields below start at 0.
     */
    private HometrainerFake Override_Upload_As_FakeType = HometrainerFake.Aus;
    private int Override_Upload_As_Device;
    private long Override_Upload_As_Device_SerialNumber;
    private float Override_Upload_As_Device_SoftwareVersion;

    /**
     * Starts true; see FTMS_Use_Controler for the only other boolean with a true default.
     */
    private boolean showSelfEvaluationAfterWorkout = true;

    //Jumpmatrix
    private ArrayList<JumpMatrixCalculated_ForLevel_X> jumpMatrixCalculated_List_forLevel_x = null;
    /**
     * The jump matrix list above starts null, and these flags start false and 0. Nothing in this
     * class links them; they are only stored and returned.
     */
    private boolean jumpMatrix_FTP_Aktiv = false;
    private boolean jumpMatrix_Watt_Aktiv = false;
    private int jumpMatrix_MinRPM = 0;

    //BroadCast
    private boolean BroadcastAktiv = false;
    /**
     * Starts as an empty string, not null, so reading it on a fresh object gives "".
     */
    private String  BroadcastName = "";
    private boolean BroadcastUniqueName = false;
    /**
     * Null until setBroadcastDevice is called. getBroadcastDevice then returns that same set, so
     * changes made by a caller act on this object's set.
     */
    private HashSet<BluetoothDevice> BroadcastDevice;
    private boolean BroadcastSendData = false;
    private boolean BroadcastManuell = false;
    private boolean BroadcastStartStop = false;
    private boolean BroadcastLevel = false;
    private boolean BroadcastIncline = false;
    private boolean BroadcastSpeed = false;
    private float BroadcastBaseLevel = 1;           //1 default
    private float BroadcastBaseIncline = 0;         //0 default
    private float BroadcastGradProLevel = 1;
    private float BroadcastGradProIncline = 1;

    /**
     * Owned by the instance and final, with no setter. Nothing in this class adds entries, so they
     * come in through the list that getSensors returns. Every find and remove method below walks
     * this list in insertion order.
     */
    private final ArrayList<Sensor> sensors = new ArrayList<>();


    //Übernimmt abweichende Geräte-Einstellungen in den DB-Hometrainer
    public static boolean updateHometrainer(Hometrainer db, DeviceSettings deviceSettings) {
        // The device settings win. For each field where deviceSettings differs from db, db is overwritten in
        // place and the result becomes true. deviceSettings is only read. The caller decides from the
        // returned flag whether db has to be stored again.
        boolean someChanges = false;
        // Logs an empty message on entry; the block of warn calls at the end logs the merged
        // state.
        MyLog.info("");

        // Runs first, so an instance saved under another schema version is stamped with the
        // current one. This check alone is enough to make the method return true.
        if (db.getEquipmentVersion() != EQUIPMENTVERSION) {
            MyLog.warn("Different EquipmentVersion: Old " + db.getEquipmentVersion() + " New: " + EQUIPMENTVERSION);
            db.setEquipmentVersion(EQUIPMENTVERSION);
            someChanges = true;
        }


        // Every numeric check compares floats or ints with != exactly. Any difference, however
        // small, counts as a change, and db takes the device value.
        if (deviceSettings.getMinIncline() != db.getMinIncline()) {
            MyLog.warn("Different Min Incline from Device and DB. Set to Device settings " + db.getMinIncline() + "->" + deviceSettings.getMinIncline());
            db.setMinIncline(deviceSettings.getMinIncline());
            someChanges = true;
        }

        if (deviceSettings.getMaxIncline() != db.getMaxIncline()) {
            MyLog.warn("Different Max Incline from Device and DB. Set to Device settings " + db.getMaxIncline() + "->" + deviceSettings.getMaxIncline());
            db.setMaxIncline(deviceSettings.getMaxIncline());
            someChanges = true;
        }


        // The level limits are copied before the electric-level check below, and that check must
        // see the device's MaxLevel. Example: the device reports MaxLevel 0, while db has 20 and
        // hasLevelElektrisch true. db ends with MaxLevel 0 and hasLevelElektrisch false, two
        // changes in one call.
        if (deviceSettings.getMinLevel() != db.getMinLevel()) {
            MyLog.warn("Different Min Level from Device and DB. Set to Device settings " + db.getMinLevel() + "->" + deviceSettings.getMinLevel());
            db.setMinLevel(deviceSettings.getMinLevel());
            someChanges = true;
        }

        if (deviceSettings.getMaxLevel() != db.getMaxLevel()) {
            MyLog.warn("Different Max Level from Device and DB. Set to Device settings " + db.getMaxLevel() + "->" + deviceSettings.getMaxLevel());
            db.setMaxLevel(deviceSettings.getMaxLevel());
            someChanges = true;
        }

        // A one-way rule. Electric level is switched off when no level range exists, but it is
        // never switched back on here, even when MaxLevel later becomes non-zero.
        if (db.getMaxLevel() == 0 && db.hasLevelElektrisch()) {
            MyLog.warn("Max Level == 0 -> No Level Elektrisch");
            db.setHasLevelElektrisch(false);
            someChanges = true;
        }

        // DeviceSettings reports watt support as an int. Only the value 1 counts as enabled, so 0,
        // 2 or any other value turns hasWatt off in db.
        if (db.hasWatt() != (deviceSettings.getWattEnabled() == 1)) {
            MyLog.warn("Different Watt from Device and DB. Set to Device settings " + db.hasWatt() + "->" + (deviceSettings.getWattEnabled() == 1));
            db.setHasWatt((deviceSettings.getWattEnabled() == 1));
            someChanges = true;
        }

        // Heart-rate control follows the same rule as watt: only 1 means enabled.
        if (db.hasHrc() != (deviceSettings.getHrcEnabled() == 1)) {
            MyLog.warn("Different HRC from Device and DB. Set to Device settings " + db.hasHrc() + "->" + (deviceSettings.getHrcEnabled() == 1));
            db.setHasHrc((deviceSettings.getHrcEnabled() == 1));
            someChanges = true;
        }

        // Pause support follows the same int rule, where only 1 sets hasPause to true.
        if (db.hasPause() != (deviceSettings.getHasPause() == 1)) {
            MyLog.warn("Different Pause from Device and Fixed-DB(Wird nicht gespeichert). Set to Device settings " + db.hasPause() + "->" + (deviceSettings.getHasPause() == 1));
            db.setHasPause((deviceSettings.getHasPause() == 1));
            someChanges = true;
        }

        // DiameterInMM always follows the device value, including 0. Override_Diameter_Aktiv and
        // Override_DiameterInMM are handled separately just below or not at all.
        if (deviceSettings.getDiameterInMM() != db.getDiameterInMM()) {
            MyLog.warn("Diameter from Device: " + deviceSettings.getDiameterInMM());
            db.setDiameterInMM(deviceSettings.getDiameterInMM());
            someChanges = true;
        }

        // This only ever turns the override on, and only for the two CSC protocol types. An
        // instance that already has it on, or has another type, is left untouched, so a second
        // call adds no change here.
        if (!db.isOverride_Diameter_Aktiv()) {
            if (db.getProtokoll_Typ() == HometrainerType.Bike_CSC || db.getProtokoll_Typ() == HometrainerType.Crosstrainer_CSC) {
                MyLog.warn("Sensor CSC -> Override_Diameter_Aktiv");
                db.setOverride_Diameter_Aktiv(true);
                someChanges = true;
            }
        }

        // The FTMS resistance flag is a plain boolean on both sides and is copied directly,
        // without the 1-means-true conversion used above.
        if (deviceSettings.hasNoFTMSResistance() != db.hasNoFTMSResistance()) {
            MyLog.warn("Different NoFTMSResistance from Device and DB. Set to Device settings " + db.hasNoFTMSResistance() + "->" + deviceSettings.hasNoFTMSResistance());
            db.setHasNoFTMSResistance(deviceSettings.hasNoFTMSResistance());
            someChanges = true;
        }

        // db.getStepLevel returns the value rounded through Utils.floatRound with 1, and
        // setStepLevel stores it the same way, so the device value is compared against that
        // rounded form. StepIncline below works the same way.
        if (deviceSettings.getStepLevel() != db.getStepLevel()) {
            MyLog.warn("Different StepLevel from Device and DB. Set to Device settings " + db.getStepLevel() + "->" + deviceSettings.getStepLevel());
            db.setStepLevel(deviceSettings.getStepLevel());
            someChanges = true;
        }

        if (deviceSettings.getStepIncline() != db.getStepIncline()) {
            MyLog.warn("Different StepIncline from Device and DB. Set to Device settings " + db.getStepIncline() + "->" + deviceSettings.getStepIncline());
            db.setStepIncline(deviceSettings.getStepIncline());
            someChanges = true;
        }

        // The watt range and step are compared and copied exactly as given, with no rounding on
        // the db side.
        if (deviceSettings.getMinWatt() != db.getMinWatt()) {
            MyLog.warn("Different MinWatt from Device and DB. Set to Device settings " + db.getMinWatt() + "->" + deviceSettings.getMinWatt());
            db.setMinWatt(deviceSettings.getMinWatt());
            someChanges = true;
        }

        if (deviceSettings.getMaxWatt() != db.getMaxWatt()) {
            MyLog.warn("Different MaxWatt from Device and DB. Set to Device settings " + db.getMaxWatt() + "->" + deviceSettings.getMaxWatt());
            db.setMaxWatt(deviceSettings.getMaxWatt());
            someChanges = true;
        }

        if (deviceSettings.getStepWatt() != db.getStepWatt()) {
            MyLog.warn("Different StepWatt from Device and DB. Set to Device settings " + db.getStepWatt() + "->" + deviceSettings.getStepWatt());
            db.setStepWatt(deviceSettings.getStepWatt());
            someChanges = true;
        }


        // These log lines only report the merged result, including derived answers such as
        // hasIncline from MaxIncline and the comma-step checks; they change nothing.
        MyLog.warn("Bike_FTMS hasNoFTMSResistance " + db.hasNoFTMSResistance());
        MyLog.warn("Device hasLevelElektrisch " + db.hasLevelElektrisch());
        MyLog.warn("Device hasLevelManuell " + db.hasLevelManuell());
        MyLog.warn("Device hasLevelOnlyShow " + db.hasLevelOnlyShow());
        MyLog.warn("Device hasLevelKommaStelle " + db.hasLevelKommaStelle());
        MyLog.warn("Device hasIncline " + db.hasIncline());
        MyLog.warn("Device hasInclineKommaStelle " + db.hasInclineKommaStelle());
        MyLog.warn("Device isSupportWattTarget " + db.isSupportWattTarget());
        MyLog.warn("Device someChanges " + someChanges);
        return someChanges;

    }

    /**
     * Leaves every field at its declared default. Protokoll_Typ is Undefined, the step sizes and
     * divider level are 1, the screen and sensor lists are empty, and the rest is zero, false or
     * null unless initialised above.
     */
    public Hometrainer() {
    }

    @Override
    public String toString() {
        // Builds one string from most of the settings, with line breaks before the type and name
        // entries. Arrays go through Arrays.toString, so their contents appear rather than their
        // identities. The lists, bluetoothInfo and the broadcast device set rely on their own
        // toString.
        return "Hometrainer{" +
                "equipment_uid=" + equipment_uid +
                ", equipmentVersion=" + equipmentVersion +
                ", hometrainer_id=" + hometrainer_id +
                ", homtrainer_search_bonded=" + homtrainer_search_bonded +
                ", \nEquipment_Type=" + Equipment_Type +
                ", \nProtokoll_Typ=" + Protokoll_Typ +
                ", \nDevice_Typ=" + Device_Typ +
                ", iConsole_Laufband_alternative=" + iConsole_Laufband_alternative +
                ", \nBezeichnung='" + Bezeichnung + '\'' +
                ", \nHersteller='" + Hersteller + '\'' +
                ", Website='" + Website + '\'' +
                ", Hinweis=" + Hinweis +
                ", ImgResourceFileName='" + ImgResourceFileName + '\'' +
                ", ImgResourceInetName='" + ImgResourceInetName + '\'' +
                ", aktiv=" + aktiv +
                ", Beta=" + Beta +
                ", Universal=" + Universal +
                ", LevelToWattConvert=" + LevelToWattConvert +
                ", LevelToSimConvert=" + LevelToSimConvert +
                ", LevelToSimConverterWithMaxSteigungInPercent=" + LevelToSimConverterWithMaxSteigungInPercent +
                ", FTMS_Use_Controler=" + FTMS_Use_Controler +
                ", WattModus=" + WattModus +
                ", UseDatabaseLevel=" + UseDatabaseLevel +
                ", MinLevel=" + MinLevel +
                ", MaxLevel=" + MaxLevel +
                ", stepLevel=" + stepLevel +
                ", dividerLevel=" + dividerLevel +
                ", GearsRear=" + Arrays.toString(GearsRear) +
                ", GearsFront=" + Arrays.toString(GearsFront) +
                ", UseDatabaseIncline=" + UseDatabaseIncline +
                ", MinIncline=" + MinIncline +
                ", MaxIncline=" + MaxIncline +
                ", stepIncline=" + stepIncline +
                ", stepInclineOverride=" + stepInclineOverride +
                ", UseDatabaseWatt=" + UseDatabaseWatt +
                ", MinWatt=" + MinWatt +
                ", MaxWatt=" + MaxWatt +
                ", stepWatt=" + stepWatt +
                ", supportWattTarget=" + supportWattTarget +
                ", hasLevelDevice=" + hasLevelDevice +
                ", hasStart=" + hasStart +
                ", hasStartDevice=" + hasStartDevice +
                ", hasStop=" + hasStop +
                ", hasStopDevice=" + hasStopDevice +
                ", hasPause=" + hasPause +
                ", hasPauseDevice=" + hasPauseDevice +
                ", hasLevelElektrisch=" + hasLevelElektrisch +
                ", hasLevelManuell=" + hasLevelManuell +
                ", hasLevelOnlyShow=" + hasLevelOnlyShow +
                ", hasDistance=" + hasDistance +
                ", hasDistanceDivider=" + hasDistanceDivider +
                ", hasSpeed=" + hasSpeed +
                ", hasSpeedDivider=" + hasSpeedDivider +
                ", hasCalorie=" + hasCalorie +
                ", hasCalorieDivider=" + hasCalorieDivider +
                ", hasWatt=" + hasWatt +
                ", hasWattDivider=" + hasWattDivider +
                ", hasStroke=" + hasStroke +
                ", hasStrokeDivider=" + hasStrokeDivider +
                ", hasHrc=" + hasHrc +
                ", hasRPM=" + hasRPM +
                ", hasRPMDivider=" + hasRPMDivider +
                ", hasSPM=" + hasSPM +
                ", hasSPMDivider=" + hasSPMDivider +
                ", hasSteps=" + hasSteps +
                ", hasAvgTime500=" + hasAvgTime500 +
                ", hasAutoRestart=" + hasAutoRestart +
                ", hasNoStopLimit=" + hasNoStopLimit +
                ", hasErrorRestart=" + hasErrorRestart +
                ", hasNoFTMSResistance=" + hasNoFTMSResistance +
                ", Calc_Calorie=" + Calc_Calorie +
                ", Calc_Calorie_NoHR=" + Calc_Calorie_NoHR +
                ", Override_Distance_Aktiv=" + Override_Distance_Aktiv +
                ", Override_Distance=" + Override_Distance +
                ", Override_Dynamic_Distance=" + Override_Dynamic_Distance +
                ", Override_Diameter_Aktiv=" + Override_Diameter_Aktiv +
                ", Override_DiameterInMM=" + Override_DiameterInMM +
                ", Override_Speed_Distance_Percent_Aktiv=" + Override_Speed_Distance_Percent_Aktiv +
                ", Override_Speed_Distance_Percent=" + Override_Speed_Distance_Percent +
                ", Override_DistanceInMeter_With_Calc_RPM_Aktiv=" + Override_DistanceInMeter_With_Calc_RPM_Aktiv +
                ", Override_DistanceInMeter_With_Calc_RPM=" + Override_DistanceInMeter_With_Calc_RPM +
                ", Override_DistanceInMeter_With_Calc_Speed_Aktiv=" + Override_DistanceInMeter_With_Calc_Speed_Aktiv +
                ", Override_Speed_With_Calc_Watt_Aktiv=" + Override_Speed_With_Calc_Watt_Aktiv +
                ", Override_Speed_With_Calc_Watt_Weight_Bike=" + Override_Speed_With_Calc_Watt_Weight_Bike +
                ", Override_Speed_With_Calc_Watt_Temperatur=" + Override_Speed_With_Calc_Watt_Temperatur +
                ", Override_Speed_With_Calc_Watt_Meereshoehe=" + Override_Speed_With_Calc_Watt_Meereshoehe +
                ", Override_Speed_With_Calc_Watt_Wind=" + Override_Speed_With_Calc_Watt_Wind +
                ", Must_Override_Speed_With_Calc_Watt=" + Must_Override_Speed_With_Calc_Watt +
                ", Laufband_Ramp_Up_Time=" + Laufband_Ramp_Up_Time +
                ", Lap_Distance=" + Lap_Distance +
                ", soundNext=" + soundNext +
                ", soundEnd=" + soundEnd +
                ", soundVolume=" + soundVolume +

                ", screenStartSize=" + screenStartSize +
                ", screenSmallValue=" + screenSmallValue +
                ", screenNormalValue=" + screenNormalValue +
                ", screenBigValue=" + screenBigValue +
                ", buttonNormalAktiv=" + buttonNormalAktiv +
                ", buttonNormalValue=" + Arrays.toString(buttonNormalValue) +
                ", DiameterInMM=" + DiameterInMM +
                ", Calc_SPM_RPM=" + Calc_SPM_RPM +


                ", bluetoothInfo=" + bluetoothInfo +
                ", Override_Upload_As_FakeType=" + Override_Upload_As_FakeType +
                ", Override_Upload_As_Device=" + Override_Upload_As_Device +
                ", Override_Upload_As_Device_SerialNumber=" + Override_Upload_As_Device_SerialNumber +
                ", Override_Upload_As_Device_SoftwareVersion=" + Override_Upload_As_Device_SoftwareVersion +
                ", showSelfEvaluationAfterWorkout=" + showSelfEvaluationAfterWorkout +

                ", jumpMatrixCalculated_List_forLevel_x=" + jumpMatrixCalculated_List_forLevel_x +
                ", jumpMatrix_FTP_Aktiv=" + jumpMatrix_FTP_Aktiv +
                ", jumpMatrix_Watt_Aktiv=" + jumpMatrix_Watt_Aktiv +
                ", jumpMatrix_MinRPM=" + jumpMatrix_MinRPM +

                ", BroadcastAktiv=" + BroadcastAktiv +
                ", BroadcastName='" + BroadcastName + '\'' +
                ", BroadcastUniqueName=" + BroadcastUniqueName +
                ", BroadcastDevice=" + BroadcastDevice +
                ", BroadcastSendData=" + BroadcastSendData +
                ", BroadcastManuell=" + BroadcastManuell +
                ", BroadcastStartStop=" + BroadcastStartStop +
                ", BroadcastSpeed=" + BroadcastSpeed +
                ", BroadcastBaseLevel=" + BroadcastBaseLevel +
                ", BroadcastBaseIncline=" + BroadcastBaseIncline +
                ", BroadcastGradProLevel=" + BroadcastGradProLevel +
                ", BroadcastGradProIncline=" + BroadcastGradProIncline +
                '}';
    }


    public long getEquipment_uid() {
        return equipment_uid;
    }

    public void setEquipment_uid(long equipment_uid) {
        this.equipment_uid = equipment_uid;
    }

    public int getHometrainer_id() {
        return hometrainer_id;
    }

    public void setHometrainer_id(int hometrainer_id) {
        this.hometrainer_id = hometrainer_id;
    }

    public boolean isHomtrainer_search_bonded() {
        return homtrainer_search_bonded;
    }

    public void setHomtrainer_search_bonded(boolean homtrainer_search_bonded) {
        this.homtrainer_search_bonded = homtrainer_search_bonded;
    }

    public HometrainerType getProtokoll_Typ() {
        return Protokoll_Typ;
    }

    /**
     * Accepts null. The family checks that switch on this field, however, need a non-null value,
     * because a switch on a null enum throws NullPointerException.
     */
    public void setProtokoll_Typ(HometrainerType protokoll_Typ) {
        Protokoll_Typ = protokoll_Typ;
    }

    public DeviceTyp getDevice_Typ() {
        return Device_Typ;
    }

    public void setDevice_Typ(DeviceTyp device_Typ) {
        Device_Typ = device_Typ;
    }

    public String getHersteller() {
        return Hersteller;
    }

    public boolean isiConsole_Laufband_alternative() {
        return iConsole_Laufband_alternative;
    }

    public void setiConsole_Laufband_alternative(boolean iConsole_Laufband_alternative) {
        this.iConsole_Laufband_alternative = iConsole_Laufband_alternative;
    }

    public void setHersteller(String hersteller) {
        Hersteller = hersteller;
    }

    public String getBezeichnung() {
        return Bezeichnung;
    }

    /**
     * A null argument is stored as an empty string, so getBezeichnung returns "" after a null set.
     * An object whose setter was never called still returns null.
     */
    public void setBezeichnung(String bezeichnung) {
        if (bezeichnung == null) {
            bezeichnung = "";
        }
        Bezeichnung = bezeichnung;
    }

    public String getImgResourceFileName() {
        return ImgResourceFileName;
    }

    public void setImgResourceFileName(String imgResourceFileName) {
        ImgResourceFileName = imgResourceFileName;
    }

    public boolean isUseDatabaseLevel() {
        return UseDatabaseLevel;
    }

    public void setUseDatabaseLevel(boolean useDatabaseLevel) {
        UseDatabaseLevel = useDatabaseLevel;
    }

    public float getMinLevel() {
        return MinLevel;
    }


    public void setMinLevel(float minLevel) {
        MinLevel = minLevel;
    }

    public float getMaxLevel() {
        return MaxLevel;
    }

    /**
     * A value of 0 turns hasLevel off, and on the next updateHometrainer call it also clears
     * hasLevelElektrisch.
     */
    public void setMaxLevel(float maxLevel) {
        MaxLevel = maxLevel;
    }

    /**
     * Rounded on read as well as on write, through the same Utils.floatRound call with 1.
     */
    public float getStepLevel() {
        return Utils.floatRound(stepLevel,1);
    }

    public void setStepLevel(float stepLevel) {
        this.stepLevel = Utils.floatRound(stepLevel,1);
    }

    public float getDividerLevel() {
        return Utils.floatRound(dividerLevel,1);
    }

    public void setDividerLevel(float dividerLevel) {
        this.dividerLevel = Utils.floatRound(dividerLevel,1);
    }

    public boolean isUseDatabaseIncline() {
        return UseDatabaseIncline;
    }

    public void setUseDatabaseIncline(boolean useDatabaseIncline) {
        UseDatabaseIncline = useDatabaseIncline;
    }

    public float getMinIncline() {
        return MinIncline;
    }

    public void setMinIncline(float minIncline) {
        MinIncline = minIncline;
    }

    public float getMaxIncline() {
        return MaxIncline;
    }

    /**
     * A value of 0 turns hasIncline off, which changes hasChartShow, has2Buttons and has4Buttons.
     */
    public void setMaxIncline(float maxIncline) {
        MaxIncline = maxIncline;
    }

    public float getStepIncline() {
        return Utils.floatRound(stepIncline,1);
    }

    public void setStepIncline(float stepIncline) {
        this.stepIncline = Utils.floatRound(stepIncline,1);
    }

    public float getStepInclineOverride() {
        return Utils.floatRound(stepInclineOverride,1);
    }

    /**
     * Defaults to 0 and is rounded through Utils.floatRound with 1 on write and on read, like the
     * other step setters.
     */
    public void setStepInclineOverride(float stepInclineOverride) {
        this.stepInclineOverride = Utils.floatRound(stepInclineOverride,1);
    }

    /**
     * Reads the stored field directly rather than through getStepLevel. It is true whenever the
     * stored step is below 1; the default 1 gives false.
     */
    public boolean hasLevelKommaStelle() {
        if (stepLevel < 1) return true;
        else   return false;
    }
    /**
     * Same rule for the incline step: true only when the stored stepIncline is below 1.
     */
    public boolean hasInclineKommaStelle() {
        if (stepIncline < 1) return true;
        else   return false;
    }
    public void setHasLevelDevice(boolean hasLevelDevice) {
        this.hasLevelDevice = hasLevelDevice;
    }

    public boolean hasLevelDevice() {
        return hasLevelDevice;
    }

    public boolean isUseDatabaseWatt() {
        return UseDatabaseWatt;
    }

    public void setUseDatabaseWatt(boolean useDatabaseWatt) {
        UseDatabaseWatt = useDatabaseWatt;
    }

    public float getMinWatt() {
        return MinWatt;
    }

    public void setMinWatt(float minWatt) {
        MinWatt = minWatt;
    }

    public float getMaxWatt() {
        return MaxWatt;
    }

    public void setMaxWatt(float maxWatt) {
        MaxWatt = maxWatt;
    }

    public float getStepWatt() {
        return stepWatt;
    }

    public void setStepWatt(float stepWatt) {
        this.stepWatt = stepWatt;
    }

    public boolean hasStart() {
        return hasStart;
    }

    public void setHasStart(boolean hasStart) {
        this.hasStart = hasStart;
    }

    public boolean hasStartDevice() {
        return hasStartDevice;
    }

    public void setHasStartDevice(boolean hasStartDevice) {
        this.hasStartDevice = hasStartDevice;
    }

    public boolean hasStop() {
        return hasStop;
    }

    public void setHasStop(boolean hasStop) {
        this.hasStop = hasStop;
    }

    public boolean hasStopDevice() {
        return hasStopDevice;
    }

    public void setHasStopDevice(boolean hasStopDevice) {
        this.hasStopDevice = hasStopDevice;
    }

    public boolean hasPause() {
        return hasPause;
    }

    public void setHasPause(boolean hasPause) {
        this.hasPause = hasPause;
    }

    public boolean hasPauseDevice() {
        return hasPauseDevice;
    }

    public void setHasPauseDevice(boolean hasPauseDevice) {
        this.hasPauseDevice = hasPauseDevice;
    }

    public boolean hasLevelElektrisch() {
        return hasLevelElektrisch;
    }

    public void setHasLevelElektrisch(boolean hasLevelElektrisch) {
        this.hasLevelElektrisch = hasLevelElektrisch;
    }

    public boolean hasLevelManuell() {
        return hasLevelManuell;
    }

    public void setHasLevelManuell(boolean hasLevelManuell) {
        this.hasLevelManuell = hasLevelManuell;
    }

    public boolean hasLevelOnlyShow() {
        return hasLevelOnlyShow;
    }

    public void setHasLevelOnlyShow(boolean hasLevelOnlyShow) {
        this.hasLevelOnlyShow = hasLevelOnlyShow;
    }


    /**
     * True only when none of the three level kinds is set. Unlike hasLevel, it does not look at
     * MaxLevel.
     */
    public boolean hasNoLevel() {
        if (hasLevelElektrisch || hasLevelManuell || hasLevelOnlyShow) {
            return false;
        }
        else {
            return true;
        }
    }
    /**
     * Returns false only when the level is electric. In every other case, with or without incline,
     * the result is true.
     */
    public boolean hasTextShow() {
        if (hasLevelElektrisch) return false;
        if (hasIncline()) return true;
        return true;
    }
    /**
     * True for an electric level, any non-zero MaxIncline or a manual level. A display-only level
     * without incline gives false.
     */
    public boolean hasChartShow() {
        if (hasLevelElektrisch) return true;
        if (hasIncline()) return true;
        if (hasLevelManuell) return true;
        return false;
    }
    /**
     * Needs both an electric level and a non-zero MaxIncline. has2Buttons returns false in exactly
     * that case, so the two are never true together.
     */
    public boolean has4Buttons() {
        if (hasLevelElektrisch && hasIncline()) return true;
        return false;
    }
    /**
     * True when exactly one of electric level or incline is present. Example: electric level with
     * MaxIncline 0 gives two buttons here. Electric level with MaxIncline 15 gives four through
     * has4Buttons instead. Neither present gives false from both.
     */
    public boolean has2Buttons() {
        if (hasLevelElektrisch && hasIncline()) return false;
        if (hasLevelElektrisch) return true;
        if (hasIncline()) return true;
        return false;
    }

    /**
     * Looks only at MaxLevel. A manual or display-only level with MaxLevel 0 still reports no
     * level here.
     */
    public boolean hasLevel() {
        if (MaxLevel == 0) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * An exact comparison with 0, so any non-zero MaxIncline, including a negative one, counts as
     * having incline.
     */
    public boolean hasIncline() {
        if (MaxIncline == 0) {
            return false;
        } else {
            return true;
        }
    }

    public boolean hasDistance() {
        return hasDistance;
    }

    public boolean hasSpeed() {
        return hasSpeed;
    }

    public void setHasSpeed(boolean hasSpeed) {
        this.hasSpeed = hasSpeed;
    }

    public void setHasDistance(boolean hasDistance) {
        this.hasDistance = hasDistance;
    }

    public boolean hasCalorie() {
        return hasCalorie;
    }

    public void setHasCalorie(boolean hasCalorie) {
        this.hasCalorie = hasCalorie;
    }

    public boolean hasWatt() {
        return hasWatt;
    }

    public void setHasWatt(boolean hasWatt) {
        this.hasWatt = hasWatt;
    }

    public boolean hasStroke() {
        return hasStroke;
    }

    public void setHasStroke(boolean hasStroke) {
        this.hasStroke = hasStroke;
    }

    public boolean hasHrc() {
        return hasHrc;
    }

    public void setHasHrc(boolean hasHrc) {
        this.hasHrc = hasHrc;
    }

    public boolean hasRPM() {
        return hasRPM;
    }

    public void setHasRPM(boolean hasRPM) {
        this.hasRPM = hasRPM;
    }

    public boolean hasSPM() {
        return hasSPM;
    }

    public void setHasSPM(boolean hasSPM) {
        this.hasSPM = hasSPM;
    }

    public boolean hasSteps() {
        return hasSteps;
    }

    public void setHasSteps(boolean hasSteps) {
        this.hasSteps = hasSteps;
    }

    public boolean hasAvgTime500() {
        return hasAvgTime500;
    }

    public void setHasAvgTime500(boolean hasAvgTime500) {
        this.hasAvgTime500 = hasAvgTime500;
    }

    public boolean isCalc_Calorie() {
        return Calc_Calorie;
    }

    public void setCalc_Calorie(boolean calc_Calorie) {
        Calc_Calorie = calc_Calorie;
    }

    public int getCalc_Calorie_NoHR() {
        return Calc_Calorie_NoHR;
    }

    public void setCalc_Calorie_NoHR(int calc_Calorie_NoHR) {
        Calc_Calorie_NoHR = calc_Calorie_NoHR;
    }

    /**
     * Reads Override_Distance_Aktiv, the same flag that setOverride_Distance_Aktiv writes. The
     * class has no getter under the matching name.
     */
    public boolean isOverride_Stroke_Distance_Aktiv() {
        return Override_Distance_Aktiv;
    }

    public void setOverride_Distance_Aktiv(boolean override_Distance_Aktiv) {
        Override_Distance_Aktiv = override_Distance_Aktiv;
    }

    public int getOverride_Distance() {
        return Override_Distance;
    }

    public void setOverride_Distance(int override_Distance) {
        Override_Distance = override_Distance;
    }

    public int getOverride_Dynamic_Distance() {
        return Override_Dynamic_Distance;
    }

    public void setOverride_Dynamic_Distance(int override_Dynamic_Distance) {
        Override_Dynamic_Distance = override_Dynamic_Distance;
    }

    public boolean isOverride_Diameter_Aktiv() {
        return Override_Diameter_Aktiv;
    }

    public void setOverride_Diameter_Aktiv(boolean override_Diameter_Aktiv) {
        Override_Diameter_Aktiv = override_Diameter_Aktiv;
    }

    public int getOverride_DiameterInMM() {
        return Override_DiameterInMM;
    }

    public void setOverride_DiameterInMM(int override_DiameterInMM) {
        Override_DiameterInMM = override_DiameterInMM;
    }

    public int getDiameterInMM() {
        return DiameterInMM;
    }

    /**
     * updateHometrainer writes this from the device value on every difference.
     */
    public void setDiameterInMM(int DiameterInMM) {
        this.DiameterInMM = DiameterInMM;
    }

    public void setOverride_Speed_Distance_Percent_Aktiv(boolean override_Speed_Distance_Percent_Aktiv) {
        Override_Speed_Distance_Percent_Aktiv = override_Speed_Distance_Percent_Aktiv;
    }

    public int getOverride_Speed_Distance_Percent() {
        return Override_Speed_Distance_Percent;
    }

    public void setOverride_Speed_Distance_Percent(int override_Speed_Distance_Percent) {
        Override_Speed_Distance_Percent = override_Speed_Distance_Percent;
    }

    public int getLap_Distance() {
        return Lap_Distance;
    }

    public void setLap_Distance(int lap_Distance) {
        Lap_Distance = lap_Distance;
    }

    public BluetoothInfo getBluetoothInfo() {
        return bluetoothInfo;
    }

    public void setBluetoothInfo(BluetoothInfo bluetoothInfo) {
        this.bluetoothInfo = bluetoothInfo;
    }

    /**
     * True for the four listed simulator protocol types. Every other type, including Undefined and
     * null, gives false.
     */
    public boolean isSimulator() {
        if (Protokoll_Typ == HometrainerType.Bike_Simulator || Protokoll_Typ == HometrainerType.SpeedBike_Simulator || Protokoll_Typ == HometrainerType.Laufband_Simulator || Protokoll_Typ == HometrainerType.RowingMachine_Simulator) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads Calc_SPM_RPM. The matching setter below is named setOverrideCalc_SPM_RPM, without the
     * underscore after Override.
     */
    public boolean isOverride_Calc_SPM_RPM() {
        return Calc_SPM_RPM;
    }

    public void setOverrideCalc_SPM_RPM(boolean calc_SPM_RPM) {
        Calc_SPM_RPM = calc_SPM_RPM;
    }

    public boolean isOverride_Speed_Distance_Percent_Aktiv() {
        return Override_Speed_Distance_Percent_Aktiv;
    }

    public HometrainerFake getOverride_Upload_As_FakeType() {
        return Override_Upload_As_FakeType;
    }

    public void setOverride_Upload_As_FakeType(HometrainerFake override_Upload_As_FakeType) {
        Override_Upload_As_FakeType = override_Upload_As_FakeType;
    }

    public int getOverride_Upload_As_Device() {
        return Override_Upload_As_Device;
    }

    public void setOverride_Upload_As_Device(int override_Upload_As_Device) {
        Override_Upload_As_Device = override_Upload_As_Device;
    }

    public long getOverride_Upload_As_Device_SerialNumber() {
        return Override_Upload_As_Device_SerialNumber;
    }

    public void setOverride_Upload_As_Device_SerialNumber(long override_Upload_As_Device_SerialNumber) {
        Override_Upload_As_Device_SerialNumber = override_Upload_As_Device_SerialNumber;
    }

    public float getOverride_Upload_As_Device_SoftwareVersion() {
        return Override_Upload_As_Device_SoftwareVersion;
    }

    public void setOverride_Upload_As_Device_SoftwareVersion(float override_Upload_As_Device_SoftwareVersion) {
        Override_Upload_As_Device_SoftwareVersion = override_Upload_As_Device_SoftwareVersion;
    }




    /**
     * Switches on the enum, so Protokoll_Typ must be non-null. Only HulaHoop_CSC returns true.
     */
    public boolean isHulaHoop() {
        switch (Protokoll_Typ) {
            case HulaHoop_CSC: return true;
        }
        return false;
    }


    /**
     * Groups the bike and speed-bike protocol types; Undefined and any unlisted type fall through
     * to false. Each family check keeps its own list, so a new protocol type has to be added to
     * the matching switch by hand.
     */
    public boolean isBike_SpeedBike() {
        switch (Protokoll_Typ) {
            case Bike_SmartTreadmill:
            case Bike_Pafers_Smart:
            case Bike_DelighTech:
            case Bike_Skandika:
            case Bike_Pafers:
            case Bike_iConsole_2:
            case Bike_eHealth:
            case Bike_FitnessDaten:
            case Bike_FTMS:
            case Bike_FitShow:
            case Bike_Kettler_BTLE:
            case Bike_Kettler_CLASSIC:
            case Bike_iConsole:
            case Bike_CSC:
            case Bike_Simulator:
            case SpeedBike_Simulator:
            case SpeedBike_iConsole_2:
                return true;
        }
        return false;
    }

    /**
     * Crosstrainer protocol types. Crosstrainer_CSC is listed here and is also one of the two
     * types for which updateHometrainer forces the diameter override.
     */
    public boolean isCrosstrainer() {
        switch (Protokoll_Typ) {
            case CrossTrainer_eHealth:
            case CrossTrainer_FitnessDaten:
            case Crosstrainer_iConsole_2:
            case Crosstrainer_Pafers:
            case Crosstrainer_Pafers_Smart:
            case Crosstrainer_iConsole:
            case Crosstrainer_Skandika:
            case Crosstrainer_Mepanel:
            case Crosstrainer_FTMS:
            case Crosstrainer_FitShow:
            case Crosstrainer_Kettler_CLASSIC:
            case Crosstrainer_Kettler_BTLE:
            case Crosstrainer_CSC:
            case Crosstrainer_SmartTreadmill:
            case Crosstrainer_DelighTech:
                return true;
        }
        return false;
    }

    /**
     * Treadmill protocol types, including the Laufband simulator that isSimulator also accepts.
     */
    public boolean isLaufband() {
        switch (Protokoll_Typ) {
            case Laufband_eHealth:
            case Laufband_FitShow:
            case Laufband_FitnessDaten:
            case Laufband_Pafers:
            case Laufband_Pafers_Smart:
            case Laufband_iConsole_2:
            case Laufband_SmartTreadmill:
            case Laufband_FTMS:
            case Laufband_Kettler_CLASSIC:
            case Laufband_Kettler_BTLE:
            case Laufband_Simulator:
                return true;
        }
        return false;
    }

    /**
     * Rowing protocol types. Rower_Kettler_* entries use a different prefix from the
     * RowingMachine_* ones but belong to the same family here.
     */
    public boolean isRower() {
        switch (Protokoll_Typ) {
            case RowingMachine_eHealth:
            case RowingMachine_FitnessDaten:
            case RowingMachine_FirstDegree:
            case RowingMachine_FitShow:
            case RowingMachine_iConsole_2:
            case RowingMachine_FitShow_V2:
            case RowingMachine_Skandika:
            case RowingMachine_DelighTech:
            case Rower_Kettler_BTLE:
            case Rower_Kettler_CLASSIC:
            case RowingMachine_FTMS:
            case RowingMachine_Simulator:
                return true;
        }
        return false;
    }

    /**
     * Compares with == rather than switching, so a null Protokoll_Typ simply gives false here,
     * unlike in the switch-based checks.
     */
    public boolean isFTMS() {
        if (Protokoll_Typ == HometrainerType.Bike_FTMS
                || Protokoll_Typ == HometrainerType.Crosstrainer_FTMS
                || Protokoll_Typ == HometrainerType.Laufband_FTMS
                || Protokoll_Typ == HometrainerType.RowingMachine_FTMS) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isBeta() {
        return Beta;
    }

    public void setBeta(boolean beta) {
        Beta = beta;
    }

    public boolean isAktiv() {
        return aktiv;
    }

    public void setAktiv(boolean aktiv) {
        this.aktiv = aktiv;
    }

    public String getWebsite() {
        return Website;
    }

    public void setWebsite(String website) {
        Website = website;
    }

    public int getHinweis() {
        return Hinweis;
    }

    public void setHinweis(int hinweis) {
        Hinweis = hinweis;
    }

    public EquipmentType getEquipment_Type() {
        return Equipment_Type;
    }

    public void setEquipment_Type(EquipmentType equipment_Type) {
        Equipment_Type = equipment_Type;
    }

    public boolean isUniversal() {
        return Universal;
    }

    public void setUniversal(boolean universal) {
        Universal = universal;
    }

    public boolean isOverride_DistanceInMeter_With_Calc_RPM_Aktiv() {
        return Override_DistanceInMeter_With_Calc_RPM_Aktiv;
    }

    public void setOverride_DistanceInMeter_With_Calc_RPM_Aktiv(boolean override_DistanceInMeter_With_Calc_RPM_Aktiv) {
        Override_DistanceInMeter_With_Calc_RPM_Aktiv = override_DistanceInMeter_With_Calc_RPM_Aktiv;
    }

    public int getOverride_DistanceInMeter_With_Calc_RPM() {
        return Override_DistanceInMeter_With_Calc_RPM;
    }

    public void setOverride_DistanceInMeter_With_Calc_RPM(int override_DistanceInMeter_With_Calc_RPM) {
        Override_DistanceInMeter_With_Calc_RPM = override_DistanceInMeter_With_Calc_RPM;
    }

    public boolean isSoundNext() {
        return soundNext;
    }

    public void setSoundNext(boolean soundNext) {
        this.soundNext = soundNext;
    }

    public boolean isSoundEnd() {
        return soundEnd;
    }

    public void setSoundEnd(boolean soundEnd) {
        this.soundEnd = soundEnd;
    }

    public int getSoundVolume() {
        return soundVolume;
    }

    public void setSoundVolume(int soundVolume) {
        this.soundVolume = soundVolume;
    }

    public boolean isOverride_DistanceInMeter_With_Calc_Speed_Aktiv() {
        return Override_DistanceInMeter_With_Calc_Speed_Aktiv;
    }

    public void setOverride_DistanceInMeter_With_Calc_Speed_Aktiv(boolean override_DistanceInMeter_With_Calc_Speed_Aktiv) {
        Override_DistanceInMeter_With_Calc_Speed_Aktiv = override_DistanceInMeter_With_Calc_Speed_Aktiv;
    }

    public String getImgResourceInetName() {
        return ImgResourceInetName;
    }

    public void setImgResourceInetName(String imgResourceInetName) {
        ImgResourceInetName = imgResourceInetName;
    }

    public boolean hasAutoRestart() {
        return hasAutoRestart;
    }

    public void setHasAutoRestart(boolean hasAutoRestart) {
        this.hasAutoRestart = hasAutoRestart;
    }

    public boolean hasNoStopLimit() {
        return hasNoStopLimit;
    }

    public void setHasNoStopLimit(boolean hasNoStopLimit) {
        this.hasNoStopLimit = hasNoStopLimit;
    }

    public boolean hasErrorRestart() {
        return hasErrorRestart;
    }

    public void setHasErrorRestart(boolean hasErrorRestart) {
        this.hasErrorRestart = hasErrorRestart;
    }

    public boolean hasNoFTMSResistance() {
        return hasNoFTMSResistance;
    }

    public void setHasNoFTMSResistance(boolean hasNoFTMSResistance) {
        this.hasNoFTMSResistance = hasNoFTMSResistance;
    }

    public int getLaufband_Ramp_Up_Time() {
        return Laufband_Ramp_Up_Time;
    }

    public void setLaufband_Ramp_Up_Time(int laufband_Ramp_Up_Time) {
        Laufband_Ramp_Up_Time = laufband_Ramp_Up_Time;
    }

    public SportLayout getScreenStartSize() {
        return screenStartSize;
    }

    public void setScreenStartSize(SportLayout screenStartSize) {
        this.screenStartSize = screenStartSize;
    }

    public ArrayList<FieldValues_Variant> getScreenSmallValue() {
        return screenSmallValue;
    }

    public void setScreenSmallValue(ArrayList<FieldValues_Variant> screenSmallValue) {
        this.screenSmallValue = screenSmallValue;
    }

    public ArrayList<FieldValues_Variant> getScreenNormalValue() {
        return screenNormalValue;
    }

    public void setScreenNormalValue(ArrayList<FieldValues_Variant> screenNormalValue) {
        this.screenNormalValue = screenNormalValue;
    }

    public ArrayList<FieldValues_Variant> getScreenBigValue() {
        return screenBigValue;
    }

    public void setScreenBigValue(ArrayList<FieldValues_Variant> screenBigValue) {
        this.screenBigValue = screenBigValue;
    }

    public int getEquipmentVersion() {
        return equipmentVersion;
    }

    public void setEquipmentVersion(int equipmentVersion) {
        this.equipmentVersion = equipmentVersion;
    }

    public boolean isOverride_Speed_With_Calc_Watt_Aktiv() {
        return Override_Speed_With_Calc_Watt_Aktiv;
    }

    public void setOverride_Speed_With_Calc_Watt_Aktiv(boolean override_Speed_With_Calc_Watt_Aktiv) {
        Override_Speed_With_Calc_Watt_Aktiv = override_Speed_With_Calc_Watt_Aktiv;
    }

    public float getOverride_Speed_With_Calc_Watt_Weight_Bike() {
        return Override_Speed_With_Calc_Watt_Weight_Bike;
    }

    public void setOverride_Speed_With_Calc_Watt_Weight_Bike(float override_Speed_With_Calc_Watt_Weight_Bike) {
        Override_Speed_With_Calc_Watt_Weight_Bike = override_Speed_With_Calc_Watt_Weight_Bike;
    }

    public float getOverride_Speed_With_Calc_Watt_Temperatur() {
        return Override_Speed_With_Calc_Watt_Temperatur;
    }

    public void setOverride_Speed_With_Calc_Watt_Temperatur(float override_Speed_With_Calc_Watt_Temperatur) {
        Override_Speed_With_Calc_Watt_Temperatur = override_Speed_With_Calc_Watt_Temperatur;
    }

    public float getOverride_Speed_With_Calc_Watt_Meereshoehe() {
        return Override_Speed_With_Calc_Watt_Meereshoehe;
    }

    public void setOverride_Speed_With_Calc_Watt_Meereshoehe(float override_Speed_With_Calc_Watt_Meereshoehe) {
        Override_Speed_With_Calc_Watt_Meereshoehe = override_Speed_With_Calc_Watt_Meereshoehe;
    }

    public float getOverride_Speed_With_Calc_Watt_Wind() {
        return Override_Speed_With_Calc_Watt_Wind;
    }

    public void setOverride_Speed_With_Calc_Watt_Wind(float override_Speed_With_Calc_Watt_Wind) {
        Override_Speed_With_Calc_Watt_Wind = override_Speed_With_Calc_Watt_Wind;
    }

    public boolean isMust_Override_Speed_With_Calc_Watt() {
        return Must_Override_Speed_With_Calc_Watt;
    }

    public void setMust_Override_Speed_With_Calc_Watt(boolean must_Override_Speed_With_Calc_Watt) {
        Must_Override_Speed_With_Calc_Watt = must_Override_Speed_With_Calc_Watt;
    }




    /**
     * Returns the internal 12-element array itself. Writes through it change this object and
     * bypass the index check in setButtonNormalValue.
     */
    public float[] getButtonNormalValueArray() {
        return buttonNormalValue;
    }

    /**
     * Indexes of 12 or more return 0 instead of throwing. A negative index still throws
     * ArrayIndexOutOfBoundsException.
     */
    public float getButtonNormalValue(int button) {
        if (button >= buttonNormalValue.length) return 0;
        return buttonNormalValue[button];
    }

    /**
     * Out-of-range high indexes are ignored without any signal. For example,
     * setButtonNormalValue(5f, 12) changes nothing, while index 11 writes the last slot.
     */
    public void setButtonNormalValue(float normalValue, int button) {
        if (button < buttonNormalValue.length) {
            buttonNormalValue[button] = normalValue;
        }
    }

    public boolean isButtonNormalAktiv() {
        return buttonNormalAktiv;
    }

    public void setButtonNormalAktiv(boolean buttonNormalAktiv) {
        this.buttonNormalAktiv = buttonNormalAktiv;
    }

    public boolean isShowSelfEvaluationAfterWorkout() {
        return showSelfEvaluationAfterWorkout;
    }

    public void setShowSelfEvaluationAfterWorkout(boolean showSelfEvaluationAfterWorkout) {
        this.showSelfEvaluationAfterWorkout = showSelfEvaluationAfterWorkout;
    }

    public boolean isSupportWattTarget() {
        return supportWattTarget;
    }

    public void setSupportWattTarget(boolean support_Watt) {
        this.supportWattTarget = support_Watt;
    }

    public boolean isLevelToWattConvert() {
        return LevelToWattConvert;
    }

    public void setLevelToWattConvert(boolean levelToWattConvert) {
        LevelToWattConvert = levelToWattConvert;
    }

    public boolean isLevelToSimConvert() {
        return LevelToSimConvert;
    }

    public void setLevelToSimConvert(boolean levelToSimConvert) {
        LevelToSimConvert = levelToSimConvert;
    }

    public boolean isWattModus() {
        return WattModus;
    }

    public void setWattModus(boolean wattModus) {
        WattModus = wattModus;
    }




    /**
     * Null by default, so callers must check it before iterating.
     */
    public ArrayList<JumpMatrixCalculated_ForLevel_X> getJumpMatrixCalculated_List_forLevel_x() {
        return jumpMatrixCalculated_List_forLevel_x;
    }

    public void setJumpMatrixCalculated_List_forLevel_x(ArrayList<JumpMatrixCalculated_ForLevel_X> jumpMatrixCalculated_List_forLevel_x) {
        this.jumpMatrixCalculated_List_forLevel_x = jumpMatrixCalculated_List_forLevel_x;
    }

    public boolean isJumpMatrix_FTP_Aktiv() {
        return jumpMatrix_FTP_Aktiv;
    }

    public void setJumpMatrix_FTP_Aktiv(boolean jumpMatrix_FTP_Aktiv) {
        this.jumpMatrix_FTP_Aktiv = jumpMatrix_FTP_Aktiv;
    }

    public boolean isJumpMatrix_Watt_Aktiv() {
        return jumpMatrix_Watt_Aktiv;
    }

    public void setJumpMatrix_Watt_Aktiv(boolean jumpMatrix_Watt_Aktiv) {
        this.jumpMatrix_Watt_Aktiv = jumpMatrix_Watt_Aktiv;
    }

    public int getJumpMatrix_MinRPM() {
        return jumpMatrix_MinRPM;
    }

    public void setJumpMatrix_MinRPM(int jumpMatrix_MinRPM) {
        this.jumpMatrix_MinRPM = jumpMatrix_MinRPM;
    }

    public float getHasWattDivider() {
        return hasWattDivider;
    }

    public void setHasWattDivider(float hasWattDivider) {
        this.hasWattDivider = hasWattDivider;
    }

    public float getHasDistanceDivider() {
        return hasDistanceDivider;
    }

    public void setHasDistanceDivider(float hasDistanceDivider) {
        this.hasDistanceDivider = hasDistanceDivider;
    }

    public float getHasSpeedDivider() {
        return hasSpeedDivider;
    }

    public void setHasSpeedDivider(float hasSpeedDivider) {
        this.hasSpeedDivider = hasSpeedDivider;
    }

    public float getHasCalorieDivider() {
        return hasCalorieDivider;
    }

    public void setHasCalorieDivider(float hasCalorieDivider) {
        this.hasCalorieDivider = hasCalorieDivider;
    }

    public float getHasStrokeDivider() {
        return hasStrokeDivider;
    }

    public void setHasStrokeDivider(float hasStrokeDivider) {
        this.hasStrokeDivider = hasStrokeDivider;
    }

    public float getHasRPMDivider() {
        return hasRPMDivider;
    }

    public void setHasRPMDivider(float hasRPMDivider) {
        this.hasRPMDivider = hasRPMDivider;
    }

    public float getHasSPMDivider() {
        return hasSPMDivider;
    }

    public void setHasSPMDivider(float hasSPMDivider) {
        this.hasSPMDivider = hasSPMDivider;
    }

    public boolean isFTMS_Use_Controler() {
        return FTMS_Use_Controler;
    }

    public void setFTMS_Use_Controler(boolean FTMS_Use_Controler) {
        this.FTMS_Use_Controler = FTMS_Use_Controler;
    }

    public float getLevelToSimConverterWithMaxSteigungInPercent() {
        return LevelToSimConverterWithMaxSteigungInPercent;
    }

    public void setLevelToSimConverterWithMaxSteigungInPercent(float levelToSimConverterWithMaxSteigungInPercent) {
        LevelToSimConverterWithMaxSteigungInPercent = levelToSimConverterWithMaxSteigungInPercent;
    }



    /**
     * Returns and stores the same array reference without copying, as does the front-gear pair
     * below.
     */
    public int[] getGearsRear() {
        return GearsRear;
    }

    public void setGearsRear(int[] formatedArray) {
        this.GearsRear = formatedArray;
    }

    public int[] getGearsFront() {
        return GearsFront;
    }

    public void setGearsFront(int[] formatedArray) {
        this.GearsFront = formatedArray;
    }

    /**
     * Only null counts as having no gears. Two empty arrays still make this return true.
     */
    public boolean hasGears() {
        if (GearsRear == null || GearsFront == null) return false;
        return true;
    }

    public boolean isBroadcastAktiv() {
        return BroadcastAktiv;
    }

    public void setBroadcastAktiv(boolean broadcastAktiv) {
        BroadcastAktiv = broadcastAktiv;
    }

    public String getBroadcastName() {
        return BroadcastName;
    }

    public void setBroadcastName(String broadCastName) {
        BroadcastName = broadCastName;
    }

    /**
     * Null until a set has been assigned with setBroadcastDevice.
     */
    public HashSet<BluetoothDevice> getBroadcastDevice() {
        return BroadcastDevice;
    }

    public void setBroadcastDevice(HashSet<BluetoothDevice> broadCastDevice) {
        BroadcastDevice = broadCastDevice;
    }

    public boolean isBroadcastSendData() {
        return BroadcastSendData;
    }

    public void setBroadcastSendData(boolean broadCastSendData) {
        BroadcastSendData = broadCastSendData;
    }

    public boolean isBroadcastManuell() {
        return BroadcastManuell;
    }

    public void setBroadcastManuell(boolean broadCastManuell) {
        BroadcastManuell = broadCastManuell;
    }

    public float getBroadcastBaseLevel() {
        return BroadcastBaseLevel;
    }

    public void setBroadcastBaseLevel(float broadCastBaseLevel) {
        BroadcastBaseLevel = broadCastBaseLevel;
    }

    public float getBroadcastBaseIncline() {
        return BroadcastBaseIncline;
    }

    public void setBroadcastBaseIncline(float broadCastBaseIncline) {
        BroadcastBaseIncline = broadCastBaseIncline;
    }

    public float getBroadcastGradProLevel() {
        return BroadcastGradProLevel;
    }

    public void setBroadcastGradProLevel(float broadCastGradProLevel) {
        BroadcastGradProLevel = broadCastGradProLevel;
    }

    public boolean isBroadcastUniqueName() {
        return BroadcastUniqueName;
    }

    public void setBroadcastUniqueName(boolean broadcastUniqueName) {
        BroadcastUniqueName = broadcastUniqueName;
    }

    public boolean isBroadcastStartStop() {
        return BroadcastStartStop;
    }

    public void setBroadcastStartStop(boolean broadCastStartStop) {
        BroadcastStartStop = broadCastStartStop;
    }

    public boolean isBroadcastSpeed() {
        return BroadcastSpeed;
    }

    public void setBroadcastSpeed(boolean broadCastSpeed) {
        BroadcastSpeed = broadCastSpeed;
    }

    public float getBroadcastGradProIncline() {
        return BroadcastGradProIncline;
    }

    public void setBroadcastGradProIncline(float broadCastGradProIncline) {
        BroadcastGradProIncline = broadCastGradProIncline;
    }

    public boolean isBroadcastLevel() {
        return BroadcastLevel;
    }

    public void setBroadcastLevel(boolean broadCastLevel) {
        BroadcastLevel = broadCastLevel;
    }

    public boolean isBroadcastIncline() {
        return BroadcastIncline;
    }

    public void setBroadcastIncline(boolean broadCastIncline) {
        BroadcastIncline = broadCastIncline;
    }


    //Sensoren

    //Holt sich aus der Database alle aktiven Sensoren für ein Equipment
    public static void addAllAktivSensorFromDB(Context c, long equipment_uid, ArrayList<Sensor> sensors) {
        // Creates a new Database_Allgemein_Equipment on the given context on every call and passes
        // it the caller's list together with the equipment uid. Being static, it touches no
        // instance's sensors unless that instance's getSensors list is the one passed in.
        Database_Allgemein_Equipment dbequip = new Database_Allgemein_Equipment(c);
        dbequip.getData_Uid_for_ALL_Aktiv_Sensors_from_Equipment(equipment_uid, sensors);
    }

    /**
     * A linear search in list order: the first sensor of that type wins, and null means there is
     * none. Later sensors of the same type are not reachable through this method.
     */
    public Sensor findSensorFor(EquipmentType equipmentType) {
        for (Sensor sensor: sensors) {
            if (sensor.getEquipmentType() == equipmentType) {
                return sensor;
            }
        }
        return null;
    }
    /**
     * Matches on uid and returns the first hit. Null means the list holds no sensor with that uid.
     */
    public Sensor findSensorFor(long sensor_uid) {
        for (Sensor sensor: sensors) {
            if (sensor.getUid() == sensor_uid) {
                return sensor;
            }
        }
        return null;
    }

    /**
     * Needs both a non-zero speed support value and the speed record flag. A speed-capable sensor
     * that is not recording is skipped, and the search goes on.
     */
    public Sensor findSensorForFeatureSupportSpeedAndRecord() {
        for (Sensor sensor: sensors) {
            if (sensor.getSupportSpeed() != 0) {
                if (sensor.isRecordSpeed()) return sensor;
            }
        }
        return null;
    }
    /**
     * Returns the first sensor whose RPM support value is non-zero, whether or not it records RPM.
     * The Support finders below use the same pattern for their own feature.
     */
    public Sensor findSensorForFeatureSupportRPM() {
        for (Sensor sensor: sensors) {
            if (sensor.getSupportRPM() != 0) {
                return sensor;
            }
        }
        return null;
    }
    /**
     * When several sensors support watt, list order decides which one is returned.
     */
    public Sensor findSensorForFeatureSupportWatt() {
        for (Sensor sensor: sensors) {
            if (sensor.getSupportWatt() != 0) {
                return sensor;
            }
        }
        return null;
    }
    public Sensor findSensorForFeatureSupportTemp() {
        for (Sensor sensor: sensors) {
            if (sensor.getSupportTemp() != 0) {
                return sensor;
            }
        }
        return null;
    }
    public Sensor findSensorForFeatureSupportSpO2() {
        for (Sensor sensor: sensors) {
            if (sensor.getSupportSpO2() != 0) {
                return sensor;
            }
        }
        return null;
    }
    /**
     * Checks heart-rate support only. findAktivHRSensor additionally requires the active flag.
     */
    public Sensor findSensorForFeatureSupportHRC() {
        for (Sensor sensor: sensors) {
            if (sensor.getSupportHRC() != 0) {
                return sensor;
            }
        }
        return null;
    }
    public Sensor findSensorForFeatureSupportHRV() {
        for (Sensor sensor: sensors) {
            if (sensor.getSupportHRV() != 0) {
                return sensor;
            }
        }
        return null;
    }
    public Sensor findSensorForFeatureSupportECG() {
        for (Sensor sensor: sensors) {
            if (sensor.getSupportECG() != 0) {
                return sensor;
            }
        }
        return null;
    }

    /**
     * Works across all sensor types; the first sensor with a non-zero battery support value wins.
     */
    public Sensor findSensorForFeatureSupportBattery() {
        for (Sensor sensor: sensors) {
            if (sensor.getSupportBattery() != 0) {
                return sensor;
            }
        }
        return null;
    }


    /**
     * Unlike the Support finders, the Record finders return only whether some sensor has the
     * record flag set, not the sensor itself. They ignore the support values entirely.
     */
    public boolean findSensorForFeatureRecordSpeed() {
        for (Sensor sensor: sensors) {
            if (sensor.isRecordSpeed()) {
                return true;
            }
        }
        return false;
    }
    public boolean findSensorForFeatureRecordRPM() {
        for (Sensor sensor: sensors) {
            if (sensor.isRecordRPM()) {
                return true;
            }
        }
        return false;
    }
    public boolean findSensorForFeatureRecordWatt() {
        for (Sensor sensor: sensors) {
            if (sensor.isRecordWatt()) {
                return true;
            }
        }
        return false;
    }
    public boolean findSensorForFeatureRecordTemp() {
        for (Sensor sensor: sensors) {
            if (sensor.isRecordTemp()) {
                return true;
            }
        }
        return false;
    }
    public boolean findSensorForFeatureRecordSpO2() {
        for (Sensor sensor: sensors) {
            if (sensor.isRecordSpO2()) {
                return true;
            }
        }
        return false;
    }
    public boolean findSensorForFeatureRecordHRC() {
        for (Sensor sensor: sensors) {
            if (sensor.isRecordHRC()) {
                return true;
            }
        }
        return false;
    }
    public boolean findSensorForFeatureRecordHRV() {
        for (Sensor sensor: sensors) {
            if (sensor.isRecordHRV()) {
                return true;
            }
        }
        return false;
    }
    public boolean findSensorForFeatureRecordECG() {
        for (Sensor sensor: sensors) {
            if (sensor.isRecordECG()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Needs a non-zero heart-rate support value and the active flag. A sensor flagged active but
     * without heart-rate support is ignored.
     */
    public Sensor findAktivHRSensor() {
        for (Sensor sensor: sensors) {
            if (sensor.getSupportHRC() != 0) {
                if (sensor.isAktivHRSensor()) {
                    return sensor;
                }
            }
        }
        return null;
    }

    /**
     * Removes through the Iterator, which allows deleting while walking the list without a
     * ConcurrentModificationException. Every sensor of the given type is removed, not just the
     * first.
     */
    public void removeAllSensorsWithType(EquipmentType equipmentType) {
        Iterator<Sensor> iterator = sensors.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getEquipmentType() == equipmentType) {
                iterator.remove();
            }
        }
    }

    /**
     * Removes only the first match and returns at once. Returning straight after remove stops the
     * for-each loop from advancing over the changed list. False means no sensor had that uid.
     */
    public boolean removeSensorwithUID(long uid) {
        for (Sensor sensor: sensors) {
            if (sensor.getUid() == uid) {
                sensors.remove(sensor);
                return true;
            }
        }
        return false;
    }


    /**
     * Returns the live list, not a copy, so changes made by callers are seen by every finder
     * above.
     */
    public ArrayList<Sensor> getSensors() {
        return sensors;
    }
}
