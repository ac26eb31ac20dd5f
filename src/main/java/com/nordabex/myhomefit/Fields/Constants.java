/*
 * Collects the shared constants that the rest of the app refers to by name: integer request codes
 * for launching activities and telling their results apart, string keys for intent extras and
 * broadcasts, string keys for stored settings, and byte codes for categories, modes, states, data
 * types and control commands. Every member is public static final and set from a literal, so each
 * is a compile-time constant that javac copies into the classes that use it. A changed value
 * therefore takes effect only in classes compiled again after the change. The class has no methods
 * and keeps no mutable state, so there is no call order to respect.
 */
package com.nordabex.myhomefit.Fields;

/**
 * Alle Konstanten für einen Datenaustausch.
 */
public class Constants {

    //********************************************************************************************
    // Billing
    //********************************************************************************************
    public static final int REQUESTCODE_BILLINGACTIVITY = 10800;
    public static final int REQUESTCODE_SALESACTIVITY  = 10801;
    //********************************************************************************************
    // Info / Hilfe
    //********************************************************************************************
    public static final int REQUESTCODE_CHANGELOGACTIVITY = 10997;
    public static final int REQUESTCODE_PRIVACYACTIVITY = 10998;
    public static final int REQUESTCODE_THANKSACTIVITY = 10996;
    public static final int REQUESTCODE_ABOUTACTIVITY = 10999;

    //********************************************************************************************
    // RequestCodes
    //********************************************************************************************
    public static final int REQUESTCODE_DEVICELISTACTIVITY = 101;
    /**
     * The largest request code in the class is 10999, well inside 16 bits. This matters if codes
     * pass through the AndroidX FragmentActivity, which rejects request codes that use more than
     * the lower 16 bits, so new codes should stay below 65536.
     */
    public static final int REQUESTCODE_USERACTIVITY = 10101;
    public static final int REQUESTCODE_ANTACTIVITY = 10102;
    public static final int REQUESTCODE_EVENTLISTACTIVITY = 103;
    public static final int REQUESTCODE_PROGRAMLISTACTIVITY = 104;
    public static final int REQUESTCODE_USERLISTACTIVITY = 105;
    public static final int REQUESTCODE_TARGETSETTINGACTIVITY = 107;
    public static final int REQUESTCODE_TARGETACTIVITY = 108;
    public static final int REQUESTCODE_TARGETMAPSVIEWACTIVITY = 109;
    public static final int REQUESTCODE_HOMETRAINERSETTING_ACTIVITY = 1013;
    public static final int REQUESTCODE_SENSORSETTING_ACTIVITY = 1015;
    public static final int REQUESTCODE_EQUIPMENTSELECTION_ACTIVITY = 1016;
    public static final int REQUESTCODE_EVENTACTIVITY = 10104;
    public static final int REQUESTCODE_EVENTCHARTVIEWACTIVITY = 10105;
    public static final int REQUESTCODE_PROGRAMEXTLISTACTIVITY = 10106;
    /**
     * The three numbered codes are consecutive, 10107, 10108 and 10109, so a handler can still
     * tell the three launches apart. Any value put between 10106 and 10110 would collide with one
     * of them or with their neighbours.
     */
    public static final int REQUESTCODE_PROGRAMEXTACTIVITY_1 = 10107;
    public static final int REQUESTCODE_PROGRAMEXTACTIVITY_2 = 10108;
    public static final int REQUESTCODE_PROGRAMEXTACTIVITY_3 = 10109;
    public static final int REQUESTCODE_SHAREACTIVITY = 10110;
    public static final int REQUESTCODE_FIELDVALUESELECTACTIVITY = 10111;
    public static final int REQUESTCODE_CAMERAACTIVITY = 10112;
    public static final int REQUESTCODE_BROADCASTACTIVITY = 10113;
    public static final int REQUESTCODE_BROADCASTEXPLAINACTIVITY = 10114;
    public static final int REQUESTCODE_TARGETMAPSSETTINGSACTIVITY = 1021;
    /**
     * 1020 is declared after 1021. It is the only code in this run whose name lacks ACTIVITY. Only
     * its value matters, and that value is not used elsewhere.
     */
    public static final int REQUESTCODE_MAPSEDITOR = 1020;
    public static final int REQUESTCODE_ASKPRICEACTIVITY = 1022;
    /**
     * The run 1020 to 1025 is contiguous. Values from 1026 up to 1059 are free in this class,
     * while 1060 to 1063 belong to the settings block below.
     */
    public static final int REQUESTCODE_ASK_STRAVA_ACCESSTOKEN = 1023;
    public static final int REQUESTCODE_ASK_TRAININGPEAKS_ACCESSTOKEN = 1024;
    public static final int REQUESTCODE_ASK_RUNALYZE_ACCESSTOKEN = 1025;
    //********************************************************************************************
    // SettingsActivity
    //********************************************************************************************
    public static final int REQUESTCODE_SETTINGSACTIVITY_BILLING = 1060;
    public static final int REQUESTCODE_SETTINGSACTIVITY_DATABACKUP = 1061;
    public static final int REQUESTCODE_SETTINGSACTIVITY_DEBUG = 1062;
    public static final int REQUESTCODE_SETTINGSACTIVITY_EXTENDED = 1063;

    //********************************************************************************************
    // RequestCodes für den Jumpmatrix Aufruf
    //********************************************************************************************
    public static final int REQUESTCODE_JUMPMATRIX = 120;
    //********************************************************************************************
    // RequestCodes für den Einstellungen
    //********************************************************************************************
    public static final int REQUESTCODE_HOMETRAINERSELECTION_ACTIVITY = 1011;
    public static final int REQUESTCODE_SENSORSELECTION_ACTIVITY = 1014;

