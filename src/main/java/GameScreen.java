/*
 * Drives a MIDP game's screens. run() is a phase machine: phase 1 puts the canvas on the display
 * and starts a worker thread, and phase 2 loads resources, strings and the saved record. Phase 3
 * polls keys for the current Form, and phases 4 and 5 hand play to MenuScreen and handle the end
 * of a level. showForm is where a form becomes currentForm and screenState becomes 2, or 1 for
 * MenuScreen, and paint dispatches on those two values plus the form's flag bits. keyPressed sends
 * keys either straight to menuScreen or, under waitLock, to pendingKey for the phase loops.
 * onCommand reacts to form selections by building and showing further forms. Progress is kept in
 * record store "op" and split into stage, bonus and world groups by bonusLevel and bonusCount.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas that paints every non-game screen and, as the Runnable of gameThread, runs the phase
 * loop. Most shared state is static, such as currentForm, levelIndex, the string tables and the
 * level tables, and Form and MenuScreen read or write several of these fields directly.
 */
public final class GameScreen extends Canvas implements Runnable {

    /**
     * The levels that grant a reward, compared with the index of the level just finished
     * (levelIndex - 1 after the increment in run). Entry a pairs with rewardsEarned[a], which is sized from this
     * array.
     */
    public static final byte[] rewardLevels = { 9, 19, 29, 39 };
    /**
     * Index into rewardLevels of the reward earned by the level just finished, or -1 for none. It
     * must be valid whenever buildStage is called with type 8, because that call appends labels[7
     * + slot].
     */
    private byte slot;
    /**
     * Once the phase 3 loop sees the clock pass this time, it starts music 0 and resets the field
     * to Long.MAX_VALUE so the music starts only once. waitForInput arms it one second after the
     * app becomes visible again, and hideNotify disarms it.
     */
    public long idleDeadline = Long.MAX_VALUE;
    public static String[] texts;
    public static GMIDlet midlet;
    public static MenuScreen menuScreen;
    public final Display display;
    public MenuItem backButton;
    public MenuItem cmdBackTitle;
    public MenuItem cmdNext;
    public MenuItem cmdPrev;
    public MenuItem cmdCredits;
    public MenuItem cmdOk;
    public MenuItem cmdSettings;
    public MenuItem cmdConfirm;
    public MenuItem cmdContinue;
    public MenuItem cmdMenu;
    public MenuItem cmdPlay;
    public MenuItem cmdExit;
    public MenuItem cmdCancel;
    public MenuItem cmdQuit;
    /**
     * Written by buildLevelList: the widest row width when that is below 90, otherwise 90. Because
     * it is cleared to 0 before the rows are measured, a widest row of 70 gives 70 and one of 95
     * gives 90.
     */
    public static int textWidth;
    private MenuItem cmdRetry;
    private MenuItem cmdClose;
    private MenuItem optionSound;
    private MenuItem optionDifficulty;
    private MenuItem optionRewards;
    private MenuItem cmdOptionsBack;
    private MenuItem optionLanguage;
    private MenuItem optionHints;
    private MenuItem cmdProfile;
    private MenuItem cmdInventory;
    public MenuItem cmdBuy;
    private String portalUrl;
    /**
     * Number of entries in languages, which phase 2 reads from "/lang". The language option and
     * the language picker appear only when this is above 1.
     */
    public static int languageCount = 1;
    /**
     * Index into languages, used to build the resource names "/text__", "/sp__" and "/lp__" and
     * the demo keys. It is the first byte of the saved record, and loadStrings resets it to 0 when
     * the chosen language's text cannot be read.
     */
    public static int languageIndex = 0;
    public static String[] languages;
    public byte[][] bitmapChunks;
    public Form mainMenuForm;
    public Form levelSelectForm;
    public Form backForm;
    /**
     * The form that paint draws and that the phase 3 loop sends keys to. Only showForm assigns it.
     * layoutForm and several onCommand branches change its position and size right after a
     * showForm call.
     */
    public static Form currentForm;
    private Form pendingForm;
    private Form soundQuestion;
    private Form optionsForm;
    /**
     * -3 while the splash is shown (set in the constructor), -1 while phase 2 shows the loading
     * screen, 2 while a Form is current, and 1 while MenuScreen owns the screen. In state 1,
     * paint, keyPressed and keyReleased all defer to menuScreen.
     */
    public int screenState;
    private Form prevForm;
    private Form altForm;
    private Image splashImage;
    public long splashDeadline;
    /**
     * State of run()'s loop: 1 start, 2 load, 3 form input, 4 enter the game, 5 play. Setting it
     * to -1 ends the loop and destroys the MIDlet. Other methods change it to steer the loop, for
     * example onCommand sets 5 when a game form is dismissed.
     */
    public static int phase = 1;
    public static String[] menuStrings;
    public static String[] hintStrings;
    public static String[] labels;
    public static String[] aboutStrings;
    public static String[][] groupStrings;
    private static String[] itemTexts;
    public static int itemIndex;
    public static Random random;
    /**
     * One byte per level. 0 means onCommand refuses to start the level, 1 is set when it is
     * unlocked, and 2 when it is finished for the first time. Phase 2 builds the starting pattern
     * and then overwrites it from the saved record if one exists.
     */
    public static byte[] levelFlags_tmp;
    /**
     * Frame counter that paint steps through 0..7 and wraps at 8.
     */
    public static byte frameTick;
    private boolean isRetry;
    private boolean introShown;
    private int menuWidth;
    private int menuHeight;
    private int formX;
    private int formY;
    private int lowerY;
    private int formBottomY;
    private int centerX;
    private int centerY;
    private boolean animateForm;
    /**
     * Per rewardLevels entry: 1 once its reward has been granted. Granted only once and saved.
     */
    public static byte[] rewardsEarned = new byte[rewardLevels.length];
    /**
     * Indices into slotCounts: stage list, bonus list, world list.
     */
    private static byte slotFirst = 0;
    private static byte slotSecond = 1;
    private static byte slotThird = 2;
    /**
     * Last row reached in each list, saved with progress. buildLevelMenus replays that many
     * onKey(56) calls on each rebuilt list, so the selection comes back where it was.
     */
    public static byte[] slotCounts = new byte[3];
    /**
     * Index of the level being played, across all three groups. After a level ends, phase 5
     * increments it, so from then on it names the next level and the finished one is levelIndex -
     * 1.
     */
    public static int levelIndex = 0;
    public static int levelCount = 1;
    /**
     * Starts equal to the default levelCount of 1. Phase 2 then reads both values from "/l", and
     * it must do so before levelFlags_tmp is sized and seeded from them.
     */
    public static int bonusLevel = levelCount;
    /**
     * Size of the bonus group. Level indices split into stage [0, bonusLevel - bonusCount), bonus
     * [bonusLevel - bonusCount, bonusLevel) and world [bonusLevel, levelCount). Example with
     * levelCount 40 and bonusLevel 30: stage 0..16, bonus 17..29, world 30..39.
     */
    public static int bonusCount = 13;
    private long[] scores;
    private String[] names;
    private Form pendingDialog;
    /**
     * Index into Sprite.sprites of the template copied for MenuScreen.player in phase 2.
     */
    public static byte startLevel;
    public static byte playerStart;
    public static byte timeLimit;
    public static byte spriteIndexA;
    public static byte spriteIndexB;
    public static byte spriteIndexC;
    private Sprite playerSprite;
    /**
     * Set true when buildLanguageForm has laid out the language picker, and false again once a
     * language has been chosen.
     */
    public static boolean levelReady;
    public static int cursorX;
    public static int cursorY;
    private Sprite cursorSprite;
    private Sprite loadingSprite;
    public static byte mapHeight;
    public static byte colsCount;
    public static byte fallSpeed;
    public static Sprite hudSprite;
    public int savedOption;
    public static long lastSave;
    public static byte[] mapData;
    public static byte[] tileData;
    public Form levelMenuForm;
    public Form stageForm;
    public Form worldForm;
    public Form bonusForm;
    public static int speedFactor = 1;
    private StringBuffer inputBuffer;
    /**
     * True between a press of key code 35 (MIDP KEY_POUND) and the end of a typed code. keyPressed
     * collects the keys typed in that window into inputBuffer.
     */
    private boolean cheatInput;
    public static Thread gameThread;
    /**
     * Last key code, always made non-negative. keyPressed writes it under waitLock, and the phase
     * 3 loop reads and clears it under the same lock. Phase 5 reads and clears it without the
     * lock.
     */
    public static int pendingKey;
    public long lastShowTime;
    public long lastHideTime;
    /**
     * Two item lists for the second story page. showStoryPage fills them, and the phase 3 loop
     * swaps currentForm.items between them as the page is turned, with currentPage as the index.
     */
    private Vector[] formItemLists;
    private int currentPage;
    /**
     * Copies of the sprite templates for the current stage form, built by buildStage and drawn by
     * paintStage. releaseSprites unloads them.
     */
    public static Sprite[] levelSprites;
    /**
     * The type argument of the last buildStage call. It selects the MenuScreen layer, the return
     * path, and whether Continue advances through itemTexts: types 8 and 9 do.
     */
    private byte levelTypeCode;
    /**
     * The group argument of the last buildStage call. paintStage and layoutForm use it to index
     * the per-group tables.
     */
    private static byte currentLevelKind;
    /**
     * Per group, the background number: 0 reuses images[25]; any other n loads "/ib" + n into
     * images[26]. paintStage also passes it to paintTheme as the theme.
     */
    private byte[] stageBackgrounds;
    private byte[] groupIndex;
    private static byte[][] itemIcons;
    private byte[][] stageItems;
    private short[][] itemX;
    private short[][] itemY;
    private byte[][] itemFlags;
    /**
     * Height of the text panel paintStage draws above midY. layoutForm sets it, and buildStage
     * sets -1 for stage types without a text; paintStage draws the panel only when it is above 0.
     */
    public static int helpHeight;
    private Form returnForm;
    /**
     * Mirrors option 8 being 1. When it is set, Play and the stage list first show a help stage
     * instead of the list form.
     */
    private boolean hintsEnabled;
    /**
     * Set while a level tip stage (type 9) is open. checkItem gives the current form a Continue
     * item while it is true and removes that item otherwise, and paintStage skips checkItem while
     * it is true.
     */
    public static boolean tipPending;
    /**
     * Index in levelSprites of the copy made from template spriteIndexB, or -1. releaseSprites
     * leaves that one loaded.
     */
    private int selectedSlot;
    /**
     * Set in phase 2 to getHeight() - midY - 2, so a 220-pixel screen gives midY 110 and a limit
     * of 108. layoutForm clamps the help panel height to it.
     */
    private static int bottomLimit;
    public static int midY;
    /**
     * Read from "/l". findLevelIndex looks a level up in it, and a level found at position n gets
     * the intro stage of group 57 + n and type 2 + n the first time it is picked.
     */
    private byte[] levelMap;
    /**
     * Three parallel per-group step tables filled by readPaths. pathB holds each stored byte plus
     * 1 and pathC each stored byte plus 3.
     */
    public static byte[][] pathA;
    public static byte[][] pathB;
    public static byte[][] pathC;
    public static boolean bgmPending;
    public static boolean waiting;
    public static boolean sfxPending;
    private byte[] statBars;
    private MenuItem cmdPlayFirst;
    /**
     * Held while forms flagged 0x80 are painted and while strings and fonts are reloaded, so paint
     * never draws from a partly replaced string table.
     */
    private final Object renderLock;
    /**
     * Guards pendingKey and serves as the monitor for the timed 100 ms waits in the phase 3 loop
     * and in waitForInput.
     */
    private final Object waitLock;
    public static boolean demoMode;
    public static String demoMessage;
    public MenuItem cmdLink;
    public static String demoUrl;
    public Image backgroundImage;
    public Image tileImage;
    /**
     * Selected row of levelMenuForm, copied by onFocusChange. drawScroll shows
     * labels[levelMenuSelection + 1] as the scrolling caption.
     */
    private byte levelMenuSelection;
    /**
     * Marquee offset for drawScroll. -1 means the marquee restarts from a quarter of the screen
     * width the next time levelMenuForm is painted.
     */
    private int scrollX;
    private int scrollMax;
    private boolean scrollDone;

