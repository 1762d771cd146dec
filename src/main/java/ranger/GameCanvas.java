/*
 * Runs the whole game on one canvas. startThread starts a thread that calls run, and each pass of
 * run either steps the menu state machine through updateMenu or advances a live stage, then
 * repaints and waits out the rest of a frame of frameMillis. Key events only set or clear bits in
 * inputFlags through mapKeyCode, and every handler reads and clears the bits it acts on, so input,
 * loop and paint all share that one field. selectScreen puts runState back into the menu state and
 * sets up the chosen screen, while drawFrame paints either that screen or the world with its HUD
 * and popups. Progress and purchase counts live in two record stores written by saveRecords and
 * read back in the same order by loadRecords, and finishStage grades a finished stage and unlocks
 * the next one.
 */
package ranger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import engine.anim.data.Button;
import engine.math.fixed.util.FixedMath;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 游戏主画布，同时作为运行线程的任务
 *
 * This is a full-screen MIDP canvas that also implements Runnable. Construction fixes a 240 by 320
 * layout, publishes the canvas through instance, enters the start state and loads two save
 * records.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Set to this canvas in the constructor, before setPlayContext and the record loads run.
     * loadResources passes it to the World, Player and Dialog constructors.
     */
    public static GameCanvas instance;
    /**
     * The Ranger passed to the constructor. Menu threads are built with it, and
     * SCREEN_EXIT_CONFIRM calls its exit method after clearing running.
     */
    private Ranger host;
    // ------------------- game objects ------------------- //
    public World world;
    /**
     * Created in loadResources and also stored in world.hero. The game loop, the HUD bars, the
     * purchases and updateFlags all read or change its hp, mp and state.
     */
    public Player player;
    /**
     * The run loop repeats while this is true. It is set in the constructor before any thread
     * exists, and SCREEN_EXIT_CONFIRM clears it before asking the host to exit.
     */
    public boolean running;
    /**
     * Off-screen buffer made in loadResources only when isDoubleBuffered reports false. paint then
     * draws the frame into backGraphics and copies this image to the screen in one call.
     */
    private Image backImage;
    /**
     * Graphics of backImage. It stays null on double-buffered devices, where paint draws straight
     * to the Graphics it is given.
     */
    private Graphics backGraphics;
    /**
     * Holds one startup image at a time: sp.png from the constructor, then bx.png and jx.png as
     * the timed screens advance, and null once SCREEN_INTRO ends.
     */
    private Image splashImage;
    /**
     * Background MIDI Loader. startBackgroundMusic and resumeGame create it only while sound is 1,
     * and startBackgroundMusic sets it to null when sound is 0.
     */
    public Loader music;

    /**
     * Counter used only by the static block, where each post-increment hands the next id to a
     * screen or context constant.
     */
    private static int idCounter;
    /**
     * Either STATE_MENU or STATE_GAME. updateMenu does nothing unless this equals STATE_MENU, so
     * setting it to STATE_GAME hands control back to the running game.
     */
    private int runState;
    /**
     * runState value for a running stage. run then handles game input, scripts and world updates,
     * and drawFrame draws the world and HUD instead of a menu screen.
     */
    private static int STATE_GAME;
    /**
     * runState value for every menu screen, including the pause and upgrade menus opened during a
     * stage. selectScreen sets it on every call.
     */
    private static int STATE_MENU;
    /**
     * Holds the current screen id, one of the SCREEN_ or MODE_ values, and picks which branch of
     * updateMenu runs.
     */
    public int screen;
    /**
     * First of three timed startup screens. Each shows splashImage on white for just over 2000 ms,
     * timed from splashStart, before the next image loads.
     */
    private static int SCREEN_SPLASH;
    private static int SCREEN_LOGO;
    private static int SCREEN_INTRO;
    /**
     * Asks whether to play sound. Either soft key stores the answer in sound and starts the
     * SCREEN_LOADING pass that ends on SCREEN_TITLE.
     */
    private static int SCREEN_SOUND_PROMPT;
    /**
     * Shows the progress bar driven by loadProgress. nextScreen decides whether reaching 100 opens
     * a menu screen or starts the stage and its music.
     */
    private static int SCREEN_LOADING;
    private static int SCREEN_TITLE;
    private static int SCREEN_MAIN_MENU;
    private static int SCREEN_NEW_GAME_CONFIRM;
    /**
     * Four-phase intro entered from the first main menu entry or after confirming a new game, with
     * storyPage as the phase.
     */
    private static int SCREEN_STORY;
    private static int SCREEN_UNUSED;
    /**
     * Stage picker. Moving changes stage within the unlocked range, and confirm opens the level
     * list drawn over it.
     */
    private static int SCREEN_STAGE_SELECT;
    /**
     * Three-entry list shown before a stage: upgrades, collection, or start. The stage intro
     * scrolls in a strip below the list.
     */
    private static int SCREEN_STAGE_MENU;
    /**
     * Table of each stage's best grade for the level chosen by recordPage.
     */
    private static int SCREEN_RECORDS;
    private static int SCREEN_HELP;
    private static int SCREEN_ABOUT;
    private static int SCREEN_EXIT_CONFIRM;
    /**
     * Opened from the game by the left soft key or by hideNotify. Its entries resume, toggle
     * sound, show help, or ask to quit.
     */
    private static int SCREEN_PAUSE_MENU;
    private static int SCREEN_QUIT_CONFIRM;
    /**
     * Opened from the game by the right soft key. It leads to SCREEN_UPGRADE or SCREEN_COLLECTION,
     * and its back key resumes play.
     */
    private static int SCREEN_UPGRADE_MENU;
    /**
     * Spends gold on the three upgrades while a confirm key is held, and turns the wheel with left
     * and right.
     */
    private static int SCREEN_UPGRADE;
    private static int SCREEN_COLLECTION;
    /**
     * Purchase prompt for buyChoice 0. It appears before a stage past stage 0 is started, and
     * after a rating is saved past stage 0, while counts[0] is below popupValues[0].
     */
    private static int SCREEN_ACTIVATION_OFFER;
    private static int SCREEN_UNUSED_OFFER;
    /**
     * Purchase prompt for buyChoice 1. Unlike most screen ids it is public, so it can be passed to
     * selectScreen from outside this class.
     */
    public static final int SCREEN_REVIVE_OFFER;
    /**
     * Shows the progress of a purchase's messages. dialogPhase picks the text, and pendingAction
     * reports each send to this screen's handler.
     */
    private static int SCREEN_SENDING;
    /**
     * Blank final like SCREEN_REVIVE_OFFER. The static block fixes its value at 28.
     */
    public static final int SCREEN_RATING;
    /**
     * Full-screen ending text chosen by endingIndex. Confirm returns to the stage list.
     */
    private static int SCREEN_ENDING;
    /**
     * Cursor on SCREEN_MAIN_MENU. selectScreen sets it from its value argument, so each back key
     * lands on the entry it came from.
     */
    private int mainMenuIndex;
    /**
     * Number of entries in the SCREEN_MAIN_MENU menu. mainMenuIndex wraps over 0 to
     * mainMenuSize - 1, which must match the seven cases handled there. The toggled fourth item
     * uses mainMenuFrames at this index and the one after it.
     */
    private int mainMenuSize = 7;
    /**
     * Current stage index, used by the stage screens, stageRecords, stageIntros and the rating.
     * restoreProgress sets it to the first unfinished stage.
     */
    public int stage;
    /**
     * Cursor on SCREEN_STAGE_MENU, set from selectScreen's value argument.
     */
    private int stageMenuIndex;
    /**
     * stageMenuIndex wraps over this many SCREEN_STAGE_MENU entries, matching cases 0 to 2.
     */
    private int stageMenuSize = 3;
    /**
     * Cursor on SCREEN_PAUSE_MENU, set from selectScreen's value argument, so help and quit
     * confirm return to their own entries.
     */
    private int pauseMenuIndex;
    /**
     * pauseMenuIndex wraps over this many SCREEN_PAUSE_MENU entries, matching cases 0 to 3.
     */
    private int pauseMenuSize = 4;
    /**
     * Cursor on SCREEN_UPGRADE_MENU, set from selectScreen's value argument.
     */
    private int upgradeMenuIndex;
    /**
     * upgradeMenuIndex wraps over this many SCREEN_UPGRADE_MENU entries, matching cases 0 and 1.
     */
    private int upgradeMenuSize = 2;
    /**
     * Selected upgrade on SCREEN_UPGRADE, from 0 to upgradeCount - 1. It also picks the wheel's
     * resting frame, 28 + upgradeIndex.
     */
    private int upgradeIndex;
    /**
     * Number of upgrades on SCREEN_UPGRADE. The wheel table there handles exactly three positions,
     * and a new game builds upgradeLevels and upgradeProgress with three entries, so a change here
     * must change both.
     */
    public int upgradeCount = 3;
    /**
     * Cursor on SCREEN_COLLECTION. It picks the rareTexts entry on confirm and the row where the
     * marker is drawn.
     */
    private int collectionIndex;
    /**
     * collectionIndex wraps over this many entries, matching the three rareTexts and the three
     * counts drawn on the screen.
     */
    private int collectionSize = 3;
    /**
     * Which level column of stageRecords SCREEN_RECORDS shows. The page number drawn is recordPage
     * + 1, and questSprite shows frame 35 + recordPage as the tab.
     */
    private int recordPage;
    /**
     * recordPage wraps over this many SCREEN_RECORDS pages.
     */
    private int recordPageCount = 3;
    /**
     * Index into helpTexts for SCREEN_HELP; selectScreen sets it from its value argument.
     */
    private int helpPage;
    /**
     * helpPage wraps over this many pages, so helpTexts needs at least this many entries.
     */
    private int helpPageCount = 5;
    /**
     * Animation file for SCREEN_STORY, loaded by selectScreen and dropped when the intro ends or
     * is skipped.
     */
    public Button scenaFile;
    /**
     * Intro panel built from scenaFile. Its frame and loop count drive the phase changes of
     * SCREEN_STORY.
     */
    public Panel scenaSprite;
    /**
     * Animation file loaded in loadResources. The four title panels below are built from it with
     * second arguments 0 to 3.
     */
    public Button logoFile;
    /**
     * Also reused for the main menu items and for the title art of records, help and about, by
     * setting its frame before each draw.
     */
    public Panel titleSprite;
    /**
     * Drawn on SCREEN_TITLE until a key has been pressed.
     */
    public Panel titlePromptSprite;
    /**
     * Plays after a key on SCREEN_TITLE. When its loop finishes, the main menu opens.
     */
    public Panel titleConfirmSprite;
    /**
     * Main menu background, drawn under the item frames taken from mainMenuFrames.
     */
    public Panel mainMenuSprite;
    /**
     * Set by the first key on SCREEN_TITLE. Keys are still cleared but ignored until
     * titleConfirmSprite finishes a loop and clears it.
     */
    private boolean titleConfirmed;
    /**
     * Loaded when SCREEN_INTRO ends, not in loadResources. loadResources builds markerSprite from
     * it, so it must already be loaded when that method runs.
     */
    private Button menuFile;
    /**
     * Shared panel for most menu art, popups and soft key art. Every use sets its frame first, so
     * the order of draws within a frame decides what appears.
     */
    public Panel menuSprite;
    private Panel cursorSprite;
    /**
     * Upgrade wheel. Actions 31 to 36 animate a turn, and 28 to 30 are the resting frames for each
     * upgrade.
     */
    private Panel wheelSprite;
    /**
     * Drawn with frame 40 + upgradeIndex while the selected upgrade can still gain a level.
     */
    private Panel nextLevelSprite;
    /**
     * Animation file for the stage screens, records tabs and rating medals.
     */
    public Button questFile;
    /**
     * Drawn more than once per frame with different frames: the stage backdrop and lock layer, the
     * record page tab and the rating medal and rank.
     */
    public Panel questSprite;
    /**
     * Drawn with frame 2 * stage + 1 on SCREEN_STAGE_SELECT.
     */
    public Panel stagePortraitSprite;
    /**
     * Drawn with frame 2 * stage + 2 on SCREEN_STAGE_SELECT.
     */
    public Panel stageTitleSprite;
    /**
     * Cursor for the level list and for SCREEN_COLLECTION, both drawn with frame 6.
     */
    private Panel markerSprite;
    private Button mainFile;
    /**
     * HUD panel. Its frames give the bar backgrounds, the boss bar, the item tray and the in-game
     * soft key art.
     */
    private Panel hudSprite;
    /**
     * Updated and drawn while secondSkillReady is true.
     */
    private Panel firstStatusIcon;
    /**
     * Updated and drawn while thirdSkillReady is true.
     */
    private Panel secondStatusIcon;
    /**
     * Updated and drawn while hasBread is true.
     */
    private Panel thirdStatusIcon;
    /**
     * Updated and drawn while hasPotion is true.
     */
    private Panel fourthStatusIcon;
    /**
     * Set by updateFlags when player.mp covers the cost at upgradeLevels[1] - 1 in
     * world.skillCosts.
     */
    private boolean secondSkillReady;
    /**
     * Set by updateFlags when player.mp covers the cost at upgradeLevels[2] - 1 in
     * world.skillCosts.
     */
    private boolean thirdSkillReady;
    /**
     * Set by updateFlags while breadCount is above 0.
     */
    private boolean hasBread;
    /**
     * Set by updateFlags while potionCount is above 0.
     */
    private boolean hasPotion;
    private Button headFile;
    /**
     * Frame 0 draws the HUD frame over the bars, and bossIconFrame draws the boss icon while the
     * boss bar shows.
     */
    private Panel hudOverlaySprite;
    public Button addFile;
    public Button pickFile;
    /**
     * Loaded when SCREEN_RATING opens and set to null when the rating popup closes.
     */
    public Button scoreFile;
    /**
     * Overall grade panel, drawn with frame overallGrade - 1 once every rating row is shown.
     */
    public Panel gradeSprite;
    /**
     * Start time of the current timed startup screen. It is also restamped when SCREEN_LOADING
     * hands over to a menu screen.
     */
    private long splashStart;
    // 1 when sound is switched on, 0 when off
    public int sound;
    /**
     * Bar value on SCREEN_LOADING, from 0 to 100. drawFrame acts when it equals exactly 100.
     */
    public int loadProgress;
    /**
     * Value loadProgress climbs toward, one step per menu tick. loadResources raises it in steps
     * up to 100.
     */
    public int loadTarget;
    // 加载进度
    private int nextScreen;
    /**
     * Frames for the seven main menu entries, then the two sound toggle frames at indexes 7 and 8.
     */
    private int[] mainMenuFrames;
    /**
     * One frame per SCREEN_STAGE_MENU entry, drawn on menuSprite.
     */
    private int[] stageMenuFrames;
    private int[] pauseMenuFrames;
    /**
     * One frame per SCREEN_UPGRADE_MENU entry, drawn on menuSprite.
     */
    private int[] upgradeMenuFrames;
    /**
     * CONTEXT_MENU outside a stage, MODE_GAME while a stage plays, CONTEXT_GAME while it is paused
     * and MODE_DIALOG while a stage event (script and dialog) runs.
     */
    public int playContext;
    /**
     * playContext outside a stage, number 30. It is set at start and whenever a stage is torn
     * down.
     */
    private static int CONTEXT_MENU;
    /**
     * Blank final like SCREEN_REVIVE_OFFER. The static block fixes its value at 31, between CONTEXT_MENU
     * (30) and CONTEXT_GAME (32).
     */
    public static final int MODE_GAME;
    /**
     * playContext while paused, number 32. pauseGame saves the previous value in
     * contextBeforePause before switching to it.
     */
    private static int CONTEXT_GAME;
    /**
     * playContext while a script runs, number 33. The loop then feeds script lines to dialog and
     * drops all other input.
     */
    public static final int MODE_DIALOG;
    /**
     * Sub-step of MODE_DIALOG. The loop treats 1 as a camera pan toward panTargetX and panTargetY
     * and 2 as a text page, and startEvent and the closing of the last page set it to 0.
     */
    public int dialogStep;
    /**
     * Context saved by pauseGame and restored by resumeGame.
     */
    private int contextBeforePause;
    /**
     * Label picked while drawing. drawFrame compares it by equals with the label strings to choose
     * soft key art, and null shows no key.
     */
    private String leftSoftKey;
    private String rightSoftKey;
    /**
     * Which purchase is in progress: 0 for the activation offer and 1 for the revive offer. It
     * indexes counts, popupValues and promoteTexts.
     */
    private int buyChoice;
    /**
     * Messages sent so far for each purchase. They are stored in the purchase record, and purchase
     * 1 resets its entry to 0 once complete.
     */
    public int[] counts;
    /**
     * Messages each purchase needs, 4 and 2 here. loadRecords(1) replaces them with the stored
     * values when the purchase record exists.
     */
    private int[] popupValues;
    /**
     * Offer text for buyChoice 0 and 1. selectScreen appends it after notice when an offer screen
     * opens.
     */
    private String[] promoteTexts = {"\u60f3\u8981\u7ee7\u7eed\u5192\u9669,\u63a2\u7d22\u66f4\u591a\u4f0a\u6bd4\u5229\u4e9a\u7684\u79d8\u5bc6,\u8bf7\u6fc0\u6d3b\u6b63\u7248\u6e38\u620f,\u5f00\u542f\u5168\u90e8\u5267\u60c5!\u53ea\u97004\u5143,\u53d1\u90014\u6761\u77ed\u4fe1,1\u5143/\u6761,\u4e0d\u542b\u901a\u4fe1\u8d39,\u540c\u65f6\u8d60\u9001\u8865\u5145\u4f53\u529b\u7684\u9762\u530520\u4e2a,\u4ee5\u53ca\u8865\u5145\u9b54\u6cd5\u7684\u5c0f\u9b54\u836f20\u74f6!\u5e76\u7279\u522b\u4f53\u9a8c\u72c2\u66b4\u72b6\u60015\u5206\u949f!",
            "\u60f3\u8981\u539f\u5730\u6ee1\u4f53\u529b\u6ee1\u9b54\u6cd5\u590d\u6d3b\u7ee7\u7eed\u6311\u6218?\u8fd8\u53ef\u989d\u5916\u5f97\u52301\u6b21\u590d\u6d3b\u673a\u4f1a!\u4e0b\u6b21\u6b7b\u4ea1\u81ea\u52a8\u590d\u6d3b!\n\n\u53ea\u97002\u5143,\u53d1\u90012\u6761\u77ed\u4fe1,1\u5143/\u6761,\u4e0d\u542b\u901a\u4fe1\u8d39,\u7acb\u5373\u539f\u5730\u590d\u6d3b\u5e76\u989d\u5916\u5f97\u52301\u6b21\u590d\u6d3b\u673a\u4f1a!\u70b9\u64ad\u6210\u529f\u8d85\u503c\u8d60\u9001\u9b42\u9b441000\u70b9,\u8865\u5145\u4f53\u529b\u7684\u9762\u530510\u4e2a,\u4ee5\u53ca\u8865\u5145\u9b54\u6cd5\u7684\u5c0f\u9b54\u836f10\u74f6!\u540c\u65f6\u8d60\u9001\u72c2\u66b4\u65f6\u95f43\u5206\u949f!"};
    /**
     * Put in front of both offer texts by selectScreen.
     */
    private String notice = "\u6e38\u620f\u7531 share.example \u6fc0\u6d3b\u5206\u4eab\uff0c\u653e\u5fc3\u4f7f\u7528\uff01\u6b22\u8fce\u5149\u4e34\u4e0b\u8f7d\u66f4\u591a\u514d\u8d39\u6e38\u620f\uff01";
    /**
     * Text drawn in the offer box. selectScreen rebuilds it from notice, the offer text and the
     * sent and remaining counts.
     */
    private String emptyText = "";
    /**
     * popupPrefixA, moneyPrefix, moneySuffix, popupPrefixC and popupHint are joined with the
     * counts: popupPrefixC, needed, moneySuffix, a blank line, then popupPrefixA, sent,
     * moneyPrefix, remaining, moneySuffix and popupHint.
     */
    private String popupPrefixA = "\u60a8\u5df2\u7ecf\u53d1\u9001";
    private String moneyPrefix = "\u6761\u77ed\u4fe1,\u8fd8\u9700\u53d1\u9001";
    private String moneySuffix = "\u6761\u77ed\u4fe1.";
    private String popupPrefixC = "\u5171\u9700\u53d1\u9001";
    private String popupHint = "\u70b9\u51fb\"\u70b9\u64ad\"\u7ee7\u7eed.";
    /**
     * Reset to 0 whenever an offer screen opens.
     */
    private int smsSent;
    /**
     * Reset when a purchase starts and raised once for each counted send.
     */
    private int purchaseCount;
    /**
     * Returned by getNotice and passed as the body of every message.
     */
    private String notice2;
    /**
     * Next entry of notices to use as the message target. showMessage wraps it to 0 after the last
     * entry.
     */
    private int noticeIndex;
    /**
     * Targets cycled by showMessage, one per message.
     */
    private String[] notices;
    /**
     * 1 counts one sent message on SCREEN_SENDING. 2 shows the progress text without counting.
     * Either is reset to 0 once handled.
     */
    public int pendingAction;
    /**
     * Phase of SCREEN_SENDING: 0 waits for pendingAction, 1 follows a counted send with more still
     * needed, 2 follows an uncounted report, and 3 means the purchase is complete.
     */
    private int dialogPhase;
    /**
     * Shown in phase 0 while a message is on its way.
     */
    private String sendingText = "\u77ed\u4fe1\u53d1\u9001\u4e2d";
    /**
     * Shown in phase 3 after the purchase has been applied.
     */
    private String popupTextB = "\u4fe1\u606f\u53d1\u9001\u6210\u529f!\u8d2d\u4e70\u8bb0\u5f55\u4fdd\u5b58\u6210\u529f!";
    /**
     * Screen the back key returns to in phases 1 and 2.
     */
    private int dialogNextStateA;
    /**
     * Screen the confirm key leads to in phase 3.
     */
    private int dialogNextStateB;
    /**
     * upgradeCosts[i][level - 1] is the gold needed to raise upgrade i from its current level. Buying
     * stops once upgradeLevels[i] reaches the row length, so the last column is never charged.
     */
    public int[][] upgradeCosts;
    /**
     * Gold already put toward the current level of each upgrade. It is saved with the info record.
     */
    public int[] upgradeProgress;
    /**
     * Current level of each upgrade, starting at 1. level - 1 indexes upgradeCosts,
     * world.skillCosts and the stat tables drawn on SCREEN_UPGRADE.
     */
    public int[] upgradeLevels;
    /**
     * Currency spent on upgrades. Completing purchase 1 adds 1000.
     */
    public int gold;
    /**
     * Carried breads. addTime caps it at 99, and the * key spends one.
     */
    public int breadCount;
    /**
     * Carried potions. addTime caps it at 99, and the # key spends one.
     */
    public int potionCount;
    /**
     * Counter that sets the HP bar length: every 2 adds a 22-pixel step, up to 10.
     */
    public int eyeCount;
    /**
     * Counter that sets the MP bar length in the same way as eyeCount.
     */
    public int featherCount;
    /**
     * Shown as the third count on SCREEN_COLLECTION.
     */
    public int flameCount;
    /**
     * berserkLeft in whole seconds, written whenever a stage is torn down and saved with the info
     * record.
     */
    public int berserkSeconds;
    /**
     * berserkTotal in whole seconds, written and saved alongside berserkSeconds.
     */
    public int berserkTotalSeconds;
    /**
     * Bit set of keys from mapKeyCode. keyPressed sets bits and keyReleased clears them, and each
     * handler clears the bits it uses so one press acts once; setting it to 0 drops all pending
     * input.
     */
    public int inputFlags;
    /**
     * 1 normally and 3 during slow motion. The speed values of the hero and enemies are divided by
     * it.
     */
    public int slowDivisor = 1;
    // 血条、蓝条、时间条、首领血条的宽度缓存
    private int cachedHp;
    /**
     * Paired with cachedHp and cachedHpWidth: the HP bar width is reused while both cached values
     * match the player.
     */
    private int cachedMaxHp;
    private int cachedHpWidth;
    private int cachedMp;
    private int cachedMaxMp;
    private int cachedMpWidth;
    private int cachedTimeLeft;
    private int cachedTimeLimit;
    private int cachedTimeWidth;
    private int cachedBossHp;
    private int cachedBossMaxHp;
    private int cachedBossWidth;
    public boolean tier1BarShown;
    public boolean tier2BarShown;
    public boolean tier3BarShown;
    /**
     * Turns on the boss bar. drawFrame turns it off once bossBarClosing is set and
     * bossBarCloseDelay ms have passed since bossBarCloseTime.
     */
    public boolean bossBarVisible;
    /**
     * Frame of hudOverlaySprite drawn over the boss bar.
     */
    public int bossIconFrame;
    public int bossHp;
    public int bossMaxHp;
    /**
     * 1 to 4. It picks the boss bar frame and doubles the bar width once per tier above 1, from 45
     * up to 360.
     */
    public int bossTier;
    /**
     * Drawn right-aligned above the boss bar until bossBarClosing is set.
     */
    public String bossName;
    public boolean bossBarClosing;
    public long bossBarCloseTime;
    /**
     * Time in ms the boss bar stays up after bossBarClosing is set.
     */
    private long bossBarCloseDelay = 2000L;
    /**
     * Indexed by eyeCount / 2, so 0..5 covers levels 0 through 10 and above.
     */
    private int[] hpBarFrames = {1, 2, 3, 4, 5, 6};
    /**
     * Indexed by featherCount / 2, like hpBarFrames.
     */
    private int[] mpBarFrames = {7, 8, 9, 10, 11, 12};
    /**
     * Indexed by bossTier - 1.
     */
    private int[] bossBarFrames = {14, 15, 16, 17};
    /**
     * One description per upgrade, shown by the left soft key on SCREEN_UPGRADE.
     */
    private String[] upgradeTexts = {"\u5347\u7ea7\u6b66\u5668,\u666e\u901a\u8fde\u51fb\u4f24\u5bb3\u503c\u63d0\u9ad8!\u91cd\u51fb\u4f24\u5bb3\u63d0\u9ad8!",
            "\u5347\u7ea7\u7206\u6c14,\u7206\u6c14\u653b\u51fb\u4f24\u5bb3\u503c\u63d0\u9ad8!\u7206\u6c14\u8303\u56f4\u589e\u52a0!",
            "\u5347\u7ea7\u9b54\u4eba,\u9b54\u4eba\u8fde\u51fb\u4f24\u5bb3\u503c\u63d0\u9ad8!\u9b54\u7206\u8303\u56f4\u589e\u52a0!"};
    /**
     * One per upgrade, shown in a popup when that upgrade gains a level.
     */
    private String[] upgradeDoneTexts = {"\u60a8\u7684\u6b66\u5668\u63d0\u5347\u4e86\u4e00\u4e2a\u7b49\u7ea7,\u666e\u901a\u8fde\u51fb\u4f24\u5bb3\u503c\u63d0\u9ad8!\u91cd\u51fb\u4f24\u5bb3\u63d0\u9ad8!",
            "\u60a8\u7684\u7206\u6c14\u63d0\u5347\u4e86\u4e00\u4e2a\u7b49\u7ea7,\u7206\u6c14\u653b\u51fb\u4f24\u5bb3\u503c\u63d0\u9ad8!\u7206\u6c14\u8303\u56f4\u589e\u52a0!",
            "\u60a8\u7684\u9b54\u4eba\u63d0\u5347\u4e86\u4e00\u4e2a\u7b49\u7ea7,\u9b54\u4eba\u8fde\u51fb\u4f24\u5bb3\u503c\u63d0\u9ad8!\u9b54\u7206\u8303\u56f4\u589e\u52a0!"};
    /**
     * Shown by confirm on SCREEN_COLLECTION, indexed by collectionIndex.
     */
    private String[] rareTexts = {"\u9f99\u4e4b\u773c\u5171\u6709100\u4ef6,\u6bcf\u6536\u96c62\u4ef6\u53ef\u4f7f\u4f53\u529b\u6700\u5927\u503c\u63d0\u5347\u4e00\u4e2a\u7b49\u7ea7!",
            "\u51e4\u4e4b\u7fbd\u5171\u6709100\u4ef6,\u6bcf\u6536\u96c62\u4ef6\u53ef\u4f7f\u9b54\u6cd5\u6700\u5927\u503c\u63d0\u5347\u4e00\u4e2a\u7b49\u7ea7!",
            "\u9b54\u4e4b\u708e\u5171\u6709100\u4ef6,\u6bcf\u6536\u96c61\u4ef6\u53ef\u4f7f\u91cd\u51fb\u7387\u63d0\u5347\u767e\u5206\u4e4b\u4e00!"};
    public String[] collectTexts = {"\u60a8\u6536\u96c6\u7684\u9f99\u4e4b\u773c\u589e\u52a0\u4e862\u4ef6,\u4f53\u529b\u6700\u5927\u503c\u63d0\u5347\u4e86\u4e00\u4e2a\u7b49\u7ea7!",
            "\u60a8\u6536\u96c6\u7684\u51e4\u4e4b\u7fbd\u589e\u52a0\u4e862\u4ef6,\u9b54\u6cd5\u6700\u5927\u503c\u63d0\u5347\u4e86\u4e00\u4e2a\u7b49\u7ea7!"};
    public String[] rewardTexts = {"\u83b7\u5f97\u9762\u53051\u4e2a", "\u4f53\u529b\u6062\u590d\u4e00\u534a",
            "\u4f53\u529b\u5168\u90e8\u6062\u590d", "\u83b7\u5f97\u9b54\u836f1\u4e2a",
            "\u9b54\u529b\u6062\u590d\u4e00\u534a", "\u9b54\u529b\u5168\u90e8\u6062\u590d",
            "\u83b7\u5f97\u72c2\u66b430\u79d2", "\u83b7\u5f97\u9f99\u4e4b\u773c1\u4e2a",
            "\u83b7\u5f97\u51e4\u4e4b\u7fbd1\u4e2a", "\u83b7\u5f97\u9b54\u4e4b\u708e1\u4e2a",
            "\u83b7\u5f97\u9b42\u9b44", "\u4f53\u529b\u6062\u590d100\u70b9", "\u9b54\u529b\u6062\u590d100\u70b9",
            "\u606d\u559c\u5347\u81f3\u7b49\u7ea7"};
    /**
     * Ring buffer of on-screen messages. logHead is the oldest slot shown and logTail the next
     * free slot, so equal values mean an empty log.
     */
    public String[] logLines = new String[10];
    /**
     * Time each logLines slot was added. drawFrame only checks the slot at logHead.
     */
    public long[] logTimes = new long[10];
    public int logHead;
    public int logTail;
    private int logX;
    private int logY;
    private int logLineHeight;
    /**
     * At most this many log lines are drawn at once, starting from logHead.
     */
    private int logRows;
    /**
     * Age in ms after which the oldest log line is dropped.
     */
    private long logLineDuration;
    /**
     * While set, the loop waits until freezeDuration ms have passed since freezeStart, then clears
     * it, resumes the game and may start slow motion.
     */
    public boolean frozen;
    public long freezeStart;
    public int freezeDuration;
    /**
     * While the game is paused and in STATE_GAME, lets the player keep updating with the measured
     * frameTime.
     */
    public boolean heroActsInFreeze;
    public int loadCount = 0;
    /**
     * Requests slow motion to begin when the current freeze ends.
     */
    public boolean slowMotionNext;
    /**
     * While set, the loop ends slow motion once slowMotionDuration ms have passed since
     * slowMotionStart.
     */
    public boolean slowMotion;
    public long slowMotionStart;
    /**
     * Set to 5000 in the constructor, but replaced with 2000 each time slow motion starts.
     */
    public int slowMotionDuration;
    public boolean heroUnslowed;
    public int bgColor = 12255232;
    /**
     * Shows the countdown above the player. When countdownMillis drops below 0 during play,
     * finishStage runs.
     */
    public boolean countdownVisible;
    /**
     * Drawn as countdownMillis / 1000 + 1, so 4500 shows 5 and 10000 shows 11.
     */
    public int countdownMillis;
    /**
     * Popup that blocks every key except confirm. In the game it also drives the tutorial steps,
     * and on SCREEN_RATING closing it leaves the screen.
     */
    public boolean noticeVisible;
    /**
     * Same popup handling as noticeVisible, but without a screen change when it closes.
     */
    public boolean menuNoticeVisible;
    /**
     * Set when the first stage starts. The loop waits for the left soft key to start the guide or
     * the right one to skip it, and drops other keys.
     */
    public boolean tutorialOffered;
    /**
     * Text of whichever popup is open, noticeVisible or menuNoticeVisible.
     */
    public String noticeText;
    /**
     * While set, the level list over SCREEN_STAGE_SELECT takes every key.
     */
    private boolean levelListOpen;
    private int[][] difficultyMarkerOffsets;
    public int[] difficultyFactors;
    /**
     * Selected level of the current stage, 0 to 2. finishStage records the grade under it, and it
     * indexes difficultyMarkerOffsets.
     */
    public int difficulty;
    /**
     * Indexed as stageRecords[stage][level]. The level scan on SCREEN_STAGE_SELECT stops at the first
     * entry whose first value is 0.
     */
    private int[][][] stageRecords;
    /**
     * Stage before the frontier, the first stage whose level 0 holds 0, or -1 when stage 0 is the
     * frontier. In stageRecords a 0 marks an open level not yet cleared, -1 a closed one, and 1 to
     * 5 a grade.
     */
    private int lastClearedStage;
    /**
     * Same idea within the current stage: the level before the first level whose first value is 0,
     * or the last level when none holds 0.
     */
    private int lastClearedDifficulty;
    /**
     * Full length in ms of the current berserk time, used as the time bar's full width.
     */
    public long berserkTotal;
    /**
     * Remaining berserk time in ms. The loop subtracts play time and zeroes both values once less
     * than a second remains.
     */
    public long berserkLeft;
    /**
     * HP restored by one bread; the result is capped at the maximum.
     */
    private int breadHeal;
    /**
     * MP restored by one potion; the result is capped at the maximum.
     */
    private int potionMana;
    /**
     * Set when purchase 1 completes and saved as the last value of the info record.
     */
    public boolean endFlag;
    private int tipIndex;
    /**
     * Shown centred on SCREEN_LOADING when the load leads into a stage, indexed by tipIndex.
     */
    private String[] loadingTips;
    public Button alertFile;
    private Button shareFile;
    public static Panel shareSprite;
    /**
     * Set to true only when loadRecords(0) meets a RecordStoreException, as when the info store
     * has no record 1 yet, and cleared by saveRecords(0). The menus use it to pick the first
     * cursor entry and whether a new game asks for confirmation.
     */
    public boolean hasSaveFile;
    /**
     * Released together with dialogPortrait when the last dialog page closes.
     */
    public Button portraitFile;
    /**
     * Drawn behind the dialog text when the current dialog's portrait value is positive and this
     * is not null.
     */
    public Panel dialogPortrait;
    public static int[][] roadCoords;
    public static int[][] roadCoords2;
    public long lastHitTime;
    public long comboWindow;
    /**
     * Shown at the top right once it is above 2.
     */
    public int comboHits;
    public Button comboFile;
    private Panel comboFont;
    /**
     * Plays comboBurst. The loop resets the panel and clears this flag after its first full loop.
     */
    public boolean showComboBurst;
    public Panel comboBurst;
    public boolean showComboFlash;
    public Panel comboFlash;
    public boolean showComboGlow;
    public Panel comboGlow;
    private Button numFile;
    /**
     * Digit font for the bread and potion counts; its frame 10 draws the item tray.
     */
    private Panel counterFont;
    private Button expFile;
    /**
     * Digit font for menu numbers, the rating rows and the countdown.
     */
    private Panel numberFont;
    /**
     * Shows one script line per call to show. It is made in loadResources.
     */
    private Dialog dialog;
    /**
     * Index in world.dialogScripts of the running script, set by startEvent.
     */
    private int scriptIndex;
    /**
     * Next line of that script to show; reaching the line count ends the script.
     */
    private int scriptLine;
    /**
     * With panDone and waitDone, must be true before the next script line is shown. startEvent and
     * the closing of the last dialog page set it.
     */
    public boolean dialogDone;
    /**
     * Set when a camera pan arrives, when a fade ends, and by startEvent.
     */
    public boolean panDone;
    /**
     * Set once waitMillis ms have passed since waitStart, and by startEvent.
     */
    public boolean waitDone;
    public int panTargetX;
    public int panTargetY;
    /**
     * Pixels per frame on each axis during a camera pan, 5 from the constructor.
     */
    private int panStep;
    /**
     * Index in world.dialogs of the text on the current dialog page.
     */
    public int dialogIndex;
    /**
     * Total lines of the dialog text, as returned by Font.drawText during paint. Page turns
     * compare dialogScroll against it.
     */
    private int dialogLineCount;
    /**
     * First line shown on the current page. Pages move by dialogPageLines.
     */
    public int dialogScroll;
    /**
     * Lines per dialog page, 2 from the constructor.
     */
    private int dialogPageLines;
    public int waitMillis;
    public long waitStart;
    public static int[][][] mapLayout;
    public static Panel mapSprite;
    public static int mapCurrent;
    public static int mapLimit;
    public static int[][] tileGrid;
    public static int mapCount;
    public static int[][][] tileData;
    public int[] dropEnemyTypes;
    /**
     * One row per dropEnemyTypes entry with three values each. It is written first in the info
     * record, so its shape fixes the record layout.
     */
    public int[][] dropStocks;
    private int ratingPhase;
    /**
     * Rating rows shown so far; drawFrame draws rows up to this count and the overall grade past
     * the last row.
     */
    private int ratingRowsShown;
    private long ratingRowDelay;
    private long ratingRowTime;
    /**
     * Stage time in ms, added up while in MODE_GAME with no popup open.
     */
    private int[] scoreRowFrames;
    private int[] scoreGradeFrames;
    /**
     * One frame per stage, drawn on SCREEN_RATING for ratedStage.
     */
    private int[] medalFrames;
    /**
     * One frame per level, drawn on SCREEN_RATING for ratedDifficulty.
     */
    private int[] rankTitleFrames;
    private long playTime;
    private long playTickStart;
    /**
     * Added to by finishStage, one per true entry of world.visitedAreas.
     */
    public int areasVisited;
    /**
     * Number of areas in the stage, the denominator of the first rating row.
     */
    public int areaCount;
    /**
     * Numerator of the second rating row, with enemyTotal as the denominator.
     */
    public int enemiesKilled;
    /**
     * Added to by finishStage from the placed enemies and spawn groups of every area.
     */
    public int enemyTotal;
    /**
     * Raised each time the key 7 skill is used; it grades the third rating row.
     */
    public int burstsUsed;
    /**
     * Raised each time the key 9 skill is used; it grades the fourth rating row.
     */
    public int demonCombosUsed;
    /**
     * Grades the fifth rating row in steps of 50.
     */
    public int bestCombo;
    public int damageDealt;
    /**
     * Five grades from 1 to 5, one per rating row. finishStage writes indexes 0 to 4 and then sums
     * every entry.
     */
    public int[] rowGrades;
    /**
     * 1 to 5, from the sum of rowGrades. It is also stored as the grade in stageRecords when
     * higher than the old one.
     */
    public int overallGrade;
    /**
     * Stage finishStage graded. It is kept apart because stage may already point at the next
     * stage.
     */
    public int ratedStage;
    /**
     * Level finishStage graded, used for the rank frame on SCREEN_RATING.
     */
    private int ratedDifficulty;
    /**
     * Popup text after a rating is saved. updateMenu compares noticeText with it by equals.
     */
    private String saveNotice;
    private int storyPage;
    /**
     * Time of the last intro step, compared with storyStepDelay.
     */
    private long storyStepTime;
    /**
     * Interval between intro steps: 50 ms normally, 2000 ms or 10000 ms for pauses.
     */
    private long storyStepDelay;
    /**
     * Pixels moved per intro step, set to 1 by selectScreen.
     */
    private int storyStep;
    private boolean storyTextVisible;
    /**
     * Y of the intro text: 200 when the screen opens and 220 from page 2 on.
     */
    private int storyTextY;
    /**
     * Width of the black bars closing in from both sides on page 0. It starts at centerX, 120, so
     * together they cover the screen.
     */
    private int storyBorderWidth;
    /**
     * How far the lower image half of page 3 has moved down.
     */
    private int storyLowerOffset;
    /**
     * How far the upper image half of page 3 has moved up; page 3 ends its motion at 40.
     */
    private int storyUpperOffset;
    /**
     * One text per intro page, indexed by storyPage.
     */
    private String[] storyTexts;
    /**
     * Loaded when the tutorial is accepted.
     */
    public Button guideFile;
    public Panel tutorialSprite;
    /**
     * True while the guide runs. A step's timer only starts while it is set.
     */
    public boolean guideActive;
    /**
     * While set, input is cut to the exact masks in tutorialKeys, and the HUD tray and in-game
     * soft keys are hidden.
     */
    private boolean tutorialActive;
    /**
     * Allowed inputFlags values for the current step. The whole value must equal one entry, so two
     * keys held together are dropped.
     */
    private int[] tutorialKeys;
    /**
     * While set with tutorialActive, the step's hint art is drawn and its timer can run.
     */
    private boolean tutorialVisible;
    private long tutorialStepStart;
    private long tutorialStepTime;
    public int tutorialStep;
    public String[] tutorialTexts;
    /**
     * Toggled by key 1. It starts true once the constructor ends.
     */
    private boolean minimapVisible;
    /**
     * True once the current dialog page is fully revealed.
     */
    public boolean dialogComplete;
    /**
     * Character cells revealed on the current page. The first line is clipped to this many cells
     * and the second to those past charsPerLine.
     */
    public int dialogVisibleChars;
    /**
     * Time the last cell was revealed, compared with dialogCharDelay.
     */
    public long dialogCharTime;
    /**
     * Minimum ms between revealed cells.
     */
    private long dialogCharDelay;
    // loading progress (previous, current)
    public String resourcePath;
    // screen info
    public static int screenWidth;
    // 屏幕宽
    public static int screenHeight;
    // 屏幕高
    public static int centerX;
    // 横向居中
    public static int centerY;
    // 纵向居中
    private static int charsPerLine;
    /**
     * Width of one character cell in pixels. Text blocks are charWidth * charsPerLine wide, 18 *
     * 12 = 216.
     */
    private static int charWidth;
    /**
     * Height of one text line. Text boxes, dialog, log and scrolling all step by it.
     */
    public static int lineHeight;
    /**
     * Passed to World as the view size, with canvasHeight.
     */
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Current text box rectangle and scroll state, set by showTextBox and shared by every box
     * screen.
     */
    private int boxX;
    // 信息框X
    private int boxY;
    /**
     * Y of the first text line. It starts at boxY + 4 and moves up as the text scrolls down.
     */
    private int boxTextY;
    /**
     * Lines visible in the current box.
     */
    private int boxLines;
    /**
     * boxLines * lineHeight + 8, so 12 lines give 248 pixels.
     */
    private int boxHeight;
    /**
     * Line count of the box text from Font.countLines.
     */
    private int textLines;
    private int textScrollStep;
    /**
     * boxHeight - 4, the length the thumb moves along.
     */
    private int scrollTrackHeight;
    private int scrollBarWidth;
    /**
     * Top of the scroll thumb, boxY + 2 at the top of the track.
     */
    private int scrollThumbY;
    /**
     * Track height scaled by boxLines / textLines, or the whole track when the text fits.
     */
    private int scrollThumbHeight;
    private boolean scrollKeyReady;
    private long scrollKeyTime;
    /**
     * Set from showTextBox's delay argument, 200 ms for every box opened here.
     */
    private long scrollKeyDelay;
    private int helpBoxX;
    private int helpBoxY;
    private int helpBoxLines;
    private int aboutBoxX;
    private int aboutBoxY;
    private int aboutBoxLines;
    private int messageBoxX;
    private int messageBoxY;
    private int messageBoxLines;
    /**
     * Scroll key repeat interval in ms passed to every showTextBox call.
     */
    private int textBoxKeyDelay;
    private int recordsBoxX;
    private int recordsBoxY;
    private int recordsBoxLines;
    /**
     * Centre x of the stage name column; recordValueX is the left edge of the grade column.
     */
    private int recordNameX;
    private int recordValueX;
    /**
     * Header texts of the two records columns.
     */
    private String[] recordHeaders;
    /**
     * One name per stage row in the records table.
     */
    private String[] stageNames;
    /**
     * Entry 0 is shown for values below 1, and entries 1 to 5 for grades 1 to 5.
     */
    private String[] recordValues;
    private boolean scrollStarted;
    /**
     * Marquee state from showLabel: a strip labelWidth by labelHeight at textBoxX, labelY, with
     * the text drawn from scrollY.
     */
    private int labelColumns;
    private int labelWidth;
    private int labelHeight;
    private int textBoxX;
    private int labelY;
    /**
     * labelY minus the text height. Once scrollY drops below it, the text has fully left the
     * strip.
     */
    private int labelEndY;
    /**
     * Y the marquee text is drawn from; it falls by labelScrollStep each labelScrollDelay.
     */
    private int scrollY;
    private int labelScrollStep;
    private long labelScrollDelay;
    private long scrollTime;
    /**
     * Height of every HUD bar, with 2-pixel highlight and shadow strips inside it.
     */
    private int barHeight;
    private int breadCountX;
    private int breadCountY;
    private int potionCountX;
    private int potionCountY;
    /**
     * Recomputed on every frame from eyeCount; the constructor's 35 is the shortest length.
     */
    private int hpBarMaxWidth;
    private int hpBarX;
    private int hpBarY;
    /**
     * Recomputed on every frame from featherCount, like hpBarMaxWidth.
     */
    private int mpBarMaxWidth;
    private int mpBarX;
    private int mpBarY;
    /**
     * Full width of the berserk time bar.
     */
    private int timeBarMaxWidth;
    private int timeBarX;
    private int timeBarY;
    /**
     * Recomputed from bossTier on every boss bar draw.
     */
    private int bossBarMaxWidth;
    /**
     * The boss bar grows leftward from this x.
     */
    private int bossBarRight;
    private int bossBarY;
    private int bossNameX;
    private int bossNameY;
    /**
     * Top of the first dialog line.
     */
    private int dialogTextY;
    public int pendingGroup;
    /**
     * One page per help screen page, indexed by helpPage.
     */
    private String[] helpTexts;
    /**
     * Drawn one per line in the about box with drawColoredText.
     */
    private String[] aboutLines;
    /**
     * One intro per stage, scrolled on SCREEN_STAGE_MENU.
     */
    public String[] stageIntros;
    /**
     * Covers the whole screen with fadeColor until fadeDuration ms have passed since fadeStart.
     */
    public boolean fadeActive;
    public int fadeColor;
    public long fadeStart;
    public long fadeDuration;
    public boolean fadeText;
    public int fadeTextColor;
    public int fadeTextIndex;
    private String[] fadeTexts;
    /**
     * Ending choice popup in the game. The left soft key starts event 90513 with endingIndex 0,
     * and the right one event 90514 with endingIndex 1.
     */
    public boolean alertShown;
    private int endingBackground;
    private int endingForeground;
    /**
     * Picks the ending text and the background colour: black for 0 and red for 1.
     */
    private int endingIndex;
    private String[] endingTexts;
    /**
     * Soft key labels, assigned when SCREEN_INTRO ends. drawFrame picks art by comparing
     * leftSoftKey and rightSoftKey to them with equals.
     */
    private static String labelConfirm;
    private static String labelCancel;
    private static String labelSelect;
    private static String labelBack;
    private static String labelSkip;
    private static String labelMenu;
    private static String labelUpgrade;
    private static String labelNextPage;
    private static String labelBuy;
    /**
     * Menu lists are n * 16 + (n - 1) * 6 pixels tall, so three entries take 60.
     */
    private int menuItemHeight;
    private int menuItemGap;
    public int textWidth;
    private int upgradeBarX;
    private int upgradeBarY;
    private int upgradeWidth;
    private int upgradeBarHeight;
    private int goldX;
    private int goldY;
    private int costX;
    private int costY;
    private int upgradeCurrentX;
    private int upgradeNextX;
    private int upgradeInfoY;
    private int upgradeLineGap;
    private int collectionValueX;
    private int collectionValueY;
    private int collectionLineGap;
    private int collectionCursorX;
    private int collectionCursorY;
    private int collectionCursorGap;
    /**
     * Target frame time in ms. The loop waits out the rest of each frame, and world.update always
     * gets this fixed step.
     */
    private static int frameMillis;
    /**
     * Wait in ms when no stage is running; player and enemy animation clocks are pushed forward by
     * the same amount.
     */
    private static int idleMillis;
    private long frameStart;
    private long frameElapsed;
    private long lastFrameEnd;
    /**
     * Time since the previous frame ended, passed to updateMenu and player.update.
     */
    private long frameTime;
    /**
     * fpsCounter counts frames within one-second windows that start at this time.
     */
    private long fpsWindowStart;
    private int fpsCounter;
    /**
     * During a stage, world.refresh runs at most once per 200 ms measured from this time.
     */
    private long logWindowStart;

    /**
     * 屏幕与模式编号在静态块中依次分配，部分编号被跳过
     */
    static {
        // Reset so SCREEN_SPLASH gets 0.
        idCounter = 0;
        // The two run states are fixed values, separate from the counter that numbers screens and
        // contexts.
        STATE_GAME = 1;
        STATE_MENU = 2;
        // Numbers come from the order of these lines. SCREEN_SPLASH is 0 and each following line
        // adds one, up to SCREEN_COLLECTION at 20. Inserting, deleting or moving a line renumbers
        // everything after it.
        SCREEN_SPLASH = idCounter++;
        SCREEN_LOGO = idCounter++;
        SCREEN_INTRO = idCounter++;
        SCREEN_SOUND_PROMPT = idCounter++;
        SCREEN_LOADING = idCounter++;
        SCREEN_TITLE = idCounter++;
        SCREEN_MAIN_MENU = idCounter++;
        SCREEN_NEW_GAME_CONFIRM = idCounter++;
        SCREEN_STORY = idCounter++;
        SCREEN_UNUSED = idCounter++;
        SCREEN_STAGE_SELECT = idCounter++;
        SCREEN_STAGE_MENU = idCounter++;
        SCREEN_RECORDS = idCounter++;
        SCREEN_HELP = idCounter++;
        SCREEN_ABOUT = idCounter++;
        SCREEN_EXIT_CONFIRM = idCounter++;
        SCREEN_PAUSE_MENU = idCounter++;
        SCREEN_QUIT_CONFIRM = idCounter++;
        SCREEN_UPGRADE_MENU = idCounter++;
        SCREEN_UPGRADE = idCounter++;
        SCREEN_COLLECTION = idCounter++;
        // Skips 21, so SCREEN_COLLECTION (20) and SCREEN_ACTIVATION_OFFER (22) are not adjacent. Any range
        // check or step by one across this point meets a number that no name holds.
        idCounter++;
        SCREEN_ACTIVATION_OFFER = idCounter++;
        SCREEN_UNUSED_OFFER = idCounter++;
        // Skips 24, so SCREEN_UNUSED_OFFER is 23 and SCREEN_REVIVE_OFFER is 25.
        idCounter++;
        SCREEN_REVIVE_OFFER = idCounter++;
        // Skips 26. SCREEN_SENDING becomes 27, SCREEN_RATING 28 and SCREEN_ENDING 29.
        idCounter++;
        SCREEN_SENDING = idCounter++;
        SCREEN_RATING = idCounter++;
        SCREEN_ENDING = idCounter++;
        // The play contexts continue the same count after the screens, so a playContext value
        // never equals a screen id.
        CONTEXT_MENU = idCounter++;
        MODE_GAME = idCounter++;
        CONTEXT_GAME = idCounter++;
        // Last id handed out. MODE_DIALOG is 33 and idCounter ends at 34, so this value depends
        // on the position of every line above.
        MODE_DIALOG = idCounter++;

        // Two rows of eight consecutive values, 45 to 60; roadCoords2 continues from 61 to 76.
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

        // Two layouts, each with five rows of different lengths.
        mapLayout = new int[][][] {{{17}, {14, 28}, {10, 19, 30},
            {22}, {1, 6, 31, 36}}, {{8, 23}, {10, 26}, {3, 16, 19, 30},
            {12, 33}, {1, 6, 9, 17, 20, 28, 31, 36}}};
        mapCurrent = 0;
        mapLimit = 80;
        // Two rows of seven positions in steps of 40, from 0 to 240.
        tileGrid = new int[][] {{0, 40, 80, 120, 160, 200, 240},
                    {0, 40, 80, 120, 160, 200, 240}};
        mapCount = 10;
        // Ten entries, matching mapCount, each of 36 zeroed pairs.
        tileData = new int[10][36][2];

        // 50 ms frames give about 20 updates per second.
        frameMillis = 50;
        idleMillis = 50;
    }


    /**
     * Builds every table and the 240 by 320 layout, then enters the splash screen, reads both
     * records and rebuilds progress from them. Only sp.png is loaded here; loadResources and the
     * menu screens load the rest later, and nothing runs until startThread.
     */
    public GameCanvas(Ranger host) {
        int[][] offsets = {{-38, -108}, {-45, -82}, {-46, -28}, {-46, 0}, {-98, 2}, {-112, -6}, {-112, -20}, {-84, -30},
                {-84, -110}};
        // These are paired by index with difficultyFactors.
        difficultyMarkerOffsets = new int[][]{{34, 15}, {84, 15}, {134, 15}};
        // Three levels, matching the three inner entries per stage of stageRecords.
        difficultyFactors = new int[]{1, 2, 4};
        // This holds nine stages by three difficulties, each entry a pair of ints. The outer count
        // matches stageNames, medalFrames and stageIntros, and the inner count matches
        // rankTitleFrames. Only the first stage at the first difficulty starts with 0 in the first
        // slot; every other entry starts with -1.
        stageRecords = new int[][][]{{{0, 0}, {-1, 0}, {-1, 0}}, {{-1, 0}, {-1, 0}, {-1, 0}}, {{-1, 0}, {-1, 0}, {-1, 0}},
                {{-1, 0}, {-1, 0}, {-1, 0}}, {{-1, 0}, {-1, 0}, {-1, 0}}, {{-1, 0}, {-1, 0}, {-1, 0}},
                {{-1, 0}, {-1, 0}, {-1, 0}}, {{-1, 0}, {-1, 0}, {-1, 0}}, {{-1, 0}, {-1, 0}, {-1, 0}}};
        // Provisional; restoreProgress recomputes both values from the loaded records.
        lastClearedStage = -1;
        lastClearedDifficulty = -1;
        // Both restore 100 points per item.
        breadHeal = 100;
        potionMana = 100;
        // -1 lies outside the index range of loadingTips, which holds eight entries numbered 0 to 7.
        tipIndex = -1;
        loadingTips = new String[]{"\u6bcf\u6b21\u8fdb\u5165\u5173\u5361\u65f6\u6e38\u620f\u4f1a\u968f\u673a\u751f\u6210\u4e0d\u540c\u7684\u5730\u56fe,\u589e\u6dfb\u66f4\u591a\u63a2\u7d22\u4e50\u8da3!",
                "\u7206\u6c14\u653b\u51fb\u53ef\u5c06\u9644\u8fd1\u7684\u654c\u4eba\u7206\u81f3\u6d6e\u7a7a,\u53ef\u8854\u63a5\u666e\u901a\u8fde\u51fb\u548c\u9b54\u4eba\u8fde\u51fb,\u6700\u9ad8\u53ef\u8fbe\u4e0a\u5343\u8fde\u51fb!",
                "\u5c4f\u5e55\u53f3\u4e0a\u89d2\u7684\u5c0f\u5730\u56fe\u663e\u793a\u6e38\u4fa0\u76ee\u524d\u6240\u5728\u4f4d\u7f6e\u548c\u5468\u56f4\u7684\u533a\u57df,\u53ef\u63091\u952e\u6253\u5f00\u5173\u95ed.",
                "\u6bcf\u5173\u7684\u666e\u901a\u96be\u5ea6\u5b8c\u6210\u540e\u53ef\u6311\u6218\u56f0\u96be\u96be\u5ea6,\u56f0\u96be\u96be\u5ea6\u5b8c\u6210\u540e\u53ef\u6311\u6218\u5730\u72f1\u96be\u5ea6.\u96be\u5ea6\u8d8a\u9ad8,\u9f99\u4e4b\u773c,\u51e4\u4e4b\u7fbd,\u9b54\u4e4b\u708e\u6389\u843d\u8d8a\u591a!",
                "\u9f99\u4e4b\u773c\u589e\u52a0\u4f53\u529b\u4e0a\u9650,\u51e4\u4e4b\u7fbd\u589e\u52a0\u9b54\u6cd5\u4e0a\u9650,\u9b54\u4e4b\u708e\u589e\u52a0\u91cd\u51fb\u7387,\u6bcf\u79cd\u9053\u5177100\u4ef6,\u6536\u96c6\u5168\u90e8\u53ef\u8fbe\u5230\u9876\u7ea7!",
                "7\u952e\u53d1\u52a8\u7206\u6c14\u653b\u51fb,9\u952e\u53d1\u52a8\u9b54\u4eba\u8fde\u51fb.",
                "*\u952e\u98df\u7528\u9762\u5305\u8865\u5145\u4f53\u529b,#\u952e\u996e\u7528\u5c0f\u9b54\u836f\u8865\u5145\u9b54\u6cd5.",
                "\u72c2\u66b4\u72b6\u6001\u4e0b\u6b66\u5668\u4f24\u5bb3\u52a0\u500d,\u91cd\u51fb\u7387\u52a0\u500d,\u653b\u51fb\u654c\u4eba\u548c\u88ab\u654c\u4eba\u653b\u51fb\u65f6\u9b54\u6cd5\u56de\u590d\u901f\u5ea6\u52a0\u500d!"};
        hasSaveFile = false;
        int[] costs = {4, 5, 2, 4, 5, 3, 4, 3, 7};
        comboWindow = 1000L;
        // Starts at 1, so the combo count stays hidden until it passes 2.
        comboHits = 1;
        // A step of 5 pixels per frame gives 100 pixels per second at 50 ms frames.
        panStep = 5;
        dialogPageLines = 2;
        // This is parallel to dropStocks: entry i of one belongs with entry i of the other, and
        // both hold 14 entries. Any addition or reordering must touch both arrays.
        dropEnemyTypes = new int[]{181, 282, 383, 484, 582, 583, 584, 685, 784, 865, 866, 885, 986, 999};
        dropStocks = new int[][]{{7, 7, 8}, {7, 7, 8}, {8, 8, 8}, {8, 8, 8}, {8, 0, 0}, {0, 8, 0}, {0, 0, 8}, {9, 9, 8},
                {9, 9, 8}, {4, 4, 6}, {4, 4, 6}, {10, 10, 10}, {16, 16, 12}, {10, 10, 10}};
        // scoreRowFrames and scoreGradeFrames hold five frames each, so an index into either must stay within 0 to
        // 4.
        scoreRowFrames = new int[]{45, 46, 47, 48, 49};
        scoreGradeFrames = new int[]{51, 52, 53, 54, 55};
        int[] iconIds = {56, 57, 58, 59, 60};
        medalFrames = new int[]{23, 24, 25, 26, 27, 28, 29, 30, 31};
        rankTitleFrames = new int[]{32, 33, 34};
        // Compared by equals when the rating popup closes, so the same object must be used when
        // opening it.
        saveNotice = "\u5f53\u524d\u8fdb\u5ea6\u5df2\u7ecf\u4fdd\u5b58";
        storyTexts = new String[]{"\u5927\u9646\u7684\u5c3d\u5934\u6709\u4e00\u4e2a\u540d\u53eb\u4f0a\u6bd4\u5229\u4e9a\u7684\u5c0f\u56fd\u5bb6,\u8fd9\u91cc\u66fe\u7ecf\u662f\u7e41\u534e\u7684\u4e50\u571f,\u5982\u4eca\u5374\u5df2\u7834\u8d25\u51cb\u96f6.",
                "\u8001\u56fd\u738b\u6b7b\u540e,\u5927\u6cd5\u5e08\u5e93\u9c81\u83ab\u638c\u63e1\u4e86\u653f\u6743,\u800c\u738b\u5ba4\u552f\u4e00\u7684\u7ee7\u627f\u4eba\u57c3\u4f26\u738b\u5b50\u53d1\u8a93\u8981\u593a\u56de\u738b\u4f4d!",
                "\u5927\u6cd5\u5e08\u7684\u9b54\u6cd5\u519b\u961f\u5728\u738b\u56fd\u5168\u5883\u641c\u6355\u738b\u5b50,\u4eba\u6c11\u5e73\u9759\u7684\u751f\u6d3b\u88ab\u65e0\u60c5\u5730\u6495\u788e!",
                "\u4e00\u4f4d\u65e0\u540d\u7684\u6e38\u4fa0\u538c\u5026\u4e86\u56db\u5904\u6d41\u6d6a\u7684\u751f\u6d3b,\u56de\u5230\u4e86\u6545\u4e61\u4f0a\u6bd4\u5229\u4e9a,\u5374\u53c8\u9a6c\u4e0a\u88ab\u5377\u8fdb\u4e86\u7eb7\u4e89..."};
        tutorialTexts = new String[]{"\u6309\u4f4f2\u952e\u5411\u4e0a\u79fb\u52a8", "\u6309\u4f4f8\u952e\u5411\u4e0b\u79fb\u52a8",
                "\u6309\u4f4f4\u952e\u5411\u5de6\u79fb\u52a8", "\u6309\u4f4f6\u952e\u5411\u53f3\u79fb\u52a8",
                "\u6309\u4f4f\u6216\u8fde\u63095\u952e\u8fdb\u884c\u653b\u51fb",
                "\u9b54\u6cd5\u9635\u8fde\u63a5\u4e0d\u540c\u7684\u533a\u57df",
                "\u6e38\u4fa0\u53d8\u8eab\u9b54\u4eba\u65f6\u65e0\u654c",
                "\u63099\u952e\u53d8\u8eab\u9b54\u4eba\u8fdb\u884c\u653b\u51fb",
                "\u5c4f\u5e55\u53f3\u4e0a\u89d2\u662f\u672c\u5173\u5730\u56fe",
                "\u6bcf\u6b21\u5730\u56fe\u90fd\u662f\u968f\u673a\u751f\u6210",
                "\u7ea2\u8272\u5c0f\u4eba\u4ee3\u8868\u6e38\u4fa0\u6240\u5728\u4f4d\u7f6e",
                "\u95ee\u53f7\u4ee3\u8868\u672a\u63a2\u7d22\u7684\u533a\u57df",
                "\u9ab7\u9ac5\u5934\u4ee3\u8868\u5173\u5e95\u6240\u5728\u7684\u533a\u57df",
                "\u9700\u901a\u8fc7\u63a2\u7d22\u624d\u80fd\u627e\u5230",
                "\u63091\u952e\u6253\u5f00\u5173\u95ed\u5730\u56fe\u663e\u793a",
                "\u6e38\u4fa0\u53ef\u53d1\u52a8\u7206\u6c14\u8fdb\u884c\u653b\u51fb",
                "\u7206\u6c14\u53ef\u5c06\u654c\u4eba\u7206\u81f3\u6d6e\u7a7a",
                "\u5e76\u8fdb\u5165\u6162\u901f\u65f6\u95f4",
                "\u53ef\u7528\u6765\u8854\u63a5\u653b\u51fb\u81f3\u4e0a\u5343\u8fde\u51fb",
                "\u63097\u952e\u53ef\u53d1\u52a8\u7206\u6c14\u8fdb\u884c\u653b\u51fb",
                "\u6309*\u952e\u5403\u9762\u5305\u6062\u590d\u4f53\u529b",
                "\u6309#\u952e\u559d\u9b54\u836f\u6062\u590d\u9b54\u529b",
                "\u6309\u53f3\u8f6f\u952e\u53ef\u8fdb\u884c\u89d2\u8272\u5347\u7ea7",
                "\u8fd8\u53ef\u67e5\u770b\u7269\u54c1\u6536\u96c6",
                "\u4f7f\u7528\u9b42\u9b44\u5347\u7ea7\u5404\u9879\u80fd\u529b",
                "\u4e3a\u6311\u6218\u5bd2\u51b0\u6cf0\u5766\u505a\u51c6\u5907",
                "\u8c22\u8c22\u8010\u5fc3\u5b8c\u6210\u672c\u6559\u5b66"};
        // At most one cell per 50 ms, so a two-line page of 24 cells takes at least 1.2 seconds.
        dialogCharDelay = 50L;
        recordHeaders = new String[]{"\u5173\u5361", "\u8bc4\u4ef7"};
        stageNames = new String[]{"\u5f52\u4e61", "\u5c0f\u6751\u521d\u6218", "\u901a\u5f80\u74e6\u83b1\u7eb3\u4e4b\u8def",
                "\u8840\u6218", "\u547d\u8fd0\u7684\u884c\u8fdb", "\u90fd\u57ce\u6697\u5f71",
                "\u5bab\u95e8\u4e4b\u6218", "\u6012\u706b\u4e4b\u5bab", "\u4e71\u4e16\u9b54\u5854"};
        // Six entries: one for values below 1 and five grades.
        recordValues = new String[]{"\u672a\u5b8c\u6210", "D", "C", "B", "A", "S"};
        helpTexts = new String[]{"\u6e38\u620f\u7b80\u4ecb\n\n\u897f\u65b9\u9b54\u5e7b\u9898\u6750\u7684\u52a8\u4f5c\u6e38\u620f,\u73a9\u5bb6\u626e\u6f14\u4e00\u540d\u6e38\u4fa0,\u4e3a\u7ec8\u7ed3\u6545\u4e61\u4f0a\u6bd4\u5229\u4e9a\u7eb7\u7eb7\u6270\u6270\u7684\u4e71\u4e16\u800c\u6218,\u4f53\u9a8c\u5b64\u80c6\u82f1\u96c4\u5927\u6218\u5343\u519b\u4e07\u9a6c\u7684\u5feb\u611f,\u63a2\u5bfb\u53d8\u4e71\u80cc\u540e\u9ed1\u6697\u7684\u771f\u76f8.",
                "\u6e38\u620f\u64cd\u4f5c\n\n\u5de6\u8f6f\u952e:\u8fdb\u5165\u6e38\u620f\u83dc\u5355\n\u53f3\u8f6f\u952e:\u8fdb\u5165\u5347\u7ea7\u83dc\u5355\n\u65b9\u5411\u952e 2468\u952e:\u4e0a\u4e0b\u5de6\u53f3\u79fb\u52a8\n*\u952e:\u98df\u7528\u9762\u5305\n#\u952e:\u996e\u7528\u9b54\u836f\n5\u952e:\u8df3\u8fc7\u5267\u60c5\u5bf9\u8bdd\n\n5\u952e:\u666e\u901a\u8fde\u51fb\n\u6309\u4f4f\u6216\u8fde\u63095\u952e,\u8fde\u7eed\u653b\u51fb\u654c\u4eba.\n\n7\u952e:\u7206\u6c14\u653b\u51fb\n\u4f7f\u7528\u7206\u6c14\u653b\u51fb\u5c06\u9644\u8fd1\u7684\u654c\u4eba\u7206\u81f3\u6d6e\u7a7a,\u53ef\u8854\u63a5\u666e\u901a\u8fde\u51fb\u548c\u9b54\u4eba\u8fde\u51fb,\u6700\u9ad8\u53ef\u8fbe\u4e0a\u5343\u8fde\u51fb.\n\n9\u952e:\u9b54\u4eba\u8fde\u51fb\n\u4f7f\u7528\u9b54\u4eba\u8fde\u51fb,\u8fde\u51fb\u8fc7\u7a0b\u4e2d\u53ef\u6309\u5de6\u53f3\u65b9\u5411\u952e\u6539\u53d8\u65b9\u5411.",
                "\u5c5e\u6027\u4ecb\u7ecd\n\n\u4f53\u529b:\u89d2\u8272\u7684\u4f53\u529b\u4e0a\u9650\n\u9b54\u6cd5:\u89d2\u8272\u7684\u9b54\u6cd5\u4e0a\u9650\n\u4f24\u5bb3:\u89d2\u8272\u653b\u51fb\u9020\u6210\u7684\u4f24\u5bb3\u503c\n\u91cd\u51fb:\u89d2\u8272\u653b\u51fb\u6709\u4e00\u5b9a\u7684\u91cd\u51fb\u7387,\u91cd\u51fb\u65f6\u9020\u6210\u66f4\u591a\u4f24\u5bb3\n\u72c2\u66b4\u72b6\u6001:\u72c2\u66b4\u72b6\u6001\u4e0b\u653b\u51fb\u529b\u52a0\u500d,\u91cd\u51fb\u7387\u52a0\u500d,\u653b\u51fb\u654c\u4eba\u548c\u88ab\u654c\u4eba\u653b\u51fb\u65f6\u9b54\u6cd5\u56de\u590d\u901f\u5ea6\u52a0\u500d\n\n\u9053\u5177\u4ecb\u7ecd\n\n\u9762\u5305:\u8865\u5145100\u70b9\u4f53\u529b,\u53ef\u968f\u8eab\u643a\u5e26,\u6309*\u952e\u98df\u7528\n\u9e21\u817f:\u8865\u5145\u5f53\u524d\u4f53\u529b\u4e0a\u9650\u768450%\u4f53\u529b\n\u70e4\u9e21:\u8865\u5145\u5f53\u524d\u4f53\u529b\u4e0a\u9650\u7684100%\u4f53\u529b\n\u5c0f\u9b54\u836f:\u8865\u5145100\u70b9\u5185\u529b,\u53ef\u968f\u8eab\u643a\u5e26,\u6309#\u952e\u996e\u7528\n\u4e2d\u9b54\u836f:\u8865\u5145\u5f53\u524d\u5185\u529b\u4e0a\u9650\u768450%\u5185\u529b\n\u5927\u9b54\u836f:\u8865\u5145\u5f53\u524d\u5185\u529b\u4e0a\u9650\u7684100%\u5185\u529b\n\n\u72c2\u4e4b\u7130:\u83b7\u5f97\u72c2\u66b4\u72b6\u600130\u79d2\n\n\u9f99\u4e4b\u773c:\u5171\u6709100\u4ef6,\u6bcf\u6536\u96c620\u4ef6\u53ef\u4f7f\u4f53\u529b\u6700\u5927\u503c\u63d0\u5347\u4e00\u4e2a\u7b49\u7ea7.\n\u51e4\u4e4b\u7fbd:\u5171\u6709100\u4ef6,\u6bcf\u6536\u96c620\u4ef6\u53ef\u4f7f\u9b54\u6cd5\u6700\u5927\u503c\u63d0\u5347\u4e00\u4e2a\u7b49\u7ea7.\n\u9b54\u4e4b\u708e:\u5171\u6709100\u4ef6,\u6bcf\u6536\u96c61\u4ef6\u53ef\u4f7f\u6240\u6709\u653b\u51fb\u7684\u91cd\u51fb\u7387\u63d0\u5347\u767e\u5206\u4e4b\u4e00.",
                "\u5173\u5361\u8bc4\u4ef7\n\n\u6bcf\u5b8c\u6210\u4e00\u5173\u540e\u90fd\u4f1a\u6839\u636e\u4f60\u5728\u6e38\u620f\u4e2d\u7684\u8868\u73b0\u5f97\u5230\u76f8\u5e94\u7684\u8bc4\u4ef7,\u53ef\u4ee5\u901a\u8fc7\u63a2\u7d22\u5168\u90e8\u533a\u57df,\u6740\u6b7b\u66f4\u591a\u654c\u4eba,\u591a\u4f7f\u7528\u7206\u6c14\u653b\u51fb\u548c\u9b54\u4eba\u8fde\u51fb,\u4ee5\u53ca\u8fbe\u6210\u66f4\u9ad8\u7684\u8fde\u51fb\u6570\u6765\u83b7\u5f97\u66f4\u597d\u7684\u8bc4\u4ef7.\n\n\u96be\u5ea6\u6311\u6218\n\n\u6bcf\u5b8c\u6210\u4e00\u5173\u7684\u666e\u901a\u96be\u5ea6\u5373\u53ef\u6311\u6218\u56f0\u96be\u96be\u5ea6,\u5b8c\u6210\u56f0\u96be\u96be\u5ea6\u5373\u53ef\u6311\u6218\u5730\u72f1\u96be\u5ea6,\u96be\u5ea6\u8d8a\u9ad8,\u9f99\u4e4b\u773c,\u51e4\u4e4b\u7fbd,\u9b54\u4e4b\u708e\u6389\u843d\u8d8a\u591a.",
                "\u968f\u673a\u5730\u56fe\n\n\u6bcf\u8fdb\u5165\u4e00\u5173\u65f6\u6e38\u620f\u90fd\u4f1a\u968f\u673a\u751f\u6210\u4e0d\u540c\u7684\u5730\u56fe,\u4f17\u591a\u5206\u652f\u8def\u5f84\u548c\u9690\u85cf\u533a\u57df\u7b49\u5f85\u4f60\u53bb\u63a2\u7d22,\u63a2\u7d22\u66f4\u591a\u533a\u57df\u4f1a\u5f97\u5230\u66f4\u597d\u7684\u5173\u5361\u8bc4\u4ef7."};
        aboutLines = new String[]{"\u4ee3\u7406\u516c\u53f8:\u793a\u4f8b\u53d1\u884c",
                "\u5f00\u53d1\u516c\u53f8:\u793a\u4f8b\u5de5\u4f5c\u5ba4", "\u5ba2\u670d\u7535\u8bdd:", "0000000000"};
        stageIntros = new String[]{"\u5927\u9646\u7684\u5c3d\u5934\u6709\u4e00\u4e2a\u540d\u53eb\u4f0a\u6bd4\u5229\u4e9a\u7684\u5c0f\u56fd\u5bb6,\u8fd9\u91cc\u66fe\u7ecf\u662f\u7e41\u534e\u7684\u4e50\u571f,\u5982\u4eca\u5374\u5df2\u7834\u8d25\u51cb\u96f6.\u4e00\u4f4d\u65e0\u540d\u7684\u6e38\u4fa0\u538c\u5026\u4e86\u56db\u5904\u6d41\u6d6a\u7684\u751f\u6d3b,\u56de\u5230\u4e86\u6545\u4e61\u4f0a\u6bd4\u5229\u4e9a,\u7b49\u5f85\u4ed6\u7684\u5374\u662f\u4e00\u573a\u610f\u5916\u7684\u7eb7\u4e89.",
                "\u6e38\u4fa0\u4e0e\u738b\u5b50\u7ed3\u6210\u540c\u76df,\u8981\u53bb\u7834\u574f\u5927\u6cd5\u5e08\u7684\u52a0\u5195\u5178\u793c,\u8fd9\u4e00\u884c\u52a8\u6210\u8d25\u7684\u5173\u952e\u5c31\u662f\u52a0\u5195\u5178\u793c\u5fc5\u4e0d\u53ef\u5c11\u7684\u738b\u8005\u6743\u6756.\u4ed6\u4eec\u5fc5\u987b\u6253\u8d25\u6751\u5e84\u4e2d\u7684\u9a7b\u519b,\u593a\u56de\u738b\u8005\u6743\u6756!",
                "\u74e6\u83b1\u7eb3\u9547\u662f\u901a\u5411\u9996\u90fd\u7684\u5173\u53e3,\u738b\u8005\u6743\u6756\u6b63\u7531\u5927\u6cd5\u5e08\u7684\u722a\u7259\u7ecf\u8fc7\u90a3\u91cc\u9001\u5f80\u9996\u90fd,\u6e38\u4fa0\u8981\u5c3d\u5feb\u6218\u80dc\u9014\u4e2d\u62e6\u622a\u7684\u519b\u961f,\u8d76\u5230\u74e6\u83b1\u7eb3\u9547.",
                "\u5927\u6cd5\u5e08\u7684\u4f17\u591a\u53db\u519b\u9a7b\u624e\u5728\u74e6\u83b1\u7eb3\u9547,\u800c\u738b\u8005\u6743\u6756\u4e5f\u88ab\u62a4\u9001\u81f3\u6b64\u5730!\u7a81\u7834\u5927\u519b\u7684\u5c42\u5c42\u5c01\u9501,\u6218\u80dc\u5f3a\u5927\u7684\u9b54\u6cd5\u751f\u7269,\u593a\u5f97\u738b\u8005\u6743\u6756!",
                "\u5927\u6cd5\u5e08\u7684\u52a0\u5195\u5178\u793c\u5373\u5c06\u4e3e\u884c,\u738b\u8005\u6743\u6756\u5df2\u7ecf\u88ab\u9001\u5230\u4e86\u4ed6\u7684\u624b\u91cc!\u5982\u679c\u4e0d\u80fd\u5c3d\u5feb\u6253\u8d25\u8ffd\u5175\u524d\u5f80\u9996\u90fd\u7684\u8bdd,\u5c31\u65e0\u6cd5\u7834\u574f\u52a0\u5195\u5178\u793c!",
                "\u4f0a\u6bd4\u5229\u4e9a\u90fd\u57ce\u4e2d\u6ee1\u662f\u5927\u6cd5\u5e08\u5e93\u9c81\u83ab\u7684\u624b\u4e0b,\u8fd9\u4e9b\u6b7b\u5fc3\u584c\u5730\u7684\u722a\u7259\u6b63\u5728\u641c\u6355\u6e38\u4fa0\u548c\u738b\u5b50,\u6253\u5012\u4ed6\u4eec,\u51c6\u5907\u5728\u52a0\u5195\u5178\u793c\u4e4b\u65f6\u53d1\u8d77\u603b\u653b!",
                "\u738b\u5bab\u4e0a\u65b9\u77d7\u7acb\u7740\u5927\u6cd5\u5e08\u5efa\u9020\u7684\u9b54\u5854,\u738b\u5bab\u5916\u6709\u7687\u5bb6\u536b\u961f\u7684\u628a\u5b88,\u6253\u8d25\u4ed6\u4eec\u540e\u624d\u80fd\u8fdb\u5165,\u6311\u6218\u5927\u6cd5\u5e08\u7684\u9ed1\u6697\u9b54\u5854!",
                "\u738b\u5bab\u4e2d\u9a7b\u624e\u7740\u5927\u6cd5\u5e08\u5b9e\u529b\u5f3a\u52b2\u7684\u62a4\u536b\u519b,\u4ed6\u4eec\u5984\u56fe\u7528\u624b\u4e2d\u7684\u6b66\u5668\u963b\u6b62\u6e38\u4fa0\u524d\u8fdb\u7684\u811a\u6b65.\u6253\u8d25\u8fd9\u4e9b\u654c\u4eba,\u627e\u5230\u901a\u5411\u9b54\u5854\u7684\u51fa\u53e3!",
                "\u6e38\u4fa0\u7ec8\u4e8e\u6740\u8fdb\u4e86\u9b54\u5854\u4e4b\u4e2d,\u800c\u60f3\u8981\u963b\u6b62\u4ed6\u7684\u9b54\u6cd5\u519b\u56e2\u4e5f\u4e0d\u65ad\u51fa\u73b0,\u6d88\u706d\u8fd9\u4e9b\u4ee4\u4eba\u538c\u70e6\u7684\u55bd\u7f57,\u4e0e\u90aa\u6076\u7684\u5927\u6cd5\u5e08\u6700\u7ec8\u51b3\u6218,\u4e3a\u4e00\u5207\u7eb7\u4e89\u753b\u4e0a\u53e5\u53f7!"};
        fadeTexts = new String[0];
        endingTexts = new String[]{"\u57c3\u4f26\u738b\u5b50\u7ee7\u627f\u738b\u4f4d,\u4f0a\u6bd4\u5229\u4e9a\u8fce\u6765\u4e86\u548c\u5e73\u7e41\u8363\u7684\u5e74\u4ee3,\u6e38\u4fa0\u5219\u5f52\u9690\u7530\u56ed,\u6ca1\u6709\u4eba\u542c\u8bf4\u4ed6\u540e\u6765\u7684\u53bb\u5411,\u4f46\u8fd9\u6bb5\u6e38\u4fa0\u4e0e\u738b\u5b50\u7684\u4f20\u5947\u6545\u4e8b\u5343\u767e\u5e74\u6765\u59cb\u7ec8\u4f20\u5531\u4e0d\u8870.",
                "\u57c3\u4f26\u738b\u5b50\u6b7b\u540e,\u4f0a\u6bd4\u5229\u4e9a\u65e7\u738b\u65cf\u7684\u8840\u8109\u5df2\u7ecf\u65ad\u7edd,\u4eba\u6c11\u62e5\u7acb\u6e38\u4fa0\u6210\u4e3a\u65b0\u7684\u56fd\u738b,\u4f0a\u6bd4\u5229\u4e9a\u8fce\u6765\u4e86\u548c\u5e73\u7e41\u8363\u7684\u5e74\u4ee3."};
        // On the 240-pixel screen, a 200-pixel block centred on centerX leaves 20 pixels on each
        // side.
        textWidth = 200;
        String[] statLabels = {"\u9b42\u9b44:", "\u4f53\u529b:", "\u5185\u529b:", "\u6b66\u5668:", "\u7206\u6c14:",
                "\u65e0\u53cc:", "\u91cd\u51fb:"};
        // Prefix for every resource this class loads; each file name is appended to it.
        resourcePath = "/211_240x320_N7370/";
        // 屏幕尺寸与界面布局
        screenWidth = 240;
        screenHeight = 320;
        // 120 and 160, the anchor for most centred art and text.
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        // 12 cells of 18 pixels make 216 pixels of text, so centred text starts at x 12.
        charsPerLine = 12;
        charWidth = 18;
        lineHeight = 20;
        // The world view is the full 240 by 320 screen.
        canvasWidth = 240;
        canvasHeight = 320;
        // The help, about, message and records boxes all share x 2, y 36 and 12 lines; showTextBox
        // turns that into a box 236 wide and 248 tall, ending at y 284.
        helpBoxX = 2;
        helpBoxY = 36;
        helpBoxLines = 12;
        aboutBoxX = 2;
        aboutBoxY = 36;
        aboutBoxLines = 12;
        messageBoxX = 2;
        messageBoxY = 36;
        messageBoxLines = 12;
        recordsBoxX = 2;
        recordsBoxY = 36;
        recordsBoxLines = 12;
        // Stage names are centred at 68 and grades start at 168.
        recordNameX = 68;
        recordValueX = 168;
        textBoxKeyDelay = 200;
        // This copies the current value of lineHeight, 20. Changing lineHeight afterwards would
        // not update textScrollStep.
        textScrollStep = lineHeight;
        // With menuItemGap 6, each list entry takes 22 pixels.
        menuItemHeight = 16;
        menuItemGap = 6;
        barHeight = 8;
        // The bread and potion counters share y 308, which is 12 pixels above the 320-pixel bottom edge.
        breadCountX = 146;
        breadCountY = 308;
        potionCountX = 179;
        potionCountY = 308;
        // The HP and MP bars start at x 35, 35 pixels long, 11 pixels apart vertically, with the
        // time bar another 11 below.
        hpBarMaxWidth = 35;
        hpBarX = 35;
        hpBarY = 6;
        mpBarMaxWidth = 35;
        mpBarX = 35;
        mpBarY = 17;
        timeBarMaxWidth = 126;
        timeBarX = 35;
        timeBarY = 28;
        bossBarMaxWidth = 50;
        bossBarRight = 210;
        bossBarY = 276;
        // These are derived from bossBarRight and bossBarY: 210 - 10 = 200 and 276 - 20 = 256, so the label
        // sits one line above the map.
        bossNameX = bossBarRight - 10;
        // 276 - 20 = 256.
        bossNameY = bossBarY - lineHeight;
        dialogTextY = screenHeight - (lineHeight << 1) - 7;
        // Log lines start at x 2, y 50, one line apart.
        logX = 2;
        logY = 50;
        // logLineHeight is one line height, 20.
        logLineHeight = lineHeight;
        // Up to three log lines show, each kept for 2000 ms.
        logRows = 3;
        logLineDuration = 2000L;
        // Progress bar on SCREEN_UPGRADE: 124 wide and 9 tall at 58, 55.
        upgradeBarX = 58;
        upgradeBarY = 55;
        upgradeWidth = 124;
        upgradeBarHeight = 9;
        // Gold and remaining cost are drawn side by side at y 76.
        goldX = 87;
        goldY = 76;
        costX = 155;
        costY = 76;
        upgradeCurrentX = 110;
        upgradeNextX = 168;
        upgradeInfoY = 202;
        upgradeLineGap = 24;
        // Collection counts sit 60 pixels apart, and the cursor uses the same spacing.
        collectionValueX = 148;
        collectionValueY = 90;
        collectionLineGap = 60;
        collectionCursorX = 90;
        collectionCursorY = 95;
        collectionCursorGap = 60;
        this.host = host;
        instance = this;
        // This MIDP call gives the canvas the whole display instead of leaving room for a title or
        // ticker. It is made before setPlayContext, so that call already sees full-screen mode.
        setFullScreenMode(true);
        // Set before any thread exists, so run's loop condition holds on entry.
        running = true;
        // Gives the first frame's timing a start value.
        frameStart = System.currentTimeMillis();
        // The canvas opens in the menu state on the first timed startup screen.
        runState = STATE_MENU;
        screen = SCREEN_SPLASH;
        // This call runs while every field assigned further down is still null or zero, including
        // the frame tables, upgradeCosts, counts, upgradeLevels and the three limits. setPlayContext
        // must not rely on any of them. Everything above, including instance and the layout
        // values, is already set.
        setPlayContext(CONTEXT_MENU);
        // A missing sp.png leaves splashImage null, and the splash screen then shows plain white.
        try {
            splashImage = Image.createImage(resourcePath + "sp.png");
        } catch (IOException e1) {}
        // This is taken after the splash image load, so loading it is not counted in the
        // splash time.
        splashStart = System.currentTimeMillis();
        // Ten entries; drawFrame reads up to index 8 for the sound toggle.
        mainMenuFrames = new int[]{4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
        stageMenuFrames = new int[]{12, 13, 14};
        pauseMenuFrames = new int[]{16, 17, 18, 19, 20, 21};
        upgradeMenuFrames = new int[]{23, 24, 25, 26};
        // There is one row per entry of upgradeLevels and upgradeProgress (three each), and each row
        // holds ten costs. For example, row 0 gives 200 at index 0 and 4000 at index 9.
        upgradeCosts = new int[][]{{200, 250, 400, 500, 600, 750, 1000, 1250, 4000, 4000},
                {100, 150, 200, 250, 300, 400, 450, 500, 2000, 2000},
                {100, 150, 200, 250, 300, 400, 450, 500, 2000, 2000}};
        // Defaults for a first run, replaced by loadRecords(0) when the info record exists.
        upgradeProgress = new int[]{0, 0, 0};
        upgradeLevels = new int[]{1, 1, 1};
        gold = 0;
        // Defaults for a first run; loadRecords(1) replaces counts and popupValues with fresh
        // arrays when the purchase record exists.
        counts = new int[2];
        popupValues = new int[]{4, 2};
        // Body text for every message, returned by getNotice.
        notice2 = "00000000000";
        // A single target, so showMessage uses this entry every time.
        notices = new String[]{"000000000"};
        // 读取两条存档记录
        loadRecords(0);
        // The purchase record is read second; it has no fields in common with the info record.
        loadRecords(1);
        // Needs stageRecords as loaded, so it runs after loadRecords(0).
        restoreProgress();
        // Freeze and slow motion defaults, each 5000 ms.
        freezeDuration = 5000;
        slowMotionDuration = 5000;
        // The countdown starts from 10 seconds.
        countdownMillis = 10000;
        // Rating rows appear one per second.
        ratingRowDelay = 1000L;
        // This is assigned last, so minimapVisible is still false during setPlayContext,
        // loadRecords and restoreProgress.
        minimapVisible = true;
    }


	/**
	 * Starts the game loop on a new thread with this canvas as its task. run returns when running
	 * goes false or an exception escapes it.
	 */
	public final void startThread() { 

		// Only one thread is expected, since run keeps its frame timing in fields of this canvas.
		Thread t = new Thread( this );
		t.start();
	}
	/**
	 * Loads the game art, builds World, Player and Dialog, and creates the back buffer when
	 * needed, raising loadTarget as each step ends. It leaves loadProgress at 90 and loadTarget at
	 * 100, and SCREEN_LOADING adds the rest one per tick.
	 */
	public final void loadResources() {
            
            // Each step copies the current progress into loadProgress before raising loadTarget, so
            // the pair always holds (previous, current).
            loadProgress = loadTarget;
            // The bar may climb toward 10 while the files below load.
            loadTarget = 10;

		// initialize game objects
		try {

			// Failures are caught once for the whole group, so one failed load also leaves every
			// later load in this block undone.
			logoFile = Button.load( resourcePath + "logo.anu", false, ResourceLoader.get() );		
                        titleSprite = new Panel( logoFile, 0, 0 );
			titlePromptSprite = new Panel( logoFile, 1, 0 );
			titleConfirmSprite = new Panel( logoFile, 2, 0 );                      
                        mainMenuSprite = new Panel( logoFile, 3, 0); 

			questFile = Button.load( resourcePath + "quest.anu", false, ResourceLoader.get() );
			
                        questSprite = new Panel(questFile,0,0);
			stagePortraitSprite = new Panel(questFile,0,0);
                        stageTitleSprite = new Panel(questFile,0,0);

			// Built from menuFile, which the end of SCREEN_INTRO loads.
			markerSprite = new Panel( menuFile, 0, 0 );

			mainFile = Button.load( resourcePath + "main.anu", false, ResourceLoader.get() );

			hudSprite = new Panel (mainFile,0,0);

			headFile = Button.load( resourcePath + "head.anu", false, ResourceLoader.get() );

			hudOverlaySprite = new Panel( headFile, 0, 0 );
		
			numFile = Button.load( resourcePath + "num.anu", false, ResourceLoader.get() );
			// The four status icons use frames 0, 11, 12 and 13 of the digit file, and the counter
			// font frame 14.
			firstStatusIcon = new Panel(numFile,0,0);
			secondStatusIcon = new Panel(numFile,11,0);
			thirdStatusIcon  = new Panel(numFile,12,0);
			fourthStatusIcon = new Panel(numFile,13,0);
                        counterFont = new Panel(numFile,14,0);
                        
			expFile = Button.load( resourcePath + "exp.anu", false, ResourceLoader.get() );

			numberFont = new Panel( expFile, 0, 0 );

			comboFile = Button.load( resourcePath + "combo.anu", false, ResourceLoader.get() );

			comboFont = new Panel( comboFile, 0, 0 );
			comboBurst = new Panel( comboFile, 10, 0 );
			comboFlash = new Panel ( comboFile, 11, 0 );
			comboGlow = new Panel( comboFile, 12, 0 ); 

                        shareFile = Button.load(resourcePath+"share.anu",false, ResourceLoader.get());
                        
                        shareSprite= new Panel(shareFile,0,0);
			
			alertFile = Button.load( resourcePath + "alert.anu", false, ResourceLoader.get() );

			pickFile = Button.load(resourcePath + "pick.anu", false, ResourceLoader.get() );

			addFile = Button.load( resourcePath + "add.anu", false, ResourceLoader.get() );
			
		} catch( Exception ex ) {

			ex.printStackTrace();
		}

		// These steps only move the two values; nothing is loaded between them.
		loadProgress = loadTarget;
		loadTarget = 20;

		loadProgress = loadTarget;
		loadTarget = 30;

		loadProgress = loadTarget;
		loadTarget = 40;

		loadProgress = loadTarget;
		loadTarget = 50;

		loadProgress = loadTarget;
		loadTarget = 60;

		loadProgress = loadTarget;
		loadTarget = 68;

		loadProgress = loadTarget;
		loadTarget = 80;

		// create game objects	
		world = new World( instance, canvasWidth, canvasHeight );
		// world.hero is linked right after creation, so the world can reach the player from then
		// on.
		player = new Player( instance, world );
                world.hero=player;

		// Dialog needs both the canvas and the world, so it comes after them.
		dialog = new Dialog( instance, world );
		
		// Final two steps: off-screen buffer, then the end of loading.
		loadProgress = loadTarget;
		loadTarget = 90;

		// off-screen rendering (only for non double buffered devices)
		try {
			// Double-buffered devices draw straight to the paint Graphics, so no buffer is made
			// for them.
			if( !isDoubleBuffered() ) {
				
				backImage = Image.createImage( screenWidth, screenHeight );					
				backGraphics = backImage.getGraphics();
				backGraphics.setFont( Font.defaultFont );
			}

		} catch( Exception e ) { 
			System.out.println( "Exception: " + e );
			e.printStackTrace();
		}

		// loadProgress stops at 90 here; SCREEN_LOADING then adds one per menu tick until it
		// reaches 100.
		loadProgress = loadTarget;
		loadTarget = 100;
	}

    /**
     * Game loop. Each pass handles one frame of either the stage or the menu, then waits on this
     * canvas for the rest of frameMillis. In STATE_GAME the order is popups and tutorial filters,
     * the script filter, key actions, script and pan steps, world update, repaint and wait, then
     * freeze, slow motion, effects and timers.
     */
    public final void run() {
        try{
            while (running) {
                if (runState == STATE_GAME) {
                    // frameStart marks the start of this frame's work for the wait at its end.
                    frameStart = System.currentTimeMillis();
                    // On the first frame lastFrameEnd is 0, so frameTime holds the whole clock
                    // value.
                    frameTime = System.currentTimeMillis() - lastFrameEnd;

                    // tutorial offer
                    if (tutorialOffered) {
                        if ((inputFlags & 131072) != 0) {
                            inputFlags &= ~131072;
                            tutorialOffered = false;
                            guideActive = true;
                            // Step 1 opens with its text; closing that popup arms the first key
                            // exercise.
                            tutorialStep = 1;
                            // tutorialStep is 1-based. tutorialTexts needs at least tutorialStep entries, so
                            // moving on from step 26 reads index 26.
                            noticeText = tutorialTexts[tutorialStep - 1];
                            noticeVisible = true;
                            try {
                                // If guide.anu fails to load, the error is ignored and
                                // tutorialSprite keeps its previous value.
                                guideFile = Button.load(new StringBuffer().append(resourcePath).append("guide.anu").
                                                                toString(), false, ResourceLoader.get());
                                tutorialSprite = new Panel(guideFile, 0, 0);
                            } catch (Exception err) {
                            }
                        } else if ((inputFlags & 262144) != 0) {
                            inputFlags &= ~262144;
                            tutorialOffered = false;
                            guideActive = false;
                        } else {
                            inputFlags = 0;
                        }
                    }
                    // The ending choice; each key starts a different event script and picks the
                    // ending text shown later.
                    if (alertShown) {
                        if ((inputFlags & 131072) != 0) {
                            inputFlags &= ~131072;
                            alertShown = false;
                            endingIndex = 0;
                            startEvent(90513);
                        } else if ((inputFlags & 262144) != 0) {
                            inputFlags &= ~262144;
                            alertShown = false;
                            endingIndex = 1;
                            startEvent(90514);
                        } else {
                            inputFlags = 0;
                        }
                    }



                    // Only confirm closes the popup: 1024 from key 5 or 16 from FIRE.
                    if (noticeVisible) {
                        if (((inputFlags & 1024) != 0) || ((inputFlags & 16) != 0)) {
                            inputFlags &= ~1024;
                            inputFlags &= ~16;
                            noticeVisible = false;
                            // The listed fade steps restrict input to tutorialKeys until tutorialStepTime
                            // ms after the first permitted action. Steps that only increment move
                            // straight to the next text. Any tutorialStep not listed simply closes
                            // the prompt.
                            switch (tutorialStep) {
                                case 1:
                                    tutorialActive = true;
                                    // Steps 1 to 4 each accept one direction, as its digit key or
                                    // its game action, and end 250 ms after the first press.
                                    tutorialKeys = new int[] {128, 1};
                                    tutorialVisible = true;
                                    tutorialStepStart = 0L;
                                    tutorialStepTime = 250L;
                                    break;
                                case 2:
                                    tutorialActive = true;
                                    tutorialKeys = new int[] {8192, 2};
                                    tutorialVisible = true;
                                    tutorialStepStart = 0L;
                                    tutorialStepTime = 250L;
                                    break;
                                case 3:
                                    tutorialActive = true;
                                    tutorialKeys = new int[] {512, 4};
                                    tutorialVisible = true;
                                    tutorialStepStart = 0L;
                                    tutorialStepTime = 250L;
                                    break;
                                case 4:
                                    tutorialActive = true;
                                    tutorialKeys = new int[] {2048, 8};
                                    tutorialVisible = true;
                                    tutorialStepStart = 0L;
                                    tutorialStepTime = 250L;
                                    break;
                                // Step 5 accepts confirm and every direction for 5000 ms.
                                case 5:
                                    tutorialActive = true;
                                    tutorialKeys = new int[] {1024, 16, 128, 1, 8192, 2, 512, 4, 2048, 8};
                                    tutorialVisible = true;
                                    tutorialStepStart = 0L;
                                    tutorialStepTime = 5000L;
                                    break;
                                // Text-only steps: closing one shows the next text straight away.
                                case 6:
                                case 7:
                                    tutorialStep++;
                                    noticeText = tutorialTexts[tutorialStep - 1];
                                    noticeVisible = true;
                                    break;
                                // Step 8 accepts key 9 (16384) and the directions for 5000 ms.
                                case 8:
                                    tutorialActive = true;
                                    tutorialKeys = new int[] {16384, 128, 1, 8192, 2, 512, 4, 2048, 8};
                                    tutorialVisible = true;
                                    tutorialStepStart = 0L;
                                    tutorialStepTime = 5000L;
                                    break;
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                    tutorialStep++;
                                    noticeText = tutorialTexts[tutorialStep - 1];
                                    noticeVisible = true;
                                    break;
                                // Step 15 accepts key 1, confirm and the directions for 1000 ms.
                                case 15:
                                    tutorialActive = true;
                                    tutorialKeys = new int[] {64, 1024, 16, 128, 1, 8192, 2, 512, 4, 2048, 8};
                                    tutorialVisible = true;
                                    tutorialStepStart = 0L;
                                    tutorialStepTime = 1000L;
                                    break;
                                case 16:
                                case 17:
                                case 18:
                                case 19:
                                    tutorialStep++;
                                    noticeText = tutorialTexts[tutorialStep - 1];
                                    noticeVisible = true;
                                    break;
                                // Step 20 accepts key 7 (4096), confirm and the directions for
                                // 5000 ms.
                                case 20:
                                    tutorialActive = true;
                                    tutorialKeys = new int[] {4096, 1024, 16, 128, 1, 8192, 2, 512, 4, 2048, 8};
                                    tutorialVisible = true;
                                    tutorialStepStart = 0L;
                                    tutorialStepTime = 5000L;
                                    break;
                                // Steps 21 and 22 accept only * (32768) and # (65536) for 500 ms
                                // each.
                                case 21:
                                    tutorialActive = true;
                                    tutorialKeys = new int[] {32768};
                                    tutorialVisible = true;
                                    tutorialStepStart = 0L;
                                    tutorialStepTime = 500L;
                                    break;
                                case 22:
                                    tutorialActive = true;
                                    tutorialKeys = new int[] {65536};
                                    tutorialVisible = true;
                                    tutorialStepStart = 0L;
                                    tutorialStepTime = 500L;
                                    break;
                                // The last text steps run through step 27; closing step 27 hits no
                                // case and ends the guide's prompts.
                                case 23:
                                case 24:
                                case 25:
                                case 26:
                                    tutorialStep++;
                                    noticeText = tutorialTexts[tutorialStep - 1];
                                    noticeVisible = true;
                                    break;
                            }
                        } else {
                            inputFlags = 0;
                        }
                    }

                    // Same closing rule as noticeVisible, with no tutorial step attached.
                    if (menuNoticeVisible) {
                        if (((inputFlags & 1024) != 0) || ((inputFlags & 16) != 0)) {
                            inputFlags &= ~1024;
                            inputFlags &= ~16;
                            menuNoticeVisible = false;
                        } else {
                            inputFlags = 0;
                        }
                    }

                    // only the keys expected by the current guide step pass through
                    if (tutorialActive) {
                        // inputFlags must equal one allowed mask exactly, so a combination of keys
                        // fails the test and is dropped.
                        boolean flag = false;
                        for (int i = 0; i < tutorialKeys.length; i++) {
                            if (inputFlags == tutorialKeys[i]) {
                                flag = true;
                                break;
                            }

                        }

                        if (!flag) {
                            inputFlags = 0;
                        }

                        // The step timer is checked only while the hint is shown.
                        if (tutorialVisible) {
                            tutorialSprite.update();
                            if (tutorialStepStart > 0L && System.currentTimeMillis() - tutorialStepStart > tutorialStepTime) {
                                tutorialActive = false;
                                tutorialVisible = false;
                                // Every timed step advances by itself when the timer runs out.
                                switch (tutorialStep) {
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 8:
                                    case 15:
                                    case 20:
                                    case 21:
                                    case 22:
                                        tutorialStep++;
                                        noticeText = tutorialTexts[tutorialStep - 1];
                                        noticeVisible = true;
                                        break;
                                }
                            }
                        }
                    }



                    // In player state 8 every key is dropped for this frame.
                    if (player.state == 8) {
                        inputFlags = 0;
                    }

                    // During a script only confirm is read, and only on a text page. inputFlags is
                    // cleared at the end of this block, so nothing reaches the key actions below.
                    if (playContext == MODE_DIALOG) {
                        // Page reveal and confirm handling run only on text pages.
                        if (dialogStep == 2) {
                            int count = 0;
                            // Lines on this page: one when the page starts at the text's final
                            // line, otherwise two.
                            if (dialogScroll == dialogLineCount - 1) {
                                count = 1;
                            } else {
                                count = 2;
                            }
                            if (!dialogComplete) {
                                // Reveals one more unit every dialogCharDelay ms up to charsPerLine *
                                // count. The last page (dialogScroll == dialogLineCount - 1) uses half
                                // the limit. Example: charsPerLine 20 on a middle page reveals 40
                                // steps.
                                if (dialogVisibleChars < charsPerLine * count) {
                                    if (System.currentTimeMillis() - dialogCharTime > dialogCharDelay) {
                                        dialogCharTime = System.currentTimeMillis();
                                        dialogVisibleChars++;
                                    }
                                } else {
                                    dialogComplete = true;
                                }
                            }
                            if (((inputFlags & 1024) != 0) || ((inputFlags & 16) != 0)) {
                                inputFlags &= ~1024;
                                inputFlags &= ~16;
                                // The first confirm on a partly revealed page shows it fully.
                                // Later confirms turn the page by dialogPageLines, or close the sequence
                                // when no further page fits below dialogLineCount.
                                if (!dialogComplete) {
                                    dialogComplete = true;
                                    dialogVisibleChars = charsPerLine * count;
                                } else if (dialogScroll + dialogPageLines < dialogLineCount) {
                                    dialogScroll += dialogPageLines;
                                    dialogComplete = false;
                                    dialogVisibleChars = 0;
                                    dialogCharTime = System.currentTimeMillis();
                                } else {
                                    // Last page closed: the portrait art is released and
                                    // dialogDone lets the next script line run.
                                    dialogScroll = 0;
                                    dialogStep = 0;
                                    dialogDone = true;
                                    portraitFile = null;
                                    dialogPortrait = null;
                                    System.gc();
                                }
                            }
                        }
                        inputFlags = 0;
                    }

                    // Left soft key: pause and open the pause menu on its first entry.
                    if ((inputFlags & 131072) != 0) {
                        inputFlags &= ~131072;
                        pauseGame();
                        selectScreen(SCREEN_PAUSE_MENU, 0);
                        // Music is stopped only when sound is 1 and the music player has started.
                        if (sound == 1 && music.midiPlayer.getState() == javax.microedition.media.Player.STARTED) {
                            music.pause();
                        }
                    }

                    else if ((inputFlags & 262144) != 0) {
                        // Right soft key: pause and open the upgrade menu the same way.
                        inputFlags &= ~262144;
                        pauseGame();
                        selectScreen(SCREEN_UPGRADE_MENU, 0);
                        if (sound == 1 && music.midiPlayer.getState() == javax.microedition.media.Player.STARTED) {
                            music.pause();
                        }
                    }

                    else if (((inputFlags & 1024) != 0) || ((inputFlags & 16) != 0)) {
                        // Confirm attacks. From states 1 or 2 the player stops and enters state
                        // 11; a later press in 11 with comboPending set and comboDone clear moves
                        // seqIndex past seqLast.
                        if ((player.state == 1) || (player.state == 2)) {
                            player.state = 11;
                            player.pending = false;

                                player.setVelocity(0, 0);

                            player.comboPending = false;
                            player.comboDone = false;
                        }
                        if ((player.state == 11) && (player.comboPending) && (!player.comboDone)) {
                            player.seqIndex = player.seqLast + 1;
                        }

                        // tutorialStepStart of zero means the step timer has not started. The first
                        // handled action starts it, so tutorialStepTime counts from that press, not
                        // from when the step opened.
                        if (guideActive && tutorialActive && tutorialVisible && tutorialStepStart == 0L) {
                            tutorialStepStart = System.currentTimeMillis();
                        }
                    }

                    else if (((inputFlags & 128) != 0) || ((inputFlags & 1) != 0)) {
                        // Vertical moves only start from state 1 and set group, dirX and dirY; the
                        // key stays held in inputFlags, so it applies on each frame until release.
                        if (player.state == 1) {
                            player.group = 4;
                            player.dirX = 5;
                            player.dirY = 4;
                            player.state = 2;
                            player.pending = false;
                        }
                        if (guideActive && tutorialActive && tutorialVisible && tutorialStepStart == 0L) {
                            tutorialStepStart = System.currentTimeMillis();
                        }
                    }

                    else if (((inputFlags & 8192) != 0) || ((inputFlags & 2) != 0)) {
                        // Same as up, with group 3 and dirY 3.
                        if (player.state == 1) {
                            player.group = 3;
                            player.dirX = 5;
                            player.dirY = 3;
                            player.state = 2;
                            player.pending = false;
                        }
                        if (guideActive && tutorialActive && tutorialVisible && tutorialStepStart == 0L) {
                            tutorialStepStart = System.currentTimeMillis();
                        }
                    }

                    else if (((inputFlags & 512) != 0) || ((inputFlags & 4) != 0)) {
                        // Horizontal moves also set facing. In state 14 they only turn the player,
                        // updating newFacing, the directions and prevFacing.
                        if (player.state == 1) {
                            player.newFacing = 2;
                            player.dirX = 2;
                            player.dirY = 6;
                            player.facing = player.newFacing;
                            player.state = 2;
                            player.pending = false;
                        } else if (player.state == 14) {
                            player.newFacing = 2;
                            player.dirX = 2;
                            player.dirY = 6;
                            player.prevFacing = 2;
                        }
                        if (guideActive && tutorialActive && tutorialVisible && tutorialStepStart == 0L) {
                            tutorialStepStart = System.currentTimeMillis();
                        }
                    }

                    else if (((inputFlags & 2048) != 0) || ((inputFlags & 8) != 0)) {
                        // Same as left, with facing and dirX 1.
                        if (player.state == 1) {
                            player.newFacing = 1;
                            player.dirX = 1;
                            player.dirY = 6;
                            player.facing = player.newFacing;
                            player.state = 2;
                            player.pending = false;
                        } else if (player.state == 14) {
                            player.newFacing = 1;
                            player.dirX = 1;
                            player.dirY = 6;
                            player.prevFacing = 1;
                        }
                        if (guideActive && tutorialActive && tutorialVisible && tutorialStepStart == 0L) {
                            tutorialStepStart = System.currentTimeMillis();
                        }
                    }

                    else if (((inputFlags & 64) != 0)) {
                        // The toggle bit is cleared at once, so holding key 1 toggles the minimap
                        // only once.
                        inputFlags &= ~64;
                        if (minimapVisible) {
                            minimapVisible = false;
                        } else{
                            minimapVisible = true;
                        }
                        if (guideActive && tutorialActive && tutorialVisible && tutorialStepStart == 0L) {
                            tutorialStepStart = System.currentTimeMillis();
                        }
                    }

                    else if (((inputFlags & 4096) != 0)) {
                        // Key 7 skill. Its bit is cleared so one press uses it once.
                        inputFlags &= ~4096;
                        if ((player.state == 1) || (player.state == 2) || (player.state == 3) || (player.state == 11) ||
                                (player.state == 14)) {
                            // upgradeLevels[1] is a 1-based index into skillCosts, and a value of 0
                            // would throw and end the loop. Mana is spent only when it covers the
                            // cost. Allowed states include 14 but not 12 or 13.
                            if (player.mp >= world.skillCosts[upgradeLevels[1] - 1]) {
                                player.mp -= world.skillCosts[upgradeLevels[1] - 1];
                                updateFlags();
                                player.state = 13;
                                player.pending = false;
                                player.setVelocity(0, 0);
                                burstsUsed++;
                            }
                        }
                        if (guideActive && tutorialActive && tutorialVisible && tutorialStepStart == 0L) {
                            tutorialStepStart = System.currentTimeMillis();
                        }
                    }

                    else if (((inputFlags & 16384) != 0)) {
                        // Key 9 skill. Its bit is cleared so one press uses it once.
                        inputFlags &= ~16384;
                        if ((player.state == 1) || (player.state == 2) || (player.state == 3) || (player.state == 11) ||
                                (player.state == 13)) {
                            // upgradeLevels[2] is a 1-based index into skillCosts. Allowed states
                            // include 13 but not 12 or 14.
                            if (player.mp >= world.skillCosts[upgradeLevels[2] - 1]) {
                                player.mp -= world.skillCosts[upgradeLevels[2] - 1];
                                updateFlags();
                                player.state = 12;
                                player.pending = false;
                                player.setVelocity(0, 0);
                                demonCombosUsed++;
                            }
                        }
                        if (guideActive && tutorialActive && tutorialVisible && tutorialStepStart == 0L) {
                            tutorialStepStart = System.currentTimeMillis();
                        }
                    }

                    else if (((inputFlags & 32768) != 0)) {
                        // * key: eat one bread.
                        inputFlags &= ~32768;
                        // A bread is eaten only when health is below max, and the result is
                        // clamped. Example: max 100, health 90, breadHeal 30 gives 100 and uses one
                        // bread.
                        if (breadCount > 0) {
                            if (player.hp < player.data.hitPoints) {
                                player.hp += breadHeal;
                                if (player.hp > player.data.hitPoints) {
                                    player.hp = player.data.hitPoints;
                                }
                                breadCount--;
                                updateFlags();
                                player.showShield = true;
                                player.shieldAnim.setFrame(1, true, true);
                            }
                        }
                        if (guideActive && tutorialActive && tutorialVisible && tutorialStepStart == 0L) {
                            tutorialStepStart = System.currentTimeMillis();
                        }
                    }

                    else if (((inputFlags & 65536) != 0)) {
                        // # key: drink one potion.
                        inputFlags &= ~65536;
                        // Same rule for mana with potionCount and potionMana. Nothing is consumed at full
                        // mana.
                        if (potionCount > 0) {
                            if (player.mp < player.data.maxMp) {
                                player.mp += potionMana;
                                if (player.mp > player.data.maxMp) {
                                    player.mp = player.data.maxMp;
                                }
                                potionCount--;
                                updateFlags();
                                player.showShield = true;
                                player.shieldAnim.setFrame(2, true, true);
                            }
                        }
                        if (guideActive && tutorialActive && tutorialVisible && tutorialStepStart == 0L) {
                            tutorialStepStart = System.currentTimeMillis();
                        }
                    }

                    else if (((inputFlags & 32) != 0)){
                        // Key 0 is consumed with no effect.
                        inputFlags &= ~32;
                    }

                    else if (inputFlags == 0) {
                        // With no key held, walking (state 2) returns to standing (state 1), and
                        // state 11 sets comboPending so the next confirm can extend the combo.
                        if (player.state == 2) {
                            player.state = 1;
                        }

                        if (player.state == 11) {
                            player.comboPending = true;
                        }
                    }


                    // playTickStart stays zero while any prompt is up or outside MODE_GAME. The
                    // countdowns at the bottom of the loop skip a zero value, so those timers
                    // pause during guide and dialog steps.
                    if ((playContext == MODE_GAME) && (!noticeVisible) && (!menuNoticeVisible))
                        playTickStart = System.currentTimeMillis();
                    else {
                        playTickStart = 0L;
                    }

                    // Script runner. Once the previous line's dialog, pan and wait have all
                    // finished, the next line is shown; past the last line, play resumes and any
                    // pending wave spawns.
                    if (playContext == MODE_DIALOG) {
                        if (dialogDone && panDone && waitDone) {
                            // The script is over when scriptLine has passed its last line.
                            if (scriptLine > (world.dialogScripts[scriptIndex].lines.length - 1)) {
                                playContext = MODE_GAME;

                                // pendingGroup -1 means no pending wave. It is cleared only when the
                                // wave has at least one spawner.
                                if (pendingGroup > -1) {
                                    // The first spawner's current wave spawns now only when its
                                    // trigger value is 0. Either way waveIndex then moves on by
                                    // one.
                                    if (world.groups[pendingGroup].spawners.length > 0) {
                                        Unit unit = world.groups[pendingGroup].spawners[0];
                                        if (unit.waveTriggers[unit.waveIndex] == 0) {
                                            if (unit.waveCounts[unit.waveIndex] > 0) {
                                                for (int i = 0; i < unit.waveCounts[unit.waveIndex]; i++) {
                                                    world.spawnMember(world.groups[pendingGroup]);
                                                }
                                            }
                                            unit.waveIndex++;
                                        }
                                        pendingGroup = -1;
                                    }
                                }
                            }
                            else {
                                // Shows one script line per pass, and only once dialogDone, panDone
                                // and waitDone are all set.
                                dialog.show(world.dialogScripts[scriptIndex].lines[scriptLine]);
                                scriptLine++;
                            }
                        }

                        // Only step 1, the camera pan, is handled here; step 2 was handled above.
                        switch (dialogStep) {
                            case 1:
                                int arrived = 0;
                                // Pans the camera by panStep per frame and snaps once within
                                // panStep of the target. Example: x 0, target 25, step 10 gives
                                // 10, then 20, then a snap to 25.
                                if (world.cameraX < panTargetX - panStep) {
                                    world.cameraX += panStep;
                                }
                                else if (world.cameraX > panTargetX + panStep) {
                                    world.cameraX -= panStep;
                                }
                                else {
                                    world.cameraX = panTargetX;
                                    arrived++;
                                }
                                if (world.cameraY < panTargetY - panStep) {
                                    world.cameraY += panStep;
                                }
                                else if (world.cameraY > panTargetY + panStep) {
                                    world.cameraY -= panStep;
                                }
                                else {
                                    world.cameraY = panTargetY;
                                    arrived++;
                                }
                                // An axis already at its target snaps again on every frame, so
                                // both axes eventually count here on the same frame. panStep
                                // must be positive, or an axis that starts outside the band never
                                // moves.
                                if (arrived == 2) {
                                    dialogStep = 0;
                                    panDone = true;
                                }
                                break;
                        }
                        // waitDone turns on once waitMillis ms have passed since waitStart.
                        if (!waitDone) {
                            if (System.currentTimeMillis() - waitStart > waitMillis) {
                                waitDone = true;
                            }
                        }
                    }

                    // The world advances by the fixed frameMillis during play and scripts, not by
                    // the measured frame time.
                    if ((playContext == MODE_GAME) || (playContext == MODE_DIALOG)) {
                        world.update(frameMillis);
                    }
                    // While the game is paused in STATE_GAME, only the player updates, and only
                    // when heroActsInFreeze is set.
                    if ((playContext == CONTEXT_GAME) && (heroActsInFreeze)) {
                        player.update(frameTime);
                    }

                    // In any other context the loop only waits idleMillis and pushes animation
                    // clocks forward by the same amount, without repainting.
                    if ((playContext != MODE_GAME) && (playContext != MODE_DIALOG) && (playContext != CONTEXT_GAME)) {
                        synchronized (this) {
                            wait(idleMillis);
                        }

                        if ((player != null) && (player.anim != null)) {
                            player.anim.elapsed += idleMillis;
                        }
                        // The enemy list is walked from getFirst through getPrevious, as
                        // everywhere in this class.
                        if (world.enemies != null) {
                            for (Node node = world.enemies.getFirst(); node != null; node = node.getPrevious()) {
                                Player enemy = (Player)node;
                                enemy.anim.elapsed += idleMillis;
                            }
                        }
                        lastFrameEnd = System.currentTimeMillis();
                        frameElapsed = lastFrameEnd - frameStart;
                    }
                    else {
                        // repaint only requests a paint, so frameElapsed covers the request rather
                        // than the drawing itself.
                        repaint();
                        lastFrameEnd = System.currentTimeMillis();
                        frameElapsed = System.currentTimeMillis() - frameStart;
                        // Waiting on this canvas sleeps for the rest of the frame; wait needs the
                        // monitor, hence the synchronized block.
                        if (frameElapsed < frameMillis) {
                            synchronized (this) {
                                wait(frameMillis - frameElapsed);
                            }
                        }
                    }

                    // At the end of a freeze the game resumes, and a pending slow motion starts.
                    if (frozen) {
                        if(System.currentTimeMillis() - freezeStart > freezeDuration){
                            frozen = false;
                            heroActsInFreeze = false;
                            resumeGame();

                            // Slow motion divides the hero's and the listed enemies' speeds by 3
                            // for 2000 ms.
                            if(slowMotionNext){
                                slowMotionNext = false;
                                System.out.println("Slow Now");
                                slowMotion = true;
                                slowMotionStart = System.currentTimeMillis();
                                slowMotionDuration = 2000;
                                slowDivisor = 3;
                                // All values use integer division, so they round down. Example:
                                // heroSpeedX 10 becomes 3, not 3.33. The slowdown lasts slowMotionDuration
                                // (2000) ms and applies only to enemies in the list at this
                                // moment.
                                world.hero.walkSpeedX = world.heroSpeedX / slowDivisor;
                                world.hero.walkSpeedY = world.heroSpeedY / slowDivisor;
                                world.hero.speedX = world.baseFrameDelay / slowDivisor;
                                world.hero.speedY = world.baseMoveDelay / slowDivisor;
                                world.hero.slowSpeed = world.baseActionDelay / slowDivisor;
                                world.hero.anim.renderer.speedDivisor = slowDivisor;
                                heroUnslowed = false;

                                for (Node node = world.enemies.getFirst(); node != null; node = node.getPrevious()) {
                                    Player enemy = (Player)node;
                                    enemy.walkSpeedX = world.firstTypeSpeedX / slowDivisor;
                                    enemy.walkSpeedY = world.enemySpeedY / slowDivisor;
                                    enemy.speedX = world.baseFrameDelay / slowDivisor;
                                    enemy.speedY = world.baseMoveDelay / slowDivisor;
                                    enemy.slowSpeed = world.baseActionDelay / slowDivisor;
                                    enemy.anim.renderer.speedDivisor = slowDivisor;
                                }
                            }

                        }
                    }

                    // When slow motion runs out, the base speeds come back and slowDivisor returns
                    // to 1.
                    if (slowMotion){

                        if(System.currentTimeMillis() - slowMotionStart > slowMotionDuration){
                            slowMotion = false;
                            heroUnslowed = false;
                            slowDivisor = 1;

                            // Restores the base values. The enemy values are still divided by
                            // slowDivisor, but slowDivisor is 1 again, so they equal the base.
                            world.hero.walkSpeedX = world.heroSpeedX;
                            world.hero.walkSpeedY = world.heroSpeedY;
                            world.hero.speedX = world.baseFrameDelay;
                            world.hero.speedY = world.baseMoveDelay;
                            world.hero.slowSpeed = world.baseActionDelay;
                            world.hero.anim.renderer.speedDivisor = slowDivisor;
                            for (Node node = world.enemies.getFirst(); node != null; node = node.getPrevious()) {
                                Player enemy = (Player)node;
                                enemy.walkSpeedX = world.firstTypeSpeedX;
                                enemy.walkSpeedY = world.enemySpeedY;
                                enemy.speedX = world.baseFrameDelay / slowDivisor;
                                enemy.speedY = world.baseMoveDelay / slowDivisor;
                                enemy.slowSpeed = world.baseActionDelay / slowDivisor;
                                enemy.anim.renderer.speedDivisor = slowDivisor;
                            }
                        }
                    }

                    // Each combo effect plays one loop, then is reset and hidden.
                    if (showComboBurst) {
                        comboBurst.update();
                        if (comboBurst.renderer.loopCount > 0) {
                            comboBurst.reset();
                            showComboBurst = false;
                        }
                    }
                    if (showComboFlash) {
                        comboFlash.update();
                        if (comboFlash.renderer.loopCount > 0) {
                            comboFlash.reset();
                            showComboFlash = false;
                        }
                    }
                    if (showComboGlow) {
                        comboGlow.update();
                        if (comboGlow.renderer.loopCount > 0) {
                            comboGlow.reset();
                            showComboGlow = false;
                        }
                    }
                    // Status icons animate only while their flags from updateFlags are set.
                    if (secondSkillReady) {
                        firstStatusIcon.update();
                    }
                    if (thirdSkillReady) {
                        secondStatusIcon.update();
                    }
                    if (hasBread) {
                        thirdStatusIcon.update();
                    }
                    if (hasPotion) {
                        fourthStatusIcon.update();
                    }
                    // Timers count only in MODE_GAME with no popup, which leaves playTickStart
                    // above 0.
                    if ((playContext == MODE_GAME) && (playTickStart > 0L))
                    {
                        // upTime covers the world update, repaint and frame wait since
                        // playTickStart was taken, so it is roughly this frame's play time.
                        long upTime = System.currentTimeMillis() - playTickStart;
                        playTime += upTime;

                        if ((countdownVisible) && (countdownMillis >= 0)) {
                            countdownMillis = (int)(countdownMillis - upTime);
                            // finishStage runs once, when countdownMillis first goes negative, because
                            // countdownVisible is cleared before the call.
                            if (countdownMillis < 0) {
                                countdownVisible = false;
                                finishStage();
                            }
                        }

                        // Only whole seconds count. Example: berserkLeft 1400 minus 500 leaves
                        // 900, under one second, so both values are cleared and the effect is
                        // hidden.
                        if (berserkLeft / 1000L > 0L) {
                            berserkLeft -= upTime;
                            if (berserkLeft / 1000L < 1L) {
                                berserkLeft = 0L;
                                berserkTotal = 0L;

                                player.showEffect = false;
                            }
                        }
                    }
                }
                else if (runState == STATE_MENU) {
                    // Menus run at the same frame pace, with frameTime passed to updateMenu.
                    frameStart = System.currentTimeMillis();
                    frameTime = System.currentTimeMillis() - lastFrameEnd;

                    updateMenu(frameTime);
                    repaint();
                    lastFrameEnd = System.currentTimeMillis();
                    frameElapsed = System.currentTimeMillis() - frameStart;
                    if (frameElapsed < frameMillis) {
                        synchronized (this) {
                            wait(frameMillis - frameElapsed);
                        }
                    }
                }

                // Resets the frame counter at the start of each one-second window.
                if(System.currentTimeMillis() - fpsWindowStart > 1000L){
                    fpsWindowStart = System.currentTimeMillis();
                    fpsCounter = 0;
                }
                else{
                    fpsCounter++;
                }

                // Refreshes the world at most every 200 ms, and only during a stage.
                if((System.currentTimeMillis() - logWindowStart) > 200L){
                    logWindowStart = System.currentTimeMillis();
                    if(runState == STATE_GAME){
                        if(world != null){
                            world.refresh();
                        }
                    }
                }
            }
        }catch(Exception err){
            // An exception from any handler ends the loop and the thread.
            System.out.println(new StringBuffer().append("Exception: ").append(err).toString());
            err.printStackTrace();
        }
    }

    // Handles the pending key flags and timers of the current menu screen.
    private void updateMenu(long time)
    {
        // Most branches clear the bits they act on and return, so each tick handles at most one
        // action on a screen.
        if (runState == STATE_MENU)
        {
            // While the popup is up, only confirm is read; other keys are dropped.
            if (noticeVisible)
            {
                if ((inputFlags & 0x400) == 0 && (inputFlags & 0x10) == 0)
                {
                    inputFlags = 0;
                }
                else
                {
                    inputFlags &= ~0x400;
                    inputFlags &= ~0x10;
                    noticeVisible = false;

                    // On SCREEN_RATING, closing the popup moves on to the next screen.
                    if (screen == SCREEN_RATING)
                    {
                        // The score art is released before leaving the rating screen.
                        scoreFile = null;
                        gradeSprite = null;
                        System.gc();

                        // When ratedStage equals the last stage index, the ending screen follows
                        // instead of the stage list.
                        if (ratedStage == stageRecords.length - 1)
                        {
                            // After the last stage the ending text follows, using the endingIndex
                            // chosen in the game.
                            selectScreen(SCREEN_ENDING, endingIndex);
                        }
                        else
                        {
                            selectScreen(SCREEN_STAGE_SELECT, stage);
                        }

                        // noticeText is set to saveNotice when SCREEN_RATING opens the popup. In that
                        // case the purchase prompt follows a finished level past stage 0 while
                        // purchase 0 is short of its count. This second selectScreen replaces the
                        // screen chosen just above.
                        if (noticeText.equals(saveNotice)
                                && counts[0] < popupValues[0]
                                && stage > 0)
                        {
                            // The activation offer replaces the stage list here, so the player
                            // sees it before choosing a stage.
                            selectScreen(SCREEN_ACTIVATION_OFFER, 0);
                        }
                    }
                }
            }
            // Same closing rule for the left-aligned popup.
            if (menuNoticeVisible)
            {
                if ((inputFlags & 0x400) == 0 && (inputFlags & 0x10) == 0)
                {
                    inputFlags = 0;
                }
                else
                {
                    inputFlags &= ~0x400;
                    inputFlags &= ~0x10;
                    menuNoticeVisible = false;
                }
            }
            // The level list handles left, right, confirm and back, then clears everything.
            if (levelListOpen)
            {
                // The marker animates while the list is open.
                markerSprite.update();

                // Left moves down one level, stopping at 0.
                if ((inputFlags & 0x200) != 0
                        || (inputFlags & 4) != 0)
                {
                    inputFlags &= ~0x200;
                    inputFlags &= ~4;

                    // The level cursor stays between 0 and the smaller of lastClearedDifficulty + 1 and the
                    // last level index.
                    if (difficulty > 0)
                    {
                        difficulty--;
                    }
                }
                else if ((inputFlags & 0x800) != 0
                        || (inputFlags & 8) != 0)
                {
                    inputFlags &= ~0x800;
                    inputFlags &= ~8;

                    // Right moves up to one level past the last cleared one.
                    if (difficulty < lastClearedDifficulty + 1)
                    {
                        difficulty++;
                        // Keeps the cursor off the end when lastClearedDifficulty + 1 already equals the
                        // number of levels.
                        if (difficulty == stageRecords[stage].length)
                        {
                            difficulty--;
                        }
                    }
                }
                else if ((inputFlags & 0x20000) != 0
                        || (inputFlags & 0x400) != 0
                        || (inputFlags & 0x10) != 0)
                {
                    // Confirm or left soft key closes the list and opens the stage menu with the
                    // chosen level kept in difficulty.
                    inputFlags &= ~0x20000;
                    inputFlags &= ~0x400;
                    inputFlags &= ~0x10;

                    levelListOpen = false;
                    selectScreen(SCREEN_STAGE_MENU, 0);
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    // Right soft key closes the list and stays on the stage picker.
                    inputFlags &= ~0x40000;
                    levelListOpen = false;
                }
                // All keys are cleared every tick while the list is open, so SCREEN_STAGE_SELECT never
                // reacts to them.
                inputFlags = 0;
            }

            // scrollKeyReady limits the text-box scroll keys to one step per scrollKeyDelay milliseconds
            // while a key is held.
            if (System.currentTimeMillis() - this.scrollKeyTime > this.scrollKeyDelay)
            {
                this.scrollKeyReady = true;
            }

            // The three timed screens each load the next image when they end.
            if (screen == SCREEN_SPLASH)
            {
                // Each startup screen stays just over 2000 ms, counted from splashStart.
                if (System.currentTimeMillis() - splashStart > 2000L)
                {
                    try
                    {
                        // The old image is released and collected before the next one is created,
                        // so the two need not be held at once. If loading fails, splashImage
                        // stays null and the sequence still moves on.
                        splashImage = null;
                        System.gc();
                        splashImage = Image.createImage(resourcePath + "bx.png");
                    }
                    catch (IOException e)
                    {
                    }

                    // screen is set directly, not through selectScreen, since these screens need
                    // no setup.
                    screen = SCREEN_LOGO;
                    splashStart = System.currentTimeMillis();
                    return;
                }
            }
            else if (screen == SCREEN_LOGO)
            {
                if (System.currentTimeMillis() - splashStart > 2000L)
                {
                    try
                    {
                        splashImage = null;
                        System.gc();
                        splashImage = Image.createImage(resourcePath + "jx.png");
                    }
                    catch (IOException e)
                    {
                    }

                    screen = SCREEN_INTRO;
                    splashStart = System.currentTimeMillis();
                    return;
                }
            }
            else if (screen == SCREEN_INTRO)
            {
                // The last timed screen frees its image and loads the menu art for the sound
                // prompt.
                if (System.currentTimeMillis() - splashStart > 2000L)
                {
                    try
                    {
                        splashImage = null;
                        System.gc();
                    }
                    catch (Exception e)
                    {
                    }

                    // The sound prompt draws menuSprite, which is built from menuFile below.
                    screen = SCREEN_SOUND_PROMPT;

                    // Labels are assigned here, before the first screen that shows soft keys.
                    labelConfirm  = "是";
                    labelCancel= "否";
                    labelSelect  = "确定";
                    labelBack  = "返回";
                    labelSkip  = "跳过";
                    labelMenu  = "菜单";
                    labelUpgrade  = "升级";
                    labelNextPage  = "下一页";
                    labelBuy= "点播";

                    try
                    {
                        // If menu.anu fails to load, the error is ignored and the menu panels keep
                        // their previous values.
                        menuFile = Button.load(resourcePath + "menu.anu", false,
                                ResourceLoader.get());

                        menuSprite= new Panel(menuFile, 0, 0);
                        cursorSprite = new Panel(menuFile, 0, 0);
                        wheelSprite= new Panel(menuFile, 0, 0);
                        nextLevelSprite= new Panel(menuFile, 0, 0);
                    }
                    catch (Exception e)
                    {
                    }
                    return;
                }
            }
            else if (screen == SCREEN_SOUND_PROMPT)
            {
                // left soft key turns sound on, right soft key leaves it off
                if ((inputFlags & 0x20000) != 0)
                {
                    // The left soft key turns sound on.
                    inputFlags &= ~0x20000;

                    sound = 1;
                    // loadProgress and loadTarget restart at 0 so SCREEN_LOADING counts afresh.
                    loadProgress = 0;
                    loadTarget = 0;
                    // A load for the title screen, so SCREEN_LOADING centres the bar and shows no
                    // tip.
                    nextScreen = SCREEN_TITLE;
                    // Starts a Menu thread of kind 1, which runs alongside this loop while
                    // SCREEN_LOADING shows the bar.
                    new Menu(host, 1).start();
                    screen = SCREEN_LOADING;
                    return;
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    inputFlags &= ~0x40000;
                    // The right soft key leaves sound off and starts the same load.
                    sound = 0;
                    loadProgress = 0;
                    loadTarget = 0;
                    nextScreen = SCREEN_TITLE;
                    new Menu(host, 1).start();
                    screen = SCREEN_LOADING;
                    return;
                }
            }
            else if (screen == SCREEN_LOADING)
            {
                // loadProgress only climbs toward loadTarget. With both at 0, nothing happens until
                // loadTarget grows.
                if (loadProgress < loadTarget)
                {
                    // One step per tick, so the final 10 steps after loadResources take about half
                    // a second.
                    loadProgress++;
                    return;
                }
            }
            else if (screen == SCREEN_TITLE)
            {
                // The prompt keeps animating while the confirm animation plays.
                titlePromptSprite.update();
                if (titleConfirmed)
                {
                    titleConfirmSprite.update();
                    if (titleConfirmSprite.renderer.loopCount > 0)
                    {
                        titleConfirmSprite.reset();
                        titleConfirmed = false;

                        // Entry 0 of the main menu when hasSaveFile is set, entry 1 otherwise.
                        if (hasSaveFile)
                        {
                            selectScreen(SCREEN_MAIN_MENU, 0);
                        }
                        else
                        {
                            selectScreen(SCREEN_MAIN_MENU, 1);
                        }
                    }
                }

                // Every mapped key except key 0 (32) confirms the title once.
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
                    // All keys are cleared, so later keys during the animation do nothing.
                    inputFlags = 0;

                    if (!titleConfirmed)
                    {
                        titleConfirmed = true;
                        return;
                    }
                }
            }
            else if (screen == SCREEN_MAIN_MENU)
            {
                // The main menu moves with left and right, not up and down, and wraps at both
                // ends.
                mainMenuSprite.update();

                if ((inputFlags & 0x200) != 0
                        || (inputFlags & 4) != 0)
                {
                    inputFlags &= ~0x200;
                    inputFlags &= ~4;
                    mainMenuIndex--;
                    if (mainMenuIndex < 0)
                    {
                        mainMenuIndex = mainMenuSize - 1;
                    }
                    return;
                }
                else if ((inputFlags & 0x800) != 0
                        || (inputFlags & 8) != 0)
                {
                    inputFlags &= ~0x800;
                    inputFlags &= ~8;
                    mainMenuIndex++;
                    if (mainMenuIndex > (mainMenuSize - 1))
                    {
                        mainMenuIndex = 0;
                    }
                    return;
                }
                else if ((inputFlags & 0x20000) != 0
                        || (inputFlags & 0x400) != 0
                        || (inputFlags & 0x10) != 0)
                {
                    // Confirm or left soft key opens the entry under the cursor.
                    inputFlags &= ~0x20000;
                    inputFlags &= ~0x400;
                    inputFlags &= ~0x10;

                    // The back key of the screens opened by entries 2, 4, 5 and 6 passes that same
                    // entry number back to selectScreen.
                    switch (mainMenuIndex)
                    {
                        case 0: 
                            // With a save file this goes straight to SCREEN_STORY. Without one,
                            // SCREEN_NEW_GAME_CONFIRM comes first, and its confirm resets all progress
                            // before SCREEN_STORY.
                            if (hasSaveFile)
                            {
                                selectScreen(SCREEN_STORY, 0);
                            }
                            else
                            {
                                selectScreen(SCREEN_NEW_GAME_CONFIRM, 0);
                            }
                            return;
                        case 1: 
                            selectScreen(SCREEN_STAGE_SELECT, stage);
                            return;
                        case 2: 
                            selectScreen(SCREEN_RECORDS, 0);
                            return;
                        // Only changes sound; music is created from this value when a stage
                        // starts.
                        case 3: 
                            if (sound == 0)
                            {
                                sound = 1;
                            }
                            else if (sound == 1)
                            {
                                sound = 0;
                            }
                            return;
                        case 4: 
                            selectScreen(SCREEN_HELP, 0);
                            return;
                        case 5: 
                            selectScreen(SCREEN_ABOUT, 0);
                            return;
                        case 6: 
                            selectScreen(SCREEN_EXIT_CONFIRM, 0);
                            return;
                        default:
                            break;
                    }
                    return;
                }
            }
            else if (screen == SCREEN_NEW_GAME_CONFIRM)
            {
                if ((inputFlags & 0x20000) != 0
                        || (inputFlags & 0x400) != 0
                        || (inputFlags & 0x10) != 0)
                {
                    // Confirm wipes progress back to a first run and starts the intro.
                    inputFlags &= ~0x20000;
                    inputFlags &= ~0x400;
                    inputFlags &= ~0x10;

                    // start a new game
                    dropStocks = new int[][] {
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
                    // the first purchase uses column 0 of upgradeCosts.
                    upgradeProgress = new int[]{
                            0, 
                            0, 
                            0
                    };
                    // One level per upgrade, each starting at 1.
                    upgradeLevels = new int[]{
                            1, 
                            1,
                            1,
                    };
                    // Gold, items, collected counts and berserk time all return to zero.
                    gold = 0;
                    breadCount = 0;
                    potionCount = 0;
                    eyeCount = 0;
                    featherCount = 0;
                    flameCount = 0;
                    berserkSeconds = 0;
                    berserkTotalSeconds = 0;
                    // Same starting map as the constructor: only stage 0, level 0 is open.
                    stageRecords = new int [][][]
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

                    // These values match a fresh stageRecords, the same result restoreProgress
                    // would give.
                    lastClearedStage = -1;
                    lastClearedDifficulty = -1;
                    stage = 0;
                    // Deletes the info store; loadRecords(0) then finds no record, sets
                    // hasSaveFile and leaves the fresh values above untouched, since reading fails
                    // before any field is assigned.
                    clearInfoStore(0);
                    loadRecords(0);
                    // The intro starts from page 0.
                    selectScreen(SCREEN_STORY, 0);
                    return;
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    // Right soft key: back to the main menu on its first entry.
                    inputFlags &= ~0x40000;

                    selectScreen(SCREEN_MAIN_MENU, 0);
                    return;
                }
            }
            else if (screen == SCREEN_STORY)
            {
                // The intro runs in four phases kept in storyPage: storyBorderWidth, scrolling text,
                // second animation, then the reward count-up.
                switch (storyPage)
                {
                    // Page 0: the side bars close by storyStep each storyStepDelay. With width 120
                    // and step 1 the text appears after 20 steps at 100, about one second, and the
                    // bars are gone after 120 steps.
                    case 0: 
                        if (System.currentTimeMillis() - storyStepTime > storyStepDelay)
                        {
                            storyStepTime = System.currentTimeMillis();

                            // Once the bars are gone, the 2000 ms delay set at 0 passes before
                            // page 1 starts.
                            if (storyBorderWidth > 0)
                            {
                                storyBorderWidth -= storyStep;
                                // These checks need storyBorderWidth to land exactly on 100 and on 0. If
                                // storyStep steps past 0, the 2000 ms pause is skipped and the next
                                // tick moves on.
                                if (storyBorderWidth == 100)
                                {
                                    storyTextVisible = true;
                                }
                                if (storyBorderWidth == 0)
                                {
                                    storyStepDelay = 2000L;
                                }
                            }
                            else
                            {
                                // Frame 1 plays next; its finished loop starts the scrolling text.
                                scenaSprite.setFrame(1, false, true);
                                storyPage = 1;
                            }
                        }
                        break;

                    // Page 1: the text scrolls up one pixel each labelScrollDelay until it leaves
                    // the strip.
                    case 1: 
                        scenaSprite.update();

                        // The text starts only after frame 1 has played one full loop.
                        if (scenaSprite.renderer.loopCount > 0 && !scrollStarted)
                        {
                            scrollStarted = true;
                            // storyPage is 1 here, so this always shows storyTexts[1].
                            showLabel(storyTexts[storyPage], 12, 100, 120);
                        }

                        // scrollTime starts at 0 from showLabel, so the first step happens at
                        // once.
                        if (scrollStarted && System.currentTimeMillis() - scrollTime > labelScrollDelay)
                        {
                            scrollTime = System.currentTimeMillis();
                            scrollY -= labelScrollStep;
                            // The text has scrolled past labelEndY. The 2000 ms set here is what
                            // phase 2 waits before it blinks.
                            if (scrollY < labelEndY)
                            {
                                storyStepTime = System.currentTimeMillis();
                                storyStepDelay = 2000L;
                                storyTextVisible = false;
                                storyTextY = 220;
                                scenaSprite.setFrame(2, false, true);
                                storyPage = 2;
                            }
                        }
                        break;

                    // Page 2: text appears after the 2000 ms set at the end of page 1, and the
                    // page ends when frame 2 finishes a loop.
                    case 2: 
                        if (System.currentTimeMillis() - storyStepTime > storyStepDelay)
                        {
                            storyStepTime = System.currentTimeMillis();
                            storyTextVisible = true;
                        }

                        scenaSprite.update();

                        // Frame 2's finished loop starts page 3 with 50 ms steps.
                        if (scenaSprite.renderer.loopCount > 0)
                        {
                            scenaSprite.reset();
                            storyStepTime = System.currentTimeMillis();
                            storyStepDelay = 50L;
                            storyTextVisible = false;
                            storyTextY = 220;
                            storyPage = 3;
                        }
                        break;

                    // Page 3: the two image halves move apart until the upper one reaches 40, then
                    // the text shows for 10 seconds before the stage list opens.
                    case 3: 
                        if (System.currentTimeMillis() - storyStepTime > storyStepDelay)
                        {
                            storyStepTime = System.currentTimeMillis();
                            // After the 10000 ms delay this check fails, and the else branch
                            // leaves the intro.
                            if (storyUpperOffset < 40)
                            {
                                storyUpperOffset += storyStep;
                                // storyLowerOffset grows on even ticks only. With storyStep 1 that is 20
                                // steps of 1 over 40 ticks, about 2 s at 50 ms each, followed by a
                                // 10 s wait. If storyStep does not divide the distance to 40, the
                                // blink and the 10 s wait are skipped.
                                if (storyUpperOffset % 2 == 0)
                                {
                                    storyLowerOffset += storyStep;
                                }
                                if (storyUpperOffset == 40)
                                {
                                    storyTextVisible = true;
                                    storyStepDelay = 10000L;
                                }
                            }
                            else
                            {
                                // The stage list opens on the current stage.
                                selectScreen(SCREEN_STAGE_SELECT, stage);
                                // Dropped after leaving the screen so System.gc can reclaim them.
                                // Nothing may use scenaFile or scenaSprite after this until they are
                                // loaded again.
                                scenaFile = null;
                                scenaSprite = null;
                                System.gc();
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Confirm keys are cleared and ignored during the intro; only the right soft key
                // skips it.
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

                    // Skipping releases the intro art exactly as the normal end does.
                    selectScreen(SCREEN_STAGE_SELECT, stage);
                    scenaFile = null;
                    scenaSprite = null;
                    System.gc();
                    return;
                }
            }
            else if (screen == SCREEN_UNUSED)
            {
                // nothing to update on this screen
            }
            else if (screen == SCREEN_STAGE_SELECT)
            {
                // The portrait and title animate on every tick.
                stagePortraitSprite.update();
                stageTitleSprite.update();

                // Up or left moves to the previous stage.
                if ((inputFlags & 0x80) != 0
                        || (inputFlags & 1) != 0
                        || (inputFlags & 0x200) != 0
                        || (inputFlags & 4) != 0)
                {
                    inputFlags &= ~0x80;
                    inputFlags &= ~1;
                    inputFlags &= ~0x200;
                    inputFlags &= ~4;
                    // Going down from stage 0 wraps to the last stage only when every stage is
                    // cleared.
                    if (stage > 0)
                    {
                        stage--;
                    }
                    else
                    {
                        if (lastClearedStage == stageRecords.length - 1)
                        {
                            stage = lastClearedStage;
                        }
                    }

                    // Finds where the level cursor starts. lastClearedDifficulty ends one before the first
                    // level whose first value is 0, or on the last level if there is none.
                    // difficulty goes one past it, but never beyond the last level. For the
                    // new-game stage 0 this gives lastClearedDifficulty -1 and difficulty 0. For
                    // {{-1,0},{0,0},{-1,0}} it gives 0 and 1. For three -1 entries it gives 2 and
                    // 2. The same block follows each stage move and the opening of the list, so
                    // keep the copies alike.
                    lastClearedDifficulty = 0;
                    while (lastClearedDifficulty < stageRecords[stage].length
                            && stageRecords[stage][lastClearedDifficulty][0] != 0)
                    {
                        lastClearedDifficulty++;
                    }
                    lastClearedDifficulty--;
                    difficulty = lastClearedDifficulty + 1;
                    if (lastClearedDifficulty == stageRecords[stage].length - 1)
                    {
                        difficulty = lastClearedDifficulty;
                    }
                    return;
                }
                else if ((inputFlags & 0x800) != 0
                        || (inputFlags & 8) != 0
                        || (inputFlags & 0x2000) != 0
                        || (inputFlags & 2) != 0)
                {
                    // Down or right moves to the next stage.
                    inputFlags &= ~0x800;
                    inputFlags &= ~8;
                    inputFlags &= ~0x2000;
                    inputFlags &= ~2;
                    // Stages up to one past lastClearedStage can be chosen. The wrap to 0 happens
                    // only when that range reaches past the last stage, as with lastClearedStage 8
                    // of 9.
                    if (stage < lastClearedStage + 1)
                    {
                        stage++;
                        if (stage == stageRecords.length)
                        {
                            stage = 0;
                        }
                    }

                    // Recomputes the level cursor for the new stage.
                    lastClearedDifficulty = 0;
                    while (lastClearedDifficulty < stageRecords[stage].length
                            && stageRecords[stage][lastClearedDifficulty][0] != 0)
                    {
                        lastClearedDifficulty++;
                    }
                    lastClearedDifficulty--;
                    difficulty = lastClearedDifficulty + 1;
                    if (lastClearedDifficulty == stageRecords[stage].length - 1)
                    {
                        difficulty = lastClearedDifficulty;
                    }
                    return;
                }
                else if ((inputFlags & 0x20000) != 0
                        || (inputFlags & 0x400) != 0
                        || (inputFlags & 0x10) != 0)
                {
                    // Confirm or left soft key opens the level list over this screen.
                    inputFlags &= ~0x20000;
                    inputFlags &= ~0x400;
                    inputFlags &= ~0x10;
                    // From the next tick the level list takes all keys.
                    levelListOpen = true;

                    lastClearedDifficulty = 0;
                    while (lastClearedDifficulty < stageRecords[stage].length
                            && stageRecords[stage][lastClearedDifficulty][0] != 0)
                    {
                        lastClearedDifficulty++;
                    }
                    lastClearedDifficulty--;
                    difficulty = lastClearedDifficulty + 1;
                    if (lastClearedDifficulty == stageRecords[stage].length - 1)
                    {
                        difficulty = lastClearedDifficulty;
                    }
                    return;
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    // Right soft key: back to the main menu.
                    inputFlags &= ~0x40000;
                    if (hasSaveFile)
                    {
                        selectScreen(SCREEN_MAIN_MENU, 0);
                        return;
                    }
                    selectScreen(SCREEN_MAIN_MENU, 1);
                    return;
                }
            }
            else if (screen == SCREEN_STAGE_MENU)
            {
                // The cursor animates, and the stage intro scrolls below the list.
                cursorSprite.update();

                // The marquee text jumps back to labelY + labelHeight once it scrolls above
                // labelEndY.
                if (System.currentTimeMillis() - scrollTime > labelScrollDelay)
                {
                    scrollY -= labelScrollStep;
                    if (scrollY < labelEndY)
                    {
                        scrollY = labelY + labelHeight;
                    }
                    scrollTime = System.currentTimeMillis();
                }

                // Up and down move the cursor, wrapping at both ends.
                if ((inputFlags & 0x80) != 0
                        || (inputFlags & 1) != 0)
                {
                    inputFlags &= ~0x80;
                    inputFlags &= ~1;
                    stageMenuIndex--;
                    if (stageMenuIndex < 0)
                    {
                        stageMenuIndex = stageMenuSize - 1;
                    }
                    return;
                }
                else if ((inputFlags & 0x2000) != 0
                        || (inputFlags & 2) != 0)
                {
                    inputFlags &= ~0x2000;
                    inputFlags &= ~2;
                    stageMenuIndex++;

                    if (stageMenuIndex > stageMenuSize - 1)
                    {
                        stageMenuIndex = 0;
                    }
                    return;
                }
                else if ((inputFlags & 0x20000) != 0
                        || (inputFlags & 0x400) != 0
                        || (inputFlags & 0x10) != 0)
                {
                    // Confirm or left soft key runs the entry under the cursor.
                    inputFlags &= ~0x20000;
                    inputFlags &= ~0x400;
                    inputFlags &= ~0x10;
                    switch (stageMenuIndex)
                    {
                        case 0: 
                            selectScreen(SCREEN_UPGRADE, 0);
                            return;
                        case 1: 
                            selectScreen(SCREEN_COLLECTION, 0);
                            return;
                        case 2: 
                            // Starting a stage past stage 0 shows the activation offer first while
                            // purchase 0 is unfinished; backing out of it returns to the stage
                            // list.
                            if (counts[0] < popupValues[0]
                                    && stage > 0)
                            {
                                selectScreen(SCREEN_ACTIVATION_OFFER, 0);
                                return;
                            }

                            // tipIndex cycles through loadingTips on each start and wraps
                            // at the end.
                            tipIndex++;
                            if (tipIndex > loadingTips.length - 1)
                            {
                                tipIndex = 0;
                            }

                            // Same loading start as after the sound prompt, but with Menu kind 2
                            // and STATE_GAME as nextScreen.
                            loadProgress = 0;
                            loadTarget = 0;
                            // STATE_GAME (1) shares its number with SCREEN_LOGO, but nextScreen is
                            // only compared against SCREEN_TITLE and SCREEN_MAIN_MENU, so it
                            // selects the stage branch of SCREEN_LOADING.
                            nextScreen = STATE_GAME;
                            // The first stage opens with the tutorial prompt.
                            tutorialOffered = stage == 0;
                            // Menu kind 2 runs alongside this loop while the loading bar climbs.
                            new Menu(host, 2).start();
                            screen = SCREEN_LOADING;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    inputFlags &= ~0x40000;
                    // Right soft key returns to the stage list on the same stage.
                    selectScreen(SCREEN_STAGE_SELECT, stage);
                    return;
                }
            }
            else if (screen == SCREEN_RECORDS)
            {
                // titleSprite is checked for null here, and so is questSprite when drawing.
                if (titleSprite != null)
                {
                    titleSprite.update();
                }
                if ((inputFlags & 0x200) != 0
                        || (inputFlags & 4) != 0)
                {
                    inputFlags &= ~0x200;
                    inputFlags &= ~4;
                    // Left and right flip record pages, wrapping at both ends.
                    if (recordPage > 0)
                    {
                        recordPage--;
                        return;
                    }
                    recordPage = recordPageCount - 1;
                    return;
                }
                else if ((inputFlags & 0x800) != 0
                        || (inputFlags & 8) != 0)
                {
                    inputFlags &= ~0x800;
                    inputFlags &= ~8;
                    if (recordPage < recordPageCount - 1)
                    {
                        recordPage++;
                        return;
                    }
                    recordPage = 0;
                    return;
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    inputFlags &= ~0x40000;
                    // Back returns to the records entry of the main menu.
                    selectScreen(SCREEN_MAIN_MENU, 2);
                    return;
                }
            }
            else if (screen == SCREEN_HELP)
            {
                if (titleSprite != null)
                {
                    titleSprite.update();
                }
                // Left and right flip help pages, wrapping at both ends.
                if ((inputFlags & 0x200) != 0
                        || (inputFlags & 4) != 0)
                {
                    inputFlags &= ~0x200;
                    inputFlags &= ~4;
                    if (helpPage > 0)
                    {
                        helpPage--;
                    }
                    else
                    {
                        helpPage = helpPageCount - 1;
                    }
                    // showTextBox resets the scroll to the top for the new page.
                    showTextBox(helpTexts[helpPage],
                            helpBoxX, helpBoxY, helpBoxLines, textBoxKeyDelay);
                    return;
                }
                else if ((inputFlags & 0x800) != 0
                        || (inputFlags & 8) != 0)
                {
                    inputFlags &= ~0x800;
                    inputFlags &= ~8;
                    if (helpPage < helpPageCount - 1)
                    {
                        helpPage++;
                    }
                    else
                    {
                        helpPage = 0;
                    }
                    showTextBox(helpTexts[helpPage],
                            helpBoxX, helpBoxY, helpBoxLines, textBoxKeyDelay);
                    return;
                }

                // scroll the text box; the key flags are left set here
                if ((inputFlags & 0x80) != 0
                        || (inputFlags & 1) != 0)
                {
                    // Scroll keys are not cleared here, so holding one repeats a step each time
                    // scrollKeyReady is set again.
                    if (!scrollKeyReady)
                    {
                        return;
                    }
                    // Consumes the ready flag so the next step waits for scrollKeyDelay.
                    scrollKeyReady = false;
                    scrollKeyTime = System.currentTimeMillis();
                    // The bar only moves when textLines exceeds boxLines. With boxLines not negative,
                    // this also keeps textLines above zero for the division below.
                    if (textLines > boxLines)
                    {
                        // boxTextY runs from boxY + 4 at the top down to boxY + 4 - (textLines
                        // - boxLines) * lineHeight at the bottom. This key moves it toward the top
                        // and clamps it there.
                        if (boxTextY < boxY + 4)
                        {
                            boxTextY += textScrollStep;
                            if (boxTextY > boxY + 4)
                            {
                                boxTextY = boxY + 4;
                            }
                            // The fill position scales the scrolled distance by boxLines / textLines.
                            // Example: boxY 0, boxLines 5, textLines 10 and boxTextY -20 give 2 + 24
                            // * 5 / 10 = 14.
                            scrollThumbY = boxY + 2 + (boxY + 4 - boxTextY)
                                    * boxLines / textLines;
                        }
                    }
                    return;
                }
                else if ((inputFlags & 0x2000) != 0
                        || (inputFlags & 2) != 0)
                {
                    if (!scrollKeyReady)
                    {
                        return;
                    }
                    scrollKeyReady = false;
                    scrollKeyTime = System.currentTimeMillis();
                    if (textLines > boxLines)
                    {
                        if (boxTextY > boxY + 4
                                - (textLines - boxLines) * lineHeight)
                        {
                            boxTextY -= textScrollStep;
                            if (boxTextY < boxY + 4
                                    - (textLines - boxLines) * lineHeight)
                            {
                                boxTextY = boxY + 4
                                        - (textLines - boxLines) * lineHeight;
                            }
                            scrollThumbY = boxY + 2 + (boxY + 4 - boxTextY)
                                    * boxLines / textLines;
                            if (boxTextY == boxY + 4
                                    - (textLines - boxLines) * lineHeight)
                            {
                                // At the bottom limit the scaled value is replaced by a fixed end
                                // position built from scrollTrackHeight and scrollThumbHeight.
                                scrollThumbY = boxY + 2 + scrollTrackHeight - scrollThumbHeight;
                            }
                        }
                    }
                    return;
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    inputFlags &= ~0x40000;
                    // Help can also be opened from the pause menu; back returns to whichever menu
                    // opened it.
                    if (playContext == CONTEXT_GAME)
                    {
                        selectScreen(SCREEN_PAUSE_MENU, 2);
                        return;
                    }
                    selectScreen(SCREEN_MAIN_MENU, 4);
                    return;
                }
            }
            else if (screen == SCREEN_ABOUT)
            {
                // The about screen only handles back.
                if ((inputFlags & 0x40000) != 0)
                {
                    inputFlags &= ~0x40000;
                    selectScreen(SCREEN_MAIN_MENU, 5);
                    return;
                }
            }
            else if (screen == SCREEN_EXIT_CONFIRM)
            {
                // Confirm or left soft key quits the game.
                if ((inputFlags & 0x20000) != 0
                        || (inputFlags & 0x400) != 0
                        || (inputFlags & 0x10) != 0)
                {
                    inputFlags &= ~0x20000;
                    inputFlags &= ~0x400;
                    inputFlags &= ~0x10;

                    // Cleared first so run leaves its loop on the next check.
                    running = false;
                    host.exit();
                    return;
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    inputFlags &= ~0x40000;

                    selectScreen(SCREEN_MAIN_MENU, 6);
                    return;
                }
            }
            else if (screen == SCREEN_PAUSE_MENU)
            {
                // Up and down move the cursor, wrapping at both ends.
                cursorSprite.update();

                if ((inputFlags & 0x80) != 0
                        || (inputFlags & 1) != 0)
                {
                    inputFlags &= ~0x80;
                    inputFlags &= ~1;
                    pauseMenuIndex--;

                    if (pauseMenuIndex < 0)
                    {
                        pauseMenuIndex = pauseMenuSize - 1;
                    }
                    return;
                }
                else if ((inputFlags & 0x2000) != 0
                        || (inputFlags & 2) != 0)
                {
                    inputFlags &= ~0x2000;
                    inputFlags &= ~2;
                    pauseMenuIndex++;

                    if (pauseMenuIndex > pauseMenuSize - 1)
                    {
                        pauseMenuIndex = 0;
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
                    switch (pauseMenuIndex)
                    {
                        case 0: 
                            // resumeGame restores the saved context and restarts the music if
                            // sound is on.
                            resumeGame();
                            // Resumes the game. updateMenu stops handling menu keys from the next
                            // call on.
                            runState = STATE_GAME;
                            return;
                        case 1: 
                            // The sound toggle only flips the value; resumeGame starts music later
                            // if it is now on.
                            if (sound == 0)
                            {
                                sound = 1;
                            }
                            else if (sound == 1)
                            {
                                sound = 0;
                            }
                            break;
                        case 2: 
                            selectScreen(SCREEN_HELP, 0);
                            return;
                        case 3: 
                            // Quit asks for confirmation first.
                            selectScreen(SCREEN_QUIT_CONFIRM, 0);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    // Right soft key resumes the game like the first entry.
                    inputFlags &= ~0x40000;

                    resumeGame();
                    runState = STATE_GAME;
                    return;
                }
            }
            else if (screen == SCREEN_QUIT_CONFIRM)
            {
                // Confirm or left soft key abandons the stage.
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
                    // are stored in whole seconds, truncated: 125400 ms becomes 125. The music is
                    // stopped only when sound is on and the music exists (none when sound was
                    // switched on in this pause of a stage started without sound).
                    world.stop();
                    // The first map and the world's resources are released along with the player's
                    // animation.
                    world.maps[0] = null;
                    world.release();
                    player.anim = null;
                    player.release();

                    // Seconds are truncated: 125400 ms is stored as 125.
                    berserkSeconds = (int) (berserkLeft / 1000L);
                    berserkTotalSeconds = (int) (berserkTotal / 1000L);
                    if (sound == 1 && music != null)
                    {
                        music.stop();
                    }
                    // The world saves progress on the way out.
                    world.saveProgress();

                    // Same entry choice as the back key on SCREEN_STAGE_SELECT.
                    if (hasSaveFile)
                    {
                        selectScreen(SCREEN_MAIN_MENU, 0);
                    }
                    else
                    {
                        selectScreen(SCREEN_MAIN_MENU, 1);
                    }
                    return;
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    // Back returns to the quit entry of the pause menu.
                    inputFlags &= ~0x40000;

                    selectScreen(SCREEN_PAUSE_MENU, 3);
                    return;
                }
            }
            else if (screen == SCREEN_UPGRADE_MENU)
            {
                // Up and down move the cursor, wrapping at both ends.
                cursorSprite.update();

                if ((inputFlags & 0x80) != 0
                        || (inputFlags & 1) != 0)
                {
                    inputFlags &= ~0x80;
                    inputFlags &= ~1;
                    upgradeMenuIndex--;
                    if (upgradeMenuIndex < 0)
                    {
                        upgradeMenuIndex = upgradeMenuSize - 1;
                    }
                    return;
                }
                else if ((inputFlags & 0x2000) != 0
                        || (inputFlags & 2) != 0)
                {
                    inputFlags &= ~0x2000;
                    inputFlags &= ~2;
                    upgradeMenuIndex++;
                    if (upgradeMenuIndex > upgradeMenuSize - 1)
                    {
                        upgradeMenuIndex = 0;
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
                    switch (upgradeMenuIndex)
                    {
                        case 0: 
                            selectScreen(SCREEN_UPGRADE, 0);
                            return;
                        case 1: 
                            selectScreen(SCREEN_COLLECTION, 0);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    inputFlags &= ~0x40000;
                    // Back resumes the game from the upgrade menu.
                    resumeGame();
                    runState = STATE_GAME;
                    return;
                }
            }
            else if (screen == SCREEN_UPGRADE)
            {
                // Both panels animate on every tick.
                wheelSprite.update();
                nextLevelSprite.update();
                int result;

                // actions 31 to 36 turn the wheel; when one ends, show the resting frame
                if ((result = wheelSprite.getAction()) >= 31
                        && result <= 36)
                {
                    // A turn counts as finished once its action has played one full loop.
                    if (wheelSprite.renderer.loopCount > 0)
                    {
                        wheelSprite.reset();
                        int index = 0;
                        // The finished turn action gives the new upgradeIndex, and its resting frame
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
                        // Shows the resting frame of the position the turn ended on.
                        wheelSprite.setFrame(index + 28, false, true);
                    }
                    // Keys pressed during a turn are dropped, so the wheel turns one step at a
                    // time.
                    inputFlags = 0;
                }

                if ((inputFlags & 0x200) != 0
                        || (inputFlags & 4) != 0)
                {
                    inputFlags &= ~0x200;
                    inputFlags &= ~4;
                    // Starts the back turn for the current position before the index changes.
                    wheelSprite.setFrame(34 + upgradeIndex, false, true);

                    upgradeIndex--;
                    if (upgradeIndex < 0)
                    {
                        upgradeIndex = upgradeCount - 1;
                    }
                    return;
                }
                else if ((inputFlags & 0x800) != 0
                        || (inputFlags & 8) != 0)
                {
                    inputFlags &= ~0x800;
                    inputFlags &= ~8;
                    // Starts the forward turn for the current position before the index changes.
                    wheelSprite.setFrame(31 + upgradeIndex, false, true);

                    upgradeIndex++;
                    if (upgradeIndex > upgradeCount - 1)
                    {
                        upgradeIndex = 0;
                    }
                    return;
                }
                else if ((inputFlags & 0x400) != 0
                        || (inputFlags & 0x10) != 0)
                {
                    // while held, pour gold into the selected upgrade
                    if (upgradeLevels[upgradeIndex] < upgradeCosts[upgradeIndex].length)
                    {
                        // Each tick with the key held moves up to 10 gold into the selected
                        // upgrade, less when gold is short, and never more than what is left of
                        // the current cost. Example: gold 25, cost 30, nothing poured yet: the
                        // ticks move 10, then 10, then 5, leaving 25 poured and 0 gold. Later
                        // ticks move 0 until more gold arrives. upgradeLevels starts at 1, so level
                        // 1 pays upgradeCosts[i][0].
                        int index = upgradeLevels[upgradeIndex] - 1;
                        int step = 10;
                        // Less than 10 gold pays everything that is left.
                        if (gold - 10 < 0)
                        {
                            step = gold;
                        }
                        // The step is trimmed so progress never passes the cost.
                        if (upgradeProgress[upgradeIndex] + step > upgradeCosts[upgradeIndex][index])
                        {
                            step = upgradeCosts[upgradeIndex][index] - upgradeProgress[upgradeIndex];
                        }
                        gold -= step;
                        upgradeProgress[upgradeIndex] += step;

                        // The level is reached: the confirm bits are cleared so paying stops even
                        // while the key is held.
                        if (upgradeProgress[upgradeIndex] >= upgradeCosts[upgradeIndex][index])
                        {
                            inputFlags &= ~0x400;
                            inputFlags &= ~0x10;

                            upgradeLevels[upgradeIndex]++;
                            // progress is reduced by the paid cost, which leaves 0 because step
                            // never passes it. At the final level the same difference is added to
                            // gold instead, and progress keeps the full cost, which fills the bar
                            // because the last two costs in each row are equal.
                            if (upgradeLevels[upgradeIndex] < upgradeCosts[upgradeIndex].length)
                            {
                                upgradeProgress[upgradeIndex] -= upgradeCosts[upgradeIndex][index];
                            }
                            else
                            {
                                gold = gold + upgradeProgress[upgradeIndex] - upgradeCosts[upgradeIndex][index];
                            }

                            // Both records are saved after every level gained.
                            saveRecords(0);
                            saveRecords(1);
                            noticeText = upgradeDoneTexts[upgradeIndex];
                            menuNoticeVisible = true;
                        }
                        return;
                    }
                }
                else if ((inputFlags & 0x20000) != 0
                        || (inputFlags & 0x400) != 0
                        || (inputFlags & 0x10) != 0)
                {
                    // Left soft key shows the upgrade's description; the confirm keys never reach
                    // this branch because the branch above takes them.
                    inputFlags &= ~0x20000;
                    inputFlags &= ~0x400;
                    inputFlags &= ~0x10;
                    noticeText = upgradeTexts[upgradeIndex];
                    menuNoticeVisible = true;
                    return;
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    inputFlags &= ~0x40000;
                    // Back returns to whichever menu opened this screen.
                    if (playContext == CONTEXT_GAME)
                    {
                        selectScreen(SCREEN_UPGRADE_MENU, 0);
                        return;
                    }
                    selectScreen(SCREEN_STAGE_MENU, 0);
                }
                return;
            }
            else if (screen == SCREEN_COLLECTION)
            {
                // The marker animates while the collection is shown.
                markerSprite.update();

                if ((inputFlags & 0x80) != 0
                        || (inputFlags & 1) != 0)
                {
                    inputFlags &= ~0x80;
                    inputFlags &= ~1;
                    collectionIndex--;
                    if (collectionIndex < 0)
                    {
                        collectionIndex = collectionSize - 1;
                    }
                    return;
                }
                else if ((inputFlags & 0x2000) != 0
                        || (inputFlags & 2) != 0)
                {
                    inputFlags &= ~0x2000;
                    inputFlags &= ~2;
                    collectionIndex++;
                    if (collectionIndex > collectionSize - 1)
                    {
                        collectionIndex = 0;
                    }
                    return;
                }
                else if ((inputFlags & 0x20000) != 0
                        || (inputFlags & 0x400) != 0
                        || (inputFlags & 0x10) != 0)
                {
                    // Confirm shows the description of the selected collectible.
                    inputFlags &= ~0x20000;
                    inputFlags &= ~0x400;
                    inputFlags &= ~0x10;
                    noticeText = rareTexts[collectionIndex];
                    menuNoticeVisible = true;
                    return;
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    // Back returns to whichever menu opened this screen, on its collection entry.
                    inputFlags &= ~0x40000;
                    if (playContext == CONTEXT_GAME)
                    {
                        selectScreen(SCREEN_UPGRADE_MENU, 1);
                        return;
                    }
                    selectScreen(SCREEN_STAGE_MENU, 1);
                    return;
                }
            }
            else if (screen == SCREEN_ACTIVATION_OFFER 
                    || screen == SCREEN_UNUSED_OFFER
                    || screen == SCREEN_REVIVE_OFFER)
            {
                // scroll the text box; the key flags are left set here
                if ((inputFlags & 0x80) != 0
                        || (inputFlags & 1) != 0)
                {
                    // The offer box scrolls like the help box.
                    if (!scrollKeyReady)
                    {
                        return;
                    }
                    scrollKeyReady = false;
                    scrollKeyTime = System.currentTimeMillis();
                    if (textLines > boxLines)
                    {
                        if (boxTextY < boxY + 4)
                        {
                            boxTextY += textScrollStep;
                            if (boxTextY > boxY + 4)
                            {
                                boxTextY = boxY + 4;
                            }
                            scrollThumbY = boxY + 2 + (boxY + 4 - boxTextY)
                                    * boxLines / textLines;
                        }
                    }
                }
                else if ((inputFlags & 0x2000) != 0
                        || (inputFlags & 2) != 0)
                {
                    if (!scrollKeyReady)
                    {
                        return;
                    }
                    scrollKeyReady = false;
                    scrollKeyTime = System.currentTimeMillis();
                    if (textLines > boxLines)
                    {
                        if (boxTextY > boxY + 4
                                - (textLines - boxLines) * lineHeight)
                        {
                            boxTextY -= textScrollStep;
                            if (boxTextY < boxY + 4
                                    - (textLines - boxLines) * lineHeight)
                            {
                                boxTextY = boxY + 4
                                        - (textLines - boxLines) * lineHeight;
                            }
                            scrollThumbY = boxY + 2 + (boxY + 4 - boxTextY)
                                    * boxLines / textLines;
                            if (boxTextY == boxY + 4
                                    - (textLines - boxLines) * lineHeight)
                            {
                                scrollThumbY = boxY + 2 + scrollTrackHeight - scrollThumbHeight;
                            }
                        }
                    }
                }
                else if ((inputFlags & 0x20000) != 0)
                {
                    // SCREEN_ACTIVATION_OFFER asks for purchase 0 and returns to SCREEN_STAGE_SELECT either way.
                    // SCREEN_REVIVE_OFFER asks for purchase 1. For SCREEN_UNUSED_OFFER neither branch runs, so
                    // buyChoice and both next states keep their earlier values.
                    inputFlags &= ~0x20000;
                    if (screen == SCREEN_ACTIVATION_OFFER)
                    {
                        buyChoice = 0;
                        dialogNextStateA = SCREEN_STAGE_SELECT;
                        dialogNextStateB = SCREEN_STAGE_SELECT;
                    }
                    else if (screen == SCREEN_REVIVE_OFFER)
                    {
                        buyChoice = 1;
                        dialogNextStateA = SCREEN_STAGE_SELECT;
                        dialogNextStateB = SCREEN_UPGRADE_MENU;
                    }

                    // A fresh purchase starts with no sends counted in this session.
                    purchaseCount = 0;
                    // Set directly rather than through selectScreen; showTextBox below sets up the
                    // box.
                    screen = SCREEN_SENDING;

                    dialogPhase = 0;
                    // Lets pending paints finish before the send starts.
                    flushRepaints();
                    // The target argument is replaced inside showMessage, and getNotice supplies
                    // the body; the handler below then waits in dialogPhase 0 for pendingAction to
                    // become 1 or 2.
                    showMessage(null, getNotice());
                    showTextBox(sendingText,
                            messageBoxX, messageBoxY, messageBoxLines, textBoxKeyDelay);
                    return;
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    inputFlags &= ~0x40000;

                    // Back on an offer returns to the stage list, except on the revive offer,
                    // which ends the stage.
                    if (screen == SCREEN_ACTIVATION_OFFER)
                    {
                        selectScreen(SCREEN_STAGE_SELECT, stage);
                        return;
                    }
                    else if (screen == SCREEN_UNUSED_OFFER)
                    {
                        selectScreen(SCREEN_STAGE_SELECT, stage);
                        return;
                    }
                    else if (screen == SCREEN_REVIVE_OFFER)
                    {
                        // Same teardown as leaving from SCREEN_QUIT_CONFIRM.
                        playContext = CONTEXT_MENU;

                        // Same teardown as leaving from SCREEN_QUIT_CONFIRM.
                        world.stop();
                        world.maps[0] = null;
                        world.release();
                        player.anim = null;
                        player.release();

                        berserkSeconds = (int) (berserkLeft / 1000L);
                        berserkTotalSeconds = (int) (berserkTotal / 1000L);
                        if (sound == 1)
                        {
                            music.stop();
                        }
                        world.saveProgress();
                        selectScreen(SCREEN_STAGE_SELECT, stage);
                        return;
                    }
                }
            }
            else if (screen == SCREEN_SENDING)
            {
                // scroll the text box; the key flags are left set here
                if ((inputFlags & 0x80) != 0
                        || (inputFlags & 1) != 0)
                {
                    // The sending box scrolls like the help box.
                    if (!scrollKeyReady)
                    {
                        return;
                    }
                    scrollKeyReady = false;
                    scrollKeyTime = System.currentTimeMillis();
                    if (textLines > boxLines)
                    {
                        if (boxTextY < boxY + 4)
                        {
                            boxTextY += textScrollStep;
                            if (boxTextY > boxY + 4)
                            {
                                boxTextY = boxY + 4;
                            }
                            scrollThumbY = boxY + 2 + (boxY + 4 - boxTextY)
                                    * boxLines / textLines;
                        }
                    }
                }
                else if ((inputFlags & 0x2000) != 0
                        || (inputFlags & 2) != 0)
                {
                    if (!scrollKeyReady)
                    {
                        return;
                    }
                    scrollKeyReady = false;
                    scrollKeyTime = System.currentTimeMillis();
                    if (textLines > boxLines)
                    {
                        if (boxTextY > boxY + 4
                                - (textLines - boxLines) * lineHeight)
                        {
                            boxTextY -= textScrollStep;
                            if (boxTextY < boxY + 4
                                    - (textLines - boxLines) * lineHeight)
                            {
                                boxTextY = boxY + 4
                                        - (textLines - boxLines) * lineHeight;
                            }
                            scrollThumbY = boxY + 2 + (boxY + 4 - boxTextY)
                                    * boxLines / textLines;
                            if (boxTextY == boxY + 4
                                    - (textLines - boxLines) * lineHeight)
                            {
                                scrollThumbY = boxY + 2 + scrollTrackHeight - scrollThumbHeight;
                            }
                        }
                    }
                }
                else if ((inputFlags & 0x20000) != 0)
                {
                    // Left soft key: send again, or leave once complete.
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
                                    messageBoxX, messageBoxY, messageBoxLines, textBoxKeyDelay);
                            break;
                        case 3: 
                            // Only a SCREEN_STAGE_SELECT target is followed. For purchase 1 the target
                            // is SCREEN_UPGRADE_MENU, but that purchase has already set runState to
                            // STATE_GAME, so this screen is no longer handled.
                            if (dialogNextStateB == SCREEN_STAGE_SELECT)
                            {
                                selectScreen(dialogNextStateB, stage);
                            }
                            break;
                        default:
                            break;
                    }
                }
                else if ((inputFlags & 0x40000) != 0)
                {
                    // Right soft key: abandon the purchase.
                    inputFlags &= ~0x40000;

                    switch (dialogPhase)
                    {
                        case 1: 
                        case 2:
                            // Cancelling purchase 1 tears the game down as SCREEN_QUIT_CONFIRM does and
                            // returns to SCREEN_STAGE_SELECT.
                            if (buyChoice == 1)
                            {
                                if (dialogNextStateA == SCREEN_STAGE_SELECT)
                                {
                                    playContext = CONTEXT_MENU;
                                    world.stop();
                                    world.maps[0] = null;
                                    world.release();
                                    player.anim = null;
                                    player.release();

                                    berserkSeconds = (int) (berserkLeft / 1000L);
                                    berserkTotalSeconds = (int) (berserkTotal / 1000L);

                                    if (sound == 1)
                                    {
                                        music.stop();
                                    }
                                    world.saveProgress();
                                    selectScreen(SCREEN_STAGE_SELECT, stage);
                                }
                            }
                            else
                            {
                                if (dialogNextStateA == SCREEN_STAGE_SELECT)
                                {
                                    selectScreen(dialogNextStateA, stage);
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
                        // Each counted send is added to the total for this purchase.
                        purchaseCount++;

                        // Both records are saved right away, so a counted send is kept even if the
                        // game stops before the purchase completes.
                        counts[buyChoice]++;

                        saveRecords(0);
                        saveRecords(1);

                        // Example: popupValues[0] 4 and counts[0] 1 give a text saying 4 are
                        // needed, 1 sent and 3 remaining.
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
                                    , messageBoxX, messageBoxY, messageBoxLines, textBoxKeyDelay);
                            return;
                        }

                        // The required number has been reached: the purchase is applied.
                        dialogPhase = 3;
                        flushRepaints();
                        switch (buyChoice)
                        {
                            case 0:
                                // Purchase 0 adds 20 bread, 20 potions (each capped at 99) and 300
                                // seconds of berserk.
                                addTime(20, 20, 300);
                                break;
                            case 1:
                                // revive the player and go back into the game
                                player.hp = player.data.hitPoints;
                                player.mp = player.data.maxMp;
                                player.state = 1;
                                player.visible = true;
                                player.alive = false;
                                player.anim.blinking = true;
                                player.invulnerable = true;
                                player.invulnerableStart = System.currentTimeMillis();
                                player.invulnerableDuration = 5000;

                                // Purchase 1 goes straight back into the stage, so this screen
                                // stops being updated.
                                resumeGame();
                                runState = STATE_GAME;
                                endFlag = true;

                                // Purchase 1 also adds 180 seconds of berserk and 1000 gold.
                                addTime(20, 20, 180);
                                gold += 1000;
                                // Only purchase 1 resets its count, so it can be bought again;
                                // counts[0] stays at its target.
                                counts[buyChoice] = 0;
                                break;
                            default:
                                break;
                        }

                        showTextBox(popupTextB, messageBoxX, messageBoxY, messageBoxLines, textBoxKeyDelay);

                        saveRecords(0);
                        saveRecords(1);
                        return;
                    }
                    else if (pendingAction == 2)
                    {
                        // An uncounted report shows the same progress text without changing
                        // counts.
                        pendingAction = 0;
                        dialogPhase = 2;
                        flushRepaints();
                        String temp = popupPrefixC
                                + popupValues[buyChoice] +
                                moneySuffix
                                + "\n\n";
                        showTextBox(temp + popupPrefixA
                                + counts[buyChoice] + moneyPrefix +
                                (popupValues[buyChoice] - counts[buyChoice])
                                + moneySuffix + popupHint
                                , messageBoxX, messageBoxY, messageBoxLines, textBoxKeyDelay);
                        return;
                    }
                }
            }
            else if (screen == SCREEN_RATING)
            {
                // ratingPhase is the phase here. In phase 0, ratingRowsShown rises by one every ratingRowDelay
                // milliseconds, timed from ratingRowTime, until it reaches scoreRowFrames.length + 1;
                // then the phase becomes 1. Example: with 4 states and a start at 0, that takes 5
                // steps. Confirm does nothing until phase 1.
                switch (ratingPhase)
                {
                    // Phase 0 reveals the rows one by one.
                    case 0: 
                        if (System.currentTimeMillis() - ratingRowTime > ratingRowDelay)
                        {
                            if (ratingRowsShown < scoreRowFrames.length + 1)
                            {
                                ratingRowsShown++;
                                ratingRowTime = System.currentTimeMillis();
                            }
                            else
                            {
                                ratingPhase = 1;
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

                    switch (ratingPhase)
                    {
                        case 1: 
                            // Both records are saved before the popup shows.
                            saveRecords(0);
                            saveRecords(1);
                            if (sound == 1)
                            {
                                music.stop();
                            }

                            // The popup handler compares this value with saveNotice to decide
                            // whether the purchase prompt follows.
                            noticeText = saveNotice;
                            noticeVisible = true;
                            break;
                        default:
                            break;
                    }
                    return;
                }
            }
            else if (screen == SCREEN_ENDING)
            {
                // Confirm on the ending returns to the stage list.
                if ((inputFlags & 0x20000) != 0
                        || (inputFlags & 0x400) != 0
                        || (inputFlags & 0x10) != 0)
                {
                    inputFlags &= ~0x20000;
                    inputFlags &= ~0x400;
                    inputFlags &= ~0x10;

                    // SCREEN_ENDING follows the last stage, and confirm returns to the stage list.
                    selectScreen(SCREEN_STAGE_SELECT, stage);
                }
            }
        }
    }

	/**
	 * Draws through the back buffer when the device is not double-buffered, otherwise straight to
	 * g.
	 */
	protected final void paint(Graphics g)
	{
		if (!isDoubleBuffered())
		{
		    drawFrame(backGraphics);
		    g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		    return;
		}else {
		drawFrame(g);
		}
	}

    /**
     * Paints one frame from the current state. Apart from the loading hand-off, the log head, the
     * fade and boss bar timeouts and the HUD width caches, it only reads state.
     */
    private void drawFrame(Graphics g) {
        g.setFont(Font.defaultFont);
        g.setColor(0x000000);
        // Clears to black before anything else is drawn.
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Soft keys are reset every frame and set again by the screen being drawn.
        if (runState == STATE_MENU) {
            leftSoftKey = null;
            rightSoftKey = null;

            // The three timed screens draw their image centred on white.
            if (screen == SCREEN_SPLASH) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (splashImage != null) {
                    g.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else if (screen == SCREEN_LOGO) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (splashImage != null) {
                    g.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else if (screen == SCREEN_INTRO) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (splashImage != null) {
                    g.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else if (screen == SCREEN_SOUND_PROMPT) {
                // The sound prompt is a single menu frame with yes and no soft keys.
                menuSprite.setFrame(7, false, true);
                menuSprite.draw(g, centerX, centerY);
                leftSoftKey = labelConfirm;
                rightSoftKey = labelCancel;
            } else if (screen == SCREEN_LOADING) {
                int barY;
                // Stage loads show a tip and put the bar at the bottom; menu loads centre the bar.
                if (nextScreen != SCREEN_TITLE && nextScreen != SCREEN_MAIN_MENU) {
                    barY = screenHeight - 8;
                    // 加载提示文字
                    g.setColor(0xFFFFFF);
                    // tipIndex is at least 0 here, because the stage menu advances it before every
                    // stage load.
                    Font.drawText(g, loadingTips[tipIndex], centerX,
                            centerY - lineHeight * Font.countLines(loadingTips[tipIndex], charWidth, charsPerLine) / 2,
                            Graphics.TOP | Graphics.HCENTER, charWidth, charsPerLine);
                } else {
                    barY = centerY - 4;
                }

                // The bar track spans the full width.
                g.setColor(0x333333);
                g.fillRect(0, barY, screenWidth, 8);
                // 进度
                int v = FixedMath.divide(loadProgress, FixedMath.divide(100, screenWidth));

                // The bar is drawn centred, so it grows outward from centerX.
                g.setColor(0xFFBB00);
                g.fillRect(centerX - v / 2, barY, v, 8);

                // 高光与阴影
                g.setColor(0xFFDD55);
                g.fillRect(centerX - v / 2, barY, v, 2);

                g.setColor(0xBB8800);
                g.fillRect(centerX - v / 2, barY + 6, v, 2);

                // Reaching 100 is acted on here in paint: a stage load starts the music and the
                // game, and a menu load switches to nextScreen.
                if (loadProgress == 100) {
                    if (nextScreen != SCREEN_TITLE && nextScreen != SCREEN_MAIN_MENU) {
                        startBackgroundMusic();
                    } else {
                        // The player screens are entered straight from here, and splashStart
                        // is restamped so that screen's timing starts now.
                        screen = nextScreen;
                        splashStart = System.currentTimeMillis();
                    }
                }
            } else if (screen == SCREEN_TITLE) {
                // Frame 0 is the title background under the prompt.
                titleSprite.setFrame(0, false, true);
                titleSprite.draw(g, centerX, centerY);

                if (titleConfirmed) {
                    titleConfirmSprite.draw(g, centerX, centerY);
                } else {
                    titlePromptSprite.draw(g, centerX, centerY);
                }
            } else if (screen == SCREEN_MAIN_MENU) {
                titleSprite.setFrame(0, false, true);
                titleSprite.draw(g, centerX, centerY);
                mainMenuSprite.draw(g, centerX, centerY);
                // Each entry has its own frame drawn over the menu.
                int b = mainMenuFrames[mainMenuIndex];

                // 第 4 项按开关状态换图
                if (mainMenuIndex == 3) {
                    // With sound 1 the fourth item uses the frame at mainMenuSize (7),
                    // and with 0 the next one (8). Any other value keeps the regular frame, so
                    // mainMenuFrames needs at least nine entries.
                    if (sound == 1) {
                        // Sound on and off use the two extra frames after the seven entries.
                        b = mainMenuFrames[mainMenuSize];
                    } else if (sound == 0) {
                        b = mainMenuFrames[mainMenuSize + 1];
                    }
                }
                titleSprite.setFrame(b, false, true);
                titleSprite.draw(g, centerX, centerY);
            } else if (screen == SCREEN_NEW_GAME_CONFIRM) {
                // Confirmation before wiping progress.
                menuSprite.setFrame(8, false, true);
                menuSprite.draw(g, centerX, centerY);
                leftSoftKey = labelSelect;
                rightSoftKey = labelBack;
            } else if (screen == SCREEN_STORY) {
                // Pages 1 and 2 do not set a frame, so they draw whichever frame scenaSprite was
                // last given.
                switch (storyPage) {
                    case 0:
                        scenaSprite.setFrame(0, false, true);
                        scenaSprite.draw(g, centerX, centerY);

                        g.setColor(0x000000);
                        // The bars cover storyBorderWidth pixels on each side, so at 120 the
                        // screen is fully black.
                        g.fillRect(0, 0, storyBorderWidth, screenHeight);
                        g.fillRect(screenWidth - storyBorderWidth, 0, storyBorderWidth, screenHeight);

                        // The text appears once the bars are at 100.
                        if (storyTextVisible) {
                            g.setColor(0xFFFFFF);
                            Font.drawText(g, storyTexts[storyPage], centerX - charWidth * charsPerLine / 2,
                                    storyTextY, Graphics.TOP | Graphics.LEFT, charWidth, charsPerLine);
                        }
                        break;

                    case 1:
                        scenaSprite.draw(g, centerX, centerY);
                        // This page uses scrollStarted and the clipped text box instead of
                        // storyTextVisible.
                        if (scrollStarted) {
                            // The clip keeps the scrolling text inside the strip.
                            g.setClip(textBoxX, labelY, labelWidth, labelHeight);
                            g.setColor(0xFFFFFF);
                            Font.drawText(g, storyTexts[storyPage], textBoxX, scrollY,
                                    Graphics.TOP | Graphics.LEFT, charWidth, labelColumns);
                            g.setClip(0, 0, screenWidth, screenHeight);
                        }
                        break;

                    case 2:
                        scenaSprite.draw(g, centerX, centerY);
                        if (storyTextVisible) {
                            g.setColor(0xFFFFFF);
                            Font.drawText(g, storyTexts[storyPage], centerX - charWidth * charsPerLine / 2,
                                    storyTextY, Graphics.TOP | Graphics.LEFT, charWidth, charsPerLine);
                        }
                        break;

                    case 3:
                        // Frame 3 moves down with storyLowerOffset and frame 4 up with
                        // storyUpperOffset, splitting the image apart.
                        scenaSprite.setFrame(3, false, true);
                        scenaSprite.draw(g, centerX, centerY + storyLowerOffset);
                        scenaSprite.setFrame(4, false, true);
                        scenaSprite.draw(g, centerX, centerY - storyUpperOffset);

                        g.setColor(0x000000);
                        // 底部文字区域
                        g.fillRect(0, 200, screenWidth, screenHeight - 200);

                        if (storyTextVisible) {
                            g.setColor(0xFFFFFF);
                            Font.drawText(g, storyTexts[storyPage], centerX - charWidth * charsPerLine / 2,
                                    storyTextY, Graphics.TOP | Graphics.LEFT, charWidth, charsPerLine);
                        }
                        break;

                    default:
                        break;
                }

                rightSoftKey = labelSkip;
            } else if (screen == SCREEN_UNUSED) {
                // 不渲染内容
            } else if (screen == SCREEN_STAGE_SELECT) {
                // 角色
                questSprite.setFrame(0, false, true);
                // Each stage owns two frames, 2 * stage + 1 and 2 * stage + 2, so stage 3 uses 7
                // and 8.
                questSprite.draw(g, centerX, centerY);
                // 头像
                stagePortraitSprite.setFrame((stage << 1) + 1, false, true);
                stagePortraitSprite.draw(g, centerX, centerY);
                // 装备
                stageTitleSprite.setFrame((stage << 1) + 2, false, true);
                stageTitleSprite.draw(g, centerX, centerY);
                // questSprite is drawn a second time with a later frame, so this layer must come
                // after the portrait and gear.
                questSprite.setFrame(20 + lastClearedDifficulty, false, true);
                questSprite.draw(g, centerX, centerY);

                leftSoftKey = labelSelect;
                rightSoftKey = labelBack;
            } else if (screen == SCREEN_STAGE_MENU) {
                // 物品列表背景
                menuSprite.setFrame(11, false, true);
                menuSprite.draw(g, centerX, centerY);

                // 3 * 16 + 2 * 6 = 60, so the first entry sits 28 + 30 = 58 pixels above centre.
                int listHeight = stageMenuSize * menuItemHeight + (stageMenuSize - 1) * menuItemGap;

                // The cursor is drawn over the entry under stageMenuIndex.
                for (int i = 0; i < stageMenuSize; i++) {
                    menuSprite.setFrame(stageMenuFrames[i], false, true);
                    menuSprite.draw(g, centerX,
                            centerY - 28 - listHeight / 2 + (menuItemHeight + menuItemGap) * i);

                    // 选中项
                    if (i == stageMenuIndex) {
                        cursorSprite.setFrame(5, false, true);
                        cursorSprite.draw(g, centerX,
                                centerY - 28 - listHeight / 2 + (menuItemHeight + menuItemGap) * i);
                    }
                }

                // 物品描述文字
                g.setClip(textBoxX, labelY, labelWidth, labelHeight);
                g.setColor(0xFFFFFF);
                // The description shown depends on stage, not on the list cursor.
                Font.drawText(g, stageIntros[stage], textBoxX, scrollY,
                        Graphics.TOP | Graphics.LEFT, charWidth, labelColumns);
                g.setClip(0, 0, screenWidth, screenHeight);

                leftSoftKey = labelSelect;
                rightSoftKey = labelBack;
            } else if (screen == SCREEN_RECORDS) {
                if (titleSprite != null) {
                    titleSprite.setFrame(15, false, true);
                    titleSprite.draw(g, centerX, centerY);
                }

                g.setColor(0x3F3F3F);
                // Three nested fills make a framed box: grey edge, a dark 1-pixel line, then a
                // grey body.
                g.fillRect(boxX, boxY, screenWidth - (boxX << 1), boxHeight);
                g.setColor(0x1C1C1C);
                g.fillRect(boxX + 1, boxY + 1, screenWidth - (boxX << 1) - 2, boxHeight - 2);
                g.setColor(0x3F3F3F);
                g.fillRect(boxX + 2, boxY + 2, screenWidth - (boxX << 1) - 4, boxHeight - 4);

                // Text is clipped to the box interior, leaving 4 pixels at top and bottom.
                g.setClip(boxX + 2, boxY + 4, screenWidth - (boxX << 1) - 4, boxHeight - 8);

                // 表头
                g.setColor(0xBB0000);
                g.drawString(recordHeaders[0], recordNameX, boxY + 4 + lineHeight,
                        Graphics.TOP | Graphics.HCENTER);
                g.drawString(recordHeaders[1], recordValueX, boxY + 4 + lineHeight,
                        Graphics.TOP | Graphics.LEFT);

                g.setColor(0xFFFFFF);
                // Rows start two lines below the box top, one line under the header.
                for (int i = 0; i < stageRecords.length; i++) {
                    g.drawString(stageNames[i], recordNameX, boxY + 4 + (i + 2) * lineHeight,
                            Graphics.TOP | Graphics.HCENTER);

                    int value;
                    // Values below 1, closed or open but not cleared, show recordValues[0]; grades
                    // 1 to 5 index it directly.
                    if ((value = stageRecords[i][recordPage][0]) < 1) {
                        g.drawString(recordValues[0], recordValueX, boxY + 4 + (i + 2) * lineHeight,
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString(recordValues[value], recordValueX, boxY + 4 + (i + 2) * lineHeight,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }

                g.setClip(0, 0, screenWidth, screenHeight);

                // 页码
                g.setColor(0xFFFFFF);
                // Page number as current over total, such as 2/3.
                String pageText = (recordPage + 1) + "/" + recordPageCount;
                Font.drawText(g, pageText, centerX, boxY + boxHeight + 2,
                        Graphics.TOP | Graphics.HCENTER, charWidth, charsPerLine);

                if (questSprite != null) {
                    // The tab frame follows the page, 35 to 37.
                    questSprite.setFrame(35 + recordPage, false, true);
                    questSprite.draw(g, centerX, centerY);
                }

                rightSoftKey = labelBack;
            } else if (screen == SCREEN_HELP) {
                if (titleSprite != null) {
                    titleSprite.setFrame(16, false, true);
                    titleSprite.draw(g, centerX, centerY);
                }

                g.setColor(0x3F3F3F);
                g.fillRect(boxX, boxY, screenWidth - (boxX << 1), boxHeight);
                g.setColor(0x1C1C1C);
                g.fillRect(boxX + 1, boxY + 1, screenWidth - (boxX << 1) - 2, boxHeight - 2);
                g.setColor(0x3F3F3F);
                g.fillRect(boxX + 2, boxY + 2, screenWidth - (boxX << 1) - 4, boxHeight - 4);

                g.setClip(boxX + 2, boxY + 4, screenWidth - (boxX << 1) - 4, boxHeight - 8);

                g.setColor(0xFFFFFF);
                // Help text is drawn at boxTextY, so scrolling moves it under the clip.
                Font.drawText(g, helpTexts[helpPage], centerX - charWidth * charsPerLine / 2, boxTextY,
                        Graphics.TOP | Graphics.LEFT, charWidth, charsPerLine);
                g.setClip(0, 0, screenWidth, screenHeight);

                // 滚动条轨道
                g.setColor(0x1C1C1C);
                // Scroll track on the right inside the border; the thumb sits at scrollThumbY with
                // 1-pixel highlight and shadow columns.
                g.fillRect(screenWidth - boxX - 1 - scrollBarWidth, boxY + 1, scrollBarWidth, boxHeight - 2);
                // 滚动条
                g.setColor(0xFFBB00);
                g.fillRect(screenWidth - boxX - scrollBarWidth, scrollThumbY, scrollBarWidth - 2,
                        scrollThumbHeight);

                // 滚动条高光
                g.setColor(0xFFDD55);
                g.fillRect(screenWidth - boxX - scrollBarWidth, scrollThumbY, 1, scrollThumbHeight);

                // 滚动条阴影
                g.setColor(0xBB8800);
                g.fillRect(screenWidth - boxX - 3, scrollThumbY, 1, scrollThumbHeight);

                // 页码
                g.setColor(0xFFFFFF);
                String pageText = (helpPage + 1) + "/" + helpPageCount;
                Font.drawText(g, pageText, centerX, boxY + boxHeight + 2,
                        Graphics.TOP | Graphics.HCENTER, charWidth, charsPerLine);

                rightSoftKey = labelBack;
            } else if (screen == SCREEN_ABOUT) {
                if (titleSprite != null) {
                    titleSprite.setFrame(17, false, true);
                    titleSprite.draw(g, centerX, centerY);
                }

                g.setColor(0x3F3F3F);
                g.fillRect(boxX, boxY, screenWidth - (boxX << 1), boxHeight);
                g.setColor(0x1C1C1C);
                g.fillRect(boxX + 1, boxY + 1, screenWidth - (boxX << 1) - 2, boxHeight - 2);
                g.setColor(0x3F3F3F);
                g.fillRect(boxX + 2, boxY + 2, screenWidth - (boxX << 1) - 4, boxHeight - 4);

                g.setClip(boxX + 2, boxY + 4, screenWidth - (boxX << 1) - 4, boxHeight - 8);
                g.setColor(0xFFFFFF);

                // 关于文字
                for (int i = 0; i < aboutLines.length; i++) {
                    // About lines are spaced one line apart from boxTextY.
                    Font.drawColoredText(g, aboutLines[i], boxX + 4, boxTextY + lineHeight * i,
                            Graphics.TOP | Graphics.LEFT, 1, 0xFFFFFF, 0xAA5500);
                }

                g.setClip(0, 0, screenWidth, screenHeight);

                // 滚动条轨道
                g.setColor(0x1C1C1C);
                g.fillRect(screenWidth - boxX - 1 - scrollBarWidth, boxY + 1, scrollBarWidth, boxHeight - 2);
                // 滚动条
                g.setColor(0xFFBB00);
                g.fillRect(screenWidth - boxX - scrollBarWidth, scrollThumbY, scrollBarWidth - 2,
                        scrollThumbHeight);

                // 滚动条高光
                g.setColor(0xFFDD55);
                g.fillRect(screenWidth - boxX - scrollBarWidth, scrollThumbY, 1, scrollThumbHeight);

                // 滚动条阴影
                g.setColor(0xBB8800);
                g.fillRect(screenWidth - boxX - 3, scrollThumbY, 1, scrollThumbHeight);

                rightSoftKey = labelBack;
            } else if (screen == SCREEN_EXIT_CONFIRM) {
                // The exit confirmation is a single menu frame.
                menuSprite.setFrame(9, false, true);
                menuSprite.draw(g, centerX, centerY);

                leftSoftKey = labelSelect;
                rightSoftKey = labelBack;
            } else if (screen == SCREEN_PAUSE_MENU) {
                menuSprite.setFrame(15, false, true);
                menuSprite.draw(g, centerX, centerY);

                int listHeight = pauseMenuSize * menuItemHeight + (pauseMenuSize - 1) * menuItemGap;

                for (int i = 0; i < pauseMenuSize; i++) {
                    // Each entry's frame, with the sound entry swapped below.
                    int d = pauseMenuFrames[i];
                    // 第 2 项按开关状态换图
                    if (i == 1) {
                        // The second option swaps art on layer0: 1 uses
                        // pauseMenuFrames[pauseMenuSize], 0 uses the entry after it. The array
                        // therefore needs pauseMenuSize + 2 entries (6).
                        if (sound == 1) {
                            d = pauseMenuFrames[pauseMenuSize];
                        } else if (sound == 0) {
                            d = pauseMenuFrames[pauseMenuSize + 1];
                        }
                    }

                    menuSprite.setFrame(d, false, true);
                    menuSprite.draw(g, centerX, centerY - listHeight / 2 + (menuItemHeight + menuItemGap) * i);

                    if (i == pauseMenuIndex) {
                        cursorSprite.setFrame(5, false, true);
                        cursorSprite.draw(g, centerX,
                                centerY - listHeight / 2 + (menuItemHeight + menuItemGap) * i);
                    }
                }

                leftSoftKey = labelSelect;
                rightSoftKey = labelBack;
            } else if (screen == SCREEN_QUIT_CONFIRM) {
                menuSprite.setFrame(10, false, true);
                menuSprite.draw(g, centerX, centerY);

                leftSoftKey = labelSelect;
                rightSoftKey = labelBack;
            } else if (screen == SCREEN_UPGRADE_MENU) {
                menuSprite.setFrame(22, false, true);
                menuSprite.draw(g, centerX, centerY);

                int listHeight = upgradeMenuSize * menuItemHeight + (upgradeMenuSize - 1) * menuItemGap;

                for (int i = 0; i < upgradeMenuSize; i++) {
                    menuSprite.setFrame(upgradeMenuFrames[i], false, true);
                    menuSprite.draw(g, centerX, centerY - listHeight / 2 + (menuItemHeight + menuItemGap) * i);

                    if (i == upgradeMenuIndex) {
                        cursorSprite.setFrame(5, false, true);
                        cursorSprite.draw(g, centerX,
                                centerY - listHeight / 2 + (menuItemHeight + menuItemGap) * i);
                    }
                }

                leftSoftKey = labelSelect;
                rightSoftKey = labelBack;
            } else if (screen == SCREEN_UPGRADE) {
                menuSprite.setFrame(27, false, true);
                menuSprite.draw(g, centerX, centerY);

                // d is the level index into the cost and stat tables. The bar shows progress b out
                // of cost a, and the number beside gold shows a - b still needed.
                int d = upgradeLevels[upgradeIndex] - 1;
                int b = upgradeProgress[upgradeIndex];
                int a = upgradeCosts[upgradeIndex][d];
                // Bar width from the fraction b / a scaled to upgradeWidth through FixedMath.
                int width = FixedMath.multiply(FixedMath.divide(b, a), upgradeWidth);

                g.setColor(0xFFBB00);
                g.fillRect(upgradeBarX, upgradeBarY, width, upgradeBarHeight);

                // 高光
                g.setColor(0xFFDD55);
                g.fillRect(upgradeBarX, upgradeBarY, width, 2);
                // 阴影
                g.setColor(0xBB8800);
                g.fillRect(upgradeBarX, upgradeBarY + upgradeBarHeight - 2, width, 2);

                // Gold on hand and the gold still needed, side by side.
                Font.drawNumber(g, numberFont, 1, gold, goldX, goldY, Graphics.TOP | Graphics.LEFT);
                Font.drawNumber(g, numberFont, 1, a - b, costX, costY, Graphics.TOP | Graphics.LEFT);

                wheelSprite.draw(g, centerX, centerY);

                menuSprite.setFrame(37 + upgradeIndex, false, true);
                menuSprite.draw(g, centerX, centerY);

                // 当前等级
                Font.drawNumber(g, numberFont, 1, upgradeLevels[upgradeIndex], upgradeCurrentX, upgradeInfoY,
                        Graphics.TOP | Graphics.LEFT);

                // Current stats: damage from the skill table at d, then for upgrade 0 the crit
                // value, and for the others base plus twice d times reach. Example: d 2 and reach
                // 5 give base + 20.
                switch (upgradeIndex) {
                    case 0:
                        Font.drawNumber(g, numberFont, 1, world.skill1Damage[d], upgradeCurrentX,
                                upgradeInfoY + upgradeLineGap, Graphics.TOP | Graphics.LEFT);
                        Font.drawNumber(g, numberFont, 1, world.critBase + d * world.critPerLevel,
                                upgradeCurrentX, upgradeInfoY + (upgradeLineGap << 1), Graphics.TOP | Graphics.LEFT);
                        break;

                    case 1:
                        Font.drawNumber(g, numberFont, 1, world.skill2Damage[d], upgradeCurrentX,
                                upgradeInfoY + upgradeLineGap, Graphics.TOP | Graphics.LEFT);
                        Font.drawNumber(g, numberFont, 1, world.secondUpgradeBase + (d * world.skill2Reach << 1),
                                upgradeCurrentX, upgradeInfoY + (upgradeLineGap << 1), Graphics.TOP | Graphics.LEFT);
                        break;

                    case 2:
                        Font.drawNumber(g, numberFont, 1, world.skill3Damage[d], upgradeCurrentX,
                                upgradeInfoY + upgradeLineGap, Graphics.TOP | Graphics.LEFT);
                        Font.drawNumber(g, numberFont, 1, world.thirdUpgradeBase + (d * world.skill3Reach << 1),
                                upgradeCurrentX, upgradeInfoY + (upgradeLineGap << 1), Graphics.TOP | Graphics.LEFT);
                        break;

                    default:
                        break;
                }

                // 未满级时显示下一级数值
                if (upgradeLevels[upgradeIndex] < upgradeCosts[upgradeIndex].length) {
                    // The next-level column uses d + 1, so each stat table must hold at least as
                    // many entries as a cost row.
                    nextLevelSprite.setFrame(40 + upgradeIndex, false, true);
                    nextLevelSprite.draw(g, centerX, centerY);

                    switch (upgradeIndex) {
                        case 0:
                            Font.drawNumber(g, numberFont, 1, world.skill1Damage[d + 1], upgradeNextX,
                                    upgradeInfoY + upgradeLineGap, Graphics.TOP | Graphics.LEFT);
                            Font.drawNumber(g, numberFont, 1, world.critBase + (d + 1) * world.critPerLevel,
                                    upgradeNextX, upgradeInfoY + (upgradeLineGap << 1), Graphics.TOP | Graphics.LEFT);
                            break;

                        case 1:
                            Font.drawNumber(g, numberFont, 1, world.skill2Damage[d + 1], upgradeNextX,
                                    upgradeInfoY + upgradeLineGap, Graphics.TOP | Graphics.LEFT);
                            Font.drawNumber(g, numberFont, 1,
                                    world.secondUpgradeBase + ((d + 1) * world.skill2Reach << 1),
                                    upgradeNextX, upgradeInfoY + (upgradeLineGap << 1), Graphics.TOP | Graphics.LEFT);
                            break;

                        case 2:
                            Font.drawNumber(g, numberFont, 1, world.skill3Damage[d + 1], upgradeNextX,
                                    upgradeInfoY + upgradeLineGap, Graphics.TOP | Graphics.LEFT);
                            Font.drawNumber(g, numberFont, 1,
                                    world.thirdUpgradeBase + ((d + 1) * world.skill3Reach << 1),
                                    upgradeNextX, upgradeInfoY + (upgradeLineGap << 1), Graphics.TOP | Graphics.LEFT);
                            break;

                        default:
                            break;
                    }
                }

                leftSoftKey = labelSelect;
                rightSoftKey = labelBack;
            } else if (screen == SCREEN_COLLECTION) {
                menuSprite.setFrame(43, false, true);
                menuSprite.draw(g, centerX, centerY);

                // The three collected counts, 60 pixels apart.
                Font.drawNumber(g, numberFont, 1, eyeCount, collectionValueX, collectionValueY,
                        Graphics.TOP | Graphics.LEFT);
                Font.drawNumber(g, numberFont, 1, featherCount, collectionValueX, collectionValueY + collectionLineGap,
                        Graphics.TOP | Graphics.LEFT);
                Font.drawNumber(g, numberFont, 1, flameCount, collectionValueX,
                        collectionValueY + (collectionLineGap << 1), Graphics.TOP | Graphics.LEFT);

                // 选择光标
                markerSprite.setFrame(6, false, true);
                // The marker follows collectionIndex down the rows.
                markerSprite.draw(g, collectionCursorX, collectionCursorY + collectionIndex * collectionCursorGap);

                leftSoftKey = labelSelect;
                rightSoftKey = labelBack;
            } else if (screen == SCREEN_ACTIVATION_OFFER || screen == SCREEN_UNUSED_OFFER || screen == SCREEN_REVIVE_OFFER) {
                // 提示信息框
                g.setColor(0x3F3F3F);
                g.fillRect(boxX, boxY, screenWidth - (boxX << 1), boxHeight);
                g.setColor(0x1C1C1C);
                g.fillRect(boxX + 1, boxY + 1, screenWidth - (boxX << 1) - 2, boxHeight - 2);
                g.setColor(0x3F3F3F);
                g.fillRect(boxX + 2, boxY + 2, screenWidth - (boxX << 1) - 4, boxHeight - 4);

                g.setClip(boxX + 2, boxY + 4, screenWidth - (boxX << 1) - 4, boxHeight - 8);
                g.setColor(0xFFFFFF);

                // The offer screens show the buy key on the left.
                leftSoftKey = labelBuy;
                // emptyText holds the offer text that selectScreen built.
                Font.drawText(g, emptyText, centerX - charWidth * charsPerLine / 2, boxTextY,
                        Graphics.TOP | Graphics.LEFT, charWidth, charsPerLine);

                g.setClip(0, 0, screenWidth, screenHeight);

                // 滚动条轨道
                g.setColor(0x1C1C1C);
                g.fillRect(screenWidth - boxX - 1 - scrollBarWidth, boxY + 1, scrollBarWidth, boxHeight - 2);
                // 滚动条
                g.setColor(0xFFBB00);
                g.fillRect(screenWidth - boxX - scrollBarWidth, scrollThumbY, scrollBarWidth - 2,
                        scrollThumbHeight);

                // 滚动条高光
                g.setColor(0xFFDD55);
                g.fillRect(screenWidth - boxX - scrollBarWidth, scrollThumbY, 1, scrollThumbHeight);

                // 滚动条阴影
                g.setColor(0xBB8800);
                g.fillRect(screenWidth - boxX - 3, scrollThumbY, 1, scrollThumbHeight);

                rightSoftKey = labelBack;
            } else if (screen == SCREEN_SENDING) {
                // 短信提示框
                g.setColor(0x3F3F3F);
                g.fillRect(boxX, boxY, screenWidth - (boxX << 1), boxHeight);
                g.setColor(0x1C1C1C);
                g.fillRect(boxX + 1, boxY + 1, screenWidth - (boxX << 1) - 2, boxHeight - 2);
                g.setColor(0x3F3F3F);
                g.fillRect(boxX + 2, boxY + 2, screenWidth - (boxX << 1) - 4, boxHeight - 4);

                g.setClip(boxX + 2, boxY + 4, screenWidth - (boxX << 1) - 4, boxHeight - 8);
                g.setColor(0xFFFFFF);

                // For an unknown dialogPhase an empty string is drawn with anchor 0.
                String str = "";
                int x = 0;
                int anchor = 0;

                // The box text and the soft keys depend on the sending phase.
                switch (dialogPhase) {
                    case 0:
                        str = sendingText;
                        x = centerX;
                        anchor = Graphics.TOP | Graphics.HCENTER;
                        break;

                    case 1:
                    case 2: {
                        // 已发送与还需发送的短信条数
                        String header = new StringBuffer().append(popupPrefixC)
                                .append(popupValues[buyChoice])
                                .append(moneySuffix)
                                .append("\n\n")
                                .toString();
                        // Example: 4 needed and 1 sent give the text with 1 sent and 3 remaining.
                        str = new StringBuffer().append(header)
                                .append(popupPrefixA)
                                .append(counts[buyChoice])
                                .append(moneyPrefix)
                                .append(popupValues[buyChoice] - counts[buyChoice])
                                .append(moneySuffix)
                                .append(popupHint)
                                .toString();

                        x = centerX - charWidth * charsPerLine / 2;
                        anchor = Graphics.TOP | Graphics.LEFT;
                        leftSoftKey = labelBuy;
                        break;
                    }

                    case 3:
                        str = popupTextB;

                        x = centerX - charWidth * charsPerLine / 2;
                        anchor = Graphics.TOP | Graphics.LEFT;
                        leftSoftKey = labelSelect;
                        break;

                    default:
                        break;
                }

                // Drawn at boxTextY, so scrolling moves it under the clip.
                Font.drawText(g, str, x, boxTextY, anchor, charWidth, charsPerLine);

                g.setClip(0, 0, screenWidth, screenHeight);

                // 滚动条轨道
                g.setColor(0x1C1C1C);
                g.fillRect(screenWidth - boxX - 1 - scrollBarWidth, boxY + 1, scrollBarWidth, boxHeight - 2);
                // 滚动条
                g.setColor(0xFFBB00);
                g.fillRect(screenWidth - boxX - scrollBarWidth, scrollThumbY, scrollBarWidth - 2,
                        scrollThumbHeight);

                // 滚动条高光
                g.setColor(0xFFDD55);
                g.fillRect(screenWidth - boxX - scrollBarWidth, scrollThumbY, 1, scrollThumbHeight);

                // 滚动条阴影
                g.setColor(0xBB8800);
                g.fillRect(screenWidth - boxX - 3, scrollThumbY, 1, scrollThumbHeight);

                if (dialogPhase == 1 || dialogPhase == 2) {
                    rightSoftKey = labelBack;
                }
            } else if (screen == SCREEN_RATING) {
                menuSprite.setFrame(44, false, true);
                menuSprite.draw(g, centerX, centerY);

                // Medal for the graded stage, then the rank for its level.
                questSprite.setFrame(medalFrames[ratedStage], false, true);
                questSprite.draw(g, centerX, centerY);

                questSprite.setFrame(rankTitleFrames[ratedDifficulty], false, true);
                questSprite.draw(g, centerX, centerY);

                // Both phases draw the rows; only phase 1 shows the confirm key.
                switch (ratingPhase) {
                    case 0:
                    case 1:
                        // Rows appear one at a time up to ratingRowsShown and never beyond the
                        // number of row frames.
                        for (int i = 0; i < ratingRowsShown && i < scoreRowFrames.length; i++) {
                            menuSprite.setFrame(scoreRowFrames[i], false, true);
                            menuSprite.draw(g, centerX, centerY);

                            // Row values: visited and total areas, killed and total enemies, then
                            // bursts, demon combos and best combo.
                            switch (i) {
                                case 0:
                                    // Values before and after the separator are right- and
                                    // left-aligned at 138 and 148.
                                    Font.drawNumber(g, numberFont, 1, areasVisited, 138, 118,
                                            Graphics.TOP | Graphics.RIGHT);
                                    Font.drawNumber(g, numberFont, 1, areaCount, 148, 118,
                                            Graphics.TOP | Graphics.LEFT);
                                    break;

                                case 1:
                                    Font.drawNumber(g, numberFont, 1, enemiesKilled, 138, 138,
                                            Graphics.TOP | Graphics.RIGHT);
                                    Font.drawNumber(g, numberFont, 1, enemyTotal, 148, 138,
                                            Graphics.TOP | Graphics.LEFT);
                                    break;

                                case 2:
                                    Font.drawNumber(g, numberFont, 1, burstsUsed, 143, 158,
                                            Graphics.TOP | Graphics.HCENTER);
                                    break;

                                case 3:
                                    Font.drawNumber(g, numberFont, 1, demonCombosUsed, 143, 178,
                                            Graphics.TOP | Graphics.HCENTER);
                                    break;

                                case 4:
                                    Font.drawNumber(g, numberFont, 1, bestCombo, 143, 198,
                                            Graphics.TOP | Graphics.HCENTER);
                                    break;

                                default:
                                    break;
                            }

                            // 每行评级
                            menuSprite.setFrame(scoreGradeFrames[rowGrades[i] - 1], false, true);
                            menuSprite.draw(g, centerX, 116 + i * 20);
                        }

                        // 全部行显示完后显示总评
                        if (ratingRowsShown > scoreRowFrames.length) {
                            // The overall grade appears only once ratingRowsShown goes past the row
                            // count. With 5 rows that is at 6.
                            gradeSprite.setFrame(overallGrade - 1, false, true);
                            // Frame overallGrade - 1 of the score art.
                            gradeSprite.draw(g, centerX, centerY);
                        }
                        break;

                    default:
                        break;
                }

                if (ratingPhase == 1) {
                    leftSoftKey = labelSelect;
                }
            } else if (screen == SCREEN_ENDING) {
                // Ending colours follow endingIndex.
                switch (endingIndex) {
                    case 0:
                        endingBackground = 0x000000;
                        endingForeground = 0xFFFFFF;
                        break;

                    case 1:
                        endingBackground = 0xBB0000;
                        endingForeground = 0xFFFFFF;
                        break;

                    default:
                        break;
                }

                g.setColor(endingBackground);
                g.fillRect(0, 0, screenWidth, screenHeight);

                g.setColor(endingForeground);
                Font.drawText(g, endingTexts[endingIndex], centerX,
                        centerY - lineHeight * Font.countLines(endingTexts[endingIndex], charWidth, charsPerLine) / 2,
                        Graphics.TOP | Graphics.HCENTER, charWidth, charsPerLine);
            }

            // Popups are drawn last, over the screen, and hide both soft keys.
            if (noticeVisible) {
                menuSprite.setFrame(62, false, true);
                menuSprite.draw(g, centerX, centerY);

                g.setColor(0xFFFFFF);
                Font.drawText(g, noticeText, centerX,
                        centerY - lineHeight * Font.countLines(noticeText, charWidth, charsPerLine) / 2,
                        Graphics.TOP | Graphics.HCENTER, charWidth, charsPerLine);

                leftSoftKey = null;
                rightSoftKey = null;
            }

            // Left-aligned text, unlike the centred text of noticeVisible.
            if (menuNoticeVisible) {
                menuSprite.setFrame(63, false, true);
                menuSprite.draw(g, centerX, centerY);

                g.setColor(0xFFFFFF);
                Font.drawText(g, noticeText, centerX - charWidth * charsPerLine / 2,
                        centerY - lineHeight * Font.countLines(noticeText, charWidth, charsPerLine) / 2,
                        Graphics.TOP | Graphics.LEFT, charWidth, charsPerLine);

                leftSoftKey = null;
                rightSoftKey = null;
            }

            // The marker is placed from a fixed anchor near the bottom centre plus the offset pair
            // for difficulty.
            if (levelListOpen) {
                markerSprite.setFrame(6, false, true);
                // The marker is placed from a fixed anchor near the bottom centre plus the offset
                // pair for difficulty.
                markerSprite.draw(g, centerX - 70 + difficultyMarkerOffsets[difficulty][0],
                        centerY + 114 + difficultyMarkerOffsets[difficulty][1]);
            }

            // 左软键
            if (leftSoftKey != null) {
                // Art is picked by comparing strings with equals, so a label not listed here draws
                // nothing.
                if (leftSoftKey.equals(labelSelect)) {
                    menuSprite.setFrame(3, false, true);
                    menuSprite.draw(g, 0, screenHeight);
                } else if (leftSoftKey.equals(labelConfirm)) {
                    menuSprite.setFrame(1, false, true);
                    menuSprite.draw(g, 0, screenHeight);
                } else if (leftSoftKey.equals(labelNextPage)) {
                    menuSprite.setFrame(68, false, true);
                    menuSprite.draw(g, 0, screenHeight);
                } else if (leftSoftKey.equals(labelBuy)) {
                    menuSprite.setFrame(69, false, true);
                    menuSprite.draw(g, 0, screenHeight);
                }
            }

            // 右软键
            if (rightSoftKey != null) {
                // Right soft key art for back, skip and no.
                if (rightSoftKey.equals(labelBack)) {
                    menuSprite.setFrame(4, false, true);
                    menuSprite.draw(g, screenWidth, screenHeight);
                } else if (rightSoftKey.equals(labelSkip)) {
                    menuSprite.setFrame(67, false, true);
                    menuSprite.draw(g, screenWidth, screenHeight);
                } else if (rightSoftKey.equals(labelCancel)) {
                    menuSprite.setFrame(2, false, true);
                    menuSprite.draw(g, screenWidth, screenHeight);
                }
            }
        } else if (runState == STATE_GAME) {
            // 关卡模式
            leftSoftKey = labelMenu;
            // In a stage the soft keys default to menu and upgrade; overlays below may replace
            // them.
            rightSoftKey = labelUpgrade;
            // The world is drawn first, and the HUD and overlays follow in order, so later items
            // cover earlier ones.
            world.draw(g);

            // The tutorial offer uses yes and no soft keys.
            if (tutorialOffered) {
                menuSprite.setFrame(61, false, true);
                menuSprite.draw(g, centerX, centerY);

                leftSoftKey = labelConfirm;
                rightSoftKey = labelCancel;
            }

            // The ending choice uses the same yes and no keys.
            if (alertShown) {
                menuSprite.setFrame(65, false, true);
                menuSprite.draw(g, centerX, centerY);

                leftSoftKey = labelConfirm;
                rightSoftKey = labelCancel;
            }

            // 教学提示
            if (tutorialActive && tutorialVisible) {
                // Each timed step draws its own hint frame.
                switch (tutorialStep) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        // Steps 1 to 4 draw frames 0 to 3 at the player's screen position: world
                        // position minus the camera plus the offset.
                        tutorialSprite.setFrame(tutorialStep - 1, false, true);
                        tutorialSprite.draw(g, player.screenX - world.cameraX + world.offsetX,
                                player.screenY - world.cameraY + world.offsetY);
                        break;

                    case 5:
                        // Later steps draw their hint near the bottom centre, frames 4 to 9.
                        tutorialSprite.setFrame(4, false, true);
                        tutorialSprite.draw(g, centerX, screenHeight - 20);
                        break;

                    case 8:
                        tutorialSprite.setFrame(5, false, true);
                        tutorialSprite.draw(g, centerX, screenHeight - 20);
                        break;

                    case 15:
                        tutorialSprite.setFrame(6, false, true);
                        tutorialSprite.draw(g, centerX, screenHeight - 20);
                        break;

                    case 20:
                        tutorialSprite.setFrame(7, false, true);
                        tutorialSprite.draw(g, centerX, screenHeight - 20);
                        break;

                    case 21:
                        tutorialSprite.setFrame(8, false, true);
                        tutorialSprite.draw(g, centerX, screenHeight - 20);
                        break;

                    case 22:
                        tutorialSprite.setFrame(9, false, true);
                        tutorialSprite.draw(g, centerX, screenHeight - 20);
                        break;

                    default:
                        break;
                }
            }

            // 角色头顶倒计时
            if (countdownVisible) {
                // Countdown art 80 pixels above the player, with the number 40 left of centre.
                menuSprite.setFrame(66, false, true);
                menuSprite.draw(g, player.screenX - world.cameraX + world.offsetX,
                        player.screenY - world.cameraY + world.offsetY - 80);

                // Shows whole seconds rounded up, so 0 to 999 ms still shows 1.
                Font.drawNumber(g, numberFont, 1, countdownMillis / 1000 + 1,
                        player.screenX - world.cameraX + world.offsetX - 40,
                        player.screenY - world.cameraY + world.offsetY - 92, Graphics.TOP | Graphics.HCENTER);
            }

            // 首领血条
            if (bossBarVisible) {
                // 45 doubled per tier above 1, so tier 3 gives 180.
                bossBarMaxWidth = 45;
                for (int i = 0; i < bossTier - 1; i++) {
                    bossBarMaxWidth <<= 1;
                }

                // Bar frame for the tier.
                hudSprite.setFrame(bossBarFrames[bossTier - 1], false, true);
                hudSprite.draw(g, centerX, centerY);

                int bossWidth;
                // The width is recomputed only when the boss values change.
                if (cachedBossHp == bossHp && cachedBossMaxHp == bossMaxHp) {
                    bossWidth = cachedBossWidth;
                } else {
                    // Bar width from bossHp and bossMaxHp through FixedMath, capped at the tier's
                    // maximum.
                    int step = FixedMath.divide(bossMaxHp, bossBarMaxWidth);
                    if ((bossWidth = FixedMath.divide(bossHp, step)) > bossBarMaxWidth) {
                        bossWidth = bossBarMaxWidth;
                    }

                    cachedBossHp = bossHp;
                    cachedBossMaxHp = bossMaxHp;
                    cachedBossWidth = bossWidth;
                }

                // Nothing is filled once the boss has no hp left.
                if (bossHp > 0) {
                    g.setColor(0xFF2233);
                    g.fillRect(bossBarRight - bossWidth, bossBarY, bossWidth, barHeight);

                    g.setColor(0xFF5544);
                    g.fillRect(bossBarRight - bossWidth, bossBarY, bossWidth, 2);
                    g.setColor(0xCC2200);
                    g.fillRect(bossBarRight - bossWidth, bossBarY + barHeight - 2, bossWidth, 2);
                }

                // After bossBarClosing is set the name is hidden, and the bar closes after the
                // delay.
                if (bossBarClosing) {
                    if (System.currentTimeMillis() - bossBarCloseTime > bossBarCloseDelay) {
                        bossBarVisible = false;
                        bossBarClosing = false;
                    }
                } else {
                    g.setColor(0xFFFFFF);
                    // Right-aligned so the name ends where the bar's label area ends.
                    g.drawString(bossName, bossNameX, bossNameY, Graphics.TOP | Graphics.RIGHT);
                }

                // The boss icon is drawn over the bar.
                hudOverlaySprite.setFrame(bossIconFrame, false, true);
                hudOverlaySprite.draw(g, centerX, centerY);
            }

            // 血条背景随等级加长
            if (eyeCount <= 10) {
                // Every 2 of eyeCount adds 22 pixels: eyeCount 7 gives 35 + 3 * 22 = 101 and frame
                // hpBarFrames[3].
                hpBarMaxWidth = 35 + eyeCount / 2 * 22;
                hudSprite.setFrame(hpBarFrames[eyeCount / 2], false, true);
                hudSprite.draw(g, centerX, centerY);
            } else {
                // Above 10 the bar stays at 145, the same as at 10.
                hpBarMaxWidth = 145;
                hudSprite.setFrame(hpBarFrames[5], false, true);
                hudSprite.draw(g, centerX, centerY);
            }

            // 蓝条背景随等级加长
            if (featherCount <= 10) {
                // Same rule for the MP bar with featherCount.
                mpBarMaxWidth = 35 + featherCount / 2 * 22;
                hudSprite.setFrame(mpBarFrames[featherCount / 2], false, true);
                hudSprite.draw(g, centerX, centerY);
            } else {
                mpBarMaxWidth = 145;
                hudSprite.setFrame(mpBarFrames[5], false, true);
                hudSprite.draw(g, centerX, centerY);
            }

            // Frame 13 draws the time bar background.
            hudSprite.setFrame(13, false, true);
            hudSprite.draw(g, centerX, centerY);

            // 数值不变时沿用缓存的宽度
            int width = 0;

            // The width is recomputed only when hp or data.hitPoints has changed since the last frame.
            // Otherwise the cached width is reused.
            if (cachedHp == player.hp && cachedMaxHp == player.data.hitPoints) {
                width = cachedHpWidth;
            } else {
                int step;
                // When the per-pixel step is not positive, width keeps its initial 0 and no HP width
                // is computed.
                if ((step = FixedMath.divide(player.data.hitPoints, hpBarMaxWidth)) > 0) {
                    width = FixedMath.divide(player.hp, step);
                }
                // The width is capped at the current bar length, so hp above data.hitPoints never overruns
                // the frame art.
                if (width > hpBarMaxWidth) {
                    width = hpBarMaxWidth;
                }

                // The cache is updated with the values this width came from.
                cachedHp = player.hp;
                cachedMaxHp = player.data.hitPoints;
                cachedHpWidth = width;
            }

            // No fill at zero hp.
            if (player.hp > 0) {
                g.setColor(0xFF2233);
                g.fillRect(hpBarX, hpBarY, width, barHeight);

                g.setColor(0xFF5544);
                g.fillRect(hpBarX, hpBarY, width, 2);
                g.setColor(0xCC2200);
                g.fillRect(hpBarX, hpBarY + barHeight - 2, width, 2);
            }

            // Same caching for the MP bar.
            if (cachedMp == player.mp && cachedMaxMp == player.data.maxMp) {
                width = cachedMpWidth;
            } else {
                int step;
                if ((step = FixedMath.divide(player.data.maxMp, mpBarMaxWidth)) > 0) {
                    width = FixedMath.divide(player.mp, step);
                }

                if (width > mpBarMaxWidth) {
                    width = mpBarMaxWidth;
                }

                cachedMp = player.mp;
                cachedMaxMp = player.data.maxMp;
                cachedMpWidth = width;
            }

            if (player.mp > 0) {
                g.setColor(0x2233FF);
                g.fillRect(mpBarX, mpBarY, width, barHeight);

                g.setColor(0x3388FF);
                g.fillRect(mpBarX, mpBarY, width, 2);
                g.setColor(0x0022CC);
                g.fillRect(mpBarX, mpBarY + barHeight - 2, width, 2);
            }

            // 时间条
            if (cachedTimeLeft == berserkLeft / 1000L && cachedTimeLimit == berserkTotal / 1000L) {
                // Cached by whole seconds, so the width changes at most once per second.
                width = cachedTimeWidth;
            } else if (berserkLeft > 0L && berserkTotal > 0L) {
                // The cast applies before the division, so berserkLeft is truncated to int first.
                int remaining = (int) berserkLeft / 1000;
                int limit;
                if ((width = FixedMath.divide(remaining,
                        FixedMath.divide(limit = (int) berserkTotal / 1000, timeBarMaxWidth))) > timeBarMaxWidth) {
                    width = timeBarMaxWidth;
                }

                cachedTimeLeft = remaining;
                cachedTimeLimit = limit;
                cachedTimeWidth = width;
            } else {
                // With no berserk time the cache is zeroed, and the bar below is skipped.
                cachedTimeLeft = 0;
                cachedTimeLimit = 0;
                cachedTimeWidth = 0;
            }

            // The bar is drawn only while at least one second remains.
            if (berserkLeft / 1000L > 0L) {
                g.setColor(0xFFBB00);
                g.fillRect(timeBarX, timeBarY, width, barHeight);

                g.setColor(0xFFDD55);
                g.fillRect(timeBarX, timeBarY, width, 2);
                g.setColor(0xBB8800);
                g.fillRect(timeBarX, timeBarY + barHeight - 2, width, 2);
            }

            // HUD frame over the bars.
            hudOverlaySprite.setFrame(0, false, true);
            hudOverlaySprite.draw(g, centerX, centerY);

            if (minimapVisible) {
                // The minimap sits one and a half icon widths plus a gap and 1 pixel in from the
                // right edge.
                world.drawMinimap(g, screenWidth - (world.iconWidth + world.iconGap + world.iconWidth / 2 + 1),
                        world.iconHeight + world.iconGap + world.iconHeight / 2 + 1);
            }

            // 连击数
            if (comboHits > 2) {
                // Combo digits are right-aligned 46 pixels from the right edge, below the minimap.
                Font.drawNumber(g, comboFont, 2, comboHits, screenWidth - 46,
                        world.iconHeight * 3 + (world.iconGap << 1) + 2, Graphics.TOP | Graphics.RIGHT);

                if (showComboBurst) {
                    comboBurst.draw(g, screenWidth - 2, world.iconHeight * 3 + (world.iconGap << 1) + 2);
                }

                if (showComboFlash) {
                    comboFlash.draw(g, screenWidth, world.iconHeight * 3 + (world.iconGap << 1) + 2);
                }

                if (showComboGlow) {
                    comboGlow.draw(g, screenWidth, world.iconHeight * 3 + (world.iconGap << 1) + 2);
                }
            }

            // The item tray and counts are hidden while any popup or tutorial step is up.
            if (!tutorialOffered && !alertShown && !noticeVisible && !menuNoticeVisible && !tutorialActive) {
                hudSprite.setFrame(0, false, true);
                hudSprite.draw(g, centerX, centerY);

                counterFont.setFrame(10, false, true);
                counterFont.draw(g, centerX, centerY);

                // 金币与钥匙数量
                Font.drawNumber(g, counterFont, 0, breadCount, breadCountX, breadCountY, Graphics.TOP | Graphics.RIGHT);
                Font.drawNumber(g, counterFont, 0, potionCount, potionCountX, potionCountY, Graphics.TOP | Graphics.RIGHT);

                if (secondSkillReady) {
                    firstStatusIcon.draw(g, centerX, centerY);
                }

                if (thirdSkillReady) {
                    secondStatusIcon.draw(g, centerX, centerY);
                }

                if (hasBread) {
                    thirdStatusIcon.draw(g, centerX, centerY);
                }

                if (hasPotion) {
                    fourthStatusIcon.draw(g, centerX, centerY);
                }
            }

            // In-game soft keys are hidden under popups and tutorial steps.
            if (!noticeVisible && !menuNoticeVisible && !tutorialActive) {
                if (leftSoftKey != null) {
                    if (leftSoftKey.equals(labelMenu)) {
                        hudSprite.setFrame(18, false, true);
                        hudSprite.draw(g, 0, screenHeight);
                    } else if (leftSoftKey.equals(labelConfirm)) {
                        menuSprite.setFrame(1, false, true);
                        menuSprite.draw(g, 0, screenHeight);
                    }
                }

                if (rightSoftKey != null) {
                    if (rightSoftKey.equals(labelUpgrade)) {
                        hudSprite.setFrame(19, false, true);
                        hudSprite.draw(g, screenWidth, screenHeight);
                    } else if (rightSoftKey.equals(labelCancel)) {
                        menuSprite.setFrame(2, false, true);
                        menuSprite.draw(g, screenWidth, screenHeight);
                    }
                }
            }

            // 滚动消息，环形缓冲
            if (logHead != logTail) {
                // Draws up to logRows lines from the head.
                g.setColor(0xFFFFFF);
                for (int i = 0; i < logRows; i++) {
                    int ext = 0;
                    // ext wraps indexes past the end: logHead 9 and i 2 read slot 1.
                    if (logHead + i > logLines.length - 1) {
                        ext = -logLines.length;
                    }

                    // Stops at logTail, so fewer than logRows lines may show.
                    if (logHead + i + ext == logTail) {
                        break;
                    }

                    // Each line one logLineHeight below the previous one.
                    g.drawString(logLines[logHead + i + ext], logX, logY + logLineHeight * i,
                            Graphics.TOP | Graphics.LEFT);
                }

                // Only the oldest line is timed. Once it is older than logLineDuration, the head moves
                // on by one slot per repaint and wraps from 10 back to 0, so newer lines scroll up
                // as older ones expire.
                if (System.currentTimeMillis() - logTimes[logHead] > logLineDuration) {
                    logHead++;
                    if (logHead == logLines.length) {
                        logHead = 0;
                    }
                }
            }

            // 对话框
            if (playContext == MODE_DIALOG && dialogStep == 2) {
                // The dialog box shows only on text pages.
                menuSprite.setFrame(64, false, true);
                menuSprite.draw(g, centerX, centerY);

                // The portrait needs both a positive portrait value and loaded art.
                if (world.dialogs[dialogIndex].portrait > 0 && dialogPortrait != null) {
                    dialogPortrait.draw(g, centerX, centerY);
                }

                g.setColor(0xFFFFFF);

                // 逐字显示：第一行
                g.setClip(centerX - charWidth * charsPerLine / 2, dialogTextY, charWidth * dialogVisibleChars, lineHeight);
                // Draws the whole text shifted up by dialogScroll lines; the clip shows only the
                // current line, and the return value refreshes dialogLineCount.
                dialogLineCount = Font.drawText(g, world.dialogs[dialogIndex].text,
                        centerX - charWidth * charsPerLine / 2, dialogTextY - dialogScroll * lineHeight,
                        Graphics.TOP | Graphics.LEFT, charWidth, charsPerLine);

                // 逐字显示：第二行
                if (dialogVisibleChars > charsPerLine) {
                    // The second line is drawn again with a clip one line lower, sized by the
                    // cells past charsPerLine.
                    g.setClip(centerX - charWidth * charsPerLine / 2, dialogTextY + lineHeight,
                            charWidth * (dialogVisibleChars - charsPerLine), lineHeight);
                    dialogLineCount = Font.drawText(g, world.dialogs[dialogIndex].text,
                            centerX - charWidth * charsPerLine / 2, dialogTextY - dialogScroll * lineHeight,
                            Graphics.TOP | Graphics.LEFT, charWidth, charsPerLine);
                }

                // Clip restored for later drawing.
                g.setClip(0, 0, screenWidth, screenHeight);
            }

            // Same popup drawing as in the menu state, over everything else in the stage.
            if (noticeVisible) {
                menuSprite.setFrame(62, false, true);
                menuSprite.draw(g, centerX, centerY);

                g.setColor(0xFFFFFF);
                Font.drawText(g, noticeText, centerX,
                        centerY - lineHeight * Font.countLines(noticeText, charWidth, charsPerLine) / 2,
                        Graphics.TOP | Graphics.HCENTER, charWidth, charsPerLine);

                leftSoftKey = null;
                rightSoftKey = null;
            }

            if (menuNoticeVisible) {
                menuSprite.setFrame(63, false, true);
                menuSprite.draw(g, centerX, centerY);

                g.setColor(0xFFFFFF);
                Font.drawText(g, noticeText, centerX - charWidth * charsPerLine / 2,
                        centerY - lineHeight * Font.countLines(noticeText, charWidth, charsPerLine) / 2,
                        Graphics.TOP | Graphics.LEFT, charWidth, charsPerLine);

                leftSoftKey = null;
                rightSoftKey = null;
            }
        }

        // 全屏过渡
        if (fadeActive) {
            // The fade ends once it runs past fadeDuration, but it still covers the screen on that
            // last frame. panDone is set for other code to poll.
            if (System.currentTimeMillis() - fadeStart > fadeDuration) {
                fadeActive = false;
                fadeText = false;
                panDone = true;
            }

            // The fade covers the whole screen, including all menus and popups.
            g.setColor(fadeColor);
            g.fillRect(0, 0, screenWidth, screenHeight);

            // fadeTextIndex picks the text drawn over the fade.
            if (fadeText) {
                g.setColor(fadeTextColor);
                Font.drawText(g, fadeTexts[fadeTextIndex], centerX,
                        centerY - lineHeight * Font.countLines(fadeTexts[fadeTextIndex], charWidth, charsPerLine) / 2,
                        Graphics.TOP | Graphics.HCENTER, charWidth, charsPerLine);
            }
        }

        // Leaves white as the current colour.
        g.setColor(0xFFFFFF);
    }

   /**
    * Sets the key's bit; handlers consume it. A key with no mapping gives 0 and changes nothing.
    */
   protected final void keyPressed(int keyCode) {
      int mask = this.mapKeyCode(keyCode);
      this.inputFlags |= mask;
   }

   /**
    * Clears the key's bit, so a held key keeps its bit until release or until a handler consumes
    * it.
    */
   protected final void keyReleased(int keyCode) {
      int mask = this.mapKeyCode(keyCode);
      this.inputFlags &= ~mask;
   }

   /**
    * Touch input is not used; both pointer callbacks do nothing.
    */
   protected final void pointerPressed(int x, int y) {
   }

   protected final void pointerReleased(int x, int y) {
   }

   /**
    * Only assigns playContext; the callers decide what else must change with it.
    */
   private void setPlayContext(int newState) {
      this.playContext = newState;
   }

   /**
    * Called from paint when a stage load reaches 100. It starts the music when sound is 1 and
    * switches to game mode.
    */
   private void startBackgroundMusic() {
      // Enters game mode once the music is made, as the game loop reads music from then on. A
      // The music exists only when sound is 1, so music is null otherwise.
      this.music = null;
      if(this.sound == 1) {
         this.music = new Loader(this.resourcePath + "back.mid", "audio/midi", 100, 100);
         this.music.play();
      }
      // Switching runState makes the next frame run game logic and draw the world.
      this.runState = STATE_GAME;
      this.playContext = MODE_GAME;

   }

   /**
    * Zeroes the world's kill and combo counters.
    */
   public final void resetKills() {
      this.world.killCount = 0;
      this.world.comboCount = 0;
   }

   public final void pauseGame() {
      // The guard stops a second pause from overwriting the saved state with the paused state
      // itself. resumeGame restores the saved value from contextBeforePause.
      if(this.playContext != CONTEXT_GAME) {
         this.contextBeforePause = this.playContext;
         this.setPlayContext(CONTEXT_GAME);
      }
   }

   /**
    * Restores the context saved by pauseGame and, with sound on, creates the music if it is
    * missing or restarts a player that is not in the STARTED state.
    */
   private void resumeGame() {
      // Does nothing unless paused, so a second call cannot overwrite playContext with a stale
      // saved value.
      if(this.playContext == CONTEXT_GAME) {
         this.setPlayContext(this.contextBeforePause);
         // With sound off the music is left as it is.
         if(this.sound == 1) {
            if(this.music == null) {
               this.music = new Loader(this.resourcePath + "back.mid", "audio/midi", 100, 100);
               this.music.play();
            } else if(this.music.midiPlayer.getState() != javax.microedition.media.Player.STARTED && this.music.midiPlayer != null) {
               try {
                  this.music.midiPlayer.start();
               } catch (Exception e) {
                  System.out.println("Exception: " + e);
                  e.printStackTrace();
               }
            }
         }
      }

   }

   /**
    * Called by MIDP when the canvas is hidden. It opens the pause menu so play does not continue
    * unseen.
    */
   public final void hideNotify() {
      // Pauses only while in game, because selectScreen switches runState to the menu value. With
      // sound 1, music was created by startBackgroundMusic.
      if(this.runState == STATE_GAME && this.playContext == MODE_GAME) {
         this.pauseGame();
         this.selectScreen(SCREEN_PAUSE_MENU, 0);
         if(this.sound == 1 && this.music.midiPlayer.getState() == javax.microedition.media.Player.STARTED) {
            this.music.pause();
         }
      }

   }

   /**
    * Nothing happens when the canvas returns; play resumes from the pause menu.
    */
   public final void showNotify() {
   }

   /**
    * The target argument is replaced by the next entry of notices, cycling through them.
    */
   private void showMessage(String target, String body) {
      target = this.notices[this.noticeIndex];
      ++this.noticeIndex;
      if(this.noticeIndex > this.notices.length - 1) {
         this.noticeIndex = 0;
      }

      // Each message runs on its own DialogThread with this canvas, the target and the body.
      DialogThread thread;
      (thread = new DialogThread(this, target, body)).start();
   }

   /**
    * Services pending repaints twice with a 100 ms sleep after each, so the screen shows the
    * current state before blocking work starts; an interrupt ends it early.
    */
   private void flushRepaints() {
      try {
         for(int i = 0; i < 2; ++i) {
            this.serviceRepaints();
            Thread.sleep(100L);
         }
      } catch (InterruptedException e) {
         return;
      }
   }

   // Maps a device key code to the input bit mask kept in inputFlags
   private int mapKeyCode(int keyCode) {
      // Digit keys map by code (48 to 57 for 0 to 9, 42 for *, 35 for #), and a few negative
      // device codes map to the same keys and the soft keys. Anything else goes through
      // getGameAction.
      switch(keyCode) {
      case -127:
      case 35:
         return 65536;
      case -42:
      case 42:
         // This char literal has code 32768, the * key bit.
         return '耀';
      case -22:
      case -7:
         // -7 and -22 give the right soft key bit.
         return 262144;
      case -21:
      case -6:
         // -6 and -21 give the left soft key bit.
         return 131072;
      case 48:
         return 32;
      case 49:
         return 64;
      case 50:
         return 128;
      case 51:
         return 256;
      case 52:
         return 512;
      case 53:
         return 1024;
      case 54:
         return 2048;
      case 55:
         return 4096;
      case 56:
         return 8192;
      case 57:
         return 16384;
      default:
         // MIDP game actions UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8 get their own bits apart
         // from the digit keys.
         switch(this.getGameAction(keyCode)) {
         case 1:
            return 1;
         case 2:
            return 4;
         case 5:
            return 8;
         case 6:
            return 2;
         case 8:
            return 16;
         default:
            return 0;
         }
      }
   }

   /**
    * Always switches to STATE_MENU, so opening any screen from the game stops game updates. value
    * is the cursor for the three menus and the stage menu, the page for records and help, the
    * stage for the stage list, the story page and the upgrade index.
    */
   public final void selectScreen(int screen, int value) {
      // runState changes first, so the screen takes effect on the next loop pass.
      this.runState = STATE_MENU;
      this.screen = screen;
      // The three menus only take the cursor.
      if(this.screen == SCREEN_MAIN_MENU) {
         this.mainMenuIndex = value;
      } else if(this.screen == SCREEN_PAUSE_MENU) {
         this.pauseMenuIndex = value;
      } else if(this.screen == SCREEN_UPGRADE_MENU) {
         this.upgradeMenuIndex = value;
      } else {
         // Story setup restarts every intro value and loads the intro art.
         if(this.screen == SCREEN_STORY) {
            this.storyPage = value;
            this.storyStepTime = System.currentTimeMillis();
            this.storyStepDelay = 50L;
            this.storyStep = 1;
            this.storyTextVisible = false;
            this.storyTextY = 200;
            // Bars start at half the screen width each, covering it fully.
            this.storyBorderWidth = centerX;
            this.storyLowerOffset = 0;
            this.storyUpperOffset = 0;
            this.scrollStarted = false;

            // If the sprite fails to load, the error is ignored and scenaFile and scenaSprite keep
            // their previous values.
            try {
               this.scenaFile = Button.load(this.resourcePath + "scena.anu", false, ResourceLoader.get());
               this.scenaSprite = new Panel(this.scenaFile, 0, 0);
            } catch (Exception e) {
            }
         } else if(this.screen == SCREEN_STAGE_MENU) {
            // The stage menu also starts the stage intro marquee.
            this.stageMenuIndex = value;
            // Intro text scrolls in a 40-pixel strip at y 274, 10 cells wide.
            this.showLabel(this.stageIntros[this.stage], 10, 274, 40);
         } else if(this.screen == SCREEN_STAGE_SELECT) {
            // The stage list keeps the given stage; the level cursor is recomputed when the player
            // moves or opens the list.
            this.stage = value;
         } else if(this.screen == SCREEN_RATING) {
            // The overall grade art; updateMenu drops both when the screen closes.
            try {
               // If score.anu fails to load, the error is ignored and scoreFile and gradeSprite
               // keep their previous values.
               this.scoreFile = Button.load(this.resourcePath + "score.anu", false, ResourceLoader.get());
               this.gradeSprite = new Panel(this.scoreFile, 0, 0);
            } catch (Exception e) {
            }
         } else if(this.screen == SCREEN_RECORDS) {
            this.recordPage = value;
            // The records box holds no text, so its thumb fills the track.
            this.showTextBox("", this.recordsBoxX, this.recordsBoxY, this.recordsBoxLines, this.textBoxKeyDelay);
         } else if(this.screen == SCREEN_HELP) {
            this.helpPage = value;
            this.showTextBox(this.helpTexts[this.helpPage], this.helpBoxX, this.helpBoxY, this.helpBoxLines, this.textBoxKeyDelay);
         } else if(this.screen == SCREEN_ABOUT) {
            // The about box holds no text either, so it does not scroll.
            this.showTextBox("", this.aboutBoxX, this.aboutBoxY, this.aboutBoxLines, this.textBoxKeyDelay);
         } else if(this.screen == SCREEN_UPGRADE) {
            this.upgradeIndex = value;
            // Shows the resting frame for the selected upgrade.
            this.wheelSprite.setFrame(28 + this.upgradeIndex, false, true);
         } else if(this.screen == SCREEN_ACTIVATION_OFFER || this.screen == SCREEN_REVIVE_OFFER) {
            // Both offers rebuild the text from notice, the offer text and the counts.
            this.emptyText = "";
            if(this.screen == SCREEN_ACTIVATION_OFFER) {
               this.buyChoice = 0;
               this.emptyText = this.notice + this.promoteTexts[0];
            }

            if(this.screen == SCREEN_REVIVE_OFFER) {
               this.buyChoice = 1;
               this.emptyText = this.notice + this.promoteTexts[1];
            }

            // Example: counts 1 of 4 give a text with 1 sent and 3 remaining.
            this.emptyText = this.emptyText + "\n\n";
            this.emptyText = this.emptyText + this.popupPrefixA + this.counts[this.buyChoice] + this.moneyPrefix + (this.popupValues[this.buyChoice] - this.counts[this.buyChoice]) + this.moneySuffix;
            this.showTextBox(this.emptyText, this.messageBoxX, this.messageBoxY, this.messageBoxLines, this.textBoxKeyDelay);
            // Reset each time an offer opens.
            this.smsSent = 0;
         }
      }

   }

   /**
    * Writes one store as a single record 1. Slot 0 holds dropStocks, the three upgrade level and
    * progress pairs, gold, item counts, berserk seconds, every stageRecords value and endFlag, in
    * that order; slot 1 holds counts then popupValues. loadRecords reads the same order, so a
    * change must be made in both.
    */
   final void saveRecords(int slot) {
      RecordStore store = null;
      String name = "";
      // Slot 0 is the info store and slot 1 the purchase store.
      if(slot == 0) {
         name = "ranger_inf";
      } else if(slot == 1) {
         name = "ranger_buy";
      }

      try {
         // Deleting and reopening with create gives an empty store each time, so the record is
         // written fresh.
         RecordStore.deleteRecordStore(name);
         store = RecordStore.openRecordStore(name, true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         int i;
         int j;
         // The write order here must match the read order in loadRecords.
         if(slot == 0) {
            for(i = 0; i < this.dropStocks.length; ++i) {
               for(j = 0; j < this.dropStocks[i].length; ++j) {
                  out.writeInt(this.dropStocks[i][j]);
               }
            }

            out.writeInt(this.upgradeLevels[0]);
            out.writeInt(this.upgradeProgress[0]);
            out.writeInt(this.upgradeLevels[1]);
            out.writeInt(this.upgradeProgress[1]);
            out.writeInt(this.upgradeLevels[2]);
            out.writeInt(this.upgradeProgress[2]);
            out.writeInt(this.gold);
            out.writeInt(this.breadCount);
            out.writeInt(this.potionCount);
            out.writeInt(this.eyeCount);
            out.writeInt(this.featherCount);
            out.writeInt(this.flameCount);
            out.writeInt(this.berserkSeconds);
            out.writeInt(this.berserkTotalSeconds);

            // Every level pair of every stage, in stage order.
            for(i = 0; i < this.stageRecords.length; ++i) {
               for(j = 0; j < this.stageRecords[i].length; ++j) {
                  for(int k = 0; k < this.stageRecords[i][j].length; ++k) {
                     out.writeInt(this.stageRecords[i][j][k]);
                  }
               }
            }

            out.writeBoolean(this.endFlag);
            // After a successful info save, hasSaveFile is false.
            this.hasSaveFile = false;
         } else if(slot == 1) {
            // counts first, then popupValues.
            for(i = 0; i < this.counts.length; ++i) {
               out.writeInt(this.counts[i]);
            }

            for(i = 0; i < this.popupValues.length; ++i) {
               out.writeInt(this.popupValues[i]);
            }
         }

         out.flush();
         byte[] data = bytes.toByteArray();

         try {
            // In the recreated store record 1 does not exist, so addRecord then creates it, and a
            // new store's first id is 1.
            store.setRecord(1, data, 0, data.length);
         } catch (InvalidRecordIDException e) {
            store.addRecord(data, 0, data.length);
         }

         // Streams are closed only on this path.
         out.close();
         bytes.close();
         return;
      } catch (IOException e) {
      } catch (RecordStoreException e) {
      } finally {
         // The store is closed on every path.
         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch (RecordStoreException e) {
         }

      }

   }

   /**
    * Reads the record written by saveRecords for the slot, in the same order, straight into the
    * fields. On an empty store getRecord throws before any field changes, so the defaults stay.
    */
   private void loadRecords(int slot) {
      RecordStore store = null;
      String name = "";
      if(slot == 0) {
         name = "ranger_inf";
      } else if(slot == 1) {
         name = "ranger_buy";
      }

      try {
         // Opening with create makes the store if it does not exist.
         store = RecordStore.openRecordStore(name, true);
         // getRecord throws here when the store has no record 1.
         ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
         DataInputStream in = new DataInputStream(bytes);
         int i;
         int j;
         if(slot == 0) {
            for(i = 0; i < this.dropStocks.length; ++i) {
               for(j = 0; j < this.dropStocks[i].length; ++j) {
                  this.dropStocks[i][j] = in.readInt();
               }
            }

            // Levels and progress interleaved, the same as saveRecords.
            this.upgradeLevels[0] = in.readInt();
            this.upgradeProgress[0] = in.readInt();
            this.upgradeLevels[1] = in.readInt();
            this.upgradeProgress[1] = in.readInt();
            this.upgradeLevels[2] = in.readInt();
            this.upgradeProgress[2] = in.readInt();
            this.gold = in.readInt();
            this.breadCount = in.readInt();
            this.potionCount = in.readInt();
            this.eyeCount = in.readInt();
            this.featherCount = in.readInt();
            this.flameCount = in.readInt();
            this.berserkSeconds = in.readInt();
            this.berserkTotalSeconds = in.readInt();

            for(i = 0; i < this.stageRecords.length; ++i) {
               for(j = 0; j < this.stageRecords[i].length; ++j) {
                  for(int k = 0; k < this.stageRecords[i][j].length; ++k) {
                     this.stageRecords[i][j][k] = in.readInt();
                  }
               }
            }

            // endFlag is the last value in the info record.
            this.endFlag = in.readBoolean();
         } else if(slot == 1) {
            // Slot 1 replaces both arrays with new two-entry arrays before reading.
            this.counts = null;
            this.counts = new int[2];
            for(i = 0; i < this.counts.length; ++i) {
               this.counts[i] = in.readInt();
            }

            this.popupValues = null;
            this.popupValues = new int[2];
            for(i = 0; i < this.popupValues.length; ++i) {
               this.popupValues[i] = in.readInt();
            }
         }

         in.close();
         bytes.close();
         return;
      } catch (IOException e) {
      } catch (RecordStoreException e) {
         // Only the info store sets hasSaveFile on failure.
         if(slot == 0) {
            this.hasSaveFile = true;
         }
      } finally {
         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch (RecordStoreException e) {
         }

      }

   }

   /**
    * Deletes the info store; failures such as a missing store are ignored.
    */
   private static void clearInfoStore(int slot) {
      Object store = null;
      String name = "ranger_inf";

      try {
         RecordStore.deleteRecordStore(name);
      } catch (RecordStoreException e) {
      }

   }

   /**
    * Sets up the shared scrolling text box at the top. Example: 12 box lines and 24 text lines
    * give a 244-pixel track and a 122-pixel thumb.
    */
   private void showTextBox(String text, int x, int y, int lines, int delay) {
      this.boxX = x;
      this.boxY = y;
      // Text starts 4 pixels inside the box top.
      this.boxTextY = this.boxY + 4;
      this.boxLines = lines;
      // 8 pixels of padding around the lines.
      this.boxHeight = this.boxLines * lineHeight + 8;
      // Counted with the same cell width and line length used for drawing.
      this.textLines = Font.countLines(text, charWidth, charsPerLine);
      this.scrollTrackHeight = this.boxHeight - 4;
      this.scrollBarWidth = 6;
      // The thumb starts at the top of the track.
      this.scrollThumbY = this.boxY + 2;
      if(this.textLines > this.boxLines) {
         // The thumb shrinks in proportion to the visible share of the text.
         this.scrollThumbHeight = this.scrollTrackHeight * this.boxLines / this.textLines;
      } else {
         this.scrollThumbHeight = this.scrollTrackHeight;
      }

      // Repeat interval for the scroll keys.
      this.scrollKeyDelay = delay;
   }

   /**
    * Sets up a clipped marquee: text starts just below the strip at labelY + labelHeight and
    * scrolls up one pixel every 50 ms. Example from the stage menu: 10 columns give 180 pixels
    * centred at x 30, and the strip spans y 274 to 314.
    */
   private void showLabel(String text, int columns, int baseY, int span) {
      this.labelColumns = columns;
      this.labelWidth = charWidth * this.labelColumns;
      this.labelHeight = span;
      // Centres the strip on centerX.
      this.textBoxX = centerX - this.labelWidth / 2;
      this.labelY = baseY;
      // The text is fully past the strip once scrollY is one text height above labelY.
      this.labelEndY = this.labelY - lineHeight * Font.countLines(text, charWidth, this.labelColumns);
      // Starts just below the strip, so the text scrolls in from the bottom.
      this.scrollY = this.labelY + this.labelHeight;
      this.labelScrollDelay = 50L;
      this.labelScrollStep = 1;
      // 0 makes the first scroll step happen on the next check.
      this.scrollTime = 0L;
   }

   /**
    * Adds 20 bread and 20 potions, each capped at 99, and seconds of berserk time. Example:
    * breadCount 90 becomes 99, and seconds 300 adds 300000 ms to both berserkLeft and
    * berserkTotal.
    */
   private void addTime(int bonusType, int bonusValue, int seconds) {
      // The item amounts are fixed at 20 here.
      this.breadCount += 20;
      if(this.breadCount > 99) {
         this.breadCount = 99;
      }

      this.potionCount += 20;
      if(this.potionCount > 99) {
         this.potionCount = 99;
      }

      // Zero seconds adds no berserk time and leaves the effect unchanged.
      if(seconds > 0) {
         // The full length grows with the remainder, so the time bar shows the extended total.
         this.berserkLeft += seconds * 1000;
         this.berserkTotal += seconds * 1000;
         this.player.showEffect = true;
         this.berserkSeconds = (int)(this.berserkLeft / 1000L);
         this.berserkTotalSeconds = (int)(this.berserkTotal / 1000L);
      }

   }

   /**
    * Tears the stage down like the quit path, counts areas and enemies for the rating, grades five
    * rows, updates stageRecords and progress, then opens SCREEN_RATING.
    */
   private void finishStage() {
      // Switching context first stops the game from using the world while it is released.
      this.playContext = CONTEXT_MENU;
      this.world.stop();
      this.world.maps[0] = null;
      this.world.release();
      this.player.anim = null;
      this.player.release();
      this.berserkSeconds = (int)(this.berserkLeft / 1000L);
      this.berserkTotalSeconds = (int)(this.berserkTotal / 1000L);
      // Music exists only while sound is 1.
      if(this.sound == 1) {
         this.music.stop();
      }

      int i;
      // One point per visited area.
      for(i = 0; i < this.world.visitedAreas.length; ++i) {
         if(this.world.visitedAreas[i]) {
            ++this.areasVisited;
         }
      }

      // The area count comes from the current stage's names.
      this.areaCount = this.world.areaNames[this.stage].length;

      int j;
      int k;
      // Enemy total per area: placed enemies of a counted type, plus, for each spawn group, the
      // enemyCount of the unit type of its last member entry.
      for(i = 0; i < this.world.areaNames[this.stage].length; ++i) {
         for(j = 0; j < this.world.enemyCounts[i]; ++j) {
            Enemy enemy = this.world.placedEnemies[i][j];
            // Only types that World.isCountedType accepts add to the total.
            if(World.isCountedType(enemy.type)) {
               ++this.enemyTotal;
            }
         }

         System.out.println(this.world.areaNames[this.stage][i] + " Enemy Num: " + this.enemyTotal);
         // j walks spawnEntries[i] in record order: the pickup entries, then for each group two
         // entries, its member entries and its tail entries.
         j = 0;

         int m;
         // Pickup entries are skipped.
         for(k = 0; k < this.world.pickupCounts[i]; ++k) {
            ++j;
         }

         Unit unit = null;

         // The two entries before each group's members are skipped.
         for(k = 0; k < this.world.groupCounts[i]; ++k) {
            ++j;
            ++j;
            unit = null;

            // The unit type of the last member decides what the group adds.
            for(m = 0; m < this.world.groupMemberCounts[i][k]; ++m) {
               Enemy entry = this.world.spawnEntries[i][j++];
               unit = this.world.unitTypes[indexOf(entry.unitId, this.world.unitTypeIds)];
            }

            // A group with no members adds nothing.
            if(unit != null) {
               this.enemyTotal += unit.enemyCount;
            }

            // Tail entries are skipped so the next group starts in the right place.
            for(m = 0; m < this.world.groupTailCounts[i][k]; ++m) {
               ++j;
            }
         }

         System.out.println(this.world.areaNames[this.stage][i] + " Enemy Num: " + this.enemyTotal);
      }

      // Percentage in bands of 20: 81 to 100 give 5, 61 to 80 give 4, down to 1 for 1 to 20, and
      // 0% also gives 1 because -1 / 20 is 0. Example: 7 of 10 areas give 70, so (69 / 20) + 1 =
      // 4.
      this.rowGrades[0] = (this.areasVisited * 100 / this.areaCount - 1) / 20 + 1;
      // Same bands for enemies killed out of enemyTotal.
      this.rowGrades[1] = (this.enemiesKilled * 100 / this.enemyTotal - 1) / 20 + 1;
      // Bursts: 1 or 2 give 1, 3 or 4 give 2, and 9 or more reach the cap of 5; 0 also gives 1.
      this.rowGrades[2] = (this.burstsUsed - 1) / 2 + 1;
      if(this.rowGrades[2] > 5) {
         this.rowGrades[2] = 5;
      }

      // Same bands for demon combos.
      this.rowGrades[3] = (this.demonCombosUsed - 1) / 2 + 1;
      if(this.rowGrades[3] > 5) {
         this.rowGrades[3] = 5;
      }

      // Best combo in steps of 50: 1 to 50 give 1, and 201 or more give 5.
      this.rowGrades[4] = (this.bestCombo - 1) / 50 + 1;
      if(this.rowGrades[4] > 5) {
         this.rowGrades[4] = 5;
      }

      i = 0;

      // The sum ranges from 5 to 25.
      for(j = 0; j < this.rowGrades.length; ++j) {
         i += this.rowGrades[j];
      }

      // Bands of the sum: below 8 is 1, 8 to 12 is 2, 13 to 17 is 3, 18 to 22 is 4, and 23 up is
      // 5. Example: 4, 3, 2, 2 and 1 sum to 12, overall 2.
      if(i < 8) {
         this.overallGrade = 1;
      } else if(i < 13) {
         this.overallGrade = 2;
      } else if(i < 18) {
         this.overallGrade = 3;
      } else if(i < 23) {
         this.overallGrade = 4;
      } else {
         this.overallGrade = 5;
      }

      // The graded stage and level are kept before stage may move on.
      this.ratedStage = this.stage;
      this.ratedDifficulty = this.difficulty;
      // Before every stage is cleared, clearing the frontier stage unlocks the next; otherwise the
      // grade goes into the chosen level.
      if(this.lastClearedStage < this.stageRecords.length - 1) {
         // Clearing the frontier stage records the grade on level 0, opens level 1 of that stage
         // and level 0 of the next stage, and moves stage on.
         if(this.stage == this.lastClearedStage + 1) {
            ++this.lastClearedStage;
            // A grade only replaces a lower one.
            if(this.stageRecords[this.stage][0][0] < this.overallGrade) {
               this.stageRecords[this.stage][0][0] = this.overallGrade;
            }

            // The second value of each pair counts clears.
            this.stageRecords[this.stage][0][1]++;
            this.stageRecords[this.stage][1][0] = 0;
            // Clearing the last stage puts stage back to 0 instead of past the end.
            if(this.lastClearedStage == this.stageRecords.length - 1) {
               this.stage = 0;
            } else {
               ++this.stage;
               this.stageRecords[this.stage][0][0] = 0;
            }
         } else {
            // Replays record into the chosen level.
            if(this.stageRecords[this.stage][this.difficulty][0] < this.overallGrade) {
               this.stageRecords[this.stage][this.difficulty][0] = this.overallGrade;
            }

            this.stageRecords[this.stage][this.difficulty][1]++;
            // Clearing the level just past lastClearedDifficulty opens the next level, if there is
            // one, and moves the cursor to it.
            if(this.difficulty == this.lastClearedDifficulty + 1) {
               ++this.lastClearedDifficulty;
               if(this.lastClearedDifficulty < this.stageRecords[this.stage].length - 1) {
                  ++this.difficulty;
                  if(this.stageRecords[this.stage][this.difficulty][0] < 0) {
                     this.stageRecords[this.stage][this.difficulty][0] = 0;
                  }
               }
            }
         }
      } else {
         // Once every stage is cleared, each clear is recorded under the chosen level the same
         // way.
         if(this.stageRecords[this.stage][this.difficulty][0] < this.overallGrade) {
            this.stageRecords[this.stage][this.difficulty][0] = this.overallGrade;
         }

         this.stageRecords[this.stage][this.difficulty][1]++;
         if(this.difficulty == this.lastClearedDifficulty + 1) {
            ++this.lastClearedDifficulty;
            if(this.lastClearedDifficulty < this.stageRecords[this.stage].length - 1) {
               ++this.difficulty;
               if(this.stageRecords[this.stage][this.difficulty][0] < 0) {
                  this.stageRecords[this.stage][this.difficulty][0] = 0;
               }
            }
         }
      }

      // selectScreen loads the score art first; the rating then restarts from no rows, and
      // world.reset comes last.
      this.selectScreen(SCREEN_RATING, 0);
      this.ratingPhase = 0;
      this.ratingRowsShown = 0;
      this.ratingRowTime = System.currentTimeMillis();
      this.world.reset();
   }

   /**
    * Returns notice2, the body passed to every message.
    */
   private String getNotice() {
      String current;
      return current = this.notice2;
   }

   /**
    * Refreshes the four HUD status flags from mp, the skill costs and the item counts; callers run
    * it after mp or items change.
    */
   public final void updateFlags() {
      this.secondSkillReady = false;
      // upgradeLevels entries are 1-based indexes into skillCosts, so they must be at least 1.
      if(this.player.mp >= this.world.skillCosts[this.upgradeLevels[1] - 1]) {
         this.secondSkillReady = true;
      }

      this.thirdSkillReady = false;
      if(this.player.mp >= this.world.skillCosts[this.upgradeLevels[2] - 1]) {
         this.thirdSkillReady = true;
      }

      this.hasBread = false;
      if(this.breadCount > 0) {
         this.hasBread = true;
      }

      this.hasPotion = false;
      if(this.potionCount > 0) {
         this.hasPotion = true;
      }

   }

   /**
    * Starts a script: pauses the player and most enemies, and switches to MODE_DIALOG.
    */
   public final void startEvent(int id) {
      // Ids found in ignoredIds leave all state unchanged. scriptIndex receives the id's index in
      // eventIds, which is -1 when it is absent.
      if(indexOf(id, this.world.ignoredIds) <= -1) {
         this.playContext = MODE_DIALOG;
         this.dialogStep = 0;
         this.scriptIndex = indexOf(id, this.world.eventIds);
         this.scriptLine = 0;
         // No wave waits for this script unless a group's link sets pendingGroup after this call.
         this.pendingGroup = -1;
         this.dialogDone = true;
         this.panDone = true;
         this.waitDone = true;
         // The player stops and stands while the script runs.
         this.player.state = 1;
         this.player.pending = false;
         this.player.setVelocity(0, 0);

         Node node;
         // Enemies in states 5, 6 and 7 keep their state; all others stop like the player.
         for(node = this.world.enemies.getFirst(); node != null; node = node.getPrevious()) {
            Player actor;
            if((actor = (Player)node).state != 5 && actor.state != 6 && actor.state != 7) {
               actor.state = 1;
               actor.pending = false;
               actor.setVelocity(0, 0);
            }
         }
      }

   }

   /**
    * Linear search returning the first matching index, or -1 when the value is absent; a null
    * array throws.
    */
   public static final int indexOf(int value, int[] values) {
      for(int i = 0; i < values.length; ++i) {
         if(value == values[i]) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Rebuilds lastClearedStage, stage, lastClearedDifficulty and difficulty from stageRecords.
    * With stage 0 graded and stage 1 as the frontier, lastClearedStage is 0 and stage 1; when no
    * stage holds 0, both end on the last stage.
    */
   private void restoreProgress() {
      // Stops at the first stage whose level 0 holds 0, the frontier.
      for(this.lastClearedStage = 0; this.lastClearedStage < this.stageRecords.length && this.stageRecords[this.lastClearedStage][0][0] != 0; ++this.lastClearedStage) {
      }

      // Steps back from the frontier to the last cleared stage.
      --this.lastClearedStage;
      this.stage = this.lastClearedStage + 1;
      // With every stage cleared, stage stays on the last one instead of going past the end.
      if(this.lastClearedStage == this.stageRecords.length - 1) {
         this.stage = this.lastClearedStage;
      }

      // Applies the same scan inside the current stage. lastClearedDifficulty becomes the last nonzero slot,
      // and difficulty the slot after it, held at the last slot when every slot is nonzero.
      for(this.lastClearedDifficulty = 0; this.lastClearedDifficulty < this.stageRecords[this.stage].length && this.stageRecords[this.stage][this.lastClearedDifficulty][0] != 0; ++this.lastClearedDifficulty) {
      }

      --this.lastClearedDifficulty;
      this.difficulty = this.lastClearedDifficulty + 1;
      if(this.lastClearedDifficulty == this.stageRecords[this.stage].length - 1) {
         this.difficulty = this.lastClearedDifficulty;
      }

   }
}
