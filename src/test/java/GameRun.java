/*
 * Test harness that launches the game in the headless emulator and drives it by calling the
 * canvas's key handlers directly. After each key it waits until the game loop has taken it.
 * Everything is static, so tests read the game's own statics such as GameScreen.phase and share
 * one game per JVM. The menu helpers assume the cursor positions named in their comments. child
 * and session run a scenario in a fresh JVM and report through its exit code.
 */
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts the game once per test JVM in MicroEmulator's headless mode, as the MIDlet host does,
 * and drives it with MicroEmulator's key codes.
 */
final class GameRun {

    /**
     * Negative codes are the game keys as the emulator reports them; digits, '#' and '*' are
     * passed as their char values.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    /** What the emulator was asked to open with platformRequest. */
    static final List<String> requests = new Vector<String>();
    static GameScreen screen;
    /** What was printed to System.err, where the emulator prints an exception thrown in paint. */
    static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    /**
     * Starts the game with MicroEmulator's arguments (by default just GMIDlet, the class name)
     * and waits for the first form.
     */
    static GameScreen start(String... args) {
        // Every message text is recorded, not just platform requests; tests look at the first
        // entry with endsWith.
        Message.addListener((level, title, text, cause) -> requests.add(text));
        // Autoflush is on, so a stack trace lands in the buffer as soon as it is printed.
        System.setErr(new PrintStream(errors, true));
        // Loading the game through the system class loader makes its classes the same ones this
        // test code reads and writes.
        List<String> all = new ArrayList<String>(Arrays.asList("--appclassloader", "system"));
        all.addAll(Arrays.asList(args.length > 0 ? args : new String[] { "GMIDlet" }));
        Headless.main(all.toArray(new String[0]));
        // Waits up to 30 s for the first form, so a slow emulator start does not fail the test.
        waitFor(() -> GameScreen.phase == 3 && GameScreen.currentForm != null, 30000);
        screen = Form.screen;
        return screen;
    }

    /** From a fresh start: English, sound off, and the main menu. */
    static GameScreen toMainMenu(String... args) {
        start(args);
        // SOFT_LEFT takes the first language, English, and SOFT_RIGHT answers no to the sound
        // question.
        press(SOFT_LEFT, SOFT_RIGHT);
        assertTrue(GameScreen.currentForm == screen.mainMenuForm);
        return screen;
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before any sleep, so one that already holds returns at once;
        // after that it polls every 20 ms until the limit runs out.
        while(!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    /**
     * Each key is pressed and released, then given time for the game loop to take it.
     */
    static void press(int... keys) {
        for(int key : keys)
        {
            // The handlers are called on the test thread. pendingKey returns to 0 once the loop
            // has consumed the key, and the extra 150 ms lets the step the key started finish
            // before the next key.
            screen.keyPressed(key);
            screen.keyReleased(key);
            waitFor(() -> GameScreen.pendingKey == 0, 3000);
            sleep(150);
        }
    }

    /** From the main menu: hints off in Options, then back. */
    static void hintsOff() {
        // DOWN and FIRE open Options, two DOWNs reach Hints, LEFT turns it off, SOFT_RIGHT goes
        // back, and UP moves the cursor from Options back to Play.
        press(DOWN, FIRE, DOWN, DOWN, LEFT, SOFT_RIGHT, UP);
    }

    /**
     * From the main menu: Play, a list of the level menu (0 world, 1 bonus, 2 main), a row, then
     * on through any stage scenes until play has the screen.
     */
    static MenuScreen playLevel(int list, int row) {
        press(FIRE);
        // With hints on, an intro stage comes before the level menu, and throughStages continues
        // through it.
        throughStages(() -> form() == screen.levelMenuForm);
        while(screen.levelMenuForm.selected != list)
            press(DOWN);
        press(FIRE);
        // Flag 0x40 marks a stage-scene form, so this waits until a level list other than the menu
        // is showing.
        throughStages(() -> form() != screen.levelMenuForm && (form().flags & 0x40) == 0);
        while(form().selected != row)
            press(DOWN);
        press(FIRE);
        // screenState 1 means play has the screen; the play state is the static menuScreen.
        throughStages(() -> screen.screenState == 1);
        return GameScreen.menuScreen;
    }

    /**
     * Continues each stage text as it comes, until the condition holds; returns the texts.
     */
    static List<String> throughStages(BooleanSupplier until) {
        List<String> shown = new ArrayList<String>();
        Form last = null;
        String lastText = null;
        long end = System.currentTimeMillis() + 20000;
        while(!until.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Form form = form();
            // A stage is continued only once its text is showing and it has a label, so a scene
            // that is still being set up is not skipped.
            if((form.flags & 0x40) != 0 && form.itemLabel != null && GameScreen.helpHeight > 0)
            {
                String text = text().replace('|', ' ').trim();
                // Each text is recorded and continued once; if the same form still shows the same
                // text after a press, it is waited out rather than pressed again.
                if(form != last || !text.equals(lastText))
                {
                    shown.add(text);
                    last = form;
                    lastText = text;
                    press(SOFT_LEFT);
                }
            }
            sleep(50);
        }
        return shown;
    }

    /**
     * Ends the level as the rules do: with no gem left the player steps into a door put beside
     * the start.
     */
    static void finishLevel(MenuScreen play) {
        // The door goes to the right unless the player is away from x 0. For example, at (0, 10)
        // cell 10 * colsCount + 1 is set to 5, the cell value used for the door.
        int side = play.playerX == 0 ? 1 : -1;
        MenuScreen.board[play.playerY * GameScreen.colsCount + play.playerX + side] = 5;
        // With no pickups left, stepping into the door ends the level.
        play.pickups = 0;
        press(side > 0 ? RIGHT : LEFT);
    }

    /** Types a cheat code as #code*. */
    static void cheat(String code) {
        press('#');
        for(char c : code.toCharArray())
            press(c);
        press('*');
    }

    static void sleep(long millis) {
        try
        {
            Thread.sleep(millis);
        }
        catch(InterruptedException e)
        {
            // Rethrown unchecked, so callers and lambdas need not declare InterruptedException.
            throw new RuntimeException(e);
        }
    }

    static Form form() {
        return GameScreen.currentForm;
    }

    /** The texts of the current form's rows. */
    static String text() {
        StringBuilder all = new StringBuilder();
        for(Object item : form().items)
            all.append(((MenuItem)item).text()).append('|');
        return all.toString();
    }

    /**
     * Runs a class's main in a fresh JVM, with the given folder first on the class path and the
     * given JVM options; returns its exit code.
     */
    static int child(String first, Class<?> main, String... options) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-Djava.awt.headless=true");
        command.addAll(Arrays.asList(options));
        command.add("-cp");
        // The folder comes first, so its resources shadow same-named ones on the test class path;
        // the empty string adds an empty entry.
        command.add(first + File.pathSeparator + System.getProperty("java.class.path"));
        command.add(main.getName());
        // The child's output shows in this one, and the wait has no timeout.
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    /** The body of a child JVM's main: exit 0 when it passes, 1 when it fails. */
    static void session(Runnable body) {
        try
        {
            body.run();
            // System.exit ends the JVM even while the game's threads are still running.
            System.exit(0);
        }
        catch(Throwable failure)
        {
            // Catching Throwable includes assertion errors, so any failure gives exit code 1.
            failure.printStackTrace();
            System.exit(1);
        }
    }
}
