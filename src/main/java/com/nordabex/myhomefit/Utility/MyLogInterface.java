/*
 * Sink that MyLog hands each enabled message to, replacing logcat and file output.
 */
package com.nordabex.myhomefit.Utility;

public interface MyLogInterface {

	public void error(String logtext);
	public void warn(String logtext);
	public void info(String logtext);
	public void debug(String logtext);
	public void verbose(String logtext);

}
