package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
        implements Runnable {

    /**
     * 131078 is 0x20006: a group of two codes read from dataShorts[6] and dataShorts[7].
     */
    private static final int KEY_RIGHT = 131078;

    /**
     * 131074 is 0x20002: a group of two codes read from dataShorts[2] and dataShorts[3].
     */
    private static final int KEY_DOWN = 131074;

    private static int screenWidth;
    private static int screenHeight;
    private static byte[] frameBuffer = new byte[0x493D];
    private static boolean levelLoaded = false;
    /**
     * Same size as frameBuffer, so one can be copied over the other whole.
     */
    private static byte[] frameBackup = new byte[0x493D];

    private static Image[] frames = new Image[0x1AB];
    private static boolean[] levelFlags;
    private static int cursorX;
    private static int cursorY;
    private static int keyHeld;
    private static int pendingKey = -1;
    private static int heldKey = -1;
    private static int scrollOffset = 0;
    private static int scratchSlot;
    private static int cardOffset;
    private static boolean soundOn;
    private static int wallDir;
    private static int wallAngle;
    private static int fireCooldown;
    private static byte[] animFrames = null;

    private static short[] dataShorts = null;
    private static int[] itemCounts = new int[20];
    /**
     * Held flags are indexed by key code, and its 110 entries match the bound checked in
     * isKeyHeld.
     */
    private static boolean[] unlocked = new boolean[0x6E];
    private static boolean[] achieved = new boolean[20];
    private static int keyCount = 0;
    private static Graphics graphics;
    private static boolean running = false;
    private static boolean frameReady;
    private static boolean inGame2;
    private static int[] highScores = new int[5];
    private static int[] scoreTable = new int[5];
    private static int[] bonuses = new int[9];
    private static int boardTop;
    private static int gridW;
    private static int cellH;
    /**
     * itemIds and itemNames are indexed together, with 150 entries each.
     */
    private static int[] itemIds = new int[0x96];
    private static String[] itemNames = new String[0x96];
    private static int barH;
    private static String playerName;
    private static boolean inTextLoop;
    private static int dialogStyle;
    private static int enemyCount;
    private static int lastKeyTime;
    private static int choiceIndex2;
    private static boolean dialogOpen;
    private static byte[] chunkBuf;
    private static byte[] crcBuf;
    private static boolean cheatMode;
    private static int bonusDeadline;
    private static byte[] levelData;
    private static int activeSlot;
    private static boolean actionGroup;
    private static int emptySlot;

    private static int[] slotTypes = null;
    private static int[] actionArgs = null;
    private static int cursorX2;
    private static int activeSlot2;
    private static int[] colsA;
    private static int[] rowsA;
    private static int[] slotC = null;
    private static int[] slotD = null;
    private static int[] moatStarts = null;
    private static int[] assignedTo = null;
    private static boolean bonusVisible;
    private static int bgX;
    private static int[] pieceKinds = null;
    private static int[] bgRows = null;
    private static int hideAt;
    private static int holdLimit;
    private static int[] eventSlots = null;
    private static int brightness;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    private static int animStep2;
    private static int animCount;
    private static int animLoop;
    private static boolean animPlaying;
    private static int eventX;
    private static boolean canAdvance;
    private static int entryCount;
    private static boolean finished;
    private static short[] tileIndex;
    private static int clickCount;
    private static int gameTime;

    /**
     * This drains the queued key events. itemCounts[i] holds the code and achieved[i] holds press
     * (true) or release (false). Both arrays hold 20 entries.
     */
    private static void processKeys() {
        int i = 0;
        while (i < keyCount) {
            int key = itemCounts[i];
            if (!achieved[i]) {
                // Release clears the held flag. Codes are used as indexes into unlocked, so they
                // must stay below 110.
                if (unlocked[key]) {
                    unlocked[key] = false;
                }
                i++;
                continue;
            }
            unlocked[key] = true;
            if (inTextLoop) {
                if (matchesKey(key, 46)) {
                    enemyCount = -1;
                } else {
                    // digit keys cycle through the characters of their group (multi-tap entry)
                    int ki = (key - 98) >= 0 && (key - 98) <= 9 ? (key - 98) : -1;
                    if (ki != -1) {
                        resetTextResult();

                        // Pressing the same digit again within 1000 cardOffset units replaces the
                        // last character with the next one in its group. With a three-character
                        // group, taps give indexes 0, 1, 2, then wrap back to 0.
                        if (enemyCount == ki && cardOffset - lastKeyTime < 1000) {
                            choiceIndex2++;
                            // The test is equality, so choiceIndex2 has to stay below the group
                            // size. A group with no characters would never wrap.
                            if (choiceIndex2 == chunkBuf[ki + 1] - chunkBuf[ki]) {
                                choiceIndex2 = 0;
                            }
                            if (playerName.length() > 0) {
                                playerName = playerName.substring(0,
                                        playerName.length() - 1);
                            }
                            playerName = new StringBuffer().append(playerName).append(
                                    (char) crcBuf[chunkBuf[ki] + choiceIndex2]).toString();
                        } else if (enemyCount != ki || cardOffset - lastKeyTime >= 1000) {
                            choiceIndex2 = 0;
                            // When the name is already dialogStyle characters long, a new
                            // character replaces the last one instead of growing the name.
                            if (playerName.length() == dialogStyle) {
                                playerName = playerName.substring(0,
                                        playerName.length() - 1);
                            }
                            playerName = new StringBuffer().append(playerName).append(
                                    (char) crcBuf[chunkBuf[ki] + choiceIndex2]).toString();
                        }
                        dialogOpen = false;
                        lastKeyTime = cardOffset;
                        // The run is remembered by group and time. Setting enemyCount to -1, as
                        // the other keys do, makes the next digit start a new character even
                        // within the time window.
                        enemyCount = ki;
                    } else if (matchesKey(key, 262162)) {
                        cheatMode = true;
                    } else if (matchesKey(key, 196641)) {
                        resetTextResult();
                        if (playerName.length() > 0) {
                            playerName = playerName.substring(0,
                                    playerName.length() - 1);
                            choiceIndex2 = 0;
                            soundOn = true;
                        }
                        dialogOpen = true;
                        lastKeyTime = cardOffset;
                        enemyCount = -1;
                    }
                }
            } else if (!inGame2) {
                handleMenuKey(key);
            } else {

                // Mode 10 polls held keys, so scrolling and selection repeat on every queued event
                // while a key stays down.
                if (clickCount == 10) {
                    if (matchesKey(key, 44)) {
                        finished = true;
                    }
                    if (matchesKey(key, 43)) {
                        applySelected(false);
                    }
                    if (isKeyHeld(131076) && entryCount > 1) {
                        moveSelection(-1);
                    }
                    if (isKeyHeld(KEY_RIGHT) && entryCount > 1) {
                        moveSelection(1);
                    }
                    // barH scrolls between 0 and cellH. Each direction is checked against its own
                    // bound before clampScroll is called.
                    if (isKeyHeld(131072) && barH > 0) {
                        clampScroll(4);
                    }
                    if (isKeyHeld(KEY_DOWN) && barH < cellH) {
                        clampScroll(2);
                    }
                } else if (matchesKey(key, 43)) {
                    resetState2();
                } else if (clickCount == 1) {
                    if (animPlaying && canAdvance && !isTutorialEnding()) {
                        if (matchesKey(key, 262152)) {
                            if (barH < cellH) {
                                barH += gridW;
                                // Because barH < cellH before the step, barH can end above cellH
                                // by up to gridW - 1. For example, cellH 100, gridW 30 and barH 90
                                // give 120.
                                if (barH > cellH + gridW - 1) {
                                    barH -= gridW;
                                }
                            } else if (eventX == -1) {
                                canAdvance = false;
                            } else {
                                advanceTutorial();
                            }
                            resetKeys();
                        }
                        if (matchesKey(key, 131072) && barH > 0) {
                            clampScroll(4);
                        }
                        if (matchesKey(key, KEY_DOWN) && barH < cellH) {
                            clampScroll(2);
                        }
                    } else if (isTutorialEnding() && matchesKey(key, 327704)) {
                        advanceTutorial();
                    } else {
                        if (clipY >= 0) {
                            if (clipY > 0 && clipY < 4) {
                                if (matchesKey(key, 131076)) {
                                    clipW--;
                                    if (clipW < 0) {
                                        clipW = animCount - 1;
                                    }
                                }
                                if (matchesKey(key, KEY_RIGHT)) {
                                    clipW++;
                                    if (clipW >= animCount) {
                                        clipW = 0;
                                    }
                                }
                                // Confirming is limited to once per 200 gameTime units, measured
                                // from the last accepted confirm.
                                if (matchesKey(key, 131084) && gameTime >= animStep2 + 200) {
                                    animStep2 = gameTime;
                                    boolean pause = false;
                                    if (animPlaying) {
                                        boolean at_key_frame = false;
                                        // During a tutorial only steps 2, 10 and 16 name an
                                        // accepted entry. At any other step confirm is ignored
                                        // while this menu is open.
                                        if (animLoop == 2) {
                                            at_key_frame = clipW == 0;
                                        } else if (animLoop == 10) {
                                            at_key_frame = clipW == 3;
                                        } else if (animLoop == 16) {
                                            at_key_frame = clipW == 2;
                                        }
                                        pause = !at_key_frame;
                                    }
                                    if (!pause) {
                                        int phase = brightness;
                                        if (clipY == 1) {
                                            // The last entry queues no event and only closes the
                                            // menu.
                                            if (clipW != animCount - 1) {
                                                addEvent(clipH, clipW);
                                            }
                                        } else if (clipY == 2) {
                                            if (clipW != animCount - 1) {
                                                addEvent(clipH, clipW);
                                            }
                                        } else if (clipY == 3) {
                                            if (clipW != animCount - 1) {
                                                addEvent(clipH, clipW);
                                            }
                                        }
                                        // Same rule as for taps: going from no events to some
                                        // selects the first event's slot.
                                        if (phase == 0 && brightness > 0) {
                                            selectSlot(eventSlots[0]);
                                        }
                                        if (animPlaying) {
                                            advanceTutorial();
                                        }
                                        // Setting this to -1 closes the menu and returns input to
                                        // cursor movement.
                                        clipY = -1;
                                    }
                                }
                            }
                        } else {
                            boolean block = false;
                            // At tutorial step 13, only code 131072 is accepted, and it advances
                            // the tutorial. Every other key is dropped.
                            if (animLoop == 13) {
                                if (matchesKey(key, 131072)) {
                                    advanceTutorial();
                                } else {
                                    block = true;
                                }
                            }
                            if (!block) {
                                if (matchesKey(key, 131076)) {
                                    moveCursor(-1, 0);
                                } else if (matchesKey(key, KEY_RIGHT)) {
                                    moveCursor(1, 0);
                                } else if (matchesKey(key, 131072)) {
                                    moveCursor(0, -1);
                                } else if (matchesKey(key, KEY_DOWN)) {
                                    moveCursor(0, 1);
                                } else if (matchesKey(key, 99)) {
                                    moveCursor(-1, -1);
                                } else if (matchesKey(key, 101)) {
                                    moveCursor(1, -1);
                                } else if (matchesKey(key, 105)) {
                                    moveCursor(-1, 1);
                                } else if (matchesKey(key, 107)) {
                                    moveCursor(1, 1);
                                } else if (matchesKey(key, 131084)) {
                                    int tapped = findSlotAt();
                                    cursorX2 = gameTime;
                                    // A tutorial step with no group is advanced by any confirm.
                                    // Otherwise the tap must hit the step's group while no event
                                    // is queued.
                                    if (animPlaying && getTutorialGroup() == -1 && !isStepBlocked()) {
                                        advanceTutorial();
                                    } else {
                                        if (animPlaying) {
                                            if (isStepBlocked() || !matchesGroup(tapped)
                                                    || actionGroup || brightness > 0) {
                                                // Every early exit from this loop must step i
                                                // itself, or the same key would be handled forever.
                                                i++;
                                                continue;
                                            }
                                            if (animLoop == 1 || animLoop == 15) {
                                                advanceTutorial();
                                            }
                                        }
                                        if (tapped != emptySlot) {
                                            int target;
                                            int pendingEx = findPendingAttack();
                                            int pendingSp = findPendingSpawn();
                                            if (pendingEx != -1) {
                                                if (pendingSp > pendingEx) {
                                                    target = activeSlot2;
                                                } else {
                                                    // A pending attack queued after any pending spawn
                                                    // decides the destination from the type of its slot.
                                                    // Types 1, 2 and 3 look up the slot's owner through
                                                    // actionArgs, type 7 uses bgX, and any other type
                                                    // falls back to activeSlot2.
                                                    int eev = eventSlots[pendingEx];
                                                    int st = slotTypes[eev];
                                                    if (st == 1) {
                                                        target = slotC[actionArgs[eev]];
                                                    } else if (st == 2) {
                                                        target = moatStarts[actionArgs[eev]];
                                                    } else if (st == 3) {
                                                        target = assignedTo[actionArgs[eev]];
                                                    } else if (st == 7) {
                                                        target = bgX;
                                                    } else {
                                                        target = activeSlot2;
                                                    }
                                                }
                                            } else if (pendingSp != -1 || activeSlot == activeSlot2) {
                                                target = activeSlot2;
                                            } else {
                                                target = activeSlot;
                                            }
                                            int dest = target;
                                            int phase = brightness;
                                            // This is true only when the destination is
                                            // activeSlot2 and isSlowed() is false. Slot types 1 to
                                            // 4 use it to queue a -3 or -7 event instead of a
                                            // move.
                                            boolean uphill = dest == activeSlot2 && !isSlowed();
                                            // set when the type-specific handling replaces the default move/slow events
                                            boolean failed = false;
                                            int st0 = slotTypes[tapped];
                                            if (st0 == 0) {
                                                int pid = actionArgs[tapped];
                                                int pk = pieceKinds[pid];
                                                if (pk == 3) {
                                                    if (dest != activeSlot2) {
                                                        if (pairsEqual(dest, bgRows[pid])) {
                                                            addEvent(tapped, -4);
                                                        } else {
                                                            playSound(28, 1);
                                                        }
                                                    } else if (isSlowed()) {
                                                        addEvent(tapped, -6);
                                                    }
                                                } else if (pk == 1) {
                                                    if (isSlowed()) {
                                                        addEvent(tapped, -6);
                                                    } else {
                                                        addEvent(tapped, -9);
                                                    }
                                                } else if (pk == 5) {
                                                    addEvent(tapped, -8);
                                                } else if (pk == 2) {
                                                    if (isSlowed()) {
                                                        addEvent(tapped, -6);
                                                    }
                                                } else if (pk == 4 || pk == 6) {
                                                    failed = true;
                                                }
                                            } else if (st0 == 1) {
                                                int tw = actionArgs[tapped];
                                                if (uphill && slotC[tw] != activeSlot2) {
                                                    addEvent(tapped, -3);
                                                } else if (slotD[tw] == activeSlot2
                                                        && slotC[tw] == activeSlot2) {
                                                    // Opening a screen skips the default events, the -2
                                                    // fallback and the slot selection below.
                                                    showScreen(1, tapped);
                                                    i++;
                                                    continue;
                                                }
                                                failed = true;
                                            } else if (st0 == 2) {
                                                int m = actionArgs[tapped];
                                                if (uphill && moatStarts[m] != activeSlot2 && !hasTarget(m)) {
                                                    addEvent(tapped, -3);
                                                } else if (dest != activeSlot2) {
                                                    if (moatStarts[m] != activeSlot2) {
                                                        if (canMerge(moatStarts[m], dest)) {
                                                            // Each destination owns two entries in colsA, from
                                                            // dest * 2. For dest 3 with countPairSlots(dest) ==
                                                            // 1, this reads colsA[6]. A count of 0 would read
                                                            // the previous slot's second entry, or index -1 for
                                                            // dest 0.
                                                            if (colsA[(dest << 1)
                                                                    + countPairSlots(dest) - 1] == -1) {
                                                                showScreen(2, tapped);
                                                                i++;
                                                                continue;
                                                            }
                                                            addEvent(tapped, -5);
                                                        }
                                                    } else {
                                                        if (colsA[(dest << 1)
                                                                + countPairSlots(dest) - 1] == -1) {
                                                            showScreen(2, tapped);
                                                            i++;
                                                            continue;
                                                        }
                                                        addEvent(tapped, -4);
                                                    }
                                                }
                                                failed = true;
                                            } else if (st0 == 3) {
                                                int s = actionArgs[tapped];
                                                if (uphill && assignedTo[s] != activeSlot2
                                                        && !isSlotOccupied(s)) {
                                                    addEvent(tapped, -3);
                                                } else if (dest != activeSlot2) {
                                                    if (assignedTo[s] != activeSlot2) {
                                                        if (canMerge(assignedTo[s], dest)) {
                                                            // Same two-entries-per-slot layout as colsA above,
                                                            // applied to rowsA.
                                                            if (rowsA[(dest << 1)
                                                                    + countPairSlots(dest) - 1] == -1) {
                                                                showScreen(3, tapped);
                                                                i++;
                                                                continue;
                                                            }
                                                            addEvent(tapped, -5);
                                                        }
                                                    } else {
                                                        if (rowsA[(dest << 1)
                                                                + countPairSlots(dest) - 1] == -1) {
                                                            showScreen(3, tapped);
                                                            i++;
                                                            continue;
                                                        }
                                                        addEvent(tapped, -4);
                                                    }
                                                }
                                                failed = true;
                                            } else if (st0 == 4) {
                                                if (uphill && countRemainingEvents() > 0) {
                                                    addEvent(tapped, -7);
                                                }
                                                failed = true;
                                            } else if (st0 == 6) {
                                                if (!bonusVisible) {
                                                    addEvent(tapped, -10);
                                                }
                                                failed = true;
                                            } else if (st0 == 7) {
                                                if (dest == activeSlot2 && hasPendingPurchase()) {
                                                    addEvent(tapped, -3);
                                                } else if (dest != activeSlot2) {
                                                    if (hasPendingPurchase()) {
                                                        if (canMerge(bgX, dest)) {
                                                            addEvent(tapped, -5);
                                                        }
                                                    } else {
                                                        addEvent(tapped, -4);
                                                    }
                                                }
                                                failed = true;
                                            } else if (st0 != 5) {
                                                failed = true;
                                            }
                                            if (!failed) {
                                                if (dest != activeSlot2) {
                                                    addEvent(tapped, -4);
                                                } else if (isSlowed()) {
                                                    addEvent(tapped, -6);
                                                }
                                            }
                                            // If nothing above changed brightness, a -2 event is
                                            // queued, so every tap on a slot queues at least one
                                            // event.
                                            if (phase == brightness) {
                                                addEvent(tapped, -2);
                                            }
                                            // When this tap took the queue from no events to some,
                                            // the slot of the first event is selected, except for
                                            // type 6 slots.
                                            if (phase == 0 && brightness > 0
                                                    && slotTypes[eventSlots[0]] != 6) {
                                                selectSlot(eventSlots[0]);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (clickCount == 7) {
                    if (matchesKey(key, 262152)) {
                        advanceScreen();
                    }
                    if (isKeyHeld(131072) && barH > 0) {
                        clampScroll(4);
                    }
                    if (isKeyHeld(KEY_DOWN) && barH < cellH) {
                        clampScroll(2);
                    }
                } else if (clickCount == 6) {
                    if (matchesKey(key, 262152)) {
                        // Confirm stamps bonusDeadline with the current gameTime.
                        bonusDeadline = gameTime;
                    }
                    if (isKeyHeld(131072) && barH > 0) {
                        clampScroll(4);
                    }
                    if (isKeyHeld(KEY_DOWN) && barH < cellH) {
                        clampScroll(2);
                    }
                } else if (clickCount == 5 || clickCount == 3 || clickCount == 9) {
                    // Input is taken only until hideAt is reached and only while holdLimit is set.
                    // Confirm sets hideAt to now, so later keys are ignored.
                    if ((hideAt == -1 || gameTime < hideAt) && holdLimit != -1) {
                        if (matchesKey(key, 131072)) {
                            clampScroll(4);
                        } else if (matchesKey(key, KEY_DOWN)) {
                            clampScroll(2);
                        } else if (matchesKey(key, 262152)) {
                            hideAt = gameTime;
                        }
                    }
                }
            }
            i++;
        }
        // The queue is emptied even when the loop left keys unhandled.
        keyCount = 0;
    }

    // Codes from 65536 up name a key group: the high half is its size, the low half its offset in dataShorts.
    private static boolean isKeyHeld(int code) {
        // For a direct code, anything at or above 110 counts as not held rather than indexing past
        // unlocked.
        if (code < 65536) {
            if (code < 110) {
                return unlocked[code];
            }
            return false;
        }
        // The group size is code >> 16 and the start is code & 0xFFFF. Group members at or above
        // 110 are skipped.
        for (int i = 0; i < (code >> 16); i++) {
            int k = dataShorts[(code & 0xFFFF) + i];
            if (k < 110 && unlocked[k]) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesKey(int btn, int code) {
        // Direct codes are compared as they are, with no 110 bound, since nothing is indexed.
        if (code < 65536) {
            return btn == code;
        }
        for (int i = 0; i < (code >> 16); i++) {
            if (dataShorts[(code & 0xFFFF) + i] == btn) {
                return true;
            }
        }
        return false;
    }

    private void refresh() {
        // frameReady is cleared before painting. serviceRepaints blocks until the queued paint has
        // run, so on return the frame has been drawn.
        frameReady = false;
        running = true;
        repaint();
        serviceRepaints();
    }
}
