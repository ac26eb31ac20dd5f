/*
 * Holds the settings of one workout target and the live state that goes with it. It covers goal
 * totals for time, distance, calories and strokes (kept twice, once plain and once with the
 * _program suffix); per-metric targets with tolerance, reaction and step values; FTP control
 * parameters; warm-up and cool-down; and map options. It also carries the GPX track data and the
 * current actual/target display values. standard() builds a default instance and copyTo transfers
 * the configuration fields into another instance. Track position work runs through calc_NewPos,
 * which hands the stored newPos_data to a NewPos_Calc; the result returns through
 * onCalcNewPosCompleted, is stored, and is passed on to the caller's callback.
 */
package com.nordabex.myhomefit.Fields;

import android.graphics.Bitmap;

import com.nordabex.myhomefit.BackgroundTask.NewPos_Calc;
import com.nordabex.myhomefit.BackgroundTask.NewPos_Data;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

public class SportTarget implements Serializable, NewPos_Calc.OnNewPos_Calc_Completed
{
	/**
	 * Possible values of ftpRegelungRichtung; nothing in this class checks that the field holds
	 * one of these three, and copyTo copies it as is.
	 */
	public static final int FTP_REGELUNG_RICHTUNG_GLEICH   = 0;
	public static final int FTP_REGELUNG_RICHTUNG_POSITIV  = 1;
	public static final int FTP_REGELUNG_RICHTUNG_NEGATIV  = 2;

	/**
	 * Upper bounds (and one lower bound) for user-entered targets; every setter below stores its
	 * value unchanged, so these limits apply only where callers check against them.
	 */
	public static final int MIN_HR                         = 50;
	public static final int MAX_HR                         = 240;
	public static final int MAX_WATT                       = 999;
	public static final int MAX_RPM                        = 999;
	public static final int MAX_SPM                        = 999;
	public static final float MAX_SPEED                    = 90.0f;
	/**
	 * 5940 s is 99 minutes; the _NO_LIMIT variant, 18000 s, is 5 hours.
	 */
	public static final int MAX_TIME_IN_SECOND             = 5940;
	public static final int MAX_TIME_IN_SECOND_NO_LIMIT    = 18000;
	/**
	 * 99900 m is 99.9 km, and the _NO_LIMIT variant, 999900 m, is 999.9 km.
	 */
	public static final int MAX_DISTANCE_IN_METER          = 99900;
	public static final int MAX_DISTANCE_IN_METER_NO_LIMIT = 999900;
	public static final int MAX_CALORIE                    = 9900;
	public static final int MAX_STROKE                     = 9900;
	public static final int MAX_FTP                        = 1000;
	public static final int MAX_WARMUP_TIME_IN_SECOND      = 600;  // 10 Min
	public static final int MAX_COOLDOWN_TIME_IN_SECOND    = 600;  // 10 Min

	public static final int MAPS_ZOOM_CHART_INIT           = 5000;

	/**
	 * Part of the configuration that copyTo carries over, so a copy has the same mode and the same
	 * UUID as its source.
	 */
	private SportTargetMode sportTargetMode;
	private UUID            uniqueID;

	private Program         program;

	/**
	 * 0 means no map (see isMap); setMapType moves the old value into mapTypeLast before storing
	 * the new one.
	 */
	private int             mapType;
	private int             mapTypeLast;
	private boolean         mapMarker;
	private int             mapMarker_Color         = 0xFFF44336;
	/**
	 * For the distance and per-level incline fields among these, a stored 0 means unset, and their
	 * getters substitute a default instead of returning 0.
	 */
	private float           mapBase_InDB;
	private float           mapMinSteigung_InDB;
	private float           mapMaxSteigung_InDB;
	private float           mapDistanceBetweenCalc;
	private float           mapInclineProLevelPositiv;
	private float           mapInclineProLevelNegativ;
	private float           mapDistanceStreetViewAround;
	private boolean         mapSlopeLinColorAktiv   = true;
	private int             mapSlopeLinWidth        = 10;
	/**
	 * Used by the map view only; copyTo does not set these, so a target that receives a copy keeps
	 * its own values here.
	 */
	private int             mapsStartDistance       = 0;
	private int             mapsStopDistance        = 0;
	private float           mapsBasisLevelIncline   = 3.0f;
	private float           mapsMinSteigung;
	private float           mapsMaxSteigung;
	private float           mapZoomLevel            = 18.0f;
	private float           mapsZoomChartAktuell    = 0.0f;

	/**
	 * Goal totals; standard() sets them to the same values as the _program set below, and copyTo
	 * copies both sets separately.
	 */
	private int             timeInSekunden;
	private int             distanceInMeter;
	private int             calories;
	private int             stroke;

	private int             timeInSekunden_program;
	private int             distanceInMeter_program;
	private int             calories_program;
	private int             stroke_program;

	/**
	 * Each metric (heart rate, watt, rpm, spm, speed) has a target, a tolerance, a reaction value
	 * and a step width. The step-width getters return the value through Utils.floatRound with 1,
	 * while the setters store it raw.
	 */
	private int             hrc;
	private int             hrc_toleranz;
	private int             hrc_reaktion;
	private float           hrc_schrittweite;
	private int             watt;
	private int             watt_toleranz;
	private int             watt_reaktion;
	private float           watt_schrittweite;
	private int             rpm;
	private int             rpm_toleranz;
	private int             rpm_reaktion;
	private float           rpm_schrittweite;
	private int             spm;
	private int             spm_toleranz;
	private int             spm_reaktion;
	private float           spm_schrittweite;
	private float           speed;
	private float           speed_toleranz;
	private int             speed_reaktion;
	private float           speed_schrittweite;

	/**
	 * Holds one of the FTP_REGELUNG_RICHTUNG_* constants; copied by copyTo together with the
	 * manual-override flag.
	 */
	private int             ftpRegelungRichtung;
	private boolean         ftpRegelungManuellOverride;

