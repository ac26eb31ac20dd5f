/*
 * Edits the step list of an extended training program and stores it as a new or updated program.
 * onCreate takes the program from the saved state or loads it from the fixed or general database,
 * or creates an empty one. It then binds the program's item list to a RecyclerView with swipe,
 * drag and touch handling. Adding or editing a step runs a three-screen wizard
 * (ProgramExtEditorActivity_1, _2 and _3), whose results come back through onActivityResult and
 * end in saveProgramExtItem_into_ProgramExtItems. Long press selects steps for copy-to-end through
 * the options menu, and the selectedItem and sperreSelection flags keep selection and dragging
 * apart. The Ok button syncs the name, notice and list into the program and writes it to the
 * database.
 */
package com.nordabex.myhomefit.Activity.ProgramExtEditor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Activity.BaseActivity;
import com.nordabex.myhomefit.Activity.Tools.DialogNumberPicker;
import com.nordabex.myhomefit.Activity.Tools.OnStartDragListener;
import com.nordabex.myhomefit.Activity.Tools.RecyclerTouchListener;
import com.nordabex.myhomefit.Activity.Tools.SimpleItemTouchHelperCallback;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Program;
import com.nordabex.myhomefit.Database.Fixed.Database_Fixed;
import com.nordabex.myhomefit.Fields.Constants;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.Fields.ProgramBereichTyp;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.ProgramZielTyp;
import com.nordabex.myhomefit.Formater.MyValueFormatter_Minute_Sekunde_fromSek;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Service.Helper.SportData_Calc;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

/**
 * Programm Editor2
 */
public class ProgramExtEditorListActivity extends BaseActivity implements View.OnClickListener, OnStartDragListener, View.OnFocusChangeListener {


    /**
     * ID's fuer die Uebergabe der Daten
     */
    private final static String KEY_PROGRAM = "KEY_PROGRAM";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. The launching intent
     * uses its own literal extra keys, set in activityStart.
     */
    private final static String KEY_PROGRAM_ID = "KEY_PROGRAM_ID";
    private final static String KEY_PROGRAM_FIXEDDATABASE = "KEY_PROGRAM_FIXEDDATABASE";
    private Database_Allgemein_Program database_allgemein_program;
    /**
     * Controls whether rows can be dragged or swiped. Long press, the options menu and onStartDrag
     * switch its flags on and off.
     */
    private SimpleItemTouchHelperCallback callback;
    private ItemTouchHelper mItemTouchHelper;
    private RecyclerView mRecyclerView;
    /**
     * The program being edited. Its name, notice and item list reach it only through
     * setProgramFromList and onFocusChange, and askCopy writes it to the database.
     */
    private Program program;
    /**
     * Taken from program.getProgramExtItems() in onCreate, so the adapter, this activity and the
     * program share one list object. When that getter returns null, a new list is made here and
     * only joins the program through setProgramFromList.
     */
    private ArrayList<ProgramExtProgramItem> programExtProgramItems;
    /**
     * True while at least one row is selected. onPrepareOptionsMenu and hasSelectedItem set it.
     * While it is true, a row tap toggles selection instead of opening the editor.
     */
    private boolean selectedItem;
    /**
     * Set when a drag starts; selectItem does nothing while it is true. onLongPress calls
     * selectItem before clearing it, so the first long press after a drag only re-enables
     * selection and the second one selects.
     */
    private boolean sperreSelection;
    private AppCompatButton btn_programexteditorlist_Ok;
    private AppCompatEditText edit_programexteditorlist_Name;
    private AppCompatEditText edit_programexteditorlist_Notice;
    private AppCompatTextView txtProgramExtList_Activity_Warn_Info;
    private AppCompatTextView txtProgramExtList_Activity_Warn_Unit;
    private AppCompatTextView txt_programexteditorlist_Warn_Value;
    /**
     * UID -1 --> neue Program
     */
    private long program_UID;
    /**
     * When true, the program came from the fixed database. askCopy then inserts it as a new own
     * program instead of updating, even if program_UID is not -1.
     */
    private boolean fixedDatabase;

    /**
     * Pass -1 as programUID to open an empty new program. Both values travel as intent extras that
     * onCreate reads when there is no saved state.
     */
    public static void activityStart(AppCompatActivity activity, long programUID, boolean fixedDatabase) {
        Intent fillIntent = new Intent(activity, ProgramExtEditorListActivity.class);
        fillIntent.putExtra("intent_program_id_info", programUID);
        fillIntent.putExtra("intent_program_fixeddatabase", fixedDatabase);
        activity.startActivity(fillIntent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_programexteditorlist;
    }

    @Override
    protected void onPermissionFileFinished(boolean isGranted) {

    }

    @Override
    protected void onPermissionBLEFinished(boolean isGranted) {

    }

    @Override
    protected void onPermissionOverlayFinished() {

    }

    @Override
    protected int getToolbarTitleId() {
        return R.string.programextlist_activity_title;
    }

    @Override
    protected int getMyAdViewId() {
        return 0;
    }

    @Override
    protected int getMyAdViewContainerId() {
        return 0;
    }

    @Override
    protected void onMyAdLoaded() {

    }

    @Override
    protected void onMyAdFailedToLoad(LoadAdError error) {

    }

    @Override
    protected void onMyAdClosed() {

    }

    /**
     * Setup order matters here: the program must be loaded before the list is taken from it, and
     * the adapter must exist before SimpleItemTouchHelperCallback is built on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a selected user the screen closes at once, before any view or list is bound.
        if (user == null) {
            MyLog.error("Kein User ausgewaehlt");
            showToast(R.string.universaltext_error_ups);
            finish();
            return;
        }

        database_allgemein_program = new Database_Allgemein_Program(this);

        /**
         * Wiederherstellen der Daten, wenn activity neu gestartet wurde.
         */
        if (savedInstanceState != null) {
            // After recreation the serialized program is used instead of reloading, so it carries
            // the name, notice and items that onSaveInstanceState synced into it.
            program = (Program) savedInstanceState.getSerializable(KEY_PROGRAM);
            program_UID = savedInstanceState.getLong(KEY_PROGRAM_ID, -1);
            fixedDatabase = savedInstanceState.getBoolean(KEY_PROGRAM_FIXEDDATABASE, false);
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                // A missing extra gives -1 and false, which getProgramFromDatabase treats as a
                // new, empty program.
                program_UID = intent.getLongExtra("intent_program_id_info", -1);
                fixedDatabase = intent.getBooleanExtra("intent_program_fixeddatabase", false);
                MyLog.info("Program UID empfangen: " + program_UID);
            }
            program = getProgramFromDatabase(fixedDatabase, program_UID);
        }


