/*
 * Plays the first three moves of level 1's winning keys, pauses, and checks the pause menu rows.
 * It then checks that RIGHT in the menu leaves the player at x 3, that Resume gives play the
 * screen back, and that the remaining moves win the level, which advances levelIndex to 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PauseTest {

    @Test
    public void pauseMenuResumesWherePlayStood() {
        GameScreen screen = GameRun.toMainMenu();
        GameRun.hintsOff();
        MenuScreen play = GameRun.playLevel(2, 0);
        GameRun.press(Arrays.copyOf(WinTest.LEVEL_1, 3));
        GameRun.press(GameRun.SOFT_LEFT);
        assertSame(screen.levelSelectForm, GameRun.form());
        assertEquals("Resume|Restart|Options|Help|Level list|Main menu|", GameRun.text());
        GameRun.press(GameRun.RIGHT);
        // RIGHT only moved the menu cursor; the player is still where the three moves left it.
        assertEquals(3, play.playerX);
        GameRun.press(GameRun.FIRE);
        assertEquals(1, screen.screenState);
        GameRun.press(Arrays.copyOfRange(WinTest.LEVEL_1, 3, WinTest.LEVEL_1.length));
        GameRun.waitFor(() -> GameScreen.levelIndex == 1, 3000);
        assertTrue(play.isFinished());
    }
}
