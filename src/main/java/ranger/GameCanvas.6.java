package ranger;

import engine.math.fixed.util.FixedMath;
import engine.ui.widget.Button;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas that draws both the menu screens and the in-stage HUD. Which screen is shown depends on
 * mode, then on layer1.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public World world;
    public Player player;
    private Image bimg;
    private int mode;
    private static int MODE_MENU;
    private static int MODE_STAGE;
    public int layer1;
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
    public static final int STATE_GO_LEVEL_ONLY;
    private static int SCREEN_MESSAGE;
    public static final int SCREEN_SCORE;
    private static int SCREEN_TITLE;
    private int playerMenuIndex;
    /**
     * The toggled fourth player-menu item uses playerMenuFrames at this index and the one after
     * it.
     */
    private int playerMenuToggleIndex = 7;
    public int characterIndex;
    private int itemMenuCursor;
    private int itemMenuSize = 3;
    private int optionMenuCursor;
    private int optionMenuSize = 4;
    private int settingsMenuCursor;
    private int settingsMenuSize = 2;
    private int upgradeIndex;
    private int rewardCursor;
    private int recordPage;
    private int recordPageCount = 3;
    private int helpPage;
    private int helpPageCount = 5;
    public Panel textSprite;
    public Button primaryButton;
    public Panel titleSprite;
    public Panel selectedSprite;
    public Panel page2Sprite;
    public Panel confirmSprite;
    private boolean pageTick;
    public Panel backgroundLayerExtra;
    private Panel cursorSprite;
    private Panel missionTitleBg;
    private Panel completeProgressBg;
    public Panel equipSprite;
    public Panel portraitSprite;
    public Panel gearSprite;
    private Panel rewardTabSprite;
    private Panel hudSprite;
    private Panel firstStatusIcon;
    private Panel secondStatusIcon;
    private Panel thirdStatusIcon;
    private Panel fourthStatusIcon;
    private boolean showFirstStatusIcon;
    private boolean showSecondStatusIcon;
    private boolean showThirdStatusIcon;
    private boolean showFourthStatusIcon;
    private Panel hudOverlaySprite;
    public Panel cursorLayer;
    private long screenStartTime;
    public int layer0;
    public int loadProgress; // 加载进度
    private int nextScreen;
    private int[] playerMenuFrames;
    private int[] itemMenuFrames;
    private int[] optionMenuFrames;
    private int[] settingsMenuFrames;
    public int gameState;
    public static final int STATE_DIALOG;
    public int dialogStep;
    private String leftSoftKey;
    private String rightSoftKey;
    private int purchaseIndex;
    public int[] sentMessages;
    private int[] requiredMessages;
    private String messageText = "";
    private String sentPrefix = "\u60a8\u5df2\u7ecf\u53d1\u9001";
    private String remainingPrefix = "\u6761\u77ed\u4fe1,\u8fd8\u9700\u53d1\u9001";
    private String messageSuffix = "\u6761\u77ed\u4fe1.";
    private String totalPrefix = "\u5171\u9700\u53d1\u9001";
    private String continueHint = "\u70b9\u51fb\"\u70b9\u64ad\"\u7ee7\u7eed.";
    private int messageStep;
    private String sendingText = "\u77ed\u4fe1\u53d1\u9001\u4e2d";
    private String sendSuccessText = "\u4fe1\u606f\u53d1\u9001\u6210\u529f!\u8d2d\u4e70\u8bb0\u5f55\u4fdd\u5b58\u6210\u529f!";
    public int[][] upgradeRequirements;
    public int[] upgradeProgress;
    public int[] upgradeLevels;
    public int upgradePoints;
    public int goldCount;
    public int keyCount;
    public int hpUpgradeLevel;
    public int mpUpgradeLevel;
    public int bonusUpgradeLevel;
    public int killCount;
    public int totalGold;
    public int spawnCount;
    public int stage = 1;
    // 血条、蓝条、时间条、首领血条的宽度缓存
    private int cachedHp;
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
    public boolean pendingPause;
    public boolean pendingResume;
    public boolean pendingExit;
    public boolean bossBarVisible;
    public int bossIconFrame;
    public int bossHp;
    public int bossMaxHp;
    public int bossTier;
    public String bossName;
    public boolean bossBarClosing;
    public long bossBarCloseTime;
    private long bossBarCloseDelay = 2000L;
    /**
     * Indexed by hpUpgradeLevel / 2, so 0..5 covers levels 0 through 10 and above.
     */
    private int[] hpBarFrames = {1, 2, 3, 4, 5, 6};
    private int[] mpBarFrames = {7, 8, 9, 10, 11, 12};
    /**
     * One frame per boss tier 1..4, indexed by bossTier - 1.
     */
    private int[] bossBarFrames = {14, 15, 16, 17};
    /**
     * Ten slots shared by logTimes, read as a ring from logHead to logTail.
     */
    public String[] logLines = new String[10];
    public long[] logTimes = new long[10];
    public int logHead;
    public int logTail;
    private int logX;
    private int logY;
    private int logLineHeight;
    private int logRows;
    private long logDuration;
    public boolean countdownVisible;
    public int countdownMillis;
    public boolean noticeVisible;
    public boolean leftNoticeVisible;
    public boolean pauseMenuVisible;
    public String noticeText;
    private boolean markerVisible;
    private int[][] markerOffsets;
    public int markerIndex;
    private int[][][] records;
    private int statusFrame;
    public long timeLimit;
    public long timeRemaining;
    public boolean stageLoaded;
    private int tipIndex;
    private String[] loadingTips;
    public Button secondaryButton;
    public Panel dialogPortrait;
    public int comboCount;
    private Panel comboFont;
    public boolean showComboBurst;
    public Panel comboBurst;
    public boolean showComboFlash;
    public Panel comboFlash;
    public boolean showComboGlow;
    public Panel comboGlow;
    private Panel counterFont;
    private Panel numberFont;
    public boolean fadeDone;
    public int dialogIndex;
    private int dialogLineCount;
    public int dialogScroll;
    private int scoreStep;
    private int scoreRowsShown;
    private int[] scoreRowFrames;
    private int[] scoreGradeFrames;
    private int[] medalFrames;
    private int[] rankTitleFrames;
    public int firstRowDone;
    public int firstRowTotal;
    public int secondRowDone;
    public int secondRowTotal;
    public int thirdRowValue;
    public int fourthRowValue;
    public int fifthRowValue;
    public int[] rowGrades;
    public int overallGrade;
    public int medalIndex;
    private int rankTitleIndex;
    private int storyPage;
    private boolean storyTextVisible;
    private int storyTextY;
    private int storyBorderWidth;
    private int storyLowerOffset;
    private int storyUpperOffset;
    private String[] storyTexts;
    public Panel tutorialSprite;
    private boolean tutorialActive;
    private boolean tutorialVisible;
    public int tutorialStep;
    private boolean indicatorVisible;
    public int dialogVisibleChars;
    public static int screenWidth; // 屏幕宽
    public static int screenHeight; // 屏幕高
    public static int centerX; // 横向居中
    public static int centerY; // 纵向居中
    private static int charsPerLine;
    private static int charWidth;
    public static int lineHeight;
    private int boxX; // 信息框X
    private int boxY; // 信息框Y

    /**
     * Paints one frame. Screen, overlay and soft-key order matters, because later steps clear or
     * cover what earlier ones set.
     */
    private void drawLabel(Graphics g) {
        g.setFont(Font.defaultFont);
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (mode == MODE_MENU) {
            // Each menu screen sets its own soft keys every frame. Starting from null means a
            // screen that sets none shows no soft-key art.
            leftSoftKey = null;
            rightSoftKey = null;

            if (layer1 == SCREEN_SPLASH) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (bimg != null) {
                    g.drawImage(bimg, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else if (layer1 == SCREEN_LOGO) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (bimg != null) {
                    g.drawImage(bimg, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else if (layer1 == SCREEN_INTRO) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (bimg != null) {
                    g.drawImage(bimg, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else if (layer1 == SCREEN_HELP) {
                backgroundLayerExtra.setFrame(7, false, true);
                backgroundLayerExtra.draw(g, centerX, centerY);
                leftSoftKey = labelConfirm;
                rightSoftKey = labelCancel;
            } else if (layer1 == SCREEN_LOADING) {
                int barY;
                // Loading into the player screens draws the bar centred vertically with no tip.
                // Other targets put the bar at the bottom and show a tip.
                if (nextScreen != SCREEN_PLAYER_SELECT && nextScreen != SCREEN_PLAYER_CONFIRM) {
                    barY = screenHeight - 8;
                    // 加载提示文字
                    g.setColor(0xFFFFFF);
                    Font.drawText(g, loadingTips[tipIndex], centerX,
                            centerY - lineHeight * Font.countLines(loadingTips[tipIndex], charWidth, charsPerLine) / 2,
                            Graphics.TOP | Graphics.HCENTER, charWidth, charsPerLine);
                } else {
                    barY = centerY - 4;
                }

                g.setColor(0x333333);
                g.fillRect(0, barY, screenWidth, 8);
                // 进度
                int v = FixedMath.divide(loadProgress, FixedMath.divide(100, screenWidth));

                // The bar starts at centerX - v / 2, so it grows outward from the centre. For v =
                // 40 it spans centerX - 20 to centerX + 20.
                g.setColor(0xFFBB00);
                g.fillRect(centerX - v / 2, barY, v, 8);

                // 高光与阴影
                g.setColor(0xFFDD55);
                g.fillRect(centerX - v / 2, barY, v, 2);

                // The shadow covers the bottom two rows of the 8-pixel bar (barY + 6 and barY +
                // 7).
                g.setColor(0xBB8800);
                g.fillRect(centerX - v / 2, barY + 6, v, 2);

                // This check runs on every repaint while loadProgress stays at 100 and the screen
                // is still the loading screen.
                if (loadProgress == 100) {
                    if (nextScreen != SCREEN_PLAYER_SELECT && nextScreen != SCREEN_PLAYER_CONFIRM) {
                        startBackgroundMusic();
                    } else {
                        // The player screens are entered straight from here, and screenStartTime
                        // is restamped so that screen's timing starts now.
                        layer1 = nextScreen;
                        screenStartTime = System.currentTimeMillis();
                    }
                }
            } else if (layer1 == SCREEN_PLAYER_SELECT) {
                titleSprite.setFrame(0, false, true);
                titleSprite.draw(g, centerX, centerY);

                if (pageTick) {
                    page2Sprite.draw(g, centerX, centerY);
                } else {
                    selectedSprite.draw(g, centerX, centerY);
                }
            } else if (layer1 == SCREEN_PLAYER_CONFIRM) {
                titleSprite.setFrame(0, false, true);
                titleSprite.draw(g, centerX, centerY);
                confirmSprite.draw(g, centerX, centerY);
                int b = playerMenuFrames[playerMenuIndex];

                // 第 4 项按开关状态换图
                if (playerMenuIndex == 3) {
                    // With layer0 1 the fourth item uses the frame at playerMenuToggleIndex (7),
                    // and with 0 the next one (8). Any other value keeps the regular frame, so
                    // playerMenuFrames needs at least nine entries.
                    if (layer0 == 1) {
                        b = playerMenuFrames[playerMenuToggleIndex];
                    } else if (layer0 == 0) {
                        b = playerMenuFrames[playerMenuToggleIndex + 1];
                    }
                }
                titleSprite.setFrame(b, false, true);
                titleSprite.draw(g, centerX, centerY);
            } else if (layer1 == SCREEN_RANKING) {
                backgroundLayerExtra.setFrame(8, false, true);
                backgroundLayerExtra.draw(g, centerX, centerY);
                leftSoftKey = labelSelect;
                rightSoftKey = labelBack;
            } else if (layer1 == SCREEN_RESULT) {
                // Pages 1 and 2 do not set a frame, so they draw whichever frame textSprite was
                // last given.
                switch (storyPage) {
                    case 0:
                        textSprite.setFrame(0, false, true);
                        textSprite.draw(g, centerX, centerY);

                        g.setColor(0x000000);
                        // Black strips of storyBorderWidth cover both sides of the first story
                        // image.
                        g.fillRect(0, 0, storyBorderWidth, screenHeight);
                        g.fillRect(screenWidth - storyBorderWidth, 0, storyBorderWidth, screenHeight);

                        if (storyTextVisible) {
                            g.setColor(0xFFFFFF);
                            // Starting half a full line left of centre centres a full-width line.
                            // 14 characters of width 12 start 84 left of centerX.
                            Font.drawText(g, storyTexts[storyPage], centerX - charWidth * charsPerLine / 2,
                                    storyTextY, Graphics.TOP | Graphics.LEFT, charWidth, charsPerLine);
                        }
                        break;

                    case 1:
                        textSprite.draw(g, centerX, centerY);
                        // This page uses storyBoxVisible and the clipped text box instead of
                        // storyTextVisible.
                        if (storyBoxVisible) {
                            g.setClip(textBoxX, textBoxY, textBoxWidth, textBoxHeight);
                            g.setColor(0xFFFFFF);
                            Font.drawText(g, storyTexts[storyPage], textBoxX, textBoxTextY,
                                    Graphics.TOP | Graphics.LEFT, charWidth, textBoxCharsPerLine);
                            g.setClip(0, 0, screenWidth, screenHeight);
                        }
                        break;

                    case 2:
                        textSprite.draw(g, centerX, centerY);
                        if (storyTextVisible) {
                            g.setColor(0xFFFFFF);
                            Font.drawText(g, storyTexts[storyPage], centerX - charWidth * charsPerLine / 2,
                                    storyTextY, Graphics.TOP | Graphics.LEFT, charWidth, charsPerLine);
                        }
                        break;

                    case 3:
                        textSprite.setFrame(3, false, true);
                        textSprite.draw(g, centerX, centerY + storyLowerOffset);
                        textSprite.setFrame(4, false, true);
                        textSprite.draw(g, centerX, centerY - storyUpperOffset);

                        // Everything from y = 200 down is filled black so the text has a plain
                        // background below the two image halves.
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

                // Every story page offers only skip. The left key stays null.
                rightSoftKey = labelSkip;
            } else if (layer1 == SCREEN_UNUSED) {
                // 不渲染内容
            } else if (layer1 == SCREEN_STATUS) {
                // 角色
                equipSprite.setFrame(0, false, true);
                equipSprite.draw(g, centerX, centerY);
                // 头像
                portraitSprite.setFrame((characterIndex << 1) + 1, false, true);
                // Portrait frames are 2n + 1 and gear frames are 2n + 2 for character n. Character
                // 0 uses 1 and 2, character 1 uses 3 and 4.
                portraitSprite.draw(g, centerX, centerY);
                // 装备
                gearSprite.setFrame((characterIndex << 1) + 2, false, true);
                gearSprite.draw(g, centerX, centerY);
                // equipSprite is drawn a second time with a later frame, so this layer must come
                // after the portrait and gear.
                equipSprite.setFrame(20 + statusFrame, false, true);
                equipSprite.draw(g, centerX, centerY);

                leftSoftKey = labelSelect;
                rightSoftKey = labelBack;
            } else if (layer1 == SCREEN_ITEM_LIST) {
                // 物品列表背景
                backgroundLayerExtra.setFrame(11, false, true);
                backgroundLayerExtra.draw(g, centerX, centerY);

                // Total list height is n items plus n - 1 gaps. With 3 items of 30 and gaps of 4
                // this is 98, so the first row sits 49 above the centre, before the extra 28-pixel
                // lift.
                int listHeight = itemMenuSize * menuItemHeight + (itemMenuSize - 1) * menuItemGap;

                for (int i = 0; i < itemMenuSize; i++) {
                    // Each row is one item height plus one gap below the previous row.
                    backgroundLayerExtra.setFrame(itemMenuFrames[i], false, true);
                    backgroundLayerExtra.draw(g, centerX,
                            centerY - 28 - listHeight / 2 + (menuItemHeight + menuItemGap) * i);

                    // 选中项
                    if (i == itemMenuCursor) {
                        // The cursor is drawn after its row at the same position, so it lies on
                        // top.
                        cursorSprite.setFrame(5, false, true);
                        cursorSprite.draw(g, centerX,
                                centerY - 28 - listHeight / 2 + (menuItemHeight + menuItemGap) * i);
                    }
                }

                // 物品描述文字
                g.setClip(textBoxX, textBoxY, textBoxWidth, textBoxHeight);
                g.setColor(0xFFFFFF);
                // The description shown depends on characterIndex, not on the list cursor.
                Font.drawText(g, itemDescriptions[characterIndex], textBoxX, textBoxTextY,
                        Graphics.TOP | Graphics.LEFT, charWidth, textBoxCharsPerLine);
                g.setClip(0, 0, screenWidth, screenHeight);

                leftSoftKey = labelSelect;
                rightSoftKey = labelBack;
            } else if (layer1 == SCREEN_DETAIL_A) {
                if (titleSprite != null) {
                    titleSprite.setFrame(15, false, true);
                    titleSprite.draw(g, centerX, centerY);
                }

                // Three nested fills, each 1 pixel further in, give the box a dark inner ring. The
                // width screenWidth - 2 * boxX keeps it centred.
                g.setColor(0x3F3F3F);
                g.fillRect(boxX, boxY, screenWidth - (boxX << 1), boxHeight);
                g.setColor(0x1C1C1C);
                g.fillRect(boxX + 1, boxY + 1, screenWidth - (boxX << 1) - 2, boxHeight - 2);
                g.setColor(0x3F3F3F);
                g.fillRect(boxX + 2, boxY + 2, screenWidth - (boxX << 1) - 4, boxHeight - 4);

                // Text is clipped 2 pixels in from the sides and 4 from the top and bottom, so it
                // cannot overdraw the border.
                g.setClip(boxX + 2, boxY + 4, screenWidth - (boxX << 1) - 4, boxHeight - 8);

                // 表头
                g.setColor(0xBB0000);
                g.drawString(recordHeaders[0], recordNameX, boxY + 4 + lineHeight,
                        Graphics.TOP | Graphics.HCENTER);
                g.drawString(recordHeaders[1], recordValueX, boxY + 4 + lineHeight,
                        Graphics.TOP | Graphics.LEFT);

                g.setColor(0xFFFFFF);
                for (int i = 0; i < records.length; i++) {
                    // Record rows start two lines below the box top, because the header uses line
                    // one.
                    g.drawString(recordNames[i], recordNameX, boxY + 4 + (i + 2) * lineHeight,
                            Graphics.TOP | Graphics.HCENTER);

                    int value;
                    // Values below 1 all show recordValues[0]. Any other value indexes
                    // recordValues directly, so it must have an entry for each stored value.
                    if ((value = records[i][recordPage][0]) < 1) {
                        g.drawString(recordValues[0], recordValueX, boxY + 4 + (i + 2) * lineHeight,
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString(recordValues[value], recordValueX, boxY + 4 + (i + 2) * lineHeight,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }

                // The clip is restored before drawing outside the box. Otherwise the page number
                // and sprites would be cut off.
                g.setClip(0, 0, screenWidth, screenHeight);

                // 页码
                g.setColor(0xFFFFFF);
                // Pages are shown 1-based, for example "1/3".
                String pageText = (recordPage + 1) + "/" + recordPageCount;
                Font.drawText(g, pageText, centerX, boxY + boxHeight + 2,
                        Graphics.TOP | Graphics.HCENTER, charWidth, charsPerLine);

                if (equipSprite != null) {
                    // Frames 35..37 match record pages 0..2.
                    equipSprite.setFrame(35 + recordPage, false, true);
                    equipSprite.draw(g, centerX, centerY);
                }

                rightSoftKey = labelBack;
            } else if (layer1 == SCREEN_DETAIL_B) {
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
                Font.drawText(g, helpTexts[helpPage], centerX - charWidth * charsPerLine / 2, boxTextY,
                        Graphics.TOP | Graphics.LEFT, charWidth, charsPerLine);
                g.setClip(0, 0, screenWidth, screenHeight);

                // 滚动条轨道
                g.setColor(0x1C1C1C);
                // The track sits just inside the box's right border and is the full box height
                // minus the 1-pixel border.
                g.fillRect(screenWidth - boxX - 1 - scrollBarWidth, boxY + 1, scrollBarWidth, boxHeight - 2);
                // 滚动条
                g.setColor(0xFFBB00);
                // The thumb is 2 pixels narrower than the track. Its left column carries the
                // highlight and the column at screenWidth - boxX - 3 carries the shadow.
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
            } else if (layer1 == SCREEN_DETAIL_C) {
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
                    // Each about line is drawn at its own fixed row instead of being wrapped by
                    // charsPerLine.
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
            } else if (layer1 == SCREEN_SKILL) {
                backgroundLayerExtra.setFrame(9, false, true);
                backgroundLayerExtra.draw(g, centerX, centerY);

                leftSoftKey = labelSelect;
                rightSoftKey = labelBack;
            } else if (layer1 == SCREEN_EQUIP) {
                backgroundLayerExtra.setFrame(15, false, true);
                backgroundLayerExtra.draw(g, centerX, centerY);

                int listHeight = optionMenuSize * menuItemHeight + (optionMenuSize - 1) * menuItemGap;

                for (int i = 0; i < optionMenuSize; i++) {
                    int d = optionMenuFrames[i];
                    // 第 2 项按开关状态换图
                    if (i == 1) {
                        // The second option swaps art on layer0: 1 uses
                        // optionMenuFrames[optionMenuSize], 0 uses the entry after it. The array
                        // therefore needs optionMenuSize + 2 entries (6).
                        if (layer0 == 1) {
                            d = optionMenuFrames[optionMenuSize];
                        } else if (layer0 == 0) {
                            d = optionMenuFrames[optionMenuSize + 1];
                        }
                    }

                    backgroundLayerExtra.setFrame(d, false, true);
                    backgroundLayerExtra.draw(g, centerX, centerY - listHeight / 2 + (menuItemHeight + menuItemGap) * i);

                    if (i == optionMenuCursor) {
                        cursorSprite.setFrame(5, false, true);
                        cursorSprite.draw(g, centerX,
                                centerY - listHeight / 2 + (menuItemHeight + menuItemGap) * i);
                    }
                }

                leftSoftKey = labelSelect;
                rightSoftKey = labelBack;
            } else if (layer1 == SCREEN_SHOP) {
                backgroundLayerExtra.setFrame(10, false, true);
                backgroundLayerExtra.draw(g, centerX, centerY);

                leftSoftKey = labelSelect;
                rightSoftKey = labelBack;
            } else if (layer1 == SCREEN_SETTINGS) {
                backgroundLayerExtra.setFrame(22, false, true);
                backgroundLayerExtra.draw(g, centerX, centerY);

                int listHeight = settingsMenuSize * menuItemHeight + (settingsMenuSize - 1) * menuItemGap;

                for (int i = 0; i < settingsMenuSize; i++) {
                    backgroundLayerExtra.setFrame(settingsMenuFrames[i], false, true);
                    backgroundLayerExtra.draw(g, centerX, centerY - listHeight / 2 + (menuItemHeight + menuItemGap) * i);

                    if (i == settingsMenuCursor) {
                        cursorSprite.setFrame(5, false, true);
                        cursorSprite.draw(g, centerX,
                                centerY - listHeight / 2 + (menuItemHeight + menuItemGap) * i);
                    }
                }

                leftSoftKey = labelSelect;
                rightSoftKey = labelBack;
            } else if (layer1 == SCREEN_MISSION) {
                backgroundLayerExtra.setFrame(27, false, true);
                backgroundLayerExtra.draw(g, centerX, centerY);

                // Upgrade levels are 1-based, so d is the 0-based index into the requirement and
                // value tables for the current level.
                int d = upgradeLevels[upgradeIndex] - 1;
                int b = upgradeProgress[upgradeIndex];
                int a = upgradeRequirements[upgradeIndex][d];
                // The bar fills in proportion to progress b over the current level's requirement
                // a. a - b below is what still remains.
                int width = FixedMath.multiply(FixedMath.divide(b, a), upgradeBarWidth);

                g.setColor(0xFFBB00);
                g.fillRect(upgradeBarX, upgradeBarY, width, upgradeBarHeight);

                // 高光
                g.setColor(0xFFDD55);
                g.fillRect(upgradeBarX, upgradeBarY, width, 2);
                // 阴影
                g.setColor(0xBB8800);
                g.fillRect(upgradeBarX, upgradeBarY + upgradeBarHeight - 2, width, 2);

                Font.drawNumber(g, numberFont, 1, upgradePoints, pointsX, pointsY, Graphics.TOP | Graphics.LEFT);
                Font.drawNumber(g, numberFont, 1, a - b, remainingX, remainingY, Graphics.TOP | Graphics.LEFT);

                missionTitleBg.draw(g, centerX, centerY);

                backgroundLayerExtra.setFrame(37 + upgradeIndex, false, true);
                backgroundLayerExtra.draw(g, centerX, centerY);

                // 当前等级
                Font.drawNumber(g, numberFont, 1, upgradeLevels[upgradeIndex], upgradeCurrentX, upgradeInfoY,
                        Graphics.TOP | Graphics.LEFT);

                switch (upgradeIndex) {
                    case 0:
                        Font.drawNumber(g, numberFont, 1, world.firstUpgradeValues[d], upgradeCurrentX,
                                upgradeInfoY + upgradeLineGap, Graphics.TOP | Graphics.LEFT);
                        Font.drawNumber(g, numberFont, 1, world.firstUpgradeBase + d * world.firstUpgradeStep,
                                upgradeCurrentX, upgradeInfoY + (upgradeLineGap << 1), Graphics.TOP | Graphics.LEFT);
                        break;

                    case 1:
                        Font.drawNumber(g, numberFont, 1, world.secondUpgradeValues[d], upgradeCurrentX,
                                upgradeInfoY + upgradeLineGap, Graphics.TOP | Graphics.LEFT);
                        // `*` binds tighter than `<<`, so this is base + (d * step) * 2. With d =
                        // 2 and step 5 the result is base + 20. The first upgrade line uses no
                        // doubling.
                        Font.drawNumber(g, numberFont, 1, world.secondUpgradeBase + (d * world.secondUpgradeStep << 1),
                                upgradeCurrentX, upgradeInfoY + (upgradeLineGap << 1), Graphics.TOP | Graphics.LEFT);
                        break;

                    case 2:
                        Font.drawNumber(g, numberFont, 1, world.thirdUpgradeValues[d], upgradeCurrentX,
                                upgradeInfoY + upgradeLineGap, Graphics.TOP | Graphics.LEFT);
                        Font.drawNumber(g, numberFont, 1, world.thirdUpgradeBase + (d * world.thirdUpgradeStep << 1),
                                upgradeCurrentX, upgradeInfoY + (upgradeLineGap << 1), Graphics.TOP | Graphics.LEFT);
                        break;

                    default:
                        break;
                }

                // 未满级时显示下一级数值
                if (upgradeLevels[upgradeIndex] < upgradeRequirements[upgradeIndex].length) {
                    // The next-level column appears only below the top level, where the level is
                    // less than the requirements length. At the top level, d + 1 is never read.
                    completeProgressBg.setFrame(40 + upgradeIndex, false, true);
                    completeProgressBg.draw(g, centerX, centerY);

                    switch (upgradeIndex) {
                        case 0:
                            Font.drawNumber(g, numberFont, 1, world.firstUpgradeValues[d + 1], upgradeNextX,
                                    upgradeInfoY + upgradeLineGap, Graphics.TOP | Graphics.LEFT);
                            Font.drawNumber(g, numberFont, 1, world.firstUpgradeBase + (d + 1) * world.firstUpgradeStep,
                                    upgradeNextX, upgradeInfoY + (upgradeLineGap << 1), Graphics.TOP | Graphics.LEFT);
                            break;

                        case 1:
                            Font.drawNumber(g, numberFont, 1, world.secondUpgradeValues[d + 1], upgradeNextX,
                                    upgradeInfoY + upgradeLineGap, Graphics.TOP | Graphics.LEFT);
                            Font.drawNumber(g, numberFont, 1,
                                    world.secondUpgradeBase + ((d + 1) * world.secondUpgradeStep << 1),
                                    upgradeNextX, upgradeInfoY + (upgradeLineGap << 1), Graphics.TOP | Graphics.LEFT);
                            break;

                        case 2:
                            Font.drawNumber(g, numberFont, 1, world.thirdUpgradeValues[d + 1], upgradeNextX,
                                    upgradeInfoY + upgradeLineGap, Graphics.TOP | Graphics.LEFT);
                            Font.drawNumber(g, numberFont, 1,
                                    world.thirdUpgradeBase + ((d + 1) * world.thirdUpgradeStep << 1),
                                    upgradeNextX, upgradeInfoY + (upgradeLineGap << 1), Graphics.TOP | Graphics.LEFT);
                            break;

                        default:
                            break;
                    }
                }

                leftSoftKey = labelSelect;
                rightSoftKey = labelBack;
            } else if (layer1 == SCREEN_REWARD) {
                backgroundLayerExtra.setFrame(43, false, true);
                backgroundLayerExtra.draw(g, centerX, centerY);

                Font.drawNumber(g, numberFont, 1, hpUpgradeLevel, rewardValueX, rewardValueY,
                        Graphics.TOP | Graphics.LEFT);
                Font.drawNumber(g, numberFont, 1, mpUpgradeLevel, rewardValueX, rewardValueY + rewardLineGap,
                        Graphics.TOP | Graphics.LEFT);
                Font.drawNumber(g, numberFont, 1, bonusUpgradeLevel, rewardValueX,
                        rewardValueY + (rewardLineGap << 1), Graphics.TOP | Graphics.LEFT);

                // 选择光标
                rewardTabSprite.setFrame(6, false, true);
                rewardTabSprite.draw(g, rewardCursorX, rewardCursorY + rewardCursor * rewardCursorGap);

                leftSoftKey = labelSelect;
                rightSoftKey = labelBack;
            } else if (layer1 == SCREEN_BLANK_A || layer1 == SCREEN_BLANK_B || layer1 == STATE_GO_LEVEL_ONLY) {
                // 提示信息框
                g.setColor(0x3F3F3F);
                // These screens share one message box, and the left key is always send.
                g.fillRect(boxX, boxY, screenWidth - (boxX << 1), boxHeight);
                g.setColor(0x1C1C1C);
                g.fillRect(boxX + 1, boxY + 1, screenWidth - (boxX << 1) - 2, boxHeight - 2);
                g.setColor(0x3F3F3F);
                g.fillRect(boxX + 2, boxY + 2, screenWidth - (boxX << 1) - 4, boxHeight - 4);

                g.setClip(boxX + 2, boxY + 4, screenWidth - (boxX << 1) - 4, boxHeight - 8);
                g.setColor(0xFFFFFF);

                leftSoftKey = labelSend;
                Font.drawText(g, messageText, centerX - charWidth * charsPerLine / 2, boxTextY,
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
            } else if (layer1 == SCREEN_MESSAGE) {
                // 短信提示框
                g.setColor(0x3F3F3F);
                g.fillRect(boxX, boxY, screenWidth - (boxX << 1), boxHeight);
                g.setColor(0x1C1C1C);
                g.fillRect(boxX + 1, boxY + 1, screenWidth - (boxX << 1) - 2, boxHeight - 2);
                g.setColor(0x3F3F3F);
                g.fillRect(boxX + 2, boxY + 2, screenWidth - (boxX << 1) - 4, boxHeight - 4);

                g.setClip(boxX + 2, boxY + 4, screenWidth - (boxX << 1) - 4, boxHeight - 8);
                g.setColor(0xFFFFFF);

                // For an unknown messageStep an empty string is drawn with anchor 0.
                String str = "";
                int x = 0;
                int anchor = 0;

                switch (messageStep) {
                    case 0:
                        str = sendingText;
                        x = centerX;
                        anchor = Graphics.TOP | Graphics.HCENTER;
                        break;

                    case 1:
                    // Steps 1 and 2 show the required count, the sent count and the remaining
                    // count (required - sent). For example, 3 required and 1 sent leaves 2.
                    case 2: {
                        // 已发送与还需发送的短信条数
                        String header = new StringBuffer().append(totalPrefix)
                                .append(requiredMessages[purchaseIndex])
                                .append(messageSuffix)
                                .append("\n\n")
                                .toString();
                        // The pieces are joined in a fixed order: total line, blank line, sent
                        // count, remaining count, suffix, continue hint. StringBuffer is used
                        // because CLDC has no StringBuilder.
                        str = new StringBuffer().append(header)
                                .append(sentPrefix)
                                .append(sentMessages[purchaseIndex])
                                .append(remainingPrefix)
                                .append(requiredMessages[purchaseIndex] - sentMessages[purchaseIndex])
                                .append(messageSuffix)
                                .append(continueHint)
                                .toString();

                        x = centerX - charWidth * charsPerLine / 2;
                        anchor = Graphics.TOP | Graphics.LEFT;
                        leftSoftKey = labelSend;
                        break;
                    }

                    case 3:
                        str = sendSuccessText;

                        x = centerX - charWidth * charsPerLine / 2;
                        anchor = Graphics.TOP | Graphics.LEFT;
                        leftSoftKey = labelSelect;
                        break;

                    default:
                        break;
                }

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

                // Back is offered only while more messages can be sent. Sending (step 0) and
                // success (step 3) have no right key.
                if (messageStep == 1 || messageStep == 2) {
                    rightSoftKey = labelBack;
                }
            } else if (layer1 == SCREEN_SCORE) {
                backgroundLayerExtra.setFrame(44, false, true);
                backgroundLayerExtra.draw(g, centerX, centerY);

                equipSprite.setFrame(medalFrames[medalIndex], false, true);
                equipSprite.draw(g, centerX, centerY);

                equipSprite.setFrame(rankTitleFrames[rankTitleIndex], false, true);
                equipSprite.draw(g, centerX, centerY);

                switch (scoreStep) {
                    case 0:
                    case 1:
                        // Rows appear one at a time up to scoreRowsShown and never beyond the
                        // number of row frames.
                        for (int i = 0; i < scoreRowsShown && i < scoreRowFrames.length; i++) {
                            backgroundLayerExtra.setFrame(scoreRowFrames[i], false, true);
                            backgroundLayerExtra.draw(g, centerX, centerY);

                            switch (i) {
                                case 0:
                                    Font.drawNumber(g, numberFont, 1, firstRowDone, 138, 118,
                                            Graphics.TOP | Graphics.RIGHT);
                                    Font.drawNumber(g, numberFont, 1, firstRowTotal, 148, 118,
                                            Graphics.TOP | Graphics.LEFT);
                                    break;

                                case 1:
                                    Font.drawNumber(g, numberFont, 1, secondRowDone, 138, 138,
                                            Graphics.TOP | Graphics.RIGHT);
                                    Font.drawNumber(g, numberFont, 1, secondRowTotal, 148, 138,
                                            Graphics.TOP | Graphics.LEFT);
                                    break;

                                case 2:
                                    Font.drawNumber(g, numberFont, 1, thirdRowValue, 143, 158,
                                            Graphics.TOP | Graphics.HCENTER);
                                    break;

                                case 3:
                                    Font.drawNumber(g, numberFont, 1, fourthRowValue, 143, 178,
                                            Graphics.TOP | Graphics.HCENTER);
                                    break;

                                case 4:
                                    Font.drawNumber(g, numberFont, 1, fifthRowValue, 143, 198,
                                            Graphics.TOP | Graphics.HCENTER);
                                    break;

                                default:
                                    break;
                            }

                            // 每行评级
                            backgroundLayerExtra.setFrame(scoreGradeFrames[rowGrades[i] - 1], false, true);
                            // Grades are 1-based, so grade 1 uses scoreGradeFrames[0]. Each grade
                            // sits in the same 20-pixel row pitch as the numbers above.
                            backgroundLayerExtra.draw(g, centerX, 116 + i * 20);
                        }

                        // 全部行显示完后显示总评
                        if (scoreRowsShown > scoreRowFrames.length) {
                            // The overall grade appears only once scoreRowsShown goes past the row
                            // count. With 5 rows that is at 6.
                            cursorLayer.setFrame(overallGrade - 1, false, true);
                            cursorLayer.draw(g, centerX, centerY);
                        }
                        break;

                    default:
                        break;
                }

                // Select is offered only after the score animation reaches step 1.
                if (scoreStep == 1) {
                    leftSoftKey = labelSelect;
                }
            } else if (layer1 == SCREEN_TITLE) {
                // Steps other than 0 and 1 keep whatever colours the last frame set, because these
                // are fields.
                switch (titleStep) {
                    case 0:
                        titleBackground = 0x000000;
                        titleForeground = 0xFFFFFF;
                        break;

                    case 1:
                        titleBackground = 0xBB0000;
                        titleForeground = 0xFFFFFF;
                        break;

                    default:
                        break;
                }

                g.setColor(titleBackground);
                g.fillRect(0, 0, screenWidth, screenHeight);

                g.setColor(titleForeground);
                // Subtracting half the block height centres wrapped text vertically. Three lines
                // at a lineHeight of 16 start 24 above centerY.
                Font.drawText(g, titleTexts[titleStep], centerX,
                        centerY - lineHeight * Font.countLines(titleTexts[titleStep], charWidth, charsPerLine) / 2,
                        Graphics.TOP | Graphics.HCENTER, charWidth, charsPerLine);
            }

            if (noticeVisible) {
                backgroundLayerExtra.setFrame(62, false, true);
                backgroundLayerExtra.draw(g, centerX, centerY);

                g.setColor(0xFFFFFF);
                Font.drawText(g, noticeText, centerX,
                        centerY - lineHeight * Font.countLines(noticeText, charWidth, charsPerLine) / 2,
                        Graphics.TOP | Graphics.HCENTER, charWidth, charsPerLine);

                // Notices are drawn after the screen content and before the soft keys. Clearing
                // the keys here hides them while a notice is up.
                leftSoftKey = null;
                rightSoftKey = null;
            }

            if (leftNoticeVisible) {
                backgroundLayerExtra.setFrame(63, false, true);
                backgroundLayerExtra.draw(g, centerX, centerY);

                g.setColor(0xFFFFFF);
                Font.drawText(g, noticeText, centerX - charWidth * charsPerLine / 2,
                        centerY - lineHeight * Font.countLines(noticeText, charWidth, charsPerLine) / 2,
                        Graphics.TOP | Graphics.LEFT, charWidth, charsPerLine);

                leftSoftKey = null;
                rightSoftKey = null;
            }

            // The marker is placed from a fixed anchor near the bottom centre plus the offset pair
            // for markerIndex.
            if (markerVisible) {
                rewardTabSprite.setFrame(6, false, true);
                rewardTabSprite.draw(g, centerX - 70 + markerOffsets[markerIndex][0],
                        centerY + 114 + markerOffsets[markerIndex][1]);
            }

            // 左软键
            if (leftSoftKey != null) {
                if (leftSoftKey.equals(labelSelect)) {
                    backgroundLayerExtra.setFrame(3, false, true);
                    backgroundLayerExtra.draw(g, 0, screenHeight);
                } else if (leftSoftKey.equals(labelConfirm)) {
                    backgroundLayerExtra.setFrame(1, false, true);
                    backgroundLayerExtra.draw(g, 0, screenHeight);
                } else if (leftSoftKey.equals(labelBuy)) {
                    backgroundLayerExtra.setFrame(68, false, true);
                    backgroundLayerExtra.draw(g, 0, screenHeight);
                } else if (leftSoftKey.equals(labelSend)) {
                    backgroundLayerExtra.setFrame(69, false, true);
                    backgroundLayerExtra.draw(g, 0, screenHeight);
                }
            }

            // 右软键
            if (rightSoftKey != null) {
                if (rightSoftKey.equals(labelBack)) {
                    backgroundLayerExtra.setFrame(4, false, true);
                    backgroundLayerExtra.draw(g, screenWidth, screenHeight);
                } else if (rightSoftKey.equals(labelSkip)) {
                    backgroundLayerExtra.setFrame(67, false, true);
                    backgroundLayerExtra.draw(g, screenWidth, screenHeight);
                } else if (rightSoftKey.equals(labelCancel)) {
                    backgroundLayerExtra.setFrame(2, false, true);
                    backgroundLayerExtra.draw(g, screenWidth, screenHeight);
                }
            }
        } else if (mode == MODE_STAGE) {
            // 关卡模式
            leftSoftKey = labelMenu;
            // These are the stage defaults. The pause menu and the alert override them below,
            // before any soft-key art is drawn.
            rightSoftKey = labelPause;
            // The world is drawn first, so every HUD element below paints over it.
            world.draw(g);

            if (pauseMenuVisible) {
                backgroundLayerExtra.setFrame(61, false, true);
                backgroundLayerExtra.draw(g, centerX, centerY);

                leftSoftKey = labelConfirm;
                rightSoftKey = labelCancel;
            }

            if (alertShown) {
                backgroundLayerExtra.setFrame(65, false, true);
                backgroundLayerExtra.draw(g, centerX, centerY);

                leftSoftKey = labelConfirm;
                rightSoftKey = labelCancel;
            }

            // 教学提示
            if (tutorialActive && tutorialVisible) {
                switch (tutorialStep) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        // Steps 1–4 draw frames 0–3 at the player's screen position, which is
                        // world position minus camera plus view offset.
                        tutorialSprite.setFrame(tutorialStep - 1, false, true);
                        tutorialSprite.draw(g, player.x - world.cameraX + world.offsetX,
                                player.y - world.cameraY + world.offsetY);
                        break;

                    // Later steps draw a fixed frame at the bottom centre. Steps not listed draw
                    // nothing.
                    case 5:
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
                backgroundLayerExtra.setFrame(66, false, true);
                backgroundLayerExtra.draw(g, player.x - world.cameraX + world.offsetX,
                        player.y - world.cameraY + world.offsetY - 80);

                // Adding 1 after whole-second division makes the count round up: 2500 ms shows 3,
                // and 0–999 ms shows 1.
                Font.drawNumber(g, numberFont, 1, countdownMillis / 1000 + 1,
                        player.x - world.cameraX + world.offsetX - 40,
                        player.y - world.cameraY + world.offsetY - 92, Graphics.TOP | Graphics.HCENTER);
            }

            // 首领血条
            if (bossBarVisible) {
                // Boss bar width doubles once per tier above the first: tier 1 gives 45, tier 2
                // gives 90, tier 3 gives 180 and tier 4 gives 360. bossTier must stay in 1..4,
                // because it also indexes the four-entry bossBarFrames.
                bossBarMaxWidth = 45;
                for (int i = 0; i < bossTier - 1; i++) {
                    bossBarMaxWidth <<= 1;
                }

                hudSprite.setFrame(bossBarFrames[bossTier - 1], false, true);
                hudSprite.draw(g, centerX, centerY);

                int bossWidth;
                // The boss width is recomputed only when bossHp or bossMaxHp changes, and it is
                // capped at the tier width.
                if (cachedBossHp == bossHp && cachedBossMaxHp == bossMaxHp) {
                    bossWidth = cachedBossWidth;
                } else {
                    int step = FixedMath.divide(bossMaxHp, bossBarMaxWidth);
                    if ((bossWidth = FixedMath.divide(bossHp, step)) > bossBarMaxWidth) {
                        bossWidth = bossBarMaxWidth;
                    }

                    cachedBossHp = bossHp;
                    cachedBossMaxHp = bossMaxHp;
                    cachedBossWidth = bossWidth;
                }

                if (bossHp > 0) {
                    g.setColor(0xFF2233);
                    // The boss bar fills leftward from bossBarRight, unlike the player bars, which
                    // fill rightward from their X.
                    g.fillRect(bossBarRight - bossWidth, bossBarY, bossWidth, barHeight);

                    g.setColor(0xFF5544);
                    g.fillRect(bossBarRight - bossWidth, bossBarY, bossWidth, 2);
                    g.setColor(0xCC2200);
                    g.fillRect(bossBarRight - bossWidth, bossBarY + barHeight - 2, bossWidth, 2);
                }

                // Once closing, the bar stays for bossBarCloseDelay (2000 ms) after
                // bossBarCloseTime and then hides itself. The name is not drawn while it closes.
                if (bossBarClosing) {
                    if (System.currentTimeMillis() - bossBarCloseTime > bossBarCloseDelay) {
                        bossBarVisible = false;
                        bossBarClosing = false;
                    }
                } else {
                    g.setColor(0xFFFFFF);
                    g.drawString(bossName, bossNameX, bossNameY, Graphics.TOP | Graphics.RIGHT);
                }

                hudOverlaySprite.setFrame(bossIconFrame, false, true);
                hudOverlaySprite.draw(g, centerX, centerY);
            }

            // 血条背景随等级加长
            if (hpUpgradeLevel <= 10) {
                // The HP bar grows by 22 pixels for every two upgrade levels. Levels 0–1 give 35,
                // 2–3 give 57, and 10 gives 145. level / 2 then runs 0..5, which matches the six
                // entries of hpBarFrames.
                hpBarMaxWidth = 35 + hpUpgradeLevel / 2 * 22;
                hudSprite.setFrame(hpBarFrames[hpUpgradeLevel / 2], false, true);
                hudSprite.draw(g, centerX, centerY);
            } else {
                // Above level 10 the width stays at the level-10 value of 145 and the last frame
                // is used, so the frame index can never pass 5.
                hpBarMaxWidth = 145;
                hudSprite.setFrame(hpBarFrames[5], false, true);
                hudSprite.draw(g, centerX, centerY);
            }

            // 蓝条背景随等级加长
            if (mpUpgradeLevel <= 10) {
                // Same rule as the HP bar: 35 + 22 for every two levels, with frames 0..5 of
                // mpBarFrames up to level 10.
                mpBarMaxWidth = 35 + mpUpgradeLevel / 2 * 22;
                hudSprite.setFrame(mpBarFrames[mpUpgradeLevel / 2], false, true);
                hudSprite.draw(g, centerX, centerY);
            } else {
                mpBarMaxWidth = 145;
                hudSprite.setFrame(mpBarFrames[5], false, true);
                hudSprite.draw(g, centerX, centerY);
            }

            hudSprite.setFrame(13, false, true);
            hudSprite.draw(g, centerX, centerY);

            // 数值不变时沿用缓存的宽度
            int eX = 0;

            // The width is recomputed only when hp or maxHp has changed since the last frame.
            // Otherwise the cached width is reused.
            if (cachedHp == player.hp && cachedMaxHp == player.stats.maxHp) {
                eX = cachedHpWidth;
            } else {
                int eX2;
                // When the per-pixel step is not positive, eX keeps its initial 0 and no HP width
                // is computed.
                if ((eX2 = FixedMath.divide(player.stats.maxHp, hpBarMaxWidth)) > 0) {
                    eX = FixedMath.divide(player.hp, eX2);
                }
                // The width is capped at the current bar length, so hp above maxHp never overruns
                // the frame art.
                if (eX > hpBarMaxWidth) {
                    eX = hpBarMaxWidth;
                }

                cachedHp = player.hp;
                cachedMaxHp = player.stats.maxHp;
                cachedHpWidth = eX;
            }

            // The fill is skipped at 0 hp, so a zero or negative hp leaves the bar empty.
            if (player.hp > 0) {
                g.setColor(0xFF2233);
                g.fillRect(hpBarX, hpBarY, eX, barHeight);

                g.setColor(0xFF5544);
                g.fillRect(hpBarX, hpBarY, eX, 2);
                g.setColor(0xCC2200);
                g.fillRect(hpBarX, hpBarY + barHeight - 2, eX, 2);
            }

            // The MP cache follows the same rule as HP and is keyed on mp and maxMp.
            if (cachedMp == player.mp && cachedMaxMp == player.stats.maxMp) {
                eX = cachedMpWidth;
            } else {
                int eX2;
                if ((eX2 = FixedMath.divide(player.stats.maxMp, mpBarMaxWidth)) > 0) {
                    eX = FixedMath.divide(player.mp, eX2);
                }

                if (eX > mpBarMaxWidth) {
                    eX = mpBarMaxWidth;
                }

                cachedMp = player.mp;
                cachedMaxMp = player.stats.maxMp;
                cachedMpWidth = eX;
            }

            if (player.mp > 0) {
                g.setColor(0x2233FF);
                g.fillRect(mpBarX, mpBarY, eX, barHeight);

                g.setColor(0x3388FF);
                g.fillRect(mpBarX, mpBarY, eX, 2);
                g.setColor(0x0022CC);
                g.fillRect(mpBarX, mpBarY + barHeight - 2, eX, 2);
            }

            // 时间条
            if (cachedTimeLeft == timeRemaining / 1000L && cachedTimeLimit == timeLimit / 1000L) {
                eX = cachedTimeWidth;
            } else if (timeRemaining > 0L && timeLimit > 0L) {
                // Time values are compared and cached in whole seconds, so the time bar is
                // recomputed at most once per second of change.
                int remaining = (int) timeRemaining / 1000;
                int limit;
                if ((eX = FixedMath.divide(remaining,
                        FixedMath.divide(limit = (int) timeLimit / 1000, timeBarMaxWidth))) > timeBarMaxWidth) {
                    eX = timeBarMaxWidth;
                }

                cachedTimeLeft = remaining;
                cachedTimeLimit = limit;
                cachedTimeWidth = eX;
            } else {
                // When either time is not positive, the cache is set to zero so the next positive
                // values force a recompute.
                cachedTimeLeft = 0;
                cachedTimeLimit = 0;
                cachedTimeWidth = 0;
            }

            // The time bar is drawn only while at least one whole second remains.
            if (timeRemaining / 1000L > 0L) {
                g.setColor(0xFFBB00);
                g.fillRect(timeBarX, timeBarY, eX, barHeight);

                g.setColor(0xFFDD55);
                g.fillRect(timeBarX, timeBarY, eX, 2);
                g.setColor(0xBB8800);
                g.fillRect(timeBarX, timeBarY + barHeight - 2, eX, 2);
            }

            hudOverlaySprite.setFrame(0, false, true);
            hudOverlaySprite.draw(g, centerX, centerY);

            if (indicatorVisible) {
                // The indicator sits one and a half icon widths plus a gap and 1 pixel in from the
                // right edge.
                world.drawIndicator(g, screenWidth - (world.iconWidth + world.iconGap + world.iconWidth / 2 + 1),
                        world.iconHeight + world.iconGap + world.iconHeight / 2 + 1);
            }

            // 连击数
            if (comboCount > 2) {
                // The combo appears from 3 hits up, stacked below three icon rows and two gaps.
                Font.drawNumber(g, comboFont, 2, comboCount, screenWidth - 46,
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

            // The gold/key panel and status icons are shown only when no pause menu, alert, notice
            // or tutorial is over the stage.
            if (!pauseMenuVisible && !alertShown && !noticeVisible && !leftNoticeVisible && !tutorialActive) {
                hudSprite.setFrame(0, false, true);
                hudSprite.draw(g, centerX, centerY);

                counterFont.setFrame(10, false, true);
                counterFont.draw(g, centerX, centerY);

                // 金币与钥匙数量
                Font.drawNumber(g, counterFont, 0, goldCount, goldX, goldY, Graphics.TOP | Graphics.RIGHT);
                Font.drawNumber(g, counterFont, 0, keyCount, keyX, keyY, Graphics.TOP | Graphics.RIGHT);

                if (showFirstStatusIcon) {
                    firstStatusIcon.draw(g, centerX, centerY);
                }

                if (showSecondStatusIcon) {
                    secondStatusIcon.draw(g, centerX, centerY);
                }

                if (showThirdStatusIcon) {
                    thirdStatusIcon.draw(g, centerX, centerY);
                }

                if (showFourthStatusIcon) {
                    fourthStatusIcon.draw(g, centerX, centerY);
                }
            }

            // Stage soft keys are hidden while a notice or the tutorial is active.
            if (!noticeVisible && !leftNoticeVisible && !tutorialActive) {
                if (leftSoftKey != null) {
                    if (leftSoftKey.equals(labelMenu)) {
                        hudSprite.setFrame(18, false, true);
                        hudSprite.draw(g, 0, screenHeight);
                    } else if (leftSoftKey.equals(labelConfirm)) {
                        backgroundLayerExtra.setFrame(1, false, true);
                        backgroundLayerExtra.draw(g, 0, screenHeight);
                    }
                }

                if (rightSoftKey != null) {
                    if (rightSoftKey.equals(labelPause)) {
                        hudSprite.setFrame(19, false, true);
                        hudSprite.draw(g, screenWidth, screenHeight);
                    } else if (rightSoftKey.equals(labelCancel)) {
                        backgroundLayerExtra.setFrame(2, false, true);
                        backgroundLayerExtra.draw(g, screenWidth, screenHeight);
                    }
                }
            }

            // 滚动消息，环形缓冲
            if (logHead != logTail) {
                g.setColor(0xFFFFFF);
                // logLines is a ring buffer. logHead is the oldest entry, logTail is one past the
                // newest, and head == tail means it is empty. The buffer shows at most logRows
                // lines and stops early at the tail.
                for (int i = 0; i < logRows; i++) {
                    int ext = 0;
                    // The index wraps by subtracting the length only once. With head 8 and i = 3,
                    // 11 becomes slot 1. This keeps the index in range only while logRows is no
                    // larger than logLines.length (10).
                    if (logHead + i > logLines.length - 1) {
                        ext = -logLines.length;
                    }

                    if (logHead + i + ext == logTail) {
                        break;
                    }

                    g.drawString(logLines[logHead + i + ext], logX, logY + logLineHeight * i,
                            Graphics.TOP | Graphics.LEFT);
                }

                // Only the oldest line is timed. Once it is older than logDuration, the head moves
                // on by one slot per repaint and wraps from 10 back to 0, so newer lines scroll up
                // as older ones expire.
                if (System.currentTimeMillis() - logTimes[logHead] > logDuration) {
                    logHead++;
                    if (logHead == logLines.length) {
                        logHead = 0;
                    }
                }
            }

            // 对话框
            if (gameState == STATE_DIALOG && dialogStep == 2) {
                backgroundLayerExtra.setFrame(64, false, true);
                backgroundLayerExtra.draw(g, centerX, centerY);

                int a22 = dialogTextY;

                if (world.dialogs[dialogIndex].portrait > 0 && dialogPortrait != null) {
                    dialogPortrait.draw(g, centerX, centerY);
                }

                // Typewriter effect. The same text is drawn once per visible row, and each row is
                // clipped to dialogVisibleChars columns. With charsPerLine 10 and 14 visible
                // characters, row one shows 10 characters and row two shows 4.
                g.setColor(0xFFFFFF);

                // 逐字显示：第一行
                g.setClip(centerX - charWidth * charsPerLine / 2, a22, charWidth * dialogVisibleChars, lineHeight);
                // dialogScroll moves the text up whole lines while the clip stays on the two rows
                // at dialogTextY, so later lines scroll into the same window.
                dialogLineCount = Font.drawText(g, world.dialogs[dialogIndex].text,
                        centerX - charWidth * charsPerLine / 2, a22 - dialogScroll * lineHeight,
                        Graphics.TOP | Graphics.LEFT, charWidth, charsPerLine);

                // 逐字显示：第二行
                if (dialogVisibleChars > charsPerLine) {
                    // The second row is clipped one lineHeight lower and only reveals characters
                    // beyond the first row's width.
                    g.setClip(centerX - charWidth * charsPerLine / 2, a22 + lineHeight,
                            charWidth * (dialogVisibleChars - charsPerLine), lineHeight);
                    dialogLineCount = Font.drawText(g, world.dialogs[dialogIndex].text,
                            centerX - charWidth * charsPerLine / 2, a22 - dialogScroll * lineHeight,
                            Graphics.TOP | Graphics.LEFT, charWidth, charsPerLine);
                }

                // The clip must go back to full screen before the notices and the fade are drawn,
                // or they would be cut to the last dialog row.
                g.setClip(0, 0, screenWidth, screenHeight);
            }

            if (noticeVisible) {
                backgroundLayerExtra.setFrame(62, false, true);
                backgroundLayerExtra.draw(g, centerX, centerY);

                g.setColor(0xFFFFFF);
                Font.drawText(g, noticeText, centerX,
                        centerY - lineHeight * Font.countLines(noticeText, charWidth, charsPerLine) / 2,
                        Graphics.TOP | Graphics.HCENTER, charWidth, charsPerLine);

                // In stage mode the soft keys are already drawn by this point. Clearing them only
                // affects whatever reads these fields later.
                leftSoftKey = null;
                rightSoftKey = null;
            }

            if (leftNoticeVisible) {
                backgroundLayerExtra.setFrame(63, false, true);
                backgroundLayerExtra.draw(g, centerX, centerY);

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
            // last frame. fadeDone is set for other code to poll.
            if (System.currentTimeMillis() - fadeStart > fadeDuration) {
                fadeActive = false;
                fadeText = false;
                fadeDone = true;
            }

            // The fade is drawn after both modes, so it covers every menu, HUD and soft key.
            g.setColor(fadeColor);
            g.fillRect(0, 0, screenWidth, screenHeight);

            if (fadeText) {
                g.setColor(fadeTextColor);
                Font.drawText(g, fadeTexts[fadeTextIndex], centerX,
                        centerY - lineHeight * Font.countLines(fadeTexts[fadeTextIndex], charWidth, charsPerLine) / 2,
                        Graphics.TOP | Graphics.HCENTER, charWidth, charsPerLine);
            }
        }

        g.setColor(0xFFFFFF);
    }
}
