/*
 * Lets callers load a named asset as Music without handling Android players themselves.
 */
package com.evbevex.afroid.framework;

public interface Audio {

	/**
	 * Opens the named file from the app's assets as music.
	 */
	public Music newMusic(String fileName);

}
