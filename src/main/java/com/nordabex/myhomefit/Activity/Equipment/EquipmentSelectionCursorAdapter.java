/*
 * Binds rows of an equipment cursor to a list item that shows either a sensor or a home trainer.
 * CursorRecyclerViewAdapter hands over the cursor at each row. onBindViewHolder turns that row
 * into an EquipmentSelectionListItem and branches on its equipment type. Sensors take their
 * picture from the type and their chips from a sensor record looked up by UID. Home trainers take
 * maker, logo, picture, notes and fix chips from a fixed database looked up by ID, with fallbacks
 * when that lookup returns nothing. Both branches set the visibility of most shared views, because
 * one holder may be reused for either kind of equipment.
 */
package com.nordabex.myhomefit.Activity.Equipment;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.nordabex.myhomefit.Activity.Tools.CursorRecyclerViewAdapter;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Equipment;
import com.nordabex.myhomefit.Database.Fixed.Database_Fixed;
import com.nordabex.myhomefit.Fields.EquipmentType;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.Sensor;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.android.material.chip.Chip;

public class  EquipmentSelectionCursorAdapter extends CursorRecyclerViewAdapter<EquipmentSelectionCursorAdapter.ViewHolder> {
	/**
	 * The cursor must not be null, since its row count is read here for the log.
	 */
	EquipmentSelectionCursorAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		MyLog.info( " Count: "+cursor.getCount());
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_equipmentselection, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, Cursor cursor) {
		final EquipmentSelectionListItem equipment = EquipmentSelectionListItem.fromCursor(cursor);
		final Context context = holder.itemView.getContext();

		// The ID tag is set before the type branch, so every row carries it whatever its type.
		holder.mBezeichnung.setTag(equipment.getID());

		// Any type other than Hometrainer is shown as a sensor. The address is visible, the device
		// name line is hidden, and the title is built from the device name plus the type's
		// localized name.
		if(equipment.getEquipment_Type()!=EquipmentType.Hometrainer) {
			holder.mBluetooth_DeviceName.setVisibility(View.GONE);
			holder.mBluetooth_DeviceAdresse.setVisibility(View.VISIBLE);
			holder.mBluetooth_DeviceAdresse.setText(equipment.getBluetoothDeviceAdresse());

			// The maker field is reused for the "active" label. It stays INVISIBLE, keeping its
			// space, when the equipment is inactive.
			holder.mHersteller.setVisibility(View.INVISIBLE);
			if (equipment.isAktiv()){
				holder.mHersteller.setVisibility(View.VISIBLE);
				holder.mHersteller.setText(R.string.universaltext_aktiv);
			}

			holder.mHerstellerImage.setVisibility(View.GONE);

			String Bezeichnung = equipment.getBluetoothDeviceName() + "\n" + context.getString(equipment.getEquipment_Type().getEquipmentNameRes());
			holder.mBezeichnung.setText(Utils.SpannableStringBuilder( Bezeichnung, '\n', 0.5f));

			// For sensors, the note row ends up hidden unless the HR_FitnessDevice case below
			// shows it again.
			holder.mHinweis.setVisibility(View.VISIBLE);
			holder.mUngetested.setVisibility(View.GONE);
			holder.mHinweis.setVisibility(View.GONE);
			holder.mOption_Limit_Fix.setVisibility(View.GONE);
			holder.mOption_Error_Fix.setVisibility(View.GONE);

			int picture = equipment.getEquipment_Type().getImageRes();
			
			// HR_FitnessDevice replaces the built title with the home trainer text and shows the
			// connection note. It also hides the address while keeping its space.
			if(equipment.getEquipment_Type()== EquipmentType.HR_FitnessDevice) {
				holder.mBezeichnung.setText(R.string.universaltext_hometrainer);
				holder.mHinweis.setVisibility(View.VISIBLE);
				holder.mHinweisText.setText(R.string.universaltext_hinweis_verbindungen);
				holder.mBluetooth_DeviceAdresse.setVisibility(View.INVISIBLE);
			}

			// Exceptions thrown while starting the image load are only logged, so the rest of the
			// row still binds. A failed load shows pic_fragezeichen.
			try {
				Glide.with(context).asBitmap()
						.diskCacheStrategy(DiskCacheStrategy.NONE)
						.load(picture)
						.error(R.drawable.pic_fragezeichen).fitCenter().into(holder.mPicture);
			} catch (Exception ex) {
				MyLog.error(ex.getMessage());
			}

			holder.mOption_Hometrainer.setVisibility(View.GONE);

			// Opens a database helper and queries by UID on every bind. A null result hides the
			// whole sensor chip group.
			Sensor _sensor = new Database_Allgemein_Equipment(context).getData_Sensor_from_Equipment_UID(equipment.getUID());
			if(_sensor!=null){
				holder.mOption_Sensor.setVisibility(View.VISIBLE);
				// HRC support is an int flag where any nonzero value shows the chip. The other
				// chips follow boolean record flags.
				holder.mOption_Sensor_HRC.setVisibility(_sensor.getSupportHRC() != 0?View.VISIBLE:View.GONE);
				holder.mOption_Sensor_HRV.setVisibility(_sensor.isRecordHRV() ?View.VISIBLE:View.GONE);
				holder.mOption_Sensor_ECG.setVisibility(_sensor.isRecordECG() ?View.VISIBLE:View.GONE);
				holder.mOption_Sensor_Speed.setVisibility(_sensor.isRecordSpeed() ?View.VISIBLE:View.GONE);
				holder.mOption_Sensor_RPM.setVisibility(_sensor.isRecordRPM() ?View.VISIBLE:View.GONE);
				holder.mOption_Sensor_Watt.setVisibility(_sensor.isRecordWatt() ?View.VISIBLE:View.GONE);
				holder.mOption_Sensor_Temp.setVisibility(_sensor.isRecordTemp() ?View.VISIBLE:View.GONE);
				holder.mOption_Sensor_SpO2.setVisibility(_sensor.isRecordSpO2() ?View.VISIBLE:View.GONE);
			}else
				holder.mOption_Sensor.setVisibility(View.GONE);


		}else {
			// The home trainer title starts as the stored name and may be replaced below by the
			// name from the fixed database.
			holder.mBezeichnung.setText(equipment.getBezeichnung());
			holder.mBluetooth_DeviceName.setVisibility(View.VISIBLE);
			holder.mBluetooth_DeviceAdresse.setVisibility(View.VISIBLE);

			holder.mOption_Hometrainer.setVisibility(View.VISIBLE);
			holder.mOption_Sensor.setVisibility(View.GONE);

			//zusatzinfo aus zweiter datenbank holen
			Hometrainer FixData = new Database_Fixed(context).getData_HomeTrainer_for_ID(equipment.getID());
			// The fixed database is keyed by the trainer ID, not the UID. A null result means a
			// user-defined trainer and takes the else branch.
			if (FixData != null) {
				holder.mHersteller.setText(FixData.getHersteller());
				// The logo name is the maker lowercased, with each run of non-alphanumeric
				// characters turned into "_". For example, "Foo Bar-X" becomes
				// "pic_logo_foo_bar_x". A result of 0 means no such drawable, so the maker is
				// shown as text instead.
				int picture = Utils.getDrawableResourceID(context, "pic_logo_" + FixData.getHersteller().toLowerCase().replaceAll("[^\\p{Alpha}\\p{Digit}]+", "_"));
				if (picture != 0) {
					holder.mHersteller.setVisibility(View.GONE);
					holder.mHerstellerImage.setVisibility(View.VISIBLE);
					try {
						Glide.with(context).asBitmap()
								.diskCacheStrategy(DiskCacheStrategy.NONE)
								.load(picture).fitCenter().into(holder.mHerstellerImage);
					} catch (Exception ex) {
						MyLog.error(ex.getMessage());
					}
				} else {
					holder.mHersteller.setVisibility(View.VISIBLE);
					holder.mHerstellerImage.setVisibility(View.GONE);
				}

				// A universal trainer with a non-empty fixed name keeps the stored title. Every
				// other case shows the fixed name, even when it is empty.
				if (!FixData.isUniversal() || FixData.getBezeichnung().isEmpty()) {
					holder.mBezeichnung.setText(FixData.getBezeichnung());
				}

				//versuche auf Inet picture zugeifen...wenn das nicht funkioniert
				//nimmt das env picture
				String PicName = FixData.getImgResourceInetName().toLowerCase().replaceAll("[^\\p{Alpha}\\p{Digit}]+", "_");
				String EnvPicName = FixData.getImgResourceFileName().toLowerCase().replaceAll("[^\\p{Alpha}\\p{Digit}]+", "_");
				int picture2 = Utils.getDrawableResourceID(context, PicName);
				int picture3 = Utils.getDrawableResourceID(context, EnvPicName);
				// The picture named by the internet resource name is preferred. The file resource
				// name is used only when the first lookup gives 0. If both give 0, picture2 stays
				// 0.
				if ((picture2 == 0) && (picture3 != 0))
					picture2 = picture3;


				try {
					Glide.with(context).asBitmap()
							.load(picture2)
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.error(R.drawable.pic_fragezeichen).fitCenter().into(holder.mPicture);
				} catch (Exception ex) {
					MyLog.error(ex.getMessage());
				}

				// The note row is made visible first, so cases 1 and default show it. Code 0 hides
				// it, 1 gives the connection note, and any other value gives the special features
				// note.
				holder.mHinweis.setVisibility(View.VISIBLE);
				switch (FixData.getHinweis()){
					case 1:
						holder.mHinweisText.setText(R.string.universaltext_hinweis_verbindungen);
						break;
					case 0:
						holder.mHinweis.setVisibility(View.GONE);
						break;
					default:
						holder.mHinweisText.setText(R.string.universaltext_hinweis_besonderheiten);
						break;
				}
				// The two fix chips and the untested label each mirror a single flag of the fixed
				// record. Each is set in both directions, so recycled rows don't keep stale chips.
				if (FixData.hasAutoRestart())
					holder.mOption_Limit_Fix.setVisibility(View.VISIBLE);
				else
					holder.mOption_Limit_Fix.setVisibility(View.GONE);

				if (FixData.hasErrorRestart())
					holder.mOption_Error_Fix.setVisibility(View.VISIBLE);
				else
					holder.mOption_Error_Fix.setVisibility(View.GONE);

				if (FixData.isBeta())
					holder.mUngetested.setVisibility(View.VISIBLE);
				else
					holder.mUngetested.setVisibility(View.GONE);

			} else {
				// Without fixed data, the row is labelled user-defined and shows the question mark
				// picture. It has no notes, fix chips, untested label or logo.
				holder.mHersteller.setText(R.string.universaltext_benutzerdefiniert);
				holder.mHersteller.setVisibility(View.VISIBLE);
				holder.mHerstellerImage.setVisibility(View.GONE);

				holder.mHinweis.setVisibility(View.GONE);
				holder.mOption_Limit_Fix.setVisibility(View.GONE);
				holder.mOption_Error_Fix.setVisibility(View.GONE);

				try {
					Glide.with(context).asBitmap()
							.diskCacheStrategy(DiskCacheStrategy.NONE)
							.load(R.drawable.pic_fragezeichen)
							.error(R.drawable.pic_fragezeichen).fitCenter().into(holder.mPicture);
				} catch (Exception ex) {
					MyLog.error(ex.getMessage());
				}

				holder.mUngetested.setVisibility(View.GONE);
			}
		}
		// The coming soon label is hidden for every row.
		holder.mComingSoon.setVisibility(View.GONE);

		// The Bluetooth block is shown only when the address is longer than one character. This
		// sets the name and address again for both branches. Shorter addresses, including empty
		// ones, leave the block INVISIBLE but keep its space.
		if(equipment.getBluetoothDeviceAdresse().length() >1 ){
			holder.mBluetooth_DeviceName.setText(equipment.getBluetoothDeviceName());
			holder.mBluetooth_DeviceAdresse.setText(equipment.getBluetoothDeviceAdresse());
			holder.mBluetooth_Device.setVisibility(View.VISIBLE);
		}else
			holder.mBluetooth_Device.setVisibility(View.INVISIBLE);
	}

	/**
	 * Holds the child views of listitem_equipmentselection, looked up once in the constructor. The
	 * fields are final, so a holder always refers to the same inflated row.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		private final AppCompatTextView mBezeichnung;
		private final AppCompatTextView mHersteller;
		private final AppCompatTextView mBluetooth_DeviceName;
		private final AppCompatTextView mBluetooth_DeviceAdresse;
		private final LinearLayout mOption_Hometrainer;
		private final LinearLayout mOption_Sensor;
		private final Chip mOption_Limit_Fix;
		private final Chip mOption_Error_Fix;
		private final AppCompatTextView mUngetested;
		private final AppCompatTextView mComingSoon;

		private final AppCompatImageView mPicture;
		private final AppCompatImageView mHerstellerImage;
		private final LinearLayout mBluetooth_Device;

		private final LinearLayout mHinweis;
		private final AppCompatTextView mHinweisText;

		//sensor ansicht
		private final Chip mOption_Sensor_HRC;
		private final Chip mOption_Sensor_HRV;
		private final Chip mOption_Sensor_ECG;

		private final Chip mOption_Sensor_Speed;
		private final Chip mOption_Sensor_RPM;

		private final Chip mOption_Sensor_Watt;
		private final Chip mOption_Sensor_Temp;
		private final Chip mOption_Sensor_SpO2;







		private ViewHolder(View view) {
			super(view);
			//Allgemeine Daten
			mBezeichnung = view.findViewById(R.id.txtequipmentselectionlistitem_Bezeichnung);
			mHersteller = view.findViewById(R.id.txtequipmentselectionlistitem_Hersteller);
			mOption_Hometrainer = view.findViewById(R.id.rvequipmentslectionlistitem_optionen_hometrainer);
			mOption_Sensor = view.findViewById(R.id.rvequipmentslectionlistitem_optionen_sensor);

			mPicture = view.findViewById(R.id.imgequipmentselectionlistitem_Image);
			mComingSoon = view.findViewById(R.id.txtequipmentselectionlistitem_ComingSoon);

			mOption_Limit_Fix = view.findViewById(R.id.rvequipmentslectionlistitem_optionen_limet_fix);
			mOption_Error_Fix = view.findViewById(R.id.rvequipmentslectionlistitem_optionen_error_fix);
			mUngetested = view.findViewById(R.id.txtequipmentselectionlistitem_Ungtested);
			mHerstellerImage = view.findViewById(R.id.imgequipmentselectionlistitem_Hersteller);

			//Zusätzliche Daten
			mBluetooth_Device = view.findViewById(R.id.linearlayoutequipmentslectionlistitem_Bluetooth);
			mBluetooth_DeviceName = view.findViewById(R.id.txtequipmentselectionlistitem_Bluetooth_DeviceName);
			mBluetooth_DeviceAdresse = view.findViewById(R.id.txtequipmentselectionlistitem_Bluetooth_DeviceAdresse);

			mHinweis = view.findViewById(R.id.linearlayoutequipmentselectionlistitem_hinweis);
			mHinweisText = view.findViewById(R.id.txtequipmentselectionlistitem_hinweis);

			//sensor ansicht
			mOption_Sensor_HRC = view.findViewById(R.id.rvsensorselectionlistitem_optionen_hrc);
			mOption_Sensor_HRV = view.findViewById(R.id.rvsensorselectionlistitem_optionen_hrv);
			mOption_Sensor_ECG = view.findViewById(R.id.rvsensorselectionlistitem_optionen_ecg);

			mOption_Sensor_Speed = view.findViewById(R.id.rvsensorselectionlistitem_optionen_speed);
			mOption_Sensor_RPM = view.findViewById(R.id.rvsensorselectionlistitem_optionen_rpm);

			mOption_Sensor_Watt= view.findViewById(R.id.rvsensorselectionlistitem_optionen_watt);
			mOption_Sensor_Temp = view.findViewById(R.id.rvsensorselectionlistitem_optionen_temp);
			mOption_Sensor_SpO2 = view.findViewById(R.id.rvsensorselectionlistitem_optionen_spo2);




		}

	}



}