	/**
	 * standard() sets all six to 0.
	 */
	private float           minWatt;
	private float           maxWatt;
	private float           minLevel;
	private float           maxLevel;
	private float           minIncline;
	private float           maxIncline;

	/**
	 * Written together by the setAnzeige overloads; the 2-suffixed fields mirror the first set
	 * when the short overload is used.
	 */
	private float           istAnzeigeValue;
	private float           sollAnzeigeValue;
	private float           istAnzeigeValue2;
	private float           sollAnzeigeValue2;
	private boolean         showValue2AsZielZeit;
	private AnzeigeTyp      aktAnzeigeTyp;
	private AnzeigeTyp      aktAnzeigeTyp2;

	private boolean         warmUp;
	private boolean         coolDown;
	private int             warmUpInSekunden;
	private int             coolDownInSekunden;

	/**
	 * Exposed through setLoadGpx and isLoadTrack.
	 */
	private boolean         loadGpx;
	/**
	 * Track data as loaded; removeAllMapsData leaves these fields and the overview bitmap
	 * untouched, so only the working copies further down are reset.
	 */
	private ArrayList<com.google.android.gms.maps.model.LatLng> mapsOriginalGpxLatLngs;
	private LatLngBounds                                        mapsOriginalGpxBounds;
	private int                                                 mapsMaxDistance         = 0;
	private ArrayList<LatLngEle>                                mapsOriginalGpxLatLngEles;
	private Bitmap                                              mapsOverviewBitmap;
	/**
	 * Unlike the per-metric step widths, these FTP values go through Utils.floatRound with 2 both
	 * when set and when read.
	 */
	private ModusRegelung                                       ftp_Modus_Regelung      = ModusRegelung.MANUELL;
	private float                                               ftp_Watt_Toleranz       = 5.0f;
	private float                                               ftp_Watt_Reaktion       = 3.0f;
	private float                                               ftp_Level_Schrittweite  = 1.0f;
	private float                                               ftp_Watt_Schrittweite   = 5.0f;

	/**
	 * Only one callback is held: each calc_NewPos call replaces it, so if a second calculation
	 * starts before the first finishes, both results go to the second caller.
	 */
	private OnCalc_NewPosCompleted calc_NewPos_Callback;


// interne Verarbeitung
	private NewPos_Data                  newPos_data;
	/**
	 * Working track data, cleared together by removeAllMapsData; newPos_data is also the input of
	 * the next calc_NewPos and is replaced by each result.
	 */
	private TrackParameter               trackParameter;

	private ArrayList<com.google.android.gms.maps.model.LatLng> mapsGpxLatLngs;
	private LatLngBounds    mapsGpxBounds;
	private ArrayList<LatLngEle>         mapsGpxLatLngEles;

	public int getMapSlopeLinWidth()
	{
		return mapSlopeLinWidth;
	}

	public void setMapSlopeLinWidth(int mapSlopeLinWidth)
	{
		this.mapSlopeLinWidth = mapSlopeLinWidth;
	}

	public UUID getUniqueID()
	{
		return uniqueID;
	}

	public void setUniqueID(UUID uniqueID)
	{
		this.uniqueID = uniqueID;
	}

	public int getFtpRegelungRichtung()
	{
		return ftpRegelungRichtung;
	}

	public void setFtpRegelungRichtung(int ftpRegelungRichtung)
	{
		this.ftpRegelungRichtung = ftpRegelungRichtung;
	}

	public boolean isFtpRegelungManuellOverride()
	{
		return ftpRegelungManuellOverride;
	}

	public void setFtpRegelungManuellOverride(boolean ftpRegelungManuellOverride)
	{
		this.ftpRegelungManuellOverride = ftpRegelungManuellOverride;
	}

