/*
 * Sends each control call from the service layer to one device connector, chosen by the
 * HometrainerType given at construction, and passes that connector's events back to a listener the
 * caller supplies. The constructor creates the connector for the type and gives it this object as
 * its listener. After that, each command method switches on the same final type to reach that
 * instance and passes its arguments through unchanged. Device events arrive in the
 * Connector_Interface overrides at the end and go on to the callback unless it is null. destroy()
 * releases and clears the connector, and no dispatch method may be called after it.
 */
package com.nordabex.myhomefit.Service;

import android.content.Context;

import com.nordabex.myhomefit.Fields.BluetoothInfo;
import com.nordabex.myhomefit.Fields.DeviceSettings;
import com.nordabex.myhomefit.Fields.HometrainerType;
import com.nordabex.myhomefit.Fields.SportData;
import com.nordabex.myhomefit.Fields.StateDevice;
import com.nordabex.myhomefit.Service.Devices.Connector_Base_Helper;
import com.nordabex.myhomefit.Service.Devices.Connector_Bike_CSC;
import com.nordabex.myhomefit.Service.Devices.Connector_Bike_DelighTech;
import com.nordabex.myhomefit.Service.Devices.Connector_Bike_FEC_BTLE;
import com.nordabex.myhomefit.Service.Devices.Connector_Bike_FTMS;
import com.nordabex.myhomefit.Service.Devices.Connector_Bike_FitShow;
import com.nordabex.myhomefit.Service.Devices.Connector_Bike_FitnessDaten;
import com.nordabex.myhomefit.Service.Devices.Connector_Bike_Kettler_BTLE;
import com.nordabex.myhomefit.Service.Devices.Connector_Bike_Kettler_Classic;
import com.nordabex.myhomefit.Service.Devices.Connector_Bike_Mepanel;
import com.nordabex.myhomefit.Service.Devices.Connector_Bike_Pafers;
import com.nordabex.myhomefit.Service.Devices.Connector_Bike_Pafers_Smart;
import com.nordabex.myhomefit.Service.Devices.Connector_Bike_Simulator;
import com.nordabex.myhomefit.Service.Devices.Connector_Bike_Skandika;
import com.nordabex.myhomefit.Service.Devices.Connector_Bike_eHealth;
import com.nordabex.myhomefit.Service.Devices.Connector_Bike_iConsole_2;
import com.nordabex.myhomefit.Service.Devices.Connector_Crosstrainer_DelighTech;
import com.nordabex.myhomefit.Service.Devices.Connector_Crosstrainer_FTMS;
import com.nordabex.myhomefit.Service.Devices.Connector_Crosstrainer_FitShow;
import com.nordabex.myhomefit.Service.Devices.Connector_Crosstrainer_FitnessDaten;
import com.nordabex.myhomefit.Service.Devices.Connector_Crosstrainer_Kettler_BTLE;
import com.nordabex.myhomefit.Service.Devices.Connector_Crosstrainer_Kettler_Classic;
import com.nordabex.myhomefit.Service.Devices.Connector_Crosstrainer_Mepanel;
import com.nordabex.myhomefit.Service.Devices.Connector_Crosstrainer_Pafers;
import com.nordabex.myhomefit.Service.Devices.Connector_Crosstrainer_Pafers_Smart;
import com.nordabex.myhomefit.Service.Devices.Connector_Crosstrainer_Skandika;
import com.nordabex.myhomefit.Service.Devices.Connector_Crosstrainer_eHealth;
import com.nordabex.myhomefit.Service.Devices.Connector_Crosstrainer_iConsole_2;
import com.nordabex.myhomefit.Service.Devices.Connector_HulaHoop_CSC;
import com.nordabex.myhomefit.Service.Devices.Connector_Laufband_FTMS;
import com.nordabex.myhomefit.Service.Devices.Connector_Laufband_FitShow;
import com.nordabex.myhomefit.Service.Devices.Connector_Laufband_FitShow_V2;
import com.nordabex.myhomefit.Service.Devices.Connector_Laufband_Kettler_BTLE;
import com.nordabex.myhomefit.Service.Devices.Connector_Laufband_Kettler_Classic;
import com.nordabex.myhomefit.Service.Devices.Connector_Laufband_Pafers;
import com.nordabex.myhomefit.Service.Devices.Connector_Laufband_Pafers_Smart;
import com.nordabex.myhomefit.Service.Devices.Connector_Laufband_Simulator;
import com.nordabex.myhomefit.Service.Devices.Connector_Laufband_SmartTreadmill;
import com.nordabex.myhomefit.Service.Devices.Connector_Laufband_eHealth;
import com.nordabex.myhomefit.Service.Devices.Connector_Laufband_iConsole_2;
import com.nordabex.myhomefit.Service.Devices.Connector_Rowing_DelighTech;
import com.nordabex.myhomefit.Service.Devices.Connector_Rowing_FTMS;
import com.nordabex.myhomefit.Service.Devices.Connector_Rowing_FirstDegree;
import com.nordabex.myhomefit.Service.Devices.Connector_Rowing_FitShow;
import com.nordabex.myhomefit.Service.Devices.Connector_Rowing_FitShow_V2;
import com.nordabex.myhomefit.Service.Devices.Connector_Rowing_FitnessDaten;
import com.nordabex.myhomefit.Service.Devices.Connector_Rowing_Kettler_BTLE;
import com.nordabex.myhomefit.Service.Devices.Connector_Rowing_Kettler_Classic;
import com.nordabex.myhomefit.Service.Devices.Connector_Rowing_Simulator;
import com.nordabex.myhomefit.Service.Devices.Connector_Rowing_Skandika;
import com.nordabex.myhomefit.Service.Devices.Connector_Rowing_eHealth;
import com.nordabex.myhomefit.Service.Devices.Connector_Rowing_iConsole_2;
import com.nordabex.myhomefit.Service.Devices.Connector_SpeedBike_Simulator;
import com.nordabex.myhomefit.Service.Devices.Connector_SpeedBike_iConsole_2;
import com.nordabex.myhomefit.Service.Helper.Connector_Error;
import com.nordabex.myhomefit.Service.Helper.Connector_Interface;
import com.nordabex.myhomefit.Utility.MyLog;

/**
 * Works in two directions with one interface. To its caller it is the object that drives the
 * trainer. To the connector it owns it is the Connector_Interface listener, so the connector never
 * sees the outer callback and every event passes through the overrides below. Adding a device type
 * takes a new field, a new case in each of the thirteen switch statements and a new null-check
 * block in destroy(). A type left out of any one switch makes that command do nothing for it, with
 * no error.
 */
public class Connector_HomeTrainer implements Connector_Interface {

    /**
     * Connector slots. Each field holds the instance for exactly one constructor case. Only the
     * constructor sets a slot and only destroy() clears it. Because each case writes a different
     * slot and only one case runs, at most one slot is non-null after construction. Every other
     * slot stays null for the object's whole life, which is why destroy() can test them all
     * without looking at typ.
     */
    private Connector_Rowing_eHealth connector_Rowing_eHealth = null;
    private Connector_Bike_eHealth connector_Bike_eHealth = null;
    private Connector_Laufband_eHealth connector_Laufband_eHealth = null;
    private Connector_Crosstrainer_eHealth connector_Crosstrainer_eHealth = null;

    private Connector_Rowing_FitnessDaten connector_Rowing_FitnessDaten = null;

    /**
     * This variant and the _V2 slot just below have separate classes, separate cases and separate
     * slots, so an instance of one is never found through the other's constant.
     */
    private Connector_Laufband_FitShow connector_laufband_fitShow = null;

    private Connector_Laufband_FitShow_V2 connector_laufband_fitShow_v2 = null;

    /**
     * Declared with the _2 connector class even though the constant without the suffix fills it.
     * The matching _2 constant has a slot of its own, so the two constants get the same class but
     * never share an instance.
     */
    private Connector_Crosstrainer_iConsole_2 connector_crosstrainer_iConsole = null;
    private Connector_Crosstrainer_FitnessDaten connector_Crosstrainer_FitnessDaten = null;

    private Connector_Bike_FitnessDaten connector_Bike_FitnessDaten = null;

    /**
     * Same arrangement as the cross-trainer slot above: the _2 class is stored here for the
     * constant without the suffix, apart from the _2 constant's own slot.
     */
    private Connector_Bike_iConsole_2 connector_bike_iConsole = null;

    private Connector_Crosstrainer_iConsole_2 connector_crosstrainer_iConsole_2 = null;

    private Connector_Bike_iConsole_2 connector_bike_iConsole_2 = null;

    private Connector_SpeedBike_iConsole_2 connector_speedBike_iConsole_2 = null;

    private Connector_Laufband_iConsole_2 connector_laufband_iConsole_2 = null;

    private Connector_Laufband_SmartTreadmill connector_laufband_smartTreadmill = null;

    private Connector_Bike_DelighTech connector_bike_delighTech = null;

    private Connector_Crosstrainer_DelighTech connector_crosstrainer_delighTech = null;

    private Connector_Crosstrainer_Mepanel connector_crosstrainer_mepanel = null;

    private Connector_Bike_FitShow connector_bike_fitShow = null;

    /**
     * The four simulator-named slots follow the same pattern as every other slot. Each is created
     * by one constructor case, reached by the same dispatch switches and released in destroy();
     * nothing in this class treats them differently.
     */
    private Connector_Bike_Simulator connector_bike_simulator = null;

    private Connector_Rowing_Simulator connector_rowing_simulator = null;

    private Connector_SpeedBike_Simulator connector_speedbike_simulator = null;

    private Connector_Laufband_Simulator connector_laufband_simulator = null;

    /**
     * The helper handed to the connector when it is created. It is final and never reassigned, so
     * setSettings() cannot replace it; that method sends its new helper to the connector only.
     */
    private final Connector_Base_Helper connector_base_helper;

    /**
     * The constant that every dispatch method switches on. It is final, so the case chosen in the
     * constructor is the only one any later call can reach. It also stays set after destroy(),
     * which is why calls after destroy() reach an empty slot.
     */
    private final HometrainerType typ;

    /**
     * Final and possibly null. Each relay method checks it before use; a null callback makes this
     * object drop every event the connector raises.
     */
    private final Connector_Interface callback;

