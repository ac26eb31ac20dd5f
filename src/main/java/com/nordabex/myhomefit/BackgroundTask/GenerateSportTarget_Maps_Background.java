/*
 * Turns an elevation-annotated track into a Maps training program. It first cuts the point list to
 * the stretch between startDistance and stopDistance, interpolating new end points inside the
 * segments where those distances fall. It then walks the cut list to build ProgramTrack entries
 * whose incline and device level change only where the slope changes. Results are written back
 * into the same Gpx_Wrapper (cut points, map points, bounds, distance, elevation statistics and
 * the Program) and passed to the listener on the main thread. errorcode 10 signals that no
 * elevation list was supplied or that nothing remained after cutting.
 */
package com.nordabex.myhomefit.BackgroundTask;

import android.os.AsyncTask;

import com.nordabex.myhomefit.Fields.LatLngEle;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.Fields.ProgramTrack;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Locale;

public class GenerateSportTarget_Maps_Background extends AsyncTask<Gpx_Wrapper, Void, Gpx_Wrapper> {

	private OnGenerateSportTarget_Maps_Completed listener;

	public interface OnGenerateSportTarget_Maps_Completed {
		void onGenerateSportTarget_Maps_Completed(Gpx_Wrapper gpx_wrapper);
	}

	public GenerateSportTarget_Maps_Background(OnGenerateSportTarget_Maps_Completed listener) {
		this.listener = listener;
	}

