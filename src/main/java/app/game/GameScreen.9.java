package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main game canvas: board drawing, slot and pair bookkeeping, effect timing
 * and popup text of the game screen.
 */
public final class GameScreen extends GameCanvas implements Runnable {

   private static int[] workInts;
   private static int workIndex;
   private static int workLength;
   private static byte[] dataBuffer = new byte[4096];
   private static int dataLength;
   private static int dataOffset;
   private static int dataMark;
   private static boolean suspended = false;
   private static Font smallBoldFont = Font.getFont(64, 1, 8);
   private static Font mediumBoldFont = Font.getFont(64, 1, 0);
   private static Font largeBoldFont = Font.getFont(64, 1, 16);
   private static Font smallPlainFont = Font.getFont(0, 0, 8);
   private static int frameCount;
   private static int originX = 0;
   private static int screenWidth = 176;
   private static int screenHeight = 208;
   private static int inputState;
   private static int inputPressed;
   private static int inputHeld;
   private static int inputRepeat;
   private static boolean inputLocked;
   private static int menuIndex;
   private static boolean menuOpen;
   private static int menuCount;
   private static int menuTop;
   private static int menuScroll;
   private static int menuSelection;
   private static int[] quadValues = new int[4];
   private static byte[] resourceData;
   private static byte[] levelData;
   private static int[] imageOffsets;
   private static boolean soundEnabled;
   private static boolean vibrationEnabled;
   private static String[] labels = new String[320];
   private static int[] counters = new int[20];
   private static boolean[] unlockedItems = new boolean[110];
   private static boolean[] seenHints = new boolean[20];
   private static boolean gameStarted;
   private static Graphics graphics;
   private static boolean initialized = false;
   private static boolean repaintNeeded;
   private static int[] scoreValues = new int[5];
   private static int[] scoreRanks = new int[5];
   private static int[] settings = new int[9];
   private static int maxScroll;
   private static String[] messages = new String[150];
   private static int lineTop;
   private static int textX;
   private static int textY;
   private static int textId;
   private static int textScroll;
   private static byte[] mapData;

   // stage state
   private static int autoAdvanceTime;
   private static int stageStartTime;
   private static int bonusTime;
   private static int cameraY;
   private static int stageMode;
   private static int sceneryY;
   private static int sceneryX;
   private static int stageGroup;
   private static int stageInGroup;
   private static int stageStep;
   private static int bonusFlag;
   private static int zeroScore;
   private static byte[] stageRatings;

   // screens
   private static int screenTime;
   private static int screen;
   private static int pendingScreen;
   private static int transitionStep;
   private static boolean transitionDone;

   // slot selection
   private static int comboCount;
   private static int previousSlot;
   private static int selectedSlot;
   private static int pendingSlot;
   private static boolean slowActive;
   private static int selectTime;
   private static int nextTurnTime;
   private static int turnTimer;
   private static int selectTicks;
   private static int spriteX;
   private static int spriteY;
   private static int currentSprite;
   private static int targetSprite;
   private static boolean selecting;
   private static short[] spritePositions;
   private static int noSlot;

   // slots
   private static int[] slotTypes;
   private static int[] slotVariants;
   private static short[] statTable;
   private static boolean[] slotFlags;
   private static int[] slotTargets;
   private static int cursorNode;
   private static int cursorWeight;
   private static int noValue;

   // pairs, tiles, moats, towers
   private static int[] pairSlots;
   private static int[] pairValues;
   private static int[] pairTargets;
   private static int[] tileOwners;
   private static int[] tileStates;
   private static int[] tileTimes;
   private static int[] moatOwners;
   private static int[] moatStates;
   private static int[] moatTargets;
   private static int[] towerOwners;
   private static int[] towerStates;
   private static int[] towerTargets;
   private static int[] cardSlots;

   // waves and rolls
   private static int pendingWave;
   private static int pendingCount;
   private static boolean pendingDone;
   private static int rollCount;
   private static int rollState;
   private static int purchaseState;
   private static int bonusIndex;

   // effects
   private static int[] effectTypes;
   private static int[] effectLevels;
   private static int[] effectCounts;
   private static int[] effectStart;
   private static int[] effectEnd;
   private static int[] effectStates;
   private static int[] effectPhases;
   private static short[] effectTable;

   // popup
   private static int popupHideTime;
   private static int popupType;

   // events
   private static int[] eventSlots;
   private static int[] eventCodes;
   private static int eventCount;
   private static int frozenTicks;
   private static boolean effectsFrozen;

