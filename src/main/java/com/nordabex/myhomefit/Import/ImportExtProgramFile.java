/*
 * Imports an interval program from an XML file, given as a content Uri or a file path, and stores
 * it as the user's own program. readExtProgramFile reads the stream into a string with
 * ImportZWOFile.isToString on a single-thread executor and turns the text into a Program with
 * parseExtProgram. It then inserts the program through Database_Allgemein_Program. The listener
 * first gets a progress message, then null to hide it, then exactly one success or error callback.
 * parseExtProgram is static and keeps no state, so it can be called on its own with any XML text.
 */
package com.nordabex.myhomefit.Import;

import android.net.Uri;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Program;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.Fields.ProgramBereichTyp;
import com.nordabex.myhomefit.Fields.ProgramMonitoringTyp;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.Fields.ProgramZielTyp;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Liest ein eigenes Intervall-Programm (.mhf, geschrieben von Export.ExportProgramExt) und speichert
 * es als eigenes Programm. Der Listener bekommt onSuccessReadExtProgramFile oder
 * onErrorReadExtProgramFile.
 */
public class ImportExtProgramFile {

    private final AppCompatActivity activity;
    private final OnImportExtProgramFile listener;

    public ImportExtProgramFile(AppCompatActivity aac, OnImportExtProgramFile listener) {
        this.activity = aac;
        this.listener = listener;
    }

    /**
     * Blocks the calling thread until parsing ends, because future.get waits for the executor's
     * task. Any failure on the way (opening the stream, reading, bad XML, a number that does not
     * parse) ends as a null program and the error callback.
     */
    public void readExtProgramFile(String fileName, Uri fileUri) {
        listener.onShowProgressBar(activity.getString(R.string.universaltext_fileimport));

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        // Wie beim ZWO-Import: eine content-Uri geht vor den Pfad.
        Future<Program> future = executorService.submit(() -> {
            InputStream inputStream = (fileUri != null)
                    ? activity.getContentResolver().openInputStream(fileUri)
                    : new FileInputStream(fileName);
            try {
                return parseExtProgram(ImportZWOFile.isToString(inputStream));
            } finally {
                // The stream is closed whether parsing returns or throws.
                if (inputStream != null)
                    inputStream.close();
            }
        });

        Program program;
        try {
            program = future.get();
        } catch (Exception exception) {
            MyLog.error("Error:" + exception.getMessage());
            program = null;
        }
        executorService.shutdown();
        // A null message hides the progress bar again before the result is reported.
        listener.onShowProgressBar(null);

        // A file without any ProgramItem is rejected as well, so an empty program is never stored.
        if (program == null || program.getProgramExtItems() == null || program.getProgramExtItems().isEmpty()) {
            MyLog.error("Fehler beim Lesen der MHF-Datei.");
            showError();
            return;
        }

        long uid = new Database_Allgemein_Program(activity).insertData_Ext_Program(program);
        // -1 is handled as a failed insert; any other value counts as the new program's id.
        if (uid == -1) {
            showError();
            return;
        }
        MyLog.info("Programm importiert: " + uid);
        listener.onSuccessReadExtProgramFile();
    }

    /**
     * Das Programm aus dem XML einer .mhf-Datei (ExtProgram mit ProgramName, ProgramNotice und den
     * ProgramItem-Einträgen). Gibt null zurück, wenn es kein ExtProgram ist.
     */
    public static Program parseExtProgram(String xml) throws Exception {
        // Walks the XML as a stream of events. tag holds the name of the element whose text is
        // being read, and the per-item fields collect one ProgramItem until its end tag turns them
        // into a list entry.
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));

        Program program = null;
        ArrayList<ProgramExtProgramItem> items = new ArrayList<>();
        String name = "";
        String notice = "";
        // Werte des aktuellen ProgramItem
        String sectorType = null, targetType = null;
        // Defaults for values an item leaves out: base level 1, every other number 0.
        float sectorValue = 0, target1 = 0, target2 = 0, baseLevel = 1, baseIncline = 0, baseWatt = 0;

        String tag = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
                // Only the presence of this element decides whether a Program is returned; its
                // name and notice are set after the loop.
                if (tag.equals("ExtProgram")) {
                    program = new Program();
                } else if (tag.equals("ProgramItem")) {
                    // Each ProgramItem starts from the defaults, so values of the previous item
                    // never carry over.
                    sectorType = null;
                    targetType = null;
                    sectorValue = target1 = target2 = baseIncline = baseWatt = 0;
                    baseLevel = 1;
                }
            } else if (event == XmlPullParser.TEXT && tag != null) {
                // Float.parseFloat throws NumberFormatException on text that is not a number, and
                // that exception leaves the method.
                String text = parser.getText().trim();
                switch (tag) {
                    case "ProgramName": name = text; break;
                    case "ProgramNotice": notice = text; break;
                    case "SectorType": sectorType = text; break;
                    case "SectorValue": sectorValue = Float.parseFloat(text); break;
                    case "TargetType": targetType = text; break;
                    case "TargetValue1": target1 = Float.parseFloat(text); break;
                    case "TargetValue2": target2 = Float.parseFloat(text); break;
                    case "BaseLevel": baseLevel = Float.parseFloat(text); break;
                    case "BaseIncline": baseIncline = Float.parseFloat(text); break;
                    case "BaseWatt": baseWatt = Float.parseFloat(text); break;
                    default: break;
                }
            } else if (event == XmlPullParser.END_TAG) {
                if (parser.getName().equals("ProgramItem")) {
                    // The last argument is the item's position, taken before add: the first item
                    // gets 0, the second 1, and so on.
                    items.add(new ProgramExtProgramItem(ProgramExtProgramItem.LAYOUT_NORMAL,
                            ProgramBereichTyp.fromNameString(sectorType), sectorValue,
                            ProgramZielTyp.fromNameString(targetType), 0, target1, 0, target2,
                            ProgramMonitoringTyp.Undefiniert, 0, ProgramMonitoringTyp.Undefiniert, 0,
                            baseIncline, baseLevel, baseWatt, items.size()));
                }
                // Clearing tag after every end tag stops whitespace between elements from being
                // read as a value of the element just closed.
                tag = null;
            }
        }

        // Without an ExtProgram element, the collected items are dropped and null is returned.
        if (program == null)
            return null;
        program.setTyp(ProgramTyp.Own_Ext_Program);
        program.setFixedProgram(false);
        program.setName(name);
        program.setNotice(notice);
        program.setProgramExtItems(items);
        return program;
    }

    private void showError() {
        listener.onErrorReadExtProgramFile(activity.getString(R.string.universaltext_error_reading_file));
    }

    public interface OnImportExtProgramFile {
        void onShowProgressBar(String message);
        void onSuccessReadExtProgramFile();
        void onErrorReadExtProgramFile(String errorMessage);
    }
}
