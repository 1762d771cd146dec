package ranger;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Text on a fixed character grid, sprite-digit numbers, and the shared random and rectangle
 * helpers. The lcdui font is spelled in full because this class hides its simple name.
 */
public class Font {

    /** Row pitch of drawText. Same value as GameCanvas.lineHeight, which callers centre with. */
    static final int LINE_HEIGHT = 20;

    /** Pixels per digit in drawNumber for digit set k: 0 counterFont, 1 numberFont, 2 comboFont. */
    private static final int[] DIGIT_WIDTHS = {8, 10, 16};

    public static javax.microedition.lcdui.Font defaultFont = javax.microedition.lcdui.Font.getFont(
            javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_PLAIN,
            javax.microedition.lcdui.Font.SIZE_SMALL);

    private static final Random random = new Random();

    /** Rows drawText would use for text; blank lines count. */
    static int countLines(String text, int charWidth, int charsPerLine) {
        return drawText(null, text, 0, 0, 0, charWidth, charsPerLine);
    }

    /**
     * Draws text in rows of exactly charsPerLine characters, '\n' forcing a new row. Character k
     * of a row sits at left + k * charWidth, where left is x, x - rowWidth / 2 (HCENTER) or
     * x - rowWidth (RIGHT); row r sits at y + r * LINE_HEIGHT. Returns the number of rows. With g
     * null nothing is drawn.
     */
    static int drawText(Graphics g, String text, int x, int y, int anchor, int charWidth, int charsPerLine) {
        int rows = 0;
        int start = 0;
        while (true) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // An empty paragraph still takes one row.
            int p = start;
            do {
                int n = Math.min(charsPerLine, end - p);
                if (g != null) {
                    int left = x;
                    if ((anchor & Graphics.HCENTER) != 0) {
                        left -= n * charWidth / 2;
                    } else if ((anchor & Graphics.RIGHT) != 0) {
                        left -= n * charWidth;
                    }
                    for (int k = 0; k < n; k++) {
                        g.drawChar(text.charAt(p + k), left + k * charWidth, y + rows * LINE_HEIGHT,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
                p += n;
                rows++;
            } while (p < end);
            if (end == text.length()) {
                return rows;
            }
            start = end + 1;
        }
    }

    /** One unwrapped line: the text in outlineColor shifted by up to outline px, then in color. */
    static void drawColoredText(Graphics g, String text, int x, int y, int anchor, int outline, int color,
            int outlineColor) {
        if (outline > 0) {
            g.setColor(outlineColor);
            for (int dx = -outline; dx <= outline; dx += outline) {
                for (int dy = -outline; dy <= outline; dy += outline) {
                    if (dx != 0 || dy != 0) {
                        g.drawString(text, x + dx, y + dy, anchor);
                    }
                }
            }
        }
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Draws value (its magnitude) with digit d as animation d of digits. */
    static void drawNumber(Graphics g, Panel digits, int k, int value, int x, int y, int anchor) {
        String s = String.valueOf(Math.abs(value));
        int w = DIGIT_WIDTHS[k];
        int left = x;
        if ((anchor & Graphics.HCENTER) != 0) {
            left -= s.length() * w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            left -= s.length() * w;
        }
        for (int i = 0; i < s.length(); i++) {
            digits.setFrame(s.charAt(i) - '0', false, true);
            digits.draw(g, left + i * w, y);
        }
    }

    /** A value from min to max, both included. */
    static int randomInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    /** Whether rectangle 1 lies wholly inside rectangle 2. */
    static boolean rectContainsRect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 >= x2 && y1 >= y2 && x1 + w1 <= x2 + w2 && y1 + h1 <= y2 + h2;
    }
}
