/*
 * Checks every resource id the game uses, 0 to 105, by passing each one to the loader that fits
 * its range and reading what it leaves in GameEngine's static tables. The ranges cover images,
 * cell sheets, palette swaps, frame sets, bitmap fonts, sounds, track files and font tables,
 * followed by all five string tables. Phone.call reaches the private static loaders through a
 * private lookup. The game is stopped in finally, so a failed assertion still ends the MIDlet
 * before the next test starts one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.Test;

/** Every resource the code names loads through the game's own loaders. */
public class ResourcesIT {
    /**
     * The parameter list of the loaders that take one int id.
     */
    private static final Class<?>[] INT = {int.class};

    @Test
    public void everyResourceLoads() throws Throwable {
        Phone phone = Phone.start(true);
        try {
            for (int id = 0; id <= 28; id++) {
                phone.call("ensureImage", int.class, INT, id);
                // imageInfo keeps three ints per image: the first must be nonzero and the second
                // positive once the image is loaded.
                assertNotEquals("image " + id, 0, phone.<int[]>get("imageInfo")[id * 3]);
                assertTrue("image " + id, phone.<int[]>get("imageInfo")[id * 3 + 1] > 0);
            }
            for (int id = 29; id <= 69; id++) {
                // ensureCell returns a cell index; its entries at +123 and +164 lie 41 apart, as
                // many as the sheet ids 29 to 69.
                int cell = (Integer) phone.call("ensureCell", int.class, INT, id);
                assertTrue("cell sheet " + id, phone.<int[]>get("cellInfo")[cell + 123] > 0 && phone.<int[]>get("cellInfo")[cell + 164] > 0);
            }
            for (int id = 70; id <= 71; id++) {
                // a palette swap makes a new image of the player's car
                byte[] palette = phone.<byte[][]>get("byteCache")[(Integer) phone.call("loadByteTable", int.class, INT, id)];
                // Recolours image 2 with the loaded palette; a first imageInfo entry of -1 marks
                // such a built image.
                int slot = (Integer) phone.call("allocImageSlot", int.class, new Class<?>[] {int.class, byte[].class}, 2, palette);
                assertEquals("recoloured car " + id, -1, phone.<int[]>get("imageInfo")[slot * 3]);
            }
            for (int id = 72; id <= 73; id++) {
                int set = (Integer) phone.call("loadFrameSet", int.class, INT, id);
                // The first of four ints per frame set must hold this fixed value, and the set
                // needs at least three frame images.
                assertEquals("frame set " + id, 1397772851, phone.<int[]>get("frameSetInfo")[set * 4]);
                assertTrue("frame set " + id, phone.<Object[][]>get("frameImages")[set].length >= 3);
            }
            for (int id = 74; id <= 76; id++) {
                int font = (Integer) phone.call("loadFont", int.class, INT, id);
                // A fontInfo value of -2 marks a bitmap font, which also needs its width table.
                assertEquals("bitmap font " + id, -2, phone.<int[]>get("fontInfo")[font]);
                assertNotNull("font widths " + id, phone.<byte[][]>get("fontWidths")[font]);
            }
            for (int id = 77; id <= 82; id++) {
                int slot = (Integer) phone.call("loadSound", int.class, INT, id);
                assertNotNull("sound " + id, phone.<Object[]>get("players")[slot]);
                // soundFormats 1 marks a MIDI sound in that player slot.
                assertEquals("a MIDI sound " + id, 1, phone.<byte[]>get("soundFormats")[slot]);
            }
            for (int id = 83; id <= 101; id++) {
                InputStream in = (InputStream) phone.call("openResource", InputStream.class, INT, id);
                // loadLevelData reads a track into GameEngine's static fields, so each track
                // replaces the one before it.
                phone.call("loadLevelData", void.class, new Class<?>[] {DataInputStream.class}, new DataInputStream(in));
                int points = phone.get("curvePointCount");
                assertTrue("track " + id, points >= 3 && (Integer) phone.get("markerCount") > 0);
                // A lap's length is the z of its last curve point.
                assertEquals("track length " + id, phone.<int[]>get("curvePointZ")[points - 1], (int) phone.<Integer>get("trackLength"));
            }
            for (int id = 102; id <= 105; id++) {
                assertNotNull("font table " + id, phone.call("readResourceBytes", byte[].class, INT, id));
            }
            String[] english = null;
            // Language 0, English, is kept as the reference: every other table must change the
            // play item, keep the same length, and leave empty exactly the entries that English
            // leaves empty.
            for (int language = 0; language < 5; language++) {
                phone.call("loadStrings", void.class, INT, language);
                String[] strings = phone.get("strings");
                if (english == null) {
                    english = strings;
                } else {
                    assertNotEquals("the menu's play item in language " + language, english[30], strings[30]);
                }
                assertEquals(english.length, strings.length);
                for (int i = 0; i < english.length; i++) {
                    assertEquals("string " + i + " of language " + language, english[i].isEmpty(), strings[i].isEmpty());
                }
            }
        } finally {
            phone.stop();
        }
    }
}
