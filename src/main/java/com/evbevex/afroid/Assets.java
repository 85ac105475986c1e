/*
 * Holds one static Music field, police, shared across the whole process.
 */
package com.evbevex.afroid;

import com.evbevex.afroid.framework.Music;

public class Assets {

	public static Music police;
	
}
