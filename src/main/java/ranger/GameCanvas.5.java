package ranger;

import java.io.IOException;

import anim.lib.core.Button;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu and screen logic for the game. frameCount2 tells menus from game play, score holds the
 * current screen id, and key presses arrive as bits in inputFlags. Each handler clears the bits it
 * acted on.
 */
public final class GameCanvas extends Canvas implements Runnable 
{

    private Ranger host;
    public World world;
    public Player player;
    private boolean running;               

    private Image backImage;
    private Graphics backGraphics;
    private Image backgroundImage;
    public Loader loader;
    /**
     * Either STATE_MENU or STATE_GAME. tickTimer does nothing unless this equals STATE_MENU, so
     * setting it to STATE_GAME hands control back to the running game.
     */
    private int frameCount2;
    private static int STATE_MENU;
    private static int STATE_GAME;
    /**
     * Holds the current screen id, one of the SCREEN_ or MODE_ values, and picks which branch of
     * tickTimer runs.
     */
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
    public static final int MODE_SPLASH;
    private static int SCREEN_MESSAGE;
    public static final int MODE_MENU;
    private static int SCREEN_TITLE;

    private int itemIndex;
    /**
     * Number of entries in the SCREEN_PLAYER_CONFIRM menu. itemIndex wraps over 0 to fontSize - 1,
     * which must match the seven cases handled there.
     */
    private int fontSize = 7;
    public int stage;
    private int choiceIndex;
    /**
     * choiceIndex wraps over this many SCREEN_ITEM_LIST entries, matching cases 0 to 2.
     */
    private int choiceCount = 3;
    private int equipCursor;
    /**
     * equipCursor wraps over this many SCREEN_EQUIP entries, matching cases 0 to 3.
     */
    private int equipCount = 4;
    private int optionIndex;
    /**
     * optionIndex wraps over this many SCREEN_SETTINGS entries, matching cases 0 and 1.
     */
    private int maxLives = 2;
    private int equipIndex;
    /**
     * Number of upgrades on SCREEN_MISSION. The wheel table there handles exactly three positions,
     * and a new game builds buttonCodes and bestKills with three entries, so a change here must
     * change both.
     */
    public int equipCount2 = 3;
    private int rareIndex;
    private int rareCount = 3;
    private int infoIndex;
    /**
     * infoIndex wraps over this many SCREEN_DETAIL_A entries.
     */
    private int menuCols = 3;
    private int helpIndex;
    /**
     * helpIndex wraps over this many pages, so helpTexts needs at least this many entries.
     */
    private int helpCount = 5;

    public Button bgSprite;
    public Panel fontSprite;
    public Button bannerFile;
    public Panel bannerLayer;
    public Panel titlePanel;
    public Panel confirmPanel;
    public Panel mainMenuPanel;
    private boolean confirmed;
    private Button bonusImages;
    public Panel frameQ;
    private Panel infoPanel;
    private Panel menuPanelC;
    private Panel menuPanelD;
    public Button stageData;
    public Panel backButton;
    public Panel closeButton;
    private Panel selectPanel;
    public Button resultData;
    public Panel resultPanel;

    private long lastTick;

    // 1 when sound is switched on, 0 when off
    public int mode;
    public int frameCount;
    public int direction;
    private int nextState;

    // whether the menus were opened from the title menu or from a running game
    public int playContext;
    private static int CONTEXT_MENU;
    public static final int MODE_GAME;
    private static int CONTEXT_GAME;
    public static final int BEST_SCORE_KEY;
    public int flashFrame;

    private int buyChoice;
    /**
     * Messages sent so far for each purchase, indexed by buyChoice 0 or 1. popupValues holds how
     * many each purchase needs.
     */
    public int[] counts;
    private int[] popupValues;
    private String popupPrefixA = "\u60a8\u5df2\u7ecf\u53d1\u9001";
    private String moneyPrefix = "\u6761\u77ed\u4fe1,\u8fd8\u9700\u53d1\u9001";
    private String moneySuffix = "\u6761\u77ed\u4fe1.";
    private String popupPrefixC = "\u5171\u9700\u53d1\u9001";
    private String popupHint = "\u70b9\u51fb\"\u70b9\u64ad\"\u7ee7\u7eed.";
    private int purchaseCount;
    /**
     * 1 counts one sent message on SCREEN_MESSAGE. 2 shows the progress text without counting.
     * Either is reset to 0 once handled.
     */
    public int pendingAction;
    /**
     * 0 while waiting for pendingAction, 1 after a counted message with more still needed, 2 after
     * pendingAction 2, and 3 once the purchase is complete.
     */
    private int dialogPhase;
    private String sendingText = "\u77ed\u4fe1\u53d1\u9001\u4e2d";
    private String popupTextB = "\u4fe1\u606f\u53d1\u9001\u6210\u529f!\u8d2d\u4e70\u8bb0\u5f55\u4fdd\u5b58\u6210\u529f!";
    private int dialogNextStateA;
    private int dialogNextStateB;

    /**
     * itemCosts[i][level - 1] is the gold needed to raise upgrade i from its current level. Buying
     * stops once buttonCodes[i] reaches the row length, so the last column is never charged.
     */
    public int[][] itemCosts;
    /**
     * Gold already poured into each upgrade toward its next level.
     */
    public int[] bestKills;
    /**
     * Current level of each upgrade, starting at 1.
     */
    public int[] buttonCodes;
    public int gold;
    public int counterM;
    public int counterN;
    public int counterO;
    public int cameraX;
    public int cameraY;
    public int totalSeconds;
    public int playSeconds;
    public int inputFlags;
    public int extraCount;
    public int extraLevel;

    /**
     * While set, a popup is up. Only the 0x400 or 0x10 key closes it, and all other keys are
     * dropped.
     */
    public boolean levelStarting;
    /**
     * Same popup handling as levelStarting, but without a screen change when it closes.
     */
    public boolean levelLoading;
    public String currentTitle;
    /**
     * While set, the level list over SCREEN_STATUS takes every key.
     */
    private boolean levelListOpen;
    public int cursorPos;
    /**
     * Indexed as stageLevels[stage][level]. The level scan on SCREEN_STATUS stops at the first
     * entry whose first value is 0.
     */
    private int[][][] stageLevels;
    /**
     * stage can advance up to lastClearedStage + 1. At -1 on a new game it stays on stage 0.
     */
    private int lastClearedStage;
    private int hoverItem;
    public long bestTime;
    public long bestScore2;
    public boolean endFlag;
    private int choiceNameIndex;
    private String[] choiceNames;
    public boolean hasSaveFile;
    public int[][] enemyStats;

    private int enemyHp;
    private int enemyMaxHp;
    private long enemyExp;
    private long enemyGold;
    private int[] enemyStates;
    public int effectTimer;
    private String itemName;

    private int arrayIndex;
    private long animTime;
    private long animDelay;
    private int animStep;
    private boolean blinkFlag;
    private int fadeLevel;
    private int countdown;
    private int rewardCount;
    private int progressTick;
    private String[] lineTexts;
    public String resourcePath;
    public static int lineHeight;

    private int barBase;
    private int barPos;
    private int barMax;
    private int barValue;
    private int barStep;
    private int barTop;
    private int barFillY;
    private int barOffset;
    private boolean scrollDone;
    private long fadeStart2;
    private long boxDuration;
    private int helpX;
    private int helpY;
    private int helpW;
    private int dialogX;
    private int dialogY;
    private int dialogW;
    private int boxHeight;

    private boolean scrollStarted;
    private int scrollX;
    private int scrollHeight;
    private int scrollTop;
    private int scrollEnd;
    private int scrollY;
    private int scrollStep;
    private long scrollDelay;
    private long scrollTime;
    private String[] helpTexts;
    private int endingIndex;

