/*
 * Runs the high-score flow against a ScoreServer on port 8091, started before each midlet; the
 * submissions here must reach it, since its printed score server got lines are checked.
 * highScoreText opens the HighScore form from the title and returns its text. submitAs fills the
 * name prompt, chooses OK and returns the message of the alert that follows. The tests cover the
 * personal score, filtered names, the sorted list and its date, the score limit, a stopped server,
 * the offer at game end, what survives a restart, and German.
 */
package com.bridetro.midp.games.bombcar;

import static com.bridetro.midp.games.bombcar.Phone.*;
import static org.junit.Assert.*;

import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import scoreserver.ScoreServer;

public class HighScoreTest {
    CarMidlet midlet;
    HttpServer server;

    @Before
    public void start() throws Exception {
        server = ScoreServer.start(8091);
        midlet = Phone.start();
    }

    @After
    public void stop() {
        midlet.destroyApp(true);
        server.stop(0);
    }

    String highScoreText() throws InterruptedException {
        midlet.commandAction(midlet.cmdHighScore, midlet.splash);
        // The title is polled because setCurrent shows a screen a little later; item 0 of the form
        // holds the whole text.
        await("HighScore", () -> "HighScore".equals(current(midlet).getTitle()));
        return ((StringItem) ((Form) current(midlet)).get(0)).getText();
    }

    /** Answers the name prompt and waits for the alert that ends the submission. */
    String submitAs(String name) throws Exception {
        await("name prompt", () -> "Your name".equals(current(midlet).getTitle()));
        ((TextField) ((Form) current(midlet)).get(0)).setString(name);
        choose(current(midlet), Command.OK);
        await("result", () -> current(midlet) instanceof Alert);
        return ((Alert) current(midlet)).getString();
    }

    @Test
    public void highScoreShowsTheBestAndNoListYet() throws Exception {
        midlet.updateBestScore(70);
        String text = highScoreText();
        assertTrue(text.startsWith("Personal Score:\n    70\n"));
        assertTrue(text.endsWith("No global highscore info downloaded yet!"));
        choose(current(midlet), Command.OK);
        await("title", () -> current(midlet) == midlet.splash);
    }

    @Test
    public void updateSendsTheFilteredNameAndShowsTheSortedList() throws Exception {
        midlet.updateBestScore(1234);
        highScoreText();
        midlet.commandAction(midlet.cmdUpdate, current(midlet));
        // The space and the ! are dropped, so the server sees AnnLee.
        assertEquals("Score submitted!", submitAs("Ann Lee!"));
        assertTrue(printed().contains("score server got AnnLee;1;1234;"));
        // A second midlet run submits a second player, so the list holds two entries.
        midlet.destroyApp(true);

        midlet = Phone.start();
        midlet.updateBestScore(12000);
        highScoreText();
        midlet.commandAction(midlet.cmdUpdate, current(midlet));
        submitAs("Alexandrina");
        Calendar today = Calendar.getInstance();
        String text = highScoreText();
        // 12000 sorts above 1234, and Alexandrina is cut to Alexand.. in the list.
        assertTrue(text, text.contains("12000 Alexand..\n1234  AnnLee\n"));
        // Calendar.MONTH counts from 0, hence the +1; month and day are not padded.
        assertTrue(text, text.endsWith("Date: " + today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1)
                + "-" + today.get(Calendar.DAY_OF_MONTH)));

        // With a limit of 0 no score can qualify.
        midlet.setScoreLimit(0);
        midlet.commandAction(midlet.cmdUpdate, current(midlet));
        assertEquals("Your score did not qualify for the highscore list.", submitAs("Alexandrina"));

        // With the server gone the submission fails, and the list downloaded before is dropped.
        server.stop(0);
        midlet.commandAction(midlet.cmdUpdate, current(midlet));
        assertEquals("Submission failed!", submitAs("Alexandrina"));
        assertTrue(highScoreText().endsWith("No global highscore info downloaded yet!"));
    }

    @Test
    public void aNewBestAtGameEndIsOfferedAndYesSubmitsIt() throws Exception {
        BombCarCanvas game = startGame(midlet);
        between(game, () -> {
            // With the loop held, no key awaited, botin 4321 and 100 ms left, the time-out ends
            // the game with a new best, which is stored before the player answers the offer.
            game.reanudar = false;
            game.msgType = 0;
            game.botin = 4321;
            game.vel = 0;
            game.timeRemaining = 100;
        });
        await("asks to submit", () -> "New highscore".equals(current(midlet).getTitle()));
        assertEquals(4321, midlet.getBestScore());
        choose(current(midlet), Command.OK);
        assertEquals("Score submitted!", submitAs("Ann"));
        assertTrue(printed().contains("score server got Ann;1;4321;"));
    }

    @Test
    public void bestNameAndListAreBackAtTheNextStart() throws Exception {
        midlet.updateBestScore(800);
        highScoreText();
        midlet.commandAction(midlet.cmdUpdate, current(midlet));
        submitAs("Jörg");
        // A new CarMidlet reads everything back from the record store.
        CarMidlet next = new CarMidlet();
        assertEquals(800, next.getBestScore());
        assertTrue("a submitted best is synced", next.isSynced());
        assertEquals("Jörg", next.getPlayerName());
        assertEquals("Jörg", next.getScores().names[0]);
        assertEquals(800, next.getScores().scores[0]);
    }

    @Test
    public void languageOneSwitchesToGerman() throws Exception {
        midlet.setLanguage(1);
        midlet.showDefaultConfirm();
        await("German", () -> "Neuer Highscore".equals(current(midlet).getTitle()));
        assertTrue(((javax.microedition.lcdui.StringItem) ((Form) current(midlet)).get(0)).getText()
                .startsWith("Neue persönliche Bestleistung"));
    }
}
