/*
 * Background thread that blinks the flash LED through the native call, following the sos pattern.
 * It repeats with a 5 s pause until setLoop(false) is called.
 */
package com.evbevex.afroid;

public class SosThread extends Thread {

	private final static String sos = "000111000";
	private volatile boolean isLoop = true;
	FlashXT720Api flashLight = new FlashXT720Api();
	
	public void setLoop(boolean loop) {this.isLoop = loop;}
	
	@Override
	public void run() {
		super.run();
		
		
		try {
			while(isLoop) {
			
			int i = 0;
				while(i < sos.length()) {
					if(!isLoop) break;
					char c = sos.charAt(i++);
					int wait = 0;
					
					// Each character takes three waits around one on/off pulse, so '1' lasts 3 s
					// and '0' lasts 1.5 s. The whole pattern takes 6×1.5 + 3×3 = 18 s, then 5 s of
					// pause.
					if('1' == c) { wait = 1000; }
					else if('0' == c) { wait = 500; }
					sleep(wait);
					flashLight.setFlashFromJni('1');
					sleep(wait);
					flashLight.setFlashFromJni('0');
					sleep(wait);
				}
				sleep(5000);
			}	
			
		} catch (Throwable e) { }
		
	}
	
	public void destroy() {
		// Ends the loop after its current step, which leaves the light off.
		setLoop(false);
	}
}
