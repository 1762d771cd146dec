package ranger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import engine.anim.data.Button;

public final class GameCanvas extends Canvas implements Runnable {
   public World world;
   public Player player;
   public Loader loader;
   private int frameCount2;
   private static int STATE_MENU;
   private static int STATE_GAME;
   public int score;
   private static int SCREEN_PLAYER_CONFIRM;
   private static int SCREEN_RESULT;
   private static int SCREEN_STATUS;
   private static int SCREEN_ITEM_LIST;
   private static int SCREEN_DETAIL_A;
   private static int SCREEN_DETAIL_B;
   private static int SCREEN_DETAIL_C;
   private static int SCREEN_EQUIP;
   private static int SCREEN_SETTINGS;
   private static int SCREEN_MISSION;
   private static int SCREEN_BLANK_A;
   public static final int MODE_SPLASH;
   public static final int MODE_MENU;
   private int itemIndex;
   public int stage;
   private int choiceIndex;
   private int equipCursor;
   private int optionIndex;
   private int itemIndex2;
   public int difficulty = 3;
   private int infoIndex;
   private int helpIndex;
   public Button bgSprite;
   public Panel fontSprite;
   public Button bannerFile;
   public Panel bannerLayer;
   private Panel menuPanelC;
   public Panel iconSpriteB;
   private boolean secondSkillReady;
   private boolean thirdSkillReady;
   private boolean hasCounterM;
   private boolean autoSave;
   public Button extraButton;
   public int mode;
   public int state;
   private static int idFlag;
   public static final int MODE_GAME;
   private static int idIcon;
   public static final int BEST_SCORE_KEY;
   public int focus;
   private int damage;
   private int buyChoice;
   public int[] counts;
   private int[] popupValues;
   private String notice = "\u6e38\u620f\u7531 share.example \u6fc0\u6d3b\u5206\u4eab\uff0c\u653e\u5fc3\u4f7f\u7528\uff01\u6b22\u8fce\u5149\u4e34\u4e0b\u8f7d\u66f4\u591a\u514d\u8d39\u6e38\u620f\uff01";
   private String emptyText = "";
   private String popupPrefixA = "\u60a8\u5df2\u7ecf\u53d1\u9001";
   private String moneyPrefix = "\u6761\u77ed\u4fe1,\u8fd8\u9700\u53d1\u9001";
   private String moneySuffix = "\u6761\u77ed\u4fe1.";
   private int smsSent;
   private String notice2;
   private int noticeIndex;
   private String[] notices;
   public int[] bestKills;
   public int[] buttonCodes;
   public int gold;
   public int counterM;
   public int counterN;
   public int counterO;
   public int cameraX;
   public int cameraY;
   public int scoreSeconds;
   public int playSeconds;
   public int inputFlags;
   public int cursorPos;
   private int[][][] stageRecords;
   private int lastClearedStage;
   private int hoverItem;
   public long bestTime;
   public long bestScore2;
   public boolean endFlag;
   public boolean hasSaveFile;
   private int playerHp;
   private int playerMp;
   public boolean alive;
   public boolean fadeDone;
   public boolean active;
   public int[][] enemyStats;
   private int enemyHp;
   private int enemyMaxHp;
   private long enemyGold;
   public int bulletCount;
   public int bulletSpeed;
   public int bulletDamage;
   public int bulletX;
   public int bulletY;
   public int bulletDir;
   public int distance;
   public int[] effectIds;
   public int effectCount;
   public int effectTimer;
   private int itemCount;
   private int itemIndex3;
   private long animTime;
   private long animDelay;
   private int animStep;
   private boolean blinkFlag;
   private int mailCount;
   private int countdown;
   private int rewardCount;
   private int progressTick;
   public String resourcePath;
   public static int centerX;
   private static int dialogOffset;
   private static int dialogBase;
   public static int lineHeight;
   private int boxX;
   private int barBase;
   private int barPos;
   private int barMax;
   private int boxWidth;
   private int barValue;
   private int barTop;
   private int boxPad;
   private int barFillY;
   private int barOffset;
   private long boxDuration;
   private int fadeStep;
   private int fadeLevel;
   private int flashCount;
   private int flashTimer;
   private int resultY;
   private int padA2;
   private int dialogX;
   private int dialogY;
   private int dialogW;
   private int boxHeight;
   private int gapA4;
   private int infoY;
   private int infoWidth;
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
   private String[] guildNames;
   private String[] endingTexts;

