/*
 * Callback receiving the parsed Gpx, or null when fetching or parsing failed.
 */
package com.nordabex.myhomefit.GPXParser.Task;

import com.nordabex.myhomefit.GPXParser.Domain.Gpx;

public interface GpxFetchedAndParsed {
    void onGpxFetchedAndParsed(Gpx parsedGpx);
}