   // results
   private static int score;
   private static int gained;
   private static int spent;
   private static int startAmount;
   private static short[] eventTable;
   private static int turnCount;
   private static int stage;
   private static int gameTime;
   private static String statusText;

   // ------------------------------------------------------------------ //
   // enterStage                                                         //
   // ------------------------------------------------------------------ //

   /**
    * Sets up the timers and scenery for the current stage. Mode 1 and 2
    * start a timed sequence; otherwise the stage advances after 5 seconds.
    * A finished stage's rating (0, 1 or 2) is stored from the score.
    */
   private static void enterStage(int rewardType) {
      autoAdvanceTime = -1;
      stageStartTime = gameTime;
      // Stages 2 to 13 form group 0, 14 to 25 group 1, and so on. stageInGroup is the 0-based
      // position within the group.
      stageGroup = (stage - 2) / 12;
      stageInGroup = (stage - 2) % 12;
      stageStep = 0;
      // The stage group scales the camera by 176 * 2^17 / 19 per group. Group 1 gives 1214140 and
      // group 2 gives 2428281.
      cameraY = (stageGroup * 176 * 131072 / 19);

      if (rewardType == 1) {
         bonusTime = gameTime;
         // This equals the value line 188 gives for group 3 (528 * 131072 / 19).
         cameraY = 3642421;
         bonusFlag = 1;
         sceneryY = 165;
         sceneryX = 528;
         zeroScore = 0;
      } else if (rewardType == 2) {
         // only up to stage 48
         if (stage <= 48) {
            // The bonus starts 4200 ms after entry.
            bonusTime = (gameTime + 1800 + 400) + 2000;
            bonusFlag = 1;
         } else {
            // Past stage 48, mode 2 falls back to plain mode 0, so stageMode records 0 and the
            // stage auto-advances like any other.
            rewardType = 0;
            bonusTime = -1;
            autoAdvanceTime = gameTime + 5000;
         }
      } else {
         bonusTime = -1;
         autoAdvanceTime = gameTime + 5000;
      }

      if (stageGroup == 0) {
         sceneryY = 165;
      } else {
         sceneryY = 187;
      }
      if (stageGroup < 3) {
         sceneryX = 517;
      } else {
         sceneryX = 512;
      }

      stageMode = rewardType;

      // Ratings are indexed from stage 2, so stage 1 and mode-1 stages never write one. A score of
      // 0 or below gives rating 0 and also sets zeroScore. Up to 100 gives 1, and above 100 gives
      // 2.
      if (stage > 1 && rewardType != 1) {
         if (score <= 0) {
            stageRatings[stage - 2] = 0;
            zeroScore = 1;
         } else if (score <= 100) {
            stageRatings[stage - 2] = 1;
         } else {
            stageRatings[stage - 2] = 2;
         }
      }
   }

   // ------------------------------------------------------------------ //
   // drawTileGrid                                                       //
   // ------------------------------------------------------------------ //

   private static void drawTileGrid(int startX) {
      for (int y = 0; y < 208; y += 19) {
         for (int x = startX; x < 176; x += 19) {
            // startX may be negative to scroll the grid. Columns whose right edge still lies left
            // of the screen are not drawn.
            if (x + 19 < 0) {
               continue;
            }
            drawFrame(20, x, y, 20, 0);
         }
      }
   }

   // ------------------------------------------------------------------ //
   // drawBoard                                                          //
   // ------------------------------------------------------------------ //

