/*
 * Callback through which SportData_To_Database reports event ids to its owner.
 */
package com.nordabex.myhomefit.Service.Helper;

public interface SportData_To_Database_Interface {
    public void onEventEnd(long uid);
}
