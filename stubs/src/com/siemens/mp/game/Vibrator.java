// Stand-in for the Siemens phone API (com.siemens.mp.game): the phone's vibrator is a device,
// not rebuilt; each call prints one line so that a run shows it.
package com.siemens.mp.game;

public class Vibrator {
	public static void triggerVibrator(int duration) {
		System.out.println("vibrate " + duration + " ms");
	}
}
