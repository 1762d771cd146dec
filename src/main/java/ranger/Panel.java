/*
 * One playing animation of a Button (sprite set). update advances it by a fixed 50 ms step plus
 * whatever was added to elapsed; frame durations are multiplied by renderer.speedDivisor. On
 * entering a frame its data goes into the public fields below and its events into renderer;
 * update then copies the events into hitFrame, chainFrame and slowMotionFrame, and a caller
 * clears both.
 * A Panel of a null Button draws and updates nothing.
 */
package ranger;

import engine.anim.data.Button;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Panel {
    /** extra time in ms for the next update, added by callers */
    public long elapsed;
    public boolean visible = true;
    public boolean blinking;
    // data of the current frame: root motion, events, hit strength, screen shake and flash
    public boolean moving;
    public int moveDirection;
    public int moveDistance;
    public boolean hitFrame;
    public boolean chainFrame;
    public boolean slowMotionFrame;
    public int slowMotionSeconds;
    public int slowMotionMode;
    public int hitStrength;
    public boolean screenEffects;
    public boolean shaking;
    public int shakeDirection;
    public int shakeAmount;
    public boolean flashing;
    public int flashColor;
    public Renderer renderer = new Renderer();

    private Button set;
    private int anim;
    private int frame;
    private long time;
    private boolean facingRight = true;

    public class Renderer {
        public int loopCount;
        /** 1 normally, 3 in slow motion */
        public int speedDivisor = 1;
        public boolean hitEvent;
        public boolean chainEvent;
        public boolean slowMotionEvent;
        private int[] box = new int[4];

        /** the number of attack boxes of the current frame */
        public int rectCount() {
            return set == null ? 0 : (current().length - Button.HEADER) / 4;
        }

        /** attack box j as {x, y, w, h} relative to the origin; the array is reused */
        public int[] rect(int j) {
            int[] f = current();
            System.arraycopy(f, Button.HEADER + 4 * j, box, 0, 4);
            if (!facingRight) box[0] = -box[0] - box[2];
            return box;
        }
    }

    /** frame is always 0 at the call sites and is not used */
    public Panel(Button set, int anim, int frame) {
        this.set = set;
        setFrame(anim, true, true);
    }

    /** the hero's constructor; the flag's meaning is unknown and it is ignored */
    public Panel(Button set, int anim, int frame, boolean flag) {
        this(set, anim, frame);
    }

    /**
     * selects animation anim (clamped to the set); a different one, or restart, starts at frame 0
     * with loop count 0 and no events; facingRight false mirrors about x = 0
     */
    public void setFrame(int anim, boolean restart, boolean facingRight) {
        this.facingRight = facingRight;
        if (set != null) {
            anim = Math.max(0, Math.min(anim, set.anims.length - 1));
        }
        if (anim == this.anim && !restart) return;
        this.anim = anim;
        frame = 0;
        time = 0;
        renderer.loopCount = 0;
        renderer.hitEvent = renderer.chainEvent = renderer.slowMotionEvent = false;
        hitFrame = chainFrame = slowMotionFrame = false;
        enter();
    }

    public int getAction() {
        return anim;
    }

    public void update() {
        time += 50 + elapsed;
        elapsed = 0;
        if (set == null) return;
        int[][] frames = set.anims[anim];
        for (long d; time >= (d = Math.max(1, frames[frame][0] * renderer.speedDivisor)); ) {
            time -= d;
            if (++frame == frames.length) {
                frame = 0;
                renderer.loopCount++;
            }
            enter();
        }
        hitFrame = renderer.hitEvent;
        chainFrame = renderer.chainEvent;
        slowMotionFrame = renderer.slowMotionEvent;
    }

    /** rewinds to frame 0 with loop count 0 */
    public void reset() {
        setFrame(anim, true, facingRight);
    }

    /** draws the current frame with its origin at x, y */
    public void draw(Graphics g, int x, int y) {
        if (set == null || !visible || blinking && System.currentTimeMillis() / 100 % 2 != 0) return;
        int[] f = current();
        if (f[1] < 0 || f[1] >= set.images.length || set.images[f[1]] == null) return;
        Image img = set.images[f[1]];
        if (facingRight) {
            g.drawImage(img, x + f[2], y + f[3], Graphics.TOP | Graphics.LEFT);
        } else {
            int w = img.getWidth();
            g.drawRegion(img, 0, 0, w, img.getHeight(), Sprite.TRANS_MIRROR,
                    x - f[2] - w, y + f[3], Graphics.TOP | Graphics.LEFT);
        }
    }

    private int[] current() {
        return set.anims[anim][frame];
    }

    /** takes the current frame's data; flag bits follow Button's item letters "mdflhescr" */
    private void enter() {
        if (set == null) return;
        int[] f = current();
        int flags = f[4];
        moving = (flags & 1) != 0;
        screenEffects = (flags & 32) != 0;
        shaking = (flags & 64) != 0;
        flashing = (flags & 128) != 0;
        if (moving) {
            moveDirection = f[5];
            moveDistance = f[6];
        }
        if ((flags & 2) != 0) renderer.hitEvent = true;
        if ((flags & 4) != 0) renderer.chainEvent = true;
        if ((flags & 8) != 0) {
            renderer.slowMotionEvent = true;
            slowMotionSeconds = f[7];
            slowMotionMode = f[8];
        }
        if ((flags & 16) != 0) hitStrength = f[9];
        if (shaking) {
            shakeDirection = f[10];
            shakeAmount = f[11];
        }
        if (flashing) flashColor = f[12];
    }
}