    /**
     * Package-private, so only code in this package can build it. The Context is not stored here;
     * it goes only to the one connector created below. All slot initializers, including those
     * declared at the end of the class, run before this body, so the value the switch assigns is
     * the one that stays.
     */
    Connector_HomeTrainer(Context context, HometrainerType typ, Connector_Base_Helper connector_base_helper, Connector_Interface callback) {

        // Assigned before any connector exists. If a connector raises an event from inside its own
        // constructor, the relay methods already see the callback instead of a null field.
        this.callback = callback;


        // Kept for the object's lifetime and passed to the connector as it is built. Later
        // settings go to the connector directly and never overwrite this field.
        this.connector_base_helper = connector_base_helper;
        // typ must not be null. The logging call dereferences it through toString(), and a switch
        // on a null enum throws as well.
        this.typ = typ;

        // Logs the chosen constant before any connector is created, so the log line appears even
        // if the connector's constructor throws.
        MyLog.info("Initalisiere Type: "+typ.toString());

        // Exactly one case runs. It creates one connector and stores it in the slot that matches
        // typ, and each new connector gets this object, not callback, as its listener. A constant
        // with no case here leaves every slot null. Then init_BT_Adapter() returns false and every
        // other dispatch method falls through without doing anything.
        switch (typ) {
            case RowingMachine_eHealth:
                connector_Rowing_eHealth = new Connector_Rowing_eHealth(context, connector_base_helper, this);
                break;
            case Bike_eHealth:
                connector_Bike_eHealth = new Connector_Bike_eHealth(context, connector_base_helper, this);
                break;
            case Laufband_eHealth:
                connector_Laufband_eHealth = new Connector_Laufband_eHealth(context, connector_base_helper, this);
                break;
            case CrossTrainer_eHealth:
                connector_Crosstrainer_eHealth = new Connector_Crosstrainer_eHealth(context, connector_base_helper, this);
                break;
            case RowingMachine_FitnessDaten:
                connector_Rowing_FitnessDaten = new Connector_Rowing_FitnessDaten(context, connector_base_helper, this);
                break;
            case Laufband_FitShow:
                connector_laufband_fitShow = new Connector_Laufband_FitShow(context, connector_base_helper, this);
                break;
            case Crosstrainer_iConsole:
                // This constant builds the _2 connector class, the same class the matching _2
                // constant builds further down, but stores it in a slot of its own. Both constants
                // therefore behave the same through separate instances.
                connector_crosstrainer_iConsole = new Connector_Crosstrainer_iConsole_2(context, connector_base_helper, this);
                break;
            case Bike_FitnessDaten:
                connector_Bike_FitnessDaten = new Connector_Bike_FitnessDaten(context, connector_base_helper, this);
                break;
            case CrossTrainer_FitnessDaten:
                connector_Crosstrainer_FitnessDaten = new Connector_Crosstrainer_FitnessDaten(context, connector_base_helper, this);
                break;
            case Bike_iConsole:
                // Same pattern for the bike: the _2 class is created, but it goes into the slot
                // for the constant without the suffix.
                connector_bike_iConsole = new Connector_Bike_iConsole_2(context, connector_base_helper, this);
                break;
            case Crosstrainer_iConsole_2:
                connector_crosstrainer_iConsole_2 = new Connector_Crosstrainer_iConsole_2(context, connector_base_helper, this);
                break;
            case Bike_iConsole_2:
                connector_bike_iConsole_2 = new Connector_Bike_iConsole_2(context, connector_base_helper, this);
                break;
            case SpeedBike_iConsole_2:
                connector_speedBike_iConsole_2 = new Connector_SpeedBike_iConsole_2(context, connector_base_helper, this);
                break;
            case Laufband_iConsole_2:
                connector_laufband_iConsole_2 = new Connector_Laufband_iConsole_2(context, connector_base_helper, this);
                break;
            case Laufband_SmartTreadmill:
                connector_laufband_smartTreadmill = new Connector_Laufband_SmartTreadmill(context, connector_base_helper, this);
                break;
            case Bike_DelighTech:
                connector_bike_delighTech = new Connector_Bike_DelighTech(context, connector_base_helper, this);
                break;
            case Crosstrainer_DelighTech:
                connector_crosstrainer_delighTech = new Connector_Crosstrainer_DelighTech(context, connector_base_helper, this);
                break;
            case Bike_FitShow:
                connector_bike_fitShow = new Connector_Bike_FitShow(context, connector_base_helper, this);
                break;
            case RowingMachine_DelighTech:
                // This slot is declared near the end of the class, after all the methods. Java
                // lets the constructor assign a field declared later in the text, and that field's
                // null initializer has already run by now.
                connector_rowing_delighTech = new Connector_Rowing_DelighTech(context, connector_base_helper, this);
                break;
            case Crosstrainer_Mepanel:
                connector_crosstrainer_mepanel = new Connector_Crosstrainer_Mepanel(context, connector_base_helper, this);
                break;
            case RowingMachine_iConsole_2:
                connector_rowing_iconsole_2 = new Connector_Rowing_iConsole_2(context, connector_base_helper, this);
                break;
            case Bike_Pafers:
                connector_bike_pafers = new Connector_Bike_Pafers(context, connector_base_helper, this);
                break;
            case Crosstrainer_Pafers:
                connector_crosstrainer_pafers = new Connector_Crosstrainer_Pafers(context, connector_base_helper, this);
                break;
            case Laufband_Pafers:
                connector_laufband_pafers = new Connector_Laufband_Pafers(context, connector_base_helper, this);
                break;
            case Bike_Pafers_Smart:
                connector_bike_pafers_smart = new Connector_Bike_Pafers_Smart(context, connector_base_helper, this);
                break;
            case Crosstrainer_Pafers_Smart:
                connector_crosstrainer_pafers_smart = new Connector_Crosstrainer_Pafers_Smart(context, connector_base_helper,this);
                break;
            case Laufband_Pafers_Smart:
                connector_laufband_pafers_smart = new Connector_Laufband_Pafers_Smart(context, connector_base_helper,this);
                break;
            case RowingMachine_FirstDegree:
                connector_rowing_firstDegree = new Connector_Rowing_FirstDegree(context, connector_base_helper,this);
                break;
            case RowingMachine_Skandika:
                connector_rowing_skandika = new Connector_Rowing_Skandika(context, connector_base_helper, this);
                break;
            case Bike_Skandika:
                connector_bike_skandika = new Connector_Bike_Skandika(context, connector_base_helper, this);
                break;
            case Crosstrainer_Skandika:
                connector_crosstrainer_skandika = new Connector_Crosstrainer_Skandika(context, connector_base_helper, this);
                break;
            case RowingMachine_FitShow:
                connector_rowing_fitShow = new Connector_Rowing_FitShow(context, connector_base_helper, this);
                break;
            case Bike_FTMS:
                connector_bike_ftms = new Connector_Bike_FTMS(context, connector_base_helper, this);
                break;
            case Crosstrainer_FTMS:
                connector_crosstrainer_ftms = new Connector_Crosstrainer_FTMS(context, connector_base_helper, this);
                break;
            case Laufband_FTMS:
                connector_laufband_ftms = new Connector_Laufband_FTMS(context, connector_base_helper, this);
                break;
            case RowingMachine_FTMS:
                connector_rowing_ftms = new Connector_Rowing_FTMS(context, connector_base_helper, this);
                break;
            case Crosstrainer_FitShow:
                connector_crosstrainer_fitshow = new Connector_Crosstrainer_FitShow(context, connector_base_helper, this);
                break;
            case Bike_CSC:
                // The bike and hula-hoop connectors in this pair, like every other connector,
                // later receive the full command set, including watt, level and incline, through
                // the dispatch methods. This class does not filter commands by machine kind.
                connector_bike_csc = new Connector_Bike_CSC(context, connector_base_helper, this);
                break;
            case HulaHoop_CSC:
                connector_hulaHoop_csc = new Connector_HulaHoop_CSC(context, connector_base_helper, this);
                break;
            case Bike_Mepanel:
                connector_bike_mepanel = new Connector_Bike_Mepanel(context,connector_base_helper, this);
                break;
            case Laufband_FitShow_V2:
                connector_laufband_fitShow_v2 = new Connector_Laufband_FitShow_V2(context,connector_base_helper, this);
                break;
            case Bike_Kettler_BTLE:
                // The two four-case groups that start here each cover bike, cross-trainer,
                // treadmill and rower. The Rower_ constants store into slots whose names use
                // rowing_, not rower_.
                connector_bike_kettler_btle = new Connector_Bike_Kettler_BTLE(context,connector_base_helper, this);
                break;
            case Crosstrainer_Kettler_BTLE:
                connector_crosstrainer_kettler_btle = new Connector_Crosstrainer_Kettler_BTLE(context,connector_base_helper, this);
                break;
            case Laufband_Kettler_BTLE:
                connector_laufband_kettler_btle = new Connector_Laufband_Kettler_BTLE(context,connector_base_helper, this);
                break;
            case Rower_Kettler_BTLE:
                connector_rowing_kettler_btle = new Connector_Rowing_Kettler_BTLE(context,connector_base_helper, this);
                break;

            case Bike_Kettler_CLASSIC:
                connector_bike_kettler_classic = new Connector_Bike_Kettler_Classic(context,connector_base_helper, this);
                break;
            case Crosstrainer_Kettler_CLASSIC:
                connector_crosstrainer_kettler_classic = new Connector_Crosstrainer_Kettler_Classic(context,connector_base_helper, this);
                break;
            case Laufband_Kettler_CLASSIC:
                connector_laufband_kettler_classic = new Connector_Laufband_Kettler_Classic(context,connector_base_helper, this);
                break;
            case Rower_Kettler_CLASSIC:
                connector_rowing_kettler_classic = new Connector_Rowing_Kettler_Classic(context,connector_base_helper, this);
                break;

            case RowingMachine_FitShow_V2:
                connector_rowing_fitShow_v2 = new Connector_Rowing_FitShow_V2(context, connector_base_helper, this);
                break;

            case Bike_FEC_BTLE:
                connector_bike_fec_btle = new Connector_Bike_FEC_BTLE(context,connector_base_helper, this);
                break;

            case Bike_Simulator:
                // Example: with typ = Bike_Simulator only connector_bike_simulator becomes
                // non-null. A later setLevel(5f) reaches it through the Bike_Simulator case of
                // setLevel, and destroy() finds it among its null checks and releases it.
                connector_bike_simulator = new Connector_Bike_Simulator(context,connector_base_helper, this);
                break;

            case RowingMachine_Simulator:
                connector_rowing_simulator = new Connector_Rowing_Simulator(context,connector_base_helper, this);
                break;

            case SpeedBike_Simulator:
                connector_speedbike_simulator = new Connector_SpeedBike_Simulator(context,connector_base_helper, this);
                break;

            case Laufband_Simulator:
                // Last case. The switch has no default branch, so an unlisted constant leaves the
                // constructor with no connector and no error; only the earlier log line records
                // the type.
                connector_laufband_simulator = new Connector_Laufband_Simulator(context,connector_base_helper, this);
                break;
        }


    }




    /**
     * Returns whatever the active connector's own init_BT_Adapter() returns, so that connector
     * defines what true and false mean; this method adds no check of its own. It needs a connector
     * still in place. After destroy() the selected slot is null, and the call throws a
     * NullPointerException instead of returning false.
     */
    boolean init_BT_Adapter()
    {

        // Each case returns directly, which ends the method and makes break statements
        // unnecessary. Control reaches the final return only when typ matches none of the cases.
        switch (typ) {
            case RowingMachine_eHealth:
              return  connector_Rowing_eHealth.init_BT_Adapter();
            case Bike_eHealth:
                return connector_Bike_eHealth.init_BT_Adapter();

            case Laufband_eHealth:
                return  connector_Laufband_eHealth.init_BT_Adapter();
            case CrossTrainer_eHealth:
                return  connector_Crosstrainer_eHealth.init_BT_Adapter();
            case RowingMachine_FitnessDaten:
                return  connector_Rowing_FitnessDaten.init_BT_Adapter();
            case Laufband_FitShow:
                return  connector_laufband_fitShow.init_BT_Adapter();
            case Crosstrainer_iConsole:

                // Reaches the _2-class instance held in this constant's own slot, not the instance
                // used by the matching _2 constant.
                return   connector_crosstrainer_iConsole.init_BT_Adapter();

            case Bike_FitnessDaten:

                return   connector_Bike_FitnessDaten.init_BT_Adapter();
            case CrossTrainer_FitnessDaten:

                return   connector_Crosstrainer_FitnessDaten.init_BT_Adapter();
            case Bike_iConsole:
               return   connector_bike_iConsole.init_BT_Adapter();

            case Crosstrainer_iConsole_2:
                return   connector_crosstrainer_iConsole_2.init_BT_Adapter();
            case Bike_iConsole_2:
                return   connector_bike_iConsole_2.init_BT_Adapter();
            case SpeedBike_iConsole_2:
                return   connector_speedBike_iConsole_2.init_BT_Adapter();
            case Laufband_iConsole_2:
                return   connector_laufband_iConsole_2.init_BT_Adapter();
            case Laufband_SmartTreadmill:
                return   connector_laufband_smartTreadmill.init_BT_Adapter();
            case Bike_DelighTech:
                return   connector_bike_delighTech.init_BT_Adapter();
            case Crosstrainer_DelighTech:
                return   connector_crosstrainer_delighTech.init_BT_Adapter();
            case Bike_FitShow:
                return   connector_bike_fitShow.init_BT_Adapter();
            case RowingMachine_DelighTech:
                return   connector_rowing_delighTech.init_BT_Adapter();
            case Crosstrainer_Mepanel:
                return   connector_crosstrainer_mepanel.init_BT_Adapter();
            case RowingMachine_iConsole_2:
                return   connector_rowing_iconsole_2.init_BT_Adapter();
            case Bike_Pafers:
                return   connector_bike_pafers.init_BT_Adapter();
            case Crosstrainer_Pafers:
                return   connector_crosstrainer_pafers.init_BT_Adapter();
            case Laufband_Pafers:
                return   connector_laufband_pafers.init_BT_Adapter();
            case Bike_Pafers_Smart:
                return   connector_bike_pafers_smart.init_BT_Adapter();
            case Crosstrainer_Pafers_Smart:
                return   connector_crosstrainer_pafers_smart.init_BT_Adapter();
            case Laufband_Pafers_Smart:
                return   connector_laufband_pafers_smart.init_BT_Adapter();
            case RowingMachine_FirstDegree:
                return   connector_rowing_firstDegree.init_BT_Adapter();
            case RowingMachine_Skandika:
                return   connector_rowing_skandika.init_BT_Adapter();
            case Bike_Skandika:
                return   connector_bike_skandika.init_BT_Adapter();
            case Crosstrainer_Skandika:
                return   connector_crosstrainer_skandika.init_BT_Adapter();
            case RowingMachine_FitShow:
                return   connector_rowing_fitShow.init_BT_Adapter();
            case Bike_FTMS:
                return   connector_bike_ftms.init_BT_Adapter();
            case Crosstrainer_FTMS:
                return   connector_crosstrainer_ftms.init_BT_Adapter();
            case Laufband_FTMS:
                return   connector_laufband_ftms.init_BT_Adapter();
            case RowingMachine_FTMS:
                return   connector_rowing_ftms.init_BT_Adapter();
            case Crosstrainer_FitShow:
                return   connector_crosstrainer_fitshow.init_BT_Adapter();

            case Bike_CSC:
                return   connector_bike_csc.init_BT_Adapter();
            case HulaHoop_CSC:
                return   connector_hulaHoop_csc.init_BT_Adapter();

            case Bike_Mepanel:
                return   connector_bike_mepanel.init_BT_Adapter();
            case Laufband_FitShow_V2:
                return   connector_laufband_fitShow_v2.init_BT_Adapter();
            case Bike_Kettler_BTLE:
                return   connector_bike_kettler_btle.init_BT_Adapter();
            case Crosstrainer_Kettler_BTLE:
                return   connector_crosstrainer_kettler_btle.init_BT_Adapter();
            case Laufband_Kettler_BTLE:
                return   connector_laufband_kettler_btle.init_BT_Adapter();
            case Rower_Kettler_BTLE:
                return   connector_rowing_kettler_btle.init_BT_Adapter();
            case Bike_Kettler_CLASSIC:
                return   connector_bike_kettler_classic.init_BT_Adapter();
            case Crosstrainer_Kettler_CLASSIC:
                return   connector_crosstrainer_kettler_classic.init_BT_Adapter();
            case Laufband_Kettler_CLASSIC:
                return   connector_laufband_kettler_classic.init_BT_Adapter();
            case Rower_Kettler_CLASSIC:
                return   connector_rowing_kettler_classic.init_BT_Adapter();
            case RowingMachine_FitShow_V2:
                return connector_rowing_fitShow_v2.init_BT_Adapter();

            case Bike_FEC_BTLE:
                return   connector_bike_fec_btle.init_BT_Adapter();

            case Bike_Simulator:
                return   connector_bike_simulator.init_BT_Adapter();

            case RowingMachine_Simulator:
                return   connector_rowing_simulator.init_BT_Adapter();

            case SpeedBike_Simulator:
                return   connector_speedbike_simulator.init_BT_Adapter();

            case Laufband_Simulator:
                return   connector_laufband_simulator.init_BT_Adapter();
        }

        // Fallback for a typ with no case above. It matches the empty state the constructor leaves
        // in that situation, where there is no connector to initialise.
        return  false;
    }

