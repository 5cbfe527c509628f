/*
 * Lays out, scrolls and draws a vertical list of MenuItem rows, and turns key presses into
 * commands for its owner GameScreen. Rows are appended through addItem, which numbers them. build
 * clamps the selection and resets the scroll, and prepare also marks the form active, so call it
 * after the rows change and before the form is shown. onKey moves the selection or hands an item
 * to owner.onCommand and, for links, to screen.showForm. paint reads the shared screen for its
 * size and recomputes the scroll offset from row heights on every call.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu or text panel. Rows are MenuItems drawn top down from y + topMargin, centred in the
 * form's box; the box is kept on screen. itemLabel is the left soft key and footer the right one.
 * Up/down move selected, left/right step option items, and fire or the left soft key activates
 * the selected button, or itemLabel when the row is plain text.
 */
public final class Form {

    /**
     * Shared by all forms: paint takes the screen size from it and activate opens link targets
     * through it, so it must be set before either runs.
     */
    public static GameScreen screen;
    /**
     * The form last prepared for showing; null while MenuScreen has the screen.
     */
    public static Form activeForm;
    /**
     * The requested left edge; paint pulls it back so the box fits the screen width, while y is
     * used as given.
     */
    public int x;
    public int y;
    public int width;
    /**
     * -1 until sized; the form then reaches down to maxHeight.
     */
    public int height = -1;
    /**
     * Bit 0x400 draws the cursor image beside the selected image row while GameScreen.levelReady
     * holds.
     */
    public int flags;
    /**
     * Pixels between y and the first row.
     */
    public int topMargin;
    /**
     * Index of the highlighted row, kept within 0..count - 1 by the wrapping keys and by build.
     */
    public int selected;
    /**
     * An absolute screen y, not a height: paint uses it directly as the bottom edge while height
     * is -1.
     */
    private int maxHeight;
    /**
     * Scroll distance in pixels from the first row to the top of the view; paint adjusts it and
     * build resets it.
     */
    private int offset;
    /**
     * Receives every command and focus change.
     */
    public GameScreen owner;
    public MenuItem footer;
    public MenuItem itemLabel;
    /**
     * MenuItems in display order; an item's position equals its index only while rows are added
     * through addItem and never removed.
     */
    public Vector items = new Vector();
    /**
     * Arrows: scrollable shows that more follows, scrollUp that something comes before.
     */
    public boolean scrollable;
    public boolean scrollUp;
    public boolean scrollDone;

    public Form(int width, int maxHeight, int x, int y) {
        this.width = width;
        this.maxHeight = maxHeight;
        this.x = x;
        this.y = y;
    }

    public void addItem(MenuItem item) {
        // The index is the position the item takes at the end of the vector.
        item.index = items.size();
        items.addElement(item);
    }

    /**
     * Wraps text to the form's width now and adds each line as a text row.
     */
    public void addLine(int font, String text, int spacing) {
        // Wraps to the form's width, not to the clamped box width that paint uses on narrow
        // screens.
        String lines[] = wrapText(text, width, font);
        for(int n = 0; n < lines.length; n++)
        {
            // Type 1 rows are plain text: never highlighted, drawn without top padding, and firing
            // on them falls back to itemLabel.
            MenuItem item = new MenuItem(1, -1, lines[n]);
            item.font = font;
            item.spacing = spacing;
            addItem(item);
        }

    }

    public void addText(int font, String text) {
        addLine(font, text, 0);
    }

    public MenuItem addImageItem(int type, Image image) {
        MenuItem item = new MenuItem(type, null, image);
        addItem(item);
        return item;
    }

    /**
     * Called after the rows change; a page swap may leave selected past the end.
     */
    public void build() {
        // Falls back to the first row, not the last, when the list shrank below the selection.
        if(selected >= items.size())
            selected = 0;
        // The scroll restarts at the top; paint moves it down again if the selection lies lower.
        offset = 0;
    }

