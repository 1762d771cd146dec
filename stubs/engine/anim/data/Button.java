/*
 * Stand-in for the sprite library's sprite set, written from the game's calls only: load reads
 * an .anu resource in this stand-in's own plain-text format, and ranger.Panel plays one of its
 * animations.
 *
 * Format: tokens separated by white space; '#' starts a comment that ends with the line.
 *   file      = slotCount animation...
 *   animation = [*N] frameCount frame...   (*N: the same animation for the next N indices)
 *   frame     = ms slot x y item...         (slot -1: no image; x y: image offset to the origin)
 *   item      = m direction distance  root motion along the facing (1 forward, 2 back), px
 *             | d                 hit event          | f  chain event
 *             | l seconds mode    slow-motion event  | h hit strength
 *             | e                 screen effects     | s direction amount  (shaking)
 *             | c color           flashing           | r x y w h  attack box (repeatable)
 * Example, two animations of one 50 ms frame showing slot 0 at 0,0:  1 *2 1 50 0 0 0
 */
package engine.anim.data;

import engine.graphics.sprite.ImageProvider;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class Button {
    /** item letters; letter k sets bit 1 << k of frame[4] */
    private static final String ITEMS = "mdflhescr";
    private static final String ARGS = "200210214";
    private static final int[] AT = {5, 0, 0, 7, 9, 0, 10, 12, 0};
    /**
     * ints before the boxes of a frame: ms, slot, x, y, flags, move direction, move distance,
     * slow-motion seconds, slow-motion mode, hit strength, shake direction, shake amount, flash
     * color; then x, y, w, h per attack box
     */
    public static final int HEADER = 13;

    /** one image per slot, entries may be null */
    public Image[] images;
    /** anims[animation][frame] = the frame's ints */
    public int[][][] anims;

    private byte[] text;
    private int pos;

    public static Button load(String path, boolean flag, ImageProvider provider) throws Exception {
        InputStream in = Button.class.getResourceAsStream(path);
        if (in == null) throw new Exception("no " + path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        Button b = new Button();
        b.text = out.toByteArray();
        b.images = new Image[b.number()];
        for (int i = 0; i < b.images.length; i++) {
            Image[] im = provider.loadImages(path, i);
            if (im != null && im.length > 0) b.images[i] = im[0];
        }
        Vector list = new Vector();
        for (String t; (t = b.peek()) != null; ) {
            int repeat = 1;
            if (t.charAt(0) == '*') {
                b.pos++;
                repeat = b.number();
            }
            int[][] frames = new int[b.number()][];
            if (frames.length == 0) throw new Exception("empty animation");
            for (int f = 0; f < frames.length; f++) frames[f] = b.frame();
            while (repeat-- > 0) list.addElement(frames);
        }
        if (list.isEmpty()) throw new Exception("no animation");
        b.anims = new int[list.size()][][];
        list.copyInto(b.anims);
        b.text = null;
        return b;
    }

    private int[] frame() throws Exception {
        int[] f = new int[HEADER];
        for (int i = 0; i < 4; i++) f[i] = number();
        for (String t; (t = peek()) != null && ITEMS.indexOf(t.charAt(0)) >= 0; ) {
            if (t.length() != 1) throw new Exception("bad item " + t);
            pos++;
            int k = ITEMS.indexOf(t.charAt(0));
            f[4] |= 1 << k;
            int at = AT[k];
            if (k == 8) {
                at = f.length;
                int[] g = new int[at + 4];
                System.arraycopy(f, 0, g, 0, at);
                f = g;
            }
            for (int j = ARGS.charAt(k) - '0'; j > 0; j--) f[at++] = number();
        }
        return f;
    }

    private int number() throws Exception {
        String t = peek();
        if (t == null) throw new Exception("end of file");
        pos += t.length();
        return Integer.parseInt(t);
    }

    /** the next token without using it, or null at the end */
    private String peek() {
        while (pos < text.length) {
            if (text[pos] == '#') {
                while (pos < text.length && text[pos] != '\n') pos++;
            } else if (text[pos] <= ' ') {
                pos++;
            } else {
                break;
            }
        }
        int end = pos;
        while (end < text.length && text[end] > ' ') end++;
        return end == pos ? null : new String(text, pos, end - pos);
    }
}
