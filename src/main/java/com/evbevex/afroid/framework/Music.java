/*
 * Controls one loaded track: start, stop, loop, query, and finally release it with dispose.
 */
package com.evbevex.afroid.framework;

public interface Music {

	public void play();

	public void stop();

	public boolean isPlaying();

	public void setLooping(boolean looping);

	/**
	 * Releases the player; the music can't be played after this.
	 */
	public void dispose();

}
