/*
 * Drives the game through the Emulator, from the main menu into the first stage, and checks play
 * there. toStage and walkThrough are the shared steps. The tests read and set GameCanvas and World
 * fields directly, and read private ones by name through Emulator.get and getInt.
 * GameCanvas.mapCurrent and tileData are static, so tests that call World.load or edit tiles
 * change state that later reads see.
 */
package ranger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.function.IntBinaryOperator;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;

/** Issue 5: a stage to play in (J19, J22 moving, J27-J29). */
public class StageTest {
    /**
     * Key codes passed to Emulator.press and hold; KEYS lists them in World's direction order, so
     * KEYS[d] walks toward direction d.
     */
    static final int LSK = -6, RSK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /** the d-pad key toward each direction of World (up, right, down, left) */
    static final int[] KEYS = {UP, RIGHT, DOWN, LEFT};
    /**
     * JUnit builds a new instance for each test, so each test gets its own Emulator, which
     * tearDown stops.
     */
    private final Emulator emu = new Emulator();

    @After
    public void tearDown() {
        emu.stop();
    }

    /** New game from the main menu to the first stage in play, the tutorial declined. */
    static GameCanvas toStage(Emulator emu) {
        GameCanvas c = emu.toMainMenu(false);
        // This loop ends only because the main menu wraps (StartTest checks this), so at most six
        // RIGHT presses reach entry 0.
        while (Emulator.getInt(c, "mainMenuIndex") != 0) {
            emu.press(RIGHT);
        }
        emu.press(LSK);
        Emulator.waitUntil(() -> c.screen == 8, 10000);
        emu.press(RSK);
        Emulator.waitUntil(() -> c.screen == 10, 10000);
        // Presses LSK repeatedly instead of once, until the named flag or screen is seen.
        emu.pressUntil(LSK, () -> (Boolean) Emulator.get(c, "levelListOpen"));
        emu.pressUntil(LSK, () -> c.screen == 11);
        // There is no bound, so a menu that skips entry 2 would hang this loop.
        while (Emulator.getInt(c, "stageMenuIndex") != 2) {
            emu.press(DOWN);
        }
        emu.press(LSK);
        assertEquals(4, c.screen);
        // playContext is checked only once runState has reached 1.
        Emulator.waitUntil(() -> Emulator.getInt(c, "runState") == 1, 10000);
        assertEquals(GameCanvas.MODE_GAME, c.playContext);
        emu.press(RSK);
        assertFalse(c.tutorialOffered);
        return c;
    }

    /** Walks the hero from beside the circle toward direction d onto it; returns the new area. */
    static int walkThrough(Emulator emu, World w, int d) {
        // The area is captured before moving so the wait can tell when mapCurrent leaves it.
        int a = GameCanvas.mapCurrent;
        Emulator.waitUntil(() -> w.hero.state == 1, 5000);
        // Places the hero on the arrival tile of direction d, beside the circle, so holding
        // KEYS[d] walks onto the circle.
        w.hero.setPosition(w.tileX(a, World.ARRIVAL_TILES[d]), w.tileY(a, World.ARRIVAL_TILES[d]));
        emu.hold(KEYS[d]);
        Emulator.waitUntil(() -> GameCanvas.mapCurrent != a, 10000);
        // The key is released only after the area changes, so the hero keeps walking until the
        // circle is reached.
        emu.release(KEYS[d]);
        // Returns only after the camera reaches the new area and the hero is back in state 1, so
        // the next walk starts from rest.
        Emulator.waitUntil(() -> w.cameraX == w.areaX(GameCanvas.mapCurrent) && w.hero.state == 1, 5000);
        return GameCanvas.mapCurrent;
    }

    /**
     * Returns the first d with links[from][d] == to; for example, links[0] = {-1, 1, -1, -1} gives
     * 1. If no direction joins the two areas, the test fails with the message below.
     */
    static int direction(World w, int from, int to) {
        for (int d = 0; d < 4; d++) {
            if (w.links[from][d] == to) {
                return d;
            }
        }
        throw new AssertionError("areas " + from + " and " + to + " are not joined");
    }

