// Stand-in for the Siemens phone API (com.siemens.mp.game): collects notes and a tempo into a
// Melody.
package com.siemens.mp.game;

import java.util.Vector;

public class MelodyComposer {
	Vector notes = new Vector();
	int bpm;

	public void appendNote(int note, int length) {
		notes.addElement(new int[] {note, length});
	}

	public void setBPM(int bpm) {
		this.bpm = bpm;
	}

	public Melody getMelody() {
		int[] tones = new int[notes.size()], lengths = new int[notes.size()];
		for (int i = 0; i < tones.length; i++) {
			int[] note = (int[]) notes.elementAt(i);
			tones[i] = note[0];
			lengths[i] = note[1];
		}
		return new Melody(tones, lengths, bpm);
	}

	public void resetMelody() {
		notes.removeAllElements();
	}
}