    /**
     * Passes bluetoothInfo to the active connector unchanged; nothing here checks it for null. The
     * method returns nothing, so the caller learns the outcome only from events the connector
     * raises on this object, such as onConnected or onError, which the overrides at the end
     * forward.
     */
    void connect(BluetoothInfo bluetoothInfo) {
        // Nothing here checks whether init_BT_Adapter() has run or returned true. Any order the
        // two calls need is left to the caller and the connector.
        switch (typ) {
            case RowingMachine_eHealth:
                connector_Rowing_eHealth.connect(bluetoothInfo);
                break;
            case Bike_eHealth:
                connector_Bike_eHealth.connect(bluetoothInfo);
                break;
            case Laufband_eHealth:
                connector_Laufband_eHealth.connect(bluetoothInfo);
                break;
            case CrossTrainer_eHealth:
                connector_Crosstrainer_eHealth.connect(bluetoothInfo);
                break;
            case RowingMachine_FitnessDaten:
                connector_Rowing_FitnessDaten.connect(bluetoothInfo);
                break;
            case Laufband_FitShow:
                connector_laufband_fitShow.connect(bluetoothInfo);
                break;
            case Crosstrainer_iConsole:
                connector_crosstrainer_iConsole.connect(bluetoothInfo);
                break;
            case Bike_FitnessDaten:
                connector_Bike_FitnessDaten.connect(bluetoothInfo);
                break;
            case CrossTrainer_FitnessDaten:
                connector_Crosstrainer_FitnessDaten.connect(bluetoothInfo);
                break;
            case Bike_iConsole:
                connector_bike_iConsole.connect(bluetoothInfo);
                break;
            case Crosstrainer_iConsole_2:
                connector_crosstrainer_iConsole_2.connect(bluetoothInfo);
                break;
            case Bike_iConsole_2:
                connector_bike_iConsole_2.connect(bluetoothInfo);
                break;
            case SpeedBike_iConsole_2:
                connector_speedBike_iConsole_2.connect(bluetoothInfo);
                break;
            case Laufband_iConsole_2:
                connector_laufband_iConsole_2.connect(bluetoothInfo);
                break;
            case Laufband_SmartTreadmill:
                connector_laufband_smartTreadmill.connect(bluetoothInfo);
                break;
            case Bike_DelighTech:
                connector_bike_delighTech.connect(bluetoothInfo);
                break;
            case Crosstrainer_DelighTech:
                connector_crosstrainer_delighTech.connect(bluetoothInfo);
                break;
            case Bike_FitShow:
                connector_bike_fitShow.connect(bluetoothInfo);
                break;
            case RowingMachine_DelighTech:
                connector_rowing_delighTech.connect(bluetoothInfo);
                break;
            case Crosstrainer_Mepanel:
                connector_crosstrainer_mepanel.connect(bluetoothInfo);
                break;
            case RowingMachine_iConsole_2:
                connector_rowing_iconsole_2.connect(bluetoothInfo);
                break;
            case Bike_Pafers:
                connector_bike_pafers.connect(bluetoothInfo);
                break;
            case Crosstrainer_Pafers:
                connector_crosstrainer_pafers.connect(bluetoothInfo);
                break;
            case Laufband_Pafers:
                connector_laufband_pafers.connect(bluetoothInfo);
                break;
            case Bike_Pafers_Smart:
                connector_bike_pafers_smart.connect(bluetoothInfo);
                break;
            case Crosstrainer_Pafers_Smart:
                connector_crosstrainer_pafers_smart.connect(bluetoothInfo);
                break;
            case Laufband_Pafers_Smart:
                connector_laufband_pafers_smart.connect(bluetoothInfo);
                break;
            case RowingMachine_FirstDegree:
                connector_rowing_firstDegree.connect(bluetoothInfo);
                break;
            case RowingMachine_Skandika:
                connector_rowing_skandika.connect(bluetoothInfo);
                break;
            case Bike_Skandika:
                connector_bike_skandika.connect(bluetoothInfo);
                break;
            case Crosstrainer_Skandika:
                connector_crosstrainer_skandika.connect(bluetoothInfo);
                break;
            case RowingMachine_FitShow:
                connector_rowing_fitShow.connect(bluetoothInfo);
                break;
            case Bike_FTMS:
                connector_bike_ftms.connect(bluetoothInfo);
                break;
            case Crosstrainer_FTMS:
                connector_crosstrainer_ftms.connect(bluetoothInfo);
                break;
            case Laufband_FTMS:
                connector_laufband_ftms.connect(bluetoothInfo);
                break;
            case RowingMachine_FTMS:
                connector_rowing_ftms.connect(bluetoothInfo);
                break;
            case Crosstrainer_FitShow:
                connector_crosstrainer_fitshow.connect(bluetoothInfo);
                break;

            case Bike_CSC:
                connector_bike_csc.connect(bluetoothInfo);
                break;
            case HulaHoop_CSC:
                connector_hulaHoop_csc.connect(bluetoothInfo);
                break;

            case Bike_Mepanel:
                connector_bike_mepanel.connect(bluetoothInfo);
                break;
            case Laufband_FitShow_V2:
                connector_laufband_fitShow_v2.connect(bluetoothInfo);
                break;
            case Bike_Kettler_BTLE:
                connector_bike_kettler_btle.connect(bluetoothInfo);
                break;
            case Crosstrainer_Kettler_BTLE:
                connector_crosstrainer_kettler_btle.connect(bluetoothInfo);
                break;
            case Laufband_Kettler_BTLE:
                connector_laufband_kettler_btle.connect(bluetoothInfo);
                break;
            case Rower_Kettler_BTLE:
                connector_rowing_kettler_btle.connect(bluetoothInfo);
                break;
            case Bike_Kettler_CLASSIC:
                connector_bike_kettler_classic.connect(bluetoothInfo);
                break;
            case Crosstrainer_Kettler_CLASSIC:
                connector_crosstrainer_kettler_classic.connect(bluetoothInfo);
                break;
            case Laufband_Kettler_CLASSIC:
                connector_laufband_kettler_classic.connect(bluetoothInfo);
                break;
            case Rower_Kettler_CLASSIC:
                connector_rowing_kettler_classic.connect(bluetoothInfo);
                break;
            case RowingMachine_FitShow_V2:
                connector_rowing_fitShow_v2.connect(bluetoothInfo);
                break;
            case Bike_FEC_BTLE:
                connector_bike_fec_btle.connect(bluetoothInfo);
                break;

            case Bike_Simulator:
                // The simulator cases receive the same BluetoothInfo as the hardware-named cases;
                // the switch has no special path for them.
                connector_bike_simulator.connect(bluetoothInfo);
                break;

            case RowingMachine_Simulator:
                connector_rowing_simulator.connect(bluetoothInfo);
                break;

            case SpeedBike_Simulator:
                connector_speedbike_simulator.connect(bluetoothInfo);
                break;

            case Laufband_Simulator:
                connector_laufband_simulator.connect(bluetoothInfo);
                break;

        }
    }

    /**
     * Unlike the other methods, destroy() ignores typ and tests every connector slot. It therefore
     * does the same job whichever case was chosen, and also when no case matched. Afterwards every
     * slot is null, so a second call does nothing, but every dispatch method now throws, because
     * typ still selects a slot that is empty.
     */
    void destroy()
    {

        // Every block uses the same order: it tells the connector to destroy itself while the
        // reference is still held, then clears the slot so that a later destroy() skips it.
        if(connector_Rowing_eHealth != null)
        {
            connector_Rowing_eHealth.destroy();
            // Clearing the slot also drops this object's reference to the released connector,
            // which still holds this object as its listener. The connector can then be
            // garbage-collected once nothing else refers to it.
            connector_Rowing_eHealth = null;
        }

        if(connector_Bike_eHealth != null)
        {
            connector_Bike_eHealth.destroy();
            connector_Bike_eHealth = null;
        }

        if(connector_Laufband_eHealth != null)
        {
            connector_Laufband_eHealth.destroy();
            connector_Laufband_eHealth = null;
        }

        if(connector_Crosstrainer_eHealth != null)
        {
            connector_Crosstrainer_eHealth.destroy();
            connector_Crosstrainer_eHealth = null;
        }

        if(connector_Rowing_FitnessDaten != null)
        {
            connector_Rowing_FitnessDaten.destroy();
            connector_Rowing_FitnessDaten = null;
        }

        if(connector_laufband_fitShow != null)
        {
            connector_laufband_fitShow.destroy();
            connector_laufband_fitShow = null;
        }

        // This slot belongs to the constant without the _2 suffix. It is released on its own,
        // separately from the _2 slot below, even though both slots hold the same class.
        if(connector_crosstrainer_iConsole != null)
        {
            connector_crosstrainer_iConsole.destroy();
            connector_crosstrainer_iConsole = null;
        }


        if(connector_Bike_FitnessDaten != null)
        {
            connector_Bike_FitnessDaten.destroy();
            connector_Bike_FitnessDaten = null;
        }

        if(connector_Crosstrainer_FitnessDaten != null)
        {
            connector_Crosstrainer_FitnessDaten.destroy();
            connector_Crosstrainer_FitnessDaten = null;
        }

        if(connector_bike_iConsole != null)
        {
            connector_bike_iConsole.destroy();
            connector_bike_iConsole = null;
        }


        // The _2 counterpart of the earlier cross-trainer slot. Since only one case ever ran, at
        // most one of the two is non-null at this point.
        if(connector_crosstrainer_iConsole_2 != null)
        {
            connector_crosstrainer_iConsole_2.destroy();
            connector_crosstrainer_iConsole_2 = null;
        }

        if(connector_bike_iConsole_2 != null)
        {
            connector_bike_iConsole_2.destroy();
            connector_bike_iConsole_2 = null;
        }

        if(connector_speedBike_iConsole_2 != null)
        {
            connector_speedBike_iConsole_2.destroy();
            connector_speedBike_iConsole_2 = null;
        }

        if(connector_laufband_iConsole_2 != null)
        {
            connector_laufband_iConsole_2.destroy();
            connector_laufband_iConsole_2 = null;
        }

        if(connector_laufband_smartTreadmill != null)
        {
            connector_laufband_smartTreadmill.destroy();
            connector_laufband_smartTreadmill = null;
        }

        if(connector_bike_delighTech != null)
        {
            connector_bike_delighTech.destroy();
            connector_bike_delighTech = null;
        }

        if(connector_crosstrainer_delighTech != null)
        {
            connector_crosstrainer_delighTech.destroy();
            connector_crosstrainer_delighTech = null;
        }

        if(connector_bike_fitShow != null)
        {
            connector_bike_fitShow.destroy();
            connector_bike_fitShow = null;
        }

        if(connector_rowing_delighTech != null)
        {
            connector_rowing_delighTech.destroy();
            connector_rowing_delighTech = null;
        }

        if(connector_crosstrainer_mepanel != null)
        {
            connector_crosstrainer_mepanel.destroy();
            connector_crosstrainer_mepanel = null;
        }

        if(connector_rowing_iconsole_2 != null)
        {
            connector_rowing_iconsole_2.destroy();
            connector_rowing_iconsole_2 = null;
        }

        if(connector_bike_pafers != null)
        {
            connector_bike_pafers.destroy();
            connector_bike_pafers = null;
        }

        if(connector_crosstrainer_pafers != null)
        {
            connector_crosstrainer_pafers.destroy();
            connector_crosstrainer_pafers = null;
        }

        if(connector_laufband_pafers != null)
        {
            connector_laufband_pafers.destroy();
            connector_laufband_pafers = null;
        }

        if(connector_bike_pafers_smart != null)
        {
            connector_bike_pafers_smart.destroy();
            connector_bike_pafers_smart = null;
        }

        if(connector_crosstrainer_pafers_smart != null)
        {
            connector_crosstrainer_pafers_smart.destroy();
            connector_crosstrainer_pafers_smart = null;
        }

        if(connector_laufband_pafers_smart != null)
        {
            connector_laufband_pafers_smart.destroy();
            connector_laufband_pafers_smart = null;
        }

        if(connector_rowing_firstDegree != null)
        {
            connector_rowing_firstDegree.destroy();
            connector_rowing_firstDegree = null;
        }

        if(connector_rowing_skandika != null)
        {
            connector_rowing_skandika.destroy();
            connector_rowing_skandika = null;
        }

        if(connector_bike_skandika != null)
        {
            connector_bike_skandika.destroy();
            connector_bike_skandika = null;
        }

        if(connector_crosstrainer_skandika != null)
        {
            connector_crosstrainer_skandika.destroy();
            connector_crosstrainer_skandika = null;
        }

        if(connector_rowing_fitShow != null)
        {
            connector_rowing_fitShow.destroy();
            connector_rowing_fitShow = null;
        }

        if(connector_bike_ftms != null)
        {
            connector_bike_ftms.destroy();
            connector_bike_ftms = null;
        }

        if(connector_crosstrainer_ftms != null)
        {
            connector_crosstrainer_ftms.destroy();
            connector_crosstrainer_ftms = null;
        }

        if(connector_laufband_ftms != null)
        {
            connector_laufband_ftms.destroy();
            connector_laufband_ftms = null;
        }

        if(connector_rowing_ftms != null)
        {
            connector_rowing_ftms.destroy();
            connector_rowing_ftms = null;
        }

        if(connector_crosstrainer_fitshow != null)
        {
            connector_crosstrainer_fitshow.destroy();
            connector_crosstrainer_fitshow = null;
        }

        if(connector_bike_csc != null)
        {
            connector_bike_csc.destroy();
            connector_bike_csc = null;
        }


        if(connector_hulaHoop_csc != null)
        {
            connector_hulaHoop_csc.destroy();
            connector_hulaHoop_csc = null;
        }

        if(connector_bike_mepanel != null)
        {
            connector_bike_mepanel.destroy();
            connector_bike_mepanel = null;
        }

        if(connector_laufband_fitShow_v2 != null)
        {
            connector_laufband_fitShow_v2.destroy();
            connector_laufband_fitShow_v2 = null;
        }

        if(connector_bike_kettler_btle != null)
        {
            connector_bike_kettler_btle.destroy();
            connector_bike_kettler_btle = null;
        }

        if(connector_crosstrainer_kettler_btle != null)
        {
            connector_crosstrainer_kettler_btle.destroy();
            connector_crosstrainer_kettler_btle = null;
        }

        if(connector_laufband_kettler_btle != null)
        {
            connector_laufband_kettler_btle.destroy();
            connector_laufband_kettler_btle = null;
        }

        if(connector_rowing_kettler_btle != null)
        {
            connector_rowing_kettler_btle.destroy();
            connector_rowing_kettler_btle = null;
        }
        if(connector_bike_kettler_classic != null)
        {
            connector_bike_kettler_classic.destroy();
            connector_bike_kettler_classic = null;
        }
        if(connector_crosstrainer_kettler_classic != null)
        {
            connector_crosstrainer_kettler_classic.destroy();
            connector_crosstrainer_kettler_classic = null;
        }

        if(connector_laufband_kettler_classic != null)
        {
            connector_laufband_kettler_classic.destroy();
            connector_laufband_kettler_classic = null;
        }

        if(connector_rowing_kettler_classic != null)
        {
            connector_rowing_kettler_classic.destroy();
            connector_rowing_kettler_classic = null;
        }

        if(connector_rowing_fitShow_v2 != null)
        {
            connector_rowing_fitShow_v2.destroy();
            connector_rowing_fitShow_v2 = null;
        }

        if(connector_bike_fec_btle != null)
        {
            connector_bike_fec_btle.destroy();
            connector_bike_fec_btle = null;
        }

        // The simulator slots are released in exactly the same way; nothing in destroy() tells
        // them apart.
        if(connector_bike_simulator != null)
        {
            connector_bike_simulator.destroy();
            connector_bike_simulator = null;
        }

        if(connector_rowing_simulator != null)
        {
            connector_rowing_simulator.destroy();
            connector_rowing_simulator = null;
        }

        if(connector_speedbike_simulator != null)
        {
            connector_speedbike_simulator.destroy();
            connector_speedbike_simulator = null;
        }

        if(connector_laufband_simulator != null)
        {
            connector_laufband_simulator.destroy();
            // After this assignment every connector slot is null. callback and
            // connector_base_helper are final and are not cleared, so this object keeps both
            // references after destroy().
            connector_laufband_simulator = null;
        }
    }