   /**
    * Draws the full board: background tiles, the screen's title frame, and
    * the scrollable text panel below it.
    */
   private static void drawBoard() {
      // full background grid
      for (int y = 0; y < 208; y += 19) {
         for (int x = 0; x < 176; x += 19) {
            drawFrame(20, x, y, 20, 0);
         }
      }

      // title background
      int labelX = 21;
      // The title frame and text panel are centred as one block in the area above the soft-key bar
      // (207 minus the height of font 1024). The panel holds a whole number of font-0 lines plus 4
      // pixels. For example, with heights 14 and 12: (193 - 112) / 12 * 12 + 4 = 76, so the block
      // is 104 + 76 = 180 tall and the title top is 193 / 2 - 90 = 6. The dark label box starts 2
      // pixels above that.
      int labelY = (207 - getFontHeight(1024)) / 2
                 - (104 + ((207 - getFontHeight(1024) - 104 - 4 - 2 - 2)
                       / getFontHeight(0) * getFontHeight(0) + 4)) / 2 - 2;
      int labelW = 134;
      int labelH = 108;
      graphics.setColor(0);
      graphics.fillRect(labelX, labelY, labelW, labelH);
      drawFrame(screen, 88, (207 - getFontHeight(1024)) / 2
                - (104 + ((207 - getFontHeight(1024) - 104 - 4 - 2 - 2)
                      / getFontHeight(0) * getFontHeight(0) + 4)) / 2, 17, 0);

      // text panel
      graphics.setColor(0x00FFFFF0);
      // The panel starts one pixel below the 104-pixel title. With the example heights it runs
      // from y 111 for 76 pixels.
      graphics.fillRect(5,
            (207 - getFontHeight(1024)) / 2
            - (104 + ((207 - getFontHeight(1024) - 104 - 4 - 2 - 2)
                  / getFontHeight(0) * getFontHeight(0) + 4)) / 2 + 104 + 1,
            166,
            (207 - getFontHeight(1024) - 104 - 4 - 2 - 2)
            / getFontHeight(0) * getFontHeight(0) + 4);

      graphics.setColor(0);
      // drawRect covers width + 1 pixels, so 165 here outlines the same x range (5 to 170) as the
      // 166-wide fill above.
      graphics.drawRect(5,
            (207 - getFontHeight(1024)) / 2
            - (104 + ((207 - getFontHeight(1024) - 104 - 4 - 2 - 2)
                  / getFontHeight(0) * getFontHeight(0) + 4)) / 2 + 104 + 1,
            165,
            (207 - getFontHeight(1024) - 104 - 4 - 2 - 2)
            / getFontHeight(0) * getFontHeight(0) + 4);

      // panel text
      graphics.setColor(0);
      drawTextLines(textId, textX, textY, textScroll);

      // soft keys and scroll arrows
      drawSoftKeys(33, 36);
      // The arrows are drawn when scrolling is possible in either direction. Each arrow is shown
      // only for the direction still available.
      if (textScroll > 0 || textScroll < maxScroll) {
         drawScrollArrows(textScroll > 0, textScroll < maxScroll);
      }
   }

   // ------------------------------------------------------------------ //
   // advanceScreen                                                      //
   // ------------------------------------------------------------------ //

   /**
    * Moves screen 405 on to 406; otherwise records when the screen was shown.
    */
   private static void advanceScreen() {
      if (screen == 405) {
         screen = 406;
         screenTime = -1;
      } else {
         screenTime = gameTime;
      }
   }

   // ------------------------------------------------------------------ //
   // setPendingScreen                                                   //
   // ------------------------------------------------------------------ //

   /**
    * Sets the screen to switch to and restarts the transition.
    */
   private static void setPendingScreen(int targetScreen) {
      pendingScreen = targetScreen;
      transitionStep = 0;
      transitionDone = false;
   }

   /**
    * Normalises v to the range [0, 4].
    */
   private static int wrapMod5(int v, int unused) {
      // Repeated adding and subtracting wraps negatives upward, so -1 gives 4 and 7 gives 2. The
      // loop count grows with the magnitude of v. The second argument is ignored.
      while (v < 0) {
         v += 5;
      }
      while (v >= 5) {
         v -= 5;
      }
      return v;
   }

   // ------------------------------------------------------------------ //
   // currentSlot                                                        //
   // ------------------------------------------------------------------ //

   private static int currentSlot() {
      // While a selection animation is running, no slot counts as current.
      return selecting ? noSlot : selectedSlot;
   }

   // ------------------------------------------------------------------ //
   // hasSlotChanged                                                     //
   // ------------------------------------------------------------------ //

   private static boolean hasSlotChanged() {
      return pendingSlot != noValue;
   }

   // ------------------------------------------------------------------ //
   // canSkipTurn                                                        //
   // ------------------------------------------------------------------ //

   private static boolean canSkipTurn() {
      // A turn may be skipped only after more than 5000 ms on the same selection, with no slot
      // change pending, no slow-down, and a settled slot.
      if (gameTime - selectTime > 5000
            && pendingSlot == noValue
            && !slowActive
            && currentSlot() != noSlot) {
         return true;
      }
      return false;
   }

   // ------------------------------------------------------------------ //
   // addSlot                                                            //
   // ------------------------------------------------------------------ //

