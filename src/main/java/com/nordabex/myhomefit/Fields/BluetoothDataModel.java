/*
 * Holds one unit of Bluetooth GATT traffic: the bytes to write, the characteristics to send to,
 * read from or get notifications from, the bytes that came back by notification, and the counters
 * and flags that track the exchange. The class only stores values and enforces no order of calls.
 * Each constructor fills just its own subset of fields, and every other field keeps the Java
 * default of null, false or 0. Callers pick the kind of operation by checking isReadCharacteristic
 * and isSendCharacteristic, which only test for a non-null reference, and they advance the state
 * through incSendCount and the setters.
 */
package com.nordabex.myhomefit.Fields;

import android.bluetooth.BluetoothGattCharacteristic;

// Zusätzliche Werte zum senden über Bluetooth
//-> Daten zum senden,
// -> notifyData (Daten die von der notify abonierten Gattc kommen
// -> Anzahl,Uuids, und ob Daten versendet wurden.
public class BluetoothDataModel {
    /**
     * Outgoing payload; the constructors and setData keep the caller's array reference, so later
     * changes to that array show up here.
     */
    private byte[] data;
    private boolean sended;
    private boolean awnsered;//Es wurde auf Hinweisdaten geantwortet.
    private boolean readed;
    private BluetoothGattCharacteristic sendCharacteristic;
    private BluetoothGattCharacteristic readCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;

    private byte[] notifyData;
    /**
     * Kept apart from awnsered, so both flags can be false at once, which they are right after
     * construction.
     */
    private boolean noAwnser;
    /**
     * Starts at 0 and only changes through incSendCount or setSendCount.
     */
    private int SendCount;
    private int ReadCount;
    private String Comment;

    /**
     * These three stay 0 until a setter is called, because no constructor assigns them.
     */
    private int CharacteristicVersion;
    private int ServiceVersion;
    private int ProtokollVersion;

    public BluetoothDataModel() {
    }

    /**
     * True only after a read characteristic was passed to the constructor or to
     * setReadCharacteristic.
     */
    public boolean isReadCharacteristic() {
        return readCharacteristic != null;
    }

    public boolean isSendCharacteristic() {
        return  sendCharacteristic != null;
    }


    /**
     * Read-only entry: data stays null, so isSendCharacteristic reports false.
     */
    public BluetoothDataModel(BluetoothGattCharacteristic readCharacteristic) {
        this.readCharacteristic = readCharacteristic;
    }

    public BluetoothDataModel(byte[] data) {
        this.data = data;
    }

    public BluetoothDataModel(byte[] data, String comment) {
        this.data = data;
        this.Comment = comment;
    }

    /**
     * Write entry carrying both the payload and its target, so isSendCharacteristic reports true.
     */
    public BluetoothDataModel(byte[] data, BluetoothGattCharacteristic sendCharacteristic) {
        this.data = data;
        this.sendCharacteristic = sendCharacteristic;
    }

    public int getSendCount() {
        return SendCount;
    }

    /**
     * No upper bound; after Integer.MAX_VALUE increments the int wraps to a negative value.
     */
    public void incSendCount() {
        SendCount++;
    }

    public void setSendCount(int sendCount) {
        SendCount = sendCount;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean isSended() {
        return sended;
    }

    public void setSended(boolean sended) {
        this.sended = sended;
    }

    public boolean isAwnsered() {
        return awnsered;
    }
    public boolean isNoAwnser() {
        return noAwnser;
    }

    public void setNoAwnser(boolean noAwnser) {
        this.noAwnser = noAwnser;
    }

    public void setAwnsered(boolean awnsered) {
        this.awnsered = awnsered;
    }

    public int getReadCount() {
        return ReadCount;
    }

    public void setReadCount(int readCount) {
        ReadCount = readCount;
    }

    public boolean isReaded() {
        return readed;
    }

    public void setReaded(boolean readed) {
        this.readed = readed;
    }

    public BluetoothGattCharacteristic getSendCharacteristic() {
        return sendCharacteristic;
    }

    public void setSendCharacteristic(BluetoothGattCharacteristic sendCharacteristic) {
        this.sendCharacteristic = sendCharacteristic;
    }

    public BluetoothGattCharacteristic getReadCharacteristic() {
        return readCharacteristic;
    }

    public void setReadCharacteristic(BluetoothGattCharacteristic readCharacteristic) {
        this.readCharacteristic = readCharacteristic;
    }

    /**
     * Falls back to "-?-" when no comment was set, so callers always get non-null text; an empty
     * string that was set on purpose comes back unchanged.
     */
    public String getComment() {
        return Comment == null ? "-?-" : Comment;
    }

    public void setComment(String comment) {
        Comment = comment;
    }

    public BluetoothGattCharacteristic getNotifyCharacteristic() {
        return notifyCharacteristic;
    }

    public void setNotifyCharacteristic(BluetoothGattCharacteristic notifyCharacteristic) {
        this.notifyCharacteristic = notifyCharacteristic;
    }

    public int getServiceVersion() {
        return ServiceVersion;
    }

    public void setServiceVersion(int serviceVersion) {
        ServiceVersion = serviceVersion;
    }

    public int getCharacteristicVersion() {
        return CharacteristicVersion;
    }

    public void setCharacteristicVersion(int characteristicVersion) {
        CharacteristicVersion = characteristicVersion;
    }

    public int getProtokollVersion() {
        return ProtokollVersion;
    }

    public void setProtokollVersion(int protokollVersion) {
        ProtokollVersion = protokollVersion;
    }

    public byte[] getNotifyData() {
        return notifyData;
    }

    /**
     * Stores the array reference as given, with no copy.
     */
    public void setNotifyData(byte[] notifyData) {
        this.notifyData = notifyData;
    }
}