    /**
     * Sets the defaults that paint and run depend on before any resource is loaded: screenState -3
     * for the splash, hints on, no saved option, and no level menu selection. It also stores the
     * MIDlet in the static field and seeds the shared Random from the clock.
     */
    public GameScreen(GMIDlet midlet) {
        portalUrl = "";
        bitmapChunks = new byte[5][];
        screenState = -3;
        isRetry = false;
        introShown = false;
        animateForm = false;
        savedOption = -1;
        inputBuffer = new StringBuffer(10);
        currentPage = 0;
        hintsEnabled = true;
        statBars = new byte[6];
        renderLock = new Object();
        waitLock = new Object();
        levelMenuSelection = -1;
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Runs phase 1 on the caller's thread. That phase shows the canvas, starts gameThread on this
     * same object and returns, so every later phase runs on the worker thread.
     */
    public final void start() {
        run();
    }


    /**
     * Picks one painter per frame: MenuScreen in state 1, the splash in state -3, the loading
     * screen in state -1, otherwise currentForm drawn in one of three ways chosen by its flags. It
     * publishes the Graphics to GMIDlet and TextRenderer first, because all helper painters draw
     * through those static fields.
     */
    public final void paint(Graphics graphics) {
        GMIDlet.graphics = graphics;
        TextRenderer.graphics = graphics;
        if(++frameTick >= 8)
            frameTick = 0;
        int w = getWidth();
        int h = getHeight();
        int halfW = w >> 1;
        int halfH = h >> 1;
        int backHeight = 0;
        // Translations on a Graphics add up, so the origin is returned to the screen corner and
        // the clip opened to the full screen before anything is drawn.
        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
        GMIDlet.graphics.setClip(0, 0, w, h);
        if(screenState == 1)
        {
            menuScreen.paint();
            return;
        }
        // In the splash state, the "/br" image is centred on white with anchor 3 (HCENTER |
        // VCENTER) while splashImage holds it. Once phase 2 clears it, paintSplash draws the "/lm"
        // pictures instead.
        if(screenState == -3)
        {
            if(splashImage != null)
            {
                GMIDlet.graphics.setColor(0xffffff);
                GMIDlet.graphics.fillRect(0, 0, w, h);
                GMIDlet.drawImage(splashImage, halfW, halfH, 3);
                return;
            } else
            {
                paintSplash();
                return;
            }
        }
        if(screenState == -1)
        {
            paintBackground();
            return;
        }
        if(currentForm != null)
        {
            // Flag 0x10 draws the form over the plain background. Flag 0x20 or 8 also draws the
            // cursor sprite at offset (32, -32), flag 4 adds the HUD, and flag 0x8000 adds
            // texts[46] in the screen centre with anchor 17 (HCENTER | TOP).
            if((currentForm.flags & 0x10) != 0)
            {
                if((currentForm.flags & 0x20) == 0 && (currentForm.flags & 8) == 0)
                {
                    paintBackground();
                } else
                {
                    paintBackground();
                    cursorSprite.reset();
                    cursorSprite.draw(32, -32);
                }
                if((currentForm.flags & 4) != 0)
                {
                    drawHud();
                    // The HUD's y is the screen height minus its full height (bottom minus top),
                    // so it sits against the lower edge. For example, top -8 and bottom 12 on a
                    // 220-pixel screen give 200.
                    hudSprite.draw(halfW, h - (-hudSprite.getTop() + hudSprite.getBottom()));
                }
                if((currentForm.flags & 0x8000) != 0)
                    TextRenderer.drawString(1, texts[46], getWidth() >> 1, getHeight() >> 1, 17);
                // Forms flagged 0x80 are the options forms that carry the language row. Changing
                // the language reloads strings under renderLock, so painting under the same lock
                // keeps the two apart.
                if((currentForm.flags & 0x80) != 0)
                {
                    synchronized(renderLock)
                    {
                        currentForm.paint(GMIDlet.graphics);
                    }
                } else
                {
                    currentForm.paint(GMIDlet.graphics);
                }
            } else
            if((currentForm.flags & 0x40) != 0)
            {
                paintStage();
            } else
            {
                backHeight = paintBackground();
                cursorSprite.reset();
                cursorSprite.draw(0, 0);
                // Set by showForm for the compact menu layout. The player sprite shows frame 6
                // plus the selected row, so row 2 gives frame 8, and it is drawn at h - 160 / 4,
                // that is 40 pixels above the bottom edge.
                if(animateForm)
                {
                    if(playerSprite.frame - 6 != currentForm.selected)
                        playerSprite.setFrame(6 + currentForm.selected, false);
                    if(playerSprite != null)
                    {
                        playerSprite.reset();
                        playerSprite.draw(28, h - (backHeight >> 2));
                    }
                }
                // Forms are created with height -1. On their first paint they take the space from
                // their y down to the screen bottom and are rebuilt with that height.
                if(currentForm.height < 0)
                {
                    currentForm.height = h - currentForm.y;
                    currentForm.build();
                }
                if((currentForm.flags & 0x80) != 0)
                {
                    synchronized(renderLock)
                    {
                        currentForm.paint(GMIDlet.graphics);
                    }
                } else
                {
                    currentForm.paint(GMIDlet.graphics);
                }
            }
            // Resets the origin the form paint may have moved, then lets drawScroll draw the level
            // menu caption, or just reset its state when another form is showing.
            GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
            drawScroll();
        }
    }

    /**
     * A non-zero lastShowTime is what releases the wait in waitForInput after the app comes back.
     */
    public final void showNotify() {
        lastShowTime = System.currentTimeMillis();
    }

    /**
     * Records the hide and clears lastShowTime, so the next waitForInput call blocks until
     * showNotify runs. It also disarms the idle music, stops sound and pauses a running game.
     */
    public final void hideNotify() {
        lastHideTime = System.currentTimeMillis();
        lastShowTime = 0L;
        idleDeadline = Long.MAX_VALUE;
        GMIDlet.stopSound();
        if(menuScreen != null)
            menuScreen.pause();
    }

    /**
     * Builds story page 0 or 1 from the language text file. Sections there are a short line count
     * followed by that many strings in readUTF format. Page 0 is section 0; page 1 is section 1
     * plus section 2 as its second half. This is why loadStrings skips exactly three sections
     * before its own tables. The page's footer receives the form the request came from.
     */
    private final void showStoryPage(int page, Form target) {
        currentForm.width = menuHeight;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/text__" + languages[languageIndex] + ".txt"));
            int numLines = 0;
            Form form = new Form(getWidth() - 24, getHeight(), -1, -1);
            form.flags = 0x218;
            form.topMargin = 20;
            form.x = 12;
            form.owner = this;
            form.footer = new MenuItem(3, 14, target);
            // Each string starts with its 2-byte length, so reading that short and skipping the
            // length passes over one whole string without decoding it.
            for(int p = 0; p < page; p++)
            {
                numLines = in.readShort();
                for(int q = 0; q < numLines; q++)
                {
                    short len = in.readShort();
                    in.skipBytes(len);
                }

            }

            numLines = in.readShort();
            // In demo mode, page 0 gets an extra "DEMO" line above the text.
            if(demoMode && page == 0)
                form.addLine(1, "DEMO", 3);
            while(numLines-- > 0)
            {
                String chunk = in.readUTF();
                form.addLine(2, chunk, 3);
            }

            // Page 1 has two halves. Flag 0x20 makes the phase 3 loop turn pages with the left and
            // right keys. scrollable true means a further page exists, and the form starts on the
            // first half with currentPage 0.
            if(page == 1)
            {
                form.flags |= 0x20;
                form.scrollable = true;
                formItemLists = new Vector[2];
                formItemLists[0] = form.items;
                form.items = new Vector();
                numLines = in.readShort();
                while(numLines-- > 0)
                {
                    String chunk = in.readUTF();
                    form.addLine(2, chunk, 3);
                }

                formItemLists[1] = form.items;
                currentPage = 0;
                form.items = formItemLists[0];
            }
            in.close();
            // Page 0 ends with texts[25] and the MIDlet-Version application property.
            if(page == 0)
                form.addLine(2, texts[25] + ": " + midlet.getAppProperty("MIDlet-Version"), 3);
            form.build();
            showForm(form);
        }
        catch(Exception ignored) { }
        // Whatever was shown, the current form is then moved to the wide dialog position: cursor
        // frame 7, x from centerY, y 20 above formBottomY, full screen width and height 192.
        cursorSprite.x = formY;
        cursorSprite.setFrame(7, false);
        currentForm.x = centerY - (menuHeight >> 1) - 17;
        currentForm.y = formBottomY - 20;
        currentForm.width = getWidth();
        currentForm.height = 192;
        currentForm.build();
        animateForm = false;
    }

    /**
     * Record layout, which the reader in run phase 2 must follow byte for byte: language,
     * settings, savedOption, levelFlags_tmp (levelCount bytes), rewardsEarned (4), slotCounts (3).
     * Example with 40 levels: 3 + 40 + 4 + 3 = 50 bytes. The 150 is only the buffer's starting
     * capacity.
     */
    public final void saveProgress() {
        try {
            // The 150 bytes are only an initial capacity; the stream grows if levelCount is
            // larger.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(150);
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(languageIndex);
            dos.writeByte(GMIDlet.settings);
            dos.writeByte(savedOption);
            dos.write(levelFlags_tmp);
            dos.write(rewardsEarned);
            dos.write(slotCounts);
            baos.close();
            dos.close();
            byte data[] = baos.toByteArray();
            boolean deleteOnError = false;
            RecordStore rs = null;
            try
            {
                // The store keeps a single record with id 1. The first save adds it and later
                // saves overwrite it.
                rs = RecordStore.openRecordStore("op", true);
                if(rs.getNumRecords() == 0)
                    rs.addRecord(data, 0, data.length);
                else
                    rs.setRecord(1, data, 0, data.length);
            }
            catch(Exception writeError)
            {
                // Any failure to write marks the store for deletion after it is closed, so the
                // next start finds no record and keeps the defaults built in phase 2.
                deleteOnError = true;
            }
            finally
            {
                try
                {
                    if(rs != null)
                        rs.closeRecordStore();
                    if(deleteOnError)
                        RecordStore.deleteRecordStore("op");
                }
                catch(RecordStoreException ignored) { }
            }
        }
        catch(IOException ioe) { }
    }

