/*
 * Loads the warm-up track's data once into a started game, then calls GameEngine's private static
 * track and collision methods and Racer's contact methods directly, with no race running.
 * Positions are fixed point with U = 65536 per unit, so the class comment's z and lateral values
 * become multiples of U. All tests share one phone and its static fields: one moves the camera's z
 * and another replaces actors, so a test that reads those fields must set them first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a race rests on, asked of the running game on the warm-up track (tracks/18.txt): its
 * points lie at z 0, 2, 26, 43 (curve 0.4), 60, 93, 103 (0.5), 114, 154 (refill line at 3.5..5 and a
 * raised island at 5.4..6), 174 and 200; the corridor a car is held in runs from -7 to 7, the road
 * from -6 to 6 with kerbs beyond, and cones (type 5) stand at 6.6 between z 29 and 57.
 */
public class TrackRulesIT {
    private static final int U = 65536;
    private static final Class<?>[] INT = {int.class};
    private static Phone phone;

    @BeforeClass
    public static void loadTheWarmUpTrack() throws Throwable {
        phone = Phone.start(true);
        // Track ids run from 83 to 101, so 101 is tracks/18.txt.
        InputStream in = (InputStream) phone.call("openResource", InputStream.class, INT, 101);
        phone.call("loadLevelData", void.class, new Class<?>[] {DataInputStream.class}, new DataInputStream(in));
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.stop();
    }

    /**
     * Boxes every argument as an int so that the method type matches a static method that takes
     * only ints.
     */
    private static int query(String name, int... args) throws Throwable {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        return (Integer) phone.call(name, int.class, types, values);
    }

    @Test
    public void segmentsAreFoundAroundTheLap() throws Throwable {
        // Points at z 0, 2, 26 and 43 start segments 0 to 3, so z 43 opens segment 3 and one below
        // it lies in segment 2; the second argument is a start hint.
        assertEquals(3, query("findSegment", 43 * U, 0));
        assertEquals(2, query("findSegment", 43 * U - 1, 0));
        // Hint 7 starts at z 114, past z 30, so the search falls back and finds segment 2 (26 to
        // 43).
        assertEquals("a hint past z is not trusted", 2, query("findSegment", 30 * U, 7));
        // The lap is 200 long, so z 243 is z 43 on the next lap.
        assertEquals("the next lap", 3, query("findSegment", 243 * U, 0));
        // Below z 0 wraps to the last segment, 9, from z 174 to z 200.
        assertEquals("before the start line", 9, query("findSegment", -U, 0));
    }

    @Test
    public void curvesRunStraightBetweenPointsAndBendTheRoadTheirWay() throws Throwable {
        // z 34.5 lies halfway from 26 to 43, so the curve rises halfway from 0 to point 3's 0.4,
        // giving 0.2 (U / 5) within 1.
        assertEquals(U / 5, query("curveAt", 34 * U + U / 2, 2), 1);
        // Segment 4 runs from 60 to 93, and neither end has a curve.
        assertEquals(0, query("curveAt", 80 * U, 4));
        // With the camera at z 30, a stretch 15 units ahead runs into the 0.4 curve at 43 and
        // shifts the road by more than 2 units.
        phone.<int[]>get("camera")[2] = 30 * U;
        assertTrue("a right curve ahead moves the road right", query("scaledLength", 15 * U, 2) > 2 * U);
        phone.<int[]>get("camera")[2] = 65 * U;
        assertEquals("a straight ahead does not", 0, query("scaledLength", 15 * U, 4));
    }

    @Test
    public void theCorridorHoldsTheCarAndTheGroundUnderItCounts() throws Throwable {
        // The corridor ends at 7, so a car spanning 5.5 to 7.5 goes back by 0.5; one spanning -8
        // to -6 goes forward by 1; and -6 to -4 stays put.
        assertEquals("a car past the right edge goes back", -U / 2, query("wallOffset", 5 * U + U / 2, 7 * U + U / 2, 80 * U, 81 * U, 0, 80 * U, 4));
        assertEquals("and one past the left edge", U, query("wallOffset", -8 * U, -6 * U, 80 * U, 81 * U, 0, 80 * U, 4));
        assertEquals("inside it stays", 0, query("wallOffset", -6 * U, -4 * U, 80 * U, 81 * U, 0, 80 * U, 4));
        assertEquals("road", 0, query("surfaceAt", 4, 0, 80 * U));
        // At 6.5, past the road's edge at 6, the kerb reads 19661, about 0.3 U.
        assertEquals("kerb", 19661, query("surfaceAt", 4, 6 * U + U / 2, 80 * U));
        // Segment 8 runs from 154 to 174; at z 160, lateral 4 lies on the refill line (3.5 to 5),
        // so bit 0 is set.
        assertEquals("the refill line", 1, query("tileFlags", 8, 4 * U, 160 * U) & 1);
        assertEquals("beside it", 0, query("tileFlags", 8, 0, 160 * U) & 1);
        // A car spanning 4.8 to 6.8 meets the island (5.4 to 6) and is pushed 6 - 4.8 = 1.2 units,
        // to the island's far edge at 6.
        assertEquals("the raised island pushes out to its nearer side", 6 * U - (4 * U + U * 8 / 10),
                query("obstaclePush", 4 * U + U * 8 / 10, 6 * U + U * 8 / 10, 160 * U, 8));
        assertEquals(0, query("obstaclePush", -U, U, 160 * U, 8));
    }

