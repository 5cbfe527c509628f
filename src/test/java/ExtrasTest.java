/*
 * Opens Extras, where two UPs wrap from Play past Exit, and checks that a fresh store lists four
 * unearned rewards. It then checks that accepting the More games prompt goes back to the main menu
 * and sends a platform request to the portal address.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExtrasTest {

    @Test
    public void rewardsListAndMoreGamesOpensThePortal() {
        GameScreen screen = GameRun.toMainMenu();
        GameRun.press(GameRun.UP, GameRun.UP, GameRun.FIRE);
        assertEquals("More games|Rewards|", GameRun.text());
        GameRun.press(GameRun.DOWN, GameRun.FIRE);
        assertEquals("Rewards|Not earned yet|Not earned yet|Not earned yet|Not earned yet|", GameRun.text());
        GameRun.press(GameRun.SOFT_RIGHT, GameRun.UP, GameRun.FIRE);
        assertEquals("Visit the portal for more games? ", GameRun.text().replace('|', ' '));
        // SOFT_LEFT accepts. The request arrives through the message listener set up in
        // GameRun.start, possibly after the form change, so both are waited for.
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor(() -> GameRun.form() == screen.mainMenuForm, 3000);
        GameRun.waitFor(() -> !GameRun.requests.isEmpty(), 3000);
        assertTrue(GameRun.requests.get(0), GameRun.requests.get(0).endsWith("http://localhost:8080/games"));
    }
}
