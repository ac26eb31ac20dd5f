/*
 * Callback with one no-argument onClick, stored by EventItem beside its edit/zoom flags.
 */
package com.nordabex.myhomefit.Activity.Event;

interface EventItemEditZoomCallback {
    void onClick();
}
