/*
 * Types each cheat code through GameRun.cheat and checks what it does. One opens every level, one
 * toggles between German and English, two remove the saved "op" record store, one fills the play
 * counters, and one restarts the level into the pause menu. The codes are typed on the About page
 * before play, and during level 1 afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CheatTest {

    static boolean saved() {
        // listRecordStores returns null when no store exists, hence the null check.
        String[] stores = RecordStore.listRecordStores();
        return stores != null && Arrays.asList(stores).contains("op");
    }

    @Test
    public void eachCodeDoesItsWork() {
        GameScreen screen = GameRun.toMainMenu();
        // Typed on the About page, where the digits do nothing else.
        GameRun.press(GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
        GameRun.cheat("865625255");
        for(byte flag : GameScreen.levelFlags_tmp)
            assertEquals(2, flag);
        // Two uses flip the texts to German and back, and the switch also writes the store, which
        // is what saved() then finds.
        GameRun.cheat("59");
        assertEquals("Spielen", GameScreen.texts[4]);
        GameRun.cheat("59");
        assertEquals("Play", GameScreen.texts[4]);
        assertTrue(saved());
        // 57 removes the store; 58 removes it again after saveProgress has rewritten it.
        GameRun.cheat("57");
        assertFalse(saved());
        screen.saveProgress();
        GameRun.cheat("58");
        assertFalse(saved());
        // Leaves About for the main menu; three UPs take the cursor from About on row 3 back to
        // Play.
        GameRun.press(GameRun.SOFT_RIGHT, GameRun.UP, GameRun.UP, GameRun.UP);
        GameRun.hintsOff();
        MenuScreen play = GameRun.playLevel(2, 0);
        GameRun.cheat("446636673");
        assertEquals(Arrays.asList(9, 9, 9, 9), Arrays.asList(play.lives, play.extraTimes, play.shields, play.freezes));
        // 56 during play: back to the pause menu, the level at its start.
        GameRun.cheat("56");
        // Phase 3 is the same phase start waits for when a form is showing. The restart leaves the
        // player back at x 0 with 3 lives.
        assertEquals(3, GameScreen.phase);
        assertSame(screen.levelSelectForm, GameRun.form());
        assertEquals(0, play.playerX);
        assertEquals(3, play.lives);
    }
}
