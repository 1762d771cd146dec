/*
 * Checks what a restart reads back from saved progress, and the unlock and upgrade-cost rules
 * behind the menus, using MenuTest's helpers and key codes. Tests seed GameCanvas fields, save
 * through saveRecords or by completing a level-up on the upgrade wheel, then call emu.toMainMenu
 * again and inspect the new canvas. toWheel and pour drive the wheel from the main menu.
 */
package ranger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ranger.MenuTest.*;

import org.junit.After;
import org.junit.Test;

/** Saved progress across restarts, and the upgrade and unlock rules under the menus. */
public class ProgressTest {
    private final Emulator emu = new Emulator();

    @After
    public void tearDown() {
        emu.stop();
    }

    /** From the main menu: continue, OK, OK, OK: the upgrade wheel. */
    private void toWheel(GameCanvas c) {
        while (i(c, "mainMenuIndex") != 1) {
            emu.press(RIGHT);
        }
        // Four OKs from Continue: stage select, difficulty list, stage menu on entry 0, then the
        // wheel.
        for (int k = 0; k < 4; k++) {
            emu.press(LSK);
        }
        assertEquals(19, c.screen);
    }

    /** Holds 5 on the wheel entry until the condition holds, then closes the popup it opened. */
    private void pour(GameCanvas c, int entry, java.util.function.BooleanSupplier until) {
        while (i(c, "upgradeIndex") != entry) {
            emu.press(RIGHT);
        }
        // Gold pours into the entry while 5 is held; waitUntil gives up after 5000 ms.
        emu.hold(FIVE);
        Emulator.waitUntil(until, 5000);
        emu.release(FIVE);
        // Gives the game a moment to show the level-up notice, which 5 then closes so the next
        // pour starts on the wheel.
        Emulator.sleep(100);
        if (c.menuNoticeVisible) {
            emu.press(FIVE);
        }
    }

    @Test
    public void levelUpSavesBothStoresAndARestartReadsThemBack() throws Exception {
        GameCanvas c = emu.toMainMenu(false);
        c.gold = 1000;
        c.breadCount = 7;
        c.potionCount = 8;
        c.eyeCount = 3;
        c.featherCount = 4;
        c.flameCount = 5;
        c.berserkSeconds = 60;
        c.berserkTotalSeconds = 90;
        c.endFlag = true;
        c.dropStocks[0][0] = 6;
        c.counts[0] = 2;
        stages(c)[0][0] = new int[] {4, 1};
        stages(c)[0][1][0] = 0;
        stages(c)[1][0][0] = 0;
        toWheel(c);
        // 1000 gold minus the 200 that level 1 to 2 costs leaves 800.
        pour(c, 0, () -> c.upgradeLevels[0] == 2);
        assertEquals(800, c.gold);
        pour(c, 1, () -> c.upgradeProgress[1] > 0); // a partial pour is not saved

        // Only the level-up wrote the stores, so the partial pour is lost: gold reads 800 and all
        // progress 0.
        GameCanvas d = emu.toMainMenu(false);
        assertFalse(d.hasSaveFile);
        assertEquals(1, i(d, "mainMenuIndex"));
        assertArrayEquals(new int[] {2, 1, 1}, d.upgradeLevels);
        assertArrayEquals(new int[] {0, 0, 0}, d.upgradeProgress);
        assertEquals(800, d.gold);
        assertArrayEquals(new int[] {7, 8, 3, 4, 5, 60, 90},
                new int[] {d.breadCount, d.potionCount, d.eyeCount, d.featherCount, d.flameCount, d.berserkSeconds, d.berserkTotalSeconds});
        assertTrue(d.endFlag);
        assertEquals(6, d.dropStocks[0][0]);
        assertArrayEquals(new int[] {2, 0}, d.counts);
        assertArrayEquals(new int[] {4, 1}, stages(d)[0][0]);
        assertEquals(-1, stages(d)[2][0][0]);
        // With stage 0 as the last cleared stage, the reload selects stage 1 at difficulty 0 and
        // leaves lastClearedDifficulty at -1.
        assertEquals(0, i(d, "lastClearedStage"));
        assertEquals(1, d.stage);
        assertEquals(-1, i(d, "lastClearedDifficulty"));
        assertEquals(0, d.difficulty);
    }

    @Test
    public void emptyTableOpensOnlyStageOneNormal() {
        GameCanvas c = emu.toMainMenu(false);
        assertTrue(c.hasSaveFile);
        assertEquals(-1, i(c, "lastClearedStage"));
        assertEquals(-1, i(c, "lastClearedDifficulty"));
        assertEquals(0, c.stage);
        assertEquals(0, c.difficulty);
        assertEquals(10, open(emu, c, 1));
        // With nothing cleared, DOWN finds no next stage and UP does not wrap; RIGHT likewise
        // cannot leave difficulty 0.
        emu.press(DOWN);
        emu.press(UP);
        assertEquals(0, c.stage);
        emu.pressUntil(LSK, () -> (Boolean) Emulator.get(c, "levelListOpen"));
        emu.press(RIGHT);
        assertEquals(0, c.difficulty);
    }

    @Test
    public void fullTableRestoresTheLastStageAndStageSelectWraps() throws Exception {
        GameCanvas c = emu.toMainMenu(false);
        // Every stage gets records at all three difficulties, so the reload reports stage 8 and
        // difficulty 2 as last cleared.
        for (int[][] s : stages(c)) {
            for (int j = 0; j < 3; j++) {
                s[j] = new int[] {5, 1};
            }
        }
        call(c, "saveRecords", 0);
        GameCanvas d = emu.toMainMenu(false);
        assertEquals(8, i(d, "lastClearedStage"));
        assertEquals(8, d.stage);
        assertEquals(2, i(d, "lastClearedDifficulty"));
        assertEquals(2, d.difficulty);
        assertEquals(10, open(emu, d, 1));
        // With the last stage cleared, stage select wraps both ways between 8 and 0.
        emu.press(DOWN);
        assertEquals(0, d.stage);
        emu.press(UP);
        assertEquals(8, d.stage);
        emu.pressUntil(LSK, () -> (Boolean) Emulator.get(d, "levelListOpen"));
        emu.press(RIGHT);
        assertEquals(2, d.difficulty);
    }

    @Test
    public void upgradesPayTheCostTableAndStopAtLevelTen() throws Exception {
        GameCanvas c = emu.toMainMenu(false);
        toWheel(c);
        // All 25 gold goes into entry 2 as progress without reaching a level.
        c.gold = 25;
        pour(c, 2, () -> c.gold == 0);
        assertEquals(25, c.upgradeProgress[2]);
        assertEquals(1, c.upgradeLevels[2]);
        c.upgradeLevels[1] = 5;
        c.gold = 1000;
        pour(c, 1, () -> c.upgradeLevels[1] == 6);
        assertEquals(700, c.gold); // level 5 to 6 costs 300
        c.upgradeLevels[0] = 9;
        // With 3950 of the 4000 already poured, only 50 is taken, leaving 4450 of 4500.
        c.upgradeProgress[0] = 3950;
        c.gold = 4500;
        pour(c, 0, () -> c.upgradeLevels[0] == 10);
        assertEquals(4450, c.gold); // level 9 to 10 costs 4000
        draw(c);
        // At level 10, holding 5 changes neither level nor gold.
        emu.hold(FIVE);
        Emulator.sleep(300);
        emu.release(FIVE);
        assertEquals(10, c.upgradeLevels[0]);
        assertEquals(4450, c.gold);
    }
}