    /**
     * Runs on two threads. The first call comes through start() and only performs phase 1. The
     * worker thread then loops over the phases until phase becomes -1, and the MIDlet is destroyed
     * after the labelled block is left.
     */
    public final void run() {
gameLoop:
        {
            splashDeadline = 0L;
            DataInputStream in = null;
            do
            {
                switch(phase)
                {
                case -1:
                    break gameLoop;

                // Phase 2 must be set before the thread starts, so the worker's own run() enters
                // loading. The caller then returns so it does not run the loop as well.
                case 1:
                    if(display.getCurrent() != this)
                        display.setCurrent(this);
                    phase = 2;
                    gameThread = new Thread(this);
                    gameThread.start();
                    return;

                case 2:
                {
                    // Stays true unless the saved record yields a language. In that case the
                    // language picker is skipped at the end of this phase.
                    boolean restoreSettings = true;
                    try {
                        try
                        {
                            in = new DataInputStream(getClass().getResourceAsStream("/br"));
                            // Index -1 keeps the decoded image only in splashImage, which paint
                            // shows for about a second.
                            splashImage = GMIDlet.loadImage(in, -1);
                            in.close();
                            repaint();
                            Thread.sleep(1000L);
                        }
                        catch(Exception ignored) { }
                        try
                        {
                            // After the "/lm" pictures are loaded, splashImage is cleared so
                            // paintSplash takes over for the next two seconds.
                            loadSplash();
                            splashImage = null;
                            Thread.sleep(1000L);
                            repaint();
                            Thread.sleep(1000L);
                        }
                        catch(Exception ignored) { }
                        // The loading screen stays up at least until this time. The wait loop at
                        // the end of phase 2 counts it down.
                        splashDeadline = System.currentTimeMillis() + 2000L;
                        Form.screen = this;
                        in = new DataInputStream(getClass().getResourceAsStream("/l0"));
                        in.readShort();
                        in.readFully(GMIDlet.keyMap);
                        byte levelCnt = in.readByte();
                        GMIDlet.allocateImages(levelCnt, in.readByte());
                        GMIDlet.readConfig(in);

                        hudSprite = new Sprite();
                        hudSprite.read(in);
                        in.close();
                        // The HUD doubles as the progress bar. Each setState(0, n) call below
                        // shows step n, from 0 to 19.
                        hudSprite.refCount = 1;
                        hudSprite.init();
                        hudSprite.visible = true;
                        hudSprite.prepare();
                        hudSprite.setState(0, 0);

                        try
                        {
                            in = new DataInputStream(getClass().getResourceAsStream("/ib0"));
                            GMIDlet.loadImage(in, 25);
                            in.close();
                        }
                        catch(IOException ignored) { }

                        in = new DataInputStream(getClass().getResourceAsStream("/lang"));
                        try
                        {
                            // "/lang" starts with the list of language codes, then key strings,
                            // where "portalURL" is followed by its value and "demo" stands alone
                            // as a flag. The loop only ends when a read throws at the end of the
                            // stream.
                            languages = GMIDlet.readStrings(in);
                            languageCount = languages.length;
                            // the key list is read until the end of the stream
                            do
                            {
                                String key = in.readUTF();
                                if("portalURL".equals(key))
                                    portalUrl = in.readUTF();
                                if("demo".equals(key))
                                    demoMode = true;
                            } while(true);
                        }
                        catch(Exception endOfList)
                        {
                            // This catch runs on every start because it is how the key list ends.
                            // Only the first byte of the saved record, the language, is taken
                            // here, so the language-specific resources below can be opened.
                            in.close();
                            RecordStore rs = null;
                            try
                            {
                                rs = RecordStore.openRecordStore("op", false);
                                byte data[] = rs.getRecord(1);
                                languageIndex = data[0];
                                restoreSettings = false;
                            }
                            catch(Exception noRecord) { }
                            finally
                            {
                                if(rs != null)
                                    try
                                    {
                                        rs.closeRecordStore();
                                    }
                                    catch(RecordStoreException ignored) { }
                            }
                        }

                        in = new DataInputStream(getClass().getResourceAsStream("/sp__" + languages[languageIndex]));
                        loadingSprite = new Sprite();
                        loadingSprite.refCount = 1;
                        loadingSprite.read(in);
                        loadingSprite.readFrames(in);
                        in.close();
                        loadingSprite.visible = true;
                        loadingSprite.prepare();
                        loadingSprite.setState(0, 0);
                        loadingSprite.measure();
                        loadingSprite.x = getWidth() >> 1;
                        // + binds tighter than >>, so y is half of the height left above the HUD.
                        // For example, height 220, top -10 and bottom 10 give (220 - 10 - 10) / 2
                        // = 100.
                        loadingSprite.y = getHeight() - hudSprite.getBottom() + hudSprite.getTop() >> 1;
                        loadingSprite.setFrame(0, false);

                        in = new DataInputStream(getClass().getResourceAsStream("/l"));
                        int spriteIdx = 0;
                        GMIDlet.loadImage(in, spriteIdx++);
                        GMIDlet.loadImage(in, spriteIdx++);

                        // After the first two images of "/l" are in, the screen switches to the
                        // loading state and is painted at once, before the remaining images are
                        // read.
                        splashImage = null;
                        screenState = -1;
                        repaint();
                        serviceRepaints();

                        while(spriteIdx < levelCnt)
                        {
                            GMIDlet.loadImage(in, spriteIdx++);
                            // Progress steps 1..12 are spread over the images. For example, with
                            // 24 images, the 12th image shows step 6 and the last shows step 12.
                            hudSprite.setState(0, (spriteIdx * 12) / levelCnt);
                            repaint();
                        }
                        // From here, "/l" holds levelCount, bonusLevel, startLevel, two skipped
                        // bytes, two sprite indices, two length-prefixed byte blocks, timeLimit,
                        // the item widths, three size bytes, six stat bytes, two more indices,
                        // levelMap, the DataTable records, the paths, the level tables, and
                        // finally GMIDlet data.
                        levelCount = in.readByte();
                        bonusLevel = in.readByte();
                        // Starting unlocks: levels 0..4, the first three bonus levels and the
                        // first world level. With bonusLevel 30 and bonusCount 13 that is 0..4, 17,
                        // 18, 19 and 30. levelCount must exceed bonusLevel, and bonusLevel must be
                        // at least bonusCount. Only IOException is caught here, so a bad index
                        // stops loading.
                        levelFlags_tmp = new byte[levelCount];
                        levelFlags_tmp[0] = 1;
                        levelFlags_tmp[1] = 1;
                        levelFlags_tmp[2] = 1;
                        levelFlags_tmp[3] = 1;
                        levelFlags_tmp[4] = 1;
                        levelFlags_tmp[bonusLevel - bonusCount] = 1;
                        levelFlags_tmp[bonusLevel - bonusCount + 1] = 1;
                        levelFlags_tmp[bonusLevel - bonusCount + 2] = 1;
                        levelFlags_tmp[bonusLevel] = 1;
                        // Rewards and list positions are reset here too, so a missing or
                        // unreadable save starts from zero.
                        for(int a = 0; a < rewardsEarned.length; a++)
                            rewardsEarned[a] = 0;

                        for(int b = 0; b < slotCounts.length; b++)
                            slotCounts[b] = 0;
                        startLevel = in.readByte();
                        in.readByte();
                        in.readByte();
                        spriteIndexA = in.readByte();
                        spriteIndexB = in.readByte();
                        short mapDataLen = in.readShort();
                        mapData = new byte[mapDataLen];
                        in.readFully(mapData);
                        short tileDataLen = in.readShort();
                        tileData = new byte[tileDataLen];
                        in.readFully(tileData);
                        timeLimit = in.readByte();
                        short groupCnt = in.readShort();
                        MenuScreen.itemWidths = new byte[groupCnt];
                        MenuScreen.itemOffsets = new byte[groupCnt];
                        in.readFully(MenuScreen.itemWidths);
                        int offset = 0;
                        for(int g = 0; g < groupCnt; g++)
                        {
                            // Offsets are running sums of the widths, so widths {3, 5, 2} give
                            // offsets {0, 3, 8}. They are stored as bytes, so a sum above 127
                            // wraps to a negative offset.
                            MenuScreen.itemOffsets[g] = (byte)offset;
                            offset += MenuScreen.itemWidths[g];
                        }

                        mapHeight = in.readByte();
                        colsCount = in.readByte();
                        fallSpeed = in.readByte();
                        for(int s = 0; s < 6; s++)
                            statBars[s] = in.readByte();

                        spriteIndexC = in.readByte();
                        playerStart = in.readByte();
                        short levelMapLen = in.readShort();
                        levelMap = new byte[levelMapLen];
                        in.readFully(levelMap);
                        short recordCnt = in.readShort();
                        DataTable.records = new byte[recordCnt][];
                        for(int t = 0; t < recordCnt; t++)
                        {
                            short recLen = in.readShort();
                            DataTable.records[t] = new byte[recLen];
                            in.readFully(DataTable.records[t]);
                        }

                        readPaths(in);
                        readLevels(in);
                        hudSprite.setState(0, 13);
                        repaint();

                        GMIDlet.readData(in);
                        in.close();
                        TextRenderer.loadFonts(getClass());

                        in = new DataInputStream(getClass().getResourceAsStream("/spr"));
                        short spriteCount = in.readShort();
                        Sprite.allocate(spriteCount);
                        for(int k = 0; k < spriteCount; k++)
                        {
                            Sprite sprite = new Sprite();
                            sprite.read(in);
                            sprite.index = k;
                            Sprite.sprites[k] = sprite;
                        }

                        in.close();
                        repaint();
                        MenuScreen.player = new Sprite(Sprite.sprites[startLevel]);
                        MenuScreen.player.init();
                        MenuScreen.enemyTemplate = new Sprite(Sprite.sprites[spriteIndexA]);
                        MenuScreen.enemyTemplate.init();
                        playerSprite = new Sprite(Sprite.sprites[spriteIndexB]);
                        playerSprite.init();
                        playerSprite.prepare();
                        playerSprite.resetState();
                        playerSprite.x = 0;
                        playerSprite.y = 0;
                        playerSprite.setFrame(0, false);
                        cursorSprite = new Sprite(Sprite.sprites[spriteIndexC]);
                        cursorSprite.init();
                        cursorSprite.prepare();
                        cursorSprite.resetState();
                        cursorSprite.visible = true;
                        cursorSprite.setState(0, 0);
                        cursorSprite.measure();
                        // menuWidth and menuHeight are the cursor sprite's widths in states 0 and
                        // 6. The layout numbers are derived from them: a menuWidth of 150 gives
                        // formX 150 - 56 - 16 = 78, and a height of 220 gives lowerY 120. showForm
                        // uses formY and centerY as x positions.
                        menuWidth = cursorSprite.width();
                        cursorSprite.setState(6, 0);
                        cursorSprite.measure();
                        menuHeight = cursorSprite.width();
                        formX = menuWidth - 40 - 16;
                        formY = menuHeight - 90;
                        lowerY = getHeight() - 50;
                        formX -= 16;
                        lowerY -= 50;
                        cursorSprite.y = lowerY;
                        formBottomY = cursorSprite.y + cursorSprite.getTop() - 4;
                        centerX = formX + (menuWidth >> 1);
                        centerY = formY + (menuHeight >> 1);
                        centerY -= 20;
                        loadSpriteTable();
                        Form.screen = this;
                    } catch (IOException ignored) {}

                    // An IOException anywhere in the block above abandons the rest of it silently,
                    // but loading still carries on from here.
                    hudSprite.setState(0, 14);
                    repaint();
                    in = null;
                    RecordStore rs = null;
                    boolean deleteOnError = false;
                    try
                    {
                        // Without a saved record the store is deleted and in stays null. The first
                        // readByte below then throws, and the catch leaves the defaults built
                        // above in place.
                        rs = RecordStore.openRecordStore("op", false);
                        in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                    }
                    catch(Exception noRecord)
                    {
                        deleteOnError = true;
                    }
                    finally
                    {
                        if(rs != null)
                            try
                            {
                                rs.closeRecordStore();
                            }
                            catch(RecordStoreException ignored) { }
                        if(deleteOnError)
                            try
                            {
                                RecordStore.deleteRecordStore("op");
                            }
                            catch(RecordStoreException ignored) { }
                    }
                    scores = new long[5];
                    names = new String[5];
                    try
                    {
                        // Reads the fields in the order saveProgress writes them: language,
                        // settings, savedOption, level flags, rewards, list positions. The hints
                        // flag is refreshed from option 8 of the restored settings.
                        languageIndex = in.readByte();
                        GMIDlet.settings = in.readByte();
                        hintsEnabled = false;
                        if(GMIDlet.getOption(8) == 1)
                            hintsEnabled = true;
                        savedOption = in.readByte();
                        in.readFully(levelFlags_tmp);
                        in.readFully(rewardsEarned);
                        in.readFully(slotCounts);
                    }
                    catch(Exception readError)
                    {
                        // Any read failure clears the five score slots. Level data already read
                        // before the failure stays in place.
                        for(int n = 0; n < 5; n++)
                        {
                            scores[n] = 0L;
                            names[n] = null;
                        }

                    }
                    finally
                    {
                        if(in != null)
                            try
                            {
                                in.close();
                            }
                            catch(IOException ignored) { }
                    }

                    hudSprite.setState(0, 15);
                    repaint();
                    // Strings must be loaded before the forms below are built, because their rows
                    // take text from texts and labels.
                    loadStrings();
                    hudSprite.setState(0, 16);
                    repaint();

                    MenuScreen.init(getWidth(), getHeight(), levelCount);
                    hudSprite.setState(0, 17);
                    repaint();
                    mainMenuForm = new Form(getWidth() - 24, getHeight(), -1, -1);
                    mainMenuForm.flags = 0;

                    cmdMenu = new MenuItem(0, 3);
                    cmdNext = new MenuItem(0, 7);
                    cmdPrev = new MenuItem(0, 8);
                    cmdBackTitle = new MenuItem(0, 13);
                    cmdPlay = new MenuItem(0, 4);
                    cmdExit = new MenuItem(0, 41);
                    cmdCancel = new MenuItem(0, 1);
                    cmdQuit = new MenuItem(0, 23);
                    mainMenuForm.addItem(cmdPlay);
                    mainMenuForm.addItem(cmdMenu);
                    mainMenuForm.addItem(cmdNext);
                    mainMenuForm.addItem(cmdPrev);
                    mainMenuForm.addItem(cmdExit);
                    mainMenuForm.addItem(cmdBackTitle);
                    mainMenuForm.build();
                    mainMenuForm.owner = this;
                    cmdOk = new MenuItem(0, 17);
                    cmdConfirm = new MenuItem(0, 44);
                    backButton = new MenuItem(0, 6);
                    cmdContinue = new MenuItem(0, 6);
                    midY = getHeight() >> 1;
                    bottomLimit = getHeight() - midY - 2;
                    cmdSettings = new MenuItem(0, 39);
                    cmdCredits = new MenuItem(0, 38);
                    // The level lists and the main menus are built only now, after the save is
                    // read, so the list positions from slotCounts can be replayed.
                    buildLevelMenus();
                    backForm = buildBackForm();
                    levelSelectForm = new Form(getWidth() - 24, getHeight(), -1, -1);
                    levelSelectForm.addItem(cmdOk);
                    levelSelectForm.addItem(cmdConfirm);
                    levelSelectForm.addItem(cmdMenu);
                    levelSelectForm.addItem(cmdNext);
                    levelSelectForm.addItem(cmdSettings);
                    levelSelectForm.addItem(cmdCredits);
                    levelSelectForm.build();
                    levelSelectForm.owner = this;
                    cmdProfile = new MenuItem(0, 42);
                    cmdInventory = new MenuItem(0, 40);
                    optionsForm = new Form(getWidth() - 24, getHeight(), -1, -1);
                    optionsForm.addItem(cmdProfile);
                    optionsForm.addItem(cmdInventory);
                    optionsForm.itemLabel = backButton;
                    optionsForm.footer = new MenuItem(3, 14, mainMenuForm);
                    optionsForm.build();
                    optionsForm.owner = this;
                    cmdBuy = new MenuItem(0, 23);
                    repaint();
                    int values[] = {
                            22, 21
                    };
                    optionSound = new MenuItem(0, values, null);
                    optionSound.gap = 18;
                    optionDifficulty = new MenuItem(0, -1, new String[] {
                            "II", "IIII", "IIIIII"
                    });
                    optionDifficulty.gap = 33;
                    optionHints = new MenuItem(0, new int[] {
                            22, 21
                    }, null);
                    optionHints.gap = 36;
                    optionRewards = new MenuItem(0, new int[] {
                            22, 21
                    }, null);
                    optionRewards.gap = 40;
                    // The language option has one entry per language and is created only when
                    // there is a choice. buildLanguageForm and the options form touch it only
                    // under the same languageCount > 1 condition.
                    if(languageCount > 1)
                    {
                        values = new int[languageCount];
                        for(int l = 0; l < languageCount; l++)
                            values[l] = 12;

                        optionLanguage = new MenuItem(0, values, null);
                        optionLanguage.gap = 11;
                    }
                    hudSprite.setState(0, 19);
                    repaint();
                    // Keeps the loading screen up until splashDeadline and advances the bar one
                    // step per 200 ms. For example, 600 ms left gives start 16, and after the
                    // sleep the bar shows step 17.
                    long remaining = splashDeadline - System.currentTimeMillis();
                    while(remaining > 0L)
                    {
                        int start = (int)(19L - remaining / 200L);
                        // More than 3.8 seconds left makes start negative; the bar then shows step
                        // 0, and the post-increment check skips the update.
                        if(start < 0)
                            hudSprite.setState(0, 0);
                        try
                        {
                            Thread.sleep(200L);
                            remaining -= 200L;
                            if(start++ > 0 && start <= 19)
                            {
                                hudSprite.setState(0, start);
                                repaint();
                            }
                        } catch(InterruptedException ignored) { }
                    }
                    waiting = false;
                    // The language picker appears only when no saved language was found and more
                    // than one language exists. Otherwise the sound question is shown first.
                    if(restoreSettings && languageCount > 1)
                    {
                        pendingForm = buildLanguageForm();
                        showForm(pendingForm);
                    } else
                    {
                        // The sound question sets option 3 again when answered (see the flags == 1
                        // branch of onCommand).
                        GMIDlet.setOption(3, 0);
                        soundQuestion = buildSoundQuestion();
                        showForm(soundQuestion);
                        cursorSprite.x = formY;
                        cursorSprite.setFrame(6, false);
                        animateForm = false;
                    }
                    // Loading ends by freeing the splash pictures and unloading the loading sprite
                    // if it is still running.
                    phase = 3;
                    backgroundImage = null;
                    tileImage = null;
                    if(loadingSprite != null && loadingSprite.running)
                        loadingSprite.unload();
                    break;
                }

                // Form input loop. Each pass handles the hidden-and-resumed case, plays idle music
                // when due, takes one key, lets the form react, repaints, and pauses for up to 100
                // ms.
                case 3:
                    while(phase == 3)
                    {
                        waitForInput();
                        if(System.currentTimeMillis() > idleDeadline)
                        {
                            idleDeadline = Long.MAX_VALUE;
                            GMIDlet.playMusic(0);
                        }
                        // keyPressed writes pendingKey under the same lock, so a key pressed
                        // between the read and the clear is not lost.
                        int key;
                        synchronized(waitLock)
                        {
                            key = pendingKey;
                            pendingKey = 0;
                        }
                        if(key != 0 && currentForm != null)
                        {
                            // Forms flagged 0x20 (story page 1) turn pages with keyMap[10] or code
                            // 54 (KEY_NUM6) forward and keyMap[9] or code 52 (KEY_NUM4) back.
                            // Every other key goes to the form's onKey.
                            if((currentForm.flags & 0x20) != 0)
                                if(key == GMIDlet.keyMap[10] || key == GMIDlet.keyMap[9] || key == 52 || key == 54)
                                {
                                    if(key == GMIDlet.keyMap[10] || key == 54)
                                    {
                                        if(currentForm.scrollable)
                                        {
                                            currentForm.scrollUp = true;
                                            // scrollable means a later page exists and scrollUp
                                            // means an earlier one does. With two pages, moving
                                            // forward from page 0 sets currentPage 1, which equals
                                            // length - 1, so forward is switched off and back is
                                            // switched on.
                                            if(++currentPage == formItemLists.length - 1)
                                                currentForm.scrollable = false;
                                            else
                                                currentForm.scrollable = true;
                                        }
                                    } else
                                    if(currentForm.scrollUp)
                                    {
                                        currentForm.scrollable = true;
                                        if(--currentPage == 0)
                                            currentForm.scrollUp = false;
                                        else
                                            currentForm.scrollUp = true;
                                    }
                                    // The form keeps one items vector at a time, so turning the
                                    // page swaps in the stored list and rebuilds the layout.
                                    currentForm.items = formItemLists[currentPage];
                                    currentForm.build();
                                } else
                                {
                                    currentForm.onKey(key);
                                }
                            else
                                currentForm.onKey(key);
                        }
                        repaint();
                        serviceRepaints();
                        synchronized(waitLock)
                        {
                            try
                            {
                                waitLock.wait(100L);
                            }
                            catch(InterruptedException ignored) { }
                        }
                    }
                    break;

                // Entry into play: MenuScreen, set up by openMenuScreen, is shown once, then the
                // loop moves to phase 5.
                case 4:
                    menuScreen.show();
                    phase = 5;
                    GMIDlet.stopSound();
                    break;

                // Play loop. It returns to level select when the player leaves, handles the
                // pending music or effect prompts, and processes the end of a level when
                // menuScreen reports it is finished.
                case 5:
                    while(phase == 5)
                    {
                        boolean skip = waitForInput();
                        // Leaving requires that no prompt is pending, or that the app has just
                        // come back from being hidden. It also requires one of these: that resume,
                        // keyMap[0] pressed, or a menuScreen deadline that passed at least a
                        // second ago. Example: with no prompt and keyMap[0] pressed, the player
                        // returns to levelSelectForm.
                        if((!bgmPending && !sfxPending || skip) && (skip || pendingKey == GMIDlet.keyMap[0] || menuScreen.deadline != 0L && System.currentTimeMillis() - menuScreen.deadline >= 1000L))
                        {
                            pendingKey = 0;
                            phase = 3;
                            menuScreen.pause();
                            levelSelectForm.build();
                            showForm(levelSelectForm);
                            if(!skip)
                                GMIDlet.stopSound();
                            break;
                        }
                        // While bgmPending is set, keyMap[0] answers by resuming menuScreen and
                        // keyMap[1] by dismissing. Either answer clears the prompt texts, and
                        // sfxPending is cleared too unless the menu is locked.
                        if(bgmPending && menuScreen != null)
                        {
                            if(pendingKey == GMIDlet.keyMap[0])
                            {
                                menuScreen.resume();
                                bgmPending = false;
                                if(!MenuScreen.menuLocked)
                                    sfxPending = false;
                                pendingKey = 0;
                                MenuScreen.pendingTexts = null;
                            }
                            if(pendingKey == GMIDlet.keyMap[1])
                            {
                                bgmPending = false;
                                if(!MenuScreen.menuLocked)
                                    sfxPending = false;
                                pendingKey = 0;
                                MenuScreen.pendingTexts = null;
                            }
                        }
                        if(menuScreen.isFinished())
                        {
                            if(menuScreen != null)
                                MenuScreen.unload();
                            // The intro shown after a level names the next one, or no level at all
                            // when the finished level is the last bonus level or the last level
                            // overall.
                            int next = levelIndex + 1;
                            if(next == bonusLevel || next == levelCount)
                                next = -1;
                            showForm(buildLevelIntro(false, next, false));
                            currentForm.y -= 10;
                            repaint();
                            serviceRepaints();
                            GMIDlet.stopSound();
                            // Only the first completion changes flags: 1 becomes 2, and the first
                            // still-locked level after it in the same half is unlocked. With
                            // bonusLevel 30, finishing level 4 unlocks the next zero flag below
                            // 30, and finishing level 31 unlocks the next zero flag from 32 up.
                            if(levelFlags_tmp[levelIndex] == 1)
                            {
                                levelFlags_tmp[levelIndex] = 2;
                                if(levelIndex < bonusLevel)
                                {
                                    for(int j = levelIndex + 1; j < bonusLevel; j++)
                                        if(levelFlags_tmp[j] == 0)
                                        {
                                            levelFlags_tmp[j] = 1;
                                            break;
                                        }

                                }
                                if(levelIndex >= bonusLevel)
                                {
                                    for(int j = levelIndex + 1; j < levelCount; j++)
                                        if(levelFlags_tmp[j] == 0)
                                        {
                                            levelFlags_tmp[j] = 1;
                                            break;
                                        }

                                }
                            }
                            saveProgress();
                            if(menuScreen != null)
                            {
                                MenuScreen.unload();
                                menuScreen.release();
                                menuScreen = null;
                            }
                            // From here levelIndex names the next level. The branches below choose
                            // the next screen by where that index falls among the groups.
                            levelIndex++;

                            // The demo stops play after level 2 inside the first two groups, and
                            // at the very end. For example, finishing level 2 makes levelIndex 3
                            // and shows the demo form.
                            if(demoMode && ((levelIndex > 2 && levelIndex < bonusLevel) || levelIndex == levelCount)) {
                                phase = 3;
                                startDemo();
                                break;
                            }
                            // Still inside the stage group: the list position is saved, and
                            // stageForm's selection moves down one row to the new level.
                            if(levelIndex < bonusLevel - bonusCount)
                            {
                                slotCounts[slotFirst] = (byte)levelIndex;
                                saveProgress();
                                stageForm.onKey(56);
                                slot = -1;
                                // A finished level listed in rewardLevels grants its reward once. slot
                                // must be set before buildStage(…, 8), which appends labels[7 +
                                // slot] to the first text.
                                for(int a = 0; a < rewardLevels.length; a++)
                                {
                                    if(levelIndex - 1 != rewardLevels[a])
                                        continue;
                                    slot = (byte)a;
                                    if(rewardsEarned[slot] == 1)
                                        slot = -1;
                                    break;
                                }

                                // A reward is marked earned only while option 16 is 1. With the
                                // option off, the slot stays unearned and can still be granted by
                                // a later completion of that level.
                                if(slot >= 0 && GMIDlet.getOption(16) == 1)
                                {
                                    rewardsEarned[slot] = 1;
                                    saveProgress();
                                    Form form = buildStage(62, 8);
                                    form.itemLabel = cmdContinue;
                                    form.owner = this;
                                    form.build();
                                    showForm(form);
                                    phase = 3;
                                } else
                                {
                                    phase = 3;
                                    onCommand(backButton, levelSelectForm);
                                }
                            } else
                            if(levelIndex == bonusLevel - bonusCount)
                            {
                                // The last stage level is done: a group 61 stage of type 6 is
                                // shown, whose return form is the main menu.
                                Form form = buildStage(61, 6);
                                form.itemLabel = cmdContinue;
                                form.owner = this;
                                form.build();
                                showForm(form);
                                phase = 3;
                            } else
                            if(levelIndex == bonusLevel)
                            {
                                // The last bonus level is done: levelIndex goes back to 0 and a
                                // type 7 stage, drawn from group 56, is shown.
                                levelIndex = 0;
                                Form form = buildStage(56, 7);
                                form.owner = this;
                                form.build();
                                showForm(form);
                                phase = 3;
                            } else
                            if(levelIndex < levelCount)
                            {
                                if(levelIndex > bonusLevel - bonusCount && levelIndex < bonusLevel)
                                {
                                    // Position inside the bonus group, e.g. bonusLevel 30,
                                    // bonusCount 13 and levelIndex 20 give 3.
                                    slotCounts[slotSecond] = (byte)(levelIndex - (bonusLevel - bonusCount));
                                    saveProgress();
                                    bonusForm.onKey(56);
                                } else
                                {
                                    // World position relative to bonusLevel. For example,
                                    // levelIndex 33 with bonusLevel 30 stores 3.
                                    slotCounts[slotThird] = (byte)(levelIndex - bonusLevel);
                                    saveProgress();
                                    worldForm.onKey(56);
                                }
                                phase = 3;
                                onCommand(backButton, levelSelectForm);
                            } else
                            {
                                try
                                {
                                    MenuScreen.loadMenu(null, -1);
                                }
                                catch(IOException ignored) { }
                                // Past the last level, play continues straight into the first
                                // bonus level without returning to a menu.
                                levelIndex = bonusLevel - bonusCount;
                                openMenuScreen();
                            }
                            break;
                        }
                    }
                    break;
                }
            } while(true);
        }
        midlet.notifyDestroyed();
    }

