package ranger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import org.junit.After;
import org.junit.Test;

public class SoundTest {
    private static final int STARTED = 400;
    private static final int PREFETCHED = 300;
    private final Emulator emu = new Emulator();

    @After
    public void tearDown() {
        emu.stop();
    }

    /** Holds the key until the game has acted on it. */
    private void press(int key, BooleanSupplier done) {
        emu.hold(key);
        Emulator.waitUntil(done, 5000);
        emu.release(key);
    }

    /** Presses the key until the menu cursor field reaches the value. */
    private void select(GameCanvas c, int key, String cursor, int value) {
        while (Emulator.getInt(c, cursor) != value) {
            int before = Emulator.getInt(c, cursor);
            press(key, () -> Emulator.getInt(c, cursor) != before);
        }
    }

    private static boolean playing(GameCanvas c) {
        return Emulator.getInt(c, "runState") == 1 && Emulator.getInt(c, "playContext") == 31;
    }

    /** From the stage select: OK, OK (difficulty), stage menu entry 2, OK; waits for play. */
    private void startStage(GameCanvas c) {
        emu.pressUntil(-6, () -> Emulator.get(c, "levelListOpen").equals(true));
        emu.pressUntil(-6, () -> c.screen == 11);
        select(c, -2, "stageMenuIndex", 2);
        emu.press(-6);
        Emulator.waitUntil(() -> playing(c) && (c.sound == 0 || c.music != null), 15000);
        press(-7, () -> Emulator.get(c, "tutorialOffered").equals(false)); // declines the tutorial
    }

    /** New game, skip the intro, start the first stage. */
    private GameCanvas toFirstStage(boolean sound) {
        GameCanvas c = emu.toMainMenu(sound);
        press(-6, () -> c.screen == 8);
        press(-7, () -> c.screen == 10);
        startStage(c);
        return c;
    }

    /** Pause menu (LSK) entry 3, quit, OK: back to the main menu. */
    private void quit(GameCanvas c) {
        press(-6, () -> c.screen == 16);
        select(c, -2, "pauseMenuIndex", 3);
        press(-6, () -> c.screen == 17);
        press(-6, () -> c.screen == 6);
    }

    /** J15/J28: the stage music pauses in the pause and upgrade menus, resumes, and stops on quit. */
    @Test
    public void stageMusicPausesInMenusResumesAndStopsOnQuit() {
        GameCanvas c = toFirstStage(true);
        javax.microedition.media.Player music = c.music.midiPlayer;
        assertEquals(STARTED, music.getState());
        press(-6, () -> c.screen == 16);
        assertEquals(PREFETCHED, music.getState());
        press(-6, () -> playing(c));
        assertEquals(STARTED, music.getState());
        press(-7, () -> c.screen == 18);
        assertEquals(PREFETCHED, music.getState());
        press(-7, () -> playing(c));
        assertEquals(STARTED, music.getState());
        quit(c);
        assertEquals(PREFETCHED, music.getState());
    }

    /**
     * J15: sound switched on in the pause menu of a stage started without sound. Quitting then must
     * not end the game thread (the music is still null), and resuming starts the music.
     */
    @Test
    public void soundSwitchedOnInASilentStage() {
        GameCanvas c = toFirstStage(false);
        assertNull(c.music);
        press(-6, () -> c.screen == 16);
        select(c, -2, "pauseMenuIndex", 1);
        press(-6, () -> c.sound == 1);
        select(c, -2, "pauseMenuIndex", 3);
        press(-6, () -> c.screen == 17);
        press(-6, () -> c.screen == 6);
        // main menu entry 3 turns sound off again; entry 1 continues to the stage select
        select(c, -4, "mainMenuIndex", 3);
        press(-6, () -> c.sound == 0);
        select(c, -3, "mainMenuIndex", 1);
        press(-6, () -> c.screen == 10);
        startStage(c);
        assertNull(c.music);
        press(-6, () -> c.screen == 16);
        select(c, -2, "pauseMenuIndex", 1);
        press(-6, () -> c.sound == 1);
        select(c, -1, "pauseMenuIndex", 0);
        press(-6, () -> playing(c));
        assertEquals(STARTED, c.music.midiPlayer.getState());
    }

    /** J30: hiding the game pauses a running stage and its music; showing it again changes nothing. */
    @Test
    public void hiddenStagePausesAndStaysPausedWhenShown() {
        GameCanvas c = toFirstStage(true);
        Display display = Display.getDisplay((MIDlet) Emulator.get(c, "host"));
        display.setCurrent(new Form("call"));
        Emulator.waitUntil(() -> c.screen == 16, 10000);
        assertEquals(PREFETCHED, c.music.midiPlayer.getState());
        select(c, -2, "pauseMenuIndex", 1);
        display.setCurrent(c);
        Emulator.sleep(300);
        display.setCurrent(new Form("call"));
        display.setCurrent(c);
        Emulator.sleep(300);
        assertEquals(16, c.screen);
        assertEquals(1, Emulator.getInt(c, "pauseMenuIndex"));
        assertEquals(PREFETCHED, c.music.midiPlayer.getState());
        select(c, -1, "pauseMenuIndex", 0);
        press(-6, () -> playing(c));
        assertEquals(STARTED, c.music.midiPlayer.getState());
    }

    /** J18: Back on the exit confirm returns to entry 6; OK ends the MIDlet. */
    @Test
    public void exitConfirmEndsTheMidlet() {
        GameCanvas c = emu.toMainMenu(false);
        select(c, -3, "mainMenuIndex", 6);
        press(-6, () -> c.screen == 15);
        press(-7, () -> c.screen == 6);
        assertEquals(6, Emulator.getInt(c, "mainMenuIndex"));
        press(-6, () -> c.screen == 15);
        emu.press(-6);
        Emulator.waitUntil(() -> !c.running, 5000);
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Ranger);
    }
}