    /**
     * These labels stay null until the sound prompt is reached, where they are assigned once.
     */
    private static String SOUND_BACK;
    private static String SOUND_SELECT;
    private static String SOUND_MENU;
    private static String SOUND_CONFIRM;
    private static String SOUND_WARN;
    private static String SOUND_WORLD;
    private static String SOUND_WORLD_B;
    private static String SOUND_ALERT;
    private static String SOUND_TEXT;

    // Handles the pending key flags and timers of the current menu screen.
    private void tickTimer(long time)
    {
        // Everything below runs only in menu state.
        if (frameCount2 == STATE_MENU)
        {
            if (levelStarting)
            {
                // Any key other than 0x400 or 0x10 is discarded while the popup is up, so the
                // screen underneath sees no input.
                if ((inputFlags & 0x400) == 0 && (inputFlags & 0x10) == 0)
                {
                    inputFlags = 0;
                }
                else
                {
                    inputFlags &= ~0x400;
                    inputFlags &= ~0x10;
                    levelStarting = false;

                    // On MODE_MENU, closing the popup moves on to the next screen.
                    if (score == MODE_MENU)
                    {
                        // Dropped before the next screen so System.gc can reclaim them.
                        resultData = null;
                        resultPanel = null;
                        System.gc();

                        // When effectTimer equals the last stage index, the ending screen follows
                        // instead of the stage list.
                        if (effectTimer == stageLevels.length - 1)
                        {
                            selectItem(SCREEN_TITLE, endingIndex);
                        }
                        else
                        {
                            selectItem(SCREEN_STATUS, stage);
                        }

                        // currentTitle is set to itemName when MODE_MENU opens the popup. In that
                        // case the purchase prompt follows a finished level past stage 0 while
                        // purchase 0 is short of its count. This second selectItem replaces the
                        // screen chosen just above.
                        if (currentTitle.equals(itemName)
                                && counts[0] < popupValues[0]
                                && stage > 0)
                        {
                            selectItem(SCREEN_BLANK_A, 0);
                        }
                    }
                }
            }
            if (levelLoading)
            {
                if ((inputFlags & 0x400) == 0 && (inputFlags & 0x10) == 0)
                {
                    inputFlags = 0;
                }
                else
                {
                    inputFlags &= ~0x400;
                    inputFlags &= ~0x10;
                    levelLoading = false;
                }
            }
            if (levelListOpen)
            {
                selectPanel.update();

                if ((inputFlags & 0x200) != 0
                        || (inputFlags & 4) != 0)
                {
                    inputFlags &= ~0x200;
                    inputFlags &= ~4;

                    // The level cursor stays between 0 and the smaller of hoverItem + 1 and the
                    // last level index.
                    if (cursorPos > 0)
                    {
                        cursorPos--;
                    }
                }
                else if ((inputFlags & 0x800) != 0
                        || (inputFlags & 8) != 0)
                {
                    inputFlags &= ~0x800;
                    inputFlags &= ~8;

                    if (cursorPos < hoverItem + 1)
                    {
                        cursorPos++;
                        // Keeps the cursor off the end when hoverItem + 1 already equals the
                        // number of levels.
                        if (cursorPos == stageLevels[stage].length)
                        {
                            cursorPos--;
                        }
                    }
                }
                else if ((inputFlags & 0x20000) != 0
                        || (inputFlags & 0x400) != 0
                        || (inputFlags & 0x10) != 0)
                {
                    inputFlags &= ~0x20000;
                    inputFlags &= ~0x400;
                    inputFlags &= ~0x10;

                    levelListOpen = false;
                    selectItem(SCREEN_ITEM_LIST, 0);
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    inputFlags &= ~0x40000;
                    levelListOpen = false;
                }
                // All keys are cleared every tick while the list is open, so SCREEN_STATUS never
                // reacts to them.
                inputFlags = 0;
            }

            // scrollDone limits the text-box scroll keys to one step per boxDuration milliseconds
            // while a key is held.
            if (System.currentTimeMillis() - this.fadeStart2 > this.boxDuration)
            {
                this.scrollDone = true;
            }

            if (score == SCREEN_SPLASH)
            {
                if (System.currentTimeMillis() - lastTick > 2000L)
                {
                    try
                    {
                        // The old image is released and collected before the next one is created,
                        // so the two need not be held at once. If loading fails, backgroundImage
                        // stays null and the sequence still moves on.
                        backgroundImage = null;
                        System.gc();
                        backgroundImage = Image.createImage(resourcePath + "bx.png");
                    }
                    catch (IOException e)
                    {
                    }

                    score = SCREEN_LOGO;
                    lastTick = System.currentTimeMillis();
                    return;
                }
            }
            else if (score == SCREEN_LOGO)
            {
                if (System.currentTimeMillis() - lastTick > 2000L)
                {
                    try
                    {
                        backgroundImage = null;
                        System.gc();
                        backgroundImage = Image.createImage(resourcePath + "jx.png");
                    }
                    catch (IOException e)
                    {
                    }

                    score = SCREEN_INTRO;
                    lastTick = System.currentTimeMillis();
                    return;
                }
            }
            else if (score == SCREEN_INTRO)
            {
                if (System.currentTimeMillis() - lastTick > 2000L)
                {
                    try
                    {
                        backgroundImage = null;
                        System.gc();
                    }
                    catch (Exception e)
                    {
                    }

                    score = SCREEN_HELP;

                    SOUND_BACK  = "是";
                    SOUND_SELECT= "否";
                    SOUND_MENU  = "确定";
                    SOUND_CONFIRM  = "返回";
                    SOUND_WARN  = "跳过";
                    SOUND_WORLD  = "菜单";
                    SOUND_WORLD_B  = "升级";
                    SOUND_ALERT  = "下一页";
                    SOUND_TEXT= "点播";

                    try
                    {
                        // All four panels are built on the same loaded animation data. If loading
                        // throws, the panels not yet created stay null.
                        bonusImages = Button.load(resourcePath + "menu.anu", false,
                                ResourceLoader.get());

                        frameQ= new Panel(bonusImages, 0, 0);
                        infoPanel = new Panel(bonusImages, 0, 0);
                        menuPanelC= new Panel(bonusImages, 0, 0);
                        menuPanelD= new Panel(bonusImages, 0, 0);
                    }
                    catch (Exception e)
                    {
                    }
                    return;
                }
            }
            else if (score == SCREEN_HELP)
            {
                // left soft key turns sound on, right soft key leaves it off
                if ((inputFlags & 0x20000) != 0)
                {
                    inputFlags &= ~0x20000;

                    mode = 1;
                    // frameCount and direction restart at 0 so SCREEN_LOADING counts afresh.
                    frameCount = 0;
                    direction = 0;
                    nextState = SCREEN_PLAYER_SELECT;
                    new Menu(host, 1).start();
                    score = SCREEN_LOADING;
                    return;
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    inputFlags &= ~0x40000;
                    mode = 0;
                    frameCount = 0;
                    direction = 0;
                    nextState = SCREEN_PLAYER_SELECT;
                    new Menu(host, 1).start();
                    score = SCREEN_LOADING;
                    return;
                }
            }
            else if (score == SCREEN_LOADING)
            {
                // frameCount only climbs toward direction. With both at 0, nothing happens until
                // direction grows.
                if (frameCount < direction)
                {
                    frameCount++;
                    return;
                }
            }
            else if (score == SCREEN_PLAYER_SELECT)
            {
                titlePanel.update();
                // The first key starts the confirm animation, and keys pressed while it plays are
                // dropped. After one full loop the menu opens on entry 0 if a save file exists,
                // else on entry 1.
                if (confirmed)
                {
                    confirmPanel.update();
                    if (confirmPanel.getLoopCount() > 0)
                    {
                        confirmPanel.reset();
                        confirmed = false;

                        if (hasSaveFile)
                        {
                            selectItem(SCREEN_PLAYER_CONFIRM, 0);
                        }
                        else
                        {
                            selectItem(SCREEN_PLAYER_CONFIRM, 1);
                        }
                    }
                }

                if ((inputFlags & 0x20000) != 0
                        || (inputFlags & 0x40000) != 0
                        || (inputFlags & 0x80) != 0
                        || (inputFlags & 1) != 0
                        || (inputFlags & 0x2000) != 0
                        || (inputFlags & 2) != 0
                        || (inputFlags & 0x200) != 0
                        || (inputFlags & 4) != 0
                        || (inputFlags & 0x800) != 0
                        || (inputFlags & 8) != 0
                        || (inputFlags & 0x400) != 0
                        || (inputFlags & 0x10) != 0
                        || (inputFlags & 0x40) != 0
                        || (inputFlags & 0x100) != 0
                        || (inputFlags & 0x1000) != 0
                        || (inputFlags & 0x4000) != 0
                        || (inputFlags & 0x8000) != 0
                        || (inputFlags & 0x10000) != 0)
                {
                    inputFlags = 0;

                    if (!confirmed)
                    {
                        confirmed = true;
                        return;
                    }
                }
            }
            else if (score == SCREEN_PLAYER_CONFIRM)
            {
                mainMenuPanel.update();

                if ((inputFlags & 0x200) != 0
                        || (inputFlags & 4) != 0)
                {
                    inputFlags &= ~0x200;
                    inputFlags &= ~4;
                    itemIndex--;
                    if (itemIndex < 0)
                    {
                        // Wraps both ways: going back from 0 gives 6, and going forward from 6
                        // gives 0.
                        itemIndex = fontSize - 1;
                    }
                    return;
                }
                else if ((inputFlags & 0x800) != 0
                        || (inputFlags & 8) != 0)
                {
                    inputFlags &= ~0x800;
                    inputFlags &= ~8;
                    itemIndex++;
                    if (itemIndex > (fontSize - 1))
                    {
                        itemIndex = 0;
                    }
                    return;
                }
                else if ((inputFlags & 0x20000) != 0
                        || (inputFlags & 0x400) != 0
                        || (inputFlags & 0x10) != 0)
                {
                    inputFlags &= ~0x20000;
                    inputFlags &= ~0x400;
                    inputFlags &= ~0x10;

                    // The back key of the screens opened by entries 2, 4, 5 and 6 passes that same
                    // entry number back to selectItem.
                    switch (itemIndex)
                    {
                        case 0: 
                            // With a save file this goes straight to SCREEN_RESULT. Without one,
                            // SCREEN_RANKING comes first, and its confirm resets all progress
                            // before SCREEN_RESULT.
                            if (hasSaveFile)
                            {
                                selectItem(SCREEN_RESULT, 0);
                            }
                            else
                            {
                                selectItem(SCREEN_RANKING, 0);
                            }
                            return;
                        case 1: 
                            selectItem(SCREEN_STATUS, stage);
                            return;
                        case 2: 
                            selectItem(SCREEN_DETAIL_A, 0);
                            return;
                        case 3: 
                            // Toggles sound in place; the screen does not change.
                            if (mode == 0)
                            {
                                mode = 1;
                            }
                            else if (mode == 1)
                            {
                                mode = 0;
                            }
                            return;
                        case 4: 
                            selectItem(SCREEN_DETAIL_B, 0);
                            return;
                        case 5: 
                            selectItem(SCREEN_DETAIL_C, 0);
                            return;
                        case 6: 
                            selectItem(SCREEN_SKILL, 0);
                            return;
                        default:
                            break;
                    }
                    return;
                }
            }
            else if (score == SCREEN_RANKING)
            {
                if ((inputFlags & 0x20000) != 0
                        || (inputFlags & 0x400) != 0
                        || (inputFlags & 0x10) != 0)
                {
                    inputFlags &= ~0x20000;
                    inputFlags &= ~0x400;
                    inputFlags &= ~0x10;

                    // start a new game
                    enemyStats = new int[][] {
                            {  7,  7,  8 }, 
                            {  7,  7,  8 },  
                            {  8,  8,  8 },  
                            {  8,  8,  8 }, 
                            {  8,  0,  0 }, 
                            {  0,  8,  0 }, 
                            {  0,  0,  8 }, 
                            {  9,  9,  8 }, 
                            {  9,  9,  8 }, 
                            {  4,  4,  6 },  
                            {  4,  4,  6 },  
                            {  10, 10, 10 }, 
                            {  16, 16, 12 }, 
                            {  10, 10, 10 },  
                    };

                    // One entry per upgrade: no gold poured yet and every upgrade at level 1, so
                    // the first purchase uses column 0 of itemCosts.
                    bestKills = new int[]{
                            0, 
                            0, 
                            0
                    };
                    buttonCodes = new int[]{
                            1, 
                            1,
                            1,
                    };
                    gold = 0;
                    counterM = 0;
                    counterN = 0;
                    counterO = 0;
                    cameraX = 0;
                    cameraY = 0;
                    totalSeconds = 0;
                    playSeconds = 0;
                    // Nine stages of three levels each. Only the first level of stage 0 has first
                    // value 0.
                    stageLevels = new int [][][]
                    {
                            {{0, 0}, {-1, 0}, {-1, 0}, }, 
                            {{-1, 0}, {-1, 0}, {-1, 0}}, 
                            {{-1, 0}, {-1, 0}, {-1, 0}}, 
                            {{-1, 0}, {-1, 0}, {-1, 0}}, 
                            {{-1, 0}, {-1, 0}, {-1, 0}}, 
                            {{-1, 0}, {-1, 0}, {-1, 0}}, 
                            {{-1, 0}, {-1, 0}, {-1, 0}}, 
                            {{-1, 0}, {-1, 0}, {-1, 0}}, 
                            {{-1, 0}, {-1, 0}, {-1, 0}},
                    };

                    lastClearedStage = -1;
                    hoverItem = -1;
                    stage = 0;
                    clearInfoStore(0);
                    loadRecords(0);
                    selectItem(SCREEN_RESULT, 0);
                    return;
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    inputFlags &= ~0x40000;

                    selectItem(SCREEN_PLAYER_CONFIRM, 0);
                    return;
                }
            }
            else if (score == SCREEN_RESULT)
            {
                // The intro runs in four phases kept in arrayIndex: countdown, scrolling text,
                // second animation, then the reward count-up.
                switch (arrayIndex)
                {
                    case 0: 
                        if (System.currentTimeMillis() - animTime > animDelay)
                        {
                            animTime = System.currentTimeMillis();

                            if (countdown > 0)
                            {
                                countdown -= animStep;
                                // These checks need countdown to land exactly on 100 and on 0. If
                                // animStep steps past 0, the 2000 ms pause is skipped and the next
                                // tick moves on.
                                if (countdown == 100)
                                {
                                    blinkFlag = true;
                                }
                                if (countdown == 0)
                                {
                                    animDelay = 2000L;
                                }
                            }
                            else
                            {
                                fontSprite.setAction(1, false, true);
                                arrayIndex = 1;
                            }
                        }
                        break;

                    case 1: 
                        fontSprite.update();

                        if (fontSprite.getLoopCount() > 0 && !scrollStarted)
                        {
                            scrollStarted = true;
                            // arrayIndex is 1 here, so this always shows lineTexts[1].
                            showLabel(lineTexts[arrayIndex], 12, 100, 120);
                        }

                        if (scrollStarted && System.currentTimeMillis() - scrollTime > scrollDelay)
                        {
                            scrollTime = System.currentTimeMillis();
                            scrollY -= scrollStep;
                            // The text has scrolled past scrollEnd. The 2000 ms set here is what
                            // phase 2 waits before it blinks.
                            if (scrollY < scrollEnd)
                            {
                                animTime = System.currentTimeMillis();
                                animDelay = 2000L;
                                blinkFlag = false;
                                fadeLevel = 220;
                                fontSprite.setAction(2, false, true);
                                arrayIndex = 2;
                            }
                        }
                        break;

                    case 2: 
                        if (System.currentTimeMillis() - animTime > animDelay)
                        {
                            animTime = System.currentTimeMillis();
                            blinkFlag = true;
                        }

                        fontSprite.update();

                        // After one loop of action 2, phase 3 ticks every 50 ms.
                        if (fontSprite.getLoopCount() > 0)
                        {
                            fontSprite.reset();
                            animTime = System.currentTimeMillis();
                            animDelay = 50L;
                            blinkFlag = false;
                            fadeLevel = 220;
                            arrayIndex = 3;
                        }
                        break;

                    case 3: 
                        if (System.currentTimeMillis() - animTime > animDelay)
                        {
                            animTime = System.currentTimeMillis();
                            if (progressTick < 40)
                            {
                                progressTick += animStep;
                                // rewardCount grows on even ticks only. With animStep 1 that is 20
                                // steps of 1 over 40 ticks, about 2 s at 50 ms each, followed by a
                                // 10 s wait. If animStep does not divide the distance to 40, the
                                // blink and the 10 s wait are skipped.
                                if (progressTick % 2 == 0)
                                {
                                    rewardCount += animStep;
                                }
                                if (progressTick == 40)
                                {
                                    blinkFlag = true;
                                    animDelay = 10000L;
                                }
                            }
                            else
                            {
                                selectItem(SCREEN_STATUS, stage);
                                // Dropped after leaving the screen so System.gc can reclaim them.
                                // Nothing may use bgSprite or fontSprite after this until they are
                                // loaded again.
                                bgSprite = null;
                                fontSprite = null;
                                System.gc();
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Confirm keys are swallowed during the intro. Only the 0x40000 key skips it.
                if ((inputFlags & 0x20000) != 0
                        || (inputFlags & 0x400) != 0
                        || (inputFlags & 0x10) != 0)
                {
                    inputFlags &= ~0x20000;
                    inputFlags &= ~0x400;
                    inputFlags &= ~0x10;

                    return;
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    // skip the intro
                    inputFlags &= ~0x40000;

                    selectItem(SCREEN_STATUS, stage);
                    bgSprite = null;
                    fontSprite = null;
                    System.gc();
                    return;
                }
            }
            else if (score == SCREEN_UNUSED)
            {
                // nothing to update on this screen
            }
            else if (score == SCREEN_STATUS)
            {
                backButton.update();
                closeButton.update();

                if ((inputFlags & 0x80) != 0
                        || (inputFlags & 1) != 0
                        || (inputFlags & 0x200) != 0
                        || (inputFlags & 4) != 0)
                {
                    inputFlags &= ~0x80;
                    inputFlags &= ~1;
                    inputFlags &= ~0x200;
                    inputFlags &= ~4;
                    // Going back from stage 0 wraps to the last stage only once the last stage has
                    // been cleared. Otherwise the cursor stays on 0.
                    if (stage > 0)
                    {
                        stage--;
                    }
                    else
                    {
                        if (lastClearedStage == stageLevels.length - 1)
                        {
                            stage = lastClearedStage;
                        }
                    }

                    // Finds where the level cursor starts. hoverItem ends one before the first
                    // level whose first value is 0, or on the last level if there is none.
                    // cursorPos goes one past it, but never beyond the last level. For the
                    // new-game stage 0 this gives hoverItem -1 and cursorPos 0. For
                    // {{-1,0},{0,0},{-1,0}} it gives 0 and 1. For three -1 entries it gives 2 and
                    // 2. The same block follows each stage move and the opening of the list, so
                    // keep the copies alike.
                    hoverItem = 0;
                    while (hoverItem < stageLevels[stage].length
                            && stageLevels[stage][hoverItem][0] != 0)
                    {
                        hoverItem++;
                    }
                    hoverItem--;
                    cursorPos = hoverItem + 1;
                    if (hoverItem == stageLevels[stage].length - 1)
                    {
                        cursorPos = hoverItem;
                    }
                    return;
                }
                else if ((inputFlags & 0x800) != 0
                        || (inputFlags & 8) != 0
                        || (inputFlags & 0x2000) != 0
                        || (inputFlags & 2) != 0)
                {
                    inputFlags &= ~0x800;
                    inputFlags &= ~8;
                    inputFlags &= ~0x2000;
                    inputFlags &= ~2;
                    // Stepping past the last stage wraps to 0.
                    if (stage < lastClearedStage + 1)
                    {
                        stage++;
                        if (stage == stageLevels.length)
                        {
                            stage = 0;
                        }
                    }

                    hoverItem = 0;
                    while (hoverItem < stageLevels[stage].length
                            && stageLevels[stage][hoverItem][0] != 0)
                    {
                        hoverItem++;
                    }
                    hoverItem--;
                    cursorPos = hoverItem + 1;
                    if (hoverItem == stageLevels[stage].length - 1)
                    {
                        cursorPos = hoverItem;
                    }
                    return;
                }
                else if ((inputFlags & 0x20000) != 0
                        || (inputFlags & 0x400) != 0
                        || (inputFlags & 0x10) != 0)
                {
                    inputFlags &= ~0x20000;
                    inputFlags &= ~0x400;
                    inputFlags &= ~0x10;
                    levelListOpen = true;

                    hoverItem = 0;
                    while (hoverItem < stageLevels[stage].length
                            && stageLevels[stage][hoverItem][0] != 0)
                    {
                        hoverItem++;
                    }
                    hoverItem--;
                    cursorPos = hoverItem + 1;
                    if (hoverItem == stageLevels[stage].length - 1)
                    {
                        cursorPos = hoverItem;
                    }
                    return;
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    inputFlags &= ~0x40000;
                    // Returns to the title menu on entry 0 with a save file, else on entry 1, as
                    // the player select screen does.
                    if (hasSaveFile)
                    {
                        selectItem(SCREEN_PLAYER_CONFIRM, 0);
                        return;
                    }
                    selectItem(SCREEN_PLAYER_CONFIRM, 1);
                    return;
                }
            }
            else if (score == SCREEN_ITEM_LIST)
            {
                infoPanel.update();

                // The marquee text jumps back to scrollTop + scrollHeight once it scrolls above
                // scrollEnd.
                if (System.currentTimeMillis() - scrollTime > scrollDelay)
                {
                    scrollY -= scrollStep;
                    if (scrollY < scrollEnd)
                    {
                        scrollY = scrollTop + scrollHeight;
                    }
                    scrollTime = System.currentTimeMillis();
                }

                if ((inputFlags & 0x80) != 0
                        || (inputFlags & 1) != 0)
                {
                    inputFlags &= ~0x80;
                    inputFlags &= ~1;
                    choiceIndex--;
                    if (choiceIndex < 0)
                    {
                        choiceIndex = choiceCount - 1;
                    }
                    return;
                }
                else if ((inputFlags & 0x2000) != 0
                        || (inputFlags & 2) != 0)
                {
                    inputFlags &= ~0x2000;
                    inputFlags &= ~2;
                    choiceIndex++;

                    if (choiceIndex > choiceCount - 1)
                    {
                        choiceIndex = 0;
                    }
                    return;
                }
                else if ((inputFlags & 0x20000) != 0
                        || (inputFlags & 0x400) != 0
                        || (inputFlags & 0x10) != 0)
                {
                    inputFlags &= ~0x20000;
                    inputFlags &= ~0x400;
                    inputFlags &= ~0x10;
                    switch (choiceIndex)
                    {
                        case 0: 
                            selectItem(SCREEN_MISSION, 0);
                            return;
                        case 1: 
                            selectItem(SCREEN_REWARD, 0);
                            return;
                        case 2: 
                            // Past stage 0, starting a level needs purchase 0 to have reached its
                            // count. Stage 0 never asks.
                            if (counts[0] < popupValues[0]
                                    && stage > 0)
                            {
                                selectItem(SCREEN_BLANK_A, 0);
                                return;
                            }

                            // choiceNameIndex cycles through choiceNames on each start and wraps
                            // at the end.
                            choiceNameIndex++;
                            if (choiceNameIndex > choiceNames.length - 1)
                            {
                                choiceNameIndex = 0;
                            }

                            // Same loading start as after the sound prompt, but with Menu argument
                            // 2 and STATE_GAME as nextState.
                            frameCount = 0;
                            direction = 0;
                            nextState = STATE_GAME;
                            new Menu(host, 2).start();
                            score = SCREEN_LOADING;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    inputFlags &= ~0x40000;
                    selectItem(SCREEN_STATUS, stage);
                    return;
                }
            }
            else if (score == SCREEN_DETAIL_A)
            {
                if (bannerLayer != null)
                {
                    bannerLayer.update();
                }
                if ((inputFlags & 0x200) != 0
                        || (inputFlags & 4) != 0)
                {
                    inputFlags &= ~0x200;
                    inputFlags &= ~4;
                    if (infoIndex > 0)
                    {
                        infoIndex--;
                        return;
                    }
                    infoIndex = menuCols - 1;
                    return;
                }
                else if ((inputFlags & 0x800) != 0
                        || (inputFlags & 8) != 0)
                {
                    inputFlags &= ~0x800;
                    inputFlags &= ~8;
                    if (infoIndex < menuCols - 1)
                    {
                        infoIndex++;
                        return;
                    }
                    infoIndex = 0;
                    return;
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    inputFlags &= ~0x40000;
                    selectItem(SCREEN_PLAYER_CONFIRM, 2);
                    return;
                }
            }
            else if (score == SCREEN_DETAIL_B)
            {
                if (bannerLayer != null)
                {
                    bannerLayer.update();
                }
                if ((inputFlags & 0x200) != 0
                        || (inputFlags & 4) != 0)
                {
                    inputFlags &= ~0x200;
                    inputFlags &= ~4;
                    if (helpIndex > 0)
                    {
                        helpIndex--;
                    }
                    else
                    {
                        helpIndex = helpCount - 1;
                    }
                    // The text box is rebuilt for the new page.
                    showTextBox(helpTexts[helpIndex],
                            helpX, helpY, helpW, boxHeight);
                    return;
                }
                else if ((inputFlags & 0x800) != 0
                        || (inputFlags & 8) != 0)
                {
                    inputFlags &= ~0x800;
                    inputFlags &= ~8;
                    if (helpIndex < helpCount - 1)
                    {
                        helpIndex++;
                    }
                    else
                    {
                        helpIndex = 0;
                    }
                    showTextBox(helpTexts[helpIndex],
                            helpX, helpY, helpW, boxHeight);
                    return;
                }

                // scroll the text box; the key flags are left set here
                if ((inputFlags & 0x80) != 0
                        || (inputFlags & 1) != 0)
                {
                    // Scroll keys are not cleared here, so holding one repeats a step each time
                    // scrollDone is set again.
                    if (!scrollDone)
                    {
                        return;
                    }
                    scrollDone = false;
                    fadeStart2 = System.currentTimeMillis();
                    // The bar only moves when barValue exceeds barMax. With barMax not negative,
                    // this also keeps barValue above zero for the division below.
                    if (barValue > barMax)
                    {
                        // barPos runs from barBase + 4 at the top down to barBase + 4 - (barValue
                        // - barMax) * lineHeight at the bottom. This key moves it toward the top
                        // and clamps it there.
                        if (barPos < barBase + 4)
                        {
                            barPos += barStep;
                            if (barPos > barBase + 4)
                            {
                                barPos = barBase + 4;
                            }
                            // The fill position scales the scrolled distance by barMax / barValue.
                            // Example: barBase 0, barMax 5, barValue 10 and barPos -20 give 2 + 24
                            // * 5 / 10 = 14.
                            barFillY = barBase + 2 + (barBase + 4 - barPos)
                                    * barMax / barValue;
                        }
                    }
                    return;
                }
                else if ((inputFlags & 0x2000) != 0
                        || (inputFlags & 2) != 0)
                {
                    if (!scrollDone)
                    {
                        return;
                    }
                    scrollDone = false;
                    fadeStart2 = System.currentTimeMillis();
                    if (barValue > barMax)
                    {
                        // Moves toward the bottom limit and clamps there.
                        if (barPos > barBase + 4
                                - (barValue - barMax) * lineHeight)
                        {
                            barPos -= barStep;
                            if (barPos < barBase + 4
                                    - (barValue - barMax) * lineHeight)
                            {
                                barPos = barBase + 4
                                        - (barValue - barMax) * lineHeight;
                            }
                            barFillY = barBase + 2 + (barBase + 4 - barPos)
                                    * barMax / barValue;
                            if (barPos == barBase + 4
                                    - (barValue - barMax) * lineHeight)
                            {
                                // At the bottom limit the scaled value is replaced by a fixed end
                                // position built from barTop and barOffset.
                                barFillY = barBase + 2 + barTop - barOffset;
                            }
                        }
                    }
                    return;
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    inputFlags &= ~0x40000;
                    // When opened during a game, back returns to pause menu entry 2; otherwise it
                    // returns to title menu entry 4.
                    if (playContext == CONTEXT_GAME)
                    {
                        selectItem(SCREEN_EQUIP, 2);
                        return;
                    }
                    selectItem(SCREEN_PLAYER_CONFIRM, 4);
                    return;
                }
            }
            else if (score == SCREEN_DETAIL_C)
            {
                if ((inputFlags & 0x40000) != 0)
                {
                    inputFlags &= ~0x40000;
                    selectItem(SCREEN_PLAYER_CONFIRM, 5);
                    return;
                }
            }
            else if (score == SCREEN_SKILL)
            {
                if ((inputFlags & 0x20000) != 0
                        || (inputFlags & 0x400) != 0
                        || (inputFlags & 0x10) != 0)
                {
                    inputFlags &= ~0x20000;
                    inputFlags &= ~0x400;
                    inputFlags &= ~0x10;

                    // running is cleared before host.exit() is called.
                    running = false;
                    host.exit();
                    return;
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    inputFlags &= ~0x40000;

                    selectItem(SCREEN_PLAYER_CONFIRM, 6);
                    return;
                }
            }
            else if (score == SCREEN_EQUIP)
            {
                infoPanel.update();

                if ((inputFlags & 0x80) != 0
                        || (inputFlags & 1) != 0)
                {
                    inputFlags &= ~0x80;
                    inputFlags &= ~1;
                    equipCursor--;

                    if (equipCursor < 0)
                    {
                        equipCursor = equipCount - 1;
                    }
                    return;
                }
                else if ((inputFlags & 0x2000) != 0
                        || (inputFlags & 2) != 0)
                {
                    inputFlags &= ~0x2000;
                    inputFlags &= ~2;
                    equipCursor++;

                    if (equipCursor > equipCount - 1)
                    {
                        equipCursor = 0;
                    }
                    return;
                }
                else if ((inputFlags & 0x20000) != 0
                        || (inputFlags & 0x400) != 0
                        || (inputFlags & 0x10) != 0)
                {
                    inputFlags &= ~0x20000;
                    inputFlags &= ~0x400;
                    inputFlags &= ~0x10;
                    switch (equipCursor)
                    {
                        case 0: 
                            resumeMusic();
                            // Resumes the game. tickTimer stops handling menu keys from the next
                            // call on.
                            frameCount2 = STATE_GAME;
                            return;
                        case 1: 
                            if (mode == 0)
                            {
                                mode = 1;
                            }
                            else if (mode == 1)
                            {
                                mode = 0;
                            }
                            break;
                        case 2: 
                            selectItem(SCREEN_DETAIL_B, 0);
                            return;
                        case 3: 
                            selectItem(SCREEN_SHOP, 0);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    inputFlags &= ~0x40000;

                    resumeMusic();
                    frameCount2 = STATE_GAME;
                    return;
                }
            }
            else if (score == SCREEN_SHOP)
            {
                if ((inputFlags & 0x20000) != 0
                        || (inputFlags & 0x400) != 0
                        || (inputFlags & 0x10) != 0)
                {
                    inputFlags &= ~0x20000;
                    inputFlags &= ~0x400;
                    inputFlags &= ~0x10;
                    // leave the running game for the title menu
                    playContext = CONTEXT_MENU;
                    // Leaves the game for the title menu. The same teardown appears on the
                    // purchase prompt and in the message dialog, so keep the three in step. Times
                    // are stored in whole seconds, truncated: 125400 ms becomes 125. The loader is
                    // stopped only when sound is on.
                    world.stop();
                    world.maps[0] = null;
                    world.release();
                    player.sprite = null;
                    player.release();

                    totalSeconds = (int) (bestScore2 / 1000L);
                    playSeconds = (int) (bestTime / 1000L);
                    if (mode == 1)
                    {
                        loader.stop();
                    }
                    world.saveProgress();

                    // Same entry choice as the back key on SCREEN_STATUS.
                    if (hasSaveFile)
                    {
                        selectItem(SCREEN_PLAYER_CONFIRM, 0);
                    }
                    else
                    {
                        selectItem(SCREEN_PLAYER_CONFIRM, 1);
                    }
                    return;
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    inputFlags &= ~0x40000;

                    selectItem(SCREEN_EQUIP, 3);
                    return;
                }
            }
            else if (score == SCREEN_SETTINGS)
            {
                infoPanel.update();

                if ((inputFlags & 0x80) != 0
                        || (inputFlags & 1) != 0)
                {
                    inputFlags &= ~0x80;
                    inputFlags &= ~1;
                    optionIndex--;
                    if (optionIndex < 0)
                    {
                        optionIndex = maxLives - 1;
                    }
                    return;
                }
                else if ((inputFlags & 0x2000) != 0
                        || (inputFlags & 2) != 0)
                {
                    inputFlags &= ~0x2000;
                    inputFlags &= ~2;
                    optionIndex++;
                    if (optionIndex > maxLives - 1)
                    {
                        optionIndex = 0;
                    }
                    return;
                }
                else if ((inputFlags & 0x20000) != 0
                        || (inputFlags & 0x400) != 0
                        || (inputFlags & 0x10) != 0)
                {
                    inputFlags &= ~0x20000;
                    inputFlags &= ~0x400;
                    inputFlags &= ~0x10;
                    switch (optionIndex)
                    {
                        case 0: 
                            selectItem(SCREEN_MISSION, 0);
                            return;
                        case 1: 
                            selectItem(SCREEN_REWARD, 0);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    inputFlags &= ~0x40000;
                    resumeMusic();
                    frameCount2 = STATE_GAME;
                    return;
                }
            }
            else if (score == SCREEN_MISSION)
            {
                menuPanelC.update();
                menuPanelD.update();
                int result;

                // actions 31 to 36 turn the wheel; when one ends, show the resting frame
                if ((result = menuPanelC.getAction()) >= 31
                        && result <= 36)
                {
                    if (menuPanelC.getLoopCount() > 0)
                    {
                        menuPanelC.reset();
                        int index = 0;
                        // The finished turn action gives the new equipIndex, and its resting frame
                        // is action index + 28. Forward turns 31, 32 and 33 go from 0, 1 and 2 to
                        // 1, 2 and 0. Back turns 34, 35 and 36 go from 0, 1 and 2 to 2, 0 and 1.
                        // This table holds only while there are three upgrades.
                        switch (result)
                        {
                            case 31:
                                index = 1;
                                break;
                            case 32:
                                index = 2;
                                break;
                            case 33:
                                index = 0;
                                break;
                            case 34:
                                index = 2;
                                break;
                            case 35:
                                index = 0;
                                break;
                            case 36:
                                index = 1;
                                break;
                            default:
                                break;
                        }
                        menuPanelC.setAction(index + 28, false, true);
                    }
                    // Every key is dropped while a turn plays, so the cursor cannot move again
                    // until the wheel rests.
                    inputFlags = 0;
                }

                if ((inputFlags & 0x200) != 0
                        || (inputFlags & 4) != 0)
                {
                    inputFlags &= ~0x200;
                    inputFlags &= ~4;
                    // The action is picked from the index before it changes, so each action stands
                    // for both a start position and a direction.
                    menuPanelC.setAction(34 + equipIndex, false, true);

                    equipIndex--;
                    if (equipIndex < 0)
                    {
                        equipIndex = equipCount2 - 1;
                    }
                    return;
                }
                else if ((inputFlags & 0x800) != 0
                        || (inputFlags & 8) != 0)
                {
                    inputFlags &= ~0x800;
                    inputFlags &= ~8;
                    menuPanelC.setAction(31 + equipIndex, false, true);

                    equipIndex++;
                    if (equipIndex > equipCount2 - 1)
                    {
                        equipIndex = 0;
                    }
                    return;
                }
                else if ((inputFlags & 0x400) != 0
                        || (inputFlags & 0x10) != 0)
                {
                    // while held, pour gold into the selected upgrade
                    if (buttonCodes[equipIndex] < itemCosts[equipIndex].length)
                    {
                        // Each tick with the key held moves up to 10 gold into the selected
                        // upgrade, less when gold is short, and never more than what is left of
                        // the current cost. Example: gold 25, cost 30, nothing poured yet: the
                        // ticks move 10, then 10, then 5, leaving 25 poured and 0 gold. Later
                        // ticks move 0 until more gold arrives. buttonCodes starts at 1, so level
                        // 1 pays itemCosts[i][0].
                        int index = buttonCodes[equipIndex] - 1;
                        int step = 10;
                        if (gold - 10 < 0)
                        {
                            step = gold;
                        }
                        if (bestKills[equipIndex] + step > itemCosts[equipIndex][index])
                        {
                            step = itemCosts[equipIndex][index] - bestKills[equipIndex];
                        }
                        gold -= step;
                        bestKills[equipIndex] += step;

                        // The held keys are cleared only when a level is bought, so one hold pours
                        // into one level at a time.
                        if (bestKills[equipIndex] >= itemCosts[equipIndex][index])
                        {
                            inputFlags &= ~0x400;
                            inputFlags &= ~0x10;

                            buttonCodes[equipIndex]++;
                            if (buttonCodes[equipIndex] < itemCosts[equipIndex].length)
                            {
                                // Progress carries over to the next level, less the cost just
                                // paid.
                                bestKills[equipIndex] -= itemCosts[equipIndex][index];
                            }
                            else
                            {
                                // At the last level any excess goes back to gold instead.
                                gold = gold + bestKills[equipIndex] - itemCosts[equipIndex][index];
                            }

                            // Both record sets are written right after each purchase.
                            saveRecords(0);
                            saveRecords(1);
                            currentTitle = upgradeDoneTexts[equipIndex];
                            levelLoading = true;
                        }
                        return;
                    }
                }
                else if ((inputFlags & 0x20000) != 0
                        || (inputFlags & 0x400) != 0
                        || (inputFlags & 0x10) != 0)
                {
                    inputFlags &= ~0x20000;
                    inputFlags &= ~0x400;
                    inputFlags &= ~0x10;
                    currentTitle = upgradeTexts[equipIndex];
                    levelLoading = true;
                    return;
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    inputFlags &= ~0x40000;
                    if (playContext == CONTEXT_GAME)
                    {
                        selectItem(SCREEN_SETTINGS, 0);
                        return;
                    }
                    selectItem(SCREEN_ITEM_LIST, 0);
                }
                return;
            }
            else if (score == SCREEN_REWARD)
            {
                selectPanel.update();

                if ((inputFlags & 0x80) != 0
                        || (inputFlags & 1) != 0)
                {
                    inputFlags &= ~0x80;
                    inputFlags &= ~1;
                    rareIndex--;
                    if (rareIndex < 0)
                    {
                        rareIndex = rareCount - 1;
                    }
                    return;
                }
                else if ((inputFlags & 0x2000) != 0
                        || (inputFlags & 2) != 0)
                {
                    inputFlags &= ~0x2000;
                    inputFlags &= ~2;
                    rareIndex++;
                    if (rareIndex > rareCount - 1)
                    {
                        rareIndex = 0;
                    }
                    return;
                }
                else if ((inputFlags & 0x20000) != 0
                        || (inputFlags & 0x400) != 0
                        || (inputFlags & 0x10) != 0)
                {
                    inputFlags &= ~0x20000;
                    inputFlags &= ~0x400;
                    inputFlags &= ~0x10;
                    currentTitle = rareTexts[rareIndex];
                    levelLoading = true;
                    return;
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    inputFlags &= ~0x40000;
                    if (playContext == CONTEXT_GAME)
                    {
                        selectItem(SCREEN_SETTINGS, 1);
                        return;
                    }
                    selectItem(SCREEN_ITEM_LIST, 1);
                    return;
                }
            }
            else if (score == SCREEN_BLANK_A 
                    || score == SCREEN_BLANK_B
                    || score == MODE_SPLASH)
            {
                // scroll the text box; the key flags are left set here
                if ((inputFlags & 0x80) != 0
                        || (inputFlags & 1) != 0)
                {
                    if (!scrollDone)
                    {
                        return;
                    }
                    scrollDone = false;
                    fadeStart2 = System.currentTimeMillis();
                    if (barValue > barMax)
                    {
                        if (barPos < barBase + 4)
                        {
                            barPos += barStep;
                            if (barPos > barBase + 4)
                            {
                                barPos = barBase + 4;
                            }
                            barFillY = barBase + 2 + (barBase + 4 - barPos)
                                    * barMax / barValue;
                        }
                    }
                }
                else if ((inputFlags & 0x2000) != 0
                        || (inputFlags & 2) != 0)
                {
                    if (!scrollDone)
                    {
                        return;
                    }
                    scrollDone = false;
                    fadeStart2 = System.currentTimeMillis();
                    if (barValue > barMax)
                    {
                        if (barPos > barBase + 4
                                - (barValue - barMax) * lineHeight)
                        {
                            barPos -= barStep;
                            if (barPos < barBase + 4
                                    - (barValue - barMax) * lineHeight)
                            {
                                barPos = barBase + 4
                                        - (barValue - barMax) * lineHeight;
                            }
                            barFillY = barBase + 2 + (barBase + 4 - barPos)
                                    * barMax / barValue;
                            if (barPos == barBase + 4
                                    - (barValue - barMax) * lineHeight)
                            {
                                barFillY = barBase + 2 + barTop - barOffset;
                            }
                        }
                    }
                }
                else if ((inputFlags & 0x20000) != 0)
                {
                    // SCREEN_BLANK_A asks for purchase 0 and returns to SCREEN_STATUS either way.
                    // MODE_SPLASH asks for purchase 1. For SCREEN_BLANK_B neither branch runs, so
                    // buyChoice and both next states keep their earlier values.
                    inputFlags &= ~0x20000;
                    if (score == SCREEN_BLANK_A)
                    {
                        buyChoice = 0;
                        dialogNextStateA = SCREEN_STATUS;
                        dialogNextStateB = SCREEN_STATUS;
                    }
                    else if (score == MODE_SPLASH)
                    {
                        buyChoice = 1;
                        dialogNextStateA = SCREEN_STATUS;
                        dialogNextStateB = SCREEN_SETTINGS;
                    }

                    purchaseCount = 0;
                    // The dialog starts in phase 0 and waits for pendingAction.
                    score = SCREEN_MESSAGE;

                    dialogPhase = 0;
                    flushRepaints();
                    showMessage(null, getNotice());
                    showTextBox(sendingText,
                            dialogX, dialogY, dialogW, boxHeight);
                    return;
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    inputFlags &= ~0x40000;

                    if (score == SCREEN_BLANK_A)
                    {
                        selectItem(SCREEN_STATUS, stage);
                        return;
                    }
                    else if (score == SCREEN_BLANK_B)
                    {
                        selectItem(SCREEN_STATUS, stage);
                        return;
                    }
                    else if (score == MODE_SPLASH)
                    {
                        // Same teardown as leaving from SCREEN_SHOP.
                        playContext = CONTEXT_MENU;

                        world.stop();
                        world.maps[0] = null;
                        world.release();
                        player.sprite = null;
                        player.release();

                        totalSeconds = (int) (bestScore2 / 1000L);
                        playSeconds = (int) (bestTime / 1000L);
                        if (mode == 1)
                        {
                            loader.stop();
                        }
                        world.saveProgress();
                        selectItem(SCREEN_STATUS, stage);
                        return;
                    }
                }
            }
            else if (score == SCREEN_MESSAGE)
            {
                // scroll the text box; the key flags are left set here
                if ((inputFlags & 0x80) != 0
                        || (inputFlags & 1) != 0)
                {
                    if (!scrollDone)
                    {
                        return;
                    }
                    scrollDone = false;
                    fadeStart2 = System.currentTimeMillis();
                    if (barValue > barMax)
                    {
                        if (barPos < barBase + 4)
                        {
                            barPos += barStep;
                            if (barPos > barBase + 4)
                            {
                                barPos = barBase + 4;
                            }
                            barFillY = barBase + 2 + (barBase + 4 - barPos)
                                    * barMax / barValue;
                        }
                    }
                }
                else if ((inputFlags & 0x2000) != 0
                        || (inputFlags & 2) != 0)
                {
                    if (!scrollDone)
                    {
                        return;
                    }
                    scrollDone = false;
                    fadeStart2 = System.currentTimeMillis();
                    if (barValue > barMax)
                    {
                        if (barPos > barBase + 4
                                - (barValue - barMax) * lineHeight)
                        {
                            barPos -= barStep;
                            if (barPos < barBase + 4
                                    - (barValue - barMax) * lineHeight)
                            {
                                barPos = barBase + 4
                                        - (barValue - barMax) * lineHeight;
                            }
                            barFillY = barBase + 2 + (barBase + 4 - barPos)
                                    * barMax / barValue;
                            if (barPos == barBase + 4
                                    - (barValue - barMax) * lineHeight)
                            {
                                barFillY = barBase + 2 + barTop - barOffset;
                            }
                        }
                    }
                }
                else if ((inputFlags & 0x20000) != 0)
                {
                    inputFlags &= ~0x20000;

                    switch (dialogPhase)
                    {
                        case 1: 
                        case 2:
                            // send the next message
                            dialogPhase = 0;
                            flushRepaints();
                            showMessage(null, getNotice());
                            showTextBox(sendingText,
                                    dialogX, dialogY, dialogW, boxHeight);
                            break;
                        case 3: 
                            // Only a SCREEN_STATUS target is followed. For purchase 1 the target
                            // is SCREEN_SETTINGS, but that purchase has already set frameCount2 to
                            // STATE_GAME, so this screen is no longer handled.
                            if (dialogNextStateB == SCREEN_STATUS)
                            {
                                selectItem(dialogNextStateB, stage);
                            }
                            break;
                        default:
                            break;
                    }
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    inputFlags &= ~0x40000;

                    // Cancel acts only in phases 1 and 2. In phases 0 and 3 the key is dropped.
                    switch (dialogPhase)
                    {
                        case 1: 
                        case 2:
                            // Cancelling purchase 1 tears the game down as SCREEN_SHOP does and
                            // returns to SCREEN_STATUS.
                            if (buyChoice == 1)
                            {
                                if (dialogNextStateA == SCREEN_STATUS)
                                {
                                    playContext = CONTEXT_MENU;
                                    world.stop();
                                    world.maps[0] = null;
                                    world.release();
                                    player.sprite = null;
                                    player.release();

                                    totalSeconds = (int) (bestScore2 / 1000L);
                                    playSeconds = (int) (bestTime / 1000L);

                                    if (mode == 1)
                                    {
                                        loader.stop();
                                    }
                                    world.saveProgress();
                                    selectItem(SCREEN_STATUS, stage);
                                }
                            }
                            else
                            {
                                if (dialogNextStateA == SCREEN_STATUS)
                                {
                                    selectItem(dialogNextStateA, stage);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                if (dialogPhase == 0)
                {
                    if (pendingAction == 1)
                    {
                        // one message was sent
                        pendingAction = 0;
                        dialogPhase = 1;
                        flushRepaints();
                        // purchaseCount starts at 0 when the prompt opens the dialog.
                        purchaseCount++;

                        // The count is saved right away, so a sent message is kept even if the
                        // dialog is left.
                        counts[buyChoice]++;

                        saveRecords(0);
                        saveRecords(1);

                        // Example: with popupValues 3 and counts now 1, the text shows 3 in all, 1
                        // sent and 3 - 1 = 2 remaining. The dialog then waits in phase 1 for the
                        // next send.
                        if (counts[buyChoice] < popupValues[buyChoice])
                        {
                            String temp = popupPrefixC
                                    + popupValues[buyChoice] +
                                    moneySuffix
                                    + "\n\n";
                            showTextBox(temp + popupPrefixA
                                    + counts[buyChoice] + moneyPrefix +
                                    (popupValues[buyChoice] - counts[buyChoice])
                                    + moneySuffix + popupHint
                                    , dialogX, dialogY, dialogW, boxHeight);
                            return;
                        }

                        dialogPhase = 3;
                        flushRepaints();
                        // Purchase 0 keeps its count, so once it is reached the stage prompt stops
                        // appearing. Purchase 1 resets its count below, so each revive needs the
                        // full count again.
                        switch (buyChoice)
                        {
                            case 0:
                                addTime(20, 20, 300);
                                break;
                            case 1:
                                // revive the player and go back into the game
                                player.hp = player.stats.maxHp;
                                player.mp = player.stats.maxMp;
                                player.lives = 1;
                                player.alive = true;
                                player.dying = false;
                                player.sprite.visible = true;
                                // Invincible for 5000 ms from this moment.
                                player.invincible = true;
                                player.invincibleStart = System.currentTimeMillis();
                                player.invincibleTime = 5000;

                                resumeMusic();
                                // Game play resumes while the success text box is still set up.
                                frameCount2 = STATE_GAME;
                                endFlag = true;

                                addTime(20, 20, 180);
                                gold += 1000;
                                counts[buyChoice] = 0;
                                break;
                            default:
                                break;
                        }

                        // Saved again so the reset count and the added gold are kept.
                        showTextBox(popupTextB, dialogX, dialogY, dialogW, boxHeight);

                        saveRecords(0);
                        saveRecords(1);
                        return;
                    }
                    else if (pendingAction == 2)
                    {
                        pendingAction = 0;
                        dialogPhase = 2;
                        flushRepaints();
                        // pendingAction 2 shows the same progress text but does not count a
                        // message.
                        String temp = popupPrefixC
                                + popupValues[buyChoice] +
                                moneySuffix
                                + "\n\n";
                        showTextBox(temp + popupPrefixA
                                + counts[buyChoice] + moneyPrefix +
                                (popupValues[buyChoice] - counts[buyChoice])
                                + moneySuffix + popupHint
                                , dialogX, dialogY, dialogW, boxHeight);
                        return;
                    }
                }
            }
            else if (score == MODE_MENU)
            {
                // enemyHp is the phase here. In phase 0, enemyMaxHp rises by one every enemyExp
                // milliseconds, timed from enemyGold, until it reaches enemyStates.length + 1;
                // then the phase becomes 1. Example: with 4 states and a start at 0, that takes 5
                // steps. Confirm does nothing until phase 1.
                switch (enemyHp)
                {
                    case 0: 
                        if (System.currentTimeMillis() - enemyGold > enemyExp)
                        {
                            if (enemyMaxHp < enemyStates.length + 1)
                            {
                                enemyMaxHp++;
                                enemyGold = System.currentTimeMillis();
                            }
                            else
                            {
                                enemyHp = 1;
                            }
                        }
                        break;
                    default:
                        break;
                }

                if ((inputFlags & 0x20000) != 0
                        || (inputFlags & 0x400) != 0
                        || (inputFlags & 0x10) != 0)
                {
                    inputFlags &= ~0x20000;
                    inputFlags &= ~0x400;
                    inputFlags &= ~0x10;

                    switch (enemyHp)
                    {
                        case 1: 
                            saveRecords(0);
                            saveRecords(1);
                            if (mode == 1)
                            {
                                loader.stop();
                            }

                            // The popup handler compares this value with itemName to decide
                            // whether the purchase prompt follows.
                            currentTitle = itemName;
                            levelStarting = true;
                            break;
                        default:
                            break;
                    }
                    return;
                }
            }
            else if (score == SCREEN_TITLE)
            {
                if ((inputFlags & 0x20000) != 0
                        || (inputFlags & 0x400) != 0
                        || (inputFlags & 0x10) != 0)
                {
                    inputFlags &= ~0x20000;
                    inputFlags &= ~0x400;
                    inputFlags &= ~0x10;

                    // SCREEN_TITLE follows the last stage, and confirm returns to the stage list.
                    selectItem(SCREEN_STATUS, stage);
                }
            }
        }
    }

	protected final void paint(Graphics g)
	{
		// Without platform double buffering, the frame is drawn into backImage through
		// backGraphics and copied to the screen with one drawImage, so a half-drawn frame is not
		// shown.
		if (!isDoubleBuffered())
		{
		    drawLabel(backGraphics);
		    g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		    return;
		}else {
		drawLabel(g);
		}
	}
}
