/*
 * Drives the ranger.Ranger MIDlet through Emulator by key presses and by reading and writing its
 * fields through reflection, then asserts on the game's state. The helpers chain: toFirstStage
 * reaches play through play, toBoss moves the hero next to the boss area and returns the boss, and
 * clear rigs a small stage layout and ends the clear countdown to reach the rating screen. A test
 * that calls toMainMenu a second time restarts the MIDlet on the same Emulator, so it reads back
 * the records the first run saved.
 */
package ranger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Test;

public class EventTest {
    /**
     * JUnit 4 builds a new instance for each test method, so each test gets its own Emulator and
     * its own in-memory record stores.
     */
    private final Emulator emu = new Emulator();

    @After
    public void tearDown() {
        emu.stop();
    }

    /**
     * getDeclaredField looks only at the target's own class, so a field inherited from a
     * superclass fails with NoSuchFieldException.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static boolean flag(GameCanvas c, String name) {
        return ((Boolean) Emulator.get(c, name)).booleanValue();
    }

    /**
     * Indexed [stage][difficulty]; as the tests read it, each entry holds a grade (-1 locked, 0
     * open but not cleared) and a count of clears.
     */
    private static int[][][] records(GameCanvas c) {
        return (int[][][]) Emulator.get(c, "stageRecords");
    }

    /** New game (no save) to the first stage on Normal, until play starts. */
    private GameCanvas toFirstStage() {
        // Sound off; with no save, -6 and then -7 lead from the main menu to stage select, screen
        // 10.
        GameCanvas c = emu.toMainMenu(false);
        emu.press(-6);
        Emulator.waitUntil(() -> c.screen == 8, 10000);
        emu.press(-7);
        Emulator.waitUntil(() -> c.screen == 10, 10000);
        return play(c, 0);
    }

    /** From stage select: opens the difficulty list, moves it by steps, stage menu entry 2, play. */
    private GameCanvas play(GameCanvas c, int steps) {
        // pressUntil is used because a single press can be lost; the field is a Boolean, hence
        // equals(true).
        emu.pressUntil(-6, () -> Emulator.get(c, "levelListOpen").equals(true));
        // The target is taken before moving; for example, difficulty 1 with steps -1 gives to = 0,
        // and -3 is pressed until difficulty reads 0.
        int to = c.difficulty + steps;
        if (steps != 0) {
            emu.pressUntil(steps < 0 ? -3 : -4, () -> c.difficulty == to);
        }
        emu.pressUntil(-6, () -> c.screen == 11);
        // Two downs move the stage menu cursor to entry 2 before -6 selects it.
        emu.press(-2);
        emu.press(-2);
        emu.press(-6);
        Emulator.waitUntil(() -> c.playContext == GameCanvas.MODE_GAME, 20000);
        return c;
    }

    /** Walks the hero through the circle of a neighbouring area into the boss area; the boss. */
    private Player toBoss(GameCanvas c) {
        World w = c.world;
        int d = 0;
        // A negative link means no neighbour in that direction, so d ends at the first direction
        // that has one.
        while (w.links[w.bossArea][d] < 0) {
            d++;
        }
        int from = w.links[w.bossArea][d];
        // e is the opposite direction: d = 1 gives e = 3, so the hero starts on arrival tile 3 of
        // the neighbour and holds -3.
        int e = (d + 2) % 4;
        int key = new int[] {-1, -4, -2, -3}[e];
        // Setting mapCurrent by hand makes the game treat the hero as inside the neighbour area
        // before it walks across.
        GameCanvas.mapCurrent = from;
        w.hero.setPosition(w.tileX(from, World.ARRIVAL_TILES[e]), w.tileY(from, World.ARRIVAL_TILES[e]));
        emu.hold(key);
        Emulator.waitUntil(() -> GameCanvas.mapCurrent == w.bossArea, 10000);
        emu.release(key);
        // Searches the enemy list backwards from its first node for a high-tier unit standing in
        // the boss area.
        Node n = w.enemies.getFirst();
        while (!(n.isHighTier() && w.areaOf(n) == w.bossArea)) {
            n = n.getPrevious();
        }
        return (Player) n;
    }

