/*
 * Harness for the emulator tests: it boots CarMidlet in MicroEmulator's headless mode and copies
 * all printed output into one buffer the tests search. Its helpers wait for a condition, read
 * private fields, reach a screen's commands and hold the game loop between frames. Waits poll
 * rather than block, because the emulator's event thread and the game thread do the work.
 */
package com.bridetro.midp.games.bombcar;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts CarMidlet in MicroEmulator's headless mode on the phone's device and records what it prints. */
public class Phone {
    /**
     * Shared by every test in the JVM and never cleared; tests note its length before an action
     * and search only what follows.
     */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static {
        // Set in the static initializer, before AWT can start.
        System.setProperty("java.awt.headless", "true");
        final PrintStream console = System.out;
        // Only println(String) is echoed to the console; other print methods write to the buffer
        // alone.
        System.setOut(new PrintStream(printed, true) {
            public void println(String line) {
                super.println(line);
                console.println(line);
            }
        });
    }

    public static CarMidlet start() throws InterruptedException {
        // The system class loader loads the midlet, so the cast below and the tests' direct field
        // access see the same CarMidlet class.
        Headless.main(new String[] {"--device", "device/device.xml", "--appclassloader", "system",
                CarMidlet.class.getName(), "--propertiesjad", "src/main/jad/BombCar.jad"});
        CarMidlet midlet = (CarMidlet) MIDletBridge.getCurrentMIDlet();
        // setCurrent takes effect on the emulator's event thread, a little later
        await("a screen", () -> current(midlet) != null);
        return midlet;
    }

    public static String printed() {
        return printed.toString();
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 300 polls of 50 ms wait about 15 seconds; the final check names what never happened.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(what, condition.getAsBoolean());
    }

    public static Displayable current(CarMidlet midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    static Object call(Displayable screen, String method) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(screen);
    }

    /**
     * getDeclaredField looks only at the owner's own class, not its superclasses; a missing field
     * fails the test as an AssertionError.
     */
    public static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Vector commands(Displayable screen) throws Exception {
        return (Vector) call(screen, "getCommands");
    }

    /** Chooses the screen's command of that type, as its soft key does. */
    public static void choose(Displayable screen, int type) throws Exception {
        // The first command of that type in the screen's list is the one chosen.
        for (Object c : commands(screen)) {
            if (((Command) c).getCommandType() == type) {
                ((CommandListener) call(screen, "getCommandListener")).commandAction((Command) c, screen);
                return;
            }
        }
        throw new AssertionError("no command of type " + type);
    }

    /** Starts a game from the title screen once it shows, and waits for level 1's GET READY. */
    public static BombCarCanvas startGame(CarMidlet midlet) throws InterruptedException {
        await("title shown", () -> field(midlet.splash, "currentPath") != null);
        midlet.commandAction(midlet.cmdStart, midlet.splash);
        BombCarCanvas game = midlet.game;
        await("GET READY", () -> "GET READY".equals(game.msg) && !game.loading && game.lTime != 0);
        return game;
    }

    /** Holds the game loop between frames (it idles while loading is set), changes the game, and lets it go on. */
    public static void between(BombCarCanvas game, Runnable change) throws InterruptedException {
        // The 400 ms sleep is all that lets a frame in progress finish; the change then runs on
        // the test thread. If it throws, loading stays set and the loop stays held.
        game.loading = true;
        Thread.sleep(400);
        change.run();
        game.loading = false;
    }
}
