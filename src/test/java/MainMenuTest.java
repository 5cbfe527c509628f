/*
 * Copies the built jar's manifest to a temp file and passes it as a JAD, so About can show the
 * version. It then checks the main menu rows, Help's page turning with '6', LEFT and RIGHT, the
 * About version line, and that confirming Exit sets phase -1 and ends the game thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarFile;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void helpTurnsPagesAboutShowsTheJarVersionAndExitQuits() throws Exception {
        // The jar's manifest holds the MIDlet attributes in the layout of a JAD.
        File jad = File.createTempFile("game", ".jad");
        try(JarFile jar = new JarFile("target/game.jar"))
        {
            Files.copy(jar.getInputStream(jar.getEntry("META-INF/MANIFEST.MF")), jad.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        GameScreen screen = GameRun.toMainMenu("GMIDlet", "--propertiesjad", jad.getPath());
        assertEquals("Play|Options|Help|About|Extras|Exit|", GameRun.text());
        GameRun.press(GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
        assertTrue(GameRun.text().startsWith("Arrows"));
        // '6' turns the page forward, just as RIGHT does.
        GameRun.press('6');
        assertTrue(GameRun.text().startsWith("Spikes"));
        GameRun.press(GameRun.LEFT);
        assertTrue(GameRun.text().startsWith("Arrows"));
        GameRun.press(GameRun.RIGHT);
        assertTrue(GameRun.text().startsWith("Spikes"));
        // Back on the main menu the cursor is still on Help, so one DOWN reaches About.
        GameRun.press(GameRun.SOFT_RIGHT, GameRun.DOWN, GameRun.FIRE);
        assertTrue(GameRun.text(), GameRun.text().endsWith("Version: 1.0.0|"));
        GameRun.press(GameRun.SOFT_RIGHT);
        assertSame(screen.mainMenuForm, GameRun.form());
        // After About the cursor is on row 3, and two DOWNs reach Exit on row 5.
        GameRun.press(GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
        assertEquals("Exit the game?|", GameRun.text());
        GameRun.press(GameRun.SOFT_LEFT);
        assertEquals(-1, GameScreen.phase);
        // Waits up to 3 s for the game thread to end before checking it.
        GameScreen.gameThread.join(3000);
        assertTrue(!GameScreen.gameThread.isAlive());
    }
}
