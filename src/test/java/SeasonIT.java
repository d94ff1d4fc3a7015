/*
 * Plays the season mode, the third game mode. toNameEntry opens every track with the UNLOCKALL
 * code and reaches the name entry. One test types a name by multi-tap and reads it back after a
 * restart; the other picks a team and track 16, sets up the car, and runs qualifying and two races
 * with the FINISH code. It then checks the grid order, the points and the trophy at the season's
 * end. Along the way it renders one frame by hand with the markers removed, holding the screen's
 * lock so the frame loop cannot run between the swap and the restore.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A season: the name typed on the digit keys, team, track, setup, qualifying, races, tables, end. */
public class SeasonIT {
    /** From the main menu with every track open to the name entry of a season. */
    private static Phone toNameEntry() throws Throwable {
        Phone phone = Phone.toMainMenu();
        phone.type(Phone.digits("UNLOCKALL"));
        // Play, two DOWNs to the third mode, and FIRE.
        phone.type(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("the name entry", 4, phone.kind());
        return phone;
    }

    @Test
    public void theNameIsTypedByMultiTapAndKept() throws Throwable {
        Phone phone = toNameEntry();
        // With nothing typed, SOFT_LEFT leaves the name entry up.
        phone.press(Phone.SOFT_LEFT);
        assertEquals("an empty name cannot be kept", 4, phone.kind());
        // Key 2 pressed twice gives B, RIGHT ends the letter at once, and key 6 pressed three
        // times gives O.
        phone.type('2', '2', Phone.RIGHT, '6', '6', '6');
        assertEquals("BO", phone.get("inputBuffer").toString());
        // With no RIGHT after the O, the caret moves on only after its pause, so this waits for
        // that.
        phone.waitFor(() -> (Integer) phone.get("caretPosition") == 2, 5000);
        phone.type('2', '2', '2');
        assertEquals("BOC", phone.get("inputBuffer").toString());
        // Key 2 pressed three times gave C, and LEFT deletes it.
        phone.press(Phone.LEFT);
        assertEquals("BO", phone.get("inputBuffer").toString());
        // One press each on keys 7, 8, 9, 3 and 4 adds P, T, W, D and G, reaching seven letters,
        // so the J from key 5 is dropped.
        phone.type('7', Phone.RIGHT, '8', Phone.RIGHT, '9', Phone.RIGHT, '3', Phone.RIGHT, '4', Phone.RIGHT, '5');
        assertEquals("seven letters at most", "BOPTWDG", phone.get("inputBuffer").toString());
        phone.press(Phone.SOFT_LEFT);
        assertEquals("the team list", 5, phone.kind());
        phone.stop();
        Phone restarted = Phone.start(false);
        // playerName is reloaded from the kept stores.
        assertEquals("BOPTWDG", restarted.get("playerName"));
        restarted.stop();
    }

    /** Waits for the race's start, ends it with the FINISH code and waits for the table that follows. */
    private static void race(Phone phone) throws Throwable {
        phone.waitFor(() -> (Integer) phone.get("racePhase") == 2, 20000);
        phone.type(Phone.digits("FINISH"));
        phone.settle();
    }

    @Test
    public void aSeasonRunsFromTheChosenTrackToItsEnd() throws Throwable {
        Phone phone = toNameEntry();
        // Key 5 names the player J, SOFT_LEFT keeps it, and three DOWNs then FIRE pick the fourth
        // team, index 3.
        phone.type('5', Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Object[] drivers = phone.get("drivers");
        assertEquals("22 drivers", 22, drivers.length);
        assertEquals("the player joined team 3", 3, Phone.field(drivers[0], "team"));
        // enabledFlags now holds the 18 track flags; inverting them gives all false only if every
        // track is open.
        assertArrayEquals("every track is open", new boolean[18], invert(phone.<boolean[]>get("enabledFlags")));
        // Two UPs from the first of the 18 tracks wrap to index 16, then FIRE and SOFT_LEFT open
        // its setup.
        phone.type(Phone.UP, Phone.UP, Phone.FIRE, Phone.SOFT_LEFT);
        assertEquals("the car setup of track 16", 8, phone.kind());
        assertEquals(16, (int) phone.<Integer>get("level"));
        phone.press(Phone.LEFT);
        phone.press(Phone.SOFT_LEFT);
        Object car = phone.<Object[]>get("actors")[0];
        // LEFT changed a setup value; the expected speed is 983040 + 2 * 1310 * 15 = 983040 +
        // 39300 = 1022340.
        assertEquals("the setup's power gives speed", 983040 + 2 * 1310 * 15, Phone.field(car, "baseTopSpeed"));
        assertEquals("qualifying: one lap", 1, (int) phone.<Integer>get("laps"));
        assertTrue("in the team's colours", (Integer) phone.get("cockpitImage") >= 70);
        race(phone);
        assertEquals("the qualifying result", 11, phone.kind());
        // order lists actor indices by place, so the finish times along it must never fall.
        int[] grid = phone.get("order");
        Object[] cars = phone.get("actors");
        for (int i = 1; i < grid.length; i++) {
            assertTrue("the grid follows the times", Phone.field(cars[grid[i - 1]], "finishTime") <= Phone.field(cars[grid[i]], "finishTime"));
        }
        // Three SOFT_LEFTs lead past the qualifying result into the three-lap race.
        phone.type(Phone.SOFT_LEFT, Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        assertEquals("the race: three laps", 3, (int) phone.<Integer>get("laps"));
        phone.waitFor(() -> {
            for (Object other : cars) {
                // camera[2] is the camera's z; a car 1 to 14 units (65536 each) ahead of it is in
                // view, so the frame rendered below draws cars.
                int ahead = Phone.field(other, "trackPos") - phone.<int[]>get("camera")[2];
                if (ahead > 65536 && ahead < 14 * 65536) {
                    return true;
                }
            }
            return false;
        }, 60000);
        synchronized (phone.canvas) {
            // a track with no markers, as loadLevelData leaves one, is drawn with cars in view
            int[] markerZ = phone.get("markerZ");
            int count = phone.get("markerCount");
            // markerHint is saved and put back as well, so the race continues with its values from
            // before the render.
            int hint = phone.get("markerHint");
            phone.set("markerZ", new int[0]);
            phone.set("markerCount", 0);
            // An off-screen 128 x 160 image matches the phone's screen.
            phone.call("render", void.class, new Class<?>[] {Graphics.class}, Image.createImage(128, 160).getGraphics());
            phone.set("markerZ", markerZ);
            phone.set("markerCount", count);
            phone.set("markerHint", hint);
        }
        race(phone);
        assertEquals("the race result", 12, phone.kind());
        assertEquals("the points of eight places", 39, points(phone));
        phone.type(Phone.SOFT_LEFT, Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        assertEquals("on to track 17", 17, (int) phone.<Integer>get("level"));
        race(phone);
        phone.type(Phone.SOFT_LEFT, Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        race(phone);
        assertEquals(78, points(phone));
        phone.press(Phone.SOFT_LEFT);
        // Track 17 is the last race here, so leaving its result leads to the season's end, kind
        // 10.
        assertEquals("the season's end", 10, phone.kind());
        int place = 0;
        for (Object driver : phone.<Object[]>get("drivers")) {
            // place counts the drivers with more points than the player: for example, two of them
            // give place 2 and cell 37, and three or more give cell 38.
            place += Phone.field(driver, "points") > Phone.field(drivers[0], "points") ? 1 : 0;
        }
        assertEquals("the trophy of the player's place", new int[] {37, 37, 37, 38}[Math.min(place, 3)], (int) phone.<Integer>get("trophyCell"));
        phone.press(Phone.SOFT_LEFT);
        assertEquals("the main menu", 2, phone.kind());
        phone.stop();
    }

    private static boolean[] invert(boolean[] flags) {
        boolean[] inverted = new boolean[flags.length];
        for (int i = 0; i < flags.length; i++) {
            inverted[i] = !flags[i];
        }
        return inverted;
    }

    private static int points(Phone phone) throws Exception {
        int sum = 0;
        for (Object driver : phone.<Object[]>get("drivers")) {
            sum += Phone.field(driver, "points");
        }
        return sum;
    }
}