    //********************************************************************************************
    // Action Broadcast Message
    //********************************************************************************************
    public static final String INTENT_BROADCAST = "intent_broadcast";
    public static final String INTENT_ERROR = "intent_error";
    public static final String INTENT_FINISH = "intent_finish";
    public static final String INTENT_FORCESHOW = "intent_forceshow";
    public static final String INTENT_FIELD_ID = "intent_field_id";
    public static final String INTENT_FIELD_VALUE = "intent_field_value";
    public static final String INTENT_SHOWSTATISTIC = "intent_showstatistic";
    public static final String INTENT_WHATSNEW = "intent_whatsnew";
    public static final String INTENT_FIELD_SCREEN = "intent_field_screen";
    public static final String INTENT_FIRSTSTART = "intent_firststart";
    public static final String INTENT_CONNECTIONSTATE = "intent_connectionstate";
    public static final String INTENT_CHART_MESSAGE = "intent_chart_message";
    public static final String INTENT_BILLINGTYPE = "intent_billingtype";
    public static final String INTENT_BLUETOOTHINFO_EQUIPMENTTYPE = "intent_bluetoothinfo_equipmenttype";
    public static final String INTENT_BLUETOOTHINFO_INFO = "intent_bluetoothinfo_info";
    public static final String INTENT_DEVICESETTINGS_INFO = "intent_devicesettings_info";
    public static final String INTENT_TRACKPARAMETER = "intent_trackparameter";
    public static final String INTENT_ANTPLUS_INFO = "intent_antplus_info";
    public static final String INTENT_HOMETRAINER_TYP = "intent_hometrainer_typ";
    public static final String INTENT_HOMETRAINER_UNIVERSAL = "intent_hometrainer_universal";
    public static final String INTENT_SENSOR_EQUIPMENT = "intent_sensor_equipment";
    public static final String INTENT_HOMETRAINER_SEARCH_BONDED = "intent_hometrainer_search_bonded";
    public static final String INTENT_PROGRAM_FIXEDDATABASE = "intent_program_fixeddatabase";
    public static final String INTENT_STARTTYPE = "intent_starttype";
    /**
     * Unlike their neighbours, these three values are upper case and equal to the constant names.
     * An extra stored under a lower-case spelling of the same words would not be found by a lookup
     * with these constants.
     */
    public static final String INTENT_PROGRAM_ITEM_SHOW_UNDEFINIERT = "INTENT_PROGRAM_ITEM_SHOW_UNDEFINIERT";
    public static final String INTENT_PROGRAM_ITEM_SHOW_COOLDOWN = "INTENT_PROGRAM_ITEM_SHOW_COOLDOWN";
    public static final String INTENT_PROGRAM_ITEM_SHOW_WARMUP = "INTENT_PROGRAM_ITEM_SHOW_WARMUP";
    public static final String INTENT_SHOW_COUNTDOWN = "intent_show_countdown";

    //********************************************************************************************
    // Action Broadcast Message für den Hometrainer
    //********************************************************************************************
    public static final String HOMETRAINERSETTING_BROADCAST_SPEED = "hometrainersetting_broadcast_speed";
    public static final String HOMETRAINERSETTING_BROADCAST_INCLINE = "hometrainersetting_broadcast_incline";
    public static final String HOMETRAINERSETTING_BROADCAST_BASELEVEL = "hometrainersetting_broadcast_baselevel";
    public static final String HOMETRAINERSETTING_BROADCAST_BASEINCLINE = "hometrainersetting_broadcast_baseincline";
    public static final String HOMETRAINERSETTING_BROADCAST_LEVEL = "hometrainersetting_broadcast_level";
    public static final String HOMETRAINERSETTING_BROADCAST_CREDIT = "hometrainersetting_broadcast_credit";
    public static final String HOMETRAINERSETTING_BROADCAST_STARTSTOP = "hometrainersetting_broadcast_startstop";
    public static final String HOMETRAINERSETTING_BROADCAST_UNIQUENAME = "hometrainersetting_broadcast_uniquename";
    public static final String HOMETRAINERSETTING_BROADCAST_GRADPROLEVEL = "hometrainersetting_broadcast_gradprolevel";
    public static final String HOMETRAINERSETTING_BROADCAST_GRADPROINCLINE = "hometrainersetting_broadcast_gradproincline";

    //********************************************************************************************
    // ExtraInfo Message
    //********************************************************************************************
    public static final String INTENT_USER_INFO = "intent_user_info";
    public static final String INTENT_USER_ID_INFO = "intent_user_id_info";
    /**
     * For these two the string does not echo the constant name. INTENT_HOMETRAINER_INFO holds
     * "intent_hardware_id_info" and INTENT_HOMETRAINER_ID_INFO holds "intent_id_info", so a search
     * for text seen at run time has to use the value, not the name.
     */
    public static final String INTENT_HOMETRAINER_INFO = "intent_hardware_id_info";
    public static final String INTENT_HOMETRAINER_ID_INFO = "intent_id_info";
    public static final String INTENT_EVENT_UID = "intent_event_uid";
    /**
     * This key is a different string from INTENT_EVENT_UID, even though it begins with the same
     * text. A receiver has to ask for exactly the key the sender used.
     */
    public static final String INTENT_EVENT_UID_WITHOUT_WC = "intent_event_uid_without_wc";
    public static final String INTENT_EQUIPMENT_SENSOR_UID = "intent_equipment_sensor_uid";
    public static final String INTENT_EQUIPMENT_HOMETRAINER_UID = "intent_equipment_hometrainer_uid";
    public static final String INTENT_SPORT_FINAL_DATA_UID = "intent_sport_final_data_uid";
    public static final String INTENT_PROGRAM_INFO = "intent_program_info";
    public static final String INTENT_PROGRAM_ID_INFO = "intent_program_id_info";
    public static final String INTENT_PROGRAM_ITEM_INFO = "intent_program_item_info";
    public static final String INTENT_PROGRAM_ITEM_EDIT = "intent_program_item_edit";
    public static final String INTENT_SPORTDATA_INFO = "intent_sportdata_info";
    public static final String INTENT_SPORTTARGET_INFO = "intent_sporttarget_info";

    //********************************************************************************************
    // Hometrainer Farben
    //********************************************************************************************
    public static final float COLOR_EVENT_DARKER = 0.5f;
    //********************************************************************************************
    // SharedPreference Settings
    //********************************************************************************************
    public static final String PREF_KEY_BLUETOOTH_HEARTRATE_DEVICE = "pref_key_bluetooth_heartrate_device";
    /**
     * The constant name spells TRAINIG, while the stored key spells training. The stored entry is
     * identified only by the key string.
     */
    public static final String PREF_KEY_BLUETOOTH_TRAINIG_DEVICE = "pref_key_bluetooth_training_device";


