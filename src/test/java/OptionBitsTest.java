/*
 * Checks that each option is a bit field of GMIDlet.settings selected by its mask, with values
 * shifted to the mask's lowest bit. For mask 96 (0x60, lowest bit 5), value 2 is stored as 2 << 5
 * = 0x40 after the old 0x20 is cleared, so 3, 8 and 16 stay set.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionBitsTest {

    @Test
    public void eachOptionKeepsToItsMaskShiftedToTheMasksLowestBit() {
        GMIDlet.settings = 3 | 8 | 16 | 1 << 5;
        GMIDlet.setOption(96, 2);
        assertEquals(2, GMIDlet.getOption(96));
        assertEquals(0x40 | 3 | 8 | 16, GMIDlet.settings);
        // Clearing masks 3 and 16 leaves 0x40 | 8, and getOption(8) reads that single bit as 1.
        GMIDlet.setOption(3, 0);
        GMIDlet.setOption(16, 0);
        assertEquals(0, GMIDlet.getOption(3));
        assertEquals(1, GMIDlet.getOption(8));
        assertEquals(0x40 | 8, GMIDlet.settings);
    }
}