    /**
     * Gives the stage a small known layout (2 areas; 1 counted placed enemy and a group whose unit
     * brings 3: 4 enemies; the minimap off, as it draws the real areas), sets the areas visited,
     * kills, bursts, demon uses and max combo, and lets the stage-clear countdown end; waits for
     * the whole rating screen.
     */
    private void clear(GameCanvas c, int visited, int kills, int bursts, int demons, int combo)
            throws Exception {
        World w = c.world;
        set(c, "minimapVisible", false);
        // Two area names match the two-area arrays set below, so the rating counts only this
        // layout.
        w.areaNames[c.stage] = new String[] {"a", "b"};
        w.visitedAreas = new boolean[] {visited > 0, visited > 1};
        w.enemyCounts = new int[] {2, 0};
        w.placedEnemies = new Enemy[][] {{new Enemy(101, 0), new Enemy(5, 0)}, {}};
        w.pickupCounts = new int[] {1, 0};
        w.groupCounts = new int[] {1, 0};
        w.groupMemberCounts = new int[][] {{2}, {}};
        w.groupTailCounts = new int[][] {{1}, {}};
        Enemy e = new Enemy(0, 7);
        w.spawnEntries = new Enemy[][] {{e, e, e, e, e, e}, {}};
        w.unitTypes = new Unit[] {new Unit(7, 3, new int[] {0}, new int[] {3})};
        w.unitTypeIds = new int[] {7};
        set(c, "enemiesKilled", kills);
        set(c, "burstsUsed", bursts);
        set(c, "demonCombosUsed", demons);
        set(c, "bestCombo", combo);
        // A zero countdown that is still visible lets the stage-clear countdown end on the next
        // pass.
        c.countdownMillis = 0;
        c.countdownVisible = true;
        Emulator.waitUntil(() -> c.screen == GameCanvas.SCREEN_RATING, 10000);
        // ratingPhase 1 means the whole rating screen is shown, so the grade fields are final.
        Emulator.waitUntil(() -> Emulator.getInt(c, "ratingPhase") == 1, 10000);
    }

    @Test
    public void tutorialRunsToItsEndLettingOnlyTheTaughtKeysThrough() {
        GameCanvas c = toFirstStage();
        assertTrue(c.tutorialOffered);
        // Pressing 5 leaves the offer open; only -6 accepts it.
        emu.press(53);
        assertTrue(c.tutorialOffered);
        emu.press(-6);
        assertTrue(c.guideActive);
        assertEquals(1, c.tutorialStep);
        // the key each filtered step teaches: 2, 8, 4, 6, 5, 9, 1, 7, *, #
        int[] keys = new int[28];
        keys[1] = -1;
        keys[2] = -2;
        keys[3] = -3;
        keys[4] = -4;
        keys[5] = 53;
        keys[8] = 57;
        keys[15] = 49;
        keys[20] = 55;
        keys[21] = 42;
        keys[22] = 35;
        boolean checked = false;
        long end = System.currentTimeMillis() + 60000;
        // Keeps going past step 27 while a notice still shows, so the last notice is closed too.
        while (c.tutorialStep < 27 || c.noticeVisible) {
            assertTrue(System.currentTimeMillis() < end);
            if (c.noticeVisible) {
                // A notice ignores -2 and closes only on 5.
                emu.press(-2);
                assertTrue(c.noticeVisible);
                emu.press(53);
            } else if (flag(c, "tutorialActive")) {
                if (c.tutorialStep == 1 && !checked) {
                    // step 1 lets only 2/UP through, alone: 5, and UP held with LEFT, do nothing
                    emu.press(53);
                    emu.hold(-1);
                    emu.hold(-3);
                    Emulator.sleep(300);
                    emu.release(-3);
                    emu.release(-1);
                    // The hero's state and the step stay unchanged, showing that neither input got
                    // through.
                    assertEquals(1, c.player.state);
                    assertEquals(1, c.tutorialStep);
                    checked = true;
                }
                emu.press(keys[c.tutorialStep]);
            } else {
                Emulator.sleep(50);
            }
        }
        assertFalse(flag(c, "tutorialActive"));
        emu.press(53);
        assertEquals(GameCanvas.MODE_GAME, c.playContext);
    }