    /**
     * Nothing in the class makes two constants hold different strings. Two constants with the same
     * value would read and write the same stored entry.
     */
    public static final String PREF_KEY_DATABASE_VERSION = "pref_key_database_version";
    public static final String PREF_KEY_APP_VERSION = "pref_key_app_version";
    public static final String PREF_KEY_AKTIV_USER_ID = "pref_key_aktiv_user_id";
    public static final String PREF_KEY_CLEAR_HINTS = "pref_key_clear_hints";
    public static final String PREF_KEY_RESET_HINTS = "pref_key_reset_hints";
    public static final String PREF_KEY_DEBUG = "pref_key_debug";
    public static final String PREF_KEY_BUY_ABO = "pref_key_buy_abo";
    public static final String PREF_KEY_BUY_REMOVE_ADS = "pref_key_buy_remove_ads";
    public static final String PREF_KEY_REMOVE_ADS = "pref_key_remove_ads";
    public static final String PREF_KEY_EXIT_APP = "pref_key_exit_app";
    public static final String PREF_KEY_WHATS_NEW = "pref_key_whats_new";
    public static final String PREF_KEY_CHANGELOG = "pref_key_changelog";
    public static final String PREF_KEY_FORCE_LANGUAGE = "pref_key_force_language";
    public static final String PREF_KEY_ABOUT = "pref_key_about";
    /**
     * The numbered help keys run 1 to 3 for big, 1 to 4 for normal and only 1 for small. The digit
     * is part of the key, so each number has its own entry, and a new hint needs a new string so
     * that it does not share state with an existing one.
     */
    public static final String PREF_KEY_HELP_FIELDSPORTBIG_1 = "pref_key_help_fieldsportbig_1";
    public static final String PREF_KEY_HELP_FIELDSPORTBIG_2 = "pref_key_help_fieldsportbig_2";
    public static final String PREF_KEY_HELP_FIELDSPORTBIG_3 = "pref_key_help_fieldsportbig_3";
    public static final String PREF_KEY_HELP_FIELDSPORTNORMAL_1 = "pref_key_help_fieldsportnormal_1";
    public static final String PREF_KEY_HELP_FIELDSPORTNORMAL_2 = "pref_key_help_fieldsportnormal_2";
    public static final String PREF_KEY_HELP_FIELDSPORTNORMAL_3 = "pref_key_help_fieldsportnormal_3";
    public static final String PREF_KEY_HELP_FIELDSPORTNORMAL_4 = "pref_key_help_fieldsportnormal_4";
    public static final String PREF_KEY_HELP_FIELDSPORTSMALL_1 = "pref_key_help_fieldsportsmall_1";
    public static final String PREF_KEY_HELP_TARGETACTIVITY_1 = "pref_key_help_targetactivity_1";
    public static final String PREF_KEY_HELP_EQUIPMENTSELECTIONACTIVITY_1 = "pref_key_help_equipmentselectionactivity_1";
    public static final String PREF_KEY_HELP_PROGRAMEXTEDITORACTIVITY_1 = "pref_key_help_programexteditoractivity_1";

    /**
     * Position and size of the floating window are stored separately for landscape and portrait:
     * two coordinates and one size per orientation, six keys in all. The names and the values both
     * spell FLOATIN, so they agree with each other.
     */
    public static final String PREF_KEY_FLOATIN_WINDOW_LANDSCAPE_POS_X = "pref_key_floatin_window_landscape_pos_x";
    public static final String PREF_KEY_FLOATIN_WINDOW_LANDSCAPE_POS_Y = "pref_key_floatin_window_landscape_pos_y";
    public static final String PREF_KEY_FLOATIN_WINDOW_PORTRAIT_POS_X = "pref_key_floatin_window_portrait_pos_x";
    public static final String PREF_KEY_FLOATIN_WINDOW_PORTRAIT_POS_Y = "pref_key_floatin_window_portrait_pos_y";
    public static final String PREF_KEY_FLOATIN_WINDOW_LANDSCAPE_SIZE = "pref_key_floatin_window_landscape_size";
    public static final String PREF_KEY_FLOATIN_WINDOW_PORTRAIT_SIZE = "pref_key_floatin_window_portrait_size";

    /**
     * PREF_KEY_PRIVACY and PREF_KEY_PRIVACY_ACCEPT differ only by a suffix, yet they are two
     * independent entries. A lookup of one never returns the other.
     */
    public static final String PREF_KEY_PRIVACY = "pref_key_privacy";
    public static final String PREF_KEY_PRIVACY_ACCEPT = "pref_key_privacy_accept";
    public static final String PREF_KEY_THANKS = "pref_key_thanks";
    public static final String PREF_KEY_SEND_DEBUG = "pref_key_send_debug";
    public static final String PREF_KEY_ASK_USER = "pref_key_ask_user";
    public static final String PREF_KEY_RATE = "pref_key_rate";

    /**
     * These three keys have the same shape. The trailing digit is part of the string, so each
     * refers to its own entry.
     */
    public static final String PREF_KEY_BUY_SPENDE_1 = "pref_key_buy_spende_1";
    public static final String PREF_KEY_BUY_SPENDE_2 = "pref_key_buy_spende_2";
    public static final String PREF_KEY_BUY_SPENDE_3 = "pref_key_buy_spende_3";

    public static final String PREF_KEY_BACKUP = "pref_key_backup";
    public static final String PREF_KEY_BACKUP_AUTO = "pref_key_backup_auto";
    public static final String PREF_KEY_RESTORE = "pref_key_restore";

    public static final String PREF_KEY_EXTERNDISPLAY = "pref_key_externdisplay";

    public static final String PREF_KEY_RESET_FLOATING_WIDGET = "pref_key_reset_floating_widget";

    /**
     * These three background-permission keys share a prefix but are separate entries. The _DEVIDER
     * key is not part of PREF_KEY_RESET_BACKGROUND_PERMISSION, even though that key's string is a
     * prefix of it.
     */
    public static final String PREF_KEY_RESET_BACKGROUND_PERMISSION_DEVIDER = "pref_key_reset_background_permission_devider";
    public static final String PREF_KEY_RESET_BACKGROUND_PERMISSION = "pref_key_reset_background_permission";
    public static final String PREF_KEY_DONT_WANT_BACKGROUND_PERMISSION = "pref_key_dont_want_background_permission";

    /**
     * These three share keys begin with preference_key_ instead of pref_key_ or
     * local_preference_key_, so a search for either of those prefixes misses them. The trailing
     * digit 1 to 3 selects the entry.
     */
    public static final String PREFERENCE_KEY_UI_SHARE_FELD_1 = "preference_key_ui_share_feld_1";
    public static final String PREFERENCE_KEY_UI_SHARE_FELD_2 = "preference_key_ui_share_feld_2";
    public static final String PREFERENCE_KEY_UI_SHARE_FELD_3 = "preference_key_ui_share_feld_3";