	/**
	 * Copies the configuration into sportTargetTo through its setters. Display values, the map
	 * zoom and start/stop distances, the marker colour, the slope line width and all track data
	 * are not set here, so the receiver keeps its own values for those. Because setMapType is
	 * used, the receiver's mapTypeLast becomes its previous mapType. this.program must not be
	 * null, or this method fails at the Program copy.
	 */
	public void copyTo(SportTarget sportTargetTo)
	{
		sportTargetTo.setSportTargetMode(sportTargetMode);
		sportTargetTo.setUniqueID(uniqueID);

		sportTargetTo.setMapType(mapType);
		sportTargetTo.setMapMarker(mapMarker);
		sportTargetTo.setMapBase_InDB(mapBase_InDB);
		sportTargetTo.setMapMinSteigung_InDB(mapMinSteigung_InDB);
		sportTargetTo.setMapMaxSteigung_InDB(mapMaxSteigung_InDB);
		sportTargetTo.setMapDistanceBetweenCalc(mapDistanceBetweenCalc);
		sportTargetTo.setMapInclineProLevelPositiv(mapInclineProLevelPositiv);
		sportTargetTo.setMapInclineProLevelNegativ(mapInclineProLevelNegativ);
		sportTargetTo.setMapDistanceStreetViewAround(mapDistanceStreetViewAround);
		sportTargetTo.setMapSlopeLinColorAktiv(mapSlopeLinColorAktiv);

		sportTargetTo.setTimeInSekunden(timeInSekunden);
		sportTargetTo.setDistanceInMeter(distanceInMeter);
		sportTargetTo.setCalories(calories);
		sportTargetTo.setStroke(stroke);

		sportTargetTo.setTimeInSekunden_program(timeInSekunden_program);
		sportTargetTo.setDistanceInMeter_program(distanceInMeter_program);
		sportTargetTo.setCalories_program(calories_program);
		sportTargetTo.setStroke_program(stroke_program);

		sportTargetTo.setHrc(hrc);
		sportTargetTo.setHrc_toleranz(hrc_toleranz);
		sportTargetTo.setHrc_reaktion(hrc_reaktion);
		sportTargetTo.setHrc_schrittweite(hrc_schrittweite);
		sportTargetTo.setWatt(watt);
		sportTargetTo.setWatt_toleranz(watt_toleranz);
		sportTargetTo.setWatt_reaktion(watt_reaktion);
		sportTargetTo.setWatt_schrittweite(watt_schrittweite);

		sportTargetTo.setRpm(rpm);
		sportTargetTo.setRpm_toleranz(rpm_toleranz);
		sportTargetTo.setRpm_reaktion(rpm_reaktion);
		sportTargetTo.setRpm_schrittweite(rpm_schrittweite);

		sportTargetTo.setSpm(spm);
		sportTargetTo.setSpm_toleranz(spm_toleranz);
		sportTargetTo.setSpm_reaktion(spm_reaktion);
		sportTargetTo.setSpm_schrittweite(spm_schrittweite);

		sportTargetTo.setSpeed(speed);
		sportTargetTo.setSpeed_toleranz(speed_toleranz);
		sportTargetTo.setSpeed_reaktion(speed_reaktion);
		sportTargetTo.setSpeed_schrittweite(speed_schrittweite);

		sportTargetTo.setWarmUp(warmUp);
		sportTargetTo.setWarmUpInSekunden(warmUpInSekunden);
		sportTargetTo.setCoolDown(coolDown);
		sportTargetTo.setCoolDownInSekunden(coolDownInSekunden);

		sportTargetTo.setMinWatt(minWatt);
		sportTargetTo.setMaxWatt(maxWatt);
		sportTargetTo.setMinLevel(minLevel);
		sportTargetTo.setMaxLevel(maxLevel);
		sportTargetTo.setMinIncline(minIncline);
		sportTargetTo.setMaxIncline(maxIncline);

		sportTargetTo.setFtp_Modus_Regelung(ftp_Modus_Regelung);
		sportTargetTo.setFtp_Watt_Toleranz(ftp_Watt_Toleranz);
		sportTargetTo.setFtp_Watt_Reaktion(ftp_Watt_Reaktion);
		sportTargetTo.setFtp_Level_Schrittweite(ftp_Level_Schrittweite);
		sportTargetTo.setFtp_Watt_Schrittweite(ftp_Watt_Schrittweite);

		sportTargetTo.setFtpRegelungRichtung(ftpRegelungRichtung);
		sportTargetTo.setFtpRegelungManuellOverride(ftpRegelungManuellOverride);

		// A fresh Program is filled so that the two targets do not share one Program instance and
		// later edits to one leave the other unchanged.
		Program program = new Program();
		this.program.copyTo(program);
		sportTargetTo.setProgram(program);
	}

	/**
	 * Builds a debug string of most fields; uniqueID is checked for null explicitly. The second
	 * display set, the showValue2AsZielZeit flag and the FTP direction fields are not included.
	 */
	@Override
	public String toString()
	{
		return "SportTarget{" +
				"sportTargetMode=" + sportTargetMode +
				", uniqueID=" + (uniqueID != null ? uniqueID.toString() : "null") +
				", mapType=" + mapType +
				", mapMarker=" + mapMarker +
				", mapMarker_Color=" + mapMarker_Color +
				", mapBase_InDB=" + mapBase_InDB +
				", mapMinSteigung_InDB=" + mapMinSteigung_InDB +
				", mapMaxSteigung_InDB=" + mapMaxSteigung_InDB +
				", mapDistanceBetweenCalc=" + mapDistanceBetweenCalc +
				", mapInclineProLevelPositiv=" + mapInclineProLevelPositiv +
				", mapInclineProLevelNegativ=" + mapInclineProLevelNegativ +
				", mapDistanceStreetViewAround=" + mapDistanceStreetViewAround +
				", timeInSekunden_program=" + timeInSekunden_program +
				", distanceInMeter_program=" + distanceInMeter_program +
				", calories_program=" + calories_program +
				", stroke_program=" + stroke_program +
				", timeInSekunden=" + timeInSekunden +
				", distanceInMeter=" + distanceInMeter +
				", calories=" + calories +
				", stroke=" + stroke +
				", hrc=" + hrc +
				", hrc_toleranz=" + hrc_toleranz +
				", hrc_reaktion=" + hrc_reaktion +
				", hrc_schrittweite=" + hrc_schrittweite +
				", watt=" + watt +
				", watt_toleranz=" + watt_toleranz +
				", watt_reaktion=" + watt_reaktion +
				", watt_schrittweite=" + watt_schrittweite +
				", rpm=" + rpm +
				", rpm_toleranz=" + rpm_toleranz +
				", rpm_reaktion=" + rpm_reaktion +
				", rpm_schrittweite=" + rpm_schrittweite +
				", spm=" + spm +
				", spm_toleranz=" + spm_toleranz +
				", spm_reaktion=" + spm_reaktion +
				", spm_schrittweite=" + spm_schrittweite +
				", speed=" + speed +
				", speed_toleranz=" + speed_toleranz +
				", speed_reaktion=" + speed_reaktion +
				", speed_schrittweite=" + speed_schrittweite +
				", minWatt=" + minWatt +
				", maxWatt=" + maxWatt +
				", minLevel=" + minLevel +
				", maxLevel=" + maxLevel +
				", minIncline=" + minIncline +
				", maxIncline=" + maxIncline +
				", warmUp=" + warmUp +
				", warmUpInSekunden=" + warmUpInSekunden +
				", coolDown=" + coolDown +
				", coolDownInSekunden=" + coolDownInSekunden +
				", istAnzeigeValue=" + istAnzeigeValue +
				", sollAnzeigeValue=" + sollAnzeigeValue +
				", aktAnzeigeTyp=" + aktAnzeigeTyp +
				", mapsStartDistance=" + mapsStartDistance +
				", mapsStopDistance=" + mapsStopDistance +
				", mapsMaxDistance=" + mapsMaxDistance +
				", mapsBasisLevelIncline=" + mapsBasisLevelIncline +
				", mapsMinSteigung=" + mapsMinSteigung +
				", mapsMaxSteigung=" + mapsMaxSteigung +
				", mapZoomLevel=" + mapZoomLevel +
				", mapsOverviewBitmap=" + mapsOverviewBitmap +
				", ftp_watt_toleranz=" + ftp_Watt_Toleranz +
				", ftp_watt_reaktion=" + ftp_Watt_Reaktion +
				", ftp_level_schrittweite=" + ftp_Level_Schrittweite +
				", ftp_watt_schrittweite=" + ftp_Watt_Schrittweite +
				'}';
	}