    @Test
    public void theFirstHitOnTheBossRunsTheStoryThenPlayResumes() {
        GameCanvas c = toFirstStage();
        // Answers the tutorial offer with -7 instead of the -6 that starts it.
        emu.press(-7);
        Player boss = toBoss(c);
        CombatTest.strike(emu, c.world, boss, () -> c.playContext == GameCanvas.MODE_DIALOG);
        // One 20 s budget covers both waiting for the dialog and paging through it.
        long end = System.currentTimeMillis() + 20000;
        // the camera pans onto the hero, then the stage's line shows with its portrait
        Emulator.waitUntil(() -> c.dialogStep == 2, 10000);
        // The camera has finished panning once its offsets centre the hero on screen.
        assertEquals(c.player.screenX - GameCanvas.centerX, c.world.cameraX);
        assertEquals(c.player.screenY - GameCanvas.centerY, c.world.cameraY);
        assertEquals(0, c.dialogIndex);
        assertNotNull(c.dialogPortrait);
        while (c.playContext == GameCanvas.MODE_DIALOG) {
            assertTrue(System.currentTimeMillis() < end);
            emu.press(53);
        }
        assertNull(c.dialogPortrait);
        // playTime rising after the dialog shows that the game loop is playing again.
        long t = (Long) Emulator.get(c, "playTime");
        Emulator.sleep(300);
        assertTrue((Long) Emulator.get(c, "playTime") > t);
    }

    @Test
    public void clearingTheFirstStageRatesItUnlocksHardAndSaves() {
        GameCanvas c = toFirstStage();
        emu.press(-7);
        c.world.triggerType = 0;
        Player boss = toBoss(c);
        // With 1 hp a single hit defeats the boss and starts the freeze and the countdown.
        boss.hp = 1;
        CombatTest.strike(emu, c.world, boss, () -> boss.hp == 0);
        // the freeze, then the ten-second countdown above the hero
        Emulator.waitUntil(() -> c.countdownVisible, 5000);
        Emulator.waitUntil(() -> c.screen == GameCanvas.SCREEN_RATING, 15000);
        Emulator.waitUntil(() -> Emulator.getInt(c, "ratingPhase") == 1, 10000);
        assertNotNull(c.gradeSprite);
        int sum = 0;
        for (int g : c.rowGrades) {
            sum += g;
        }
        // Five row grades are summed and bucketed: 17 gives 3 and 18 gives 4, while the lowest
        // sum, 5, gives 1.
        assertEquals(sum < 8 ? 1 : sum < 13 ? 2 : sum < 18 ? 3 : sum < 23 ? 4 : 5, c.overallGrade);
        emu.press(-6);
        assertTrue(c.noticeVisible);
        emu.press(53);
        // stage 2 is next and the game is not activated: the activation offer
        assertEquals(22, c.screen);
        int grade = c.overallGrade;
        // Restarting on the same Emulator reloads the records saved by the clear.
        GameCanvas d = emu.toMainMenu(false);
        int[][][] r = records(d);
        // Normal keeps the grade with one clear, Hard opens, Hardest stays locked, and stage 2
        // Normal opens.
        assertArrayEquals(new int[] {grade, 1}, r[0][0]);
        assertArrayEquals(new int[] {0, 0}, r[0][1]);
        assertArrayEquals(new int[] {-1, 0}, r[0][2]);
        assertArrayEquals(new int[] {0, 0}, r[1][0]);
        assertEquals(1, d.stage);
    }

