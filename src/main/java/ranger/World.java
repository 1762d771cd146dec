package ranger;

import engine.anim.data.Button;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The field of a stage: its map, the hero and the enemies, the camera, and the tables that the
 * combat, upgrade and rating code read.
 *
 * A stage is made of areas. Each area is a grid of 6 x 6 tiles of 40 px (the canvas's tileGrid
 * gives the tile edges), and the areas of a stage stand on a 6 x 6 grid of cells, so area a
 * covers world x from its column times 280 and world y from its row times 280. Every entry lays
 * the areas out anew at random: each area after the first is joined to a neighbouring one by a
 * pair of magic circles, so every area can be reached; the last area is the boss's. Inside an
 * area a random group of mapLayout's cells holds rocks.
 */
public final class World {

    /** tiles per area side, and the size of a tile and of an area in pixels */
    static final int SIDE = GameCanvas.tileGrid[0].length - 1;
    static final int AREA = GameCanvas.tileGrid[0][SIDE];
    static final int TILE = AREA / SIDE;
    /** the areas stand a tile apart in the world, so no move can take a body from one to the next */
    static final int STRIDE = AREA + TILE;
    /** the magic circle toward each direction (up, right, down, left), and the tile beside it */
    static final int[] PORTAL_TILES = {3, 23, 32, 12};
    static final int[] ARRIVAL_TILES = {9, 22, 26, 13};
    /** the hero's tile in the first area */
    static final int START_TILE = 14;
    /** item kinds; each is also the index of its pick-up line in the canvas's rewardTexts */
    static final int BREAD = 0, POTION = 3, BERSERK = 6, EYE = 7, FEATHER = 8, FLAME = 9, SOULS = 10;

    /**
     * Per stage: its number of areas, then its enemy types: two of the low tier, one of the mid
     * tier, then the bosses. The first area is empty, each middle area holds the two low types
     * and a group (the three types, then two waves of the first low type), and the last area
     * the bosses.
     */
    static final int[][] STAGES = {
        {4, 101, 102, 162, 181},
        {5, 201, 202, 262, 282},
        {5, 301, 302, 362, 383},
        {6, 401, 402, 462, 484},
        {6, 501, 502, 562, 582, 583, 584},
        {7, 601, 602, 662, 685},
        {7, 701, 702, 762, 784},
        {8, 801, 802, 862, 865, 866, 885},
        {9, 901, 902, 962, 986, 999, 981, 982}};

    private final GameCanvas canvas;
    private final int width;
    private final int height;

    public Player hero;
    public NodeList enemies;
    public Button[] maps = new Button[1];
    public Button[] unitSprites = new Button[2];
    public UnitDefinition[] unitDefinitions;

    // --- camera and screen effects ---
    public int cameraX;
    public int cameraY;
    public int offsetX;
    public int offsetY;
    public int shakeX;
    public int shakeY;
    public boolean flashOn;
    public int flashColor;
    public boolean dirty;
    public int iconWidth = 12;
    public int iconHeight = 12;
    public int iconGap = 2;

    // --- bodies and speeds ---
    public int heroHalfWidth = 10;
    public int heroHalfHeight = 30;
    public int heroFootHeight = 50;
    public int heroSpeedX = 60;
    public int heroSpeedY = 40;
    public int firstTypeHalfWidth = 10;
    public int firstTypeHalfHeight = 30;
    public int firstTypeFootHeight = 50;
    public int firstTypeSpeedX = 30;
    public int enemySpeedY = 20;
    public int middleTypeHalfWidth = 14;
    public int middleTypeHalfHeight = 34;
    public int middleTypeFootHeight = 60;
    public int middleTypeSpeedX = 30;
    public int middleTypeSpeedY = 20;
    public int lastTypeHalfWidth = 18;
    public int lastTypeHalfHeight = 36;
    public int lastTypeFootHeight = 70;
    public int lastTypeSpeedX = 40;
    public int lastTypeSpeedY = 20;
    public int baseFrameDelay = 60;
    public int baseMoveDelay = 20;
    public int baseActionDelay = 30;

    // --- the hero: hit points and mana, raised a step by every two of the first and second
    // collectibles, up to ten ---
    public int heroHitPoints = 500;
    public int heroHitPointStep = 100;
    public int heroMana = 300;
    public int heroManaStep = 60;

