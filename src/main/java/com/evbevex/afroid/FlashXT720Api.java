package com.evbevex.afroid;

/** 
*
* Native access to the XT720 flash LED.
* 
*/
public class FlashXT720Api {
	
	/** Load the native "XT720Library" library **/
	static {
		// Runs once when the class loads, before any native method can be called.
		System.loadLibrary("XT720Library");
	}

	/*
	 * Sets the flash LED's status.
	 *    - to turn XT720's led on  : '1'
	 *    - to turn XT720's led off : '0'
	 */
	
	public native String setFlashFromJni(char flashstate);
	
	/*
	 * Gets the flash LED's status.
	 */
	
	public native char getStateFromJni();

}
