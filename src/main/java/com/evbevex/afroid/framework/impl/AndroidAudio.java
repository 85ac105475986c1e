/*
 * Turns asset names into AndroidMusic objects through the activity's AssetManager, which is
 * fetched once at construction.
 */
package com.evbevex.afroid.framework.impl;

import android.app.Activity;
import android.content.res.AssetManager;

import com.evbevex.afroid.framework.Audio;
import com.evbevex.afroid.framework.Music;

import java.io.IOException;

public class AndroidAudio implements Audio {

	AssetManager assets;

	public AndroidAudio(Activity activity) {
		this.assets = activity.getAssets();
	}

	public Music newMusic(String fileName) {
		try {
			return new AndroidMusic(assets.openFd(fileName));
		} catch (IOException e) {
			// Open failures and data-source failures from the AndroidMusic constructor both
			// surface here as unchecked exceptions.
			throw new RuntimeException("Couldn't load music '" + fileName + "'", e);
		}
	}

}
