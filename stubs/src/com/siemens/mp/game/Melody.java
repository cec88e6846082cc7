// Stand-in for the Siemens phone API (com.siemens.mp.game): a melody built by MelodyComposer.
// The phone's speaker is a device, not rebuilt: play() prints one line so that a run shows it.
package com.siemens.mp.game;

public class Melody {
	int[] notes, lengths;
	int bpm;

	Melody(int[] notes, int[] lengths, int bpm) {
		this.notes = notes;
		this.lengths = lengths;
		this.bpm = bpm;
	}

	public void play() {
		System.out.println("melody " + notes.length + " notes at " + bpm + " bpm");
	}
}