	/**
	 * Returns a target with default goals, for example 30 * 60 = 1800 s in both goal sets. Fields
	 * not set here keep Java defaults: step widths are 0, warmUp and coolDown are false, and
	 * program stays null, so setProgram is needed before copyTo can be called on it. setMapType(0)
	 * leaves isMap() false.
	 */
	public static SportTarget standard()
	{
		SportTarget sportTarget = new SportTarget();
		sportTarget.setTimeInSekunden(30 * 60);
		sportTarget.setDistanceInMeter(5000);
		sportTarget.setCalories(500);
		sportTarget.setStroke(100);

		sportTarget.setTimeInSekunden_program(30 * 60);
		sportTarget.setDistanceInMeter_program(5000);
		sportTarget.setCalories_program(500);
		sportTarget.setStroke_program(100);

		sportTarget.setWatt(40);
		sportTarget.setWatt_toleranz(5);
		sportTarget.setWatt_reaktion(20);
		sportTarget.setRpm(40);
		sportTarget.setRpm_toleranz(2);
		sportTarget.setRpm_reaktion(20);
		sportTarget.setSpm(20);
		sportTarget.setSpm_toleranz(2);
		sportTarget.setSpm_reaktion(20);
		sportTarget.setSpeed(20.0f);
		sportTarget.setSpeed_toleranz(3.0f);
		sportTarget.setSpeed_reaktion(20);
		sportTarget.setHrc(140);
		sportTarget.setHrc_toleranz(5);
		sportTarget.setHrc_reaktion(20);

		sportTarget.setWarmUpInSekunden(60);
		sportTarget.setCoolDownInSekunden(60);

		sportTarget.setMinWatt(0);
		sportTarget.setMaxWatt(0);
		sportTarget.setMinLevel(0);
		sportTarget.setMaxLevel(0);
		sportTarget.setMinIncline(0);
		sportTarget.setMaxIncline(0);

		sportTarget.setMapType(0);
		return sportTarget;
	}

	public int getCalories()
	{
		return calories;
	}

	public int getDistanceInMeter()
	{
		return distanceInMeter;
	}

	public int getHrc()
	{
		return hrc;
	}

	public int getTimeInSekunden()
	{
		return timeInSekunden;
	}

	public int getWatt()
	{
		return watt;
	}

	public void setCalories(int calories)
	{
		this.calories = calories;
	}

	public void setDistanceInMeter(int distanceInMeter)
	{
		this.distanceInMeter = distanceInMeter;
	}

	public void setHrc(int hrc)
	{
		this.hrc = hrc;
	}

	public void setTimeInSekunden(int timeInSekunden)
	{
		this.timeInSekunden = timeInSekunden;
	}

	public void setWatt(int watt)
	{
		this.watt = watt;
	}

	public Program getProgram()
	{
		return program;
	}

	public void setProgram(Program program)
	{
		this.program = program;
	}

	public int getStroke()
	{
		return stroke;
	}

	public void setStroke(int stroke)
	{
		this.stroke = stroke;
	}

	public float getMinWatt()
	{
		return minWatt;
	}

	public void setMinWatt(float minWatt)
	{
		this.minWatt = minWatt;
	}

	public float getMaxWatt()
	{
		return maxWatt;
	}

	public void setMaxWatt(float maxWatt)
	{
		this.maxWatt = maxWatt;
	}

	public float getMinLevel()
	{
		return minLevel;
	}

	public void setMinLevel(float minLevel)
	{
		this.minLevel = minLevel;
	}

	public float getMaxLevel()
	{
		return maxLevel;
	}

	public void setMaxLevel(float maxLevel)
	{
		this.maxLevel = maxLevel;
	}

	public float getMinIncline()
	{
		return minIncline;
	}

	public void setMinIncline(float minIncline)
	{
		this.minIncline = minIncline;
	}

	public float getMaxIncline()
	{
		return maxIncline;
	}

	public void setMaxIncline(float maxIncline)
	{
		this.maxIncline = maxIncline;
	}

	public boolean isMapSlopeLinColorAktiv()
	{
		return mapSlopeLinColorAktiv;
	}

	public void setMapSlopeLinColorAktiv(boolean mapSlopeLinColorAktiv)
	{
		this.mapSlopeLinColorAktiv = mapSlopeLinColorAktiv;
	}

	public SportTargetMode getSportTargetMode()
	{
		return sportTargetMode;
	}

	public void setSportTargetMode(SportTargetMode sportTargetMode)
	{
		this.sportTargetMode = sportTargetMode;
	}

	public boolean isWarmUp()
	{
		return warmUp;
	}

	public void setWarmUp(boolean warmUp)
	{
		this.warmUp = warmUp;
	}

	public boolean isCoolDown()
	{
		return coolDown;
	}

	public void setCoolDown(boolean coolDown)
	{
		this.coolDown = coolDown;
	}

