/*
 * Loads three font-and-colour pairs for the current language and uses them to draw and measure
 * strings through the shared Graphics. loadFonts must run after GameScreen.languageIndex is set,
 * and graphics must be assigned before drawString is called. Entry 0 of both tables is never
 * filled.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Fonts 1 (titles), 2 (body text) and 3 (menus), each a MIDP font and a colour from the current
 * language's "/f__<lang>".
 */
public final class TextRenderer {

    public static Graphics graphics;
    private static Font[] fonts = new Font[4];
    private static int[] colours = new int[4];

    /**
     * Per font: face, style, size and an int colour.
     */
    public static void loadFonts(Class owner) {
        // A read failure is swallowed. Fonts read before it are kept, and the rest keep whatever
        // values they had before.
        try
        {
            DataInputStream in = new DataInputStream(owner.getResourceAsStream("/f__" + GameScreen.languages[GameScreen.languageIndex]));
            for(int n = 1; n < fonts.length; n++)
            {
                fonts[n] = Font.getFont(in.readByte(), in.readByte(), in.readByte());
                colours[n] = in.readInt();
            }

            in.close();
        }
        catch(IOException ignored) { }
    }

    public static void drawString(int font, String s, int x, int y, int anchor) {
        // Font and colour are set again on every call, because the Graphics is shared with other
        // drawing.
        graphics.setFont(fonts[font]);
        graphics.setColor(colours[font]);
        graphics.drawString(s, x, y, anchor);
    }

    public static int stringWidth(int font, String s) {
        return fonts[font].stringWidth(s);
    }

    public static int fontHeight(int font) {
        return fonts[font].getHeight();
    }
}
