/*
 * Holds an animated sprite whose template is filled by read, and by readFrames when it carries its
 * own image. Copies made with the copy constructor share the template's frame and animation tables
 * by reference, but keep their own position, visibility and animation state. setFrame or setState
 * picks the animation and step, and reset advances it. draw, measure and the height getters all
 * look up the current frame through current(), so frame and step must index a real animation and
 * step before any of them runs. draw falls back to the shared slot in GMIDlet.images when the
 * sprite has no image of its own.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated image. A template read from a stream names an image slot (or carries its own PNG),
 * its frames as regions with a draw offset, and its animations as lists of frame numbers. Copies
 * share the template's tables and keep their own position and animation state. frame is the
 * animation shown, and reset() moves it on a step per painted frame.
 */
public final class Sprite {

    /**
     * Sized by allocate; each call replaces the whole array, so earlier entries are dropped.
     */
    public static Sprite[] sprites;
    public int x;
    public int y;
    public int frame;
    public int index;
    public int refCount;
    public boolean visible;
    /**
     * True while the animation has steps left; a looping one always has.
     */
    public boolean running;
    /**
     * Stage sprites with this set idle by picking random animations.
     */
    public boolean animated;
    private byte slot;
    private Image image;
    /**
     * Six shorts per frame: region x, y, width, height and draw offset x, y.
     */
    private short[] frames;
    private byte[][] animations;
    private int step;
    private boolean loop;
    private int measured;

    public Sprite() {
    }

    /**
     * Only references to the tables are copied, so a template and all its copies see the same
     * frames and animations. Position, frame, step, running and visible start at their defaults,
     * so a copy stays hidden until init is called.
     */
    public Sprite(Sprite template) {
        slot = template.slot;
        image = template.image;
        frames = template.frames;
        animations = template.animations;
        animated = template.animated;
        index = template.index;
    }

    public static void allocate(int count) {
        sprites = new Sprite[count];
    }

    /**
     * Image slot (-1 for an own image), animated flag, frame count and frames, animation count
     * and per animation a step count and frame numbers.
     */
    public void read(DataInputStream in) throws IOException {
        slot = in.readByte();
        animated = in.readByte() != 0;
        // Six shorts are read per frame; for example, a count of 3 reads 18 shorts.
        frames = new short[in.readByte() * 6];
        for(int n = 0; n < frames.length; n++)
            frames[n] = in.readShort();

        // The animation count is read as a signed byte, while each step count below is unsigned,
        // so one animation can hold up to 255 steps.
        animations = new byte[in.readByte()][];
        for(int n = 0; n < animations.length; n++)
        {
            animations[n] = new byte[in.readUnsignedByte()];
            in.readFully(animations[n]);
        }

    }

    /**
     * The sprite's own image, stored as loadImage reads it.
     */
    public void readFrames(DataInputStream in) throws IOException {
        image = GMIDlet.loadImage(in, -1);
    }

    public void init() {
        visible = true;
    }

    /**
     * Stops the animation at its first step.
     */
    public void prepare() {
        // frame and loop are left as they were, so the same animation is shown again from its
        // first step.
        step = 0;
        running = false;
    }

    public void resetState() {
        frame = 0;
    }

    /**
     * Shows one step of an animation, held.
     */
    public void setState(int animation, int at) {
        // With running false, reset leaves the step where it is set. at must be below the
        // animation's length, because current() indexes with it on every draw.
        frame = animation;
        step = at;
        running = false;
    }

    /**
     * Plays an animation from its start, once or looping.
     */
    public void setFrame(int animation, boolean repeat) {
        frame = animation;
        step = 0;
        loop = repeat;
        running = true;
    }

    /**
     * Moves a running animation on one step; one that does not loop stops on its last step.
     */
    public void reset() {
        if(!running)
            return;
        // With 4 steps, step runs 0 to 3. The next call makes it 4: a looping animation goes back
        // to 0, and any other animation steps back to 3 and stops, so its last step stays shown.
        if(++step >= animations[frame].length)
        {
            if(loop)
            {
                step = 0;
            } else
            {
                step--;
                running = false;
            }
        }
    }

    private int current() {
        // A step holds a frame number, and multiplying it by 6 gives that frame's offset into
        // frames.
        return animations[frame][step] * 6;
    }

    public void measure() {
        // Caches the width of the current frame; width() returns this cached value until measure
        // is called again after the frame changes.
        measured = frames[current() + 2];
    }

    public int width() {
        return measured;
    }

    /**
     * Returns the frame's draw offset y, which does not include the sprite's own y.
     */
    public int getTop() {
        return frames[current() + 5];
    }

    public int getBottom() {
        // Draw offset y plus the frame height; for example, an offset of -10 and a height of 24
        // give 14.
        return frames[current() + 5] + frames[current() + 3];
    }

    public int getHeight() {
        return frames[current() + 3];
    }

    public void draw(int dx, int dy) {
        if(!visible)
            return;
        // An own image takes precedence, and the slot is used only when image is null, for example
        // after unload.
        Image source = image != null ? image : GMIDlet.images[slot];
        int f = current();
        // Drawn untransformed and anchored top-left at the sprite position plus the caller's
        // offset plus the frame's draw offset.
        GMIDlet.graphics.drawRegion(source, frames[f], frames[f + 1], frames[f + 2], frames[f + 3], 0, x + dx + frames[f + 4], y + dy + frames[f + 5], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Hides the sprite and drops an own image.
     */
    public void unload() {
        visible = false;
        running = false;
        // Only this sprite's reference is cleared; copies that took the same image keep theirs.
        image = null;
    }
}
