/*
 * Starts level 1 from the main menu with hints off. It checks, as one list, the texts
 * throughStages gathers before play begins with screenState 1: first the intro's two texts, then
 * the tip's text.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The stage scenes between levels: the level intro (type 2) and tip (type 9) before level 1.
 */
public class StageSceneTest {

    @Test
    public void levelOneShowsItsIntroOnceThenItsTip() {
        GameScreen screen = GameRun.toMainMenu();
        GameRun.hintsOff();
        GameRun.press(GameRun.FIRE, GameRun.UP, GameRun.FIRE, GameRun.FIRE);
        assertEquals("[The first floor of the tower., Gems lie on every ledge., Plan your way before you climb.]",
                GameRun.throughStages(() -> screen.screenState == 1).toString());
    }
}
