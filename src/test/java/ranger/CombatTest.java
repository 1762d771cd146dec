package ranger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;

/** Issue 6: fighting (J22-J26, J32). */
public class CombatTest {
    static final int FIVE = 53, SEVEN = 55, NINE = 57, STAR = 42, HASH = 35;
    private final Emulator emu = new Emulator();

    @After
    public void tearDown() {
        emu.stop();
    }

    /** The first stage in play, the hero moved into area 1 by its circle. */
    GameCanvas toArea1() {
        GameCanvas c = StageTest.toStage(emu);
        World w = c.world;
        StageTest.walkThrough(emu, w, StageTest.direction(w, 0, 1));
        return c;
    }

    /** stops the placed enemies' attacks: their unit counts as done */
    static void calm(World w) {
        enemy(w, false).unit.state = 3;
    }

    /** the first enemy of the hero's area that matches: a group member (grouped) or not */
    static Player enemy(World w, boolean grouped) {
        for (Node n = w.enemies.getFirst(); n != null; n = n.getPrevious()) {
            Player p = (Player) n;
            if (w.areaOf(p) == GameCanvas.mapCurrent && p.hp > 0 && (p.unit.state == 0) == grouped) {
                return p;
            }
        }
        throw new AssertionError("no such enemy");
    }

    /** puts the hero beside the target, on its row, facing it */
    static void face(World w, Player target, int dx) {
        int side = w.hero.facing == 1 ? -1 : 1;
        w.hero.setPosition(target.screenX + side * dx, target.screenY);
    }

    static int count(World w) {
        int n = 0;
        for (Node e = w.enemies.getFirst(); e != null; e = e.getPrevious()) {
            n++;
        }
        return n;
    }

    /** target takes attacker's hit as Player resolves it (state 3 on its next update) */
    static void takeHit(Player attacker, Player target) {
        target.target = attacker;
        target.state = 3;
        target.pending = false;
        target.update(0L);
    }