        btn_programexteditorlist_Ok = findViewById(R.id.btn_programexteditorlist_Ok);
        btn_programexteditorlist_Ok.setOnClickListener(this);

        edit_programexteditorlist_Name = findViewById(R.id.edit_programexteditorlist_Name);
        edit_programexteditorlist_Name.setSelectAllOnFocus(true);
        // Only the name field reports focus changes, so only the name case of onFocusChange is
        // triggered by this wiring.
        edit_programexteditorlist_Name.setOnFocusChangeListener(this);
        edit_programexteditorlist_Notice = findViewById(R.id.edit_programexteditorlist_Notice);
        edit_programexteditorlist_Notice.setSelectAllOnFocus(true);

        txtProgramExtList_Activity_Warn_Info = findViewById(R.id.txtProgramExtList_Activity_Warn_Info);
        txt_programexteditorlist_Warn_Value = findViewById(R.id.txt_programexteditorlist_Warn_Value);
        txtProgramExtList_Activity_Warn_Unit = findViewById(R.id.txtProgramExtList_Activity_Warn_Unit);

        final FloatingActionButton fab_programexteditorlist = findViewById(R.id.fab_programexteditorlist);
        fab_programexteditorlist.setOnClickListener(this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);

        mRecyclerView = findViewById(R.id.activity_programextlist_list);

        // The same list object is handed to the adapter below, so later add, set and remove calls
        // only need a notify call to show.
        programExtProgramItems = program.getProgramExtItems();
        if (programExtProgramItems == null) {
            MyLog.info("Neues Programm");
            programExtProgramItems = new ArrayList<>();
        } else {
            MyLog.info("Program Daten: " + program.getProgramExtItems().toString());
        }