    @Test
    public void replaysKeepTheBestGradeAndOpenOnlyTheNextDifficulty() throws Exception {
        GameCanvas c = toFirstStage();
        emu.press(-7);
        // Combo 120 rates A, grade 4, one point above the B run below.
        clear(c, 1, 4, 9, 3, 120);
        emu.pressUntil(-6, () -> c.noticeVisible);
        emu.press(53);
        emu.press(-7);
        Emulator.waitUntil(() -> c.screen == 10, 10000);
        // After the clear, stage select points at stage 1; up returns it to stage 0.
        emu.press(-1);
        assertEquals(0, c.stage);
        // Normal again, one combo point less: 17, B; the best A stays and Hardest stays locked
        play(c, -1);
        assertEquals(0, c.difficulty);
        emu.press(-7);
        clear(c, 1, 4, 9, 3, 100);
        assertEquals(3, c.overallGrade);
        // The best grade 4 stays and the clear count rises to 2.
        assertArrayEquals(new int[] {4, 2}, records(c)[0][0]);
        assertArrayEquals(new int[] {-1, 0}, records(c)[0][2]);
        emu.pressUntil(-6, () -> c.noticeVisible);
        emu.pressUntil(53, () -> c.screen == 10);
        // Hard, the frontier difficulty: nothing at all gives 5 ones, D, and opens Hardest
        play(c, 0);
        assertEquals(1, c.difficulty);
        emu.press(-7);
        clear(c, 0, 0, 0, 0, 0);
        assertEquals(1, c.overallGrade);
        assertArrayEquals(new int[] {1, 1}, records(c)[0][1]);
        assertArrayEquals(new int[] {0, 0}, records(c)[0][2]);
        // Clearing stage 0 on Hard leaves stage 0 as the last cleared stage.
        assertEquals(0, Emulator.getInt(c, "lastClearedStage"));
    }

    @Test
    public void theLastStageAsksTheChoiceAndEndsWithItsEnding() throws Exception {
        GameCanvas c = emu.toMainMenu(false);
        int[][][] r = records(c);
        // Clears stages 0 to 7 on Normal with grade 3 and opens stage 8 on Normal.
        for (int s = 0; s < 8; s++) {
            r[s][0] = new int[] {3, 1};
        }
        r[8][0][0] = 0;
        c.counts[0] = 4;
        Method save = GameCanvas.class.getDeclaredMethod("saveRecords", int.class);
        save.setAccessible(true);
        // Saves through the game's private saveRecords with arguments 0 and 1, so the restart
        // below loads this progress.
        save.invoke(c, 0);
        save.invoke(c, 1);
        GameCanvas d = emu.toMainMenu(false);
        emu.press(-6);
        Emulator.waitUntil(() -> d.screen == 10, 10000);
        assertEquals(8, d.stage);
        play(d, 0);
        // This stage offers no tutorial, so play starts at once.
        assertFalse(d.tutorialOffered);
        d.startEvent(9);
        Emulator.waitUntil(() -> d.dialogStep == 2, 10000);
        assertEquals(8, d.dialogIndex);
        long end = System.currentTimeMillis() + 20000;
        while (!d.alertShown) {
            assertTrue(System.currentTimeMillis() < end);
            emu.press(53);
        }
        // The alert stays on 5; -7 makes the choice and closes it.
        emu.press(53);
        assertTrue(d.alertShown);
        emu.press(-7);
        assertFalse(d.alertShown);
        Emulator.waitUntil(() -> d.playContext == GameCanvas.MODE_GAME, 10000);
        clear(d, 1, 4, 9, 3, 120);
        emu.press(-6);
        emu.press(53);
        // Screen 29 shows ending 1, the one that follows the -7 choice.
        assertEquals(29, d.screen);
        assertEquals(1, Emulator.getInt(d, "endingIndex"));
        // The short sleep lets the game loop run before the background colour is read.
        Emulator.sleep(100);
        assertEquals(0xBB0000, Emulator.getInt(d, "endingBackground"));
        emu.press(-6);
        // -6 leaves the ending for stage select at stage 0 and records stage 8 as the last cleared
        // stage.
        assertEquals(10, d.screen);
        assertEquals(0, d.stage);
        assertEquals(8, Emulator.getInt(d, "lastClearedStage"));
    }
}