	public int getWarmUpInSekunden()
	{
		return warmUpInSekunden;
	}

	public void setWarmUpInSekunden(int warmUpInSekunden)
	{
		this.warmUpInSekunden = warmUpInSekunden;
	}

	public int getCoolDownInSekunden()
	{
		return coolDownInSekunden;
	}

	public void setCoolDownInSekunden(int coolDownInSekunden)
	{
		this.coolDownInSekunden = coolDownInSekunden;
	}

	/**
	 * Any nonzero mapType counts as a map target.
	 */
	public boolean isMap()
	{
		return this.mapType != 0;
	}

	public int getMapType()
	{
		return mapType;
	}

	/**
	 * The previous value is kept even when the same type is set again. For example, setting 2 and
	 * then 3 gives mapTypeLast = 2; setting 3 once more gives mapTypeLast = 3.
	 */
	public void setMapType(int mapType)
	{
		this.mapTypeLast = this.mapType;
		this.mapType = mapType;
	}

	public int getMapTypeLast()
	{
		return mapTypeLast;
	}

	public float getMapBase_InDB()
	{
		return mapBase_InDB;
	}

	public void setMapBase_InDB(float mapBase_InDB)
	{
		this.mapBase_InDB = mapBase_InDB;
	}

	public float getMapMaxSteigung_InDB()
	{
		return mapMaxSteigung_InDB;
	}

	public void setMapMaxSteigung_InDB(float mapMaxSteigung_InDB)
	{
		this.mapMaxSteigung_InDB = mapMaxSteigung_InDB;
	}

	public boolean isMapMarker()
	{
		return mapMarker;
	}

	public void setMapMarker(boolean mapMarker)
	{
		this.mapMarker = mapMarker;
	}

	/**
	 * A stored 0 reads as 100, so a target that never had this value set, or had 0 copied in,
	 * still gets a usable distance. Any other value, including a negative one, is returned
	 * unchanged.
	 */
	public float getMapDistanceStreetViewAround()
	{
		return mapDistanceStreetViewAround == 0 ? 100 : mapDistanceStreetViewAround;
	}

	public void setMapDistanceStreetViewAround(float mapDistanceStreetViewAround)
	{
		this.mapDistanceStreetViewAround = mapDistanceStreetViewAround;
	}

	/**
	 * Same rule as above: 0 reads as 100.
	 */
	public float getMapDistanceBetweenCalc()
	{
		return mapDistanceBetweenCalc == 0 ? 100 : mapDistanceBetweenCalc;
	}

	public void setMapDistanceBetweenCalc(float mapDistanceBetweenCalc)
	{
		this.mapDistanceBetweenCalc = mapDistanceBetweenCalc;
	}

	/**
	 * A stored 0 reads as 1; the negative counterpart below uses the same rule.
	 */
	public float getMapInclineProLevelPositiv()
	{
		return mapInclineProLevelPositiv == 0 ? 1 : mapInclineProLevelPositiv;
	}

	public void setMapInclineProLevelPositiv(float mapInclineProLevelPositiv)
	{
		this.mapInclineProLevelPositiv = mapInclineProLevelPositiv;
	}

	public float getMapInclineProLevelNegativ()
	{
		return mapInclineProLevelNegativ == 0 ? 1 : mapInclineProLevelNegativ;
	}

	public void setMapInclineProLevelNegativ(float mapInclineProLevelNegativ)
	{
		this.mapInclineProLevelNegativ = mapInclineProLevelNegativ;
	}

	public int getRpm()
	{
		return rpm;
	}

	public void setRpm(int rpm)
	{
		this.rpm = rpm;
	}

	public int getSpm()
	{
		return spm;
	}

	public void setSpm(int spm)
	{
		this.spm = spm;
	}

	public float getSpeed()
	{
		return speed;
	}

	public void setSpeed(float speed)
	{
		this.speed = speed;
	}

	public int getHrc_toleranz()
	{
		return hrc_toleranz;
	}

	public void setHrc_toleranz(int hrc_toleranz)
	{
		this.hrc_toleranz = hrc_toleranz;
	}

	public int getHrc_reaktion()
	{
		return hrc_reaktion;
	}

	public void setHrc_reaktion(int hrc_reaktion)
	{
		this.hrc_reaktion = hrc_reaktion;
	}

	/**
	 * Rounds on read only, through Utils.floatRound with 1; the field itself keeps the value
	 * exactly as passed to the setter.
	 */
	public float getHrc_schrittweite()
	{
		return Utils.floatRound(hrc_schrittweite, 1);
	}

	public void setHrc_schrittweite(float hrc_schrittweite)
	{
		this.hrc_schrittweite = hrc_schrittweite;
	}

	public int getWatt_toleranz()
	{
		return watt_toleranz;
	}

	public void setWatt_toleranz(int watt_toleranz)
	{
		this.watt_toleranz = watt_toleranz;
	}

	public int getWatt_reaktion()
	{
		return watt_reaktion;
	}

	public void setWatt_reaktion(int watt_reaktion)
	{
		this.watt_reaktion = watt_reaktion;
	}

	public float getWatt_schrittweite()
	{
		return Utils.floatRound(watt_schrittweite, 1);
	}

	public void setWatt_schrittweite(float watt_schrittweite)
	{
		this.watt_schrittweite = watt_schrittweite;
	}

	public int getRpm_toleranz()
	{
		return rpm_toleranz;
	}

	public void setRpm_toleranz(int rpm_toleranz)
	{
		this.rpm_toleranz = rpm_toleranz;
	}

	public int getRpm_reaktion()
	{
		return rpm_reaktion;
	}

	public void setRpm_reaktion(int rpm_reaktion)
	{
		this.rpm_reaktion = rpm_reaktion;
	}

	public float getRpm_schrittweite()
	{
		return Utils.floatRound(rpm_schrittweite, 1);
	}

