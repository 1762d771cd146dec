/*
 * Starts the game with sound enabled, checks that sound is on at the main menu, and checks that
 * the seven menu entries wrap both ways.
 */
package ranger;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private final Emulator emu = new Emulator();

    @After
    public void tearDown() {
        emu.stop();
    }

    @Test
    public void startReachesMainMenuAndItsEntriesWrap() {
        GameCanvas c = emu.toMainMenu(true);
        assertEquals(1, c.sound);
        int first = Emulator.getInt(c, "mainMenuIndex");
        emu.press(-3);
        // Key -3 steps back one entry, with wrapping: for first = 0 the index becomes 6.
        assertEquals((first + 6) % 7, Emulator.getInt(c, "mainMenuIndex"));
        emu.press(-4);
        // Two presses of key -4 step forward two entries, ending one past the start.
        emu.press(-4);
        assertEquals((first + 1) % 7, Emulator.getInt(c, "mainMenuIndex"));
    }
}
