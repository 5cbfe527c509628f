/*
 * Writes the game's binary data files into the folder named by the first argument, each through a
 * big-endian DataOutputStream, so every writer must keep the exact field order its reader expects.
 * main calls the writers in a fixed sequence. They share only the static out folder, which is set
 * first, and the constant tables above. Texts come from two-column tables indexed by language, and
 * level boards from six layouts reused and mirrored across forty levels. Images are drawn in
 * memory and stored as length-prefixed PNG.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Build tool, not part of the game: writes every data file the game reads into the class output,
 * from the plain tables below, in the byte layouts that GameScreen's loading code reads. Art is
 * flat placeholder blocks, music two short MIDI tunes. Run by the Maven build as
 * java DataGenerator.java <output folder> <demo true|false>.
 */
public class DataGenerator {

    /**
     * Language codes in table column order: index 0 selects the first column of every text table,
     * index 1 the second, and each code becomes a file-name suffix such as text__de.txt.
     */
    static final String[] LANGUAGES = { "en", "de" };
    /**
     * Written into "lang" as the value that follows the portalURL key.
     */
    static final String PORTAL_URL = "http://localhost:8080/games";

    // texts[], one row per index: English, German.
    static final String[][] TEXTS = {
        { "", "" },
        { "Cancel", "Abbrechen" },
        { "", "" },
        { "Options", "Optionen" },
        { "Play", "Spielen" },
        { "Quit to the level list?", "Zur Levelliste zur\u00fcck?" },
        { "OK", "OK" },
        { "Help", "Hilfe" },
        { "About", "Info" },
        { "World levels", "Weltlevel" },
        { "", "" },
        { "Language", "Sprache" },
        { "English", "Deutsch" },
        { "Exit", "Beenden" },
        { "Back", "Zur\u00fcck" },
        { "", "" },
        { "", "" },
        { "Resume", "Weiter" },
        { "Sound", "Ton" },
        { "", "" },
        { "Not earned yet", "Noch nicht verdient" },
        { "On", "An" },
        { "Off", "Aus" },
        { "Yes", "Ja" },
        { "No", "Nein" },
        { "Version", "Version" },
        { "", "" },
        { "", "" },
        { "Level", "Level" },
        { "", "" },
        { "", "" },
        { "Get ready!", "Mach dich bereit!" },
        { "", "" },
        { "Difficulty", "Schwierigkeit" },
        { "", "" },
        { "Play with sound?", "Mit Ton spielen?" },
        { "Hints", "Tipps" },
        { "Quit to the main menu?", "Zum Hauptmen\u00fc zur\u00fcck?" },
        { "Main menu", "Hauptmen\u00fc" },
        { "Level list", "Levelliste" },
        { "Rewards", "Belohnungen" },
        { "Extras", "Extras" },
        { "More games", "Mehr Spiele" },
        { "Visit the portal for more games?", "Mehr Spiele im Portal ansehen?" },
        { "Restart", "Neu starten" },
        { "Exit the game?", "Spiel beenden?" },
        { "Paused", "Pause" },
    };

    // menuStrings: the play HUD's labels.
    static final String[][] MENU_STRINGS = {
        { "Lives", "Leben" },
        { "Time", "Zeit" },
        { "Shield", "Schild" },
        { "Freeze", "Frost" },
        { "Extra", "Extra" },
    };

    // labels[]: 1..3 the level menu ticker, 7..10 the rewards, 12 the rewards title, 13 and 14
    // the bonus and main list buttons.
    static final String[][] LABELS = {
        { "", "" },
        { "Ten world levels for experts.", "Zehn Weltlevel f\u00fcr Profis." },
        { "Thirteen bonus levels, opened by the main levels.", "Dreizehn Bonuslevel, ge\u00f6ffnet durch die Hauptlevel." },
        { "The main levels: start here.", "Die Hauptlevel: hier geht es los." },
        { "", "" },
        { "", "" },
        { "", "" },
        { "Extra life", "Extraleben" },
        { "Extra time", "Extrazeit" },
        { "Shield", "Schild" },
        { "Freeze", "Frost" },
        { "", "" },
        { "Rewards", "Belohnungen" },
        { "Bonus levels", "Bonuslevel" },
        { "Main levels", "Hauptlevel" },
    };

    // aboutStrings: the end messages of a level.
    static final String[][] ABOUT_STRINGS = {
        { "Level complete!", "Level geschafft!" },
        { "Time is up!", "Die Zeit ist um!" },
        { "No lives left!", "Keine Leben mehr!" },
    };

    // hintStrings: the in-play prompt of the first levels; the others have none.
    static final String[][] HINTS = {
        { "Take every gem, then walk into the door.", "Nimm alle Edelsteine und geh dann durch die T\u00fcr." },
        { "Stand on a ladder and press up or down to climb.", "Stell dich auf eine Leiter und dr\u00fccke hoch oder runter." },
        { "Spikes cost a life. Walk around them.", "Stacheln kosten ein Leben. Geh au\u00dfen herum." },
        { "Guards walk their rounds. Key 0 freezes them when you have a freeze.", "W\u00e4chter drehen ihre Runden. Taste 0 friert sie ein, wenn du Frost hast." },
    };

