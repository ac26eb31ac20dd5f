/*
 * Exports one extended training program as an indented XML file with the .mhf extension. The
 * program is read by uid from either the fixed or the general program database. executeXMLExport
 * checks storage and posts an ongoing notification. It then starts one background thread that
 * loads the program, serializes it with XmlSerializer, re-indents it through pretty, writes it to
 * the cache directory and passes it to FilePermissionAndroid11 for copying. The outcome is posted
 * back to the main looper, where the notification is replaced under the same ID and the caller's
 * OnProgramExtExport receives the progress-bar, finish or error calls.
 */
package com.nordabex.myhomefit.Export;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import androidx.core.app.NotificationCompat;

import com.nordabex.myhomefit.Activity.ProgramExtEditor.ProgramExtProgramItem;
import com.nordabex.myhomefit.Database.Allgemein.Database_Allgemein_Program;
import com.nordabex.myhomefit.Database.Fixed.Database_Fixed;
import com.nordabex.myhomefit.Fields.Program;
import com.nordabex.myhomefit.MyHomeFIT;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.FilePermissionAndroid11;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.StorageNotMountedException;
import com.nordabex.myhomefit.Utility.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

public class ExportProgramExt {

    private final Context context;

    /**
     * Callbacks the caller supplies. On the main thread, onShowProgressBar is called first with a
     * status text and again with null just before onFinish or onError.
     */
    public interface OnProgramExtExport {
        void onFinish(String filename);
        void onError(String error);
        void onShowProgressBar(String text);
    }

    public ExportProgramExt(Context context) {
        this.context = context;

    }

