/*
 * Describes one row of a form and answers what it shows and how much room it needs. text() picks
 * an option's label and current value, a texts[] entry or the plain String, and width() and
 * height() measure that text with TextRenderer, or the image when there is one. An option's value
 * changes only through step, which wraps it within the value count.
 */
import javax.microedition.lcdui.Image;

/**
 * One row of a Form. type 0 is a button, 1 a line of text, 3 a link that also shows its target
 * form, 4 an image. The text is a texts[] index, or -1 with a String; an option item has the
 * texts[] indices (or the Strings) of its values and shows them after the label texts[gap].
 */
public final class MenuItem {

    public int type;
    private int text;
    private String label;
    private int[] values;
    private String[] names;
    private Image image;
    public Form target;
    public int font = 3;
    public int value;
    public int index;
    public int gap;
    public byte tag;
    public int spacing;

    public MenuItem(int type, int text) {
        this(type, text, null);
    }

    /**
     * data is the target form, the String text, the String values or the image.
     */
    public MenuItem(int type, int text, Object data) {
        this.type = type;
        this.text = text;
        // The types are distinct, so data fills at most one field; any other object is ignored.
        if(data instanceof Form)
            target = (Form)data;
        if(data instanceof String)
            label = (String)data;
        if(data instanceof String[])
            names = (String[])data;
        if(data instanceof Image)
            image = (Image)data;
        // Text lines default to font 2 instead of 3.
        if(type == 1)
            font = 2;
    }

    public MenuItem(int type, int values[], Object data) {
        this(type, -1, data);
        // Set after the delegated constructor; if names were passed too, values is checked first
        // by step and text().
        this.values = values;
    }

    public boolean isOption() {
        return values != null || names != null;
    }

    /**
     * Steps an option's value, wrapping. The value may be past the end (sound is stored as 3),
     * so it is taken modulo the count, as text() does.
     */
    public void step(int delta) {
        int count = values != null ? values.length : names.length;
        // Adding count before the modulo keeps a step back from 0 non-negative: with 3 values, 0 -
        // 1 + 3 gives 2.
        value = (value + delta + count) % count;
    }

    public String text() {
        if(values != null)
            return GameScreen.texts[gap] + ": " + GameScreen.texts[values[value % values.length]];
        if(names != null)
            return GameScreen.texts[gap] + ": " + names[value % names.length];
        if(text >= 0)
            return GameScreen.texts[text];
        return label;
    }

    public Image image() {
        return image;
    }

    public int width() {
        if(image != null)
            return image.getWidth();
        return TextRenderer.stringWidth(font, text());
    }

    public int height() {
        if(image != null)
            return image.getHeight() + spacing + 4;
        // Text lines get no 4-pixel padding, so consecutive lines sit closer together than
        // buttons.
        return TextRenderer.fontHeight(font) + spacing + (type == 1 ? 0 : 4);
    }
}
