package ranger;

import engine.gfx.sprite.Button;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布，同时作为运行线程的任务
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static GameCanvas instance;
    private Ranger host_;
    public World world;
    public Controller controller;
    private boolean running_;
    private Image backImage_;
    private Graphics backGraphics_;
    private Image backgroundImage_;
    public Loader loader;

    private static int idCounter;
    private int subState;
    private static int STATE_GAME;
    private static int STATE_MENU;
    public int score;
    private static int SCREEN_SPLASH;
    private static int SCREEN_LOGO;
    private static int SCREEN_INTRO;
    private static int SCREEN_HELP;
    private static int SCREEN_LOADING;
    private static int SCREEN_PLAYER_SELECT;
    private static int SCREEN_PLAYER_CONFIRM;
    private static int SCREEN_RANKING;
    private static int SCREEN_RESULT;
    private static int SCREEN_UNUSED;
    private static int SCREEN_STATUS;
    private static int SCREEN_ITEM_LIST;
    private static int SCREEN_DETAIL_A;
    private static int SCREEN_DETAIL_B;
    private static int SCREEN_DETAIL_C;
    private static int SCREEN_SKILL;
    private static int SCREEN_EQUIP;
    private static int SCREEN_SHOP;
    private static int SCREEN_SETTINGS;
    private static int SCREEN_MISSION;
    private static int SCREEN_REWARD;
    private static int SCREEN_BLANK_A;
    private static int SCREEN_BLANK_B;
    /**
     * Blank final, assigned once in the static block rather than here. It is not a compile-time
     * constant, so it cannot be a switch case label, and other classes read its value at run time
     * instead of inlining it.
     */
    public static final int MODE_SPLASH;
    private static int SCREEN_MESSAGE;
    /**
     * Blank final like MODE_SPLASH. The static block fixes its value at 28.
     */
    public static final int MODE_MENU;
    private static int SCREEN_TITLE;
    private int itemIndex;
    private int fontSize = 7;
    public int stage;
    private int choiceIndex;
    private int choiceCount = 3;
    private int equipCursor;
    private int equipCount = 4;
    private int optionIndex;
    private int maxLives = 2;
    private int itemIndex2;
    public int difficulty = 3;
    private int equipIndex;
    private int equipCount2 = 3;
    private int infoIndex;
    private int menuCols = 3;
    private int helpIndex;
    private int helpCount = 5;
    public Button bgSprite;
    public Panel fontSprite;
    public Button bannerFile;
    public Panel bannerLayer;
    public Panel cursorSprite;
    public Panel buyPanel;
    public Panel confirmPanel;
    private boolean confirmed;
    private Button bonusImages;
    public Panel infoPanel;
    private Panel framePanel;
    private Panel menuPanelC;
    private Panel menuPanelD;
    public Button backButton;
    public Panel iconSprite;
    public Panel iconSpriteB;
    public Panel closeButton;
    private Panel bonusFrame;
    private Button mainImages;
    private Panel loadPanel;
    private Panel overlayPanel;
    private Panel progressPanel;
    private Panel footerPanel;
    private Panel hintPanel;
    private boolean menuFlag;
    private boolean panelFlag;
    private boolean tipFlag;
    private boolean autoSave;
    private Button headImages;
    private Panel headFrame;
    public Button addImages;
    public Button equipButton;
    public Button cursorFile;
    public Panel cursorLayer;
    private long lastTick;
    public int mode;
    public int frameCount;
    public int direction;
    private int animFrame;
    private int[] hpValues;
    private int[] mpValues;
    private int[] atkValues;
    private int[] defValues;
    public int bestScore;
    private static int idFlag;
    /**
     * Blank final like MODE_SPLASH. The static block fixes its value at 31, between idFlag (30)
     * and idIcon (32).
     */
    public static final int MODE_GAME;
    private static int idIcon;
    /**
     * Blank final. The static block gives it 33, the highest id assigned.
     */
    public static final int BEST_SCORE_KEY;
    public int coins;
    private int damage;
    private String pendingSoundA;
    private String pendingSoundB;
    private int buyChoice;
    public int[] counts;
    private int[] popupValues;
    private String[] promoteTexts = {"\u60f3\u8981\u7ee7\u7eed\u5192\u9669,\u63a2\u7d22\u66f4\u591a\u4f0a\u6bd4\u5229\u4e9a\u7684\u79d8\u5bc6,\u8bf7\u6fc0\u6d3b\u6b63\u7248\u6e38\u620f,\u5f00\u542f\u5168\u90e8\u5267\u60c5!\u53ea\u97004\u5143,\u53d1\u90014\u6761\u77ed\u4fe1,1\u5143/\u6761,\u4e0d\u542b\u901a\u4fe1\u8d39,\u540c\u65f6\u8d60\u9001\u8865\u5145\u4f53\u529b\u7684\u9762\u530520\u4e2a,\u4ee5\u53ca\u8865\u5145\u9b54\u6cd5\u7684\u5c0f\u9b54\u836f20\u74f6!\u5e76\u7279\u522b\u4f53\u9a8c\u72c2\u66b4\u72b6\u60015\u5206\u949f!",
            "\u60f3\u8981\u539f\u5730\u6ee1\u4f53\u529b\u6ee1\u9b54\u6cd5\u590d\u6d3b\u7ee7\u7eed\u6311\u6218?\u8fd8\u53ef\u989d\u5916\u5f97\u52301\u6b21\u590d\u6d3b\u673a\u4f1a!\u4e0b\u6b21\u6b7b\u4ea1\u81ea\u52a8\u590d\u6d3b!\n\n\u53ea\u97002\u5143,\u53d1\u90012\u6761\u77ed\u4fe1,1\u5143/\u6761,\u4e0d\u542b\u901a\u4fe1\u8d39,\u7acb\u5373\u539f\u5730\u590d\u6d3b\u5e76\u989d\u5916\u5f97\u52301\u6b21\u590d\u6d3b\u673a\u4f1a!\u70b9\u64ad\u6210\u529f\u8d85\u503c\u8d60\u9001\u9b42\u9b441000\u70b9,\u8865\u5145\u4f53\u529b\u7684\u9762\u530510\u4e2a,\u4ee5\u53ca\u8865\u5145\u9b54\u6cd5\u7684\u5c0f\u9b54\u836f10\u74f6!\u540c\u65f6\u8d60\u9001\u72c2\u66b4\u65f6\u95f43\u5206\u949f!"};
    private String notice = "\u6e38\u620f\u7531 share.example \u6fc0\u6d3b\u5206\u4eab\uff0c\u653e\u5fc3\u4f7f\u7528\uff01\u6b22\u8fce\u5149\u4e34\u4e0b\u8f7d\u66f4\u591a\u514d\u8d39\u6e38\u620f\uff01";
    private String emptyText = "";
    private String popupPrefixA = "\u60a8\u5df2\u7ecf\u53d1\u9001";
    private String moneyPrefix = "\u6761\u77ed\u4fe1,\u8fd8\u9700\u53d1\u9001";
    private String moneySuffix = "\u6761\u77ed\u4fe1.";
    private String popupPrefixC = "\u5171\u9700\u53d1\u9001";
    private String popupHint = "\u70b9\u51fb\"\u70b9\u64ad\"\u7ee7\u7eed.";
    private int smsSent;
    private int purchaseCount;
    private String notice2;
    private int noticeIndex;
    private String[] notices;
    public int pendingAction;
    private int dialogPhase;
    private String sendingText = "\u77ed\u4fe1\u53d1\u9001\u4e2d";
    private String popupTextB = "\u4fe1\u606f\u53d1\u9001\u6210\u529f!\u8d2d\u4e70\u8bb0\u5f55\u4fdd\u5b58\u6210\u529f!";
    private int dialogNextStateA;
    private int dialogNextStateB;
    public int[][] itemCosts;
    public int[] bestKills;
    public int[] buttonCodes;
    public int gold;
    public int tickCount;
    public int tickStep;
    public int tickOffset;
    public int cameraX;
    public int cameraY;
    public int targetIndex;
    public int playSeconds;
    public int inputFlags;
    public int stageNo = 1;
    private int enemyCount;
    private int enemyIndex;
    private int spawnTimer;
    private int spawnDelay;
    private int bossTimer;
    private int bossPhase;
    private int waveIndex;
    private int waveCount;
    private int waveTimer;
    private int waveDelay;
    private int spawnX;
    private int spawnY;
    public boolean isTouch;
    public boolean isPaused;
    public boolean isDead;
    public boolean flashVisible;
    public int flashFrame;
    public int animFlag;
    public int goldAmount;
    public int comboCount;
    public String flashText;
    public boolean flashExpired;
    public long flashStart;
    private long timeLimit = 2000L;
    /**
     * The three id lists do not overlap, and 13 belongs to none of them: attack 1–6, defense 7–12,
     * magic 14–17.
     */
    private int[] attackIds = {1, 2, 3, 4, 5, 6};
    private int[] defenseIds = {7, 8, 9, 10, 11, 12};
    private int[] magicIds = {14, 15, 16, 17};
    /**
     * Index-aligned with upgradeDoneTexts. Both hold three entries, so an entry added to one must
     * be added to the other.
     */
    private String[] upgradeTexts = {"\u5347\u7ea7\u6b66\u5668,\u666e\u901a\u8fde\u51fb\u4f24\u5bb3\u503c\u63d0\u9ad8!\u91cd\u51fb\u4f24\u5bb3\u63d0\u9ad8!",
            "\u5347\u7ea7\u7206\u6c14,\u7206\u6c14\u653b\u51fb\u4f24\u5bb3\u503c\u63d0\u9ad8!\u7206\u6c14\u8303\u56f4\u589e\u52a0!",
            "\u5347\u7ea7\u9b54\u4eba,\u9b54\u4eba\u8fde\u51fb\u4f24\u5bb3\u503c\u63d0\u9ad8!\u9b54\u7206\u8303\u56f4\u589e\u52a0!"};
    private String[] upgradeDoneTexts = {"\u60a8\u7684\u6b66\u5668\u63d0\u5347\u4e86\u4e00\u4e2a\u7b49\u7ea7,\u666e\u901a\u8fde\u51fb\u4f24\u5bb3\u503c\u63d0\u9ad8!\u91cd\u51fb\u4f24\u5bb3\u63d0\u9ad8!",
            "\u60a8\u7684\u7206\u6c14\u63d0\u5347\u4e86\u4e00\u4e2a\u7b49\u7ea7,\u7206\u6c14\u653b\u51fb\u4f24\u5bb3\u503c\u63d0\u9ad8!\u7206\u6c14\u8303\u56f4\u589e\u52a0!",
            "\u60a8\u7684\u9b54\u4eba\u63d0\u5347\u4e86\u4e00\u4e2a\u7b49\u7ea7,\u9b54\u4eba\u8fde\u51fb\u4f24\u5bb3\u503c\u63d0\u9ad8!\u9b54\u7206\u8303\u56f4\u589e\u52a0!"};
    /**
     * Three entries, indexes 0 to 2. collectTexts has only indexes 0 and 1.
     */
    private String[] rareTexts = {"\u9f99\u4e4b\u773c\u5171\u6709100\u4ef6,\u6bcf\u6536\u96c62\u4ef6\u53ef\u4f7f\u4f53\u529b\u6700\u5927\u503c\u63d0\u5347\u4e00\u4e2a\u7b49\u7ea7!",
            "\u51e4\u4e4b\u7fbd\u5171\u6709100\u4ef6,\u6bcf\u6536\u96c62\u4ef6\u53ef\u4f7f\u9b54\u6cd5\u6700\u5927\u503c\u63d0\u5347\u4e00\u4e2a\u7b49\u7ea7!",
            "\u9b54\u4e4b\u708e\u5171\u6709100\u4ef6,\u6bcf\u6536\u96c61\u4ef6\u53ef\u4f7f\u91cd\u51fb\u7387\u63d0\u5347\u767e\u5206\u4e4b\u4e00!"};
    public String[] collectTexts = {"\u60a8\u6536\u96c6\u7684\u9f99\u4e4b\u773c\u589e\u52a0\u4e862\u4ef6,\u4f53\u529b\u6700\u5927\u503c\u63d0\u5347\u4e86\u4e00\u4e2a\u7b49\u7ea7!",
            "\u60a8\u6536\u96c6\u7684\u51e4\u4e4b\u7fbd\u589e\u52a0\u4e862\u4ef6,\u9b54\u6cd5\u6700\u5927\u503c\u63d0\u5347\u4e86\u4e00\u4e2a\u7b49\u7ea7!"};
    /**
     * Fourteen entries, indexes 0 to 13.
     */
    public String[] rewardTexts = {"\u83b7\u5f97\u9762\u53051\u4e2a", "\u4f53\u529b\u6062\u590d\u4e00\u534a",
            "\u4f53\u529b\u5168\u90e8\u6062\u590d", "\u83b7\u5f97\u9b54\u836f1\u4e2a",
            "\u9b54\u529b\u6062\u590d\u4e00\u534a", "\u9b54\u529b\u5168\u90e8\u6062\u590d",
            "\u83b7\u5f97\u72c2\u66b430\u79d2", "\u83b7\u5f97\u9f99\u4e4b\u773c1\u4e2a",
            "\u83b7\u5f97\u51e4\u4e4b\u7fbd1\u4e2a", "\u83b7\u5f97\u9b54\u4e4b\u708e1\u4e2a",
            "\u83b7\u5f97\u9b42\u9b44", "\u4f53\u529b\u6062\u590d100\u70b9", "\u9b54\u529b\u6062\u590d100\u70b9",
            "\u606d\u559c\u5347\u81f3\u7b49\u7ea7"};
    /**
     * Both arrays have 10 slots. Keep the lengths equal so the same index is valid in each.
     */
    public String[] logLines = new String[10];
    public long[] logTimes = new long[10];
    public int logHead;
    public int logTail;
    private int lives;
    private int maxHealth;
    private int lastSound;
    private int maxCharges;
    private long comboTimeout;
    public boolean loaded;
    public long loadTime;
    public int expNext;
    public boolean ready;
    public int loadCount = 0;
    public boolean hasSave;
    public boolean hasRank;
    public long rankTime;
    public int expCurrent;
    public boolean showHelp;
    public int bgColor = 12255232;
    public boolean showInfo;
    public int expMax;
    public boolean levelStarting;
    public boolean levelLoading;
    public boolean guideStarting;
    public String currentTitle;
    private boolean hasPurchase;
    private int[][] buttonPositions;
    public int[] priceRow;
    public int cursorPos;
    private int[][][] progress;
    private int lastClearedStage;
    private int hoverItem;
    public long bestTime;
    public long bestScore2;
    private int barX;
    private int barY;
    public boolean endFlag;
    private int arrayIndex;
    private String[] choiceNames;
    public Button alertImages;
    private Button loadButton;
    public static Panel sharedPanel;
    public boolean hasSaveFile;
    public Button backgroundLayer;
    public Panel backgroundLayerExtra;
    public static int[][] roadCoords;
    public static int[][] roadCoords2;
    public long gameStart;
    public long frameDelay;
    public int frameRate;
    public Button comboImages;
    private Panel comboFrame0;
    public boolean effectPendingA;
    public Panel comboFrame10;
    public boolean effectPendingB;
    public Panel aboutPanel;
    public boolean effectPendingC;
    public Panel comboFrame12;
    private Button creditsButton;
    private Panel menuPanel;
    private Button expImages;
    private Panel expFrame;
    private Dialog painter;
    private int playerHp;
    private int playerMp;
    public boolean alive;
    public boolean fadeDone;
    public boolean active;
    public int attackPower;
    public int defensePower;
    private int magicPower;
    public int critChance;
    private int dodgeChance;
    public int blockChance;
    private int lastIndex;
    public int expGain;
    public long timeoutStart;
    public static int[][][] mapLayout;
    public static Panel mapPanel;
    public static int mapCurrent;
    public static int mapLimit;
    public static int[][] tileGrid;
    public static int mapCount;
    public static int[][][] tileData;
    public int[] cd;
    public int[][] data;
    private int enemyHp;
    private int enemyMaxHp;
    private long enemyExp;
    private long enemyGold;
    private int[] enemyStates;
    private int[] enemyDirs;
    private int[] enemyFrames;
    private int[] enemyTypes;
    private long bulletTime;
    private long bulletTimeEnd;
    public int bulletCount;
    public int bulletSpeed;
    public int bulletDamage;
    public int bulletX;
    public int bulletY;
    public int bulletDir;
    public int distance;
    public int effectY;
    public int[] effectIds;
    public int effectCount;
    public int effectTimer;
    private int itemCount;
    private String itemName;
    private int itemIndex3;
    private long animTime;
    private long animDelay;
    private int animStep;
    private boolean blinkFlag;
    private int mailCount;
    private int countdown;
    private int rewardCount;
    private int progressTick;
    private String[] lineTexts;
    public Button rewardButton;
    public Panel rewardPanel;
    public boolean guideActive;
    private boolean fadeActive2;
    private int[] fadeKeys;
    private boolean fadeRunning;
    private long fadeStart3;
    private long fadeDuration2;
    public int rankLevel;
    public String[] helpTexts;
    private boolean rankShown;
    public boolean rankSorted;
    public int rankSize;
    public long rankScore;
    private long rankBase;
    public String resourcePath;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    private static int dialogOffset;
    private static int dialogBase;
    public static int lineHeight;
    private int canvasWidth;
    private int canvasHeight;
    private int boxX;
    private int barBase;
    private int barPos;
    private int barMax;
    private int boxWidth;
    private int barValue;
    private int barStep;
    private int barTop;
    private int boxPad;
    private int barFillY;
    private int barOffset;
    private boolean scrollDone;
    private long fadeStart2;
    private long boxDuration;
    private int fadeStep;
    private int fadeLevel;
    private int flashCount;
    private int flashTimer;
    private int resultY;
    private int padding;
    private int dialogX;
    private int dialogY;
    private int dialogW;
    private int boxHeight;
    private int gap;
    private int infoY;
    private int infoWidth;
    private int boxW;
    private int boxH;
    private String[] buffNames;
    private String[] chapterNames;
    private String[] rankNames;
    private boolean hasBuff;
    private int buffCount;
    private int buffIndex;
    private int buffPower;
    private int buffTime;
    private int debuffCount;
    private int debuffIndex;
    private int debuffPower;
    private int debuffTime;
    private long buffStart;
    private long buffEnd;
    private int chestCount;
    private int barLeft;
    private int barBottom;
    private int barWidth;
    private int barHeight;
    private int slotW;
    private int slotH;
    private int portalCount;
    private int itemW;
    private int itemH;
    private int itemGap;
    private int npcTalk;
    private int questCount;
    private int questIndex;
    private int questDone;
    private int bottomRow;
    private int questReward;
    private int guildCount;
    private int bottomEdge;
    private int footerY;
    public int guildLevel;
    private String[] guildNames;
    private String[] contactInfo;
    private String[] endingTexts;
    public boolean fadeActive;
    public int fadeColor;
    public long fadeStart;
    public long fadeDuration;
    public boolean fadeText;
    public int fadeTextColor;
    public int fadeTextIndex;
    private String[] emptyTexts;
    public boolean introShown;
    private int mailSent;
    private int mailRead;
    private int mailDraft;
    private String[] introTexts;
    private static String SOUND_BACK;
    private static String SOUND_SELECT;
    private static String SOUND_MENU;
    private static String SOUND_CONFIRM;
    private static String SOUND_WARN;
    private static String SOUND_WORLD;
    private static String SOUND_WORLD_B;
    private static String SOUND_ALERT;
    private static String SOUND_TEXT;
    private int iconSize;
    private int iconGap;
    public int keyCode;
    private int hpBarY;
    private int keyPressed;
    private int dialogY2;
    private int dialogGap;
    private int portraitX;
    private int portraitY;
    private int nameX;
    private int nameY;
    private int dragX;
    private int dragY;
    private int dpadY;
    private int dpadGap;
    private int helpX;
    private int gestureType;
    private int gestureDir;
    private int gestureLen;
    private int helpBottom;
    private int helpH;
    private static int frameMillis;
    private static int idleMillis;
    private long frameStart;
    private long frameElapsed;
    private long lastFrameEnd;
    private long frameTime;
    private long fpsWindowStart;
    private int fpsCounter;
    private long logWindowStart;

    /**
     * 屏幕与模式编号在静态块中依次分配，部分编号被跳过
     */
    static {
        // Set explicitly although a static int already starts at 0. Every id below counts up from
        // here.
        idCounter = 0;
        // These two are literals, not counter values. STATE_GAME (1) and STATE_MENU (2) therefore
        // share their numbers with SCREEN_LOGO and SCREEN_INTRO, so values from the two sets
        // cannot be told apart by comparison.
        STATE_GAME = 1;
        STATE_MENU = 2;
        // Numbers come from the order of these lines. SCREEN_SPLASH is 0 and each following line
        // adds one, up to SCREEN_REWARD at 20. Inserting, deleting or moving a line renumbers
        // everything after it.
        SCREEN_SPLASH = idCounter++;
        SCREEN_LOGO = idCounter++;
        SCREEN_INTRO = idCounter++;
        SCREEN_HELP = idCounter++;
        SCREEN_LOADING = idCounter++;
        SCREEN_PLAYER_SELECT = idCounter++;
        SCREEN_PLAYER_CONFIRM = idCounter++;
        SCREEN_RANKING = idCounter++;
        SCREEN_RESULT = idCounter++;
        SCREEN_UNUSED = idCounter++;
        SCREEN_STATUS = idCounter++;
        SCREEN_ITEM_LIST = idCounter++;
        SCREEN_DETAIL_A = idCounter++;
        SCREEN_DETAIL_B = idCounter++;
        SCREEN_DETAIL_C = idCounter++;
        SCREEN_SKILL = idCounter++;
        SCREEN_EQUIP = idCounter++;
        SCREEN_SHOP = idCounter++;
        SCREEN_SETTINGS = idCounter++;
        SCREEN_MISSION = idCounter++;
        SCREEN_REWARD = idCounter++;
        // Skips 21, so SCREEN_REWARD (20) and SCREEN_BLANK_A (22) are not adjacent. Any range
        // check or step by one across this point meets a number that no name holds.
        idCounter++;
        SCREEN_BLANK_A = idCounter++;
        SCREEN_BLANK_B = idCounter++;
        // Skips 24, so SCREEN_BLANK_B is 23 and MODE_SPLASH is 25.
        idCounter++;
        MODE_SPLASH = idCounter++;
        // Skips 26. SCREEN_MESSAGE becomes 27, MODE_MENU 28 and SCREEN_TITLE 29.
        idCounter++;
        SCREEN_MESSAGE = idCounter++;
        MODE_MENU = idCounter++;
        SCREEN_TITLE = idCounter++;
        idFlag = idCounter++;
        MODE_GAME = idCounter++;
        idIcon = idCounter++;
        // Last id handed out. BEST_SCORE_KEY is 33 and idCounter ends at 34, so this value depends
        // on the position of every line above.
        BEST_SCORE_KEY = idCounter++;

        // Together with roadCoords2 these rows cover 45 to 76 without gaps, eight values per row:
        // 45–52 and 53–60 here, then 61–68 and 69–76.
        roadCoords = new int[][] {{
            45, 46, 47, 48, 49, 50, 51, 52
        }, {
            53, 54, 55, 56, 57, 58, 59, 60
        }};
        roadCoords2 = new int[][] {{
            61, 62, 63, 64, 65, 66, 67, 68
        }, {
            69, 70, 71, 72, 73, 74, 75, 76
        }};

        // Two layouts of five groups each. Within a group the numbers ascend, and all lie between
        // 1 and 36.
        mapLayout = new int[][][] {{{17}, {14, 28}, {10, 19, 30},
            {22}, {1, 6, 31, 36}}, {{8, 23}, {10, 26}, {3, 16, 19, 30},
            {12, 33}, {1, 6, 9, 17, 20, 28, 31, 36}}};
        mapCurrent = 0;
        mapLimit = 80;
        // Two identical rows of seven values, 0 to 240 in steps of 40.
        tileGrid = new int[][] {{0, 40, 80, 120, 160, 200, 240},
                    {0, 40, 80, 120, 160, 200, 240}};
        mapCount = 10;
        // The first dimension is 10, the same as mapCount, but the two are set separately, so
        // change both together. Every cell starts at 0.
        tileData = new int[10][36][2];

        // Both are 50. As milliseconds per frame, 50 gives 20 frames a second.
        frameMillis = 50;
        idleMillis = 50;
    }
}