    /**
     * The keys with the local_preference_key_user_ prefix cover the profile first. Then, for each
     * of strava, trainingpeaks and runalyze, the same six suffixes recur: accesstoken,
     * athlete_name, connect, disconnect, info and upload, eighteen keys in all.
     */
    public static final String LOCAL_PREFERENCE_KEY_USER_NAME = "local_preference_key_user_name";
    public static final String LOCAL_PREFERENCE_KEY_USER_FTP = "local_preference_key_user_ftp";
    public static final String LOCAL_PREFERENCE_KEY_USER_HEIGHT = "local_preference_key_user_height";
    public static final String LOCAL_PREFERENCE_KEY_USER_WEIGHT = "local_preference_key_user_weight";
    public static final String LOCAL_PREFERENCE_KEY_USER_SEX = "local_preference_key_user_sex";
    public static final String LOCAL_PREFERENCE_KEY_USER_BIRTHDAY = "local_preference_key_user_birthday";
    public static final String LOCAL_PREFERENCE_KEY_USER_STRAVA_ACCESSTOKEN = "local_preference_key_user_strava_accesstoken";
    public static final String LOCAL_PREFERENCE_KEY_USER_STRAVA_ATHLETE_NAME = "local_preference_key_user_strava_athlete_name";
    public static final String LOCAL_PREFERENCE_KEY_USER_STRAVA_CONNECT = "local_preference_key_user_strava_connect";
    public static final String LOCAL_PREFERENCE_KEY_USER_STRAVA_DISCONNECT = "local_preference_key_user_strava_disconnect";
    public static final String LOCAL_PREFERENCE_KEY_USER_STRAVA_INFO = "local_preference_key_user_strava_info";
    public static final String LOCAL_PREFERENCE_KEY_USER_STRAVA_UPLOAD = "local_preference_key_user_strava_upload";
    public static final String LOCAL_PREFERENCE_KEY_USER_TRAININGPEAKS_ACCESSTOKEN = "local_preference_key_user_trainingpeaks_accesstoken";
    public static final String LOCAL_PREFERENCE_KEY_USER_TRAININGPEAKS_ATHLETE_NAME = "local_preference_key_user_trainingpeaks_athlete_name";
    public static final String LOCAL_PREFERENCE_KEY_USER_TRAININGPEAKS_CONNECT = "local_preference_key_user_trainingpeaks_connect";
    public static final String LOCAL_PREFERENCE_KEY_USER_TRAININGPEAKS_DISCONNECT = "local_preference_key_user_trainingpeaks_disconnect";
    public static final String LOCAL_PREFERENCE_KEY_USER_TRAININGPEAKS_INFO = "local_preference_key_user_trainingpeaks_info";
    public static final String LOCAL_PREFERENCE_KEY_USER_TRAININGPEAKS_UPLOAD = "local_preference_key_user_trainingpeaks_upload";
    public static final String LOCAL_PREFERENCE_KEY_USER_RUNALYZE_ACCESSTOKEN = "local_preference_key_user_runalyze_accesstoken";
    public static final String LOCAL_PREFERENCE_KEY_USER_RUNALYZE_ATHLETE_NAME = "local_preference_key_user_runalyze_athlete_name";
    public static final String LOCAL_PREFERENCE_KEY_USER_RUNALYZE_CONNECT = "local_preference_key_user_runalyze_connect";
    public static final String LOCAL_PREFERENCE_KEY_USER_RUNALYZE_DISCONNECT = "local_preference_key_user_runalyze_disconnect";
    public static final String LOCAL_PREFERENCE_KEY_USER_RUNALYZE_INFO = "local_preference_key_user_runalyze_info";
    public static final String LOCAL_PREFERENCE_KEY_USER_RUNALYZE_UPLOAD = "local_preference_key_user_runalyze_upload";
    /**
     * googlefit has connect, disconnect, upload and delete_all keys here, and its email key is
     * declared further down among the garmin keys. garmin has username, password, info and upload,
     * but no connect or disconnect key.
     */
    public static final String LOCAL_PREFERENCE_KEY_USER_GOOGLEFIT_CONNECT = "local_preference_key_user_googlefit_connect";
    public static final String LOCAL_PREFERENCE_KEY_USER_GOOGLEFIT_DISCONNECT = "local_preference_key_user_googlefit_disconnect";
    public static final String LOCAL_PREFERENCE_KEY_USER_GOOGLEFIT_UPLOAD = "local_preference_key_user_googlefit_upload";
    public static final String LOCAL_PREFERENCE_KEY_USER_GOOGLEFIT_DELETE_ALL = "local_preference_key_user_googlefit_delete_all";
    public static final String LOCAL_PREFERENCE_KEY_USER_GARMIN_USERNAME = "local_preference_key_user_garmin_username";
    public static final String LOCAL_PREFERENCE_KEY_USER_GARMIN_PASSWORD = "local_preference_key_user_garmin_password";
    public static final String LOCAL_PREFERENCE_KEY_USER_GARMIN_INFO = "local_preference_key_user_garmin_info";
    public static final String LOCAL_PREFERENCE_KEY_USER_GARMIN_UPLOAD = "local_preference_key_user_garmin_upload";
    public static final String LOCAL_PREFERENCE_KEY_USER_GOOGLEFIT_EMAIL = "local_preference_key_user_googlefit_email";
    /**
     * The export keys cover three file formats, csv, fit and tcx, plus settings and the four
     * services garmin, trainingpeaks, strava and googlefit. Each format or target is an
     * independent key.
     */
    public static final String LOCAL_PREFERENCE_KEY_USER_EXPORT_CSV = "local_preference_key_user_export_csv";
    public static final String LOCAL_PREFERENCE_KEY_USER_EXPORT_FIT = "local_preference_key_user_export_fit";
    public static final String LOCAL_PREFERENCE_KEY_USER_EXPORT_TCX = "local_preference_key_user_export_tcx";
    public static final String LOCAL_PREFERENCE_KEY_USER_EXPORT_SETTINGS = "local_preference_key_user_export_settings";
    public static final String LOCAL_PREFERENCE_KEY_USER_EXPORT_GARMIN = "local_preference_key_user_export_garmin";
    public static final String LOCAL_PREFERENCE_KEY_USER_EXPORT_TRAININGPEAKS = "local_preference_key_user_export_trainingpeaks";
    public static final String LOCAL_PREFERENCE_KEY_USER_EXPORT_STRAVA = "local_preference_key_user_export_strava";
    public static final String LOCAL_PREFERENCE_KEY_USER_EXPORT_GOOGLEFIT = "local_preference_key_user_export_googlefit";


    /**
     * There is one step-width key per quantity, five in all: speed, watt, hrc, rpm and spm.
     */
    public static final String LOCAL_PREFERENCE_KEY_PROGRAM_SPEED_SCHRITTWEITE = "local_preference_key_program_speed_schrittweite";
    public static final String LOCAL_PREFERENCE_KEY_PROGRAM_WATT_SCHRITTWEITE = "local_preference_key_program_watt_schrittweite";
    public static final String LOCAL_PREFERENCE_KEY_PROGRAM_HRC_SCHRITTWEITE = "local_preference_key_program_hrc_schrittweite";
    public static final String LOCAL_PREFERENCE_KEY_PROGRAM_RPM_SCHRITTWEITE = "local_preference_key_program_rpm_schrittweite";
    public static final String LOCAL_PREFERENCE_KEY_PROGRAM_SPM_SCHRITTWEITE = "local_preference_key_program_spm_schrittweite";

