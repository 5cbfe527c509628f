import static org.junit.Assert.assertTrue;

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

    /**
     * Starts GMIDlet (extra arguments follow its class name) and waits for the first form.
     */
    static GameScreen start(String... extra) {
        Message.addListener((level, title, text, cause) -> requests.add(text));
        String[] args = new String[extra.length + 3];
        args[0] = "--appclassloader";
        args[1] = "system";
        args[2] = "GMIDlet";
        System.arraycopy(extra, 0, args, 3, extra.length);
        Headless.main(args);
        waitFor(() -> GameScreen.phase == 3 && GameScreen.currentForm != null, 30000);
        screen = Form.screen;
        return screen;
    }

    /** From a fresh start: English, sound off, and the main menu. */
    static GameScreen toMainMenu(String... extra) {
        start(extra);
        press(SOFT_LEFT, SOFT_RIGHT);
        assertTrue(GameScreen.currentForm == screen.mainMenuForm);
        return screen;
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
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
            screen.keyPressed(key);
            screen.keyReleased(key);
            waitFor(() -> GameScreen.pendingKey == 0, 3000);
            sleep(150);
        }
    }

    /** From the main menu: hints off in Options, then back. */
    static void hintsOff() {
        press(DOWN, FIRE, DOWN, DOWN, LEFT, SOFT_RIGHT, UP);
    }

    /**
     * From the main menu: Play, the main levels, the given row, then on through any stage scenes
     * until play has the screen.
     */
    static MenuScreen playLevel(int row) {
        press(FIRE);
        throughStages(() -> form() == screen.levelMenuForm);
        press(UP, FIRE);
        throughStages(() -> form() == screen.stageForm);
        for(int n = 0; n < row; n++)
            press(DOWN);
        press(FIRE);
        throughStages(() -> screen.screenState == 1);
        return GameScreen.menuScreen;
    }

    /** Continues each stage text until the condition holds. */
    static void throughStages(BooleanSupplier until) {
        long end = System.currentTimeMillis() + 20000;
        while(!until.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if(GameScreen.tipPending)
                press(SOFT_LEFT);
            sleep(50);
        }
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
}
