package ranger;

import engine.anim.data.Button;
import javax.microedition.lcdui.Canvas;

/**
 * Game canvas whose run loop reads inputFlags, drives the guide and dialog prompts, steps the
 * world and player, and paces frames to frameMillis.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static GameCanvas instance;
    public World world;
    public Player player;
    private boolean running;
    public Loader loader;
    private int frameCount2;
    private static int STATE_MENU;
    private static int STATE_GAME;
    public int score;
    private static int SCREEN_EQUIP;
    private static int SCREEN_SETTINGS;
    public static final int MODE_MENU;
    public int stage;
    public int difficulty = 3;
    public Button bgSprite;
    public Panel fontSprite;
    public Button bannerFile;
    public Panel bannerLayer;
    public Panel confirmPanel;
    public Panel frameQ;
    public Panel iconSpriteB;
    private Panel layerDf;
    private Panel layerDg;
    private Panel layerDh;
    private Panel hintPanel;
    private boolean flagDj;
    private boolean flagDk;
    private boolean flagDl;
    private boolean autoSave;
    public Button addImages;
    public Button equipButton;
    public Button cursorFile;
    public Panel cursorLayer;
    public int mode;
    public int frameCount;
    public int rewardIndex;
    public int stageNo = 1;
    public int coins;
    public int[] buttonCodes;
    public int gold;
    public int counterM;
    public int counterN;
    public int counterO;
    public int bestScore;
    public static final int MODE_GAME;
    private static int idIcon;
    public static final int BEST_SCORE_KEY;
    public int playSeconds;
    /**
     * Bitmask of pending keys. Prompts zero the whole mask to swallow input, while the action
     * chain clears single bits it consumes.
     */
    public int inputFlags;
    public boolean flashExpired;
    public String[] logLines = new String[10];
    public long[] logTimes = new long[10];
    public boolean loaded;
    public long loadTime;
    public int expNext;
    public boolean ready;
    public boolean hasSave;
    public boolean hasRank;
    public long rankTime;
    public int expCurrent;
    public boolean showHelp;
    public boolean showInfo;
    public int expMax;
    public boolean levelStarting;
    public boolean levelLoading;
    public boolean guideStarting;
    public String currentTitle;
    public long bestTime;
    public long bestScore2;
    private int barX;
    private int barY;
    public Button backgroundLayer;
    public Panel backgroundLayerExtra;
    public boolean effectPendingA;
    public Panel comboFrame10;
    public boolean effectPendingB;
    public Panel aboutPanel;
    public boolean effectPendingC;
    public Panel comboFrame12;
    private Dialog painter;
    private int playerHp;
    private int playerMp;
    public boolean alive;
    public boolean fadeDone;
    public boolean active;
    public int attackPower;
    public int defensePower;
    private int magicPower;
    private int dodgeChance;
    public int blockChance;
    private int lastIndex;
    public int expGain;
    public long timeoutStart;
    private long bulletTime;
    private long bulletTimeEnd;
    public int bulletY;
    public int bulletDir;
    public Button rewardButton;
    public Panel rewardPanel;
    public boolean guideActive;
    private boolean fadeActive2;
    /**
     * Exact inputFlags values allowed through while a guide step's filter is active.
     */
    private int[] fadeKeys;
    private boolean fadeRunning;
    /**
     * Zero until the first permitted action of the current guide step, and the step's clock after
     * that.
     */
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
    private static int dialogOffset;
    private int buffIndex;
    public int guildLevel;
    public boolean alertShown;
    private int mailDraft;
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
     * Main loop. Each pass handles input, updates game state, repaints or idles, and then waits
     * out the rest of the frame budget.
     */
    public final void run() {
        try{
            while (running) {
                if (frameCount2 == STATE_GAME) {
                    frameStart = System.currentTimeMillis();
                    // lastFrameEnd starts at zero, so on the first pass frameTime equals the full
                    // clock reading.
                    frameTime = System.currentTimeMillis() - lastFrameEnd;

                    //หน้าอธิบาย
                    if (guideStarting) {
                        // In each prompt below, 131072 accepts and 262144 declines. Any other
                        // input is zeroed, so nothing reaches the action chain while the prompt is
                        // up.
                        if ((inputFlags & 131072) != 0) {
                            inputFlags &= ~131072;
                            guideStarting = false;
                            guideActive = true;
                            rankLevel = 1;
                            // rankLevel is 1-based. helpTexts needs at least rankLevel entries, so
                            // moving on from step 26 reads index 26.
                            currentTitle = helpTexts[rankLevel - 1];
                            levelStarting = true;
                            try {
                                rewardButton = Button.load(new StringBuffer().append(resourcePath).append("guide.anu").
                                                                toString(), false, ResourceLoader.get());
                                rewardPanel = new Panel(rewardButton, 0, 0);
                            } catch (Exception err) {
                            }
                        } else if ((inputFlags & 262144) != 0) {
                            inputFlags &= ~262144;
                            guideStarting = false;
                            guideActive = false;
                        } else {
                            inputFlags = 0;
                        }
                    }
                    if (alertShown) {
                        if ((inputFlags & 131072) != 0) {
                            inputFlags &= ~131072;
                            alertShown = false;
                            mailDraft = 0;
                            tickTimer(90513);
                        } else if ((inputFlags & 262144) != 0) {
                            inputFlags &= ~262144;
                            alertShown = false;
                            mailDraft = 1;
                            tickTimer(90514);
                        } else {
                            inputFlags = 0;
                        }
                    }



                    if (levelStarting) {
                        if (((inputFlags & 1024) != 0) || ((inputFlags & 16) != 0)) {
                            inputFlags &= ~1024;
                            inputFlags &= ~16;
                            levelStarting = false;
                            // The listed fade steps restrict input to fadeKeys until fadeDuration2
                            // ms after the first permitted action. Steps that only increment move
                            // straight to the next text. Any rankLevel not listed simply closes
                            // the prompt.
                            switch (rankLevel) {
                                case 1:
                                    fadeActive2 = true;
                                    fadeKeys = new int[] {128, 1};
                                    fadeRunning = true;
                                    fadeStart3 = 0L;
                                    fadeDuration2 = 250L;
                                    break;
                                case 2:
                                    fadeActive2 = true;
                                    fadeKeys = new int[] {8192, 2};
                                    fadeRunning = true;
                                    fadeStart3 = 0L;
                                    fadeDuration2 = 250L;
                                    break;
                                case 3:
                                    fadeActive2 = true;
                                    fadeKeys = new int[] {512, 4};
                                    fadeRunning = true;
                                    fadeStart3 = 0L;
                                    fadeDuration2 = 250L;
                                    break;
                                case 4:
                                    fadeActive2 = true;
                                    fadeKeys = new int[] {2048, 8};
                                    fadeRunning = true;
                                    fadeStart3 = 0L;
                                    fadeDuration2 = 250L;
                                    break;
                                case 5:
                                    fadeActive2 = true;
                                    fadeKeys = new int[] {1024, 16, 128, 1, 8192, 2, 512, 4, 2048, 8};
                                    fadeRunning = true;
                                    fadeStart3 = 0L;
                                    fadeDuration2 = 5000L;
                                    break;
                                case 7:
                                    rankLevel++;
                                    currentTitle = helpTexts[rankLevel - 1];
                                    levelStarting = true;
                                    break;
                                case 8:
                                    fadeActive2 = true;
                                    fadeKeys = new int[] {16384, 128, 1, 8192, 2, 512, 4, 2048, 8};
                                    fadeRunning = true;
                                    fadeStart3 = 0L;
                                    fadeDuration2 = 5000L;
                                    break;
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                    rankLevel++;
                                    currentTitle = helpTexts[rankLevel - 1];
                                    levelStarting = true;
                                    break;
                                case 15:
                                    fadeActive2 = true;
                                    fadeKeys = new int[] {64, 1024, 16, 128, 1, 8192, 2, 512, 4, 2048, 8};
                                    fadeRunning = true;
                                    fadeStart3 = 0L;
                                    fadeDuration2 = 1000L;
                                    break;
                                case 16:
                                case 17:
                                case 18:
                                case 19:
                                    rankLevel++;
                                    currentTitle = helpTexts[rankLevel - 1];
                                    levelStarting = true;
                                    break;
                                case 20:
                                    fadeActive2 = true;
                                    fadeKeys = new int[] {4096, 1024, 16, 128, 1, 8192, 2, 512, 4, 2048, 8};
                                    fadeRunning = true;
                                    fadeStart3 = 0L;
                                    fadeDuration2 = 5000L;
                                    break;
                                case 21:
                                    fadeActive2 = true;
                                    fadeKeys = new int[] {32768};
                                    fadeRunning = true;
                                    fadeStart3 = 0L;
                                    fadeDuration2 = 500L;
                                    break;
                                case 22:
                                    fadeActive2 = true;
                                    fadeKeys = new int[] {65536};
                                    fadeRunning = true;
                                    fadeStart3 = 0L;
                                    fadeDuration2 = 500L;
                                    break;
                                case 23:
                                case 24:
                                case 25:
                                case 26:
                                    rankLevel++;
                                    currentTitle = helpTexts[rankLevel - 1];
                                    levelStarting = true;
                                    break;
                            }
                        } else {
                            inputFlags = 0;
                        }
                    }

                    if (levelLoading) {
                        if (((inputFlags & 1024) != 0) || ((inputFlags & 16) != 0)) {
                            inputFlags &= ~1024;
                            inputFlags &= ~16;
                            levelLoading = false;
                        } else {
                            inputFlags = 0;
                        }
                    }

                    // only the keys expected by the current guide step pass through
                    if (fadeActive2) {
                        boolean flag = false;
                        for (int i = 0; i < fadeKeys.length; i++) {
                            // The whole mask must equal one listed value, not merely contain it.
                            // Two keys held together never pass, even when both are listed, and
                            // anything not listed is dropped for this frame.
                            if (inputFlags == fadeKeys[i]) {
                                flag = true;
                                break;
                            }

                        }

                        if (!flag) {
                            inputFlags = 0;
                        }

                        if (fadeRunning) {
                            rewardPanel.update();
                            if (fadeStart3 > 0L && System.currentTimeMillis() - fadeStart3 > fadeDuration2) {
                                fadeActive2 = false;
                                fadeRunning = false;
                                // Only steps 1–4, 21 and 22 advance by themselves when the timer
                                // runs out. For steps 5, 8, 15 and 20 the key filter lifts and no
                                // next step is queued here.
                                switch (rankLevel) {
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 21:
                                    case 22:
                                        rankLevel++;
                                        currentTitle = helpTexts[rankLevel - 1];
                                        levelStarting = true;
                                        break;
                                }
                            }
                        }
                    }



                    // State 8 drops all input for the frame. This runs after the guide filters, so
                    // it overrides any key they let through.
                    if (player.state == 8) {
                        inputFlags = 0;
                    }

                    if (bestScore == BEST_SCORE_KEY) {
                        if (coins == 2) {
                            int count = 0;
                            if (blockChance == dodgeChance - 1) {
                                count = 1;
                            } else {
                                count = 2;
                            }
                            if (!rankSorted) {
                                // Reveals one more unit every rankBase ms up to dialogOffset *
                                // count. The last page (blockChance == dodgeChance - 1) uses half
                                // the limit. Example: dialogOffset 20 on a middle page reveals 40
                                // steps.
                                if (rankSize < dialogOffset * count) {
                                    if (System.currentTimeMillis() - rankScore > rankBase) {
                                        rankScore = System.currentTimeMillis();
                                        rankSize++;
                                    }
                                } else {
                                    rankSorted = true;
                                }
                            }
                            if (((inputFlags & 1024) != 0) || ((inputFlags & 16) != 0)) {
                                inputFlags &= ~1024;
                                inputFlags &= ~16;
                                // The first confirm on a partly revealed page shows it fully.
                                // Later confirms turn the page by lastIndex, or close the sequence
                                // when no further page fits below dodgeChance.
                                if (!rankSorted) {
                                    rankSorted = true;
                                    rankSize = dialogOffset * count;
                                } else if (blockChance + lastIndex < dodgeChance) {
                                    blockChance += lastIndex;
                                    rankSorted = false;
                                    rankSize = 0;
                                    rankScore = System.currentTimeMillis();
                                } else {
                                    // Closing clears the paging state. It also drops both
                                    // background references before System.gc(), so their images
                                    // can be reclaimed.
                                    blockChance = 0;
                                    coins = 0;
                                    alive = true;
                                    backgroundLayer = null;
                                    backgroundLayerExtra = null;
                                    System.gc();
                                }
                            }
                        }
                        // All remaining input is swallowed while this mode is active, so the
                        // action chain below never fires here.
                        inputFlags = 0;
                    }

                    // Only the first matching bit in this chain is handled each frame, in the
                    // order written. The movement and attack bits (1024/16, 128/1, 8192/2, 512/4,
                    // 2048/8) are never cleared here, so they act again on every frame they stay
                    // set. The later bits are cleared on use, so they act once per press.
                    if ((inputFlags & 131072) != 0) {
                        inputFlags &= ~131072;
                        pauseGame();
                        selectItem(SCREEN_EQUIP, 0);
                        // Music is stopped only when mode is 1 and the music player reports state
                        // 400.
                        if (mode == 1 && loader.musicPlayer.getState() == 400) {
                            loader.stopMusic();
                        }
                    }

                    else if ((inputFlags & 262144) != 0) {
                        inputFlags &= ~262144;
                        pauseGame();
                        selectItem(SCREEN_SETTINGS, 0);
                        if (mode == 1 && loader.musicPlayer.getState() == 400) {
                            loader.stopMusic();
                        }
                    }

                    else if (((inputFlags & 1024) != 0) || ((inputFlags & 16) != 0)) {
                        // Entering state 11 clears released, so the check just below cannot fire
                        // on the same frame.
                        if ((player.state == 1) || (player.state == 2)) {
                            player.state = 11;
                            player.stateReady = false;

                                player.resetAnimation(0, 0);

                            player.released = false;
                            player.blocked = false;
                        }
                        // released is set only on a frame with no input (see the idle branch).
                        // Jumping past lastFrame therefore needs a release followed by a second
                        // press.
                        if ((player.state == 11) && (player.released) && (!player.blocked)) {
                            player.frame = player.lastFrame + 1;
                        }

                        // fadeStart3 of zero means the step timer has not started. The first
                        // handled action starts it, so fadeDuration2 counts from that press, not
                        // from when the step opened.
                        if (guideActive && fadeActive2 && fadeRunning && fadeStart3 == 0L) {
                            fadeStart3 = System.currentTimeMillis();
                        }
                    }

                    else if (((inputFlags & 128) != 0) || ((inputFlags & 1) != 0)) {
                        // Direction changes start only from state 1. State 2 falls back to 1 on
                        // the first frame with no input.
                        if (player.state == 1) {
                            player.direction = 4;
                            player.action = 5;
                            player.animation = 4;
                            player.state = 2;
                            player.stateReady = false;
                        }
                        if (guideActive && fadeActive2 && fadeRunning && fadeStart3 == 0L) {
                            fadeStart3 = System.currentTimeMillis();
                        }
                    }

                    else if (((inputFlags & 8192) != 0) || ((inputFlags & 2) != 0)) {
                        if (player.state == 1) {
                            player.direction = 3;
                            player.action = 5;
                            player.animation = 3;
                            player.state = 2;
                            player.stateReady = false;
                        }
                        if (guideActive && fadeActive2 && fadeRunning && fadeStart3 == 0L) {
                            fadeStart3 = System.currentTimeMillis();
                        }
                    }

                    else if (((inputFlags & 512) != 0) || ((inputFlags & 4) != 0)) {
                        // In state 14 the weapon is queued rather than started.
                        if (player.state == 1) {
                            player.weapon = 2;
                            player.action = 2;
                            player.animation = 6;
                            player.activeWeapon = player.weapon;
                            player.state = 2;
                            player.stateReady = false;
                        } else if (player.state == 14) {
                            player.weapon = 2;
                            player.action = 2;
                            player.animation = 6;
                            player.queuedWeapon = 2;
                        }
                        if (guideActive && fadeActive2 && fadeRunning && fadeStart3 == 0L) {
                            fadeStart3 = System.currentTimeMillis();
                        }
                    }

                    else if (((inputFlags & 2048) != 0) || ((inputFlags & 8) != 0)) {
                        if (player.state == 1) {
                            player.weapon = 1;
                            player.action = 1;
                            player.animation = 6;
                            player.activeWeapon = player.weapon;
                            player.state = 2;
                            player.stateReady = false;
                        } else if (player.state == 14) {
                            player.weapon = 1;
                            player.action = 1;
                            player.animation = 6;
                            player.queuedWeapon = 1;
                        }
                        if (guideActive && fadeActive2 && fadeRunning && fadeStart3 == 0L) {
                            fadeStart3 = System.currentTimeMillis();
                        }
                    }

                    else if (((inputFlags & 64) != 0)) {
                        inputFlags &= ~64;
                        if (rankShown) {
                            rankShown = false;
                        } else{
                            rankShown = true;
                        }
                        if (guideActive && fadeActive2 && fadeRunning && fadeStart3 == 0L) {
                            fadeStart3 = System.currentTimeMillis();
                        }
                    }

                    else if (((inputFlags & 4096) != 0)) {
                        inputFlags &= ~4096;
                        if ((player.state == 1) || (player.state == 2) || (player.state == 3) || (player.state == 11) ||
                                (player.state == 14)) {
                            // buttonCodes[1] is a 1-based index into turretCosts, and a value of 0
                            // would throw and end the loop. Mana is spent only when it covers the
                            // cost. Allowed states include 14 but not 12 or 13.
                            if (player.mana >= world.turretCosts[buttonCodes[1] - 1]) {
                                player.mana -= world.turretCosts[buttonCodes[1] - 1];
                                updateFlags();
                                player.state = 13;
                                player.stateReady = false;
                                player.resetAnimation(0, 0);
                                bulletY++;
                            }
                        }
                        if (guideActive && fadeActive2 && fadeRunning && fadeStart3 == 0L) {
                            fadeStart3 = System.currentTimeMillis();
                        }
                    }

                    else if (((inputFlags & 16384) != 0)) {
                        inputFlags &= ~16384;
                        if ((player.state == 1) || (player.state == 2) || (player.state == 3) || (player.state == 11) ||
                                (player.state == 13)) {
                            // buttonCodes[2] is a 1-based index into bombCosts. Allowed states
                            // include 13 but not 12 or 14.
                            if (player.mana >= world.bombCosts[buttonCodes[2] - 1]) {
                                player.mana -= world.bombCosts[buttonCodes[2] - 1];
                                updateFlags();
                                player.state = 12;
                                player.stateReady = false;
                                player.resetAnimation(0, 0);
                                bulletDir++;
                            }
                        }
                        if (guideActive && fadeActive2 && fadeRunning && fadeStart3 == 0L) {
                            fadeStart3 = System.currentTimeMillis();
                        }
                    }

                    else if (((inputFlags & 32768) != 0)) {
                        inputFlags &= ~32768;
                        // A potion is spent only when health is below max, and the result is
                        // clamped. Example: max 100, health 90, barX 30 gives 100 and uses one
                        // gold.
                        if (gold > 0) {
                            if (player.health < player.stats.maxHealth) {
                                player.health += barX;
                                if (player.health > player.stats.maxHealth) {
                                    player.health = player.stats.maxHealth;
                                }
                                gold--;
                                updateFlags();
                                player.itemUsed = true;
                                player.effects.play(1, true, true);
                            }
                        }
                        if (guideActive && fadeActive2 && fadeRunning && fadeStart3 == 0L) {
                            fadeStart3 = System.currentTimeMillis();
                        }
                    }

                    else if (((inputFlags & 65536) != 0)) {
                        inputFlags &= ~65536;
                        // Same rule for mana with counterM and barY. Nothing is consumed at full
                        // mana.
                        if (counterM > 0) {
                            if (player.mana < player.stats.maxMana) {
                                player.mana += barY;
                                if (player.mana > player.stats.maxMana) {
                                    player.mana = player.stats.maxMana;
                                }
                                counterM--;
                                updateFlags();
                                player.itemUsed = true;
                                player.effects.play(2, true, true);
                            }
                        }
                        if (guideActive && fadeActive2 && fadeRunning && fadeStart3 == 0L) {
                            fadeStart3 = System.currentTimeMillis();
                        }
                    }

                    else if (((inputFlags & 32) != 0)){
                        inputFlags &= ~32;
                    }

                    else if (inputFlags == 0) {
                        if (player.state == 2) {
                            player.state = 1;
                        }

                        if (player.state == 11) {
                            player.released = true;
                        }
                    }


                    // bulletTimeEnd stays zero while any prompt is up or outside MODE_GAME. The
                    // countdowns at the bottom of the loop skip a zero value, so those timers
                    // pause during guide and dialog steps.
                    if ((bestScore == MODE_GAME) && (!levelStarting) && (!levelLoading))
                        bulletTimeEnd = System.currentTimeMillis();
                    else {
                        bulletTimeEnd = 0L;
                    }

                    if (bestScore == BEST_SCORE_KEY) {
                        if (alive && fadeDone && active) {
                            // True once every line of the current script has been shown. The
                            // switch to MODE_GAME stops this block running again.
                            if (playerMp > (world.dialogScripts[playerHp].lines.length - 1)) {
                                bestScore = MODE_GAME;

                                // guildLevel -1 means no pending wave. It is cleared only when the
                                // wave has at least one spawner.
                                if (guildLevel > -1) {
                                    if (world.waves[guildLevel].spawners.length > 0) {
                                        Unit unit = world.waves[guildLevel].spawners[0];
                                        // Spawns only when the current entry's delay is zero,
                                        // spawning counts[index] times. The index still moves on
                                        // when the count is zero.
                                        if (unit.delays[unit.index] == 0) {
                                            if (unit.counts[unit.index] > 0) {
                                                for (int i = 0; i < unit.counts[unit.index]; i++) {
                                                    world.spawnWave(world.waves[guildLevel]);
                                                }
                                            }
                                            unit.index++;
                                        }
                                        guildLevel = -1;
                                    }
                                }
                            }
                            else {
                                // Shows one script line per pass, and only once alive, fadeDone
                                // and active are all set.
                                painter.show(world.dialogScripts[playerHp].lines[playerMp]);
                                playerMp++;
                            }
                        }

                        switch (coins) {
                            case 1:
                                int arrived = 0;
                                // Pans the camera by magicPower per frame and snaps once within
                                // magicPower of the target. Example: x 0, target 25, step 10 gives
                                // 10, then 20, then a snap to 25.
                                if (world.cameraX < attackPower - magicPower) {
                                    world.cameraX += magicPower;
                                }
                                else if (world.cameraX > attackPower + magicPower) {
                                    world.cameraX -= magicPower;
                                }
                                else {
                                    world.cameraX = attackPower;
                                    arrived++;
                                }
                                if (world.cameraY < defensePower - magicPower) {
                                    world.cameraY += magicPower;
                                }
                                else if (world.cameraY > defensePower + magicPower) {
                                    world.cameraY -= magicPower;
                                }
                                else {
                                    world.cameraY = defensePower;
                                    arrived++;
                                }
                                // An axis already at its target snaps again on every frame, so
                                // both axes eventually count here on the same frame. magicPower
                                // must be positive, or an axis that starts outside the band never
                                // moves.
                                if (arrived == 2) {
                                    coins = 0;
                                    fadeDone = true;
                                }
                                break;
                        }
                        // active turns on once expGain ms have passed since timeoutStart.
                        if (!active) {
                            if (System.currentTimeMillis() - timeoutStart > expGain) {
                                active = true;
                            }
                        }
                    }

                    if ((bestScore == MODE_GAME) || (bestScore == BEST_SCORE_KEY)) {
                        // The world always advances by the fixed frameMillis step. Only
                        // player.update gets the measured frameTime.
                        world.update(frameMillis);
                    }
                    if ((bestScore == idIcon) && (ready)) {
                        player.update(frameTime);
                    }

                    if ((bestScore != MODE_GAME) && (bestScore != BEST_SCORE_KEY) && (bestScore != idIcon)) {
                        synchronized (this) {
                            // Calling wait requires holding this object's monitor. Sprite clocks
                            // are pushed forward by the same idle step, because nothing else
                            // updates them in these states.
                            wait(idleMillis);
                        }

                        if ((player != null) && (player.sprite != null)) {
                            player.sprite.elapsed += idleMillis;
                        }
                        if (world.enemies != null) {
                            // Every node in enemies must be a Player. A failed cast ends the loop
                            // through the outer catch.
                            for (Node node = world.enemies.first(); node != null; node = node.next()) {
                                Player enemy = (Player)node;
                                enemy.sprite.elapsed += idleMillis;
                            }
                        }
                        lastFrameEnd = System.currentTimeMillis();
                        frameElapsed = lastFrameEnd - frameStart;
                    }
                    else {
                        repaint();
                        lastFrameEnd = System.currentTimeMillis();
                        frameElapsed = System.currentTimeMillis() - frameStart;
                        // Pads the frame out to frameMillis. Example: a 50 ms budget with 30 ms
                        // used waits 20 ms. A frame over budget does not wait at all.
                        if (frameElapsed < frameMillis) {
                            synchronized (this) {
                                wait(frameMillis - frameElapsed);
                            }
                        }
                    }

                    if (loaded) {
                        if(System.currentTimeMillis() - loadTime > expNext){
                            loaded = false;
                            ready = false;
                            resumeMusic();

                            if(hasSave){
                                hasSave = false;
                                System.out.println("Slow Now");
                                hasRank = true;
                                rankTime = System.currentTimeMillis();
                                expCurrent = 2000;
                                stageNo = 3;
                                // All values use integer division, so they round down. Example:
                                // heroSpeedX 10 becomes 3, not 3.33. The slowdown lasts expCurrent
                                // (2000) ms and applies only to enemies in the list at this
                                // moment.
                                world.hero.speedX = world.heroSpeedX / stageNo;
                                world.hero.speedY = world.heroSpeedY / stageNo;
                                world.hero.frameDelay = world.baseFrameDelay / stageNo;
                                world.hero.moveDelay = world.baseMoveDelay / stageNo;
                                world.hero.actionDelay = world.baseActionDelay / stageNo;
                                world.hero.sprite.playback.rate = stageNo;
                                showHelp = false;

                                for (Node node = world.enemies.first(); node != null; node = node.next()) {
                                    Player enemy = (Player)node;
                                    enemy.speedX = world.enemySpeedX / stageNo;
                                    enemy.speedY = world.enemySpeedY / stageNo;
                                    enemy.frameDelay = world.baseFrameDelay / stageNo;
                                    enemy.moveDelay = world.baseMoveDelay / stageNo;
                                    enemy.actionDelay = world.baseActionDelay / stageNo;
                                    enemy.sprite.playback.rate = stageNo;
                                }
                            }

                        }
                    }

                    if (hasRank){

                        if(System.currentTimeMillis() - rankTime > expCurrent){
                            hasRank = false;
                            showHelp = false;
                            stageNo = 1;

                            // Restores the base values. The enemy values are still divided by
                            // stageNo, but stageNo is 1 again, so they equal the base.
                            world.hero.speedX = world.heroSpeedX;
                            world.hero.speedY = world.heroSpeedY;
                            world.hero.frameDelay = world.baseFrameDelay;
                            world.hero.moveDelay = world.baseMoveDelay;
                            world.hero.actionDelay = world.baseActionDelay;
                            world.hero.sprite.playback.rate = stageNo;
                            for (Node node = world.enemies.first(); node != null; node = node.next()) {
                                Player enemy = (Player)node;
                                enemy.speedX = world.enemySpeedX;
                                enemy.speedY = world.enemySpeedY;
                                enemy.frameDelay = world.baseFrameDelay / stageNo;
                                enemy.moveDelay = world.baseMoveDelay / stageNo;
                                enemy.actionDelay = world.baseActionDelay / stageNo;
                                enemy.sprite.playback.rate = stageNo;
                            }
                        }
                    }

                    // One-shot effects play until their first loop completes, then rewind and stop
                    // updating.
                    if (effectPendingA) {
                        comboFrame10.update();
                        if (comboFrame10.playback.loops > 0) {
                            comboFrame10.reset();
                            effectPendingA = false;
                        }
                    }
                    if (effectPendingB) {
                        aboutPanel.update();
                        if (aboutPanel.playback.loops > 0) {
                            aboutPanel.reset();
                            effectPendingB = false;
                        }
                    }
                    if (effectPendingC) {
                        comboFrame12.update();
                        if (comboFrame12.playback.loops > 0) {
                            comboFrame12.reset();
                            effectPendingC = false;
                        }
                    }
                    if (flagDj) {
                        layerDf.update();
                    }
                    if (flagDk) {
                        layerDg.update();
                    }
                    if (flagDl) {
                        layerDh.update();
                    }
                    if (autoSave) {
                        hintPanel.update();
                    }
                    if ((bestScore == MODE_GAME) && (bulletTimeEnd > 0L))
                    {
                        // upTime covers the world update, repaint and frame wait since
                        // bulletTimeEnd was taken, so it is roughly this frame's play time.
                        long upTime = System.currentTimeMillis() - bulletTimeEnd;
                        bulletTime += upTime;

                        if ((showInfo) && (expMax >= 0)) {
                            expMax = (int)(expMax - upTime);
                            // finishStage runs once, when expMax first goes negative, because
                            // showInfo is cleared before the call.
                            if (expMax < 0) {
                                showInfo = false;
                                finishStage();
                            }
                        }

                        // The division keeps counting only while at least one whole second
                        // remains. Example: 1500 left with 600 elapsed leaves 900, which is 0
                        // whole seconds, so the value is zeroed and the boost ends straight away
                        // instead of after the last 900.
                        if (bestScore2 / 1000L > 0L) {
                            bestScore2 -= upTime;
                            if (bestScore2 / 1000L < 1L) {
                                bestScore2 = 0L;
                                bestTime = 0L;

                                player.boosted = false;
                            }
                        }
                    }
                }
                else if (frameCount2 == STATE_MENU) {
                    frameStart = System.currentTimeMillis();
                    frameTime = System.currentTimeMillis() - lastFrameEnd;

                    tickTimer(frameTime);
                    repaint();
                    lastFrameEnd = System.currentTimeMillis();
                    frameElapsed = System.currentTimeMillis() - frameStart;
                    if (frameElapsed < frameMillis) {
                        synchronized (this) {
                            wait(frameMillis - frameElapsed);
                        }
                    }
                }

                // fpsCounter counts passes within the current one-second window and resets with
                // it.
                if(System.currentTimeMillis() - fpsWindowStart > 1000L){
                    fpsWindowStart = System.currentTimeMillis();
                    fpsCounter = 0;
                }
                else{
                    fpsCounter++;
                }

                // World refresh is throttled to once per 200 ms and happens only in STATE_GAME.
                if((System.currentTimeMillis() - logWindowStart) > 200L){
                    logWindowStart = System.currentTimeMillis();
                    if(frameCount2 == STATE_GAME){
                        if(world != null){
                            world.refresh();
                        }
                    }
                }
            }
        }catch(Exception err){
            System.out.println(new StringBuffer().append("Exception: ").append(err).toString());
            err.printStackTrace();
        }
    }

}
