/*
 * Holds one equipment row from a cursor, built by fromCursor and read by the selection adapter
 * while binding. Columns are found by name, the type is converted through EquipmentType.fromId,
 * and the active flag is stored as a boolean. The getters and setters only store and return
 * values, with no checks.
 */
package com.nordabex.myhomefit.Activity.Equipment;

import android.database.Cursor;

import com.nordabex.myhomefit.Fields.EquipmentType;

public class EquipmentSelectionListItem {
	private int 				 ID;
	private String               BluetoothDeviceName;
	private String               BluetoothDeviceAdresse;
	private String               Bezeichnung;
	private boolean              Aktiv;
	private EquipmentType Equipment_Type;
	private long UID;

	public EquipmentSelectionListItem() {

	}

	/**
	 * Reads only the row the cursor is currently on, so the caller must position it first. Each
	 * column is found with getColumnIndex, which returns -1 when the query lacks that column.
	 */
	public static EquipmentSelectionListItem fromCursor(Cursor cursor) {
		EquipmentSelectionListItem listitem = new EquipmentSelectionListItem();
		// ID comes from equipment_hometrainer_id and drives the adapter's fixed-database lookup.
		// UID comes from _uid and drives the sensor lookup.
		listitem.setID(cursor.getInt(cursor.getColumnIndex("equipment_hometrainer_id")));
		listitem.setUID(cursor.getLong(cursor.getColumnIndex("_uid")));
		listitem.setEquipment_Type(EquipmentType.fromId(cursor.getInt(cursor.getColumnIndex("equipment_type"))));
		// Only a stored value of exactly 1 counts as active. A 0, a 2 or any other value is
		// inactive.
		listitem.setAktiv(cursor.getInt(cursor.getColumnIndex("equipment_aktiv"))==1);
		listitem.setBezeichnung(cursor.getString(cursor.getColumnIndex("equipment_bezeichnung")));
		listitem.setBluetoothDeviceName(cursor.getString(cursor.getColumnIndex("equipment_bluetooth_name")));
		listitem.setBluetoothDeviceAdresse(cursor.getString(cursor.getColumnIndex("equipment_bluetooth_address")));
		return listitem;
	}

	public int getID()
	{
		return ID;
	}

	public void setID(int ID)
	{
		this.ID = ID;
	}

	public String getBluetoothDeviceName() {
		return BluetoothDeviceName;
	}

	public void setBluetoothDeviceName(String bluetoothDeviceName) {
		BluetoothDeviceName = bluetoothDeviceName;
	}

	public String getBluetoothDeviceAdresse()
	{
		return BluetoothDeviceAdresse;
	}

	public void setBluetoothDeviceAdresse(String bluetoothDeviceAdresse)
	{
		BluetoothDeviceAdresse = bluetoothDeviceAdresse;
	}

	public String getBezeichnung()
	{
		return Bezeichnung;
	}

	public void setBezeichnung(String bezeichnung)
	{
		Bezeichnung = bezeichnung;
	}

	public EquipmentType getEquipment_Type()
	{
		return Equipment_Type;
	}

	public void setEquipment_Type(EquipmentType equipment_type)
	{
		Equipment_Type = equipment_type;
	}

	public boolean isAktiv()
	{
		return Aktiv;
	}

	public void setAktiv(boolean aktiv)
	{
		Aktiv = aktiv;
	}

	public long getUID()
	{
		return UID;
	}

	public void setUID(long UID)
	{
		this.UID = UID;
	}
}
