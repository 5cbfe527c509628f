/*
 * Runs First and then Second, each in a child JVM, with the same temp user.home, so the emulator's
 * file record store written by the first is read by the second. First saves German, sound off,
 * hard, hints off, all levels opened and a reward earned on level 10. Second checks that each of
 * these came back.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.Test;

/**
 * Two sessions in turn, each in its own JVM, with MicroEmulator's record store kept on disk.
 */
public class ProgressTest {

    /**
     * "--rms file" makes the emulator keep record stores on disk instead of in memory.
     */
    static final String[] ARGS = { "--rms", "file", "GMIDlet" };

    /** German, sound off, hard, hints off; all levels opened; level 10 won with its reward. */
    public static class First {
        public static void main(String[] args) {
            GameRun.session(() -> {
                GameRun.start(ARGS);
                // DOWN FIRE picks German and SOFT_RIGHT declines sound.
                GameRun.press(GameRun.DOWN, GameRun.FIRE, GameRun.SOFT_RIGHT);
                // Options is opened; DOWN RIGHT raises the difficulty, DOWN LEFT turns hints off,
                // and SOFT_RIGHT goes back and saves.
                GameRun.press(GameRun.DOWN, GameRun.FIRE, GameRun.DOWN, GameRun.RIGHT, GameRun.DOWN, GameRun.LEFT, GameRun.SOFT_RIGHT);
                // Two DOWNs from Options reach About, where the cheat opens all levels.
                GameRun.press(GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
                GameRun.cheat("865625255");
                GameRun.press(GameRun.SOFT_RIGHT, GameRun.UP, GameRun.UP, GameRun.UP);
                // Row 9 of the main list is level 10.
                GameRun.finishLevel(GameRun.playLevel(2, 9));
                GameRun.waitFor(() -> GameScreen.rewardsEarned[0] == 1, 5000);
            });
        }
    }

    /** Everything is back, and the sound question comes without the language picker. */
    public static class Second {
        public static void main(String[] args) {
            GameRun.session(() -> {
                GameScreen screen = GameRun.start(ARGS);
                // Flags 1 is the sound question; the language picker is skipped because a language
                // was saved.
                assertEquals(1, GameRun.form().flags);
                assertEquals(1, GameScreen.languageIndex);
                assertEquals("Mit Ton spielen?|", GameRun.text());
                assertEquals(2, GMIDlet.getOption(96));
                assertEquals(0, GMIDlet.getOption(8));
                assertEquals(2, GameScreen.levelFlags_tmp[39]);
                assertEquals(1, GameScreen.rewardsEarned[0]);
                // The stage list keeps its cursor on the level after the one won, as in play.
                assertEquals(10, screen.stageForm.selected);
                GameRun.press(GameRun.SOFT_LEFT);
                // Answering yes here sets the sound field to 3.
                assertEquals(3, GMIDlet.getOption(3));
            });
        }
    }

    @Test
    public void languageSettingsLevelsRewardsAndCursorsComeBack() throws Exception {
        // A fresh home per test run, shared by both children.
        String home = "-Duser.home=" + Files.createTempDirectory("home");
        assertEquals(0, GameRun.child("", First.class, home));
        assertEquals(0, GameRun.child("", Second.class, home));
    }
}
