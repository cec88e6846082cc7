/*
 * Checks the midlet's score bookkeeping without playing: how ScoreRecord parses its semicolon
 * string, that the fields CarMidlet keeps survive a restart through the record store, which id and
 * name pairs count as registered, and what the name filter keeps.
 */
package com.bridetro.midp;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

import com.bridetro.midp.games.bombcar.CarMidlet;
import com.bridetro.midp.games.bombcar.Phone;

public class ScoreRulesTest {
    /**
     * getDeclaredField does not search superclasses, so each name must be declared on ScoreMidlet
     * itself, and setting it on a CarMidlet works only while CarMidlet inherits from ScoreMidlet.
     */
    static Field field(String name) throws Exception {
        Field f = ScoreMidlet.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @Test
    public void scoreRecordStopsAtABadEntry() {
        // The first field comes back times 1000 and the second as the rank; the third announces 3
        // entries, but Bob's score x is not a number, so parsing stops after Ann and entryCount is
        // 1.
        ScoreRecord record = new ScoreRecord("5;2;3;Ann;100;Bob;x;Cy;50");
        assertEquals(5000L, record.timestamp);
        assertEquals(2, record.rank);
        assertEquals(1, record.entryCount);
        assertEquals("Ann", record.names[0]);
        assertEquals(100, record.scores[0]);
        assertEquals(0, new ScoreRecord("0;0;0").entryCount);
    }

    @Test
    public void everyRecordComesBackFromTheRecordStore() throws Exception {
        CarMidlet midlet = Phone.start();
        Object[][] values = {{"playTime", 77}, {"launchCount", 3}, {"playerId", "BC37"}, {"playerName", "Ann"},
                {"scoreRecord", "9;1;1;Ann;50"}};
        for (Object[] value : values) field((String) value[0]).set(midlet, value[1]);
        midlet.updateBestScore(50);
        CarMidlet next = new CarMidlet();
        for (Object[] value : values) {
            // A fresh CarMidlet counts one more launch, so the stored 3 reads back as 4.
            Object expected = value[0].equals("launchCount") ? 4 : value[1];
            assertEquals((String) value[0], expected, field((String) value[0]).get(next));
        }
        assertEquals(50, next.getBestScore());
        assertFalse(next.isSynced());
        midlet.destroyApp(true);
    }

    @Test
    public void registeredWithoutIdWithIdOfClassThreeOrClassTwoWithoutName() throws Exception {
        CarMidlet midlet = Phone.start();
        Object[][] cases = {{null, null, true}, {"BC37", "Ann", true}, {"BC27", null, true}, {"BC27", "Ann", false},
                {"BC17", null, false}};
        for (Object[] c : cases) {
            field("playerId").set(midlet, c[0]);
            field("playerName").set(midlet, c[1]);
            assertEquals(c[0] + "/" + c[1], c[2], midlet.isRegistered());
        }
        midlet.destroyApp(true);
    }

    @Test
    public void nameFilterKeepsLettersDigitsAndUmlauts() {
        assertEquals("Jörg1äüZ", new CommandHandler(null).alnum("Jö rg-1!ä ü_Z;#"));
    }
}
