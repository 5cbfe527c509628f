/*
 * Runs one level of play on its own thread, and interprets the stage scripts that GameScreen steps
 * each frame. show starts run, which animates a loading bar, builds the level with restart, then
 * ticks every TICK ms unless play is paused, prompting, lost or won. keyAction, on the UI thread,
 * moves the player, and paint draws board, sprites, counters and any prompt. Board, enemies and
 * counters are shared between these threads, so every method that reads or writes the board holds
 * the MenuScreen.class lock. Scripts are separate: showLayer opens one, selectMenu advances it and
 * loadMenu ends it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Play, and the stage scripts of GameScreen's stage views. A level is a board of colsCount x
 * mapHeight cells seen from the side; the player walks, climbs ladders and falls, takes every
 * pickup and then leaves through the exit, while enemies walk their paths. Play runs on its own
 * thread, started by show(), in ticks of TICK ms.
 */
public final class MenuScreen implements Runnable {

    // Tile kinds as tileData names them.
    private static final int SOLID = 1;
    private static final int LADDER = 2;
    private static final int PICKUP = 3;
    private static final int HAZARD = 4;
    private static final int EXIT = 5;
    /**
     * All timers count in ticks of this length, 20 per second: the clock, freeze, key repeat, fall
     * and enemy delays.
     */
    private static final int TICK = 50;
    /**
     * Slot of the tile strip; its height sets the cell size and each frame is one cell wide.
     */
    private static final int TILE_IMAGE = 8;
    // Path directions 0 up, 1 right, 2 down, 3 left.
    private static final int[] STEP_X = { 0, 1, 0, -1 };
    private static final int[] STEP_Y = { -1, 0, 1, 0 };
    // Difficulty 0, 1, 2 as MenuScreen.speed, as GameScreen maps it when the option changes.
    private static final int[] SPEEDS = { 2, 5, 10 };

    /**
     * Per tile code, the number of animation frames that paint cycles through.
     */
    public static byte[] itemWidths;
    /**
     * Per tile code, the first frame of its animation in the tile strip.
     */
    public static byte[] itemOffsets;
    public static Sprite player;
    public static Sprite enemyTemplate;
    /**
     * Stage scripts from "/s": slots 0..2 hold the position, the frames left to wait and 1 while
     * open; commands follow (0 end, 1 n wait n frames, 2 i show stage text i, 3 s a play
     * animation a on sprite s).
     */
    public static short[][] menuData;
    /**
     * Per script, the Sprite[] its animation commands act on, or null for GameScreen.levelSprites.
     */
    public static Object[] menuCache;
    /**
     * Enemy speed: 2 easy, 5, 10 hard. speedChanged makes a new value count at once.
     */
    public static int speed;
    public static boolean speedChanged;
    /**
     * Keeps sfxPending set when the prompt closes.
     */
    public static boolean menuLocked;
    public static String[] pendingTexts;
    private static int cell;
    private static int boardX;
    /**
     * The board is aligned to the bottom, which leaves the strip above it for the counters.
     */
    private static int boardY;
    private static int screenWidth;
    // The running level's tables: its cells, and per enemy x, y, path group, step, cells left
    // in the step and ticks left to the next cell.
    static byte[] board;
    static int[][] enemies;
    private static Sprite[] enemySprites;

    /**
     * Set when the level is lost; GameScreen opens the pause menu a second later.
     */
    public volatile long deadline;
    // Counters shown above the board; each earned reward adds one to its own at the level start.
    public int lives;
    public int extraTimes;
    public int shields;
    public int freezes;
    private final GameScreen screen;
    private int level;
    /**
     * False until activate; tick and keyAction ignore the level until then.
     */
    private boolean active;
    private boolean paused;
    /**
     * Set by release; ends run's loop and with it this thread.
     */
    private boolean released;
    private boolean finished;
    private String message;
    int playerX;
    int playerY;
    private int startX;
    private int startY;
    /**
     * Pickups still on the board; the exit works and animates only when this is 0.
     */
    int pickups;
    private int ticksLeft;
    /**
     * Counts up to GameScreen.fallSpeed; each time it gets there, gravity is tested once.
     */
    private int fallTicks;
    private int freezeTicks;
    /**
     * Direction of the key last pressed, repeated while held and cleared on release.
     */
    private int heldX;
    private int heldY;
    private int heldTicks;

