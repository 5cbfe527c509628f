/*
 * Runs four tests in name order against one level 3 session started in BeforeClass, each beginning
 * where the previous one left off. They cover the guard speed changing as soon as the difficulty
 * changes during pause, the climbing, blocking and falling rules, the guard's patrol between x 6
 * and 8, and a life lost on touching the guard.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 3 (ladder in the middle, a guard walking right 2 and left 2 on the upper ledge), started
 * on the easy difficulty with hints off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {

    static GameScreen screen;
    static MenuScreen play;

    @BeforeClass
    public static void startLevelThree() {
        screen = GameRun.toMainMenu();
        // DOWN FIRE opens Options, DOWN LEFT lowers the difficulty, DOWN LEFT turns hints off,
        // SOFT_RIGHT goes back, and UP returns to Play.
        GameRun.press(GameRun.DOWN, GameRun.FIRE, GameRun.DOWN, GameRun.LEFT, GameRun.DOWN, GameRun.LEFT, GameRun.SOFT_RIGHT, GameRun.UP);
        play = GameRun.playLevel(2, 2);
    }

    @Test
    public void a_difficultyChangesTheGuardsSpeedAtOnce() {
        // SOFT_LEFT pauses; the easy difficulty gives speed 2.
        GameRun.press(GameRun.SOFT_LEFT);
        assertEquals(2, MenuScreen.speed);
        // Fresh from the start, the guard waits most of its 30 ticks per cell.
        assertTrue(MenuScreen.enemies[0][5] > 6);
        // From Resume, two DOWNs and FIRE open Options, DOWN RIGHT RIGHT sets the hardest
        // difficulty, and SOFT_RIGHT goes back; UP UP FIRE then resumes.
        GameRun.press(GameRun.DOWN, GameRun.DOWN, GameRun.FIRE, GameRun.DOWN, GameRun.RIGHT, GameRun.RIGHT, GameRun.SOFT_RIGHT);
        assertEquals(10, MenuScreen.speed);
        GameRun.press(GameRun.UP, GameRun.UP, GameRun.FIRE);
        assertEquals(1, screen.screenState);
        assertTrue(MenuScreen.enemies[0][5] <= 6);
    }

    @Test
    public void b_climbingNeedsALadderSolidsBlockAndGapsDrop() {
        // UP with no ladder and LEFT at the wall leave the player at (0, 10).
        GameRun.press(GameRun.UP, GameRun.LEFT);
        assertEquals(0, play.playerX);
        assertEquals(10, play.playerY);
        // Five RIGHTs reach the ladder at x 5, and eight UPs climb from y 10 to y 2.
        GameRun.press(GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT);
        for(int n = 0; n < 8; n++)
            GameRun.press(GameRun.UP);
        assertEquals(2, play.playerY);
        GameRun.press(GameRun.LEFT);
        assertEquals(5, play.playerX);
        // Two DOWNs climb down to y 4; walking left then drops the player at a gap back to the
        // floor at y 10.
        GameRun.press(GameRun.DOWN, GameRun.DOWN, GameRun.LEFT);
        assertEquals(4, play.playerY);
        GameRun.press(GameRun.LEFT, GameRun.LEFT, GameRun.LEFT, GameRun.LEFT);
        GameRun.waitFor(() -> play.playerY == 10, 2000);
        assertEquals(0, play.playerX);
    }

    @Test
    public void c_theGuardWalksItsPathRound() {
        StringBuilder seen = new StringBuilder();
        long end = System.currentTimeMillis() + 2500;
        while(System.currentTimeMillis() < end)
        {
            // A digit is appended each time x changes; one char per value works while x stays
            // below 10.
            int x = MenuScreen.enemies[0][0];
            if(seen.length() == 0 || seen.charAt(seen.length() - 1) != (char)('0' + x))
                seen.append(x);
            assertEquals(4, MenuScreen.enemies[0][1]);
            GameRun.sleep(20);
        }
        // Any stretch of the 6-7-8 round trip is accepted, whatever phase the patrol was in when
        // watching began.
        assertTrue(seen.toString(), seen.indexOf("67876") >= 0 || seen.indexOf("78767") >= 0 || seen.indexOf("87678") >= 0);
    }

    @Test
    public void d_touchingTheGuardCostsALife() {
        // Five RIGHTs and six UPs climb to the ledge at y 4, and RIGHT steps into the guard; the
        // player is sent back to the start and lives drop from 3 to 2.
        GameRun.press(GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT, GameRun.RIGHT);
        for(int n = 0; n < 6; n++)
            GameRun.press(GameRun.UP);
        GameRun.press(GameRun.RIGHT);
        GameRun.waitFor(() -> play.playerX == 0 && play.playerY == 10, 3000);
        assertEquals(2, play.lives);
    }
}