    /**
     * This string is a prefix of the five step-width keys above but is a separate entry.
     * Exact-match lookups treat them as unrelated.
     */
    public static final String LOCAL_PREFERENCE_KEY_PROGRAM = "local_preference_key_program";

    /**
     * Several map settings pair a value key with a _CATEGORY key: marker, inclineprolevel,
     * distancebetweencalc and distancestreetviearound. The incline level is split further into
     * separate negativ and positiv keys, and marker also has a color key.
     */
    public static final String LOCAL_PREFERENCE_KEY_MAPS_MARKER= "local_preference_key_maps_marker";
    public static final String LOCAL_PREFERENCE_KEY_MAPS_MARKER_CATEGORY = "local_preference_key_maps_marker_category";
    public static final String LOCAL_PREFERENCE_KEY_MAPS_MARKER_COLOR = "local_preference_key_maps_marker_color";
    public static final String LOCAL_PREFERENCE_KEY_MAPS_INCLINEPROLEVELNEGATIV = "local_preference_key_maps_inclineprolevelnegativ";
    public static final String LOCAL_PREFERENCE_KEY_MAPS_INCLINEPROLEVELPOSITIV= "local_preference_key_maps_inclineprolevelpositiv";
    public static final String LOCAL_PREFERENCE_KEY_MAPS_INCLINEPROLEVEL_CATEGORY = "local_preference_key_maps_inclineprolevel_category";
    public static final String LOCAL_PREFERENCE_KEY_MAPS_DISTANCEBETWEENCALC = "local_preference_key_maps_distancebetweencalc";
    public static final String LOCAL_PREFERENCE_KEY_MAPS_DISTANCEBETWEENCALC_CATEGORY = "local_preference_key_maps_distancebetweencalc_category";
    public static final String LOCAL_PREFERENCE_KEY_MAPS_DISTANCESTREETVIEAROUND = "local_preference_key_maps_distancestreetviearound";
    public static final String LOCAL_PREFERENCE_KEY_MAPS_DISTANCESTREETVIEAROUND_CATEGORY = "local_preference_key_maps_distancestreetviearound_category";

    public static final String LOCAL_PREFERENCE_KEY_MAPS_SLOPE_LINE_WIDTH= "local_preference_key_maps_slope_line_width";
    public static final String LOCAL_PREFERENCE_KEY_MAPS_SLOPE_LINE_COLOR_AKTIV= "local_preference_key_maps_slope_line_color_aktiv";


    /**
     * This string is a prefix of every map key above, yet it is its own key. Only an exact match
     * finds it.
     */
    public static final String LOCAL_PREFERENCE_KEY_MAPS = "local_preference_key_maps";

    /**
     * SENSORSETTING and the SENSORSETTING_ keys that follow lack the local_preference_key_ prefix
     * that the lower-case-named sensor keys below carry. The two sets hold different strings even
     * where the remaining words match; for example, sensorsetting_record_spo2 differs from
     * local_preference_key_sensorsetting_spo2_record.
     */
    public static final String SENSORSETTING = "sensorsetting";

    public static final String SENSORSETTING_RECORD_RPM = "sensorsetting_record_rpm";
    public static final String SENSORSETTING_RECORD_HRC = "sensorsetting_record_hrc";
    public static final String SENSORSETTING_RECORD_SPEED = "sensorsetting_record_speed";
    public static final String SENSORSETTING_RECORD_WATT = "sensorsetting_record_watt";

    /**
     * Of the nine record keys in this group (rpm, hrc, speed, watt, spo2, temp, battery, hrv and
     * ecg), only spo2, temp and battery have a matching interval key just below.
     */
    public static final String SENSORSETTING_RECORD_SPO2 = "sensorsetting_record_spo2";
    public static final String SENSORSETTING_RECORD_TEMP = "sensorsetting_record_temp";
    public static final String SENSORSETTING_RECORD_BATTERY = "sensorsetting_record_battery";
    public static final String SENSORSETTING_RECORD_HRV = "sensorsetting_record_hrv";
    public static final String SENSORSETTING_RECORD_ECG = "sensorsetting_record_ecg";
    /**
     * From here on several constant names are lower case and equal to their string values. They
     * are public static final like the rest, and the casing changes nothing about how they behave.
     */
    public static final String local_preference_key_sensorsetting_main_optional = "local_preference_key_sensorsetting_main_optional";
    public static final String local_preference_key_sensorsetting_main_warn = "local_preference_key_sensorsetting_main_warn";
    public static final String local_preference_key_sensorsetting_main_optional_speed = "local_preference_key_sensorsetting_main_optional_speed";
    public static final String local_preference_key_sensorsetting_main_title = "local_preference_key_sensorsetting_main_title";
    public static final String SENSORSETTING_RECORD_INTERVAL_SPO2="sensorsetting_record_interval_spo2";
    public static final String SENSORSETTING_RECORD_INTERVAL_TEMP="sensorsetting_record_interval_temp";
    public static final String SENSORSETTING_RECORD_INTERVAL_BATTERY="sensorsetting_record_interval_battery";

    /**
     * The speed calibration factor has two keys: this one, and one with the local_preference_key_
     * prefix at the end of this group. They are separate entries.
     */
    public static final String SENSORSETTING_CALIBRATION_FACTOR_SPEED = "sensorsetting_calibration_factor_speed";

    public static final String local_preference_key_sensorsetting_sensor_aktiv = "local_preference_key_sensorsetting_sensor_aktiv";

    public static final String local_preference_key_sensorsetting_speed_record = "local_preference_key_sensorsetting_speed_record";
    /**
     * Among the local sensor keys, hrc uses an _aktiv suffix, while speed, ecg, hrv, spo2, temp
     * and battery use _record. The suffix is part of the stored key.
     */
    public static final String local_preference_key_sensorsetting_hrc_aktiv = "local_preference_key_sensorsetting_hrc_aktiv";
    public static final String local_preference_key_sensorsetting_ecg_record = "local_preference_key_sensorsetting_ecg_record";
    public static final String local_preference_key_sensorsetting_hrv_record = "local_preference_key_sensorsetting_hrv_record";

