/*
 * Steps each option row once and checks the new values, the speed taken from the difficulty, and
 * that the rows are relabelled in German at once. Going back must then save record 1 of the "op"
 * store with the language index and the settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void eachOptionStepsAndBackSaves() throws Exception {
        GameScreen screen = GameRun.toMainMenu();
        GameRun.press(GameRun.DOWN, GameRun.FIRE);
        assertEquals("Sound: Off|Difficulty: IIII|Hints: On|Rewards: On|Language: English|", GameRun.text());
        // RIGHT turns sound on, DOWN RIGHT raises the difficulty, DOWN LEFT turns hints off, DOWN
        // RIGHT turns rewards off, and DOWN RIGHT switches the language to German.
        GameRun.press(GameRun.RIGHT, GameRun.DOWN, GameRun.RIGHT, GameRun.DOWN, GameRun.LEFT, GameRun.DOWN, GameRun.RIGHT, GameRun.DOWN, GameRun.RIGHT);
        assertEquals(1, GMIDlet.getOption(3));
        assertEquals(2, GMIDlet.getOption(96));
        assertEquals(10, MenuScreen.speed);
        assertEquals(0, GMIDlet.getOption(8));
        assertEquals(0, GMIDlet.getOption(16));
        assertEquals("Ton: An|Schwierigkeit: IIIIII|Tipps: Aus|Belohnungen: Aus|Sprache: Deutsch|", GameRun.text());
        GameRun.press(GameRun.SOFT_RIGHT);
        assertSame(screen.mainMenuForm, GameRun.form());
        // The saved record: language, settings, ...
        byte[] record = RecordStore.openRecordStore("op", false).getRecord(1);
        // The comparison with settings holds only while settings fits in a signed byte.
        assertEquals(1, record[0]);
        assertEquals(GMIDlet.settings, record[1]);
    }
}
