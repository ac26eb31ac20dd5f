/*
 * Walks the equipment screens from MainActivity. Each visit opens EquipmentSelectionActivity from
 * the main button. Adding a trainer goes through the catalog in HometrainerSelectionActivity, and
 * the test passes the catalog's result back to the equipment screen with receiveResult. After each
 * change the test reads the active trainer from the AktivSettings singleton. Each step depends on
 * the trainers left by the one before: add two, make the first active again, then delete the
 * second.
 */
package com.nordabex.myhomefit.Activity.Equipment;

import static com.nordabex.myhomefit.Activity.ScreenTestSupport.clickDialogItem;
import static com.nordabex.myhomefit.Activity.ScreenTestSupport.clickPositive;
import static com.nordabex.myhomefit.Activity.ScreenTestSupport.findRow;
import static com.nordabex.myhomefit.Activity.ScreenTestSupport.idle;
import static com.nordabex.myhomefit.Activity.ScreenTestSupport.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.myhomefit.Activity.HometrainerSelection.HometrainerSelectionActivity;
import com.nordabex.myhomefit.Activity.MainActivity;
import com.nordabex.myhomefit.Activity.ScreenTestSupport;
import com.nordabex.myhomefit.Fields.AktivSettings;
import com.nordabex.myhomefit.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Adds trainers from the catalog, makes one active, deletes one. */
@RunWith(RobolectricTestRunner.class)
public class EquipmentTest {

    @After
    public void tearDown() {
        // Runs ScreenTestSupport.reset after every test, so whatever it keeps does not carry into
        // the next test.
        ScreenTestSupport.reset();
    }

    /**
     * Set by the test before any helper runs; openEquipment and aktivTrainer both act on this one
     * MainActivity.
     */
    private ActivityController<MainActivity> main;

    private EquipmentSelectionActivity openEquipment() {
        main.get().findViewById(R.id.main_activity_btn_equipment).performClick();
        // The main button must have started the equipment screen for a result;
        // getNextStartedActivityForResult also takes that start off the queue, so the next call
        // sees the next one.
        Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(EquipmentSelectionActivity.class.getName(), intent.getComponent().getClassName());
        // The equipment screen is built from the very intent MainActivity sent, so it gets the
        // same extras.
        return Robolectric.buildActivity(EquipmentSelectionActivity.class, intent).setup().get();
    }

    /** Picks the model in the catalog that the equipment screen opened and hands the result back. */
    private void addFromCatalog(EquipmentSelectionActivity equipment, String model) {
        // The catalog is the equipment screen's pending start for a result; its intent is kept so
        // the result can be matched to that request below.
        ShadowActivity.IntentForResult catalog = shadowOf(equipment).getNextStartedActivityForResult();
        assertEquals(HometrainerSelectionActivity.class.getName(), catalog.intent.getComponent().getClassName());
        HometrainerSelectionActivity selection = Robolectric.buildActivity(HometrainerSelectionActivity.class, catalog.intent).setup().get();
        RecyclerView list = selection.findViewById(R.id.hometrainerselection_list);
        // The row whose name text is the model is found and tapped; that tap must close the
        // catalog with RESULT_OK.
        tapRow(list, findRow(list, R.id.txthometrainerselectionlistitem_Bezeichnung, model));
        assertTrue(selection.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
        // receiveResult hands the catalog's result intent to the equipment screen's result
        // handling, under the original request intent.
        shadowOf(equipment).receiveResult(catalog.intent, Activity.RESULT_OK, shadowOf(selection).getResultIntent());
        assertTrue(equipment.isFinishing());
    }

    private String aktivTrainer() {
        // Takes MainActivity through pause, stop, restart and resume, as when coming back from
        // another screen, before the active trainer is read from the singleton.
        main.pause().stop().restart().resume();
        return AktivSettings.getInstance().getAktivHometrainer().getBezeichnung();
    }

    @Test
    public void addTrainers_activateOne_deleteOne() {
        main = Robolectric.buildActivity(MainActivity.class).setup();

        // no equipment yet: the equipment screen goes straight to the catalog
        addFromCatalog(openEquipment(), "Bike Simulator");
        // The first trainer ever added becomes the active one.
        assertEquals("Bike Simulator", aktivTrainer());

        EquipmentSelectionActivity equipment = openEquipment();
        // Once a trainer is listed, the catalog is reached only through the add button.
        equipment.findViewById(R.id.fab_equipmentselectionlist_add).performClick();
        addFromCatalog(equipment, "Treadmill Simulator");
        // A newly added trainer takes over as the active one.
        assertEquals("Treadmill Simulator", aktivTrainer());

        // make the first trainer active again from its menu
        equipment = openEquipment();
        RecyclerView list = equipment.findViewById(R.id.equipmentselection_list);
        // Both trainers are listed, so this time the equipment screen opened its list instead of
        // the catalog.
        assertEquals(2, list.getAdapter().getItemCount());
        tapRow(list, findRow(list, R.id.txtequipmentselectionlistitem_Bezeichnung, "Bike Simulator"));
        // The popup_1 item in the row's menu makes that trainer active and closes the equipment
        // screen.
        clickDialogItem(equipment.getString(R.string.equipmentselection_activity_selectdevice_popup_1));
        assertTrue(equipment.isFinishing());
        assertEquals("Bike Simulator", aktivTrainer());

        // delete the other one
        equipment = openEquipment();
        list = equipment.findViewById(R.id.equipmentselection_list);
        tapRow(list, findRow(list, R.id.txtequipmentselectionlistitem_Bezeichnung, "Treadmill Simulator"));
        // The popup_4 item asks for confirmation, which clickPositive gives; idle then runs the
        // posted deletion work before the list is read again.
        clickDialogItem(equipment.getString(R.string.equipmentselection_activity_selectdevice_popup_4));
        clickPositive();
        idle();
        list = equipment.findViewById(R.id.equipmentselection_list);
        assertEquals(1, list.getAdapter().getItemCount());
        // Deleting the inactive trainer leaves the active one unchanged.
        assertEquals("Bike Simulator", aktivTrainer());
    }
}
