/*
 * Wins level 1 with hints on by pressing the fixed LEVEL_1 key path. It then checks the progress
 * this leaves behind: the level flags in memory, the stage form's selection and the saved record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class WinTest {

    /** Level 1's way: every gem, then the door. */
    static final int[] LEVEL_1 = {
        GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT,
        GameRun.UP, GameRun.UP, GameRun.UP, GameRun.UP, GameRun.UP,
        GameRun.LEFT, GameRun.LEFT, GameRun.LEFT, GameRun.LEFT, GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT,
        GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT,
    };

    @Test
    public void levelOneWithHintsIsWonAndUnlocksTheNextLevel() throws Exception {
        GameScreen screen = GameRun.toMainMenu();
        MenuScreen play = GameRun.playLevel(2, 0);
        // Hints are on: the level starts with its hint, which the left soft key closes.
        GameRun.waitFor(() -> GameScreen.bgmPending, 3000);
        assertTrue(MenuScreen.pendingTexts[0].startsWith("Take every gem"));
        GameRun.press(GameRun.SOFT_LEFT);
        // Closing the hint clears pendingTexts entirely, not just its first entry.
        assertNull(MenuScreen.pendingTexts);
        GameRun.press(LEVEL_1);
        GameRun.waitFor(() -> GameScreen.levelIndex == 1, 3000);
        // The MenuScreen that playLevel returned must report finished once levelIndex has moved on
        // to 1.
        assertTrue(play.isFinished());
        // After the win, levelFlags_tmp[0] becomes 2, while index 5 keeps the 1 it had.
        assertEquals(2, GameScreen.levelFlags_tmp[0]);
        assertEquals(1, GameScreen.levelFlags_tmp[5]);
        assertEquals(1, screen.stageForm.selected);
        // The win is also written to the "op" record store: byte 3 of record 1 must match the
        // in-memory flag of 2.
        assertEquals(2, RecordStore.openRecordStore("op", false).getRecord(1)[3]);
        // Level 2 follows with its tip.
        GameRun.waitFor(() -> (GameRun.form().flags & 0x40) != 0, 3000);
    }
}
