/*
 * Runs the end-of-level scenes in name order, because each test starts where the previous one left
 * the game. All tests share one screen and one setup that opens every level. GameRun.throughStages
 * collects the texts each scene shows until a given condition holds, and the tests compare those
 * lists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The scenes after a level: the reward (type 8), the bonus levels unlocked (type 6) and the
 * completion of the bonus levels (type 7); and the way on after the last world level. All
 * levels are open, hints off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageEndingsTest {

    /**
     * Shared across tests, since each test goes on from the screen the previous test left.
     */
    static GameScreen screen;

    @BeforeClass
    public static void openAllLevels() {
        screen = GameRun.toMainMenu();
        GameRun.hintsOff();
        // Setting every flag to 1 opens all levels, so playLevel can pick any level without first
        // winning the earlier ones.
        Arrays.fill(GameScreen.levelFlags_tmp, (byte)1);
    }

    @Test
    public void a_levelTenEarnsTheFirstReward() {
        // Index 9 counts from 0, so this is the tenth level. Winning it shows the reward scene and
        // then the next level's tip, until screenState 1 marks play.
        GameRun.finishLevel(GameRun.playLevel(2, 9));
        assertEquals(Arrays.asList("You earned a reward: Extra life", "Watch the guards and pass behind them."),
                GameRun.throughStages(() -> screen.screenState == 1));
        assertEquals(1, GameScreen.rewardsEarned[0]);
    }

    @Test
    public void b_theLastMainLevelOpensTheBonusLevels() {
        // From play, these keys go through the pause menu to the stage form, which the next
        // assertion checks.
        GameRun.press(GameRun.SOFT_LEFT, GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE, GameRun.SOFT_LEFT);
        assertSame(screen.stageForm, GameRun.form());
        GameRun.press(GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
        GameRun.throughStages(() -> screen.screenState == 1);
        // Six presses of down select the entry that starts level index 16.
        assertEquals(16, GameScreen.levelIndex);
        // finishLevel is given the running GameScreen.menuScreen here, because this level was
        // entered by keys and not by playLevel.
        GameRun.finishLevel(GameScreen.menuScreen);
        assertEquals(Arrays.asList("You opened the bonus levels!", "Find them in the level menu."),
                GameRun.throughStages(() -> GameRun.form() == screen.mainMenuForm));
    }

    @Test
    public void c_theLastBonusLevelShowsTheCompletion() {
        GameRun.finishLevel(GameRun.playLevel(1, 12));
        assertEquals(Arrays.asList("Each level you finish opens the next one.", "Take every gem, then reach the door."),
                GameRun.throughStages(() -> GameScreen.levelIndex != 0).subList(0, 2));
        // The bonus and completion scenes end by their scripts while paint draws their background.
        assertFalse(GameRun.errors.toString(), GameRun.errors.toString().contains("Exception"));
    }

    @Test
    public void d_theLastWorldLevelLeadsBackToTheFirstBonusLevel() {
        // From level 17's play, through the pause menu's Main menu.
        GameRun.throughStages(() -> screen.screenState == 1);
        GameRun.press(GameRun.SOFT_LEFT);
        // The loop moves the pause menu's selection to entry 5 instead of relying on a fixed
        // number of presses.
        while(GameRun.form().selected != 5)
            GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE, GameRun.SOFT_LEFT);
        GameRun.finishLevel(GameRun.playLevel(0, 9));
        // The 5000 ms limit allows for the scenes after the last world level before play resumes
        // at level 17.
        GameRun.waitFor(() -> GameScreen.levelIndex == 17 && screen.screenState == 1, 5000);
    }
}