    /**
     * The parameter shadows the final field of the same name. Inside this method the bare name
     * always means the parameter, so the new helper goes to the active connector while the field
     * keeps the helper given to the constructor.
     */
    void setSettings(Connector_Base_Helper connector_base_helper)
    {

        // The argument is not checked. Whatever helper arrives, null included, is passed on to the
        // connector unchanged.
        switch (typ) {
            case RowingMachine_eHealth:
                connector_Rowing_eHealth.setSettings(connector_base_helper);
                break;
            case Bike_eHealth:
                connector_Bike_eHealth.setSettings(connector_base_helper);
                break;
            case Laufband_eHealth:
                connector_Laufband_eHealth.setSettings(connector_base_helper);
                break;
            case CrossTrainer_eHealth:
                connector_Crosstrainer_eHealth.setSettings(connector_base_helper);
                break;

            case RowingMachine_FitnessDaten:
                connector_Rowing_FitnessDaten.setSettings(connector_base_helper);
                break;
            case Laufband_FitShow:
                connector_laufband_fitShow.setSettings(connector_base_helper);
                break;
            case Crosstrainer_iConsole:
                // The constant without the _2 suffix reaches its own _2-class instance here, as in
                // every other switch.
                connector_crosstrainer_iConsole.setSettings(connector_base_helper);
                break;
            case Bike_FitnessDaten:
                connector_Bike_FitnessDaten.setSettings(connector_base_helper);
                break;
            case CrossTrainer_FitnessDaten:
                connector_Crosstrainer_FitnessDaten.setSettings(connector_base_helper);
                break;
            case Bike_iConsole:
                connector_bike_iConsole.setSettings(connector_base_helper);
                break;
            case Crosstrainer_iConsole_2:
                connector_crosstrainer_iConsole_2.setSettings(connector_base_helper);
                break;
            case Bike_iConsole_2:
                connector_bike_iConsole_2.setSettings(connector_base_helper);
                break;
            case SpeedBike_iConsole_2:
                connector_speedBike_iConsole_2.setSettings(connector_base_helper);
                break;
            case Laufband_iConsole_2:
                connector_laufband_iConsole_2.setSettings(connector_base_helper);
                break;
            case Laufband_SmartTreadmill:
                connector_laufband_smartTreadmill.setSettings(connector_base_helper);
                break;
            case Bike_DelighTech:
                connector_bike_delighTech.setSettings(connector_base_helper);
                break;
            case Crosstrainer_DelighTech:
                connector_crosstrainer_delighTech.setSettings(connector_base_helper);
                break;
            case Bike_FitShow:
                connector_bike_fitShow.setSettings(connector_base_helper);
                break;
            case RowingMachine_DelighTech:
                connector_rowing_delighTech.setSettings(connector_base_helper);
                break;
            case Crosstrainer_Mepanel:
                connector_crosstrainer_mepanel.setSettings(connector_base_helper);
                break;
            case RowingMachine_iConsole_2:
                connector_rowing_iconsole_2.setSettings(connector_base_helper);
                break;
            case Bike_Pafers:
                connector_bike_pafers.setSettings(connector_base_helper);
                break;
            case Crosstrainer_Pafers:
                connector_crosstrainer_pafers.setSettings(connector_base_helper);
                break;
            case Laufband_Pafers:
                connector_laufband_pafers.setSettings(connector_base_helper);
                break;
            case Bike_Pafers_Smart:
                connector_bike_pafers_smart.setSettings(connector_base_helper);
                break;
            case Crosstrainer_Pafers_Smart:
                connector_crosstrainer_pafers_smart.setSettings(connector_base_helper);
                break;
            case Laufband_Pafers_Smart:
                connector_laufband_pafers_smart.setSettings(connector_base_helper);
                break;
            case RowingMachine_FirstDegree:
                connector_rowing_firstDegree.setSettings(connector_base_helper);
                break;
            case RowingMachine_Skandika:
                connector_rowing_skandika.setSettings(connector_base_helper);
                break;
            case Bike_Skandika:
                connector_bike_skandika.setSettings(connector_base_helper);
                break;
            case Crosstrainer_Skandika:
                connector_crosstrainer_skandika.setSettings(connector_base_helper);
                break;
            case RowingMachine_FitShow:
                connector_rowing_fitShow.setSettings(connector_base_helper);
                break;
            case Bike_FTMS:
                connector_bike_ftms.setSettings(connector_base_helper);
                break;
            case Crosstrainer_FTMS:
                connector_crosstrainer_ftms.setSettings(connector_base_helper);
                break;
            case Laufband_FTMS:
                connector_laufband_ftms.setSettings(connector_base_helper);
                break;
            case RowingMachine_FTMS:
                connector_rowing_ftms.setSettings(connector_base_helper);
                break;
            case Crosstrainer_FitShow:
                connector_crosstrainer_fitshow.setSettings(connector_base_helper);
                break;

            case Bike_CSC:
                connector_bike_csc.setSettings(connector_base_helper);
                break;
            case HulaHoop_CSC:
                connector_hulaHoop_csc.setSettings(connector_base_helper);
                break;

            case Bike_Mepanel:
                connector_bike_mepanel.setSettings(connector_base_helper);
                break;
            case Laufband_FitShow_V2:
                connector_laufband_fitShow_v2.setSettings(connector_base_helper);
                break;
            case Bike_Kettler_BTLE:
                connector_bike_kettler_btle.setSettings(connector_base_helper);
                break;
            case Crosstrainer_Kettler_BTLE:
                connector_crosstrainer_kettler_btle.setSettings(connector_base_helper);
                break;
            case Laufband_Kettler_BTLE:
                connector_laufband_kettler_btle.setSettings(connector_base_helper);
                break;
            case Rower_Kettler_BTLE:
                connector_rowing_kettler_btle.setSettings(connector_base_helper);
                break;
            case Bike_Kettler_CLASSIC:
                connector_bike_kettler_classic.setSettings(connector_base_helper);
                break;
            case Crosstrainer_Kettler_CLASSIC:
                connector_crosstrainer_kettler_classic.setSettings(connector_base_helper);
                break;
            case Laufband_Kettler_CLASSIC:
                connector_laufband_kettler_classic.setSettings(connector_base_helper);
                break;
            case Rower_Kettler_CLASSIC:
                connector_rowing_kettler_classic.setSettings(connector_base_helper);
                break;
            case RowingMachine_FitShow_V2:
                connector_rowing_fitShow_v2.setSettings(connector_base_helper);
                break;

            case Bike_FEC_BTLE:
                connector_bike_fec_btle.setSettings(connector_base_helper);
                break;

            case Bike_Simulator:
                connector_bike_simulator.setSettings(connector_base_helper);
                break;

            case RowingMachine_Simulator:
                connector_rowing_simulator.setSettings(connector_base_helper);
                break;

            case SpeedBike_Simulator:
                connector_speedbike_simulator.setSettings(connector_base_helper);
                break;

            case Laufband_Simulator:
                connector_laufband_simulator.setSettings(connector_base_helper);
                break;


        }
    }