    public MenuScreen(GameScreen screen) {
        this.screen = screen;
    }

    /**
     * Once, after loading: the board's cell size and place, and the speed of the saved
     * difficulty.
     */
    public static void init(int width, int height, int levelCount) {
        screenWidth = width;
        cell = GMIDlet.images[TILE_IMAGE].getHeight();
        // Centred across the width: 10 columns of 16-pixel cells on a 176-wide screen give (176 -
        // 160) >> 1 = 8.
        boardX = width - GameScreen.colsCount * cell >> 1;
        boardY = height - GameScreen.mapHeight * cell;
        // Keeps enemy speed in step with the difficulty saved with the other options.
        speed = SPEEDS[GMIDlet.getOption(96)];
        menuLocked = false;
    }

    public void enter() {
        level = GameScreen.levelIndex;
    }

    public void show() {
        new Thread(this).start();
    }

    /**
     * Fills the bar on the intro form, loads the level, hands the screen over, then ticks until
     * GameScreen drops or releases this play.
     */
    public void run() {
        // 19 steps of 40 ms, about 0.76 s, each repainted before the level is built.
        for(int bar = 1; bar < 20; bar++)
        {
            GameScreen.hudSprite.setState(0, bar);
            screen.repaint();
            sleep(40L);
        }

        restart();
        // GameScreen may have replaced this play during the loading bar; this thread then ends
        // without touching the screen.
        if(GameScreen.menuScreen != this)
            return;
        screen.showForm(null);
        while(!released && GameScreen.menuScreen == this)
        {
            // The next tick time is fixed before the work, so time spent ticking and painting
            // comes off the sleep and ticks stay about TICK ms apart.
            long next = System.currentTimeMillis() + TICK;
            // The clock and enemies stop while paused, while a hint shows, after a loss and after
            // a win; painting goes on.
            if(active && !paused && pendingTexts == null && deadline == 0L && !finished)
                tick();
            screen.repaint();
            sleep(next - System.currentTimeMillis());
        }

    }

    private static void sleep(long millis) {
        try
        {
            // A late tick gives a negative wait, which is skipped because Thread.sleep rejects
            // negative values.
            if(millis > 0L)
                Thread.sleep(millis);
        }
        catch(InterruptedException ignored) { }
    }

    /**
     * Puts the level back to its start: board, player, enemies, counters (each earned reward
     * adds one), clock, and the hint prompt when hints are on.
     */
    private void restart() {
        // Holding the lock keeps paint and keys from seeing a half-built board or enemy table.
        synchronized(MenuScreen.class)
        {
            int size = GameScreen.colsCount * GameScreen.mapHeight;
            board = new byte[size];
            // mapData holds the levels one after another, each colsCount * mapHeight bytes; level
            // 2 of a 10 x 12 map starts at byte 240.
            System.arraycopy(GameScreen.mapData, level * size, board, 0, size);
            pickups = 0;
            for(int n = 0; n < size; n++)
            {
                // If several cells hold the start code, the last one wins.
                if(board[n] == GameScreen.playerStart)
                {
                    startX = n % GameScreen.colsCount;
                    startY = n / GameScreen.colsCount;
                }
                if(GameScreen.tileData[board[n]] == PICKUP)
                    pickups++;
            }

            byte record[] = DataTable.records[level];
            // Each enemy takes two bytes: its cell index, read unsigned so indices up to 255 work,
            // and its path group.
            enemies = new int[record.length / 2][];
            enemySprites = new Sprite[enemies.length];
            for(int n = 0; n < enemies.length; n++)
            {
                int start = record[n * 2] & 0xff;
                int group = record[n * 2 + 1];
                // Starts on step 0 with that step's cell count; the wait slot is filled next
                // because delay reads group and step from this array.
                enemies[n] = new int[] { start % GameScreen.colsCount, start / GameScreen.colsCount, group, 0, GameScreen.pathB[group][0], 0 };
                enemies[n][5] = delay(enemies[n]);
                enemySprites[n] = new Sprite(enemyTemplate);
                enemySprites[n].init();
                enemySprites[n].setFrame(0, true);
            }

            player.setFrame(0, true);
            playerX = startX;
            playerY = startY;
            lives = 3 + GameScreen.rewardsEarned[0];
            extraTimes = GameScreen.rewardsEarned[1];
            shields = GameScreen.rewardsEarned[2];
            freezes = GameScreen.rewardsEarned[3];
            // The limit in seconds becomes ticks: 60 s gives 60000 / 50 = 1200.
            ticksLeft = GameScreen.timeLimit * 1000 / TICK;
            deadline = 0L;
            finished = false;
            message = null;
            freezeTicks = 0;
            heldX = heldY = 0;
            if(GMIDlet.getOption(8) == 1 && GameScreen.hintStrings[level].length() > 0)
            {
                // While pendingTexts is set, tick and keyAction stand still.
                pendingTexts = Form.wrapText(GameScreen.hintStrings[level], screenWidth - 24, 2);
                GameScreen.bgmPending = true;
                GameScreen.sfxPending = true;
            }
        }
    }

