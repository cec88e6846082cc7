/*
 * Abstract MIDlet base that keeps a game's play time, launch count, best score and player identity
 * in an RMS record store, encoding each value with encodeString, and sends scores to an HTTP
 * server. A game calls setMode and then startSubmit, which hands the score to a CommandHandler on
 * a worker thread. That thread calls submitScore, which chooses one of three request formats from
 * playerId and isRegistered and posts through postToServer. It then reads the "#$#"-separated
 * reply with nextResponseToken and shows the result in an Alert. Subclasses override afterResult
 * and onConfirm to react to the outcome and to the confirm form.
 */
package com.bridetro.midp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public abstract class ScoreMidlet extends MIDlet {
	public static final int FLAG_SET = 1;
	public static final int FLAG_CLEAR = 0;
	
	// Row indices into labels
	private final static int 
	MAX_LEVEL=7, MAX_LANGUAGE = 1,
	ROW_FAILED = 0, ROW_OFFLINE = 1, ROW_SUCCESS = 2, ROW_YES = 3, ROW_NO = 4, ROW_NAME_TITLE = 5, ROW_NAME_LABEL = 6, ROW_NOT_QUALIFIED = 7, ROW_CONFIRM_TITLE = 8, ROW_OK = 9, ROW_CANCEL = 10, ROW_CONFIRM_TEXT = 11, ROW_TITLE = 12, ROW_HEADER = 13;

	public static final String VERSION = "1.0";
	/**
	 * Name of the RMS store that loadData reads and saveData fully rewrites on each save.
	 */
	private static final String RECORD_STORE = "DataHS2002";

	//************************************************************************************************************************************
	// Language configuration
	// texts per row, one column per language
	private String [][] labels = { 
			{"Submission failed!","Übertragung fehlgeschlagen!"},
			{"Online highscore not available.","Online-Highscore nicht verfügbar."},
			{"Score submitted!","Punkte übertragen!"},
			{"Yes","Ja"},
			{"No","Nein"},
			{"Your name","Dein Name"},
			{"Name:","Name:"},
			{"Your score did not qualify for the highscore list.","Deine Punkte reichen nicht für die Highscore-Liste."},
			{"New highscore","Neuer Highscore"},
			{"OK","OK"},
			{"Cancel","Abbrechen"},
			{"New personal best! Submit it to the online highscore?","Neue persönliche Bestleistung! An den Online-Highscore senden?"},
			{"Highscore","Highscore"},
			{"Sending score, please wait...","Punkte werden gesendet, bitte warten..."}		};
	/**
	 * Seconds played since the last successful submission; submitScore sends it and then resets it
	 * to zero together with launchCount.
	 */
	private int playTime = 0;
	private int launchCount = 0;
	private int bestScore = 0;
	/**
	 * Key for encodeString and decodeString on every stored record; records written under one key
	 * do not decode under another.
	 */
	private String cipherKey = "BombCarHS";
	private String playerId = null;
	private String playerName = null;
	
	private int language = 0;
	/**
	 * Stays -1 until setMode is called; startSubmit treats -1 as offline and only shows the
	 * offline alert.
	 */
	private int mode = -1;
	private int scoreLimit = 5;
	/**
	 * Stored reply in the form "seconds;rank;count;name;score;...", parsed by getScores; the
	 * default "0;0;0" yields a record with no entries.
	 */
	private String scoreRecord = "0;0;0";
	/**
	 * Read from the application descriptor property while the instance is built; postToServer
	 * opens this URL for each submission.
	 */
	private String serverUrl= getAppProperty("HighScore-URL");
	private long startTime; private int hashSeed = 1231423523;
	
	// Misc
	private Random random; // Pseudo random numbers 
	private String response; // Server response, consumed by nextResponseToken
	private String resultMessage = "";
	private boolean silent = false;
	/**
	 * False while bestScore has changed since the last successful submission; persisted only as
	 * the "UNSYNC1" record.
	 */
	private boolean synced = true;
	private CommandHandler handler;
	private Thread worker;
	//************************************************************************************************************************************
	
	public ScoreMidlet() {
		try {
			startTime = System.currentTimeMillis();
				cipherKey = "BombCarHS";
			// loadPlayerId runs after loadData, so an id read from the bundled resource replaces
			// any id from the store; both need cipherKey set first.
			loadData();
			loadPlayerId();

			// Seeded with the current second; encodeString draws its marker and filler digits from
			// this generator, so saving needs it to exist.
			random = new Random((int) (System.currentTimeMillis() / 1000));
			handler = new CommandHandler(this);
			handler.previousScreen = null;
		} catch (Exception e) {
		}
	}

	//************************************************************************************************************************************
	private final void loadData() {
		String textEntry;
		RecordStore rs;
		try {
			rs = RecordStore.openRecordStore(RECORD_STORE, true);
			RecordEnumeration renum = rs.enumerateRecords(null, null, false);
			int size = renum.numRecords();
			if (size>0) {
				for(int i = 0;i < size;i++){
					textEntry = new String(renum.nextRecord());
						   // Each record is a prefix followed by an encoded value; "PT:" and "LC:"
						   // must decode to integers, or the exception ends the whole load.
						   if (textEntry.startsWith("PT:")) playTime = Integer.parseInt(decodeString(textEntry.substring(3),cipherKey));
					else   if (textEntry.startsWith("LC:")) launchCount = Integer.parseInt(decodeString(textEntry.substring(3),cipherKey));
					else   if (textEntry.startsWith("PI:")) playerId = decodeString(textEntry.substring(3),cipherKey);
					else   if (textEntry.startsWith("SR:")) scoreRecord = decodeString(textEntry.substring(3),cipherKey);
					else   if (textEntry.startsWith("PN:")) playerName = decodeString(textEntry.substring(3),cipherKey);
					// "BST:" and "UNSYNC" are tested outside the else chain; no prefix is the
					// start of another, so each record still matches one branch at most.
					if (textEntry.startsWith("BST:")) bestScore = Integer.parseInt(decodeString(textEntry.substring(4),cipherKey));
					// Any text after "UNSYNC" other than "1" counts as synced; saveData writes the
					// record only while unsynced, so when it is absent synced keeps its default
					// true.
					if (textEntry.startsWith("UNSYNC")) synced = !textEntry.substring(6).equals("1");
				}
			}
			
			rs.closeRecordStore();
			// Counts this launch only after a full read; an exception earlier jumps to the catch,
			// so that launch is not counted.
			launchCount++;
		} catch (Exception e) {
			System.out.println("loadData: "+e);
		}
	}
	
	private void loadPlayerId() {
		InputStream stream;
		try {
			stream = this.getClass().getResourceAsStream("/playerid.dat");
			// Only one read call of up to 500 bytes is made; a missing resource or an empty file
			// throws, and the catch leaves playerId as loadData set it.
			byte[] b = new byte[500];
			int c = stream.read(b);
			stream.close();
			playerId = decodeString(new String(b,0,c),cipherKey);
		} catch (Exception ex) {
			System.out.println("readWM : " + ex);
		}
	}
	
	//************************************************************************************************************************************
	private void saveData() {
		RecordStore rs;
		try {
			rs = RecordStore.openRecordStore(RECORD_STORE, true);
			RecordEnumeration renum = rs.enumerateRecords(null, null, false);
			// Every existing record is deleted first, so after the rewrite the store holds one
			// record per saved field.
			while (renum.hasNextElement()) {
				rs.deleteRecord(renum.nextRecordId());
			}

			String record = "PT:"+encodeString(""+playTime,cipherKey);
			// encodeString emits only ASCII letters and digits and the prefixes are ASCII, so the
			// character count passed here equals the byte count.
			rs.addRecord(record.getBytes(),0,record.length());
			record = "LC:"+encodeString(""+launchCount, cipherKey);
			rs.addRecord(record.getBytes(), 0, record.length());
			record = "BST:"+encodeString(""+bestScore,cipherKey);
			rs.addRecord(record.getBytes(),0,record.length());
			if (playerId != null) {
				record = "PI:"+encodeString(playerId, cipherKey);
				rs.addRecord(record.getBytes(), 0, record.length());
			}
			if (scoreRecord != null) {
				record = "SR:"+encodeString(scoreRecord, cipherKey);
				rs.addRecord(record.getBytes(), 0, record.length());
			}
			if (playerName != null) {
				record = "PN:"+encodeString(playerName, cipherKey);
				rs.addRecord(record.getBytes(), 0, record.length());
			}
			if (!synced) {
				rs.addRecord("UNSYNC1".getBytes(), 0, 7); //Bestscore is not synced with server
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("SaveData: "+e);
		}
	}
	//************************************************************************************************************************************

	public void endApp() {
		// Adds the whole seconds since startTime and restarts the clock, so time already counted
		// is not added again by submitScore.
		playTime+=(int)(System.currentTimeMillis()-startTime)/1000;
		startTime = System.currentTimeMillis();
		System.out.println("endApp");
	}

	public final ScoreRecord getScores() {
		return (new ScoreRecord(scoreRecord));
	}	
		
	public final void startSubmit(int theScore,Object midlet) {
		// The screen shown when the first submission starts becomes the return target; later calls
		// keep it because it is set only while null.
		if (handler.previousScreen == null) handler.previousScreen = Display.getDisplay(this).getCurrent();
		if (mode != -1 ) {
			handler.scoreToSubmit = theScore;
			handler.midlet = (ScoreMidlet)midlet;
			// Network I/O and the name wait run on this thread so the UI thread stays free to
			// deliver the OK and BACK commands that CommandHandler waits for.
			worker = new Thread(handler);
			worker.start();
		} else showAlert(labels[ROW_OFFLINE][language]);		
	}	

	final void submitScore(int theScore,Object midlet){
		boolean online;
		resultMessage = "";
		// Folds the elapsed play time into playTime before sending, so the server gets the total
		// up to this moment.
		playTime+=(int)(System.currentTimeMillis()-startTime)/1000;
		startTime = System.currentTimeMillis();
		Form waitingForm = new Form(labels[ROW_TITLE][language]); //wait form
		waitingForm.append(labels[ROW_HEADER][language]);
		Display.getDisplay(this).setCurrent(waitingForm);
		try{Thread.currentThread().sleep(100);}catch(Exception bigBoss){} // give the display time to switch
		// No id yet uses the request that returns a new id; a registered id sends name and id; any
		// other id sends the id alone.
		if (playerId == null)	online = sendScoreWithRank(serverUrl,playerName, mode, theScore, launchCount, playTime,scoreLimit, midlet);
		else	if (isRegistered())		online = sendScoreHash(serverUrl,playerName,playerId, mode, theScore, launchCount, playTime,scoreLimit, midlet);
		else	online = sendScore(serverUrl,playerId, mode, theScore, launchCount, playTime,scoreLimit, midlet);

		String showText = "";
		if (online) {
			// On success the counters restart from zero, so each later submission reports only
			// launches and play time since this one.
			launchCount = 0; playTime=0; startTime = System.currentTimeMillis();
			synced  = true;
			saveData();
			// A message set by a send method (for example "did not qualify") takes precedence over
			// the generic success or failure text.
			if (resultMessage.equals("")) showText = labels[ROW_SUCCESS][language]; else showText = resultMessage;
		} else {
			if (resultMessage.equals("")) showText = labels[ROW_FAILED][language]; else showText = resultMessage;
		}
		
		Display.getDisplay(this).setCurrent(handler.previousScreen); //First: Original screen, second: Alert
		try{Thread.currentThread().sleep(100);}catch(Exception bigBoss){} // give the display time to switch
	
		// The subclass hook runs after the original screen is restored and before the alert, so
		// the alert is the last screen set.
		afterResult();
        showAlert(showText);
		System.gc();
	
	}
	
	public void afterResult() {
		
	}
	
	public final void setLanguage(int newLang){
		if ((language >= MAX_LEVEL)) {return;}
		language = newLang;
	}	
	
	public final int getLanguage(){
		return language;
	}
	
	public final void setMode(int mode){
		this.mode = mode;
	}

	public final void setScoreLimit(int limit){
		// Negative limits are clamped, so setScoreLimit(-3) stores 0.
		this.scoreLimit = Math.max(0, limit);
	}	
	
	public final int getScoreLimit() {
		return scoreLimit;
	}
	
	public final int getBestScore() {
		return bestScore;
	}

	public final boolean isSynced() {
		return synced;
	}
	
	public final boolean updateBestScore(int theScore) {
		// Only a strictly higher score counts; an equal score returns false and leaves the stored
		// data unchanged.
		if (theScore > bestScore) {
			bestScore = theScore;
			synced = false;
			saveData();
			return true;
		}

		return false;
	}

	public final void resetBestScore() {
		// Changes only the in-memory value and leaves synced as it is; the store still holds the
		// old best score until the next saveData.
		bestScore = 0;
	}

	public final String getPlayerName() {
		return playerName;	
	}
	
	public final boolean isRegistered() {
		// True with no id yet, with an id whose third character is '3', or with an id whose third
		// character is '2' and no name; an id shorter than three characters makes charAt throw.
		if ((playerId == null) || (playerId.charAt(2)=='3')|| ((playerName == null)&&(playerId.charAt(2)=='2')))   return true;
		else return false;
	}	

	public final void setPlayerName(String player){
		// A name is accepted only in the same registration state in which showNameInput offers the
		// form, so other ids keep their name.
		if (isRegistered())
			playerName = player;
	}	
	
	public final void setSilent(boolean s) {
		silent = s;
	}
	
	private int randomInt(int max){
		// Returns a value from 0 to max-1; randomInt(62)+1 in encodeString therefore gives 1 to
		// 62.
		return  (Math.abs(random.nextInt())%max);
	}

	private void showAlert(String message) {
		if (silent) return;
		Alert alert = new Alert(labels[ROW_TITLE][language], message, null, null);
		// The alert stays up to 60 seconds and then returns to whatever screen was current when it
		// was shown.
		alert.setTimeout(60000); 
		Display.getDisplay(this).setCurrent(alert);

	}

	public void showConfirm(String question){
		if (silent) return;
		Form confirmForm = new Form(labels[ROW_CONFIRM_TITLE][language]);
		confirmForm.append(question);
		// Switching the handler to confirm mode makes OK and BACK call onConfirm(true) and
		// onConfirm(false) instead of setting the name.
		handler.mode = handler.CONFIRM_MODE;
		confirmForm.addCommand(new Command(labels[ROW_OK][language], Command.OK, 1));
		confirmForm.addCommand(new Command(labels[ROW_CANCEL][language], Command.BACK, 1));
		confirmForm.setCommandListener(handler);
		if (handler.previousScreen == null) handler.previousScreen = Display.getDisplay(this).getCurrent();
		Display.getDisplay(this).setCurrent(confirmForm);
	}
	
	public void showDefaultConfirm() {
		this.showConfirm(labels[ROW_CONFIRM_TEXT][language]);
	}
	
	protected void showNameInput(){
		if (!isRegistered()) return;
		Form nameForm = new Form(labels[ROW_NAME_TITLE][language]); // name form
		// Prefilled with the current name, at most 20 characters; the entered text passes through
		// CommandHandler.alnum before it is stored.
		handler.nameField = new TextField(labels[ROW_NAME_LABEL][language],playerName, 20, TextField.EMAILADDR);//name field
		nameForm.append(handler.nameField);
		nameForm.addCommand(new Command(labels[ROW_YES][language], Command.OK, 1));
		nameForm.addCommand(new Command(labels[ROW_NO][language], Command.BACK, 1));
		handler.mode = handler.NAME_MODE;
		nameForm.setCommandListener(handler);
		if (handler.previousScreen == null) handler.previousScreen = Display.getDisplay(this).getCurrent();
		Display.getDisplay(this).setCurrent(nameForm);
	}
	
	public void onConfirm(boolean ok) {
		
	}
	
// **************************************************************************************************************************************	
// **************************************************************************************************************************************	
// **************************************************************************************************************************************	
	
	private boolean storeScoreRecord(){ 
		try {
			// The first reply token is skipped and the second, itself ';'-separated, is stored
			// after the current second; with no reply, response is null, the call throws, and the
			// record falls back to "0;0;0".
			nextResponseToken();
			scoreRecord = ""+(System.currentTimeMillis()/1000)+";"+nextResponseToken();
			logError(scoreRecord);
			return true;
		} catch (Exception e) {
			logError(".readHighScore(..): "+e);
			scoreRecord="0;0;0";
			return false;
		}
	}

	private void postToServer(String theUrl,String predata,String postdata, Object midlet) {
		HttpConnection connection = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		try {
			response = null;
			String basePwd = "";
			// The transport key is built from the leading digit of each multiple of 43 from 0 to
			// 387, so client and server can derive it without storing it.
			for (int i = 0; i <10; i++) basePwd+= (""+(i*43)).substring(0, 1);
			int notMidlet = 0;
			
			connection = (HttpConnection) Connector.open(theUrl, Connector.READ_WRITE);
			// The flag written below depends on this: a non-MIDlet caller always sends 4.
			if (!(midlet instanceof MIDlet)) notMidlet = 1;
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Accept", "application/octet-stream");
			connection.setRequestProperty("User-Agent","examplesoft mobile" + VERSION);
			dos = new DataOutputStream(connection.openOutputStream());

			//Predata
			dos.writeUTF(predata);	

			// salt runs 1 to 100, so the flag is a multiple of three when the hash check passes
			// and one more than a multiple of three when it fails; for example, salt 7 gives 21 or
			// 22.
			int salt = randomInt(100) + 1;
			if (notMidlet != 0)	{
				dos.writeInt(4);
			} 
			else if (((midlet.hashCode()^hashSeed) == (int)(System.currentTimeMillis()/1000))) { 
				if (((midlet.hashCode()^hashSeed) == (int)(System.currentTimeMillis()/1000))) 
					dos.writeInt(3 * salt);
			}
			else dos.writeInt(3 * salt + 1);
			
			// The payload is sent encoded once and then encoded a second time, as two UTF strings
			// after the flag.
			String cryptedData = encodeString(postdata, basePwd);
			dos.writeUTF(cryptedData);
			dos.writeUTF(encodeString(cryptedData,basePwd));
			dos.flush();
			
			if (isResponseOk(connection)) {
				dis = new DataInputStream(connection.openInputStream());
				StringBuffer result = new StringBuffer();
				int count = 0;
				int ch = 0;
				// read until the terminator "###"
				while ((count < 3) && (ch > -1)) {
					ch = dis.read();
					if (ch > 0) {
						if ((char)ch == '#') count++; else count = 0;;
						result.append((char)ch);
					}
				}
				connection.close();
				response = new String(result);
				// Strips the "###" terminator; response is assigned only here, so every failed
				// exchange leaves it null.
				response = response.substring(0,response.length()-3);
			}
		} catch (Exception e) {
			logError(".sendToServer(...): " + e);
		} finally {
			// the streams and the connection are released on every path, a failed one too
			try { if (dis != null) dis.close(); } catch (Exception e) {}
			try { if (dos != null) dos.close(); } catch (Exception e) {}
			try { if (connection != null) connection.close(); } catch (Exception e) {}
		}
	}
	
	private boolean isResponseOk(HttpConnection connection) {
		try {
			int ch = 0;
			try {
				ch = connection.getResponseCode();
			} catch (Exception e) {
				logError(""+e);
			}
			// A failed getResponseCode leaves ch at 0, which also lands here and returns false.
			if (ch != HttpConnection.HTTP_OK) {
				logError(".sendToServer(..): " + "Could connect Server, but not to Servlet!" + connection.getURL() +" ErrorCode: " + ch);
				return false;
			} 
		} catch (Exception e) {
			logError(".isResponseOK(..):" + e);
		}
		return true;
	}
	
	private final boolean sendScore(String server,String pId, int mode, int score, int launchCount, int timePlayed, int scoreLimit,Object midlet) {
		try {
			// Fields are ';'-separated: id, mode, score, launch count, seconds played and score
			// limit; success depends only on storeScoreRecord finding a reply.
			postToServer(server, "",pId + ";" + mode + ";" + score + ";" + launchCount + ";" + timePlayed +";"+scoreLimit,midlet);
			return storeScoreRecord();
		} catch (Exception e) { logError(".sendHighScoreVersion01(..): "+e); }
		return false;
	}

	private final boolean sendScoreWithRank(String server,String name, int mode, int score, int launchCount, int timePlayed,int scoreLimit, Object midlet) {
		boolean returnValue;
		try {
			postToServer(server, "",name + ";" + mode + ";" + score + ";" + launchCount + ";" + timePlayed+";"+scoreLimit,midlet);
			returnValue = storeScoreRecord();
			if (!returnValue) return returnValue;
			// After the skipped token and the score list, the reply carries a qualify flag and
			// then the newly assigned id; a flag of 0 sets the not-qualified message, leaves
			// playerId unset and reports failure.
			if (Integer.parseInt(nextResponseToken()) == 0)	{resultMessage = labels[ROW_NOT_QUALIFIED][language];return false;}
			else playerId = nextResponseToken();
		} catch (Exception e) {
			logError(".sendHighScoreVersion01s(..): "+e);
			returnValue = false;
		}
		return returnValue;
	}
	
	private final boolean sendScoreHash(String server,String name,String pId, int mode, int score, int launchCount, int timePlayed,int scoreLimit, Object midlet) {
		boolean returnValue;
		try {
			postToServer(server, "",name + ";" + pId +";" +  mode + ";" + score + ";" + launchCount + ";" + timePlayed + ";"+scoreLimit,midlet);
			returnValue = storeScoreRecord();
			if (!returnValue) return returnValue;
			// Same reply layout as sendScoreWithRank but without an id token; a qualify flag of 0
			// means failure with the not-qualified message.
			if (Integer.parseInt(nextResponseToken()) == 0) {resultMessage = labels[ROW_NOT_QUALIFIED][language]; return false;}
		} catch (Exception e) {
			logError(".sendHighScoreVersion01h(..): "+e);
			returnValue = false;
		}
		return returnValue;
	}	

	
	private static final void logError(String error) {
		System.out.println(error);		
	}	
	
	// Very very basic crypt routine, does just the job...
	private final String decodeString(String theValue, String theKey) throws java.io.UnsupportedEncodingException {
		String RetValue = "";
		int nKeysum = 0, nRange = 0, nPwdx = 0;
		byte chValue[] = theValue.getBytes();
		byte chValueKey[] = theKey.getBytes();
		if (!(theValue.equals("")) ) {
			// This creates a hash based on the password
			for (int i=1; i<= theKey.length(); i++ ) nKeysum += ((chValueKey[i-1]&0xFF) * i ) & 0xFF;
			// The first character holds the random offset chosen by encodeString
			int ridx = (chValue[0] & 0xFF); 
			// Reverses encodeString's marker mapping: 'A'-'Z' gives 1-26, 'a'-'z' gives 27-52 and
			// '0'-'9' gives 53-62.
			if ((ridx>=48) && (ridx<=57))	ridx+=5;
			else if ((ridx>=65) && (ridx<=90))	ridx-=64;
			else if ((ridx>=97) && (ridx<=122))	ridx-=70;
			
			for (int i=2; i<= theValue.length(); i++) {
				if ((chValue[i-1]>=48) && (chValue[i-1]<=57)) {
					// A digit 0-4 sets the range for the letters that follow until the next range
					// digit; digits 5-9 are skipped.
					if	((chValue[i-1])-48<=4) nRange = (chValue[i-1])-48; // digits 5-9 are random filler
				}
				else {
					int nRiddle=(chValue[i-1]);
					if ((nRiddle>=65) && (nRiddle<=90))	nRiddle-=65;
					else if ((nRiddle>=97) && (nRiddle<=122))	nRiddle-=71;
					// Calculate the string with hash
					
					RetValue += new String(new byte[]{(byte)((  (   nRange * 52 + nRiddle   )&0xFF  ^ ( chValueKey[(nPwdx+1)%theKey.length()]&0xFF  ^ nKeysum ^ (ridx+nPwdx)&0xFF ) ))}, "ISO-8859-1");
					nPwdx++;
				}
			}
		}
		else RetValue = "";
		return RetValue;
	}
	
	// Very very basic crypt routine, does just the job...
	private final String encodeString(String theValue, String theKey) throws java.io.UnsupportedEncodingException {
		String RetValue = "";
		int nKeysum = 0, nRndx = 0, nHash = 0;
		byte chValue[] = theValue.getBytes("ISO-8859-1");
		byte chValueKey[] = theKey.getBytes();
		
		// This creates a hash based on the password
		for (int i=1; i<= theKey.length(); i++ ) nKeysum = (nKeysum + (chValueKey[i-1]&0xFF) * i ) & 0xFF;
		
		// Create a "random" marker character from 1-62 which is included in the hash
		nRndx=(randomInt(62)+1);
		// The random marker comes out as one letter or digit at the front; an empty value encodes
		// to this single character, which decodeString turns back into "".
		if ((nRndx>=1) && (nRndx<=26)) RetValue = new String(new byte[]{(byte)(64+nRndx)});
		else if ((nRndx>=27) && (nRndx<=52)) RetValue = new String(new byte[]{(byte)(96+nRndx-26)});
		else if ((nRndx>=53) && (nRndx<=62)) RetValue = new String(new byte[]{(byte)(48+nRndx-53)});
		// Each byte becomes a range digit (written only when it changes) and a letter; random digits 5-9 are added as filler
		nHash=-1;
		for (int i=1; i<= theValue.length(); i++) {
			// Each byte is XORed with the marker plus its position, then with the key sum and one
			// key byte, so repeated characters encode differently.
			int nRiddle = (chValue[i-1]&0xFF)^(nRndx+i-1);
			nRiddle ^= nKeysum ^ chValueKey[i%theKey.length()]&0xFF;
			// Splits the 0-255 value into base 52: for example 200 gives range 3 and remainder 44,
			// written as '3' then 's' (71+44), and decodeString restores 3*52+44 = 200.
			int nRange = nRiddle/52; int nrem = nRiddle%52;
			if (nRange!=nHash) {
				RetValue += new String(new byte[]{(byte)(48+nRange)});
				nHash = nRange;
			}
			else {
				// randomInt(8) > 6 is true only for 7, so about one in eight repeated-range
				// characters gets a filler digit, which decodeString skips.
				if (randomInt(8) > 6) {
					int nHash2 = randomInt(5)+5;
					RetValue += new String(new byte[]{(byte)(48+nHash2)});
				}
			}	
			
			
			if ((nrem>=0) && (nrem<=25)) RetValue += new String(new byte[]{(byte)(65+nrem)});
			else if ((nrem>=26) && (nrem<=51)) RetValue += new String(new byte[]{(byte)(71+nrem)});
		}
		return RetValue;
	}
	
	// Returns the next token of the server response, tokens are separated by "#$#"
	private final String nextResponseToken() {
		// With response "A#$#B" the calls return "A", then "B", then ""; a null response throws,
		// which the callers treat as a failed submission.
		int pos = response.indexOf("#$#");
		String token = null;

		if (pos > -1) {
			token = response.substring(0, pos);
			response = response.substring(pos + 3);
		} else {
			token = response;
			response = "";
		}
		return token;
	}	
}
