/*
 * Writes a list of points with elevation as GPX XML into the MyHomeFIT/Tracks folder on external
 * storage, on a background thread, and reports through a listener. doInBackground first builds the
 * whole document in memory with an XmlSerializer as one trk with one trkseg, then writes that
 * string to the file named by trackParameter. The wrapper's status starts as "OK" and is replaced
 * by the exception message of whichever step fails. The same wrapper is returned in every case and
 * passed to the listener in onPostExecute.
 */
package com.nordabex.myhomefit.BackgroundTask;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Xml;

import com.nordabex.myhomefit.Fields.LatLngEle;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class WriteGPX_Background extends AsyncTask<Gpx_Wrapper, Void, Gpx_Wrapper> {

    public interface OnWriteGPXCompleted {
        void onWriteGPXCompleted(Gpx_Wrapper result);
    }

    private OnWriteGPXCompleted listener;

    public WriteGPX_Background(OnWriteGPXCompleted listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Gpx_Wrapper doInBackground( Gpx_Wrapper... wrappers) {

        XmlSerializer serializer = Xml.newSerializer();
        // Indented output puts each element on its own line in the file.
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

        StringWriter writer = new StringWriter();

        // Set before both steps so that only a failure overwrites it; a later file error replaces
        // an earlier serializer message.
        wrappers[0].status = "OK";
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "gpx");
            serializer.startTag("", "trk");

            serializer.startTag("", "name");
            // Every file gets the fixed name "1" and the fixed description.
            serializer.text("1");
            serializer.endTag("", "name");

            serializer.startTag("", "desc");
            serializer.text("Kommentar");
            serializer.endTag("", "desc");

            serializer.startTag("", "trkseg");
            for (LatLngEle latLngEle : wrappers[0].latLngEles) {
                serializer.startTag("", "trkpt");
                // Coordinates are written with String.valueOf, so a latitude of 47.5 appears as
                // "47.5".
                serializer.attribute("", "lat", String.valueOf(latLngEle.getLatitude()));
                serializer.attribute("", "lon", String.valueOf(latLngEle.getLongitude()));
                serializer.startTag("", "ele");
                serializer.text(String.valueOf(latLngEle.getElevation()));
                serializer.endTag("", "ele");
                serializer.endTag("", "trkpt");
            }
            serializer.endTag("", "trkseg");


            serializer.endTag("", "trk");
            serializer.endTag("", "gpx");
            serializer.endDocument();

        } catch (Exception e) {
            MyLog.error(e.getMessage());
            // getMessage can be null, which then leaves status null.
            wrappers[0].status = e.getMessage();
        }

        MyLog.info(writer.toString());

        Utils.checkDir_Tracks();

        // The file is written even after a serializer failure, so it can hold a partial document.
        String PFAD = Environment.getExternalStorageDirectory() + File.separator + "MyHomeFIT" + File.separator + "Tracks" + File.separator + wrappers[0].trackParameter.getFileName();
        File fobj_rel = new File(PFAD);

        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(fobj_rel);
            OutputStreamWriter out = new OutputStreamWriter(fout);
            out.write(writer.toString());
            out.close();
            // getName keeps only the last path part, so a file name of "a/b.gpx" is stored back as
            // "b.gpx".
            wrappers[0].trackParameter.setFileName(fobj_rel.getName());
        } catch (IOException e) {
            MyLog.error("File write failed: " + e.toString());
            wrappers[0].status = e.getMessage();
        } finally {
            // Runs when write throws before out.close, so the stream is still released; closing it
            // again after a normal close has no effect.
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Callers must check status to tell success from failure.
        return wrappers[0];
    }

    @Override
    protected void onPostExecute(Gpx_Wrapper result) {
        MyLog.info("");
        if (listener != null) {
            listener.onWriteGPXCompleted(result);
        }
    }
}