    /**
     * Ticks to the next cell of an enemy's step: the path's ticks scaled by speed.
     */
    private static int delay(int enemy[]) {
        // pathC is the ticks per cell at speed 10, so a value of 4 waits 4 ticks on hard, 8 on
        // medium and 20 on easy, never less than 1.
        return Math.max(1, GameScreen.pathC[enemy[2]][enemy[3]] * 10 / speed);
    }

    private void tick() {
        synchronized(MenuScreen.class)
        {
            if(board == null)
                return;
            if(--ticksLeft <= 0)
            {
                if(extraTimes > 0)
                {
                    extraTimes--;
                    // An extra time adds 10 s, 200 ticks, instead of losing.
                    ticksLeft += 10000 / TICK;
                } else
                {
                    lose(1);
                    return;
                }
            }
            if(speedChanged)
            {
                // Recomputes every enemy's wait at the new speed now, not when its current wait
                // runs out.
                speedChanged = false;
                for(int n = 0; n < enemies.length; n++)
                    enemies[n][5] = delay(enemies[n]);

            }
            // A freeze holds every enemy, their waits included, until it counts down.
            if(freezeTicks > 0)
                freezeTicks--;
            else
                for(int n = 0; n < enemies.length; n++)
                {
                    int enemy[] = enemies[n];
                    if(--enemy[5] > 0)
                        continue;
                    // pathA holds each step's direction, pathB its length in cells and pathC its
                    // ticks per cell.
                    int direction = GameScreen.pathA[enemy[2]][enemy[3]];
                    enemy[0] += STEP_X[direction];
                    enemy[1] += STEP_Y[direction];
                    if(--enemy[4] == 0)
                    {
                        // After the last step the path starts again from step 0, so paths loop.
                        enemy[3] = (enemy[3] + 1) % GameScreen.pathA[enemy[2]].length;
                        enemy[4] = GameScreen.pathB[enemy[2]][enemy[3]];
                    }
                    enemy[5] = delay(enemy);
                }

            // The first move happens in keyAction; holding the key repeats it every 4 ticks, 200
            // ms.
            if((heldX != 0 || heldY != 0) && ++heldTicks % 4 == 0)
                step(heldX, heldY);
            // The player drops one cell unless on a ladder or above solid ground or a ladder.
            if(++fallTicks >= GameScreen.fallSpeed)
            {
                fallTicks = 0;
                int below = kind(playerX, playerY + 1);
                if(kind(playerX, playerY) != LADDER && below != SOLID && below != LADDER)
                {
                    playerY++;
                    // A fall lands like a step: pickups are taken, hazards hit and the exit
                    // checked.
                    arrive();
                }
            }
            // Stops after a hit that loses the level, because lose sets deadline.
            for(int n = 0; n < enemies.length && deadline == 0L; n++)
                if(enemies[n][0] == playerX && enemies[n][1] == playerY)
                    hit();

        }
    }

    /**
     * The kind of a cell; outside the board counts as solid.
     */
    private static int kind(int x, int y) {
        // A solid border keeps the player inside and ends a fall on the bottom row.
        if(x < 0 || y < 0 || x >= GameScreen.colsCount || y >= GameScreen.mapHeight)
            return SOLID;
        return GameScreen.tileData[board[y * GameScreen.colsCount + x]];
    }

