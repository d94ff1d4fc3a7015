/*
 * Checks the front end from fresh record stores: the language list and music prompt at startup,
 * the five main-menu items and their screens, the options list, help scrolling, about pages, and
 * the exit confirmation. Each test starts its own game through Phone, presses keys that each
 * settle before the next, and reads the active screen's kind() and GameEngine's static fields. Two
 * tests stop the game and start it again with the stores kept, to see what was saved. The text
 * wrapper is called directly through a private lookup in the game's class loader.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.junit.Test;

/** The language list, the music prompt, the main menu, options, help, about and exit. */
public class MenusIT {
    @Test
    public void aChosenLanguageIsLoadedSavedAndOfferedAgain() throws Throwable {
        Phone phone = Phone.start(true);
        // DOWN moves from English to Deutsch, and SOFT_LEFT takes it.
        phone.press(Phone.DOWN);
        phone.press(Phone.SOFT_LEFT);
        assertEquals("the music prompt", 1, phone.kind());
        // String 30 holds the menu's play item, so "Spielen" shows that the German table was
        // loaded.
        assertEquals("Spielen", phone.text(30));
        phone.stop();
        // start(false) keeps the stores, so listCursor 1 can only come from the saved language.
        phone = Phone.start(false);
        assertEquals("the saved language is preselected", 1, (int) phone.<Integer>get("listCursor"));
        phone.stop();
    }

    @Test
    public void theMusicPromptsLeftKeyTurnsMusicOn() throws Throwable {
        Phone phone = Phone.start(true);
        // The first SOFT_LEFT takes English; the second answers the music prompt with yes.
        phone.press(Phone.SOFT_LEFT);
        assertFalse(phone.<Boolean>get("musicOption"));
        phone.press(Phone.SOFT_LEFT);
        // the first music to start may hold the frame loop longer than settle waits
        phone.waitFor(() -> phone.kind() == 2, 10000);
        assertTrue("music on", phone.<Boolean>get("musicOption"));
        // 77 is the first of the sound ids 77 to 82.
        assertEquals("menu music", 77, (int) phone.<Integer>get("musicId"));
        phone.stop();
    }

    @Test
    public void theMainMenuLeadsToEachScreenAndBack() throws Throwable {
        Phone phone = Phone.toMainMenu();
        assertArrayEquals(new String[] {"Play", "Options", "Help", "About", "Exit"}, phone.get("itemTexts"));
        // The kinds of Play, Options, Help, About and Exit in menu order; going back leaves the
        // cursor on the item, so one DOWN reaches the next one.
        int[] kinds = {3, 16, 17, 18, 24};
        for (int item = 0; item < kinds.length; item++) {
            phone.press(Phone.FIRE);
            assertEquals("item " + item, kinds[item], phone.kind());
            phone.press(Phone.SOFT_RIGHT);
            assertEquals("back from item " + item, 2, phone.kind());
            phone.press(Phone.DOWN);
        }
        phone.stop();
    }

    @Test(timeout = 60000)
    public void textIsWrappedToTheWidth() throws Throwable {
        Phone phone = Phone.toMainMenu();
        // The class is looked up in the MIDlet's class loader, because that is where the game's
        // classes are defined.
        Class<?> wrapper = Class.forName("TextWrapper", true, phone.game.getClassLoader());
        MethodHandle wrap = MethodHandles.privateLookupIn(wrapper, MethodHandles.lookup())
                .findStatic(wrapper, "wrapText", MethodType.methodType(String.class, String.class, int.class, int.class));
        int font = phone.get("textFont");
        // At width 112 the words fit on one line, and the two trailing spaces are dropped.
        assertEquals("no space after the last word", "Play on", wrap.invoke("Play on  ", font, 112));
        // At width 1 no letter fits, yet each letter still gets its own line; the 60 s timeout
        // ends the test if wrapping never finishes.
        assertEquals("a letter to a line where none fits", "P\nl\na\ny", wrap.invoke("Play", font, 1));
        phone.stop();
    }

    @Test
    public void optionsChangeInPlaceAndAreKeptWithoutAStoreBefore() throws Throwable {
        Phone phone = Phone.toMainMenu();
        // The stores are deleted after start, so the option changes below must write a new store
        // instead of updating one loaded at startup.
        for (File store : Phone.STORES.listFiles()) {
            store.delete();
        }
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertArrayEquals(new String[] {"Qualifying: On", "Music: Off", "Vibration: On", "Language: English"}, phone.get("itemTexts"));
        // FIRE on each of the four items in turn toggles or cycles it, with DOWN between them.
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // Switching the language relabels every item at once, including those changed before it.
        assertArrayEquals(new String[] {"Qualifying: Aus", "Musik: An", "Vibration: Aus", "Sprache: Deutsch"}, phone.get("itemTexts"));
        assertEquals("the cursor stays on the language", 3, (int) phone.<Integer>get("listCursor"));
        assertEquals("the title too", "Optionen", phone.get("title"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, phone.kind());
        phone.stop();
        phone = Phone.start(false);
        // Qualifying and vibration come back off and the language comes back German; music is not
        // checked here.
        assertFalse(phone.<Boolean>get("qualifyingOn"));
        assertFalse(phone.<Boolean>get("vibrationOn"));
        assertEquals(1, (int) phone.<Integer>get("languageIndex"));
        phone.stop();
    }

    @Test
    public void helpScrollsAndAboutTurnsItsPages() throws Throwable {
        Phone phone = Phone.toMainMenu();
        phone.type(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue("the help text is longer than its window", phone.<Boolean>get("hasScrollbar"));
        // Pressing without releasing holds DOWN for a second, and the scroll target then has to
        // have moved past 0.
        phone.down(Phone.DOWN);
        Thread.sleep(1000);
        phone.up(Phone.DOWN);
        assertTrue("it scrolled", phone.<Integer>get("scrollTarget") > 0);
        // Back out of help, DOWN from Help to About, and FIRE.
        phone.type(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        assertEquals("about", 18, phone.kind());
        // RIGHT turns to the next page, and SOFT_LEFT turns back a page.
        phone.press(Phone.RIGHT);
        assertEquals(1, (int) phone.<Integer>get("pageIndex"));
        phone.press(Phone.SOFT_LEFT);
        assertEquals(0, (int) phone.<Integer>get("pageIndex"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(2, phone.kind());
        phone.stop();
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Throwable {
        Phone phone = Phone.toMainMenu();
        phone.type(Phone.UP, Phone.FIRE);
        assertEquals(24, phone.kind());
        phone.press(Phone.SOFT_LEFT);
        // There is no stop call, because answering yes has already ended the MIDlet and its frame
        // loop.
        assertNull("the frame loop has stopped", phone.screen("thread"));
    }
}
