/*
 * Subclasses FileProvider without overriding anything, so all behavior comes from the library.
 */
package com.nordabex.myhomefit.Utility;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider  {
}
