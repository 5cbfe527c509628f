/*
 * Picks German, the second row of the first form, then checks the language index, the German sound
 * question on a form whose flags are 1, and the German main menu after answering yes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void pickingGermanLoadsItsStringsForTheSoundQuestion() {
        GameRun.start();
        GameRun.press(GameRun.DOWN, GameRun.FIRE);
        assertEquals(1, GameScreen.languageIndex);
        assertEquals(1, GameRun.form().flags);
        assertEquals("Mit Ton spielen?|", GameRun.text());
        GameRun.press(GameRun.SOFT_LEFT);
        assertEquals("Spielen|Optionen|Hilfe|Info|Extras|Beenden|", GameRun.text());
    }
}
