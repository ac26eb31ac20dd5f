/*
 * Checked exception with an optional message; the message constructor is package-private.
 */
package com.nordabex.myhomefit.Utility;

public class StorageNotMountedException extends Exception {

	private static final long serialVersionUID = 5511122231983827416L;

	public StorageNotMountedException() {

	}

	StorageNotMountedException(String message) {
		super(message);
	}

}