    @Test
    public void playerWalksTwoAreasUsesTheMenusAndQuits() throws Exception {
        GameCanvas c = toStage(emu);
        World w = c.world;
        assertEquals(0, GameCanvas.mapCurrent);
        // A 300 ms hold must move the hero right before any circle is used.
        int x = w.hero.screenX;
        emu.hold(RIGHT);
        Emulator.sleep(300);
        emu.release(RIGHT);
        assertTrue(w.hero.screenX > x);
        assertEquals(1, walkThrough(emu, w, direction(w, 0, 1)));
        assertTrue(w.visitedAreas[1]);
        assertEquals(w.areaX(1), w.cameraX);
        assertEquals(0, walkThrough(emu, w, direction(w, 1, 0)));

        // The current minimap state is read first, so the check holds whichever way the map
        // starts.
        boolean shown = ((Boolean) Emulator.get(c, "minimapVisible")).booleanValue();
        emu.press('1');
        assertEquals(!shown, ((Boolean) Emulator.get(c, "minimapVisible")).booleanValue());

        emu.press(LSK);
        assertEquals(16, c.screen);
        emu.press(LSK);
        Emulator.waitUntil(() -> c.playContext == GameCanvas.MODE_GAME, 10000);
        assertEquals(1, Emulator.getInt(c, "runState"));

        emu.press(RSK);
        assertEquals(18, c.screen);
        emu.press(LSK);
        assertEquals(19, c.screen);
        emu.press(RSK);
        assertEquals(18, c.screen);
        emu.press(RSK);
        Emulator.waitUntil(() -> c.playContext == GameCanvas.MODE_GAME, 10000);

        // Gold is set directly so that its saved value can be found in the record store after
        // quitting.
        c.gold = 1234;
        emu.press(LSK);
        for (int i = 0; i < 3; i++) {
            emu.press(DOWN);
        }
        emu.press(LSK);
        assertEquals(17, c.screen);
        emu.press(LSK);
        assertEquals(6, c.screen);
        // After quitting, the enemy list is empty and the player has no animation.
        assertNull(w.enemies.getFirst());
        assertNull(c.player.anim);
        RecordStore s = RecordStore.openRecordStore("ranger_inf", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(s.getRecord(1)));
        s.closeRecordStore();
        // Skips 4 * 48 = 192 bytes, 48 ints, to reach the int that must equal the gold set above.
        in.skipBytes(4 * (14 * 3 + 6));
        assertEquals(1234, in.readInt());
    }

    /**
     * Every stage, laid out many times: the areas join into one tree on the grid, each area's
     * free tiles hang together and hold its circles, the hero starts in area 0 and every enemy
     * stands where it can move.
     */
    @Test
    public void everyLayoutReachesEveryAreaAndStartsUnblocked() {
        GameCanvas c = emu.toMainMenu(false);
        World w = c.world;
        for (int stage = 0; stage < World.STAGES.length; stage++) {
            // Each stage is loaded 20 times, so the checks run on every layout those loads
            // produce.
            for (int run = 0; run < 20; run++) {
                w.load(stage);
                int k = World.STAGES[stage][0];
                assertEquals(k, w.visitedAreas.length);
                assertEquals(k, w.areaNames[stage].length);
                assertEquals(k - 1, w.bossArea);
                for (int a = 0; a < k; a++) {
                    for (int d = 0; d < 4; d++) {
                        int b = w.links[a][d];
                        if (b >= 0) {
                            // Each link must lead to the neighbouring grid cell and be matched
                            // from the other side: for d = 1, links[b][3] must be a.
                            assertEquals(w.areaCells[b], World.neighbour(w.areaCells[a], d));
                            assertEquals(a, w.links[b][(d + 2) % 4]);
                        }
                    }
                }
                // Counting k areas reached from area 0 shows the links join all areas into one
                // piece.
                int reached = reached(k, 0, (a, d) -> w.links[a][d]);
                assertEquals(k, reached);
                for (int a = 0; a < k; a++) {
                    assertTrue(freeTilesJoined(a));
                }
                assertEquals(0, w.areaOf(w.hero));
                assertFalse(blocked(w, w.hero));
                // The enemy list is walked from getFirst back through getPrevious until null.
                for (Node e = w.enemies.getFirst(); e != null; e = e.getPrevious()) {
                    assertFalse(blocked(w, e));
                }
            }
        }
    }

    static boolean blocked(World w, Node n) {
        // The box spans the node's full width and its top half. For example, halfWidth 10 and
        // halfHeight 15 at (100, 100) give the box 90, 85, 20, 15.
        return w.isBlocked(n, n.screenX - n.halfWidth, n.screenY - n.halfHeight, 2 * n.halfWidth, n.halfHeight);
    }

    /** how many of n nodes can be reached from start, next giving a node's neighbour d or -1 */
    static int reached(int n, int start, IntBinaryOperator next) {
        // Sweeps every node again until a sweep adds none. Each sweep that grows adds at least one
        // node, so the loop ends after at most n sweeps. Only nodes already seen are expanded.
        boolean[] seen = new boolean[n];
        seen[start] = true;
        int count = 1;
        for (boolean grew = true; grew; ) {
            grew = false;
            for (int a = 0; a < n; a++) {
                for (int d = 0; d < 4; d++) {
                    int b = seen[a] ? next.applyAsInt(a, d) : -1;
                    if (b >= 0 && !seen[b]) {
                        seen[b] = true;
                        count++;
                        grew = true;
                    }
                }
            }
        }
        return count;
    }