    public void prepare() {
        activeForm = this;
        build();
    }

    public void onKey(int key) {
        // As onKey uses the key map: 2 up, 3 down, 4 left, 5 right, 6 and 0 activate, 1 the right
        // soft key; fixed number-key codes are accepted alongside.
        byte keyMap[] = GMIDlet.keyMap;
        int old = selected;
        int count = items.size();
        // null when the form has no rows, which every branch below must allow for.
        MenuItem item = count > 0 ? (MenuItem)items.elementAt(selected) : null;
        if(key == keyMap[2] || key == 50)
        {
            if(count > 0)
                selected = (selected + count - 1) % count;
        } else
        if(key == keyMap[3] || key == 56)
        {
            if(count > 0)
                selected = (selected + 1) % count;
        } else
        if(key == keyMap[4] || key == keyMap[5] || key == 52 || key == 54)
        {
            if(item != null && item.isOption())
            {
                // Left steps the option back by one and right forward, and the owner hears of it
                // at once.
                item.step(key == keyMap[4] || key == 52 ? -1 : 1);
                owner.onCommand(item, this);
            }
        } else
        if(key == keyMap[6] || key == 53 || key == keyMap[0])
        {
            // Text rows (types 1 and 4) and an empty form fall back to itemLabel, so fire on a
            // text page acts as the left soft key.
            if(item == null || item.type == 1 || item.type == 4)
                item = itemLabel;
            activate(item);
        } else
        if(key == keyMap[1])
            activate(footer);
        // Only reached after a move, which needs at least one row, so both elementAt calls stay in
        // range.
        if(selected != old)
            owner.onFocusChange(this, (MenuItem)items.elementAt(old), (MenuItem)items.elementAt(selected));
    }

    /**
     * The owner handles the command first, so a link's target shows after, e.g., the options are
     * saved.
     */
    private void activate(MenuItem item) {
        if(item == null)
            return;
        owner.onCommand(item, this);
        // Only type 3 items with a target change the form; all other items are left to the owner.
        if(item.type == 3 && item.target != null)
            screen.showForm(item.target);
    }

