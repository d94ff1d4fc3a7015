/*
 * Plays career mode through the headless phone and checks it through GameEngine's static fields.
 * toCareer goes from fresh record stores to the career, and startRace waits for a race to reach
 * racePhase 2. The first test stops and restarts the game twice with the stores kept, so what it
 * reads after each restart comes from the earlier run's save. The second test uses key codes typed
 * on the digit keys to jump the career to its last race and then close it again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The career: opened by a warm-up, saved after each race to CareerStore and continued after a restart. */
public class CareerIT {
    /** From the main menu, with qualifying turned off and the career opened by its code, into the career. */
    private static Phone toCareer() throws Throwable {
        Phone phone = Phone.toMainMenu();
        // DOWN and FIRE open options, FIRE toggles their first item (qualifying), SOFT_RIGHT goes
        // back to the main menu on Options, and UP returns to Play; every press settles before the
        // next one.
        phone.type(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.SOFT_RIGHT, Phone.UP);
        phone.press(Phone.FIRE);
        // Before the unlock code, enabledFlags opens only the first game mode; index 1 is the
        // career.
        assertArrayEquals("the career waits for a warm-up", new boolean[] {true, false, false}, phone.get("enabledFlags"));
        phone.press(Phone.SOFT_RIGHT);
        // Back on the main menu, each letter of the code is sent as the key code of its phone
        // digit key.
        phone.type(Phone.digits("UNLOCKWARMUP"));
        // Play, then DOWN and FIRE pick the second game mode, which the code has just opened.
        phone.type(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        return phone;
    }

    private static void startRace(Phone phone) throws Throwable {
        phone.type(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        // racePhase 1 is the start lights, so this waits up to 20 s for the phase after them.
        phone.waitFor(() -> (Integer) phone.get("racePhase") == 2, 20000);
    }

    @Test
    public void aCareerIsSavedAndContinuedAfterARestart() throws Throwable {
        Phone phone = toCareer();
        assertEquals("a new career asks the name", 4, phone.kind());
        phone.type('2', Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE);
        assertEquals("then goes to the first race", 7, phone.kind());
        assertEquals(0, (int) phone.<Integer>get("level"));
        startRace(phone);
        // The FINISH code ends the race, and settle waits until the result screen, kind 12, is up.
        phone.type(Phone.digits("FINISH"));
        phone.settle();
        assertEquals("the race result", 12, phone.kind());
        // The standings are read before stop so they can be compared with the ones loaded after
        // the restart.
        int[] points = points(phone);
        phone.stop();

        // start(false) leaves the record stores alone, so the saved career is there to continue.
        phone = Phone.start(false);
        // SOFT_LEFT takes the preselected language, SOFT_RIGHT turns music off, and FIRE, DOWN,
        // FIRE go Play, then career.
        phone.type(Phone.SOFT_LEFT, Phone.SOFT_RIGHT, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals("continue the saved career?", 14, phone.kind());
        phone.press(Phone.SOFT_LEFT);
        assertEquals("the next race", 7, phone.kind());
        // One finished race moves the career from level 0 to level 1.
        assertEquals(1, (int) phone.<Integer>get("level"));
        assertEquals("the team", 1, Phone.field(phone.<Object[]>get("drivers")[0], "team"));
        assertArrayEquals("the points", points, points(phone));
        assertEquals("the track finished is open", 1, phone.<int[]>get("unlocked")[0]);
        assertTrue("and its best time kept", phone.<int[]>get("bestTimes")[0] > 0);
        phone.stop();

        phone = Phone.start(false);
        // The same route as before, but SOFT_RIGHT declines continuing the saved career.
        phone.type(Phone.SOFT_LEFT, Phone.SOFT_RIGHT, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.SOFT_RIGHT);
        assertEquals("start anew instead?", 15, phone.kind());
        phone.press(Phone.SOFT_LEFT);
        assertEquals("a new career asks the name again", 4, phone.kind());
        assertEquals(0, (int) phone.<Integer>get("level"));
        phone.stop();
    }

    @Test
    public void codesEndTheCareerAndCloseItAgain() throws Throwable {
        Phone phone = toCareer();
        // This time FIRE picks the first team, with no DOWN before it.
        phone.type('2', Phone.SOFT_LEFT, Phone.FIRE);
        startRace(phone);
        phone.type(Phone.digits("ENDSEASON"));
        phone.settle();
        phone.press(Phone.SOFT_LEFT);
        // After ENDSEASON, SOFT_LEFT leaves the result, and the next race is at level 17.
        assertEquals("the last race is next", 17, (int) phone.<Integer>get("level"));
        phone.type(Phone.digits("UNLOCKNONE"));
        // UNLOCKNONE clears all 19 entries of unlocked.
        assertArrayEquals(new int[19], phone.get("unlocked"));
        phone.type(Phone.SOFT_RIGHT, Phone.UP, Phone.FIRE, Phone.SOFT_LEFT, Phone.FIRE);
        // With nothing unlocked, only the first game mode is open again, as before the warm-up.
        assertArrayEquals("career and season are closed again", new boolean[] {true, false, false}, phone.get("enabledFlags"));
        phone.stop();
    }

    /**
     * Reads each driver's points in drivers order, so comparing two results checks both the values
     * and the order.
     */
    private static int[] points(Phone phone) throws Exception {
        Object[] drivers = phone.get("drivers");
        int[] points = new int[drivers.length];
        for (int i = 0; i < drivers.length; i++) {
            points[i] = Phone.field(drivers[i], "points");
        }
        return points;
    }
}