	@Override
	protected Gpx_Wrapper doInBackground(Gpx_Wrapper... params) {
		// Expects a non-null wrapper whose trackParameter is set; errorcode is cleared so a reused
		// wrapper does not keep an old failure.
		Gpx_Wrapper gpx_wrapper = params[0];
		gpx_wrapper.errorcode = 0;

		if (gpx_wrapper.latLngEles == null) {
			gpx_wrapper.errorcode = 10;
			MyLog.error("LatLngEles == null");
			return gpx_wrapper;
		}

		ArrayList<LatLngEle> latLngPrepares = gpx_wrapper.latLngEles;

		//die Level des Sensors
		float minLevel = gpx_wrapper.trackParameter.getMinLevel();
		float basisLevel = gpx_wrapper.trackParameter.getBaseLevel();
		float maxLevel = gpx_wrapper.trackParameter.getMaxLevel();
		float stepLevel = gpx_wrapper.trackParameter.getStepLevel();

		MyLog.info("basisLevel: " + basisLevel + " maxLevel: " + maxLevel + " stepLevel: " + stepLevel);

		//die steigung die dem level entspricht
		double inclinePositiv = gpx_wrapper.inclineProLevelPositiv;
		double inclineNegativ = gpx_wrapper.inclineProLevelNegativ;

		// gesamtDifference is the path length from the first point to the current segment's start;
		// neueStrecke only feeds the log.
		double gesamtDifference = 0;
		double neueStrecke = 0;
		final ArrayList<LatLngEle> latLngEleList = new ArrayList<>();

		// lastPunkt stays null until the start of the cut has been placed; letzterPunkt is set
		// once the stop point has been placed.
		LatLng lastPunkt = null;
		LatLng letzterPunkt = null;

		for (int i_position = 0; i_position < latLngPrepares.size() - 1; i_position++) {

			int i_next = i_position + 1;

			LatLng aktPunkt = new LatLng(latLngPrepares.get(i_position).getLatitude(), latLngPrepares.get(i_position).getLongitude());
			double aktElevation = latLngPrepares.get(i_position).getElevation();

			LatLng nextPunkt = new LatLng(latLngPrepares.get(i_next).getLatitude(), latLngPrepares.get(i_next).getLongitude());
			double nextElevation = latLngPrepares.get(i_next).getElevation();

			double entfernung =  SphericalUtil.computeDistanceBetween(aktPunkt, nextPunkt);

			boolean bereitsHinzugefuegt = false;

			if (lastPunkt == null) {

				if (gpx_wrapper.startDistance == 0) {
					//komplette Strecke
					latLngEleList.add(latLngPrepares.get(i_position));
					bereitsHinzugefuegt = true;

					MyLog.info("Erster Block unveraendert nicht hinzugefuegt: " + entfernung);
					lastPunkt = aktPunkt;
				}
				else {
					// The start lies in this segment. difBisMitte is the distance from the start
					// to nextPunkt, and the point is found by walking that far from nextPunkt back
					// toward aktPunkt, with elevation interpolated linearly. Example: a 100 m
					// segment, gesamtDifference 50 and startDistance 80 give difBisMitte 70 and
					// prozentZurueck 0.7, so elevations 10 to 20 give 20 − 10·0.7 = 13. A
					// zero-length segment yields NaN, and setting 1.0 then gives aktElevation.
					if (gpx_wrapper.startDistance <= gesamtDifference + entfernung) {

						double tempHeading = SphericalUtil.computeHeading(nextPunkt, aktPunkt);
						double difBisMitte = entfernung - ((double) gpx_wrapper.startDistance-gesamtDifference);
						double prozentZurueck = (1.0 / entfernung) * difBisMitte;
						if (Double.isNaN(prozentZurueck)) {
							MyLog.info("prozentZurueck = NaN");
							prozentZurueck = 1.0;
						}

						double zuegenderWert = nextElevation - aktElevation;
						double cutFromElevation = nextElevation - zuegenderWert * prozentZurueck;
						LatLng tempMittelPunkt = SphericalUtil.computeOffset(nextPunkt, difBisMitte, tempHeading);
						lastPunkt = tempMittelPunkt;
						latLngEleList.add(new LatLngEle(tempMittelPunkt.latitude, tempMittelPunkt.longitude, cutFromElevation));
						bereitsHinzugefuegt = true;

						MyLog.info("Erster Block nicht hinzugefuegt: " + SphericalUtil.computeDistanceBetween(tempMittelPunkt, nextPunkt));
					}
				}
			}

			// stopDistance 0 means no cut at the end. Until the start is placed nothing is copied;
			// after that, each segment's first point is copied unless this iteration already added
			// the start point.
			if (gpx_wrapper.stopDistance == 0 || gpx_wrapper.stopDistance > gesamtDifference + entfernung) {

				if (lastPunkt != null && !bereitsHinzugefuegt) {
					//nicht die erste Strecke und der erste Block wurde noch nicht hinzugefuegt
					if (gpx_wrapper.stopDistance == 0 || gpx_wrapper.stopDistance > gesamtDifference + entfernung) {

						latLngEleList.add(latLngPrepares.get(i_position));
						neueStrecke += entfernung;
					}
				}
			}
			else if (gpx_wrapper.stopDistance <= gesamtDifference + entfernung) {

				LatLng tempMittelPunkt;
				double tempHeading = SphericalUtil.computeHeading(nextPunkt, aktPunkt);
				double difBisMitte = entfernung - ((double) gpx_wrapper.stopDistance-gesamtDifference);
				double prozentZurueck = (1.0 / entfernung) * difBisMitte;
				if (Double.isNaN(prozentZurueck)) {
					MyLog.info("prozentZurueck = NaN");
					prozentZurueck = 1.0;
				}

				double zuegenderWert = nextElevation - aktElevation;
				double cutFromElevation = nextElevation - zuegenderWert * prozentZurueck;
				tempMittelPunkt = SphericalUtil.computeOffset(nextPunkt, difBisMitte, tempHeading);
				letzterPunkt = tempMittelPunkt;

				if (!bereitsHinzugefuegt) {
					latLngEleList.add(latLngPrepares.get(i_position));

					neueStrecke += entfernung-difBisMitte;
				}

				latLngEleList.add(new LatLngEle(tempMittelPunkt.latitude, tempMittelPunkt.longitude, cutFromElevation));

				MyLog.info("Letzter Block: " + SphericalUtil.computeDistanceBetween(aktPunkt, tempMittelPunkt));

				break;
			}
			gesamtDifference += entfernung;
		}

		//kein Stoppunkt erreicht, den letzten Punkt unveraendert anhaengen
		if (letzterPunkt == null) {

			// Empty when the loop copied nothing, for example when startDistance lies beyond the
			// track's length or there are fewer than two input points.
			if (latLngEleList.isEmpty()) {
				gpx_wrapper.errorcode = 10;
				MyLog.error("latLngEleList is empty");
				return gpx_wrapper;
			}

			LatLng aktPunkt = new LatLng(latLngEleList.get(latLngEleList.size()-1).getLatitude(), latLngEleList.get(latLngEleList.size()-1).getLongitude());

			LatLng tempLatLng = new LatLng(latLngPrepares.get(latLngPrepares.size()-1).getLatitude(), latLngPrepares.get(latLngPrepares.size()-1).getLongitude());
			double entfernung = SphericalUtil.computeDistanceBetween(aktPunkt, tempLatLng);

			MyLog.info("Letzter Block unveraendert: " + entfernung);
			latLngEleList.add(latLngPrepares.get(latLngPrepares.size()-1));
		}

		// The first segment is not counted inside the loop because its first point was added as
		// the start, so its length is added here.
		if (latLngEleList.size() >= 2) {

			LatLng latLng1 = new LatLng(latLngEleList.get(0).getLatitude(), latLngEleList.get(0).getLongitude());
			LatLng latLng2 = new LatLng(latLngEleList.get(1).getLatitude(), latLngEleList.get(1).getLongitude());
			double entfernung = SphericalUtil.computeDistanceBetween(latLng1, latLng2);
			MyLog.info("Erster Block: " + entfernung);
			neueStrecke += entfernung;
		}

		MyLog.info("Neue Strecke: " + neueStrecke);

		//Liste direction Latlang erstellen für Maps
		ArrayList<LatLng> points = new ArrayList<>();

		{
			//erster Durchlauf für die Strecke
			double aktDistance = 0;

			// Second pass. basisHeight is the first point's elevation and the reference for the
			// positive and negative sums, which add each point's offset from it rather than
			// segment-to-segment changes.
			double basisHeight = latLngEleList.get(0).getElevation();
			double minHeight = basisHeight;
			double maxHeight = 0;
			double minIncline = 0;
			double maxIncline = 0;
			double positivAnstieg = 0;
			double negativAnstieg = 0;

			//liste mit den verschiedenen Steigungen
			final ArrayList<ProgramTrack> proTrackList = new ArrayList<>();

			//die Base
			LatLng startPunkt = new LatLng(latLngEleList.get(0).getLatitude(), latLngEleList.get(0).getLongitude());
			// The first entry, at distance 0, carries the base level and zero incline, so every
			// later incline has a previous entry to compare against.
			ProgramTrack proTrack = new ProgramTrack(0, 0, basisHeight, gpx_wrapper.trackParameter.getBaseLevel(), startPunkt);
			proTrackList.add(proTrack);

			//die positions schleife 1
			for (int i_aktPosition = 0; i_aktPosition < latLngEleList.size() - 1; i_aktPosition++) {
				int i_nextPosition = i_aktPosition + 1;

				LatLng aktPunkt = new LatLng(latLngEleList.get(i_aktPosition).getLatitude(), latLngEleList.get(i_aktPosition).getLongitude());
				LatLng nextPosition = new LatLng(latLngEleList.get(i_nextPosition).getLatitude(), latLngEleList.get(i_nextPosition).getLongitude());
				double nextElevation = latLngEleList.get(i_nextPosition).getElevation();

				double entfernung =  SphericalUtil.computeDistanceBetween(aktPunkt, nextPosition);

				if (nextElevation < basisHeight) {
					negativAnstieg = negativAnstieg + (nextElevation - basisHeight);
				}

				if (nextElevation > basisHeight) {
					positivAnstieg = positivAnstieg + (nextElevation - basisHeight);
				}

				aktDistance = aktDistance + entfernung;
				// Distance since the last ProgramTrack entry; it keeps growing while the slope
				// stays the same, so a later comparison can span several segments.
				double entfernungBisMaxDistance = aktDistance - proTrackList.get(proTrackList.size()-1).getDistance();

				if (entfernungBisMaxDistance > gpx_wrapper.distanceBetweenCalc) {

					double difference = nextElevation - proTrackList.get(proTrackList.size()-1).getElevation();
					double aktIncline = proTrackList.get(proTrackList.size()-1).getSteigungInProzent();
					// calc is used as the sine of the slope angle, since the path distance is the
					// hypotenuse, and tan(asin(calc))·100 turns it into a percent grade. Example:
					// a 5 m rise over 100 m gives calc 0.05 and about 5.01 %. For |calc| > 1, asin
					// gives NaN, which becomes 0 below.
					double calc = difference / entfernungBisMaxDistance;
					double incline;
					try {
						incline = Math.tan(Math.asin(calc)) * 100;
					} catch (Exception e) {
						MyLog.warn(e.getMessage());
						incline = 0;
					}

					if (Double.isNaN(incline)) {
						MyLog.info("incline = NaN");
						incline = 0;
					}

					//rechnet die differenz bis zur nächsten erhöhung um den Sensor zu steuern
					if ((int)(aktIncline * 100) != (int)(incline * 100)) {

						// A new entry is added only when the incline changes in its first two
						// decimals, compared by truncation. The level is basisLevel plus whole
						// multiples of stepLevel: incline 5.01 with inclinePositiv 2, basisLevel
						// 10 and stepLevel 1 gives (int) 2.5 = 2, so level 12. Downhill uses the
						// previous incline plus the new one over inclineNegativ, and the result is
						// clamped to minLevel..maxLevel.
						float calcIncline = (int)(incline / inclinePositiv);
						if (incline < 0) {
							calcIncline = (int)((aktIncline + incline) / inclineNegativ);
						}

						if (Float.isNaN(calcIncline)) {
							MyLog.info("calcIncline = NaN");
							calcIncline = 0;
						}

						float levelIncline = basisLevel + calcIncline * stepLevel;
						if (levelIncline > maxLevel) {
							levelIncline = maxLevel;
						}
						if (levelIncline < minLevel) {
							levelIncline = minLevel;
						}

						proTrack = new ProgramTrack(incline, aktDistance, nextElevation, levelIncline, nextPosition);
						proTrackList.add(proTrack);

						if (incline < minIncline) {
							minIncline = incline;
						}

						if (incline > maxIncline) {
							maxIncline = incline;
						}

						// Elevation extremes are updated only at points that start a new entry,
						// not at every point.
						if (nextElevation < minHeight) {
							minHeight = nextElevation;
						}

						if (nextElevation > maxHeight) {
							maxHeight = nextElevation;
						}
					}
				}
				// points collects every cut point in order (the last one is added below) and later
				// feeds the map bounds and latLngs.
				points.add(aktPunkt);
			}
			LatLng tempLatLng = new LatLng(latLngEleList.get(latLngEleList.size()-1).getLatitude(), latLngEleList.get(latLngEleList.size()-1).getLongitude());
			points.add(tempLatLng);

			//letzter Abschnitt vom zuletzt berechneten Punkt bis zum Ende
			double maxElevation;
			// Closing entry from the last entry to the final point, unless the last entry already
			// sits there.
			if (proTrackList.get(proTrackList.size()-1).getDistance() < aktDistance) {
				// Closing entry. The incline from the last entry to the final point uses the same
				// formula, but a NaN incline maps to basisLevel, and a negative one recomputes the
				// level from the previous incline as in the main loop.
				double endElevation = latLngEleList.get(latLngEleList.size()-1).getElevation();

				if (endElevation < basisHeight) {
					negativAnstieg = negativAnstieg + (endElevation - basisHeight);
				}

				if (endElevation > basisHeight) {
					positivAnstieg = positivAnstieg + (endElevation - basisHeight);
				}

				double endDistance = aktDistance;
				double entfernungBisEnde = endDistance - proTrackList.get(proTrackList.size()-1).getDistance();
				double lastElevation = proTrackList.get(proTrackList.size()-1).getElevation();
				double aktIncline = proTrackList.get(proTrackList.size()-1).getSteigungInProzent();
				double calc = (endElevation - lastElevation) / entfernungBisEnde;
				double incline;
				try {
					incline = Math.tan(Math.asin(calc)) * 100;
				} catch (Exception e) {
					MyLog.warn(e.getMessage());
					incline = 0;
				}

				float levelIncline;
				if (Double.isNaN(incline)) {
					MyLog.info("incline = NaN");
					levelIncline = basisLevel;
					incline = 0;
				}
				else {
					levelIncline = basisLevel + (int)(incline / inclinePositiv) * stepLevel;
				}

				if (incline < 0) {
					levelIncline = basisLevel + (int)((aktIncline + incline) / inclineNegativ) * stepLevel;
				}

				if (levelIncline > maxLevel) {
					levelIncline = maxLevel;
				}
				if (levelIncline < minLevel) {
					levelIncline = minLevel;
				}

				proTrack = new ProgramTrack(incline, endDistance, endElevation, levelIncline, tempLatLng);
				proTrackList.add(proTrack);

				if (endElevation < minHeight) {
					minHeight = endElevation;
				}

				maxElevation = endElevation > maxHeight ? endElevation : maxHeight;
			}
			else {
				maxElevation = maxHeight;
			}

			// Semicolon-separated table of all entries for the log; numbers use the device locale,
			// so the decimal separator can be a comma.
			StringBuilder stingBuilder = new StringBuilder();
			stingBuilder.append("Steigung in Prozent;");
			stingBuilder.append("Steigung in Grad;");
			stingBuilder.append("Distanz;");
			stingBuilder.append("Höhe;");
			stingBuilder.append("Level/Incline;");
			stingBuilder.append("Lat;");
			stingBuilder.append("Lng;");
			stingBuilder.append("\n");

			for (ProgramTrack track : proTrackList) {
				stingBuilder.append(String.format(Locale.getDefault(), "%.2f", track.getSteigungInProzent()));
				stingBuilder.append(";");
				stingBuilder.append(String.format(Locale.getDefault(), "%.2f", track.getSteigungInGrad()));
				stingBuilder.append(";");
				stingBuilder.append(String.format(Locale.getDefault(), "%.2f", track.getDistance()));
				stingBuilder.append(";");
				stingBuilder.append(String.format(Locale.getDefault(), "%.2f", track.getElevation()));
				stingBuilder.append(";");
				stingBuilder.append(track.getLevel_incline());
				stingBuilder.append(";");
				stingBuilder.append(track.getLatLng().latitude);
				stingBuilder.append(";");
				stingBuilder.append(track.getLatLng().longitude);
				stingBuilder.append(";");
				stingBuilder.append("\n");

			}

			MyLog.info(stingBuilder.toString());
			MyLog.info("TrackParameter distance: " + aktDistance);
			MyLog.info("TrackParameter verschiedene Steigungen: " + proTrackList.size());

			// The Program carries the track file name, the uid narrowed to int and the entry list.
			Program program = new Program();
			program.setDateiName(gpx_wrapper.trackParameter.getFileName());
			program.setId((int) gpx_wrapper.trackParameter.getUid());
			program.setTyp(ProgramTyp.Maps);
			program.setName("Maps");
			program.setProgramDataTrack(proTrackList);

			//Berechnet die bounds für diesen Track
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (int i = 0; i < points.size(); i++) {
				builder.include(points.get(i));
			}

			LatLngBounds bounds = builder.build();
			// Rounds aktDistance + 0.5, so 1234.2 gives 1235 and 1234.0 also gives 1235.
			gpx_wrapper.resultDistance = (int) Math.round((aktDistance + 0.5));
			// latLngEles and latLngs are replaced by the cut track, so the wrapper no longer holds
			// the input points.
			gpx_wrapper.latLngEles = latLngEleList;
			gpx_wrapper.latLngs = points;
			gpx_wrapper.bounds = bounds;
			gpx_wrapper.trackParameter.setDistance(aktDistance);
			gpx_wrapper.trackParameter.setMinElevation(minHeight);
			gpx_wrapper.trackParameter.setBaseElevation(basisHeight);
			gpx_wrapper.trackParameter.setMaxElevation(maxElevation);
			gpx_wrapper.trackParameter.setPositivIncline(positivAnstieg);
			gpx_wrapper.trackParameter.setNegativIncline(negativAnstieg);
			gpx_wrapper.program = program;
		}

		return gpx_wrapper;
	}

	@Override
	protected void onPostExecute(Gpx_Wrapper gpx_wrapper) {
		MyLog.info("");
		if (listener != null) {
			listener.onGenerateSportTarget_Maps_Completed(gpx_wrapper);
		}
	}
}
