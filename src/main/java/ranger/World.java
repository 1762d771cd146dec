package ranger;

import engine.anim.data.Button;
import javax.microedition.lcdui.Graphics;

/**
 * The field of a stage: its map, the hero and the enemies, the camera, and the tables that the
 * combat, upgrade and rating code read.
 */
public final class World {

    private final GameCanvas canvas;
    private final int width;
    private final int height;

    public Player hero;
    public NodeList enemies;
    public Button[] maps = new Button[1];
    public Button[] unitSprites;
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
    public int heroHalfHeight = 40;
    public int heroFootHeight = 50;
    public int heroSpeedX = 60;
    public int heroSpeedY = 40;
    public int firstTypeHalfWidth = 10;
    public int firstTypeHalfHeight = 40;
    public int firstTypeFootHeight = 50;
    public int firstTypeSpeedX = 30;
    public int enemySpeedY = 20;
    public int middleTypeHalfWidth = 14;
    public int middleTypeHalfHeight = 50;
    public int middleTypeFootHeight = 60;
    public int middleTypeSpeedX = 30;
    public int middleTypeSpeedY = 20;
    public int lastTypeHalfWidth = 20;
    public int lastTypeHalfHeight = 60;
    public int lastTypeFootHeight = 70;
    public int lastTypeSpeedX = 30;
    public int lastTypeSpeedY = 20;
    public int baseFrameDelay = 60;
    public int baseMoveDelay = 20;
    public int baseActionDelay = 30;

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
    public int gainDivisor = 4;
    public int[] turretCosts = {60, 60, 65, 65, 70, 70, 75, 75, 80, 80};
    public int[] bombCosts = {100, 100, 105, 105, 110, 110, 115, 115, 120, 120};
    public int[] levelThresholds = turretCosts;
    public int[] firstUpgradeValues = skill1Damage;
    public int firstUpgradeBase = critBase;
    public int firstUpgradeStep = critPerLevel;
    public int[] secondUpgradeValues = skill2Damage;
    public int secondUpgradeBase = 60;
    public int secondUpgradeStep = skill2Reach;
    public int[] thirdUpgradeValues = skill3Damage;
    public int thirdUpgradeBase = 60;
    public int thirdUpgradeStep = skill3Reach;
    public int maxRange = 20;
    public boolean returnToZone = true;
    public boolean groupsEnabled = true;
    public int triggerType;
    public int triggerHp = -1;
    public int triggerStage;
    public boolean bossesDefeated;
    public int killCount;
    public int comboCount;

    // --- groups and events ---
    public Unit2[] groups = new Unit2[0];
    public int[] groupStates = new int[0];
    public int[] eventIds = new int[0];
    public int[] ignoredIds = new int[0];
    public Script[] dialogScripts = new Script[0];
    public Entry[] dialogs = new Entry[0];

    // --- the stage's areas, read by the rating ---
    public String[][] areaNames;
    public boolean[] visitedAreas = new boolean[0];
    public int[] enemyCounts;
    public Enemy[][] placedEnemies;
    public int[] pickupCounts;
    public int[] groupCounts;
    public int[][] groupMemberCounts;
    public int[][] groupTailCounts;
    public Enemy[][] spawnEntries;
    public Unit[] unitTypes;
    public int[] unitTypeIds;

    public World(GameCanvas canvas, int width, int height) {
        this.canvas = canvas;
        this.width = width;
        this.height = height;
        unitDefinitions = new UnitDefinition[] {new UnitDefinition(1, 500, 300, 0, 0, "", null)};
        unitSprites = new Button[1];
        areaNames = new String[9][1];
        enemies = new NodeList();
    }

    /**
     * Builds the stage and difficulty chosen in the menus and places the hero.
     */
    public void load(int stage, int difficulty) {
        enemies = new NodeList();
        visitedAreas = new boolean[areaNames[stage].length];
        visitedAreas[0] = true;
        hero.setup(0, 0, width / 2, height / 2);
        cameraX = 0;
        cameraY = 0;
    }

    public void initHero() {
    }

    public void update(int ms) {
        hero.update((long) ms);
        for (Node node = enemies.getFirst(); node != null; node = node.getPrevious()) {
            node.update((long) ms);
        }
    }

    public void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        for (Node node = enemies.getFirst(); node != null; node = node.getPrevious()) {
            node.paint(g, cameraX - offsetX, cameraY - offsetY);
        }
        hero.paint(g, cameraX - offsetX, cameraY - offsetY);
        if (flashOn) {
            g.setColor(flashColor);
            g.fillRect(0, 0, width, height);
        }
    }

    public void drawIndicator(Graphics g, int x, int y) {
    }

    public void refresh() {
    }

    public boolean isBlocked(Node node, int left, int top, int w, int h) {
        return left < 0 || top < 0 || left + w > width || top + h > height;
    }

    public void nodeMoved(int x, int y, int dirX, int dirY) {
    }

    public void nodeStopped(Node node) {
    }

    public void strike(Player attacker, int band) {
    }

    public void skillStrike(Player attacker, int extra, int levelIdx) {
    }

    public void spawnMember(Unit2 group) {
    }

    public void groupsChanged() {
    }

    public void remove(Node node) {
        enemies.remove(node);
    }

    public void stop() {
    }

    public void release() {
        enemies = new NodeList();
    }

    public void saveProgress() {
    }

    public void reset() {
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
