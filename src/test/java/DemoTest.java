/*
 * Builds the game data with the generator's demo switch set into a temp folder, then runs Session
 * in a child JVM with that folder first on the class path, so its resources win over the normal
 * ones. The child's exit code carries the result, because its assertions cannot fail this test
 * directly. Session checks the demo flag, the DEMO About page, the refusal of a level past the
 * third, the purchase request after accepting, and the demo form after the third level is won.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The demo edition: the generator's demo switch, then the game in its own JVM with that data.
 */
public class DemoTest {

    public static class Session {
        public static void main(String[] args) {
            GameRun.session(() -> {
                GameScreen screen = GameRun.toMainMenu();
                assertTrue(GameScreen.demoMode);
                GameRun.press(GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
                assertTrue(GameRun.text().startsWith("DEMO|"));
                GameRun.press(GameRun.SOFT_RIGHT, GameRun.UP, GameRun.UP, GameRun.UP);
                GameRun.hintsOff();
                // Level 4 is open but past the demo's three.
                GameRun.press(GameRun.FIRE, GameRun.UP, GameRun.FIRE, GameRun.DOWN, GameRun.DOWN, GameRun.DOWN, GameRun.FIRE);
                assertEquals("This demo has three levels. Get the full game?", GameRun.text().replace('|', ' ').trim());
                // SOFT_LEFT accepts the offer. The request reaches the listener from another
                // thread, hence the wait.
                GameRun.press(GameRun.SOFT_LEFT);
                assertSame(screen.mainMenuForm, GameRun.form());
                GameRun.waitFor(() -> !GameRun.requests.isEmpty(), 3000);
                assertTrue(GameRun.requests.get(0).endsWith("http://localhost:8080/buy/en"));
                // Finishing the third level brings the demo form too.
                GameRun.finishLevel(GameRun.playLevel(2, 2));
                GameRun.waitFor(() -> GameRun.text().startsWith("This demo"), 3000);
            });
        }
    }

    @Test
    public void aDemoBuildEndsAfterTheThirdLevel() throws Exception {
        File data = Files.createTempDirectory("demo").toFile();
        // The java launcher runs the generator's source file directly, with the output folder and
        // "true" for the demo switch as arguments.
        Process generator = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "src/build/DataGenerator.java", data.getPath(), "true").inheritIO().start();
        // A nonzero exit means the data was not generated.
        assertEquals(0, generator.waitFor());
        assertEquals(0, GameRun.child(data.getPath(), Session.class));
    }
}