    /**
     * Forwards a start request with no arguments. This class records nothing about whether a
     * session is running, so repeated starts are each forwarded, and any counters or timers live
     * in the connector.
     */
    void setStartSport() {

        // Same rule as the other switches: a typ with no case makes this call a silent no-op,
        // while a destroyed object throws because its case still matches.
        switch (typ) {
            case RowingMachine_eHealth:
                connector_Rowing_eHealth.setStartSport();
                break;
            case Bike_eHealth:
                connector_Bike_eHealth.setStartSport();
                break;
            case Laufband_eHealth:
              connector_Laufband_eHealth.setStartSport();
                break;
            case CrossTrainer_eHealth:
                connector_Crosstrainer_eHealth.setStartSport();
                break;
            case RowingMachine_FitnessDaten:
              connector_Rowing_FitnessDaten.setStartSport();
                break;
            case Laufband_FitShow:
             connector_laufband_fitShow.setStartSport();
                break;
            case Crosstrainer_iConsole:
                connector_crosstrainer_iConsole.setStartSport();
                break;
            case Bike_FitnessDaten:
              connector_Bike_FitnessDaten.setStartSport();
                break;
            case CrossTrainer_FitnessDaten:
             connector_Crosstrainer_FitnessDaten.setStartSport();
                break;
            case Bike_iConsole:
                connector_bike_iConsole.setStartSport();
                break;
            case Crosstrainer_iConsole_2:
                connector_crosstrainer_iConsole_2.setStartSport();
                break;
            case Bike_iConsole_2:
                connector_bike_iConsole_2.setStartSport();
                break;
            case SpeedBike_iConsole_2:
                connector_speedBike_iConsole_2.setStartSport();
                break;
            case Laufband_iConsole_2:
                connector_laufband_iConsole_2.setStartSport();
                break;
            case Laufband_SmartTreadmill:
                connector_laufband_smartTreadmill.setStartSport();
                break;
            case Bike_DelighTech:
                connector_bike_delighTech.setStartSport();
                break;
            case Crosstrainer_DelighTech:
                connector_crosstrainer_delighTech.setStartSport();
                break;
            case Bike_FitShow:
                connector_bike_fitShow.setStartSport();
                break;
            case RowingMachine_DelighTech:
                connector_rowing_delighTech.setStartSport();
                break;
            case Crosstrainer_Mepanel:
                connector_crosstrainer_mepanel.setStartSport();
                break;
            case RowingMachine_iConsole_2:
                connector_rowing_iconsole_2.setStartSport();
                break;
            case Bike_Pafers:
                connector_bike_pafers.setStartSport();
                break;
            case Crosstrainer_Pafers:
                connector_crosstrainer_pafers.setStartSport();
                break;
            case Laufband_Pafers:
                connector_laufband_pafers.setStartSport();
                break;
            case Bike_Pafers_Smart:
                connector_bike_pafers_smart.setStartSport();
                break;
            case Crosstrainer_Pafers_Smart:
                connector_crosstrainer_pafers_smart.setStartSport();
                break;
            case Laufband_Pafers_Smart:
                connector_laufband_pafers_smart.setStartSport();
                break;
            case RowingMachine_FirstDegree:
                connector_rowing_firstDegree.setStartSport();
                break;
            case RowingMachine_Skandika:
                connector_rowing_skandika.setStartSport();
                break;
            case Bike_Skandika:
                connector_bike_skandika.setStartSport();
                break;
            case Crosstrainer_Skandika:
                connector_crosstrainer_skandika.setStartSport();
                break;
            case RowingMachine_FitShow:
                connector_rowing_fitShow.setStartSport();
                break;
            case Bike_FTMS:
                connector_bike_ftms.setStartSport();
                break;
            case Crosstrainer_FTMS:
                connector_crosstrainer_ftms.setStartSport();
                break;
            case Laufband_FTMS:
                connector_laufband_ftms.setStartSport();
                break;
            case RowingMachine_FTMS:
                connector_rowing_ftms.setStartSport();
                break;
            case Crosstrainer_FitShow:
                connector_crosstrainer_fitshow.setStartSport();
                break;

            case Bike_CSC:
                connector_bike_csc.setStartSport();
                break;
            case HulaHoop_CSC:
                connector_hulaHoop_csc.setStartSport();
                break;

            case Bike_Mepanel:
                connector_bike_mepanel.setStartSport();
                break;
            case Laufband_FitShow_V2:
                connector_laufband_fitShow_v2.setStartSport();
                break;
            case Bike_Kettler_BTLE:
                connector_bike_kettler_btle.setStartSport();
                break;
            case Crosstrainer_Kettler_BTLE:
                connector_crosstrainer_kettler_btle.setStartSport();
                break;
            case Laufband_Kettler_BTLE:
                connector_laufband_kettler_btle.setStartSport();
                break;
            case Rower_Kettler_BTLE:
                connector_rowing_kettler_btle.setStartSport();
                break;
            case Bike_Kettler_CLASSIC:
                connector_bike_kettler_classic.setStartSport();
                break;
            case Crosstrainer_Kettler_CLASSIC:
                connector_crosstrainer_kettler_classic.setStartSport();
                break;
            case Laufband_Kettler_CLASSIC:
                connector_laufband_kettler_classic.setStartSport();
                break;
            case Rower_Kettler_CLASSIC:
                connector_rowing_kettler_classic.setStartSport();
                break;
            case RowingMachine_FitShow_V2:
                connector_rowing_fitShow_v2.setStartSport();
                break;

            case Bike_FEC_BTLE:
                connector_bike_fec_btle.setStartSport();
                break;

            case Bike_Simulator:
                connector_bike_simulator.setStartSport();
                break;

            case RowingMachine_Simulator:
                connector_rowing_simulator.setStartSport();
                break;

            case SpeedBike_Simulator:
                connector_speedbike_simulator.setStartSport();
                break;

            case Laufband_Simulator:
                connector_laufband_simulator.setStartSport();
                break;
        }
    }
    /**
     * Forwards a pause with no arguments. This class keeps no start or pause state, so it does not
     * refuse a pause before a start or a second pause in a row. The order of start, pause, reset
     * and resume is up to the caller and the connector.
     */
    void setPauseSport() {

        // The cases here match the other dispatch switches one for one, so a pause always reaches
        // the same instance the start reached.
        switch (typ) {
            case RowingMachine_eHealth:
                connector_Rowing_eHealth.setPauseSport();
                break;
            case Bike_eHealth:
                connector_Bike_eHealth.setPauseSport();
                break;
            case Laufband_eHealth:
                connector_Laufband_eHealth.setPauseSport();
                break;
            case CrossTrainer_eHealth:
                connector_Crosstrainer_eHealth.setPauseSport();
                break;
            case RowingMachine_FitnessDaten:
                connector_Rowing_FitnessDaten.setPauseSport();
                break;
            case Laufband_FitShow:
                connector_laufband_fitShow.setPauseSport();
                break;
            case Crosstrainer_iConsole:
                connector_crosstrainer_iConsole.setPauseSport();
                break;
            case Bike_FitnessDaten:
                connector_Bike_FitnessDaten.setPauseSport();
                break;
            case CrossTrainer_FitnessDaten:
                connector_Crosstrainer_FitnessDaten.setPauseSport();
                break;
            case Bike_iConsole:
                connector_bike_iConsole.setPauseSport();
                break;
            case Crosstrainer_iConsole_2:
                connector_crosstrainer_iConsole_2.setPauseSport();
                break;
            case Bike_iConsole_2:
                connector_bike_iConsole_2.setPauseSport();
                break;
            case SpeedBike_iConsole_2:
                connector_speedBike_iConsole_2.setPauseSport();
                break;
            case Laufband_iConsole_2:
                connector_laufband_iConsole_2.setPauseSport();
                break;
            case Laufband_SmartTreadmill:
                connector_laufband_smartTreadmill.setPauseSport();
                break;
            case Bike_DelighTech:
                connector_bike_delighTech.setPauseSport();
                break;
            case Crosstrainer_DelighTech:
                connector_crosstrainer_delighTech.setPauseSport();
                break;

            case Bike_FitShow:
                connector_bike_fitShow.setPauseSport();
                break;
            case RowingMachine_DelighTech:
                connector_rowing_delighTech.setPauseSport();
                break;
            case Crosstrainer_Mepanel:
                connector_crosstrainer_mepanel.setPauseSport();
                break;
            case RowingMachine_iConsole_2:
                connector_rowing_iconsole_2.setPauseSport();
                break;

            case Bike_Pafers:
                connector_bike_pafers.setPauseSport();
                break;

            case Crosstrainer_Pafers:
                connector_crosstrainer_pafers.setPauseSport();
                break;

            case Laufband_Pafers:
                connector_laufband_pafers.setPauseSport();
                break;

            case Bike_Pafers_Smart:
                connector_bike_pafers_smart.setPauseSport();
                break;

            case Crosstrainer_Pafers_Smart:
                connector_crosstrainer_pafers_smart.setPauseSport();
                break;

            case Laufband_Pafers_Smart:
                connector_laufband_pafers_smart.setPauseSport();
                break;
            case RowingMachine_FirstDegree:
                connector_rowing_firstDegree.setPauseSport();
                break;
            case RowingMachine_Skandika:
                connector_rowing_skandika.setPauseSport();
                break;
            case Bike_Skandika:
                connector_bike_skandika.setPauseSport();
                break;
            case Crosstrainer_Skandika:
                connector_crosstrainer_skandika.setPauseSport();
                break;
            case RowingMachine_FitShow:
                connector_rowing_fitShow.setPauseSport();
                break;
            case Bike_FTMS:
                connector_bike_ftms.setPauseSport();
                break;
            case Crosstrainer_FTMS:
                connector_crosstrainer_ftms.setPauseSport();
                break;
            case Laufband_FTMS:
                connector_laufband_ftms.setPauseSport();
                break;
            case RowingMachine_FTMS:
                connector_rowing_ftms.setPauseSport();
                break;
            case Crosstrainer_FitShow:
                connector_crosstrainer_fitshow.setPauseSport();
                break;

            case Bike_CSC:
                connector_bike_csc.setPauseSport();
                break;
            case HulaHoop_CSC:
                connector_hulaHoop_csc.setPauseSport();
                break;

            case Bike_Mepanel:
                connector_bike_mepanel.setPauseSport();
                break;
            case Laufband_FitShow_V2:
                connector_laufband_fitShow_v2.setPauseSport();
                break;
            case Bike_Kettler_BTLE:
                connector_bike_kettler_btle.setPauseSport();
                break;
            case Crosstrainer_Kettler_BTLE:
                connector_crosstrainer_kettler_btle.setPauseSport();
                break;
            case Laufband_Kettler_BTLE:
                connector_laufband_kettler_btle.setPauseSport();
                break;
            case Rower_Kettler_BTLE:
                connector_rowing_kettler_btle.setPauseSport();
                break;
            case Bike_Kettler_CLASSIC:
                connector_bike_kettler_classic.setPauseSport();
                break;
            case Crosstrainer_Kettler_CLASSIC:
                connector_crosstrainer_kettler_classic.setPauseSport();
                break;
            case Laufband_Kettler_CLASSIC:
                connector_laufband_kettler_classic.setPauseSport();
                break;
            case Rower_Kettler_CLASSIC:
                connector_rowing_kettler_classic.setPauseSport();
                break;
            case RowingMachine_FitShow_V2:
                connector_rowing_fitShow_v2.setPauseSport();
                break;

            case Bike_FEC_BTLE:
                connector_bike_fec_btle.setPauseSport();
                break;

            case Bike_Simulator:
                connector_bike_simulator.setPauseSport();
                break;

            case RowingMachine_Simulator:
                connector_rowing_simulator.setPauseSport();
                break;

            case SpeedBike_Simulator:
                connector_speedbike_simulator.setPauseSport();
                break;

            case Laufband_Simulator:
                connector_laufband_simulator.setPauseSport();
                break;
        }
    }

    /**
     * Forwards a reset with no arguments. Nothing in this class is cleared or reset; only the
     * connector's own state can change.
     */
    void setResetSport() {

        switch (typ) {
            case RowingMachine_eHealth:
                 connector_Rowing_eHealth.setResetSport();
                break;
            case Bike_eHealth:
                connector_Bike_eHealth.setResetSport();
                break;
            case Laufband_eHealth:
                connector_Laufband_eHealth.setResetSport();
                break;
            case CrossTrainer_eHealth:
                connector_Crosstrainer_eHealth.setResetSport();
                break;
            case RowingMachine_FitnessDaten:
                    connector_Rowing_FitnessDaten.setResetSport();
                break;
            case Laufband_FitShow:
                connector_laufband_fitShow.setResetSport();
                break;
            case Crosstrainer_iConsole:
                connector_crosstrainer_iConsole.setResetSport();
                break;
            case Bike_FitnessDaten:
                connector_Bike_FitnessDaten.setResetSport();
                break;
            case CrossTrainer_FitnessDaten:
                connector_Crosstrainer_FitnessDaten.setResetSport();
                break;
            case Bike_iConsole:
                connector_bike_iConsole.setResetSport();
                break;
            case Crosstrainer_iConsole_2:
                connector_crosstrainer_iConsole_2.setResetSport();
                break;
            case Bike_iConsole_2:
                connector_bike_iConsole_2.setResetSport();
                break;
            case SpeedBike_iConsole_2:
                connector_speedBike_iConsole_2.setResetSport();
                break;
            case Laufband_iConsole_2:
                connector_laufband_iConsole_2.setResetSport();
                break;
            case Laufband_SmartTreadmill:
                connector_laufband_smartTreadmill.setResetSport();
                break;
            case Bike_DelighTech:
                connector_bike_delighTech.setResetSport();
                break;
            case Crosstrainer_DelighTech:
                connector_crosstrainer_delighTech.setResetSport();
                break;
            case Bike_FitShow:
                connector_bike_fitShow.setResetSport();
                break;
            case RowingMachine_DelighTech:
                connector_rowing_delighTech.setResetSport();
                break;
            case Crosstrainer_Mepanel:
                connector_crosstrainer_mepanel.setResetSport();
                break;
            case RowingMachine_iConsole_2:
                connector_rowing_iconsole_2.setResetSport();
                break;
            case Bike_Pafers:
                connector_bike_pafers.setResetSport();
                break;
            case Crosstrainer_Pafers:
                connector_crosstrainer_pafers.setResetSport();
                break;
            case Laufband_Pafers:
                connector_laufband_pafers.setResetSport();
                break;
            case Bike_Pafers_Smart:
                connector_bike_pafers_smart.setResetSport();
                break;
            case Crosstrainer_Pafers_Smart:
                connector_crosstrainer_pafers_smart.setResetSport();
                break;
            case Laufband_Pafers_Smart:
                connector_laufband_pafers_smart.setResetSport();
                break;
            case RowingMachine_FirstDegree:
                connector_rowing_firstDegree.setResetSport();
                break;
            case RowingMachine_Skandika:
                connector_rowing_skandika.setResetSport();
                break;
            case Bike_Skandika:
                connector_bike_skandika.setResetSport();
                break;
            case Crosstrainer_Skandika:
                connector_crosstrainer_skandika.setResetSport();
                break;
            case RowingMachine_FitShow:
                connector_rowing_fitShow.setResetSport();
                break;
            case Bike_FTMS:
                connector_bike_ftms.setResetSport();
                break;
            case Crosstrainer_FTMS:
                connector_crosstrainer_ftms.setResetSport();
                break;
            case Laufband_FTMS:
                connector_laufband_ftms.setResetSport();
                break;
            case RowingMachine_FTMS:
                connector_rowing_ftms.setResetSport();
                break;
            case Crosstrainer_FitShow:
                connector_crosstrainer_fitshow.setResetSport();
                break;

            case Bike_CSC:
                connector_bike_csc.setResetSport();
                break;
            case HulaHoop_CSC:
                connector_hulaHoop_csc.setResetSport();
                break;

            case Bike_Mepanel:
                connector_bike_mepanel.setResetSport();
                break;
            case Laufband_FitShow_V2:
                connector_laufband_fitShow_v2.setResetSport();
                break;
            case Bike_Kettler_BTLE:
                connector_bike_kettler_btle.setResetSport();
                break;
            case Crosstrainer_Kettler_BTLE:
                connector_crosstrainer_kettler_btle.setResetSport();
                break;
            case Laufband_Kettler_BTLE:
                connector_laufband_kettler_btle.setResetSport();
                break;
            case Rower_Kettler_BTLE:
                connector_rowing_kettler_btle.setResetSport();
                break;
            case Bike_Kettler_CLASSIC:
                connector_bike_kettler_classic.setResetSport();
                break;
            case Crosstrainer_Kettler_CLASSIC:
                connector_crosstrainer_kettler_classic.setResetSport();
                break;
            case Laufband_Kettler_CLASSIC:
                connector_laufband_kettler_classic.setResetSport();
                break;
            case Rower_Kettler_CLASSIC:
                connector_rowing_kettler_classic.setResetSport();
                break;
            case RowingMachine_FitShow_V2:
                connector_rowing_fitShow_v2.setResetSport();
                break;

            case Bike_FEC_BTLE:
                connector_bike_fec_btle.setResetSport();
                break;

            case Bike_Simulator:
                connector_bike_simulator.setResetSport();
                break;

            case RowingMachine_Simulator:
                connector_rowing_simulator.setResetSport();
                break;

            case SpeedBike_Simulator:
                connector_speedbike_simulator.setResetSport();
                break;

            case Laufband_Simulator:
                connector_laufband_simulator.setResetSport();
                break;
        }
    }

