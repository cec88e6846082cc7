/*
 * Plays the real game canvas in the headless emulator and checks what its game thread does. Each
 * test gets a fresh midlet from Phone.start and reaches level 1 with startGame. It then presses
 * keys and commands as a player would, or changes canvas fields inside between or drive while the
 * loop is held, and waits with await for the effect. Lines printed by Vibrator, Melody and Light
 * show the device calls. Every midlet is destroyed after its test.
 */
package com.bridetro.midp.games.bombcar;

import static com.bridetro.midp.games.bombcar.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GameTest {
    CarMidlet midlet;

    @Before
    public void start() throws InterruptedException {
        midlet = Phone.start();
    }

    @After
    public void stop() {
        midlet.destroyApp(true);
    }

    /** Holds the loop, then lets it drive: no key awaited, no message up. */
    void drive(BombCarCanvas game, Runnable change) throws InterruptedException {
        // startGame leaves GET READY up with the world waiting for a key; clearing both here
        // starts the world without a key press, which would also set the throttle.
        between(game, () -> {
            game.reanudar = false;
            game.msgType = 0;
            change.run();
        });
    }

    @Test
    public void titleScreenSweepsItsImagesWithItsCommands() throws Exception {
        await("sweeping", () -> "/img/vendor.png".equals(field(midlet.splash, "currentPath")));
        await("title shown", () -> current(midlet) == midlet.splash);
        assertEquals(101, midlet.splash.getWidth());
        assertEquals(80, midlet.splash.getHeight());
        assertTrue(commands(midlet.splash).containsAll(Arrays.asList(midlet.cmdStart, midlet.cmdHelp,
                midlet.cmdQuit, midlet.cmdHighScore, midlet.cmdVibraOff, midlet.cmdSoundOff)));
    }

    @Test
    public void helpShowsTheControlsFromTitleAndGame() throws Exception {
        midlet.commandAction(midlet.cmdHelp, midlet.splash);
        await("help", () -> current(midlet) instanceof Alert);
        assertTrue(((Alert) current(midlet)).getString().contains("number keys"));
        BombCarCanvas game = startGame(midlet);
        midlet.commandAction(midlet.cmdHelp, game);
        await("help in the game", () -> current(midlet) instanceof Alert);
    }

    @Test
    public void startLoadsLevelOneAndAKeyStartsPlay() throws Exception {
        BombCarCanvas game = startGame(midlet);
        assertSame(game, current(midlet));
        assertEquals(0, game.currentLevel);
        assertEquals(0, game.graphicsLevel);
        assertNotNull(game.carImage);
        assertEquals(50, game.carY);
        int distance = game.distancia;
        Thread.sleep(400);
        assertEquals("the world waits for a key", distance, game.distancia);
        game.keyPressed(Canvas.KEY_NUM2);
        assertEquals("GO!", game.msg);
        assertEquals("GO! blinks", 2, game.msgType);
        await("driving", () -> game.distancia > distance && game.botin > 0);
    }

    @Test
    public void keysMapToThrottleAndSteering() throws Exception {
        BombCarCanvas game = startGame(midlet);
        // Each row is a key code, then the accel and the mov it must set: 2 and UP give throttle
        // 1, while 8, 5 and DOWN give 6; 4 and LEFT steer 2, and 6 and RIGHT steer 5; 1, 3, 7 and
        // 9 pair one throttle with one steering. getKeyCode gives this device's codes for the game
        // actions.
        int[][] keys = {{Canvas.KEY_NUM2, 1, 0}, {Canvas.KEY_NUM8, 6, 0}, {Canvas.KEY_NUM5, 6, 0},
                {Canvas.KEY_NUM4, 0, 2}, {Canvas.KEY_NUM6, 0, 5}, {Canvas.KEY_NUM1, 1, 2}, {Canvas.KEY_NUM3, 1, 5},
                {Canvas.KEY_NUM7, 6, 2}, {Canvas.KEY_NUM9, 6, 5}, {game.getKeyCode(Canvas.UP), 1, 0},
                {game.getKeyCode(Canvas.DOWN), 6, 0}, {game.getKeyCode(Canvas.LEFT), 0, 2},
                {game.getKeyCode(Canvas.RIGHT), 0, 5}};
        for (int[] key : keys) {
            game.keyPressed(key[0]);
            assertEquals("throttle of " + key[0], key[1], game.accel);
            assertEquals("steering of " + key[0], key[2], game.mov);
            // Releasing before the next row matters, since rows expecting 0 need the last key's
            // setting cleared.
            game.keyReleased(key[0]);
        }
    }

    @Test
    public void drivingAcceleratesSteersAndReverses() throws Exception {
        BombCarCanvas game = startGame(midlet);
        // Starting at 66 keeps the climb short; the await rechecks after its loop, so vel must
        // still be exactly 70 then, not past it.
        drive(game, () -> game.vel = 66);
        game.keyPressed(Canvas.KEY_NUM2);
        await("speed 70 at most", () -> game.vel == 70);
        game.keyReleased(Canvas.KEY_NUM2);
        int x = game.carX;
        game.keyPressed(Canvas.KEY_NUM4);
        await("steered left", () -> game.carX < x);
        game.keyReleased(Canvas.KEY_NUM4);
        between(game, () -> game.vel = 0);
        game.keyPressed(Canvas.KEY_NUM8);
        await("reversing", () -> game.vel <= -10);
        Thread.sleep(300);
        assertTrue("reversing stops at -12", game.vel >= -12);
    }

    @Test
    public void collisionCodesOfTheTerrain() throws Exception {
        BombCarCanvas game = startGame(midlet);
        // The asserts run inside between so the loop cannot move lay, yoffset or upperTileY while
        // they are read. Each call passes a box as x, y, width 10 and height 20, and a last
        // argument of 1, 0 or -1.
        between(game, () -> {
            // level 1 at map entry 7: tile 3 (road 23..62) on screen; tile 0 (road 23..77) above it
            game.lay = 7;
            game.yoffset = 0;
            game.upperTileY = -80;
            // At x 30 the box spans 30..40, inside the road, giving 0; at x 10 it spans 10..20,
            // wholly left of 23, giving 1; at x 20 it spans 20..30, over the edge at 23, giving 8.
            assertEquals(0, game.collisionCheckTerrain(30, 30, 10, 20, 0));
            assertEquals(1, game.collisionCheckTerrain(10, 30, 10, 20, 0));
            assertEquals(8, game.collisionCheckTerrain(20, 30, 10, 20, 0));
            // Moved down to y 70 the box spans 70..90: the left edge then gives 9 instead of 8,
            // and the right edge, where x 55 spans 55..65 over 62, gives 5 instead of 4.
            assertEquals(9, game.collisionCheckTerrain(20, 70, 10, 20, 0));
            assertEquals(4, game.collisionCheckTerrain(55, 30, 10, 20, 0));
            assertEquals(5, game.collisionCheckTerrain(55, 70, 10, 20, 0));
            game.yoffset = 40;
            game.upperTileY = -40;
            assertEquals(6, game.collisionCheckTerrain(55, 30, 10, 20, 1));
            assertEquals(0, game.collisionCheckTerrain(55, 30, 10, 20, 0));
            // map entry 13: tile 6 (road 38..77) below tile 0
            game.lay = 13;
            // The box 30..40 is over 38, where tile 6's road begins; here -1 gives 10 while 1
            // gives 0.
            assertEquals(10, game.collisionCheckTerrain(30, 30, 10, 20, -1));
            assertEquals(0, game.collisionCheckTerrain(30, 30, 10, 20, 1));
        });
    }

    @Test
    public void wallsStopAFrontHitAndSlowASideHit() throws Exception {
        BombCarCanvas game = startGame(midlet);
        drive(game, () -> {
            game.carX = 5;
            game.vel = 30;
        });
        await("front hit stops", () -> game.vel == 0);
        drive(game, () -> {
            game.carX = 70;
            game.vel = 40;
        });
        await("side hit slows", () -> game.vel < 40 && game.vel > 0);
        // Vibrator prints each trigger, so this line shows that a wall hit vibrated for 20 ms.
        assertTrue(printed().contains("vibrate 20 ms"));
    }

    @Test
    public void enemiesComeInByDistanceExplodeOnWallsAndScoreHardHits() throws Exception {
        BombCarCanvas game = startGame(midlet);
        between(game, () -> {
            // At one past bombagremlin.startY, updateBombs brings the first enemy in and moves
            // bombIndex on.
            game.distancia = game.bombagremlin.startY + 1;
            game.updateBombs();
            assertEquals(1, game.bombas.size());
            assertEquals(1, game.bombIndex);
            Car enemy = (Car) game.bombas.elementAt(0);

            // The world position is worked back from distancia, carY, the enemy's height and its
            // speed so that the next updateBombs finds it on the car, at x equal to carX; vel 20
            // above the enemy's speed makes it a hard hit, adding hitPoints for its imageIndex.
            enemy.worldY = game.distancia - (game.carY - enemy.height / 2 + 20) * 10 - enemy.speed;
            enemy.x = game.carX;
            game.vel = enemy.speed + 20;
            int score = game.botin;
            game.updateBombs();
            assertEquals("a hard hit scores", score + BombCarCanvas.hitPoints[enemy.imageIndex], game.botin);

            // x 5 drives the enemy into the left wall; it must explode, reach STATE_DONE and add
            // explosionPoints for its imageIndex, and a further update must not add them again.
            enemy.x = 5;
            score = game.botin;
            game.updateBombs();
            assertEquals(Car.STATE_DONE, enemy.state);
            assertEquals("points by type", score + BombCarCanvas.explosionPoints[enemy.imageIndex], game.botin);
            game.updateBombs();
            assertEquals("points once", score + BombCarCanvas.explosionPoints[enemy.imageIndex], game.botin);
        });
    }

    @Test
    public void everyEnemyOfEveryLevelHasKindPointsAndHitScore() throws Exception {
        BombCarCanvas game = startGame(midlet);
        between(game, () -> {
            for (int level = 0; level < game.numLevels; level++) {
                game.generateBombs(level);
                // generateBombs fills datos with four ints per enemy, and each Car reads its own
                // four from offset i*4.
                for (int i = 0; i < game.datos.length / 4; i++) {
                    Car enemy = new Car(game.datos, i * 4, game);
                    assertTrue(BombCarCanvas.explosionPoints[enemy.imageIndex] > 0);
                    assertTrue(BombCarCanvas.hitPoints[enemy.imageIndex] > 0);
                    assertNotNull(game.explosionImages[enemy.kind][0]);
                }
            }
        });
    }

    @Test
    public void stagesAddTheirTimeUpTo59Seconds() throws Exception {
        BombCarCanvas game = startGame(midlet);
        drive(game, () -> {
            // One short of maxDistancia, so the next frames cross into stage 2 and maxDistancia
            // moves on to 800*8. The stage's time on top of 50000 passes 59000, so the cap holds
            // it there; the lower bound allows a second of clock before the check.
            game.distancia = game.maxDistancia - 1;
            game.vel = 10;
            game.timeRemaining = 50000;
        });
        await("STAGE 2", () -> "STAGE 2".equals(game.msg));
        assertEquals(2, game.levelturnlimite);
        assertEquals(800 * 8, game.maxDistancia);
        assertTrue(game.timeRemaining <= 59000 && game.timeRemaining > 58000);
    }

    @Test
    public void aCompleteLevelLoadsTheNextAndLevelFiveWins() throws Exception {
        BombCarCanvas game = startGame(midlet);
        drive(game, () -> {
            // The last stage of level 1, one short of its end at 800*40, with botin 0 so the check
            // sees only what the end adds.
            game.levelturnlimite = game.terminalevel[0].length - 1;
            game.maxDistancia = game.distancia = 800 * 40 - 1;
            game.vel = 10;
            game.botin = 0;
            game.timeRemaining = 5000;
        });
        await("LEVEL 1 COMPLETE", () -> "LEVEL 1 COMPLETE".equals(game.msg));
        assertTrue(game.botin >= 10000 + 4000 && game.botin <= 10000 + 5010);
        game.keyPressed(Canvas.KEY_NUM5);
        assertEquals(1, game.graphicsLevel);
        assertEquals(1, game.currentLevel);
        assertTrue("waits for one more key", game.reanudar);

        // Only output printed after this point is searched, since printed keeps everything from
        // earlier tests too.
        int before = printed().length();
        drive(game, () -> {
            // Jumps to the last stage of level 5 (currentLevel 4), one short of its end at 800*65,
            // with lay set to 62.
            game.currentLevel = 4;
            game.levelturnlimite = game.terminalevel[4].length - 1;
            game.maxDistancia = game.distancia = 800 * 65 - 1;
            game.lay = 62;
            game.vel = 10;
            game.botin = 0;
        });
        await("YOU WIN!", () -> "YOU WIN!".equals(game.msg));
        Thread.sleep(300);
        // The test takes this printed text as the sign of a game-thread failure; the 300 ms wait
        // lets the frames after the win run first.
        assertFalse(printed().substring(before).contains("error in gamethread"));
        assertTrue(game.botin > 100000);
        assertFalse(commands(game).contains(midlet.cmdRestart));
    }

    @Test
    public void theEndsOfLevelsThreeAndFourRunWithoutError() throws Exception {
        BombCarCanvas game = startGame(midlet);
        int before = printed().length();
        between(game, () -> game.inicianivel(game.currentLevel = 2));
        drive(game, () -> {
            game.levelturnlimite = game.terminalevel[2].length - 1;
            game.maxDistancia = 800 * 63;
            // distancia starts 800 short of maxDistancia at vel 70, so the end comes after frames
            // of real driving, not on the first one.
            game.distancia = 800 * 62;
            game.lay = 61;
            game.yoffset = 70;
            game.vel = 70;
            game.timeRemaining = 50000;
        });
        await("LEVEL 3 COMPLETE", () -> "LEVEL 3 COMPLETE".equals(game.msg));
        game.keyPressed(Canvas.KEY_NUM5);
        // level 4 ends past every stage of level 5
        drive(game, () -> {
            game.levelturnlimite = game.terminalevel[3].length - 1;
            game.maxDistancia = game.distancia = 800 * 67;
            game.vel = 10;
        });
        await("LEVEL 4 COMPLETE", () -> "LEVEL 4 COMPLETE".equals(game.msg));
        // Two seconds lets the end of level 4 and what follows it run before the output is
        // searched.
        Thread.sleep(2000);
        assertFalse(printed().substring(before).contains("error in gamethread"));
    }

    @Test
    public void timeOutEndsTheGame() throws Exception {
        BombCarCanvas game = startGame(midlet);
        drive(game, () -> {
            game.vel = 0;
            game.timeRemaining = 100;
        });
        await("GAME OVER", () -> "GAME OVER".equals(game.msg) && game.juegoover);
        assertEquals(0, game.timeLeft);
    }

    @Test
    public void pauseWaitsUntilResume() throws Exception {
        BombCarCanvas game = startGame(midlet);
        drive(game, () -> game.vel = 30);
        // pauseApp sets PAUSED before it returns; startApp brings the canvas back, but the world
        // must stand still until cmdResume.
        midlet.pauseApp();
        assertEquals("PAUSED", game.msg);
        midlet.startApp();
        assertSame(game, current(midlet));
        Thread.sleep(300);
        int distance = game.distancia;
        Thread.sleep(400);
        assertEquals(distance, game.distancia);
        midlet.commandAction(midlet.cmdResume, game);
        await("resumed", () -> game.distancia > distance);
    }

    @Test
    public void restartLevelRestoresTheScoreItBeganWith() throws Exception {
        BombCarCanvas game = startGame(midlet);
        drive(game, () -> {
            // puntospartida holds the botin the level began with; restart must put botin back to
            // it and distancia back to 0.
            game.puntospartida = 500;
            game.botin = 900;
            game.distancia = 3000;
        });
        midlet.commandAction(midlet.cmdRestart, game);
        await("restarted", () -> game.distancia == 0 && "GET READY".equals(game.msg));
        assertEquals(500, game.botin);
    }

    @Test
    public void abortGoesBackToTheTitle() throws Exception {
        BombCarCanvas game = startGame(midlet);
        midlet.commandAction(midlet.cmdAbort, game);
        await("title", () -> current(midlet) == midlet.splash);
        assertFalse(game.corriendo);
    }

    @Test
    public void vibraAndSoundTogglesSwapCommandsAndMuteTheDevice() throws Exception {
        BombCarCanvas game = startGame(midlet);
        midlet.commandAction(midlet.cmdVibraOff, game);
        midlet.commandAction(midlet.cmdSoundOff, game);
        assertTrue(commands(game).containsAll(Arrays.asList(midlet.cmdVibraOn, midlet.cmdSoundOn)));
        assertTrue(commands(midlet.splash).containsAll(Arrays.asList(midlet.cmdVibraOn, midlet.cmdSoundOn)));
        assertFalse(commands(midlet.splash).contains(midlet.cmdVibraOff));
        int before = printed().length();
        // Setting vibrate and choque is what draws a vibration and the 75-note melody from the
        // next frames; with both toggles off, 400 ms must pass with neither printed.
        between(game, () -> game.vibrate = game.choque = true);
        Thread.sleep(400);
        assertFalse(printed().substring(before).contains("vibrate"));
        assertFalse(printed().substring(before).contains("melody"));
        midlet.commandAction(midlet.cmdVibraOn, game);
        midlet.commandAction(midlet.cmdSoundOn, game);
        assertFalse(commands(midlet.splash).contains(midlet.cmdVibraOn));
        between(game, () -> game.vibrate = game.choque = true);
        await("vibrates and plays", () -> printed().substring(before).contains("vibrate 20 ms")
                && printed().substring(before).contains("melody 75 notes"));
    }

    @Test
    public void quitStopsBothThreadsAndTheLight() throws Exception {
        BombCarCanvas game = startGame(midlet);
        // Quit stops both loops at once: corriendo and the splash's private running are false on
        // return, and Light has printed light off.
        midlet.commandAction(midlet.cmdQuit, game);
        assertFalse(game.corriendo);
        assertEquals(false, field(midlet.splash, "running"));
        assertTrue(printed().contains("light off"));
    }

    @Test
    public void carRules() {
        Car car = new Car(new int[0], 0, null);
        car.x = 40;
        car.width = 10;
        car.screenY = 20;
        car.height = 20;
        // The car's box is x 40..50 and y 20..40: a box at x 60 misses it, one at 45,30 overlaps
        // as a direct hit, and the same overlap with last argument 20 is only a graze.
        assertEquals(0, car.checkHit(60, 20, 10, 20, 0));
        assertEquals(Car.HIT_DIRECT, car.checkHit(45, 30, 10, 20, 0));
        assertEquals(Car.HIT_GRAZE, car.checkHit(45, 30, 10, 20, 20));
        car.mass = 800;
        car.speed = 100;
        car.accelerate(1);
        assertEquals(99, car.speed);
        car.health = 1000;
        car.onImpact(99, 1);
        assertEquals("damage of 10 or less is ignored", 1000, car.health);
        // onImpact(50, 10) takes 490 off 1000 without finishing the car; onImpact(0, 10) then
        // does.
        car.onImpact(50, 10);
        assertEquals(510, car.health);
        assertNotEquals(Car.STATE_DONE, car.state);
        car.onImpact(0, 10);
        assertEquals(Car.STATE_DONE, car.state);
        Car crowded = new Car(new int[0], 0, null);
        crowded.hitChecks = 3;
        crowded.onImpact(0, 0);
        assertEquals(Car.STATE_DONE, crowded.state);
    }
}