   protected final void keyPressed(int keyCode) {
      int mask = this.mapKeyCode(keyCode);
      this.inputFlags |= mask;
   }

   protected final void keyReleased(int keyCode) {
      int mask = this.mapKeyCode(keyCode);
      // Keys that share a bit, such as 35 and -127, clear each other: releasing either one drops
      // the bit.
      this.inputFlags &= ~mask;
   }

   protected final void pointerPressed(int x, int y) {
   }

   protected final void pointerReleased(int x, int y) {
   }

   private void setState(int newState) {
      this.state = newState;
      System.currentTimeMillis();
   }

   private void startBackgroundMusic() {
      // Enters game mode. A MIDI loader exists only in mode 1, so loader is null otherwise.
      this.frameCount2 = STATE_GAME;
      this.state = MODE_GAME;
      this.loader = null;
      if(this.mode == 1) {
         this.loader = new Loader(this.resourcePath + "back.mid", "audio/midi", 100, 100);
         this.loader.play();
      }

   }

   public final void resetKills() {
      this.world.killCount = 0;
      this.world.comboCount = 0;
   }

   public final void pauseGame() {
      // The guard stops a second pause from overwriting the saved state with the paused state
      // itself. resumeMusic restores the saved value from damage.
      if(this.state != idIcon) {
         this.damage = this.state;
         this.setState(idIcon);
      }
   }

   private void resumeMusic() {
      if(this.state == idIcon) {
         this.setState(this.damage);
         if(this.mode == 1) {
            if(this.loader == null) {
               this.loader = new Loader(this.resourcePath + "back.mid", "audio/midi", 100, 100);
               this.loader.play();
            } else if(this.loader.midiPlayer.getState() != 400 && this.loader.midiPlayer != null) {
               // 400 is the media player's started state
               try {
                  this.loader.midiPlayer.start();
               } catch (Exception e) {
                  System.out.println("Exception: " + e);
                  e.printStackTrace();
               }
            }
         }
      }

   }

   public final void hideNotify() {
      // Pauses only while in game, because selectItem switches frameCount2 to the menu value. In
      // mode 1, loader was created by startBackgroundMusic.
      if(this.frameCount2 == STATE_GAME && this.state == MODE_GAME) {
         this.pauseGame();
         this.selectItem(SCREEN_EQUIP, 0);
         if(this.mode == 1 && this.loader.midiPlayer.getState() == 400) {
            this.loader.pause();
         }
      }

   }

   public final void showNotify() {
   }

   private void showMessage(String target, String body) {
      // The target argument is always replaced by the next entry of notices, which cycles back to
      // 0 after the last one.
      target = this.notices[this.noticeIndex];
      ++this.noticeIndex;
      if(this.noticeIndex > this.notices.length - 1) {
         this.noticeIndex = 0;
      }

      DialogThread thread;
      (thread = new DialogThread(this, target, body)).start();
   }