        ProgramExtListAdapter mAdapter = new ProgramExtListAdapter(programExtProgramItems, aktivHometrainer, true, 3, this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.requestFocus();
        mRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, mRecyclerView, new RecyclerTouchListener.OnTouchActionListener() {
            @Override
            public void onLeftSwipe(View view, int position) {
                MyLog.info("");
            }

            @Override
            public void onRightSwipe(View view, int position) {
                MyLog.info("");
            }

            // While a selection is active a tap toggles that row; otherwise the row opens in
            // wizard step one with its position as the edit index.
            @Override
            public void onClick(View view, int position) {
                MyLog.info("");


                //Wenn schon Elemente ausgewaehlt wurde, darf das Menu nicht nochmals angezeigt werden.
                //TODO Beim Array muss unterschieden werden ob derzeit Elemente ausgewaehlt wurden oder nicht

                if (selectedItem) {
                    selectItem(position);
                } else {
                    // The three flags are derived from the current list: whether it holds only
                    // undefined range types, whether it has no WarmUp step, and whether it has no
                    // CoolDown step.
                    ProgramExtEditorActivity_1.activityStart(ProgramExtEditorListActivity.this, programExtProgramItems.get(position), position, ProgramExtHelper.isBereichTyp_OnlyUndefiniert(programExtProgramItems)
                            , ProgramExtHelper.isZielTyp_WithOut(ProgramZielTyp.WarmUp, programExtProgramItems)
                            , ProgramExtHelper.isZielTyp_WithOut(ProgramZielTyp.CoolDown, programExtProgramItems));
                }
            }

            @Override
            public void onLongPress(View view, int position) {
                MyLog.info("");
                // Drag is switched off before selecting, so a row that has just been selected by
                // long press cannot be picked up and moved.
                callback.setDragEnabled(false);
                selectItem(position);

                //Einmal die Auswahl -> Verschieben nicht mehr anzeigen, bis alle Auswahlen weg sind
                if (sperreSelection) {
                    sperreSelection = false;
                }
            }
        }));
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // A downward scroll of more than 1 pixel hides the add button, and any upward
                // scroll shows it again.
                if (dy > 1 && fab_programexteditorlist.getVisibility() == View.VISIBLE) {
                    fab_programexteditorlist.hide(true);
                } else if (dy < 0 && fab_programexteditorlist.getVisibility() != View.VISIBLE) {
                    fab_programexteditorlist.show(true);
                }
            }
        });
        /**
         * ItemTouchHelper
         */
        callback = new SimpleItemTouchHelperCallback(mAdapter);
        // Dragging starts off; onStartDrag or the menu's cancel and copy entries turn it on.
        // Swiping is on from the start.
        callback.setDragEnabled(false);
        callback.setSwipeEnabled(true);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);


        invalidateOptionsMenu();

    }

    /**
     * Toggles the selected flag of one row. It returns without change while sperreSelection is set
     * or when the row is a WarmUp or CoolDown step.
     */
    private void selectItem(int position) {
        if (sperreSelection) return;
        // WarmUp and CoolDown steps cannot be selected, so copy-to-end never duplicates them; the
        // user gets a toast instead.
        if (programExtProgramItems.get(position).getZielTyp() == ProgramZielTyp.WarmUp || programExtProgramItems.get(position).getZielTyp() == ProgramZielTyp.CoolDown) {

            showToast(getString(R.string.programexteditor_not_copy_allowed));
            return;
        }
        MyLog.info("Count Selected: " + countSelectedItem());
        if (programExtProgramItems.get(position).isSelected()) {
            MyLog.info("Deselect Pos: " + position);
            programExtProgramItems.get(position).setSelected(false);
        } else {
            MyLog.info("Select Pos: " + position);
            programExtProgramItems.get(position).setSelected(true);
        }

        // Only the changed row is redrawn, then the menu is rebuilt so onPrepareOptionsMenu can
        // show the new selection count.
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null)
            mRecyclerView.getAdapter().notifyItemChanged(position);

        MyLog.info("Count Selected: " + countSelectedItem());
        invalidateOptionsMenu();
    }

    private void updateList() {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
            MyLog.info("notifyDataSetChanged");
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Fills the two text fields from program. Any exception, for example from a missing view, is
     * only logged.
     */
    private void updateText() {
        try {
            edit_programexteditorlist_Name.setText(program.getName());
            edit_programexteditorlist_Notice.setText(program.getNotice());
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
    }

    /**
     * Shows an estimated total duration and sets the Ok button text. An empty list shows 0 and
     * turns the button into cancel, matching askCopy, which just finishes on an empty list.
     */
    private void updateUI() {
        try {
            if (programExtProgramItems == null || programExtProgramItems.isEmpty()) {
                txtProgramExtList_Activity_Warn_Info.setVisibility(AppCompatTextView.VISIBLE);
                txtProgramExtList_Activity_Warn_Unit.setVisibility(AppCompatTextView.VISIBLE);
                txt_programexteditorlist_Warn_Value.setText(new MyValueFormatter_Minute_Sekunde_fromSek().getFormattedValue(0));
                btn_programexteditorlist_Ok.setText(R.string.universaltext_abbruch);
            } else {
                btn_programexteditorlist_Ok.setText(R.string.universaltext_save);

                String ausgabe = "";
                //Wenn ein Item sich im undefinierten Modus befindet
                if (ProgramExtHelper.isBereichTyp_OnlyUndefiniert(programExtProgramItems)) {
                    ausgabe = getString(R.string.programexteditor_activity_setup_at_use);
                    txtProgramExtList_Activity_Warn_Info.setVisibility(AppCompatTextView.GONE);
                    txtProgramExtList_Activity_Warn_Unit.setVisibility(AppCompatTextView.GONE);
                } else {

                    //Lineares beziehen auf den jeweiligen Hometrainer
                    float rotation = 5.6f;
                    float rotation_RowerFactor = 16.800001f;

                    if (user != null && aktivHometrainer != null) {
                        if (aktivHometrainer.isLaufband()) rotation = 2.8f;
                        else if (aktivHometrainer.isRower()) rotation = rotation_RowerFactor;
                    }

                    // Marks that at least one step was estimated from distance or strokes, so the
                    // total gets a leading "~".
                    boolean teilsekunde = false;
                    int seconds = 0;
                    for (ProgramExtProgramItem item : programExtProgramItems) {
                        float tmp_bereichWert = item.getBereichWert();
                        switch (item.getBereichTyp()) {
                            case Distance:
                                teilsekunde = true;
                                // Each step is cut to whole seconds on its own before summing, so
                                // the total can be a few seconds below the exact sum.
                                seconds += (int) (tmp_bereichWert / rotation);
                                break;
                            case Time:
                                seconds += (int) tmp_bereichWert;
                                break;
                            case Stroke:
                                // Strokes are counted at 25 per minute: 50 strokes gives (50 / 25)
                                // * 60 = 120 s. Range types not listed in the switch add nothing.
                                seconds += (int) ((tmp_bereichWert / 25f) * 60f);
                                teilsekunde = true;
                                break;
                        }
                    }
                    MyValueFormatter_Minute_Sekunde_fromSek myValueFormatter_minute_sekunde_fromSek = new MyValueFormatter_Minute_Sekunde_fromSek();
                    String valueTime = myValueFormatter_minute_sekunde_fromSek.getFormattedValue(seconds);
                    // For example, 90 s built partly from distance shows as "~" followed by the
                    // formatted 90 seconds.
                    ausgabe = (teilsekunde ? "~" : "") + valueTime;
                    txtProgramExtList_Activity_Warn_Info.setVisibility(AppCompatTextView.VISIBLE);
                    txtProgramExtList_Activity_Warn_Unit.setVisibility(AppCompatTextView.VISIBLE);
                }

                txt_programexteditorlist_Warn_Value.setText(ausgabe);

            }
        } catch (Exception e) {
            MyLog.warn(e.getMessage());
        }
        // Called on every refresh so the options menu always matches the current list.
        invalidateOptionsMenu();
    }

    /**
     * The fields show whatever program holds each time the screen returns, including after a
     * wizard step. Typed text survives only if it was synced into program first.
     */
    @Override
    protected void onResume() {
        super.onResume();

        updateText();
        updateUI();
    }


    //region Menu Unter Action Bar
    private void clearSelected() {
        MyLog.info("");
        if (programExtProgramItems != null && !programExtProgramItems.isEmpty()) {
            for (ProgramExtProgramItem item : programExtProgramItems)
                item.setSelected(false);
            updateList();
            updateUI();
        }
    }

    /**
     * Sobald ein Item ausgewaehlt wurde, sperre die Move-Funktion
     */
    private boolean hasSelectedItem() {
        MyLog.info("");
        if (programExtProgramItems != null && !programExtProgramItems.isEmpty()) {
            for (ProgramExtProgramItem item : programExtProgramItems) {
                if (item.isSelected()) {
                    selectedItem = true;
                    return true;
                }
            }
            selectedItem = false;
        }
        return false;
    }

    /**
     * Counts selected rows and returns 0 for a null or empty list. onPrepareOptionsMenu and
     * selectItem use it.
     */
    private int countSelectedItem() {
        MyLog.info("");
        int count = 0;
        if (programExtProgramItems != null && !programExtProgramItems.isEmpty()) {
            for (ProgramExtProgramItem item : programExtProgramItems)
                if (item.isSelected()) {
                    count++;
                }

        }
        return count;
    }

    /**
     * Copy alle selektierten Elemente mit der jeweiligen Wdh. ans Ende
     */
    private void copyToEnd_Selected() {
        MyLog.info("");
        DialogNumberPicker dialog = new DialogNumberPicker(this, false, new DialogNumberPicker.CallbackDialog() {

            @Override
            public void callback_Ok(int numberSelected) {
                if (programExtProgramItems == null || programExtProgramItems.isEmpty()) return;

                // The selected steps are collected first, so the loop below can grow the list
                // without iterating over it at the same time.
                ArrayList<ProgramExtProgramItem> selectedItem = new ArrayList<>();
                //Sammeln der selektierten Elemente
                for (ProgramExtProgramItem item : programExtProgramItems) {
                    if (item.isSelected())
                        selectedItem.add(
                                new ProgramExtProgramItem(item.getLayout_Type(), item.getBereichTyp(), item.getBereichWert(), item.getZielTyp(), item.getZielwert1(), item.getBasisIncline(), item.getBasisLevel(), item.getAktuellePos())
                        );
                }

                int offset = 0;
                //Wenn letzte Element auf CoolDown testen
                if (programExtProgramItems.get(programExtProgramItems.size() - 1).getZielTyp() == ProgramZielTyp.CoolDown)
                    offset = 1;

                MyLog.info("Element in List: " + programExtProgramItems.size());
                MyLog.info("new Element to add: " + selectedItem.size());
                //Kopieren in den Programm
                for (int zyclus = 1; zyclus <= numberSelected; zyclus++) {
                    for (ProgramExtProgramItem item : selectedItem) {
                        // Every round builds fresh objects, so no two list entries share one
                        // instance and editing one copy later does not change another.
                        ProgramExtProgramItem copy = new ProgramExtProgramItem(item.getLayout_Type(), item.getBereichTyp(), item.getBereichWert(), item.getZielTyp(), item.getZielwert1(), item.getBasisIncline(), item.getBasisLevel(), item.getAktuellePos());
                        programExtProgramItems.add(programExtProgramItems.size() - offset, copy);
                    }
                }
                MyLog.info("After Copy, Element in List: " + programExtProgramItems.size());

                // Both Ok and Cancel end by clearing the selection, which also redraws the list
                // and the menu.
                clearSelected();
            }

            @Override
            public void callback_Cancel() {
                clearSelected();
            }
        });

        dialog.setMinMaxMessage(1, 10, getString(R.string.programexteditor_x_mal_copy), false);
        dialog.setTitle(getString(R.string.app_name));
        dialog.show(1);
    }

    //endregion

    @Override
    public void onBackPressed() {
        // Back always goes through the same discard check as the toolbar home button.
        showExitCancel();
    }

    /**
     * An empty list closes at once. Otherwise the user must confirm, and confirming closes without
     * saving; "No" only dismisses the dialog.
     */
    private void showExitCancel() {
        if (programExtProgramItems == null || programExtProgramItems.isEmpty()) {
            finish();
        } else {
            MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this)
                    .setIcon(R.mipmap.ic_launcher)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.universaltext_wirklich_abbrechen)
                    .setPositiveButton(getString(R.string.universaltext_ja), (dialog, which) -> {
                        MyLog.info("Exit ausgewählt");
                        finish();
                    })
                    .setNegativeButton(getString(R.string.universaltext_nein), null);
            alertDialogBuilder.show();
        }
    }

    private void showSelection(int position) {
    }

    /**
     * Builds the program in one of three ways: a fixed program with translated texts, an existing
     * own program from the general database, or a new empty own program. The level range or
     * incline and level flags are then matched to the active trainer.
     */
    private Program getProgramFromDatabase(boolean fixedDatabase, long programUID) {
        Program result;
        MyLog.info("fixedDatabase: " + fixedDatabase + " uid: " + programUID);
        if (fixedDatabase) {
            /** Fuer fixede Externe Programme */
            result = new Database_Fixed(this).getUIDData_EXT_Program(program_UID);

            //hole Texte, die im Translation-File stehen
            String resNotice;
            String resName;
            // Looks up string resources named after the program id. If a resource is found (id not
            // 0), it replaces the stored name or notice; otherwise the database text stays.
            resName = "extprogram_name_" + result.getId();
            int res_ID = Utils.getStringResourceID(this, resName);
            if (res_ID != 0) result.setName(getString(res_ID));
            resNotice = "extprogram_notice_" + result.getId();
            res_ID = Utils.getStringResourceID(this, resNotice);
            if (res_ID != 0) result.setNotice(getString(res_ID));

            //Inklinationsfaehigkeit vom aktiven Hometrainer uebernehmen
            result.setHasIncline(aktivHometrainer.hasIncline());

            SportData_Calc.update_Min_Max_ProgramLevel(result, aktivHometrainer.getMinLevel(), aktivHometrainer.getMaxLevel());

        } else if (program_UID != -1) {
            /** Programm besteht bereits */
            result = database_allgemein_program.getUIDData_Ext_Program(program_UID);
            SportData_Calc.update_Min_Max_ProgramLevel(result, aktivHometrainer.getMinLevel(), aktivHometrainer.getMaxLevel());
        } else {
            /**
             * neues Programm
             */
            result = new Program();
            result.setName("");
            result.setNotice("");
            result.setTyp(ProgramTyp.Own_Ext_Program);
            result.setHasIncline(aktivHometrainer.hasIncline());
            result.setHasLevel(aktivHometrainer.hasLevel());
        }
        return result;
    }

    //region OptionsMenu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Makes icons appear inside the overflow menu when the menu is the AppCompat MenuBuilder.
        if (menu instanceof MenuBuilder)
            ((MenuBuilder) menu).setOptionalIconsVisible(true);

        getMenuInflater().inflate(R.menu.activity_programexteditor, menu);
        return true;
    }

    /**
     * Shows the selection entries only when there is something to copy. They stay hidden for an
     * empty list, for a list holding just one WarmUp or CoolDown, or for exactly WarmUp plus
     * CoolDown. Otherwise they appear once at least one row is selected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menu_selection = menu.findItem(R.id.menu_selection);
        MenuItem menu_cancel = menu.findItem(R.id.menu_cancel);
        MenuItem menu_copytoend = menu.findItem(R.id.menu_copytoend);

        //Standardeinstellung
        menu_selection.setVisible(false);
        if (programExtProgramItems == null || programExtProgramItems.isEmpty()) {
            menu_selection.setVisible(false);
            menu_cancel.setVisible(false);
            menu_copytoend.setVisible(false);
        } else {
            if (programExtProgramItems.size() == 1 && (ProgramExtHelper.isZielTyp_With(ProgramZielTyp.WarmUp, programExtProgramItems) || ProgramExtHelper.isZielTyp_With(ProgramZielTyp.CoolDown, programExtProgramItems))) {
                menu_selection.setVisible(false);
                menu_cancel.setVisible(false);
                menu_copytoend.setVisible(false);
            } else if (programExtProgramItems.size() == 2 && (ProgramExtHelper.isZielTyp_With(ProgramZielTyp.WarmUp, programExtProgramItems)) && (ProgramExtHelper.isZielTyp_With(ProgramZielTyp.CoolDown, programExtProgramItems))) {
                menu_selection.setVisible(false);
                menu_cancel.setVisible(false);
                menu_copytoend.setVisible(false);
            } else {
                int selectedItemCount = countSelectedItem();
                if (selectedItemCount > 0) {
                    selectedItem = true;
                    menu_selection.setVisible(true);
                    // The count is used as the title, so 3 selected rows show " 3". The
                    // selectedItem flag is refreshed here as well, which row taps rely on.
                    menu_selection.setTitle(" " + String.valueOf(selectedItemCount));
                    menu_cancel.setVisible(true);
                    menu_copytoend.setVisible(true);
                } else {
                    selectedItem = false;
                    menu_selection.setVisible(false);
                    menu_cancel.setVisible(false);
                    menu_copytoend.setVisible(false);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The selection-count entry and cancel both clear the selection, but only cancel turns
        // swipe and drag back on. Copy-to-end only opens the dialog, since copying happens later
        // in its callback, while swipe and drag are turned on right away.
        switch (item.getItemId()) {
            case R.id.menu_selection:
                clearSelected();
                callback.setSwipeEnabled(false);
                callback.setDragEnabled(false);
                invalidateOptionsMenu();
                return true;
            case R.id.menu_cancel:
                clearSelected();
                callback.setSwipeEnabled(true);
                callback.setDragEnabled(true);
                invalidateOptionsMenu();
                return true;
            case R.id.menu_copytoend:
                copyToEnd_Selected();
                callback.setSwipeEnabled(true);
                callback.setDragEnabled(true);
                invalidateOptionsMenu();
                return true;

            case R.id.menu_myhomefit_website_main:
                // Opens the editor help page.
                openWebURL_MyHomeFIT("http://fitapp.example/sonstiges-faq/routen-editor/");
                return true;
            case android.R.id.home:
                // The toolbar home button uses the same discard check as back.
                showExitCancel();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Fields and list are synced into program first, so the restored program in onCreate
        // carries what was on screen.
        if (!setProgramFromList()) {
            MyLog.info("program==null");
        }
        outState.putSerializable(KEY_PROGRAM, program);
        outState.putLong(KEY_PROGRAM_ID, program_UID);
        outState.putBoolean(KEY_PROGRAM_FIXEDDATABASE, fixedDatabase);
        super.onSaveInstanceState(outState);
    }

    /**
     * Fuegt ein neuen Eintrag zur Liste hinzu
     * bzw. wenn es sich um einen bereits vorhandenen Eintrag, wird dieser geaendert position > -1
     *
     * @param position
     * @param programExtProgramItem
     */
    private void saveProgramExtItem_into_ProgramExtItems(int position, ProgramExtProgramItem programExtProgramItem) {
        if (programExtProgramItem == null) return;

        if (programExtProgramItems == null) {
            MyLog.error("programExtItems == null");
            showToast(R.string.universaltext_error_ups);
        } else {

            MyLog.info("add programExtItem: " + programExtProgramItem.toString());
            // On an empty list the step is appended whatever the position, so the first step never
            // triggers a replace.
            if (programExtProgramItems.isEmpty()) {
                MyLog.info("Erstes Item");
                programExtProgramItems.add(programExtProgramItem);
            } else if (position == -1) {
                //Neues Item

                if (programExtProgramItem.getZielTyp() == ProgramZielTyp.WarmUp) {
                    MyLog.info("Neues Item (WarmUp) an pos 0");
                    programExtProgramItems.add(0, programExtProgramItem);
                } else if (programExtProgramItem.getZielTyp() == ProgramZielTyp.CoolDown) {
                    MyLog.info("Neues Item add (Cooldown)");
                    programExtProgramItems.add(programExtProgramItem);
                } else if (ProgramExtHelper.isZielTyp_WithOut(ProgramZielTyp.CoolDown, programExtProgramItems)) {
                    MyLog.info("Neues Item add");
                    programExtProgramItems.add(programExtProgramItem);
                } else {
                    MyLog.info("Neues Item add vor Cooldown");
                    // The last entry is taken to be the CoolDown once the list has one, so the new
                    // step goes just before it.
                    programExtProgramItems.add(programExtProgramItems.size() - 1, programExtProgramItem);
                }

            } else {
                //Aktuelles Item editieren
                MyLog.info("Altes Item edit pos: " + position);
                // Editing replaces the object at its old index, so the step keeps its place in the
                // list.
                programExtProgramItems.set(position, programExtProgramItem);
            }

            if (mRecyclerView != null && mRecyclerView.getAdapter() != null)
                mRecyclerView.getAdapter().notifyDataSetChanged();
            updateUI();
        }
    }

    /**
     * Drives the three-step wizard. Each step returns the edit index, the step and the three
     * show-flags. A result moves the step forward, moves it back, or stores it, and the flags are
     * passed on unchanged so every step sees the same limits.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MyLog.info("");
        int itemEdit;
        ProgramExtProgramItem programExtProgramItem_Return;
        boolean undefiniert;
        boolean warmup;
        boolean cooldown;
        switch (requestCode) {
            case Constants.REQUESTCODE_PROGRAMEXTACTIVITY_1:
                MyLog.info("REQUESTCODE_PROGRAMEXTACTIVITY_1");
                /**
                 * mandatory field check
                 */
                if (data == null) {
                    MyLog.warn("data==null");
                    break;
                } else if (!data.hasExtra("intent_program_item_info")) {
                    MyLog.warn("!data.hasExtra(Constants.INTENT_PROGRAM_ITEM_INFO");
                    break;
                } else if (!data.hasExtra("intent_program_item_edit")) {
                    MyLog.warn("!data.hasExtra(Constants.INTENT_PROGRAM_ITEM_EDIT)");
                    break;
                } else if (!data.hasExtra("INTENT_PROGRAM_ITEM_SHOW_UNDEFINIERT") || !data.hasExtra("INTENT_PROGRAM_ITEM_SHOW_WARMUP") || !data.hasExtra("INTENT_PROGRAM_ITEM_SHOW_COOLDOWN")) {
                    MyLog.warn("!data.hasExtra(Constants.INTENT_PROGRAM_ITEM_SHOW_xx)");
                    break;
                } else {

                    itemEdit = data.getIntExtra("intent_program_item_edit", -1);
                    programExtProgramItem_Return = (ProgramExtProgramItem) data.getSerializableExtra("intent_program_item_info");
                    undefiniert = data.getBooleanExtra("INTENT_PROGRAM_ITEM_SHOW_UNDEFINIERT", false);
                    warmup = data.getBooleanExtra("INTENT_PROGRAM_ITEM_SHOW_WARMUP", false);
                    cooldown = data.getBooleanExtra("INTENT_PROGRAM_ITEM_SHOW_COOLDOWN", false);

                    if (programExtProgramItem_Return == null) {
                        MyLog.error("Fehler bei der Uebergabe aus dem Assistent");
                        showToast(R.string.universaltext_error_ups);
                        // A null step returns before updateUI, since nothing has changed.
                        return;
                    } else {

                        if (resultCode == Activity.RESULT_OK) {
                            /**
                             * Vorwaerts!
                             */
                            MyLog.info("Start");
                            //Wenn Typ Undefiniert, dann wird der Editor nicht verwendet.
                            if (programExtProgramItem_Return.getBereichTyp() == ProgramBereichTyp.Undefiniert) {
                                MyLog.info("BereichTyp == Undefinert");
                                ProgramExtEditorActivity_3.activityStart(this, programExtProgramItem_Return, itemEdit, undefiniert, warmup, cooldown);
                                return;
                            } else {
                                //Wenn editieren und warmup/cooldown, dann wird der aktive Hometrainer befragt, ob er Level oder Steigung hat.
                                //Wenn nicht, dann wird der Editor nicht angezeigt.
                                if (itemEdit != -1 && (programExtProgramItem_Return.getZielTyp() == ProgramZielTyp.WarmUp || programExtProgramItem_Return.getZielTyp() == ProgramZielTyp.CoolDown)) {
                                    MyLog.info("ProgramEdit -> ZielTyp == WarmUp/CoolDown");
                                    if (aktivHometrainer.hasLevel() || aktivHometrainer.hasIncline()) {
                                        ProgramExtEditorActivity_3.activityStart(this, programExtProgramItem_Return, itemEdit, undefiniert, warmup, cooldown);
                                    } else {
                                        saveProgramExtItem_into_ProgramExtItems(itemEdit, programExtProgramItem_Return);
                                    }
                                    return;
                                } else {
                                    ProgramExtEditorActivity_2.activityStart(this, programExtProgramItem_Return, itemEdit, undefiniert, warmup, cooldown);
                                }
                            }
                        } else {
                            /**
                             * Abbruch / Backward
                             */
                            MyLog.info("Back");
                        }
                    }
                }
                break;

            case Constants.REQUESTCODE_PROGRAMEXTACTIVITY_2:
                MyLog.info("REQUESTCODE_PROGRAMEXTACTIVITY_2");
                /**
                 * mandatory field check
                 */
                if (data == null) {
                    MyLog.warn("data==null");
                    break;
                } else if (!data.hasExtra("intent_program_item_info")) {
                    MyLog.warn("!data.hasExtra(Constants.INTENT_PROGRAM_ITEM_INFO");
                    break;
                } else if (!data.hasExtra("intent_program_item_edit")) {
                    MyLog.warn("!data.hasExtra(Constants.INTENT_PROGRAM_ITEM_EDIT)");
                    break;
                } else if (!data.hasExtra("INTENT_PROGRAM_ITEM_SHOW_UNDEFINIERT") || !data.hasExtra("INTENT_PROGRAM_ITEM_SHOW_WARMUP") || !data.hasExtra("INTENT_PROGRAM_ITEM_SHOW_COOLDOWN")) {
                    MyLog.warn("!data.hasExtra(Constants.INTENT_PROGRAM_ITEM_SHOW_xx)");
                    break;
                } else {

                    itemEdit = data.getIntExtra("intent_program_item_edit", -1);
                    programExtProgramItem_Return = (ProgramExtProgramItem) data.getSerializableExtra("intent_program_item_info");
                    undefiniert = data.getBooleanExtra("INTENT_PROGRAM_ITEM_SHOW_UNDEFINIERT", false);
                    warmup = data.getBooleanExtra("INTENT_PROGRAM_ITEM_SHOW_WARMUP", false);
                    cooldown = data.getBooleanExtra("INTENT_PROGRAM_ITEM_SHOW_COOLDOWN", false);

                    if (programExtProgramItem_Return == null) {
                        MyLog.error("Fehler bei der Uebergabe aus dem Assistent");
                        showToast(R.string.universaltext_error_ups);
                        return;
                    } else {

                        if (resultCode == Activity.RESULT_OK) {
                            /**
                             * Vorwaerts!
                             */
                            MyLog.info("Next");
                            // Step three is only needed when the trainer has an electric or manual
                            // level or an incline; otherwise the step is complete after step two
                            // and is stored.
                            if (aktivHometrainer.hasLevelElektrisch() || aktivHometrainer.hasLevelManuell() || aktivHometrainer.hasIncline()) {
                                ProgramExtEditorActivity_3.activityStart(this, programExtProgramItem_Return, itemEdit, undefiniert, warmup, cooldown);
                            } else {
                                saveProgramExtItem_into_ProgramExtItems(itemEdit, programExtProgramItem_Return);
                            }
                        } else {
                            /**
                             * Abbruch / Backward
                             */
                            MyLog.info("Back");
                            // Going back from step two reopens step one with the step as edited so
                            // far.
                            ProgramExtEditorActivity_1.activityStart(this, programExtProgramItem_Return, itemEdit, undefiniert, warmup, cooldown);
                        }
                    }
                }
                break;

            case Constants.REQUESTCODE_PROGRAMEXTACTIVITY_3:
                MyLog.info("REQUESTCODE_PROGRAMEXTACTIVITY_3");
                /**
                 * mandatory field check
                 */
                if (data == null) {
                    MyLog.warn("data==null");
                    break;
                } else if (!data.hasExtra("intent_program_item_info")) {
                    MyLog.warn("!data.hasExtra(Constants.INTENT_PROGRAM_ITEM_INFO");
                    break;
                } else if (!data.hasExtra("intent_program_item_edit")) {
                    MyLog.warn("!data.hasExtra(Constants.INTENT_PROGRAM_ITEM_EDIT)");
                    break;
                } else if (!data.hasExtra("INTENT_PROGRAM_ITEM_SHOW_UNDEFINIERT") || !data.hasExtra("INTENT_PROGRAM_ITEM_SHOW_WARMUP") || !data.hasExtra("INTENT_PROGRAM_ITEM_SHOW_COOLDOWN")) {
                    MyLog.warn("!data.hasExtra(Constants.INTENT_PROGRAM_ITEM_SHOW_xx)");
                    break;
                } else {
                    itemEdit = data.getIntExtra("intent_program_item_edit", -1);
                    programExtProgramItem_Return = (ProgramExtProgramItem) data.getSerializableExtra("intent_program_item_info");
                    undefiniert = data.getBooleanExtra("INTENT_PROGRAM_ITEM_SHOW_UNDEFINIERT", false);
                    warmup = data.getBooleanExtra("INTENT_PROGRAM_ITEM_SHOW_WARMUP", false);
                    cooldown = data.getBooleanExtra("INTENT_PROGRAM_ITEM_SHOW_COOLDOWN", false);

                    if (programExtProgramItem_Return == null) {
                        MyLog.error("Fehler bei der Uebergabe aus dem Assistent");
                        showToast(R.string.universaltext_error_ups);
                        return;
                    } else {

                        if (resultCode == Activity.RESULT_OK) {
                            /**
                             * Vorwaerts!
                             */
                            saveProgramExtItem_into_ProgramExtItems(itemEdit, programExtProgramItem_Return);
                        } else {
                            /**
                             * Abbruch / Backward
                             */

                            MyLog.info("Back");
                            //Wenn Typ Undefiniert, dann wird der Editor nicht verwendet.
                            if (programExtProgramItem_Return.getBereichTyp() == ProgramBereichTyp.Undefiniert) {
                                MyLog.info("BereichTyp == Undefinert");
                                ProgramExtEditorActivity_1.activityStart(this, programExtProgramItem_Return, itemEdit, undefiniert, warmup, cooldown);
                            } else {
                                ProgramExtEditorActivity_2.activityStart(this, programExtProgramItem_Return, itemEdit, undefiniert, warmup, cooldown);
                            }
                            // Return instead of break, so updateUI is not run while the wizard is
                            // still open.
                            return;
                        }
                    }
                }
                break;
        }
        updateUI();
    }

    /**
     * Copies the name, notice and list into program. An empty name is replaced by the "no title"
     * text, while an empty notice is kept as is. The shown code always returns true.
     */
    private boolean setProgramFromList() {
        MyLog.info("");

        String tempName = String.valueOf(edit_programexteditorlist_Name.getText());
        if (tempName.isEmpty()) {
            tempName = getString(R.string.universaltext_kein_titel);
        }
        if (!tempName.equals(program.getName())) program.setName(tempName);

        String tempNotice = String.valueOf(edit_programexteditorlist_Notice.getText());
        if (!tempNotice.equals(program.getNotice())) program.setNotice(tempNotice);


        program.setProgramExtItems(programExtProgramItems);

        return true;
    }

    @Override
    public void onClick(View v) {
        // The Ok button saves through askCopy. The add button first syncs the typed texts into
        // program, so onResume does not overwrite them when the wizard returns.
        switch (v.getId()) {
            case R.id.btn_programexteditorlist_Ok:
                Utils.clickAnimation(v);
                askCopy();
                break;

            case R.id.fab_programexteditorlist:
                Utils.clickAnimation(v);
                setProgramFromList();
                //Erstellen des Startelements
                //Neues Element, gehe zu Editor - Auswahl undefiniert

                //Wenn ein Item sich im undefinierten Modus befindet
                if (ProgramExtHelper.isBereichTyp_OnlyUndefiniert(programExtProgramItems)) {
                    ProgramExtEditorActivity_3.activityStart(this, new ProgramExtProgramItem(ProgramExtProgramItem.LAYOUT_NORMAL, ProgramBereichTyp.Undefiniert, 0.0f, ProgramZielTyp.Undefiniert, 0.0f, 0.0f, aktivHometrainer.getMinLevel(), 0), -1, true, false, false);
                } else {
                    // Otherwise step one starts with no step. Undefined types are offered only
                    // when the list is empty, and WarmUp and CoolDown only while the list has none
                    // yet.
                    ProgramExtEditorActivity_1.activityStart(this, null, -1, programExtProgramItems == null || programExtProgramItems.isEmpty(), ProgramExtHelper.isZielTyp_WithOut(ProgramZielTyp.WarmUp, programExtProgramItems), ProgramExtHelper.isZielTyp_WithOut(ProgramZielTyp.CoolDown, programExtProgramItems));
                }
                break;
        }
    }

    /**
     * Speichert das Programm als neues Programm oder aktualisiert ein vorhandenes.
     */
    private void askCopy() {
        MyLog.info("");
        // With no items the button acts as cancel, so nothing is stored.
        if (programExtProgramItems == null || programExtProgramItems.isEmpty()) {
            finish();
            return;
        }
        if (setProgramFromList() && program.getProgramExtItems() != null) {
            program.setTyp(ProgramTyp.Own_Ext_Program);
            if (program_UID != -1 && !fixedDatabase) {
                /**
                 * vorhandenes Programm aktualisieren
                 */
                try {
                    // If the update throws, the error is logged and the screen closes without a
                    // message to the user.
                    saveUpdateProgram();
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                    finish();
                }
            } else {
                /**
                 * neues Programm speichern
                 */
                saveNewProgram();
            }

        }
    }

    /**
     * Fills in default name and notice texts if they are empty, then inserts the program. ergebnis
     * starts at -2 so an empty item list is neither stored nor reported as a failure; -1 from the
     * insert shows an error toast. The screen always closes.
     */
    private void saveNewProgram() {
        MyLog.info("");
        long ergebnis = -2;
        if (program.getName().isEmpty()) program.setName(getString(R.string.universaltext_kein_titel));
        if (program.getNotice().isEmpty())
            program.setNotice(getString(R.string.universaltext_keine_beschreibung));
        if (program.getProgramExtItems().size() > 0)
            ergebnis = database_allgemein_program.insertData_Ext_Program(program);
        if (ergebnis == -1) {
            MyLog.error("Programm nicht gespeichert");
            showToast(R.string.programexteditorlistactivity_error_write_into_db);
        }
        finish();
    }

    private void saveUpdateProgram() {
        MyLog.info("");
        long ergebnis;
        // The update is matched by id, so the loaded UID is written into the program first.
        program.setId(program_UID);
        ergebnis = database_allgemein_program.updateData_Ext_Program(program);
        if (ergebnis == -1) {
            MyLog.error("Programm nicht gespeichert");
            showToast(R.string.programexteditorlistactivity_error_write_into_db);
        }
        finish();
    }

    /**
     * Refused while any row is selected. Otherwise it sets sperreSelection, so no row can be
     * selected until a long press clears it. WarmUp and CoolDown rows are never dragged, which
     * keeps them at the ends of the list.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        MyLog.info("");
        if (hasSelectedItem()) {
            MyLog.info("Ausgewaehlte Elemente -> nicht verschiebbar");
            return;
        }

        sperreSelection = true;
        callback.setDragEnabled(true);

        ProgramExtProgramItem programExtItem = programExtProgramItems.get(holder.getAdapterPosition());
        if (programExtItem.getZielTyp() != ProgramZielTyp.WarmUp && programExtItem.getZielTyp() != ProgramZielTyp.CoolDown) {
            mItemTouchHelper.startDrag(holder);
        } else {
            MyLog.info("WarmUp und CoolDown nicht verschiebbar");
        }
    }

    /**
     * For the name, the current text is copied into program only when the field gains focus. The
     * notice case copies on any focus change. Exceptions are only logged.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.edit_programexteditorlist_Name:
                try {
                    if (hasFocus) {
                        String temp = String.valueOf(edit_programexteditorlist_Name.getText());
                        MyLog.info("Edit Text: " + temp);
                        program.setName(temp);
                    }
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }
                break;
            case R.id.edit_programexteditorlist_Notice:
                try {
                    String temp = String.valueOf(edit_programexteditorlist_Notice.getText());
                    MyLog.info("Edit Text: " + temp);
                    program.setNotice(temp);
                } catch (Exception e) {
                    MyLog.warn(e.getMessage());
                }
                break;
        }
    }


}
