/*
 * Shows the user's stored equipment (home trainers or sensors) from the equipment database in a
 * RecyclerView, and lets the user add, activate, deactivate, configure or delete entries. The
 * start type passed through activityStart, and kept across recreation, fixes a type filter made of
 * selectList and selectListInvert. onCreate, the two tab labels and updateUI all read that filter.
 * updateUI requeries the database and swaps in a fresh adapter whenever the filter or the data may
 * have changed. Tapping a row opens a picker whose choices depend on the entry's stored type. The
 * back key, the home button and the activate or deactivate choices all leave through exitActivity,
 * which re-syncs the active trainer's sensor list and returns the chosen UID and start type.
 */
package com.nordabex.myhomefit.Activity.Equipment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Activity.HometrainerSelection.HometrainerSelectionActivity;
import com.nordabex.myhomefit.Activity.HometrainerSetting.HometrainerSettingsActivity;
import com.nordabex.myhomefit.Activity.SensorSelection.SensorSelectionActivity;
import com.nordabex.myhomefit.Activity.SensorSetting.SensorSettingsActivity;
import com.nordabex.myhomefit.Activity.Tools.DialogListPicker;
import com.nordabex.myhomefit.Activity.Tools.DialogShowExplainText;
import com.nordabex.myhomefit.Activity.Tools.DialogShowHTMLText;
import com.nordabex.myhomefit.Activity.Tools.RecyclerTouchListener;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Equipment;
import com.nordabex.myhomefit.EventBus.EventBus_Constants;
import com.nordabex.myhomefit.EventBus.EventBus_Event;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.Fields.EquipmentType;
import com.nordabex.myhomefit.Fields.Hometrainer;
import com.nordabex.myhomefit.Fields.Sensor;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.SensorANT.HR_ANTplusService;
import com.nordabex.myhomefit.Service.Service_HomeTrainer;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.github.clans.fab.FloatingActionButton;
import com.github.florent37.shapeofview.shapes.RoundRectView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import smartdevelop.ir.eram.showcaseviewlib.GuideView;
import smartdevelop.ir.eram.showcaseviewlib.config.DismissType;
import smartdevelop.ir.eram.showcaseviewlib.config.Gravity;

