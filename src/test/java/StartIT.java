/*
 * Starts the game from fresh stores and checks that loading ends on an option frame holding the
 * five-language list, with every queued load done.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartIT {
    @Test
    public void loadingEndsOnTheLanguageList() throws Exception {
        Phone phone = Phone.start(true);
        try {
            assertEquals("an option frame", 3, phone.type());
            // contentSlot maps the frame's slot to the slot of what it holds.
            int list = phone.<int[]>get("contentSlot")[phone.slot()];
            assertEquals("holding a list", 2, phone.<int[]>get("actionTypes")[list]);
            assertArrayEquals(new String[] {"English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol"}, phone.get("itemTexts"));
            assertEquals("every queued load ran", phone.<Integer>get("queueSize"), phone.get("queueDone"));
        } finally {
            phone.stop();
        }
    }
}