    // Story pages: 0 the About page, 1 and 2 the two Help pages.
    static final String[][][] STORY = {
        { { "Ladder Gems", "Ladder Gems" }, { "Climb, fall and collect.", "Klettern, fallen, sammeln." } },
        { { "Arrows or 2, 4, 6, 8 move. Climb ladders with up and down.", "Pfeile oder 2, 4, 6, 8 bewegen. Leitern mit hoch und runter." },
          { "Take every gem, then the door opens.", "Nimm alle Edelsteine, dann \u00f6ffnet sich die T\u00fcr." } },
        { { "Spikes and guards cost a life.", "Stacheln und W\u00e4chter kosten ein Leben." },
          { "Key 0 freezes the guards. The left soft key pauses.", "Taste 0 friert die W\u00e4chter ein. Die linke Softtaste pausiert." } },
    };

    // Stage text groups: 0..7 level tips, 8 play intro, 9 stage help and completion, 10..13
    // level intros, 14 bonus unlocked, 15 reward (the reward's name is added).
    static final String[][][] GROUPS = {
        { { "Plan your way before you climb.", "Plane den Weg, bevor du kletterst." } },
        { { "Falling does not hurt. Spikes do.", "Fallen tut nicht weh. Stacheln schon." } },
        { { "Watch the guards and pass behind them.", "Beobachte die W\u00e4chter und geh hinter ihnen vorbei." } },
        { { "The clock runs. Extra time helps.", "Die Uhr l\u00e4uft. Extrazeit hilft." } },
        { { "A shield takes one hit for you.", "Ein Schild f\u00e4ngt einen Treffer ab." } },
        { { "Ladders also stop a fall.", "Leitern halten auch einen Sturz auf." } },
        { { "The door opens when no gem is left.", "Die T\u00fcr \u00f6ffnet sich, wenn kein Edelstein \u00fcbrig ist." } },
        { { "Freeze the guards when the way is tight.", "Friere die W\u00e4chter ein, wenn es eng wird." } },
        { { "Welcome to the tower of gems.", "Willkommen im Turm der Edelsteine." },
          { "Pick a list: main, bonus or world levels.", "W\u00e4hle eine Liste: Haupt-, Bonus- oder Weltlevel." },
          { "Each level you finish opens the next.", "Jedes geschaffte Level \u00f6ffnet das n\u00e4chste." } },
        { { "Each level you finish opens the next one.", "Jedes geschaffte Level \u00f6ffnet das n\u00e4chste." },
          { "Take every gem, then reach the door.", "Nimm alle Edelsteine und erreiche die T\u00fcr." } },
        { { "The first floor of the tower.", "Das erste Stockwerk des Turms." }, { "Gems lie on every ledge.", "Auf jedem Sims liegen Edelsteine." } },
        { { "The guards wake up.", "Die W\u00e4chter wachen auf." }, { "Time your steps.", "Pass deine Schritte ab." } },
        { { "Higher up, spikes wait.", "Weiter oben warten Stacheln." }, { "Mind your fall.", "Achte auf deinen Sturz." } },
        { { "The last floor of the main levels.", "Das letzte Stockwerk der Hauptlevel." }, { "The bonus levels are near.", "Die Bonuslevel sind nah." } },
        { { "You opened the bonus levels!", "Du hast die Bonuslevel ge\u00f6ffnet!" }, { "Find them in the level menu.", "Du findest sie im Levelmen\u00fc." } },
        { { "You earned a reward:", "Du hast eine Belohnung verdient:" } },
    };

