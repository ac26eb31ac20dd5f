/*
 * Imports a ZWO workout file as an FTP program, then lets the user edit its name and notice.
 * readZWOFile reads and parses the file on a single-thread executor but waits for the result, so
 * the caller is blocked until parsing ends. The parsed program keeps the raw text as its original
 * data and is inserted into the database before editTitle opens the dialog. Progress, success and
 * error reach the OnImportZWOFile listener, and the error callback carries a message.
 */
package com.nordabex.myhomefit.Import;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.nordabex.myhomefit.Activity.ProgramFTPEditor.ProgramFTPHelper;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_FTP;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.Fields.ProgramTyp;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.joda.time.DateTime;

public class ImportZWOFile {

    // #############################################################################################
    //
    // #############################################################################################
    //
    public ImportZWOFile(
            AppCompatActivity aac,
            OnImportZWOFile activity) {
        this.activity = aac;
        this.listener = activity;
    }

    private final AppCompatActivity activity;
    private     final OnImportZWOFile listener;

    //==============================================================================================
    //
    //==============================================================================================
    //
    public void readZWOFile(
            String fileName,
            Uri fileUri) {

        // Progress is shown before reading starts; every path below hides it again.
        listener.onShowProgressBar(activity.getString(R.string.fragment_programlist_fab_button_import_zwo_file));

        // Each call creates its own executor, and both the error path and the success path shut it
        // down.
        ExecutorService executorService = Executors.newSingleThreadExecutor();

        Callable<Program> getFtpProgramCall = () ->
        {
            File file = new File(fileName);
            // Hole File

            InputStream inputStream;
            // A content URI takes priority; the file path is only opened when no URI is given.
            if (fileUri != null) {
                inputStream = activity.getContentResolver().openInputStream(fileUri);
            }
            else {
                inputStream = new FileInputStream(file);
            }
            String fileAsString;
            // try-with-resources closes the stream after reading, even when reading throws;
            // parsing happens after the stream is closed.
            try (InputStream closeable = inputStream) {
                fileAsString = isToString(closeable);
            }
            // The XML text is parsed into a program of type FTP_OWN.
            Program program = ProgramFTPHelper.getProgramFTPItemsFromXML(
                    fileAsString,
                    ProgramTyp.FTP_OWN);
            if (program != null) {
                // The unparsed text is kept with the program so that it can be stored unchanged.
                program.setOriginalData(fileAsString);
            }
            return program;
        };

        Future<Program> getFtpProgram = executorService.submit(getFtpProgramCall);

        Program program;

        try {
            // get() blocks until the callable finishes; exceptions thrown inside it arrive
            // wrapped, so the logged message is that of the wrapper.
            program = getFtpProgram.get();
        } catch (Exception exception) {
            executorService.shutdown();
            listener.onShowProgressBar(null);
            showToast(R.string.universaltext_error_reading_file);
            MyLog.error("Error:" + exception.getMessage());
            listener.onErrorReadZwoFile(exception.getMessage());
            return;
        }

        executorService.shutdown();

        listener.onShowProgressBar(null);
        // A missing program, or one without any items, is treated the same as a file that cannot
        // be read.
        if ((program == null) ||
                (program.getProgramExtItems() == null) ||
                (program.getProgramExtItems().isEmpty())) {
            MyLog.error( "Fehler beim Lesen der ZWO-Datei.");
            listener.onShowProgressBar(null);
            showToast(R.string.universaltext_error_reading_file);
            listener.onErrorReadZwoFile(activity.getString(R.string.universaltext_error_reading_file));
            return;
        }

        Database_Allgemein_FTP dbFTP = new Database_Allgemein_FTP( activity);
        // The new row's uid selects which program the title dialog edits.
        long ftpProgram_Uid = dbFTP.insertData_FTP_Program(program);
        editTitle(ftpProgram_Uid);
    }

    /**
     * Decodes the whole stream as UTF-8 in chunks of at most 1024 chars until read returns -1; the
     * caller closes the stream.
     */
    public static String isToString(InputStream isStream) throws IOException {
        final int SIZE = 1024;
        char[] buffer = new char[SIZE];
        StringBuilder out = new StringBuilder();
        Reader in = new InputStreamReader(isStream, StandardCharsets.UTF_8);
        for (int nRead;(nRead = in.read(buffer, 0, buffer.length))>=0; ) {
            out.append(buffer, 0, nRead);
        }
        return out.toString();
    }

    //=============================================================================================
    //
    //=============================================================================================
    //
    @SuppressLint("InflateParams")
    public void editTitle(long ftpProgram_Uid) {
        MyLog.info("");

        Database_Allgemein_FTP dbAllgemeinFTP = new Database_Allgemein_FTP(activity);
        // The dialog is prefilled with the name and notice stored for the program.
        String title = dbAllgemeinFTP.getName_For_FTP_UID(ftpProgram_Uid);
        String notice = dbAllgemeinFTP.getNotice_For_FTP_UID(ftpProgram_Uid);

        // Define View ...
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(activity);
        View mView = layoutInflaterAndroid.inflate(
                R.layout.dialog_message_zwoinfo,
                null);

        EditText etTitle = (EditText) mView.findViewById(R.id.etTitle);
        EditText etNotice = (EditText) mView.findViewById(R.id.etSnippet);
        etTitle.setText(title);
        etNotice.setText(notice);

        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity);
        dialog.setView(mView);
        AlertDialog alertDialog = dialog.create();

        alertDialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                activity.getString(R.string.universaltext_ok),
                (dialogInterface, i) -> {
                    EditText etName = alertDialog.findViewById(R.id.etTitle);
                    // If a view is not found, the button does nothing more, and the listener is
                    // not told about the outcome.
                    if (etName == null) return;
                    String name = etName.getText().toString();

                    EditText etNotice1 = alertDialog.findViewById(R.id.etSnippet);
                    if (etNotice1 == null) return;
                    String notice1 = etNotice1.getText().toString();

                    // An empty name becomes the FTP text followed by the current time in the
                    // pattern yyyy-MM-dd HH:mm.
                    if (name.equals("")) {
                        name = String.format(
                                activity.getString(R.string.universaltext_ftp) + " %s",
                                DateTime.now().toString("yyyy-MM-dd HH:mm"));
                    }
                    updateTitleNotice(ftpProgram_Uid, name, notice1);
                });
        alertDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                activity.getString(R.string.universaltext_abbruch),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The program is already stored, so cancelling keeps its current name and
                        // still reports success.
                        dialog.cancel();
                        listener.onSuccessReadZwoFile();
                    }
                });
        alertDialog.show();
    }

    //==============================================================================================
    //
    //==============================================================================================
    //
    private void updateTitleNotice(long ftpProgram_Uid, String title, String notice) {
        MyLog.info("");

        Database_Allgemein_FTP dbAllgemeinFTP = new Database_Allgemein_FTP(activity);
        // Saves the edited name and notice, then reports success.
        dbAllgemeinFTP.updateFTP_NameNotice(ftpProgram_Uid, title, notice);

        listener.onSuccessReadZwoFile();
    }

    //==============================================================================================
    //
    //==============================================================================================
    //
    private void showToast(int id) {
        Toast toast = Toast.makeText(this.activity, id, Toast.LENGTH_LONG);
        toast.show();
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(this.activity, message, Toast.LENGTH_LONG);
        toast.show();
    }

    //==============================================================================================
    //
    //==============================================================================================
    //
    public interface OnImportZWOFile {
        public void onShowProgressBar(String message);
        public void onSuccessReadZwoFile();
        public void onErrorReadZwoFile(String errorMessage);
    }
}