    /**
     * Rebuilds levelMenuForm and the world, stage and bonus lists from the current strings, then
     * replays the saved positions. Its rows open worldForm, bonusForm (through resultItem) and the
     * stage list (through cmdPlayFirst). It runs again after every language change so the rows
     * pick up the new texts.
     */
    private void buildLevelMenus() {
        levelMenuForm = new Form(getWidth() - 24, getHeight(), -1, -1);
        worldForm = buildLevelList(0);
        for(int i = 0; i < slotCounts[slotThird]; i++)
            worldForm.onKey(56);

        stageForm = buildLevelList(2);
        for(int i = 0; i < slotCounts[slotFirst]; i++)
            stageForm.onKey(56);

        cmdPlayFirst = new MenuItem(0, -1, labels[14]);
        bonusForm = buildLevelList(1);
        for(int i = 0; i < slotCounts[slotSecond]; i++)
            bonusForm.onKey(56);

        resultItem = new MenuItem(0, -1, labels[13]);
        levelMenuForm.addItem(new MenuItem(3, 9, worldForm));
        levelMenuForm.addItem(resultItem);
        levelMenuForm.addItem(cmdPlayFirst);
        levelMenuForm.footer = new MenuItem(3, 14, mainMenuForm);
        levelMenuForm.build();
        levelMenuForm.owner = this;
        levelMenuSelection = 0;
        backForm = buildBackForm();
    }

    /**
     * The levelMenuForm row labelled labels[13]; onCommand opens bonusForm when it is chosen.
     */
    private MenuItem resultItem;