    /**
     * Passes sport_offset through unchanged, with no range check. Zero, negative or very large
     * values reach the connector exactly as given, and the connector defines what the number
     * counts.
     */
    void setWeiterStartSport(int sport_offset) {

        // Like start, pause and reset, this only forwards the call; this class does not check
        // whether a pause came first.
        switch (typ) {
            case RowingMachine_eHealth:
                connector_Rowing_eHealth.setWeiterStartSport(sport_offset);
                break;
            case Bike_eHealth:
                connector_Bike_eHealth.setWeiterStartSport(sport_offset);
                break;
            case Laufband_eHealth:
                connector_Laufband_eHealth.setWeiterStartSport(sport_offset);
                break;
            case CrossTrainer_eHealth:
                connector_Crosstrainer_eHealth.setWeiterStartSport(sport_offset);
                break;
            case RowingMachine_FitnessDaten:
                connector_Rowing_FitnessDaten.setWeiterStartSport(sport_offset);
                break;
            case Laufband_FitShow:
                connector_laufband_fitShow.setWeiterStartSport(sport_offset);
                break;
            case Crosstrainer_iConsole:
                connector_crosstrainer_iConsole.setWeiterStartSport(sport_offset);
                break;
            case Bike_FitnessDaten:
                connector_Bike_FitnessDaten.setWeiterStartSport(sport_offset);
                break;
            case CrossTrainer_FitnessDaten:
                connector_Crosstrainer_FitnessDaten.setWeiterStartSport(sport_offset);
                break;
            case Bike_iConsole:
                connector_bike_iConsole.setWeiterStartSport(sport_offset);
                break;
            case Crosstrainer_iConsole_2:
                connector_crosstrainer_iConsole_2.setWeiterStartSport(sport_offset);
                break;
            case Bike_iConsole_2:
                connector_bike_iConsole_2.setWeiterStartSport(sport_offset);
                break;
            case SpeedBike_iConsole_2:
                connector_speedBike_iConsole_2.setWeiterStartSport(sport_offset);
                break;
            case Laufband_iConsole_2:
                connector_laufband_iConsole_2.setWeiterStartSport(sport_offset);
                break;
            case Laufband_SmartTreadmill:
                connector_laufband_smartTreadmill.setWeiterStartSport(sport_offset);
                break;
            case Bike_DelighTech:
                connector_bike_delighTech.setWeiterStartSport(sport_offset);
                break;
            case Crosstrainer_DelighTech:
                connector_crosstrainer_delighTech.setWeiterStartSport(sport_offset);
                break;
            case Bike_FitShow:
                connector_bike_fitShow.setWeiterStartSport(sport_offset);
                break;
            case RowingMachine_DelighTech:
                connector_rowing_delighTech.setWeiterStartSport(sport_offset);
                break;
            case Crosstrainer_Mepanel:
                connector_crosstrainer_mepanel.setWeiterStartSport(sport_offset);
                break;
            case RowingMachine_iConsole_2:
                connector_rowing_iconsole_2.setWeiterStartSport(sport_offset);
                break;
            case Bike_Pafers:
                connector_bike_pafers.setWeiterStartSport(sport_offset);
                break;
            case Crosstrainer_Pafers:
                connector_crosstrainer_pafers.setWeiterStartSport(sport_offset);
                break;
            case Laufband_Pafers:
                connector_laufband_pafers.setWeiterStartSport(sport_offset);
                break;
            case Bike_Pafers_Smart:
                connector_bike_pafers_smart.setWeiterStartSport(sport_offset);
                break;
            case Crosstrainer_Pafers_Smart:
                connector_crosstrainer_pafers_smart.setWeiterStartSport(sport_offset);
                break;
            case Laufband_Pafers_Smart:
                connector_laufband_pafers_smart.setWeiterStartSport(sport_offset);
                break;
            case RowingMachine_FirstDegree:
                connector_rowing_firstDegree.setWeiterStartSport(sport_offset);
                break;
            case RowingMachine_Skandika:
                connector_rowing_skandika.setWeiterStartSport(sport_offset);
                break;
            case Bike_Skandika:
                connector_bike_skandika.setWeiterStartSport(sport_offset);
                break;
            case Crosstrainer_Skandika:
                connector_crosstrainer_skandika.setWeiterStartSport(sport_offset);
                break;
            case RowingMachine_FitShow:
                connector_rowing_fitShow.setWeiterStartSport(sport_offset);
                break;
            case Bike_FTMS:
                connector_bike_ftms.setWeiterStartSport(sport_offset);
                break;
            case Crosstrainer_FTMS:
                connector_crosstrainer_ftms.setWeiterStartSport(sport_offset);
                break;
            case Laufband_FTMS:
                connector_laufband_ftms.setWeiterStartSport(sport_offset);
                break;
            case RowingMachine_FTMS:
                connector_rowing_ftms.setWeiterStartSport(sport_offset);
                break;
            case Crosstrainer_FitShow:
                connector_crosstrainer_fitshow.setWeiterStartSport(sport_offset);
                break;

            case Bike_CSC:
                connector_bike_csc.setWeiterStartSport(sport_offset);
                break;
            case HulaHoop_CSC:
                connector_hulaHoop_csc.setWeiterStartSport(sport_offset);
                break;
            case Bike_Mepanel:
                connector_bike_mepanel.setWeiterStartSport(sport_offset);
                break;

            case Laufband_FitShow_V2:
                connector_laufband_fitShow_v2.setWeiterStartSport(sport_offset);
                break;
            case Bike_Kettler_BTLE:
                connector_bike_kettler_btle.setWeiterStartSport(sport_offset);
                break;
            case Crosstrainer_Kettler_BTLE:
                connector_crosstrainer_kettler_btle.setWeiterStartSport(sport_offset);
                break;
            case Laufband_Kettler_BTLE:
                connector_laufband_kettler_btle.setWeiterStartSport(sport_offset);
                break;
            case Rower_Kettler_BTLE:
                connector_rowing_kettler_btle.setWeiterStartSport(sport_offset);
                break;
            case Bike_Kettler_CLASSIC:
                connector_bike_kettler_classic.setWeiterStartSport(sport_offset);
                break;
            case Crosstrainer_Kettler_CLASSIC:
                connector_crosstrainer_kettler_classic.setWeiterStartSport(sport_offset);
                break;
            case Laufband_Kettler_CLASSIC:
                connector_laufband_kettler_classic.setWeiterStartSport(sport_offset);
                break;
            case Rower_Kettler_CLASSIC:
                connector_rowing_kettler_classic.setWeiterStartSport(sport_offset);
                break;
            case RowingMachine_FitShow_V2:
                connector_rowing_fitShow_v2.setWeiterStartSport(sport_offset);
                break;

            case Bike_FEC_BTLE:
                connector_bike_fec_btle.setWeiterStartSport(sport_offset);
                break;

            case Bike_Simulator:
                connector_bike_simulator.setWeiterStartSport(sport_offset);
                break;

            case RowingMachine_Simulator:
                connector_rowing_simulator.setWeiterStartSport(sport_offset);
                break;

            case SpeedBike_Simulator:
                connector_speedbike_simulator.setWeiterStartSport(sport_offset);
                break;

            case Laufband_Simulator:
                connector_laufband_simulator.setWeiterStartSport(sport_offset);
                break;
        }
    }

    /**
     * Passes the flag on without storing it. A newly built Connector_HomeTrainer does not inherit
     * the last value sent here, so the caller must send it again.
     */
    void setUseWatt(boolean value) {

        switch (typ) {
            case RowingMachine_eHealth:
                connector_Rowing_eHealth.setUseWatt(value);
                break;
            case Bike_eHealth:
                connector_Bike_eHealth.setUseWatt(value);
                break;
            case Laufband_eHealth:
                connector_Laufband_eHealth.setUseWatt(value);
                break;
            case CrossTrainer_eHealth:
                connector_Crosstrainer_eHealth.setUseWatt(value);
                break;
            case RowingMachine_FitnessDaten:
                connector_Rowing_FitnessDaten.setUseWatt(value);
                break;
            case Laufband_FitShow:
                connector_laufband_fitShow.setUseWatt(value);
                break;
            case Crosstrainer_iConsole:

                connector_crosstrainer_iConsole.setUseWatt(value);
                break;

            case Bike_FitnessDaten:

                connector_Bike_FitnessDaten.setUseWatt(value);
                break;
            case CrossTrainer_FitnessDaten:

               connector_Crosstrainer_FitnessDaten.setUseWatt(value);
                break;
            case Bike_iConsole:

                connector_bike_iConsole.setUseWatt(value);
                break;

            case Crosstrainer_iConsole_2:
                connector_crosstrainer_iConsole_2.setUseWatt(value);
                break;
            case Bike_iConsole_2:
                connector_bike_iConsole_2.setUseWatt(value);
                break;
            case SpeedBike_iConsole_2:
                connector_speedBike_iConsole_2.setUseWatt(value);
                break;
            case Laufband_iConsole_2:
                connector_laufband_iConsole_2.setUseWatt(value);
                break;
            case Laufband_SmartTreadmill:
                connector_laufband_smartTreadmill.setUseWatt(value);
                break;
            case Bike_DelighTech:
                connector_bike_delighTech.setUseWatt(value);
                break;
            case Crosstrainer_DelighTech:
                connector_crosstrainer_delighTech.setUseWatt(value);
                break;
            case Bike_FitShow:
                connector_bike_fitShow.setUseWatt(value);
                break;
            case RowingMachine_DelighTech:
                connector_rowing_delighTech.setUseWatt(value);
                break;
            case Crosstrainer_Mepanel:
                connector_crosstrainer_mepanel.setUseWatt(value);
                break;
            case RowingMachine_iConsole_2:
                connector_rowing_iconsole_2.setUseWatt(value);
                break;
            case Bike_Pafers:
                connector_bike_pafers.setUseWatt(value);
                break;
            case Crosstrainer_Pafers:
                connector_crosstrainer_pafers.setUseWatt(value);
                break;
            case Laufband_Pafers:
                connector_laufband_pafers.setUseWatt(value);
                break;
            case Bike_Pafers_Smart:
                connector_bike_pafers_smart.setUseWatt(value);
                break;
            case Crosstrainer_Pafers_Smart:
                connector_crosstrainer_pafers_smart.setUseWatt(value);
                break;
            case Laufband_Pafers_Smart:
                connector_laufband_pafers_smart.setUseWatt(value);
                break;
            case RowingMachine_FirstDegree:
                connector_rowing_firstDegree.setUseWatt(value);
                break;
            case RowingMachine_Skandika:
                connector_rowing_skandika.setUseWatt(value);
                break;
            case Bike_Skandika:
                connector_bike_skandika.setUseWatt(value);
                break;
            case Crosstrainer_Skandika:
                connector_crosstrainer_skandika.setUseWatt(value);
                break;
            case RowingMachine_FitShow:
                connector_rowing_fitShow.setUseWatt(value);
                break;
            case Bike_FTMS:
                connector_bike_ftms.setUseWatt(value);
                break;
            case Crosstrainer_FTMS:
                connector_crosstrainer_ftms.setUseWatt(value);
                break;
            case Laufband_FTMS:
                connector_laufband_ftms.setUseWatt(value);
                break;
            case RowingMachine_FTMS:
                connector_rowing_ftms.setUseWatt(value);
                break;
            case Crosstrainer_FitShow:
                connector_crosstrainer_fitshow.setUseWatt(value);
                break;

            case Bike_CSC:
                connector_bike_csc.setUseWatt(value);
                break;
            case HulaHoop_CSC:
                connector_hulaHoop_csc.setUseWatt(value);
                break;
            case Bike_Mepanel:
                connector_bike_mepanel.setUseWatt(value);
                break;
            case Laufband_FitShow_V2:
                connector_laufband_fitShow_v2.setUseWatt(value);
                break;
            case Bike_Kettler_BTLE:
                connector_bike_kettler_btle.setUseWatt(value);
                break;
            case Crosstrainer_Kettler_BTLE:
                connector_crosstrainer_kettler_btle.setUseWatt(value);
                break;
            case Laufband_Kettler_BTLE:
                connector_laufband_kettler_btle.setUseWatt(value);
                break;
            case Rower_Kettler_BTLE:
                connector_rowing_kettler_btle.setUseWatt(value);
                break;
            case Bike_Kettler_CLASSIC:
                connector_bike_kettler_classic.setUseWatt(value);
                break;
            case Crosstrainer_Kettler_CLASSIC:
                connector_crosstrainer_kettler_classic.setUseWatt(value);
                break;
            case Laufband_Kettler_CLASSIC:
                connector_laufband_kettler_classic.setUseWatt(value);
                break;
            case Rower_Kettler_CLASSIC:
                connector_rowing_kettler_classic.setUseWatt(value);
                break;
            case RowingMachine_FitShow_V2:
                connector_rowing_fitShow_v2.setUseWatt(value);
                break;

            case Bike_FEC_BTLE:
                connector_bike_fec_btle.setUseWatt(value);
                break;

            case Bike_Simulator:
                connector_bike_simulator.setUseWatt(value);
                break;

            case RowingMachine_Simulator:
                connector_rowing_simulator.setUseWatt(value);
                break;

            case SpeedBike_Simulator:
                connector_speedbike_simulator.setUseWatt(value);
                break;

            case Laufband_Simulator:
                connector_laufband_simulator.setUseWatt(value);
                break;
        }
    }