    public static final String local_preference_key_sensorsetting_spo2_record = "local_preference_key_sensorsetting_spo2_record";
    public static final String local_preference_key_sensorsetting_temp_record = "local_preference_key_sensorsetting_temp_record";
    public static final String local_preference_key_sensorsetting_battery_record = "local_preference_key_sensorsetting_battery_record";

    /**
     * Interval keys again exist only for spo2, temp and battery, mirroring the three
     * SENSORSETTING_RECORD_INTERVAL_ constants above.
     */
    public static final String local_preference_key_sensorsetting_spo2_record_interval="local_preference_key_sensorsetting_spo2_record_interval";
    public static final String local_preference_key_sensorsetting_temp_record_interval="local_preference_key_sensorsetting_temp_record_interval";
    public static final String local_preference_key_sensorsetting_battery_record_interval="local_preference_key_sensorsetting_battery_record_interval";

    public static final String local_preference_key_sensorsetting_speed_calibration_factor = "local_preference_key_sensorsetting_speed_calibration_factor";

    /**
     * The bare hometrainersetting_jumpmatrix key is a separate entry from the seven keys that
     * extend it: level, minrpm, watt_aktiv, ftp_aktiv, gerade_m, gerade_b and items.
     */
    public static final String hometrainersetting_jumpmatrix = "hometrainersetting_jumpmatrix";
    public static final String hometrainersetting_jumpmatrix_level = "hometrainersetting_jumpmatrix_level";
    public static final String hometrainersetting_jumpmatrix_minrpm = "hometrainersetting_jumpmatrix_minrpm";
    public static final String hometrainersetting_jumpmatrix_watt_aktiv = "hometrainersetting_jumpmatrix_watt_aktiv";
    public static final String hometrainersetting_jumpmatrix_ftp_aktiv = "hometrainersetting_jumpmatrix_ftp_aktiv";
    public static final String hometrainersetting_jumpmatrix_gerade_m = "hometrainersetting_jumpmatrix_gerade_m";
    public static final String hometrainersetting_jumpmatrix_gerade_b = "hometrainersetting_jumpmatrix_gerade_b";
    public static final String hometrainersetting_jumpmatrix_items = "hometrainersetting_jumpmatrix_items";

    /**
     * HOMETRAINERSETTING_BROADCAST is declared here, apart from the ten
     * HOMETRAINERSETTING_BROADCAST_ keys near the top of the class. Its value is the common start
     * of all ten, but it equals none of them.
     */
    public static final String HOMETRAINERSETTING_BROADCAST = "hometrainersetting_broadcast";

    /**
     * Data-field keys come in three layouts, normal, small and big, each with fields 1 to 8, which
     * makes 24 keys.
     */
    public static final String local_preference_key_hometrainersetting_normal_datafield_1 = "local_preference_key_hometrainersetting_normal_datafield_1";
    public static final String local_preference_key_hometrainersetting_normal_datafield_2 = "local_preference_key_hometrainersetting_normal_datafield_2";
    public static final String local_preference_key_hometrainersetting_normal_datafield_3 = "local_preference_key_hometrainersetting_normal_datafield_3";
    public static final String local_preference_key_hometrainersetting_normal_datafield_4 = "local_preference_key_hometrainersetting_normal_datafield_4";
    public static final String local_preference_key_hometrainersetting_normal_datafield_5 = "local_preference_key_hometrainersetting_normal_datafield_5";
    public static final String local_preference_key_hometrainersetting_normal_datafield_6 = "local_preference_key_hometrainersetting_normal_datafield_6";
    public static final String local_preference_key_hometrainersetting_normal_datafield_7 = "local_preference_key_hometrainersetting_normal_datafield_7";
    public static final String local_preference_key_hometrainersetting_normal_datafield_8 = "local_preference_key_hometrainersetting_normal_datafield_8";

    public static final String local_preference_key_hometrainersetting_normal_image = "local_preference_key_hometrainersetting_normal_image";

    public static final String local_preference_key_hometrainersetting_small_datafield_1 = "local_preference_key_hometrainersetting_small_datafield_1";
    public static final String local_preference_key_hometrainersetting_small_datafield_2 = "local_preference_key_hometrainersetting_small_datafield_2";
    public static final String local_preference_key_hometrainersetting_small_datafield_3 = "local_preference_key_hometrainersetting_small_datafield_3";
    public static final String local_preference_key_hometrainersetting_small_datafield_4 = "local_preference_key_hometrainersetting_small_datafield_4";
    public static final String local_preference_key_hometrainersetting_small_datafield_5 = "local_preference_key_hometrainersetting_small_datafield_5";
    public static final String local_preference_key_hometrainersetting_small_datafield_6 = "local_preference_key_hometrainersetting_small_datafield_6";
    public static final String local_preference_key_hometrainersetting_small_datafield_7 = "local_preference_key_hometrainersetting_small_datafield_7";
    public static final String local_preference_key_hometrainersetting_small_datafield_8 = "local_preference_key_hometrainersetting_small_datafield_8";

    /**
     * Normal and big have one image key each, while small has two, one for land and one for port.
     */
    public static final String local_preference_key_hometrainersetting_small_image_land = "local_preference_key_hometrainersetting_small_image_land";
    public static final String local_preference_key_hometrainersetting_small_image_port = "local_preference_key_hometrainersetting_small_image_port";

    public static final String local_preference_key_hometrainersetting_big_datafield_1 = "local_preference_key_hometrainersetting_big_datafield_1";
    public static final String local_preference_key_hometrainersetting_big_datafield_2 = "local_preference_key_hometrainersetting_big_datafield_2";
    public static final String local_preference_key_hometrainersetting_big_datafield_3 = "local_preference_key_hometrainersetting_big_datafield_3";
    public static final String local_preference_key_hometrainersetting_big_datafield_4 = "local_preference_key_hometrainersetting_big_datafield_4";
    public static final String local_preference_key_hometrainersetting_big_datafield_5 = "local_preference_key_hometrainersetting_big_datafield_5";
    public static final String local_preference_key_hometrainersetting_big_datafield_6 = "local_preference_key_hometrainersetting_big_datafield_6";
    public static final String local_preference_key_hometrainersetting_big_datafield_7 = "local_preference_key_hometrainersetting_big_datafield_7";
    public static final String local_preference_key_hometrainersetting_big_datafield_8 = "local_preference_key_hometrainersetting_big_datafield_8";

    public static final String local_preference_key_hometrainersetting_big_image = "local_preference_key_hometrainersetting_big_image";