    /**
     * mode 0 builds the world list (levelCount - bonusLevel rows), 1 the bonus list (bonusCount
     * rows) and 2 the stage list (bonusLevel - bonusCount rows). Rows are numbered from 1 inside
     * each list.
     */
    private Form buildLevelList(int mode) {
        int maxWidth = 0;
        Form form = new Form(getWidth() - 24, getHeight(), -1, -1);
        // Fixed list height of 162 pixels, so long lists scroll inside it.
        form.height = 162;
        int count = levelCount - bonusLevel;
        if(mode == 1)
            count = bonusCount;
        if(mode == 2)
            count = bonusLevel - bonusCount;
        textWidth = 0;
        for(int i = 0; i < count; i++)
        {
            // Rows read texts[28] followed by a number starting at 1 within the list, so world row
            // 0 is level bonusLevel but is shown as 1.
            MenuItem item = new MenuItem(0, -1, texts[28] + " " + (i + 1));
            form.addItem(item);
            if(item.width() > maxWidth)
                maxWidth = item.width();
        }

        if(textWidth < maxWidth && maxWidth < 90)
            textWidth = maxWidth;
        else
            textWidth = 90;
        form.footer = new MenuItem(3, 14, levelMenuForm);

        form.build();
        form.owner = this;
        return form;
    }

    /**
     * Handles typed codes before normal key dispatch. Key code 35 starts a code, the following
     * keys are appended as characters, and key code 42 (KEY_STAR) or a tenth character ends the
     * code. The key that starts or ends a code is still passed on below like any other key.
     */
    public final void keyPressed(int keyCode) {
        if(cheatInput)
        {
            inputBuffer.append((char)keyCode);
            if(inputBuffer.length() == 10 || keyCode == 42)
            {
                String code = inputBuffer.toString();
                // The recognised codes clear the progress store, clear it together with store
                // "le", step to the next language, mark every level finished, abandon the current
                // game, or set the current game's four counters to 9.
                if(code.equals("57*"))
                {
                    clearRecords(0);
                } else
                if(code.equals("58*"))
                {
                    clearRecords(1);
                } else
                if(code.equals("59*"))
                {
                    if(languageIndex++ == languages.length)
                        languageIndex = 0;
                    loadStrings();
                    buildLevelMenus();
                } else
                if(code.equals("865625255*"))
                {
                    for(int i = 0; i < levelCount; i++)
                        levelFlags_tmp[i] = 2;

                } else
                if(code.equals("56*"))
                {
                    if(menuScreen != null)
                    {
                        phase = 3;
                        MenuScreen.reset();
                    }
                } else
                if(code.equals("446636673*") && menuScreen != null)
                {
                    menuScreen.lives = 9;
                    menuScreen.extraTimes = 9;
                    menuScreen.shields = 9;
                    menuScreen.freezes = 9;
                }
                inputBuffer.setLength(0);
                cheatInput = false;
            } else
            if(inputBuffer.length() > 10 || keyCode == 42)
            {
                inputBuffer.setLength(0);
                cheatInput = false;
            }
        } else
        if(keyCode == 35)
            cheatInput = true;
        // Some key codes arrive negative; they are negated so comparisons with keyMap always see
        // the positive value.
        if(keyCode < 0)
            keyCode = -keyCode;
        // During play, every key except keyMap[0] goes straight to menuScreen. keyMap[0] and all
        // keys on other screens are left in pendingKey for the run loop.
        if(screenState == 1 && keyCode != GMIDlet.keyMap[0])
            menuScreen.keyAction(keyCode);
        else
            synchronized(waitLock)
            {
                pendingKey = keyCode;
            }
    }

    public final void keyReleased(int keyCode) {
        if(keyCode < 0)
            keyCode = -keyCode;
        if(screenState == 1)
            menuScreen.keyReleaseAction(keyCode);
    }

    /**
     * Prepares a level for play: it drops the stage background, discards any old MenuScreen, shows
     * the intro with the level's number, and creates and enters a new MenuScreen. Phase 4 then
     * makes the run loop show it.
     */
    private void openMenuScreen() {
        GMIDlet.images[26] = null;
        System.gc();
        if(menuScreen != null)
        {
            MenuScreen.unload();
            menuScreen = null;
        }
        isRetry = false;
        introShown = false;
        showForm(buildLevelIntro(false, levelIndex, true));
        currentForm.y -= 10;
        repaint();
        menuScreen = new MenuScreen(this);
        menuScreen.enter();
        phase = 4;
    }

    /**
     * Central reaction to a chosen item. Several tests are not chained with else, so one selection
     * can pass more than one of them. It returns early only for the sound question, Buy, the demo
     * link, Quit, and the stage-continue endings.
     */
    public final void onCommand(MenuItem menuitem, Form form) {
        if(menuitem == null)
            return;
        // flags exactly 1 marks the sound question from buildSoundQuestion. Its button carries tag 1
        // and sets option 3 to 3; anything else sets it to 0.
        if(form.flags == 1)
        {
            if(menuitem.tag > 0) {
                GMIDlet.setOption(3, 3);
                return;
            }
            GMIDlet.setOption(3, 0);
            return;
        }
        // The first-time path into the stage list. With hints on, it goes through a group 56 help
        // stage of type 1, whose return form is stageForm.
        if(menuitem == cmdPlayFirst)
        {
            if(hintsEnabled) {
                Form help = buildStage(56, 1);
                help.owner = this;
                help.build();
                showForm(help);
                levelMenuSelection = -1;
            } else {
                showForm(stageForm);
                levelMenuSelection = -1;
            }
        }
        // Opens the portal address from "/lang", pauses 300 ms, then returns to the main menu.
        if(menuitem == cmdBuy)
        {
            try {
                GMIDlet.instance.platformRequest(portalUrl);
            }
            catch(Exception ignored) { }
            try {
                Thread.sleep(300L);
            }
            catch(Exception ignored) { }
            showForm(mainMenuForm);
            return;
        }
        // Both options rows replace the form with a text page at the wide dialog position, 192
        // pixels high.
        if(form == optionsForm)
        {
            if(menuitem == cmdProfile)
            {
                showForm(buildMoreGamesForm());
                cursorSprite.x = formY;
                cursorSprite.setFrame(7, false);
                currentForm.topMargin = 20;
                currentForm.x = centerY - (menuHeight >> 1) - 17;
                currentForm.y = formBottomY - 20;
                currentForm.width = getWidth();
                currentForm.height = 192;
                currentForm.build();
                animateForm = false;
            }
            if(menuitem == cmdInventory) {
                showForm(buildRewardsForm());
                cursorSprite.x = formY;
                cursorSprite.setFrame(7, false);
                currentForm.topMargin = 20;
                currentForm.x = centerY - (menuHeight >> 1) - 17;
                currentForm.y = formBottomY - 20;
                currentForm.width = getWidth();
                currentForm.height = 192;
                currentForm.build();
                animateForm = false;
            }
        }
        if(menuitem == resultItem) {
            showForm(bonusForm);
        }
        if(menuitem == cmdExit) {
            showForm(optionsForm);
        }
        if(menuitem == cmdLink) {
            try {
                midlet.platformRequest(demoUrl);
            }
            catch(Exception ignored) { }

            showForm(mainMenuForm);
            return;
        }
        // Quit ends the app only when it comes from the back form built by buildBackForm.
        if(form == backForm && menuitem == cmdQuit) {
            midlet.exitApp();
            return;
        }

        // Play leads to the level menu, first through a type 0 help stage when hints are on. That
        // stage's return form is levelMenuForm.
        if(menuitem == cmdPlay)
        {
            if(hintsEnabled)
            {
                Form intro = buildStage(55, 0);
                intro.owner = this;
                intro.build();
                showForm(intro);
            } else
            {
                showForm(levelMenuForm);
            }
        } else
        if(menuitem != backButton && (form != stageForm || menuitem == stageForm.footer) && (form != worldForm || menuitem == worldForm.footer) && (form != bonusForm || menuitem == bonusForm.footer))
        {
            // Only types 8 and 9 step through several texts. Once the index passes the last text,
            // the stage closes: type 8 returns to level select, type 9 starts the level, and other
            // types go to their return form.
            if(menuitem == cmdContinue)
            {
                tipPending = false;
                if(levelTypeCode >= 8)
                    itemIndex++;
                if(itemIndex > itemTexts.length - 1)
                {
                    if(returnForm == null)
                    {
                        if(levelTypeCode == 8)
                        {
                            phase = 3;
                            releaseSprites();
                            onCommand(backButton, levelSelectForm);
                            // The next level's tip stage now holds levelTypeCode 9.
                            return;
                        }
                        if(levelTypeCode == 9)
                        {
                            releaseSprites();
                            openMenuScreen();
                            return;
                        }
                    } else
                    {
                        if(levelTypeCode == 7)
                        {
                            isRetry = false;
                            releaseSprites();
                            onCommand(backButton, stageForm);
                            return;
                        }
                        releaseSprites();
                        showForm(returnForm);
                    }
                    return;
                }
                // More text remains, so the current form is laid out again with the next text.
                layoutForm(null);
            } else
            if(menuitem != cmdOk && menuitem != cmdCancel)
            {
                // cmdConfirm starts the level, first freeing stage sprites when the confirming
                // form is a stage (flag 0x40). cmdPrev and cmdNext open story pages 0 and 1.
                if(menuitem == cmdConfirm)
                {
                    if((form.flags & 0x40) != 0)
                        releaseSprites();
                    openMenuScreen();
                } else
                if(menuitem == cmdPrev)
                    showStoryPage(0, form);
                else
                if(menuitem == cmdNext)
                    showStoryPage(1, form);
            } else
            {
                // OK and Cancel leave the forms: showForm(null) hands the screen to MenuScreen,
                // and phase 5 resumes play.
                showForm(null);
                phase = 5;
            }
        } else
        {
            // A row chosen in a level list becomes a global index by adding its group's start. For
            // example, with bonusLevel 30 and bonusCount 13, bonus row 2 is level 19 and world row
            // 0 is level 30.
            if(form == stageForm || form == worldForm || form == bonusForm)
            {
                try
                {
                    MenuScreen.loadMenu(null, -1);
                }
                catch(IOException ignored) { }
                levelIndex = form.selected;
                if(form == worldForm)
                    levelIndex += bonusLevel;
                if(form == bonusForm)
                    levelIndex += bonusLevel - bonusCount;
            }
            // Levels with flag 0 cannot be started, so nothing happens for them.
            if(levelFlags_tmp[levelIndex] != 0)
            {
                if(levelSprites != null)
                {
                    releaseSprites();
                    GMIDlet.images[26] = null;
                }
                // World levels skip the intro and tip stages and start directly.
                if(form == worldForm || levelIndex > bonusLevel)
                    isRetry = true;
                if(demoMode && levelIndex > 2 && levelIndex < bonusLevel)
                {
                    startDemo();
                    return;
                }
                if(isRetry)
                {
                    openMenuScreen();
                } else
                {
                    // A level found in levelMap shows its intro stage once, and introShown then
                    // stays set until openMenuScreen or buildStage clears it. Otherwise the
                    // level's own tip stage of type 9 is shown, and Continue walks through its
                    // texts.
                    byte intro = findLevelIndex(levelIndex);
                    if(intro < 0)
                        introShown = true;
                    Form stage;
                    if(!introShown)
                    {
                        stage = buildStage(57 + intro, 2 + intro);
                        introShown = true;
                    } else
                    {
                        stage = buildStage(levelIndex, 9);
                        tipPending = true;
                        if(itemTexts.length >= 1)
                        {
                            stage.itemLabel = cmdContinue;
                        } else
                        {
                            stage.itemLabel = cmdContinue;
                            itemTexts = null;
                        }
                    }
                    stage.owner = this;
                    stage.build();
                    showForm(stage);
                }
            }
        }

        if(menuitem == cmdBackTitle)
        {
            showForm(backForm);
            // The back form is moved 20 pixels left of formX after showForm has placed it.
            currentForm.x = formX - 20;
        } else
        if(menuitem == cmdSettings)
        {
            // Confirmation dialog with texts[5]; choosing cmdRetry returns to the level list. The
            // 0x2000 flag is set after build and before showForm, which reads it to choose the
            // wide layout.
            Form dialog = new Form(menuHeight, getHeight(), -1, -1);
            dialog.addLine(2, texts[5], 3);
            dialog.width = getWidth() - 24;
            dialog.topMargin = 20;
            if(cmdRetry == null)
                cmdRetry = new MenuItem(0, 23, mainMenuForm);
            dialog.itemLabel = cmdRetry;
            dialog.footer = new MenuItem(3, 24, levelSelectForm);
            dialog.owner = this;
            dialog.build();
            dialog.flags = 0x2000;
            showForm(dialog);
            currentForm.x -= (menuHeight >> 1) - 8;
        } else
        if(menuitem == cmdCredits)
        {
            Form dialog = new Form(menuHeight, getHeight(), -1, -1);
            dialog.addLine(2, texts[37], 3);
            dialog.width = getWidth() - 24;
            dialog.topMargin = 20;
            if(cmdClose == null)
                cmdClose = new MenuItem(0, 23, mainMenuForm);
            dialog.itemLabel = cmdClose;
            dialog.footer = new MenuItem(3, 24, levelSelectForm);
            dialog.owner = this;
            dialog.build();
            dialog.flags = 0x1000;
            showForm(dialog);
            currentForm.x -= (menuHeight >> 1) - 8;
        } else
        if(menuitem == cmdRetry)
        {
            // The dialog item is single-use, and the next dialog creates a new one. The player
            // returns to the list that holds levelIndex: below bonusLevel - bonusCount the stage
            // list, below bonusLevel the bonus list, otherwise the world list.
            cmdRetry = null;
            if(levelIndex < bonusLevel - bonusCount)
                showForm(stageForm);
            else
            if(levelIndex >= bonusLevel - bonusCount && levelIndex < bonusLevel)
                showForm(bonusForm);
            else
                showForm(worldForm);
            MenuScreen.unload();
            menuScreen.release();
            menuScreen = null;
            GMIDlet.playMusic(0);
        } else
        if(menuitem == cmdClose)
        {
            cmdClose = null;
            showForm(mainMenuForm);
            MenuScreen.unload();
            menuScreen.release();
            menuScreen = null;
        } else
        if(menuitem == cmdMenu)
        {
            // A new options form is built on every visit from the current option values. The
            // language row appears only when no game is running, and 0x80 makes paint hold
            // renderLock for it. The footer returns to the form the options were opened from.
            Form options = new Form(getWidth() - 24, getHeight(), -1, -1);
            optionSound.value = GMIDlet.getOption(3);
            options.addItem(optionSound);
            optionDifficulty.value = GMIDlet.getOption(96);
            options.addItem(optionDifficulty);
            optionHints.value = GMIDlet.getOption(8);
            options.addItem(optionHints);
            optionRewards.value = GMIDlet.getOption(16);
            options.addItem(optionRewards);
            if(menuScreen == null && languageCount > 1)
            {
                optionLanguage.value = languageIndex;
                options.addItem(optionLanguage);
                options.flags |= 0x80;
            }
            cmdOptionsBack = new MenuItem(3, 14, form);
            options.footer = cmdOptionsBack;
            options.height = 162;
            options.owner = this;
            options.build();
            // Flag 0x800 is added after build so that showForm uses the wide layout.
            options.flags |= 0x800;
            showForm(options);
        } else
        if(menuitem == optionSound) {
            GMIDlet.setOption(3, optionSound.value);
        } else
        if(menuitem == optionDifficulty) {
            GMIDlet.setOption(96, optionDifficulty.value);
            // Difficulty values 2, 1 and anything else map to MenuScreen speeds 10, 5 and 2.
            if(GMIDlet.getOption(96) == 2)
                MenuScreen.speed = 10;
            else
            if(GMIDlet.getOption(96) == 1)
                MenuScreen.speed = 5;
            else
                MenuScreen.speed = 2;
            MenuScreen.speedChanged = true;
        } else
        if(menuitem == optionHints)
        {
            GMIDlet.setOption(8, optionHints.value);
            hintsEnabled = false;
            if(GMIDlet.getOption(8) == 1)
                hintsEnabled = true;
        } else
        if(menuitem == optionRewards)
            GMIDlet.setOption(16, optionRewards.value);
        else
        if(languageCount > 1 && menuitem == optionLanguage)
        {
            // Strings and fonts are swapped under renderLock. The current form is then prepared
            // again and the level lists rebuilt, so every row shows the new language.
            languageIndex = (byte)optionLanguage.value;
            synchronized(renderLock)
            {
                loadStrings();
                TextRenderer.loadFonts(getClass());
            }
            currentForm.prepare();
            buildLevelMenus();
        } else
        if(menuitem == cmdOptionsBack)
        {
            // Leaving options saves everything, including settings changed on the form.
            cmdOptionsBack = null;
            if(optionLanguage != null)
                optionLanguage.index = 0;
            saveProgress();
        } else
        if((form.flags & 0x400) != 0 && languages.length > 1)
        {
            // Forms flagged 0x400 come from buildLanguageForm, where each flag image's tag is its
            // language index. After the choice is saved, the sound question follows.
            languageIndex = (byte)menuitem.tag;
            synchronized(renderLock)
            {
                loadStrings();
                TextRenderer.loadFonts(getClass());
            }
            saveProgress();
            buildLevelMenus();
            soundQuestion = buildSoundQuestion();
            showForm(soundQuestion);
            animateForm = false;
            levelReady = false;
            pendingForm = null;
        }
    }

