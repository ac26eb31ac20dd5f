// Stand-in for the ANT+ plugin library (antpluginlib, not served here): the handle of a pending or open device access; close() releases it
// (a result not yet delivered is then dropped).
package com.dsi.ant.plugins.antplus.pccbase;

public class PccReleaseHandle<T> {
    private volatile boolean mClosed;

    PccReleaseHandle() {
    }

    public boolean isClosed() { return mClosed; }

    public void close() { mClosed = true; }
}
