/*
 * Answers the first-start sound question with No. Option 3 drops from 3 to 0, and the right soft
 * key leads straight to the main menu form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SoundQuestionTest {

    @Test
    public void noTurnsSoundOffAndOpensTheMainMenu() {
        GameScreen screen = GameRun.start();
        GameRun.press(GameRun.FIRE);
        assertEquals(3, GMIDlet.getOption(3));
        GameRun.press(GameRun.SOFT_RIGHT);
        assertEquals(0, GMIDlet.getOption(3));
        assertSame(screen.mainMenuForm, GameRun.form());
    }
}