    /**
     * Builds a stage form for one group of the readLevels tables. It makes sprite copies at the
     * stored positions, picks the texts and background, and sets the return form and MenuScreen
     * layer by type. Type 8 needs slot set; types 8 and 9 lay out their first text at once.
     */
    private Form buildStage(int group, int type) {
        isRetry = false;
        levelSprites = null;
        levelTypeCode = (byte)type;
        currentLevelKind = (byte)group;
        // Type 7 always takes its sprites and texts from group 56, while currentLevelKind keeps
        // the group that was passed in.
        if(type == 7)
            group = 56;
        selectedSlot = -1;
        levelSprites = new Sprite[stageItems[group].length];
        for(int j = 0; j < levelSprites.length; j++)
        {
            // The copy made from spriteIndexB is remembered so releaseSprites can keep it loaded.
            if(stageItems[group][j] == spriteIndexB)
                selectedSlot = j;
            levelSprites[j] = new Sprite(Sprite.sprites[stageItems[group][j]]);
            levelSprites[j].resetState();
            levelSprites[j].prepare();
            levelSprites[j].visible = true;
            levelSprites[j].x = itemX[group][j];
            levelSprites[j].y = itemY[group][j];
            levelSprites[j].setFrame(0, false);
        }

        for(int j = 0; j < levelSprites.length; j++)
        {
            Sprite sprite = levelSprites[j];
            sprite.refCount++;
            sprite.init();
        }

        Form form = new Form(getWidth() - 32, getHeight(), -1, -1);
        form.topMargin = 20;
        // Flag 0x40 routes painting to paintStage and changes how showForm and paintBackground
        // treat the form.
        form.flags = 0x240;
        itemIndex = 0;
        if(groupIndex[group] == -1)
        {
            itemTexts = new String[1];
            itemTexts[0] = "";
        } else
        if(type != 8)
            itemTexts = groupStrings[groupIndex[group]];
        // Type 8 copies the group's texts before appending the reward label, so groupStrings keeps
        // the original. For example, slot 1 appends labels[8].
        if(type == 8)
        {
            itemTexts = new String[groupStrings[groupIndex[group]].length];
            for(int j = 0; j < itemTexts.length; j++)
                itemTexts[j] = groupStrings[groupIndex[group]][j];

            itemTexts[0] = itemTexts[0] + " " + labels[7 + slot];
        }
        // Types without a text panel get itemIndex -1 and helpHeight -1, so paintStage draws no
        // panel.
        if(type == 9 || type == 8) {
            layoutForm(form);
        } else {
            itemIndex = -1;
            helpHeight = -1;
        }
        // A background number n loads "/ib" + n into images[26]. Otherwise images[26] shares
        // images[25], which releaseSprites checks before dropping it.
        if(stageBackgrounds[group] != 0) {
            try {
                DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/ib" + stageBackgrounds[group]));
                GMIDlet.loadImage(in, 26);
                in.close();
            }
            catch(IOException ie) { }
        } else {
            GMIDlet.images[26] = GMIDlet.images[25];
        }

        returnForm = null;
        // Sets the MenuScreen layer to 5 + type for types 0 to 6 and 6 for type 7, the same
        // mapping checkItem uses. Types 8 and 9 change neither the layer nor tipPending.
        switch(type)
        {
        case 0:
            returnForm = levelMenuForm;
            MenuScreen.showLayer(5 + type, null);
            tipPending = false;
            break;

        case 1:
            returnForm = stageForm;
            MenuScreen.showLayer(5 + type, null);
            tipPending = false;
            break;

        case 2:
        case 3:
        case 4:
        case 5:
            MenuScreen.showLayer(5 + type, null);
            tipPending = false;
            break;

        case 6:
            returnForm = mainMenuForm;
            MenuScreen.showLayer(5 + type, null);
            tipPending = false;
            break;

        case 7:
            returnForm = null;
            MenuScreen.showLayer(6, null);
            tipPending = false;
            break;
        }
        return form;
    }

    /**
     * Shows the level number inside its own list. With bonusLevel 30 and bonusCount 13, level 32
     * shows "3" and level 20 shows "4". level -1 leaves out the number row. Flags 20 (0x10 | 4)
     * draw it over the background with the HUD, at bottom centre.
     */
    public final Form buildLevelIntro(boolean highlight, int level, boolean withLabel) {
        Form form = new Form(getWidth() - 24, getHeight(), -1, -1);
        form.flags = 20;
        Form.screen = this;
        form.y = 30;
        if(level >= 0)
        {
            if(level >= bonusLevel)
                level -= bonusLevel;
            if(level > bonusLevel - bonusCount - 1)
                level -= bonusLevel - bonusCount;
            if(withLabel)
            {
                String label = texts[28] + " " + (level + 1);
                form.addItem(new MenuItem(1, -1, label));
            } else
            {
                form.addItem(new MenuItem(1, -1, " "));
            }
        }
        form.addItem(new MenuItem(1, 31, null));
        if(highlight) {
            hudSprite.setFrame(0, false);
        } else {
            hudSprite.setState(0, 0);
        }
        form.scrollDone = false;
        form.owner = this;
        form.build();
        return form;
    }

    /**
     * Makes a form current and positions it, or, with null, hands the screen to MenuScreen. Stage
     * forms (0x40) and the language picker (0x400) keep their own position. Other forms get either
     * the wide layout or the compact one, in which paint animates the player sprite.
     */
    public final void showForm(Form form) {
        if(pendingDialog == form)
            pendingDialog = null;
        if(form != null)
        {
            currentForm = form;
            screenState = 2;
            currentForm.prepare();
            if(form != prevForm)
                prevForm = null;
            else
            if(form != altForm)
                altForm = null;
            // Showing the main menu always restarts music 0.
            if(form == mainMenuForm)
                GMIDlet.playMusic(0);
            if((form.flags & 0x40) == 0)
            {
                int size = form.items.size();
                if((form.flags & 0x400) == 0)
                {
                    // More than six rows, or any of the flags 0x800, 0x1000, 0x2000, 1 or 0x10000,
                    // selects the wide layout.
                    if(size > 6 || (form.flags & 0x800) != 0 || (form.flags & 0x1000) != 0 || (form.flags & 0x2000) != 0 || (form.flags & 1) != 0 || (form.flags & 0x10000) != 0)
                    {
                        cursorSprite.x = formY;
                        cursorSprite.setFrame(6, false);
                        form.x = centerY;
                        form.y = formBottomY + 4;
                        animateForm = false;
                        form.width = getWidth() - 2;
                    } else
                    {
                        cursorSprite.x = formX;
                        // In the compact layout the cursor frame follows the row count, so a
                        // three-row form uses frame 2.
                        cursorSprite.setFrame(size - 1, false);
                        form.x = centerX;
                        form.y = formBottomY;
                        animateForm = true;
                        // The sound question sits a quarter of the cursor sprite's height lower.
                        if(form == soundQuestion)
                            form.y += cursorSprite.getHeight() >> 2;
                        form.width = getWidth() - 2;
                    }
                    // Forms with flag 4 or 0x10, such as the level intro (flags 20), are then
                    // moved to the bottom centre: x is half the width and y is 64 above the
                    // bottom.
                    if((form.flags & 0x14) != 0 || (form.flags & 0x8010) != 0)
                    {
                        form.x = getWidth() >> 1;
                        form.y = getHeight() - 64;
                    }
                }
            }
        } else
        {
            // Null is the signal to resume play: no form stays active, screenState 1 sends paint
            // and keys to menuScreen, and music 1 starts.
            Form.activeForm = null;
            screenState = 1;
            GMIDlet.stopSound();
            menuScreen.activate();
            GMIDlet.playMusic(1);
        }
    }

    /**
     * Deletes the progress store "op", and with a positive state also store "le". A store that
     * does not exist is ignored.
     */
    public static final void clearRecords(int state) {
        try {
            RecordStore.deleteRecordStore("op");
        } catch(RecordStoreException ignored) { }
        if(state > 0) {
            try {
                RecordStore.deleteRecordStore("le");
            } catch(RecordStoreException ignored) { }
        }
    }



    /**
     * Reads the five string tables and the string groups for the current language, after skipping
     * the three story sections. If anything fails it falls back to language 0 once; that second
     * call cannot recurse because the index is then 0.
     */
    private final void loadStrings() {
        try {
            synchronized(renderLock)
            {
                DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/text__" + languages[languageIndex] + ".txt"));
                for(int n = 0; n < 3; n++)
                {
                    short recordCnt = in.readShort();
                    for(int m = 0; m < recordCnt; m++)
                    {
                        short skip = in.readShort();
                        in.skipBytes(skip);
                    }

                }

                texts = null;
                texts = GMIDlet.readStrings(in);
                menuStrings = null;
                menuStrings = GMIDlet.readStrings(in);
                hintStrings = null;
                hintStrings = GMIDlet.readStrings(in);
                labels = null;
                labels = GMIDlet.readStrings(in);
                aboutStrings = null;
                aboutStrings = GMIDlet.readStrings(in);
                groupStrings = null;
                short groups = in.readShort();
                groupStrings = new String[groups][];
                for(int n = 0; n < groups; n++)
                    groupStrings[n] = GMIDlet.readStrings(in);
                in.close();
            }
        } catch(Exception loadError) {
            // fall back to the first language
            if(languageIndex != 0)
            {
                languageIndex = 0;
                loadStrings();
            }
        }
    }