    @Test
    public void conesStopACarHeadOnAndPushAGrazingOne() throws Throwable {
        int cone = 29 * U;
        // The sweep goes from z 28 to z 30 over the cone at 29, at constant lateral 6.6, the
        // cone's own lateral, with a car width of 2U.
        int[] headOn = (int[]) phone.call("sweepCollision", int[].class, new Class<?>[] {int.class, int.class, int.class, int.class, int.class, int.class},
                cone - U, cone + U, 6 * U + U * 6 / 10, 6 * U + U * 6 / 10, 2 * U, 0);
        assertEquals(131072, headOn[0]);
        assertEquals("moved back to just before it", -U - 1, headOn[1]);
        int[] graze = (int[]) phone.call("sweepCollision", int[].class, new Class<?>[] {int.class, int.class, int.class, int.class, int.class, int.class},
                cone - U, cone + U, 5 * U, 5 * U, 2 * U, 0);
        int halfCone = 109525 >> 1;
        // At lateral 5 the car grazes the cone and is pushed until its edge, U from its centre,
        // meets the cone's edge, halfCone from 6.6; the result is a negative shift.
        assertEquals("pushed clear of the cone", 6 * U + U * 6 / 10 - halfCone - U - 5 * U, graze[0], 1);
        // At lateral 0 the car is far from the cones, so both results are 0.
        int[] clear = (int[]) phone.call("sweepCollision", int[].class, new Class<?>[] {int.class, int.class, int.class, int.class, int.class, int.class},
                cone - U, cone + U, 0, 0, 2 * U, 0);
        assertArrayEquals(new int[] {0, 0}, new int[] {clear[0], clear[1]});
    }

    @Test
    public void contactsCostEnergyAndRanksFollowTheTrack() throws Throwable {
        Class<?> racer = Class.forName("Racer", true, phone.game.getClassLoader());
        MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(racer, MethodHandles.lookup());
        Object cars = Array.newInstance(racer, 3);
        for (int i = 0; i < 3; i++) {
            // Each car gets its own driver Racer attached, and initDefaults sets the car's
            // starting values, including its energy below 100U.
            Object car = lookup.findConstructor(racer, MethodType.methodType(void.class)).invoke();
            Object driver = lookup.findConstructor(racer, MethodType.methodType(void.class)).invoke();
            lookup.findVirtual(racer, "attach", MethodType.methodType(void.class, int.class, racer, String.class, int.class)).invoke(driver, 0, car, "", 0);
            lookup.findVirtual(racer, "initDefaults", MethodType.methodType(void.class)).invoke(car);
            Array.set(cars, i, car);
        }
        // computeRanks reads actors, so the three cars must replace the game's own.
        phone.set("actors", cars);
        Object a = Array.get(cars, 1);
        Object b = Array.get(cars, 2);
        // side by side, overlapping, one faster
        put(a, 10 * U, 10 * U, 0, 10 * U);
        put(b, 10 * U, 10 * U, U, 6 * U);
        int state = (Integer) lookup.findVirtual(racer, "classifyPosition", MethodType.methodType(int.class, racer)).invoke(a, b);
        assertTrue("a side contact", state == 1 || state == 2);
        lookup.findVirtual(racer, "resolveContact", MethodType.methodType(void.class, racer, int.class)).invoke(a, b, state);
        assertTrue("both lose energy", Phone.field(a, "energy") < 100 * U && Phone.field(b, "energy") < 100 * U);
        assertEquals("and share their speed", 8 * U, Phone.field(a, "speed"));
        // one running into the other from behind
        put(a, 20 * U, 20 * U, 0, 12 * U);
        put(b, 22 * U, 22 * U, 0, 10 * U);
        assertEquals(3, (int) (Integer) lookup.findVirtual(racer, "classifyPosition", MethodType.methodType(int.class, racer)).invoke(a, b));
        lookup.findVirtual(racer, "resolveContact", MethodType.methodType(void.class, racer, int.class)).invoke(a, b, 3);
        // 98303 is 1.5U less 1, so a ends just over one and a half units behind b; its speed
        // becomes about 0.9 * 10U = 589824, within 8.
        assertEquals("put behind", 22 * U - 98303, Phone.field(a, "trackPos"));
        assertEquals("at nine tenths of its speed", 10 * U - 65530, Phone.field(a, "speed"), 8);
        // the car behind runs into the faster one ahead: it loses energy by the speed between them
        put(a, 22 * U, 22 * U, 0, 12 * U);
        put(b, 20 * U, 20 * U, 0, 11 * U);
        assertEquals(4, (int) (Integer) lookup.findVirtual(racer, "classifyPosition", MethodType.methodType(int.class, racer)).invoke(a, b));
        int energy = Phone.field(b, "energy");
        lookup.findVirtual(racer, "resolveContact", MethodType.methodType(void.class, racer, int.class)).invoke(a, b, 4);
        // b loses 26214, that is 0.4U, for a speed gap of U.
        assertEquals("as the car ahead does from behind", energy - 26214, Phone.field(b, "energy"));
        // trackPos 100, 300 and 200 must rank 3, 1 and 2, so the furthest along comes first.
        put(Array.get(cars, 0), 100, 100, 0, 0);
        put(a, 300, 300, 0, 0);
        put(b, 200, 200, 0, 0);
        phone.call("computeRanks", void.class, new Class<?>[0]);
        assertArrayEquals(new int[] {3, 1, 2}, new int[] {Phone.field(Array.get(cars, 0), "rank"), Phone.field(a, "rank"), Phone.field(b, "rank")});
    }

    /**
     * Sets four int fields of a Racer by name through reflection.
     */
    private static void put(Object car, int trackPos, int prevTrackPos, int lateral, int speed) throws Exception {
        for (Object[] value : new Object[][] {{"trackPos", trackPos}, {"prevTrackPos", prevTrackPos}, {"lateral", lateral}, {"speed", speed}}) {
            Field field = car.getClass().getDeclaredField((String) value[0]);
            field.setAccessible(true);
            field.setInt(car, (Integer) value[1]);
        }
    }
}
