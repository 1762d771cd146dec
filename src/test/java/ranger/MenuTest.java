/*
 * Plays each main-menu entry with emulated key presses and checks where the game lands, reading
 * screen numbers and private GameCanvas fields by reflection. ProgressTest imports the static
 * helpers and key codes here. Each test gets a canvas from emu.toMainMenu and often seeds progress
 * fields first; tearDown stops the emulator afterwards. Where saved state matters, a test writes
 * it with saveRecords, then calls toMainMenu again and checks the second canvas or counts a
 * store's records.
 */
package ranger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main-menu jobs, each played by keys from the main menu. */
public class MenuTest {
    /**
     * Key codes for emu.press: the soft keys and arrows use negative codes, and FIVE is the
     * character code of '5'.
     */
    static final int LSK = -6, RSK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIVE = 53;
    private final Emulator emu = new Emulator();

    @After
    public void tearDown() {
        emu.stop();
    }

    static int i(GameCanvas c, String field) {
        return Emulator.getInt(c, field);
    }

    /**
     * Looks the field up on the target's own runtime class only, so an inherited field is not
     * found; an Integer value is unboxed when the field is an int.
     */
    static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * Matches by name alone and invokes the first declared method with that name, so the arguments
     * must fit that method; invoke unboxes Integer arguments such as the store index given to
     * saveRecords.
     */
    static Object call(GameCanvas c, String method, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(c, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Paints one frame of the current screen off-screen; fails on any exception. */
    static void draw(GameCanvas c) throws Exception {
        // A 240 by 320 mutable image gives drawFrame a real Graphics; an exception thrown inside
        // comes back through invoke and fails the test.
        Graphics g = Image.createImage(240, 320).getGraphics();
        call(c, "drawFrame", g);
    }

    static int records(String store) throws Exception {
        // Opening with create set to true makes a store that does not exist yet count as zero
        // records instead of throwing.
        RecordStore s = RecordStore.openRecordStore(store, true);
        int n = s.getNumRecords();
        s.closeRecordStore();
        return n;
    }

    static int[][][] stages(GameCanvas c) {
        // The tests index it as [stage][difficulty] and assign into it before calling saveRecords
        // or opening a menu.
        return (int[][][]) Emulator.get(c, "stageRecords");
    }

    /** Moves the main-menu cursor to entry and presses OK; returns the screen reached. */
    static int open(Emulator emu, GameCanvas c, int entry) {
        // Only RIGHT is pressed, so this relies on RIGHT stepping the cursor onto entry from
        // wherever it starts.
        while (i(c, "mainMenuIndex") != entry) {
            emu.press(RIGHT);
        }
        emu.press(LSK);
        // Read straight after the press: 7 is the new-game confirm, 8 the story, 10 stage select,
        // 12 records, 13 help, 14 about, 15 exit, and 6 means the main menu stayed up.
        return c.screen;
    }

    /** Continue, then OK on stage select and on the difficulty list: the stage menu. */
    void toStageMenu(GameCanvas c) {
        assertEquals(10, open(emu, c, 1));
        // Stage select opens the difficulty list on OK, and a further OK on the list enters the
        // stage menu, screen 11.
        emu.pressUntil(LSK, () -> (Boolean) Emulator.get(c, "levelListOpen"));
        emu.pressUntil(LSK, () -> c.screen == 11);
    }

    @Test
    public void newGameWithoutSaveShowsTheStoryIntroUntilSkipped() throws Exception {
        GameCanvas c = emu.toMainMenu(false);
        // hasSaveFile is true on a fresh start and turns false once saveRecords has run, so with
        // no save New Game goes straight to the story.
        assertTrue(c.hasSaveFile);
        assertEquals(0, i(c, "mainMenuIndex"));
        assertEquals(8, open(emu, c, 0));
        assertEquals(0, i(c, "storyPage"));
        draw(c);
        Emulator.waitUntil(() -> (Boolean) Emulator.get(c, "storyTextVisible"), 3000); // line 0 shows
        set(c, "storyBorderWidth", 1); // shortens the side bars' closing; the rest runs as is
        Emulator.waitUntil(() -> i(c, "storyPage") == 1 && (Boolean) Emulator.get(c, "scrollStarted"), 9000);
        int y = i(c, "scrollY");
        emu.press(LSK);
        emu.press(FIVE);
        // LSK, 5 and key code -5 all leave the story on screen 8, and the smaller scrollY shows
        // the text kept moving up.
        emu.press(-5);
        assertEquals(8, c.screen);
        assertTrue(i(c, "scrollY") < y);
        draw(c);
        // RSK skips the rest of the story to stage select on stage 0 and clears scenaSprite.
        emu.press(RSK);
        assertEquals(10, c.screen);
        assertEquals(0, c.stage);
        assertNull(c.scenaSprite);
    }

    @Test
    public void newGameOverASaveConfirmsThenResetsProgress() throws Exception {
        GameCanvas c = emu.toMainMenu(false);
        c.gold = 900;
        c.eyeCount = 4;
        c.upgradeLevels[1] = 5;
        c.counts[0] = 3;
        // After the reset, stage 0 difficulty 0 reads back 0 and stage 1 reads back -1, as unset
        // entries do.
        stages(c)[0][0][0] = 4;
        stages(c)[1][0][0] = 0;
        set(c, "lastClearedStage", 0);
        c.stage = 1;
        call(c, "saveRecords", 0);
        call(c, "saveRecords", 1);
        assertFalse(c.hasSaveFile);
        assertEquals(7, open(emu, c, 0));
        draw(c);
        // RSK cancels the confirm, keeping the cursor on New Game and the 900 gold.
        emu.press(RSK);
        assertEquals(6, c.screen);
        assertEquals(0, i(c, "mainMenuIndex"));
        assertEquals(900, c.gold);
        assertEquals(7, open(emu, c, 0));
        // LSK confirms: progress fields return to their start values, ranger_inf is emptied while
        // ranger_buy keeps its one record, and counts[0] survives.
        emu.press(LSK);
        assertEquals(8, c.screen);
        assertEquals(0, c.gold);
        assertEquals(0, c.eyeCount);
        assertArrayEquals(new int[] {1, 1, 1}, c.upgradeLevels);
        assertEquals(0, stages(c)[0][0][0]);
        assertEquals(-1, stages(c)[1][0][0]);
        assertEquals(-1, i(c, "lastClearedStage"));
        assertEquals(0, c.stage);
        assertTrue(c.hasSaveFile);
        assertEquals(0, records("ranger_inf"));
        assertEquals(1, records("ranger_buy"));
        assertEquals(3, c.counts[0]);
    }

    @Test
    public void continueOpensStageSelectOnTheSavedFrontier() throws Exception {
        GameCanvas c = emu.toMainMenu(false);
        // Stage 1 gets an entry of 0; after saving, the reloaded canvas puts the cursor on
        // Continue and stage select opens on stage 1, difficulty 0.
        stages(c)[0][0] = new int[] {3, 1};
        stages(c)[0][1][0] = 0;
        stages(c)[1][0][0] = 0;
        call(c, "saveRecords", 0);
        GameCanvas d = emu.toMainMenu(false);
        assertEquals(1, i(d, "mainMenuIndex"));
        assertEquals(10, open(emu, d, 1));
        assertEquals(1, d.stage);
        assertEquals(0, d.difficulty);
        draw(d);
        emu.press(RSK);
        assertEquals(6, d.screen);
        assertEquals(1, i(d, "mainMenuIndex"));
    }

    @Test
    public void stageSelectBrowsesOnlyUnlockedStages() throws Exception {
        GameCanvas c = emu.toMainMenu(false);
        stages(c)[0][0] = new int[] {3, 1};
        stages(c)[0][1][0] = 0;
        stages(c)[1][0] = new int[] {2, 1};
        stages(c)[2][0][0] = 0;
        set(c, "lastClearedStage", 1);
        assertEquals(10, open(emu, c, 1));
        assertEquals(0, c.stage);
        // DOWN and RIGHT each step one stage forward, 0 to 1 to 2; UP and LEFT step back.
        emu.press(DOWN);
        emu.press(RIGHT);
        assertEquals(2, c.stage);
        emu.press(DOWN);
        assertEquals(2, c.stage); // stage 3 is locked
        emu.press(UP);
        emu.press(LEFT);
        assertEquals(0, c.stage);
        assertEquals(0, i(c, "lastClearedDifficulty"));
        // Back on stage 0, whose table has entries at difficulties 0 and 1, difficulty 1 is
        // selected while lastClearedDifficulty stays 0.
        assertEquals(1, c.difficulty);
        emu.press(UP);
        assertEquals(0, c.stage); // no wrap before the last stage is cleared
        draw(c);
        emu.press(RSK);
        assertEquals(6, c.screen);
        assertEquals(0, i(c, "mainMenuIndex")); // no save yet
    }

    @Test
    public void difficultyListOffersOnlyUnlockedDifficulties() throws Exception {
        GameCanvas c = emu.toMainMenu(false);
        // Entries at difficulties 0 and 1 make difficulty 2 the highest offered, and the list
        // opens on it; LEFT at 0 does not wrap.
        stages(c)[0][0] = new int[] {4, 1};
        stages(c)[0][1] = new int[] {2, 1};
        assertEquals(10, open(emu, c, 1));
        emu.pressUntil(LSK, () -> (Boolean) Emulator.get(c, "levelListOpen"));
        assertEquals(2, c.difficulty);
        emu.press(RIGHT);
        assertEquals(2, c.difficulty);
        emu.pressUntil(LEFT, () -> c.difficulty == 0);
        emu.press(LEFT);
        assertEquals(0, c.difficulty);
        emu.press(DOWN);
        assertEquals(0, c.stage); // other keys are swallowed
        draw(c);
        emu.pressUntil(RSK, () -> !(Boolean) Emulator.get(c, "levelListOpen"));
        assertEquals(10, c.screen);
        emu.pressUntil(LSK, () -> (Boolean) Emulator.get(c, "levelListOpen"));
        emu.pressUntil(LEFT, () -> c.difficulty == 1);
        // 5 confirms like OK and enters the stage menu on its first entry.
        emu.pressUntil(FIVE, () -> c.screen == 11);
        assertEquals(1, c.difficulty);
        assertEquals(0, i(c, "stageMenuIndex"));
    }

    @Test
    public void stageMenuScrollsTheIntroAndOpensItsEntries() throws Exception {
        GameCanvas c = emu.toMainMenu(false);
        toStageMenu(c);
        // UP from entry 0 wraps to 2 and DOWN wraps back, so the stage menu has three entries.
        emu.press(UP);
        assertEquals(2, i(c, "stageMenuIndex"));
        emu.press(DOWN);
        assertEquals(0, i(c, "stageMenuIndex"));
        int top = i(c, "labelEndY");
        set(c, "scrollY", top);
        Emulator.waitUntil(() -> i(c, "scrollY") > 300, 2000); // the text loops from the bottom
        int y = i(c, "scrollY");
        Emulator.waitUntil(() -> i(c, "scrollY") < y, 2000);
        draw(c);
        // OK on entry 0 opens the upgrade wheel; two RSK presses step back to the stage menu on
        // entry 0, then to stage select.
        emu.press(LSK);
        assertEquals(19, c.screen);
        emu.press(RSK);
        assertEquals(11, c.screen);
        assertEquals(0, i(c, "stageMenuIndex"));
        emu.press(RSK);
        assertEquals(10, c.screen);
    }

    @Test
    public void upgradeWheelSpendsSoulsAndSavesALevel() throws Exception {
        GameCanvas c = emu.toMainMenu(false);
        toStageMenu(c);
        emu.press(LSK);
        assertEquals(19, c.screen);
        emu.press(LEFT);
        assertEquals(2, i(c, "upgradeIndex"));
        emu.press(RIGHT);
        assertEquals(0, i(c, "upgradeIndex"));
        emu.hold(FIVE); // no souls: nothing moves
        Emulator.sleep(300);
        emu.release(FIVE);
        assertEquals(0, c.upgradeProgress[0]);
        // 250 gold covers the 200 that level 1 to 2 costs, leaving 50; progress resets on the
        // level-up and a notice opens.
        c.gold = 250;
        emu.hold(FIVE);
        Emulator.waitUntil(() -> c.upgradeLevels[0] == 2, 5000);
        emu.release(FIVE);
        assertEquals(50, c.gold);
        assertEquals(0, c.upgradeProgress[0]);
        assertTrue(c.menuNoticeVisible);
        // A completed level-up saves at once, so hasSaveFile turns false and each store holds one
        // record.
        assertFalse(c.hasSaveFile);
        assertEquals(1, records("ranger_inf"));
        assertEquals(1, records("ranger_buy"));
        draw(c);
        // 5 closes the level-up notice; LSK then opens the description popup, which 5 closes
        // before RSK returns to the stage menu.
        emu.press(FIVE);
        assertFalse(c.menuNoticeVisible);
        emu.press(LSK); // the description popup
        assertTrue(c.menuNoticeVisible);
        emu.press(FIVE);
        emu.press(RSK);
        assertEquals(11, c.screen);
        assertEquals(0, i(c, "stageMenuIndex"));
    }

    @Test
    public void collectionShowsCountsAndDescriptions() throws Exception {
        GameCanvas c = emu.toMainMenu(false);
        toStageMenu(c);
        emu.press(DOWN);
        emu.press(LSK);
        assertEquals(20, c.screen);
        c.eyeCount = 3;
        c.featherCount = 5;
        c.flameCount = 7;
        draw(c);
        // UP wraps from 0 to 2 and two DOWN presses wrap round to 1, so the collection has three
        // entries.
        emu.press(UP);
        assertEquals(2, i(c, "collectionIndex"));
        emu.press(DOWN);
        emu.press(DOWN);
        assertEquals(1, i(c, "collectionIndex"));
        emu.press(LSK);
        assertTrue(c.menuNoticeVisible);
        // The popup shows the rareTexts entry at the cursor index.
        assertEquals(((String[]) Emulator.get(c, "rareTexts"))[1], c.noticeText);
        emu.press(RSK); // only 5 or fire closes the popup
        assertEquals(20, c.screen);
        emu.press(FIVE);
        assertFalse(c.menuNoticeVisible);
        emu.press(RSK);
        assertEquals(11, c.screen);
        // The stage menu keeps the cursor on entry 1, where the collection was opened.
        assertEquals(1, i(c, "stageMenuIndex"));
    }

    @Test
    public void recordsPageThroughTheDifficulties() throws Exception {
        GameCanvas c = emu.toMainMenu(false);
        stages(c)[0][0] = new int[] {5, 2};
        assertEquals(12, open(emu, c, 2));
        draw(c);
        // Three pages wrapping both ways: two RIGHT presses reach 2, a third wraps to 0, and LEFT
        // wraps back to 2.
        emu.press(RIGHT);
        emu.press(RIGHT);
        assertEquals(2, i(c, "recordPage"));
        emu.press(RIGHT);
        assertEquals(0, i(c, "recordPage"));
        emu.press(LEFT);
        assertEquals(2, i(c, "recordPage"));
        emu.press(LSK);
        assertEquals(12, c.screen);
        emu.press(RSK);
        assertEquals(6, c.screen);
        assertEquals(2, i(c, "mainMenuIndex"));
    }

    @Test
    public void soundTogglesInPlace() throws Exception {
        GameCanvas c = emu.toMainMenu(false);
        assertEquals(0, c.sound);
        // Entry 3 toggles sound without leaving the main menu, and 5 toggles it back like OK.
        assertEquals(6, open(emu, c, 3));
        assertEquals(1, c.sound);
        draw(c);
        emu.press(FIVE);
        assertEquals(0, c.sound);
        assertEquals(3, i(c, "mainMenuIndex"));
    }

    @Test
    public void helpPagesWrapAndScroll() throws Exception {
        GameCanvas c = emu.toMainMenu(false);
        assertEquals(13, open(emu, c, 4));
        // LEFT from page 0 wraps to 4, and two RIGHT presses go through 0 to 1, so help has five
        // pages.
        emu.press(LEFT);
        assertEquals(4, i(c, "helpPage"));
        emu.press(RIGHT);
        emu.press(RIGHT);
        assertEquals(1, i(c, "helpPage"));
        String[] pages = (String[]) Emulator.get(c, "helpTexts");
        assertEquals(Font.countLines(pages[1], 18, 12), i(c, "textLines"));
        int top = i(c, "boxTextY");
        // Holding DOWN for 700 ms scrolls the box text up, lowering boxTextY.
        emu.hold(DOWN);
        Emulator.sleep(700);
        emu.release(DOWN);
        assertTrue(i(c, "boxTextY") < top);
        draw(c);
        emu.press(UP);
        emu.press(RSK);
        assertEquals(6, c.screen);
        assertEquals(4, i(c, "mainMenuIndex"));
    }

    @Test
    public void aboutLeavesOnlyByBack() throws Exception {
        GameCanvas c = emu.toMainMenu(false);
        assertEquals(14, open(emu, c, 5));
        draw(c);
        emu.press(LSK);
        emu.press(LEFT);
        assertEquals(14, c.screen);
        emu.press(RSK);
        assertEquals(6, c.screen);
        assertEquals(5, i(c, "mainMenuIndex"));
    }

    @Test
    public void exitConfirmBacksOutOrEndsTheMidlet() throws Exception {
        GameCanvas c = emu.toMainMenu(false);
        assertEquals(15, open(emu, c, 6));
        draw(c);
        emu.press(RSK);
        assertEquals(6, c.screen);
        assertEquals(6, i(c, "mainMenuIndex"));
        assertEquals(15, open(emu, c, 6));
        // OK clears the running flag, and the emulator drops the Ranger MIDlet within 10 seconds.
        emu.press(LSK);
        assertFalse(c.running);
        Emulator.waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Ranger), 10000);
    }
}
