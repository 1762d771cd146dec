package ranger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the MIDlet ranger.Ranger in MicroEmulator without a window, in the test's JVM, on a
 * 240x320 device. Each Emulator has its own in-memory record stores, kept when start() is called
 * again (a restart).
 */
public final class Emulator {
    private final Common common;

    public Emulator() {
        try {
            // Headless sets up the no-window display; its Common is reused to restart the MIDlet.
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            common = (Common) f.get(new Headless());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory",
                "--appclassloader", "system", "--resizableDevice", "240", "320", "ranger.Ranger")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                        true, false), J2SEDevice.class);
    }

    /** Starts the MIDlet, destroying a running one first, and waits for the canvas. */
    public GameCanvas start() {
        GameCanvas.instance = null;
        common.initMIDlet(true);
        waitUntil(() -> GameCanvas.instance != null, 10000);
        return GameCanvas.instance;
    }

    /**
     * Starts the MIDlet and plays through the splash screens, the sound prompt (sound on or off)
     * and the title to the main menu.
     */
    public GameCanvas toMainMenu(boolean sound) {
        GameCanvas c = start();
        waitUntil(() -> c.screen == 3, 10000);
        press(sound ? -6 : -7);
        waitUntil(() -> c.screen == 5, 10000);
        press(53);
        waitUntil(() -> c.screen == 6, 10000);
        return c;
    }

    /** Destroys the running MIDlet, if any. */
    public void stop() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        if (access != null) {
            try {
                access.destroyApp(true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Polls every 20 ms until the condition holds; AssertionError after timeoutMs. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            sleep(20);
        }
    }

    /**
     * Holds the key for 150 ms and, on a slow machine, until the game loop has run a whole pass
     * with it down (the second pass to end after the press; at most 5 s), then releases it.
     */
    public void press(int keyCode) {
        hold(keyCode);
        long down = System.currentTimeMillis();
        sleep(150);
        long first = 0;
        for (long end = down + 5000; System.currentTimeMillis() < end; sleep(10)) {
            long pass = (Long) get(GameCanvas.instance, "lastFrameEnd");
            if (pass > down && first == 0) {
                first = pass;
            } else if (first > 0 && pass > first) {
                break;
            }
        }
        release(keyCode);
        sleep(50);
    }

    /**
     * Presses the key again, as a player would, until the condition holds (at most 10 s): a press
     * is lost now and then where the game loop writes its key bits while a key comes in.
     */
    public void pressUntil(int keyCode, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        do {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("key " + keyCode + " not acted on within 10000 ms");
            }
            press(keyCode);
        } while (!done.getAsBoolean());
    }

    public void hold(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
    }

    public void release(int keyCode) {
        GameCanvas.instance.keyReleased(keyCode);
    }

    /** Reads a field of the game, private ones included. */
    public static Object get(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getInt(Object target, String name) {
        return ((Integer) get(target, name)).intValue();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
