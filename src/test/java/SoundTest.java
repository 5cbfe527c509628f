/*
 * Turns music on and off three ways: through the sound question, through the options menu and
 * inside a level. GMIDlet.player being set or null is the sign that music started or stopped, and
 * each wait allows 3000 ms.
 */
import org.junit.Test;

public class SoundTest {

    @Test
    public void theQuestionAndTheOptionSwitchMenuAndPlayMusic() {
        GameRun.start();
        GameRun.press(GameRun.FIRE, GameRun.SOFT_LEFT);
        GameRun.waitFor(() -> GMIDlet.player != null, 3000);
        GameRun.press(GameRun.DOWN, GameRun.FIRE, GameRun.LEFT, GameRun.SOFT_RIGHT);
        GameRun.waitFor(() -> GMIDlet.player == null, 3000);
        GameRun.press(GameRun.FIRE, GameRun.RIGHT, GameRun.SOFT_RIGHT, GameRun.UP);
        GameRun.waitFor(() -> GMIDlet.player != null, 3000);
        GameRun.hintsOff();
        // Hints are switched off first, so the level plays at once instead of opening with its
        // hint.
        GameRun.playLevel(2, 1);
        GameRun.waitFor(() -> GMIDlet.player != null, 3000);
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor(() -> GMIDlet.player == null, 3000);
    }
}