    public void paint(Graphics g) {
        int w = screen.getWidth();
        int h = screen.getHeight();
        // The box is never wider than the screen, and x is clamped into 0..w - boxWidth. Example:
        // w 176, width 120 and x 100 give left = min(100, 56) = 56.
        int boxWidth = Math.min(width, w);
        int left = Math.max(0, Math.min(x, w - boxWidth));
        int centre = left + (boxWidth >> 1);
        int top = y + topMargin;
        int bottom = height < 0 ? maxHeight : y + height;
        int softHeight = TextRenderer.fontHeight(3) + 4;
        // One line of font 3 plus 4 pixels is reserved at the bottom whenever either soft key
        // exists.
        if(itemLabel != null || footer != null)
            bottom = Math.min(bottom, h - softHeight);
        // The view scrolls just far enough to keep the selected row inside it.
        int rowTop = 0;
        // rowTop is the selected row's distance from the first row. Example: rows 20 high,
        // selected 5, a view 60 high: rowTop 100 and rowHeight 20 set offset to 100 + 20 - 60 =
        // 60, so the row ends at the bottom edge.
        for(int n = 0; n < selected; n++)
            rowTop += ((MenuItem)items.elementAt(n)).height();
        int rowHeight = items.size() > 0 ? ((MenuItem)items.elementAt(selected)).height() : 0;
        // Moving up past the view snaps the selected row to the top edge.
        if(rowTop < offset)
            offset = rowTop;
        if(rowTop + rowHeight > offset + bottom - top)
            offset = rowTop + rowHeight - (bottom - top);
        int rowY = top - offset;
        for(int n = 0; n < items.size(); n++)
        {
            MenuItem item = (MenuItem)items.elementAt(n);
            int itemHeight = item.height();
            // Only rows lying wholly inside the view are drawn; a partly visible row is left out,
            // not clipped.
            if(rowY >= top && rowY + itemHeight <= bottom)
            {
                if(n == selected && item.type != 1 && item.type != 4)
                {
                    // The highlight reaches 12 pixels past the item's width on each side, leaving
                    // room for the option arrows.
                    int half = (item.width() >> 1) + 12;
                    g.setColor(0xf8c048);
                    g.fillRect(centre - half, rowY, half << 1, itemHeight - 2);
                    if(item.isOption())
                    {
                        // Anchors 20 (TOP | LEFT) and 24 (TOP | RIGHT) place the arrows inside the
                        // two ends of the highlight.
                        TextRenderer.drawString(3, "<", centre - half + 2, rowY + 2, 20);
                        TextRenderer.drawString(3, ">", centre + half - 2, rowY + 2, 24);
                    }
                }
                if(item.image() != null)
                {
                    // Anchor 17 is HCENTER | TOP, which centres the row in the box.
                    g.drawImage(item.image(), centre, rowY + 2, 17);
                    // The cursor goes left of the image's left edge, shifted by GameScreen.cursorX
                    // and cursorY.
                    if((flags & 0x400) != 0 && n == selected && GameScreen.levelReady)
                        g.drawImage(GMIDlet.images[17], centre - (item.width() >> 1) - GameScreen.cursorX, rowY + 2 + GameScreen.cursorY, 20);
                } else
                {
                    // Text rows sit flush at rowY; other rows sit 2 pixels lower, inside their
                    // highlight.
                    TextRenderer.drawString(item.font, item.text(), centre, rowY + (item.type == 1 ? 0 : 2), 17);
                }
            }
            rowY += itemHeight;
        }

        g.setColor(0x402000);
        // The up arrow sits at the top right of the box and the down arrow at the bottom right,
        // driven by scrollUp and scrollable.
        if(scrollUp)
            g.fillTriangle(left + boxWidth - 12, top + 6, left + boxWidth - 4, top + 6, left + boxWidth - 8, top);
        if(scrollable)
            g.fillTriangle(left + boxWidth - 12, bottom - 6, left + boxWidth - 4, bottom - 6, left + boxWidth - 8, bottom);
        if(itemLabel != null || footer != null)
        {
            g.setColor(0xffffff);
            // The bar spans the full screen width, not just the box.
            g.fillRect(0, h - softHeight, w, softHeight);
            if(itemLabel != null && itemLabel.image() != null)
                g.drawImage(itemLabel.image(), 2, h - 1, 36);
            else
            if(itemLabel != null)
                TextRenderer.drawString(3, itemLabel.text(), 2, h - 2, 36);
            if(footer != null)
                TextRenderer.drawString(3, footer.text(), w - 2, h - 2, 40);
        }
    }

    /**
     * Breaks text at spaces and newlines into lines no wider than width in the given font. An
     * empty text gives one empty line.
     */
    public static String[] wrapText(String text, int width, int font) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        // Runs while start <= length so the last word, or an empty text, is still handled. Trace
        // for "a b": word "a", then word "b", and the line "a b" is added at the end.
        while(start <= text.length())
        {
            int end = start;
            // A word ends at a space, a newline or the end of the text; repeated spaces give empty
            // words, which keep the spaces in the line.
            while(end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n')
                end++;
            String word = text.substring(start, end);
            // A break happens only when the line already holds something, so one word wider than
            // width stays whole on its own line.
            if(line.length() > 0 && TextRenderer.stringWidth(font, line.toString() + " " + word) > width)
            {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if(line.length() > 0)
                line.append(' ');
            line.append(word);
            // A newline forces the line out even when it is short, so a text ending in a newline
            // also yields a final empty line: "a\n" gives "a" and "".
            if(end == text.length() || text.charAt(end) == '\n')
            {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            // Skips the separator; past the end, start exceeds the length and the loop stops.
            start = end + 1;
        }

        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
