/*
 * Full-screen view that flashes white, red and blue. Each draw advances a counter and requests the
 * next redraw after a 20 ms pause.
 */
package com.evbevex.afroid;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class PoliceMode extends View {

	int colorIndex = 0;
	
	public PoliceMode(Context context) {
		super(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		colorIndex = colorIndex + 1;
		// The counter runs 1 white, 2 red, 3 blue, then 4 resets it to 0 and draws nothing that
		// frame.
		if(colorIndex == 1) {
			canvas.drawRGB(255, 255, 255);
		} else if(colorIndex == 2) {
			canvas.drawRGB(255, 0, 0);
		} else if(colorIndex == 3) {
			canvas.drawRGB(0, 0, 255);
		} else {
			colorIndex = 0;
		}
		
		try {
			Thread.sleep(20);
			invalidate();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