    // --- combat tables, one entry per upgrade level ---
    public int[] skill1Damage = {20, 24, 28, 32, 36, 40, 45, 50, 55, 60};
    public int[] skill1Spread = {4, 4, 5, 5, 6, 6, 7, 7, 8, 8};
    public int[] skill2Damage = {30, 36, 42, 48, 54, 60, 68, 76, 84, 92};
    public int[] skill2Spread = {5, 5, 6, 6, 7, 7, 8, 8, 9, 9};
    public int[] skill3Damage = {25, 30, 35, 40, 45, 50, 56, 62, 68, 74};
    public int[] skill3Spread = {4, 4, 5, 5, 6, 6, 7, 7, 8, 8};
    public int skill2Reach = 6;
    public int skill3Reach = 6;
    public int critBase = 150;
    public int critPerLevel = 10;
    /** the heavy-hit chance in percent; each third collectible adds one, berserk doubles it */
    public int critChance = 5;
    public int gainDivisor = 4;
    /** the mana both the burst and the demon form cost; the two skill icons light from it */
    public int[] skillCosts = {100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
    public int secondUpgradeBase = 60;
    public int thirdUpgradeBase = 60;
    public int maxRange = 20;
    public boolean returnToZone = true;
    public boolean groupsEnabled = true;
    public int triggerType;
    public int triggerHp = -1;
    public int triggerStage;
    public boolean bossesDefeated;
    public int killCount;
    public int comboCount;

    // --- drops: the chance in percent of each item kind 0..6 per kill, and the souls per tier ---
    public int[] dropChances = {8, 5, 2, 8, 5, 2, 2};
    public int[] soulDrops = {10, 30, 200};

    // --- groups and events ---
    public Unit2[] groups = new Unit2[0];
    public int[] groupStates = new int[0];
    // Event s + 1 pans to the hero and tells stage s's intro (dialogs[s]); the last stage then
    // asks the story choice, whose two answers (90513, 90514) only pan back to the hero.
    public int[] eventIds = {1, 2, 3, 4, 5, 6, 7, 8, 9, 90513, 90514};
    public int[] ignoredIds = new int[0];
    public Script[] dialogScripts = new Script[11];
    public Entry[] dialogs = new Entry[9];

    // --- the stage's areas, read by the rating ---
    public String[][] areaNames;
    public boolean[] visitedAreas = new boolean[0];
    public int[] enemyCounts;
    /** the enemies standing in each area, outside any group */
    public Enemy[][] placedEnemies;
    /**
     * Per area: its pickups (type = item kind), then per group two header entries (the group's
     * unit, its story event or 0), its members and its tail (the members its waves bring).
     */
    public int[] pickupCounts;
    public int[] groupCounts;
    public int[][] groupMemberCounts;
    public int[][] groupTailCounts;
    public Enemy[][] spawnEntries;
    public Unit[] unitTypes;
    public int[] unitTypeIds;

    // --- the map of the current stage ---
    /** the cell of each area, the area on each cell (-1 for none), each area's neighbours */
    int[] areaCells = new int[0];
    int[] cellAreas = new int[SIDE * SIDE];
    int[][] links = new int[0][];
    int bossArea;
    /** the items lying in the field: {kind, x, y, amount} */
    Vector items = new Vector();
    /** the current stage's row of STAGES */
    private int[] stageTypes;
    /** the always-engaged unit of the enemies outside the groups */
    private Unit2 guards;
    /** the hero and the enemies of the hero's area, by depth */
    private Player[] order = new Player[0];

    public World(GameCanvas canvas, int width, int height) {
        this.canvas = canvas;
        for (int i = 0; i < dialogs.length; i++) {
            dialogs[i] = new Entry(1, canvas.stageIntros[i]);
            dialogScripts[i] = new Script(new int[] {-1, i});
        }
        dialogScripts[8] = new Script(new int[] {-1, 8, -2});
        dialogScripts[9] = new Script(new int[] {-1});
        dialogScripts[10] = dialogScripts[9];
        this.width = width;
        this.height = height;
        // the hero, then every enemy type of every stage; the setup kind is the index here
        Vector defs = new Vector();
        defs.addElement(new UnitDefinition(1, heroHitPoints, heroMana, 0, 0, "", null));
        areaNames = new String[STAGES.length][];
        for (int s = 0; s < STAGES.length; s++) {
            areaNames[s] = new String[STAGES[s][0]];
            for (int a = 0; a < areaNames[s].length; a++) {
                areaNames[s][a] = String.valueOf(a + 1);
            }
            for (int i = 1; i < STAGES[s].length; i++) {
                defs.addElement(definition(STAGES[s][i]));
            }
        }
        unitDefinitions = new UnitDefinition[defs.size()];
        defs.copyInto(unitDefinitions);
        try {
            unitSprites[0] = Button.load(canvas.resourcePath + "sword.anu", false, ResourceLoader.get());
            unitSprites[1] = Button.load(canvas.resourcePath + "sun.anu", false, ResourceLoader.get());
        } catch (Exception e) {
            e.printStackTrace();
        }
        enemies = new NodeList();
    }

    /**
     * An enemy type's template by its tier: hit points, skills (id = type * 10 + n, the
     * animation, dash, reach in descending order, chance) and its type as the boss-bar name.
     */
    private static UnitDefinition definition(int type) {
        int tier = type % 100 < 51 ? 0 : type % 100 < 81 ? 1 : 2;
        int id = type * 10;
        UnitDefinition.Skill[] skills;
        if (tier == 0) {
            skills = new UnitDefinition.Skill[] {new UnitDefinition.Skill(id + 1, 10, 7, 0, 40, 40)};
        } else if (tier == 1) {
            skills = new UnitDefinition.Skill[] {new UnitDefinition.Skill(id + 2, 20, 8, 0, 90, 30),
                    new UnitDefinition.Skill(id + 1, 15, 7, 0, 40, 50)};
        } else {
            skills = new UnitDefinition.Skill[] {new UnitDefinition.Skill(id + 1, 30, 9, 60, 120, 20),
                    new UnitDefinition.Skill(id + 2, 25, 8, 0, 80, 30),
                    new UnitDefinition.Skill(id + 3, 40, 7, 0, 40, 50)};
        }
        int hitPoints = new int[] {100, 300, type == 981 || type == 982 ? 3000 : 1500}[tier];
        return new UnitDefinition(type, 0, 0, hitPoints, 0, String.valueOf(type), skills);
    }

    /**
     * Builds the chosen stage: lays out its areas, places the hero in the first one, and its
     * enemies, groups, pickups and story trigger.
     */
    public void load(int stage) {
        reset();
        enemies = new NodeList();
        items.removeAllElements();
        try {
            maps[0] = Button.load(canvas.resourcePath + "map.anu", false, ResourceLoader.get());
        } catch (Exception e) {
            e.printStackTrace();
        }
        GameCanvas.mapSprite = new Panel(maps[0], 0, 0);
        int[] st = STAGES[stage];
        stageTypes = st;
        int k = st[0];
        layOut(k, stage % 2 == 0 ? GameCanvas.roadCoords : GameCanvas.roadCoords2);
        visitedAreas = new boolean[k];
        visitedAreas[0] = true;
        GameCanvas.mapCurrent = 0;
        hero.setup(0, 0, tileX(0, START_TILE), tileY(0, START_TILE));
        follow();

        guards = new Unit2(new Unit(0, 0, new int[0], new int[0]), new Unit[0], new Unit2.Link[0], null);
        guards.state = 2;
        enemyCounts = new int[k];
        placedEnemies = new Enemy[k][];
        pickupCounts = new int[k];
        groupCounts = new int[k];
        groupMemberCounts = new int[k][];
        groupTailCounts = new int[k][];
        spawnEntries = new Enemy[k][];
        Vector groupList = new Vector();
        for (int a = 0; a < k; a++) {
            int[] types = a == 0 ? new int[0] : a == k - 1 ? sub(st, 4, st.length - 4) : sub(st, 1, 2);
            placedEnemies[a] = new Enemy[types.length];
            enemyCounts[a] = types.length;
            for (int j = 0; j < types.length; j++) {
                placedEnemies[a][j] = new Enemy(types[j], 0);
                spawn(types[j], guards, a);
            }
            Vector entries = new Vector();
            if (a > 0) {
                int kind = a % 2 == 1 ? BREAD : POTION;
                entries.addElement(new Enemy(kind, 0));
                int t = freeTile(a);
                drop(kind, tileX(a, t), tileY(a, t), 1);
            }
            pickupCounts[a] = entries.size();
            boolean grouped = a > 0 && a < k - 1;
            groupCounts[a] = grouped ? 1 : 0;
            groupMemberCounts[a] = new int[groupCounts[a]];
            groupTailCounts[a] = new int[groupCounts[a]];
            if (grouped) {
                // 3 members, then waves of 2 at once and 2 more 4 s later: 7 enemies in all
                Unit unit = new Unit(groupList.size() + 1, 7, new int[] {0, 4000}, new int[] {2, 2});
                unit.type = st[1];
                Unit2 group = new Unit2(unit, new Unit[] {unit}, new Unit2.Link[0],
                        new Unit2.Zone(areaX(a), areaY(a), AREA, AREA));
                groupList.addElement(group);
                entries.addElement(new Enemy(0, unit.id));
                entries.addElement(new Enemy(0, 0));
                for (int i = 1; i <= 3; i++) {
                    entries.addElement(new Enemy(st[i], unit.id));
                    spawn(st[i], group, a);
                }
                for (int i = 0; i < 4; i++) {
                    entries.addElement(new Enemy(unit.type, unit.id));
                }
                groupMemberCounts[a][0] = 3;
                groupTailCounts[a][0] = 4;
            }
            spawnEntries[a] = new Enemy[entries.size()];
            entries.copyInto(spawnEntries[a]);
        }
        groups = new Unit2[groupList.size()];
        groupList.copyInto(groups);
        groupStates = new int[groups.length];
        // the stage's story starts when the hero first hits its (first) boss
        triggerType = st[4];
        triggerHp = unitDefinitions[kindOf(st[4])].baseHp * canvas.difficultyFactors[canvas.difficulty];
        triggerStage = stage + 1;
        unitTypes = new Unit[groups.length];
        unitTypeIds = new int[groups.length];
        for (int i = 0; i < groups.length; i++) {
            unitTypes[i] = groups[i].definition;
            unitTypeIds[i] = unitTypes[i].id;
        }
        canvas.updateFlags();
        refresh();
    }

    private static int[] sub(int[] a, int from, int n) {
        int[] r = new int[n];
        System.arraycopy(a, from, r, 0, n);
        return r;
    }

    /**
     * Puts k areas on the grid, each after the first beside a random one already placed and
     * joined to it, and gives each area its floor tiles (from one of the two rows of floors)
     * and its rocks (one random group of mapLayout's cells, never on a circle, beside one or
     * on the start tile).
     */
    void layOut(int k, int[][] floors) {
        areaCells = new int[k];
        links = new int[k][4];
        for (int i = 0; i < cellAreas.length; i++) {
            cellAreas[i] = -1;
        }
        areaCells[0] = Font.randomInt(0, cellAreas.length - 1);
        cellAreas[areaCells[0]] = 0;
        for (int a = 0; a < k; a++) {
            links[a][0] = links[a][1] = links[a][2] = links[a][3] = -1;
        }
        int[] choices = new int[4 * k];
        for (int a = 1; a < k; a++) {
            int n = 0;
            for (int b = 0; b < a; b++) {
                for (int d = 0; d < 4; d++) {
                    int c = neighbour(areaCells[b], d);
                    if (c >= 0 && cellAreas[c] < 0) {
                        choices[n++] = b * 4 + d;
                    }
                }
            }
            int pick = choices[Font.randomInt(0, n - 1)];
            int b = pick / 4;
            int d = pick % 4;
            areaCells[a] = neighbour(areaCells[b], d);
            cellAreas[areaCells[a]] = a;
            links[b][d] = a;
            links[a][(d + 2) % 4] = b;
        }
        bossArea = k - 1;
        for (int a = 0; a < k; a++) {
            int[][] tiles = GameCanvas.tileData[a];
            int[][] layout = GameCanvas.mapLayout[Font.randomInt(0, 1)];
            int[] rocks = layout[Font.randomInt(0, layout.length - 1)];
            for (int t = 0; t < tiles.length; t++) {
                tiles[t][0] = floors[Font.randomInt(0, floors.length - 1)][Font.randomInt(0, floors[0].length - 1)];
                tiles[t][1] = 0;
            }
            for (int i = 0; i < rocks.length; i++) {
                int t = rocks[i] - 1;
                if (t != START_TILE && GameCanvas.indexOf(t, PORTAL_TILES) < 0
                        && GameCanvas.indexOf(t, ARRIVAL_TILES) < 0) {
                    tiles[t][1] = 1;
                }
            }
        }
    }

    /** the cell beside a cell toward direction d (up, right, down, left), or -1 off the grid */
    static int neighbour(int cell, int d) {
        int r = cell / SIDE + (d == 2 ? 1 : d == 0 ? -1 : 0);
        int c = cell % SIDE + (d == 1 ? 1 : d == 3 ? -1 : 0);
        return r < 0 || c < 0 || r >= SIDE || c >= SIDE ? -1 : r * SIDE + c;
    }

    int areaX(int a) {
        return areaCells[a] % SIDE * STRIDE;
    }

    int areaY(int a) {
        return areaCells[a] / SIDE * STRIDE;
    }

    /** where a body standing on tile t of area a has its feet: the tile's bottom middle */
    int tileX(int a, int t) {
        return areaX(a) + GameCanvas.tileGrid[0][t % SIDE] + TILE / 2;
    }

    int tileY(int a, int t) {
        return areaY(a) + GameCanvas.tileGrid[1][t / SIDE + 1];
    }

    /** the area holding the point, or -1 */
    int areaAt(int x, int y) {
        if (x < 0 || y < 0 || x >= SIDE * STRIDE || y >= SIDE * STRIDE || x % STRIDE >= AREA || y % STRIDE >= AREA) {
            return -1;
        }
        return cellAreas[y / STRIDE * SIDE + x / STRIDE];
    }

    /** the area a node stands in */
    int areaOf(Node node) {
        return areaAt(node.screenX, node.screenY - 1);
    }

    /** a random tile of area a with no rock, circle or start on it */
    private int freeTile(int a) {
        int t;
        do {
            t = Font.randomInt(0, SIDE * SIDE - 1);
        } while (GameCanvas.tileData[a][t][1] != 0 || t == START_TILE || GameCanvas.indexOf(t, PORTAL_TILES) >= 0
                || GameCanvas.indexOf(t, ARRIVAL_TILES) >= 0);
        return t;
    }

    private int kindOf(int type) {
        for (int i = 1; i < unitDefinitions.length; i++) {
            if (unitDefinitions[i].type == type) {
                return i;
            }
        }
        return -1;
    }

    /** places one enemy of a type in area a; its boss icon is its type's place in the stage list */
    private void spawn(int type, Unit2 unit, int a) {
        Player enemy = new Player(canvas, this);
        int t = freeTile(a);
        enemy.setup(kindOf(type), 1, tileX(a, t), tileY(a, t));
        enemy.unit = unit;
        enemy.groupId = GameCanvas.indexOf(type, stageTypes);
        enemy.level = 0;
        enemies.add(enemy);
    }

    /** the hero's limits: every two of the first and second collectibles raise them, up to ten */
    public void initHero() {
        unitDefinitions[0].hitPoints = heroHitPoints + Math.min(canvas.eyeCount, 10) / 2 * heroHitPointStep;
        unitDefinitions[0].maxMp = heroMana + Math.min(canvas.featherCount, 10) / 2 * heroManaStep;
    }

    /**
     * Advances the hero and the enemies of the hero's area (the others wait), then, in play, the
     * waves of the engaged groups whose turn has come, the pick-ups and the combo timeout.
     */
    public void update(int ms) {
        hero.update((long) ms);
        for (Node node = enemies.getFirst(); node != null; ) {
            Node previous = node.getPrevious();
            if (areaOf(node) == GameCanvas.mapCurrent) {
                node.update((long) ms);
            }
            node = previous;
        }
        follow();
        if (canvas.playContext != GameCanvas.MODE_GAME) {
            return;
        }
        for (int i = 0; i < groups.length; i++) {
            Unit unit = groups[i].spawners[0];
            while (groups[i].state == 2 && unit.waveIndex < unit.waveTriggers.length) {
                if (unit.waveTriggers[unit.waveIndex] > 0) {
                    unit.waveTriggers[unit.waveIndex] = Math.max(0, unit.waveTriggers[unit.waveIndex] - ms);
                    if (unit.waveTriggers[unit.waveIndex] > 0) {
                        break;
                    }
                }
                for (int m = 0; m < unit.waveCounts[unit.waveIndex]; m++) {
                    spawnMember(groups[i]);
                }
                unit.waveIndex++;
            }
        }
        for (int i = items.size() - 1; i >= 0; i--) {
            int[] item = (int[]) items.elementAt(i);
            if (Math.abs(item[1] - hero.screenX) <= TILE / 2 && Math.abs(item[2] - hero.screenY) <= TILE / 2) {
                items.removeElementAt(i);
                pickUp(item[0], item[3]);
            }
        }
        if (canvas.comboHits > 0 && System.currentTimeMillis() - canvas.lastHitTime > canvas.comboWindow) {
            canvas.comboHits = 0;
        }
    }

    /** the hero takes an item: its effect and its line in the pick-up log */
    void pickUp(int kind, int amount) {
        Player h = hero;
        String text = canvas.rewardTexts[kind];
        boolean raised = false;
        if (kind == BREAD) {
            canvas.breadCount = Math.min(99, canvas.breadCount + amount);
        } else if (kind == BREAD + 1) {
            h.hp = Math.min(h.data.hitPoints, h.hp + h.data.hitPoints / 2);
        } else if (kind == BREAD + 2) {
            h.hp = h.data.hitPoints;
        } else if (kind == POTION) {
            canvas.potionCount = Math.min(99, canvas.potionCount + amount);
        } else if (kind == POTION + 1) {
            h.mp = Math.min(h.data.maxMp, h.mp + h.data.maxMp / 2);
        } else if (kind == POTION + 2) {
            h.mp = h.data.maxMp;
        } else if (kind == BERSERK) {
            canvas.berserkLeft += 30000L;
            canvas.berserkTotal += 30000L;
            h.showEffect = true;
            canvas.berserkSeconds = (int) (canvas.berserkLeft / 1000L);
            canvas.berserkTotalSeconds = (int) (canvas.berserkTotal / 1000L);
        } else if (kind == EYE || kind == FEATHER) {
            int before = kind == EYE ? canvas.eyeCount : canvas.featherCount;
            if (kind == EYE) {
                canvas.eyeCount += amount;
            } else {
                canvas.featherCount += amount;
            }
            raised = Math.min(before + amount, 10) / 2 > Math.min(before, 10) / 2;
        } else if (kind == FLAME) {
            canvas.flameCount += amount;
        } else if (kind == SOULS) {
            canvas.gold += amount;
            text += amount;
        }
        log(text);
        if (raised) {
            log(canvas.collectTexts[kind - EYE]);
            initHero();
        }
        canvas.updateFlags();
    }

    /** adds a line to the canvas's pick-up log, dropping the oldest when it is full */
    private void log(String text) {
        canvas.logLines[canvas.logTail] = text;
        canvas.logTimes[canvas.logTail] = System.currentTimeMillis();
        canvas.logTail = (canvas.logTail + 1) % canvas.logLines.length;
        if (canvas.logTail == canvas.logHead) {
            canvas.logHead = (canvas.logHead + 1) % canvas.logLines.length;
        }
    }

    private void drop(int kind, int x, int y, int amount) {
        items.addElement(new int[] {kind, x, y, amount});
    }

    /**
     * Draws the hero's area, shaken: its floor tiles, rocks and magic circles, the items on it,
     * the hero and the enemies by depth, then the flash over all.
     */
    public void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        int a = GameCanvas.mapCurrent;
        int x0 = areaX(a) - cameraX + offsetX + shakeX;
        int y0 = areaY(a) - cameraY + offsetY + shakeY;
        g.setColor(0x405030);
        g.fillRect(x0, y0, AREA, AREA);
        Panel tiles = GameCanvas.mapSprite;
        for (int t = 0; t < SIDE * SIDE; t++) {
            int x = x0 + GameCanvas.tileGrid[0][t % SIDE];
            int y = y0 + GameCanvas.tileGrid[1][t / SIDE];
            tiles.setFrame(GameCanvas.tileData[a][t][0], false, true);
            tiles.draw(g, x, y);
            if (GameCanvas.tileData[a][t][1] != 0) {
                g.setColor(0x706860);
                g.fillRect(x + 2, y + 2, TILE - 4, TILE - 4);
            }
        }
        g.setColor(0x60A0FF);
        for (int d = 0; d < 4; d++) {
            if (links[a][d] >= 0) {
                int t = PORTAL_TILES[d];
                g.drawArc(x0 + GameCanvas.tileGrid[0][t % SIDE] + 4, y0 + GameCanvas.tileGrid[1][t / SIDE] + 10,
                        TILE - 8, TILE - 20, 0, 360);
            }
        }
        for (int i = 0; i < items.size(); i++) {
            int[] item = (int[]) items.elementAt(i);
            if (areaAt(item[1], item[2] - 1) == a) {
                g.setColor(item[0] == SOULS ? 0x80FFFF : item[0] >= EYE ? 0xFF80FF : 0xFFFF80);
                g.fillRect(item[1] - cameraX + offsetX + shakeX - 3, item[2] - cameraY + offsetY + shakeY - 6, 6, 6);
            }
        }
        for (int i = 0; i < order.length; i++) {
            order[i].paint(g, cameraX - offsetX, cameraY - offsetY);
        }
        if (flashOn) {
            g.setColor(flashColor);
            g.fillRect(0, 0, width, height);
        }
    }

