/*
 * Covers the own interval program screens under Robolectric. The first test opens the program list
 * on its third page and builds a two-segment program through the editor list, where each segment
 * passes through three step activities. It swaps the segments, saves and checks the stored fields,
 * copies and deletes through the long-press menu, and shares the program as a .mhf file that the
 * import then reads back. A second test checks that copyTo keeps a text event's offset and
 * duration. A third test stores a program directly, starts it from the list and expects the
 * workout screen to show the first segment's target. Because each screen is built on its own,
 * answer passes a step's result back to its caller by hand.
 */
package com.nordabex.myhomefit.Activity.ProgramExtEditor;

import static com.nordabex.myhomefit.Activity.ScreenTestSupport.activeSimulatorBike;
import static com.nordabex.myhomefit.Activity.ScreenTestSupport.idle;
import static com.nordabex.myhomefit.Activity.ScreenTestSupport.next;
import static com.nordabex.myhomefit.Activity.ScreenTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.nordabex.myhomefit.Activity.MainActivity;
import com.nordabex.myhomefit.Activity.ScreenTestSupport;
import com.nordabex.myhomefit.Activity.ProgramList.Program.ProgramExtItem;
import com.nordabex.myhomefit.Activity.ProgramList.Program.ProgramExtOwnFragment;
import com.nordabex.myhomefit.Activity.ProgramList.ProgramListActivity;
import com.nordabex.myhomefit.Activity.Target.TargetActivity;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Program;
import com.nordabex.myhomefit.Export.StorageFolder;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.Fields.ProgramBereichTyp;
import com.nordabex.myhomefit.Fields.ProgramTextEvent;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.ProgramZielTyp;
import com.nordabex.myhomefit.Import.ImportExtProgramFile;
import com.nordabex.myhomefit.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An own interval program — create it in the editor (three steps per segment), reorder,
 * save, copy, delete, and share it as a .mhf file that the import reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class OwnProgramTest {

    @After
    public void tearDown() {
        ScreenTestSupport.reset();
    }

    /**
     * Casts the latest dialog that was shown; callers rely on it being the dialog their last click
     * opened.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The editor step answers its caller the way the finished activity does. */
    private static void answer(Activity caller, Activity step) {
        shadowOf(caller).receiveResult(new Intent(caller, step.getClass()), shadowOf(step).getResultCode(), shadowOf(step).getResultIntent());
        idle();
    }

    /** One segment: 1 minute (step 1), a watt target (step 2), level as given (step 3). */
    private static void addSegment(ProgramExtEditorListActivity editor, int watt) {
        editor.findViewById(R.id.fab_programexteditorlist).performClick();
        idle();
        // next builds the activity that the editor started, so each step runs from the editor's
        // real intent.
        ProgramExtEditorActivity_1 step1 = next(editor, ProgramExtEditorActivity_1.class).get();
        step1.findViewById(R.id.txt_value_time).performClick();
        idle();
        ((NumberPicker) dialog().findViewById(R.id.numberpicker_2_picker_1)).setValue(1);
        ((NumberPicker) dialog().findViewById(R.id.numberpicker_2_picker_2)).setValue(0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        step1.findViewById(R.id.btnProgramExtActivity_next).performClick();
        answer(editor, step1);

        ProgramExtEditorActivity_2 step2 = next(editor, ProgramExtEditorActivity_2.class).get();
        step2.findViewById(R.id.txt_value_watt).performClick();
        idle();
        ((NumberPicker) dialog().findViewById(R.id.numberpicker_1_picker_1)).setValue(watt);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        step2.findViewById(R.id.btnProgramExtActivity_next).performClick();
        answer(editor, step2);

        ProgramExtEditorActivity_3 step3 = next(editor, ProgramExtEditorActivity_3.class).get();
        // Step 3 is confirmed without changes, so its defaults are what get saved.
        step3.findViewById(R.id.btnProgramExtActivity_next).performClick();
        answer(editor, step3);
    }

    /**
     * Scans the list's fragments for the own-program page. If that page is not attached, for
     * example before the pager moves to it, this throws an AssertionError.
     */
    private static ProgramExtOwnFragment ownPage(ProgramListActivity list) {
        for (Fragment f : list.getSupportFragmentManager().getFragments())
            if (f instanceof ProgramExtOwnFragment) return (ProgramExtOwnFragment) f;
        throw new AssertionError("own page not shown");
    }

    /**
     * Keeps only ProgramExtItem entries from the adapter's current items and drops any other item
     * type, so the count means programs only.
     */
    private static List<ProgramExtItem> ownPrograms(ProgramListActivity list) {
        FlexibleAdapter<IFlexible> adapter = (FlexibleAdapter<IFlexible>) ((RecyclerView) ownPage(list).getView().findViewById(R.id.recyclerView)).getAdapter();
        List<ProgramExtItem> out = new ArrayList<>();
        for (IFlexible item : adapter.getCurrentItems())
            if (item instanceof ProgramExtItem) out.add((ProgramExtItem) item);
        return out;
    }

    /** Long press on the first own program, then entry {@code which} of its menu. */
    private static void programMenu(ProgramListActivity list, int which) {
        FlexibleAdapter<IFlexible> adapter = (FlexibleAdapter<IFlexible>) ((RecyclerView) ownPage(list).getView().findViewById(R.id.recyclerView)).getAdapter();
        ownPage(list).onItemLongClick(adapter.getGlobalPositionOf(ownPrograms(list).get(0)));
        idle();
        shadowOf(dialog().getListView()).performItemClick(which);
        idle();
    }

    /**
     * A file counts as written only once its closing ExtProgram tag is present, which keeps the
     * poll from taking a half-written file.
     */
    private static boolean written(File file) throws java.io.IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath())).contains("</ExtProgram>");
    }

    @Test
    public void createEditReorderCopyDeleteAndShare() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        activeSimulatorBike(context);
        ActivityController<MainActivity> main = startMain();
        main.get().findViewById(R.id.main_activity_btn_programs).performClick();
        ActivityController<ProgramListActivity> listController = next(main.get(), ProgramListActivity.class);
        ProgramListActivity list = listController.get();
        ((ViewPager) list.findViewById(R.id.programList_vpPager)).setCurrentItem(2);
        idle();
        assertEquals(0, ownPrograms(list).size());

        // create: a new program with two segments, then swap them
        ownPage(list).getView().findViewById(R.id.fab_button_editor).performClick();
        idle();
        ProgramExtEditorListActivity editor = next(list, ProgramExtEditorListActivity.class).get();
        addSegment(editor, 100);
        addSegment(editor, 200);
        ((ProgramExtListAdapter) ((RecyclerView) editor.findViewById(R.id.activity_programextlist_list)).getAdapter()).onItemMove(1, 0);
        ((EditText) editor.findViewById(R.id.edit_programexteditorlist_Name)).setText("Own intervals");
        editor.findViewById(R.id.btn_programexteditorlist_Ok).performClick();
        idle();
        assertTrue(editor.isFinishing());

        // The list reloads the own programs when the screen comes back to the front, so the saved
        // program only shows after this.
        listController.pause().resume();
        idle();
        List<ProgramExtItem> own = ownPrograms(list);
        assertEquals(1, own.size());
        Program saved = new Database_Allgemein_Program(context).getUIDData_Ext_Program(own.get(0).getProgramID());
        assertEquals("Own intervals", saved.getName());
        assertEquals(2, saved.getProgramExtItems().size());
        assertEquals(ProgramBereichTyp.Time, saved.getProgramExtItems().get(0).getBereichTyp());
        // One minute is stored as 60, and the tolerance of 0.01 allows for float storage.
        assertEquals(60f, saved.getProgramExtItems().get(0).getBereichWert(), 0.01f);
        assertEquals(ProgramZielTyp.Watt, saved.getProgramExtItems().get(0).getZielTyp());
        assertEquals(200f, saved.getProgramExtItems().get(0).getZielwert1(), 0.01f);
        assertEquals(100f, saved.getProgramExtItems().get(1).getZielwert1(), 0.01f);

        // copy, then delete the copy's original
        programMenu(list, 1);
        assertEquals(2, ownPrograms(list).size());
        // After the copy, the first own program is deleted, and the positive button confirms the
        // delete question.
        programMenu(list, 4);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, ownPrograms(list).size());

        // share as .mhf into the granted folder, and read it back
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        File folder = StorageFolder.grant(context);
        programMenu(list, 3);
        File[] files = null;
        // Polls up to 100 times 20 ms for a .mhf file that is fully written, turning the main
        // looper each time.
        for (int i = 0; i < 100 && (files == null || files.length == 0 || !written(files[0])); i++) {
            Thread.sleep(20);
            idle();
            files = folder.listFiles((dir, name) -> name.endsWith(".mhf"));
        }
        assertEquals(1, files.length);
        // An array so the anonymous callback can set a flag that the test thread reads.
        final boolean[] read = {false};
        new ImportExtProgramFile(list, new ImportExtProgramFile.OnImportExtProgramFile() {
            @Override
            public void onSuccessReadExtProgramFile() {
                read[0] = true;
            }

            @Override
            public void onErrorReadExtProgramFile(String info) {
                // Any import error fails the test with the importer's message.
                throw new AssertionError(info);
            }

            @Override
            public void onShowProgressBar(String info) {
            }
        }).readExtProgramFile(files[0].getPath(), null);
        // The import reports back on its own schedule, so the test polls for the success flag.
        for (int i = 0; i < 100 && !read[0]; i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(read[0]);
        // After reloading, the list holds the kept program and the imported one. The imported
        // program is expected at index 1, still with the 200 W segment first.
        listController.pause().resume();
        idle();
        own = ownPrograms(list);
        assertEquals(2, own.size());
        Program imported = new Database_Allgemein_Program(context).getUIDData_Ext_Program(own.get(1).getProgramID());
        assertEquals(2, imported.getProgramExtItems().size());
        assertEquals(200f, imported.getProgramExtItems().get(0).getZielwert1(), 0.01f);
    }

    @Test
    public void aCopiedSegmentKeepsTheDurationOfItsTextEvent() {
        // A Time segment of 90 with a Watt target of 150; the other arguments are passed as they
        // stand.
        ProgramExtProgramItem item = new ProgramExtProgramItem(3, ProgramBereichTyp.Time, 90, ProgramZielTyp.Watt, 150, 0, 1, 0);
        ArrayList<ProgramTextEvent> texts = new ArrayList<>();
        // The text event is created with 10 and 30, which the copy must return as its offset and
        // duration.
        texts.add(new ProgramTextEvent(10, 30, "Go"));
        item.setProgramTextEvents(texts);
        ArrayList<ProgramExtProgramItem> items = new ArrayList<>();
        items.add(item);
        // copyTo returns new items, and the text event is read from the copy, not from the
        // original.
        ProgramTextEvent copied = ProgramExtProgramItem.copyTo(items).get(0).getProgramTextEvents().get(0);
        assertEquals(10, copied.getTimeOffset());
        assertEquals(30, copied.getTimeDuration());
    }

    @Test
    public void startedFromTheListItBeginsWithItsFirstSegment() {
        Context context = RuntimeEnvironment.getApplication();
        activeSimulatorBike(context);
        ArrayList<ProgramExtProgramItem> items = new ArrayList<>();
        // Two segments with different target types (150 W, then 85 rpm) show which segment the
        // workout starts with.
        items.add(new ProgramExtProgramItem(3, ProgramBereichTyp.Time, 90, ProgramZielTyp.Watt, 150, 0, 1, 0));
        items.add(new ProgramExtProgramItem(3, ProgramBereichTyp.Time, 45, ProgramZielTyp.RPM, 85, 0, 1, 0));
        Program program = new Program();
        program.setTyp(ProgramTyp.Own_Ext_Program);
        program.setName("VC Pyramid");
        program.setProgramExtItems(items);
        // Stored straight into the database before the main screen starts, so the list shows the
        // program without going through the editor.
        new Database_Allgemein_Program(context).insertData_Ext_Program(program);

        ActivityController<MainActivity> main = startMain();
        main.get().findViewById(R.id.main_activity_btn_programs).performClick();
        ProgramListActivity list = next(main.get(), ProgramListActivity.class).get();
        ((ViewPager) list.findViewById(R.id.programList_vpPager)).setCurrentItem(2);
        idle();
        FlexibleAdapter<IFlexible> adapter = (FlexibleAdapter<IFlexible>) ((RecyclerView) ownPage(list).getView().findViewById(R.id.recyclerView)).getAdapter();
        // The click is delivered through the fragment's own handler with a null view, at the
        // adapter position of the first own program.
        ownPage(list).onItemClick(null, adapter.getGlobalPositionOf(ownPrograms(list).get(0)));
        idle();
        TargetActivity target = next(list, TargetActivity.class).get();
        target.findViewById(R.id.btnTargetActivity_Ok).performClick();
        // Confirming the target screen and passing its result back lets the list go on to start
        // the workout.
        answer(list, target);
        // the sport screen shows the first segment's target (150 W), not the second's (85 rpm)
        String screen = ScreenTestSupport.startWorkout(list);
        assertTrue(screen, screen.contains("Target 150|"));
    }
}