public class EquipmentSelectionActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Bundle key under which onSaveInstanceState stores startType, so onCreate can restore it
     * after recreation instead of rereading the launch intent.
     */
    private static final String KEY_STARTTYPE = "KEY_STARTTYPE";
    
    /**
     * Launches the screen for a result, passing the start type in the intent_starttype extra. The
     * caller receives the outcome under REQUESTCODE_EQUIPMENTSELECTION_ACTIVITY. Start type 0
     * shows both tabs and may jump straight to trainer selection, while 1 to 4 pick a fixed filter
     * and hide the tabs.
     */
    public static void activityStart(Activity activity , int startType){
        Intent intent = new Intent( activity , EquipmentSelectionActivity.class);
        intent.putExtra( "intent_starttype", startType);
        activity.startActivityForResult( intent , Constants.REQUESTCODE_EQUIPMENTSELECTION_ACTIVITY);
    }
    
    private Database_Allgemein_Equipment database_allgemein_equipment;
    private RecyclerView  equipmentselectionlist;
    private FloatingActionButton fab_equipmentselectionlist_add;

    private RoundRectView round_equipmentselection_hometrainer_select;
    private RoundRectView round_equipmentselection_sensors_select;

    /**
     * Together with selectList, this forms the filter passed to getAllData_Equipment_For_User. The
     * pair ("0", false) means the trainer view. The add button and the tab highlight treat every
     * other pair as the sensor view.
     */
    private boolean selectListInvert = false;
    /**
     * Comma-separated equipment type codes held as text. It is compared by exact string elsewhere
     * in this class, so spacing matters for those comparisons.
     */
    private String selectList = "0";
    
    /**
     * Set once in onCreate from saved state or the launch intent. It stays 0 when neither supplies
     * it. It is echoed back in the result so the caller can tell which request this was.
     */
    private int startType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        
        // Restored state takes precedence over the intent. With neither a bundle nor the extra,
        // startType keeps its default 0, which the switch below treats as the trainer view.
        if (savedInstanceState != null) {
            MyLog.info(  "savedInstanceState != null" );
    
            startType = savedInstanceState.getInt( KEY_STARTTYPE);
        } else {
            Intent intent = getIntent();
            if (intent.hasExtra( "intent_starttype")) {
                MyLog.info( "Daten empfangen" );

                startType = intent.getIntExtra( "intent_starttype", 0);
            }
        }
        
        // Every query below needs the inherited user's UID, so without a user the screen shows an
        // error toast and closes before any view or database setup.
        if( user == null ){
            MyLog.error("Kein User ausgewaehlt" );
            showToast( R.string.universaltext_error_ups );
            finish();
            return;
        }

        fab_equipmentselectionlist_add = findViewById( R.id.fab_equipmentselectionlist_add );
        // Adds to whichever view is showing: the trainer view opens trainer selection, and any
        // other filter opens sensor selection. The list picks up new entries through updateUI in
        // onResume when the user comes back.
        fab_equipmentselectionlist_add.setOnClickListener(view -> {
            Utils.clickAnimation( view );
            
            if( selectList.equals( "0" ) && !selectListInvert ) {
                MyLog.info( "Starte Hometrainer add" );
                EquipmentSelectionActivity.this.startHometrainerSelection();
            }else {
                MyLog.info( "Starte Sensor add" );
                EquipmentSelectionActivity.this.startSensorSelection();
            }
        });
        
        round_equipmentselection_hometrainer_select = findViewById( R.id.round_equipmentselection_hometrainer_select  );
        AppCompatTextView txt_equipmentselection_hometrainer_select = findViewById( R.id.txt_equipmentselection_hometrainer_select );
        // The labels, not the rounded frames, receive clicks. The frames only show which view is
        // active through their border colour.
        txt_equipmentselection_hometrainer_select.setOnClickListener( this );
        
        round_equipmentselection_sensors_select = findViewById( R.id.round_equipmentselection_sensors_select );
        AppCompatTextView txt_equipmentselection_sensor_select = findViewById( R.id.txt_equipmentselection_sensor_select );
        txt_equipmentselection_sensor_select.setOnClickListener( this );
        
        equipmentselectionlist = findViewById(R.id.equipmentselection_list);

        // Equipment type filter for the list, depending on the start type
        switch ( startType ){
            case 1:
                this.selectList = "0";
                this.selectListInvert = false;
                break;
            case 2:
                this.selectList = "2,3";
                this.selectListInvert = false;
                break;
            // Start types 3 and 4 pass the invert flag together with the listed codes. Type 4's
            // "0,1" matches what the sensor tab selects, apart from spacing.
            case 3:
                this.selectList = "2,3";
                this.selectListInvert = true;
                break;
            case 4:
                this.selectList = "0,1";
                this.selectListInvert = true;
                break;
            // Start type 0 and any unknown value fall back to the trainer view.
            default:
                this.selectList = "0";
                this.selectListInvert = false;
                break;
        }

        database_allgemein_equipment = new Database_Allgemein_Equipment(this);
        // Initial adapter built from the filtered query. Later refreshes replace it through
        // updateUI rather than changing it in place.
        EquipmentSelectionCursorAdapter equipmentselectioncursoradapter =  new EquipmentSelectionCursorAdapter( this , database_allgemein_equipment.getAllData_Equipment_For_User(user.getUid() , selectList , selectListInvert));

        // Two columns on large landscape tablets, a single vertical list otherwise.
        if (Utils.isLargeTabletAndLandscape(this)) {
            GridLayoutManager mLayoutManager = new GridLayoutManager(this , 2);
            equipmentselectionlist.setLayoutManager( mLayoutManager );
        }else{
            LinearLayoutManager mLayoutManager = new LinearLayoutManager( this, LinearLayoutManager.VERTICAL , false);
            equipmentselectionlist.setLayoutManager( mLayoutManager );
        }

        // Declares that adapter content changes do not resize the RecyclerView itself, so it can
        // skip re-measuring its own bounds when updateUI swaps adapters.
        equipmentselectionlist.setHasFixedSize(true);
        equipmentselectionlist.setItemAnimator(new DefaultItemAnimator());
        equipmentselectionlist.setAdapter( equipmentselectioncursoradapter );
        // Only a tap acts, opening the row's menu. Long press and both swipes are left empty, so
        // they have no effect on rows.
        equipmentselectionlist.addOnItemTouchListener(new RecyclerTouchListener(
                this, equipmentselectionlist, new RecyclerTouchListener.OnTouchActionListener() {
            
            @Override
            public void onClick(View view, int position) {
                showMenu(position);
            }
    
            @Override
            public void onLongPress(View view, int position) {
        
            }
    
            @Override
            public void onRightSwipe(View itemView, int position) {
        
            }
    
            @Override
            public void onLeftSwipe(View itemView, int position) {
        
            }
        
        }));

        // Applies tab visibility and the highlight for the filter just chosen by the switch.
        set_Aktiv_List();
        
        // First-run shortcut: with start type 0 and no matching equipment, the trainer catalogue
        // opens at once on top of this screen instead of leaving the user on an empty list.
        if( equipmentselectioncursoradapter.getItemCount() == 0 && startType == 0 ){
            MyLog.info(  "Kein Heimtrainer -> Sofort in die Heimtrainerliste");
            HometrainerSelectionActivity.activityStart( this );
        }
    }
    
    /**
     * Any non-zero start type hides both tabs, so the user cannot switch away from the fixed
     * filter. The active tab gets an opaque green border and the other a fully transparent one.
     * For example, after the sensor label sets ("0 , 1", true), the equals("0") test fails and the
     * sensor frame turns green.
     */
    private void set_Aktiv_List(){
        MyLog.info(  "" );

        if( startType != 0 ) {
            round_equipmentselection_hometrainer_select.setVisibility( View.GONE );
            round_equipmentselection_sensors_select.setVisibility( View.GONE );
        }

        if( selectList.equals( "0" ) && !selectListInvert ){
            round_equipmentselection_hometrainer_select.setBorderColor( Color.argb( 0xFF, 0x00, 0xFF, 0x00) );
            round_equipmentselection_sensors_select.setBorderColor( Color.argb( 0x00, 0x00, 0x00, 0x00) );
        }else{
            round_equipmentselection_hometrainer_select.setBorderColor( Color.argb( 0x00, 0x00, 0x00, 0x00) );
            round_equipmentselection_sensors_select.setBorderColor( Color.argb( 0xFF, 0x00, 0xFF, 0x00) );
        }
    }

    /**
     * Requeries the database with the current filter and swaps in a new adapter. The second
     * argument, true, recycles the old views so no stale rows remain. It runs from onResume, after
     * a delete, after a tab click and after any activity result other than a successful trainer
     * selection.
     */
    private void updateUI() {
        MyLog.info(  "" );

        set_Aktiv_List();

        equipmentselectionlist.swapAdapter( new EquipmentSelectionCursorAdapter( this.getApplication() , database_allgemein_equipment.getAllData_Equipment_For_User(user.getUid() , selectList , selectListInvert)) , true );
    }


    /**
     * Builds a menu for the tapped row and dispatches the choice. The adapter's item id is used as
     * the equipment UID and narrowed to int. The method returns silently if no adapter is attached
     * or the UID no longer resolves to a stored entry.
     */
    private void showMenu(int position) {
        if( this.equipmentselectionlist == null || this.equipmentselectionlist.getAdapter() == null) return;
        
        final int equipment_UID = (int) this.equipmentselectionlist.getAdapter().getItemId(position);
        MyLog.info( "Ausgwaehlte Equipment UID: " + equipment_UID );
    
        final Hometrainer hometrainer = database_allgemein_equipment.getData_Hometrainer_from_Equipment_UID( equipment_UID );
        if( hometrainer == null) return;

        CharSequence[] entries;

        // Trainer menu, base set of five choices. Each later rule replaces the whole array, and
        // the simulator check runs last. So a simulator gets only the four basic choices, without
        // website or hint, even when it has a hint number.
        if (hometrainer.getEquipment_Type() == EquipmentType.Hometrainer) {
            MyLog.info( "Ausgwaehlte Hometrainer ID: " + hometrainer.getHometrainer_id() + " Bezeichnung: " + hometrainer.getBezeichnung() );

            entries = new CharSequence[]{
                    getString( R.string.equipmentselection_activity_selectdevice_popup_1 ),
                    getString( R.string.equipmentselection_activity_selectdevice_popup_2 ),
                    getString( R.string.equipmentselection_activity_selectdevice_popup_10 ),
                    getString( R.string.equipmentselection_activity_selectdevice_popup_4 ),
                    getString( R.string.equipmentselection_activity_selectdevice_popup_6 )
            };
    
            // A non-zero hint number adds the hint choice (popup_5) before the website choice.
            // That same number is later passed to showHint.
            if (hometrainer.getHinweis() != 0) {
                MyLog.info( "Heimtrainer hat Hinweise" );

                entries = new CharSequence[]{
                        getString( R.string.equipmentselection_activity_selectdevice_popup_1 ),
                        getString( R.string.equipmentselection_activity_selectdevice_popup_2 ),
                        getString( R.string.equipmentselection_activity_selectdevice_popup_10 ),
                        getString( R.string.equipmentselection_activity_selectdevice_popup_4 ),
                        getString( R.string.equipmentselection_activity_selectdevice_popup_5 ),
                        getString( R.string.equipmentselection_activity_selectdevice_popup_6 ),
                };
            }

            if (hometrainer.isSimulator()) {
                MyLog.info( "Heimtrainer ist Simulator" );

                entries = new CharSequence[]{
                        getString( R.string.equipmentselection_activity_selectdevice_popup_1 ),
                        getString( R.string.equipmentselection_activity_selectdevice_popup_2 ),
                        getString( R.string.equipmentselection_activity_selectdevice_popup_10 ),
                        getString( R.string.equipmentselection_activity_selectdevice_popup_4 ),
                };
    
            }
        } else {
            MyLog.info( "Ausgwaehlte Pulsmesser Type: " + hometrainer.getEquipment_Type() + " Bezeichnung: " + hometrainer.getBluetoothInfo().getDeviceName() + " Adresse: " + hometrainer.getBluetoothInfo().getDeviceAddress() );
            
            // Heart-rate devices get two choices and a hint number set on the in-memory object. It
            // becomes 30 when the active trainer reports hasHrc and 31 otherwise, which showHint
            // maps to hint_1 and hint_5. setHinweis changes only this object; nothing in this
            // class writes it back to the database.
            if (hometrainer.getEquipment_Type() == EquipmentType.HR_FitnessDevice) {
                entries = new CharSequence[]{
                    getString( R.string.equipmentselection_activity_selectdevice_popup_7 ),
                    getString( R.string.equipmentselection_activity_selectdevice_popup_9 )
                };
                
                if( AktivSettings.getInstance().getAktivHometrainer() != null && AktivSettings.getInstance().getAktivHometrainer().hasHrc() ) {
                    hometrainer.setHinweis( 30 );
                } else {
                    hometrainer.setHinweis( 31 );
                }
                
            } else {
                // Other sensors: the first choice depends on the current state. An active sensor
                // is offered deactivate (popup_13), an inactive one activate (popup_11), followed
                // by settings and delete.
                entries = new CharSequence[3];
    
                if(hometrainer.isAktiv()) {
                    entries[0] = getString( R.string.equipmentselection_activity_selectdevice_popup_13 );
                }else{
                    entries[0] = getString( R.string.equipmentselection_activity_selectdevice_popup_11 );
                }

                entries[1] = getString( R.string.equipmentselection_activity_selectdevice_popup_14 );
                entries[2] = getString( R.string.equipmentselection_activity_selectdevice_popup_12 );
            }
        }

        // Effectively final copy so the picker lambda can read the array that was finally chosen.
        final CharSequence[] list = entries;
        
        // The picker reports an index, and the choice is identified by comparing its text with
        // each string resource in turn. If two of these resources had the same text, the earlier
        // branch would win. Activating a trainer (popup_1) exits with isSetNew_Equipment true, so
        // the trainer service is stopped. Activating or deactivating a sensor exits without that.
        DialogListPicker dialog_select_equipment = new DialogListPicker( this, item -> {
            if( list[item].equals( getString( R.string.equipmentselection_activity_selectdevice_popup_1 ) ) ) {
                setEquipmentSelection_Aktiv( equipment_UID , hometrainer.getEquipment_Type() );

                exitActivity( true , equipment_UID);

            } else if( list[item].equals( getString( R.string.equipmentselection_activity_selectdevice_popup_2 ) ) ) {
                startEquipmentHometrainerSetting( equipment_UID );
    
            } else if( list[item].equals( getString( R.string.equipmentselection_activity_selectdevice_popup_4 ) ) ) {
                checkDeleteEquipment( equipment_UID );
    
            } else if( list[item].equals( getString( R.string.equipmentselection_activity_selectdevice_popup_6 ) ) ) {
                if( EquipmentSelectionActivity.this.equipmentselectionlist == null || EquipmentSelectionActivity.this.equipmentselectionlist.getAdapter() == null) return;
                openWebURL_Logo(hometrainer.getWebsite());
    
            } else if( list[item].equals( getString( R.string.equipmentselection_activity_selectdevice_popup_5 ) ) ) {
                click_showHint( hometrainer.getHinweis() );
    
            } else if( list[item].equals( getString( R.string.equipmentselection_activity_selectdevice_popup_10 ) ) ) {
                click_showExplain();

            } else if( list[item].equals( getString( R.string.equipmentselection_activity_selectdevice_popup_11 ) ) ) {
                setEquipmentSelection_Aktiv( equipment_UID , hometrainer.getEquipment_Type() );

                exitActivity( false , equipment_UID );

            } else if( list[item].equals( getString( R.string.equipmentselection_activity_selectdevice_popup_13 ) ) ) {
                setEquipmentSelection_DeAktiv( equipment_UID , hometrainer.getEquipment_Type() );

                exitActivity( false , equipment_UID);

            } else if( list[item].equals( getString( R.string.equipmentselection_activity_selectdevice_popup_14 ) ) ) {
                startEquipmentSensorSetting( equipment_UID );
    
            } else if( list[item].equals( getString( R.string.equipmentselection_activity_selectdevice_popup_12 ) ) ) {
                checkDeleteEquipment( equipment_UID );
    
            }
        } );
        // Any exception while showing the picker is only logged, so the tap then has no visible
        // effect.
        try{
            dialog_select_equipment.show(list);
        }catch( Exception e){
            MyLog.error( e.getLocalizedMessage() );
        }
    }
    
    
    /**
     * Instance wrappers that log and forward to the public static helpers, which other activities
     * can call with their own AppCompatActivity.
     */
    private void click_showHint(int hinweis) {
        MyLog.info(  "" );
        showHint(this, hinweis);
    }
    
    private void click_showExplain() {
        MyLog.info(  "" );
        showExplain(this);
    }
    
    private void startHometrainerSelection() {
        MyLog.info(  "" );

        HometrainerSelectionActivity.activityStart( EquipmentSelectionActivity.this );
    }
    
    /**
     * Opens trainer settings for this UID. Changes made there reach this list through updateUI
     * when the screen resumes.
     */
    private void startEquipmentHometrainerSetting( long _equipment_uid) {
        MyLog.info( "Setting fuer Homtrainer UID: " + _equipment_uid );
    
        HometrainerSettingsActivity.activityStart( EquipmentSelectionActivity.this , _equipment_uid);
    }
    
    private void startSensorSelection() {
        MyLog.info(  "" );

        SensorSelectionActivity.activityStart( EquipmentSelectionActivity.this );
    }

    private void startEquipmentSensorSetting( long _equipment_uid) {
        MyLog.info( "Setting fuer Sensor UID: " + _equipment_uid );
        SensorSettingsActivity.activityStart(EquipmentSelectionActivity.this, _equipment_uid);
    }


    /**
     * Marks this equipment active for the user under its type. A false return from the database is
     * reported by toast and log, but callers still exit afterwards.
     */
    private void setEquipmentSelection_Aktiv( int _equipment_uid, EquipmentType _equipmentType ){
        MyLog.info(  "Equipment UID: " + _equipment_uid );

        if( !database_allgemein_equipment.setEquipment_Aktiv( user.getUid() , _equipment_uid , _equipmentType) ) {
            showToast( getString( R.string.equipmentselection_activity_error_equipment_update ) );
            MyLog.error(  "Datenbankfehler beim Equipment als Aktiv setzen mit UID: " + _equipment_uid );
        }
    }

    /**
     * Although it receives a UID, this deactivates every sensor of the given type for the user;
     * the UID appears only in log lines. A failure is reported by toast, and the caller still
     * exits.
     */
    private void setEquipmentSelection_DeAktiv( int _equipment_uid, EquipmentType _equipmentType ){
        MyLog.info(  "Equipment UID: " + _equipment_uid );

        if( !database_allgemein_equipment.setEquipment_DeAktiv_All_Sensor_With_Equipmenttype(user.getUid(), _equipmentType ) ) {
            showToast( getString( R.string.equipmentselection_activity_error_equipment_update ) );
            MyLog.error(  "Datenbankfehler beim Equipment als InAktiv setzen mit UID: " + _equipment_uid );
        }
    }

    /**
     * While the help overlay is visible, the first back press only dismisses it. Otherwise the
     * screen leaves through exitActivity with UID -1. That still returns RESULT_OK, so a caller
     * must check the UID rather than the result code to see that nothing was chosen.
     */
    @Override
    public void onBackPressed() {
        if( mGuideView != null ) {
            MyLog.info( "Dismiss Hint" );
            mGuideView.dismiss();
            return;
        }
        
        exitActivity( false , -1 );
    }
    
    /**
     * Maps a hint number to a raw HTML resource by name and shows it in a dialog titled with the
     * app name. Numbers 30 and 31 reuse hint_1 and hint_5. The number 5, any unlisted number, and
     * a name getIdentifier cannot find all give 0 and return with no dialog. For example,
     * showHint(a, 31) looks up hint_5 in the package's raw resources.
     */
    public static void showHint(final AppCompatActivity activity , int hinweis) {
        MyLog.info(  "Hinweis: " + hinweis );

        final int hinweis_id;
        switch( hinweis ){
            case 1:
                hinweis_id = activity.getResources().getIdentifier( "hint_1" , "raw" , activity.getPackageName() );
                break;
            
            case 2:
                hinweis_id = activity.getResources().getIdentifier( "hint_2" , "raw" , activity.getPackageName() );
                break;

            case 3:
                hinweis_id = activity.getResources().getIdentifier( "hint_3" , "raw" , activity.getPackageName() );
                break;
    
            case 4:
                hinweis_id = activity.getResources().getIdentifier( "hint_4" , "raw" , activity.getPackageName() );
                break;

            case 6:
                hinweis_id = activity.getResources().getIdentifier( "hint_6" , "raw" , activity.getPackageName() );
                break;
        
            case 7:
                hinweis_id = activity.getResources().getIdentifier( "hint_7" , "raw" , activity.getPackageName() );
                break;
        
            case 8:
                hinweis_id = activity.getResources().getIdentifier( "hint_8" , "raw" , activity.getPackageName() );
                break;
        
            case 30:
                hinweis_id = activity.getResources().getIdentifier( "hint_1" , "raw" , activity.getPackageName() );
                break;
        
            case 31:
                hinweis_id = activity.getResources().getIdentifier( "hint_5" , "raw" , activity.getPackageName() );
                break;
        
            default:
                hinweis_id = 0;
                break;
        
        }
        
        if (hinweis_id == 0) return;

        // API 24 and later get the two-argument fromHtml with FROM_HTML_MODE_LEGACY; older devices
        // use the one-argument form, which exists there.
        Spanned text = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml( Utils.readTxtfromRAW(activity , hinweis_id), Html.FROM_HTML_MODE_LEGACY)
                : Html.fromHtml( Utils.readTxtfromRAW(activity , hinweis_id));
        
        DialogShowHTMLText dialogShowHTMLText = new DialogShowHTMLText(activity , () -> MyLog.info( "DialogShowHTMLText exit"));
        dialogShowHTMLText.show(activity.getString(R.string.app_name) , text);
    }
    
    /**
     * Shows the fixed explanation dialog; it takes no data from the selected equipment.
     */
    public static void showExplain(final AppCompatActivity activity ) {
        MyLog.info(  "" );

        DialogShowExplainText dialogShowExplainText = new DialogShowExplainText(activity , () -> MyLog.info( "DialogShowExplainText exit"));
        dialogShowExplainText.show();
    }
    
    
    /**
     * Asks before deleting. Only the positive button deletes; the negative one just logs, and
     * dismissing the dialog any other way does nothing.
     */
    private void checkDeleteEquipment(final int _equipment_uid) {
        MyLog.info(  "" );

        // setup the alert builder
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);

        builder.setIcon( R.mipmap.ic_launcher );
        builder.setTitle( R.string.app_name );
        builder.setMessage( getString(R.string.equipmentselection_activity_delete_dialog_message) );

        builder.setPositiveButton( getString(R.string.universaltext_ja),
                (dialog, which) -> {
                    MyLog.info(  "Nicht Behalten");
                    deleteEquipment( _equipment_uid);
                });

        builder.setNegativeButton( getString(R.string.universaltext_nein),
                (dialog, which) -> MyLog.info( "Behalten" ));
        
        //bis hierhin alles vorbereitet , jetzt noch anzeigen
        builder.show();
    }

    /**
     * Deletes by UID, then requeries so the row disappears from the list.
     */
    private void deleteEquipment(int equipment_uid) {
        MyLog.info(  "Loesche Equipment: " + equipment_uid );
        database_allgemein_equipment.delete_Equipment_with_UID( equipment_uid );
        updateUI();
    }

    /**
     * Common exit that returns RESULT_OK with the UID and the start type. The UID is -1 for back
     * or home and 0 after a new trainer was chosen elsewhere. When a new trainer was activated,
     * the trainer service is stopped first and the calling thread sleeps 500 ms. Here that is the
     * main thread, so the UI is blocked during the wait; an interrupt only cuts it short and is
     * logged.
     */
    private void exitActivity( boolean isSetNew_Equipment , int equipment_uid){
        MyLog.info(  "" );

        if( isSetNew_Equipment ){
            Service_HomeTrainer.stopService(this);
            
            try {
                Thread.sleep( 500 );
            } catch ( InterruptedException e ) {
                MyLog.error(  e.getMessage() );
            }
        }
        
        // A fresh list is filled from the database so it can be compared with the trainer's
        // current list before anything is changed.
        ArrayList<Sensor> sensors = new ArrayList<>();
        Hometrainer.addAllAktivSensorFromDB( this , user.getUid() , sensors );
        // Reloads the user's active sensors and compares them with the active trainer's list by
        // List.hashCode, which depends on order and on each Sensor's hashCode. An empty reload
        // also triggers a refresh, so deactivating every sensor posts an event.
        if( aktivHometrainer != null && aktivHometrainer.getSensors() != null && aktivHometrainer.getSensors().hashCode() != sensors.hashCode() ) {
            MyLog.info( "Sensoren haben sich geändert" );
            
            // Fills the active trainer's own list object rather than replacing it, then posts
            // SPORT_SET_SENSOR_DEVICE so EventBus subscribers can react to the new sensor set.
            Hometrainer.addAllAktivSensorFromDB( this , user.getUid() , aktivHometrainer.getSensors() );
            EventBus.getDefault().post( new EventBus_Event( EventBus_Constants.Event.SPORT_SET_SENSOR_DEVICE ) );
        }
        
        //Als Return Daten
        Intent intent = new Intent();
        // The caller's onActivityResult reads these extras, together with the start type it passed
        // in.
        intent.putExtra( "intent_equipment_hometrainer_uid" , equipment_uid);
        intent.putExtra( "intent_starttype" , startType);

        setResult( AppCompatActivity.RESULT_OK , intent );
        finish();
    }

    /**
     * Permission callbacks required by BaseActivity have no work on this screen.
     */
    @Override
    protected void onPermissionOverlayFinished() {

    }

    @Override
    protected void onPermissionFileFinished( boolean result ) {

    }

    @Override
    protected void onPermissionBLEFinished( boolean result ) {

    }

    /**
     * Refreshes the list on every return to the screen, for example after a settings or selection
     * screen closes, then schedules the first-use guide.
     */
    @Override
    public void onResume() {
        super.onResume();
        MyLog.info(  "" );

        updateUI();
        useHelp();
    }

    /**
     * Dismisses a visible guide on pause. useHelp will not schedule it again for this instance,
     * because its handler already exists.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MyLog.info(  "" );

        destroyHelpView();
    }

    /**
     * Closes the database helper opened in onCreate. The null check covers the early finish
     * without a user, where the helper was never created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if( database_allgemein_equipment != null ) database_allgemein_equipment.closeDatabase();
    }

    /**
     * Ad hooks are no-ops here, and the ad container and view ids returned below are 0 as well.
     */
    @Override
    protected void onMyAdLoaded() {

    }

    @Override
    protected void onMyAdFailedToLoad(LoadAdError loadAdError) {

    }

    @Override
    protected void onMyAdClosed() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_equipmentslectionlist;
    }


    @Override
    protected int getToolbarTitleId() {
        return R.string.equipmentselection_activity_title;
    }


    @Override
    protected int getMyAdViewContainerId() {
        return 0;
    }

    @Override
    protected int getMyAdViewId() {
        return 0;
    }

    /**
     * Saves only the start type. onCreate rebuilds the filter from it, so a tab switch made by the
     * user is not kept across recreation.
     */
    @Override
    protected void onSaveInstanceState( Bundle savedInstanceState ) {
        MyLog.info(  "" );
    
        savedInstanceState.putInt( KEY_STARTTYPE, startType);

        super.onSaveInstanceState( savedInstanceState );
    }
    
    /**
     * Reuses the activity_hometrainerselection menu resource for this screen's action bar.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.activity_hometrainerselection, menu );

        return true;
    }
    
    /**
     * Closes any open menu panel each time the menu is prepared, while returning true keeps the
     * menu available to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.close();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        final String website_url;
        switch( id ){
            // Home/up leaves through exitActivity like the back key, so the same UID -1 result and
            // sensor sync apply.
            case android.R.id.home:
                exitActivity( false , -1 );
                return true;

            // The website choice falls through to openWebURL_MyHomeFIT after the switch; unknown
            // ids go to the superclass.
            case R.id.menu_myhomefit_website_main:
                website_url = "https://fitness-app.example/equipment/dein-equipment/";
                break;

            default:
                return super.onOptionsItemSelected( item );
        }
        
        openWebURL_MyHomeFIT(website_url);
        return true;
    }

    /**
     * Only a successful trainer selection closes this screen. It stops both the trainer service
     * and the ANT+ heart-rate service, and the result carries UID 0. Every other request or result
     * code just refreshes the list.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        MyLog.info( "onActivityResult(" + requestCode + "," + resultCode + "," + data );
    
        if( requestCode == Constants.REQUESTCODE_HOMETRAINERSELECTION_ACTIVITY ){
            MyLog.info( "REQUESTCODE_HOMETRAINERSELECTION_ACTIVITY" );

            if( resultCode == AppCompatActivity.RESULT_OK ) {
                MyLog.info(  "" );

                //HomeTrainer Stoppen
                Intent stopHTpIntent = new Intent( this  , Service_HomeTrainer.class);
                stopService( stopHTpIntent );
            
                //Sensoren Stoppen
                Intent stopHRpIntent = new Intent( this  , HR_ANTplusService.class);
                stopService( stopHRpIntent );

                // Passing true makes exitActivity stop the trainer service once more, through
                // Service_HomeTrainer.stopService, and wait 500 ms before syncing sensors.
                exitActivity(true, 0);
    
                return;
            }
        }
        
        updateUI();
    }

    /**
     * Tab labels switch the filter and refresh the list. The trainer label sets ("0", false) and
     * the sensor label sets ("0 , 1", true).
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.txt_equipmentselection_hometrainer_select:
                Utils.clickAnimation( view );
                selectList = "0";
                selectListInvert = false;
                break;

            case R.id.txt_equipmentselection_sensor_select:
                Utils.clickAnimation( view );
                // Written with spaces, unlike the "0,1" used for start type 4. The comparisons in
                // this class only test for "0", so both count as the sensor view.
                selectList = "0 , 1";
                selectListInvert = true;
                break;
        }

        updateUI();
    }
    
    /**
     * The handler runs the delayed guide. mGuideView is set while a guide is shown and cleared by
     * destroyHelpView or the guide listener.
     */
    private Handler mHelpHandler;
    private GuideView mGuideView;
    
    /**
     * The handler is created once per activity instance, so the guide is posted at most once even
     * though onResume calls this every time. Handler() binds to the current thread's looper, here
     * the main thread, and runs the guide after 200 ms.
     */
    private void useHelp() {
        if (mHelpHandler == null) {
            mHelpHandler = new Handler();
            mHelpHandler.postDelayed( mHelpRunnable, 200 );
        }
    }
    
    private void destroyHelpView() {
        
        if( mGuideView != null){
            MyLog.info( "Dismiss Hint" );
            mGuideView.dismiss();
            mGuideView = null;
        }
    }
    
    /**
     * Method reference held in a field so the same Runnable instance is posted; it calls showHelp1
     * on the handler's thread.
     */
    private final Runnable mHelpRunnable = this::showHelp1;
    
    /**
     * Shows a one-time guide on the add button, unless the inherited preferences already record
     * that it was seen. The guide listener sets that flag, so later visits skip the guide. Nothing
     * is shown if the add button was not found.
     */
    private void showHelp1() {
        //check if help 1 already visible
        if(sharedPref.getBoolean( "pref_key_help_equipmentselectionactivity_1" , false) ) return;
        
        if( fab_equipmentselectionlist_add != null ) {
            GuideView.Builder builder = new GuideView.Builder( this )
                    .setTitle( getString( R.string.helptext_title_1 ) )
                    .setContentText( getString( R.string.helptext_message_equipmentselectionactivity_activity_1 ) )
                    .setGravity( Gravity.auto )
                    .setDismissType( DismissType.anywhere )
                    .setTargetView( fab_equipmentselectionlist_add );
            
            builder.setGuideListener( view -> {
                //set help was visible
                if( sharedPref != null)
                    sharedPref.edit().putBoolean( "pref_key_help_equipmentselectionactivity_1" , true ).apply();
                
                mGuideView = null;
            } );
            
            mGuideView = builder.build();
            mGuideView.show();
            // Recomputes the overlay's position against the target button after it is shown.
            mGuideView.updateGuideViewLocation();
        }
    }
}