    // Level boards, 11 x 12 cells: . empty, # solid, H ladder, * pickup, ^ hazard, E exit, S
    // start. Level L uses layout L % 6, mirrored in every other round of six.
    static final String CELLS = ".#H*^ES";
    /**
     * Each string is one board row read left to right; every string must hold exactly COLS
     * characters, and each character must appear in CELLS, since writeL stores its index and
     * indexOf gives -1 for any other.
     */
    static final String[][] LAYOUTS = {
        { "...........", "...........", "...........", "...........", "...........", "...*...*...",
          "..#####H###", ".......H...", ".......H...", ".......H...", "S..*...H..E", "###########" },
        { "...........", "...........", "...........", "...........", "*....E....*", "##H#####H##",
          "..H.....H..", "..H.....H..", "..H..*..H..", "..H####.H..", "S.H.....H.*", "####^^^####" },
        { "...........", ".....*.....", "...##H##...", ".....H.....", ".*...H...*.", ".####H####.",
          ".....H.....", ".....H.....", ".....H.....", ".....H.....", "S.*..H..*.E", "###########" },
        { "...........", "...........", "E.......*..", "######H####", "......H....", "..*...H..*.",
          "####H######", "....H......", "..*.H...*.^", "#######H###", "S......H.*.", "###########" },
        { "...........", "...........", "...........", "E.*.....*..", "#####H####.", ".H...H...H.",
          ".H..*H*..H.", ".H#######H.", ".H.......H.", ".H.......H.", "SH.......H*", "#####^#####" },
        { "...........", "...........", "...........", "...........", "...........", "...........",
          "E.*.....*..", "H#########H", "H.........H", "H.........H", "HS..*.*...H", "###########" },
    };
    // Enemies per layout: column, row, path group; level L has the first (L + 6) / 8 of them.
    static final int[][][] ENEMIES = {
        { { 4, 5, 0 }, { 9, 8, 2 } },
        { { 4, 8, 0 }, { 6, 4, 0 } },
        { { 6, 4, 0 }, { 2, 6, 2 } },
        { { 3, 5, 0 }, { 3, 8, 0 } },
        { { 2, 8, 1 }, { 7, 3, 2 } },
        { { 3, 10, 1 }, { 3, 6, 1 } },
    };
    // Path groups: per step direction (0 up, 1 right, 2 down, 3 left), cells and ticks per cell.
    // Groups 3..5 are 0..2 mirrored.
    static final int[][][] PATHS = {
        { { 1, 2, 6 }, { 3, 2, 6 } },
        { { 1, 4, 5 }, { 3, 4, 5 } },
        { { 2, 2, 6 }, { 0, 2, 6 } },
    };
    /**
     * Board width in cells; mirroring maps column c to COLS - 1 - c, so columns 0 and 10 swap.
     */
    static final int COLS = 11;
    /**
     * Board height; with COLS it sizes each level's slice of the map, 12 x 11 = 132 bytes.
     */
    static final int ROWS = 12;
    /**
     * Sizes the map, the enemy records and the hint column, and makes stage rows 0..39 the level
     * rows.
     */
    static final int LEVELS = 40;
    /**
     * Written into "l" as a single byte right after LEVELS.
     */
    static final int BONUS_LEVEL = 30;
    // Levels (by index) whose intro stage, rows 57.., comes before their tip.
    static final int[] LEVEL_MAP = { 0, 4, 8, 12 };

    // Sprite templates in "/spr": 0 player, 1 enemy, 2 menu character, 3 menu panel, 4 and 5
    // stage actors.
    static final int PLAYER = 0;
    /**
     * Template indices must match the order in which writeSprites writes them: player, enemy,
     * character, panel, then the two actors.
     */
    static final int ENEMY = 1;
    static final int CHARACTER = 2;
    static final int PANEL = 3;
    static final int ACTOR_A = 4;
    static final int ACTOR_B = 5;

    /**
     * main sets this before any writer runs, because open resolves every file name against it.
     */
    static File out;

    public static void main(String[] args) throws Exception {
        // args[0] is required; without it the run stops here with an index error before any file
        // is written.
        out = new File(args[0]);
        out.mkdirs();
        // Only the exact lower-case word true turns on the demo build; a missing or different
        // second argument gives the full build.
        boolean demo = args.length > 1 && "true".equals(args[1]);
        // Each writer opens, fills and closes its own file, so the only order that matters is that
        // all of them run after out exists.
        writeSplash();
        writeL0();
        writeL();
        writeBackgrounds();
        writeSprites();
        writeScripts();
        writeLang(demo);
        // Text and per-language files are written once per LANGUAGES entry, so a new code needs a
        // matching column in every text table.
        for(int l = 0; l < LANGUAGES.length; l++)
        {
            writeText(l);
            writeLanguageFiles(l);
        }
        // MIDI note numbers, one quarter note each; see writeMidi for the timing.
        writeMidi("m0.mid", new int[] { 60, 64, 67, 72, 67, 64 });
        writeMidi("m1.mid", new int[] { 57, 60, 64, 62, 60, 55 });
    }

