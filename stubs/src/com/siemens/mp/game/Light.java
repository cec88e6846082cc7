// Stand-in for the Siemens phone API (com.siemens.mp.game): the phone's backlight is a device,
// not rebuilt; each call prints one line so that a run shows it.
package com.siemens.mp.game;

public class Light {
	public static void setLightOn() {
		System.out.println("light on");
	}

	public static void setLightOff() {
		System.out.println("light off");
	}
}
