// Stand-in for the ANT+ plugin library (antpluginlib, not served here): flags that come with a data event. No ANT+ data ever arrives in this
// build, so there are none.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum EventFlag {
}
