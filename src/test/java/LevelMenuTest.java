/*
 * With hints on, checks that Play shows three intro texts before the level menu, and that the
 * world, bonus and main lists hold 10, 13 and 17 numbered rows. It also checks that a help scene
 * comes before the main list, and that choosing a locked row leaves the form unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelMenuTest {

    /**
     * Builds rows in text()'s form; for example, 2 gives "Level 1|Level 2|".
     */
    static String numbered(int count) {
        StringBuilder rows = new StringBuilder();
        for(int n = 1; n <= count; n++)
            rows.append("Level ").append(n).append('|');
        return rows.toString();
    }

    @Test
    public void playLeadsThroughTheIntroToThreeNumberedListsWithLockedRows() {
        GameScreen screen = GameRun.toMainMenu();
        GameRun.press(GameRun.FIRE);
        // With hints on, the play intro (row 55) comes first: three texts.
        assertTrue((GameRun.form().flags & 0x40) != 0);
        assertEquals("[Welcome to the tower of gems., Pick a list: main, bonus or world levels., Each level you finish opens the next.]",
                GameRun.throughStages(() -> GameRun.form() == screen.levelMenuForm).toString());
        assertEquals("World levels|Bonus levels|Main levels|", GameRun.text());
        GameRun.press(GameRun.FIRE);
        assertEquals(numbered(10), GameRun.text());
        // The level menu keeps its cursor after SOFT_RIGHT, so one DOWN each time reaches the next
        // list.
        GameRun.press(GameRun.SOFT_RIGHT, GameRun.DOWN, GameRun.FIRE);
        assertEquals(numbered(13), GameRun.text());
        GameRun.press(GameRun.SOFT_RIGHT, GameRun.DOWN, GameRun.FIRE);
        // The stage list's help scene (row 56) comes before it.
        assertEquals("[Each level you finish opens the next one., Take every gem, then reach the door.]",
                GameRun.throughStages(() -> GameRun.form() == screen.stageForm).toString());
        assertEquals(numbered(17), GameRun.text());
        // Level 6 is locked: choosing it does nothing.
        GameRun.press(GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
        assertSame(screen.stageForm, GameRun.form());
    }
}
