/*
 * Checks that hideNotify during play stops the music player and pauses play, so keys no longer
 * move the player, and that showNotify then opens the pause menu. On the main menu, showing brings
 * the player back, but only after a delay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HideShowTest {

    @Test
    public void hidingPausesAndSilencesShowingBringsThePauseMenuOrTheMusicBack() {
        GameScreen screen = GameRun.start();
        // FIRE picks English and SOFT_LEFT answers yes to sound, so music plays from here on.
        GameRun.press(GameRun.FIRE, GameRun.SOFT_LEFT);
        GameRun.hintsOff();
        MenuScreen play = GameRun.playLevel(2, 0);
        screen.hideNotify();
        assertNull(GMIDlet.player);
        GameRun.press(GameRun.RIGHT);
        assertEquals(0, play.playerX);
        screen.showNotify();
        GameRun.waitFor(() -> GameRun.form() == screen.levelSelectForm, 2000);
        // To the main menu, then hidden and shown there: the music comes back a second later.
        GameRun.press(GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE, GameRun.SOFT_LEFT);
        assertNotNull(GMIDlet.player);
        screen.hideNotify();
        assertNull(GMIDlet.player);
        screen.showNotify();
        // Still no player after 500 ms; the wait below allows up to 2 s more.
        GameRun.sleep(500);
        assertNull(GMIDlet.player);
        GameRun.waitFor(() -> GMIDlet.player != null, 2000);
    }
}
