/*
 * Runs a vertically scrolling driving game on a Siemens MIDP phone: one thread loads images and
 * melodies, then loops every 150 ms, reading key state, moving the car, scrolling two 80-pixel map
 * tiles, updating enemies and drawing into an off-screen buffer. Key callbacks only set the shared
 * fields mov, accel, botonpresionado and reanudar, and the loop acts on them in the next pass. A
 * level is a row of map, split into stages at the tile indexes in terminalevel; reaching each
 * boundary adds time from tiempolevel, and passing the last one completes the level. Terrain and
 * enemies are tested against per-tile masks, and paint only blits the buffer.
 */
package com.bridetro.midp.games.bombcar;

import com.bridetro.midp.games.ResourceLoader;
import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Vibrator;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Distances are kept in tenths of a pixel: a map tile is SEG_HEIGHT 800 units, which is the
 * 80-pixel tile height on screen.
 */
public class BombCarCanvas extends Canvas implements Runnable {
    static final int FLAG_BIT1 = 1;
    static final int FLAG_BIT2 = 2;
    static final int FLAG_BIT4 = 4;
    static final int FLAG_BIT8 = 8;
    static int speedLimit = 10;
    // four ints per bomb: type, distance, x, speed
    int[] datos;
    Thread gameThread;
    /**
     * Cleared by stopThread to end the run loop after its current pass.
     */
    boolean corriendo;
    boolean juegoover;
    /**
     * While set, the run loop only sleeps and paint draws the progress bar instead of the game.
     */
    boolean loading = false;
    int seed = 22741;
    /**
     * Score at the start of the current level, restored by recuperarbotin.
     */
    int puntospartida = 0;
    Image backBuffer;
    Image carImage;
    int villanototal = 7;
    int bombIndex = 0;
    Image[] enemyImages = new Image[villanototal];
    Image[][] explosionImages = new Image[3][3];
    Vector bombas = new Vector();
    long messageTime;
    long lTime;
    long tiempot;
    /**
     * Milliseconds left on the clock, counted down in run and capped at maxTime when stage time is
     * added.
     */
    long timeRemaining;
    int timeLeft;
    int maxTime = 59000;
    /**
     * Current message kind: 1 is GET READY, 2 GO!, 3 stage or game over, 5 win, above 100 a boxed
     * message that halts play; run only updates the game while it is below 4.
     */
    int msgType;
    int msgCtr;
    /**
     * Index into terminalevel and tiempolevel of the stage boundary being driven towards; starts
     * at 1 because entry 0 is the level start.
     */
    int levelturnlimite = 1;
    /**
     * Index into terminalevel of the boundary whose line drawFrame draws; advances once the line
     * leaves the bottom of the screen.
     */
    int lineStage;
    int step;
    int loadProgress = 0;
    int graphicsLevel = -1;
    /**
     * Key held in the previous pass; zero means the steering key was just pressed, so the first
     * sideways step is smaller.
     */
    int prevKey = 0;
    boolean paused = false;
    boolean choque = false;
    boolean vibrate = false;
    boolean SonidoOn = true;
    boolean vibrationOn = true;
    int bounceSpeed = 200;
    int spareHits = 10;
    String msg = "";
    /**
     * Key code currently held, or 0 after keyReleased.
     */
    int botonpresionado = 0;
    int skidCtr = 0;
    /**
     * Running score, shown at top left and handed to the midlet when the game ends.
     */
    int botin = 0;
    /**
     * Indexed by an enemy's imageIndex, so both point tables need an entry for each of the
     * villanototal enemy images.
     */
    static final int[] explosionPoints = {400, 750, 700, 1500, 600, 2500, 3000};
    static final int[] hitPoints = {100, 50, 70, 30, 120, 20, 10};
    /**
     * Per level, the bound passed to nextRandom when choosing enemy types.
     */
    static final int[] bombTypeCount = {3, 4, 5, 6, 7};
    Melody runm;
    Melody wingamem;
    Melody hitm;
    Melody matado;
    int carX = 30;
    int carY = 30;
    int distancia = 0;
    int previousD = 0;
    int vel = 6;
    int sideStep = 0;
    int gear = 0;
    /**
     * Steering request from keyPressed, using the Canvas LEFT (2) and RIGHT (5) game action
     * values.
     */
    int mov = 0;
    /**
     * Throttle request, using the Canvas UP (1) and DOWN (6) game action values.
     */
    int accel = 0;
    /**
     * Passes to wait before the hit melody may play again; set to 20 at stage ends and game over.
     */
    int hitSoundPause = 0;
    boolean needload = true;
    /**
     * While set, the game waits for a key press; set by inicianivel and by any message above type
     * 100.
     */
    boolean reanudar = true;
    boolean levelComplete = false;
    /**
     * Next enemy not yet on the road, built from datos at offset bombIndex*4; it joins bombas once
     * distancia passes its startY.
     */
    Car bombagremlin;
    Font font;
    boolean carcrash = true;
    private CarMidlet midlet;
    private Display dp;
    int nummapas = 11;
    Image[] tileImages = new Image[nummapas];
    ExtendedImage[] tileMasks = new ExtendedImage[nummapas];
    /**
     * Index in the level's map row of the tile at the bottom of the screen; lay + 1 is the tile
     * above it.
     */
    int lay;
    /**
     * Distance units not yet turned into whole pixels of scrolling, carried to the next pass.
     */
    int scrollRemainder;
    boolean upperTilePlaced;
    Image lowerTile;
    Image upperTile;
    /**
     * Screen y of the top of lowerTile; rises from 0 to the screen height as the road scrolls.
     */
    int yoffset;
    int upperTileY;
    int currentLevel;
    int numLevels = 5;
    int maxDistancia;
    /**
     * Per tile type, the x range an enemy may be placed in; values over 1000 hold two lanes, e.g.
     * 23057 and 43077 give 23..43 or 57..77.
     */
    int[] laneMinX = {23, 23, 8, 23, 38, 38, 38, 23057, 8057, 23057, 38};
    int[] laneMaxX = {77, 62, 62, 62, 77, 92, 77, 43077, 43092, 43077, 62};
    int SEG_HEIGHT = 800; // altura de cada parte del escenario
    /**
     * One row per level of tile types, each an index into tileImages, tileMasks and the lane
     * tables; the last row is not used by the five levels.
     */
    int[][] map = {{0, 0, 0, 0, 1, 2, 2, 3, 0, 4, 5, 5, 5, 6, 0, 7, 8, 8, 9, 0, 0, 0, 1, 2, 3, 1, 3, 1, 2, 3, 0, 7, 9, 1,
            2, 2, 2, 2, 3, 0, 0, 0},
            {0, 0, 0, 1, 3, 0, 10, 4, 5, 5, 5, 6, 0, 4, 6, 1, 3, 0, 10, 0, 0, 7, 8, 8, 9, 0, 10, 0, 1, 2, 2, 3, 0, 4, 5,
            5, 6, 0, 7, 8, 8, 8, 9, 10, 0, 0, 0},
            {0, 0, 10, 7, 8, 8, 8, 9, 0, 0, 4, 6, 1, 3, 1, 3, 1, 3, 0, 4, 6, 1, 3, 4, 6, 0, 0, 10, 7, 8, 8, 8, 9, 10, 0,
            1, 2, 2, 2, 3, 4, 5, 5, 6, 0, 0, 0, 0, 10, 0, 10, 0, 4, 5, 6, 1, 3, 4, 6, 0, 0, 0, 0},
            {0, 0, 0, 1, 2, 2, 2, 3, 0, 10, 0, 7, 8, 8, 9, 7, 8, 8, 9, 0, 1, 2, 2, 2, 3, 4, 5, 5, 5, 5, 5, 6, 0, 0, 10,
            0, 0, 0, 1, 2, 2, 3, 10, 0, 0, 1, 2, 2, 3, 0, 10, 0, 0, 0, 1, 3, 4, 6, 1, 3, 4, 6, 7, 9, 10, 0, 0, 0},
            {0, 0, 10, 0, 7, 8, 8, 9, 0, 1, 2, 2, 3, 4, 6, 7, 9, 10, 0, 0, 0, 0, 1, 2, 2, 3, 0, 4, 5, 5, 5, 6, 0, 10, 7,
            8, 8, 8, 8, 9, 10, 0, 0, 0, 1, 2, 3, 0, 4, 6, 1, 3, 0, 1, 2, 3, 7, 9, 10, 0, 10, 1, 3, 0, 0, 0, 0}, {0, 0}};
    /**
     * Per level, the map indexes at which stages end; the last entry ends the level, so level 0
     * has six stages.
     */
    int[][] terminalevel = {{0, 3, 8, 14, 20, 31, 40}, {0, 6, 13, 20, 26, 33, 38, 46}, {0, 9, 19, 27, 35, 46, 55, 63},
            {0, 9, 20, 33, 44, 54, 67}, {0, 4, 9, 20, 27, 33, 42, 48, 54, 65}, {0, 100}};
    /**
     * Per level, seconds given at the start (entry 0) and added on reaching each stage boundary.
     */
    int[][] tiempolevel = {{25, 20, 20, 20, 25, 25, 0}, {25, 20, 15, 15, 20, 15, 10, 0}, {25, 20, 20, 20, 25, 20, 15, 0},
            {35, 25, 25, 25, 20, 20, 0}, {30, 25, 25, 20, 20, 15, 15, 10, 10, 0}, {10, 10}};
    /**
     * Per level, which tile image set loadLevelGraphics reads.
     */
    int[] levelTileSet = {0, 1, 0, 1, 2, 2};

