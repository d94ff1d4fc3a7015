import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game jar in MicroEmulator's headless host, in this JVM, with a 128 x 160 screen and
 * record stores kept on disk, and drives it through its GameScreen as a phone's keys would.
 * What a test checks it reads from GameEngine's own fields.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final File STORES = new File(System.getProperty("user.home"), ".microemulator/suite-Racing");

    final Object midlet;
    final Class<?> game;
    final Object canvas;

    private Phone() throws Exception {
        midlet = MIDletBridge.getCurrentMIDlet();
        game = midlet.getClass();
        canvas = get("canvas");
    }

    /** Starts the game; with fresh, its record stores are deleted first. Returns once the language list is up. */
    static Phone start(boolean fresh) throws Exception {
        if (fresh) {
            File[] stores = STORES.listFiles();
            for (int i = 0; stores != null && i < stores.length; i++) {
                stores[i].delete();
            }
        }
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "128", "160", System.getProperty("game.jar")});
        Phone phone = new Phone();
        phone.waitFor(() -> phone.kind() == 0, 30000);
        phone.settle();
        return phone;
    }

    /** Ends the MIDlet as the phone would, so the next start loads a new one. */
    void stop() throws Exception {
        game.getMethod("destroyApp", boolean.class).invoke(midlet, true);
        Thread.sleep(200);
    }

    @SuppressWarnings("unchecked")
    <T> T get(String name) throws Exception {
        Field field = game.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(null);
    }

    void set(String name, Object value) throws Exception {
        Field field = game.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private void key(String method, int code) throws Exception {
        Method m = canvas.getClass().getMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(canvas, code);
    }

    /** Presses and releases a key, then waits until the screen it leads to has finished its transition. */
    void press(int code) throws Exception {
        key("keyPressed", code);
        key("keyReleased", code);
        settle();
    }

    void down(int code) throws Exception {
        key("keyPressed", code);
    }

    void up(int code) throws Exception {
        key("keyReleased", code);
    }

    /** Presses each key in turn. */
    void type(int... codes) throws Exception {
        for (int code : codes) {
            press(code);
        }
    }

    /** The active screen's slot. */
    int slot() throws Exception {
        return this.<int[]>get("activeIds")[0];
    }

    /** The screen type of the active slot (actionTypes: 1 race, 2 list, 3 option frame, 5 loading, …). */
    int type() throws Exception {
        return this.<int[]>get("actionTypes")[slot()];
    }

    /** The kind the active screen answers to handleCommand with. */
    int kind() throws Exception {
        int slot = slot();
        return slot < 0 ? -1 : this.<int[]>get("itemIds")[slot];
    }

    String text(int index) throws Exception {
        return this.<String[]>get("labels2")[index];
    }

    /** Waits until no transition runs and no loading queue is open. */
    void settle() throws Exception {
        waitFor(() -> (Integer) get("fadeMode") == 0 && (Integer) get("cursorIndex") <= 0 && type() != 5, 30000);
    }

    void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen type " + type() + " kind " + kind());
            }
            Thread.sleep(20);
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }
}
