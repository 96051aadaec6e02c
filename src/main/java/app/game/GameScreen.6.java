package app.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas
    implements Runnable {

    private static int[] palette;
    private static int imageWidth;
    private static int imageHeight;
    private static boolean hasTransparency;
    /**
     * Standard PNG chunk type names.
     */
    private static byte[] plteChunk = "PLTE".getBytes();
    private static byte[] trnsChunk = "tRNS".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static boolean imageLoaded = false;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] pngData = new byte[18749];
    private static int pngLength;
    private static boolean pngDirty;
    private static int pngOffset;
    private static byte[] pngCopy = new byte[18749];
    private static int[] imageOffsets = new int[427];
    private static boolean[] soundLoaded;
    private static PlayerListener playerListener = new SoundListener();
    private static int keysDown;
    private static int keysPressed;
    private static int textBackColor;
    private static int currentMusic = -1;
    private static int queuedMusic = -1;
    private static int clipX = 0;
    private static int clipY = 0;
    /**
     * The clip defaults to the whole 176 x 208 screen that every layout here assumes.
     */
    private static int clipWidth = 176;
    private static int clipHeight = 208;
    private static int currentTime;
    private static boolean arrowFlash;
    private static int arrowFlashStart;
    private static byte[] settings;
    private static short[] dataShorts;
    private static byte defaultVolume;
    private static boolean drawingDisabled;
    private static int frameCount;
    private static String[] labels = new String[320];
    private static Graphics graphics;
    private static ByteArrayInputStream recordBytes;
    private static DataInputStream recordInput;
    private static boolean hasSaved;
    private static boolean gamePlaying;
    private static boolean menuActive;
    private static GameMidlet midlet;
    public static Thread thread;
    private static boolean menuDrawn;
    private static boolean needsRedraw;
    private static boolean splashActive;
    private static boolean confirmActive;
    private static boolean splashFinished;
    private static boolean dataLoaded;
    private static int confirmItem;
    private static String confirmText;
    private static int[] screenStack = new int[5];
    private static int[] selectionStack = new int[5];
    private static int[] visibleItems = new int[9];
    private static int stackTop;
    private static int selectedItem;
    private static int itemCount;
    private static int screenType;
    private static int screenParam;
    private static int firstVisible;
    private static int pendingScreen;
    private static int option;
    private static int textScroll;
    private static int visibleRows;
    private static int confirmPage;
    private static int scoreSlot;
    private static int[] scoreValues;
    private static String[] scoreNames;
    private static int linesPerPage;
    private static int lineCount;
    private static int pageCount;
    private static int maxScroll;
    private static int wrapWidth;
    private static int wrapHeight;
    private static int scrollPosition;
    private static int scrollStep;
    private static short[] levelData;
    private static boolean optionsRequested;
    private static int optionsTimer;
    private static int scoreScroll;
    private static boolean menuMusicOn;
    private static boolean highScoreMode;
    private static int splashLogoTime;
    private static int splashAnimTime;
    private static boolean soundsReady;
    private static int splashGradientStart;
    private static int splashGradientEnd;

    public static void stop2() {
        thread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void destroyMidlet() {
        midlet.destroyApp(false);
    }

    private static void resetState2() {
        stopAllSounds();
        gamePlaying = false;
        menuActive = true;
        loadMenu();
    }

    private static void loadMenu() {
        // The splash loads its own sprites and strings and turns sound off. Item 9 asks for
        // confirmation only if its target field is 1; accepting it restores the volume and turns
        // sound on.
        if (splashActive) {
            loadSpriteSet(1);
            loadStrings(1);
            settings[0] = 0;
            tryEnterScreen(9);
            return;
        }
        // List rows fit between y 65 and the soft key bar. For font heights of 15 (soft key) and
        // 14 (list): (207 - 15 - 3 - 65) / 14 = 8 rows.
        visibleRows = (207 - getFontHeight(1024) - 3 - 65) / getFontHeight(0);
        needsRedraw = false;
        stackTop = -1;
        // A running game returns to the pending option screen, or screen 2 if none is set, instead
        // of rebuilding the main menu.
        if (hasSaved) {
            if (option != -1) {
                pushScreen(option);
                option = -1;
            } else {
                pushScreen(2);
            }
            stopAllSounds();
            return;
        }
        loadStrings(2);
        if (!dataLoaded) {
            // Game URL from the application descriptor
            try {
                String jadUrl = midlet.getAppProperty("X-Mrg-GMG-URL");
                if (jadUrl == null || jadUrl.equals("")) {
                    // 623 is 561 + 15 * 4 + 2, the state field of menu item 15. State 2 makes
                    // refreshItems hide the item, so the web link entry disappears when the
                    // descriptor has no URL.
                    dataShorts[623] = 2;
                }
            } catch (Exception localException) {
                dataShorts[623] = 2;
            }
            int menuIndex = findItemIndex(0, 3);
            short menuStart = dataShorts[550];
            short nextItem = dataShorts[491 + (menuStart + 4 + menuIndex)];
            int newItem = 15;
            int insertIndex = findItemIndex(0, nextItem);
            short listStart = dataShorts[0 + 550];
            // shift the main menu entries to make room for the new item
            for (int t = dataShorts[491 + (listStart + 2)] - 1; t > insertIndex; t--) {
                dataShorts[491 + (listStart + t + 3)] = dataShorts[491 + (listStart + t + 2)];
            }
            dataShorts[491 + (listStart + insertIndex + 3)] = (short) newItem;
            if (!dataLoaded) {
                updateSoundFlag();
                soundsReady = true;
                highScoreMode = false;
                dataLoaded = true;
            }
        }
        pushScreen(0);
        if (pendingScreen != -1) {
            pushScreen(pendingScreen);
            pendingScreen = -1;
        }
    }

    /**
     * Returns false and opens a confirmation when the item's target field is 1. The caller acts
     * only on true. Accepting the confirmation comes back here through item 13.
     */
    private static boolean tryEnterScreen(int index) {
        short action = dataShorts[561 + ((index << 2) + 1)];
        if (!confirmActive && action == 1) {
            confirmActive = true;
            confirmItem = index;
            confirmText = (index == 1 ? labels[63] : null);
            if (confirmText == null)
                confirmText = replacePlaceholder(labels[3], labels[dataShorts[561 + ((index << 2) + 3)]], 1);
            wrapText(0, confirmText, 166, 207 - getFontHeight(1024) - 3 - 65, false);
            confirmPage = 0;
            return false;
        }
        return true;
    }

    // Menu items are four shorts each from offset 561: type, target, state and label.
    private static void handleAction(int index, int key) {
        short type = dataShorts[561 + (index << 2)];
        short target = dataShorts[561 + ((index << 2) + 1)];
        if (key == 1 && index == 15) {
            handleWebLink();
        }
        if (type == 1 && key == 1) {
            pushScreen(target);
        }
        if (type == 4 && key == 1) {
            // Type 4 settings are 0/1 flags. Toggling setting 0 stops all sounds in either
            // direction.
            settings[target] = (byte) (1 - settings[target]);
            saveOptions();
            if (target == 0)
                stopAllSounds();
            handleKeyEvent(target);
        }
        // Key 1 toggles between mute and full volume, and keys 2 and 3 step up and down.
        if (type == 5) {
            if (key == 1)
                adjustSetting(target, 100);
            if (key == 2)
                adjustSetting(target, 1);
            if (key == 3)
                adjustSetting(target, -1);
            if (target == 0 && settings[target] == 0)
                stopAllSounds();
            saveOptions();
            handleKeyEvent(target);
        }
        if (type == 2 && key == 1 && tryEnterScreen(index)) {
            if (index == 10) {
                needsRedraw = true;
            }
            if (index == 5) {
                destroyMidlet();
            }
            if (index == 12) {
                popScreen();
            }
            if (index == 13) {
                // confirmActive is still true here, so tryEnterScreen lets confirmItem through
                // this time. It must be cleared only after the re-dispatch, or the confirmation
                // would open again.
                handleAction(confirmItem, 1);
                confirmActive = false;
            }
            if (index == 14) {
                confirmActive = false;
            }
            if (index == 7) {
                // resetScoreTable may change scoreSlot, so the current slot is put back
                // afterwards.
                int savedSlot = scoreSlot;
                for (int i = 0; i < 1; i++)
                    resetScoreTable(0);
                scoreSlot = savedSlot;
            }
            if (index == 9) {
                settings[1] = defaultVolume;
                // A default volume of 0 falls back to 40, so turning sound on is always audible.
                if (settings[1] == 0) settings[1] = 40;
                settings[0] = 1;
                applySoundVolume(settings[1]);
            }
        }
        if (type == 3 && key == 1 && tryEnterScreen(index)) {
            if (index == 1) {
                stopSound(0);
                menuMusicOn = false;
                if (settings[4] == 1)
                    startLevel(1, 0);
                else {
                    // Items 20 to 23 are enabled (state 0) while settings[7] is greater than j,
                    // and greyed (state 1) otherwise. With settings[7] = 2, items 20 and 21 are
                    // enabled.
                    for (int j = 0; j < 4; j++)
                        dataShorts[561 + ((j + 20 << 2) + 2)] = (short) (settings[7] > j ? 0 : 1);
                    pushScreen(10);
                }
            }
            if (index == 19) {
                settings[4] = 1;
                startLevel(1, 0);
            }
            if (index >= 20 && index <= 23) {
                int world = index - 20;
                // Each world starts 12 levels apart. World 2 starts at level 25 and reads
                // levelData[97]. World 0 always passes 0 as the second argument.
                int level = world * 12 + 1;
                startLevel(level, levelData[4 * (level - 1) + 1] * 9 * world);
            }
            if (index == 0) {
                stopSound(0);
                menuMusicOn = false;
                resetSession();
                needsRedraw = true;
            }
            if (index == 11) {
                needsRedraw = true;
                optionsRequested = true;
                optionsTimer = 0;
            }
            if (index == 10) {
                stopSound(0);
                menuMusicOn = false;
                needsRedraw = true;
            }
        }
    }

    private static void handleKey(int key) {
        if (confirmActive) {
            if (matchesKey(key, 262162))
                handleAction(13, 1);
            if (matchesKey(key, 43))
                handleAction(14, 1);
            if (matchesKey(key, 131086))
                if (--confirmPage < 0)
                    confirmPage = 0;
            if (matchesKey(key, 131088))
                if (++confirmPage >= pageCount - 1)
                    confirmPage = pageCount - 1;
            return;
        }
        if (splashActive) {
            if (splashFinished && matchesKey(key, 327704)) {
                // splashActive must be false before loadMenu runs, or loadMenu takes the splash
                // branch again.
                splashActive = false;
                unloadSpriteSet(1);
                clearStrings(1);
                loadMenu();
                resetKeys();
            }
            return;
        }
        switch (screenType) {
            case 0: {
                int direction = 0;
                if (matchesKey(key, 131086))
                    direction = -1;
                if (matchesKey(key, 131088))
                    direction = 1;
                // The selection wraps at both ends and skips any item whose state is not 0. At
                // least one visible item must have state 0, or this loop does not end.
                while (direction != 0) {
                    arrowFlash = true;
                    arrowFlashStart = currentTime;
                    selectedItem += direction;
                    if (selectedItem < 0)
                        selectedItem = itemCount - 1;
                    if (selectedItem >= itemCount)
                        selectedItem = 0;
                    if (dataShorts[561 + ((visibleItems[selectedItem] << 2) + 2)] == 0)
                        direction = 0;
                }
                int item = visibleItems[selectedItem];
                // Only select and the two side keys act on an item; they map to actions 2 and 3.
                if (!matchesKey(key, 262162) && !matchesKey(key, 131101) && !matchesKey(key, 131103))
                    break;
                int action = 1;
                if (!matchesKey(key, 262162)) {
                    if (matchesKey(key, 131101))
                        action = 2;
                    else if (matchesKey(key, 131103))
                        action = 3;
                }
                handleAction(item, action);
                break;
            }
            case 1: {
                int screen = screenStack[stackTop];
                if (screen == 6) {
                    if (matchesKey(key, 131088)) {
                        if (scrollPosition < maxScroll) {
                            clampScroll(2);
                        }
                    } else if (matchesKey(key, 131086)) {
                        if (scrollPosition > 0)
                            clampScroll(4);
                    } else if (matchesKey(key, 43)) {
                        popScreen();
                    } else if (matchesKey(key, 262162)) {
                        if (screen == 6) {
                            handleWebLink();
                        } else {
                            destroyMidlet();
                        }
                    }
                    return;
                }
                if (matchesKey(key, 131088))
                    textScroll++;
                if (matchesKey(key, 131086))
                    textScroll--;
                if (textScroll > maxScroll)
                    textScroll = maxScroll;
                if (textScroll < 0)
                    textScroll = 0;
                break;
            }
            case 2: {
                int screen = screenStack[stackTop];
                if (screen == 5) {
                    if (matchesKey(key, 43)) {
                        highScoreMode = false;
                        handleAction(12, 1);
                    } else if (matchesKey(key, 131088)) {
                        if (++scoreScroll > maxScroll)
                            scoreScroll = maxScroll;
                    } else if (matchesKey(key, 131086)) {
                        if (--scoreScroll < 0)
                            scoreScroll = 0;
                    }
                }
                if (matchesKey(key, 131086) || matchesKey(key, 131088)) {
                    arrowFlash = true;
                    arrowFlashStart = currentTime;
                }
                return;
            }
            default:
                break;
        }
        // Key 43 also cancels a confirmation. At the root it leaves through item 10 when a game is
        // running and item 5 otherwise, matching the right soft key chosen in drawScreen.
        if (matchesKey(key, 43)) {
            if (stackTop == 0)
                if (hasSaved)
                    handleAction(10, 1);
                else
                    handleAction(5, 1);
            else
                handleAction(12, 1);
        }
    }

    /**
     * The screen list starts at dataShorts[550 + screen] relative to 491: type, parameter, count,
     * then the item ids.
     */
    private static void refreshItems() {
        int screen = screenStack[stackTop];
        short listStart = dataShorts[screen + 550];
        screenType = dataShorts[491 + listStart];
        screenParam = dataShorts[491 + (listStart + 1)];
        itemCount = 0;
        firstVisible = 0;
        if (screenType == 0) {
            int firstSelectable = -1;
            // Entries of -1 and items with state 2 are left out. visibleItems holds 9 entries, so
            // a list may show no more than 9 items.
            for (int i = 3; i < dataShorts[491 + (listStart + 2)] + 3; i++) {
                short item = dataShorts[491 + (listStart + i)];
                if (item != -1 && dataShorts[561 + ((item << 2) + 2)] != 2) {
                    visibleItems[itemCount] = item;
                    if (firstSelectable == -1 && dataShorts[561 + ((item << 2) + 2)] == 0)
                        firstSelectable = itemCount;
                    itemCount++;
                }
            }
            if (dataShorts[561 + ((selectedItem << 2) + 2)] != 0 && firstSelectable > -1)
                selectedItem = firstSelectable;
        } else if (screenType == 1) {
            String text = "";
            short type = dataShorts[491 + (listStart + 2)];
            short value = dataShorts[491 + (listStart + 3)];
            switch (type) {
                case 1:
                    text = labels[value];
                    if (screen == 3) {
                        text = text + "\n\n" + labels[57];
                    }
                    break;
                case 2:
                    if (value < 256) {
                        text = serializeScores(value);
                    }
                    break;
                default:
                    break;
            }
            // A wrap width of 166 leaves 5 px on each side of the 176 px screen. The text is drawn
            // at x 5.
            wrapText(0, text, 166, 207 - getFontHeight(1024) - 3 - 65, false);
            textScroll = 0;
            itemCount++;
        } else if (screenType == 2) {
            if (screen == 5) {
                loadResource(0);
                scoreScroll = 0;
                wrapText(0, buildScoreText(), 166, 207 - getFontHeight(1024) - 3 - 65, true);
            }
        }
        // Menu music starts only on the root screen, with sound on, and only if it is not already
        // playing.
        if (screen == 0 && !menuMusicOn && settings[0] == 1) {
            playSound(0, 0);
            menuMusicOn = true;
        }
    }

    /**
     * screenStack holds 5 screens. selectedItem is saved per level so popScreen can restore it.
     * loadMenu sets stackTop to -1 before the first push.
     */
    private static void pushScreen(int screen) {
        if (stackTop >= 0)
            selectionStack[stackTop] = selectedItem;
        stackTop++;
        screenStack[stackTop] = screen;
        selectedItem = 0;
        refreshItems();
    }

    /**
     * Must not be called at the root. The back key sends stackTop 0 to item 10 or 5 instead.
     */
    private static void popScreen() {
        stackTop--;
        selectedItem = selectionStack[stackTop];
        refreshItems();
    }

    private static int findItemIndex(int screen, int item) {
        short listStart = dataShorts[screen + 550];
        for (int i = 0; i < dataShorts[491 + (listStart + 2)]; i++) {
            if (dataShorts[491 + (listStart + 3 + i)] == item)
                return i;
        }
        return -1;
    }

    private static void handleWebLink() {
        if (openPlatformUrl(midlet.getAppProperty("X-Mrg-GMG-URL")))
            destroyMidlet();
    }

    private static void drawScrollArrows(boolean upArrow, boolean downArrow) {
        if (drawingDisabled)
            return;

        // Subtraction binds tighter than >>, so this is (softKeyFontHeight + 1) >> 1. A height of
        // 15 gives 8.
        int size = 208 - (207 - getFontHeight(1024)) >> 1;
        int y = 208 - size;
        y--;
        graphics.setColor(540784);
        if (upArrow)
            fillTriangle(89 - size, y - 1, 89, y - size - 1, size + 89, y - 1);
        if (downArrow)
            fillTriangle(89 - size, y + 1, 89, y + size + 1, size + 89, y + 1);
    }

    private static void drawSoftKeys(int left, int right) {
        if (drawingDisabled)
            return;

        textBackColor = 3158064;
        graphics.setColor(16777215);
        // Anchors 20 and 24 are Graphics.TOP|LEFT and TOP|RIGHT. 17, used for menu items, is
        // TOP|HCENTER.
        if (left != -1)
            drawText(1024, labels[left], 4, 207 - getFontHeight(1024), 20);
        if (right != -1)
            drawText(1024, labels[right], 172, 207 - getFontHeight(1024), 24);
    }

    private static void drawScreen() {
        setClipRect(0, 0, 176, 208);
        if (confirmActive) {
            drawInfoPanel();
            graphics.setColor(540784);
            drawTextLines(0, 5, 65, confirmPage * linesPerPage);
            drawScrollArrows(confirmPage > 0, confirmPage < pageCount - 1);
            drawSoftKeys(1, 2);
            return;
        }
        if (splashActive) {
            // The splash shows frame 27, then 28 from splashLogoTime, then 29 with twinkles from
            // splashAnimTime.
            if (currentTime >= splashAnimTime) {
                drawBackground(0, 0, 176, 208, splashGradientStart, splashGradientEnd, 12);
                drawFrame(29, 88, 104, 3, 0);
                // twinkle frames cycle every two seconds, each two frames apart
                int frame = 12 * (currentTime % 2000) / 2000;
                // At t = 1500 ms the five twinkles use frames 17, 19, 9, 11 and 13.
                drawFrame(frame + 8, 48, 110, 3, 0);
                frame = (frame + 2) % 12;
                drawFrame(frame + 8, 33, 151, 3, 0);
                frame = (frame + 2) % 12;
                drawFrame(frame + 8, 148, 126, 3, 0);
                frame = (frame + 2) % 12;
                drawFrame(frame + 8, 85, 144, 3, 0);
                drawFrame((frame + 2) % 12 + 8, 120, 129, 3, 0);
            } else {
                drawBackground(0, 0, 176, 208, splashGradientStart, splashGradientEnd, 12);
                if (currentTime >= splashLogoTime) {
                    drawFrame(28, 88, 104, 3, 0);
                } else {
                    drawFrame(27, 88, 104, 3, 0);
                }
            }
            drawSoftKeys(54, -1);
            return;
        }
        menuDrawn = true;
        drawInfoPanel();
        int y = 65;
        int leftSoft = -1;
        int rightSoft;
        boolean upArrow = false;
        boolean downArrow = false;
        if (stackTop > 0)
            rightSoft = 5;
        else if (hasSaved)
            rightSoft = 8;
        else
            rightSoft = 7;
        switch (screenType) {
            case 0:
                for (int i = firstVisible; i < itemCount && i - firstVisible < visibleRows; i++) {
                    int offset = visibleItems[i] << 2;
                    short type = dataShorts[offset + 561];
                    short target = dataShorts[561 + (offset + 1)];
                    short state = dataShorts[561 + (offset + 2)];
                    short textId = dataShorts[561 + (offset + 3)];
                    String txt1 = labels[textId];
                    int col = 540784;
                    if (type == 4) {
                        String prefix = txt1 + " : ";
                        if (settings[target] == 1)
                            txt1 = prefix + labels[9];
                        else
                            txt1 = prefix + labels[10];
                    }
                    int textX = 88;
                    if (type == 5) {
                        txt1 = txt1 + " : ";
                        int width = textWidth(0, txt1);
                        // The label and the 44 px bar are centred together on x 88. For a label
                        // width of 60: barX = 88 - 52 + 60 = 96, and textX = 66. A centred label
                        // then spans 36..96 and the bar spans 96..140.
                        int barX = 88 - (width + 44 >> 1) + width;
                        textX = barX - (width >> 1);
                        if (target == 0)
                            drawVolumeBar(barX, y, 44, getFontHeight(0), settings[1]);
                        else
                            drawVolumeBar(barX, y, 44, getFontHeight(0), settings[target]);
                    }
                    if (state == 1) {
                        // 11184810 is 0xAAAAAA. Disabled items are grey and never set a left soft
                        // key.
                        col = 11184810;
                    } else if (i == selectedItem) {
                        col = 540784;
                        if (type == 4) {
                            leftSoft = 6;
                        } else if (type == 5) {
                            if (target == 0)
                                leftSoft = (settings[1] != 0 ? 10 : 9);
                            else
                                leftSoft = (settings[target] != 0 ? 10 : 9);
                        } else
                            leftSoft = 4;
                    }
                    textBackColor = 0;
                    graphics.setColor(col);
                    drawText(0, txt1, textX, y, 17);
                    if ((type == 5 || type == 6) && i == selectedItem) {
                        int labelWidth = textWidth(0, labels[dataShorts[561 + ((offset >> 2 << 2) + 3)]] + (type == 5 ? " : " : ""));
                        int width = labelWidth + (type == 5 ? 44 : 1) + 2 + 2;
                        if (!drawingDisabled) {
                            int cy = y + (getFontHeight(0) >> 1);
                            int h2 = getFontHeight(0) >> 1;
                            int halfWidth = width >> 1;
                            int lx1 = 88 - halfWidth;
                            int lx2 = halfWidth + 88;
                            // The arrow half-width is kept odd. When an arrow is clamped at a
                            // screen edge, it is drawn only while arrowFlash is set.
                            int nh2 = (h2 & 1) != 0 ? h2 : h2 + 1;
                            int skx = 0;
                            if (lx1 - nh2 < 0) {
                                lx1 = nh2;
                                skx = 1;
                            }
                            if (lx2 + nh2 >= 176) {
                                lx2 = 176 - nh2;
                                skx = 1;
                            }
                            if (skx == 0 || arrowFlash) {
                                graphics.setColor(540784);
                                fillTriangle(lx1 - 1, cy - h2, lx1 - nh2, cy, lx1 - 1, cy + h2);
                                fillTriangle(lx2 + 1, cy - h2, lx2 + nh2, cy, lx2 + 1, cy + h2);
                            }
                        }
                    }
                    y += getFontHeight(0);
                }
                if (firstVisible > 0)
                    upArrow = true;
                // Shows a down arrow while items remain below the last visible row.
                if (firstVisible < itemCount - visibleRows)
                    downArrow = true;
                drawScrollArrows(upArrow, downArrow);
                break;
            case 1:
                graphics.setColor(540784);
                drawTextLines(0, 5, 65, textScroll);
                if (textScroll > 0)
                    upArrow = true;
                if (textScroll < maxScroll)
                    downArrow = true;
                drawScrollArrows(upArrow, downArrow);
                leftSoft = -1;
                break;
            case 2:
                // Only the score screen is drawn for type 2. Other screens return without soft
                // keys.
                if (screenStack[stackTop] != 5)
                    return;
                graphics.setColor(540784);
                drawTextLines(0, 5, 65, scoreScroll);
                // Shows a down arrow while lines remain past the current page.
                drawScrollArrows(scoreScroll > 0, scoreScroll + linesPerPage < lineCount);
                leftSoft = -1;
                rightSoft = (highScoreMode ? 36 : 5);
                break;
            default:
                return;
        }
        drawSoftKeys(leftSoft, rightSoft);
    }

    private static void adjustSetting(int setting, int step) {
        if (setting == 0) {
            byte old = settings[1];
            // Volume runs from 0 to 64 in steps of 8 and wraps at both ends: 64 + 8 gives 0, and 0
            // - 8 gives 64. Step 100 toggles between 0 and 64. The byte never goes above 72, so it
            // cannot overflow.
            if (step == 100) {
                if (settings[1] > 0)
                    settings[1] = 0;
                else
                    settings[1] = 64;
            } else if (step > 0) {
                settings[1] += 8;
                if (settings[1] > 64)
                    settings[1] = 0;
            } else {
                settings[1] -= 8;
                if (settings[1] < 0)
                    settings[1] = 64;
            }
            if (settings[1] == 0)
                settings[0] = 0;
            else
                settings[0] = 1;
            // handleKeyEvent(1) runs only when the volume crosses zero, matching the change of
            // settings[0].
            if ((settings[1] == 0 && old != 0) || (settings[1] != 0 && old == 0)) {
                handleKeyEvent(1);
            }
            applySoundVolume(settings[1]);
        }
    }

    private static void drawVolumeBar(int x, int y, int w, int h, int level) {
        // step is the width of one segment in 8.8 fixed point. For w = 44, step = 1408 and step >>
        // 8 = 5, so segments are 4 px wide with a 1 px gap.
        int step = (w << 8) / 8;
        for (int i = 0; i < 8; i++) {
            // (level << 3) >> 6 is level / 8. Level 40 lights 5 of the 8 segments, and 64 lights
            // all of them.
            if (((level << 3) >> 6) > i)
                graphics.setColor(540784);
            else
                graphics.setColor(15054650);
            graphics.fillRect(x + i * (step >> 8), y + 1 + (h >> 4) - 1,
                    (step >> 8) - 1, h - 2 - (h >> 3));
        }
    }

    private static boolean loadResource(int slot) {
        // The arrays are created on first use and reused for every slot.
        if (scoreValues == null) {
            scoreValues = new int[50];
            scoreNames = new String[20];
        }
        scoreSlot = slot;
        byte[] data = loadRecord("420" + scoreSlot);
        if (data != null) {
            try {
                recordBytes = new ByteArrayInputStream(data);
                recordInput = new DataInputStream(recordBytes);
                // The record holds 50 ints followed by 20 UTF strings, in this order. A read
                // failure is swallowed: values already read stay, and true is still returned.
                for (int i = 0; i < scoreValues.length; i++) {
                    scoreValues[i] = recordInput.readInt();
                }
                for (int i = 0; i < scoreNames.length; i++) {
                    scoreNames[i] = recordInput.readUTF();
                }
                recordBytes = null;
                recordInput = null;
            } catch (Exception localException) {
            }
            return true;
        }
        // With no stored record, the table is reset and false tells the caller that nothing was
        // loaded.
        resetScoreTable(slot);
        return false;
    }
}