    /**
     * The minimap: the areas on the 3 x 3 cells around the hero's, centred on (x, y): unexplored
     * ones grey, explored ones white, the boss's red, the joins between them, and the hero.
     */
    public void drawMinimap(Graphics g, int x, int y) {
        int cell = areaCells[GameCanvas.mapCurrent];
        int step = iconWidth + iconGap;
        int stepY = iconHeight + iconGap;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int r = cell / SIDE + dy;
                int c = cell % SIDE + dx;
                int a = r < 0 || c < 0 || r >= SIDE || c >= SIDE ? -1 : cellAreas[r * SIDE + c];
                if (a < 0) {
                    continue;
                }
                int left = x + dx * step - iconWidth / 2;
                int top = y + dy * stepY - iconHeight / 2;
                g.setColor(a == bossArea ? 0xBB0000 : visitedAreas[a] ? 0xFFFFFF : 0x808080);
                g.fillRect(left, top, iconWidth, iconHeight);
                g.setColor(0x60A0FF);
                if (links[a][1] >= 0 && dx < 1) {
                    g.fillRect(left + iconWidth, top + iconHeight / 2 - 1, iconGap, 2);
                }
                if (links[a][2] >= 0 && dy < 1) {
                    g.fillRect(left + iconWidth / 2 - 1, top + iconHeight, 2, iconGap);
                }
            }
        }
        g.setColor(0xFFCC00);
        g.fillRect(x - 2, y - 2, 4, 4);
    }

    /** sorts the hero and the enemies of the hero's area by depth, the order draw paints them in */
    public void refresh() {
        Vector list = new Vector();
        byDepth(list, hero);
        for (Node node = enemies.getFirst(); node != null; node = node.getPrevious()) {
            if (areaOf(node) == GameCanvas.mapCurrent) {
                byDepth(list, node);
            }
        }
        Player[] sorted = new Player[list.size()];
        list.copyInto(sorted);
        order = sorted;
    }

    private static void byDepth(Vector list, Node node) {
        int i = list.size();
        while (i > 0 && ((Node) list.elementAt(i - 1)).screenY > node.screenY) {
            i--;
        }
        list.insertElementAt(node, i);
    }

    /** a box (feet at its bottom) is blocked unless it lies within one area and off its rocks */
    public boolean isBlocked(Node node, int left, int top, int w, int h) {
        int a = areaAt(left + w / 2, top + h - 1);
        if (a < 0) {
            return true;
        }
        int x = left - areaX(a);
        int y = top - areaY(a);
        if (x < 0 || y < 0 || x + w > AREA || y + h > AREA) {
            return true;
        }
        for (int r = y / TILE; r <= (y + h - 1) / TILE; r++) {
            for (int c = x / TILE; c <= (x + w - 1) / TILE; c++) {
                if (GameCanvas.tileData[a][r * SIDE + c][1] != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** the hero moved: walking onto a magic circle takes it to the joined area */
    public void nodeMoved(int x, int y, int dirX, int dirY) {
        if (hero.state != 2) {
            return;
        }
        int a = areaAt(x, y - 1);
        int t = (y - 1 - areaY(a)) / TILE * SIDE + (x - areaX(a)) / TILE;
        for (int d = 0; d < 4; d++) {
            if (links[a][d] >= 0 && t == PORTAL_TILES[d]) {
                int b = links[a][d];
                int arrival = ARRIVAL_TILES[(d + 2) % 4];
                hero.setPosition(tileX(b, arrival), tileY(b, arrival));
                visitedAreas[b] = true;
                GameCanvas.mapCurrent = b;
                refresh();
                break;
            }
        }
    }

    /** the hero stands still: nothing to do, the circles take it only while it walks */
    public void nodeStopped(Node node) {
    }

    /** the camera shows the hero's area whole, below the HUD; scripts pan it themselves */
    private void follow() {
        if (canvas.playContext != GameCanvas.MODE_DIALOG) {
            cameraX = areaX(GameCanvas.mapCurrent);
            cameraY = areaY(GameCanvas.mapCurrent) - (height - AREA) / 2;
        }
    }

    public void strike(Player attacker, int band) {
        attacker.critical = rollCritical();
        for (Node node = enemies.getFirst(); node != null; node = node.getPrevious()) {
            Player target = (Player) node;
            if (target.hp > 0 && areaOf(target) == GameCanvas.mapCurrent
                    && Math.abs(target.screenY - attacker.screenY) < band) {
                for (int j = 0; j < attacker.anim.renderer.rectCount(); j++) {
                    int[] r = attacker.anim.renderer.rect(j);
                    if (target.intersectsHitArea(attacker.screenX + r[0], attacker.screenY + r[1], r[2], r[3])) {
                        hit(attacker, target);
                        break;
                    }
                }
            }
        }
    }

    /** the burst or the demon form's blast: every enemy within its range of the attacker */
    public void skillStrike(Player attacker, int extra, int levelIdx) {
        int range = (attacker.state == 13 ? secondUpgradeBase : thirdUpgradeBase) + (extra << 1);
        attacker.critical = rollCritical();
        for (Node node = enemies.getFirst(); node != null; node = node.getPrevious()) {
            Player target = (Player) node;
            if (target.hp > 0 && areaOf(target) == GameCanvas.mapCurrent
                    && Math.abs(target.screenX - attacker.screenX) <= range
                    && Math.abs(target.screenY - attacker.screenY) <= range) {
                hit(attacker, target);
            }
        }
    }

    /** the heavy-hit roll: the base chance plus one per third collectible, doubled in berserk */
    private boolean rollCritical() {
        int chance = critChance + canvas.flameCount;
        if (hero.showEffect) {
            chance <<= 1;
        }
        return Font.randomInt(1, 100) <= chance;
    }

    /**
     * The hero's hit on an enemy, as Player's enemy hits on the hero: the target turns to the
     * attacker and takes the hit the attack's hit strength gives; its update then counts the damage.
     * Each hit within the canvas's comboWindow of the last one adds to the combo.
     */
    private void hit(Player attacker, Player target) {
        if (target.screenX > attacker.screenX) {
            target.newFacing = 2;
        } else if (target.screenX < attacker.screenX) {
            target.newFacing = 1;
        }
        target.facing = target.newFacing;
        if (attacker.anim.hitStrength == 1) {
            target.state = target.state == 4 ? 5 : 3;
        } else if (attacker.anim.hitStrength == 2) {
            target.state = 4;
        } else if (attacker.anim.hitStrength == 3) {
            target.state = 5;
        }
        target.pending = false;
        target.setVelocity(0, 0);
        target.knockbackMode = target.screenY < attacker.screenY - 3 ? 4 : target.screenY > attacker.screenY + 3 ? 3 : 0;
        target.target = attacker;
        long now = System.currentTimeMillis();
        if (now - canvas.lastHitTime > canvas.comboWindow) {
            canvas.comboHits = 0;
        }
        canvas.comboHits++;
        canvas.lastHitTime = now;
        if (canvas.comboHits > canvas.bestCombo) {
            canvas.bestCombo = canvas.comboHits;
        }
        comboCount++;
    }

    /** one member of a group: its spawner's type, somewhere in the group's zone */
    public void spawnMember(Unit2 group) {
        spawn(group.spawners[0].type, group, areaAt(group.zone.x, group.zone.y));
    }

    public void groupsChanged() {
        // the members share their group, so they turn on the hero together; nothing more to do
    }

    /**
     * An enemy's death animation ended: it leaves the field and drops, where it stood, its souls,
     * by chance an item, and, for the types that hold them, the collectibles in stock (as many of
     * each as the difficulty's multiplier, while the stock lasts).
     */
    public void remove(Node node) {
        enemies.remove(node);
        killCount++;
        Player enemy = (Player) node;
        int x = enemy.screenX;
        int y = enemy.screenY;
        drop(SOULS, x, y, soulDrops[enemy.isLowTier() ? 0 : enemy.isMidTier() ? 1 : 2]);
        int roll = Font.randomInt(1, 100);
        for (int kind = 0; kind < dropChances.length; kind++) {
            roll -= dropChances[kind];
            if (roll <= 0) {
                drop(kind, x, y, 1);
                break;
            }
        }
        int i = GameCanvas.indexOf(enemy.type, canvas.dropEnemyTypes);
        for (int c = 0; i >= 0 && c < 3; c++) {
            int n = Math.min(canvas.dropStocks[i][c], canvas.difficultyFactors[canvas.difficulty]);
            if (n > 0) {
                canvas.dropStocks[i][c] -= n;
                drop(EYE + c, x, y, n);
            }
        }
    }

    /** ends the screen effects of a stage */
    public void stop() {
        shakeX = 0;
        shakeY = 0;
        flashOn = false;
    }

    /** frees the field's nodes and items; the stage tables stay for the rating */
    public void release() {
        enemies = new NodeList();
        items.removeAllElements();
        order = new Player[0];
        GameCanvas.mapSprite = null;
    }

    /** saves the progress of a stage left midway: the collectibles, souls, upgrades */
    public void saveProgress() {
        canvas.saveRecords(0);
        canvas.saveRecords(1);
    }

    /** clears what a stage's play leaves behind: the boss flag, the trigger, the effects */
    public void reset() {
        bossesDefeated = false;
        triggerType = 0;
        triggerHp = -1;
        triggerStage = 0;
        stop();
    }

    public static boolean isCountedType(int type) {
        return type > 100 && type < 10001;
    }

    /** A story script: the lines that Dialog.show runs one by one. */
    public static final class Script {
        public int[] lines;

        public Script(int[] lines) {
            this.lines = lines;
        }
    }

    /** A line of the dialog box: its portrait (0 for none) and its text. */
    public static final class Entry {
        public int portrait;
        public String text;

        public Entry(int portrait, String text) {
            this.portrait = portrait;
            this.text = text;
        }
    }
}
