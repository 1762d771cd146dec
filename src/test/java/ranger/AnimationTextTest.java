/*
 * Checks how a Panel steps an animation set loaded from a resource (counting loops, keeping or
 * restarting an action, slowing under a speed divisor), and how Font.countLines counts rows for
 * hard breaks and full rows.
 */
package ranger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import engine.anim.data.Button;
import org.junit.Test;

/** The rules the menus and the actors rest on: animation looping and restart, line counting. */
public class AnimationTextTest {

    @Test
    public void animationLoopsRestartsAndSlowsDown() throws Exception {
        // The resolver given here returns null for every name it is asked for.
        Button set = Button.load("/two.anu", false, (name, i) -> null);
        Panel p = new Panel(set, 0, 0);
        p.update();
        assertEquals(0, p.renderer.loopCount);
        p.update();
        p.update();
        assertTrue("the hit event of frame 1 is raised", p.hitFrame);
        // The fourth update completes one pass, so loopCount goes from 0 to 1.
        p.update();
        assertEquals(1, p.renderer.loopCount);
        p.setFrame(0, false, false);
        assertEquals("the same animation keeps playing", 1, p.renderer.loopCount);
        p.setFrame(0, true, true);
        assertEquals("a restart clears the loop count", 0, p.renderer.loopCount);
        p.update();
        p.update();
        p.update();
        p.setFrame(1, false, true);
        assertEquals("another animation starts over", 0, p.renderer.loopCount);
        assertEquals(1, p.getAction());
        p.renderer.speedDivisor = 3;
        p.update();
        p.update();
        assertEquals("slow motion triples the frame time", 0, p.renderer.loopCount);
        // Setting elapsed to 50 lets the next update finish the slowed pass.
        p.elapsed = 50;
        p.update();
        assertEquals(1, p.renderer.loopCount);
    }

    @Test
    public void linesCountHardBreaksAndFullRows() {
        assertEquals(1, Font.countLines("", 18, 12));
        // At these sizes 24 characters fill exactly two rows and a 25th starts a third; an empty
        // line between two breaks still counts as one.
        assertEquals(2, Font.countLines("abcdefghijklmnopqrstuvwx", 18, 12));
        assertEquals(3, Font.countLines("abcdefghijklmnopqrstuvwxy", 18, 12));
        assertEquals(3, Font.countLines("ab\n\ncd", 18, 12));
    }
}
