/*
 * Runs the game's MIDlet. On first start it builds the game canvas and the splash screen, gives
 * both their commands with itself as listener, and shows the splash. commandAction moves between
 * the splash, game, help and score screens. It also swaps the vibration and sound ON/OFF commands
 * on both screens together. Score handling comes from ScoreMidlet: gameFinished keeps a new
 * personal best and asks to submit it, and afterResult reopens the score form when Update set
 * pendingHighScore.
 */
package com.bridetro.midp.games.bombcar;

import com.bridetro.midp.ScoreMidlet;
import com.bridetro.midp.ScoreRecord;
import com.bridetro.midp.games.SplashScreen;
import com.siemens.mp.game.Light;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class CarMidlet extends ScoreMidlet implements CommandListener
{	
	Command cmdStart = new Command("Start", Command.OK, 1);
	Command cmdHelp = new Command("Help", Command.BACK, 2);
	Command cmdQuit = new Command("Quit", Command.CANCEL, 3);
	
	Command cmdRestart = new Command("Restart Level", Command.OK, 1);
	Command cmdAbort = new Command("Abort", Command.SCREEN, 2);
	Command cmdVibraOff = new Command("Switch Vibra OFF", Command.SCREEN, 5);
	Command cmdVibraOn = new Command("Switch Vibra ON", Command.SCREEN, 5);
	Command cmdResume = new Command("Resume", Command.ITEM, 1);
	
	Command cmdHighScore = new Command("HighScore", Command.SCREEN, 3);
	Command cmdUpdate = new Command("Update", Command.ITEM, 2);
	Command cmdOk = new Command("OK", Command.OK, 1);
	
	Command cmdSoundOff = new Command("Switch Sound OFF", Command.ITEM, 4);
	Command cmdSoundOn = new Command("Switch Sound ON", Command.ITEM, 4);
	
	Display display;
	BombCarCanvas game;
	SplashScreen splash;

	/**
	 * Set by Update and cleared in afterResult after the score form is shown again.
	 */
	boolean pendingHighScore;
	
	public void startApp()
	{
		Light.setLightOn();
		// startApp runs again when the MIDlet resumes from pauseApp; the screens are kept.
		if (game != null) return;
		setLanguage(0);
		setMode(1);
		
		display = Display.getDisplay(this);
		game = new BombCarCanvas(this, display);
		game.addCommand(cmdRestart);
		game.addCommand(cmdAbort);
		game.addCommand(cmdVibraOff);
		game.addCommand(cmdSoundOff);
		game.addCommand(cmdResume);
		game.addCommand(cmdHelp);
		game.setCommandListener(this);
		
		splash = new SplashScreen(this);
		splash.addCommand(cmdStart);
		splash.addCommand(cmdHelp);
		splash.addCommand(cmdQuit);
		splash.addCommand(cmdHighScore);
		splash.addCommand(cmdVibraOff);
		splash.addCommand(cmdSoundOff);
		splash.setCommandListener(this);
		
		display.setCurrent(splash);
		splash.startSplash();
	}
	
	public void commandAction(Command cmd, Displayable d)
	{
		if (cmd==cmdAbort)
		{
			game.stopThread();
			showSplash();
		}
		else if (cmd==cmdQuit)
		{
			destroyApp(false);
			notifyDestroyed();
		}
		else if (cmd==cmdStart)
		{
			game.addCommand(cmdRestart);
			// The splash thread stops before the game is reset and its thread started.
			splash.stop();
			display.setCurrent(game);
			game.resetGame();
			game.startThread();			
		}
		else if (cmd==cmdResume)
		{
			// A press with no key held takes keyPressed's resume path.
			game.keyPressed(0);
		}
		else if (cmd==cmdRestart)
		{
			// The game thread is stopped before recuperarbotin runs, then restarted.
			game.stopThread();
			display.setCurrent(game);
			game.recuperarbotin();
			game.startThread();
		}
		else if (cmd==cmdVibraOn)
		{
			// Each toggle swaps the command on both screens, so the game and the splash always
			// offer the same choice.
			game.vibrationOn = true;
			game.removeCommand(cmdVibraOn);
			splash.removeCommand(cmdVibraOn);
			game.addCommand(cmdVibraOff);
			splash.addCommand(cmdVibraOff);
		}
		else if (cmd==cmdVibraOff)
		{
			game.vibrationOn = false;
			game.removeCommand(cmdVibraOff);
			splash.removeCommand(cmdVibraOff);
			game.addCommand(cmdVibraOn);
			splash.addCommand(cmdVibraOn);
		}
		else if (cmd==cmdSoundOn)
		{
			game.SonidoOn = true;
			game.removeCommand(cmdSoundOn);
			splash.removeCommand(cmdSoundOn);
			game.addCommand(cmdSoundOff);
			splash.addCommand(cmdSoundOff);
		}
		else if (cmd==cmdSoundOff)
		{
			game.SonidoOn = false;
			game.removeCommand(cmdSoundOff);
			splash.removeCommand(cmdSoundOff);
			game.addCommand(cmdSoundOn);
			splash.addCommand(cmdSoundOn);
		}
		else if (cmd==cmdHelp)
		{
			Alert a = new Alert("Help", "You can use either the control or the number keys. " +
					"The advantage of the number key is that you can steer and accelerate at the same time - use number 1 and 3.", 
					null, null);
			a.setTimeout(Alert.FOREVER);
			display.setCurrent(a);
		}
		else if (cmd==cmdHighScore)
		{
			ScoreRecord c = getScores();
			
			String scoreBlock = "Personal Score:\n    "+getBestScore()+"\n----------------\n";
			if (c.entryCount!=0)
			{
				// Example: with scores 1200 and 95, maxSpacer is 4, so 95 gets two extra spaces
				// after its separator.
				int maxSpacer = (""+c.scores[0]).length();
				for (int i=0; i<c.entryCount; i++)
				{
					// Names over 9 characters become 7 characters plus "..", which keeps every
					// name at 9 or fewer.
					String name = c.names[i].length()>9? c.names[i].substring(0, 7)+"..": c.names[i];
					int neededSpacer = maxSpacer-((""+c.scores[i]).length());
					scoreBlock += (c.scores[i]+" ");
					// pad scores to the width of the first (highest) score
					for (int k=0; k<neededSpacer; k++) scoreBlock+=" ";
					scoreBlock += (name+"\n");
				}		
				
				// Date reads timestamp as milliseconds since the epoch. Calendar.MONTH counts from
				// zero, hence the +1.
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date(c.timestamp));
				scoreBlock += ("\nDate: "+cal.get(Calendar.YEAR)+
						"-"+(1+cal.get(Calendar.MONTH))+"-"+cal.get(Calendar.DAY_OF_MONTH));
			}
			else scoreBlock += "No global highscore info downloaded yet!";
			
			Form f = new Form("HighScore");
			f.append(scoreBlock);
			f.addCommand(cmdUpdate);
			f.addCommand(cmdOk);
			f.setCommandListener(this);
			display.setCurrent(f);
		}
		else if (cmd==cmdUpdate)
		{
			display.setCurrent(splash);
			// The flag makes afterResult rebuild the score form once the submission reports back.
			pendingHighScore = true;
			startSubmit(getBestScore(), this);
		}
		else if (cmd==cmdOk)
		{
			display.setCurrent(splash);
		}
	}
	
	void showSplash()
	{
		game.stopThread();
		display.setCurrent(splash);
		splash.startSplash();
	}

	public void onProgress(int cmd) {}
	public void afterResult() 
	{
		if (pendingHighScore)
		{
			// Going back through commandAction rebuilds the form from the scores as they are now.
			commandAction(cmdHighScore, display.getCurrent());
			try {Thread.currentThread().sleep(100);} catch(Exception e){}
			pendingHighScore = false;
			System.out.println("showHiscore!");
		}
	}// show highscore
	/**
	 * A yes answer submits the stored best score.
	 */
	public void onConfirm(boolean yesno) { if (yesno) startSubmit(getBestScore(), this); }

	/**
	 * Keeps the final score as the personal best and offers a new best for submission.
	 */
	public void gameFinished(int score) { if (updateBestScore(score)) showDefaultConfirm(); }

	/**
	 * On resume, startApp only turns the light back on and keeps the existing screens.
	 */
	public void pauseApp() { game.hideNotify();	}
	
	/**
	 * Quit calls this before notifyDestroyed. It stops both threads, clears the display and
	 * switches the light off.
	 */
	public void destroyApp(boolean unconditional)
	{
		splash.stop();
		game.stopThread();
		display.setCurrent(null);
		Light.setLightOff();
	}
}
