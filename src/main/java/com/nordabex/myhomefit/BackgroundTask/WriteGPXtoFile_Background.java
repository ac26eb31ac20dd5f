/*
 * Serializes a track's name, notice and points as GPX XML, then writes that XML to a Tracks folder
 * on external storage. The folder sits under a directory named after the app. doInBackground
 * builds the whole document in memory first, then writes it in one step. The file step runs
 * whatever the outcome of serialization. Any exception message in either step becomes the
 * wrapper's status, and the wrapper is passed to the listener on the main thread.
 */
package com.nordabex.myhomefit.BackgroundTask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Xml;

import com.nordabex.myhomefit.Fields.LatLngEle;
import com.nordabex.myhomefit.R;
import com.nordabex.myhomefit.Utility.MyLog;
import com.nordabex.myhomefit.Utility.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class WriteGPXtoFile_Background extends AsyncTask<Gpx_Wrapper,Void,Gpx_Wrapper> {

  private OnWriteGPXCompleted listener;
  private final Context context;

  public WriteGPXtoFile_Background(Context c, OnWriteGPXCompleted listener) {
    context = c;
    this.listener = listener;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }

  @Override
  protected Gpx_Wrapper doInBackground(Gpx_Wrapper... params) {

    XmlSerializer serializer = Xml.newSerializer();
    // Turns on indented output so the written file has one element per line.
    serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
    StringWriter writer = new StringWriter();

    params[0].status = "OK";

    try {
      serializer.setOutput(writer);
      // Declares UTF-8 encoding and standalone="yes" in the XML header.
      serializer.startDocument("UTF-8", true);
      serializer.startTag("", "gpx");
      serializer.startTag("", "trk");
      serializer.startTag("", "name");
      serializer.text(params[0].trackParameter.getName());
      serializer.endTag("", "name");
      serializer.startTag("", "desc");
      serializer.text(params[0].trackParameter.getNotice());
      serializer.endTag("", "desc");
      serializer.startTag("", "trkseg");
      // Each point becomes one trkpt element with lat and lon attributes and an ele child, written
      // with String.valueOf.
      for (LatLngEle x : params[0].latLngEles) {
        serializer.startTag("", "trkpt");
        serializer.attribute("", "lat", String.valueOf(x.getLatitude()));
        serializer.attribute("", "lon", String.valueOf(x.getLongitude()));
        serializer.startTag("", "ele");
        serializer.text(String.valueOf(x.getElevation()));
        serializer.endTag("", "ele");
        serializer.endTag("", "trkpt");
      }

      serializer.endTag("", "trkseg");
      serializer.endTag("", "trk");
      serializer.endTag("", "gpx");
      serializer.endDocument();
    }
    catch (Exception e) {
      MyLog.error(e.getMessage());
      params[0].status = e.getMessage();
    }

    MyLog.info(writer.toString());

    /*
     * Datei schreiben
     */
    Utils.checkDir_Tracks(context);

    // For example, a file name of run.gpx resolves to the external storage root, then the app
    // name, then Tracks/run.gpx.
    String path =
        Environment.getExternalStorageDirectory() + File.separator +
            context.getString(R.string.app_name) +
            File.separator + "Tracks" + File.separator + params[0].trackParameter.getFileName();
    File file = new File(path);
    FileOutputStream out = null;
    try {
      // Opening the stream replaces any existing file with the same name.
      out = new FileOutputStream(file);
      OutputStreamWriter writer_file = new OutputStreamWriter(out);

      writer_file.write(writer.toString());
      writer_file.close();
      // File.getName keeps only the last path segment, so a stored name of sub/run.gpx is saved
      // back as run.gpx.
      params[0].trackParameter.setFileName(file.getName());
    }
    catch (IOException e) {
      MyLog.error("File write failed: " + e.toString());
      params[0].status = e.getMessage();
    }
    finally {
      // Closes the underlying stream even when the writer was never closed because an exception
      // occurred; errors from this close are ignored.
      if (out != null) {
        try {
          out.close();
        }
        catch (IOException ignored) {
        }
      }
    }

    return params[0];
  }

  @Override
  protected void onPostExecute(Gpx_Wrapper result) {
    MyLog.info("");

    if (listener != null) {
      listener.onWriteGPXCompleted(result);
    }
  }

  public interface OnWriteGPXCompleted {
    void onWriteGPXCompleted(Gpx_Wrapper result);
  }

}