	public void setRpm_schrittweite(float rpm_schrittweite)
	{
		this.rpm_schrittweite = rpm_schrittweite;
	}

	public int getSpm_toleranz()
	{
		return spm_toleranz;
	}

	public void setSpm_toleranz(int spm_toleranz)
	{
		this.spm_toleranz = spm_toleranz;
	}

	public int getSpm_reaktion()
	{
		return spm_reaktion;
	}

	public void setSpm_reaktion(int spm_reaktion)
	{
		this.spm_reaktion = spm_reaktion;
	}

	public float getSpm_schrittweite()
	{
		return Utils.floatRound(spm_schrittweite, 1);
	}

	public void setSpm_schrittweite(float spm_schrittweite)
	{
		this.spm_schrittweite = spm_schrittweite;
	}

	public float getSpeed_toleranz()
	{
		return speed_toleranz;
	}

	public void setSpeed_toleranz(float speed_toleranz)
	{
		this.speed_toleranz = speed_toleranz;
	}

	public int getSpeed_reaktion()
	{
		return speed_reaktion;
	}

	public void setSpeed_reaktion(int speed_reaktion)
	{
		this.speed_reaktion = speed_reaktion;
	}

	public float getSpeed_schrittweite()
	{
		return Utils.floatRound(speed_schrittweite, 1);
	}

	public void setSpeed_schrittweite(float speed_schrittweite)
	{
		this.speed_schrittweite = speed_schrittweite;
	}

	public int getMapMarker_Color()
	{
		return mapMarker_Color;
	}

	public void setMapMarker_Color(int mapMarker_Color)
	{
		this.mapMarker_Color = mapMarker_Color;
	}

	public int getTimeInSekunden_program()
	{
		return timeInSekunden_program;
	}

	public void setTimeInSekunden_program(int timeInSekunden_program)
	{
		this.timeInSekunden_program = timeInSekunden_program;
	}

	public int getDistanceInMeter_program()
	{
		return distanceInMeter_program;
	}

	public void setDistanceInMeter_program(int distanceInMeter_program)
	{
		this.distanceInMeter_program = distanceInMeter_program;
	}

	public int getCalories_program()
	{
		return calories_program;
	}

	public void setCalories_program(int calories_program)
	{
		this.calories_program = calories_program;
	}

	public int getStroke_program()
	{
		return stroke_program;
	}

	public void setStroke_program(int stroke_program)
	{
		this.stroke_program = stroke_program;
	}

	/**
	 * Short form for a single display value: the second display slot gets the same type and values
	 * as the first. showValue2AsZielZeit is left as it was. anzeigeTyp1 must not be null because
	 * its toString() is called for the log line.
	 */
	public void setAnzeige(int step, int prgPos, AnzeigeTyp anzeigeTyp1, float istAnzeigeValue1, float sollAnzeigeValue1)
	{
		this.aktAnzeigeTyp  = anzeigeTyp1;
		this.istAnzeigeValue = istAnzeigeValue1;
		this.sollAnzeigeValue = sollAnzeigeValue1;
		this.aktAnzeigeTyp2 = anzeigeTyp1;
		this.istAnzeigeValue2 = istAnzeigeValue1;
		this.sollAnzeigeValue2 = sollAnzeigeValue1;
		MyLog.info(step + " - PrgPos: " + prgPos + " - Typ: " + anzeigeTyp1.toString() + " ist/soll Value: " + istAnzeigeValue1 + " / " + sollAnzeigeValue1);
	}

	/**
	 * Sets both display slots independently and logs them; both type arguments must be non-null
	 * for the log line. The showValue2AsZielZeit flag is not changed by this overload.
	 */
	public void setAnzeige(int step, int prgPos, AnzeigeTyp anzeigeTyp1, float istAnzeigeValue1, float sollAnzeigeValue1, AnzeigeTyp anzeigeTyp2, float istAnzeigeValue2, float sollAnzeigeValue2)
	{
		this.aktAnzeigeTyp  = anzeigeTyp1;
		this.istAnzeigeValue = istAnzeigeValue1;
		this.sollAnzeigeValue = sollAnzeigeValue1;
		this.aktAnzeigeTyp2 = anzeigeTyp2;
		this.istAnzeigeValue2 = istAnzeigeValue2;
		this.sollAnzeigeValue2 = sollAnzeigeValue2;
		MyLog.info(step + " - PrgPos: " + prgPos + " - Typ: " + anzeigeTyp1.toString() + " ist/soll Value: " + istAnzeigeValue1 + " / " + sollAnzeigeValue1 + " - Typ2: " + anzeigeTyp2.toString() + " ist/soll Value2: " + istAnzeigeValue2 + " / " + sollAnzeigeValue2);
	}

	/**
	 * Full form, which is the only setAnzeige overload that also sets showValue2AsZielZeit.
	 */
	public void setAnzeige(int step, int prgPos, AnzeigeTyp anzeigeTyp1, float istAnzeigeValue1, float sollAnzeigeValue1, AnzeigeTyp anzeigeTyp2, float istAnzeigeValue2, float sollAnzeigeValue2, boolean showValue2AsZielZeit)
	{
		this.aktAnzeigeTyp  = anzeigeTyp1;
		this.istAnzeigeValue = istAnzeigeValue1;
		this.sollAnzeigeValue = sollAnzeigeValue1;
		this.aktAnzeigeTyp2 = anzeigeTyp2;
		this.istAnzeigeValue2 = istAnzeigeValue2;
		this.sollAnzeigeValue2 = sollAnzeigeValue2;
		this.showValue2AsZielZeit = showValue2AsZielZeit;
		MyLog.info(step + " - PrgPos: " + prgPos + " - Typ: " + anzeigeTyp1.toString() + " ist/soll Value: " + istAnzeigeValue1 + " / " + sollAnzeigeValue1 + " - Typ2: " + anzeigeTyp2.toString() + " ist/soll Value2: " + istAnzeigeValue2 + " / " + sollAnzeigeValue2 + " showValue2AsZielZeit: " + showValue2AsZielZeit);
	}

