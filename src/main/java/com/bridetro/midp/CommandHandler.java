/*
 * Lets a worker thread wait for the player's answer on the UI thread before a score is sent.
 * ScoreMidlet.startSubmit starts run on its own thread; if the player is registered, run shows the
 * name form and waits up to 60 seconds, otherwise it submits at once. commandAction runs on the UI
 * thread when OK or BACK is pressed: it stores the cleaned name or reports a confirm answer, then
 * notifies the waiting thread. Both methods synchronize on this object, which wait and notify
 * require.
 */
package com.bridetro.midp;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

class CommandHandler implements CommandListener, Runnable {
	public Displayable previousScreen;
	public TextField nameField;
	public int scoreToSubmit;
	public ScoreMidlet midlet;
	ScoreMidlet owner;
	boolean waitDone=false;
	public int NAME_MODE = 0;
	public int CONFIRM_MODE = 1;
	public int mode=0;
	
	public CommandHandler(ScoreMidlet owner) {
		this.owner = owner;
	}
	
	/**
	 * Keeps only ASCII digits and letters plus lowercase ä, ö and ü, so "Al-ex 9!" becomes
	 * "Alex9"; uppercase umlauts and separators such as ';' are dropped, and an empty input gives
	 * "".
	 */
	String alnum(String str) {
		String retStr = ""; char c;
		for (int i=0; i<str.length(); i++) {
			c = str.charAt(i);
			if (((c >= '0') && (c <='9')) || ((c >= 'A') && (c <='Z')) || ((c >= 'a') && (c <='z')) || (c == 'ä') || (c == 'ö') || (c == 'ü'))   retStr+=c;
		}	
		return retStr;
	}
	
	public synchronized void commandAction(Command c, Displayable d) {
		if ((c.getCommandType()==Command.OK)) {
			if (previousScreen != null) Display.getDisplay(owner).setCurrent(previousScreen);
			if ((mode == NAME_MODE) && (nameField != null))	{owner.setPlayerName(alnum(nameField.getString()));waitDone=true; this.notify();}
			if ((mode == CONFIRM_MODE)) {
				owner.onConfirm(true);
			}
		} else if   (c.getCommandType()==Command.BACK) {
			this.notify(); //Thread is continuing
			if ((mode == CONFIRM_MODE)) {
				owner.onConfirm(false);
			}	
			if (previousScreen != null) Display.getDisplay(owner).setCurrent(previousScreen); //original screen
		}	
	}
	
	public int hashCode(){
		return ((int)(System.currentTimeMillis()/1000))^0x49660823;
	}
	
	
	public synchronized void run() { 
		if (midlet.isRegistered()) {
			midlet.showNameInput();
			// Waiting for OK
			waitDone = false;
			try {
				// Whether the wait ends by notify from OK, by BACK or by the 60-second timeout,
				// the score is submitted with whatever name is set by then.
				this.wait(60000); waitDone = true;
				midlet.submitScore(scoreToSubmit,midlet);
			} catch (Exception bigboss) {}
		}
		else midlet.submitScore(scoreToSubmit,midlet);
	}
}
