/*
 * Checks a first start. The level counts, all 26 image slots, the text table and the menu data
 * must be loaded, and the first form must be a picker with two items and flag 0x400 set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartLoadsEverythingAndOffersBothLanguages() {
        GameRun.start();
        assertEquals(40, GameScreen.levelCount);
        assertEquals(30, GameScreen.bonusLevel);
        for(int slot = 0; slot < 26; slot++)
            assertNotNull("image " + slot, GMIDlet.images[slot]);
        assertEquals("Play", GameScreen.texts[4]);
        assertEquals(12, MenuScreen.menuData.length);
        Form picker = GameRun.form();
        assertTrue((picker.flags & 0x400) != 0);
        assertEquals(2, picker.items.size());
    }
}