    /**
     * These four sound keys are independent. local_preference_key_hometrainersetting_sound is a
     * string prefix of the other three but does not stand for them.
     */
    public static final String local_preference_key_hometrainersetting_sound_volume = "local_preference_key_hometrainersetting_sound_volume";
    public static final String local_preference_key_hometrainersetting_sound = "local_preference_key_hometrainersetting_sound";
    public static final String local_preference_key_hometrainersetting_sound_next = "local_preference_key_hometrainersetting_sound_next";
    public static final String local_preference_key_hometrainersetting_sound_end = "local_preference_key_hometrainersetting_sound_end";

    /**
     * Many hometrainer options below pair an _aktiv switch with a base key, plus _value, _info or
     * other detail keys. Every part is its own stored entry, so switching a feature off through
     * its _aktiv key does not remove its value key.
     */
    public static final String local_preference_key_hometrainersetting_laufband_ramp_up_time = "local_preference_key_hometrainersetting_laufband_ramp_up_time";
    public static final String local_preference_key_hometrainersetting_laufband_ramp_up_time_value = "local_preference_key_hometrainersetting_laufband_ramp_up_time_value";
    public static final String local_preference_key_hometrainersetting_laufband_iconsole_alternative = "local_preference_key_hometrainersetting_laufband_iconsole_alternative";
    public static final String local_preference_key_hometrainersetting_laufband_iconsole_alternative_aktiv= "local_preference_key_hometrainersetting_laufband_iconsole_alternative_aktiv";

    public static final String local_preference_key_hometrainersetting_calorie_calc_aktiv = "local_preference_key_hometrainersetting_calorie_calc_aktiv";
    public static final String local_preference_key_hometrainersetting_calorie_calc = "local_preference_key_hometrainersetting_calorie_calc";
    public static final String local_preference_key_hometrainersetting_calorie_calc_info = "local_preference_key_hometrainersetting_calorie_calc_info";
    public static final String local_preference_key_hometrainersetting_calorie_calc_no_hr_value= "local_preference_key_hometrainersetting_calorie_calc_no_hr_value";

    public static final String local_preference_key_hometrainersetting_raddurchmesser_aktiv = "local_preference_key_hometrainersetting_raddurchmesser_aktiv";
    public static final String local_preference_key_hometrainersetting_raddurchmesser = "local_preference_key_hometrainersetting_raddurchmesser";
    public static final String local_preference_key_hometrainersetting_raddurchmesser_info = "local_preference_key_hometrainersetting_raddurchmesser_info";
    public static final String local_preference_key_hometrainersetting_raddurchmesser_value = "local_preference_key_hometrainersetting_raddurchmesser_value";

    public static final String local_preference_key_hometrainersetting_rpm_calc_distance_aktiv = "local_preference_key_hometrainersetting_rpm_calc_distance_aktiv";
    public static final String local_preference_key_hometrainersetting_rpm_calc_distance = "local_preference_key_hometrainersetting_rpm_calc_distance";
    public static final String local_preference_key_hometrainersetting_rpm_calc_distance_from_workout = "local_preference_key_hometrainersetting_rpm_calc_distance_from_workout";
    public static final String local_preference_key_hometrainersetting_rpm_calc_distance_per_revolution= "local_preference_key_hometrainersetting_rpm_calc_distance_per_revolution";

    public static final String local_preference_key_hometrainersetting_spm_berechnung_aktiv = "local_preference_key_hometrainersetting_spm_berechnung_aktiv";
    public static final String local_preference_key_hometrainersetting_spm_berechnung = "local_preference_key_hometrainersetting_spm_berechnung";

    public static final String local_preference_key_hometrainersetting_speed_reduzierung_aktiv = "local_preference_key_hometrainersetting_speed_reduzierung_aktiv";
    public static final String local_preference_key_hometrainersetting_speed_reduzierung = "local_preference_key_hometrainersetting_speed_reduzierung";
    public static final String local_preference_key_hometrainersetting_speed_reduzierung_percent = "local_preference_key_hometrainersetting_speed_reduzierung_percent";

    public static final String local_preference_key_hometrainersetting_stroke_laenge_aktiv= "local_preference_key_hometrainersetting_stroke_laenge_aktiv";
    public static final String local_preference_key_hometrainersetting_stroke_laenge= "local_preference_key_hometrainersetting_stroke_laenge";
    public static final String local_preference_key_hometrainersetting_stroke_laenge_distance = "local_preference_key_hometrainersetting_stroke_laenge_distance";
    public static final String local_preference_key_hometrainersetting_stroke_laenge_dynamisch = "local_preference_key_hometrainersetting_stroke_laenge_dynamisch";

    /**
     * lap and export_fake each pair a base key with a _value key and have no _aktiv key.
     */
    public static final String local_preference_key_hometrainersetting_lap = "local_preference_key_hometrainersetting_lap";
    public static final String local_preference_key_hometrainersetting_lap_value = "local_preference_key_hometrainersetting_lap_value";

    public static final String local_preference_key_hometrainersetting_export_fake = "local_preference_key_hometrainersetting_export_fake";
    public static final String local_preference_key_hometrainersetting_export_fake_value = "local_preference_key_hometrainersetting_export_fake_value";

    /**
     * Device value, serial number and software version are stored under three separate keys with
     * no base or _aktiv key of their own.
     */
    public static final String local_preference_key_hometrainersetting_export_device_value= "local_preference_key_hometrainersetting_export_device_value";
    public static final String local_preference_key_hometrainersetting_export_device_serialnumber= "local_preference_key_hometrainersetting_export_device_serialnumber";
    public static final String local_preference_key_hometrainersetting_export_device_softwareversion= "local_preference_key_hometrainersetting_export_device_softwareversion";

    public static final String local_preference_key_hometrainersetting_speed_calc_distance_aktiv = "local_preference_key_hometrainersetting_speed_calc_distance_aktiv";
    public static final String local_preference_key_hometrainersetting_speed_calc_distance = "local_preference_key_hometrainersetting_speed_calc_distance";

    /**
     * Speed from watt has an _aktiv switch, a base key and an _info key. Four parameter keys
     * follow for temperatur, meereshoehe, wind and weight_bike.
     */
    public static final String local_preference_key_hometrainersetting_speed_calc_with_watt_aktiv = "local_preference_key_hometrainersetting_speed_calc_with_watt_aktiv";
    public static final String local_preference_key_hometrainersetting_speed_calc_with_watt = "local_preference_key_hometrainersetting_speed_calc_with_watt";
    public static final String local_preference_key_hometrainersetting_speed_calc_with_watt_info = "local_preference_key_hometrainersetting_speed_calc_with_watt_info";

