/*
 * Carries one event through the app's event bus as a kind tag plus payload fields. Each
 * constructor sets the kind and a matching subset of fields, and every other field keeps its
 * default: 0, false, null, or NONE for the device state. Receivers therefore branch on the kind
 * and read only the fields that the constructor for that kind fills.
 */
package com.nordabex.myhomefit.EventBus;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.nordabex.myhomefit.BackgroundTask.NewPos_Data;
import com.nordabex.myhomefit.Fields.BluetoothInfo;
import com.nordabex.myhomefit.Fields.DeviceSettings;
import com.nordabex.myhomefit.Fields.EquipmentType;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.Fields.SensorData;
import com.nordabex.myhomefit.Fields.SportBroadcast;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.Service.Devices.Connector_Base_Helper;
import com.nordabex.myhomefit.Service.Helper.Broadcast_Error;
import com.nordabex.myhomefit.Service.Helper.Connector_Error;

import java.util.ArrayList;

public class EventBus_Event {

    /**
     * The event kind, the only field that every constructor sets. Nothing here rejects null, so
     * receivers must handle that case themselves.
     */
    public EventBus_Constants.Event index;

    /**
     * These generic slots mean whatever the event kind assigns them. Slots that a constructor does
     * not set stay 0 or false, so a received zero cannot be told apart from a value that was never
     * sent.
     */
    public float data_float_1;
    public int data_int_1;
    public int data_int_2;
    public double data_double_1;
    public long data_long_1;
    public boolean data_boolean;
    /**
     * Defaults to NONE rather than null, so events built without a state still read as NONE.
     * Passing null to a state constructor overwrites the default with null.
     */
    public StateDevice stateDevice = StateDevice.NONE;
    public RequestAccessResult requestAccessResult;
    public Connector_Base_Helper connector_base_helper;
    public BluetoothInfo bluetoothInfo;
    public DeviceSettings devicesettings;
    public Connector_Error connector_error;
    public Broadcast_Error broadcast_error;
    public SportData sportData;
    public SportBroadcast sportBroadcast;
    public EquipmentType equipmentType;
    public String message;
    public NewPos_Data newPosData;
    public SensorData sensorData;
    /**
     * The constructor stores the caller's list reference as given. Later changes the sender makes
     * to that list are therefore visible to anyone holding this event.
     */
    public ArrayList<HometrainerType> hometrainerTypes;

    public EventBus_Event(EventBus_Constants.Event index) {
        this.index = index;
    }

    /**
     * No constructor takes a single float, so a float argument widens to double and lands here.
     * For example, passing 2.5f stores 2.5 in data_double_1 and leaves data_float_1 at 0.
     */
    public EventBus_Event(EventBus_Constants.Event index, double data) {
        this.index = index;
        this.data_double_1 = data;
    }

    public EventBus_Event(EventBus_Constants.Event index, float data_float_1, int data_int_1) {
        this.index = index;
        this.data_float_1 = data_float_1;
        this.data_int_1 = data_int_1;
    }

    /**
     * An int argument, or a char, byte or short, which widen to int, selects this overload before
     * the long or double ones. For example, passing 7 sets data_int_1 and leaves data_long_1 at 0.
     */
    public EventBus_Event(EventBus_Constants.Event index, int data_int_1) {
        this.index = index;
        this.data_int_1 = data_int_1;
    }

    public EventBus_Event(EventBus_Constants.Event index, int data_int_1, int data_int_2) {
        this.index = index;
        this.data_int_1 = data_int_1;
        this.data_int_2 = data_int_2;
    }

    /**
     * Java picks the int,int overload for two int arguments. To reach this one the second argument
     * must already be a long, for example 2L.
     */
    public EventBus_Event(EventBus_Constants.Event index, int data_int_1, long data_long_1) {
        this.index = index;
        this.data_int_1 = data_int_1;
        this.data_long_1 = data_long_1;
    }

    public EventBus_Event(EventBus_Constants.Event index, long data_long_1) {
        this.index = index;
        this.data_long_1 = data_long_1;
    }

    public EventBus_Event(EventBus_Constants.Event index, NewPos_Data newPosData) {
        this.index = index;
        this.newPosData = newPosData;
    }

    public EventBus_Event(EventBus_Constants.Event index, EquipmentType equipmentType, int data_int_1) {
        this.index = index;
        this.equipmentType = equipmentType;
        this.data_int_1 = data_int_1;
    }

    public EventBus_Event(EventBus_Constants.Event index, SensorData sensorData) {
        this.index = index;
        this.sensorData = sensorData;
    }

    public EventBus_Event(EventBus_Constants.Event index, SportBroadcast sportBroadcast) {
        this.index = index;
        this.sportBroadcast = sportBroadcast;
    }


    public EventBus_Event(EventBus_Constants.Event index, SportData sportData) {
        this.index = index;
        this.sportData = sportData;
    }

    public EventBus_Event(EventBus_Constants.Event index, StateDevice stateDevice) {
        this.index = index;
        this.stateDevice = stateDevice;
    }

    public EventBus_Event(EventBus_Constants.Event index, StateDevice stateDevice, BluetoothInfo bluetoothInfo) {
        this.index = index;
        this.stateDevice = stateDevice;
        this.bluetoothInfo = bluetoothInfo;
    }

    public EventBus_Event(EventBus_Constants.Event index, StateDevice stateDevice, DeviceSettings devicesettings) {
        this.index = index;
        this.stateDevice = stateDevice;
        this.devicesettings = devicesettings;
    }

    public EventBus_Event(EventBus_Constants.Event index, Connector_Base_Helper connector_base_helper) {
        this.index = index;
        this.connector_base_helper = connector_base_helper;
    }

    public EventBus_Event(EventBus_Constants.Event index, Broadcast_Error broadcast_error) {
        this.index = index;
        this.broadcast_error = broadcast_error;
    }

    public EventBus_Event(EventBus_Constants.Event index, Connector_Error connector_error) {
        this.index = index;
        this.connector_error = connector_error;
    }

    /**
     * Pairs a connector error with the access result, so receivers get both from one event and
     * need no second lookup.
     */
    public EventBus_Event(EventBus_Constants.Event index, Connector_Error connector_error, RequestAccessResult requestAccessResult) {
        this.index = index;
        this.connector_error = connector_error;
        this.requestAccessResult = requestAccessResult;
    }

    /**
     * A bare null literal as the second argument matches several reference overloads and will not
     * compile. Callers must cast it, for example to String.
     */
    public EventBus_Event(EventBus_Constants.Event index, String message) {
        this.index = index;
        this.message = message;
    }

    public EventBus_Event(EventBus_Constants.Event index, String message, int data_int_1) {
        this.index = index;
        this.message = message;
        this.data_int_1 = data_int_1;
    }

    /**
     * Sets the trainer list and Bluetooth info but no state, so stateDevice stays NONE for this
     * event.
     */
    public EventBus_Event(EventBus_Constants.Event index, ArrayList<HometrainerType> hometrainerTypes, BluetoothInfo bluetoothInfo) {
        this.index = index;
        this.hometrainerTypes = hometrainerTypes;
        this.bluetoothInfo = bluetoothInfo;
    }

    public EventBus_Event(EventBus_Constants.Event index, boolean data) {
        this.index = index;
        this.data_boolean = data;
    }

}