    public BombCarCanvas(CarMidlet midlet, Display dp) {
        this.midlet = midlet;
        this.dp = dp;
        font = Font.getFont(Font.FACE_MONOSPACE,
                Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
    }

    public synchronized void startThread() {
        corriendo = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * The 500 ms sleep gives the loop, whose passes sleep up to 200 ms, time to see the cleared
     * flag before the thread reference is dropped.
     */
    public synchronized void stopThread() {
        corriendo = false;
        try {
            Thread.currentThread().sleep(500);
        } catch (Exception e) {
        }
        gameThread = null;
        System.gc();
    }

    /**
     * repaint with serviceRepaints forces paint to run now, so the bar is drawn even though
     * loading blocks the game thread.
     */
    public void refreshProgress(int progreso) {
        loadProgress = progreso;
        repaint();
        serviceRepaints();
        try {
            Thread.currentThread().sleep(50);
        } catch (Exception e) {
        }
    }


    /**
     * Images, buffer and melodies are loaded only on the first call; later calls just restart
     * currentLevel, so the score and level are kept unless resetGame ran first.
     */
    public void loadAssets() {
        if (needload) {
            needload = false;
            Light.setLightOn();
            try {
                backBuffer = Image.createImage(getWidth(), getHeight());
                backBuffer.getGraphics().setFont(font);
                loading = true;
                refreshProgress(5);
                carImage = Image.createImage("/img/player.png");
                refreshProgress(30);

                for (int v = 0; v < villanototal; v++) {
                    enemyImages[v] = Image.createImage("/img/enemy" + v + ".png");
                }
                refreshProgress(50);

                for (int t = 0; t < 3; t++) {
                    for (int tl = 0; tl < 3; tl++) {
                        explosionImages[t][tl] = Image.createImage("/img/" + t + "Ex" + tl + ".png");
                    }
                }
                refreshProgress(90);

                // One composer builds all four melodies in turn; resetMelody clears the notes
                // between them, and the hit sound is 75 random notes at a very high tempo.
                MelodyComposer sonido = new MelodyComposer();
                for (int i = 0; i < 75; i++) {
                    sonido.appendNote(nextRandom(i, 50), 6);
                }
                sonido.setBPM(2048);
                hitm = sonido.getMelody();

                sonido.resetMelody();
                sonido.setBPM(400);
                sonido.appendNote(36, 3);
                sonido.appendNote(40, 3);
                sonido.appendNote(43, 3);
                sonido.appendNote(43, 3);
                sonido.appendNote(48, 2);
                runm = sonido.getMelody();

                sonido.resetMelody();
                sonido.setBPM(200);
                sonido.appendNote(36, 2);
                sonido.appendNote(36, 2);
                sonido.appendNote(38, 3);
                sonido.appendNote(36, 3);
                sonido.appendNote(38, 3);
                sonido.appendNote(41, 3);
                sonido.appendNote(45, 1);
                wingamem = sonido.getMelody();

                sonido.resetMelody();
                sonido.setBPM(150);
                sonido.appendNote(38, 2);
                sonido.appendNote(38, 2);
                sonido.appendNote(35, 2);
                sonido.appendNote(31, 2);
                sonido.appendNote(28, 1);
                matado = sonido.getMelody();
            } catch (Exception e) {
                System.out.println("Laden ging nich:" + e);
            }
            // Puts the car 10 pixels above the bottom of the screen; it never moves vertically,
            // the road scrolls instead.
            carY = getHeight() - carImage.getHeight() - 10;
            refreshProgress(99);

            loading = false;
            repaint();

            //reinciar nivel
            currentLevel = 0;
            botin = 0;
        }
        // iniciar nivel
        inicianivel(currentLevel);

        Light.setLightOn();
    }

    /**
     * Makes the next loadAssets call start from level 0 with no score.
     */
    public void resetGame() {
        currentLevel = 0;
        botin = 0;
    }

    /**
     * Drops the points gained in the current level, keeping those earned before it.
     */
    public void recuperarbotin() {
        botin = puntospartida;
    }

    /**
     * Inicia todo los valores del nuevo nivel
     * @param level indice del nivel
     */
    public void inicianivel(int level) {
        // Set first so the run loop pauses while fields are reset and graphics may reload.
        loading = true;
        levelComplete = false;
        refreshProgress(5);

        lowerTile = null;
        upperTile = null;
        carX = (getWidth() - carImage.getWidth()) / 2;
        distancia = 0;
        vel = 0;
        levelturnlimite = 1;
        lineStage = 0;
        bombIndex = 0;
        // Remembers the score on entry so recuperarbotin can return to it.
        puntospartida = botin;

        timeLeft = tiempolevel[level][0];
        // Seconds from tiempolevel turned into milliseconds, e.g. 25 gives 25000.
        timeRemaining = tiempolevel[level][0] * 1000;
        lTime = 0;

        // Tile images are reloaded only when the level changes, since loading all eleven tiles is
        // slow.
        if (graphicsLevel != level) {
            loadLevelGraphics(level);
            graphicsLevel = level;
        }

        messageTime = System.currentTimeMillis();

        // datos must be filled before the first Car is built from its offset 0.
        generateBombs(level);

        bombas.removeAllElements();
        bombagremlin = new Car(datos, 0, this);

        setmsg("GET READY", 1);

        // Level 0 first stage ends at 800 * 3 = 2400 units, three tiles in.
        maxDistancia = SEG_HEIGHT * terminalevel[level][levelturnlimite];
        msgCtr = 10;
        refreshProgress(95);
        juegoover = false;
        lay = 0;
        upperTilePlaced = false;
        // The first two map entries fill the screen; upperTile is the one drawn above.
        lowerTile = tileImages[map[level][lay]];
        upperTile = tileImages[map[level][lay + 1]];
        yoffset = 0;
        scrollRemainder = 0;
        reanudar = true;

        System.gc();
        loading = false;
    }

    //toma datos de mapa
    void loadLevelGraphics(int level) {
        // Any failed resource stops the whole loop; tiles already loaded stay in the arrays.
        try {
            // One buffer is reused for every tile and mask read, each read overwriting the last.
            byte[] rawPixels = new byte[40 * 26];
            ExtendedImage tile;
            for (int i = 0; i < nummapas; i++) {
                tile = new ExtendedImage(Image.createImage(104, 80)); //width,height
                ResourceLoader.loadRawInto(midlet,
                        "/img/set" + levelTileSet[level] + i + ".raw",
                        rawPixels);
                tile.setPixels(rawPixels, 0, 0, 104, 80);
                tileImages[i] = tile.getImage();

                //mask
                tileMasks[i] = new ExtendedImage(Image.createImage(96, 80));
                ResourceLoader.loadRawInto(midlet,
                        "/img/mask" + i + ".raw",
                        rawPixels);
                tileMasks[i].setPixels(rawPixels, 0, 0, 96, 80);

                // Progress runs from 10 up to 91 for the eleventh tile (10 + 10 * 90 / 11).
                refreshProgress(10 + i * 90 / nummapas);
                System.gc();
            }
        } catch (Exception e) {
            System.out.println("loadLevelGraphics( level = " + level + " ) : " + e);
        }
    }

    /**
     * Fills datos with four ints per enemy, spaced evenly down the level and placed in the lane of
     * the tile they start on.
     */
    public void generateBombs(int level) {
        // Level 0 has 42 map entries, giving 5 * 42 / 4 = 52 enemies.
        int numbombas = ((((5 + level) * map[level].length) / 4));
        // For level 0, (42 * 800 - 1000) / 52 = 626 units between enemies, the first from 500.
        int distanciabomba = (map[level].length * SEG_HEIGHT - 1000) / numbombas;
        datos = new int[numbombas * 4];
        int y = 500;
        for (int i = 0; i < datos.length / 4; i++) {
            // The type is below bombTypeCount[level], so at most 6: a valid index into enemyImages,
            // Car.KINDS, explosionPoints and hitPoints.
            datos[i * 4 + 0] = nextRandom(i, bombTypeCount[level]);
            datos[i * 4 + 1] = y + nextRandom(i, 400);		// Distance, Y value ingame
            // Dividing by SEG_HEIGHT gives the map index of the tile the enemy starts on.
            int segno = datos[i * 4 + 1] / SEG_HEIGHT;
            int trozo = map[level][segno];
            int minX = laneMinX[trozo];
            int maxX = laneMaxX[trozo];
            // segments with two lanes pack both ranges as left*1000+right
            if (minX > 1000) {
                // The lane choice uses nextRandom with y, which advances the shared seed like
                // every other call.
                if (nextRandom(y, 2) == 1) {
                    minX /= 1000;
                    maxX /= 1000;
                } else {
                    minX %= 1000;
                    maxX %= 1000;
                }
            }
            // Subtracting the enemy width keeps the whole image inside the lane's range.
            datos[i * 4 + 2] = minX + nextRandom(y, maxX - minX - enemyImages[datos[i * 4 + 0]].getWidth());
            datos[i * 4 + 3] = 5 + nextRandom(y, 15);		// Speed / initial speed
            y += distanciabomba;
        }
    }

    /**
     * Each call advances the shared seed by max + 1, so the sequence depends on every earlier call
     * and on the starting seed.
     */
    public int nextRandom(int offset, int max) {
        seed += 1 + max;
        return ((offset + seed) * 17) % max;
    }


    // THREAD FUNCION PRINCIPAL
    public void run() {
        // Loads assets on this thread, so the first level starts only once the thread runs.
        loadAssets();// LOAD GAME ASSETS

        while (corriendo) {
            try {
                if (loading) {
                    Thread.currentThread().sleep(200);
                    continue; //reinicia el While
                }

                if (vibrate) {
                    if (vibrationOn) {
                        Vibrator.triggerVibrator(20);
                    }
                    vibrate = false;
                }

                // choque is cleared every pass, so a hit during hitSoundPause is not played later.
                if (choque && SonidoOn && hitSoundPause == 0) {
                    hitm.play();
                }

                choque = false;

                if (hitSoundPause > 0) {
                    hitSoundPause--;
                }

                // Nothing moves while game over, waiting for a key, or showing a message of type 4
                // or above.
                if (!juegoover && !reanudar && msgType < 4) {
                    if (msgType != 1) {
                        botin += vel;
                        sideStep = 0;
                        if (2 == mov) { //izque
                            if (vel > 0) {
                                // Example: a key held since last pass moves the car 4 pixels, a
                                // new press only 2.
                                step = (prevKey == 0) ? 2 : 4;
                                carX -= step;
                                sideStep = -step;
                            }
                        } else if (5 == mov) { //der
                            if (vel > 0) {
                                step = (prevKey == 0) ? 2 : 4;
                                carX += step;
                                sideStep = step;
                            }
                        }
                        if (1 == accel) { //arriba
                            if (vel < 68) {
                                // From 0 to 49 speed grows by 3 a pass, from 50 by 2; at 68 or
                                // more it jumps to the top speed 70.
                                vel += 3 - vel / 50; //aceleracion
                            } else {
                                vel = 70;
                            }
                        } else if (6 == accel) { //abajo
                            // Braking from -9 gives -12, the lowest speed reachable.
                            if (vel > -10) {
                                vel -= 3;
                            }
                        }
                    }
                    // Recorded even during GET READY, so the step size sees the key state of the
                    // last pass.
                    prevKey = botonpresionado;

                    previousD = distancia;
                    distancia += vel;
                    // Reaching a boundary adds that stage's seconds and moves the target to the
                    // next boundary.
                    if (distancia >= maxDistancia) {
                        timeRemaining += tiempolevel[currentLevel][levelturnlimite] * 1000;
                        if (timeRemaining > maxTime) {
                            timeRemaining = maxTime;
                        }

                        levelturnlimite++;
                        hitSoundPause = 20;
                        // Passing the last boundary of terminalevel completes the level.
                        if (levelturnlimite == terminalevel[currentLevel].length) {
                            // GANAS NIVEL
                            botin = (int) (botin + timeRemaining);
                            currentLevel++;
                            levelComplete = true;
                            levelturnlimite = 1;
                            lineStage = 0;
                            lay = 0;
                            distancia = 0;
                            if (SonidoOn) {
                                wingamem.play();
                            }
                            if (currentLevel == numLevels) {
                                botin += 100000;
                                juegoover = true;
                                setmsg("YOU WIN!", 5);
                                removeCommand(midlet.cmdRestart);
                            } else {
                                setmsg("LEVEL " + currentLevel + " COMPLETE", 104);
                                botin += currentLevel * 10000;
                            }
                        } else {
                            setmsg("STAGE " + levelturnlimite, 3);
                            if (SonidoOn) {
                                runm.play();
                            }
                            maxDistancia = SEG_HEIGHT * terminalevel[currentLevel][levelturnlimite];
                        }
                    }

                    // sideStep tells the test which lower corner to check, and lets a blocked move
                    // be undone.
                    int collDetectionTo = collisionCheckTerrain(carX, carY, carImage.getWidth(), carImage.getHeight(), sideStep);
                    if (collDetectionTo != 0) {
                        vibrate = true;
                        // Both top corners solid: a forward hit undoes this pass's distance and
                        // stops the car.
                        if (collDetectionTo == 1) { //choca de frente
                            if (vel > 0) {
                                distancia -= vel;
                                vel = 0;
                            }
                            carX -= sideStep;
                            sideStep = 0;
                        } else if ((collDetectionTo & (2 + 4 + 8)) == collDetectionTo) {
                            vel = vel * 9 / 10;
                            carX -= sideStep;//regresa
                            sideStep = 0; //no mueve...
                        } else if (collDetectionTo == 9) {
                            vel = (vel << 3) / 10;
                            carX += vel / 10;
                            sideStep = vel / 10;
                        } else if (collDetectionTo == 5) {
                            vel = (vel << 3) / 10;
                            carX -= vel / 10;
                            sideStep = -vel / 10;
                        }
                    }

                    // Enemies are updated after the car so their hits use its final position for
                    // this pass.
                    updateBombs();
                    timeLeft = ((int) timeRemaining) / 1000;
                    if (timeLeft <= 0 && !juegoover) { // TIMEOUT
                        timeLeft = 0;
                        juegoover = true;
                        setmsg("GAME OVER", 3);
                        if (SonidoOn) {
                            matado.play();
                        }
                        hitSoundPause = 20;
                    }

                    // Scroll
                    scrollRemainder += vel;
                    // Example: vel 23 with nothing left over scrolls 2 pixels and keeps 3 units
                    // for the next pass.
                    int scrollSpeed = (scrollRemainder / 10);
                    scrollRemainder -= scrollSpeed * 10; // handles rest

                    yoffset += scrollSpeed;
                    if (upperTilePlaced) {
                        upperTileY += scrollSpeed;
                    }

                    // When the lower tile has scrolled off, the upper one takes its place and the
                    // next map entry becomes the new upper tile.
                    if (yoffset >= getHeight()) { // Descarga el fondo mas viejo
                        lowerTile = upperTile;
                        yoffset = upperTileY;

                        lay++;
                        // After the last entry the map wraps to its start, so scrolling never runs
                        // past the row.
                        if (lay + 1 >= map[currentLevel].length) {
                            lay = 0;
                        }
                        upperTile = tileImages[map[currentLevel][lay + 1]];
                        upperTilePlaced = false;
                    }

                    // The new upper tile is placed once the lower tile's top is on screen,
                    // directly above it.
                    if (!upperTilePlaced && yoffset > 0) {
                        upperTilePlaced = true;
                        upperTileY = yoffset - upperTile.getHeight();
                    }
                }

                drawFrame();

                long ahora = System.currentTimeMillis();
                long elapsedMillis = 0;
                // The first pass after a level start or resume has no lTime, so no time is
                // counted.
                if (lTime != 0) {
                    elapsedMillis = ahora - lTime;
                    // Time is only spent while the game is running; tiempot is updated anyway so
                    // paused time is never charged later.
                    if (msgType != 1 && !reanudar) {
                        timeRemaining -= ahora - tiempot;
                    }
                }
                tiempot = ahora;

                // Capping the frame's work time at 145 ms keeps each sleep at 5 ms or more.
                if (elapsedMillis > 145) {
                    elapsedMillis = 145;
                }

                Thread.currentThread().sleep(150 - elapsedMillis);
                lTime = System.currentTimeMillis();
            } catch (Exception se) {
                System.out.println("error in gamethread: " + se);
            }
        }
    }

    /*
     * Check collision with boundaries
     */
    int collisionCheckTerrain(int x, int y, int w, int h, int rel) {
        // Returns 1 for both top corners, 8 or 4 for a left or right side, 9 or 5 for one top
        // corner, 6 or 10 for a lower corner on the side being moved to, else 0.
        if (getPixel(x, y)) {
            if (getPixel(x + w, y)) {
                return 1; //TOP
            }

            if (getPixel(x, y + h)) {
                return 8;
            }
            return 9;
        }

        if (getPixel(x + w, y)) {
            if (getPixel(x + w, y + h)) {
                return 4;
            }
            return 5;
        }
        // Lower corners are checked only in the direction of rel, so a still object ignores them.
        if (rel > 0 && getPixel(x + w, y + h)) {
            return 6; // ABAJO DERECHA
        }
        if (rel < 0 && getPixel(x, y + h)) {
            return 10; // ABAJO IZQUIERDA
        }

        return 0;
    }

    boolean getPixel(int x, int y) {
        // A point below yoffset lies on lowerTile's mask, otherwise on upperTile's at upperTileY. A
        // nonzero mask pixel is solid.
        if (y > yoffset) {
            return tileMasks[map[currentLevel][lay]].getPixel(x, y - yoffset) != 0;
        } else {
            return tileMasks[map[currentLevel][lay + 1]].getPixel(x, y - upperTileY) != 0;
        }
    }

    /**
     * Brings the next enemy onto the road, then handles each enemy's movement, terrain, car and
     * enemy hits and scoring.
     */
    public void updateBombs() {
        if (distancia > bombagremlin.startY) {
            bombas.addElement(bombagremlin);
            bombIndex++;
            bombagremlin = new Car(datos, bombIndex * 4, this);
        }
        int hits;
        for (int i = 0; i < bombas.size(); i++) {
            Car bomb = (Car) bombas.elementAt(i);
            // Enemies whose update returns false leave the list; i is stepped back so the next one
            // is not skipped.
            if (!bomb.update(distancia)) {
                bombas.removeElementAt(i--);
                continue;
            }
            // Exploded enemies (Car.STATE_DONE) take no further part in collisions.
            if (bomb.state == Car.STATE_DONE) {
                continue;
            }

            //Choca contra montaña
            if (collisionCheckTerrain(bomb.x, bomb.screenY, bomb.width, bomb.height, bomb.xSpeed) <= 0) {
                // An enemy touching terrain is not tested against the car and is set to STATE_DONE
                // instead.
                hits = bomb.checkHit(carX, carY, carImage.getWidth(), carImage.getHeight(), sideStep);
                if (hits == Car.HIT_DIRECT) {
                    // Points for a hit are given only when the speeds differ by more than 10.
                    if (Math.abs(vel - bomb.speed) > 10) {
                        vibrate = true;
                        botin += hitPoints[bomb.imageIndex];
                    }

                    // If the car's top, moved by its speed, is above the enemy's middle, the car
                    // is only raised to the enemy's speed.
                    if(((carY)+vel/10)  < (bomb.screenY+bomb.height/2) ){
                        if(vel<bomb.speed) {
                            vel = bomb.speed;
                        }
                    }
                    else{
                        if(vel>bomb.speed) {
                            bomb.accelerate(vel);
                        }
                        vel = (bomb.maxSpeed+bomb.speed) >>1;
                        // Otherwise the enemy is moved ahead by its overlap with the car, e.g. 3
                        // pixels adds 30 units to startY.
                        bomb.startY += (bomb.screenY+bomb.height-carY) * 10;
                        bomb.onImpact(vel,bounceSpeed);
                    }
                }
                // A side hit splits the car's sideways step between car and enemy and slows the
                // car to 9/10.
                if (hits == Car.HIT_GRAZE) { //IZQ/DER
                    bomb.x += (sideStep / 2);
                    carX -= (sideStep / 2);
                    vel = vel * 9 / 10;  //velocidad es reducida al chocar con bombas
                    bomb.xSpeed = sideStep;

                    vibrate = true;
                }

                // otro choque...
                for (int s = i + 1; s < bombas.size(); s++) {
                    // Each pair of enemies is tested once, as s starts after i.
                    Car bomb2 = (Car) bombas.elementAt(s);
                    hits = bomb.checkHit(bomb2.x, bomb2.screenY, bomb2.width, bomb2.height, sideStep);

                    if (hits == Car.HIT_GRAZE) { //izq a derecha...
                        bomb.x += (bomb2.xSpeed / 2);
                        bomb2.x -= (bomb2.xSpeed / 2);
                        bomb.xSpeed = (bomb2.xSpeed / 2);
                        bomb2.xSpeed = (bomb2.xSpeed / 2);
                    }

                    if (hits == Car.HIT_DIRECT) { //choque frontal
                        bomb.onImpact(bomb2.maxSpeed, bomb2.mass);
                        bomb2.onImpact(bomb.maxSpeed, bomb.mass);
                        if ((bomb2.state | bomb.state) != Car.STATE_DONE) {
                            bomb.accelerateWithMass(bomb2.maxSpeed, bomb2.mass);
                          bomb2.speed = bomb.speed;
                        }
                    }
                }
            } else {
                // The enemy then scores below in this same pass.
                bomb.state = Car.STATE_DONE;
            }

            // Points are only added in the pass where the enemy explodes after the check above;
            // later passes skip it.
            if (bomb.state == Car.STATE_DONE) { // Pierde un bicho
                botin += explosionPoints[bomb.imageIndex];
                choque = true;
            }
        }

    }

    /**
     * Draws the whole frame into backBuffer, then asks for a repaint, which blits it.
     */
    public void drawFrame() {
        Graphics g = backBuffer.getGraphics();
        g.setFont(font);
        g.drawImage(lowerTile, 0, yoffset, Graphics.TOP | Graphics.LEFT);
        if (upperTilePlaced) {
            g.drawImage(upperTile, 0, upperTileY, Graphics.TOP | Graphics.LEFT);
        }

        // stage line ahead of the car
        int lineY = (SEG_HEIGHT * terminalevel[currentLevel][lineStage] - distancia) / 10;
        // lineY is how far ahead of the car the boundary is, in pixels; the line is drawn only
        // while it lies above the bottom edge.
        if (carY - lineY > 0) {
            g.drawLine(23, carY - lineY, 77, carY - lineY);
            // Once the line has scrolled off the bottom, the next boundary is drawn.
            if (carY - lineY >= getHeight()) {
                lineStage++;
            }
        }

        for (int i = 0; i < bombas.size(); i++) {
            Car bomb = (Car) bombas.elementAt(i);
            if (bomb.state == Car.STATE_DONE) {
                g.drawImage(explosionImages[bomb.kind][bomb.explosionTicks], bomb.x, bomb.screenY,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(enemyImages[bomb.imageIndex], bomb.x, bomb.screenY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.drawImage(carImage, carX, carY, Graphics.TOP | Graphics.LEFT);

        // Ingame text "velocidad"
        g.drawString("" + vel * 3, getWidth(), getHeight() - 3, Graphics.RIGHT | Graphics.BOTTOM);

        String pad;
        // Pads seconds to two digits, e.g. 65 seconds shows as 1:05.
        if (timeLeft % 60 < 10) {
            pad = "0";
        } else {
            pad = "";
        }
        g.drawString("" + timeLeft / 60 + ":" + pad + timeLeft % 60, getWidth(), 0, Graphics.RIGHT | Graphics.TOP);

        if (msgType > 0) {
            // Messages over type 100 are a steady box and stay until a key press clears them.
            if (msgType > 100) {
                g.setColor(255, 255, 255);
                int boxHeight = 15;
                if (juegoover) {
                    boxHeight = 25;
                }
                g.fillRect(5, 30, 91, boxHeight);
                g.setColor(0, 0, 0);
                g.drawRect(5, 30, 91, boxHeight);
                g.drawString(msg, 50, 42, Graphics.HCENTER | Graphics.BASELINE);
            } else {
                // Other messages blink on every second pass and end when msgCtr reaches 30;
                // starting at 10 leaves 20 passes.
                msgCtr++;
                // blinking message
                if (msgCtr % 2 == 0) {
                    if (msgCtr < 30) {
                        g.drawString(msg, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
                        messageTime = System.currentTimeMillis();
                    }
                    // The end of a game over or win message is what hands the score to the midlet.
                    if (msgCtr == 30) {
                        msgType = 0;
                        if (juegoover) {
                            midlet.gameFinished(botin);
                        }
                    }
                }
            }
        }

        if (!juegoover) {
            g.drawString("" + botin, 0, 0, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawString("Score: " + botin, getWidth() / 2, getHeight() / 2 + 12, Graphics.HCENTER | Graphics.BASELINE);
        }
        repaint();
    }

    private void setmsg(String msg, int type) {
        this.msg = msg;
        msgCtr = 0;
        msgType = type;
        // A boxed message also stops play until a key press.
        if (msgType > 100) {
            reanudar = true;
        }
    }

    /**
     * Maps key presses to steering and throttle requests, and uses a press after a wait to resume
     * play.
     */
    public void keyPressed(int keyCode) {
        try {
            // Only a press with no key held ends the wait. After a completed level this starts the
            // next one; inicianivel sets reanudar again, so play waits for one more press, which
            // turns its GET READY into GO!. Any other message is cleared.
            if (botonpresionado == 0 && reanudar) {
                reanudar = false;
                if (levelComplete) {
                    inicianivel(currentLevel);
                } else if (msgType == 1) {
                    msgType = 2;
                    msg = "GO!";
                    msgCtr = 10;
                } else {
                    msgType = 0;
                }
            }
            botonpresionado = keyCode;
            // Keys 1, 3, 7 and 9 combine throttle and steering; 4 and 6 only steer; 2 only
            // accelerates; 8 and 5 brake.
            if (botonpresionado == KEY_NUM1) {
                accel = 1;
                mov = 2;
            } else if (botonpresionado == KEY_NUM3) {
                accel = 1;
                mov = 5;
            } else if (botonpresionado == KEY_NUM7) {
                accel = 6;
                mov = 2;
            } else if (botonpresionado == KEY_NUM9) {
                accel = 6;
                mov = 5;
            } else if (botonpresionado == KEY_NUM4) {
                mov = 2;
            } else if (botonpresionado == KEY_NUM6) {
                mov = 5;
            } else if (botonpresionado == KEY_NUM2) {
                accel = 1;
            } else if (botonpresionado != KEY_NUM8 && botonpresionado != KEY_NUM5) {
                // Other keys go through game actions; only UP and DOWN set throttle and only LEFT
                // and RIGHT set steering, all others are ignored.
                if (botonpresionado != getKeyCode(UP) && botonpresionado != getKeyCode(DOWN)) {
                    if (botonpresionado == getKeyCode(RIGHT) || botonpresionado == getKeyCode(LEFT)) {
                        mov = getGameAction(botonpresionado);
                    }
                } else {
                    accel = getGameAction(botonpresionado);
                }
            } else {
                accel = 6;
            }
        } catch (Exception e) {
            System.out.println("key " + e);
        }
    }

    /**
     * Any release clears all requests, even if another key is still held.
     */
    public void keyReleased(int keyCode) {
        accel = 0;
        mov = 0;
        botonpresionado = 0;
    }

    /**
     * Losing the screen shows a boxed PAUSED message, which stops play until a key press.
     */
    public void hideNotify() {
        setmsg("PAUSED", 101);
    }

    public void paint(Graphics g) {
        if (backBuffer == null) {
            return;
        }
        // While loading, the progress bar is drawn into backBuffer before the blit, e.g. 50
        // percent fills half of the inner width.
        if (loading) {
            Graphics bg = backBuffer.getGraphics();
            bg.setFont(font);
            bg.setColor(255, 255, 255);
            bg.fillRect(0, 0, getWidth(), getHeight());
            bg.setColor(0, 0, 0);
            bg.drawString("loading...", getWidth() / 2, 25, Graphics.BASELINE | Graphics.HCENTER);
            bg.drawRect(20, 30, getWidth() - 40, 9);
            bg.fillRect(24, 33, (getWidth() - 48) * loadProgress / 100, 4);
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
}
