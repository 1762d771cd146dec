package ranger;

import static org.junit.Assert.assertArrayEquals;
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

    /**
     * puts the hero beside the target, on its row, facing it, where a player could stand: dx
     * away, or nearer, on the side it faces, else on the other, turning there toward it
     */
    static void face(Emulator emu, World w, Player target, int dx) {
        Player h = w.hero;
        int side = h.facing == 1 ? -1 : 1;
        int d = dx;
        while (d > 0 && !standable(w, target.screenX + side * d, target.screenY)) {
            d -= 5;
        }
        if (d <= 0) {
            side = -side;
            d = dx;
            while (d > 0 && !standable(w, target.screenX + side * d, target.screenY)) {
                d -= 5;
            }
            Emulator.waitUntil(() -> h.state == 1, 5000);
            h.setPosition(target.screenX + side * d, target.screenY);
            emu.press(side < 0 ? StageTest.RIGHT : StageTest.LEFT);
        }
        h.setPosition(target.screenX + side * d, target.screenY);
    }

    /** whether the hero can stand with its feet at x, y: free ground of an area, off its circles */
    static boolean standable(World w, int x, int y) {
        Player h = w.hero;
        if (w.isBlocked(h, x - h.halfWidth, y - h.halfHeight, 2 * h.halfWidth, h.halfHeight)) {
            return false;
        }
        int a = w.areaAt(x, y - 1);
        int t = (y - 1 - w.areaY(a)) / World.TILE * World.SIDE + (x - w.areaX(a)) / World.TILE;
        for (int d = 0; d < 4; d++) {
            if (w.links[a][d] >= 0 && World.PORTAL_TILES[d] == t) {
                return false;
            }
        }
        return true;
    }

    /** strikes the target from beside it, facing it, until done holds (it may move meanwhile) */
    static void strike(Emulator emu, World w, Player target, java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            face(emu, w, target, 25);
            emu.press(FIVE);
        }
    }

    static boolean listed(World w, Node node) {
        for (Node n = w.enemies.getFirst(); n != null; n = n.getPrevious()) {
            if (n == node) {
                return true;
            }
        }
        return false;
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
        Method m = GameCanvas.class.getDeclaredMethod("drawFrame", javax.microedition.lcdui.Graphics.class);
        m.setAccessible(true);
        m.invoke(c, Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void comboHitsWakeTheGroupFillManaAndCount() {
        GameCanvas c = toArea1();
        World w = c.world;
        Player target = enemy(w, true);
        calm(w);
        int enemies = count(w);
        int hp = target.hp;
        w.hero.mp = 0;
        face(emu, w, target, 25);
        emu.hold(FIVE);
        for (int i = 0; i < 10 && target.hp == hp; i++) {
            face(emu, w, target, 25);
            Emulator.sleep(300);
        }
        Emulator.sleep(600);
        emu.release(FIVE);
        assertTrue(target.hp < hp);
        assertTrue(c.bossBarVisible);
        assertEquals(2, target.unit.state);
        assertTrue(count(w) >= enemies + 2);
        assertTrue(w.hero.mp > 0);
        assertTrue(c.bestCombo >= 2);
    }

    @Test
    public void hudShowsCountsAndAKilledEnemysSoulsArePickedUp() throws Exception {
        GameCanvas c = toArea1();
        World w = c.world;
        Player target = enemy(w, false);
        calm(w);
        w.dropChances = new int[7];
        target.hp = 1;
        int gold = c.gold;
        int tail = c.logTail;
        strike(emu, w, target, () -> target.hp == 0);
        // its death ends: it leaves the field, its souls where it fell
        Emulator.waitUntil(() -> !listed(w, target), 10000);
        int[] souls = null;
        for (int i = 0; i < w.items.size(); i++) {
            int[] item = (int[]) w.items.elementAt(i);
            if (item[0] == World.SOULS) {
                souls = item;
            }
        }
        // unless the hero stood there and took them at once: beside them, on a side where the
        // hero can stand and reach them, walking onto them
        int amount = souls == null ? c.gold - gold : souls[3];
        if (souls != null) {
            Emulator.waitUntil(() -> w.hero.state == 1, 5000);
            int d = 0;
            int[] dx = {0, 24, 0, -24};
            while (!standable(w, souls[1] + dx[d], souls[2] + dx[(d + 3) % 4])
                    || !standable(w, souls[1] + dx[d] * 5 / 6, souls[2] + dx[(d + 3) % 4] * 5 / 6)) {
                d++;
            }
            w.hero.setPosition(souls[1] + dx[d], souls[2] + dx[(d + 3) % 4]);
            emu.hold(StageTest.KEYS[(d + 2) % 4]);
            Emulator.waitUntil(() -> c.gold > gold, 10000);
            emu.release(StageTest.KEYS[(d + 2) % 4]);
        }
        // the souls raise the gold, with their line among those logged since (the layout may
        // lay other items in the way)
        assertTrue(amount > 0);
        assertEquals(gold + amount, c.gold);
        boolean logged = false;
        for (int i = tail; i != c.logTail; i = (i + 1) % 10) {
            logged |= (c.rewardTexts[World.SOULS] + amount).equals(c.logLines[i]);
        }
        assertTrue(logged);

        c.breadCount = 3;
        w.hero.mp = w.hero.data.maxMp;
        c.updateFlags();
        assertTrue((Boolean) Emulator.get(c, "secondSkillReady"));
        assertTrue((Boolean) Emulator.get(c, "hasBread"));
        c.comboHits = 5;
        c.lastHitTime = System.currentTimeMillis() + 60000;
        draw(c);
    }

    @Test
    public void burstCostsManaOrIsRefusedAndBlastsTheEnemiesNearby() {
        GameCanvas c = toArea1();
        World w = c.world;
        Player target = enemy(w, false);
        calm(w);
        face(emu, w, target, 30);
        w.hero.mp = 99;
        emu.press(SEVEN);
        assertEquals(99, w.hero.mp);
        assertEquals(0, c.burstsUsed);
        w.hero.mp = 250;
        int hp = target.hp;
        emu.press(SEVEN);
        assertEquals(150, w.hero.mp);
        assertEquals(1, c.burstsUsed);
        Emulator.waitUntil(() -> target.hp < hp, 10000);
        assertTrue(c.slowMotion);
    }

    @Test
    public void demonFormCostsManaOrIsRefusedThenRunsItsCombo() {
        GameCanvas c = toArea1();
        World w = c.world;
        Player target = enemy(w, false);
        calm(w);
        face(emu, w, target, 30);
        w.hero.mp = 99;
        emu.press(NINE);
        assertEquals(99, w.hero.mp);
        assertEquals(0, c.demonCombosUsed);
        w.hero.mp = 300;
        int hp = target.hp;
        emu.press(NINE);
        assertEquals(200, w.hero.mp);
        assertEquals(1, c.demonCombosUsed);
        assertEquals(12, w.hero.state);
        Emulator.waitUntil(() -> w.hero.state == 14, 15000);
        Emulator.waitUntil(() -> target.hp < hp, 10000);
        Emulator.waitUntil(() -> w.hero.state != 14, 10000);
    }

    @Test
    public void breadAndPotionRestoreUntilFullOrNoneLeft() {
        GameCanvas c = StageTest.toStage(emu);
        Player h = c.world.hero;
        c.breadCount = 1;
        c.potionCount = 1;
        emu.press(STAR);
        emu.press(HASH);
        assertEquals(1, c.breadCount);
        assertEquals(1, c.potionCount);
        h.hp = 10;
        h.mp = h.data.maxMp - 30;
        emu.press(STAR);
        emu.press(HASH);
        assertEquals(110, h.hp);
        assertEquals(h.data.maxMp, h.mp);
        assertEquals(0, c.breadCount);
        assertEquals(0, c.potionCount);
        emu.press(STAR);
        assertEquals(110, h.hp);
    }

    /** takes the hero through a circle into the boss's area; returns the boss */
    static Player toBoss(World w) {
        int d = 0;
        while (w.links[w.bossArea][d] < 0) {
            d++;
        }
        int from = w.links[w.bossArea][d];
        int t = World.PORTAL_TILES[(d + 2) % 4];
        w.hero.state = 2;
        w.nodeMoved(w.tileX(from, t), w.tileY(from, t), 0, 0);
        assertEquals(w.bossArea, GameCanvas.mapCurrent);
        Player boss = enemy(w, false);
        assertEquals(181, boss.type);
        return boss;
    }

    @Test
    public void theBossFallsAfterItsStoryAndEndsTheStage() {
        GameCanvas c = StageTest.toStage(emu);
        World w = c.world;
        Player boss = toBoss(w);
        c.upgradeLevels[0] = 10;
        strike(emu, w, boss, () -> c.playContext == GameCanvas.MODE_DIALOG);
        while (c.playContext == GameCanvas.MODE_DIALOG) {
            emu.press(FIVE);
        }
        assertEquals(0, w.triggerType);
        boss.hp = 50;
        strike(emu, w, boss, () -> boss.hp == 0);
        assertTrue(w.bossesDefeated);
        assertTrue(c.countdownVisible);
        Emulator.waitUntil(() -> c.screen == GameCanvas.SCREEN_RATING, 16000);
    }

    /** Issue 12: the boss, beside the idle hero on its row, lands a blow; the hero pays it once. */
    @Test
    public void aBossBlowCostsTheHeroItsDamageOnce() {
        GameCanvas c = StageTest.toStage(emu);
        World w = c.world;
        Player boss = toBoss(w);
        int hp = w.hero.hp;
        int side = boss.screenX - w.areaX(w.bossArea) > World.AREA / 2 ? -30 : 30;
        w.hero.setPosition(boss.screenX + side, boss.screenY);
        // the boss picks its move at random every 500 ms; its first blow came up to 8.6 s late
        Emulator.waitUntil(() -> w.hero.hp < hp, 30000);
        int left = hp - boss.data.skills[Emulator.getInt(boss, "skillIndex")].damage * c.difficultyFactors[c.difficulty];
        assertEquals(left, w.hero.hp);
        Emulator.waitUntil(() -> boss.state != 13, 10000);
        assertEquals(left, w.hero.hp);
    }

    /** keeps the hero (at 1 hit point) beside an enemy on its row until the condition holds */
    void dieBeside(World w, java.util.function.BooleanSupplier done) {
        w.hero.hp = 1;
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            if (w.hero.hp > 0 && w.hero.state == 1) {
                face(emu, w, enemy(w, false), 30);
            }
            Emulator.sleep(1000);
        }
    }

    @Test
    public void deathRevivesWithTheExtraLifeElseOffersTheRevive() {
        GameCanvas c = toArea1();
        Player h = c.world.hero;
        c.endFlag = true;
        dieBeside(c.world, () -> h.invulnerable);
        assertFalse(c.endFlag);
        assertEquals(h.data.hitPoints, h.hp);
        Emulator.waitUntil(() -> !h.invulnerable, 15000);
        dieBeside(c.world, () -> c.screen == GameCanvas.SCREEN_REVIVE_OFFER);
        assertEquals(0, h.hp);
    }

    static Player find(World w, int type, Unit2 unit) {
        for (Node n = w.enemies.getFirst(); n != null; n = n.getPrevious()) {
            Player p = (Player) n;
            if ((type == 0 || p.type == type) && (unit == null || p.unit == unit)) {
                return p;
            }
        }
        throw new AssertionError("no such enemy");
    }

    static void set(Object target, String name, Object value) throws Exception {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /**
     * The hero's combo damage follows the weapon level, a heavy hit multiplies it by the level's
     * rate and berserk doubles it; each hit fills mana by a quarter. Enemy hit points and damage
     * follow the difficulty. The heavy-hit roll takes the base chance plus the third collectibles.
     */
    @Test
    public void damageFollowsLevelHeavyHitsBerserkAndDifficulty() throws Exception {
        GameCanvas c = emu.toMainMenu(false);
        World w = c.world;
        c.difficulty = 1;
        w.load(0);
        Player h = w.hero;
        Player e = find(w, 101, null);
        assertEquals(200, e.hp);
        c.upgradeLevels[0] = 3;
        h.state = 11;
        h.mp = 0;
        set(h, "attackPhase", 0);
        takeHit(h, e);
        assertEquals(200 - 28, e.hp);
        h.critical = true;
        takeHit(h, e);
        assertEquals(172 - (28 + 5) * 170 / 100, e.hp);
        h.critical = false;
        h.showEffect = true;
        takeHit(h, e);
        assertEquals(116 - (28 - 5) * 2, e.hp);
        assertEquals(28 / 4 + 56 / 4 + 46 / 4, h.mp);

        h.showEffect = false;
        takeHit(e, h);
        assertEquals(500 - 10 * 2, h.hp);
        assertEquals(32 + 40 / 4, h.mp);

        w.critChance = 100;
        w.strike(h, 15);
        assertTrue(h.critical);
        w.critChance = 0;
        w.strike(h, 15);
        assertFalse(h.critical);
        c.flameCount = 100;
        w.strike(h, 15);
        assertTrue(h.critical);
    }

    /**
     * A hit on a group member wakes that group alone and brings its first wave at once; its next
     * wave comes when its trigger time has passed in play. Enemies outside the groups wake none.
     */
    @Test
    public void aGroupWakesOnItsFirstHitAndCallsItsWaves() {
        GameCanvas c = emu.toMainMenu(false);
        World w = c.world;
        w.load(0);
        Player h = w.hero;
        h.state = 11;
        int n = count(w);
        Player guard = find(w, 181, null);
        assertEquals(2, guard.unit.state);
        takeHit(h, guard);
        assertEquals(0, w.groups[0].state);
        assertEquals(n, count(w));
        takeHit(h, find(w, 0, w.groups[0]));
        assertEquals(2, w.groups[0].state);
        assertEquals(2, w.groupStates[0]);
        assertEquals(0, w.groups[1].state);
        assertEquals(n + 2, count(w));
        assertEquals(3 + 4, w.unitTypes[0].enemyCount);
        h.state = 1;
        int context = c.playContext;
        c.playContext = GameCanvas.MODE_GAME;
        w.update(3950);
        assertEquals(n + 2, count(w));
        w.update(50);
        assertEquals(n + 4, count(w));
        w.update(10000);
        c.playContext = context;
        assertEquals(n + 4, count(w));
        assertEquals(w.groups[0], find(w, 101, w.groups[0]).unit);
    }

    static int[] dropped(World w) {
        int[] sum = new int[11];
        for (int i = 0; i < w.items.size(); i++) {
            int[] item = (int[]) w.items.elementAt(i);
            sum[item[0]] += item[3];
        }
        w.items.removeAllElements();
        return sum;
    }

    /**
     * A dying enemy drops its souls; a type with collectibles in stock drops as many of each as
     * the difficulty's multiplier while the stock lasts. Picked-up items raise their counts up to
     * the caps, each with its log line; every two of the first and second collectibles raise the
     * hero's limits, up to ten.
     */
    @Test
    public void dropsTakeTheStockAndPickUpsStopAtTheirCaps() {
        GameCanvas c = emu.toMainMenu(false);
        World w = c.world;
        w.load(0);
        w.dropChances = new int[7];
        w.items.removeAllElements();
        Player boss = find(w, 181, null);
        w.remove(boss);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 200}, dropped(w));
        assertArrayEquals(new int[] {6, 6, 7}, c.dropStocks[0]);
        c.difficulty = 2;
        c.dropStocks[0] = new int[] {5, 1, 0};
        w.remove(boss);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 0, 4, 1, 0, 200}, dropped(w));
        w.remove(find(w, 101, null));
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10}, dropped(w));

        Player h = w.hero;
        c.breadCount = 98;
        w.pickUp(World.BREAD, 1);
        w.pickUp(World.BREAD, 1);
        assertEquals(99, c.breadCount);
        assertEquals(c.rewardTexts[0], c.logLines[(c.logTail + 9) % 10]);
        h.hp = 100;
        w.pickUp(1, 1);
        assertEquals(350, h.hp);
        w.pickUp(1, 1);
        assertEquals(500, h.hp);
        h.mp = 0;
        w.pickUp(4, 1);
        assertEquals(150, h.mp);
        w.pickUp(5, 1);
        assertEquals(300, h.mp);
        c.eyeCount = 1;
        w.pickUp(World.EYE, 1);
        assertEquals(600, h.data.hitPoints);
        assertEquals(c.collectTexts[0], c.logLines[(c.logTail + 9) % 10]);
        c.eyeCount = 9;
        w.pickUp(World.EYE, 1);
        assertEquals(1000, h.data.hitPoints);
        int tail = c.logTail;
        w.pickUp(World.EYE, 2);
        assertEquals(12, c.eyeCount);
        assertEquals(1000, h.data.hitPoints);
        assertEquals((tail + 1) % 10, c.logTail);
        w.pickUp(World.FEATHER, 4);
        assertEquals(300 + 2 * 60, h.data.maxMp);
        long berserk = c.berserkLeft;
        w.pickUp(World.BERSERK, 1);
        assertEquals(berserk + 30000, c.berserkLeft);
        assertTrue(h.showEffect);
    }
}