   /**
    * Inserts a new slot into the first free position.
    *
    * @return index, or -1 if full
    */
   private static int addSlot(int slotId, int col) {
      // A slot is free when its type is -1. Clearing first resets its flags and target left over
      // from an earlier occupant.
      for (int i = 0; i < 18; ++i) {
         if (slotTypes[i] == -1) {
            clearSlot(i);
            slotTypes[i] = slotId;
            slotVariants[i] = col;
            return i;
         }
      }
      // A full table reports -1 here, while findSlot and findSlotAt report noSlot.
      return -1;
   }

   /**
    * Clears a slot.
    */
   private static void clearSlot(int slotIdx) {
      slotTypes[slotIdx] = -1;
      slotVariants[slotIdx] = -1;
      slotFlags[slotIdx] = false;
      slotTargets[slotIdx] = -1;
   }

   // ------------------------------------------------------------------ //
   // findSlot                                                           //
   // ------------------------------------------------------------------ //

   private static int findSlot(int group, int row) {
      for (int i = 0; i < 18; ++i) {
         if (slotTypes[i] == group && slotVariants[i] == row) {
            return i;
         }
      }
      return noSlot;
   }

   // ------------------------------------------------------------------ //
   // lookupShopValue                                                    //
   // ------------------------------------------------------------------ //

   // Rows of 7: id, row, then five values; field 0 is returned in milliseconds.
   private static int lookupShopValue(int id, int row, int field) {
      // Rows are 7 shorts and the first matching id/row pair wins. Field 0 is stored in seconds,
      // so 3 becomes 3000. -1 means no row or a bad field, which cannot be told apart from a
      // stored -1 in fields 1 to 4.
      for (int i = 0; i < statTable.length; i += 7) {
         if (statTable[i] == id && statTable[i + 1] == row) {
            switch (field) {
               case 0: return statTable[i + 2] * 1000;
               case 1: return statTable[i + 3];
               case 2: return statTable[i + 4];
               case 3: return statTable[i + 5];
               case 4: return statTable[i + 6];
               default: return -1;
            }
         }
      }
      return -1;
   }

   /**
    * Finds the slot that is active at the current cursor position.
    */
   private static int findSlotAt() {
      for (int i = 0; i < 18; ++i) {
         if (cursorNode == nextNodeOf(i)
               && cursorWeight == nodeWeight(i)) {
            return i;
         }
      }
      return noSlot;
   }

   // ================================================================== //
   //  Pairs                                                             //
   // ================================================================== //

   /**
    * Allocates a free pair.
    *
    * @return pair index, or -1 if full
    */
   private static int allocPair(int slotIdx) {
      // Each of the 50 pairs owns two consecutive entries in the parallel arrays, so pair 3 uses 6
      // and 7. A pair is free when its first slot entry is -1. Only that first entry is set here.
      for (int i = 0; i < 50; ++i) {
         if (pairSlots[i << 1] == -1) {
            clearPair(i);
            pairSlots[i << 1] = slotIdx;
            return i;
         }
      }
      return -1;
   }

   private static void clearPair(int pairIdx) {
      for (int k = 0; k < 2; ++k) {
         pairSlots[(pairIdx << 1) + k] = -1;
         pairValues[(pairIdx << 1) + k] = -1;
         pairTargets[(pairIdx << 1) + k] = -1;
      }
   }

   /**
    * Returns true if two pairs are identical.
    */
   private static boolean pairsEqual(int pairA, int pairB) {
      for (int k = 0; k < 2; ++k) {
         // Both entries must match in slot, value and target.
         if (pairSlots[(pairA << 1) + k] != pairSlots[(pairB << 1) + k]
               || pairValues[(pairA << 1) + k] != pairValues[(pairB << 1) + k]
               || pairTargets[(pairA << 1) + k] != pairTargets[(pairB << 1) + k]) {
            return false;
         }
      }
      return true;
   }

   /**
    * Counts how many non-empty slots are in the given pair.
    */
   private static int countPairSlots(int pairIdx) {
      int count = 0;
      for (int k = 0; k < 2; ++k) {
         if (pairSlots[(pairIdx << 1) + k] != -1) {
            ++count;
         }
      }
      return count;
   }

   // ================================================================== //
   //  Tile entries                                                      //
   // ================================================================== //

   /**
    * Clears the tile entry at idx and sets its owner.
    *
    * @return the index used
    */
   private static int setTileOwner(int idx, int slotA) {
      // Clearing first resets the state and time fields before the owner is set. The index is
      // returned so the call can be used inline.
      clearTile(idx);
      tileOwners[idx] = slotA;
      return idx;
   }

