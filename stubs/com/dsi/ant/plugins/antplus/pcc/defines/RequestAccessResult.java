// Stand-in for the ANT+ plugin library (antpluginlib, not served here): the outcome of a request for an ANT+ device.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestAccessResult {
    SUCCESS, USER_CANCELLED, CHANNEL_NOT_AVAILABLE, OTHER_FAILURE, DEPENDENCY_NOT_INSTALLED,
    ADAPTER_NOT_DETECTED, BAD_PARAMS, SEARCH_TIMEOUT, UNRECOGNIZED
}
