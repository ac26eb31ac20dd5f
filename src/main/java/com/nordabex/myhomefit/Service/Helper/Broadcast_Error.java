/*
 * Advertising-related error codes, each carrying an English text and a numeric id. fromId turns a
 * stored id back into a constant. getHelpText turns a constant into a localized message from the
 * app's string resources, falling back to a generic unknown-error text.
 */
package com.nordabex.myhomefit.Service.Helper;

import android.content.Context;

import com.nordabex.myhomefit.R;

/**
 * Enum class for all broadcast relevant errors
 */
public enum Broadcast_Error {
    Undefined                           ("Undefined",0),
    /**
     * Id 25 and the help string match Connector_Error.Bluetooth_No_Permission, so both enums
     * report this condition the same way.
     */
    Bluetooth_No_Permission             ("Bluetooth has no permission", 25),
    /**
     * Advertising failures use ids 2001 to 2006, which no Connector_Error constant uses.
     */
    Advertise_Failed_Data_Too_Large     ("Failed to start advertising as the advertise data to be broadcasted is larger than 31 bytes.", 2001),
    Advertise_Failed_Too_Many_Advertisers("Failed to start advertising because no advertising instance is available.", 2002),
    Advertise_Failed_Already_Started    ("Failed to start advertising as the advertising is already started.", 2003),
    Advertise_Failed_Internal_Error     ("Operation failed due to an internal error.", 2004),
    Advertise_Failed_Feature_Unsupported("This feature is not supported on this platform.", 2005),
    Advertise_Unknown_Error             ("Advertise Unknown Error",2006);


    /**
     * Set once in the constructor and never changed.
     */
    private String stringValue;
    private int mValue;

    /**
     * @param text text of the error
     * @param id id of the error
     */
    private Broadcast_Error(String text, int id) {
        this.stringValue = text;
        this.mValue = id;
    }

    /**
     * Returns the text of the error
     */
    public String toString() {
        // Returning the text instead of the constant name means logging or string concatenation
        // shows the message, while name() still gives the identifier.
        return stringValue;
    }

    /**
     * Returns the id of the error
     */
    public int  id() {
        return mValue;
    }

    /**
     * Linear scan over values(). Ids are unique here, so fromId(2003) yields
     * Advertise_Failed_Already_Started, and an unknown id such as 7 yields Undefined rather than
     * null.
     */
    public static Broadcast_Error fromId(int id) {
        for (Broadcast_Error type : values()) {
            if (type.id() == id) {
                return type;
            }
        }
        return Undefined;
    }
    /**
     * Public function to get help texts
     * @param context
     * @param errorcode
     * @return String with Helptext
     */
    public static String getHelpText(Context context, Broadcast_Error errorcode){
        // Default for Undefined, which has no case below.
        String erroertext = context.getString(R.string.universaltext_unknown_error);

        // Switching on a null errorcode throws NullPointerException, so callers must pass a
        // constant.
        switch (errorcode) {
            //Bluetoothmanagement
            case Bluetooth_No_Permission:
                erroertext = context.getString(R.string.connector_error_040_bluetooth_no_permission);
                break;


            case Advertise_Failed_Data_Too_Large:
                erroertext = context.getString(R.string.broadcast_error_advertise_failed_data_to_large);
                break;

            case Advertise_Failed_Too_Many_Advertisers:
                erroertext = context.getString(R.string.broadcast_error_advertise_failed_too_many_advertisers);
                break;

            case Advertise_Failed_Already_Started:
                erroertext = context.getString(R.string.broadcast_error_advertise_failed_already_started);
                break;

            case Advertise_Failed_Internal_Error:
                erroertext = context.getString(R.string.broadcast_error_advertise_failed_internal_error);
                break;

            case Advertise_Failed_Feature_Unsupported:
                erroertext = context.getString(R.string.broadcast_error_advertise_failed_feature_unsupported);
                break;

            case Advertise_Unknown_Error:
                erroertext = context.getString(R.string.broadcast_error_advertise_unknown_error);
                break;
        }
        return erroertext;
    }

}