    /**
     * A cell left or right, up out of a ladder, or down onto or along one.
     */
    private void step(int dx, int dy) {
        int x = playerX + dx;
        int y = playerY + dy;
        int here = kind(playerX, playerY);
        // Solid targets are refused; going up needs a ladder here, going down a ladder here or
        // below, and sideways moves need only a non-solid target.
        if(kind(x, y) == SOLID || dy < 0 && here != LADDER || dy > 0 && here != LADDER && kind(x, y) != LADDER)
            return;
        playerX = x;
        playerY = y;
        arrive();
    }

    private void arrive() {
        int n = playerY * GameScreen.colsCount + playerX;
        int kind = GameScreen.tileData[board[n]];
        if(kind == PICKUP)
        {
            // Only this copy changes; restart copies the level afresh from mapData.
            board[n] = 0;
            pickups--;
        } else
        if(kind == HAZARD)
        {
            hit();
        } else
        if(kind == EXIT && pickups == 0)
        {
            finished = true;
            message = GameScreen.aboutStrings[0];
        }
    }

    /**
     * A shield goes first, then a life; either way the player is put back on the start.
     */
    private void hit() {
        if(shields > 0)
            shields--;
        else
        if(--lives <= 0)
        {
            // Reasons index aboutStrings: 1 time out, 2 no lives, while 0 is the win message.
            lose(2);
            return;
        }
        playerX = startX;
        playerY = startY;
    }

    private void lose(int reason) {
        message = GameScreen.aboutStrings[reason];
        // A non-zero deadline stops ticks and keys, and makes activate restart the level.
        deadline = System.currentTimeMillis();
    }

    /**
     * Play keys: arrows or 2/4/6/8 move and repeat while held, 0 freezes the enemies for 3 s.
     */
    public void keyAction(int key) {
        synchronized(MenuScreen.class)
        {
            if(board == null || !active || paused || pendingTexts != null || deadline != 0L || finished)
                return;
            byte keyMap[] = GMIDlet.keyMap;
            // Key code 48 is '0'; 50, 52, 54 and 56 are '2', '4', '6' and '8' and work alongside
            // the mapped arrows.
            if(key == 48)
            {
                if(freezes > 0 && freezeTicks == 0)
                {
                    freezes--;
                    // 3 s is 60 ticks; another freeze can't start until this one ends.
                    freezeTicks = 3000 / TICK;
                }
                return;
            }
            int dx = key == keyMap[4] || key == 52 ? -1 : key == keyMap[5] || key == 54 ? 1 : 0;
            int dy = key == keyMap[2] || key == 50 ? -1 : key == keyMap[3] || key == 56 ? 1 : 0;
            if(dx == 0 && dy == 0)
                return;
            heldX = dx;
            heldY = dy;
            heldTicks = 0;
            step(dx, dy);
        }
    }

    public void keyReleaseAction(int key) {
        // Any release stops the repeat, whichever key it was.
        heldX = 0;
        heldY = 0;
    }

    /**
     * GameScreen polls this in a tight loop; taking the lock each time also makes that loop see
     * the keys and flags that the UI thread writes.
     */
    public boolean isFinished() {
        synchronized(MenuScreen.class)
        {
            return finished;
        }
    }