    /**
     * FileOutputStream creates or overwrites the named file inside out; callers must close the
     * stream so it is flushed.
     */
    static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(new File(out, name)));
    }

    /**
     * Color(rgb) ignores the top byte, so flat always fills opaque, whatever alpha the argument
     * carries.
     */
    static BufferedImage flat(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return image;
    }

    /**
     * Unlike flat, Color(rgb, true) reads the top byte as alpha, so the colours passed here carry
     * a leading ff to be opaque; a value such as 0x40a040 would draw fully transparent.
     */
    static void block(BufferedImage image, int x, int y, int w, int h, int rgb) {
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb, true));
        g.fillRect(x, y, w, h);
        g.dispose();
    }

    /**
     * A short length, then the PNG bytes: the layout GMIDlet.loadImage reads.
     */
    static void png(DataOutputStream data, BufferedImage image) throws IOException {
        // Encodes into memory first, because the length must be written before the bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        // writeShort stores only the low 16 bits of the size, so each PNG has to stay within that
        // range.
        data.writeShort(bytes.size());
        bytes.writeTo(data);
    }

    /**
     * A 16-bit count, then each string through writeUTF, which writes its own two-byte length
     * before the modified UTF-8 bytes.
     */
    static void strings(DataOutputStream data, String[] strings) throws IOException {
        data.writeShort(strings.length);
        for(String s : strings)
            data.writeUTF(s);
    }

    /**
     * Picks one language column from a table; empty cells stay empty strings so every index keeps
     * its place. Example: column(ABOUT_STRINGS, 1)[1] is "Die Zeit ist um!".
     */
    static String[] column(String[][] table, int language) {
        String[] strings = new String[table.length];
        for(int n = 0; n < table.length; n++)
            strings[n] = table[n][language];
        return strings;
    }

    /**
     * The Sprite.read layout: image slot, animated flag, frames (region and draw offset),
     * animations (frame lists).
     */
    static void sprite(DataOutputStream data, int slot, boolean animated, int[][] frames, int[][] animations) throws IOException {
        // Counts and indices are single bytes, while frame values are shorts, six per frame:
        // region x, y, width, height, then draw offset x and y.
        data.writeByte(slot);
        data.writeByte(animated ? 1 : 0);
        data.writeByte(frames.length);
        for(int[] frame : frames)
            for(int v : frame)
                data.writeShort(v);
        // Each animation is a list of frame indices, one per step, so repeating an index holds
        // that frame longer.
        data.writeByte(animations.length);
        for(int[] animation : animations)
        {
            data.writeByte(animation.length);
            for(int f : animation)
                data.writeByte(f);
        }
    }

    /**
     * "br" holds one image and "lm" two, each in the layout png writes.
     */
    static void writeSplash() throws IOException {
        DataOutputStream data = open("br");
        BufferedImage splash = flat(140, 80, 0x2050a0);
        block(splash, 10, 10, 120, 60, 0xfff0c040);
        png(data, splash);
        data.close();
        data = open("lm");
        BufferedImage background = flat(120, 90, 0x3070c0);
        block(background, 20, 20, 80, 50, 0xffe0e0f0);
        png(data, background);
        png(data, flat(16, 12, 0x40a040));
        data.close();
    }

    /**
     * Key map, image counts, default options (sound, hints, rewards, difficulty 1) and the
     * loading bar sprite: animation 0 is the bar at 20 fill levels.
     */
    static void writeL0() throws IOException {
        // Fields follow in the order the loader reads them: the first short is 1, and the eleven
        // bytes after it form the key map.
        DataOutputStream data = open("l0");
        data.writeShort(1);
        data.write(new byte[] { 6, 7, 1, 2, 3, 4, 5, 0, 0, 3, 4 });
        // 25 matches the number of images writeL stores in "l", slots 0..24.
        data.writeByte(25);
        data.writeByte(2);
        // The shift binds tighter than |, so this is 3 | 8 | 16 | 32 = 59.
        data.writeByte(3 | 8 | 16 | 1 << 5);
        int[][] frames = new int[20][];
        int[] steps = new int[20];
        for(int n = 0; n < 20; n++)
        {
            // Frame n is the left 6 * (n + 1) pixels of the 120-wide image 0: n = 0 shows 6 pixels
            // and n = 19 the full 120. The -60 offset puts the bar's left edge half the full width
            // left of the anchor.
            frames[n] = new int[] { 0, 0, 6 * (n + 1), 8, -60, 0 };
            // Animation step n shows frame n, so a fill level selects its step directly.
            steps[n] = n;
        }
        // Slot 0 is image 0 of "l", the 120 x 8 bar.
        sprite(data, 0, false, frames, new int[][] { steps });
        data.close();
    }

    /**
     * Starts from a blank transparent image and fills only the polygon, opaque, so the area around
     * the shape stays clear.
     */
    static BufferedImage triangle(int w, int h, int[] xs, int[] ys, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillPolygon(xs, ys, xs.length);
        g.dispose();
        return image;
    }

    /**
     * Images 0..24: 0 loading bar, 1 sprite sheet, 2 menu panel, 7 panel corners, 8 tile strip,
     * 17 language cursor, 22 and 23 pointers, 24 ticker tile; the rest are unused 1 x 1 blocks.
     */
    static BufferedImage image(int slot) {
        // Other data refers to these slot numbers: "spr" templates use slots 1 and 2, the loading
        // bar uses slot 0, and Form draws slot 17 as its cursor.
        switch(slot)
        {
        case 0:
            return flat(120, 8, 0x30c030);
        case 1:
            // 16 x 16 player and enemy frames, then 32 x 32 character and actor frames.
            BufferedImage sheet = new BufferedImage(288, 48, BufferedImage.TYPE_INT_ARGB);
            int[] small = { 0xff2040e0, 0xff4060ff, 0xffe02020, 0xffff6060 };
            for(int n = 0; n < small.length; n++)
                block(sheet, n * 16 + 2, 1, 12, 15, small[n]);
            int[] large = { 0xffe08020, 0xfff0a040, 0xffffe060, 0xff8040c0, 0xffa060e0, 0xffffe060, 0xff20a0a0, 0xff40c0c0, 0xffffe060 };
            for(int n = 0; n < large.length; n++)
                block(sheet, n * 32 + 4, 18, 24, 30, large[n]);
            return sheet;
        case 2:
            return flat(170, 200, 0xf0e4c0);
        case 7:
            // The outline is drawn one pixel smaller than the fill so it stays inside the 13 x 14
            // image.
            BufferedImage corners = new BufferedImage(13, 14, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = corners.createGraphics();
            g.setColor(Color.WHITE);
            g.fillOval(0, 0, 13, 14);
            g.setColor(Color.BLACK);
            g.drawOval(0, 0, 12, 13);
            g.dispose();
            return corners;
        case 8:
            // Tile frames: 0 empty, 1 solid, 2 ladder, 3 and 4 pickup, 5 and 6 hazard, 7 exit
            // (closed), 8 exit, 9 start.
            BufferedImage tiles = flat(160, 16, 0x000000);
            block(tiles, 16, 0, 16, 16, 0xff906030);
            block(tiles, 17, 1, 14, 6, 0xffb08050);
            // The ladder in frame 2 (x 32..47) has rails at x 35 and 43 and rungs at y 2, 7 and
            // 12.
            block(tiles, 35, 0, 2, 16, 0xffe0c040);
            block(tiles, 43, 0, 2, 16, 0xffe0c040);
            for(int y = 2; y < 16; y += 5)
                block(tiles, 35, y, 10, 2, 0xffe0c040);
            block(tiles, 52, 4, 8, 8, 0xff40e0e0);
            block(tiles, 67, 5, 10, 6, 0xffa0ffff);
            // Hazard frames 5 (x 80) and 6 (x 96) each get four spikes 4 pixels apart; the second
            // set is shorter and shifted one pixel.
            for(int x = 0; x < 16; x += 4)
            {
                block(tiles, 80 + x, 8, 3, 8, 0xffe04040);
                block(tiles, 96 + x + 1, 10, 3, 6, 0xffff8080);
            }
            // Frame 7 is the grey closed exit and frame 8 the green open one.
            block(tiles, 114, 1, 12, 15, 0xff808080);
            block(tiles, 130, 1, 12, 15, 0xff40e040);
            return tiles;
        case 17:
            return triangle(10, 10, new int[] { 0, 10, 0 }, new int[] { 0, 5, 10 }, 0xc02020);
        case 22:
            return triangle(12, 10, new int[] { 0, 12, 0 }, new int[] { 0, 0, 10 }, 0xffffff);
        case 23:
            return triangle(12, 10, new int[] { 0, 12, 12 }, new int[] { 0, 0, 10 }, 0xffffff);
        case 24:
            return flat(16, 24, 0xfff0a0);
        default:
            // Unlisted slots become 1 x 1 images, so every one of the 25 slots is still filled.
            return flat(1, 1, 0x000000);
        }
    }

    static void writeL() throws IOException {
        // Layout, field by field: images, counts and template indices, the map, tile tables, board
        // size, level map, enemy records, paths, stage rows and music names.
        DataOutputStream data = open("l");
        // Slots are written in order, so an image's position in the file is its slot number.
        for(int slot = 0; slot < 25; slot++)
            png(data, image(slot));
        data.writeByte(LEVELS);
        data.writeByte(BONUS_LEVEL);
        // The PLAYER template, two zero bytes, then the enemy and character templates.
        data.writeByte(PLAYER);
        data.writeByte(0);
        data.writeByte(0);
        data.writeByte(ENEMY);
        data.writeByte(CHARACTER);
        // One byte per cell for all levels: 40 x 12 x 11 = 5280 bytes, level L starting at L *
        // 132.
        byte[] map = new byte[LEVELS * ROWS * COLS];
        byte[][] records = new byte[LEVELS][];
        for(int level = 0; level < LEVELS; level++)
        {
            String[] layout = LAYOUTS[level % LAYOUTS.length];
            // Rounds of six: levels 0..5 plain, 6..11 mirrored, 12..17 plain, and so on; level 7
            // is layout 1 read right to left.
            boolean mirror = level / LAYOUTS.length % 2 == 1;
            for(int row = 0; row < ROWS; row++)
                for(int col = 0; col < COLS; col++)
                    map[(level * ROWS + row) * COLS + col] = (byte)CELLS.indexOf(layout[row].charAt(mirror ? COLS - 1 - col : col));
            int[][] enemies = ENEMIES[level % LAYOUTS.length];
            // Enemy count is min(2, (level + 6) / 8): none on levels 0 and 1, one on levels 2..9
            // and two from level 10, at two bytes each.
            records[level] = new byte[Math.min(enemies.length, (level + 6) / 8) * 2];
            for(int n = 0; n < records[level].length / 2; n++)
            {
                int col = mirror ? COLS - 1 - enemies[n][0] : enemies[n][0];
                // The start cell is packed as row * COLS + column. Example: level 6 uses layout 0
                // mirrored with one enemy {4, 5, 0}, giving column 10 - 4 = 6 and cell 5 * 11 + 6
                // = 61. The largest cell any enemy uses, 10 * 11 + 10 = 120, fits a signed byte.
                records[level][n * 2] = (byte)(enemies[n][1] * COLS + col);
                // Mirrored levels point at the mirrored copy of their group, written second below,
                // hence the PATHS.length offset; in the example above group 0 becomes 3.
                records[level][n * 2 + 1] = (byte)(enemies[n][2] + (mirror ? PATHS.length : 0));
            }
        }
        // The map length as a short; 5280 fits.
        data.writeShort(map.length);
        data.write(map);
        // tileData: what each cell kind is (0 empty, 1 solid, 2 ladder, 3 pickup, 4 hazard, 5
        // exit); the start is empty.
        data.writeShort(7);
        data.write(new byte[] { 0, 1, 2, 3, 4, 5, 0 });
        data.writeByte(90);
        // Tile frames per kind in the strip.
        data.writeShort(7);
        // The counts 1 + 1 + 1 + 2 + 2 + 2 + 1 add up to the ten frames of the tile strip, in
        // CELLS order; pickup, hazard and exit take two frames each.
        data.write(new byte[] { 1, 1, 1, 2, 2, 2, 1 });
        data.writeByte(ROWS);
        data.writeByte(COLS);
        data.writeByte(3);
        data.write(new byte[6]);
        data.writeByte(PANEL);
        // The start marker's CELLS index, 6.
        data.writeByte(CELLS.indexOf('S'));
        data.writeShort(LEVEL_MAP.length);
        for(int level : LEVEL_MAP)
            data.writeByte(level);
        // One record per level, each with its own byte length; levels 0 and 1 have length 0.
        data.writeShort(records.length);
        for(byte[] record : records)
        {
            data.writeShort(record.length);
            data.write(record);
        }
        // Paths, stored as readPaths undoes: cells - 1 and ticks - 3.
        data.writeShort(PATHS.length * 2);
        for(int mirror = 0; mirror < 2; mirror++)
            for(int[][] path : PATHS)
            {
                data.writeShort(path.length);
                for(int[] step : path)
                {
                    // Mirroring swaps right and left (1 and 3) through 4 - d and keeps up and
                    // down. Example: {1, 2, 6} in the mirrored pass is written as the bytes 3, 1,
                    // 3.
                    data.writeByte(mirror == 1 && step[0] % 2 == 1 ? 4 - step[0] : step[0]);
                    data.writeByte(step[1] - 1);
                    data.writeByte(step[2] - 3);
                }
            }
        // Stage rows and the two music paths come last, after the path groups.
        writeStageRows(data);
        // Resource paths of the two tunes main writes at the end of the run.
        strings(data, new String[] { "/m0.mid", "/m1.mid" });
        data.close();
    }

    /**
     * The 63 stage rows: background, text group, an icon (the sprite the pointer marks, -1 none)
     * per text, and the placed sprites (template, x, y on 176 x 220, flags). Rows 55..61 end by
     * their script from inside paintStage, which has released slot 26 by then, so they take
     * background 0 (slot 25's shared image).
     */
    static void writeStageRows(DataOutputStream data) throws IOException {
        // The row count is fixed at 63 (0..62); rows 40..54 keep the defaults below: background 0,
        // no text group, no icon, and actor A centred.
        data.writeShort(63);
        for(int row = 0; row < 63; row++)
        {
            int background = 0;
            int group = -1;
            int[] icons = { -1 };
            int[][] sprites = { { ACTOR_A, 88, 150 } };
            if(row < LEVELS)
            {
                // Level rows cycle the background through 0..4 and the tip group through 0..7, so
                // row 13 takes background 3 and group 5.
                background = row % 5;
                group = row % 8;
                icons = new int[] { 0 };
                sprites = new int[][] { { ACTOR_A, 50, 170 }, { CHARACTER, 126, 170 } };
            } else
            if(row == 55)
            {
                // The play intro group has three strings, so it gets three icons; the last one
                // marks nothing.
                group = 8;
                icons = new int[] { 0, 1, -1 };
                sprites = new int[][] { { ACTOR_A, 40, 180 }, { ACTOR_B, 136, 180 } };
            } else
            if(row == 56)
            {
                group = 9;
                icons = new int[] { 1, 0 };
                sprites = new int[][] { { CHARACTER, 50, 180 }, { ACTOR_B, 126, 180 } };
            } else
            if(row >= 57 && row <= 60)
            {
                // Rows 57..60 take the level intro groups 10..13 in order.
                group = 10 + row - 57;
                icons = new int[] { 0, -1 };
                sprites = new int[][] { { ACTOR_B, 60, 190 }, { ACTOR_A, 116, 190 } };
            } else
            if(row == 61)
            {
                group = 14;
                icons = new int[] { 0, 1 };
                sprites = new int[][] { { CHARACTER, 70, 180 }, { ACTOR_A, 110, 180 } };
            } else
            if(row == 62)
            {
                // Row 62 is the only row that uses background 1.
                background = 1;
                group = 15;
                icons = new int[] { 0 };
                sprites = new int[][] { { CHARACTER, 88, 180 } };
            }
            data.writeByte(background);
            // A group of -1 is written as the byte 0xff.
            data.writeByte(group);
            // Every branch keeps one icon per string of its group: one for the tip groups and
            // group 15, three for group 8, and two for groups 9..14.
            data.writeShort(icons.length);
            for(int icon : icons)
                data.writeByte(icon);
            data.writeShort(sprites.length);
            for(int[] sprite : sprites)
            {
                data.writeByte(sprite[0]);
                // x and y as shorts, followed by a flags byte that is always 0 here.
                data.writeShort(sprite[1]);
                data.writeShort(sprite[2]);
                data.writeByte(0);
            }
        }
    }

    /**
     * "/ib0" is theme 0's strip across the top; "/ib1".."/ib4" the stage backgrounds.
     */
    static void writeBackgrounds() throws IOException {
        // Five colours give the files ib0..ib4; each strip is 176 wide, the width stage sprites
        // are placed on, with a 6-pixel dark band along its bottom.
        int[] colours = { 0x80c0ff, 0xf0d080, 0x604020, 0xc0e0ff, 0x203040 };
        for(int n = 0; n < colours.length; n++)
        {
            DataOutputStream data = open("ib" + n);
            BufferedImage strip = flat(176, 40, colours[n]);
            block(strip, 0, 34, 176, 6, 0xff406020);
            png(data, strip);
            data.close();
        }
    }

    static void writeSprites() throws IOException {
        // Six templates, in the order of the constants PLAYER..ACTOR_B, because a template's index
        // is its position here.
        DataOutputStream data = open("spr");
        data.writeShort(6);
        // Player and enemy: two 16 x 16 frames, animation 0 walks.
        for(int n = 0; n < 2; n++)
            sprite(data, 1, false, new int[][] { { n * 32, 0, 16, 16, 0, 0 }, { n * 32 + 16, 0, 16, 16, 0, 0 } },
                    new int[][] { { 0, 0, 0, 1, 1, 1 } });
        // The menu character: 0 idle, 1 blink, 2 highlight, 3 alternate, 6.. one per menu row.
        int[][] character = new int[12][];
        // Animation n defaults to a single step showing frame n % 2, then 1 and 2 are replaced;
        // twelve animations cover the menu rows from index 6 on.
        for(int n = 0; n < 12; n++)
            character[n] = new int[] { n % 2 };
        // The blink holds frame 0 for two steps and frame 1 for two.
        character[1] = new int[] { 0, 0, 1, 1 };
        character[2] = new int[] { 2 };
        // Uses frames 0..2 of the sheet's large row.
        sprite(data, 1, false, actorFrames(0), character);
        // The menu panel: 0..5 compact menus of 1..6 rows, 6 wide forms, 7 text pages.
        int[][] panel = new int[8][];
        // Animation n shows only panel frame n, so choosing an animation chooses a panel size.
        int[][] steps = new int[8][];
        for(int n = 0; n < 6; n++)
            panel[n] = new int[] { 0, 0, 120, 8 + (n + 1) * 20, -20, -100 };
        // The wide form is 160 x 172 and the text page 164 x 192, both inside the 170 x 200 panel
        // image.
        panel[6] = new int[] { 0, 0, 160, 172, -62, -94 };
        panel[7] = new int[] { 0, 0, 164, 192, -96, -86 };
        for(int n = 0; n < 8; n++)
            steps[n] = new int[] { n };
        sprite(data, 2, false, panel, steps);
        // Both actor templates share these four animations over their three frames; only ACTOR_A
        // is written with the animated flag set.
        int[][] actor = { { 0 }, { 0, 0, 1, 1 }, { 2 }, { 1 } };
        sprite(data, 1, true, actorFrames(3), actor);
        sprite(data, 1, false, actorFrames(6), actor);
        data.close();
    }

    /**
     * Three consecutive 32 x 32 frames from x first * 32, y 16; the -16, -32 offset puts the
     * anchor at the bottom centre of each frame.
     */
    static int[][] actorFrames(int first) {
        int[][] frames = new int[3][];
        for(int n = 0; n < 3; n++)
            frames[n] = new int[] { (first + n) * 32, 16, 32, 32, -16, -32 };
        return frames;
    }

    /**
     * "/s": per script a byte length and its commands as shorts (0 end, 1 n wait, 2 i text, 3 s
     * a animation). Scripts 5..11 run the stage types 0..6; type 7 shares script 6.
     */
    static void writeScripts() throws IOException {
        // Twelve scripts; 0..4 hold only the end command.
        short[][] scripts = new short[12][];
        for(int n = 0; n < 5; n++)
            scripts[n] = new short[] { 0 };
        // By the legend above: wait 5, sprite 0 animation 1, text 0, text 1, sprite 1 animation 1,
        // text 2, end.
        scripts[5] = new short[] { 1, 5, 3, 0, 1, 2, 0, 2, 1, 3, 1, 1, 2, 2, 0 };
        // Wait 5, text 0, text 1, end.
        scripts[6] = new short[] { 1, 5, 2, 0, 2, 1, 0 };
        for(int n = 7; n < 11; n++)
            scripts[n] = new short[] { 1, 5, 2, 0, 3, 1, 1, 2, 1, 0 };
        // Wait 5, sprite 0 animation 1, text 0, text 1, end.
        scripts[11] = new short[] { 1, 5, 3, 0, 1, 2, 0, 2, 1, 0 };
        DataOutputStream data = open("s");
        data.writeShort(scripts.length);
        for(short[] script : scripts)
        {
            // A length in bytes, two per command short: script 6 has 7 shorts, so 14.
            data.writeShort(script.length * 2);
            for(short command : script)
                data.writeShort(command);
        }
        data.close();
    }

    /**
     * Languages, then keys to the end: portalURL and its value, "demo" in a demo build only
     * (right after, where loadDemoText skips it), and each language's demo message and link.
     */
    static void writeLang(boolean demo) throws IOException {
        // The languages come first as a counted string list, then UTF keys and values until the
        // end of the file.
        DataOutputStream data = open("lang");
        strings(data, LANGUAGES);
        data.writeUTF("portalURL");
        data.writeUTF(PORTAL_URL);
        if(demo)
            data.writeUTF("demo");
        String[] messages = { "This demo has three levels. Get the full game?", "Diese Demo hat drei Level. Das ganze Spiel holen?" };
        for(int l = 0; l < LANGUAGES.length; l++)
        {
            // Keys carry the language code after two underscores, as in demoMsg__de.
            data.writeUTF("demoMsg__" + LANGUAGES[l]);
            data.writeUTF(messages[l]);
            data.writeUTF("demoURL__" + LANGUAGES[l]);
            data.writeUTF("http://localhost:8080/buy/" + LANGUAGES[l]);
        }
        data.close();
    }

    static void writeText(int language) throws IOException {
        // Sections follow in a fixed order the reader depends on: three story pages, texts, HUD
        // labels, one hint per level, labels, end messages, then the counted groups.
        DataOutputStream data = open("text__" + LANGUAGES[language] + ".txt");
        for(String[][] page : STORY)
            strings(data, column(page, language));
        strings(data, column(TEXTS, language));
        strings(data, column(MENU_STRINGS, language));
        String[] hints = new String[LEVELS];
        // Padded to LEVELS entries so that hint n belongs to level n; levels 4..39 get empty
        // strings.
        for(int n = 0; n < LEVELS; n++)
            hints[n] = n < HINTS.length ? HINTS[n][language] : "";
        strings(data, hints);
        strings(data, column(LABELS, language));
        strings(data, column(ABOUT_STRINGS, language));
        // The group count first, then each group as its own counted list.
        data.writeShort(GROUPS.length);
        for(String[][] group : GROUPS)
            strings(data, column(group, language));
        data.close();
    }

    /**
     * Per language: the loading sprite with its own image, the flag, the fonts (face, style,
     * size, colour for fonts 1..3).
     */
    static void writeLanguageFiles(int language) throws IOException {
        // One accent colour per language, used for the spinner's moving square.
        int colour = language == 0 ? 0xff2060c0 : 0xffc08020;
        DataOutputStream data = open("sp__" + LANGUAGES[language]);
        int[][] frames = new int[4][];
        for(int n = 0; n < 4; n++)
            frames[n] = new int[] { n * 32, 0, 32, 32, -16, -16 };
        int[] steps = new int[160];
        for(int n = 0; n < steps.length; n++)
            steps[n] = n / 2 % 4;
        // A slot of -1 is written as the byte 0xff, and the image follows in this same file.
        sprite(data, -1, false, frames, new int[][] { steps });
        BufferedImage spinner = new BufferedImage(128, 32, BufferedImage.TYPE_INT_ARGB);
        for(int n = 0; n < 4; n++)
        {
            block(spinner, n * 32 + 4, 4, 24, 24, 0xff404040);
            // The coloured square moves clockwise through the quadrants for n = 0..3: top left,
            // top right, bottom right, bottom left.
            block(spinner, n * 32 + 4 + (n == 1 || n == 2 ? 12 : 0), 4 + (n >= 2 ? 12 : 0), 12, 12, colour);
        }
        png(data, spinner);
        data.close();
        data = open("lp__" + LANGUAGES[language]);
        BufferedImage flag = flat(32, 20, language == 0 ? 0x203080 : 0x000000);
        block(flag, 0, 7, 32, 6, language == 0 ? 0xffc02020 : 0xffd00000);
        block(flag, 0, 14, 32, 6, language == 0 ? 0xff203080 : 0xffffc000);
        png(data, flag);
        data.close();
        data = open("f__" + LANGUAGES[language]);
        // Each font is a face, style, size and RGB colour; in MIDP's Font constants 64 is the
        // proportional face, style 1 is bold, and sizes 8 and 0 are small and medium.
        int[][] fonts = { { 64, 1, 0, 0x802000 }, { 64, 0, 8, 0x000000 }, { 64, 1, 8, 0x102060 } };
        for(int[] font : fonts)
        {
            data.writeByte(font[0]);
            data.writeByte(font[1]);
            data.writeByte(font[2]);
            data.writeInt(font[3]);
        }
        data.close();
        // "lpok" has no language suffix, so it is written once, on the first pass.
        if(language == 0)
        {
            data = open("lpok");
            BufferedImage ok = flat(28, 16, 0x30a030);
            block(ok, 8, 4, 12, 8, 0xffffffff);
            png(data, ok);
            data.close();
        }
    }

    static void writeMidi(String name, int[] notes) throws Exception {
        // Pulses per quarter note, at 4 ticks each.
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        for(int n = 0; n < notes.length; n++)
        {
            // Each note starts at tick n * 4 with velocity 80 and stops three ticks later, leaving
            // one silent tick before the next.
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[n], 80), n * 4));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[n], 0), n * 4 + 3));
        }
        // Meta type 0x2f is the MIDI end-of-track event, placed at tick 24 when there are six
        // notes.
        track.add(new MidiEvent(new MetaMessage(0x2f, new byte[0], 0), notes.length * 4));
        // Written as a type 1 standard MIDI file.
        MidiSystem.write(sequence, 1, new File(out, name));
    }
}
