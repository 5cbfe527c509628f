/*
 * Walks the intro scene one step at a time. Each left soft key moves its script on, and
 * GameRun.waitFor polls the shared static GameScreen state until the next text is pending, so
 * itemIndex is read only after the script has reached that text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The stage script commands, through the play intro's script 5: wait 5 frames, play animation 1
 * on sprite 0, text 0, text 1, play animation 1 on sprite 1, text 2, end.
 */
public class ScriptTest {

    @Test
    public void commandsWaitShowTextsAnimateAndEnd() throws Exception {
        GameScreen screen = GameRun.toMainMenu();
        GameRun.press(GameRun.FIRE);
        assertTrue(MenuScreen.isOpen(MenuScreen.menuData[5]));
        // The script's opening wait and first animation run before text 0 shows, so the test polls
        // for up to 3000 ms instead of asserting at once.
        GameRun.waitFor(() -> GameScreen.tipPending, 3000);
        assertEquals(0, GameScreen.itemIndex);
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor(() -> GameScreen.tipPending, 3000);
        assertEquals(1, GameScreen.itemIndex);
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor(() -> GameScreen.tipPending, 3000);
        assertEquals(2, GameScreen.itemIndex);
        // Text 2 comes only after the second animation command, so by now sprite 1 must already
        // carry that command's frame and be running.
        assertEquals(1, GameScreen.levelSprites[1].frame);
        assertTrue(GameScreen.levelSprites[1].running);
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor(() -> GameRun.form() == screen.levelMenuForm, 3000);
        assertFalse(MenuScreen.isOpen(MenuScreen.menuData[5]));
        // The scene ended by its script while paint drew its background.
        assertFalse(GameRun.errors.toString(), GameRun.errors.toString().contains("Exception"));
        // Choosing a level ends every script that still runs.
        MenuScreen.showLayer(7, null);
        // showLayer opens layer 7 first, so loadMenu has a running script to end; isOpen then
        // shows that it closed.
        MenuScreen.loadMenu(null, -1);
        assertFalse(MenuScreen.isOpen(MenuScreen.menuData[7]));
    }

}