	public float getIstAnzeigeValue()
	{
		return istAnzeigeValue;
	}

	public void setIstAnzeigeValue(float istAnzeigeValue)
	{
		this.istAnzeigeValue = istAnzeigeValue;
	}

	public float getSollAnzeigeValue()
	{
		return sollAnzeigeValue;
	}

	public void setSollAnzeigeValue(float sollAnzeigeValue)
	{
		this.sollAnzeigeValue = sollAnzeigeValue;
	}

	public AnzeigeTyp getAktAnzeigeTyp()
	{
		return aktAnzeigeTyp;
	}

	public void setAktAnzeigeTyp(AnzeigeTyp aktAnzeigeTyp)
	{
		this.aktAnzeigeTyp = aktAnzeigeTyp;
	}

	public float getIstAnzeigeValue2()
	{
		return istAnzeigeValue2;
	}

	public void setIstAnzeigeValue2(float istAnzeigeValue2)
	{
		this.istAnzeigeValue2 = istAnzeigeValue2;
	}

	public float getSollAnzeigeValue2()
	{
		return sollAnzeigeValue2;
	}

	public void setSollAnzeigeValue2(float sollAnzeigeValue2)
	{
		this.sollAnzeigeValue2 = sollAnzeigeValue2;
	}

	public AnzeigeTyp getAktAnzeigeTyp2()
	{
		return aktAnzeigeTyp2;
	}

	public void setAktAnzeigeTyp2(AnzeigeTyp aktAnzeigeTyp2)
	{
		this.aktAnzeigeTyp2 = aktAnzeigeTyp2;
	}

	public boolean isShowValue2AsZielZeit()
	{
		return showValue2AsZielZeit;
	}

	public void setShowValue2AsZielZeit(boolean showValue2AsZielZeit)
	{
		this.showValue2AsZielZeit = showValue2AsZielZeit;
	}

	public float getMapMinSteigung_InDB()
	{
		return mapMinSteigung_InDB;
	}

	public void setMapMinSteigung_InDB(float mapMinSteigung_InDB)
	{
		this.mapMinSteigung_InDB = mapMinSteigung_InDB;
	}

	/**
	 * Drops the working track state. The loaded original GPX data, loadGpx and the overview bitmap
	 * stay in place. Because newPos_data becomes null, the next calc_NewPos passes null to the
	 * calculation.
	 */
	public void removeAllMapsData()
	{
		trackParameter = null;
		newPos_data = null;
		mapsGpxLatLngEles = null;

		mapsGpxLatLngs = null;
		mapsGpxBounds = null;
	}

	/**
	 * Receives the finished position data from calc_NewPos, after this target has already stored
	 * it.
	 */
	public interface OnCalc_NewPosCompleted
	{
		void onCalc_NewPosCompleted(NewPos_Data newPos_data);
	}


	/**
	 * Stores the callback first, so that onCalcNewPosCompleted can forward to it, then runs a new
	 * NewPos_Calc with this object as its listener. The current newPos_data is the input, so each
	 * calculation starts from the previous result.
	 */
	public void calc_NewPos(OnCalc_NewPosCompleted calc_newPos_Callback)
	{
		calc_NewPos_Callback = calc_newPos_Callback;
		NewPos_Calc newPos_calc = new NewPos_Calc(this);
		newPos_calc.execute(newPos_data);
	}

	/**
	 * Stores the result before notifying the caller, so getNewPos_data already returns the new
	 * data inside the callback. When no callback was given, the result is only stored.
	 */
	@Override
	public void onCalcNewPosCompleted(NewPos_Data newPos_data_result)
	{
		newPos_data = newPos_data_result;
		if (calc_NewPos_Callback != null)
		{
			calc_NewPos_Callback.onCalc_NewPosCompleted(newPos_data_result);
		}
	}

	public void setLoadGpx(boolean loadGpx)
	{
		this.loadGpx = loadGpx;
	}

	/**
	 * Returns the flag set by setLoadGpx.
	 */
	public boolean isLoadTrack()
	{
		return loadGpx;
	}

	public LatLngBounds getMapsGpxBounds()
	{
		return mapsGpxBounds;
	}

	public void setMapsGpxBounds(LatLngBounds mapsGpxBounds)
	{
		this.mapsGpxBounds = mapsGpxBounds;
	}

	public int getMapsStartDistance()
	{
		return mapsStartDistance;
	}

	public void setMapsStartDistance(int mapsStartDistance)
	{
		this.mapsStartDistance = mapsStartDistance;
	}

	public int getMapsStopDistance()
	{
		return mapsStopDistance;
	}

	public void setMapsStopDistance(int mapsStopDistance)
	{
		this.mapsStopDistance = mapsStopDistance;
	}

	public ArrayList<LatLngEle> getMapsOriginalGpxLatLngEles()
	{
		return mapsOriginalGpxLatLngEles;
	}

	public void setMapsOriginalGpxLatLngEles(ArrayList<LatLngEle> mapsOriginalGpxLatLngEles)
	{
		this.mapsOriginalGpxLatLngEles = mapsOriginalGpxLatLngEles;
	}

	public int getMapsMaxDistance()
	{
		return mapsMaxDistance;
	}

	public void setMapsMaxDistance(int mapsMaxDistance)
	{
		this.mapsMaxDistance = mapsMaxDistance;
	}

	public float getMapZoomLevel()
	{
		return mapZoomLevel;
	}

	public void setMapZoomLevel(float mapZoomLevel)
	{
		this.mapZoomLevel = mapZoomLevel;
	}