   private static void clearTile(int idx) {
      tileOwners[idx] = -1;
      tileStates[idx] = noValue;
      tileTimes[idx] = noValue;
   }

   // ================================================================== //
   //  Moat entries                                                      //
   // ================================================================== //

   private static int setMoatOwner(int idx, int slotA) {
      clearMoat(idx);
      moatOwners[idx] = slotA;
      return idx;
   }

   private static void clearMoat(int idx) {
      moatOwners[idx] = -1;
      moatStates[idx] = noValue;
      moatTargets[idx] = -1;
   }

   // ================================================================== //
   //  Tower entries                                                     //
   // ================================================================== //

   private static int setTowerOwner(int idx, int slotA) {
      clearTower(idx);
      towerOwners[idx] = slotA;
      return idx;
   }

   private static void clearTower(int idx) {
      towerOwners[idx] = -1;
      towerStates[idx] = noValue;
      towerTargets[idx] = -1;
   }

   // ================================================================== //
   //  Pending wave and roll state                                       //
   // ================================================================== //

   /**
    * Resets pending-wave tracking fields.
    *
    * @return 0
    */
   private static int resetPending(int waveId) {
      // Returns 0 so the reset can be used inside an expression.
      pendingWave = waveId;
      pendingCount = 0;
      pendingDone = false;
      return 0;
   }

   /**
    * Resets roll tracking fields.
    *
    * @return 0
    */
   private static int resetRoll() {
      rollCount = 0;
      rollState = noValue;
      return 0;
   }

   /**
    * A purchase state other than noValue counts as cooling down.
    */
   private static boolean isCoolingDown() {
      return purchaseState != noValue;
   }

   // ================================================================== //
   //  Effect timers                                                     //
   // ================================================================== //

   /**
    * Counts the effects with a non-zero level.
    */
   private static int countActiveEffects() {
      // Only the 4 effect entries exist, and a level of 0 marks one as idle.
      int count = 0;
      for (int i = 0; i < 4; ++i) {
         if (effectLevels[i] != 0) {
            ++count;
         }
      }
      return count;
   }

   /**
    * Alpha for an effect from how far now lies between its start and end
    * times; fully opaque while effects are frozen.
    */
   private static int effectAlpha(int idx, int now) {
      // While effects are frozen, the first 21 frozen ticks keep every effect fully opaque
      // whatever its times.
      if (effectsFrozen && frozenTicks <= 21) {
         return 255;
      }
      // The subtraction binds tighter than the shift, so this is (now - start) * 256 / duration.
      // For start 1000, end 3000 and now 2000 that gives 255 - 128 = 127. Elapsed times of 8388608
      // ms or more overflow the shift.
      int alpha = 255 - (now - effectStart[idx] << 8) / (effectEnd[idx] - effectStart[idx]);
      if (alpha < 0) {
         alpha = 0;
      }
      if (alpha > 255) {
         alpha = 255;
      }
      return alpha;
   }

   /**
    * Clears an effect entry.
    */
   private static void clearEffect(int idx) {
      effectTypes[idx] = -1;
      effectLevels[idx] = 0;
      effectCounts[idx] = 0;
      effectEnd[idx] = 0;
      effectStates[idx] = noValue;
      effectPhases[idx] = 0;
   }

   /**
    * Pushes an effect's start and end times forward by its duration times
    * the count; the start stays at most now, the end at most five durations ahead.
    *
    * @param idx           effect index
    * @param elapsedTicks  number of durations to add
    */
   private static void accrueEffect(int idx, int elapsedTicks) {
      // Effects at level 4 or above are left untouched.
      if (effectLevels[idx] >= 4) {
         return;
      }

      // effectTable holds 8 shorts per effect type, and field 2 is a duration in seconds. For a
      // 2-second duration and 3 ticks, both times move 6000 ms, and the end is capped at gameTime
      // + 10000.
      int tickMs      = 1000 * effectTable[(effectTypes[idx] << 3) + 2] * elapsedTicks;
      int maxExtend   = 5    * (1000 * effectTable[(effectTypes[idx] << 3) + 2]);

      effectStart[idx] += tickMs;
      // The start is clamped to now, so the elapsed part of effectAlpha never goes negative from
      // this shift.
      if (effectStart[idx] > gameTime) {
         effectStart[idx] = gameTime;
      }

      effectEnd[idx] += tickMs;
      if (effectEnd[idx] - gameTime > maxExtend) {
         effectEnd[idx] = gameTime + maxExtend;
      }
   }

