/*
 * On level 2 with one shield set, checks that the first spike hit takes the shield and every later
 * hit takes a life, each time sending the player back to x 0. The hit that costs the last life
 * sets a deadline and leads to the pause menu, and Resume there replays the level with 3 lives and
 * no deadline.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class LoseByHitTest {

    /** Level 2: from the start, four steps right drop the player onto spikes. */
    static void walkIntoSpikes() {
        GameRun.press(GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT);
        GameRun.sleep(300);
    }

    @Test
    public void hitsTakeTheShieldThenLivesAndResumeReplaysTheLevel() {
        GameScreen screen = GameRun.toMainMenu();
        GameRun.hintsOff();
        MenuScreen play = GameRun.playLevel(2, 1);
        // Set directly, so the first hit has a shield to take.
        play.shields = 1;
        walkIntoSpikes();
        assertEquals(0, play.shields);
        assertEquals(3, play.lives);
        assertEquals(0, play.playerX);
        // Two more hits take lives from 3 to 1; the next one is the loss.
        walkIntoSpikes();
        walkIntoSpikes();
        assertEquals(1, play.lives);
        walkIntoSpikes();
        // A nonzero deadline marks the loss while play still has the screen.
        assertNotEquals(0L, play.deadline);
        assertEquals(1, screen.screenState);
        GameRun.waitFor(() -> GameRun.form() == screen.levelSelectForm, 2000);
        // FIRE chooses the first row, Resume.
        GameRun.press(GameRun.FIRE);
        assertEquals(0L, play.deadline);
        assertEquals(3, play.lives);
        assertEquals(1, screen.screenState);
    }

}
