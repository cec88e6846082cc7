/*
 * Parses a ';'-separated score list of the form "seconds;rank;count" followed by name/score pairs
 * into public fields, as stored by ScoreMidlet and returned by getScores.
 */
package com.bridetro.midp;

import java.util.Vector;

public class ScoreRecord {

	public long timestamp;
	public int rank;
	public int entryCount;
	public String[] names;
	public int[] scores;
	
	public ScoreRecord(String response) {
		int offset = response.indexOf(";");
		Vector tokens = new Vector();
		while (offset > -1) {
			tokens.addElement(response.substring(0,offset));
			response = response.substring(offset+1);
			offset = response.indexOf(";");
		}
		tokens.addElement(response);
		
		// For "100;2;1;Alex;50" this gives timestamp 100000 ms, rank 2 and one entry, Alex with
		// 50; fewer than three tokens makes elementAt throw.
		timestamp = Integer.parseInt((String)tokens.elementAt(0)) *1000L;
		rank = Integer.parseInt((String)tokens.elementAt(1));
		entryCount = Integer.parseInt((String)tokens.elementAt(2));
		names = new String[entryCount];
		scores = new int[entryCount];
		for (int i=0; i< entryCount;i++)  {
			try {
				names[i] = (String)tokens.elementAt(3+(i*2)+0);
				scores[i] = Integer.parseInt((String)tokens.elementAt(3+(i*2)+1));
			} catch (Exception ex) {entryCount=i;}
		}
	}
}