   // ================================================================== //
   //  Stage reset                                                       //
   // ================================================================== //

   /**
    * Resets all slots, pairs, tiles, moats and effects and selects a fresh
    * start slot.
    */
   private static void resetStage() {
      for (int i = 0; i < 18; ++i) {
         clearSlot(i);
      }
      for (int pairIdx = 0; pairIdx < 50; ++pairIdx) {
         clearPair(pairIdx);
      }
      for (int i = 0; i < 3; ++i) {
         clearTile(i);
      }
      for (int i = 0; i < 3; ++i) {
         clearMoat(i);
      }
      for (int i = 0; i < 4; ++i) {
         clearEffect(i);
      }
      for (int i = 0; i < 2; ++i) {
         cardSlots[i] = -1;
         cardSlots[i] = -1;
      }

      bonusIndex = 0;
      pendingWave = -1;
      // resetRoll runs first and returns 0, so the start slot is type 5, variant 0. Every slot was
      // just cleared, so it lands at index 0.
      int baseIdx = addSlot(5, resetRoll());
      int rowIdx = baseIdx;
      int groupIdx = baseIdx;
      selectedSlot = baseIdx;
      pendingSlot = noValue;
      turnTimer = 180;
      selectTime = 0;
      nextTurnTime = gameTime + 5000;
      // selecting is cleared before selectSlot, so currentSlot returns the start slot and
      // previousSlot becomes that same slot. selectSlot then sets selectTime to gameTime,
      // replacing the 0 above.
      selecting = false;

      selectSlot(groupIdx);
      // The sprite is snapped to the target so a fresh stage does not animate from the last
      // stage's position.
      currentSprite = targetSprite;
      // Sprite coordinates are table positions scaled by 2^18 / 19. A position of 19 gives 262144.
      // Positions above 8191 would overflow int before the divide.
      spriteX = (spritePositions[targetSprite << 1] * 262144 / 19);
      spriteY = (spritePositions[(targetSprite << 1) + 1] * 262144 / 19);
      slowActive = false;
      selectTicks = 0;
      int targetSlot = 0;

      bonusIndex = 0;
      useCard(1, targetSlot);
      useCard(2, targetSlot);
      comboCount = 0;
   }

   // ================================================================== //
   //  selectSlot                                                        //
   // ================================================================== //

   private static void selectSlot(int pressed) {
      previousSlot = currentSlot();
      selectedSlot = pressed;
      selectTime = gameTime;
      selectTicks = 0;
      selecting = true;

      // The target sprite comes from the slot's type and variant. Type 0 maps variant v to sprite
      // v + 11.
      int group = slotTypes[pressed];
      int row = slotVariants[pressed];

      switch (group) {
         case 0:
            targetSprite = row + 11;
            break;
         case 1:
            if (row == 0) {
               targetSprite = 2;
            } else if (row == 1) {
               targetSprite = 1;
            } else {
               targetSprite = 3;
            }
            break;
         case 2:
            if (row == 0) {
               targetSprite = 9;
            } else if (row == 1) {
               targetSprite = 10;
            } else {
               targetSprite = 8;
            }
            break;
         case 3:
            targetSprite = (row == 0) ? 6 : 7;
            break;
         case 4:
            targetSprite = 4;
            break;
         case 5:
            targetSprite = 5;
            break;
         case 6:
            targetSprite = 0;
            break;
         case 7:
            // Type 7 keeps whatever targetSprite was set before.
            break;
         case 8:
            // Type 8 ends the selection at once, so no sprite movement follows.
            selecting = false;
            break;
         default:
            break;
      }
   }

   // ================================================================== //
   //  clearPopupIfDue                                                   //
   // ================================================================== //

   private static void clearPopupIfDue() {
      if (popupHideTime >= 0 && gameTime >= popupHideTime) {
         popupType = -1;
      }
   }

   // ================================================================== //
   //  showPopup                                                         //
   // ================================================================== //

