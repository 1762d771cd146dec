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
    public void startReachesMainMenu() {
        GameCanvas c = emu.start();
        Emulator.waitUntil(() -> c.score == 3, 10000);
        emu.press(-6);
        Emulator.waitUntil(() -> c.score == 5, 10000);
        assertEquals(1, c.mode);
        emu.press(53);
        Emulator.waitUntil(() -> c.score == 6, 10000);
        emu.press(-4);
        assertEquals(c.hasSaveFile ? 1 : 2, Emulator.getInt(c, "itemIndex"));
    }
}