    public final void paintSplash() {
        int w = getWidth();
        int h = getHeight();
        GMIDlet.graphics.setColor(255, 255, 255);
        GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());
        if(backgroundImage != null && tileImage != null)
        {
            GMIDlet.graphics.setClip(0, 0, w, h);
            int bgW = backgroundImage.getWidth();
            int bgH = backgroundImage.getHeight();

            // Anchor 20 is TOP | LEFT. - binds tighter than >>, so the picture is centred: width
            // 176 and picture width 120 give x 28.
            GMIDlet.graphics.drawImage(backgroundImage, w - bgW >> 1, h - bgH >> 1, 20);
            int tileW = tileImage.getWidth();
            int tileH = tileImage.getHeight();
            for(int ax = 0; ax < w; ax += tileW)
                GMIDlet.graphics.drawImage(tileImage, ax, 0, 20);

            // The tile strip is repeated along the top edge and the bottom edge.
            int bBottom = h - tileH;
            for(int ax = 0; ax < w; ax += tileW)
                GMIDlet.graphics.drawImage(tileImage, ax, bBottom, 20);

        }
    }

    /**
     * Reads the two splash pictures from "/lm". A failure leaves both null, and paintSplash then
     * draws only white.
     */
    public final void loadSplash() {
        DataInputStream in = null;
        try {
            in = new DataInputStream(getClass().getResourceAsStream("/lm"));
            backgroundImage = GMIDlet.loadImage(in, -1);
            tileImage = GMIDlet.loadImage(in, -1);
        } catch(Exception ignored) { } finally {
            try {
                if(in != null) {
                    in.close();
                }
            } catch(Exception ignored) {
            }
        }
    }


    /**
     * Returns true once after the app has been hidden: it blocks in 100 ms waits until showNotify
     * sets lastShowTime. If a form is showing and no game exists, it also arms the idle music for
     * one second after the return. The play loop treats the true result as a request to leave
     * play.
     */
    public final boolean waitForInput() {
        if(lastHideTime > 0L)
        {
            lastHideTime = 0L;
            do
            {
                if(lastShowTime > 0L)
                    break;
                synchronized(waitLock)
                {
                    try
                    {
                        waitLock.wait(100L);
                    }
                    catch(InterruptedException ignored) { }
                }
            } while(true);
            if(screenState == 2 && menuScreen == null)
                idleDeadline = lastShowTime + 1000L;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Clears to black, then draws the backdrop that fits the form. Stage forms with flags exactly
     * 64 get images[26] against the bottom, other forms get theme 0, and the loading state adds
     * the loading sprite and the HUD bar. It always returns 160, which paint uses to place the
     * player sprite.
     */
    public final int paintBackground() {
        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
        int w = getWidth();
        int h = getHeight();
        int midX = w >> 1;
        GMIDlet.graphics.setColor(0);
        GMIDlet.graphics.fillRect(0, 0, w, h);
        if(currentForm != null && currentForm.flags == 64)
            GMIDlet.graphics.drawImage(GMIDlet.images[26], 0, getHeight() - GMIDlet.imageHeight(26), 20);
        if(currentForm != null && currentForm.flags != 64)
            paintTheme(0);
        if(screenState == -1 && loadingSprite != null)
        {
            if(loadingSprite.running)
            {
                paintTheme(0);
                loadingSprite.reset();
                loadingSprite.draw(0, 0);
                hudSprite.draw(midX, h - (-hudSprite.getTop() + hudSprite.getBottom()));
            }
        }
        return 160;
    }

    private final void drawHud() {
        int w = getWidth();
        int h = getHeight();
        int midX = w >> 1;
        hudSprite.draw(midX, h - (-hudSprite.getTop() + hudSprite.getBottom()));
    }

    /**
     * Keeps a non-tip stage in step with MenuScreen. The stage's layer (5 + type, or 6 for type 7)
     * is selected, and once MenuScreen reports that layer closed, the stage is left for its return
     * form or the stage list. It then adds or removes the Continue item to match tipPending.
     */
    private void checkItem() {
        int menu = 5 + levelTypeCode;
        if(levelTypeCode == 7)
            menu = 6;
        MenuScreen.selectMenu(menu);
        if(!MenuScreen.isOpen(MenuScreen.menuData[menu]))
            if(returnForm != null)
            {
                releaseSprites();
                showForm(returnForm);
            } else
            {
                releaseSprites();
                onCommand(backButton, stageForm);
            }
        if(tipPending)
        {
            if(currentForm.itemLabel == null)
            {
                currentForm.itemLabel = cmdContinue;
                currentForm.build();
            }
        } else
        if(currentForm.itemLabel != null)
        {
            currentForm.itemLabel = null;
            currentForm.build();
        }
    }

    private final void paintStage() {
        // A stage without sprites is passed over at once, as though Continue had been chosen.
        if(levelSprites.length == 0)
        {
            onCommand(cmdContinue, currentForm);
            return;
        }
        if(levelTypeCode < 8 && !tipPending)
            checkItem();
        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
        // The stage's background number doubles as the paintTheme theme, so 0 paints the default
        // backdrop.
        paintTheme(stageBackgrounds[currentLevelKind]);
        int count = stageItems[currentLevelKind].length;
        for(int n = 0; n < count; n++)
        {
            Sprite sprite = levelSprites[n];
            if(sprite.animated)
            {
                // The remainder lies in -99..99, so roll is 0..99. About 3 frames in 100 pick frame
                // 0, 1 or 3. Frame 2 is left out because layoutForm uses it to highlight a sprite.
                int roll = Math.abs(random.nextInt() % 100);
                if(roll < 4 && roll != 2)
                    sprite.setFrame(roll, false);
                else
                    sprite.setState(0, 0);
            }
        }

        for(int n = 0; n < count; n++)
        {
            levelSprites[n].reset();
            levelSprites[n].draw(0, 0);
        }

        // The help panel spans the width with 8-pixel margins and ends at midY. The pointer arrow
        // marks the sprite named for the current text.
        if(helpHeight > 0)
        {
            int leftX = 8;
            int topY = midY - helpHeight;
            int panelWidth = getWidth() - 16;
            drawPanel(leftX, topY, panelWidth, helpHeight, itemIcons[currentLevelKind][itemIndex]);
            currentForm.paint(GMIDlet.graphics);
        }
    }

    /**
     * Flags exactly 1 tell onCommand that this is the sound question. Its help text is wrapped to
     * the form width, three pixels apart.
     */
    private Form buildSoundQuestion() {
        Form form = new Form(getWidth() - 24, getHeight(), -1, -1);
        form.flags = 1;
        String[] help = Form.wrapText(texts[35], getWidth() - 24, 3);
        for(int i = 0; i < help.length; i++)
        {
            MenuItem item = new MenuItem(1, null, help[i]);
            item.spacing = 3;
            form.addItem(item);
        }

        // Only this item has tag 1, so choosing it sets option 3 to 3. The footer has tag 0 and
        // sets option 3 to 0.
        MenuItem back = new MenuItem(3, 23, mainMenuForm);
        back.tag = 1;
        form.itemLabel = back;
        form.footer = new MenuItem(3, 24, mainMenuForm);
        form.owner = this;
        form.build();
        return form;
    }

    /**
     * Per group, a step count followed by three bytes per step. The second byte is stored plus 1
     * and the third plus 3, so stored bytes 4, 0, 2 become 4, 1, 5. A read failure leaves the
     * remaining groups null.
     */
    private void readPaths(DataInputStream in) {
        try
        {
            short groups = in.readShort();
            pathA = new byte[groups][];
            pathB = new byte[groups][];
            pathC = new byte[groups][];
            for(int n = 0; n < groups; n++)
            {
                short stepCount = in.readShort();
                pathA[n] = new byte[stepCount];
                pathB[n] = new byte[stepCount];
                pathC[n] = new byte[stepCount];
                for(int k = 0; k < stepCount; k++)
                {
                    pathA[n][k] = in.readByte();
                    pathB[n][k] = (byte)(in.readByte() + 1);
                    pathC[n][k] = (byte)(in.readByte() + 3);
                }

            }

        }
        catch(Exception ignored) { }
    }

    /**
     * Per group: background number, text group index, a short count of icon bytes, then a short
     * count of items of four fields each, namely sprite index, x, y and a flag byte.
     */
    private void readLevels(DataInputStream in) {
        try
        {
            short count = in.readShort();
            stageBackgrounds = new byte[count];
            groupIndex = new byte[count];
            itemIcons = new byte[count][];
            stageItems = new byte[count][];
            itemX = new short[count][];
            itemY = new short[count][];
            itemFlags = new byte[count][];
            for(int n = 0; n < count; n++)
            {
                stageBackgrounds[n] = in.readByte();
                groupIndex[n] = in.readByte();
                short iconCount = in.readShort();
                itemIcons[n] = new byte[iconCount];
                for(int k = 0; k < iconCount; k++)
                    itemIcons[n][k] = in.readByte();

                short itemCount = in.readShort();
                stageItems[n] = new byte[itemCount];
                itemX[n] = new short[itemCount];
                itemY[n] = new short[itemCount];
                itemFlags[n] = new byte[itemCount];
                for(int k = 0; k < itemCount; k++)
                {
                    stageItems[n][k] = in.readByte();
                    // positions are stored for a 176x220 screen
                    itemX[n][k] = (short)(in.readShort() * getWidth() / 176);
                    itemY[n][k] = (short)(in.readShort() * getHeight() / 220);
                    itemFlags[n][k] = in.readByte();
                }

            }

        }
        catch(Exception ignored) { }
    }

    /**
     * pointed is the index of the sprite the pointer marks, or negative for none. Corner radius r
     * is half the width of images[7]. Its four corner quadrants are read with a 1 px gap across
     * and a 2 px gap down.
     */
    private void drawPanel(int x, int cy, int w, int h, byte pointed) {
        Graphics g = GMIDlet.graphics;
        Image paths = GMIDlet.images[7];
        int r = paths.getWidth() >> 1;
        g.setColor(0xffffff);
        // White fill is drawn as a centre block plus four edge strips, leaving the r-by-r corners
        // for the rounded corner images.
        g.fillRect(x + r, cy + r, w - (r << 1), h - (r << 1));
        g.fillRect(x + r, cy, w - (r << 1), r);
        g.fillRect(x, cy + r, r, h - (r << 1));
        g.fillRect(x + w - r, cy + r, r, h - (r << 1));
        g.fillRect(x + r, cy + h - r, w - (r << 1), r);
        g.drawRegion(paths, 0, 0, r, r, 0, x, cy, 0);
        g.drawRegion(paths, r + 1, 0, r, r, 0, (x + w) - r, cy, 0);
        g.drawRegion(paths, 0, r + 2, r, r, 0, x, (cy + h) - r, 0);
        g.drawRegion(paths, r + 1, r + 2, r, r, 0, (x + w) - r, (cy + h) - r, 0);
        // A black outline is drawn first, then a second line one pixel inside it.
        g.setColor(0);
        g.drawLine(x + r, cy, (x + w) - r, cy);
        g.drawLine(x, cy + r, x, (cy + h) - r);
        g.drawLine(x + r, cy + h, (x + w) - r - 1, cy + h);
        g.drawLine(x + w, cy + r, x + w, (cy + h) - r - 1);
        g.setColor(10395294);
        g.drawLine(x + r, cy + 1, (x + w) - r, cy + 1);
        g.drawLine(x + 1, cy + r, x + 1, (cy + h) - r);
        g.drawLine(x + r, (cy + h) - 1, (x + w) - r - 1, (cy + h) - 1);
        g.drawLine((x + w) - 1, cy + r, (x + w) - 1, (cy + h) - r - 1);
        if(pointed >= 0)
        {
            // The arrow image is 22 when the marked sprite is left of centre and 23 otherwise.
            // Anchor 17 (HCENTER | TOP) hangs it from the panel's bottom edge.
            int arrowIdx = levelSprites[pointed].x < getWidth() >> 1 ? 22 : 23;
            g.drawImage(GMIDlet.images[arrowIdx], getWidth() >> 1, (cy + h) - 1, 17);
        }
    }

    /**
     * Lays out itemTexts[itemIndex] as the help panel text and sizes the panel to it. The form is
     * 24 pixels wider only while it is built. The panel is clamped to bottomLimit and ends at
     * midY, and the sprite the text points at is switched to frame 2.
     */
    public static final void layoutForm(Form form) {
        if(form == null)
            form = currentForm;
        form.items = new Vector();
        String help[] = Form.wrapText(itemTexts[itemIndex], form.width, 2);
        form.width += 24;
        form.addLine(2, itemTexts[itemIndex], 2);
        form.build();
        // Panel height is lines times font height plus 29. For example, 3 lines at height 14 give
        // 71, so the form's y is midY - 63.
        helpHeight = help.length * TextRenderer.fontHeight(2) + 16 + 8;
        helpHeight += 5;
        form.width -= 24;
        form.x = 16;
        form.y = midY - helpHeight + 8;
        if(helpHeight > bottomLimit)
        {
            form.height = bottomLimit;
            helpHeight = bottomLimit;
            form.y = midY - helpHeight + 8;
        }
        // XOR toggles bit 0x200 on every call rather than setting it.
        form.flags ^= 0x200;
        byte selectedSprite;
        if(levelSprites.length > 0 && (selectedSprite = itemIcons[currentLevelKind][itemIndex]) >= 0)
            levelSprites[selectedSprite].setFrame(2, false);
    }

    /**
     * Returns the first position of level in levelMap as a byte, or -1 when it is absent.
     */
    private byte findLevelIndex(int level) {
        byte result = -1;
        for(int n = 0; n < levelMap.length; n++)
        {
            if(levelMap[n] != level)
                continue;
            result = (byte)n;
            break;
        }

        return result;
    }

    public final void onFocusChange(Form form, MenuItem menuitem, MenuItem menuitem1) {
        levelMenuSelection = (byte)levelMenuForm.selected;
        scrollX = 0;
        // Width of the label plus two thirds of the screen is exactly how far the text must travel
        // to leave the left edge from its start at two thirds of the screen.
        scrollMax = TextRenderer.stringWidth(3, labels[levelMenuSelection + 1]) + (getWidth() / 3 << 1);
        scrollDone = false;
    }


    /**
     * Scrolls labels[levelMenuSelection + 1] leftwards on a tiled strip above the bottom while
     * levelMenuForm is showing, 4 pixels per paint. The text's x is two thirds of the width minus
     * scrollX. With width 176 and a 100-pixel label, scrollMax is 216, and at 216 the text's right
     * edge reaches x 0.
     */
    private void drawScroll() {
        if(currentForm != levelMenuForm)
        {
            scrollX = -1;
            scrollDone = false;
            return;
        }
        if(scrollX < 0 && !scrollDone)
        {
            scrollX = getWidth() >> 2;
            scrollMax = TextRenderer.stringWidth(3, labels[levelMenuSelection + 1]) + (getWidth() / 3 << 1);
        }
        scrollX += 4;
        if(scrollX > scrollMax)
        {
            scrollDone = true;
            // After the first pass the text starts again at x = width, the right edge.
            scrollX = -(getWidth() / 3);
        }
        int lineHeight = TextRenderer.fontHeight(3) + 4;
        int y = getHeight() - 20 - lineHeight;
        int tileW = GMIDlet.images[24].getWidth();
        for(int tx = 0; tx < getWidth(); tx += tileW) {
            GMIDlet.graphics.drawImage(GMIDlet.images[24], tx, y, 20);
        }
        TextRenderer.drawString(3, labels[levelMenuSelection + 1], (getWidth() / 3 << 1) - scrollX, y + 4, 0);
    }

    /**
     * Reads "/s" once. Each table is a byte length followed by shorts; a length of 20 gives 3 + 10
     * shorts, with the 10 read values stored from index 3. Slots 0 to 2 are left at zero.
     */
    private void loadSpriteTable() {
        try
        {
            if(MenuScreen.menuData == null)
            {
                DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/s"));
                MenuScreen.menuData = new short[in.readShort()][];
                MenuScreen.menuCache = new Object[MenuScreen.menuData.length];
                for(int n = 0; n < MenuScreen.menuData.length; n++)
                {
                    short size = (short)(3 + in.readShort() / 2);
                    short table[] = new short[size];
                    for(int k = 3; k < table.length; k++)
                        table[k] = in.readShort();

                    MenuScreen.menuData[n] = table;
                }

                in.close();
            }
        }
        catch(Exception ignored) { }
    }

    /**
     * Builds the language picker: one flag image per language from "/lp__" + code, each tagged
     * with its index, plus an image OK item from "/lpok". Languages whose image cannot be read are
     * left out. Flag 0x400 lets onCommand recognise the picker, and 0x10 paints it over the
     * background.
     */
    public final Form buildLanguageForm() {
        Form form = new Form(getWidth() - 24, getHeight(), -1, -1);
        form.topMargin = 20;
        form.x = (getWidth() - 24) / 3;
        optionLanguage.value = languageIndex;
        int width = 0;
        int maxHeight = 0;
        form.flags |= 0x410;
        for(int n = 0; n < languages.length; n++)
            try {
                DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/lp__" + languages[n]));
                byte flagData[] = new byte[dis.readShort()];
                dis.readFully(flagData);
                dis.close();
                Image flagImg = Image.createImage(flagData, 0, flagData.length);
                MenuItem item = form.addImageItem(0, flagImg);
                if(flagImg.getWidth() > width)
                    width = flagImg.getWidth();
                // Height comes from the last flag read, not the tallest.
                maxHeight = flagImg.getHeight();
                item.tag = (byte)n;
            }
            catch(Exception ignored) { }

        try {
            DataInputStream dis2 = new DataInputStream(getClass().getResourceAsStream("/lpok"));
            byte btnData[] = new byte[dis2.readShort()];
            dis2.readFully(btnData);
            dis2.close();
            Image btnImage = Image.createImage(btnData, 0, btnData.length);
            form.itemLabel = new MenuItem(4, null, btnImage);
            form.owner = this;
        } catch(Exception ignored) { }

        form.build();
        cursorX = 16;
        // - binds tighter than >>, so the cursor is centred vertically against a flag of that
        // height.
        cursorY = maxHeight - GMIDlet.images[17].getHeight() >> 1;
        levelReady = true;
        return form;
    }

    /**
     * Exit confirmation with texts[45]. Its cmdQuit row ends the app, and flag 0x10000 gives it
     * the wide layout.
     */
    private Form buildBackForm() {
        Form form = new Form(menuHeight, getHeight(), -1, -1);
        form.topMargin = 20;
        form.addLine(2, texts[45], 3);
        form.width = getWidth();
        form.itemLabel = cmdQuit;
        form.footer = new MenuItem(3, 24, mainMenuForm);
        form.flags = 0x10000;
        form.build();
        form.owner = this;
        form.height = 162;
        return form;
    }

    /**
     * Text page for cmdProfile; its cmdBuy item opens the portal address.
     */
    private Form buildMoreGamesForm() {
        Form form = new Form(getWidth() - 24, getHeight(), -1, -1);
        form.topMargin = 20;
        form.x = 12;
        form.addLine(2, texts[43], 3);
        form.width = getWidth();
        form.itemLabel = cmdBuy;
        form.footer = new MenuItem(3, 24, optionsForm);
        form.flags = 0x218;
        form.build();
        form.owner = this;
        form.height = 192;
        return form;
    }

    private Form buildRewardsForm() {
        Form form = new Form(getWidth() - 24, getHeight(), -1, -1);
        form.x = 12;
        form.addLine(2, labels[12], 3);
        // One line per rewardLevels entry: labels[7 + n] once earned, which is the same label the
        // reward stage appended, otherwise texts[20].
        for(int n = 0; n < rewardsEarned.length; n++) {
            if(rewardsEarned[n] == 1) {
                form.addLine(1, labels[7 + n], 3);
            } else {
                form.addLine(1, texts[20], 3);
            }
        }

        form.width = getWidth();
        form.footer = new MenuItem(3, 14, optionsForm);
        form.flags = 0x218;
        form.build();
        form.owner = this;
        form.height = 192;
        return form;
    }

    /**
     * Undoes buildStage: every copy except selectedSlot loses a reference and is unloaded. The
     * stage background is dropped only when it is not the shared images[25].
     */
    private void releaseSprites() {
        if(levelSprites != null)
            for(int n = 0; n < levelSprites.length; n++) {
                if(n != selectedSlot)
                {
                    levelSprites[n].refCount--;
                    levelSprites[n].unload();
                }
            }

        if(GMIDlet.images[26] != null && !GMIDlet.images[26].equals(GMIDlet.images[25])) {
            GMIDlet.images[26] = null;
        }
        System.gc();
    }


    /**
     * Themes 1 to 4 fill colour bands and tile images[26] across the width, at the top, middle or
     * bottom depending on the theme. Theme 0 tiles images[25] at the top over three bands, and any
     * other value draws nothing.
     */
    private void paintTheme(int theme) {
        Graphics g = GMIDlet.graphics;
        int x = 0;
        switch(theme)
        {
        default:
            break;
        case 4:
            Image image = GMIDlet.images[26];
            for(int tx = 0; tx < getWidth(); tx += image.getWidth()) {
                g.drawImage(image, tx, 0, 20);
            }

            int imgH = image.getHeight();
            // - binds tighter than >>, so partH is a quarter of the height below the image. The
            // last band is 16 pixels taller so it reaches the bottom.
            int partH = getHeight() - imgH >> 2;
            g.setColor(2175289);
            g.fillRect(0, imgH, getWidth(), partH);
            g.setColor(1386287);
            g.fillRect(0, imgH + partH, getWidth(), partH);
            g.setColor(530465);
            g.fillRect(0, imgH + partH + partH, getWidth(), partH);
            g.setColor(133390);
            g.fillRect(0, imgH + partH + partH + partH, getWidth(), partH + 16);
            break;

        case 0:
            Image ground = GMIDlet.images[25];
            for(int tx = 0; tx < getWidth(); tx += ground.getWidth()) {
                g.drawImage(ground, tx, 0, 20);
            }

            int h = ground.getHeight();
            // Height 220 and a 40-pixel image give thirdH 60. The last band gets one extra pixel
            // to cover the remainder of the division.
            int thirdH = (getHeight() - h) / 3;
            g.setColor(5285422);
            g.fillRect(0, h, getWidth(), thirdH);
            g.setColor(3443742);
            g.fillRect(0, h + thirdH, getWidth(), thirdH);
            g.setColor(2387215);
            g.fillRect(0, h + thirdH + thirdH, getWidth(), thirdH + 1);
            break;

        case 1:
            Image sky = GMIDlet.images[26];
            int skyH = sky.getHeight();
            int quarterH = getHeight() - skyH >> 2;
            g.setColor(10852128);
            g.fillRect(0, 0, getWidth(), quarterH);
            g.setColor(14470477);
            g.fillRect(0, quarterH, getWidth(), quarterH);
            g.setColor(13123108);
            g.fillRect(0, quarterH + quarterH + skyH, getWidth(), quarterH);
            g.setColor(11484191);
            g.fillRect(0, quarterH + quarterH + quarterH + skyH, getWidth(), quarterH + 16);
            for(int tx = 0; tx < getWidth(); tx += sky.getWidth()) {
                g.drawImage(sky, tx, quarterH + quarterH, 20);
            }
            break;

        case 2:
            Image image1 = GMIDlet.images[26];
            int h1 = image1.getHeight();
            int thirdH1 = (getHeight() - h1) / 3;
            g.setColor(3483650);
            g.fillRect(0, 0, getWidth(), thirdH1);
            g.setColor(5522688);
            g.fillRect(0, thirdH1, getWidth(), thirdH1);
            g.setColor(8481536);
            g.fillRect(0, thirdH1 + thirdH1, getWidth(), thirdH1 + 1);

            for(int tx = 0; tx < getWidth(); tx += image1.getWidth()) {
                g.drawImage(image1, tx, getHeight() - h1, 20);
            }
            break;

        case 3:
            Image bottom = GMIDlet.images[26];
            int bH = bottom.getHeight();
            int bThirdH = (getHeight() - bH) / 3;
            g.setColor(1379591);
            g.fillRect(0, 0, getWidth(), bThirdH);
            g.setColor(3412750);
            g.fillRect(0, bThirdH, getWidth(), bThirdH);
            g.setColor(1607568);
            g.fillRect(0, bThirdH + bThirdH + bH, getWidth(), bThirdH + 2);
            for(int tx = 0; tx < getWidth(); tx += bottom.getWidth()) {
                g.drawImage(bottom, tx, bThirdH + bThirdH, 20);
            }

            break;
        }
    }


    /**
     * Shows the demo message with a link item that opens demoUrl. The footer leads back to the
     * level menu, and after showForm the form is moved to the wide dialog position.
     */
    private final void startDemo() {
        Form form = new Form(getWidth() - 24, getHeight(), -1, -1);

        loadDemoText();

        form.addText(2, demoMessage);
        if(cmdLink == null)
            cmdLink = new MenuItem(0, 23);
        form.itemLabel = cmdLink;
        form.footer = new MenuItem(3, 24, levelMenuForm);
        form.owner = this;
        showForm(form);

        cursorSprite.x = formY;
        cursorSprite.setFrame(7, false);

        // The flags and position are set after showForm so they replace whatever layout showForm
        // chose.
        form.flags = 0x218;
        form.topMargin = 20;
        form.x = centerY - (menuHeight >> 1) - 17;
        form.y = formBottomY - 20;
        form.width = getWidth();
        form.height = 192;
        form.build();

        animateForm = false;
    }

    /**
     * Scans "/lang" again for the keys "demoMsg__" and "demoURL__" followed by the lowercased
     * current language code. The language list and three strings after it are skipped first, and
     * the scan ends when a read hits the end of the stream. Missing keys leave the values null.
     */
    private final void loadDemoText() {
        InputStream langStream = getClass().getResourceAsStream("/lang");
        try{
            DataInputStream in = new DataInputStream(langStream);
            GMIDlet.readStrings(in);

            String demoMsgKey = "demoMsg__" + languages[languageIndex].toLowerCase();
            String demoUrlKey = "demoURL__" + languages[languageIndex].toLowerCase();

            demoMessage = null;
            demoUrl = null;
            in.readUTF();
            in.readUTF();
            in.readUTF();
            // the key list is read until the end of the stream
            while(true) {
                String key = in.readUTF();
                if(demoMsgKey.equals(key)) {
                    demoMessage = in.readUTF();
                }
                if(demoUrlKey.equals(key)) {
                    demoUrl = in.readUTF();
                }
            }
        }catch(Exception endOfList) {
        } finally {
            try {
                if(langStream != null) {
                    langStream.close();
                }
            } catch(Exception ignored) {
            }
        }
    }




}
