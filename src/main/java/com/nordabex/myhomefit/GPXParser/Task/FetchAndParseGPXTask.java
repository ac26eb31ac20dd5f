/*
 * Downloads a GPX document from the URL given at construction and parses it with a GPXParser on
 * AsyncTask's background thread. It then hands the resulting Gpx, or null when anything failed, to
 * the listener on the UI thread.
 */
package com.nordabex.myhomefit.GPXParser.Task;

import android.os.AsyncTask;

import com.nordabex.myhomefit.GPXParser.Domain.Gpx;
import com.nordabex.myhomefit.GPXParser.GPXParser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetch and parse the GPX coordinates over http on a separate thread
 */
public class FetchAndParseGPXTask extends AsyncTask<Void, Void, Gpx> {

    final String mGpxUrl;
    final GpxFetchedAndParsed mListener;
    final GPXParser mParser = new GPXParser();

    public FetchAndParseGPXTask(final String url, final GpxFetchedAndParsed listener) {
        mGpxUrl = url;
        mListener = listener;
    }

    /**
     * An I/O or XML parse error is only printed and leaves parsedGpx null, which onPostExecute
     * passes on to the listener unchanged.
     */
    @Override
    protected Gpx doInBackground(final Void... param) {
        Gpx parsedGpx = null;
        try {
            URL url = new URL(mGpxUrl);
            HttpURLConnection urlConnection;
            urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            parsedGpx = mParser.parse(in);
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        }
        return parsedGpx;
    }

    @Override
    protected void onPostExecute(final Gpx result) {
        // Runs on the UI thread after doInBackground returns, so the listener may touch views
        // directly.
        mListener.onGpxFetchedAndParsed(result);
    }

}