   /**
    * Lays out a popup message for the current stage.
    *
    * @param value number shown in the type 0 message
    * @param type  popup style: 0 = stage message, 1/2 = score summary,
    *              3/4 = fixed message
    */
   private static void showPopup(int value, int type) {
      // A hide time of -1 means the popup stays until something sets a hide time. clearPopupIfDue
      // ignores negative times.
      popupHideTime = -1;
      popupType = type;

      int boxBottom = 207 - getFontHeight(1024);
      int boxY = 26;
      int boxX = 32;
      int boxRight = 171;
      int padding = 11;
      String text = "";
      int introSound;
      int resultSound;

      // Sounds come in bands of 12 stages: 1 to 12, 13 to 24, 25 to 36, then 37 and above.
      if (stage > 36) {
         introSound = 23;
         resultSound = 19;
      } else if (stage > 24) {
         introSound = 24;
         resultSound = 20;
      } else if (stage > 12) {
         introSound = 25;
         resultSound = 21;
      } else {
         introSound = 22;
         resultSound = 18;
      }

      if (type == 0) {
         // Placeholder 1 of label 315 takes the value. The result and the stage's own text fill
         // placeholders 1 and 2 of label 42.
         String effectText = replacePlaceholder(labels[315], String.valueOf(value), 1);
         // The per-stage labels start at 169, 217 and 265. With 320 labels, the 265 block reaches
         // only up to stage 55.
         String nextInfo   = labels[169 + stage - 1];
         padding = 15;
         text     = replacePlaceholder(labels[42], effectText, 1);
         text     = replacePlaceholder(text, nextInfo, 2);
         // Stage messages span the full width and start lower on the screen depending on the stage
         // band.
         boxX   = 0;
         boxRight  = 176;
         if (stage > 36) { boxY = 72; boxBottom = 207 - getFontHeight(1024); }
         else if (stage > 24) { boxY = 68; boxBottom = 207 - getFontHeight(1024); }
         else if (stage > 12) { boxY = 47; boxBottom = 207 - getFontHeight(1024); }
         else { boxY = 55; boxBottom = 207 - getFontHeight(1024); }
         playSound(introSound, 1);

      } else if (type == 1) {
         // The balance left out of the score, for example 100 + 50 - 30 - 90 = 30.
         int bonusTotal = startAmount + gained - spent - score;
         String diff    = labels[217 + stage - 1];
         // Label 39 takes six numbered placeholders. The filled string then goes into placeholder
         // 2 of label 40.
         String stats = replacePlaceholder(labels[39], String.valueOf(score), 1);
         stats = replacePlaceholder(stats, String.valueOf(gained), 2);
         stats = replacePlaceholder(stats, String.valueOf(spent), 3);
         stats = replacePlaceholder(stats, String.valueOf(startAmount), 4);
         stats = replacePlaceholder(stats, String.valueOf(bonusTotal), 5);
         stats = replacePlaceholder(stats, String.valueOf(turnCount), 6);
         text = replacePlaceholder(labels[40], diff, 1);
         text = replacePlaceholder(text, stats, 2);
         playSound(resultSound, 1);

      } else if (type == 2) {
         // Identical to type 1 except for the label block used for the heading.
         String levelText = labels[265 + stage - 1];
         int total        = startAmount + gained - spent - score;
         String stats = replacePlaceholder(labels[39], String.valueOf(score), 1);
         stats = replacePlaceholder(stats, String.valueOf(gained), 2);
         stats = replacePlaceholder(stats, String.valueOf(spent), 3);
         stats = replacePlaceholder(stats, String.valueOf(startAmount), 4);
         stats = replacePlaceholder(stats, String.valueOf(total), 5);
         stats = replacePlaceholder(stats, String.valueOf(turnCount), 6);
         text = replacePlaceholder(labels[40], levelText, 1);
         text = replacePlaceholder(text, stats, 2);
         playSound(resultSound, 1);

      } else if (type == 3) {
         // Fixed messages play no sound and keep the default box, 139 pixels wide from x 32.
         text = labels[313];
      } else if (type == 4) {
         text = labels[314];
      }

      layoutTextBox(0, text,
            boxX, boxY,
            boxRight - boxX, boxBottom - boxY,
            5, 6, padding, true);
   }

   // ================================================================== //
   //  drawBackdrop                                                      //
   // ================================================================== //

   private static void drawBackdrop() {
      graphics.setColor(15463419);
      graphics.fillRect(0, 0, 176, 208);

      graphics.setColor(11587578);
      // Ruled lines are one font-0 line apart, starting 4 pixels below lineTop and stopping at the
      // soft-key bar.
      for (int y = lineTop + 6 - 2;
            y < 207 - getFontHeight(1024);
            y += getFontHeight(0)) {
         graphics.drawLine(0, y, 176, y);
      }

      graphics.setColor(16761024);
      graphics.drawLine(27, 0, 27, 208);
      getFontHeight(0);
      // Frames are stacked every 29 pixels upward from the soft-key bar, and none is placed at or
      // above y 29.
      for (int y = 207 - getFontHeight(1024); y > 29; y -= 29) {
         drawFrame(129, 0, y, 36, 0);
      }
      drawFrame(130, 90, 15, 3, 0);
   }

