/*
 * With the time limit set to 1 before the level starts, checks that a deadline appears and the
 * pause menu follows. It then checks that Restart, one row below Resume, starts play with a new
 * MenuScreen object that has no deadline.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class LoseByTimeTest {

    @Test
    public void timeRunningOutLosesAndRestartPlaysAnew() {
        GameScreen screen = GameRun.toMainMenu();
        GameRun.hintsOff();
        GameScreen.timeLimit = 1;
        MenuScreen play = GameRun.playLevel(2, 1);
        GameRun.waitFor(() -> play.deadline != 0L, 2000);
        GameRun.waitFor(() -> GameRun.form() == screen.levelSelectForm, 2000);
        GameRun.press(GameRun.DOWN, GameRun.FIRE);
        GameRun.waitFor(() -> screen.screenState == 1, 3000);
        assertNotEquals(play, GameScreen.menuScreen);
        assertEquals(0L, GameScreen.menuScreen.deadline);
    }
}