	public float getMapsZoomChartAktuell()
	{
		return mapsZoomChartAktuell;
	}

	public void setMapsZoomChartAktuell(float mapsZoomChartAktuell)
	{
		this.mapsZoomChartAktuell = mapsZoomChartAktuell;
	}

	public ArrayList<LatLng> getMapsOriginalGpxLatLngs()
	{
		return mapsOriginalGpxLatLngs;
	}

	public void setMapsOriginalGpxLatLngs(ArrayList<LatLng> mapsOriginalGpxLatLngs)
	{
		this.mapsOriginalGpxLatLngs = mapsOriginalGpxLatLngs;
	}

	public LatLngBounds getMapsOriginalGpxBounds()
	{
		return mapsOriginalGpxBounds;
	}

	public void setMapsOriginalGpxBounds(LatLngBounds mapsOriginalGpxBounds)
	{
		this.mapsOriginalGpxBounds = mapsOriginalGpxBounds;
	}

	public TrackParameter getTrackParameter()
	{
		return trackParameter;
	}

	public void setTrackParameter(TrackParameter trackParameter)
	{
		this.trackParameter = trackParameter;
	}

	public ArrayList<LatLngEle> getMapsGpxLatLngEles()
	{
		return mapsGpxLatLngEles;
	}

	public void setMapsGpxLatLngEles(ArrayList<LatLngEle> mapsGpxLatLngEles)
	{
		this.mapsGpxLatLngEles = mapsGpxLatLngEles;
	}

	public NewPos_Data getNewPos_data()
	{
		return newPos_data;
	}

	public void setNewPos_data(NewPos_Data newPos_data)
	{
		this.newPos_data = newPos_data;
	}

	public float getMapsBasisLevelIncline()
	{
		return mapsBasisLevelIncline;
	}

	public void setMapsBasisLevelIncline(float mapsBasisLevelIncline)
	{
		this.mapsBasisLevelIncline = mapsBasisLevelIncline;
	}

	public float getMapsMinSteigung()
	{
		return mapsMinSteigung;
	}

	public void setMapsMinSteigung(float mapsMinSteigung)
	{
		this.mapsMinSteigung = mapsMinSteigung;
	}

	public float getMapsMaxSteigung()
	{
		return mapsMaxSteigung;
	}

	public void setMapsMaxSteigung(float mapsMaxSteigung)
	{
		this.mapsMaxSteigung = mapsMaxSteigung;
	}

	public ArrayList<LatLng> getMapsGpxLatLngs()
	{
		return mapsGpxLatLngs;
	}

	public void setMapsGpxLatLngs(ArrayList<LatLng> mapsGpxLatLngs)
	{
		this.mapsGpxLatLngs = mapsGpxLatLngs;
	}

	public Bitmap getMapsOverviewBitmap()
	{
		return mapsOverviewBitmap;
	}

	public void setMapsOverviewBitmap(Bitmap mapsOverviewBitmap)
	{
		this.mapsOverviewBitmap = mapsOverviewBitmap;
	}

	/**
	 * Uses the watt parameter, not the watt field. With the default base of 3.0 and watt = 13,
	 * this gives 20 / (13 - 3) = 2.0. With watt = 3 the divisor is max(0, 1) = 1, so the result is
	 * 20. Clamping the divisor to at least 1 avoids dividing by zero or by a negative number.
	 */
	public float getMapsInclineProLevelPositiv_Standard(int watt)
	{
		return 20 / Math.max((watt - mapsBasisLevelIncline), 1);
	}

	/**
	 * With the default base of 3.0, this gives 20 / (3 - 1) = 10. Any base of 2 or less clamps the
	 * divisor to 1 and yields 20.
	 */
	public float getMapsInclineProLevelNegativ_Standard()
	{
		return 20 / Math.max((mapsBasisLevelIncline - 1), 1);
	}

	public float getFtp_Watt_Toleranz()
	{
		return Utils.floatRound(ftp_Watt_Toleranz, 2);
	}

	/**
	 * The setter already stores the value passed through Utils.floatRound with 2, and the getter
	 * applies it again. The other FTP values below follow the same pattern.
	 */
	public void setFtp_Watt_Toleranz(float ftp_Watt_Toleranz)
	{
		this.ftp_Watt_Toleranz = Utils.floatRound(ftp_Watt_Toleranz, 2);
	}

	public float getFtp_Watt_Reaktion()
	{
		return Utils.floatRound(ftp_Watt_Reaktion, 2);
	}

	public void setFtp_Watt_Reaktion(float ftp_Watt_Reaktion)
	{
		this.ftp_Watt_Reaktion = Utils.floatRound(ftp_Watt_Reaktion, 2);
	}

	public float getFtp_Level_Schrittweite()
	{
		return Utils.floatRound(ftp_Level_Schrittweite, 2);
	}

	public void setFtp_Level_Schrittweite(float ftp_Level_Schrittweite)
	{
		this.ftp_Level_Schrittweite = Utils.floatRound(ftp_Level_Schrittweite, 2);
	}

	public float getFtp_Watt_Schrittweite()
	{
		return Utils.floatRound(ftp_Watt_Schrittweite, 2);
	}

	public void setFtp_Watt_Schrittweite(float ftp_Watt_Schrittweite)
	{
		this.ftp_Watt_Schrittweite = Utils.floatRound(ftp_Watt_Schrittweite, 2);
	}

	/**
	 * Defaults to ModusRegelung.MANUELL until it is set or copied in.
	 */
	public ModusRegelung getFtp_Modus_Regelung()
	{
		return ftp_Modus_Regelung;
	}

	public void setFtp_Modus_Regelung(ModusRegelung ftp_Modus_Regelung)
	{
		this.ftp_Modus_Regelung = ftp_Modus_Regelung;
	}
}