   // ================================================================== //
   //  addEvent                                                          //
   // ================================================================== //

   private static void addEvent(int g, int row) {
      // The event list holds 20 entries, and further events are dropped without notice.
      if (eventCount >= 20) {
         return;
      }
      eventSlots[eventCount] = g;
      eventCodes[eventCount] = row;
      ++eventCount;
   }

   // ================================================================== //
   //  findPendingAttack                                                 //
   // ================================================================== //

   private static int findPendingAttack() {
      // Events are searched newest first, so the latest matching event is returned.
      for (int i = eventCount - 1; i >= 0; --i) {
         int slot = eventSlots[i];
         switch (slotTypes[slot]) {
            case 1: case 2: case 3:
               if (eventCodes[i] == -3) {
                  return i;
               }
               break;
            case 7:
               if (eventCodes[i] == -3) {
                  return i;
               }
               break;
            default:
               break;
         }
      }
      return -1;
   }

   // ================================================================== //
   //  findPendingSpawn                                                  //
   // ================================================================== //

   private static int findPendingSpawn() {
      for (int i = eventCount - 1; i >= 0; --i) {
         int slot = eventSlots[i];
         switch (slotTypes[slot]) {
            case 0:
               if (eventCodes[i] == -4) {
                  return i;
               }
               break;
            // Type 5 falls through, so it matches the same codes as types 2 and 3: -4, -5 or any
            // code of 0 and up.
            case 5:
               if (eventCodes[i] == -4) {
                  return i;
               }
               // fallthrough
            case 2: case 3:
               if (eventCodes[i] == -4
                     || eventCodes[i] == -5
                     || eventCodes[i] >= 0) {
                  return i;
               }
               break;
            case 7:
               if (eventCodes[i] == -4 || eventCodes[i] == -5) {
                  return i;
               }
               break;
            default:
               break;
         }
      }
      return -1;
   }

   // ================================================================== //
   //  isSlowed                                                          //
   // ================================================================== //

   private static boolean isSlowed() {
      // Events are applied in order starting from slowActive. A type-4 event with -7 sets the
      // slow-down, and a later type-0 or type-5 event with -6 lifts it, so the last one wins.
      boolean slowed = slowActive;
      for (int i = 0; i < eventCount; ++i) {
         int slot = eventSlots[i];
         if (slotTypes[slot] == 4
               && eventCodes[i] == -7) {
            slowed = true;
         }
         if (slowed && slotTypes[slot] == 0
               && eventCodes[i] == -6) {
            slowed = false;
         }
         if (slowed && slotTypes[slot] == 5
               && eventCodes[i] == -6) {
            slowed = false;
         }
      }
      return slowed;
   }

   // ================================================================== //
   //  countRemainingEvents                                              //
   // ================================================================== //

   private static int countRemainingEvents() {
      // Each type-4 event with code -7 uses up one pending count. The result can drop below zero
      // if such events outnumber pendingCount.
      int remaining = pendingCount;
      for (int i = 0; i < eventCount; ++i) {
         if (slotTypes[eventSlots[i]] == 4
               && eventCodes[i] == -7) {
            --remaining;
         }
      }
      return remaining;
   }

   // ================================================================== //
   //  hasPendingPurchase                                                //
   // ================================================================== //

   private static boolean hasPendingPurchase() {
      // The last type-7 event decides: -3 ends the purchase, and -4 or -5 starts one. Other codes
      // leave the earlier state.
      boolean pending = purchaseState != noValue;
      for (int i = 0; i < eventCount; ++i) {
         if (slotTypes[eventSlots[i]] == 7) {
            if (eventCodes[i] == -3) {
               pending = false;
            } else if (eventCodes[i] == -4
                  || eventCodes[i] == -5) {
               pending = true;
            }
         }
      }
      return pending;
   }

   // ================================================================== //
   //  containsEvent                                                     //
   // ================================================================== //

   private static boolean containsEvent(int slotIdx) {
      for (int i = 0; i < eventCount; ++i) {
         if (eventSlots[i] == slotIdx) {
            return true;
         }
      }
      return false;
   }
}
