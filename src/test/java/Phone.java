import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game jar in MicroEmulator's headless host, in this JVM, with a 128 x 160 screen and
 * record stores kept on disk, and drives it through its GameScreen as a phone's keys would.
 * What a test checks it reads from GameEngine's own fields.
 */
final class Phone {
    /**
     * The digit keys are not listed here; they are sent as their character codes '0' to '9', as
     * digits() and the tests' chars show.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * These are MicroEmulator's file record stores for this suite; start(true) deletes them.
     */
    static final File STORES = new File(System.getProperty("user.home"), ".microemulator/suite-Racing");

    final Object midlet;
    final Class<?> game;
    final Object canvas;
    private final MethodHandle pressed;
    private final MethodHandle released;

    private Phone() throws Exception {
        // Headless.main has just started the MIDlet, and its own class is GameEngine, whose static
        // fields get() reads.
        midlet = MIDletBridge.getCurrentMIDlet();
        game = midlet.getClass();
        canvas = get("canvas");
        // method handles: reflection would define accessor classes the MIDlet's class loader cannot link
        MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(canvas.getClass(), MethodHandles.lookup());
        pressed = lookup.findVirtual(canvas.getClass(), "keyPressed", MethodType.methodType(void.class, int.class));
        released = lookup.findVirtual(canvas.getClass(), "keyReleased", MethodType.methodType(void.class, int.class));
    }

    /** Starts the game; with fresh, its record stores are deleted first. Returns once the language list is up. */
    static Phone start(boolean fresh) throws Exception {
        if (fresh) {
            // listFiles gives null while the directory does not exist yet, and the loop then
            // deletes nothing.
            File[] stores = STORES.listFiles();
            for (int i = 0; stores != null && i < stores.length; i++) {
                stores[i].delete();
            }
        }
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "128", "160", System.getProperty("game.jar")});
        Phone phone = new Phone();
        // Kind 0 is the language list; 30 s leaves time for the start-up loading queue.
        phone.waitFor(() -> phone.kind() == 0, 30000);
        phone.settle();
        return phone;
    }

    /** Ends the MIDlet as the phone would, so the next start loads a new one. */
    void stop() throws Exception {
        // The pause gives the old MIDlet time to end before a test starts another one.
        game.getMethod("destroyApp", boolean.class).invoke(midlet, true);
        Thread.sleep(200);
    }

    @SuppressWarnings("unchecked")
    <T> T get(String name) throws Exception {
        Field field = game.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(null);
    }

    /** Tells the game's screen it was hidden (hideNotify) or shown again (showNotify). */
    void notify(String which) throws Throwable {
        MethodHandles.privateLookupIn(canvas.getClass(), MethodHandles.lookup())
                .findVirtual(canvas.getClass(), which, MethodType.methodType(void.class)).invoke(canvas);
    }

    /** A static field of GameScreen. */
    Object screen(String name) throws Exception {
        Field field = canvas.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Like get(), it works only on static fields.
     */
    void set(String name, Object value) throws Exception {
        Field field = game.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Presses and releases a key, then waits until the screen it leads to has finished its transition. */
    void press(int code) throws Throwable {
        // Down and up are sent back to back; a test that needs a held key calls down() and up()
        // apart.
        down(code);
        up(code);
        settle();
    }

    void down(int code) throws Throwable {
        pressed.invoke(canvas, code);
    }

    void up(int code) throws Throwable {
        released.invoke(canvas, code);
    }

    /** Presses each key in turn. */
    void type(int... codes) throws Throwable {
        for (int code : codes) {
            press(code);
        }
    }

    /** The active screen's slot. */
    int slot() throws Exception {
        // This can be negative when no screen is active; kind() maps that to -1, but type() needs
        // a screen to be up.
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
        return this.<String[]>get("strings")[index];
    }

    /** Waits until no transition has run and no loading queue has been open for 250 ms. It looks
     * between frames, under the screen's lock, as a frame may clear a fade before it starts a load. */
    void settle() throws Exception {
        // settle waits at most 30 s and needs 250 ms in a row with nothing busy; any busy reading
        // restarts the 250 ms.
        long end = System.currentTimeMillis() + 30000;
        long calm = System.currentTimeMillis();
        while (System.currentTimeMillis() - calm < 250) {
            synchronized (canvas) {
                if ((Integer) get("fadeMode") != 0 || (Integer) get("eventTime") > 0 || type() == 5) {
                    calm = System.currentTimeMillis();
                }
            }
            // It throws only if the screen was still busy after the deadline, so a screen that
            // turns calm just before it still gets its full 250 ms.
            if (calm > end) {
                throw new AssertionError("still busy on screen type " + type() + " kind " + kind());
            }
            Thread.sleep(10);
        }
    }

    /** Calls one of GameEngine's static methods. */
    Object call(String name, Class<?> result, Class<?>[] types, Object... args) throws Throwable {
        // A private lookup reaches private static methods, and invokeWithArguments unboxes the
        // boxed args to the given types.
        MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(game, MethodHandles.lookup());
        return lookup.findStatic(game, name, MethodType.methodType(result, types)).invokeWithArguments(args);
    }

    /** Starts the game with fresh record stores and goes through the language list (English) and the
     * music prompt (off) to the main menu. */
    static Phone toMainMenu() throws Throwable {
        Phone phone = start(true);
        // SOFT_LEFT keeps the preselected English, and SOFT_RIGHT answers the music prompt with
        // off.
        phone.press(SOFT_LEFT);
        phone.press(SOFT_RIGHT);
        return phone;
    }

    /** The key codes that type word the way the cheat codes read it: each letter as its phone key. */
    static int[] digits(String word) {
        int[] keys = new int[word.length()];
        for (int i = 0; i < keys.length; i++) {
            // Only the capitals A to Z map to keys; other characters index outside the table or
            // throw. For example, FINISH gives 3, 4, 6, 4, 7, 4.
            keys[i] = "22233344455566677778889999".charAt(word.charAt(i) - 'A');
        }
        return keys;
    }

    /** A field of a Racer (or any other object of the game). */
    static int field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // getInt works only on int fields.
        return field.getInt(object);
    }

    void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The check is polled every 20 ms, not under the canvas lock, so it can read a frame
        // halfway through.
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