    static void draw(GameCanvas c) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod("drawLabel", javax.microedition.lcdui.Graphics.class);
        m.setAccessible(true);
        m.invoke(c, Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void comboHitsWakeTheGroupFillManaAndCount() {
        GameCanvas c = toArea1();
        World w = c.world;
        Player target = enemy(w, true);
        int enemies = count(w);
        w.hero.maxHp = 0;
        face(w, target, 25);
        emu.hold(FIVE);
        Emulator.waitUntil(() -> target.hp < 100, 3000);
        Emulator.sleep(600);
        emu.release(FIVE);
        assertEquals(2, target.unit.state);
        assertTrue(count(w) >= enemies + 2);
        assertTrue(w.hero.maxHp > 0);
        assertTrue(c.distance >= 2);
    }

    @Test
    public void hudShowsCountsAndAKilledEnemysSoulsArePickedUp() throws Exception {
        GameCanvas c = toArea1();
        World w = c.world;
        Player target = enemy(w, false);
        calm(w);
        target.hp = 1;
        int items = w.items.size();
        face(w, target, 25);
        emu.hold(FIVE);
        Emulator.waitUntil(() -> w.items.size() > items, 3000);
        emu.release(FIVE);
        int[] souls = (int[]) w.items.lastElement();
        while (souls[0] != World.SOULS) {
            souls = (int[]) w.items.elementAt(w.items.indexOf(souls) - 1);
        }
        int gold = c.gold;
        int tail = c.logTail;
        Emulator.waitUntil(() -> w.hero.state == 1, 2000);
        int side = w.isBlocked(w.hero, souls[1] - 40, souls[2] - 30, 20, 30) ? 1 : -1;
        w.hero.setPosition(souls[1] + side * 30, souls[2]);
        emu.hold(side < 0 ? StageTest.RIGHT : StageTest.LEFT);
        Emulator.waitUntil(() -> c.gold > gold, 2000);
        emu.release(side < 0 ? StageTest.RIGHT : StageTest.LEFT);
        assertEquals(gold + 10, c.gold);
        assertEquals(c.rewardTexts[World.SOULS] + 10, c.logLines[tail]);

        c.counterM = 3;
        w.hero.maxHp = w.hero.data.attack;
        c.updateFlags();
        assertTrue((Boolean) Emulator.get(c, "secondSkillReady"));
        assertTrue((Boolean) Emulator.get(c, "hasCounterM"));
        c.frameRate = 5;
        c.gameStart = System.currentTimeMillis() + 60000;
        draw(c);
    }

    @Test
    public void burstCostsManaOrIsRefusedAndBlastsTheEnemiesNearby() {
        GameCanvas c = toArea1();
        World w = c.world;
        Player target = enemy(w, false);
        calm(w);
        face(w, target, 30);
        w.hero.maxHp = 99;
        emu.press(SEVEN);
        assertEquals(99, w.hero.maxHp);
        assertEquals(0, c.bulletY);
        w.hero.maxHp = 250;
        int hp = target.hp;
        emu.press(SEVEN);
        assertEquals(150, w.hero.maxHp);
        assertEquals(1, c.bulletY);
        Emulator.waitUntil(() -> target.hp < hp, 2000);
        assertTrue(c.hasRank);
    }

    @Test
    public void demonFormCostsManaOrIsRefusedThenRunsItsCombo() {
        GameCanvas c = toArea1();
        World w = c.world;
        Player target = enemy(w, false);
        calm(w);
        face(w, target, 30);
        w.hero.maxHp = 99;
        emu.press(NINE);
        assertEquals(99, w.hero.maxHp);
        assertEquals(0, c.bulletDir);
        w.hero.maxHp = 300;
        int hp = target.hp;
        emu.press(NINE);
        assertEquals(200, w.hero.maxHp);
        assertEquals(1, c.bulletDir);
        assertEquals(12, w.hero.state);
        Emulator.waitUntil(() -> w.hero.state == 14, 8000);
        Emulator.waitUntil(() -> target.hp < hp, 3000);
        Emulator.waitUntil(() -> w.hero.state != 14, 5000);
    }

    @Test
    public void breadAndPotionRestoreUntilFullOrNoneLeft() {
        GameCanvas c = StageTest.toStage(emu);
        Player h = c.world.hero;
        c.counterM = 1;
        c.counterN = 1;
        emu.press(STAR);
        emu.press(HASH);
        assertEquals(1, c.counterM);
        assertEquals(1, c.counterN);
        h.hp = 10;
        h.maxHp = h.data.attack - 30;
        emu.press(STAR);
        emu.press(HASH);
        assertEquals(110, h.hp);
        assertEquals(h.data.attack, h.maxHp);
        assertEquals(0, c.counterM);
        assertEquals(0, c.counterN);
        emu.press(STAR);
        assertEquals(110, h.hp);
    }

    @Test
    public void theBossFallsAfterItsStoryAndEndsTheStage() {
        GameCanvas c = StageTest.toStage(emu);
        World w = c.world;
        int d = 0;
        while (w.links[w.bossArea][d] < 0) {
            d++;
        }
        int from = w.links[w.bossArea][d];
        int t = World.PORTAL_TILES[(d + 2) % 4];
        w.nodeMoved(w.tileX(from, t), w.tileY(from, t), 0, 0);
        assertEquals(w.bossArea, GameCanvas.mapCurrent);
        Player boss = enemy(w, false);
        assertEquals(181, boss.type);
        c.buttonCodes[0] = 10;
        face(w, boss, 30);
        emu.hold(FIVE);
        Emulator.waitUntil(() -> c.bestScore == GameCanvas.BEST_SCORE_KEY, 3000);
        emu.release(FIVE);
        while (c.bestScore == GameCanvas.BEST_SCORE_KEY) {
            emu.press(FIVE);
        }
        assertEquals(0, w.triggerType);
        boss.hp = 50;
        face(w, boss, 30);
        emu.hold(FIVE);
        Emulator.waitUntil(() -> boss.hp == 0, 5000);
        emu.release(FIVE);
        assertTrue(w.bossesDefeated);
        assertTrue(c.showInfo);
        Emulator.waitUntil(() -> c.score == GameCanvas.MODE_MENU, 16000);
    }

    @Test
    public void deathRevivesWithTheExtraLifeElseOffersTheRevive() {
        GameCanvas c = toArea1();
        Player h = c.world.hero;
        c.endFlag = true;
        h.hp = 1;
        Emulator.waitUntil(() -> h.stunned, 20000);
        assertFalse(c.endFlag);
        assertEquals(h.data.hitPoints, h.hp);
        Emulator.waitUntil(() -> !h.stunned, 6000);
        h.hp = 1;
        Emulator.waitUntil(() -> c.score == GameCanvas.MODE_SPLASH, 20000);
        assertEquals(0, h.hp);
    }
}