    public static final String local_preference_key_hometrainersetting_speed_calc_with_watt_temperatur = "local_preference_key_hometrainersetting_speed_calc_with_watt_temperatur";
    public static final String local_preference_key_hometrainersetting_speed_calc_with_watt_meereshoehe= "local_preference_key_hometrainersetting_speed_calc_with_watt_meereshoehe";
    public static final String local_preference_key_hometrainersetting_speed_calc_with_watt_wind= "local_preference_key_hometrainersetting_speed_calc_with_watt_wind";
    public static final String local_preference_key_hometrainersetting_speed_calc_with_watt_weight_bike= "local_preference_key_hometrainersetting_speed_calc_with_watt_weight_bike";

    /**
     * hometrainersettingfragment_buttonnormal lacks the local_preference_key_ prefix and so
     * differs from local_preference_key_hometrainersetting_buttonnormal below. The numbered button
     * keys run 1 to 12. buttonnormal_1 is a string prefix of buttonnormal_10, _11 and _12, but all
     * four are distinct keys.
     */
    public static final String hometrainersettingfragment_buttonnormal = "hometrainersettingfragment_buttonnormal";
    public static final String local_preference_key_hometrainersetting_buttonnormal_aktiv = "local_preference_key_hometrainersetting_buttonnormal_aktiv";
    public static final String local_preference_key_hometrainersetting_buttonnormal = "local_preference_key_hometrainersetting_buttonnormal";
    public static final String local_preference_key_hometrainersetting_buttonnormal_1 = "local_preference_key_hometrainersetting_buttonnormal_1";
    public static final String local_preference_key_hometrainersetting_buttonnormal_2 = "local_preference_key_hometrainersetting_buttonnormal_2";
    public static final String local_preference_key_hometrainersetting_buttonnormal_3 = "local_preference_key_hometrainersetting_buttonnormal_3";
    public static final String local_preference_key_hometrainersetting_buttonnormal_4 = "local_preference_key_hometrainersetting_buttonnormal_4";
    public static final String local_preference_key_hometrainersetting_buttonnormal_5 = "local_preference_key_hometrainersetting_buttonnormal_5";
    public static final String local_preference_key_hometrainersetting_buttonnormal_6 = "local_preference_key_hometrainersetting_buttonnormal_6";
    public static final String local_preference_key_hometrainersetting_buttonnormal_7 = "local_preference_key_hometrainersetting_buttonnormal_7";
    public static final String local_preference_key_hometrainersetting_buttonnormal_8 = "local_preference_key_hometrainersetting_buttonnormal_8";
    public static final String local_preference_key_hometrainersetting_buttonnormal_9 = "local_preference_key_hometrainersetting_buttonnormal_9";
    public static final String local_preference_key_hometrainersetting_buttonnormal_10 = "local_preference_key_hometrainersetting_buttonnormal_10";
    public static final String local_preference_key_hometrainersetting_buttonnormal_11 = "local_preference_key_hometrainersetting_buttonnormal_11";
    public static final String local_preference_key_hometrainersetting_buttonnormal_12 = "local_preference_key_hometrainersetting_buttonnormal_12";


    /**
     * The self-evaluation option is an _aktiv switch plus a base key, following the same pattern
     * as the options above.
     */
    public static final String local_preference_key_hometrainersetting_self_evaluation_aktiv = "local_preference_key_hometrainersetting_self_evaluation_aktiv";
    public static final String local_preference_key_hometrainersetting_self_evaluation = "local_preference_key_hometrainersetting_self_evaluation";

    /**
     * The mode values 0 to 6 are consecutive. Java bytes are signed, but every byte constant in
     * the class is below 0x80, so widening one to int leaves it unchanged; SYS_MODE_MATCH, for
     * example, stays 6.
     */
    public static final byte SYS_MODE_NORMAL = 0;
    public static final byte SYS_MODE_TIMER = 1;
    public static final byte SYS_MODE_DISTANCE = 2;
    public static final byte SYS_MODE_CALORIE = 3;
    public static final byte SYS_MODE_STEPS = 4;
    public static final byte SYS_MODE_PROGRAMS = 5;
    public static final byte SYS_MODE_MATCH = 6;

    /**
     * The category bytes are given as char literals. javac accepts a char constant in a byte field
     * when its value fits, and 'P' through 'T' are five consecutive codes, 0x50 to 0x54.
     */
    public static final byte SYS_INFO = 'P';
    public static final byte SYS_STATUS = 'Q';
    public static final byte SYS_DATA = 'R';
    public static final byte SYS_CONTROL = 'S';
    public static final byte SYS_KEY = 'T';

    /**
     * Numeric codes overlap across groups. 0x02 is INFO_SPEED, STATUS_START, DATA_SPEED and
     * CONTROL_RUN at once, so a lone byte can be read only once its group is known.
     */
    public static final byte INFO_MODEL = 0x00;
    public static final byte INFO_DATE = 0x01;
    public static final byte INFO_SPEED = 0x02;
    public static final byte INFO_INCLINE = 0x03;
    public static final byte INFO_TOTAL = 0x04;

    /**
     * Status codes run from 0x00 to 0x07 and then jump to 0x0A for paused. 0x08 and 0x09 have no
     * status constant here.
     */
    public static final byte STATUS_NORMAL    =       0x00;
    public static final byte STATUS_END       =       0x01;
    public static final byte STATUS_START     =       0x02;
    public static final byte STATUS_RUNNING   =       0x03;
    public static final byte STATUS_STOPPING  =       0x04;
    public static final byte STATUS_ERROR     =       0x05;
    public static final byte STATUS_SAFETY    =       0x06;
    public static final byte STATUS_STUDY     =       0x07;
    public static final byte STATUS_PAUSED    =       0x0A;

    /**
     * The data codes 0x00 to 0x04 are contiguous and share every value with INFO_MODEL through
     * INFO_TOTAL above.
     */
    public static final byte DATA_SPORT       =       0x00;
    public static final byte DATA_INFO        =       0x01;
    public static final byte DATA_SPEED       =       0x02;
    public static final byte DATA_INCLINE     =       0x03;
    public static final byte DATA_CACHECACHE  =       0x04;

    /**
     * Control codes run from 0x00 to 0x05, then 0x0A for pause and 0x09 for continue, declared in
     * that order. Pause has the same value as STATUS_PAUSED, 0x0A.
     */
    public static final byte CONTROL_USER     =       0x00;
    public static final byte CONTROL_START    =       0x01;
    public static final byte CONTROL_RUN      =       0x02;
    public static final byte CONTROL_STOP     =       0x03;
    public static final byte CONTROL_SPEED    =       0x04;
    public static final byte CONTROL_INCLINE  =       0x05;
    public static final byte CONTROL_PAUSE    =       0x0A;
    public static final byte CONTROL_CONTINUE =       0x09;
}
