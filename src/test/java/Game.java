import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GloftMOTR in the headless emulator, the way the emulator joins it (its own
 * class loader, so the game finds its data), presses keys and reads the game's state by reflection.
 * Record stores are kept in memory for the run.
 */
final class Game {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MIDlet midlet;
    final Class engine;

    private Game(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.engine = midlet.getClass().getClassLoader().loadClass("GameEngine");
    }

    /** A fresh MIDlet, started and shown; returns once the game's loop runs. */
    static Game start() throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--resizableDevice", "240", "320", "GloftMOTR", "--propertiesjad", "GloftMOTR.jad"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m != null && m != before && m.getClass().getName().equals("GloftMOTR")) {
                Game game = new Game(m);
                if (game.get("instance") != null) {
                    return game;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** Starts and answers the start-up screens: sound question (Yes), title, into the main menu. */
    static Game toMainMenu() throws Exception {
        Game game = start();
        game.waitScreen(1, 30000);
        game.press(FIRE);
        game.waitScreen(2, 5000);
        game.press(FIRE);
        game.waitScreen(3, 5000);
        return game;
    }

    Object get(String name) throws Exception {
        Field f = engine.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    void set(String name, Object value) throws Exception {
        Field f = engine.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A field of one of the game's objects. */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    /** Calls a static GameEngine method by name and argument count. */
    Object call(String name, Object... args) throws Exception {
        return call(engine, name, args);
    }

    Object call(Class owner, String name, Object... args) throws Exception {
        for (Method m : owner.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    Class type(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    int screen() throws Exception {
        return getInt("screenState");
    }

    void waitScreen(int id, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (screen() != id) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + id + " not reached; on " + screen());
            }
            Thread.sleep(20);
        }
        Thread.sleep(300); // screens take keys from their second frame on
    }

    /** Presses a key for a few frames, as the emulator's keyboard does, then lets a frame pass. */
    void press(int keyCode) throws Exception {
        key("keyPressed", keyCode);
        Thread.sleep(200);
        key("keyReleased", keyCode);
        Thread.sleep(150);
    }

    void press(int... keyCodes) throws Exception {
        for (int k : keyCodes) {
            press(k);
        }
    }

    void hold(int keyCode) throws Exception {
        key("keyPressed", keyCode);
    }

    void release(int keyCode) throws Exception {
        key("keyReleased", keyCode);
    }

    private void key(String event, int keyCode) throws Exception {
        Method m = engine.getDeclaredMethod(event, int.class);
        m.setAccessible(true);
        m.invoke(get("instance"), keyCode);
    }

    /** Ends the game's loop, as the emulator does when it closes (destroyApp). */
    void stop() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        // The emulator then shows its launcher; the next start waits for that to settle.
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
    }
}