    /**
     * The float passes through unchanged, with no rounding, clamping or unit conversion. For
     * example, 150.5f reaches the connector as 150.5f; any limit a machine has is not applied
     * here.
     */
    void setWatt(float watt) {

        switch (typ) {
            case RowingMachine_eHealth:
                connector_Rowing_eHealth.setWatt(watt);
                break;
            case Bike_eHealth:
                connector_Bike_eHealth.setWatt(watt);
                break;
            case Laufband_eHealth:
                connector_Laufband_eHealth.setWatt(watt);
                break;
            case CrossTrainer_eHealth:
                connector_Crosstrainer_eHealth.setWatt(watt);
                break;
            case RowingMachine_FitnessDaten:
                connector_Rowing_FitnessDaten.setWatt(watt);
                break;
            case Laufband_FitShow:
                connector_laufband_fitShow.setWatt(watt);
                break;
            case Crosstrainer_iConsole:

                connector_crosstrainer_iConsole.setWatt(watt);
                break;

            case Bike_FitnessDaten:

                connector_Bike_FitnessDaten.setWatt(watt);
                break;
            case CrossTrainer_FitnessDaten:

                connector_Crosstrainer_FitnessDaten.setWatt(watt);
                break;
            case Bike_iConsole:

                connector_bike_iConsole.setWatt(watt);
                break;

            case Crosstrainer_iConsole_2:
                connector_crosstrainer_iConsole_2.setWatt(watt);
                break;
            case Bike_iConsole_2:
                connector_bike_iConsole_2.setWatt(watt);
                break;
            case SpeedBike_iConsole_2:
                connector_speedBike_iConsole_2.setWatt(watt);
                break;
            case Laufband_iConsole_2:
                connector_laufband_iConsole_2.setWatt(watt);
                break;
            case Laufband_SmartTreadmill:
                connector_laufband_smartTreadmill.setWatt(watt);
                break;
            case Bike_DelighTech:
                connector_bike_delighTech.setWatt(watt);
                break;
            case Crosstrainer_DelighTech:
                connector_crosstrainer_delighTech.setWatt(watt);
                break;
            case Bike_FitShow:
                connector_bike_fitShow.setWatt(watt);
                break;
            case RowingMachine_DelighTech:
                connector_rowing_delighTech.setWatt(watt);
                break;
            case Crosstrainer_Mepanel:
                connector_crosstrainer_mepanel.setWatt(watt);
                break;
            case RowingMachine_iConsole_2:
                connector_rowing_iconsole_2.setWatt(watt);
                break;
            case Bike_Pafers:
                connector_bike_pafers.setWatt(watt);
                break;
            case Crosstrainer_Pafers:
                connector_crosstrainer_pafers.setWatt(watt);
                break;
            case Laufband_Pafers:
                connector_laufband_pafers.setWatt(watt);
                break;
            case Bike_Pafers_Smart:
                connector_bike_pafers_smart.setWatt(watt);
                break;
            case Crosstrainer_Pafers_Smart:
                connector_crosstrainer_pafers_smart.setWatt(watt);
                break;
            case Laufband_Pafers_Smart:
                connector_laufband_pafers_smart.setWatt(watt);
                break;
            case RowingMachine_FirstDegree:
                connector_rowing_firstDegree.setWatt(watt);
                break;
            case RowingMachine_Skandika:
                connector_rowing_skandika.setWatt(watt);
                break;
            case Bike_Skandika:
                connector_bike_skandika.setWatt(watt);
                break;
            case Crosstrainer_Skandika:
                connector_crosstrainer_skandika.setWatt(watt);
                break;
            case RowingMachine_FitShow:
                connector_rowing_fitShow.setWatt(watt);
                break;
            case Bike_FTMS:
                connector_bike_ftms.setWatt(watt);
                break;
            case Crosstrainer_FTMS:
                connector_crosstrainer_ftms.setWatt(watt);
                break;
            case Laufband_FTMS:
                connector_laufband_ftms.setWatt(watt);
                break;
            case RowingMachine_FTMS:
                connector_rowing_ftms.setWatt(watt);
                break;
            case Crosstrainer_FitShow:
                connector_crosstrainer_fitshow.setWatt(watt);
                break;

            case Bike_CSC:
                connector_bike_csc.setWatt(watt);
                break;
            case HulaHoop_CSC:
                connector_hulaHoop_csc.setWatt(watt);
                break;
            case Bike_Mepanel:
                connector_bike_mepanel.setWatt(watt);
                break;
            case Laufband_FitShow_V2:
                connector_laufband_fitShow_v2.setWatt(watt);
                break;
            case Bike_Kettler_BTLE:
                connector_bike_kettler_btle.setWatt(watt);
                break;
            case Crosstrainer_Kettler_BTLE:
                connector_crosstrainer_kettler_btle.setWatt(watt);
                break;
            case Laufband_Kettler_BTLE:
                connector_laufband_kettler_btle.setWatt(watt);
                break;
            case Rower_Kettler_BTLE:
                connector_rowing_kettler_btle.setWatt(watt);
                break;
            case Bike_Kettler_CLASSIC:
                connector_bike_kettler_classic.setWatt(watt);
                break;
            case Crosstrainer_Kettler_CLASSIC:
                connector_crosstrainer_kettler_classic.setWatt(watt);
                break;
            case Laufband_Kettler_CLASSIC:
                connector_laufband_kettler_classic.setWatt(watt);
                break;
            case Rower_Kettler_CLASSIC:
                connector_rowing_kettler_classic.setWatt(watt);
                break;
            case RowingMachine_FitShow_V2:
                connector_rowing_fitShow_v2.setWatt(watt);
                break;

            case Bike_FEC_BTLE:
                connector_bike_fec_btle.setWatt(watt);
                break;

            case Bike_Simulator:
                connector_bike_simulator.setWatt(watt);
                break;

            case RowingMachine_Simulator:
                connector_rowing_simulator.setWatt(watt);
                break;

            case SpeedBike_Simulator:
                connector_speedbike_simulator.setWatt(watt);
                break;

            case Laufband_Simulator:
                connector_laufband_simulator.setWatt(watt);
                break;
        }
    }

    /**
     * Forwards the level as a float without rounding. A value such as 7.5f is passed as it is, and
     * any conversion to a whole step is left to the connector.
     */
    void setLevel(float level) {

        switch (typ) {
            case RowingMachine_eHealth:
                connector_Rowing_eHealth.setLevel(level);
                break;
            case Bike_eHealth:
                connector_Bike_eHealth.setLevel(level);
                break;
            case Laufband_eHealth:
                connector_Laufband_eHealth.setLevel(level);
                break;
            case CrossTrainer_eHealth:
                connector_Crosstrainer_eHealth.setLevel(level);
                break;
            case RowingMachine_FitnessDaten:
                connector_Rowing_FitnessDaten.setLevel(level);
                break;
            case Laufband_FitShow:
                connector_laufband_fitShow.setLevel(level);
                break;
            case Crosstrainer_iConsole:

                connector_crosstrainer_iConsole.setLevel(level);
                break;

            case Bike_FitnessDaten:

                connector_Bike_FitnessDaten.setLevel(level);
                break;
            case CrossTrainer_FitnessDaten:

                connector_Crosstrainer_FitnessDaten.setLevel(level);
                break;
            case Bike_iConsole:

                connector_bike_iConsole.setLevel(level);
                break;

            case Crosstrainer_iConsole_2:
                connector_crosstrainer_iConsole_2.setLevel(level);
                break;
            case Bike_iConsole_2:
                connector_bike_iConsole_2.setLevel(level);
                break;
            case SpeedBike_iConsole_2:
                connector_speedBike_iConsole_2.setLevel(level);
                break;
            case Laufband_iConsole_2:
                connector_laufband_iConsole_2.setLevel(level);
                break;
            case Laufband_SmartTreadmill:
                connector_laufband_smartTreadmill.setLevel(level);
                break;
            case Bike_DelighTech:
                connector_bike_delighTech.setLevel(level);
                break;
            case Crosstrainer_DelighTech:
                connector_crosstrainer_delighTech.setLevel(level);
                break;
            case Bike_FitShow:
                connector_bike_fitShow.setLevel(level);
                break;
            case RowingMachine_DelighTech:
                connector_rowing_delighTech.setLevel(level);
                break;
            case Crosstrainer_Mepanel:
                connector_crosstrainer_mepanel.setLevel(level);
                break;
            case RowingMachine_iConsole_2:
                connector_rowing_iconsole_2.setLevel(level);
                break;
            case Bike_Pafers:
                connector_bike_pafers.setLevel(level);
                break;
            case Crosstrainer_Pafers:
                connector_crosstrainer_pafers.setLevel(level);
                break;
            case Laufband_Pafers:
                connector_laufband_pafers.setLevel(level);
                break;
            case Bike_Pafers_Smart:
                connector_bike_pafers_smart.setLevel(level);
                break;
            case Crosstrainer_Pafers_Smart:
                connector_crosstrainer_pafers_smart.setLevel(level);
                break;
            case Laufband_Pafers_Smart:
                connector_laufband_pafers_smart.setLevel(level);
                break;
            case RowingMachine_FirstDegree:
                connector_rowing_firstDegree.setLevel(level);
                break;
            case RowingMachine_Skandika:
                connector_rowing_skandika.setLevel(level);
                break;
            case Bike_Skandika:
                connector_bike_skandika.setLevel(level);
                break;
            case Crosstrainer_Skandika:
                connector_crosstrainer_skandika.setLevel(level);
                break;
            case RowingMachine_FitShow:
                connector_rowing_fitShow.setLevel(level);
                break;
            case Bike_FTMS:
                connector_bike_ftms.setLevel(level);
                break;
            case Crosstrainer_FTMS:
                connector_crosstrainer_ftms.setLevel(level);
                break;
            case Laufband_FTMS:
                connector_laufband_ftms.setLevel(level);
                break;
            case RowingMachine_FTMS:
                connector_rowing_ftms.setLevel(level);
                break;
            case Crosstrainer_FitShow:
                connector_crosstrainer_fitshow.setLevel(level);
                break;
            case Bike_CSC:
                connector_bike_csc.setLevel(level);
                break;
            case HulaHoop_CSC:
                connector_hulaHoop_csc.setLevel(level);
                break;

            case Bike_Mepanel:
                connector_bike_mepanel.setLevel(level);
                break;
            case Laufband_FitShow_V2:
                connector_laufband_fitShow_v2.setLevel(level);
                break;
            case Bike_Kettler_BTLE:
                connector_bike_kettler_btle.setLevel(level);
                break;
            case Crosstrainer_Kettler_BTLE:
                connector_crosstrainer_kettler_btle.setLevel(level);
                break;
            case Laufband_Kettler_BTLE:
                connector_laufband_kettler_btle.setLevel(level);
                break;
            case Rower_Kettler_BTLE:
                connector_rowing_kettler_btle.setLevel(level);
                break;
            case Bike_Kettler_CLASSIC:
                connector_bike_kettler_classic.setLevel(level);
                break;
            case Crosstrainer_Kettler_CLASSIC:
                connector_crosstrainer_kettler_classic.setLevel(level);
                break;
            case Laufband_Kettler_CLASSIC:
                connector_laufband_kettler_classic.setLevel(level);
                break;
            case Rower_Kettler_CLASSIC:
                connector_rowing_kettler_classic.setLevel(level);
                break;
            case RowingMachine_FitShow_V2:
                connector_rowing_fitShow_v2.setLevel(level);
                break;

            case Bike_FEC_BTLE:
                connector_bike_fec_btle.setLevel(level);
                break;

            case Bike_Simulator:
                connector_bike_simulator.setLevel(level);
                break;

            case RowingMachine_Simulator:
                connector_rowing_simulator.setLevel(level);
                break;

            case SpeedBike_Simulator:
                connector_speedbike_simulator.setLevel(level);
                break;

            case Laufband_Simulator:
                connector_laufband_simulator.setLevel(level);
                break;
        }
    }

    /**
     * Forwarded to every kind of connector, rowing and bike connectors included. This class does
     * not filter commands by machine kind, so each connector does with the value whatever its own
     * setIncline does.
     */
    void setIncline(float incline) {

        switch (typ) {
            case RowingMachine_eHealth:
                connector_Rowing_eHealth.setIncline(incline);
                break;
            case Bike_eHealth:
                connector_Bike_eHealth.setIncline(incline);
                break;
            case Laufband_eHealth:
                connector_Laufband_eHealth.setIncline(incline);
                break;
            case CrossTrainer_eHealth:
                connector_Crosstrainer_eHealth.setIncline(incline);
                break;
            case RowingMachine_FitnessDaten:
                connector_Rowing_FitnessDaten.setIncline(incline);
                break;
            case Laufband_FitShow:
                connector_laufband_fitShow.setIncline(incline);
                break;
            case Crosstrainer_iConsole:
                connector_crosstrainer_iConsole.setIncline(incline);
                break;
            case Bike_FitnessDaten:
                connector_Bike_FitnessDaten.setIncline(incline);
                break;
            case CrossTrainer_FitnessDaten:
                connector_Crosstrainer_FitnessDaten.setIncline(incline);
                break;
            case Bike_iConsole:
                connector_bike_iConsole.setIncline(incline);
                break;
            case Crosstrainer_iConsole_2:
                connector_crosstrainer_iConsole_2.setIncline(incline);
                break;
            case Bike_iConsole_2:
                connector_bike_iConsole_2.setIncline(incline);
                break;
            case SpeedBike_iConsole_2:
                connector_speedBike_iConsole_2.setIncline(incline);
                break;
            case Laufband_iConsole_2:
                connector_laufband_iConsole_2.setIncline(incline);
                break;
            case Laufband_SmartTreadmill:
                connector_laufband_smartTreadmill.setIncline(incline);
                break;
            case Bike_DelighTech:
                connector_bike_delighTech.setIncline(incline);
                break;
            case Crosstrainer_DelighTech:
                connector_crosstrainer_delighTech.setIncline(incline);
                break;
            case Bike_FitShow:
                connector_bike_fitShow.setIncline(incline);
                break;
            case RowingMachine_DelighTech:
                connector_rowing_delighTech.setIncline(incline);
                break;
            case Crosstrainer_Mepanel:
                connector_crosstrainer_mepanel.setIncline(incline);
                break;
            case RowingMachine_iConsole_2:
                connector_rowing_iconsole_2.setIncline(incline);
                break;
            case Bike_Pafers:
                connector_bike_pafers.setIncline(incline);
                break;
            case Crosstrainer_Pafers:
                connector_crosstrainer_pafers.setIncline(incline);
                break;
            case Laufband_Pafers:
                connector_laufband_pafers.setIncline(incline);
                break;
            case Bike_Pafers_Smart:
                connector_bike_pafers_smart.setIncline(incline);
                break;
            case Crosstrainer_Pafers_Smart:
                connector_crosstrainer_pafers_smart.setIncline(incline);
                break;
            case Laufband_Pafers_Smart:
                connector_laufband_pafers_smart.setIncline(incline);
                break;
            case RowingMachine_FirstDegree:
                connector_rowing_firstDegree.setIncline(incline);
                break;
            case RowingMachine_Skandika:
                connector_rowing_skandika.setIncline(incline);
                break;
            case Bike_Skandika:
                connector_bike_skandika.setIncline(incline);
                break;
            case Crosstrainer_Skandika:
                connector_crosstrainer_skandika.setIncline(incline);
                break;
            case RowingMachine_FitShow:
                connector_rowing_fitShow.setIncline(incline);
                break;
            case Bike_FTMS:
                connector_bike_ftms.setIncline(incline);
                break;
            case Crosstrainer_FTMS:
                connector_crosstrainer_ftms.setIncline(incline);
                break;
            case Laufband_FTMS:
                connector_laufband_ftms.setIncline(incline);
                break;
            case RowingMachine_FTMS:
                connector_rowing_ftms.setIncline(incline);
                break;
            case Crosstrainer_FitShow:
                connector_crosstrainer_fitshow.setIncline(incline);
                break;

            case Bike_CSC:
                connector_bike_csc.setIncline(incline);
                break;
            case HulaHoop_CSC:
                connector_hulaHoop_csc.setIncline(incline);
                break;
            case Bike_Mepanel:
                connector_bike_mepanel.setIncline(incline);
                break;
            case Laufband_FitShow_V2:
                connector_laufband_fitShow_v2.setIncline(incline);
                break;
            case Bike_Kettler_BTLE:
                connector_bike_kettler_btle.setIncline(incline);
                break;
            case Crosstrainer_Kettler_BTLE:
                connector_crosstrainer_kettler_btle.setIncline(incline);
                break;
            case Laufband_Kettler_BTLE:
                connector_laufband_kettler_btle.setIncline(incline);
                break;
            case Rower_Kettler_BTLE:
                connector_rowing_kettler_btle.setIncline(incline);
                break;
            case Bike_Kettler_CLASSIC:
                connector_bike_kettler_classic.setIncline(incline);
                break;
            case Crosstrainer_Kettler_CLASSIC:
                connector_crosstrainer_kettler_classic.setIncline(incline);
                break;
            case Laufband_Kettler_CLASSIC:
                connector_laufband_kettler_classic.setIncline(incline);
                break;
            case Rower_Kettler_CLASSIC:
                connector_rowing_kettler_classic.setIncline(incline);
                break;
            case RowingMachine_FitShow_V2:
                connector_rowing_fitShow_v2.setIncline(incline);
                break;

            case Bike_FEC_BTLE:
                connector_bike_fec_btle.setIncline(incline);
                break;

            case Bike_Simulator:
                connector_bike_simulator.setIncline(incline);
                break;

            case RowingMachine_Simulator:
                connector_rowing_simulator.setIncline(incline);
                break;

            case SpeedBike_Simulator:
                connector_speedbike_simulator.setIncline(incline);
                break;

            case Laufband_Simulator:
                connector_laufband_simulator.setIncline(incline);
                break;
        }
    }

