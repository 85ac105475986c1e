/*
 * Wraps one MediaPlayer per asset and tracks whether it is prepared, because MediaPlayer must be
 * prepared before start after the source is set and again after stop. The constructor sets the
 * source, play prepares lazily and then starts, stop marks it unprepared, and dispose releases it
 * for good.
 */
package com.evbevex.afroid.framework.impl;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.evbevex.afroid.framework.Music;

import java.io.IOException;

/**
 * Plays one asset through Android's MediaPlayer.
 */
public class AndroidMusic implements Music {

	MediaPlayer mediaPlayer = new MediaPlayer();

	/** stop() leaves the player unprepared, so play() prepares it again. **/
	boolean isPrepared = false;

	public AndroidMusic(AssetFileDescriptor descriptor) throws IOException {
		// The offset and length select just this asset's slice of the descriptor's file.
		mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
				descriptor.getStartOffset(), descriptor.getLength());
		// MediaPlayer lets the caller close the descriptor once setDataSource returns.
		descriptor.close();
	}

	public void play() {
		if (mediaPlayer.isPlaying()) {
			return;
		}
		try {
			// Skipping prepare when already prepared avoids calling it twice, which MediaPlayer
			// rejects.
			if (!isPrepared) {
				mediaPlayer.prepare();
				isPrepared = true;
			}
			mediaPlayer.start();
		} catch (IOException e) {
			throw new RuntimeException("Couldn't play music", e);
		}
	}

	public void stop() {
		mediaPlayer.stop();
		isPrepared = false;
	}

	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	public void setLooping(boolean looping) {
		mediaPlayer.setLooping(looping);
	}

	public void dispose() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		mediaPlayer.release();
	}

}
