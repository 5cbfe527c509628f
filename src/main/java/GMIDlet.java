/*
 * Holds the application state that every screen reads through statics: image slots, key map,
 * packed option bits, the sound table and the single music player. startApp builds the one
 * GameScreen on its first call only, so a resume after pauseApp keeps the running screen, while
 * pauseApp and destroyApp both silence music. Loading code must call allocateImages before
 * loadImage fills a slot and readData before playMusic, and it must set graphics before drawImage.
 * Every option lives in one int, read and written by bit mask through getOption and setOption.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates GameScreen once and holds the statics shared by all screens: images, key
 * map, option bits and sound.
 */
public class GMIDlet extends MIDlet {

    /**
     * Set by the constructor so code without a reference can reach this MIDlet.
     */
    public static GMIDlet instance;
    /**
     * The target of drawImage, which uses it without checking, so it must be set before anything
     * is drawn.
     */
    public static Graphics graphics;
    public static Image[] images;
    /**
     * Filled by readFully from "/l0", so it is allocated up front: [0] left soft, [1] right soft,
     * [2] up, [3] down, [4] left, [5] right, [6] fire, [9] and [10] page back and forward.
     */
    public static byte[] keyMap = new byte[11];
    /**
     * Option bits: mask 3 sound, 8 hints, 16 rewards, 96 difficulty.
     */
    public static int settings;
    private static String[] sounds;
    /**
     * At most one player exists: playMusic closes the previous one through stopSound before
     * creating the next.
     */
    static Player player;
    private GameScreen screen;

    public GMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after every resume; the null check keeps a single GameScreen and its
        // thread.
        if(screen == null)
        {
            screen = new GameScreen(this);
            // The layout figures assume the whole 176 x 220 display.
            screen.setFullScreenMode(true);
            screen.start();
        }
    }

    protected void pauseApp() {
        stopSound();
    }

    protected void destroyApp(boolean unconditional) {
        stopSound();
    }

    /**
     * phase -1 ends GameScreen's run loop, which then calls notifyDestroyed.
     */
    public void exitApp() {
        destroyApp(true);
        GameScreen.phase = -1;
    }

    /**
     * The option's value shifted down to the mask's lowest bit, e.g. settings 0x40 gives
     * getOption(96) == 2.
     */
    public static int getOption(int mask) {
        int value = settings & mask;
        // Shifts value right once for each zero bit below the mask's lowest set bit, e.g. five
        // times for mask 96.
        for(; (mask & 1) == 0; mask >>= 1)
            value >>= 1;
        return value;
    }

    public static void setOption(int mask, int value) {
        int shift = 0;
        while((mask >> shift & 1) == 0)
            shift++;
        // Clears the mask's bits, then ORs in value moved into place; bits beyond the mask are cut
        // off, so setOption(96, 3) sets both bits and setOption(96, 4) sets neither, since 4 << 5
        // is 128.
        settings = settings & ~mask | value << shift & mask;
    }

    /**
     * A short length, then that many bytes of PNG. Slot -1 only returns the image.
     */
    public static Image loadImage(DataInputStream in, int slot) throws IOException {
        // readShort is signed, so a length above 32767 comes out negative and the allocation
        // throws.
        byte data[] = new byte[in.readShort()];
        in.readFully(data);
        Image image = Image.createImage(data, 0, data.length);
        if(slot >= 0)
            images[slot] = image;
        return image;
    }

    /**
     * count slots for the images of "/l" and extra ones after them (25 the theme, 26 the stage).
     */
    public static void allocateImages(int count, int extra) {
        images = new Image[count + extra];
    }

    public static int imageHeight(int slot) {
        return images[slot].getHeight();
    }

    public static void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    /**
     * A short count, then that many readUTF strings.
     */
    public static String[] readStrings(DataInputStream in) throws IOException {
        String strings[] = new String[in.readShort()];
        for(int n = 0; n < strings.length; n++)
            strings[n] = in.readUTF();
        return strings;
    }

    /**
     * The default option bits; a saved record read later replaces them.
     */
    public static void readConfig(DataInputStream in) throws IOException {
        // readByte is signed, so a byte with its top bit set gives negative settings; masks below
        // 128 still read the same bits.
        settings = in.readByte();
    }

    /**
     * The sound table: the MIDI resource of each music number.
     */
    public static void readData(DataInputStream in) throws IOException {
        sounds = readStrings(in);
    }

    /**
     * Loops music n in place of what plays; silent while option 3 is 0, and a player that fails
     * is ignored.
     */
    public static void playMusic(int n) {
        stopSound();
        // The stop comes before the option check, so calling this with sound off also ends the
        // current music.
        if(getOption(3) == 0)
            return;
        try
        {
            player = Manager.createPlayer(GMIDlet.class.getResourceAsStream(sounds[n]), "audio/midi");
            // A loop count of -1 repeats the MIDI until stopSound closes the player.
            player.setLoopCount(-1);
            player.start();
        }
        catch(Exception ignored) { }
    }

    public static void stopSound() {
        if(player != null)
        {
            try
            {
                // Errors are dropped because the player is discarded either way.
                player.close();
            }
            catch(Exception ignored) { }
            player = null;
        }
    }
}