    /**
     * Returns right after starting the background work. isFixProgram selects which database uid is
     * looked up in, and every result arrives later through the callback on the main looper.
     */
    public void executeXMLExport(boolean isFixProgram, long uid, OnProgramExtExport onGPXExportBack){
        MyLog.info("");
        try {
            // Without mounted external storage the export stops here, and the exception message
            // goes to onError before any notification is shown.
            Utils.isExternalStorageExistOrThrowException();
        } catch (StorageNotMountedException e) {
            MyLog.error(e.getMessage());
            onGPXExportBack.onError(e.getMessage());
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT);

        // This check comes after the builder is created but before the builder is used, so an
        // unavailable manager ends the export without a notification.
        if (notificationManager == null){
            MyLog.error("notificationManager==null");
            onGPXExportBack.onError("notificationManager error");
            return;
        }

        // Channels are needed only from Android O on; the channel is created just once, when the
        // manager does not know it yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(notificationManager.getNotificationChannel(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT) == null) {
                // The user-visible name of the channel.
                CharSequence name = context.getString(R.string.app_name);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel  = new NotificationChannel(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT, name, importance);
                // Create the notification channel.
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        // setOnlyAlertOnce keeps the later result post under the same ID from alerting again. The
        // value of this build() is not used, because notify builds the notification anew.
        mBuilder.setContentTitle(context.getString(R.string.app_name))
                .setChannelId(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT)
                .setContentText(context.getString(R.string.universaltext_exporting_data))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), android.R.drawable.stat_sys_upload))
                .build();

        // If the first post fails, the export is abandoned before the background thread starts,
        // and the caller gets the exception message.
        try {
            notificationManager.notify(MyHomeFIT.NOTIFICATION_EXPORT_ID_EXTPROGRAM, mBuilder.build());
        } catch (Exception e) {
            MyLog.error(e.getMessage());
            onGPXExportBack.onError(e.getMessage());
            return;
        }

        onGPXExportBack.onShowProgressBar(context.getString(R.string.universaltext_exporting_data));

        // A fresh single-thread executor runs just this one task. The handler on the main looper
        // brings the result back to the UI thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> {
            //Background work here
            Program program;
            // Which of the two database classes to read from is decided only by isFixProgram.
            if (isFixProgram){
                program = new Database_Fixed(context).getUIDData_EXT_Program(uid);
            } else {
                program=new Database_Allgemein_Program(context).getUIDData_Ext_Program(uid);
            }

            String datum;

            // The current time is converted to the device's default zone, so the stamp shows local
            // wall-clock time. It is used both in the ExportDate element and in fallback file
            // names.
            DateTime aktuell = DateTime.now();        // Akt, Zeit Holen
            aktuell = aktuell.toDateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()));    // Zeitzone setzten
            LocalDateTime aktuell2 = aktuell.toLocalDateTime();
            // The kk pattern counts hours 1 to 24, so a time in the first hour after midnight
            // prints its hour as 24 rather than 00.
            DateFormat dateformat = new SimpleDateFormat("yyyyMMdd_kkmmss");                                  // Format der Zeit festlegen
            datum =dateformat.format(aktuell2.toDate());

            StringWriter writer = new StringWriter();

            XmlSerializer xmlSerializer = Xml.newSerializer();
            try {
                xmlSerializer.setOutput(writer);
                // The XML is first written unindented into an in-memory StringWriter; pretty later
                // reformats that string.
                xmlSerializer.startDocument("UTF-8", true);

                // The root element holds app and export metadata, then the program's header
                // fields, then one ProgramItem per entry in the program's item list.
                xmlSerializer.startTag(null, "ExtProgram");
                xmlSerializer.startTag(null, "AppName");
                    xmlSerializer.text(context.getString(R.string.app_name));
                xmlSerializer.endTag(null, "AppName");
                xmlSerializer.startTag(null, "AppVersion");
                    xmlSerializer.text(MyHomeFIT.APP_VERSION_STRING);
                xmlSerializer.endTag(null, "AppVersion");
                xmlSerializer.startTag(null, "ExportDate");
                    xmlSerializer.text(datum);
                xmlSerializer.endTag(null, "ExportDate");
                xmlSerializer.startTag(null, "ExportVersion");
                // The export format version is fixed at 1.0 no matter which app version is written
                // above it.
                xmlSerializer.text("1.0");
                xmlSerializer.endTag(null, "ExportVersion");
                xmlSerializer.startTag(null, "ProgramName");
                    xmlSerializer.text(program.getName());
                xmlSerializer.endTag(null, "ProgramName");
                xmlSerializer.startTag(null, "ProgramNotice");
                    xmlSerializer.text(program.getNotice());
                xmlSerializer.endTag(null, "ProgramNotice");
                xmlSerializer.startTag(null, "ProgramHasLevel");
                    xmlSerializer.text(String.valueOf(program.hasLevel()));
                xmlSerializer.endTag(null, "ProgramHasLevel");
                xmlSerializer.startTag(null, "ProgramHasIncline");
                    xmlSerializer.text(String.valueOf(program.hasIncline()));
                xmlSerializer.endTag(null, "ProgramHasIncline");
                xmlSerializer.startTag(null, "Program");
                    // Items are written in list order, and each numeric or boolean value is stored
                    // in its String.valueOf form.
                    for (ProgramExtProgramItem programItem : program.getProgramExtItems()) {
                        xmlSerializer.startTag(null, "ProgramItem");
                        xmlSerializer.startTag(null, "SectorType");
                            xmlSerializer.text(programItem.getBereichTyp().getName());
                        xmlSerializer.endTag(null, "SectorType");
                        xmlSerializer.startTag(null, "SectorValue");
                            xmlSerializer.text(String.valueOf(programItem.getBereichWert()));
                        xmlSerializer.endTag(null, "SectorValue");
                        xmlSerializer.startTag(null, "TargetType");
                            xmlSerializer.text(programItem.getZielTyp().getName());
                        xmlSerializer.endTag(null, "TargetType");
                        xmlSerializer.startTag(null, "TargetValue1");
                            xmlSerializer.text(String.valueOf(programItem.getZielwert1()));
                        xmlSerializer.endTag(null, "TargetValue1");
                        xmlSerializer.startTag(null, "TargetValue2");
                            xmlSerializer.text(String.valueOf(programItem.getZielwert2()));
                        xmlSerializer.endTag(null, "TargetValue2");
                        xmlSerializer.startTag(null, "BaseLevel");
                            xmlSerializer.text(String.valueOf(programItem.getBasisLevel()));
                        xmlSerializer.endTag(null, "BaseLevel");
                        xmlSerializer.startTag(null, "BaseIncline");
                            xmlSerializer.text(String.valueOf(programItem.getBasisIncline()));
                        xmlSerializer.endTag(null, "BaseIncline");
                        xmlSerializer.startTag(null, "BaseWatt");
                            xmlSerializer.text(String.valueOf(programItem.getBasisWatt()));
                        xmlSerializer.endTag(null, "BaseWatt");
                        xmlSerializer.endTag(null, "ProgramItem");
                    }
                xmlSerializer.endTag(null, "Program");
                xmlSerializer.endTag(null, "ExtProgram");

                xmlSerializer.endDocument();
                // Any exception during serialization is only logged. The writer may then hold
                // partial or no XML, and pretty is expected to reject it.
                xmlSerializer.flush();
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }

            // This stays null when pretty fails. No file is then written, and the main-thread step
            // reports an error whose text is still empty.
            String dataAsXMLPretty=null;
            try {
                dataAsXMLPretty = pretty(writer.toString(), 4);
            } catch (Exception e) {
                MyLog.error(e.getMessage());
            }

            // error stays empty unless writing the file fails. An empty error together with a
            // non-empty file name is the only combination the main-thread step treats as success.
            String error="";
            String filename=null;
            if (dataAsXMLPretty!=null && !dataAsXMLPretty.isEmpty()) {

                // Names shorter than two characters, or a missing program, fall back to a
                // time-stamped name such as Ext_Program_ followed by the date stamp and .mhf.
                if (program!=null && program.getName()!=null && program.getName().length()>=2) {
                    try {
                        // The first replace drops non-printable characters, and the second turns
                        // each run of other non-alphanumerics into one underscore. For uid 42 and
                        // the name "Hill Run #3" this gives 42_Hill_Run_3, so the file is
                        // 42_Hill_Run_3.mhf.
                        String name1 = uid+"_"+ program.getName().replaceAll("[^\\n\\r\\t\\p{Print}]", "").replaceAll("[^\\p{Alpha}\\p{Digit}]+", "_");
                        // the whole name including the uid prefix is limited to 30 characters
                        filename = name1.substring(0, Math.min(name1.length(), 30)) + ".mhf";
                    } catch (Exception e){
                        // Any failure while building the name falls back to the same time-stamped
                        // name used for short names.
                        filename= "Ext_Program_"+datum+".mhf";
                    }
                } else {
                    filename= "Ext_Program_"+datum+".mhf";
                }

                // The file is first written to the app's cache directory and copied from there
                // afterwards.
                File mhf = new File(context.getCacheDir(), filename);
                try (FileWriter fw = new FileWriter(mhf);
                     BufferedWriter bw = new BufferedWriter(fw)) {
                    //add text using BufferedWriter
                    // The declaration is written by hand because pretty omits it from its output.
                    bw.write("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
                    bw.write("\n");
                    bw.write(dataAsXMLPretty);

                    //close BufferedWriter
                    bw.close();
                } catch (IOException e) {
                    MyLog.error(e.getMessage());
                    // Setting filename to null skips the copy step and makes the main-thread step
                    // report the write error.
                    filename = null;
                    error = context.getString(R.string.universaltext_error_writing_file);
                }

                // The value returned by the copy replaces filename, and that value is what the
                // callback and the notification show.
                if (filename!=null) {
                    filename = FilePermissionAndroid11.copyFromCacheToDirectory(context, filename, "text/txt", true);
                    MyLog.info("filename: " + filename);
                }
            }

            // Lambdas can only capture effectively final locals, so the results are copied into
            // final variables before posting.
            String finalError = error;
            String finalFilename = filename;
            handler.post(() -> {
                //UI Thread work here
                String error1 = finalError;
                String resulttext = context.getString(R.string.export_content_fertig)+"\n";

                // On success, the "exported" text and the file name are appended to the "finished"
                // text. On failure the text is replaced by the error alone, which can be empty.
                if (error1.isEmpty() && finalFilename != null && !finalFilename.isEmpty()) {
                    resulttext += context.getString(R.string.export_content_datei_exportiert)+" "+ finalFilename;
                    mBuilder.setSmallIcon(R.drawable.icon_black_green_check);
                    onGPXExportBack.onShowProgressBar(null);
                    onGPXExportBack.onFinish(finalFilename);

                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                    firebaseAnalytics.logEvent("Export_EXTProgram", null);
                } else {
                    mBuilder.setSmallIcon(R.drawable.icon_black_red_false);
                    onGPXExportBack.onShowProgressBar(null);
                    onGPXExportBack.onError(error1);
                    resulttext = error1;
                }

                mBuilder.setChannelId(MyHomeFIT.NOTIFICATION_CHANNEL_ID2_EXPORT);
                mBuilder.setContentTitle(context.getString(R.string.app_name));
                mBuilder.setOngoing(false);
                // Private visibility hides the notification's content, such as the file name, on a
                // secure lock screen.
                mBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);

                mBuilder.setContentText(resulttext);          //Text in der Statusleiste
                try {
                    if (notificationManager!=null) {
                        notificationManager.notify(MyHomeFIT.NOTIFICATION_EXPORT_ID_EXTPROGRAM, mBuilder.build());
                    }
                } catch (Exception e) {
                    MyLog.error(e.getMessage());
                }
            });
        });
        // shutdown lets the task already submitted run to the end and then lets the executor's
        // thread end; no other task can be added.
        executor.shutdown();
    }

    /**
     * Parses the XML string into a DOM and writes it back through an identity transformer. An
     * indent above zero switches indentation on, at that many spaces per level; zero or less keeps
     * the layout as parsed.
     */
    private static String pretty(String xml, int indent) throws Exception
    {
        Document document =
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        if(indent > 0)
        {
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // indent-amount is the Apache XSLT processor's own output property key; the standard
            // INDENT key alone does not set the width.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", Integer.toString(indent));
        }

        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);

        // Any parse or transform failure is thrown to the caller, which logs it and treats the
        // export as failed.
        transformer.transform(new DOMSource(document), result);
        return writer.toString();
    }
}
