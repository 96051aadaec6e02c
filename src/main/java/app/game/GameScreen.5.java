package app.game;

import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

// The game screen: it declares the state fields and holds the main loop in run(),
// which drives the frame timing, the shop level, the intro and the menus.
public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] crcTable;
    private static int crcValue;
    private static int chunkLength;
    private static boolean hasTransparency;
    private static byte[] trnsTag = "tRNS".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] pngData = new byte[18749];
    private static int pngLength;
    private static int pngOffset;
    private static byte[] rawData = new byte[18749];
    private static int rawLength;
    private static int rawOffset;
    private static boolean[] soundGroupLoaded;
    private static Player[] players;
    private static int currentPlayer;
    private static Sound[] sounds;
    private static int currentSound;
    private static boolean hasUpdated = false;
    /**
     * Font.getFont(64, 1, 8) is FACE_PROPORTIONAL, STYLE_BOLD and SIZE_SMALL; bodyFont uses
     * SIZE_MEDIUM, which is 0.
     */
    private static Font smallFont = Font.getFont(64, 1, 8);
    private static Font bodyFont = Font.getFont(64, 1, 0);
    private static int lastKeyCode = -1;
    private static int keyFlags = 0;
    private static int lastFrameTime;
    private static int menuClock;
    private static int frameStart;
    private static int rawDelta;
    private static int pauseStart;
    private static int frameCount;
    private static int fpsFrames;
    private static int fpsTime;
    private static int fps;
    private static int startTime;
    private static int[] clipRect = new int[4];
    private static byte[] settings;
    private static byte[] tileData;
    private static short[] dataShorts;
    private static int[] dataIndex;
    private static boolean initialized;
    private static boolean startupComplete;
    private static byte defaultVolume;
    private static boolean isDirty;
    private static DataInputStream resourceStream;
    private static String[] labels = new String[320];
    private static int[] itemCounts = new int[20];
    private static boolean[] unlocked = new boolean[110];
    private static boolean dirty;
    private static Graphics graphics;
    private static boolean frameReady;
    private static boolean gameStarted;
    private static boolean inGame;
    private static boolean showingLoading;
    public static boolean paused;
    private static boolean needsRedraw;
    private static boolean fullRedraw;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastWakeTime;
    private static Object keyLock = new Object();
    private static boolean listMode;
    private static boolean menuClosing;
    private static boolean introShowing;
    private static boolean introSkipped;
    private static boolean introStarted;
    private static boolean dataLoaded;
    private static String currentText;
    private static int menuSelection;
    private static int menuLayout;
    private static int titleId;
    private static int menuScroll;
    private static int menuId;
    private static int previousMenu;
    private static int menuWidth;
    private static int visibleRows;
    private static int cursorY;
    private static int pendingMenu;
    private static int menuHeight;
    private static int[] itemIds = new int[150];
    private static String[] itemDescs = new String[150];
    private static int messageX;
    private static int messageY;
    private static int messageWidth;
    private static String message;
    private static boolean restartRequested;
    private static byte[] rowBuffer;
    private static int[] effectSlots;
    private static int effectIndex;
    private static String lastMessage;
    private static int messageSlot;
    private static int[] particles;
    private static int particleIndex;
    private static int stateEndTime;
    private static int burstTime;
    private static int scrollStartTime;
    private static int scrollPos;
    private static int scrollDirection;
    private static int scrollTarget;
    private static int burstSite;
    private static int scrollSpeed;
    private static int scrollAccel;
    private static int burstPending;
    private static byte[] levelResults;
    private static int dialogTimer;
    private static int levelDuration;
    private static int levelTime;
    private static boolean clockRunning;
    private static int coinCount;
    private static int heldItem;
    private static boolean actionPending;
    private static int nextFrameTime;
    private static int playerFrame;
    private static int idleFrame;
    private static int playerX;
    private static int playerY;
    private static int playerNode;
    private static int targetNode;
    private static boolean walking;
    private static int restFrame;
    private static short[] pathData;
    private static int emptySlot;
    private static int[] slotTypes;
    private static int[] actionArgs;
    private static short[] slotLayout;
    private static boolean[] slotEnabled;
    private static int[] slotFrames;
    private static int activeTab;
    private static int cursorRow;
    private static int cursorColumn;
    /**
     * noItem is −1 and marks empty positions such as trashItem, shelfItem and station items.
     */
    private static int noItem;
    private static int[] itemBase;
    private static int[] itemTopping;
    private static int[] itemExtra;
    private static int[] grillType;
    private static int[] grillItem;
    private static int[] grillNext;
    private static int[] grillStart;
    private static int[] grillReadyTime;
    private static int[] mixerType;
    private static int[] mixerItem;
    private static int[] mixerColor;
    private static int[] mixerStart;
    private static int[] mixerReadyTime;
    private static int[] fryerType;
    private static int[] fryerItem;
    private static int[] fryerColor;
    private static int[] fryerStart;
    private static int[] fryerReadyTime;
    private static int[] upgradeLevels;
    private static boolean freezeActive;
    private static int freezeEndTime;
    private static int boostSlot;
    private static int toolUses;
    private static int refillTime;
    private static boolean refillPending;
    private static int trashTime;
    private static int trashItem;
    private static int shelfItem;
    private static int shelfReadyTime;
    private static int speedLevel;
    private static int[] slotItems;
    private static int[] slotStates;
    private static int[] slotDeadlines;
    private static int[] slotLevels;
    private static int[] slotTimers;
    private static int[] slotTargets;
    private static int[] slotValues;
    private static short[] cardData;
    private static int popupHideTime;
    private static int popupId;
    /**
     * eventSlots and eventArgs form a queue of up to 20 entries, with the head at index 0.
     */
    private static int[] eventSlots;
    private static int[] eventArgs;
    private static int queueLength;
    private static int particleHead;
    private static int particleTotal;
    private static int hintIndex;
    private static int tutorialStep;
    private static boolean tutorialActive;
    private static boolean tutorialSeen;
    private static boolean tutorialWaitsForStep;
    private static int tutorialTimeout;
    private static int tutorialBlinkTime;
    private static int tutorialTarget;
    private static boolean tutorialFinished;
    private static int tutorialStartTime;
    private static int nextCustomerTime;
    private static int lostCoins;
    private static int baseEarnings;
    private static int wastedCoins;
    private static int tipEarnings;
    private static int goalTime;
    private static int customersLeft;
    private static int servedCount;
    private static boolean timeUpSignaled;
    private static int nextSparkTime;
    private static int comboCount;
    private static int summaryIndex;

    /**
     * Startup reads the resource tables, then sets up settings and game tables, then runs the
     * update and redraw loop.
     */
    public final void run() {
        initialized = false;
        pendingMenu = -1;
        frameReady = true;
        try {
            // The resource is read in a fixed order: 30 bytes, then 657 shorts, then 64 ints. An
            // IOException skips whatever is left to read.
            openResource("i", 0L);
            tileData = new byte[30];
            readFully(0, 30, tileData);

            dataShorts = new short[657];
            for (int i = 0; i < dataShorts.length; i++) {
                dataShorts[i] = resourceStream.readShort();
            }
            dataIndex = new int[64];
            for (int i = 0; i < dataIndex.length; i++) {
                dataIndex[i] = resourceStream.readInt();
            }
            closeResource();
        } catch (IOException e) {
        }
        if (!initialized) {
            startTime = (int) System.currentTimeMillis();
            menuClock = 0;
            frameCount = 0;
            fpsFrames = 0;

            resetTiming();
            // Settings are kept only if the record is exactly 8 bytes. Otherwise the defaults are
            // settings[0] = 1 and every other byte 0.
            if ((settings = loadRecord("ropt")) == null || settings.length != 8) {
                settings = new byte[8];
                for (int i = 0; i < settings.length; i++) {
                    settings[i] = 0;
                }
                settings[0] = 1;
                settings[1] = 0;
            }
            // The stored settings[1] is kept in defaultVolume before the in-memory copy is set to
            // 0.
            defaultVolume = settings[1];
            settings[1] = 0;
            loadSoundGroup(0);

            introShowing = true;

            menuId = -1;
            introStarted = false;
            dataLoaded = false;
            titleId = -1;
            previousMenu = -1;
            cursorY = -1;
            introSkipped = false;
            menuLocked = false;
            menuFrame = 0;

            level = 1;
            lives = 4;
            gameState = 0;
            bonusStreak = 0;
            bestStreak = 0;
            lastBonus = -1;
            bonusTimer = 0;

            musicStarted = false;
            menuLocked = false;

            // lineWidth is ten times the width of "w".
            lineWidth = textWidth(0, "w");
            lineWidth *= 10;

            // A stored level below 1 resets settings[3], settings[4] and settings[7] to 1.
            level = settings[3];
            if (level < 1) {
                settings[3] = 1;
                settings[4] = 1;
                settings[7] = 1;
                level = 1;
            }

            coinCount = 0;
            emptySlot = -1;

            slotTypes = new int[18];
            actionArgs = new int[18];
            slotEnabled = new boolean[18];
            slotFrames = new int[18];
            for (int i = 0; i < 18; i++) {
                clearSlot(i);
            }

            slotLayout = loadShorts(0, 3094, 280, null);

            noItem = -1;
            itemBase = new int[100];
            itemTopping = new int[100];
            itemExtra = new int[100];
            // Items are 50 blocks of two entries each in itemBase, itemTopping and itemExtra,
            // hence arrays of 100.
            for (int i = 0; i < 50; i++) {
                freeItem(i);
            }

            grillType = new int[3];
            grillItem = new int[3];
            grillNext = new int[3];
            grillStart = new int[3];
            grillReadyTime = new int[3];
            for (int i = 0; i < 3; i++) {
                clearTile(i);
            }

            mixerType = new int[3];
            mixerItem = new int[3];
            mixerColor = new int[3];
            mixerStart = new int[3];
            mixerReadyTime = new int[3];
            for (int i = 0; i < 3; i++) {
                clearMoat(i);
            }

            fryerType = new int[2];
            fryerItem = new int[2];
            fryerColor = new int[4];
            fryerStart = new int[2];
            fryerReadyTime = new int[2];
            for (int i = 0; i < 2; i++) {
                clearTower(i);
            }

            freezeActive = false;

            trashTime = 0;
            trashItem = noItem;
            boostSlot = -1;
            toolUses = 0;

            slotItems = new int[4];
            slotStates = new int[4];
            slotDeadlines = new int[4];
            slotTimers = new int[4];
            slotTargets = new int[4];
            slotValues = new int[4];
            slotLevels = new int[4];

            // cardData holds 8 shorts per card, addressed as (slotItems[i] << 3) + field.
            cardData = loadShorts(0, 3374, 640, null);
            for (int i = 0; i < 4; i++) {
                clearEffect(i);
            }

            activeTab = 2;
            cursorRow = 2;
            cursorColumn = 0;
            shelfItem = noItem;

            // pathData entries 0 to 29 are the x, y pairs of the 15 ring nodes, and entries 30 to
            // 69 are the idle frame offsets.
            pathData = loadShorts(0, 4014, 140, null);
            speedLevel = 0;

            // −1 is the starting upgrade level; order extras use upgradeLevels[0] + 1 as their top
            // value.
            upgradeLevels = new int[2];
            for (int i = 0; i < 2; i++) {
                upgradeLevels[i] = -1;
            }
            resetStage();

            // levelGoals holds four shorts per level: entry + 1 is the score goal and + 2 the
            // limit on active customers. Level 48 reads entries 188 to 191.
            levelGoals = loadShorts(0, 62, 3032, null);
            effectSlots = null;
            lastMessage = null;
            messageSlot = -1;
            particles = null;
            levelResults = null;
            summaryEntries = null;
            eventSlots = null;
            eventArgs = null;
            loadStrings(0);
            initialized = true;
            loadSpriteSet(0);
            startupComplete = true;
        }

        gameStarted = false;
        inGame = false;
        showingLoading = false;
        needsRedraw = false;
        fullRedraw = true;
        restartRequested = false;
        isDirty = false;
        paused = false;
        loadMenu();
        resetKeys();
        // The loop runs until gameThread becomes null. That is checked after each step that can
        // take time, and the method then returns at once.
        while (gameThread != null) {
            // listMode is cleared on every pass, so it must be set again during the pass for the
            // idle wait at the end to apply.
            listMode = false;
            // While paused, the thread only polls every 100 ms; no timing or input is processed.
            while (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
                if (gameThread == null) {
                    return;
                }
            }

            updateTiming();
            processKeys();

            if (gameThread == null) {
                return;
            }
            // restartRequested only redraws; the game does not advance.
            if (restartRequested) {
                fullRedraw = false;
                needsRedraw = true;
            } else if (inGame) {
                int keepRunning;
                if (gamePaused) {
                    keepRunning = 0;
                } else {
                    // One frame advances the game by at most 200 ms, so a long gap between frames
                    // does not make timers jump.
                    animTick = rawDelta;
                    if (animTick > 200) {
                        animTick = 200;
                    }
                    gameTime += animTick;
                    needsRedraw = true;
                    switch (gameState) {
                        case 0:
                            runStateAction(7);
                            break;
                        case 1: {
                            // ready is taken once, before nextFrameTime is moved, and the walk
                            // animation below reuses the same value.
                            boolean ready = gameTime > nextFrameTime;
                            if (ready && canSkipTurn()) {
                                nextFrameTime = gameTime + 200;
                                idleFrame++;
                                if (idleFrame >= 40) {
                                    idleFrame = 0;
                                }
                                // Idle frames cycle through 40 offsets, pathData entries 30 to 69,
                                // one every 200 ms.
                                playerFrame = 180 + pathData[30 + idleFrame];
                            }
                            // When standing still and not in the idle cycle, the player shows base
                            // frame 180.
                            if (!canSkipTurn() && !walking) {
                                playerFrame = 180;
                            }
                            if (walking) {
                                int node = playerNode;
                                // steps is in position units per frame. It is animTick
                                // milliseconds times 1000 without a speed level, or times the shop
                                // value for speedLevel divided by 10. Worked: a 50 ms frame at
                                // base speed moves 50,000 units, about 3.6 path units of 13797.
                                int steps = animTick * (speedLevel <= 0 ? 1000 : lookupShopValue(8, speedLevel, 0) / 10);
                                // Worked: from node 13 to node 2, ahead is −11, which counts as
                                // forward: 13, 14, 0, 1, 2. From node 2 to node 13, ahead is 11,
                                // which goes backwards: 2, 1, 0, 14, 13.
                                int ahead = targetNode - playerNode;
                                // Walk the ring of 15 path nodes the short way round
                                boolean backwards = !(ahead <= 8 && (ahead >= 0 || ahead <= -8));
                                int dx = 0;
                                int dy = 0;
                                while (steps > 0) {
                                    // Node coordinates are scaled by 13797, which is 262144 / 19
                                    // rounded down. The charge target uses the same scale as
                                    // 262144 / 19, and the scroll code uses it as × 19 >> 17.
                                    int nodeX = pathData[node << 1] * 13797;
                                    int nodeY = pathData[(node << 1) + 1] * 13797;
                                    dx = nodeX - playerX;
                                    dy = nodeY - playerY;
                                    int dist;
                                    if (dx == 0) {
                                        // When one axis difference is zero, the signed difference
                                        // on the other axis is the distance; its sign is removed
                                        // just below.
                                        dist = dy;
                                    } else if (dy == 0) {
                                        dist = dx;
                                    } else {
                                        // Approximate Euclidean distance without a square root
                                        int ax = nodeX > playerX ? nodeX - playerX : playerX - nodeX;
                                        int ay = nodeY > playerY ? nodeY - playerY : playerY - nodeY;
                                        int minAxis = ax < ay ? ax : ay;
                                        int maxAxis = ax < ay ? ay : ax;
                                        // Approximates the distance as (441 × min + 1007 × max) /
                                        // 1024, less 40 × max / 1024 when max is under 16 times
                                        // min. Worked: ax 3000 and ay 4000 give 1,323,000 +
                                        // 4,028,000 − 160,000 = 5,191,000, and 5,191,000 >> 10 =
                                        // 5069, against an exact 5000. Both products must fit in
                                        // an int. With equal axes the sum is 1448 times the axis,
                                        // so each difference must stay below about 1,480,000.
                                        int d = minAxis * 441 + maxAxis * 1007;
                                        if (maxAxis < (minAxis << 4)) {
                                            d -= maxAxis * 40;
                                        }
                                        dist = d >> 10;
                                    }
                                    if (dist < 0) {
                                        dist = -dist;
                                    }
                                    // Steps that run out before the node move the player part of
                                    // the way along dx and dy, and then end the loop. Steps that
                                    // reach or pass the node snap the player onto it and carry the
                                    // remainder to the next node. A zero distance also snaps. When
                                    // steps equals dist the first branch runs: the player lands on
                                    // or next to the node and walking stays true until a later
                                    // frame.
                                    if (dist != 0 && steps <= dist) {
                                        // Both dx and dist are shifted by the same amount, which
                                        // keeps their ratio while keeping steps × dx inside an
                                        // int. From a dist of 262144 up, 14 bits are dropped; from
                                        // 16384 up, 10 bits. Worked: steps 100000 with dx = dist =
                                        // 300000 gives 100000 × 18 / 18 = 100000, whereas 100000 ×
                                        // 300000 would not fit.
                                        if (dist >= 262144) {
                                            playerX += steps * (dx >> 14) / (dist >> 14);
                                            playerY += steps * (dy >> 14) / (dist >> 14);
                                        } else if (dist >= 16384) {
                                            playerX += steps * (dx >> 10) / (dist >> 10);
                                            playerY += steps * (dy >> 10) / (dist >> 10);
                                        } else {
                                            playerX += steps * dx / dist;
                                            playerY += steps * dy / dist;
                                        }
                                    } else {
                                        playerX = nodeX;
                                        playerY = nodeY;
                                        steps -= dist;
                                        if (node != targetNode) {
                                            if (backwards) {
                                                // The ring has 15 nodes, numbered 0 to 14, and
                                                // stepping past either end wraps around.
                                                node--;
                                                if (node < 0) {
                                                    node = 14;
                                                }
                                                continue;
                                            }
                                            node++;
                                            if (node == 15) {
                                                node = 0;
                                            }
                                            continue;
                                        }
                                        // On reaching targetNode, the current frame is kept as
                                        // restFrame and walking ends.
                                        restFrame = playerFrame;
                                        walking = false;
                                    }
                                    steps = 0;
                                }
                                playerNode = node;
                                // The walk frames follow the last segment moved along, and
                                // vertical movement takes priority over horizontal. Each direction
                                // owns four frames (190–193, 194–197, 198–201, 202–205) and
                                // advances one frame every 100 ms. A change of direction restarts
                                // at the first frame of the new direction.
                                if (walking) {
                                    int firstFrame = 180;
                                    int lastFrame = 180;
                                    if (dy > 0) {
                                        firstFrame = 202;
                                        lastFrame = 205;
                                    } else if (dy < 0) {
                                        firstFrame = 198;
                                        lastFrame = 201;
                                    } else if (dx > 0) {
                                        firstFrame = 194;
                                        lastFrame = 197;
                                    } else if (dx < 0) {
                                        firstFrame = 190;
                                        lastFrame = 193;
                                    }
                                    if (playerFrame >= firstFrame && playerFrame <= lastFrame) {
                                        if (ready) {
                                            playerFrame++;
                                            if (playerFrame > lastFrame) {
                                                playerFrame = firstFrame;
                                            }
                                            nextFrameTime = gameTime + 100;
                                        }
                                    } else {
                                        playerFrame = firstFrame;
                                        nextFrameTime = gameTime + 100;
                                    }
                                }
                            }
                            if (tutorialActive && !tutorialFinished) {
                                if (tutorialActive && !tutorialFinished) {
                                    if (tutorialWaitsForStep && !isStepBlocked()) {
                                        advanceTutorial();
                                    }
                                    if (tutorialTimeout >= 0 && gameTime > tutorialTimeout) {
                                        advanceTutorial();
                                    }
                                    if ((tutorialStep == 1 || tutorialStep == 15) && matchesGroup(currentSlot())) {
                                        advanceTutorial();
                                    }
                                    if (gameTime > tutorialBlinkTime + 500) {
                                        tutorialBlinkTime = gameTime + 500;
                                    }
                                }
                            } else if (!timeUpSignaled && levelTime >= levelDuration) {
                                timeUpSignaled = true;
                                playSound(5, 1);
                            }
                            for (int r = 0; r < 3; r++) {
                                // Once a grill's ready time passes, its queued next item moves up.
                                // A finished item still lying there is thrown away and its pieces
                                // are charged as waste. The exception is a queued pickup for this
                                // grill (a type-1 slot with argument −3): then the grill is
                                // skipped and waits for the pickup.
                                if (grillType[r] != -1 && grillBusy(r)) {
                                    int side = r;
                                    if (grillBusy(r) && gameTime > grillReadyTime[side]) {
                                        if (grillItem[side] != noItem) {
                                            int me = side;
                                            boolean pending = false;
                                            for (int e = 0; e < queueLength; e++) {
                                                int slot = eventSlots[e];
                                                if (slotTypes[slot] == 1 && actionArgs[slot] == me && eventArgs[e] == -3) {
                                                    pending = true;
                                                    break;
                                                }
                                            }
                                            if (pending) {
                                                continue;
                                            }
                                            int sl = side;
                                            int old = grillItem[sl];
                                            if (old != noItem) {
                                                int n = countPieces(old);
                                                wastedCoins += n;
                                                coinCount -= n;
                                                // coinCount is kept at zero or above, while
                                                // wastedCoins always receives the full count. Every
                                                // penalty below follows the same rule.
                                                if (coinCount < 0) {
                                                    coinCount = 0;
                                                }
                                                freeItem(old);
                                                grillItem[sl] = noItem;
                                                playSound(16, 1);
                                            }
                                        }
                                        grillItem[side] = grillNext[side];
                                        grillNext[side] = noItem;
                                        playSound(3, 1);
                                    }
                                }
                            }
                            for (int r = 0; r < 3; r++) {
                                if (mixerType[r] != -1 && mixerBusy(r)) {
                                    int k = r;
                                    if (mixerBusy(r) && mixerItem[k] != noItem) {
                                        // During the last 500 ms before the mixer is ready, its
                                        // colour is written to the topping at (item << 1) +
                                        // countPairSlots(item) − 1. Each item owns two consecutive
                                        // entries in the item arrays.
                                        if (gameTime > mixerReadyTime[k] - 500) {
                                            itemTopping[(mixerItem[k] << 1) + countPairSlots(mixerItem[k]) - 1] = mixerColor[k];
                                        }
                                        // Sparks start 250 ms after the mixer starts and share the
                                        // 200 ms nextSparkTime gate. The x centre is 111 for mixer
                                        // 0, 80 for mixer 1 and 142 for mixer 2, and the second x
                                        // lies between the centre − 16 and the centre + 15.
                                        if (gameTime > mixerStart[k] + 250 && gameTime > nextSparkTime) {
                                            int x1 = 64;
                                            if (k == 0) {
                                                x1 += 31;
                                            } else if (k == 2) {
                                                x1 += 62;
                                            }
                                            x1 += 16;
                                            int jitter = x1 - 16 + nextPositiveRandom() % 32;
                                            int color = 0;
                                            switch (mixerColor[k]) {
                                                case 0:
                                                    color = 13545456;
                                                    break;
                                                case 1:
                                                    color = 7611904;
                                                    break;
                                                case 2:
                                                    color = 16723758;
                                                    break;
                                                case 3:
                                                    color = 16710131;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            spawnParticleTrail(x1, 131, jitter, 148, 500, color);
                                        }
                                        // After the ready time, the colour resets to −1.
                                        if (gameTime > mixerReadyTime[k]) {
                                            mixerColor[k] = -1;
                                        }
                                    }
                                }
                            }
                            for (int r = 0; r < 2; r++) {
                                if (fryerType[r] != -1 && fryerBusy(r)) {
                                    int k = r;
                                    if (fryerBusy(r) && fryerItem[k] != noItem) {
                                        // In its last 700 ms the fryer writes its colour into
                                        // itemExtra; before that it throws sparks. Fryer 0 is
                                        // based at (146, 93) and fryer 1 at (153, 115). Each spark
                                        // starts 9 to 21 pixels right and 0 to 10 pixels down from
                                        // the base, is given the base plus (13, 5) as its second
                                        // point, and takes one of two colours at random.
                                        if (gameTime > fryerReadyTime[k] - 700) {
                                            itemExtra[(fryerItem[k] << 1) + countPairSlots(fryerItem[k]) - 1] = fryerColor[k];
                                        } else if (gameTime > nextSparkTime) {
                                            int bx = 153;
                                            int by = 115;
                                            if (k == 0) {
                                                by -= 22;
                                                bx -= 7;
                                            }
                                            int px2 = bx + 13;
                                            int py2 = by + 5;
                                            int sx = bx + (9 + nextPositiveRandom() % 13);
                                            int sy = by + nextPositiveRandom() % 11;
                                            int c1 = 16777215;
                                            int c2 = 16777215;
                                            switch (fryerColor[k]) {
                                                case 0:
                                                    c1 = 16763904;
                                                    c2 = 16596992;
                                                    break;
                                                case 1:
                                                    c1 = 16674129;
                                                    c2 = 16702810;
                                                    break;
                                                case 2:
                                                    c1 = 14821139;
                                                    c2 = 14821139;
                                                    break;
                                                case 3:
                                                    c1 = 16776166;
                                                    c2 = 2105376;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            spawnParticleTrail(sx, sy, px2, py2, 700, (nextPositiveRandom() & 1) == 0 ? c1 : c2);
                                        }
                                        if (gameTime > fryerReadyTime[k]) {
                                            fryerColor[k] = -1;
                                        }
                                    }
                                }
                            }
                            // Once refillTime has passed, a refill adds four tool uses.
                            if (refillPending && gameTime > refillTime) {
                                toolUses += 4;
                                refillPending = false;
                                playSound(6, 1);
                            }
                            if (freezeActive && gameTime > freezeEndTime) {
                                freezeActive = false;
                            }
                            // A trashed item is destroyed one second after it was dropped, and its
                            // pieces count as waste.
                            if (trashItem != noItem && gameTime > trashTime + 1000) {
                                int n = countPieces(trashItem);
                                wastedCoins += n;
                                coinCount -= n;
                                if (coinCount < 0) {
                                    coinCount = 0;
                                }
                                freeItem(trashItem);
                                trashItem = noItem;
                            }
                            // Customer slots 0 to 3 pass through these states: 0 empty, 2 waiting
                            // for its deadline, 3 holding an order in slotTargets, 4 after a
                            // matching item was handed over and waiting on slotTimers, 5 paying, 6
                            // leaving.
                            for (int ei = 0; ei < 4; ei++) {
                                if (slotStates[ei] != 0) {
                                    int ix = ei;
                                    // While isTutorialEnding() holds, slotTimers of slots still
                                    // before state 4 is pushed forward by each frame's ticks, so
                                    // timings counted from it stand still.
                                    if (isTutorialEnding() && slotStates[ix] < 4) {
                                        slotTimers[ix] += animTick;
                                    }
                                    if (slotStates[ix] == 4) {
                                        if (gameTime > slotTimers[ix]) {
                                            slotStates[ix] = 5;
                                        }
                                    } else if (slotStates[ix] == 6) {
                                        // A leaving slot is removed 700 ms after entering state 6,
                                        // but only if no later slot is referenced by a queued
                                        // event or sits in state 4 or 5. Shifting such a slot
                                        // would give its pending work a different index.
                                        if (gameTime >= slotTimers[ix] + 700) {
                                            int free;
                                            for (free = ix + 1; free < 4; free++) {
                                                int item = findSlot(0, free);
                                                if (item != -1 && containsEvent(item)) {
                                                    break;
                                                }
                                                if (slotStates[free] == 4) {
                                                    break;
                                                }
                                                if (slotStates[free] == 5) {
                                                    break;
                                                }
                                            }
                                            if (free == 4) {
                                                clearEffect(ix);
                                                int w = ix;
                                                // The later occupied slots shift down in order, so
                                                // occupied slots stay packed from 0. Example: with
                                                // slot 1 removed and slots 2 and 3 occupied, 2 moves
                                                // to 1, 3 moves to 2, and slot 3 is cleared.
                                                for (int m = ix + 1; m < 4; m++) {
                                                    if (slotStates[m] != 0) {
                                                        int src = m;
                                                        int dst = w;
                                                        slotItems[dst] = slotItems[src];
                                                        slotStates[dst] = slotStates[src];
                                                        slotDeadlines[dst] = slotDeadlines[src];
                                                        slotTimers[dst] = slotTimers[src];
                                                        slotTargets[dst] = slotTargets[src];
                                                        slotValues[dst] = slotValues[src];
                                                        slotLevels[dst] = slotLevels[src];
                                                        clearEffect(src);
                                                        w++;
                                                    }
                                                }
                                                // Type-0 board slots point at customer slots through
                                                // actionArgs. Any whose customer now has a negative
                                                // slotItems value is cleared, so none refers to an
                                                // emptied slot.
                                                for (int ts = 0; ts < 18; ts++) {
                                                    if (slotTypes[ts] == 0 && slotItems[actionArgs[ts]] < 0) {
                                                        clearSlot(ts);
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // At the deadline the slot moves to state 3 and an order
                                        // is built. The tutorial always orders allocPair(3) with
                                        // topping 2. Otherwise, when the shelf holds an item,
                                        // there is a one-in-four chance of ordering a copy of it.
                                        // The copy is allowed from level 11 on, or when the shelf
                                        // item's second entry is empty (−1).
                                        if (slotStates[ix] == 2 && gameTime > slotDeadlines[ix]) {
                                            slotStates[ix] = 3;
                                            int type = -1;
                                            if (tutorialActive) {
                                                type = allocPair(3);
                                                itemTopping[type << 1] = 2;
                                            } else if (isCoolingDown() && nextPositiveRandom() % 4 == 0
                                                    && (level > 10 || itemBase[(shelfItem << 1) + 1] == -1)) {
                                                type = allocPair(itemBase[shelfItem << 1]);
                                                for (int m = 0; m < 2; m++) {
                                                    itemBase[(type << 1) + m] = itemBase[(shelfItem << 1) + m];
                                                    itemTopping[(type << 1) + m] = itemTopping[(shelfItem << 1) + m];
                                                    itemExtra[(type << 1) + m] = itemExtra[(shelfItem << 1) + m];
                                                }
                                                if (itemTopping[type << 1] == -1) {
                                                    itemTopping[type << 1] = nextPositiveRandom() % 4;
                                                }
                                            }
                                            if (type == -1) {
                                                // costs falls between 2 and card field 5. Worked: a
                                                // field value of 5 gives 2 + (0..3), so 2 to 5. The
                                                // field must be at least 2, because 1 makes the
                                                // modulus zero and throws ArithmeticException.
                                                int costs = 2 + nextPositiveRandom() % (cardData[(slotItems[ix] << 3) + 5] - 1);
                                                int prof2 = nextPositiveRandom() % 4;
                                                int prof = nextPositiveRandom() % 4;
                                                type = allocPair(prof2);
                                                itemTopping[type << 1] = prof;
                                                // A costs value of 4 or more fills the item's second
                                                // entry as well.
                                                if (costs >= 4) {
                                                    itemBase[(type << 1) + 1] = nextPositiveRandom() % 4;
                                                    itemTopping[(type << 1) + 1] = nextPositiveRandom() % 4;
                                                }
                                                // Extras need a type-3 board slot. Without an
                                                // upgrade the extra is always 0; with one it ranges
                                                // from 0 to upgradeLevels[0] + 1, so upgrade level 1
                                                // gives 0, 1 or 2. A costs value of 3 puts the extra
                                                // on the first entry, 5 on the second, and other
                                                // values add none.
                                                if (findSlot(3, 0) >= 0) {
                                                    int bound = 1;
                                                    if (upgradeLevels[0] != -1) {
                                                        bound = 1 + (upgradeLevels[0] + 1);
                                                    }
                                                    int bp = nextPositiveRandom() % bound;
                                                    if (costs == 3) {
                                                        itemExtra[type << 1] = bp;
                                                    } else if (costs == 5) {
                                                        itemExtra[(type << 1) + 1] = bp;
                                                    }
                                                }
                                            }
                                            if (type >= 0) {
                                                slotTargets[ix] = type;
                                            }
                                        }
                                        // effectAlpha is sampled now and one frame ago, so each
                                        // threshold triggers only in the frame it is crossed. If
                                        // 64 and 24 are both crossed in one frame, only the sound
                                        // for 24 plays.
                                        int tt = effectAlpha(ix, gameTime);
                                        int tp = effectAlpha(ix, gameTime - animTick);
                                        if (tp > 24 && tt <= 24) {
                                            playSound(26, 1);
                                        } else if (tp > 64 && tt <= 64) {
                                            int target = findSlot(0, ix);
                                            // tutorialStep starts at 26 in a normal game. This
                                            // hint therefore fires only after a tutorial has set a
                                            // lower step, and it moves that step to 25.
                                            if (tutorialStep <= 25) {
                                                clockRunning = false;
                                                tutorialStep = 25;
                                                tutorialTarget = target;
                                                tutorialActive = true;
                                                tutorialTimeout = gameTime + 6000;
                                                showTextBox(0, labels[86 + tutorialStep], 0, 0, 176, 104, 2, 2, 8, true);
                                                clockRunning = false;
                                            }
                                            playSound(8, 1);
                                        }
                                        // A customer in states 1 to 3 whose effectAlpha reaches
                                        // zero leaves. The upgrade cost is taken from coinCount,
                                        // which stops at zero, and added in full to lostCoins. An
                                        // order made in state 3 is freed.
                                        if ((slotStates[ix] == 3 || slotStates[ix] == 2 || slotStates[ix] == 1) && tt <= 0) {
                                            coinCount -= getUpgradeCost(ix);
                                            if (coinCount < 0) {
                                                coinCount = 0;
                                            }
                                            lostCoins += getUpgradeCost(ix);
                                            if (slotStates[ix] == 3) {
                                                freeItem(slotTargets[ix]);
                                            }
                                            slotStates[ix] = 6;
                                            playSound(27, 1);
                                        }
                                    }
                                }
                            }

                            if (tutorialActive) {
                                // In the tutorial a customer spawns only at step 5, and only when
                                // none is present. Otherwise customers arrive while three
                                // conditions hold: fewer are active than levelGoals[4 × (level −
                                // 1) + 2], time is not up, and nextCustomerTime has passed.
                                boolean emptyBoard = (tutorialStep == 5 && countActiveEffects() == 0);
                                if (emptyBoard) {
                                    spawnUnit();
                                }
                            } else if (countActiveEffects() < levelGoals[4 * (level - 1) + 2] && levelTime < levelDuration
                                    && gameTime > nextCustomerTime) {
                                spawnUnit();
                            }

                            // While the player is still walking, a queued type-1 event with an
                            // even station index and a non-negative argument can start early. This
                            // happens once the player is on the target row and less than 372520
                            // units short of it on x, which is 27 × 262144 / 19.
                            if (queueLength > 0 && walking) {
                                int slot = eventSlots[0];
                                if (slotTypes[slot] == 1 && (actionArgs[slot] & 1) == 0 && eventArgs[0] >= 0) {
                                    int idx = actionArgs[slot];
                                    int tx = pathData[idx + 4] * 262144 / 19;
                                    int ty = pathData[5] * 262144 / 19;
                                    int dx = tx - playerX;
                                    if (playerY == ty && dx > 0 && dx < 372520) {
                                        startCharge(idx, eventArgs[0]);
                                    }
                                }
                            }
                            // The head event runs only after the walk ends. An argument of −2
                            // skips the action, but the event is still removed.
                            if (queueLength > 0 && !walking) {
                                int slot = eventSlots[0];
                                if (eventArgs[0] != -2) {
                                    switch (slotTypes[slot]) {
                                        case 0: {
                                            int idx = actionArgs[slot];
                                            switch (slotStates[idx]) {
                                                // In state 1, a pending tool action is spent on the
                                                // customer using card field 4, and the state stays.
                                                // Otherwise the customer moves to state 2 with a
                                                // deadline of card field 1 seconds.
                                                case 1:
                                                    if (actionPending) {
                                                        actionPending = false;
                                                        accrueEffect(idx, cardData[(slotItems[idx] << 3) + 4]);
                                                        playSound(10, 1);
                                                        break;
                                                    }
                                                    slotStates[idx] = 2;
                                                    slotDeadlines[idx] = gameTime + 1000 * cardData[(slotItems[idx] << 3) + 1];
                                                    accrueEffect(idx, 1);
                                                    break;
                                                case 2:
                                                    if (actionPending) {
                                                        actionPending = false;
                                                        accrueEffect(idx, cardData[(slotItems[idx] << 3) + 4]);
                                                        playSound(10, 1);
                                                    }
                                                    break;
                                                case 3:
                                                    // When hasSlotChanged() holds and the held item
                                                    // equals the order, state 3 ends. Worked:
                                                    // effectAlpha 120 and card field 3 of 2 give (1 + 2)
                                                    // × 2 = 6, on top of the item's piece count. State 4
                                                    // then lasts 2000 ms.
                                                    if (hasSlotChanged()) {
                                                        if (pairsEqual(slotTargets[idx], heldItem)) {
                                                            int cost = (1 + effectAlpha(idx, gameTime) / 50) * cardData[(slotItems[idx] << 3) + 3];
                                                            slotValues[idx] = countPieces(slotTargets[idx]) + cost;
                                                            freeItem(heldItem);
                                                            heldItem = noItem;
                                                            slotStates[idx] = 4;
                                                            slotTimers[idx] = gameTime + 2000;
                                                            playSound(12, 1);
                                                        }
                                                        break;
                                                    }
                                                    if (actionPending) {
                                                        actionPending = false;
                                                        accrueEffect(idx, cardData[(slotItems[idx] << 3) + 4]);
                                                        playSound(10, 1);
                                                    }
                                                    break;
                                                case 5:
                                                    // Payment is skipped in the tutorial. Otherwise all
                                                    // of slotValues goes to coinCount, the piece count
                                                    // to baseEarnings, and the rest to tipEarnings.
                                                    if (!tutorialActive) {
                                                        coinCount += slotValues[idx];
                                                        int cnt = countPieces(slotTargets[idx]);
                                                        int gain = slotValues[idx] - cnt;
                                                        tipEarnings += gain;
                                                        baseEarnings += cnt;
                                                        // The popup for slot idx uses row = 4 − idx, left =
                                                        // 18 + 4 × row and top = 56 + 19 × row. The row
                                                        // centre is top + 9 and the column centre is left +
                                                        // (row / 2 + 28) / 2. Worked: idx 0 gives row 4,
                                                        // left 34, top 132 and centre (49, 141).
                                                        int row = 5 - idx - 1;
                                                        int left = 18 + (row << 2);
                                                        int top = 56 + row * 19;
                                                        int rowCenter = top + (56 + (5 - idx) * 19 - top >> 1);
                                                        int columnCenter = left + (18 + (row << 2) + row / 2 + 28 - left >> 1);
                                                        // A tip of 5 or more also tags the popup.
                                                        // messageSlot takes effectIndex before addScorePopup
                                                        // runs, and lastMessage becomes label 141.
                                                        if (gain >= 5) {
                                                            String icon = labels[141];
                                                            int amt = cnt + gain;
                                                            messageSlot = effectIndex;
                                                            addScorePopup(columnCenter, rowCenter, amt);
                                                            lastMessage = icon;
                                                        } else {
                                                            addScorePopup(columnCenter, rowCenter, cnt + gain);
                                                        }
                                                    }
                                                    freeItem(slotTargets[idx]);
                                                    slotTargets[idx] = noItem;
                                                    // Setting slotTimers to now starts the 700 ms
                                                    // removal delay of state 6 here.
                                                    slotStates[idx] = 6;
                                                    slotTimers[idx] = gameTime;
                                                    // goalTime is set only once per level, the first
                                                    // time the score reaches the goal.
                                                    if (goalTime == -1 && getScore() >= levelGoals[4 * (level - 1) + 1]) {
                                                        goalTime = gameTime;
                                                        playSound(2, 1);
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                        case 1: {
                                            int idx = actionArgs[slot];
                                            // An argument of −3 on a grill is a pickup. It runs
                                            // only when hasSlotChanged() is false and no tool
                                            // action is pending; other arguments go to
                                            // startCharge.
                                            if (eventArgs[0] == -3) {
                                                if (!hasSlotChanged() && !actionPending) {
                                                    heldItem = grillItem[idx];
                                                    grillItem[idx] = noItem;
                                                    playSound(14, 1);
                                                }
                                                break;
                                            }
                                            startCharge(idx, eventArgs[0]);
                                            break;
                                        }
                                        case 2: {
                                            int idx = actionArgs[slot];
                                            // A busy mixer ignores the event, though the event is
                                            // still dequeued. A non-negative argument starts the
                                            // mixer with that value: the held item is merged with
                                            // or placed in the mixer, or, with nothing held, the
                                            // item inside restarts. A negative argument places,
                                            // merges or takes out the item.
                                            if (mixerBusy(idx)) {
                                                break;
                                            }
                                            if (eventArgs[0] >= 0) {
                                                if (hasSlotChanged()) {
                                                    if (mixerItem[idx] != noItem) {
                                                        if (mergeSlots(mixerItem[idx], heldItem)) {
                                                            setTarget(idx, mixerItem[idx], eventArgs[0]);
                                                            heldItem = noItem;
                                                        }
                                                        break;
                                                    }
                                                    setTarget(idx, heldItem, eventArgs[0]);
                                                    heldItem = noItem;
                                                } else if (mixerItem[idx] != noItem) {
                                                    setTarget(idx, mixerItem[idx], eventArgs[0]);
                                                }
                                                break;
                                            }
                                            if (hasSlotChanged()) {
                                                if (mixerItem[idx] != noItem) {
                                                    if (mergeSlots(mixerItem[idx], heldItem)) {
                                                        heldItem = noItem;
                                                    }
                                                    break;
                                                }
                                                mixerItem[idx] = heldItem;
                                                heldItem = noItem;
                                            } else if (!actionPending) {
                                                heldItem = mixerItem[idx];
                                                mixerItem[idx] = noItem;
                                                playSound(14, 1);
                                            }
                                            break;
                                        }
                                        // The fryer follows the same rules as the mixer, using
                                        // assignSlot.
                                        case 3: {
                                            int idx = actionArgs[slot];
                                            if (fryerBusy(idx)) {
                                                break;
                                            }
                                            if (eventArgs[0] >= 0) {
                                                if (hasSlotChanged()) {
                                                    if (fryerItem[idx] != noItem) {
                                                        if (mergeSlots(fryerItem[idx], heldItem)) {
                                                            assignSlot(idx, fryerItem[idx], eventArgs[0]);
                                                            heldItem = noItem;
                                                        }
                                                        break;
                                                    }
                                                    assignSlot(idx, heldItem, eventArgs[0]);
                                                    heldItem = noItem;
                                                    break;
                                                }
                                                assignSlot(idx, heldItem, eventArgs[0]);
                                                break;
                                            }
                                            if (hasSlotChanged()) {
                                                if (fryerItem[idx] != noItem) {
                                                    if (mergeSlots(fryerItem[idx], heldItem)) {
                                                        heldItem = noItem;
                                                    }
                                                    break;
                                                }
                                                fryerItem[idx] = heldItem;
                                                heldItem = noItem;
                                                break;
                                            }
                                            if (!actionPending) {
                                                heldItem = fryerItem[idx];
                                                fryerItem[idx] = noItem;
                                                playSound(14, 1);
                                            }
                                            break;
                                        }
                                        // Each tool use costs one charge and leaves actionPending
                                        // set for the next customer, trash or shelf event. At zero
                                        // charges startAnimation runs, and it runs again on every
                                        // later tool event while the count stays at zero.
                                        case 4:
                                            if (!hasSlotChanged() && !actionPending) {
                                                actionPending = true;
                                                toolUses--;
                                            }
                                            if (toolUses == 0) {
                                                startAnimation();
                                            }
                                            break;
                                        // The trash takes the held item or cancels a pending
                                        // action, and restarts the one-second timer in either
                                        // case. The sound plays even when nothing was thrown.
                                        case 5:
                                            if (hasSlotChanged()) {
                                                trashItem = heldItem;
                                                heldItem = noItem;
                                                trashTime = gameTime;
                                            } else if (actionPending) {
                                                actionPending = false;
                                                trashTime = gameTime;
                                            }
                                            playSound(16, 1);
                                            break;
                                        // Only one freeze runs at a time, lasting
                                        // lookupShopValue(6, 0, 0). Customers not in states 0, 4
                                        // or 5 get accrueEffect with bit 0 of card field 6.
                                        case 6:
                                            if (!freezeActive) {
                                                freezeActive = true;
                                                freezeEndTime = gameTime + lookupShopValue(6, 0, 0);
                                                for (int re = 0; re < 4; re++) {
                                                    if (slotStates[re] != 0 && slotStates[re] != 4 && slotStates[re] != 5) {
                                                        accrueEffect(re, (cardData[(slotItems[re] << 3) + 6] & 1) != 0 ? 1 : 0);
                                                    }
                                                }
                                                playSound(4, 1);
                                            }
                                            break;
                                        // The shelf takes an item only when isCoolingDown() is
                                        // false. It gives the item back only after shelfReadyTime,
                                        // with hasSlotChanged() false and no pending action.
                                        case 7:
                                            if (hasSlotChanged() && !isCoolingDown()) {
                                                shelfItem = heldItem;
                                                heldItem = noItem;
                                                shelfReadyTime = gameTime + lookupShopValue(7, 0, 0);
                                                playSound(15, 1);
                                                break;
                                            }
                                            if (!hasSlotChanged() && isCoolingDown() && !actionPending && gameTime > shelfReadyTime) {
                                                heldItem = shelfItem;
                                                shelfItem = noItem;
                                                playSound(14, 1);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // The queue has 20 fixed entries, and all 19 after the head shift
                                // down whatever queueLength is. Only queueLength marks the part in
                                // use. A type-6 event is never selected as the next target.
                                for (int e = 0; e < 19; e++) {
                                    eventSlots[e] = eventSlots[e + 1];
                                    eventArgs[e] = eventArgs[e + 1];
                                }
                                queueLength--;
                                if (queueLength > 0 && slotTypes[eventSlots[0]] != 6) {
                                    selectSlot(eventSlots[0]);
                                }
                                if (tutorialActive && !isStepBlocked()) {
                                    advanceTutorial();
                                }
                            }
                            // nextSparkTime moves only after every station has run. All stations
                            // can therefore spark in the same frame, at most once per 200 ms.
                            if (gameTime > nextSparkTime) {
                                nextSparkTime = gameTime + 200;
                            }
                            // levelTime, and with it the time limit, advances only while
                            // clockRunning is set.
                            if (clockRunning) {
                                levelTime += animTick;
                            }
                            int done = getScore();
                            int total = levelGoals[4 * (level - 1) + 1];
                            // The bar aims for 43 pixels at the goal score and can reach 45 beyond
                            // it. Each frame it closes a quarter of the gap, at least 1. Worked:
                            // at 10 with a target of 30 the step is 5; a gap of −3 gives −1,
                            // because >> rounds down. The goal entry must not be zero.
                            int bar = 43 * done / total;
                            if (bar > 45) {
                                bar = 45;
                            }
                            int step = 0;
                            if (progressBar < bar) {
                                step = bar - progressBar >> 2;
                                if (step == 0) {
                                    step = 1;
                                }
                            }
                            if (progressBar > bar) {
                                step = bar - progressBar >> 2;
                                if (step == 0) {
                                    step = -1;
                                }
                            }
                            progressBar += step;
                            if (progressBar < 0) {
                                progressBar = 0;
                            }
                            // A flash lasts 4000 ms from progressFlashTime; after that, −1
                            // switches it off.
                            if (gameTime > progressFlashTime + 3000 + 1000) {
                                progressFlashTime = -1;
                            }

                            updateParticles();

                            boolean levelOver = false;
                            // While goalTime is still −1, this test passes from gameTime 2999. The
                            // level ends once no customers remain and either time is up or the
                            // goal is reached with customersLeft used up.
                            if (gameTime >= goalTime + 3000) {
                                if (!tutorialActive) {
                                    if (countActiveEffects() == 0) {
                                        if (levelTime >= levelDuration || customersLeft <= 0 && goalTime > 0) {
                                            levelOver = true;
                                        }
                                    }
                                }
                            }
                            // Items left on the shelf and on every station are charged as waste
                            // before the score is compared with the goal. Success goes to state 3,
                            // failure to state 9.
                            if (levelOver) {
                                int shelf = shelfItem;
                                if (shelf != noItem) {
                                    int n = countPieces(shelf);
                                    wastedCoins += n;
                                    coinCount -= n;
                                    if (coinCount < 0) {
                                        coinCount = 0;
                                    }
                                }
                                for (int s = 0; s < 18; s++) {
                                    int idx = actionArgs[s];
                                    int item = noItem;
                                    if (slotTypes[s] == 1) {
                                        item = grillItem[idx];
                                    } else if (slotTypes[s] == 2) {
                                        item = mixerItem[idx];
                                    } else if (slotTypes[s] == 3) {
                                        item = fryerItem[idx];
                                    }
                                    if (item != noItem) {
                                        int n = countPieces(item);
                                        wastedCoins += n;
                                        coinCount -= n;
                                        if (coinCount < 0) {
                                            coinCount = 0;
                                        }
                                    }
                                }
                                if (getScore() >= levelGoals[4 * (level - 1) + 1]) {
                                    runStateAction(3);
                                    break;
                                }
                                runStateAction(9);
                            }
                            break;
                        }

                        case 3:
                            if (checkStateTimeout()) {
                                if (popupId == -1) {
                                    showPopup(0, 1);
                                }
                                clearPopupIfDue();
                                if (popupHideTime != -1 && gameTime >= popupHideTime || popupId == -1) {
                                    level++;
                                    // settings[7] keeps the highest group of 12 levels reached,
                                    // counted from 1: moving to level 12 gives 2, and level 24
                                    // gives 3. It is saved only when it grows.
                                    byte reached = (byte) (level / 12 + 1);
                                    if (reached > settings[7]) {
                                        settings[7] = reached;
                                        saveScores();
                                    }
                                    runStateAction(6);
                                }
                            }
                            break;

                        case 5:
                            clearPopupIfDue();
                            if (popupHideTime != -1 && gameTime >= popupHideTime || popupId == -1) {
                                // After the popup, levels above 1 pass through state 10 first.
                                // Level 1 starts play directly, and shows the tutorial when
                                // settings[4] is 1 and tutorialSeen is false.
                                if (level > 1) {
                                    runStateAction(10);
                                    break;
                                }
                                runStateAction(1);
                                resetLevel();
                                if (level == 1 && settings[4] == 1 && !tutorialSeen) {
                                    tutorialStep = 0;
                                    tutorialActive = true;
                                    tutorialSeen = false;
                                    showTutorialText();
                                    tutorialTimeout = gameTime + 3000;
                                    tutorialBlinkTime = 0;
                                    tutorialTarget = -1;
                                    tutorialStartTime = gameTime;
                                }
                            }
                            break;

                        case 6:
                            // scrollPos is fixed point, with screenX = scrollPos × 19 / 131072.
                            // Speed never drops below 256 per ms, so a scrollAccel of −1 can only
                            // bring it back down to that floor.
                            if (scrollStartTime != -1 && gameTime >= scrollStartTime) {
                                scrollSpeed += animTick * scrollAccel;
                                if (scrollSpeed < 256) {
                                    scrollSpeed = 256;
                                }
                                int move = animTick * scrollSpeed;
                                if (scrollDirection == 1) {
                                    scrollPos -= move;
                                    int screenX = scrollPos * 19 >> 17;
                                    // Scrolling back, acceleration becomes 0 below 352 pixels and
                                    // −1 below 176, and the scroll stops exactly at 0.
                                    if (screenX < 176) {
                                        scrollAccel = -1;
                                    } else if (screenX < 352) {
                                        scrollAccel = 0;
                                    }
                                    if (screenX <= 0) {
                                        scrollPos = 0;
                                        scrollStartTime = -1;
                                    }
                                } else {
                                    scrollPos += move;
                                    int screenX = scrollPos * 19 >> 17;
                                    // Forward scrolling moves in 176-pixel steps to 176 ×
                                    // (scrollTarget + 1) and slows within 88 pixels of it. On
                                    // arrival scrollPos snaps to targetX × 131072 / 19, so targetX
                                    // must stay below 16384 for that product to fit in an int.
                                    int targetX = 176 * (scrollTarget + 1);
                                    if (targetX - screenX < 88) {
                                        scrollAccel = -1;
                                        if (screenX >= targetX) {
                                            scrollPos = targetX * 131072 / 19;
                                            scrollStartTime = -1;
                                            // Arrival ends the state 2000 ms later and sets
                                            // burstTime 2400 ms earlier than now.
                                            stateEndTime = gameTime + 2000;
                                            burstTime = gameTime - 2400;
                                        }
                                    }
                                }
                            }
                            if (scrollDirection != 1 && level > 1 && gameTime >= burstTime + 1800 && burstPending == 1) {
                                burstPending = 0;
                            }
                            // The burst fires in the 150 ms window that starts 2200 ms after
                            // burstTime. Its size follows the previous level's result: 20
                            // particles for 0, 12 for 1, and 6 otherwise.
                            if (scrollDirection != 1 && level > 1 && gameTime >= burstTime + 1800 + 400
                                    && gameTime <= burstTime + 1800 + 400 + 150) {
                                int originX = getPanelX(burstSite);
                                int originY = getPanelY(burstSite);
                                burstPending = 0;
                                int count = 6;
                                if (levelResults[level - 2] == 1) {
                                    count = 12;
                                } else if (levelResults[level - 2] == 0) {
                                    count = 20;
                                }
                                for (int p = 0; p < count; p++) {
                                    // Each particle gets a radius of 80 to 139 and a random offset
                                    // below it. speedX is 8 × offset and speedY is half of
                                    // √(radius² − offset²), with signs taken from bits 1 and 0 of
                                    // one random value. Worked: radius 100 and offset 60 give
                                    // speedX 480 and speedY 40.
                                    int radius = 80 + nextPositiveRandom() % 60;
                                    int offset = nextPositiveRandom() % radius;
                                    int speedY = isqrt(radius * radius - offset * offset) >> 1;
                                    int speedX = offset << 3;
                                    int random = nextPositiveRandom();
                                    if ((random & 2) == 0) {
                                        speedX = -speedX;
                                    }
                                    if ((random & 1) == 0) {
                                        speedY = -speedY;
                                    }
                                    spawnParticle(originX, originY, speedX, speedY, 3000, 8);
                                }
                            }
                            updateParticles();
                            if (stateEndTime != -1 && gameTime >= stateEndTime) {
                                // There are 48 levels in all; after the last, the flow goes to
                                // state 7 instead of state 5.
                                if (level > 48) {
                                    runStateAction(7);
                                    break;
                                }
                                runStateAction(5);
                            }
                            break;

                        case 7:
                            // advanceScreen() may move dialogTimer, so the timer is tested again
                            // before the state is left.
                            if (dialogTimer != -1 && gameTime >= dialogTimer) {
                                advanceScreen();
                            }
                            if (dialogTimer != -1 && gameTime >= dialogTimer) {
                                if (level > 48) {
                                    runStateAction(11);
                                    break;
                                }
                                runStateAction(6);
                            }
                            break;

                        case 9:
                            if (checkStateTimeout()) {
                                if (popupId == -1) {
                                    // The last life shows popup 4 instead of popup 2. At zero
                                    // lives the flow goes to state 2; otherwise the level is
                                    // retried through state 5.
                                    if (lives <= 1) {
                                        showPopup(0, 4);
                                    } else {
                                        showPopup(0, 2);
                                    }
                                }
                                clearPopupIfDue();
                                if (popupHideTime != -1 && gameTime >= popupHideTime || popupId == -1) {
                                    lives--;
                                    if (lives <= 0) {
                                        runStateAction(2);
                                        break;
                                    }
                                    runStateAction(5);
                                }
                            }
                            break;

                        case 10:
                            if (displayedCoins > coinCount) {
                                // The displayed count runs down to coinCount in about one second
                                // whatever the gap. It drops at least 11 per frame and never by a
                                // multiple of 10, so the last digit keeps changing. Worked: a gap
                                // of 5000 with a 40 ms tick gives 200, raised to 201. It never
                                // counts up.
                                int steps = (displayedCoins - coinCount) * animTick / 1000;
                                if (steps < 11) {
                                    steps = 11;
                                }
                                if (steps % 10 == 0) {
                                    steps++;
                                }
                                int next = displayedCoins - steps;
                                if (next < coinCount) {
                                    next = coinCount;
                                }
                                displayedCoins = next;
                            }
                            // After the last summary entry, the index wraps to 0.
                            if (summaryNextTime > 0 && gameTime > summaryNextTime) {
                                nextSummaryEntry();
                                if (summaryIndex >= summaryCount) {
                                    summaryIndex = 0;
                                }
                                summaryNextTime = -1;
                                moveSelection(0);
                                summaryTime = gameTime - 500;
                            }
                            if (summaryShownTime > 0 && gameTime > summaryShownTime + 2000) {
                                summaryShownTime = -1;
                            }

                            // Leaving the summary saves level, coins and lives before the level is
                            // reset.
                            if (summaryDone) {
                                saveGame(level, coinCount, lives);
                                resetLevel();
                                runStateAction(1);
                                fullRedraw = true;
                            }
                            break;

                        default:
                            break;
                    }
                    keepRunning = 1;
                }
                if (keepRunning == 0) {
                    if (gameThread == null) {
                        return;
                    }

                    // When settings[5] is 1, settings[4] is switched off on leaving the game.
                    if (settings[5] == 1) {
                        settings[4] = 0;
                    }
                    if (hasUpdated) {
                        stopTrack(1);

                        // Unloading sound group 1 walks dataShorts[458] entries starting at
                        // dataShorts[460]. Kinds 1, 3, 4, 9, 15 and 16 own a Player, which is
                        // closed; kind 2 owns a Sound, which is dropped. Every index i must stay
                        // below 30 for tileData and below 196 for dataShorts[i + 461].
                        if (soundGroupLoaded[1]) {
                            short first = dataShorts[460];
                            short count = dataShorts[458];
                            for (int i = first; i < first + count; i++) {
                                byte kind = tileData[i + 0];
                                if (kind == 1 || kind == 4 || kind == 3 || kind == 9 || kind == 16 || kind == 15) {
                                    short playerIndex = dataShorts[i + 461];
                                    if (players[playerIndex] != null) {
                                        players[playerIndex].close();
                                        players[playerIndex] = null;
                                    }
                                }
                                if (kind == 2) {
                                    short soundIndex = dataShorts[i + 461];
                                    sounds[soundIndex] = null;
                                }
                            }
                            soundGroupLoaded[1] = false;
                        }
                    }
                    clearStrings(3);
                    unloadSpriteSet(2);
                    unloadSpriteSet(7);
                    unloadSpriteSet(4);
                    unloadSpriteSet(5);
                    unloadSpriteSet(6);
                    unloadSpriteSet(3);
                    unloadSpriteSet(7);
                    // The per-game arrays are dropped, so the next game allocates them again.
                    summaryEntries = null;
                    summaryEntries = null;
                    effectSlots = null;
                    effectSlots = null;
                    particles = null;
                    particles = null;
                    levelResults = null;
                    levelResults = null;
                    eventSlots = null;
                    eventArgs = null;
                    eventSlots = null;
                    eventArgs = null;

                    resetTiming();
                    gameStarted = false;
                    inGame = false;
                    fullRedraw = true;
                    needsRedraw = false;
                    loadMenu();
                    resetKeys();
                }
            } else {
                int keepRunning;
                if (introShowing) {
                    if (!introSkipped) {
                        if (!introStarted) {
                            // Music starts at most once, and only when settings[0] is 1.
                            if (!musicStarted && settings[0] == 1) {
                                playSound(0, 0);
                                musicStarted = true;
                            }

                            // The intro timeline is measured from menuClock: first fade at +2000
                            // ms, second at +4000 ms, end at +7000 ms.
                            firstFadeTime = menuClock;
                            secondFadeTime = menuClock;
                            introEndTime = menuClock;
                            firstFadeTime += 2000;
                            secondFadeTime += 2000;
                            introEndTime += 2000;
                            secondFadeTime += 2000;
                            introEndTime += 2000;
                            introEndTime += 3000;

                            gradientTop = 4226703;
                            gradientBottom = 14668;
                            fadeTargetTop = 321499;
                            fadeTargetBottom = 297602;
                            nextFadeTime = menuClock + 250;
                            introStarted = true;
                        }

                        boolean complete = menuClock >= introEndTime;
                        // The fade phase is recognised by the exact fadeTargetTop value. Changing
                        // a target colour therefore needs the matching comparison changed too.
                        if (menuClock >= secondFadeTime) {
                            if (fadeTargetTop == 14737408) {
                                gradientTop = fadeTargetTop;
                                gradientBottom = fadeTargetBottom;
                                fadeTargetTop = 16776960;
                                fadeTargetBottom = 15626496;
                                nextFadeTime = menuClock + 250;
                            }
                        } else if (menuClock >= firstFadeTime && fadeTargetTop == 321499) {
                            gradientTop = fadeTargetTop;
                            gradientBottom = fadeTargetBottom;
                            fadeTargetTop = 14737408;
                            fadeTargetBottom = 11571200;
                            nextFadeTime = menuClock + 250;
                        }

                        // Every 250 ms each gradient end moves toward its target. Red and blue
                        // share one multiply: 255 × 200 + 255 × 56 = 65280 stays below 65536, so
                        // no carry crosses into the neighbouring channel. Worked: a channel at 0
                        // with target 255 becomes 14280 >> 8 = 55.
                        if (menuClock > nextFadeTime) {
                            // Blend 56/256 of the target colour into the current one
                            gradientTop = ((((gradientTop & 0xFF00FF) * 200 + (fadeTargetTop & 0xFF00FF) * 56) & 0xFF00FF00 | (((gradientTop & 0xFF00) * 200 + (fadeTargetTop & 0xFF00) * 56) & 0xFF0000)) >> 8);
                            gradientBottom = ((((gradientBottom & 0xFF00FF) * 200 + (fadeTargetBottom & 0xFF00FF) * 56) & 0xFF00FF00 | (((gradientBottom & 0xFF00) * 200 + (fadeTargetBottom & 0xFF00) * 56) & 0xFF0000)) >> 8);
                            nextFadeTime = menuClock + 250;
                        }
                        // At the end, the intro leaves through keyPressed with code dataShorts[18]
                        // − 50, taking the same path as a key press.
                        if (complete) {
                            instance.keyPressed(dataShorts[18] - 50);
                        }
                    }
                    needsRedraw = true;
                    keepRunning = 1;
                } else if (menuClosing) {
                    keepRunning = 0;
                } else {
                    // menuScroll moves until menuSelection sits inside the visible rows. Worked:
                    // with 5 rows, selection 7 and scroll 0, scroll ends at 3.
                    while (menuScroll > menuSelection) {
                        menuScroll--;
                    }
                    while (menuScroll + visibleRows <= menuSelection) {
                        menuScroll++;
                    }

                    if (menuLayout == 0) {
                        int lineH = getFontHeight(0);
                        // List rows start at y 65, one font height apart.
                        cursorY = 65 + (menuSelection - menuScroll) * lineH;
                    } else {
                        cursorY = -1;
                    }
                    if (introSkipped) {
                        cursorY = -1;
                    }
                    needsRedraw = true;
                    keepRunning = 1;
                }
                if (keepRunning == 0) {
                    if (gameThread == null) {
                        return;
                    }

                    needsRedraw = false;
                    fullRedraw = true;
                    inGame = true;

                    // The first entry into the game builds the per-game state. Later entries only
                    // rewrap the open message.
                    if (!gameStarted) {
                        clearStrings(2);

                        currentText = null;

                        resetTiming();

                        gameStarted = true;
                        gameTime = 0;
                        animTick = 0;

                        gamePaused = false;
                        fullRedraw = true;
                        loadSpriteSet(2);
                        loadStrings(3);
                        loadSoundGroup(1);
                        dialogTimer = 0;
                        popupHideTime = 0;
                        popupId = -1;
                        hintIndex = -1;

                        if (summaryEntries == null) {
                            summaryEntries = new int[60];
                        }
                        summaryIndex = 0;
                        summaryCount = 0;
                        summaryDone = true;
                        progressFlashTime = -1;
                        progressBar = 0;
                        effectIndex = 0;

                        if (effectSlots == null) {
                            // effectSlots holds 12 entries of 4 ints each, and field 3 of each is
                            // reset.
                            effectSlots = new int[48];
                        }
                        for (int i = 0; i < 12; i++) {
                            effectSlots[(i << 2) + 3] = 0;
                        }

                        lastMessage = null;
                        messageSlot = -1;

                        if (particles == null) {
                            // particles holds 40 entries of 7 ints each, and field 5 of each is
                            // reset to −1.
                            particles = new int[280];
                        }
                        particleIndex = 0;
                        for (int i = 0; i < 40; i++) {
                            particles[i * 7 + 5] = -1;
                        }
                        particleTotal = 0;
                        particleHead = -1;

                        if (levelResults == null) {
                            // One result byte is kept per level, for 48 levels.
                            levelResults = new byte[48];
                        }
                        for (int i = 0; i < 48; i++) {
                            levelResults[i] = 0;
                        }

                        stateEndTime = 0;
                        nextCustomerTime = 0;
                        customersLeft = 0;
                        servedCount = 0;
                        comboCount = 0;

                        if (eventSlots == null) {
                            eventSlots = new int[20];
                        }
                        if (eventArgs == null) {
                            eventArgs = new int[20];
                        }
                        queueLength = 0;
                        // tutorialStep 26 is past every step tested in play, so no tutorial hint
                        // fires until level 1 sets the step to 0.
                        tutorialStep = 26;

                        tutorialActive = false;
                        tutorialSeen = false;
                        tutorialFinished = true;
                        tutorialTimeout = -1;
                        tutorialBlinkTime = 0;
                        tutorialTarget = -1;

                        // Levels 2 to 48 resume on screen (level − 1) / 12, so level 13 resumes on
                        // screen 1. Any other level starts over on screen 0.
                        if (level > 1 && level <= 48) {
                            setScreen((level - 1) / 12);
                            runStateAction(5);
                        } else {
                            setScreen(0);
                            resetProgress();
                            runStateAction(7);
                        }
                    } else if (message != null) {
                        wrapText(messageX, message, messageY, messageWidth, false);
                    }

                    resetKeys();
                }
            }
            if (gameThread == null) {
                return;
            }
            // After refresh, the thread yields until the frame is ready and a full pass has gone
            // by without a new dirty mark.
            if (needsRedraw) {
                instance.refresh();
                do {
                    dirty = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {
                    }
                } while (!frameReady || dirty);
                needsRedraw = false;
            } else {
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception ex) {
                }
            }
            // Outside a game and in list mode, once 10 s have passed since lastWakeTime, the
            // thread waits on keyLock for up to 10 s.
            if (!inGame & listMode & (lastWakeTime + 10000 < (int) System.currentTimeMillis())) {
                synchronized (keyLock) {
                    try {
                        keyLock.wait(10000L);
                    } catch (Exception ex) {
                        lastWakeTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }
}
