/*
 * Checked exception with an optional message; its package-private constructors mean it can only be
 * created inside this package.
 */
package com.nordabex.myhomefit.Garmin;

@SuppressWarnings("WeakerAccess")
public class StorageNotMountedException extends Exception {
    private static final long serialVersionUID = 5511122231983827416L;

	StorageNotMountedException() {
        super();
    }

	StorageNotMountedException(String detailMessage) {
        super(detailMessage);
    }
}
