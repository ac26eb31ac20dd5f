/*
 * Checked exception with an optional message; package-private constructors mean only this package
 * creates it.
 */
package com.nordabex.myhomefit.Export.Upload.Garmin;

public class StorageNotMountedException extends Exception{
    private static final long serialVersionUID = 5511122231983827416L;

    StorageNotMountedException() {
        super();
    }
    StorageNotMountedException(String message) {
        super(message);
    }
}