   private void flushRepaints() {
      try {
         // Two repaint passes spaced 100 ms apart. An interrupt ends them early without
         // rethrowing.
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
      switch(keyCode) {
      case -127:
      case 35:
         return 65536;
      case -42:
      case 42:
         return '耀';
      case -22:
      case -7:
         return 262144;
      case -21:
      case -6:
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

   public final void selectItem(int screen, int value) {
      // Any screen selection leaves game mode, so hideNotify stops pausing until
      // startBackgroundMusic runs again.
      this.frameCount2 = STATE_MENU;
      this.score = screen;
      if(this.score == SCREEN_PLAYER_CONFIRM) {
         this.itemIndex = value;
      } else if(this.score == SCREEN_EQUIP) {
         this.equipCursor = value;
      } else if(this.score == SCREEN_SETTINGS) {
         this.optionIndex = value;
      } else {
         if(this.score == SCREEN_RESULT) {
            this.itemIndex3 = value;
            this.animTime = System.currentTimeMillis();
            this.animDelay = 50L;
            this.animStep = 1;
            this.blinkFlag = false;
            this.mailCount = 200;
            this.countdown = centerX;
            this.rewardCount = 0;
            this.progressTick = 0;
            this.hasBuff = false;

            // If the sprite fails to load, the error is ignored and bgSprite and fontSprite keep
            // their previous values.
            try {
               this.bgSprite = Button.load(this.resourcePath + "scena.anu", false, ResourceLoader.instance());
               this.fontSprite = new Panel(this.bgSprite, 0, 0);
            } catch (Exception e) {
               ;
            }
         } else if(this.score == SCREEN_ITEM_LIST) {
            this.choiceIndex = value;
            this.showLabel(this.endingTexts[this.stage], 10, 274, 40);
         } else if(this.score == SCREEN_STATUS) {
            this.stage = value;
         } else if(this.score == MODE_MENU) {
            // nothing to set up for this screen
            ;
         } else if(this.score == SCREEN_DETAIL_A) {
            this.infoIndex = value;
            this.showTextBox("", this.gapA4, this.infoY, this.infoWidth, this.boxHeight);
         } else if(this.score == SCREEN_DETAIL_B) {
            this.helpIndex = value;
            this.showTextBox(this.guildNames[this.helpIndex], this.fadeStep, this.fadeLevel, this.flashCount, this.boxHeight);
         } else if(this.score == SCREEN_DETAIL_C) {
            this.showTextBox("", this.flashTimer, this.resultY, this.padA2, this.boxHeight);
         } else if(this.score == SCREEN_MISSION) {
            this.itemIndex2 = value;
            this.menuPanelC.setAnimation(28 + this.itemIndex2, false, true);
         } else if(this.score == SCREEN_BLANK_A || this.score == MODE_SPLASH) {
            this.emptyText = "";
            if(this.score == SCREEN_BLANK_A) {
               this.buyChoice = 0;
               this.emptyText = this.notice + this.promoteTexts[0];
            }

            if(this.score == MODE_SPLASH) {
               this.buyChoice = 1;
               this.emptyText = this.notice + this.promoteTexts[1];
            }

            this.emptyText = this.emptyText + "\n\n";
            // Shows the count already sent and the count still needed. For example, counts 1 and
            // popupValues 3 give a remainder of 2.
            this.emptyText = this.emptyText + this.popupPrefixA + this.counts[this.buyChoice] + this.moneyPrefix + (this.popupValues[this.buyChoice] - this.counts[this.buyChoice]) + this.moneySuffix;
            this.showTextBox(this.emptyText, this.dialogX, this.dialogY, this.dialogW, this.boxHeight);
            this.smsSent = 0;
         }
      }

   }

   private void saveRecords(int slot) {
      RecordStore store = null;
      String name = "";
      if(slot == 0) {
         name = "ranger_inf";
      } else if(slot == 1) {
         name = "ranger_buy";
      }

      // Store name and record 1 must match loadRecords. Fields must be written in exactly the
      // order loadRecords reads them, because the record carries no tags or lengths.
      try {
         RecordStore.deleteRecordStore(name);
         store = RecordStore.openRecordStore(name, true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         int i;
         int j;
         if(slot == 0) {
            for(i = 0; i < this.enemyStats.length; ++i) {
               for(j = 0; j < this.enemyStats[i].length; ++j) {
                  out.writeInt(this.enemyStats[i][j]);
               }
            }

            out.writeInt(this.buttonCodes[0]);
            out.writeInt(this.bestKills[0]);
            out.writeInt(this.buttonCodes[1]);
            out.writeInt(this.bestKills[1]);
            out.writeInt(this.buttonCodes[2]);
            out.writeInt(this.bestKills[2]);
            out.writeInt(this.gold);
            out.writeInt(this.counterM);
            out.writeInt(this.counterN);
            out.writeInt(this.counterO);
            out.writeInt(this.cameraX);
            out.writeInt(this.cameraY);
            out.writeInt(this.scoreSeconds);
            out.writeInt(this.playSeconds);

            for(i = 0; i < this.stageRecords.length; ++i) {
               for(j = 0; j < this.stageRecords[i].length; ++j) {
                  for(int k = 0; k < this.stageRecords[i][j].length; ++k) {
                     out.writeInt(this.stageRecords[i][j][k]);
                  }
               }
            }

            out.writeBoolean(this.endFlag);
            // saveRecords clears this flag and loadRecords sets it when slot 0 has no record.
            this.hasSaveFile = false;
         } else if(slot == 1) {
            // loadRecords reads back exactly two values for each array, so both arrays must have
            // length 2 for the round trip to match.
            for(i = 0; i < this.counts.length; ++i) {
               out.writeInt(this.counts[i]);
            }

            for(i = 0; i < this.popupValues.length; ++i) {
               out.writeInt(this.popupValues[i]);
            }
         }

         out.flush();
         byte[] data = bytes.toByteArray();

         // The store was just recreated, so record 1 is usually absent. addRecord then creates it,
         // and the first record of a new store gets ID 1.
         try {
            store.setRecord(1, data, 0, data.length);
         } catch (InvalidRecordIDException e) {
            store.addRecord(data, 0, data.length);
         }

         out.close();
         bytes.close();
         return;
      } catch (IOException e) {
         ;
      } catch (RecordStoreException e) {
         ;
      } finally {
         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch (RecordStoreException e) {
            ;
         }

      }

   }

   private void loadRecords(int slot) {
      RecordStore store = null;
      String name = "";
      if(slot == 0) {
         name = "ranger_inf";
      } else if(slot == 1) {
         name = "ranger_buy";
      }

      try {
         store = RecordStore.openRecordStore(name, true);
         ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
         DataInputStream in = new DataInputStream(bytes);
         int i;
         int j;
         if(slot == 0) {
            for(i = 0; i < this.enemyStats.length; ++i) {
               for(j = 0; j < this.enemyStats[i].length; ++j) {
                  this.enemyStats[i][j] = in.readInt();
               }
            }

            this.buttonCodes[0] = in.readInt();
            this.bestKills[0] = in.readInt();
            this.buttonCodes[1] = in.readInt();
            this.bestKills[1] = in.readInt();
            this.buttonCodes[2] = in.readInt();
            this.bestKills[2] = in.readInt();
            this.gold = in.readInt();
            this.counterM = in.readInt();
            this.counterN = in.readInt();
            this.counterO = in.readInt();
            this.cameraX = in.readInt();
            this.cameraY = in.readInt();
            this.scoreSeconds = in.readInt();
            this.playSeconds = in.readInt();

            for(i = 0; i < this.stageRecords.length; ++i) {
               for(j = 0; j < this.stageRecords[i].length; ++j) {
                  for(int k = 0; k < this.stageRecords[i][j].length; ++k) {
                     this.stageRecords[i][j][k] = in.readInt();
                  }
               }
            }

            this.endFlag = in.readBoolean();
         } else if(slot == 1) {
            // Replaces the arrays with fresh 2-element ones, whatever their previous length.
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
         ;
      } catch (RecordStoreException e) {
         if(slot == 0) {
            this.hasSaveFile = true;
         }
      } finally {
         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch (RecordStoreException e) {
            ;
         }

      }

   }

   /**
    * Ignores slot and deletes only "ranger_inf". A missing store is ignored.
    */
   private static void clearInfoStore(int slot) {
      Object store = null;
      String name = "ranger_inf";

      try {
         RecordStore.deleteRecordStore(name);
      } catch (RecordStoreException e) {
         ;
      }

   }

   private void showTextBox(String text, int x, int y, int lines, int delay) {
      this.boxX = x;
      this.barBase = y;
      this.barPos = this.barBase + 4;
      this.barMax = lines;
      // The box height covers the visible lines plus 8 pixels of padding. The scroll thumb scales
      // with the share of the text that is visible. For example, 5 lines at lineHeight 16 give 88
      // and a track of 84, and 10 text lines give a thumb of 84*5/10 = 42.
      this.boxWidth = this.barMax * lineHeight + 8;
      this.barValue = Fonts.countLines(text, dialogBase, dialogOffset);
      this.barTop = this.boxWidth - 4;
      this.boxPad = 6;
      this.barFillY = this.barBase + 2;
      if(this.barValue > this.barMax) {
         this.barOffset = this.barTop * this.barMax / this.barValue;
      } else {
         this.barOffset = this.barTop;
      }

      this.boxDuration = (long)delay;
   }

   private void showLabel(String text, int columns, int baseY, int span) {
      this.buffCount = columns;
      this.buffIndex = dialogBase * this.buffCount;
      this.buffPower = span;
      // Centres the label on centerX and starts it above baseY by one lineHeight per wrapped line.
      // For example, width 120 with centerX 120 gives a left edge of 60.
      this.buffTime = centerX - this.buffIndex / 2;
      this.debuffCount = baseY;
      this.debuffIndex = this.debuffCount - lineHeight * Fonts.countLines(text, dialogBase, this.buffCount);
      this.debuffPower = this.debuffCount + this.buffPower;
      this.buffStart = 50L;
      this.debuffTime = 1;
      this.buffEnd = 0L;
   }

   private void addTime(int bonusType, int bonusValue, int seconds) {
      // Both counters are raised by 20 and held at 99 at most.
      this.counterM += 20;
      if(this.counterM > 99) {
         this.counterM = 99;
      }

      this.counterN += 20;
      if(this.counterN > 99) {
         this.counterN = 99;
      }

      if(seconds > 0) {
         // seconds*1000 is computed in int before widening, so seconds must stay below 2147484.
         this.bestScore2 += (long)(seconds * 1000);
         this.bestTime += (long)(seconds * 1000);
         this.player.timeChanged = true;
         this.scoreSeconds = (int)(this.bestScore2 / 1000L);
         this.playSeconds = (int)(this.bestTime / 1000L);
      }

   }

   private void finishStage() {
      this.state = idFlag;
      this.world.stopStage();
      this.world.images[0] = null;
      this.world.releaseImages();
      this.player.heldItem = null;
      this.player.resetState();
      this.scoreSeconds = (int)(this.bestScore2 / 1000L);
      this.playSeconds = (int)(this.bestTime / 1000L);
      if(this.mode == 1) {
         this.loader.stop();
      }

      int i;
      // These counters add to the field's current value, and nothing in this method clears them
      // first.
      for(i = 0; i < this.world.visitedAreas.length; ++i) {
         if(this.world.visitedAreas[i]) {
            ++this.bulletCount;
         }
      }

      this.bulletSpeed = this.world.areaNames[this.stage].length;

      int j;
      int k;
      for(i = 0; i < this.world.areaNames[this.stage].length; ++i) {
         for(j = 0; j < this.world.enemyCounts[i]; ++j) {
            Enemy enemy = this.world.enemies[i][j];
            if(World.isCountedType(enemy.type)) {
               ++this.bulletX;
            }
         }

         System.out.println(this.world.areaNames[this.stage][i] + " Enemy Num: " + this.bulletX);
         j = 0;

         int m;
         for(k = 0; k < this.world.pickupCounts[i]; ++k) {
            ++j;
         }

         Unit unit = null;

         // Walks one area's flat spawnEntries list in a fixed layout: pickup entries first, then
         // for each group two header entries, its member entries, and its tail entries. j must
         // stay in step with this layout or later groups read the wrong entries.
         for(k = 0; k < this.world.groupCounts[i]; ++k) {
            ++j;
            ++j;
            unit = null;

            // unit is overwritten for each member, so only the last member's unit type adds its
            // enemyCount. Every unitId must be present in unitTypeIds, since indexOf returns -1
            // otherwise.
            for(m = 0; m < this.world.groupMemberCounts[i][k]; ++m) {
               Enemy entry = this.world.spawnEntries[i][j++];
               unit = this.world.unitTypes[indexOf(entry.unitId, this.world.unitTypeIds)];
            }

            if(unit != null) {
               this.bulletX += unit.enemyCount;
            }

            for(m = 0; m < this.world.groupTailCounts[i][k]; ++m) {
               ++j;
            }
         }

         System.out.println(this.world.areaNames[this.stage][i] + " Enemy Num: " + this.bulletX);
      }

      // Rates the visited-area share in steps of 20 percent. 100% gives 99/20+1 = 5, 40% gives
      // 39/20+1 = 2, and 0% gives 1, because Java truncates -1/20 to 0. This needs at least one
      // area name and a nonzero enemy total, or the division throws.
      this.effectIds[0] = (this.bulletCount * 100 / this.bulletSpeed - 1) / 20 + 1;
      this.effectIds[1] = (this.bulletDamage * 100 / this.bulletX - 1) / 20 + 1;
      // The result is capped at 5. For example, 7 gives 6/2+1 = 4, and 9 or more gives 5.
      this.effectIds[2] = (this.bulletY - 1) / 2 + 1;
      if(this.effectIds[2] > 5) {
         this.effectIds[2] = 5;
      }

      this.effectIds[3] = (this.bulletDir - 1) / 2 + 1;
      if(this.effectIds[3] > 5) {
         this.effectIds[3] = 5;
      }

      // Scores one point per 50 units, capped at 5. For example, 120 gives 119/50+1 = 3.
      this.effectIds[4] = (this.distance - 1) / 50 + 1;
      if(this.effectIds[4] > 5) {
         this.effectIds[4] = 5;
      }

      i = 0;

      for(j = 0; j < this.effectIds.length; ++j) {
         i += this.effectIds[j];
      }

      // The five scores are summed into one rating of 1 to 5. Sums of 5-7 give 1, 8-12 give 2,
      // 13-17 give 3, 18-22 give 4, and 23 or more give 5.
      if(i < 8) {
         this.effectCount = 1;
      } else if(i < 13) {
         this.effectCount = 2;
      } else if(i < 18) {
         this.effectCount = 3;
      } else if(i < 23) {
         this.effectCount = 4;
      } else {
         this.effectCount = 5;
      }

      this.effectTimer = this.stage;
      this.itemCount = this.cursorPos;
      // A negative entry marks a slot that is not reached yet, 0 marks a reachable slot with no
      // rating, and a positive value is the best rating. restoreProgress relies on the first 0 to
      // find the frontier.
      if(this.lastClearedStage < this.stageRecords.length - 1) {
         // Clearing the stage right after the last cleared one records the rating and opens the
         // next stage. After the final stage, the cursor wraps to stage 0.
         if(this.stage == this.lastClearedStage + 1) {
            ++this.lastClearedStage;
            if(this.stageRecords[this.stage][0][0] < this.effectCount) {
               this.stageRecords[this.stage][0][0] = this.effectCount;
            }

            this.stageRecords[this.stage][0][1]++;
            this.stageRecords[this.stage][1][0] = 0;
            if(this.lastClearedStage == this.stageRecords.length - 1) {
               this.stage = 0;
            } else {
               ++this.stage;
               this.stageRecords[this.stage][0][0] = 0;
            }
         } else {
            // Replays of an already opened stage keep the best rating and count the play. Clearing
            // the frontier slot advances the cursor one slot.
            if(this.stageRecords[this.stage][this.cursorPos][0] < this.effectCount) {
               this.stageRecords[this.stage][this.cursorPos][0] = this.effectCount;
            }

            this.stageRecords[this.stage][this.cursorPos][1]++;
            if(this.cursorPos == this.hoverItem + 1) {
               ++this.hoverItem;
               if(this.hoverItem < this.stageRecords[this.stage].length - 1) {
                  ++this.cursorPos;
                  if(this.stageRecords[this.stage][this.cursorPos][0] < 0) {
                     this.stageRecords[this.stage][this.cursorPos][0] = 0;
                  }
               }
            }
         }
      } else {
         if(this.stageRecords[this.stage][this.cursorPos][0] < this.effectCount) {
            this.stageRecords[this.stage][this.cursorPos][0] = this.effectCount;
         }

         this.stageRecords[this.stage][this.cursorPos][1]++;
         if(this.cursorPos == this.hoverItem + 1) {
            ++this.hoverItem;
            if(this.hoverItem < this.stageRecords[this.stage].length - 1) {
               ++this.cursorPos;
               if(this.stageRecords[this.stage][this.cursorPos][0] < 0) {
                  this.stageRecords[this.stage][this.cursorPos][0] = 0;
               }
            }
         }
      }

      this.selectItem(MODE_MENU, 0);
      this.enemyHp = 0;
      this.enemyMaxHp = 0;
      this.enemyGold = System.currentTimeMillis();
      this.world.reset();
   }

   private String getNotice() {
      String current;
      return current = this.notice2;
   }

   public final void updateFlags() {
      this.secondSkillReady = false;
      // buttonCodes entries are 1-based indexes into levelThresholds, so they must be at least 1.
      if(this.player.experience >= this.world.levelThresholds[this.buttonCodes[1] - 1]) {
         this.secondSkillReady = true;
      }

      this.thirdSkillReady = false;
      if(this.player.experience >= this.world.levelThresholds[this.buttonCodes[2] - 1]) {
         this.thirdSkillReady = true;
      }

      this.hasCounterM = false;
      if(this.counterM > 0) {
         this.hasCounterM = true;
      }

      this.autoSave = false;
      if(this.counterN > 0) {
         this.autoSave = true;
      }

   }

   public final void startStage(int id) {
      // Ids found in ignoredIds leave all state unchanged. playerHp receives the id's index in
      // eventIds, which is -1 when it is absent.
      if(indexOf(id, this.world.ignoredIds) <= -1) {
         this.state = BEST_SCORE_KEY;
         this.focus = 0;
         this.playerHp = indexOf(id, this.world.eventIds);
         this.playerMp = 0;
         this.alive = true;
         this.fadeDone = true;
         this.active = true;
         this.player.action = 1;
         this.player.busy = false;
         this.player.setSpeed(0, 0);

         Node node;
         for(node = this.world.actors.next(); node != null; node = node.next()) {
            Player actor;
            // Actors in actions 5, 6 or 7 keep their action. All other actors are reset to idle
            // and stopped.
            if((actor = (Player)node).action != 5 && actor.action != 6 && actor.action != 7) {
               actor.action = 1;
               actor.busy = false;
               actor.setSpeed(0, 0);
            }
         }
      }

   }

   /**
    * Linear search that returns the first matching index, or -1 when there is none.
    */
   public static final int indexOf(int value, int[] values) {
      for(int i = 0; i < values.length; ++i) {
         if(value == values[i]) {
            return i;
         }
      }

      return -1;
   }

   private void restoreProgress() {
      // Finds the first stage whose [0][0] entry is 0 and treats every stage before it as cleared.
      // With stages 0 and 1 nonzero and stage 2 zero, lastClearedStage ends at 1 and stage at 2.
      // With no nonzero stage, lastClearedStage is -1 and stage is 0. With every stage nonzero,
      // stage stays on the last index instead of running past the end.
      for(this.lastClearedStage = 0; this.lastClearedStage < this.stageRecords.length && this.stageRecords[this.lastClearedStage][0][0] != 0; ++this.lastClearedStage) {
         ;
      }

      --this.lastClearedStage;
      this.stage = this.lastClearedStage + 1;
      if(this.lastClearedStage == this.stageRecords.length - 1) {
         this.stage = this.lastClearedStage;
      }

      // Applies the same scan inside the current stage. hoverItem becomes the last nonzero slot,
      // and cursorPos the slot after it, held at the last slot when every slot is nonzero.
      for(this.hoverItem = 0; this.hoverItem < this.stageRecords[this.stage].length && this.stageRecords[this.stage][this.hoverItem][0] != 0; ++this.hoverItem) {
         ;
      }

      --this.hoverItem;
      this.cursorPos = this.hoverItem + 1;
      if(this.hoverItem == this.stageRecords[this.stage].length - 1) {
         this.cursorPos = this.hoverItem;
      }

   }
}
