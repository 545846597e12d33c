package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import engine.midlet.nokia7650.Start;

/**
 * Runs the MIDlet headless in MicroEmulator, and steps a GameScreen frame by frame the way
 * GameScreen2.run does, with reflection to read and set its private state.
 */
public final class GameDriver {

    public final GameScreen game;
    /**
     * Frames paint into an off-screen image the size of the emulated display.
     */
    private final Graphics graphics = Image.createImage(240, 320).getGraphics();

    private GameDriver(GameScreen game) {
        this.game = game;
    }

    /** Starts the MIDlet anew, ending the one that runs; the record store is kept. */
    public static Start start() throws Exception {
        // The running MIDlet is ended first, so only one MIDlet uses the record store at a time.
        Object old = MIDletBridge.getCurrentMIDlet();
        if (old instanceof Start) {
            ((Start) old).game.quit();
        }
        // Headless.main starts the emulator once per JVM. Later starts reinitialise the MIDlet on
        // the emulator already running.
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                    "engine.midlet.nokia7650.Start"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        return (Start) MIDletBridge.getCurrentMIDlet();
    }

    /** A new screen, built as Start builds it, stepped by this driver instead of its thread. */
    public static GameDriver create() throws Exception {
        // A new MIDlet is started only when none is running, so tests that call create share one
        // MIDlet and its record store.
        if (!(MIDletBridge.getCurrentMIDlet() instanceof Start)) {
            start();
        }
        // This screen is not driven by the MIDlet's thread; only frames advances it.
        return new GameDriver(new GameScreen());
    }

    /** A key press and release on the running MIDlet, as the emulator delivers them. */
    public static void press(int key) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        // The pause lets the MIDlet's own loop run about three frames at 15 a second with the key
        // held, and the second pause covers the release.
        Thread.sleep(200);
        display.keyReleased(key);
        Thread.sleep(100);
    }

    /** Waits up to ten seconds for the running MIDlet's screen to reach a state. */
    public static boolean waitFor(GameScreen screen, int state) throws InterruptedException {
        // 500 checks, 20 ms apart, make the ten seconds.
        for (int i = 0; i < 500 && screen.initStep != state; i++) {
            Thread.sleep(20);
        }
        return screen.initStep == state;
    }

    /** One frame of GameScreen2.run: update, then paint. */
    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            // As in the game loop, updates wait for screenReady, but painting happens every frame.
            if (game.screenReady) {
                game.updateFrame();
            }
            game.paint(graphics);
        }
    }

    /** Runs frames until the state is reached, at most limit frames. */
    public boolean until(int state, int limit) {
        for (int i = 0; i < limit && game.initStep != state; i++) {
            frames(1);
        }
        return game.initStep == state;
    }

    /** Presses a key for one frame. */
    public void tap(int key) {
        // The key is pressed before the frame and released after it, so the frame sees it held.
        game.keyPress_m(key);
        frames(1);
        game.keyReleas_m(key);
    }

    /** Title, loading and main menu. */
    public GameDriver toMenu() {
        until(2, 100);
        return this;
    }

    /** From the main menu: difficulty, ship, then a level under way. */
    public GameDriver toPlay(int difficulty) {
        toMenu();
        // The difficulty is set between the first and second select, so it overrides the menu's
        // choice.
        tap(-5);
        set("difficulty", difficulty);
        tap(-5);
        tap(-5);
        until(3, 10);
        return begin();
    }

    /** The select press that a level waits for, then its intro banner. */
    public GameDriver begin() {
        tap(-5);
        frames(31);
        return this;
    }

    public int getInt(String name) {
        return ((Number) get(game, name)).intValue();
    }

    public Object get(String name) {
        return get(game, name);
    }

    public void set(String name, Object value) {
        set(game, name, value);
    }

    public Object call(String name, Object... args) {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            // The first method matching the name and argument count is called. Overloads with the
            // same count are not told apart.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(game, args);
                } catch (Exception e) {
                    // Checked exceptions are wrapped so that tests need not declare them.
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    public static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object owner, String name) {
        // The search walks up the superclasses, so fields declared in a parent class are found
        // too.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new IllegalArgumentException(name);
    }
}