    /**
     * Play starts, or goes on; a lost level starts again from its beginning.
     */
    public void activate() {
        if(deadline != 0L)
            restart();
        active = true;
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void release() {
        released = true;
    }

    public static synchronized void unload() {
        // With board null, tick, keyAction and paint stop at their null checks.
        board = null;
        enemies = null;
        enemySprites = null;
    }

    /**
     * Cheat 56: the level goes back to its start behind the pause menu.
     */
    public static void reset() {
        MenuScreen play = GameScreen.menuScreen;
        play.restart();
        play.pause();
        Form.screen.showForm(Form.screen.levelSelectForm);
    }

    public void paint() {
        Graphics g = GMIDlet.graphics;
        synchronized(MenuScreen.class)
        {
            g.setColor(0);
            // Clears the counter strip and the board, down to the board's bottom edge.
            g.fillRect(0, 0, screenWidth, boardY + GameScreen.mapHeight * cell);
            if(board == null)
                return;
            Image tiles = GMIDlet.images[TILE_IMAGE];
            for(int n = 0; n < board.length; n++)
            {
                int kind = board[n];
                // A closed exit stays on its first frame.
                int frame = itemOffsets[kind];
                if(GameScreen.tileData[kind] != EXIT || pickups == 0)
                    frame += GameScreen.frameTick % itemWidths[kind];
                // Frame f is the cell-wide region at x = f * cell of the strip.
                g.drawRegion(tiles, frame * cell, 0, cell, cell, 0, boardX + n % GameScreen.colsCount * cell, boardY + n / GameScreen.colsCount * cell, Graphics.TOP | Graphics.LEFT);
            }

            for(int n = 0; n < enemies.length; n++)
            {
                enemySprites[n].x = boardX + enemies[n][0] * cell;
                enemySprites[n].y = boardY + enemies[n][1] * cell;
                enemySprites[n].reset();
                enemySprites[n].draw(0, 0);
            }

            player.x = boardX + playerX * cell;
            player.y = boardY + playerY * cell;
            player.reset();
            player.draw(0, 0);
            g.setColor(0xe0e0c0);
            // Painted after the sprites, so a sprite reaching above the board is covered.
            g.fillRect(0, 0, screenWidth, boardY);
            String menu[] = GameScreen.menuStrings;
            int lineHeight = TextRenderer.fontHeight(3);
            // Seconds round up: 21 ticks are 1050 ms, shown as 2.
            TextRenderer.drawString(3, menu[0] + ' ' + lives + "   " + menu[1] + ' ' + (ticksLeft * TICK + 999) / 1000, 4, 1, 20);
            TextRenderer.drawString(3, menu[2] + ' ' + shields + "  " + menu[3] + ' ' + freezes + "  " + menu[4] + ' ' + extraTimes, 4, 1 + lineHeight, 20);
            String lines[] = pendingTexts;
            // A pending hint is shown in place of the win or loss message.
            if(lines == null && message != null)
                lines = new String[] { message };
            if(lines != null)
            {
                int height = lines.length * TextRenderer.fontHeight(2) + 12;
                // The box is centred vertically on the board.
                int top = boardY + (GameScreen.mapHeight * cell - height >> 1);
                g.setColor(0xffffff);
                g.fillRect(8, top, screenWidth - 16, height);
                g.setColor(0);
                g.drawRect(8, top, screenWidth - 16, height);
                for(int n = 0; n < lines.length; n++)
                    TextRenderer.drawString(2, lines[n], screenWidth >> 1, top + 6 + n * TextRenderer.fontHeight(2), 17);

            }
        }
    }

    /**
     * Starts stage script n; sprites null means the stage's own levelSprites.
     */
    public static void showLayer(int n, Sprite sprites[]) {
        short table[] = menuData[n];
        // Commands start at slot 3, after the three state slots.
        table[0] = 3;
        table[1] = 0;
        table[2] = 1;
        menuCache[n] = sprites;
    }

    /**
     * Runs script n for one painted frame: commands until a wait, a stage text (which waits for
     * Continue through tipPending) or the end.
     */
    public static void selectMenu(int n) {
        short table[] = menuData[n];
        // A waiting script only counts down one frame.
        if(table[1] > 0)
        {
            table[1]--;
            return;
        }
        while(table[2] != 0)
        {
            int at = table[0];
            switch(table[at])
            {
            case 1: // wait
                // The pointer moves past the wait, so the next run resumes with the command after
                // it.
                table[1] = table[at + 1];
                table[0] += 2;
                return;

            case 2: // stage text
                GameScreen.itemIndex = table[at + 1];
                GameScreen.layoutForm(null);
                GameScreen.tipPending = true;
                // The pointer is already past the text, so the next run goes on with the following
                // command.
                table[0] += 2;
                return;

            case 3: // sprite animation
                Sprite sprites[] = menuCache[n] != null ? (Sprite[])menuCache[n] : GameScreen.levelSprites;
                sprites[table[at + 1]].setFrame(table[at + 2], true);
                table[0] += 3;
                // Animation commands take no time, so the next command runs in the same frame.
                break;

            default: // end
                // Any other code, 0 included, closes the script; it stays idle until showLayer
                // reopens it.
                table[2] = 0;
                break;
            }
        }

    }

    public static boolean isOpen(short table[]) {
        return table[2] != 0;
    }

    /**
     * Ends script n, or every script for -1, so none runs on into a level. The stream is not
     * read: the scripts stay as "/s" loaded them.
     */
    public static void loadMenu(DataInputStream in, int n) throws IOException {
        for(int m = 0; m < menuData.length; m++)
            if(n < 0 || m == n)
                menuData[m][2] = 0;

    }
}