    /**
     * Sends both values in one call to the connector's own setLevelIncline, not as a setLevel call
     * followed by a setIncline call. The arguments keep their order, level first and incline
     * second.
     */
    void setLevelIncline(float level, float incline) {

        // As in the single-value setters, neither value is checked or converted; both floats
        // arrive exactly as the caller passed them.
        switch (typ) {
            case RowingMachine_eHealth:
                connector_Rowing_eHealth.setLevelIncline(level, incline);
                break;
            case Bike_eHealth:
                connector_Bike_eHealth.setLevelIncline(level, incline);
                break;
            case Laufband_eHealth:
                connector_Laufband_eHealth.setLevelIncline(level, incline);
                break;
            case CrossTrainer_eHealth:
                connector_Crosstrainer_eHealth.setLevelIncline(level, incline);
                break;
            case RowingMachine_FitnessDaten:
                connector_Rowing_FitnessDaten.setLevelIncline(level, incline);
                break;
            case Laufband_FitShow:
                connector_laufband_fitShow.setLevelIncline(level, incline);
                break;
            case Crosstrainer_iConsole:
                connector_crosstrainer_iConsole.setLevelIncline(level, incline);
                break;
            case Bike_FitnessDaten:
                connector_Bike_FitnessDaten.setLevelIncline(level, incline);
                break;
            case CrossTrainer_FitnessDaten:
                connector_Crosstrainer_FitnessDaten.setLevelIncline(level, incline);
                break;
            case Bike_iConsole:
                connector_bike_iConsole.setLevelIncline(level, incline);
                break;
            case Crosstrainer_iConsole_2:
                connector_crosstrainer_iConsole_2.setLevelIncline(level, incline);
                break;
            case Bike_iConsole_2:
                connector_bike_iConsole_2.setLevelIncline(level, incline);
                break;
            case SpeedBike_iConsole_2:
                connector_speedBike_iConsole_2.setLevelIncline(level, incline);
                break;
            case Laufband_iConsole_2:
                connector_laufband_iConsole_2.setLevelIncline(level, incline);
                break;
            case Laufband_SmartTreadmill:
                connector_laufband_smartTreadmill.setLevelIncline(level, incline);
                break;
            case Bike_DelighTech:
                connector_bike_delighTech.setLevelIncline(level, incline);
                break;
            case Crosstrainer_DelighTech:
                connector_crosstrainer_delighTech.setLevelIncline(level, incline);
                break;
            case Bike_FitShow:
                connector_bike_fitShow.setLevelIncline(level, incline);
                break;
            case RowingMachine_DelighTech:
                connector_rowing_delighTech.setLevelIncline(level, incline);
                break;
            case Crosstrainer_Mepanel:
                connector_crosstrainer_mepanel.setLevelIncline(level, incline);
                break;
            case RowingMachine_iConsole_2:
                connector_rowing_iconsole_2.setLevelIncline(level, incline);
                break;
            case Bike_Pafers:
                connector_bike_pafers.setLevelIncline(level, incline);
                break;
            case Crosstrainer_Pafers:
                connector_crosstrainer_pafers.setLevelIncline(level, incline);
                break;
            case Laufband_Pafers:
                connector_laufband_pafers.setLevelIncline(level, incline);
                break;
            case Bike_Pafers_Smart:
                connector_bike_pafers_smart.setLevelIncline(level, incline);
                break;
            case Crosstrainer_Pafers_Smart:
                connector_crosstrainer_pafers_smart.setLevelIncline(level, incline);
                break;
            case Laufband_Pafers_Smart:
                connector_laufband_pafers_smart.setLevelIncline(level, incline);
                break;
            case RowingMachine_FirstDegree:
                connector_rowing_firstDegree.setLevelIncline(level, incline);
                break;
            case RowingMachine_Skandika:
                connector_rowing_skandika.setLevelIncline(level, incline);
                break;
            case Bike_Skandika:
                connector_bike_skandika.setLevelIncline(level, incline);
                break;
            case Crosstrainer_Skandika:
                connector_crosstrainer_skandika.setLevelIncline(level, incline);
                break;
            case RowingMachine_FitShow:
                connector_rowing_fitShow.setLevelIncline(level, incline);
                break;
            case Bike_FTMS:
                connector_bike_ftms.setLevelIncline(level, incline);
                break;
            case Crosstrainer_FTMS:
                connector_crosstrainer_ftms.setLevelIncline(level, incline);
                break;
            case Laufband_FTMS:
                connector_laufband_ftms.setLevelIncline(level, incline);
                break;
            case RowingMachine_FTMS:
                connector_rowing_ftms.setLevelIncline(level, incline);
                break;
            case Crosstrainer_FitShow:
                connector_crosstrainer_fitshow.setLevelIncline(level, incline);
                break;
            case Bike_CSC:
                connector_bike_csc.setLevelIncline(level, incline);
                break;
            case HulaHoop_CSC:
                connector_hulaHoop_csc.setLevelIncline(level, incline);
                break;
            case Bike_Mepanel:
                connector_bike_mepanel.setLevelIncline(level, incline);
                break;
            case Laufband_FitShow_V2:
                connector_laufband_fitShow_v2.setLevelIncline(level, incline);
                break;
            case Bike_Kettler_BTLE:
                connector_bike_kettler_btle.setLevelIncline(level, incline);
                break;
            case Crosstrainer_Kettler_BTLE:
                connector_crosstrainer_kettler_btle.setLevelIncline(level, incline);
                break;
            case Laufband_Kettler_BTLE:
                connector_laufband_kettler_btle.setLevelIncline(level, incline);
                break;
            case Rower_Kettler_BTLE:
                connector_rowing_kettler_btle.setLevelIncline(level, incline);
                break;
            case Bike_Kettler_CLASSIC:
                connector_bike_kettler_classic.setLevelIncline(level, incline);
                break;
            case Crosstrainer_Kettler_CLASSIC:
                connector_crosstrainer_kettler_classic.setLevelIncline(level, incline);
                break;
            case Laufband_Kettler_CLASSIC:
                connector_laufband_kettler_classic.setLevelIncline(level, incline);
                break;
            case Rower_Kettler_CLASSIC:
                connector_rowing_kettler_classic.setLevelIncline(level, incline);
                break;
            case RowingMachine_FitShow_V2:
                connector_rowing_fitShow_v2.setLevelIncline(level, incline);
                break;

            case Bike_FEC_BTLE:
                connector_bike_fec_btle.setLevelIncline(level, incline);
                break;

            case Bike_Simulator:
                connector_bike_simulator.setLevelIncline(level, incline);
                break;

            case RowingMachine_Simulator:
                connector_rowing_simulator.setLevelIncline(level, incline);
                break;

            case SpeedBike_Simulator:
                connector_speedbike_simulator.setLevelIncline(level, incline);
                break;

            case Laufband_Simulator:
                connector_laufband_simulator.setLevelIncline(level, incline);
                break;
        }
    }


    /**
     * The remaining connector slots are declared here, after the methods. Their position makes no
     * difference in Java: all these null initializers run in text order before the constructor
     * body, so they cannot overwrite what the constructor's switch assigns.
     */
    private Connector_Bike_Pafers connector_bike_pafers = null;

    private Connector_Crosstrainer_Pafers connector_crosstrainer_pafers = null;

    private Connector_Laufband_Pafers connector_laufband_pafers = null;

    private Connector_Bike_Pafers_Smart connector_bike_pafers_smart = null;

    private Connector_Crosstrainer_Pafers_Smart connector_crosstrainer_pafers_smart = null;

    private Connector_Laufband_Pafers_Smart connector_laufband_pafers_smart = null;

    private Connector_Rowing_FirstDegree connector_rowing_firstDegree = null;

    private Connector_Rowing_Skandika connector_rowing_skandika = null;

    private Connector_Bike_Skandika connector_bike_skandika = null;

    private Connector_Crosstrainer_Skandika connector_crosstrainer_skandika = null;

    private Connector_Rowing_FitShow connector_rowing_fitShow = null;

    private Connector_Bike_FTMS connector_bike_ftms = null;

    private Connector_Crosstrainer_FTMS connector_crosstrainer_ftms = null;

    private Connector_Laufband_FTMS connector_laufband_ftms = null;

    private Connector_Rowing_FTMS connector_rowing_ftms = null;

    private Connector_Crosstrainer_FitShow connector_crosstrainer_fitshow = null;

    private Connector_Bike_CSC connector_bike_csc = null;

    private Connector_HulaHoop_CSC connector_hulaHoop_csc = null;

    private Connector_Bike_Mepanel connector_bike_mepanel = null;

    private Connector_Bike_Kettler_BTLE connector_bike_kettler_btle = null;

    private Connector_Crosstrainer_Kettler_BTLE connector_crosstrainer_kettler_btle = null;

    private Connector_Laufband_Kettler_BTLE connector_laufband_kettler_btle = null;

    private Connector_Rowing_Kettler_BTLE connector_rowing_kettler_btle = null;

    private Connector_Bike_Kettler_Classic connector_bike_kettler_classic = null;

    private Connector_Crosstrainer_Kettler_Classic connector_crosstrainer_kettler_classic = null;

    private Connector_Laufband_Kettler_Classic connector_laufband_kettler_classic = null;

    private Connector_Rowing_Kettler_Classic connector_rowing_kettler_classic = null;

    private Connector_Rowing_FitShow_V2 connector_rowing_fitShow_v2 = null;

    private Connector_Bike_FEC_BTLE connector_bike_fec_btle = null;

    /**
     * The rowing _2 slot. Unlike the cross-trainer and bike _2 slots, it has no companion constant
     * without the suffix in any of the switches.
     */
    private Connector_Rowing_iConsole_2 connector_rowing_iconsole_2 = null;

    private Connector_Rowing_DelighTech connector_rowing_delighTech = null;


    /**
     * Connectors get this object as their listener, so their events arrive here first. Each relay
     * returns early when no callback was supplied, so a null callback drops events instead of
     * throwing. callback is final, so the check gives the same answer for the whole life of the
     * object.
     */
    @Override
    public void onConnectionStateChange(StateDevice stateDevice) {
        if(callback == null)
            return;
        // Runs on whatever thread the connector raised the event on; this class does not pass the
        // event to another thread.
        callback.onConnectionStateChange(stateDevice);
    }

    /**
     * The DeviceSettings object goes on exactly as received; this class neither reads nor stores
     * it.
     */
    @Override
    public void onConnected(DeviceSettings deviceSettings) {
        if(callback == null)
            return;
        callback.onConnected(deviceSettings);
    }

    /**
     * Forwarded without touching any slot. The connector stays in place after a disconnect, so the
     * dispatch methods still reach it; only destroy() removes it.
     */
    @Override
    public void onDisconnected() {
        if(callback == null)
            return;
        callback.onDisconnected();
    }

    /**
     * Also only forwarded. A close does not clear the connector slot; only destroy() does that.
     */
    @Override
    public void onClosed() {
        if(callback == null)
            return;
        callback.onClosed();
    }

    /**
     * The int from the connector goes on unchanged, with no filtering, averaging or storage here.
     */
    @Override
    public void onRSSI(int value) {
        if(callback == null)
            return;
        callback.onRSSI(value);
    }

    /**
     * No error handling happens here: no retry, no teardown and no logging. The Connector_Error
     * goes straight to the callback, or is dropped when the callback is null.
     */
    @Override
    public void onError(Connector_Error error) {
        if(callback == null)
            return;
        callback.onError(error);
    }

    /**
     * The text passes through unchanged. Only the callback is checked, so a null message is
     * forwarded as null.
     */
    @Override
    public void onMessage(String message) {
        if(callback == null)
            return;
        callback.onMessage(message);
    }

    /**
     * Each sample is forwarded as the same SportData reference the connector handed over; this
     * method makes no copy and keeps no earlier samples.
     */
    @Override
    public void onSportData(SportData sportData) {
        if(callback == null)
            return;
        callback.onSportData(sportData);
    }
}
