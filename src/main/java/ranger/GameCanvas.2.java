package ranger;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * This is a full-screen MIDP canvas that also implements Runnable. Construction fixes a 240 by 320
 * layout, publishes the canvas through instance, enters the start state and loads two save
 * records.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    private Host host;
    private boolean running;
    private Image splashImage;
    private int mode;
    /**
     * This is read once, when the constructor copies it into mode. Set it before creating the
     * canvas, because changing it later does not affect an existing one.
     */
    private static int startMode;
    public int screen;
    /**
     * This is copied into screen at construction, so it must be set before the canvas is created.
     */
    private static int startScreen;
    public Panel panel;
    private long startTime;
    private int[] attackFrames;
    private int[] magicFrames;
    private int[] blastFrames;
    private int[] warpFrames;
    /**
     * This is handed to changeState during construction, so it must hold the wanted state before
     * the canvas is created.
     */
    private static int startState;
    public int[] records;
    private int[] recordSizes;
    private String productCode;
    private String[] smsNumbers;
    public int[][] upgradeCosts;
    public int[] upgradeLevels;
    public int[] upgradeSteps;
    public int upgradeIndex;
    private int comboStep;
    private int comboMax;
    private int comboY;
    private int comboDigits;
    private long comboTimeout;
    public int healthLimit;
    public int magicLimit;
    public int soulLimit;
    private int[][] buttonPositions;
    public int[] buttonMasks;
    private int[][][] stageResults;
    private int selectedStage;
    private int selectedDifficulty;
    private int tipX;
    private int tipY;
    private int tipIndex;
    private String[] tips;
    public boolean helpShown;
    public long frameDelay;
    public int frameRate;
    private int spawnCount;
    private int spawnStep;
    public int[] enemyIds;
    public int[][] enemyStats;
    private long hintDelay;
    private int[] hpIcons;
    private int[] mpIcons;
    private int[] stageIcons;
    private int[] difficultyIcons;
    private String saveNotice;
    private String[] introLines;
    public String[] helpTexts;
    private boolean soundOn;
    private long tutorialDelay;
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
    private int barStep;
    private int menuMarginX;
    private int menuTop;
    private int menuSpacing;
    private int helpMarginX;
    private int helpTop;
    private int helpSpacing;
    private int aboutMarginX;
    private int aboutTop;
    private int aboutSpacing;
    private int boxWidth;
    private int rankMarginX;
    private int rankTop;
    private int rankSpacing;
    private int boxTop;
    private int boxBottom;
    private String[] rankHeaders;
    private String[] stageNames;
    private String[] gradeNames;
    private int statusX;
    private int leftKeyX;
    private int leftKeyY;
    private int rightKeyX;
    private int rightKeyY;
    private int portraitX;
    private int portraitY;
    private int hpBarX;
    private int hpBarY;
    private int mpBarY;
    private int comboX;
    private int comboWidth;
    private int miniMapX;
    private int miniMapY;
    private int miniMapSize;
    private int mapX;
    private int mapY;
    private int mapLabelX;
    private int mapLabelY;
    private int textBottom;
    private String[] helpPages;
    private String[] aboutLines;
    private String[] stageIntros;
    private String[] emptyLines;
    private String[] endings;
    private int iconSize;
    private int iconGap;
    public int textWidth;
    private int upgradeX;
    private int upgradeY;
    private int upgradeWidth;
    private int upgradeRowGap;
    private int healthIconX;
    private int healthIconY;
    private int magicIconX;
    private int magicIconY;
    private int itemRowY1;
    private int itemRowY2;
    private int itemRowY3;
    private int itemIconSize;
    private int soulX;
    private int collectX;
    private int collectY;
    private int collectX2;
    private int collectX3;
    private int collectY2;
    private long lastTick;

    public GameCanvas(Host host) {
        int[][] offsets = {{-38, -108}, {-45, -82}, {-46, -28}, {-46, 0}, {-98, 2}, {-112, -6}, {-112, -20}, {-84, -30},
                {-84, -110}};
        // These are paired by index with buttonMasks.
        buttonPositions = new int[][]{{34, 15}, {84, 15}, {134, 15}};
        // Each mask is a distinct single bit (1, 2, 4), so several can be combined in one int and
        // tested with &.
        buttonMasks = new int[]{1, 2, 4};
        // This holds nine stages by three difficulties, each entry a pair of ints. The outer count
        // matches stageNames, stageIcons and stageIntros, and the inner count matches
        // difficultyIcons. Only the first stage at the first difficulty starts with 0 in the first
        // slot; every other entry starts with -1.
        stageResults = new int[][][]{{{0, 0}, {-1, 0}, {-1, 0}}, {{-1, 0}, {-1, 0}, {-1, 0}}, {{-1, 0}, {-1, 0}, {-1, 0}},
                {{-1, 0}, {-1, 0}, {-1, 0}}, {{-1, 0}, {-1, 0}, {-1, 0}}, {{-1, 0}, {-1, 0}, {-1, 0}},
                {{-1, 0}, {-1, 0}, {-1, 0}}, {{-1, 0}, {-1, 0}, {-1, 0}}, {{-1, 0}, {-1, 0}, {-1, 0}}};
        // -1 is below every valid index, so it cannot be mistaken for stage 0 or difficulty 0.
        selectedStage = -1;
        selectedDifficulty = -1;
        tipX = 100;
        tipY = 100;
        // -1 lies outside the index range of tips, which holds eight entries numbered 0 to 7.
        tipIndex = -1;
        tips = new String[]{"\u6bcf\u6b21\u8fdb\u5165\u5173\u5361\u65f6\u6e38\u620f\u4f1a\u968f\u673a\u751f\u6210\u4e0d\u540c\u7684\u5730\u56fe,\u589e\u6dfb\u66f4\u591a\u63a2\u7d22\u4e50\u8da3!",
                "\u7206\u6c14\u653b\u51fb\u53ef\u5c06\u9644\u8fd1\u7684\u654c\u4eba\u7206\u81f3\u6d6e\u7a7a,\u53ef\u8854\u63a5\u666e\u901a\u8fde\u51fb\u548c\u9b54\u4eba\u8fde\u51fb,\u6700\u9ad8\u53ef\u8fbe\u4e0a\u5343\u8fde\u51fb!",
                "\u5c4f\u5e55\u53f3\u4e0a\u89d2\u7684\u5c0f\u5730\u56fe\u663e\u793a\u6e38\u4fa0\u76ee\u524d\u6240\u5728\u4f4d\u7f6e\u548c\u5468\u56f4\u7684\u533a\u57df,\u53ef\u63091\u952e\u6253\u5f00\u5173\u95ed.",
                "\u6bcf\u5173\u7684\u666e\u901a\u96be\u5ea6\u5b8c\u6210\u540e\u53ef\u6311\u6218\u56f0\u96be\u96be\u5ea6,\u56f0\u96be\u96be\u5ea6\u5b8c\u6210\u540e\u53ef\u6311\u6218\u5730\u72f1\u96be\u5ea6.\u96be\u5ea6\u8d8a\u9ad8,\u9f99\u4e4b\u773c,\u51e4\u4e4b\u7fbd,\u9b54\u4e4b\u708e\u6389\u843d\u8d8a\u591a!",
                "\u9f99\u4e4b\u773c\u589e\u52a0\u4f53\u529b\u4e0a\u9650,\u51e4\u4e4b\u7fbd\u589e\u52a0\u9b54\u6cd5\u4e0a\u9650,\u9b54\u4e4b\u708e\u589e\u52a0\u91cd\u51fb\u7387,\u6bcf\u79cd\u9053\u5177100\u4ef6,\u6536\u96c6\u5168\u90e8\u53ef\u8fbe\u5230\u9876\u7ea7!",
                "7\u952e\u53d1\u52a8\u7206\u6c14\u653b\u51fb,9\u952e\u53d1\u52a8\u9b54\u4eba\u8fde\u51fb.",
                "*\u952e\u98df\u7528\u9762\u5305\u8865\u5145\u4f53\u529b,#\u952e\u996e\u7528\u5c0f\u9b54\u836f\u8865\u5145\u9b54\u6cd5.",
                "\u72c2\u66b4\u72b6\u6001\u4e0b\u6b66\u5668\u4f24\u5bb3\u52a0\u500d,\u91cd\u51fb\u7387\u52a0\u500d,\u653b\u51fb\u654c\u4eba\u548c\u88ab\u654c\u4eba\u653b\u51fb\u65f6\u9b54\u6cd5\u56de\u590d\u901f\u5ea6\u52a0\u500d!"};
        helpShown = false;
        int[] costs = {4, 5, 2, 4, 5, 3, 4, 3, 7};
        frameDelay = 1000L;
        frameRate = 1;
        spawnCount = 5;
        spawnStep = 2;
        // This is parallel to enemyStats: entry i of one belongs with entry i of the other, and
        // both hold 14 entries. Any addition or reordering must touch both arrays.
        enemyIds = new int[]{181, 282, 383, 484, 582, 583, 584, 685, 784, 865, 866, 885, 986, 999};
        enemyStats = new int[][]{{7, 7, 8}, {7, 7, 8}, {8, 8, 8}, {8, 8, 8}, {8, 0, 0}, {0, 8, 0}, {0, 0, 8}, {9, 9, 8},
                {9, 9, 8}, {4, 4, 6}, {4, 4, 6}, {10, 10, 10}, {16, 16, 12}, {10, 10, 10}};
        // hpIcons and mpIcons hold five icons each, so an index into either must stay within 0 to
        // 4.
        hpIcons = new int[]{45, 46, 47, 48, 49};
        mpIcons = new int[]{51, 52, 53, 54, 55};
        int[] iconIds = {56, 57, 58, 59, 60};
        stageIcons = new int[]{23, 24, 25, 26, 27, 28, 29, 30, 31};
        difficultyIcons = new int[]{32, 33, 34};
        saveNotice = "\u5f53\u524d\u8fdb\u5ea6\u5df2\u7ecf\u4fdd\u5b58";
        introLines = new String[]{"\u5927\u9646\u7684\u5c3d\u5934\u6709\u4e00\u4e2a\u540d\u53eb\u4f0a\u6bd4\u5229\u4e9a\u7684\u5c0f\u56fd\u5bb6,\u8fd9\u91cc\u66fe\u7ecf\u662f\u7e41\u534e\u7684\u4e50\u571f,\u5982\u4eca\u5374\u5df2\u7834\u8d25\u51cb\u96f6.",
                "\u8001\u56fd\u738b\u6b7b\u540e,\u5927\u6cd5\u5e08\u5e93\u9c81\u83ab\u638c\u63e1\u4e86\u653f\u6743,\u800c\u738b\u5ba4\u552f\u4e00\u7684\u7ee7\u627f\u4eba\u57c3\u4f26\u738b\u5b50\u53d1\u8a93\u8981\u593a\u56de\u738b\u4f4d!",
                "\u5927\u6cd5\u5e08\u7684\u9b54\u6cd5\u519b\u961f\u5728\u738b\u56fd\u5168\u5883\u641c\u6355\u738b\u5b50,\u4eba\u6c11\u5e73\u9759\u7684\u751f\u6d3b\u88ab\u65e0\u60c5\u5730\u6495\u788e!",
                "\u4e00\u4f4d\u65e0\u540d\u7684\u6e38\u4fa0\u538c\u5026\u4e86\u56db\u5904\u6d41\u6d6a\u7684\u751f\u6d3b,\u56de\u5230\u4e86\u6545\u4e61\u4f0a\u6bd4\u5229\u4e9a,\u5374\u53c8\u9a6c\u4e0a\u88ab\u5377\u8fdb\u4e86\u7eb7\u4e89..."};
        helpTexts = new String[]{"\u6309\u4f4f2\u952e\u5411\u4e0a\u79fb\u52a8", "\u6309\u4f4f8\u952e\u5411\u4e0b\u79fb\u52a8",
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
        tutorialDelay = 50L;
        rankHeaders = new String[]{"\u5173\u5361", "\u8bc4\u4ef7"};
        stageNames = new String[]{"\u5f52\u4e61", "\u5c0f\u6751\u521d\u6218", "\u901a\u5f80\u74e6\u83b1\u7eb3\u4e4b\u8def",
                "\u8840\u6218", "\u547d\u8fd0\u7684\u884c\u8fdb", "\u90fd\u57ce\u6697\u5f71",
                "\u5bab\u95e8\u4e4b\u6218", "\u6012\u706b\u4e4b\u5bab", "\u4e71\u4e16\u9b54\u5854"};
        // There are six names for a grade index from 0 to 5, with index 0 standing apart from the
        // letters D to S.
        gradeNames = new String[]{"\u672a\u5b8c\u6210", "D", "C", "B", "A", "S"};
        helpPages = new String[]{"\u6e38\u620f\u7b80\u4ecb\n\n\u897f\u65b9\u9b54\u5e7b\u9898\u6750\u7684\u52a8\u4f5c\u6e38\u620f,\u73a9\u5bb6\u626e\u6f14\u4e00\u540d\u6e38\u4fa0,\u4e3a\u7ec8\u7ed3\u6545\u4e61\u4f0a\u6bd4\u5229\u4e9a\u7eb7\u7eb7\u6270\u6270\u7684\u4e71\u4e16\u800c\u6218,\u4f53\u9a8c\u5b64\u80c6\u82f1\u96c4\u5927\u6218\u5343\u519b\u4e07\u9a6c\u7684\u5feb\u611f,\u63a2\u5bfb\u53d8\u4e71\u80cc\u540e\u9ed1\u6697\u7684\u771f\u76f8.",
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
        emptyLines = new String[0];
        endings = new String[]{"\u57c3\u4f26\u738b\u5b50\u7ee7\u627f\u738b\u4f4d,\u4f0a\u6bd4\u5229\u4e9a\u8fce\u6765\u4e86\u548c\u5e73\u7e41\u8363\u7684\u5e74\u4ee3,\u6e38\u4fa0\u5219\u5f52\u9690\u7530\u56ed,\u6ca1\u6709\u4eba\u542c\u8bf4\u4ed6\u540e\u6765\u7684\u53bb\u5411,\u4f46\u8fd9\u6bb5\u6e38\u4fa0\u4e0e\u738b\u5b50\u7684\u4f20\u5947\u6545\u4e8b\u5343\u767e\u5e74\u6765\u59cb\u7ec8\u4f20\u5531\u4e0d\u8870.",
                "\u57c3\u4f26\u738b\u5b50\u6b7b\u540e,\u4f0a\u6bd4\u5229\u4e9a\u65e7\u738b\u65cf\u7684\u8840\u8109\u5df2\u7ecf\u65ad\u7edd,\u4eba\u6c11\u62e5\u7acb\u6e38\u4fa0\u6210\u4e3a\u65b0\u7684\u56fd\u738b,\u4f0a\u6bd4\u5229\u4e9a\u8fce\u6765\u4e86\u548c\u5e73\u7e41\u8363\u7684\u5e74\u4ee3."};
        // This equals boxWidth. On the 240-pixel screen, a 200-pixel block centred on centerX
        // leaves 20 pixels on each side.
        textWidth = 200;
        String[] statLabels = {"\u9b42\u9b44:", "\u4f53\u529b:", "\u5185\u529b:", "\u6b66\u5668:", "\u7206\u6c14:",
                "\u65e0\u53cc:", "\u91cd\u51fb:"};
        // The leading and trailing slashes let file names be appended directly, as with "sp.png"
        // below.
        resourcePath = "/211_240x320_N7370/";
        // 屏幕尺寸与界面布局
        screenWidth = 240;
        screenHeight = 320;
        // This gives 240 / 2 = 120 and 320 / 2 = 160. The fields are static, so every canvas
        // shares them, and they are computed once here rather than on a size change.
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        dialogOffset = 12;
        dialogBase = 18;
        lineHeight = 20;
        // These repeat screenWidth and screenHeight as literals, so a different display size has
        // to change both pairs.
        canvasWidth = 240;
        canvasHeight = 320;
        menuMarginX = 2;
        menuTop = 36;
        menuSpacing = 12;
        helpMarginX = 2;
        helpTop = 36;
        helpSpacing = 12;
        aboutMarginX = 2;
        aboutTop = 36;
        aboutSpacing = 12;
        rankMarginX = 2;
        rankTop = 36;
        rankSpacing = 12;
        boxTop = 68;
        boxBottom = 168;
        boxWidth = 200;
        // This copies the current value of lineHeight, 20. Changing lineHeight afterwards would
        // not update barStep.
        barStep = lineHeight;
        iconSize = 16;
        iconGap = 6;
        statusX = 8;
        // Both soft-key positions share y 308, which is 12 pixels above the 320-pixel bottom edge.
        leftKeyX = 146;
        leftKeyY = 308;
        rightKeyX = 179;
        rightKeyY = 308;
        portraitX = 35;
        portraitY = 35;
        hpBarX = 6;
        hpBarY = 35;
        mpBarY = 35;
        comboX = 17;
        comboWidth = 126;
        miniMapX = 35;
        miniMapY = 28;
        miniMapSize = 50;
        mapX = 210;
        mapY = 276;
        // These are derived from mapX and mapY: 210 - 10 = 200 and 276 - 20 = 256, so the label
        // sits one line above the map.
        mapLabelX = mapX - 10;
        mapLabelY = mapY - lineHeight;
        // This works out to 320 - (20 << 1) - 7 = 320 - 40 - 7 = 273, which leaves room for two
        // text lines plus 7 pixels below.
        textBottom = screenHeight - (lineHeight << 1) - 7;
        comboStep = 2;
        comboMax = 50;
        // comboY starts one line height down, at 20.
        comboY = lineHeight;
        comboDigits = 3;
        comboTimeout = 2000L;
        upgradeX = 58;
        upgradeY = 55;
        upgradeWidth = 124;
        upgradeRowGap = 9;
        healthIconX = 87;
        healthIconY = 76;
        magicIconX = 155;
        magicIconY = 76;
        itemRowY1 = 110;
        itemRowY2 = 168;
        itemRowY3 = 202;
        itemIconSize = 24;
        soulX = 148;
        collectX = 90;
        collectY = 60;
        collectX2 = 90;
        collectX3 = 95;
        collectY2 = 60;
        this.host = host;
        // This is assigned near the end of the constructor, so instance stays null until a
        // GameCanvas is built. After that it points at the most recently built one.
        instance = this;
        // This MIDP call gives the canvas the whole display instead of leaving room for a title or
        // ticker. It is made before changeState, so that call already sees full-screen mode.
        setFullScreenMode(true);
        running = true;
        lastTick = System.currentTimeMillis();
        mode = startMode;
        screen = startScreen;
        // This call runs while every field assigned further down is still null or zero, including
        // the frame tables, upgradeCosts, records, upgradeLevels and the three limits. changeState
        // must not rely on any of them. Everything above, including instance and the layout
        // values, is already set.
        changeState(startState);
        // A name starting with a slash resolves from the root of the application JAR. If sp.png is
        // missing, the IOException is dropped and splashImage stays null, so anything drawing it
        // has to allow for null.
        try {
            splashImage = Image.createImage(resourcePath + "sp.png");
        } catch (IOException e1) {}
        // This is taken after the splash image load, so loading time is not counted from
        // startTime.
        startTime = System.currentTimeMillis();
        attackFrames = new int[]{4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
        magicFrames = new int[]{12, 13, 14};
        blastFrames = new int[]{16, 17, 18, 19, 20, 21};
        warpFrames = new int[]{23, 24, 25, 26};
        // There is one row per entry of upgradeLevels and upgradeSteps (three each), and each row
        // holds ten costs. For example, row 0 gives 200 at index 0 and 4000 at index 9.
        upgradeCosts = new int[][]{{200, 250, 400, 500, 600, 750, 1000, 1250, 4000, 4000},
                {100, 150, 200, 250, 300, 400, 450, 500, 2000, 2000},
                {100, 150, 200, 250, 300, 400, 450, 500, 2000, 2000}};
        upgradeLevels = new int[]{0, 0, 0};
        upgradeSteps = new int[]{1, 1, 1};
        upgradeIndex = 0;
        records = new int[2];
        recordSizes = new int[]{4, 2};
        productCode = "00000000000";
        smsNumbers = new String[]{"000000000"};
        // 读取两条存档记录
        loadRecord(0);
        loadRecord(1);
        // This runs after both records are loaded, so it sees the saved values. The three limits
        // below are assigned only afterwards, so they still read 0 during this call.
        initStats();
        healthLimit = 5000;
        magicLimit = 5000;
        soulLimit = 10000;
        hintDelay = 1000L;
        // This is assigned last, so soundOn is still false during changeState, loadRecord and
        // initStats.
        soundOn = true;
    }
}
