/*
 * Runs the warm-up, the first game mode, from fresh stores. One test lets the race run to its
 * finish message without steering and checks the laps, the finish time, the opponent and what
 * finishing unlocks. The other works the race menu: it pauses, hides and shows the game, restarts,
 * and quits, then starts a season race after the UNLOCKALL code. warmUp reaches the race view with
 * two FIRE presses from the main menu. phone.type() with no keys reads the active screen type,
 * while phone.type(keys) presses those keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The warm-up race from the main menu to its result, and the race menu. */
public class RaceIT {
    private static Phone warmUp() throws Throwable {
        Phone phone = Phone.toMainMenu();
        phone.type(Phone.FIRE, Phone.FIRE);
        assertEquals("the race view", 1, phone.type());
        return phone;
    }

    @Test
    public void theWarmUpIsRacedToItsResult() throws Throwable {
        Phone phone = warmUp();
        // actors[0] is the player's car and actors[1] is the opponent.
        Object[] cars = phone.get("actors");
        assertEquals("two laps", 2, (int) phone.<Integer>get("laps"));
        assertEquals("the start lights", 1, (int) phone.<Integer>get("racePhase"));
        phone.waitFor(() -> (Integer) phone.get("racePhase") == 2, 10000);
        assertEquals("the player waits for the lights", -131072, Phone.field(cars[0], "trackPos"));
        // messageId leaves -1 when the finish message shows; 90 s covers two laps.
        phone.waitFor(() -> (Integer) phone.get("messageId") != -1, 90000);
        int length = phone.get("trackLength");
        // trackPos keeps counting across laps, so two laps means at least twice trackLength.
        assertTrue("the player drove two laps", Phone.field(cars[0], "trackPos") >= 2 * length);
        int time = Phone.field(cars[0], "finishTime");
        assertTrue("the finish time is the race clock at the line", time > 0 && time <= (Integer) phone.get("raceTime"));
        assertTrue("the opponent laps on its own", Phone.field(cars[1], "trackPos") > length);
        phone.press(Phone.SOFT_LEFT);
        assertEquals("back to the game modes", 3, phone.kind());
        // Finishing the warm-up opens the second mode and sets unlocked[18], the warm-up track's
        // index.
        assertArrayEquals("the career is open now", new boolean[] {true, true, false}, phone.get("enabledFlags"));
        assertEquals(1, phone.<int[]>get("unlocked")[18]);
        phone.stop();
    }

    @Test
    public void theRaceMenuPausesRestartsAndQuits() throws Throwable {
        Phone phone = warmUp();
        phone.waitFor(() -> (Integer) phone.get("racePhase") == 2, 10000);
        // SOFT_RIGHT opens the race menu.
        phone.press(Phone.SOFT_RIGHT);
        assertArrayEquals(new String[] {"Resume", "Restart", "Options", "Help", "Quit"}, phone.get("itemTexts"));
        int clock = phone.get("raceTime");
        Thread.sleep(500);
        // The clock reads the same after 500 ms, so the menu holds the race.
        assertEquals("the race stands still", clock, (int) phone.<Integer>get("raceTime"));
        phone.press(Phone.FIRE);
        assertEquals("resumed", 1, phone.type());
        // Hiding and then showing the screen, as a phone does on an interruption, brings up the
        // race menu, kind 20.
        phone.notify("hideNotify");
        phone.notify("showNotify");
        phone.settle();
        assertEquals("hiding the game opens the menu", 20, phone.kind());
        // DOWN to Restart, FIRE, and SOFT_LEFT to confirm.
        phone.type(Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT);
        assertEquals("restarted", 1, phone.type());
        assertEquals(0, (int) phone.<Integer>get("raceTime"));
        assertEquals("back on the grid", -131072, Phone.field(phone.<Object[]>get("actors")[0], "trackPos"));
        phone.waitFor(() -> (Integer) phone.get("messageId") != -1, 90000);
        // Three DOWNs from Resume reach Quit; the confirmation appears even while the finish
        // message is up.
        phone.type(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("asked to quit over the finish message", 21, phone.kind());
        phone.press(Phone.SOFT_LEFT);
        assertEquals("the main menu", 2, phone.kind());
        phone.type(Phone.digits("UNLOCKALL"));
        // Play, the third mode, FIRE, a one-letter name, SOFT_LEFT, then FIRE twice for the team
        // and the track; the two SOFT_LEFTs below start the race.
        phone.type(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, '5', Phone.SOFT_LEFT, Phone.FIRE, Phone.FIRE);
        phone.type(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        assertEquals("a season's race", 1, phone.type());
        assertEquals("its start lights", 1, (int) phone.<Integer>get("racePhase"));
        // The warm-up's finish message does not carry over into the new race.
        assertEquals("no message over the next race", -1, (int) phone.<Integer>get("messageId"));
        phone.stop();
    }
}