    /** whether the tiles of area a without rocks form one piece that holds its circles */
    static boolean freeTilesJoined(int a) {
        int[][] tiles = GameCanvas.tileData[a];
        int free = 0;
        for (int t = 0; t < 36; t++) {
            // Tile entry [1] is 0 for a free tile; any other value counts as rock.
            free += tiles[t][1] == 0 ? 1 : 0;
        }
        for (int d = 0; d < 4; d++) {
            // A rock on any circle tile or arrival tile fails the area at once.
            if (tiles[World.PORTAL_TILES[d]][1] != 0 || tiles[World.ARRIVAL_TILES[d]][1] != 0) {
                return false;
            }
        }
        // Neighbours are followed only through free tiles, so the counts match only if every free
        // tile is reached from START_TILE.
        return free == reached(36, World.START_TILE, (t, d) -> {
            int u = World.neighbour(t, d);
            return u >= 0 && tiles[u][1] == 0 ? u : -1;
        });
    }

    /**
     * Moves stop at the area's edges and at rocks, one axis at a time; walking onto a circle takes
     * the hero to the joined area, marks it visited and moves the camera there; any other tile, or
     * being knocked onto a circle, does nothing.
     */
    @Test
    public void movesStopAtEdgesAndRocksAndCirclesChangeTheArea() {
        GameCanvas c = emu.toMainMenu(false);
        World w = c.world;
        w.load(0);
        Player h = w.hero;
        int ax = w.areaX(0);
        int ay = w.areaY(0);
        assertTrue(w.isBlocked(h, ax - 1, ay + 10, 20, 30));
        assertTrue(w.isBlocked(h, ax + 230, ay + 10, 20, 30));
        assertTrue(w.isBlocked(h, ax + 10, ay + 215, 20, 30));
        assertFalse(w.isBlocked(h, ax + 80, ay + 80, 20, 30));
        // Tile 7 is made rock and tile 8 free; moving the box 5 px right takes it off tile 7.
        GameCanvas.tileData[0][7][1] = 1;
        GameCanvas.tileData[0][8][1] = 0;
        assertTrue(w.isBlocked(h, ax + 75, ay + 50, 20, 30));
        assertFalse(w.isBlocked(h, ax + 80, ay + 50, 20, 30));

        // walking into the top edge: x keeps moving, y stops at the edge
        for (int t = 0; t < 12; t++) {
            // The top two rows of six tiles are cleared, so only the area edge can stop the move
            // below.
            GameCanvas.tileData[0][t][1] = 0;
        }
        h.setPosition(ax + 100, ay + 35);
        h.setVelocity(20, -40);
        h.update(500L);
        // Only the blocked y axis is dropped: x still advances by 20.
        assertEquals(ay + 35, h.screenY);
        assertEquals(ax + 120, h.screenX);
        h.setVelocity(0, 0);

        int d = direction(w, 0, 1);
        int[] camera = {w.cameraX, w.cameraY};
        // In state 2, standing on an arrival tile does not change the area.
        h.state = 2;
        w.nodeMoved(w.tileX(0, World.ARRIVAL_TILES[d]), w.tileY(0, World.ARRIVAL_TILES[d]), 0, 0);
        assertEquals(0, GameCanvas.mapCurrent);
        assertFalse(w.visitedAreas[1]);
        int t = World.PORTAL_TILES[d];
        // In state 5, touching the circle does not change the area.
        h.state = 5;
        w.nodeMoved(w.tileX(0, t) - 10, w.tileY(0, t) - 5, 0, 0);
        assertEquals(0, GameCanvas.mapCurrent);
        h.state = 2;
        w.nodeMoved(w.tileX(0, t) - 10, w.tileY(0, t) - 5, 0, 0);
        assertEquals(1, GameCanvas.mapCurrent);
        assertTrue(w.visitedAreas[1]);
        // The hero arrives on the arrival tile of the opposite direction in the new area.
        int arrival = World.ARRIVAL_TILES[(d + 2) % 4];
        assertArrayEquals(new int[] {w.tileX(1, arrival), w.tileY(1, arrival)}, new int[] {h.screenX, h.screenY});
        w.update(0);
        assertEquals(w.areaX(1), w.cameraX);
        // The camera keeps its vertical offset within the area: cameraY minus areaY(0), plus
        // areaY(1).
        assertEquals(camera[1] - w.areaY(0) + w.areaY(1), w.cameraY);
    }
}
