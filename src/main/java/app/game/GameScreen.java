package app.game;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Shared static state of the game screen, plus the routines that build PNG images from raw sprite
// pixels, mirror and turn those pixels, and load sprite frames from a resource stream.
public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] crcTable;
    private static int crc;
    private static int bufferLength;
    private static int pngLength;
    private static boolean trueColor;
    private static byte[] IHDR_TAG = "IHDR".getBytes();
    private static byte[] PLTE_TAG = "PLTE".getBytes();
    private static byte[] TRNS_TAG = "tRNS".getBytes();
    private static byte[] IEND_TAG = "IEND".getBytes();
    private static byte[] IDAT_TAG = "IDAT".getBytes();
    private static short[][] palettes;
    private static boolean palettesLoaded = false;
    private static byte[] outputBuffer = new byte[4096];
    private static byte[] pngBuffer = new byte[18749];
    private static int paletteIndex;
    private static boolean rotated;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] pixelBuffer = new byte[18749];
    private static int pixelOffset;
    private static Image[] cachedImages = new Image[427];
    private static int[] cachedImageFlags = new int[427];
    private static int pixelStart;
    private static boolean[] soundGroupLoaded;
    private static VolumeControl volumeControl;
    private static Player[] players;
    private static PlayerListener playerListener = new PlayerEventListener();
    private static int playingPlayerEntry;
    private static Sound[] sounds;
    private static int playingNokiaSoundEntry;
    private static boolean soundsInitialized = false;
    private static Font smallFont = Font.getFont(64, 1, 8);
    private static Font bodyFont = Font.getFont(64, 1, 0);
    private static Font fontBold = Font.getFont(64, 1, 16);
    private static Font fontSmall = Font.getFont(0, 0, 8);
    private static int textOutlineColor;
    private static int lastFontId = -1;
    private static int lastFontFrame = -1;
    private static Graphics lastFontGraphics = null;
    private static int clipLeft = 0;
    private static int clipTop = 0;
    private static int clipWidth = 176;
    private static int clipHeight = 208;
    private static int frameCounter;
    private static int smoothedClock;
    private static int inGameTimeTotal;
    private static int frameDelta;
    private static boolean blinkOn;
    private static int blinkToggleTime;
    private static boolean flagB;
    private static int realClock;
    private static int previousSmoothedClock;
    private static int frameTimeCount;
    private static int averageFrameTime;
    private static int clockBase;
    private static int[] recentFrameTimes = new int[4];
    private static byte[] settings;
    private static byte[] soundEntryTypes;
    private static short[] dataShorts;
    private static int[] dataIndex;
    private static boolean initialized;
    private static boolean baseSpritesLoaded;
    private static byte defaultVolume;
    private static boolean isDirty;
    private static int loadProgress;
    private static DataInputStream resourceStream;
    private static String[] labels = new String[320];
    private static int[] queuedKeyCodes = new int[20];
    private static boolean[] keysHeld = new boolean[110];
    private static boolean[] queuedKeyPressed = new boolean[20];
    private static int keyCount = 0;
    private static boolean dirty;
    private static Graphics graphics;
    private static boolean paintRequested = false;
    private static boolean frameReady;
    private static ByteArrayOutputStream saveBytes;
    private static DataOutputStream recordStream;
    private static ByteArrayInputStream recordBytes;
    private static DataInputStream loadInput;
    private static boolean gameStarted;
    private static boolean inGame;
    private static boolean showingLoading;
    public static boolean paused;
    private static boolean needsRedraw;
    private static boolean softKeysPending;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastKeyPressTime;
    private static Object keyLock = new Object();
    private static boolean menuDrawn;
    private static boolean leaveMenuPending;
    private static boolean splashActive;
    private static boolean confirmActive;
    private static boolean introStarted;
    private static boolean mainMenuInitialized;
    private static int confirmItem;
    private static String confirmText;
    private static int[] screenStack = new int[5];
    private static int[] selectionStack = new int[5];
    private static int[] visibleItems = new int[9];
    private static int stackTop;
    private static int selectedItem;
    private static int itemCount;
    private static int screenType;
    private static int screenTitleLabel;
    private static int firstVisible;
    private static int pendingScreen;
    private static int pendingInGameScreen;
    private static int textScroll;
    private static int visibleRows;
    private static int selectionBarY;
    private static int confirmPage;
    private static int highScoreRecordId;
    private static int[] highScoreValues;
    private static String[] highScoreNames;
    private static int linesPerPage;
    private static int lineCount;
    private static int pageCount;
    private static int maxFirstLine;
    private static int[] lineStyles = new int[150];
    private static String[] lineTexts = new String[150];
    private static String[] lineValues = new String[150];
    private static boolean textWrapped;
    private static int textBoxX;
    private static int textBoxY;
    private static int textBoxWidth;
    private static int textBoxHeight;
    private static int textX;
    private static int textTopY;
    private static int maxLineWidth;
    private static int activeFont;
    private static int textBoxFirstLine;
    private static int maxWidth;
    private static int messageFont;
    private static int messageWrapWidth;
    private static int messageBoxHeight;
    private static String message;
    private static String playerName;
    private static boolean inTextLoop;
    private static int nameLengthLimit;
    private static int lastTapDigit;
    private static int lastKeyTime;
    private static int tapCharIndex;
    private static boolean dialogOpen;
    private static byte[] multiTapGroupStarts;
    private static byte[] multiTapChars;
    private static boolean nameEntryDone;
    private static boolean defaultNameCleared;
    private static Random random;
    private static int[] scorePopups;
    private static int nextScorePopup;
    private static String tipTagText;
    private static int tipTagPopup;
    private static int[] particles;
    private static int currentParticle;
    private static int newestParticleLifetime;
    private static int mapEndTime;
    private static int mapStartTime;
    private static int mapScrollStartTime;
    private static int scrollPos;
    private static int mapMode;
    private static int mapFirstSpriteX;
    private static int mapSecondSpriteX;
    private static int focusedColumn;
    private static int stageInGroup;
    private static int scrollSpeed;
    private static int scrollAccel;
    private static int burstPending;
    private static byte[] levelResults;
    private static int storyEndTime;
    private static int storyFrame;
    private static int levelTimeLimit;
    private static int levelTime;
    private static boolean clockRunning;
    private static int coinCount;
    private static int previousSlot;
    private static int selectedSlot;
    private static int heldItem;
    private static boolean carryingTool;
    private static int selectTime;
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
    private static int[] slotVariants;
    private static short[] statTable;
    private static boolean[] upgradeBlinking;
    private static int[] levelBeforeUpgrade;
    private static int cursorColumn;
    private static int cursorRow;
    private static int cursorActionTime;
    private static int noItem;
    private static int[] itemBase;
    private static int[] itemTopping;
    private static int[] bonusPieces;
    private static int[] grillLevel;
    private static int[] grillItem;
    private static int[] grillCookingItem;
    private static int[] grillStartTime;
    private static int[] grillReadyTime;
    private static int[] mixerLevel;
    private static int[] mixerItem;
    private static int[] mixerColor;
    private static int[] mixerStartTime;
    private static int[] mixerReadyTime;
    private static int[] fryerLevel;
    private static int[] fryerItem;
    private static int[] fryerColor;
    private static int[] fryerStartTime;
    private static int[] fryerReadyTime;
    private static int[] fryerExtraLevel;
    private static boolean freezeActive;
    private static int freezeEndTime;
    private static int toolLevel;
    private static int toolUses;
    private static int toolRefillStart;
    private static int toolRefillEnd;
    private static boolean toolRefilling;
    private static int trashTime;
    private static int trashItem;
    private static int shelfItem;
    private static int shelfReadyTime;
    private static int speedLevel;
    private static int[] slotCards;
    private static int[] slotStates;
    private static int[] slotDeadlines;
    private static int[] patienceStart;
    private static int[] slotTimers;
    private static int[] slotOrders;
    private static int[] slotPayments;
    private static short[] cardData;
    private static int popupHideTime;
    private static int popupId;
    private static int[] eventSlots;
    private static int[] eventArgs;
    private static int eventCount;
    private static int cornerMarkerOffset;
    private static int firstSparklePhase;
    private static int secondSparklePhase;
    private static boolean topCornersDrawn;
    private static boolean bottomCornersDrawn;
    private static int currentTheme;
    private static int titleIcon;
    private static int alpha;
    private static int bitState;
    private static int headerIcon;
    private static int cardIcon;
    private static int cullX;
    private static int floorTileFrame;
    private static int cornerMarkerFrame;
    private static int grillThemeFrame;
    private static int inGamePaintCount;
    private static int dialogKind;
    private static int dialogSelection;
    private static int dialogSlot;
    private static int lastConfirmTime;
    private static int dialogCellCount;
    private static int dialogFirstCellX;
    private static int dialogCellHeight;
    private static int dialogCloseTime;
    private static int tutorialStep;
    private static boolean tutorialActive;
    private static boolean tutorialSeen;
    private static boolean tutorialAwaitsAction;
    private static int tutorialTimeout;
    private static int tutorialBlinkTime;
    private static int tutorialTarget;
    private static boolean canAdvance;
    private static int tutorialStepTime;
    private static int nextCustomerTime;
    private static int lostCoins;
    private static int earnedCoins;
    private static int wastedCoins;
    private static int tipCoins;
    private static int goalTime;
    private static int customersLeft;
    private static int spawnIndex;
    private static int levelStartTime;
    private static boolean timeUpSignaled;
    private static int nextSparkTime;
    private static int levelStartCoins;
    private static int shopSelection;
    private static int shopEntryCount;
    private static boolean shopClosed;
    private static int[] shopEntries;
    private static int purchaseTime;
    private static int shopRebuildTime;
    private static int displayedCoins;
    private static int shopSlideStart;
    private static int previousShopSelection;
    private static int progressBar;
    private static int lifeLostTime;
    private static short[] levelTable;
    private static boolean leaveGameRequested;
    private static int totalScore;
    private static int stage;
    private static int lives;
    private static int gameState;
    private static int gameTime;
    private static int animTick;
    private static int lastCheckTime;
    private static int loadingDotCount;
    private static int loadingAnimStart;
    private static int scoreScroll;
    private static boolean menuMusicOn;
    private static int nameFieldWidth;
    private static String highScoreName;
    private static boolean highScoreMode;
    private static int firstFadeTime;
    private static int secondFadeTime;
    private static int introEndTime;
    private static boolean menuBgLoaded;
    private static int gradientTop;
    private static int gradientBottom;
    private static int fadeTargetTop;
    private static int fadeTargetBottom;
    private static int nextFadeTime;

    /**
     * 131078 is 0x20006: a group of two codes read from dataShorts[6] and dataShorts[7].
     */
    private static final int KEY_RIGHT = 131078;

    /**
     * 131074 is 0x20002: a group of two codes read from dataShorts[2] and dataShorts[3].
     */
    private static final int KEY_DOWN = 131074;

    private static final int THEME_NORMAL = 0;
    private static final int THEME_MODE2 = 2;
    private static final int THEME_MODE3 = 3;

    private static void updateCrc(byte[] crcBytes, int byteCount) {
        // Built once on first use; 0xedb88320 is the reflected CRC-32 polynomial used by PNG.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1) != 0) {
                        c = 0xedb88320 ^ (c >>> 1);
                    } else {
                        c = c >>> 1;
                    }
                }
                crcTable[n] = c;
            }
        }

        // Sign extension of b only touches bits above the low 8, which the mask removes.
        for (int n = 0; n < byteCount; n++) {
            int b = crcBytes[n];
            crc = crcTable[(crc ^ b) & 0xff] ^ (crc >>> 8);
        }
    }

    /**
     * Writes big-endian into outputBuffer, the data area of the next chunk. writeIntToPng does the
     * same directly into pngBuffer.
     */
    private static void putIntAt(int pos, int data) {
        outputBuffer[pos] = (byte) (data >> 24);
        outputBuffer[pos + 1] = (byte) (data >>> 16);
        outputBuffer[pos + 2] = (byte) (data >>> 8);
        outputBuffer[pos + 3] = (byte) data;
    }

    private static void writeBytes(byte[] data, int byteCount) {
        for (int n = 0; n < byteCount; n++) {
            pngBuffer[bufferLength++] = data[n];
        }
    }

    private static void writeIntToPng(int word) {
        pngBuffer[bufferLength++] = (byte) (word >> 24);
        pngBuffer[bufferLength++] = (byte) (word >>> 16);
        pngBuffer[bufferLength++] = (byte) (word >>> 8);
        pngBuffer[bufferLength++] = (byte) word;
    }

    /**
     * Appends a complete chunk to pngBuffer. Its data is the first byteCount bytes of
     * outputBuffer, which the caller fills beforehand.
     */
    private static void writeChunk(byte[] chunkType, int byteCount) {
        // Each chunk's CRC-32 starts from all ones and is complemented when written. It covers the
        // type and data but not the length.
        crc = 0xFFFFFFFF;
        writeIntToPng(byteCount);
        writeBytes(chunkType, 4);
        writeBytes(outputBuffer, byteCount);
        updateCrc(chunkType, 4);
        updateCrc(outputBuffer, byteCount);
        writeIntToPng(~crc);
    }

    // Builds a PNG at the start of pngBuffer from the pixels at inputPos; the image data goes into
    // uncompressed deflate blocks. Returns the position after the consumed pixels.
    private static int encodePng(int inputPos) {
        bufferLength = 0;

        byte[] magic = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};
        writeBytes(magic, 8);

        // After rotatePixels the pixels are transposed, so the output swaps width and height.
        int width = rotated ? imageHeight : imageWidth;
        int height = rotated ? imageWidth : imageHeight;
        int palette = paletteIndex;

        putIntAt(0, width);
        putIntAt(4, height);
        outputBuffer[8] = 8;
        // The assignment also sets trueColor for mirrorPixels and rotatePixels. Palette 255 means
        // four bytes per pixel (colour type 6); anything else is indexed (colour type 3).
        if (trueColor = palette == 255) {
            outputBuffer[9] = 6;
        } else {
            outputBuffer[9] = 3;
        }
        outputBuffer[10] = 0;
        outputBuffer[11] = 0;
        outputBuffer[12] = 0;
        writeChunk(IHDR_TAG, 13);

        if (palette != 255) {
            // Entry 0 is the transparent colour and is never read from the resource. The loop
            // therefore starts at 1 and leaves bytes 0 to 2 as IHDR wrote them.
            int r, g, b;
            // Palette entries are stored as RGB565
            for (int p = 1; p < palettes[palette].length; p++) {
                short color = palettes[palette][p];
                // Each channel is widened to 8 bits by repeating its high bits below. For example,
                // r = 31 gives 248 + 7 = 255, r = 16 gives 128 + 4 = 132, and g = 63 gives 252 + 3
                // = 255.
                r = (color >> 11) & 0x1f;
                outputBuffer[p * 3] = (byte) ((r << 3) + (r >> 2));
                g = (color >> 5) & 0x3f;
                outputBuffer[(p * 3) + 1] = (byte) ((g << 2) + (g >> 4));
                b = color & 0x1f;
                outputBuffer[(p * 3) + 2] = (byte) ((b << 3) + (b >> 2));
            }
            writeChunk(PLTE_TAG, palettes[palette].length * 3 + 3);
            // The one-byte tRNS chunk gives alpha only to palette index 0. It takes that alpha
            // from outputBuffer[0], which still holds the top byte of the width written for IHDR.
            // That byte is zero for any width below 16777216, so index 0 is fully transparent and
            // every other index stays opaque.
            writeChunk(TRNS_TAG, 1);
        }

        // pixelStart is the pixels' offset from pixelOffset, and the transforms read and write at
        // that offset.
        pixelStart = inputPos - pixelOffset;
        // zlib header
        outputBuffer[0] = (byte) 0x78;
        outputBuffer[1] = (byte) 0xDA;
        // IDAT chunks join into one zlib stream, so the two header bytes can sit in a chunk of
        // their own, as can the checksum after the last block. 0x78DA is 30938 = 31 * 998, the
        // multiple of 31 that zlib header checking requires.
        writeChunk(IDAT_TAG, 2);
        // Adler-32 sums
        int adlerA = 1;
        int adlerB = 0;
        // Counts one unit per pixel plus one filter unit per row, so a 16 by 16 image gives 17 *
        // 16 = 272. For RGBA a pixel unit becomes four bytes and a filter unit one byte, so this
        // is not a byte count.
        int unitsLeft = (width + 1) * height;
        // rowPos carries on across blocks, so a row may start in one stored block and end in the
        // next.
        int rowPos = 0;

        do {
            int chunkSize = unitsLeft;
            // The caps keep the 5 header bytes plus one stored block inside the 4096-byte
            // outputBuffer. For RGBA they count pixel units, not bytes: 1015 units give at most
            // 4060 bytes, or 4065 with the header. Indexed blocks reach 4087 + 5 = 4092.
            if (palette == 255 && chunkSize > 1015) {
                chunkSize = 1015;
            } else if (chunkSize > 4087) {
                chunkSize = 4087;
            }
            unitsLeft -= chunkSize;
            if (palette == 255) {
                int blockPos = 0;
                int j = 0;
                while (j < chunkSize) {
                    int alpha = 0;
                    // Every row starts with a filter byte of zero
                    if (rowPos % (width + 1) != 0) {
                        // Source pixels are stored blue, green, red, alpha. PNG colour type 6
                        // wants red, green, blue, alpha, hence the reordering below.
                        int blue = pngBuffer[inputPos];
                        inputPos++;
                        int green = pngBuffer[inputPos];
                        inputPos++;
                        int red = pngBuffer[inputPos];
                        inputPos++;
                        int value = pngBuffer[inputPos];
                        inputPos++;
                        // Java bytes are signed; adding 256 maps them to 0 to 255, which the
                        // Adler-32 sums need.
                        if (value < 0) {
                            value += 256;
                        }
                        if (red < 0) {
                            red += 256;
                        }
                        if (green < 0) {
                            green += 256;
                        }
                        if (blue < 0) {
                            blue += 256;
                        }
                        outputBuffer[blockPos + 5] = (byte) red;
                        adlerA += red;
                        adlerB += adlerA;
                        // Reducing modulo 65521 after every byte keeps both sums far from int
                        // overflow.
                        adlerA %= 65521;
                        adlerB %= 65521;
                        blockPos++;
                        outputBuffer[blockPos + 5] = (byte) green;
                        adlerA += green;
                        adlerB += adlerA;
                        adlerA %= 65521;
                        adlerB %= 65521;
                        blockPos++;
                        outputBuffer[blockPos + 5] = (byte) blue;
                        adlerA += blue;
                        adlerB += adlerA;
                        adlerA %= 65521;
                        adlerB %= 65521;
                        blockPos++;
                        alpha = value;
                    }
                    rowPos++;
                    // At a row start only this single zero filter byte is written. Otherwise this
                    // byte is the pixel's alpha, its fourth byte.
                    outputBuffer[blockPos + 5] = (byte) alpha;
                    if (alpha < 0) {
                        alpha += 256;
                    }
                    adlerA += alpha;
                    adlerB += adlerA;
                    adlerA %= 65521;
                    adlerB %= 65521;
                    j++;
                    blockPos++;
                }
                // From here chunkSize is the byte count of the block, which the stored-block
                // header needs, rather than the unit count.
                chunkSize = blockPos;
            } else {
                for (int k = 0; k < chunkSize; k++) {
                    int value = 0;
                    if (rowPos % (width + 1) != 0) {
                        value = pngBuffer[inputPos];
                        inputPos++;
                    }
                    rowPos++;
                    outputBuffer[k + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    adlerA += value;
                    adlerB += adlerA;
                    adlerA %= 65521;
                    adlerB %= 65521;
                }
            }

            // Stored block header: final flag, length and its complement
            if (unitsLeft == 0) {
                outputBuffer[0] = (byte) 0x01;
            } else {
                outputBuffer[0] = (byte) 0x00;
            }
            // LEN is little-endian and NLEN is its one's complement. For example, 4087 is 0x0FF7,
            // giving bytes F7 0F, then 08 F0.
            outputBuffer[1] = (byte) chunkSize;
            outputBuffer[2] = (byte) (chunkSize >>> 8);
            outputBuffer[3] = (byte) (0xffff - chunkSize);
            outputBuffer[4] = (byte) ((0xffff - chunkSize) >>> 8);
            writeChunk(IDAT_TAG, 5 + chunkSize);
        } while (unitsLeft > 0);

        // Adler-32 is written big-endian, with b in the high half and a in the low half, after the
        // final block.
        putIntAt(0, (adlerB << 16) + adlerA);
        writeChunk(IDAT_TAG, 4);

        writeChunk(IEND_TAG, 0);
        pngLength = bufferLength;

        return inputPos;
    }

    private static Image createImage(byte[] buffer, int offset, int length) {
        return Image.createImage(buffer, 0, length);
    }

    /**
     * Reads the unchanged pixels from pixelBuffer and writes them flipped into pngBuffer at
     * pixelOffset + pixelStart. rotated is cleared so encodePng keeps width and height.
     */
    private static void mirrorPixels(boolean flipX, boolean flipY) {
        rotated = false;
        int increment = 1;
        int endOffset = 0;
        int outputPos = pixelOffset + pixelStart;
        int pixelPos = pixelStart;

        if (flipX) {
            increment = -1;
            // Offsets count pixels; for RGBA they are shifted left by 2 to count four bytes each.
            outputPos += trueColor ? (imageWidth - 1) << 2 : imageWidth - 1;
            if (!flipY) {
                // With flipX the copy starts at the last pixel of the first row and steps back.
                // After a row the position is one before that row, so adding two widths reaches
                // the last pixel of the next row. With width 3 it writes 2, 1, 0, then moves to -1
                // + 6 = 5.
                endOffset = imageWidth << 1;
            }
        }
        if (flipY) {
            outputPos += trueColor ? (imageWidth * (imageHeight - 1)) << 2 : imageWidth * (imageHeight - 1);
            if (!flipX) {
                // With flipY the copy starts at the last row and steps forward. After a row,
                // subtracting two widths reaches the start of the row above.
                endOffset = -imageWidth << 1;
            }
        }

        // With both flips endOffset stays 0 and the position keeps stepping back from the last
        // pixel, which turns the image by 180 degrees.
        for (int srcY = 0; srcY < imageHeight; srcY++) {
            for (int srcX = 0; srcX < imageWidth; srcX++) {
                pngBuffer[outputPos] = pixelBuffer[pixelPos];
                if (trueColor) {
                    pngBuffer[outputPos + 1] = pixelBuffer[pixelPos + 1];
                    pngBuffer[outputPos + 2] = pixelBuffer[pixelPos + 2];
                    pngBuffer[outputPos + 3] = pixelBuffer[pixelPos + 3];
                    outputPos += increment << 2;
                    pixelPos += 4;
                } else {
                    outputPos += increment;
                    pixelPos++;
                }
            }
            outputPos += trueColor ? endOffset << 2 : endOffset;
        }
    }

    // Writes the pixels transposed, so width and height swap places
    private static void rotatePixels(boolean flipX, boolean flipY) {
        rotated = true;
        // An output row is imageHeight pixels long, so each source column moves one output row
        // down. After a source row, endOffset returns to output row 0 one column right. With width
        // 2 and height 3, the first row goes to 0 and 3, and the next row starts at 6 - 6 + 1 = 1.
        int increment = imageHeight;
        int endOffset = -imageWidth * imageHeight + 1;
        int outputPos = pixelOffset + pixelStart;
        int pixelPos = pixelStart;

        // With w = imageWidth and h = imageHeight, source pixel (x, y) lands at output (column,
        // row) as follows: both flips (h-1-y, w-1-x), flipX (h-1-y, x), flipY (y, w-1-x), neither
        // (y, x).
        if (flipX && flipY) {
            increment = -imageHeight;
            endOffset = imageHeight * imageWidth - 1;
            outputPos += trueColor ? (imageWidth * imageHeight - 1) << 2 : imageWidth * imageHeight - 1;
        } else if (flipX) {
            endOffset = -imageHeight * imageWidth - 1;
            outputPos += trueColor ? (imageHeight - 1) << 2 : imageHeight - 1;
        } else if (flipY) {
            endOffset = imageHeight * imageWidth + 1;
            increment = -imageHeight;
            outputPos += trueColor ? (imageHeight * (imageWidth - 1)) << 2 : imageHeight * (imageWidth - 1);
        }

        for (int srcY = 0; srcY < imageHeight; srcY++) {
            for (int srcX = 0; srcX < imageWidth; srcX++) {
                pngBuffer[outputPos] = pixelBuffer[pixelPos];
                if (trueColor) {
                    pngBuffer[outputPos + 1] = pixelBuffer[pixelPos + 1];
                    pngBuffer[outputPos + 2] = pixelBuffer[pixelPos + 2];
                    pngBuffer[outputPos + 3] = pixelBuffer[pixelPos + 3];
                    outputPos += increment << 2;
                    pixelPos += 4;
                } else {
                    outputPos += increment;
                    pixelPos++;
                }
            }
            outputPos += trueColor ? endOffset << 2 : endOffset;
        }
    }

    // The frames of a sprite are followed by its transformed copies, listed in cachedImageFlags
    // and ended by the value 15
    private static int findFrameIndex(int meta, int flipBits) {
        // cachedImageFlags[i] holds the transform code of image i + 1, and the last copy's slot
        // holds 15. For example, a frame at 10 with copies 4 and 1 has flags 4, 1, 15 at 10 to 12,
        // and asking for 1 returns 12. flipBits 0 gives the untransformed frame.
        int imageIndex = dataShorts[meta + 50];
        if (flipBits != 0) {
            int storedCode;
            while ((storedCode = cachedImageFlags[imageIndex]) != 15) {
                imageIndex++;
                if (storedCode == flipBits) {
                    return imageIndex;
                }
            }
        }
        return imageIndex;
    }

    private static int getFrameHeight(int meta) {
        return cachedImages[findFrameIndex(meta, 0)].getHeight();
    }

    private static int getFrameWidth(int meta) {
        return cachedImages[findFrameIndex(meta, 0)].getWidth();
    }

    /**
     * Set index covers images from dataShorts[41 + index] up to, but not including,
     * dataShorts[42 + index]. If the first image is already cached, the whole set is taken as
     * loaded.
     */
    private static void loadSpriteSet(int index) {
        int imageIndex = dataShorts[index + 41];
        if (!palettesLoaded) {
            try {
                openResource("p", 0L);
                int paletteCount;
                // Counts and sizes are unsigned bytes. A palette of size n holds n - 1 RGB565
                // shorts for entries 1 onward, and entry 0 stays 0.
                if ((paletteCount = resourceStream.readByte()) < 0) {
                    paletteCount += 256;
                }
                palettes = new short[paletteCount][];
                for (int i = 0; i < paletteCount; i++) {
                    int size;
                    if ((size = resourceStream.readByte()) < 0) {
                        size += 256;
                    }
                    palettes[i] = new short[size];
                    for (int j = 1; j < size; j++) {
                        palettes[i][j] = resourceStream.readShort();
                    }
                }
                // A failure leaves palettesLoaded false, so the next call tries again.
                palettesLoaded = true;
            } catch (Exception e) {
            }
        }

        if (cachedImages[imageIndex] != null) {
            return;
        }

        try {
            openResource(new StringBuffer().append("g").append(index).toString(), 0L);
            // loadFrame returns the index after the frame and its transformed copies, so the loop
            // advances frame by frame.
            for (; imageIndex < dataShorts[41 + (index + 1)]; imageIndex = loadFrame(imageIndex)) {
                checkTiming(2, imageIndex);
            }
            closeResource();
        } catch (Exception e) {
        }
    }

    /**
     * Clearing the first image is what makes loadSpriteSet load the set again; the flags are
     * rewritten then.
     */
    private static void unloadSpriteSet(int index) {
        for (int imageIndex = dataShorts[index + 41]; imageIndex < dataShorts[41 + (index + 1)]; imageIndex++) {
            cachedImages[imageIndex] = null;
        }
    }

    /**
     * Resource layout per frame: width and height as unsigned shorts, a palette byte (255 means
     * four bytes per pixel), the pixels, then a byte whose low 4 bits count the transformed
     * copies, followed by one code byte per copy. Errors are swallowed and the next index is still
     * returned.
     */
    private static int loadFrame(int imageIndex) {
        try {
            imageWidth = resourceStream.readUnsignedShort();
            imageHeight = resourceStream.readUnsignedShort();

            int size = ((paletteIndex = resourceStream.readUnsignedByte()) == 255 ? imageWidth << 2 : imageWidth) * imageHeight;
            // Pixels go at the tail of pngBuffer so the PNG can be built from index 0 of the same
            // array. For example, a 16 by 16 RGBA frame takes 1024 bytes starting at 17724.
            int startPos = 18749 - size - 1;

            readFully(startPos, size, pngBuffer);

            // encodePng reads this flag to choose width and height, and the previous frame's last
            // copy may have left it true.
            rotated = false;
            pixelOffset = startPos;
            // pixelBuffer keeps the pixels unchanged, because every transform writes into the tail
            // of pngBuffer and each copy must start from the original.
            for (int i = 0; i < size; i++) {
                pixelBuffer[i] = pngBuffer[i + startPos];
            }

            encodePng(startPos);

            cachedImages[imageIndex] = createImage(pngBuffer, 0, pngLength);

            int copyCount = resourceStream.readByte() & 0xF;

            if (copyCount > 0) {
                int[] copyCodes = new int[copyCount];
                for (int o = 0; o < copyCount; o++) {
                    copyCodes[o] = resourceStream.readByte();
                }

                for (int o = 0; o < copyCount; o++) {
                    int copyCode = copyCodes[o];

                    for (int i = 0; i < pixelStart; i++) {
                        pngBuffer[i + pixelOffset] = pixelBuffer[i];
                    }

                    // 1 and 3 turn the frame a quarter each way, 2 turns it half, 4 and 5 mirror
                    // it, and 6 and 7 transpose it across either diagonal. drawFrame swaps width
                    // and height for 1, 3, 6 and 7.
                    switch (copyCode) {
                        case 1:
                            rotatePixels(true, false);
                            break;
                        case 2:
                            mirrorPixels(true, true);
                            break;
                        case 3:
                            rotatePixels(false, true);
                            break;
                        case 4:
                            mirrorPixels(true, false);
                            break;
                        case 5:
                            mirrorPixels(false, true);
                            break;
                        case 6:
                            rotatePixels(false, false);
                            break;
                        case 7:
                            rotatePixels(true, true);
                            break;
                        default:
                            break;
                    }

                    encodePng(pixelOffset);

                    cachedImages[imageIndex + 1] = createImage(pngBuffer, 0, pngLength);
                    // The code goes into the slot before the copy's own index, as findFrameIndex
                    // expects.
                    cachedImageFlags[imageIndex] = copyCodes[o];
                    imageIndex++;
                }
                // Marks the last copy; the next frame starts one past it.
                cachedImageFlags[imageIndex] = 15;
            }
        } catch (Exception e) {
        }

        return imageIndex + 1;
    }

    /**
     * Draws at a top-left corner worked out here, with anchor 0, which MIDP treats as top left.
     */
    private static void drawFrame(int meta, int x, int y, int anchor,
                                  int flipBits) {
        // Sizes come from the untransformed frame, so turned copies need the swap below.
        int frameWidth = getFrameWidth(meta);
        int frameHeight = getFrameHeight(meta);
        // These transforms turn the frame, so its sides swap
        if (flipBits == 1 || flipBits == 3 || flipBits == 6 || flipBits == 7) {
            int oldWidth = frameWidth;
            frameWidth = frameHeight;
            frameHeight = oldWidth;
        }

        // Anchor bits: 1 horizontal centre, 8 right, 2 vertical centre, 32 bottom
        int xPos = x - ((anchor & 1) != 0 ? frameWidth >> 1 : (anchor & 8) != 0 ? frameWidth : 0);
        int yPos = y - ((anchor & 2) != 0 ? frameHeight >> 1 : (anchor & 32) != 0 ? frameHeight : 0);

        int index = findFrameIndex(meta, flipBits);
        graphics.drawImage(cachedImages[index], xPos, yPos, 0);
    }

	private static void applySoundVolume(int volume) {
		int gain;
		if(sounds != null) {
			// Example: volume 64 gives a gain of 256, which is capped at 255.
			if((gain = volume << 2) > 255) {
				gain = 255;
			}

			for(int idx = 0; idx < 12; ++idx) {
				if(sounds[idx] != null) {
					sounds[idx].setGain(gain);
				}
			}
		}

		if(playingPlayerEntry != -1) {
			setPlayerVolume(volume, dataShorts[461 + playingPlayerEntry]);
		}
	}

	private static void setPlayerVolume(int level, int index) {
		if(players != null && players[index] != null)  {
			int vol;
			// level * 100 >> 6 maps 0..64 to 0..100, then * 192 >> 8 scales it by 3/4. Level 64
			// gives 100, then 75. The result is clamped to the 0..100 range that VolumeControl
			// takes.
			if((vol = (level * 100 >> 6) * 192 >> 8) > 100) {
				vol = 100;
			} else if(vol < 0) {
				vol = 0;
			}

			try {
				volumeControl = (VolumeControl)((Controllable)players[index]).getControl("VolumeControl");
				volumeControl.setLevel(vol);
			} catch (Exception ex) {
			}
		}
	}

	private static void loadSoundGroup(int idx) {
		/*
		1 - midi
		2 - Nokia Sound
		3 - wav
		4 - amr
		9 - mp3
		15 - aac
		16 - mp4
		*/
		if(!soundsInitialized) {
			soundGroupLoaded = new boolean[2];
			players = new Player[6];
			playingPlayerEntry = -1;
			sounds = new Sound[12];
			playingNokiaSoundEntry = -1;

			for(int i = 0; i < 2; i++) {
				soundGroupLoaded[i] = false;
			}

			soundsInitialized = true;
		}

		// Each of the two groups is loaded only once, and soundGroupLoaded marks it as loaded. The group's
		// entries run from dataShorts[459 + idx] for dataShorts[457 + idx] entries.
		if(!soundGroupLoaded[idx]) {
			short start = dataShorts[idx + 459];
			short count = dataShorts[idx + 457];
			// The stream is placed at the group's first offset, and entry data is then read back
			// to back in index order.
			openResource("s", dataIndex[start + 4]);

			for(int entryIndex = start; entryIndex < start + count; ++entryIndex) {
				checkTiming(3, entryIndex);
				byte type = soundEntryTypes[entryIndex + 0];
				int size = dataIndex[entryIndex + 34];
				short soundIdx = dataShorts[entryIndex + 461];
				if(type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
					if(players[soundIdx] != null) {
						continue;
					}
				}

				if(type != 2 || sounds[soundIdx] == null) {
					byte[] data = new byte[size];

					try {
						readFully(0, size, data);
						String mime = null;
						boolean hasMime = false;
						switch(type) {
						case 1:
							mime = "audio/midi";
							hasMime = true;
							break;
						case 2:
							sounds[soundIdx] = new Sound(data, 1);
							break;
						case 3:
							mime = "audio/x-wav";
							hasMime = true;
							break;
						case 4:
							mime = "audio/amr";
							hasMime = true;
							break;
						case 9:
							mime = "audio/mpeg";
							hasMime = true;
							break;
						case 15:
							mime = "audio/aac";
							hasMime = true;
							break;
						case 16:
							mime = "audio/mp4";
							hasMime = true;
						}

						if(hasMime) {
							players[soundIdx] = Manager.createPlayer(new ByteArrayInputStream(data, 0, size), mime);
							players[soundIdx].prefetch();
							players[soundIdx].addPlayerListener(playerListener);
						}
					} catch (Exception ex) {
					}
				}
			}

			soundGroupLoaded[idx] = true;
		}
	}

	private static void playSound(int idx, int loops) {
		byte type = soundEntryTypes[idx + 0];
		// settings[0] turns sound on or off, and settings[1] is its volume. Everything else is
		// stopped first, so at most one entry plays.
		if(settings[0] != 0 && type != 0) {
			stopAllSounds();
			short sound = dataShorts[idx + 461];
			if(type == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) {
				if(playingPlayerEntry != -1) {
					stopSound(playingPlayerEntry);
				}

				try {
					setPlayerVolume(settings[1], sound);
					// A count of 1 keeps the player's single play. A count of 0 means loop
					// forever, which is -1 for setLoopCount.
					if(loops != 1) {
						if(loops == 0) {
							loops = -1;
						}

						players[sound].setLoopCount(loops);
					}

					players[sound].setMediaTime(0L);
					players[sound].start();
					Thread.sleep(100L);
				} catch (Exception ex) {
				}

				// playingPlayerEntry and playingNokiaSoundEntry hold the entry now playing through a Player and through
				// Sound, with -1 for none. stopSound acts only on these.
				playingPlayerEntry = idx;
			}

			if(type == 2) {
				if(playingNokiaSoundEntry != -1) {
					stopSound(playingNokiaSoundEntry);
				}

				try {
					sounds[sound].play(loops);
				} catch (Exception ex) {
				}

				playingNokiaSoundEntry = idx;
			}

		}
	}

	private static void stopSound(int idx) {
		short sound = dataShorts[idx + 461];
		byte type;
		if(((type = soundEntryTypes[idx + 0]) == 1 || type == 4 || type == 3 || type == 9 || type == 16 || type == 15) && idx == playingPlayerEntry) {
			playingPlayerEntry = -1;

			try {
				players[sound].stop();
			} catch (Exception ex) {
			}
		}

		if(type == 2 && idx == playingNokiaSoundEntry) {
			playingNokiaSoundEntry = -1;

			try {
				sounds[sound].stop();
			} catch (Exception ex) {
			}
		}

	}

	private static void stopSoundGroup(int idx) {
		if(soundGroupLoaded[idx]) {
			short start = dataShorts[idx + 459];
			short count = dataShorts[idx + 457];

			for(int entryIndex = start; entryIndex < start + count; ++entryIndex) {
				stopSound(entryIndex);
			}

		}
	}

	private static void stopAllSounds() {
		if(soundsInitialized) {
			for(int i = 0; i < 2; ++i) {
				stopSoundGroup(i);
			}

		}
	}

	private static void drawText(int flags, String text, int x, int y, int anchor) {
		int fontId = flags & 0x7f;
		Graphics gfx = graphics;
		fontId &= 0x7f;
		// The font is set again only when the Graphics, the frame count or the font id changes.
		if(lastFontGraphics != gfx || lastFontFrame != frameCounter || lastFontId != fontId) {
			lastFontGraphics = gfx;
			lastFontFrame = frameCounter;
			lastFontId = fontId;
			gfx.setFont(getFont(fontId));
		}

		int color = graphics.getColor();
		graphics.setColor(textOutlineColor);
		// Flag 0x200 draws a shadow one pixel down-left, and flag 0x400 draws a four-way outline,
		// both in textOutlineColor. The text goes last, in the caller's color, so it stays on top.
		if((flags & 0x200) != 0) {
			graphics.drawString(text, x - 1, y + 1, anchor);
		}

		if((flags & 0x400) != 0) {
			graphics.drawString(text, x - 1, y, anchor);
			graphics.drawString(text, x, y - 1, anchor);
			graphics.drawString(text, x + 1, y, anchor);
			graphics.drawString(text, x, y + 1, anchor);
		}

		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	private static int textWidth(int flags, String text) {
		return getFont(flags).stringWidth(text);
	}

	private static Font getFont(int flags) {
		switch(flags & 0x7f) {
		case 0:
			return smallFont;
		case 1:
			return bodyFont;
		case 2:
			return fontBold;
		case 16:
			return fontSmall;
		default:
			return null;
		}
	}

	private static int getFontHeight(int flags) {
		switch(flags & 0x7f) {
		case 0:
			return smallFont.getHeight();
		case 1:
			return bodyFont.getHeight();
		case 2:
			return fontBold.getHeight();
		case 16:
			return fontSmall.getHeight();
		default:
			return -1;
		}
	}

	private static void setClipRect(int x, int y, int w, int h) {
		clipLeft = x;
		clipTop = y;
		clipWidth = w;
		clipHeight = h;
		graphics.setClip(clipLeft, clipTop, clipWidth, clipHeight);
	}

	private static void drawHLine(int x1, int y, int x2) {
		if(x2 < x1) {
			int tmp = x1;
			x1 = x2;
			x2 = tmp;
		}

		// The width is x2 - x1, so x2 itself is not filled and equal ends draw nothing.
		graphics.fillRect(x1, y, x2 - x1, 1);
	}

	private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		// Sort the corners by y
		if(y2 < y1) {
			int tmpY = y2;
			y2 = y1;
			y1 = tmpY;
			int tmpX = x2;
			x2 = x1;
			x1 = tmpX;
		}

		if(y3 < y2) {
			int tmpY = y3;
			y3 = y2;
			y2 = tmpY;
			int tmpX = x3;
			x3 = x2;
			x2 = tmpX;
		}

		if(y2 < y1) {
			int tmpY = y2;
			y2 = y1;
			y1 = tmpY;
			int tmpX = x2;
			x2 = x1;
			x1 = tmpX;
		}

		// A triangle lying wholly above row 0 or below row 208 draws nothing.
		if(y3 >= 0 && y1 <= 208) {
			int dy1 = y2 - y1;
			int dy2 = y3 - y1;
			int dy3 = y3 - y2;
			int stepA = 0;
			int stepB = 0;
			int stepC = 0;
			// Edge slopes in 8-bit fixed point
			if(dy1 != 0) {
				// Example: x going from 10 to 30 over 4 rows gives (20 << 8) / 4 = 1280, which is
				// 5 pixels per row.
				stepA = (x2 - x1 << 8) / dy1;
			}

			if(dy2 != 0) {
				stepB = (x3 - x1 << 8) / dy2;
			}

			if(dy3 != 0) {
				stepC = (x3 - x2 << 8) / dy3;
			}

			int accA = 0;
			int accB = 0;

			int row;
			for(row = y1; row < y2; ++row) {
				drawHLine(x1 + (accA >> 8), row, x1 + (accB >> 8));
				accA += stepA;
				accB += stepB;
			}

			int accC = 0;

			// The lower half starts a new edge at x2, while the long edge keeps its accumulator
			// from the upper half.
			for(row = y2; row < y3; ++row) {
				drawHLine(x2 + (accC >> 8), row, x1 + (accB >> 8));
				accC += stepC;
				accB += stepB;
			}

		}
	}

	private static void resetTiming() {
		frameCounter = 0;
		frameTimeCount = 0;
		frameDelta = 0;
		inGameTimeTotal = 0;
		flagB = false;
		// This starts the smoothed clock at the current time, so the first frame after a reset
		// sees a delta near zero.
		smoothedClock = (int)System.currentTimeMillis() - clockBase;

		for(int i = 0; i < 4; ++i) {
			recentFrameTimes[i] = 0;
		}

		blinkOn = true;
		blinkToggleTime = 0;
	}

	private static void updateTiming() {
		++frameCounter;
		previousSmoothedClock = smoothedClock;
		int delta = (realClock = (int)System.currentTimeMillis() - clockBase) - previousSmoothedClock;

		// Keep the times of the last four frames
		for(int i = 0; i < 3; ++i) {
			recentFrameTimes[i] = recentFrameTimes[i + 1];
		}

		recentFrameTimes[3] = realClock;
		if(frameTimeCount < 4) {
			++frameTimeCount;
		}

		if(frameTimeCount > 1) {
			// The last frameTimeCount times end at index 3, so 4 - frameTimeCount is the oldest one. Its span
			// is divided by the number of gaps: times 0, 40, 80, 120 give 120 / 3 = 40 ms per
			// frame.
			averageFrameTime = (realClock - recentFrameTimes[4 - frameTimeCount]) / (frameTimeCount - 1);
		} else {
			averageFrameTime = 0;
		}

		// Advance the smoothed clock by the average frame time, pulled a quarter of the way towards the real time
		frameDelta = smoothedClock;
		// Example: smoothedClock 1000, averageFrameTime 50 and real time 1100 give 1050 + ((1100 - 1050) >>
		// 2) = 1062, so frameDelta is 62. The smoothed clock stays near real time without copying
		// its jitter.
		frameDelta = (smoothedClock = (smoothedClock += averageFrameTime) + (realClock - smoothedClock >> 2)) - frameDelta;
		// delta compares real time with the smoothed clock before this update. A gap of more than
		// one second, such as after a pause or a clock jump, becomes a fixed step of 10 so the
		// game does not leap.
		if(delta < -1000 || delta > 1000) {
			frameDelta = 10;
		}

		if(frameDelta < 0) {
			frameDelta = 0;
		}

		if(inGame) {
			inGameTimeTotal += frameDelta;
		}

		if(smoothedClock - blinkToggleTime > 300) {
			blinkOn = !blinkOn;
			blinkToggleTime = smoothedClock;
		}

	}

	private static void saveOptions() {
		saveRecord("ropt", settings);
	}

	private static void checkTiming(int kind, int arg) {
		if(!initialized) {
			return;
		}

		updateTiming();
		// This runs only while initialized is set. It waits for a repaint at most once per 400 ms of
		// smoothed time, or when that clock has gone backwards.
		if(lastCheckTime > smoothedClock || smoothedClock - lastCheckTime > 400) {
			++loadingDotCount;
			waitForRepaint();
			lastCheckTime = smoothedClock;
		}

		softKeysPending = true;
	}

	public final void hideNotify() {
		if(splashActive && !confirmActive) {
			// This queues the press of key dataShorts[18] - 50, which is stored as dataShorts[18]
			// after the shift.
			instance.keyPressed(dataShorts[18] - 50);
		}

		softKeysPending = true;
		stopAllSounds();
		if(inGame) {
			returnToMenu();
		}

		paused = true;
	}

	public final void showNotify() {
		resetKeys();
		softKeysPending = true;
		needsRedraw = true;
		if(splashActive && !confirmActive) {
			instance.keyPressed(dataShorts[18] - 50);
		}

		paused = false;
	}

	private static byte[] loadRecord(String name) {
		RecordStore store = null;
		byte[] data = null;

		try {
			// Store names get the prefix "a", and only record 1 is used.
			store = RecordStore.openRecordStore(new StringBuffer().append("a").append(name).toString(), false);
			data = store.getRecord(1);
		} catch (Exception ex) {
		}

		try {
			if(store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}

		return data;
	}

	private static boolean saveRecord(String name, byte[] data) {
		RecordStore store = null;
		boolean ok = true;

		try {
			store = RecordStore.openRecordStore(new StringBuffer().append("a").append(name).toString(), true);
			ByteArrayOutputStream stream;
			(stream = new ByteArrayOutputStream()).write(data, 0, data.length);
			byte[] bytes = stream.toByteArray();
			// In a new store, the first added record gets id 1, which later saves overwrite.
			if(store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception ex) {
			ok = false;
		}

		try {
			if(store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}

		return ok;
	}

	private static void closeResource() {
		if(resourceStream != null) {
			try {
				resourceStream.close();
			} catch (Exception ex) {
			}

			resourceStream = null;
		}
	}

	private static void openResource(String name, long startOffset) {
		try {
			checkTiming(4, (int)startOffset);
			closeResource();
			DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/a/").append(name).toString()));

			// skip may skip fewer bytes than asked, so it repeats until the offset is reached.
			while(startOffset > 0L) {
				startOffset -= stream.skip(startOffset);
			}

			resourceStream = stream;
		} catch (Exception ex) {
		}

	}

	private static void readFully(int off, int len, byte[] buf) throws IOException {
		int read;
		for(; len > 0; len -= read) {
			read = resourceStream.read(buf, off, len);
			off += read;
		}

	}

	private static byte[] loadBytes(int key, int startOffset, int size, byte[] buf) {
		byte[] result = new byte[size];

		try {
			openResource(new StringBuffer().append("b").append(0).toString(), startOffset);
			readFully(0, size, result);
			closeResource();
		} catch (IOException ex) {
		}

		return result;
	}

	private static short[] loadShorts(int key, int startOffset, int size, short[] buf) {
		// size counts bytes, so size / 2 big-endian shorts are read.
		short[] result = new short[size >> 1];

		try {
			openResource(new StringBuffer().append("b").append(0).toString(), startOffset);

			for(int k = 0; k < size >> 1; ++k) {
				result[k] = resourceStream.readShort();
			}

			closeResource();
		} catch (Exception ex) {
		}

		return result;
	}

	private static void clearStrings(int stringGroup) {
		for(int labelIndex = dataShorts[stringGroup + 36]; labelIndex < dataShorts[36 + (stringGroup + 1)]; ++labelIndex) {
			labels[labelIndex] = null;
		}

	}

	private static void loadStrings(int stringGroup) {
		// Group stringGroup fills labels[dataShorts[36 + stringGroup]] up to but not including
		// labels[dataShorts[37 + stringGroup]]. A non-null first slot means the group is already loaded.
		if(labels[dataShorts[stringGroup + 36]] != null) {
			return;
		}

		try {
			openResource("l", dataIndex[stringGroup + 0]);

			for(int labelIndex = dataShorts[stringGroup + 36]; labelIndex < dataShorts[36 + (stringGroup + 1)]; ++labelIndex) {
				labels[labelIndex] = resourceStream.readUTF();
			}

			closeResource();
		} catch (Exception ex) {
		}

	}

	private static String replacePlaceholder(String text, String value, int index) {
		int markerPos;
		if((markerPos = text.indexOf(new StringBuffer().append("%").append(index).toString())) == -1) {
			return text;
		} else {
			// The placeholder is taken as two characters, so index is a single digit. Only its
			// first occurrence is replaced.
			return new StringBuffer().append(text.substring(0, markerPos)).append(value).append(text.substring(markerPos + 2, text.length())).toString();
		}
	}

	private static void resetKeys() {
		keyCount = 0;

		for(int i = 0; i < 110; ++i) {
			keysHeld[i] = false;
		}

	}

	public final void keyPressed(int keyCode) {
		lastKeyPressTime = (int)System.currentTimeMillis();
		int high;
		int low;
		synchronized(keyLock) {
			keyLock.notifyAll();
			// The range is tested under keyLock right after waking any thread waiting on it. Only
			// codes -50..59 pass, which after the +50 shift index the 110 entries of keysHeld.
			high = keyCode + 50 >= 110 ? 1 : 0;
			low = keyCode < -50 ? 1 : 0;
		}

		if((high | low) != 0) {
			return;
		}

		dirty = true;
		// The queue holds at most 19 events. When it is full, resetKeys empties it and clears
		// keysHeld, so pending events are dropped instead of overflowing queuedKeyCodes.
		if(keyCount >= 19) {
			resetKeys();
		}

		// Key codes are queued shifted by 50
		keyCode += 50;
		queuedKeyCodes[keyCount] = keyCode;
		queuedKeyPressed[keyCount] = true;
		++keyCount;
	}

	public final void keyReleased(int keyCode) {
		if(((keyCode + 50 >= 110 ? 1 : 0) | (keyCode < -50 ? 1 : 0)) != 0) {
			return;
		}

		dirty = true;
		if(keyCount >= 19) {
			resetKeys();
		}

		keyCode += 50;
		queuedKeyCodes[keyCount] = keyCode;
		queuedKeyPressed[keyCount] = false;
		++keyCount;
	}

    /**
     * This drains the queued key events. queuedKeyCodes[i] holds the code and queuedKeyPressed[i] holds press
     * (true) or release (false). Both arrays hold 20 entries.
     */
    private static void processKeys() {
        int i = 0;
        while (i < keyCount) {
            int key = queuedKeyCodes[i];
            if (!queuedKeyPressed[i]) {
                // Release clears the held flag. Codes are used as indexes into keysHeld, so they
                // must stay below 110.
                if (keysHeld[key]) {
                    keysHeld[key] = false;
                }
                i++;
                continue;
            }
            keysHeld[key] = true;
            if (inTextLoop) {
                if (matchesKey(key, 46)) {
                    lastTapDigit = -1;
                } else {
                    // digit keys cycle through the characters of their group (multi-tap entry)
                    int digitKey = (key - 98) >= 0 && (key - 98) <= 9 ? (key - 98) : -1;
                    if (digitKey != -1) {
                        resetTextResult();

                        // Pressing the same digit again within 1000 smoothedClock units replaces the
                        // last character with the next one in its group. With a three-character
                        // group, taps give indexes 0, 1, 2, then wrap back to 0.
                        if (lastTapDigit == digitKey && smoothedClock - lastKeyTime < 1000) {
                            tapCharIndex++;
                            // The test is equality, so tapCharIndex has to stay below the group
                            // size. A group with no characters would never wrap.
                            if (tapCharIndex == multiTapGroupStarts[digitKey + 1] - multiTapGroupStarts[digitKey]) {
                                tapCharIndex = 0;
                            }
                            if (playerName.length() > 0) {
                                playerName = playerName.substring(0,
                                        playerName.length() - 1);
                            }
                            playerName = new StringBuffer().append(playerName).append(
                                    (char) multiTapChars[multiTapGroupStarts[digitKey] + tapCharIndex]).toString();
                        } else if (lastTapDigit != digitKey || smoothedClock - lastKeyTime >= 1000) {
                            tapCharIndex = 0;
                            // When the name is already nameLengthLimit characters long, a new
                            // character replaces the last one instead of growing the name.
                            if (playerName.length() == nameLengthLimit) {
                                playerName = playerName.substring(0,
                                        playerName.length() - 1);
                            }
                            playerName = new StringBuffer().append(playerName).append(
                                    (char) multiTapChars[multiTapGroupStarts[digitKey] + tapCharIndex]).toString();
                        }
                        dialogOpen = false;
                        lastKeyTime = smoothedClock;
                        // The run is remembered by group and time. Setting lastTapDigit to -1, as
                        // the other keys do, makes the next digit start a new character even
                        // within the time window.
                        lastTapDigit = digitKey;
                    } else if (matchesKey(key, 262162)) {
                        nameEntryDone = true;
                    } else if (matchesKey(key, 196641)) {
                        resetTextResult();
                        if (playerName.length() > 0) {
                            playerName = playerName.substring(0,
                                    playerName.length() - 1);
                            tapCharIndex = 0;
                            blinkOn = true;
                        }
                        dialogOpen = true;
                        lastKeyTime = smoothedClock;
                        lastTapDigit = -1;
                    }
                }
            } else if (!inGame) {
                handleKey(key);
            } else {

                // Mode 10 polls held keys, so scrolling and selection repeat on every queued event
                // while a key stays down.
                if (gameState == 10) {
                    if (matchesKey(key, 44)) {
                        shopClosed = true;
                    }
                    if (matchesKey(key, 43)) {
                        buySelectedEntry(false);
                    }
                    if (isKeyHeld(131076) && shopEntryCount > 1) {
                        moveSelection(-1);
                    }
                    if (isKeyHeld(KEY_RIGHT) && shopEntryCount > 1) {
                        moveSelection(1);
                    }
                    // textBoxFirstLine scrolls between 0 and maxFirstLine. Each direction is checked against its own
                    // bound before scrollTextLine is called.
                    if (isKeyHeld(131072) && textBoxFirstLine > 0) {
                        scrollTextLine(4);
                    }
                    if (isKeyHeld(KEY_DOWN) && textBoxFirstLine < maxFirstLine) {
                        scrollTextLine(2);
                    }
                } else if (matchesKey(key, 43)) {
                    returnToMenu();
                } else if (gameState == 1) {
                    if (tutorialActive && canAdvance && !isTutorialEnding()) {
                        if (matchesKey(key, 262152)) {
                            if (textBoxFirstLine < maxFirstLine) {
                                textBoxFirstLine += linesPerPage;
                                // Because textBoxFirstLine < maxFirstLine before the step, textBoxFirstLine can end above maxFirstLine
                                // by up to linesPerPage - 1. For example, maxFirstLine 100, linesPerPage 30 and textBoxFirstLine 90
                                // give 120.
                                if (textBoxFirstLine > maxFirstLine + linesPerPage - 1) {
                                    textBoxFirstLine -= linesPerPage;
                                }
                            } else if (tutorialTimeout == -1) {
                                canAdvance = false;
                            } else {
                                advanceTutorial();
                            }
                            resetKeys();
                        }
                        if (matchesKey(key, 131072) && textBoxFirstLine > 0) {
                            scrollTextLine(4);
                        }
                        if (matchesKey(key, KEY_DOWN) && textBoxFirstLine < maxFirstLine) {
                            scrollTextLine(2);
                        }
                    } else if (isTutorialEnding() && matchesKey(key, 327704)) {
                        advanceTutorial();
                    } else {
                        if (dialogKind >= 0) {
                            if (dialogKind > 0 && dialogKind < 4) {
                                if (matchesKey(key, 131076)) {
                                    dialogSelection--;
                                    if (dialogSelection < 0) {
                                        dialogSelection = dialogCellCount - 1;
                                    }
                                }
                                if (matchesKey(key, KEY_RIGHT)) {
                                    dialogSelection++;
                                    if (dialogSelection >= dialogCellCount) {
                                        dialogSelection = 0;
                                    }
                                }
                                // Confirming is limited to once per 200 gameTime units, measured
                                // from the last accepted confirm.
                                if (matchesKey(key, 131084) && gameTime >= lastConfirmTime + 200) {
                                    lastConfirmTime = gameTime;
                                    boolean ignoreConfirm = false;
                                    if (tutorialActive) {
                                        boolean expectedChoice = false;
                                        // During a tutorial only steps 2, 10 and 16 name an
                                        // accepted entry. At any other step confirm is ignored
                                        // while this menu is open.
                                        if (tutorialStep == 2) {
                                            expectedChoice = dialogSelection == 0;
                                        } else if (tutorialStep == 10) {
                                            expectedChoice = dialogSelection == 3;
                                        } else if (tutorialStep == 16) {
                                            expectedChoice = dialogSelection == 2;
                                        }
                                        ignoreConfirm = !expectedChoice;
                                    }
                                    if (!ignoreConfirm) {
                                        int eventsBefore = eventCount;
                                        if (dialogKind == 1) {
                                            // The last entry queues no event and only closes the
                                            // menu.
                                            if (dialogSelection != dialogCellCount - 1) {
                                                addEvent(dialogSlot, dialogSelection);
                                            }
                                        } else if (dialogKind == 2) {
                                            if (dialogSelection != dialogCellCount - 1) {
                                                addEvent(dialogSlot, dialogSelection);
                                            }
                                        } else if (dialogKind == 3) {
                                            if (dialogSelection != dialogCellCount - 1) {
                                                addEvent(dialogSlot, dialogSelection);
                                            }
                                        }
                                        // Same rule as for taps: going from no events to some
                                        // selects the first event's slot.
                                        if (eventsBefore == 0 && eventCount > 0) {
                                            selectSlot(eventSlots[0]);
                                        }
                                        if (tutorialActive) {
                                            advanceTutorial();
                                        }
                                        // Setting this to -1 closes the menu and returns input to
                                        // cursor movement.
                                        dialogKind = -1;
                                    }
                                }
                            }
                        } else {
                            boolean block = false;
                            // At tutorial step 13, only code 131072 is accepted, and it advances
                            // the tutorial. Every other key is dropped.
                            if (tutorialStep == 13) {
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
                                    cursorActionTime = gameTime;
                                    // A tutorial step with no group is advanced by any confirm.
                                    // Otherwise the tap must hit the step's group while no event
                                    // is queued.
                                    if (tutorialActive && getTutorialGroup() == -1 && !isStepBlocked()) {
                                        advanceTutorial();
                                    } else {
                                        if (tutorialActive) {
                                            if (isStepBlocked() || !matchesGroup(tapped)
                                                    || walking || eventCount > 0) {
                                                // Every early exit from this loop must step i
                                                // itself, or the same key would be handled forever.
                                                i++;
                                                continue;
                                            }
                                            if (tutorialStep == 1 || tutorialStep == 15) {
                                                advanceTutorial();
                                            }
                                        }
                                        if (tapped != emptySlot) {
                                            int target;
                                            int pendingEx = findQueuedPickup();
                                            int pendingSp = findQueuedDrop();
                                            if (pendingEx != -1) {
                                                if (pendingSp > pendingEx) {
                                                    target = noItem;
                                                } else {
                                                    // A pickup queued after any queued drop
                                                    // decides the destination from the type of its slot.
                                                    // Types 1, 2 and 3 look up the slot's owner through
                                                    // slotVariants, type 7 uses shelfItem, and any other type
                                                    // falls back to noItem.
                                                    int pendingSlot = eventSlots[pendingEx];
                                                    int pendingType = slotTypes[pendingSlot];
                                                    if (pendingType == 1) {
                                                        target = grillItem[slotVariants[pendingSlot]];
                                                    } else if (pendingType == 2) {
                                                        target = mixerItem[slotVariants[pendingSlot]];
                                                    } else if (pendingType == 3) {
                                                        target = fryerItem[slotVariants[pendingSlot]];
                                                    } else if (pendingType == 7) {
                                                        target = shelfItem;
                                                    } else {
                                                        target = noItem;
                                                    }
                                                }
                                            } else if (pendingSp != -1 || heldItem == noItem) {
                                                target = noItem;
                                            } else {
                                                target = heldItem;
                                            }
                                            int dest = target;
                                            int eventsBefore = eventCount;
                                            // This is true only when the destination is
                                            // noItem and willCarryTool() is false. Slot types 1 to
                                            // 4 use it to queue a -3 or -7 event instead of a
                                            // move.
                                            boolean emptyAndNotSlowed = dest == noItem && !willCarryTool();
                                            // set when the type-specific handling replaces the default move/slow events
                                            boolean skipDefaultEvents = false;
                                            int tappedType = slotTypes[tapped];
                                            if (tappedType == 0) {
                                                int pid = slotVariants[tapped];
                                                int tappedState = slotStates[pid];
                                                if (tappedState == 3) {
                                                    if (dest != noItem) {
                                                        if (pairsEqual(dest, slotOrders[pid])) {
                                                            addEvent(tapped, -4);
                                                        } else {
                                                            playSound(28, 1);
                                                        }
                                                    } else if (willCarryTool()) {
                                                        addEvent(tapped, -6);
                                                    }
                                                } else if (tappedState == 1) {
                                                    if (willCarryTool()) {
                                                        addEvent(tapped, -6);
                                                    } else {
                                                        addEvent(tapped, -9);
                                                    }
                                                } else if (tappedState == 5) {
                                                    addEvent(tapped, -8);
                                                } else if (tappedState == 2) {
                                                    if (willCarryTool()) {
                                                        addEvent(tapped, -6);
                                                    }
                                                } else if (tappedState == 4 || tappedState == 6) {
                                                    skipDefaultEvents = true;
                                                }
                                            } else if (tappedType == 1) {
                                                int ownerIndex = slotVariants[tapped];
                                                if (emptyAndNotSlowed && grillItem[ownerIndex] != noItem) {
                                                    addEvent(tapped, -3);
                                                } else if (grillCookingItem[ownerIndex] == noItem
                                                        && grillItem[ownerIndex] == noItem) {
                                                    // Opening a screen skips the default events, the -2
                                                    // fallback and the slot selection below.
                                                    openGameOverlay(1, tapped);
                                                    i++;
                                                    continue;
                                                }
                                                skipDefaultEvents = true;
                                            } else if (tappedType == 2) {
                                                int m = slotVariants[tapped];
                                                if (emptyAndNotSlowed && mixerItem[m] != noItem && !isMixerBusy(m)) {
                                                    addEvent(tapped, -3);
                                                } else if (dest != noItem) {
                                                    if (mixerItem[m] != noItem) {
                                                        if (canMerge(mixerItem[m], dest)) {
                                                            // Each destination owns two entries in itemTopping, from
                                                            // dest * 2. For dest 3 with countPairSlots(dest) ==
                                                            // 1, this reads itemTopping[6]. A count of 0 would read
                                                            // the previous slot's second entry, or index -1 for
                                                            // dest 0.
                                                            if (itemTopping[(dest << 1)
                                                                    + countPairSlots(dest) - 1] == -1) {
                                                                openGameOverlay(2, tapped);
                                                                i++;
                                                                continue;
                                                            }
                                                            addEvent(tapped, -5);
                                                        }
                                                    } else {
                                                        if (itemTopping[(dest << 1)
                                                                + countPairSlots(dest) - 1] == -1) {
                                                            openGameOverlay(2, tapped);
                                                            i++;
                                                            continue;
                                                        }
                                                        addEvent(tapped, -4);
                                                    }
                                                }
                                                skipDefaultEvents = true;
                                            } else if (tappedType == 3) {
                                                int s = slotVariants[tapped];
                                                if (emptyAndNotSlowed && fryerItem[s] != noItem
                                                        && !isFryerBusy(s)) {
                                                    addEvent(tapped, -3);
                                                } else if (dest != noItem) {
                                                    if (fryerItem[s] != noItem) {
                                                        if (canMerge(fryerItem[s], dest)) {
                                                            // Same two-entries-per-slot layout as itemTopping above,
                                                            // applied to bonusPieces.
                                                            if (bonusPieces[(dest << 1)
                                                                    + countPairSlots(dest) - 1] == -1) {
                                                                openGameOverlay(3, tapped);
                                                                i++;
                                                                continue;
                                                            }
                                                            addEvent(tapped, -5);
                                                        }
                                                    } else {
                                                        if (bonusPieces[(dest << 1)
                                                                + countPairSlots(dest) - 1] == -1) {
                                                            openGameOverlay(3, tapped);
                                                            i++;
                                                            continue;
                                                        }
                                                        addEvent(tapped, -4);
                                                    }
                                                }
                                                skipDefaultEvents = true;
                                            } else if (tappedType == 4) {
                                                if (emptyAndNotSlowed && remainingToolUses() > 0) {
                                                    addEvent(tapped, -7);
                                                }
                                                skipDefaultEvents = true;
                                            } else if (tappedType == 6) {
                                                if (!freezeActive) {
                                                    addEvent(tapped, -10);
                                                }
                                                skipDefaultEvents = true;
                                            } else if (tappedType == 7) {
                                                if (dest == noItem && shelfWillHoldItem()) {
                                                    addEvent(tapped, -3);
                                                } else if (dest != noItem) {
                                                    if (shelfWillHoldItem()) {
                                                        if (canMerge(shelfItem, dest)) {
                                                            addEvent(tapped, -5);
                                                        }
                                                    } else {
                                                        addEvent(tapped, -4);
                                                    }
                                                }
                                                skipDefaultEvents = true;
                                            } else if (tappedType != 5) {
                                                skipDefaultEvents = true;
                                            }
                                            if (!skipDefaultEvents) {
                                                if (dest != noItem) {
                                                    addEvent(tapped, -4);
                                                } else if (willCarryTool()) {
                                                    addEvent(tapped, -6);
                                                }
                                            }
                                            // If nothing above changed brightness, a -2 event is
                                            // queued, so every tap on a slot queues at least one
                                            // event.
                                            if (eventsBefore == eventCount) {
                                                addEvent(tapped, -2);
                                            }
                                            // When this tap took the queue from no events to some,
                                            // the slot of the first event is selected, except for
                                            // type 6 slots.
                                            if (eventsBefore == 0 && eventCount > 0
                                                    && slotTypes[eventSlots[0]] != 6) {
                                                selectSlot(eventSlots[0]);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (gameState == 7) {
                    if (matchesKey(key, 262152)) {
                        advanceStory();
                    }
                    if (isKeyHeld(131072) && textBoxFirstLine > 0) {
                        scrollTextLine(4);
                    }
                    if (isKeyHeld(KEY_DOWN) && textBoxFirstLine < maxFirstLine) {
                        scrollTextLine(2);
                    }
                } else if (gameState == 6) {
                    if (matchesKey(key, 262152)) {
                        // Confirm stamps mapEndTime with the current gameTime.
                        mapEndTime = gameTime;
                    }
                    if (isKeyHeld(131072) && textBoxFirstLine > 0) {
                        scrollTextLine(4);
                    }
                    if (isKeyHeld(KEY_DOWN) && textBoxFirstLine < maxFirstLine) {
                        scrollTextLine(2);
                    }
                } else if (gameState == 5 || gameState == 3 || gameState == 9) {
                    // Input is taken only until popupHideTime is reached and only while popupId is set.
                    // Confirm sets popupHideTime to now, so later keys are ignored.
                    if ((popupHideTime == -1 || gameTime < popupHideTime) && popupId != -1) {
                        if (matchesKey(key, 131072)) {
                            scrollTextLine(4);
                        } else if (matchesKey(key, KEY_DOWN)) {
                            scrollTextLine(2);
                        } else if (matchesKey(key, 262152)) {
                            popupHideTime = gameTime;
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
        // keysHeld.
        if (code < 65536) {
            if (code < 110) {
                return keysHeld[code];
            }
            return false;
        }
        // The group size is code >> 16 and the start is code & 0xFFFF. Group members at or above
        // 110 are skipped.
        for (int i = 0; i < (code >> 16); i++) {
            int groupKey = dataShorts[(code & 0xFFFF) + i];
            if (groupKey < 110 && keysHeld[groupKey]) {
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
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

   // Shows the loading overlay and yields until the next frame has been painted.
   private static void waitForRepaint() {
      // This only runs when a frame has already been completed.
      if(!frameReady) {
         return;
      }

      needsRedraw = false;
      showingLoading = true;
      instance.refresh();

      do {
         try {
            Thread.yield();
         } catch (Exception e) {
         }
      } while(!frameReady);

      showingLoading = false;
      // This makes the next in-game paint draw the soft keys once over whatever screen follows.
      softKeysPending = true;
   }

   public GameScreen() {
      super(false);
   }

   public GameScreen(GameMidlet gameMidlet) {
      super(false);
      midlet = gameMidlet;
      instance = this;
      this.setFullScreenMode(true);
      // The thread is created here but not started.
      gameThread = new Thread(this);
   }

   // Asks the platform to open the given request; exits when the platform requires it.
   private static boolean openPlatformUrl(String url) {
      try {
         // platformRequest returns true when the MIDlet must exit before the request is served.
         // True is still returned after exiting. False means only that the request threw.
         if(((MIDlet)midlet).platformRequest(url)) {
            destroyMidlet();
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public final void paint(Graphics g) {
      // A pending key is dropped on every paint, including ones that draw nothing.
      lastFontId = -1;
      // Only one frame is drawn per paintRequested request. Extra system repaints draw nothing and
      // leave frameReady unchanged.
      if(!paintRequested) {
         return;
      }

      paintRequested = false;
      graphics = g;
      if(showingLoading) {
         if(isDirty) {
            // Loading box with one to three animated dots
            String loadingText = labels[18];

            // This appends one to three dots in turn.
            for(int dot = 0; dot < 1 + loadingDotCount % 3; ++dot) {
               loadingText = (new StringBuffer()).append(loadingText).append(".").toString();
            }

            ++loadingDotCount;
            int fullWidth = textWidth(0, (new StringBuffer()).append(labels[18]).append("...").toString());
            // The box is sized for the label plus all three dots, so it does not change size as
            // the dots cycle. For example, width 80 gives box 100.
            int boxWidth = fullWidth + (fullWidth >> 2);
            int lineHeight = smallFont.getHeight();
            // 104 and 88 are the centre of the 176 x 208 screen.
            int boxY = 104 - (lineHeight >> 1) - lineHeight;
            graphics.setColor(0);
            // A black shadow drawn 1 px left of and 2 px below the panel.
            graphics.fillRect(88 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, lineHeight << 1);
            graphics.setColor(7446955);
            graphics.fillRect(88 - (boxWidth >> 1), boxY, boxWidth, lineHeight << 1);
            graphics.setColor(16777215);
            graphics.drawRect(88 - (boxWidth >> 1), boxY, boxWidth, lineHeight << 1);
            // The text is centred on the three-dot width, so its left edge stays put while the
            // dots grow.
            drawText(0, loadingText, 88 - (textWidth(0, (new StringBuffer()).append(labels[18]).append("...").toString()) >> 1), 104, 36);
            // Cleared so that the box is redrawn only when marked dirty. Other loading paints draw
            // the menu background instead.
            isDirty = false;
         } else {
            drawLoadingScreen();
         }
      } else {
         if(inTextLoop) {
            drawNameEntry();
         } else if(!inGame) {
            drawScreen();
         } else {
            // This counts in-game paints.
            ++inGamePaintCount;
            if(gameState != 0) {
               if(gameState == 10) {
                  drawShop();
               } else {
                  if(gameState == 7) {
                     drawStoryScreen();
                  } else if(gameState == 6) {
                     // Fixed-point scroll in pixels. For example, gravity 65536 gives 19 * 65536
                     // >> 17 = 9.
                     int scroll = scrollPos * 19 >> 17;
                     // The -1 sentinel in mapScrollStartTime keeps the four-button strip from showing.
                     // Buttons are spaced one screen width (176) apart.
                     if(mapMode == 1 && gameTime >= mapScrollStartTime && mapScrollStartTime != -1) {
                        drawTileGrid(-scroll);
                        drawLevelMapPage(0, 88 - scroll);
                        drawLevelMapPage(1, 88 - scroll + 176);
                        drawLevelMapPage(2, 88 - scroll + 352);
                        drawLevelMapPage(3, 88 - scroll + 528);
                        drawHorizon(-scroll);
                     } else if(mapMode == 2 && gameTime >= mapScrollStartTime) {
                        if(mapScrollStartTime != -1) {
                           drawTileGrid(-scroll);
                           drawHorizon(-scroll);
                           drawLevelMapPage(focusedColumn, 88 - scroll + focusedColumn * 176);
                           drawLevelMapPage(focusedColumn + 1, 88 - scroll + (focusedColumn + 1) * 176);
                           drawNewLevelRating(scroll);
                        } else {
                           drawTileGrid(-scroll);
                           drawHorizon(-scroll);
                           // With no flash pending, only the next button is drawn, centred.
                           drawLevelMapPage(focusedColumn + 1, 88);
                           drawNewLevelRating(scroll);
                        }
                     } else {
                        drawTileGrid(-scroll);
                        drawHorizon(-scroll);
                        drawLevelMapPage(focusedColumn, 88);
                        drawNewLevelRating(scroll);
                     }

                     int firstX = mapFirstSpriteX - scroll;
                     // This pushes the card away from the centre column (88) by an eighth of its
                     // distance from it. For example, x 168 becomes 178.
                     int firstLeft = firstX + (firstX - 88) / 8;
                     drawFrame(328, firstLeft, 207 - getFontHeight(1024) + 1, 33, 0);
                     int secondX = mapSecondSpriteX - scroll;
                     int secondLeft = secondX + (secondX - 88) / 8;
                     drawFrame(329, secondLeft, 207 - getFontHeight(1024) + 1, 33, 0);
                     // The second frame sits 37 px to the right of the first.
                     drawFrame(329, secondLeft + 36 + 1, 207 - getFontHeight(1024) + 1, 33, 0);
                     if(stage > 1 && gameTime < mapStartTime + 1800) {
                        int visible = 1;
                        // The message blinks during its first 800 ms
                        if(gameTime < mapStartTime + 800) {
                           // The message shows for 200 ms and hides for 200 ms during the first
                           // 800 ms, then stays lit until 1800 ms.
                           if((gameTime - mapStartTime) % 400 < 200) {
                              visible = 1;
                           } else {
                              visible = 0;
                           }
                        }

                        if(visible != 0) {
                           String message;
                           // stage is at least 2 here, so the index never goes below 0.
                           if(levelResults[stage - 2] == 0) {
                              message = labels[144];
                           } else if(levelResults[stage - 2] == 1) {
                              message = labels[143];
                           } else {
                              message = labels[142];
                           }

                           int messageWidth = textWidth(1025, message);
                           int messageHeight = getFontHeight(1025);
                           int panelY = getPanelY(4);
                           // The height is made even so that halving it centres the text exactly.
                           if(messageHeight % 2 == 1) {
                              messageHeight++;
                           }

                           // The box is 5/4 of the text width and 3/2 of its height. For example,
                           // 80 x 12 gives 100 x 18.
                           drawBox(88, panelY, messageWidth * 5 >> 2, messageHeight * 6 >> 2);
                           graphics.setColor(1289471);
                           textOutlineColor = 17370;
                           drawText(1025, message, 88, getPanelY(4) - (messageHeight >> 1), 17);
                        }
                     }

                     drawSoftKeys(33, 36);
                  } else if(popupId != -1) {
                     int showKeys = 0;
                     // Soft keys and arrows are drawn only when popupHideTime is -1.
                     if(popupHideTime == -1) {
                        showKeys = 1;
                     }

                     if(popupId == 0) {
                        // stage ranges 1 to 12, 13 to 24, 25 to 36 and above select the four
                        // backdrops. The title index cycles 145 to 156.
                        if(stage > 36) {
                           graphics.setColor(13434676);
                           graphics.fillRect(0, 0, 176, 72);
                           fillGradientRect(0, 72, 176, 136, 13434676, 8577285, 24);
                           drawFrame(133, 0, 0, 20, 0);
                           graphics.setColor(808375);
                           String title = labels[145 + (stage - 1) % 12];
                           int titleX = 135;
                           int titleWidth = textWidth(0, title);
                           // The title is centred at 135 unless it would pass x 174. Then its
                           // right edge is kept 2 px from the border. For example, width 90 gives
                           // x 129.
                           if(135 + (titleWidth >> 1) > 174) {
                              titleX = 176 - (titleWidth >> 1) - 2;
                           }

                           drawText(0, title, titleX, 18, 17);
                        } else if(stage > 24) {
                           fillGradientRect(0, 0, 176, 208, 12254767, 5826304, 24);
                           drawFrame(131, 176, 0, 24, 0);
                           graphics.setColor(808375);
                           drawText(0, labels[145 + (stage - 1) % 12], 5, 12, 20);
                        } else if(stage > 12) {
                           graphics.setColor(11926064);
                           graphics.fillRect(0, 0, 176, 208);
                           fillGradientRect(0, 48, 176, 160, 11926064, 14415931, 24);
                           drawFrame(132, 176, 0, 24, 0);
                           graphics.setColor(808375);
                           drawText(0, labels[145 + (stage - 1) % 12], 5, 24, 20);
                        } else {
                           graphics.setColor(9830185);
                           graphics.fillRect(0, 0, 176, 74);
                           fillGradientRect(0, 74, 176, 134, 9830185, 14415931, 24);
                           graphics.setColor(6881244);
                           graphics.fillRect(0, 0, 176, 4);
                           graphics.setColor(2537522);
                           graphics.drawLine(0, 4, 176, 4);
                           drawFrame(134, 0, 0, 20, 0);
                           drawFrame(135, 73, 0, 20, 0);
                           graphics.setColor(808375);
                           String title = labels[145 + (stage - 1) % 12];
                           int titleX = 124;
                           int titleWidth = textWidth(0, title);
                           if(124 + (titleWidth >> 1) > 174) {
                              titleX = 176 - (titleWidth >> 1) - 2;
                           }

                           drawText(0, title, titleX, 24, 17);
                        }
                     } else {
                        drawBackdrop();
                     }

                     graphics.setColor(808375);
                     drawTextLines(activeFont, textX, textTopY, textBoxFirstLine);
                     if(showKeys != 0) {
                        drawSoftKeys(33, 36);
                        // The up arrow shows when scrolled down, and the down arrow shows while
                        // more lines remain below.
                        drawScrollArrows(textBoxFirstLine > 0, textBoxFirstLine < maxFirstLine);
                     }
                  } else {
                     bottomCornersDrawn = false;
                     topCornersDrawn = false;
                     cornerMarkerOffset = 0;
                     int elapsed = gameTime - cursorActionTime;
                     // After ten seconds the button offset swings between -1 and 1
                     if(elapsed >= 10000) {
                        // After ten idle seconds the offset steps -1, 0, 1, 0, each for 350 ms of
                        // a 1400 ms cycle, because integer division rounds the ramp. For example,
                        // phase 200 gives -1 and phase 900 gives 1.
                        int phase = elapsed % 1400;
                        if(phase >= 700) {
                           cornerMarkerOffset = 1 - (phase % 700 << 1) / 700;
                        } else {
                           cornerMarkerOffset = (phase << 1) / 700 - 1;
                        }
                     }

                     // firstSparklePhase runs 0 to 23 once every 4000 ms, and secondSparklePhase is a quarter cycle
                     // ahead. For example, gameTime 3000 gives firstSparklePhase 18 and secondSparklePhase 0.
                     firstSparklePhase = 12 * (gameTime % 4000) / 2000;
                     secondSparklePhase = (firstSparklePhase + 6) % 24;
                     paintScene();
                     drawCustomers();
                     renderParticles();
                     if(currentTheme == THEME_NORMAL) {
                        drawFrame(346, 0, 186, 36, 0);
                     }

                     int boardRight = 143 + getFrameWidth(bitState);
                     if(currentTheme == THEME_MODE2) {
                        boardRight -= 4;
                     }

                     if(currentTheme == THEME_MODE3) {
                        boardRight -= 5;
                     }

                     int marginWidth = 176 - boardRight;
                     if(marginWidth > 0) {
                        fillGradientStrip(boardRight, 0, marginWidth, 208, 11534304, 1866838, marginWidth);
                        fillGradientStrip(0, 0, marginWidth, 208, 1866838, 11534304, marginWidth);
                        // Both margins get mirrored gradients. For example, margin 20 gives a 4 px
                        // edge band.
                        int edgeWidth = marginWidth / 8 << 1;
                        fillGradientStrip(boardRight, 0, edgeWidth, 208, 11534304, 1866838, marginWidth);
                        fillGradientStrip(marginWidth - edgeWidth, 0, edgeWidth, 208, 1866838, 11534304, marginWidth);
                     }

                     drawStatusBar();
                     renderEffects();
                     // The text box replaces the menu only while the animation can advance.
                     if(!tutorialActive || !canAdvance) {
                        drawMenu();
                     }

                     if(tutorialActive) {
                        if(canAdvance) {
                           drawBox(textBoxX + (textBoxWidth >> 1), textBoxY + (textBoxHeight >> 1), textBoxWidth, textBoxHeight);
                           graphics.setColor(344972);
                           drawTextLines(activeFont, textX, textTopY, textBoxFirstLine);
                        }

                        int markCell = 0;
                        if(tutorialStep == 1 || tutorialStep == 5 || tutorialStep == 9 || tutorialStep == 10 || tutorialStep == 15 || tutorialStep == 19) {
                           markCell = 1;
                        }

                        if(tutorialStep > 24) {
                           markCell = 1;
                        }

                        drawFrame(126, 174, 205, 40, 0);
                        if(markCell != 0 && !canAdvance && gameTime > tutorialBlinkTime && tutorialTarget != emptySlot) {
                           int column = slotGridColumn(tutorialTarget);
                           int row = slotGridRow(tutorialTarget);
                           // For example, column 1 and row 2 give markX 18 + 8 + 2 + 56 = 84 and
                           // markY 94. Past the right edge the mark is pinned at 158.
                           int markX = 18 + (row << 2) + row * (column + 1) / 2 + (column + 1) * 28;
                           int markY = 56 + row * 19;
                           if(markX + 18 > 176) {
                              markX = 158;
                           }

                           drawFrame(128, markX, markY, 36, 0);
                        }

                        if(canAdvance) {
                           drawScrollArrows(textBoxFirstLine > 0, textBoxFirstLine < maxFirstLine);
                           drawSoftKeys(35, -1);
                        }
                     }

                     softKeysPending = false;
                  }

               }
            }

            // The board view clears this itself, so the keys are added only over the other in-game
            // views.
            if(softKeysPending) {
               softKeysPending = false;
               drawSoftKeys(-1, 36);
            }

         }
      }

      // Reached only after a real draw. waitForRepaint spins on this flag.
      frameReady = true;
   }

    /**
     * Startup reads the resource tables, then sets up settings and game tables, then runs the
     * update and redraw loop.
     */
    public final void run() {
        initialized = false;
        highScoreRecordId = -1;
        frameReady = true;
        try {
            // The resource is read in a fixed order: 30 bytes, then 657 shorts, then 64 ints. An
            // IOException skips whatever is left to read.
            openResource("i", 0L);
            soundEntryTypes = new byte[30];
            readFully(0, 30, soundEntryTypes);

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
            clockBase = (int) System.currentTimeMillis();
            smoothedClock = 0;
            realClock = 0;
            previousSmoothedClock = 0;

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

            splashActive = true;

            pendingScreen = -1;
            introStarted = false;
            mainMenuInitialized = false;
            screenTitleLabel = -1;
            pendingInGameScreen = -1;
            selectionBarY = -1;
            confirmActive = false;
            highScoreMode = false;
            totalScore = 0;

            stage = 1;
            lives = 4;
            gameState = 0;
            lastCheckTime = 0;
            loadingDotCount = 0;
            loadingAnimStart = -1;
            scoreScroll = 0;

            menuMusicOn = false;
            highScoreMode = false;

            // nameFieldWidth is ten times the width of "w".
            nameFieldWidth = textWidth(0, "w");
            nameFieldWidth *= 10;

            // A stored level below 1 resets settings[3], settings[4] and settings[7] to 1.
            stage = settings[3];
            if (stage < 1) {
                settings[3] = 1;
                settings[4] = 1;
                settings[7] = 1;
                stage = 1;
            }

            coinCount = 0;
            emptySlot = -1;

            slotTypes = new int[18];
            slotVariants = new int[18];
            upgradeBlinking = new boolean[18];
            levelBeforeUpgrade = new int[18];
            for (int i = 0; i < 18; i++) {
                clearSlot(i);
            }

            statTable = loadShorts(0, 3094, 280, null);

            noItem = -1;
            itemBase = new int[100];
            itemTopping = new int[100];
            bonusPieces = new int[100];
            // Items are 50 blocks of two entries each in itemBase, itemTopping and bonusPieces,
            // hence arrays of 100.
            for (int i = 0; i < 50; i++) {
                clearPair(i);
            }

            grillLevel = new int[3];
            grillItem = new int[3];
            grillCookingItem = new int[3];
            grillStartTime = new int[3];
            grillReadyTime = new int[3];
            for (int i = 0; i < 3; i++) {
                clearGrill(i);
            }

            mixerLevel = new int[3];
            mixerItem = new int[3];
            mixerColor = new int[3];
            mixerStartTime = new int[3];
            mixerReadyTime = new int[3];
            for (int i = 0; i < 3; i++) {
                clearMixer(i);
            }

            fryerLevel = new int[2];
            fryerItem = new int[2];
            fryerColor = new int[4];
            fryerStartTime = new int[2];
            fryerReadyTime = new int[2];
            for (int i = 0; i < 2; i++) {
                clearFryer(i);
            }

            freezeActive = false;

            trashTime = 0;
            trashItem = noItem;
            toolLevel = -1;
            toolUses = 0;

            slotCards = new int[4];
            slotStates = new int[4];
            slotDeadlines = new int[4];
            slotTimers = new int[4];
            slotOrders = new int[4];
            slotPayments = new int[4];
            patienceStart = new int[4];

            // cardData holds 8 shorts per card, addressed as (slotCards[i] << 3) + field.
            cardData = loadShorts(0, 3374, 640, null);
            for (int i = 0; i < 4; i++) {
                clearCustomer(i);
            }

            cursorColumn = 2;
            cursorRow = 2;
            cursorActionTime = 0;
            shelfItem = noItem;

            // pathData entries 0 to 29 are the x, y pairs of the 15 ring nodes, and entries 30 to
            // 69 are the idle frame offsets.
            pathData = loadShorts(0, 4014, 140, null);
            speedLevel = 0;

            // −1 is the starting upgrade level; order extras use fryerExtraLevel[0] + 1 as their top
            // value.
            fryerExtraLevel = new int[2];
            for (int i = 0; i < 2; i++) {
                fryerExtraLevel[i] = -1;
            }
            resetForNewGame();

            // levelTable holds four shorts per level: entry + 1 is the score goal and + 2 the
            // limit on active customers. Level 48 reads entries 188 to 191.
            levelTable = loadShorts(0, 62, 3032, null);
            scorePopups = null;
            tipTagText = null;
            tipTagPopup = -1;
            particles = null;
            levelResults = null;
            shopEntries = null;
            eventSlots = null;
            eventArgs = null;
            loadStrings(0);
            initialized = true;
            loadSpriteSet(0);
            baseSpritesLoaded = true;
        }

        gameStarted = false;
        inGame = false;
        showingLoading = false;
        needsRedraw = false;
        softKeysPending = true;
        inTextLoop = false;
        isDirty = false;
        paused = false;
        loadMenu();
        resetKeys();
        // The loop runs until gameThread becomes null. That is checked after each step that can
        // take time, and the method then returns at once.
        while (gameThread != null) {
            // menuDrawn is cleared on every pass, so it must be set again during the pass for the
            // idle wait at the end to apply.
            menuDrawn = false;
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
            // inTextLoop only redraws; the game does not advance.
            if (inTextLoop) {
                softKeysPending = false;
                needsRedraw = true;
            } else if (inGame) {
                int stayInMode;
                if (leaveGameRequested) {
                    stayInMode = 0;
                } else {
                    // One frame advances the game by at most 200 ms, so a long gap between frames
                    // does not make timers jump.
                    animTick = frameDelta;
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
                            if (ready && isPlayerIdle()) {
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
                            if (!isPlayerIdle() && !walking) {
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
                            if (tutorialActive && !canAdvance) {
                                if (tutorialActive && !canAdvance) {
                                    if (tutorialAwaitsAction && !isStepBlocked()) {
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
                            } else if (!timeUpSignaled && levelTime >= levelTimeLimit) {
                                timeUpSignaled = true;
                                playSound(5, 1);
                            }
                            for (int r = 0; r < 3; r++) {
                                // Once a grill's ready time passes, its queued next item moves up.
                                // A finished item still lying there is thrown away and its pieces
                                // are charged as waste. The exception is a queued pickup for this
                                // grill (a type-1 slot with argument −3): then the grill is
                                // skipped and waits for the pickup.
                                if (grillLevel[r] != -1 && isGrillBusy(r)) {
                                    int grillIndex = r;
                                    if (isGrillBusy(r) && gameTime > grillReadyTime[grillIndex]) {
                                        if (grillItem[grillIndex] != noItem) {
                                            boolean pending = false;
                                            for (int e = 0; e < eventCount; e++) {
                                                int slot = eventSlots[e];
                                                if (slotTypes[slot] == 1 && slotVariants[slot] == grillIndex && eventArgs[e] == -3) {
                                                    pending = true;
                                                    break;
                                                }
                                            }
                                            if (pending) {
                                                continue;
                                            }
                                            int grillToEmpty = grillIndex;
                                            int old = grillItem[grillToEmpty];
                                            if (old != noItem) {
                                                int n = itemWorth(old);
                                                wastedCoins += n;
                                                coinCount -= n;
                                                // coinCount is kept at zero or above, while
                                                // wastedCoins always receives the full count. Every
                                                // penalty below follows the same rule.
                                                if (coinCount < 0) {
                                                    coinCount = 0;
                                                }
                                                clearPair(old);
                                                grillItem[grillToEmpty] = noItem;
                                                playSound(16, 1);
                                            }
                                        }
                                        grillItem[grillIndex] = grillCookingItem[grillIndex];
                                        grillCookingItem[grillIndex] = noItem;
                                        playSound(3, 1);
                                    }
                                }
                            }
                            for (int r = 0; r < 3; r++) {
                                if (mixerLevel[r] != -1 && isMixerBusy(r)) {
                                    int k = r;
                                    if (isMixerBusy(r) && mixerItem[k] != noItem) {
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
                                        if (gameTime > mixerStartTime[k] + 250 && gameTime > nextSparkTime) {
                                            int x1 = 64;
                                            if (k == 0) {
                                                x1 += 31;
                                            } else if (k == 2) {
                                                x1 += 62;
                                            }
                                            x1 += 16;
                                            int trailEndX = x1 - 16 + nextPositiveRandom() % 32;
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
                                            spawnParticleTrail(x1, 131, trailEndX, 148, 500, color);
                                        }
                                        // After the ready time, the colour resets to −1.
                                        if (gameTime > mixerReadyTime[k]) {
                                            mixerColor[k] = -1;
                                        }
                                    }
                                }
                            }
                            for (int r = 0; r < 2; r++) {
                                if (fryerLevel[r] != -1 && isFryerBusy(r)) {
                                    int k = r;
                                    if (isFryerBusy(r) && fryerItem[k] != noItem) {
                                        // In its last 700 ms the fryer writes its colour into
                                        // bonusPieces; before that it throws sparks. Fryer 0 is
                                        // based at (146, 93) and fryer 1 at (153, 115). Each spark
                                        // starts 9 to 21 pixels right and 0 to 10 pixels down from
                                        // the base, is given the base plus (13, 5) as its second
                                        // point, and takes one of two colours at random.
                                        if (gameTime > fryerReadyTime[k] - 700) {
                                            bonusPieces[(fryerItem[k] << 1) + countPairSlots(fryerItem[k]) - 1] = fryerColor[k];
                                        } else if (gameTime > nextSparkTime) {
                                            int bx = 153;
                                            int by = 115;
                                            if (k == 0) {
                                                by -= 22;
                                                bx -= 7;
                                            }
                                            int trailEndX = bx + 13;
                                            int trailEndY = by + 5;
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
                                            spawnParticleTrail(sx, sy, trailEndX, trailEndY, 700, (nextPositiveRandom() & 1) == 0 ? c1 : c2);
                                        }
                                        if (gameTime > fryerReadyTime[k]) {
                                            fryerColor[k] = -1;
                                        }
                                    }
                                }
                            }
                            // Once toolRefillEnd has passed, a refill adds four tool uses.
                            if (toolRefilling && gameTime > toolRefillEnd) {
                                toolUses += 4;
                                toolRefilling = false;
                                playSound(6, 1);
                            }
                            if (freezeActive && gameTime > freezeEndTime) {
                                freezeActive = false;
                            }
                            // A trashed item is destroyed one second after it was dropped, and its
                            // pieces count as waste.
                            if (trashItem != noItem && gameTime > trashTime + 1000) {
                                int n = itemWorth(trashItem);
                                wastedCoins += n;
                                coinCount -= n;
                                if (coinCount < 0) {
                                    coinCount = 0;
                                }
                                clearPair(trashItem);
                                trashItem = noItem;
                            }
                            // Customer slots 0 to 3 pass through these states: 0 empty, 2 waiting
                            // for its deadline, 3 holding an order in slotOrders, 4 after a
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
                                                int boardSlot = findSlot(0, free);
                                                if (boardSlot != emptySlot && containsEvent(boardSlot)) {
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
                                                clearCustomer(ix);
                                                int nextFreeSlot = ix;
                                                // The later occupied slots shift down in order, so
                                                // occupied slots stay packed from 0. Example: with
                                                // slot 1 removed and slots 2 and 3 occupied, 2 moves
                                                // to 1, 3 moves to 2, and slot 3 is cleared.
                                                for (int m = ix + 1; m < 4; m++) {
                                                    if (slotStates[m] != 0) {
                                                        int src = m;
                                                        int dst = nextFreeSlot;
                                                        slotCards[dst] = slotCards[src];
                                                        slotStates[dst] = slotStates[src];
                                                        slotDeadlines[dst] = slotDeadlines[src];
                                                        slotTimers[dst] = slotTimers[src];
                                                        slotOrders[dst] = slotOrders[src];
                                                        slotPayments[dst] = slotPayments[src];
                                                        patienceStart[dst] = patienceStart[src];
                                                        clearCustomer(src);
                                                        nextFreeSlot++;
                                                    }
                                                }
                                                // Type-0 board slots point at customer slots through
                                                // slotVariants. Any whose customer now has a negative
                                                // slotCards value is cleared, so none refers to an
                                                // emptied slot.
                                                for (int ts = 0; ts < 18; ts++) {
                                                    if (slotTypes[ts] == 0 && slotCards[slotVariants[ts]] < 0) {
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
                                            int orderItem = -1;
                                            if (tutorialActive) {
                                                orderItem = allocPair(3);
                                                itemTopping[orderItem << 1] = 2;
                                            } else if (shelfHasItem() && nextPositiveRandom() % 4 == 0
                                                    && (stage > 10 || itemBase[(shelfItem << 1) + 1] == -1)) {
                                                orderItem = allocPair(itemBase[shelfItem << 1]);
                                                for (int m = 0; m < 2; m++) {
                                                    itemBase[(orderItem << 1) + m] = itemBase[(shelfItem << 1) + m];
                                                    itemTopping[(orderItem << 1) + m] = itemTopping[(shelfItem << 1) + m];
                                                    bonusPieces[(orderItem << 1) + m] = bonusPieces[(shelfItem << 1) + m];
                                                }
                                                if (itemTopping[orderItem << 1] == -1) {
                                                    itemTopping[orderItem << 1] = nextPositiveRandom() % 4;
                                                }
                                            }
                                            if (orderItem == -1) {
                                                // orderSize falls between 2 and card field 5. Worked: a
                                                // field value of 5 gives 2 + (0..3), so 2 to 5. The
                                                // field must be at least 2, because 1 makes the
                                                // modulus zero and throws ArithmeticException.
                                                int orderSize = 2 + nextPositiveRandom() % (cardData[(slotCards[ix] << 3) + 5] - 1);
                                                int orderBase = nextPositiveRandom() % 4;
                                                int orderTopping = nextPositiveRandom() % 4;
                                                orderItem = allocPair(orderBase);
                                                itemTopping[orderItem << 1] = orderTopping;
                                                // An orderSize value of 4 or more fills the item's second
                                                // entry as well.
                                                if (orderSize >= 4) {
                                                    itemBase[(orderItem << 1) + 1] = nextPositiveRandom() % 4;
                                                    itemTopping[(orderItem << 1) + 1] = nextPositiveRandom() % 4;
                                                }
                                                // Extras need a type-3 board slot. Without an
                                                // upgrade the extra is always 0; with one it ranges
                                                // from 0 to fryerExtraLevel[0] + 1, so upgrade level 1
                                                // gives 0, 1 or 2. An orderSize value of 3 puts the extra
                                                // on the first entry, 5 on the second, and other
                                                // values add none.
                                                if (findSlot(3, 0) >= 0) {
                                                    int bound = 1;
                                                    if (fryerExtraLevel[0] != -1) {
                                                        bound = 1 + (fryerExtraLevel[0] + 1);
                                                    }
                                                    int extraPiece = nextPositiveRandom() % bound;
                                                    if (orderSize == 3) {
                                                        bonusPieces[orderItem << 1] = extraPiece;
                                                    } else if (orderSize == 5) {
                                                        bonusPieces[(orderItem << 1) + 1] = extraPiece;
                                                    }
                                                }
                                            }
                                            if (orderItem >= 0) {
                                                slotOrders[ix] = orderItem;
                                            }
                                        }
                                        // customerPatience is sampled now and one frame ago, so each
                                        // threshold triggers only in the frame it is crossed. If
                                        // 64 and 24 are both crossed in one frame, only the sound
                                        // for 24 plays.
                                        int alphaNow = customerPatience(ix, gameTime);
                                        int alphaLastFrame = customerPatience(ix, gameTime - animTick);
                                        if (alphaLastFrame > 24 && alphaNow <= 24) {
                                            playSound(26, 1);
                                        } else if (alphaLastFrame > 64 && alphaNow <= 64) {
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
                                                layoutTextBox(0, labels[86 + tutorialStep], 0, 0, 176, 104, 2, 2, 8, true);
                                                clockRunning = false;
                                            }
                                            playSound(8, 1);
                                        }
                                        // A customer in states 1 to 3 whose customerPatience reaches
                                        // zero leaves. The upgrade cost is taken from coinCount,
                                        // which stops at zero, and added in full to lostCoins. An
                                        // order made in state 3 is freed.
                                        if ((slotStates[ix] == 3 || slotStates[ix] == 2 || slotStates[ix] == 1) && alphaNow <= 0) {
                                            coinCount -= customerLossPenalty(ix);
                                            if (coinCount < 0) {
                                                coinCount = 0;
                                            }
                                            lostCoins += customerLossPenalty(ix);
                                            if (slotStates[ix] == 3) {
                                                clearPair(slotOrders[ix]);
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
                                // conditions hold: fewer are active than levelTable[4 × (level −
                                // 1) + 2], time is not up, and nextCustomerTime has passed.
                                if (tutorialStep == 5 && countCustomers() == 0) {
                                    spawnCustomer();
                                }
                            } else if (countCustomers() < levelTable[4 * (stage - 1) + 2] && levelTime < levelTimeLimit
                                    && gameTime > nextCustomerTime) {
                                spawnCustomer();
                            }

                            // While the player is still walking, a queued type-1 event with an
                            // even station index and a non-negative argument can start early. This
                            // happens once the player is on the target row and less than 372520
                            // units short of it on x, which is 27 × 262144 / 19.
                            if (eventCount > 0 && walking) {
                                int slot = eventSlots[0];
                                if (slotTypes[slot] == 1 && (slotVariants[slot] & 1) == 0 && eventArgs[0] >= 0) {
                                    int idx = slotVariants[slot];
                                    int tx = pathData[idx + 4] * 262144 / 19;
                                    int ty = pathData[5] * 262144 / 19;
                                    int dx = tx - playerX;
                                    if (playerY == ty && dx > 0 && dx < 372520) {
                                        startGrilling(idx, eventArgs[0]);
                                    }
                                }
                            }
                            // The head event runs only after the walk ends. An argument of −2
                            // skips the action, but the event is still removed.
                            if (eventCount > 0 && !walking) {
                                int slot = eventSlots[0];
                                if (eventArgs[0] != -2) {
                                    switch (slotTypes[slot]) {
                                        case 0: {
                                            int idx = slotVariants[slot];
                                            switch (slotStates[idx]) {
                                                // In state 1, a pending tool action is spent on the
                                                // customer using card field 4, and the state stays.
                                                // Otherwise the customer moves to state 2 with a
                                                // deadline of card field 1 seconds.
                                                case 1:
                                                    if (carryingTool) {
                                                        carryingTool = false;
                                                        addPatienceUnits(idx, cardData[(slotCards[idx] << 3) + 4]);
                                                        playSound(10, 1);
                                                        break;
                                                    }
                                                    slotStates[idx] = 2;
                                                    slotDeadlines[idx] = gameTime + 1000 * cardData[(slotCards[idx] << 3) + 1];
                                                    addPatienceUnits(idx, 1);
                                                    break;
                                                case 2:
                                                    if (carryingTool) {
                                                        carryingTool = false;
                                                        addPatienceUnits(idx, cardData[(slotCards[idx] << 3) + 4]);
                                                        playSound(10, 1);
                                                    }
                                                    break;
                                                case 3:
                                                    // When isHoldingItem() holds and the held item
                                                    // equals the order, state 3 ends. Worked:
                                                    // customerPatience 120 and card field 3 of 2 give (1 + 2)
                                                    // × 2 = 6, on top of the item's piece count. State 4
                                                    // then lasts 2000 ms.
                                                    if (isHoldingItem()) {
                                                        if (pairsEqual(slotOrders[idx], heldItem)) {
                                                            int tipAmount = (1 + customerPatience(idx, gameTime) / 50) * cardData[(slotCards[idx] << 3) + 3];
                                                            slotPayments[idx] = itemWorth(slotOrders[idx]) + tipAmount;
                                                            clearPair(heldItem);
                                                            heldItem = noItem;
                                                            slotStates[idx] = 4;
                                                            slotTimers[idx] = gameTime + 2000;
                                                            playSound(12, 1);
                                                        }
                                                        break;
                                                    }
                                                    if (carryingTool) {
                                                        carryingTool = false;
                                                        addPatienceUnits(idx, cardData[(slotCards[idx] << 3) + 4]);
                                                        playSound(10, 1);
                                                    }
                                                    break;
                                                case 5:
                                                    // Payment is skipped in the tutorial. Otherwise all
                                                    // of slotPayments goes to coinCount, the piece count
                                                    // to earnedCoins, and the rest to tipCoins.
                                                    if (!tutorialActive) {
                                                        coinCount += slotPayments[idx];
                                                        int cnt = itemWorth(slotOrders[idx]);
                                                        int gain = slotPayments[idx] - cnt;
                                                        tipCoins += gain;
                                                        earnedCoins += cnt;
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
                                                        // tipTagPopup takes nextScorePopup before addScorePopup
                                                        // runs, and tipTagText becomes label 141.
                                                        if (gain >= 5) {
                                                            String icon = labels[141];
                                                            tipTagPopup = nextScorePopup;
                                                            addScorePopup(columnCenter, rowCenter, cnt + gain);
                                                            tipTagText = icon;
                                                        } else {
                                                            addScorePopup(columnCenter, rowCenter, cnt + gain);
                                                        }
                                                    }
                                                    clearPair(slotOrders[idx]);
                                                    slotOrders[idx] = noItem;
                                                    // Setting slotTimers to now starts the 700 ms
                                                    // removal delay of state 6 here.
                                                    slotStates[idx] = 6;
                                                    slotTimers[idx] = gameTime;
                                                    // goalTime is set only once per level, the first
                                                    // time the score reaches the goal.
                                                    if (goalTime == -1 && getScore() >= levelTable[4 * (stage - 1) + 1]) {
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
                                            int idx = slotVariants[slot];
                                            // An argument of −3 on a grill is a pickup. It runs
                                            // only when isHoldingItem() is false and no tool
                                            // action is pending; other arguments go to
                                            // startGrilling.
                                            if (eventArgs[0] == -3) {
                                                if (!isHoldingItem() && !carryingTool) {
                                                    heldItem = grillItem[idx];
                                                    grillItem[idx] = noItem;
                                                    playSound(14, 1);
                                                }
                                                break;
                                            }
                                            startGrilling(idx, eventArgs[0]);
                                            break;
                                        }
                                        case 2: {
                                            int idx = slotVariants[slot];
                                            // A busy mixer ignores the event, though the event is
                                            // still dequeued. A non-negative argument starts the
                                            // mixer with that value: the held item is merged with
                                            // or placed in the mixer, or, with nothing held, the
                                            // item inside restarts. A negative argument places,
                                            // merges or takes out the item.
                                            if (isMixerBusy(idx)) {
                                                break;
                                            }
                                            if (eventArgs[0] >= 0) {
                                                if (isHoldingItem()) {
                                                    if (mixerItem[idx] != noItem) {
                                                        if (mergePairs(mixerItem[idx], heldItem)) {
                                                            startMixing(idx, mixerItem[idx], eventArgs[0]);
                                                            heldItem = noItem;
                                                        }
                                                        break;
                                                    }
                                                    startMixing(idx, heldItem, eventArgs[0]);
                                                    heldItem = noItem;
                                                } else if (mixerItem[idx] != noItem) {
                                                    startMixing(idx, mixerItem[idx], eventArgs[0]);
                                                }
                                                break;
                                            }
                                            if (isHoldingItem()) {
                                                if (mixerItem[idx] != noItem) {
                                                    if (mergePairs(mixerItem[idx], heldItem)) {
                                                        heldItem = noItem;
                                                    }
                                                    break;
                                                }
                                                mixerItem[idx] = heldItem;
                                                heldItem = noItem;
                                            } else if (!carryingTool) {
                                                heldItem = mixerItem[idx];
                                                mixerItem[idx] = noItem;
                                                playSound(14, 1);
                                            }
                                            break;
                                        }
                                        // The fryer follows the same rules as the mixer, using
                                        // startFrying.
                                        case 3: {
                                            int idx = slotVariants[slot];
                                            if (isFryerBusy(idx)) {
                                                break;
                                            }
                                            if (eventArgs[0] >= 0) {
                                                if (isHoldingItem()) {
                                                    if (fryerItem[idx] != noItem) {
                                                        if (mergePairs(fryerItem[idx], heldItem)) {
                                                            startFrying(idx, fryerItem[idx], eventArgs[0]);
                                                            heldItem = noItem;
                                                        }
                                                        break;
                                                    }
                                                    startFrying(idx, heldItem, eventArgs[0]);
                                                    heldItem = noItem;
                                                    break;
                                                }
                                                if (fryerItem[idx] != noItem) {
                                                    startFrying(idx, fryerItem[idx], eventArgs[0]);
                                                }
                                                break;
                                            }
                                            if (isHoldingItem()) {
                                                if (fryerItem[idx] != noItem) {
                                                    if (mergePairs(fryerItem[idx], heldItem)) {
                                                        heldItem = noItem;
                                                    }
                                                    break;
                                                }
                                                fryerItem[idx] = heldItem;
                                                heldItem = noItem;
                                                break;
                                            }
                                            if (!carryingTool) {
                                                heldItem = fryerItem[idx];
                                                fryerItem[idx] = noItem;
                                                playSound(14, 1);
                                            }
                                            break;
                                        }
                                        // Each tool use costs one charge and leaves carryingTool
                                        // set for the next customer, trash or shelf event. At zero
                                        // charges startToolRefill runs, and it runs again on every
                                        // later tool event while the count stays at zero.
                                        case 4:
                                            if (!isHoldingItem() && !carryingTool) {
                                                carryingTool = true;
                                                toolUses--;
                                            }
                                            if (toolUses == 0) {
                                                startToolRefill();
                                            }
                                            break;
                                        // The trash takes the held item or cancels a pending
                                        // action, and restarts the one-second timer in either
                                        // case. The sound plays even when nothing was thrown.
                                        case 5:
                                            if (isHoldingItem()) {
                                                trashItem = heldItem;
                                                heldItem = noItem;
                                                trashTime = gameTime;
                                            } else if (carryingTool) {
                                                carryingTool = false;
                                                trashTime = gameTime;
                                            }
                                            playSound(16, 1);
                                            break;
                                        // Only one freeze runs at a time, lasting
                                        // lookupShopValue(6, 0, 0). Customers not in states 0, 4
                                        // or 5 get addPatienceUnits with bit 0 of card field 6.
                                        case 6:
                                            if (!freezeActive) {
                                                freezeActive = true;
                                                freezeEndTime = gameTime + lookupShopValue(6, 0, 0);
                                                for (int re = 0; re < 4; re++) {
                                                    if (slotStates[re] != 0 && slotStates[re] != 4 && slotStates[re] != 5) {
                                                        addPatienceUnits(re, (cardData[(slotCards[re] << 3) + 6] & 1) != 0 ? 1 : 0);
                                                    }
                                                }
                                                playSound(4, 1);
                                            }
                                            break;
                                        // The shelf takes an item only when shelfHasItem() is
                                        // false. It gives the item back only after shelfReadyTime,
                                        // with isHoldingItem() false and no pending action.
                                        case 7:
                                            if (isHoldingItem() && !shelfHasItem()) {
                                                shelfItem = heldItem;
                                                heldItem = noItem;
                                                shelfReadyTime = gameTime + lookupShopValue(7, 0, 0);
                                                playSound(15, 1);
                                                break;
                                            }
                                            if (!isHoldingItem() && shelfHasItem() && !carryingTool && gameTime > shelfReadyTime) {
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
                                // down whatever eventCount is. Only eventCount marks the part in
                                // use. A type-6 event is never selected as the next target.
                                for (int e = 0; e < 19; e++) {
                                    eventSlots[e] = eventSlots[e + 1];
                                    eventArgs[e] = eventArgs[e + 1];
                                }
                                eventCount--;
                                if (eventCount > 0 && slotTypes[eventSlots[0]] != 6) {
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
                            int total = levelTable[4 * (stage - 1) + 1];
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
                            // A flash lasts 4000 ms from lifeLostTime; after that, −1
                            // switches it off.
                            if (gameTime > lifeLostTime + 3000 + 1000) {
                                lifeLostTime = -1;
                            }

                            updateParticles();

                            boolean levelOver = false;
                            // While goalTime is still −1, this test passes from gameTime 2999. The
                            // level ends once no customers remain and either time is up or the
                            // goal is reached with customersLeft used up.
                            if (gameTime >= goalTime + 3000) {
                                if (!tutorialActive) {
                                    if (countCustomers() == 0) {
                                        if (levelTime >= levelTimeLimit || customersLeft <= 0 && goalTime > 0) {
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
                                    int n = itemWorth(shelf);
                                    wastedCoins += n;
                                    coinCount -= n;
                                    if (coinCount < 0) {
                                        coinCount = 0;
                                    }
                                }
                                for (int s = 0; s < 18; s++) {
                                    int idx = slotVariants[s];
                                    int item = noItem;
                                    if (slotTypes[s] == 1) {
                                        item = grillItem[idx];
                                    } else if (slotTypes[s] == 2) {
                                        item = mixerItem[idx];
                                    } else if (slotTypes[s] == 3) {
                                        item = fryerItem[idx];
                                    }
                                    if (item != noItem) {
                                        int n = itemWorth(item);
                                        wastedCoins += n;
                                        coinCount -= n;
                                        if (coinCount < 0) {
                                            coinCount = 0;
                                        }
                                    }
                                }
                                if (getScore() >= levelTable[4 * (stage - 1) + 1]) {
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
                                    stage++;
                                    // settings[7] keeps the highest group of 12 levels reached,
                                    // counted from 1: moving to level 12 gives 2, and level 24
                                    // gives 3. It is saved only when it grows.
                                    byte reached = (byte) (stage / 12 + 1);
                                    if (reached > settings[7]) {
                                        settings[7] = reached;
                                        saveOptions();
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
                                if (stage > 1) {
                                    runStateAction(10);
                                    break;
                                }
                                runStateAction(1);
                                resetLevel();
                                if (stage == 1 && settings[4] == 1 && !tutorialSeen) {
                                    tutorialStep = 0;
                                    tutorialActive = true;
                                    tutorialSeen = false;
                                    showTutorialText();
                                    tutorialTimeout = gameTime + 3000;
                                    tutorialBlinkTime = 0;
                                    tutorialTarget = -1;
                                    tutorialStepTime = gameTime;
                                }
                            }
                            break;

                        case 6:
                            // scrollPos is fixed point, with screenX = scrollPos × 19 / 131072.
                            // Speed never drops below 256 per ms, so a scrollAccel of −1 can only
                            // bring it back down to that floor.
                            if (mapScrollStartTime != -1 && gameTime >= mapScrollStartTime) {
                                scrollSpeed += animTick * scrollAccel;
                                if (scrollSpeed < 256) {
                                    scrollSpeed = 256;
                                }
                                int move = animTick * scrollSpeed;
                                if (mapMode == 1) {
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
                                        mapScrollStartTime = -1;
                                    }
                                } else {
                                    scrollPos += move;
                                    int screenX = scrollPos * 19 >> 17;
                                    // Forward scrolling moves in 176-pixel steps to 176 ×
                                    // (focusedColumn + 1) and slows within 88 pixels of it. On
                                    // arrival scrollPos snaps to targetX × 131072 / 19, so targetX
                                    // must stay below 16384 for that product to fit in an int.
                                    int targetX = 176 * (focusedColumn + 1);
                                    if (targetX - screenX < 88) {
                                        scrollAccel = -1;
                                        if (screenX >= targetX) {
                                            scrollPos = targetX * 131072 / 19;
                                            mapScrollStartTime = -1;
                                            // Arrival ends the state 2000 ms later and sets
                                            // mapStartTime 2400 ms earlier than now.
                                            mapEndTime = gameTime + 2000;
                                            mapStartTime = gameTime - 2400;
                                        }
                                    }
                                }
                            }
                            if (mapMode != 1 && stage > 1 && gameTime >= mapStartTime + 1800 && burstPending == 1) {
                                burstPending = 0;
                            }
                            // The burst fires in the 150 ms window that starts 2200 ms after
                            // mapStartTime. Its size follows the previous level's result: 20
                            // particles for 0, 12 for 1, and 6 otherwise.
                            if (mapMode != 1 && stage > 1 && gameTime >= mapStartTime + 1800 + 400
                                    && gameTime <= mapStartTime + 1800 + 400 + 150) {
                                int originX = getPanelX(stageInGroup);
                                int originY = getPanelY(stageInGroup);
                                burstPending = 0;
                                int count = 6;
                                if (levelResults[stage - 2] == 1) {
                                    count = 12;
                                } else if (levelResults[stage - 2] == 0) {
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
                                    int signBits = nextPositiveRandom();
                                    if ((signBits & 2) == 0) {
                                        speedX = -speedX;
                                    }
                                    if ((signBits & 1) == 0) {
                                        speedY = -speedY;
                                    }
                                    spawnParticle(originX, originY, speedX, speedY, 3000, 8);
                                }
                            }
                            updateParticles();
                            if (mapEndTime != -1 && gameTime >= mapEndTime) {
                                // There are 48 levels in all; after the last, the flow goes to
                                // state 7 instead of state 5.
                                if (stage > 48) {
                                    runStateAction(7);
                                    break;
                                }
                                runStateAction(5);
                            }
                            break;

                        case 7:
                            // advanceStory() may move storyEndTime, so the timer is tested again
                            // before the state is left.
                            if (storyEndTime != -1 && gameTime >= storyEndTime) {
                                advanceStory();
                            }
                            if (storyEndTime != -1 && gameTime >= storyEndTime) {
                                if (stage > 48) {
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
                            if (shopRebuildTime > 0 && gameTime > shopRebuildTime) {
                                buildShopEntries();
                                if (shopSelection >= shopEntryCount) {
                                    shopSelection = 0;
                                }
                                shopRebuildTime = -1;
                                moveSelection(0);
                                shopSlideStart = gameTime - 500;
                            }
                            if (purchaseTime > 0 && gameTime > purchaseTime + 2000) {
                                purchaseTime = -1;
                            }

                            // Leaving the summary saves level, score, coins and lives before the
                            // level is reset.
                            if (shopClosed) {
                                saveGame(stage, totalScore, lives);
                                resetLevel();
                                runStateAction(1);
                                softKeysPending = true;
                            }
                            break;

                        default:
                            break;
                    }
                    stayInMode = 1;
                }
                if (stayInMode == 0) {
                    if (gameThread == null) {
                        return;
                    }

                    // When settings[5] is 1, settings[4] is switched off on leaving the game.
                    if (settings[5] == 1) {
                        settings[4] = 0;
                    }
                    if (soundsInitialized) {
                        stopSoundGroup(1);

                        // Unloading sound group 1 walks dataShorts[458] entries starting at
                        // dataShorts[460]. Kinds 1, 3, 4, 9, 15 and 16 own a Player, which is
                        // closed; kind 2 owns a Sound, which is dropped. Every index i must stay
                        // below 30 for soundEntryTypes and below 196 for dataShorts[i + 461].
                        if (soundGroupLoaded[1]) {
                            short first = dataShorts[460];
                            short count = dataShorts[458];
                            for (int i = first; i < first + count; i++) {
                                byte kind = soundEntryTypes[i + 0];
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
                    shopEntries = null;
                    shopEntries = null;
                    scorePopups = null;
                    scorePopups = null;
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
                    softKeysPending = true;
                    needsRedraw = false;
                    loadMenu();
                    resetKeys();
                }
            } else {
                int stayInMode;
                if (splashActive) {
                    if (!confirmActive) {
                        if (!introStarted) {
                            // Music starts at most once, and only when settings[0] is 1.
                            if (!menuMusicOn && settings[0] == 1) {
                                playSound(0, 0);
                                menuMusicOn = true;
                            }

                            // The intro timeline is measured from smoothedClock: first fade at +2000
                            // ms, second at +4000 ms, end at +7000 ms.
                            firstFadeTime = smoothedClock;
                            secondFadeTime = smoothedClock;
                            introEndTime = smoothedClock;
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
                            nextFadeTime = smoothedClock + 250;
                            introStarted = true;
                        }

                        boolean complete = smoothedClock >= introEndTime;
                        // The fade phase is recognised by the exact fadeTargetTop value. Changing
                        // a target colour therefore needs the matching comparison changed too.
                        if (smoothedClock >= secondFadeTime) {
                            if (fadeTargetTop == 14737408) {
                                gradientTop = fadeTargetTop;
                                gradientBottom = fadeTargetBottom;
                                fadeTargetTop = 16776960;
                                fadeTargetBottom = 15626496;
                                nextFadeTime = smoothedClock + 250;
                            }
                        } else if (smoothedClock >= firstFadeTime && fadeTargetTop == 321499) {
                            gradientTop = fadeTargetTop;
                            gradientBottom = fadeTargetBottom;
                            fadeTargetTop = 14737408;
                            fadeTargetBottom = 11571200;
                            nextFadeTime = smoothedClock + 250;
                        }

                        // Every 250 ms each gradient end moves toward its target. Red and blue
                        // share one multiply: 255 × 200 + 255 × 56 = 65280 stays below 65536, so
                        // no carry crosses into the neighbouring channel. Worked: a channel at 0
                        // with target 255 becomes 14280 >> 8 = 55.
                        if (smoothedClock > nextFadeTime) {
                            // Blend 56/256 of the target colour into the current one
                            gradientTop = ((((gradientTop & 0xFF00FF) * 200 + (fadeTargetTop & 0xFF00FF) * 56) & 0xFF00FF00 | (((gradientTop & 0xFF00) * 200 + (fadeTargetTop & 0xFF00) * 56) & 0xFF0000)) >> 8);
                            gradientBottom = ((((gradientBottom & 0xFF00FF) * 200 + (fadeTargetBottom & 0xFF00FF) * 56) & 0xFF00FF00 | (((gradientBottom & 0xFF00) * 200 + (fadeTargetBottom & 0xFF00) * 56) & 0xFF0000)) >> 8);
                            nextFadeTime = smoothedClock + 250;
                        }
                        // At the end, the intro leaves through keyPressed with code dataShorts[18]
                        // − 50, taking the same path as a key press.
                        if (complete) {
                            instance.keyPressed(dataShorts[18] - 50);
                        }
                    }
                    needsRedraw = true;
                    stayInMode = 1;
                } else if (leaveMenuPending) {
                    stayInMode = 0;
                } else {
                    // firstVisible moves until selectedItem sits inside the visible rows. Worked:
                    // with 5 rows, selection 7 and scroll 0, scroll ends at 3.
                    while (firstVisible > selectedItem) {
                        firstVisible--;
                    }
                    while (firstVisible + visibleRows <= selectedItem) {
                        firstVisible++;
                    }

                    if (screenType == 0) {
                        // List rows start at y 65, one font height apart.
                        selectionBarY = 65 + (selectedItem - firstVisible) * getFontHeight(0);
                    } else {
                        selectionBarY = -1;
                    }
                    if (confirmActive) {
                        selectionBarY = -1;
                    }
                    needsRedraw = true;
                    stayInMode = 1;
                }
                if (stayInMode == 0) {
                    if (gameThread == null) {
                        return;
                    }

                    needsRedraw = false;
                    softKeysPending = true;
                    inGame = true;

                    // The first entry into the game builds the per-game state. Later entries only
                    // rewrap the open message.
                    if (!gameStarted) {
                        clearStrings(2);

                        confirmText = null;

                        resetTiming();

                        gameStarted = true;
                        gameTime = 0;
                        animTick = 0;

                        leaveGameRequested = false;
                        softKeysPending = true;
                        loadSpriteSet(2);
                        loadStrings(3);
                        loadSoundGroup(1);
                        storyEndTime = 0;
                        popupHideTime = 0;
                        popupId = -1;
                        dialogCloseTime = -1;

                        if (shopEntries == null) {
                            shopEntries = new int[60];
                        }
                        shopSelection = 0;
                        shopEntryCount = 0;
                        shopClosed = true;
                        lifeLostTime = -1;
                        progressBar = 0;
                        nextScorePopup = 0;

                        if (scorePopups == null) {
                            // scorePopups holds 12 entries of 4 ints each, and field 3 of each is
                            // reset.
                            scorePopups = new int[48];
                        }
                        for (int i = 0; i < 12; i++) {
                            scorePopups[(i << 2) + 3] = 0;
                        }

                        tipTagText = null;
                        tipTagPopup = -1;

                        if (particles == null) {
                            // particles holds 40 entries of 7 ints each, and field 5 of each is
                            // reset to −1.
                            particles = new int[280];
                        }
                        currentParticle = 0;
                        for (int i = 0; i < 40; i++) {
                            particles[i * 7 + 5] = -1;
                        }
                        dialogSelection = 0;
                        dialogKind = -1;

                        if (levelResults == null) {
                            // One result byte is kept per level, for 48 levels.
                            levelResults = new byte[48];
                        }
                        for (int i = 0; i < 48; i++) {
                            levelResults[i] = 0;
                        }

                        mapEndTime = 0;
                        nextCustomerTime = 0;
                        customersLeft = 0;
                        spawnIndex = 0;
                        levelStartCoins = 0;

                        if (eventSlots == null) {
                            eventSlots = new int[20];
                        }
                        if (eventArgs == null) {
                            eventArgs = new int[20];
                        }
                        eventCount = 0;
                        // tutorialStep 26 is past every step tested in play, so no tutorial hint
                        // fires until level 1 sets the step to 0.
                        tutorialStep = 26;

                        tutorialActive = false;
                        tutorialSeen = false;
                        canAdvance = true;
                        tutorialTimeout = -1;
                        tutorialBlinkTime = 0;
                        tutorialTarget = -1;

                        // Levels 2 to 48 resume on screen (level − 1) / 12, so level 13 resumes on
                        // screen 1. Any other level starts over on screen 0.
                        if (stage > 1 && stage <= 48) {
                            setTheme((stage - 1) / 12);
                            runStateAction(5);
                        } else {
                            setTheme(0);
                            resetProgress();
                            runStateAction(7);
                        }
                    } else if (message != null) {
                        wrapText(messageFont, message, messageWrapWidth, messageBoxHeight, false);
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
            // Outside a game and in list mode, once 10 s have passed since lastKeyPressTime, the
            // thread waits on keyLock for up to 10 s.
            if (!inGame & menuDrawn & (lastKeyPressTime + 10000 < (int) System.currentTimeMillis())) {
                synchronized (keyLock) {
                    try {
                        keyLock.wait(10000L);
                    } catch (Exception ex) {
                        lastKeyPressTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void shutdown() {
        gameThread = null;
        stopAllSounds();
        saveOptions();
    }

    private static void destroyMidlet() {
        midlet.destroyApp(false);
    }

    private static void returnToMenu() {
        stopAllSounds();
        inGame = false;
        softKeysPending = true;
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
            proceedOrAskConfirmation(9);
            return;
        }
        // List rows fit between y 65 and the soft key bar. For font heights of 15 (soft key) and
        // 14 (list): (207 - 15 - 3 - 65) / 14 = 8 rows.
        visibleRows = (207 - getFontHeight(1024) - 3 - 65) / getFontHeight(0);
        leaveMenuPending = false;
        stackTop = -1;
        // A running game returns to pendingInGameScreen, or screen 2 if none is set, instead
        // of rebuilding the main menu.
        if (gameStarted) {
            if (pendingInGameScreen != -1) {
                pushScreen(pendingInGameScreen);
                pendingInGameScreen = -1;
            } else {
                pushScreen(2);
            }
            stopAllSounds();
            return;
        }
        loadStrings(2);
        if (!mainMenuInitialized) {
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
            if (!mainMenuInitialized) {
                updateSavedGameMenuItems();
                menuBgLoaded = true;
                highScoreMode = false;
                mainMenuInitialized = true;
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
    private static boolean proceedOrAskConfirmation(int index) {
        short itemTarget = dataShorts[561 + ((index << 2) + 1)];
        if (!confirmActive && itemTarget == 1) {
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
            applySettingChange(target);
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
            applySettingChange(target);
        }
        if (type == 2 && key == 1 && proceedOrAskConfirmation(index)) {
            if (index == 10) {
                leaveMenuPending = true;
            }
            if (index == 5) {
                destroyMidlet();
            }
            if (index == 12) {
                popScreen();
            }
            if (index == 13) {
                // confirmActive is still true here, so proceedOrAskConfirmation lets confirmItem through
                // this time. It must be cleared only after the re-dispatch, or the confirmation
                // would open again.
                handleAction(confirmItem, 1);
                confirmActive = false;
            }
            if (index == 14) {
                confirmActive = false;
            }
            if (index == 7) {
                // resetScoreTable may change highScoreRecordId, so the current slot is put back
                // afterwards.
                int savedSlot = highScoreRecordId;
                for (int i = 0; i < 1; i++)
                    resetScoreTable(0);
                highScoreRecordId = savedSlot;
            }
            if (index == 9) {
                settings[1] = defaultVolume;
                // A default volume of 0 falls back to 40, so turning sound on is always audible.
                if (settings[1] == 0) settings[1] = 40;
                settings[0] = 1;
                applySoundVolume(settings[1]);
            }
        }
        if (type == 3 && key == 1 && proceedOrAskConfirmation(index)) {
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
                // levelTable[97]. World 0 always passes 0 as the second argument.
                int level = world * 12 + 1;
                startLevel(level, levelTable[4 * (level - 1) + 1] * 9 * world);
            }
            if (index == 0) {
                stopSound(0);
                menuMusicOn = false;
                restoreSavedGame();
                leaveMenuPending = true;
            }
            if (index == 11) {
                leaveMenuPending = true;
                leaveGameRequested = true;
                lastCheckTime = 0;
            }
            if (index == 10) {
                stopSound(0);
                menuMusicOn = false;
                leaveMenuPending = true;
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
            if (introStarted && matchesKey(key, 327704)) {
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
                    blinkOn = true;
                    blinkToggleTime = smoothedClock;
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
                        if (textBoxFirstLine < maxFirstLine) {
                            scrollTextLine(2);
                        }
                    } else if (matchesKey(key, 131086)) {
                        if (textBoxFirstLine > 0)
                            scrollTextLine(4);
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
                if (textScroll > maxFirstLine)
                    textScroll = maxFirstLine;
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
                        if (++scoreScroll > maxFirstLine)
                            scoreScroll = maxFirstLine;
                    } else if (matchesKey(key, 131086)) {
                        if (--scoreScroll < 0)
                            scoreScroll = 0;
                    }
                }
                if (matchesKey(key, 131086) || matchesKey(key, 131088)) {
                    blinkOn = true;
                    blinkToggleTime = smoothedClock;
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
                if (gameStarted)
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
        screenTitleLabel = dataShorts[491 + (listStart + 1)];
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
            if (dataShorts[561 + ((visibleItems[selectedItem] << 2) + 2)] != 0 && firstSelectable > -1)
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
                        text = formatHighScores(value);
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
                loadHighScores(0);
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
        if (isDirty)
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
        if (isDirty)
            return;

        textOutlineColor = 3158064;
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
            // The splash shows frame 27, then 28 from firstFadeTime, then 29 with twinkles from
            // secondFadeTime.
            if (smoothedClock >= secondFadeTime) {
                drawBackground(0, 0, 176, 208, gradientTop, gradientBottom, 12);
                drawFrame(29, 88, 104, 3, 0);
                // twinkle frames cycle every two seconds, each two frames apart
                int frame = 12 * (smoothedClock % 2000) / 2000;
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
                drawBackground(0, 0, 176, 208, gradientTop, gradientBottom, 12);
                if (smoothedClock >= firstFadeTime) {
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
        else if (gameStarted)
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
                    String itemText = labels[textId];
                    int itemColor = 540784;
                    if (type == 4) {
                        String prefix = itemText + " : ";
                        if (settings[target] == 1)
                            itemText = prefix + labels[9];
                        else
                            itemText = prefix + labels[10];
                    }
                    int textX = 88;
                    if (type == 5) {
                        itemText = itemText + " : ";
                        int width = textWidth(0, itemText);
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
                        itemColor = 11184810;
                    } else if (i == selectedItem) {
                        itemColor = 540784;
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
                    textOutlineColor = 0;
                    graphics.setColor(itemColor);
                    drawText(0, itemText, textX, y, 17);
                    if ((type == 5 || type == 6) && i == selectedItem) {
                        int labelWidth = textWidth(0, labels[dataShorts[561 + ((offset >> 2 << 2) + 3)]] + (type == 5 ? " : " : ""));
                        int width = labelWidth + (type == 5 ? 44 : 1) + 2 + 2;
                        if (!isDirty) {
                            int cy = y + (getFontHeight(0) >> 1);
                            int arrowHalfHeight = getFontHeight(0) >> 1;
                            int halfWidth = width >> 1;
                            int leftArrowX = 88 - halfWidth;
                            int rightArrowX = halfWidth + 88;
                            // The arrow half-width is kept odd. When an arrow is clamped at a
                            // screen edge, it is drawn only while blinkOn is set.
                            int arrowHalfWidth = (arrowHalfHeight & 1) != 0 ? arrowHalfHeight : arrowHalfHeight + 1;
                            int arrowClamped = 0;
                            if (leftArrowX - arrowHalfWidth < 0) {
                                leftArrowX = arrowHalfWidth;
                                arrowClamped = 1;
                            }
                            if (rightArrowX + arrowHalfWidth >= 176) {
                                rightArrowX = 176 - arrowHalfWidth;
                                arrowClamped = 1;
                            }
                            if (arrowClamped == 0 || blinkOn) {
                                graphics.setColor(540784);
                                fillTriangle(leftArrowX - 1, cy - arrowHalfHeight, leftArrowX - arrowHalfWidth, cy, leftArrowX - 1, cy + arrowHalfHeight);
                                fillTriangle(rightArrowX + 1, cy - arrowHalfHeight, rightArrowX + arrowHalfWidth, cy, rightArrowX + 1, cy + arrowHalfHeight);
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
                if (textScroll < maxFirstLine)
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
            // applySettingChange(1) runs only when the volume crosses zero, matching the change of
            // settings[0].
            if ((settings[1] == 0 && old != 0) || (settings[1] != 0 && old == 0)) {
                applySettingChange(1);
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

    private static boolean loadHighScores(int slot) {
        // The arrays are created on first use and reused for every slot.
        if (highScoreValues == null) {
            highScoreValues = new int[50];
            highScoreNames = new String[20];
        }
        highScoreRecordId = slot;
        byte[] data = loadRecord("420" + highScoreRecordId);
        if (data != null) {
            try {
                recordBytes = new ByteArrayInputStream(data);
                loadInput = new DataInputStream(recordBytes);
                // The record holds 50 ints followed by 20 UTF strings, in this order. A read
                // failure is swallowed: values already read stay, and true is still returned.
                for (int i = 0; i < highScoreValues.length; i++) {
                    highScoreValues[i] = loadInput.readInt();
                }
                for (int i = 0; i < highScoreNames.length; i++) {
                    highScoreNames[i] = loadInput.readUTF();
                }
                recordBytes = null;
                loadInput = null;
            } catch (Exception localException) {
            }
            return true;
        }
        // With no stored record, the table is reset and false tells the caller that nothing was
        // loaded.
        resetScoreTable(slot);
        return false;
    }

    /**
     * Writes the 50 ints, then the 20 strings, as record "420" + highScoreRecordId. This order is
     * the record layout. Returns false for a negative id or on any failure.
     */
    private static boolean saveHighScores() {
        if (highScoreRecordId < 0)
            return false;
        boolean result = false;
        try {
            saveBytes = new ByteArrayOutputStream();
            recordStream = new DataOutputStream(saveBytes);
            for (int i = 0; i < highScoreValues.length; i++) {
                recordStream.writeInt(highScoreValues[i]);
            }
            for (int i = 0; i < highScoreNames.length; i++) {
                recordStream.writeUTF(highScoreNames[i]);
            }
            byte[] saveData = saveBytes.toByteArray();
            saveBytes = null;
            recordStream = null;
            result = saveRecord("420" + highScoreRecordId, saveData);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Resets table index to defaults and saves it. highScoreValues holds scores 20000 down to 1000
     * in 0-9, ranks 1-10 in 10-19, zeros in 20-29 and 40-49, and seconds-based times in 30-39.
     * highScoreNames holds names in 0-9, with 10-19 empty.
     */
    private static void resetScoreTable(int index) {
        if (highScoreValues == null) {
            highScoreValues = new int[50];
            highScoreNames = new String[20];
        }
        highScoreRecordId = index;
        for (int i = 0; i < 10; i++) {
            highScoreValues[10 + i] = i + 1;
            switch (i) {
                case 0:
                    highScoreValues[i] = 20000;
                    break;
                case 1:
                    highScoreValues[i] = 15000;
                    break;
                case 2:
                    highScoreValues[i] = 10000;
                    break;
                case 3:
                    highScoreValues[i] = 5000;
                    break;
                case 4:
                    highScoreValues[i] = 4000;
                    break;
                case 5:
                    highScoreValues[i] = 3000;
                    break;
                case 6:
                    highScoreValues[i] = 2500;
                    break;
                case 7:
                    highScoreValues[i] = 2000;
                    break;
                case 8:
                    highScoreValues[i] = 1500;
                    break;
                case 9:
                    highScoreValues[i] = 1000;
                    break;
            }
            highScoreValues[20 + i] = 0;
            highScoreNames[i] = "Jill";
            highScoreValues[40 + i] = 0;
            highScoreValues[30 + i] = (int) (System.currentTimeMillis() / 1000L);
            highScoreNames[10 + i] = "";
        }
        saveHighScores();
    }

    /**
     * Builds wrapText input: each entry is 0x14, rank, space, name, 0x15, score. So "1 Jill" is
     * drawn on the left and "20000" on the right.
     */
    private static String formatHighScores(int index) {
        if (highScoreRecordId != index) {
            loadHighScores(index);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            sb.append('\u0014').append(highScoreValues[10 + i]).append(' ')
                    .append(highScoreNames[i]).append('\u0015').append(highScoreValues[i]);
        }
        return sb.toString();
    }

    // Splits text into lines; characters 0x14 and 0x16 switch the line style,
    // 0x15 separates a label from its value.
    private static void wrapText(int fontId, String text, int lineWidth, int boxHeight, boolean resetDims) {
        if (resetDims) {
            messageFont = fontId;
            message = text;
            messageWrapWidth = lineWidth;
            messageBoxHeight = boxHeight;
        }
        int i = 0;
        int segEnd = -1;
        int lastSpace = -1, textType = 17;
        // Text that wraps to more than 150 lines overruns lineStyles, lineTexts and lineValues.
        for (int line = 0; line < 150; line++) {
            if (lineTexts[line] != null)
                lineTexts[line] = null;
            if (lineValues[line] != null)
                lineValues[line] = null;
        }
        System.gc();
        maxWidth = lineWidth;
        // Lines per page. The floor of 1 keeps the page count finite when the box is shorter than
        // one line.
        linesPerPage = boxHeight / getFontHeight(fontId);
        if (linesPerPage < 1)
            linesPerPage = 1;
        lineCount = 0;
        String splitTitle = null;
        int splitIndex = -1;
        boolean lineHasText = false;
        int lastWaitTime = (int) System.currentTimeMillis();
        textWrapped = false;
        for (; i < text.length(); i++) {
            // Long texts wait for a repaint every 250 ms, so frames keep being drawn while
            // wrapping.
            if ((!gameStarted || (!inGame && gameStarted)) && (int) (System.currentTimeMillis() - lastWaitTime) > 250) {
                isDirty = true;
                waitForRepaint();
                lastWaitTime = (int) System.currentTimeMillis();
            }
            boolean endLine = true;
            boolean splitWord = false;
            int lineEnd = i;
            int newType = -1;
            char c;
            if ((c = text.charAt(i)) != '\n') {
                if (c == '\u0014') {
                    newType = 20;
                } else if (c == '\u0016') {
                    newType = 17;
                } else if (c == '\u0015') {
                    if (textType == 20 && splitIndex < 0) {
                        splitTitle = text.substring(segEnd + 1, i);
                        splitIndex = i;
                        endLine = false;
                        c = ' ';
                    } else {
                        newType = 24;
                    }
                } else {
                    lineHasText = true;
                    endLine = false;
                }
            }
            // A style code ends no line. Advancing segEnd drops it from the next segment only when
            // it sits right after the previous break.
            if (!lineHasText && newType != -1) {
                textType = newType;
                endLine = false;
                newType = -1;
                segEnd++;
            } else if (!endLine && textWidth(fontId, text.substring(segEnd + 1, i + 1)) >= maxWidth) {
                endLine = true;
                if (splitIndex >= 0) {
                    lineEnd = splitIndex;
                    splitIndex = -1;
                    newType = 24;
                } else if (lastSpace != -1) {
                    lineEnd = lastSpace;
                } else {
                    lineEnd = i - 1;
                    splitWord = true;
                }
            }
            if (c == ' ')
                lastSpace = i;
            if (!endLine && i == text.length() - 1) {
                endLine = true;
                lineEnd = text.length();
            }
            if (endLine) {
                if (splitIndex >= 0) {
                    lineTexts[lineCount] = splitTitle;
                    lineValues[lineCount] = text.substring(splitIndex + 1, lineEnd);
                    // -65535 marks a line split by 0x15. Its title is drawn left and its label at
                    // the right edge.
                    lineStyles[lineCount] = -65535;
                    splitIndex = -1;
                } else {
                    lineTexts[lineCount] = text.substring(segEnd + 1, lineEnd);
                    lineStyles[lineCount] = textType;
                }
                segEnd = lineEnd;
                i = lineEnd;
                // With no space to break at, the character at lineEnd starts the next line instead
                // of being lost.
                if (splitWord)
                    segEnd--;
                lineCount++;
                lastSpace = -1;
                lineHasText = false;
                if (newType != -1)
                    textType = newType;
                int width;
                if ((width = textWidth(fontId, lineTexts[lineCount - 1])) > maxLineWidth) {
                    maxLineWidth = width;
                }
            }
        }
        pageCount = 0;
        // Page count, rounded up: 23 lines at 10 per page give 3.
        while (pageCount * linesPerPage < lineCount) {
            pageCount++;
        }
        // Highest first line that still fills a page: 13 in that example. It is negative when all
        // lines fit on one page. scrollTextLine clamps to it.
        maxFirstLine = lineCount - linesPerPage;
        textWrapped = true;
        isDirty = false;
        System.gc();
    }

    private static void drawTextLines(int fontId, int x, int y, int count) {
        if (!textWrapped)
            return;
        for (int i = count; i < count + linesPerPage && i < lineCount; i++) {
            if (i >= 0 && i < 150) {
                int currentType = lineStyles[i];
                int lineX = x;
                boolean swapSeparator = false;
                if (currentType == -65535) {
                    currentType = 20;
                    swapSeparator = true;
                }
                // Style values match the Graphics anchor bits (17 TOP|HCENTER, 20 TOP|LEFT, 24
                // TOP|RIGHT), so x moves to the middle or right edge to suit the anchor.
                if ((currentType & 0x1) != 0) {
                    lineX = x + (maxWidth >> 1);
                }
                if ((currentType & 0x8) != 0) {
                    lineX = x + maxWidth;
                }
                drawText(fontId, lineTexts[i], lineX, y, currentType);
                if (swapSeparator) {
                    drawText(fontId, lineValues[i], lineX + maxWidth, y, 24);
                }
                y += getFontHeight(fontId);
            }
        }
    }

    /**
     * Wraps text inside padding paddingX, paddingY of the box at (areaX, areaY) sized areaWidth by
     * areaHeight: a 176-wide box with paddingX = 4 wraps at 168. Afterwards textBoxX, textBoxY, textBoxWidth and
     * textBoxHeight hold the box's x, y, width and height.
     */
    private static void layoutTextBox(int fontId, String text, int areaX, int areaY, int areaWidth, int areaHeight, int paddingX, int paddingY, int alignment,
            boolean ignoredFlag) {
        // maxLineWidth only grows inside wrapText, so it must be reset before each new text.
        maxLineWidth = 0;
        wrapText(fontId, text, areaWidth - (paddingX << 1), areaHeight - (paddingY << 1), true);
        textBoxX = areaX + paddingX;
        textBoxY = areaY + paddingY;
        textBoxWidth = (areaWidth - (paddingX << 1));
        textBoxHeight = (areaHeight - (paddingY << 1));
        textX = textBoxX;
        textTopY = textBoxY;
        int neededH;
        if ((neededH = lineCount * getFontHeight(fontId)) < textBoxHeight)
            textTopY += (textBoxHeight >> 1) - (neededH >> 1);
        if (alignment != 0) {
            // Vertical alignment (bits 4 and 8) applies only when the text fits on one page.
            // Horizontal alignment (bits 1 and 2) always applies.
            if (pageCount == 1) {
                int space = (areaHeight - (paddingY << 1)) - neededH;
                if (((alignment & 4)) != 0 && ((alignment & 8)) != 0) {
                    textBoxY += space >> 1;
                    textBoxHeight -= space;
                } else if (((alignment & 4)) != 0) {
                    textBoxY = textTopY = textBoxY + textBoxHeight - neededH;
                    textBoxHeight = neededH;
                } else if (((alignment & 8)) != 0) {
                    textTopY = textBoxY;
                    textBoxHeight = neededH;
                }
            }
            int space = (areaWidth - (paddingX << 1)) - maxLineWidth;
            if (((alignment & 1)) != 0 && ((alignment & 2)) != 0) {
                textBoxX += space >> 1;
                textBoxWidth -= space;
            } else if (((alignment & 1)) != 0) {
                textBoxX += space >> 1;
                textBoxWidth -= space >> 1;
            } else if (((alignment & 2)) != 0) {
                textBoxWidth -= space >> 1;
            }
        }
        // Grows the area back out by the padding on every side.
        textBoxX -= paddingX;
        textBoxY -= paddingY;
        textBoxWidth += paddingX << 1;
        textBoxHeight += paddingY << 1;
        activeFont = fontId;
        textBoxFirstLine = 0;
    }

    /**
     * Scrolls one line down (2) or up (4), keeping textBoxFirstLine within 0..maxFirstLine. Returns
     * false when already at that limit.
     */
    private static boolean scrollTextLine(int direction) {
        if (direction == 2) {
            if (++textBoxFirstLine > maxFirstLine) {
                textBoxFirstLine = maxFirstLine;
                return false;
            }
            return true;
        }
        if (direction == 4) {
            if (--textBoxFirstLine < 0) {
                textBoxFirstLine = 0;
                return false;
            }
            return true;
        }
        return true;
    }

    private static void resetTextResult() {
        if (!defaultNameCleared) {
            defaultNameCleared = true;
            playerName = "";
        }
    }

    /**
     * Modal input loop that runs frames until nameEntryDone is set or gameThread is cleared. It returns
     * playerName, which starts as def or "" and is emptied by resetTextResult.
     */
    private static String inputPlayerName(String str, String def, int x, int y) {
        dialogOpen = false;
        multiTapChars = loadBytes(0, 0, 51, null);
        multiTapGroupStarts = loadBytes(0, 51, 11, null);
        nameLengthLimit = 8;
        playerName = (def == null) ? "" : def;
        tapCharIndex = 0;
        inTextLoop = true;
        nameEntryDone = false;
        lastTapDigit = -1;
        lastKeyTime = smoothedClock;

        boolean savedInGame = inGame;
        inGame = false;
        resetKeys();

        needsRedraw = true;
        softKeysPending = true;
        defaultNameCleared = false;
        while (!nameEntryDone && gameThread != null) {
            while (paused) {
                try {
                    Thread.sleep(100);
                } catch (Exception ignored) {
                }
                if ((gameThread) == null)
                    break;
            }

            updateTiming();
            processKeys();
            if ((gameThread) == null)
                break;

            instance.refresh();
            // Waits until a frame has been painted with nothing marked dirty since, so each input
            // step is shown before the next.
            do {
                dirty = false;
                try {
                    Thread.yield();
                } catch (Exception ignored) {
                }
            } while (!frameReady || dirty);
            needsRedraw = false;
        }
        multiTapChars = null;
        multiTapGroupStarts = null;
        inTextLoop = false;
        inGame = savedInGame;
        return playerName;
    }

    private static int nextPositiveRandom() {
        if ((random) == null) {
            random = new Random();
        }
        int retval = (random).nextInt();
        if (retval < 0) {
            return -retval;
        } else {
            return retval;
        }
    }

    /**
     * Ring of 12 effect slots, each lasting 900 ms. The oldest is overwritten.
     */
    private static void addScorePopup(int type, int x, int y) {
        scorePopups[nextScorePopup << 2] = type;
        scorePopups[(nextScorePopup << 2) + 1] = x;
        scorePopups[(nextScorePopup << 2) + 2] = y;
        scorePopups[(nextScorePopup << 2) + 3] = gameTime + 900;
        nextScorePopup++;
        if (nextScorePopup == 12)
            nextScorePopup = 0;
    }

    private static void renderEffects() {
        for (int i = 0; i < 12; i++) {
            if (scorePopups[(i << 2) + 3] > gameTime) {
                int cx, cy, sy;
                cx = scorePopups[i << 2];
                cy = scorePopups[(i << 2) + 1];
                // Rises 26 pixels over the lifetime: cy with 900 ms left, cy - 26 at expiry.
                sy = cy - 26 + 26 * (scorePopups[(i << 2) + 3] - gameTime) / 900;
                drawNumber(scorePopups[(i << 2) + 2], cx, sy, 60, 3, 70);
                if (i == tipTagPopup) {
                    textOutlineColor = 6048540;
                    graphics.setColor(16372232);
                    sy -= 6;
                    drawText(1024, tipTagText, cx, sy, 33);
                }
            }
        }
    }

    // Integer square root in 8.8 fixed point (Newton iteration).
    private static int isqrt(int radicand) {
        int estimate = radicand;
        while (true) {
            if (estimate == 0)
                estimate = 1;
            // Precedence makes this (estimate + (radicand << 8) / estimate) >> 1. Shifting the input
            // by 8 keeps an 8.8 argument and its root in the same scale. Inputs of 2^23 or more
            // overflow the shift.
            int nextEstimate = estimate + (radicand << 8) / estimate >> 1;
            // Stops once two estimates differ by less than 1.0, so the result is approximate: 1024
            // (4.0) goes 1024, 640, 524 and returns 524, about 2.05.
            if ((estimate - nextEstimate) < 256 && (nextEstimate - estimate) < 256)
                return nextEstimate;
            estimate = nextEstimate;
        }
    }

    /**
     * Spawns an icon particle in the oldest of 40 slots. type and icon are not stored, and the
     * color slot keeps its earlier value.
     */
    private static void spawnParticle(int bx, int by, int vx, int vy, int type, int icon) {
        int i = currentParticle;
        // Positions are stored relative to (88, 93) and scaled by 262144/19, which renderParticles
        // undoes with * 19 >> 18: bx = 107 stores 262144 and renders at 88 + 19 = 107.
        int x = (bx - 88) * 262144 / 19;
        int y = (by - 93) * 262144 / 19;
        particles[i * 7] = x;
        particles[i * 7 + 1] = y;
        particles[i * 7 + 5] = gameTime + 3000;
        particles[i * 7 + 2] = vx;
        particles[i * 7 + 3] = vy;
        particles[i * 7 + 6] = 8;
        currentParticle++;
        if (currentParticle >= 40)
            currentParticle = 0;
        // newestParticleLifetime holds the lifetime of the newest particle and sets the size thresholds for star
        // dots.
        newestParticleLifetime = 3000;
    }

    /**
     * Launches a star from (sx, sy) so that, under the gravity of 5 in updateParticles, it reaches
     * (ex, ey) after delay steps. delay must be positive or the divisions throw.
     */
    private static void spawnParticleTrail(int sx, int sy, int ex, int ey, int delay, int color) {
        int i = currentParticle;
        int x1 = (sx - 88) * 262144 / 19;
        int y1 = (sy - 93) * 262144 / 19;
        int x2 = (ex - 88) * 262144 / 19;
        int y2 = (ey - 93) * 262144 / 19;
        particles[i * 7] = x1;
        particles[i * 7 + 1] = y1;
        particles[i * 7 + 5] = gameTime + delay;
        int velocityX = (x2 - x1) / delay;
        // Gravity adds 5 * delay * delay / 2 to y over the flight, so lowering vy by 5 * delay / 2
        // cancels it and the net move is y2 - y1.
        int velocityY = (y2 - y1) / delay - (5) * delay / 2;
        particles[i * 7 + 2] = velocityX;
        particles[i * 7 + 3] = velocityY;
        particles[i * 7 + 4] = color;
        particles[i * 7 + 6] = -1;
        currentParticle++;
        if (currentParticle >= 40)
            currentParticle = 0;
        newestParticleLifetime = delay;
    }

    private static void updateParticles() {
        for (int i = 0; i < 40; i++) {
            if (particles[i * 7 + 5] != -1) {
                // Moving by animTick steps at once and adding g * f * f / 2 keeps the path the
                // same however frames are grouped. Icon particles use g = 1, stars use g = 5.
                particles[i * 7] += ((animTick) * particles[i * 7 + 2]);
                if (particles[i * 7 + 6] >= 0) {
                    particles[i * 7 + 1] += ((animTick) * particles[i * 7 + 3])
                            + ((((1) * (animTick) * (animTick) >> 1)));
                    particles[i * 7 + 3] += ((animTick));
                } else {
                    particles[i * 7 + 1] += ((animTick) * particles[i * 7 + 3])
                            + ((((5) * (animTick) * (animTick) >> 1)));
                    particles[i * 7 + 3] += ((animTick) * (5));
                }
                if (gameTime > particles[i * 7 + 5])
                    particles[i * 7 + 5] = -1;
            }
        }
    }

    private static void renderParticles() {
        int x, y;
        for (int i = 0; i < 40; i++) {
            if (particles[i * 7 + 5] != -1) {
                x = 88 + (particles[i * 7] * 19 >> 18);
                y = 93 + (particles[i * 7 + 1] * 19 >> 18);
                graphics.setColor(particles[i * 7 + 4]);
                int diff = particles[i * 7 + 5] - gameTime;
                if (particles[i * 7 + 6] >= 0) {
                    // Steps through 12 frames from the stored one every 2000 ms.
                    int icon = particles[i * 7 + 6] + 12 * (gameTime % 2000) / 2000;
                    drawFrame(icon, x, y, 3, 0);
                } else {
                    // Star dots shrink from 3 to 2 to 1 pixels once the remaining time drops below
                    // half, then a quarter, of newestParticleLifetime.
                    if (diff < newestParticleLifetime >> 2)
                        graphics.fillRect(x, y, 1, 1);
                    else if (diff < newestParticleLifetime >> 1)
                        graphics.fillRect(x, y, 2, 2);
                    else
                        graphics.fillRect(x, y, 3, 3);
                }
            }
        }
    }

    /**
     * X of item gridCell in a 4-column grid centered on 88. The grid width is 3/4 of the panel height,
     * at least 96. With a 16-pixel font that is 132, columns are 31 wide, and items 0 and 3 land
     * at 41 and 134.
     */
    private static int getPanelX(int gridCell) {
        return 88 - (((177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                > 171 ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                < 96 ? 96
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                > 171 ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4) / 2
                + 4 + gridCell % 4 * (((((177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2
                : 177) * 3 / 4 > 171 ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                < 96 ? 96
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                > 171 ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4) - 8)
                / 4) + (((((177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3
                / 4 > 171 ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                < 96 ? 96
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                > 171 ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4) - 8)
                / 4 >> 1);
    }

    /**
     * Y of item gridCell: rows are 33 pixels apart. With both fonts 16 pixels high, row 0 sits at 103.
     */
    private static int getPanelY(int gridCell) {
        return (207 - getFontHeight(1024)
                - (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) >> 1) - 4
                + (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) - 99 - 2
                + gridCell / 4 * 33 + getFontHeight(0) + (33 - getFontHeight(0) >> 1);
    }

    /**
     * Shows the item only from 1800 ms after mapStartTime, blinking in 200 ms phases for the next 400 ms.
     * stage must be at least 2 to index levelResults.
     */
    private static void drawNewLevelRating(int xOffset) {
        if (stage < 2)
            return;
        if (gameTime < mapStartTime + 1800)
            return;

        renderParticles();

        boolean draw = true;
        if (gameTime < mapStartTime + 1800 + 400)
            draw = ((gameTime % 400) < 200);

        if (draw) {
            int x = getPanelX(stageInGroup);
            int y = getPanelY(stageInGroup);
            x += (focusedColumn * 176) - xOffset;
            drawFrame(321 + levelResults[stage - 2], x, y, 3, 0);
        }
    }

    /**
     * Paints the band under the slide panel. With a 16-pixel font it starts at 190, clamped to 168
     * or below 207 minus the font height. Horizontal lines follow at gaps of 2, 4, 8 and so on.
     */
    private static void drawHorizon(int xoff) {
        int y = ((207 - getFontHeight(1024)) -
                (177 > 207 - getFontHeight(1024) - 6
                        ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2
                        : 177)) >> 1;
        y = y - 4 + (177 > 207 - getFontHeight(1024) - 6
                ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2
                : 177) + 6 + (2 << 1);

        // Prevent going outside the screen
        if (y > ((207 - getFontHeight(1024)) - 1))
            y = (207 - getFontHeight(1024)) - 1;

        if (y < 168)
            y = 168;

        fillGradientRect(0, y, 176, (208 - y), 13994805, 16494159, 8);
        graphics.setColor(10172930);
        graphics.drawLine(0, y, 176, y);

        graphics.setColor(13994805);
        for (int i = xoff; i < 176; i += 24) {
            // Each line slants by half its distance from 88, so the lines fan out from the centre.
            // xoff scrolls the pattern.
            graphics.drawLine(i, y + 1, i + ((i - 88) >> 1), 208);
        }
        int inc = 2;
        while (y < 208) {
            y += inc;
            drawHLine(0, y, 176);
            inc <<= 1;
        }
    }

    /**
     * Draws one page of a 12-cell grid as a panel centred horizontally at centerX. The geometry
     * comes from fh = getFontHeight(1024) and A = 201 - fh. Height H is 177 when A >= 177,
     * otherwise A - (A - 129) / 2. Width W is H * 3 / 4, raised to 96 if smaller. Top is ((207 -
     * fh - H) >> 1) - 4 and left is centerX - W / 2. Example fh = 16: A = 185, H = 177, W = 132,
     * top = 3, left = centerX - 66. Example fh = 40: A = 161, H = 145, W = 108, top = 7. labels
     * needs page + 43 < 320.
     */
    private static void drawLevelMapPage(int page, int centerX) {
        // Nothing to draw when the panel lies completely off screen
        if (centerX - 88 > 176) {
            return;
        }
        // 88 is more than half the widest possible panel (H <= 177 gives W <= 132, half 66). So
        // this test never skips a panel that still overlaps x 0..176. A partly visible panel is
        // drawn in full and left to clipping.
        if (centerX + 88 < 0) {
            return;
        }
        // Stacked shadow layers behind the panel
        for (int layer = 3; layer > 0; layer--) {
            // Layers run from offset 6 down to 2, so each nearer layer paints over the farther
            // one. The panel drawn after the loop then covers everything except the lower-right
            // fringe.
            graphics.setColor(16777215);
            graphics.fillRect(centerX - ((((177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2
                    : 177) * 3 / 4 > 171 ? 207 - getFontHeight(1024) - 6
                    : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                    < 96 ? 96
                    : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                    > 171 ? 207 - getFontHeight(1024) - 6
                    : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                    >> 1) + layer * 2,
                    (207 - getFontHeight(1024)
                    - (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) >> 1)
                    - 4 + layer * 2,
                    ((177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                    > 171 ? 207 - getFontHeight(1024) - 6
                    : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                    < 96 ? 96
                    : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                    > 171 ? 207 - getFontHeight(1024) - 6
                    : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4,
                    177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177);
            graphics.setColor(241130);
            graphics.drawRect(centerX - ((((177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2
                    : 177) * 3 / 4 > 171 ? 207 - getFontHeight(1024) - 6
                    : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                    < 96 ? 96
                    : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                    > 171 ? 207 - getFontHeight(1024) - 6
                    : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                    >> 1) + layer * 2,
                    (207 - getFontHeight(1024)
                    - (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) >> 1)
                    - 4 + layer * 2,
                    ((177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                    > 171 ? 207 - getFontHeight(1024) - 6
                    : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                    < 96 ? 96
                    : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                    > 171 ? 207 - getFontHeight(1024) - 6
                    : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4,
                    177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177);
            graphics.setColor(241130);
            // A 2-pixel strip 3 px above each shadow layer's top edge, with the same width as the
            // layer.
            graphics.drawRect(centerX - ((((177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2
                    : 177) * 3 / 4 > 171 ? 207 - getFontHeight(1024) - 6
                    : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                    < 96 ? 96
                    : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                    > 171 ? 207 - getFontHeight(1024) - 6
                    : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                    >> 1) + layer * 2,
                    (207 - getFontHeight(1024)
                    - (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) >> 1)
                    - 4 + layer * 2 - 3,
                    ((177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                    > 171 ? 207 - getFontHeight(1024) - 6
                    : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                    < 96 ? 96
                    : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                    > 171 ? 207 - getFontHeight(1024) - 6
                    : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4,
                    2);
        }
        // rowY = top + H - 101, so the three 33-px rows (99 px) end 2 px above the panel's bottom
        // edge. splitY sits one header-font line above the grid. Example fh = 16: rowY = 79,
        // splitY = 63, grid bottom 178, panel bottom 180.
        int rowY;
        int splitY = (rowY = (207 - getFontHeight(1024)
                - (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) >> 1) - 4
                + (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) - 99 - 2)
                - getFontHeight(1024);
        // The header covers top down to splitY, so its height is splitY - top (60 in the fh = 16
        // example).
        fillGradientRect(centerX - ((((177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                > 171 ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                < 96 ? 96
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                > 171 ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                >> 1),
                (207 - getFontHeight(1024)
                - (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) >> 1) - 4,
                ((177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4 > 171
                ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                < 96 ? 96
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                > 171 ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4,
                splitY - ((207 - getFontHeight(1024)
                - (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) >> 1) - 4),
                16776959, 16756220, 8);
        // Fills the body from splitY to the panel bottom, with height top + H - splitY (117 in the
        // fh = 16 example). It uses whatever colour is current at this point.
        graphics.fillRect(centerX - ((((177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177)
                * 3 / 4 > 171 ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                < 96 ? 96
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                > 171 ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                >> 1), splitY,
                ((177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4 > 171
                ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                < 96 ? 96
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                > 171 ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4,
                (207 - getFontHeight(1024)
                - (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) >> 1) - 4
                + (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) - splitY);
        graphics.setColor(241130);
        // The full outline comes after the fills so they do not cover it.
        graphics.drawRect(centerX - ((((177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177)
                * 3 / 4 > 171 ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                < 96 ? 96
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                > 171 ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                >> 1),
                (207 - getFontHeight(1024)
                - (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) >> 1) - 4,
                ((177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4 > 171
                ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                < 96 ? 96
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                > 171 ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4,
                177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177);
        graphics.setColor(241130);
        // A 2-pixel strip 1 px in from the left edge and 1 px above the top edge.
        graphics.drawRect(centerX - ((((177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177)
                * 3 / 4 > 171 ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                < 96 ? 96
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                > 171 ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                >> 1) + 1,
                (207 - getFontHeight(1024)
                - (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) >> 1) - 4
                - 1,
                ((177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4 > 171
                ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                < 96 ? 96
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                > 171 ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4, 2);
        // The y value top / 2 + ((rowY - fh) >> 1) lands about halfway between the panel top and
        // splitY (1 + 31 = 32 for fh = 16). The frame id page + 324 gives each page its own frame.
        drawFrame(page + 324, centerX,
                ((207 - getFontHeight(1024)
                - (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) >> 1) - 4)
                / 2 + (rowY - getFontHeight(1024) >> 1), 3, 0);
        graphics.setColor(636662);
        textOutlineColor = 16719863;
        // The page title, labels[page + 43], sits 4 px above the first grid row.
        drawText(1024, labels[page + 43].toUpperCase(), centerX, rowY - 4, 33);
        int cellIndex = 0;
        int highlightIndex;
        boolean highlight;
        // Before mapStartTime + 1800, the cell at stage - 2 is lit; that is the first cell without
        // an icon. After that the highlight moves one cell further on. It is then shown only while
        // mapScrollStartTime is -1; otherwise no cell is lit.
        if (gameTime >= mapStartTime + 1800) {
            highlightIndex = stage - 2 + 1;
            highlight = false;
            if (mapScrollStartTime == -1) {
                highlight = true;
                // flashStart is mapStartTime + 2400. From mapStartTime + 1800 up to flashStart, the new
                // cell is lit steadily.
                int flashStart = mapStartTime + 1800 + 400 + 200;
                // Blink the highlighted cell for a while after the flash starts
                if (mapMode != 1 && gameTime >= flashStart && gameTime < flashStart + 1400) {
                    // Lit for the first 200 of every 400 units, i.e. [0,200), [400,600),
                    // [800,1000) and [1200,1400) after flashStart. After this window, or whenever
                    // mapMode is 1, the cell stays lit.
                    highlight = (gameTime - flashStart) % 400 < 200;
                }
            }
        } else {
            highlight = true;
            highlightIndex = stage - 2;
        }
        // 3 rows of 4 cells
        for (int row = 0; row < 3; row++) {
            // Cells start 4 px inside the panel's left edge. The pitch is (W - 8) / 4, which is 31
            // px for W = 132, so the four cells end 4 px inside the right edge.
            int cellX = centerX - ((((177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177)
                    * 3 / 4 > 171 ? 207 - getFontHeight(1024) - 6
                    : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                    < 96 ? 96
                    : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                    > 171 ? 207 - getFontHeight(1024) - 6
                    : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                    >> 1) + 4;
            for (int column = 0; column < 4; column++) {
                // page * 12 + cellIndex is the global cell number, and each page covers 12
                // consecutive numbers. This is what is compared with the highlight index and
                // stage.
                if (page * 12 + cellIndex == highlightIndex && highlight) {
                    graphics.setColor(15466414);
                } else {
                    graphics.setColor(11141038);
                }
                // The box is 2 px narrower than the pitch (29 px for a pitch of 31) and 18 px
                // tall. It starts 15 px below the row top, leaving room for the label above it.
                graphics.fillRect(cellX + 2, rowY + 15,
                        ((((177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3
                        / 4 > 171 ? 207 - getFontHeight(1024) - 6
                        : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3
                        / 4) < 96 ? 96
                        : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3
                        / 4 > 171 ? 207 - getFontHeight(1024) - 6
                        : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3
                        / 4) - 8) / 4 - 2, 18);
                graphics.setColor(0);
                // The label index uses cellIndex alone (157..168), so every page shows the same 12
                // labels.
                drawText(0, labels[cellIndex + 157],
                        cellX + (((((177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2
                        : 177) * 3 / 4 > 171 ? 207 - getFontHeight(1024) - 6
                        : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3
                        / 4) < 96 ? 96
                        : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3
                        / 4 > 171 ? 207 - getFontHeight(1024) - 6
                        : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3
                        / 4) - 8) / 4 >> 1), rowY, 17);
                // Only cells below stage - 2 get an icon. levelResults must therefore have an
                // entry for every such global cell number.
                if (page * 12 + cellIndex < stage - 2) {
                    int iconX = cellX + (((((177 > 207 - getFontHeight(1024) - 6
                            ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4 > 171
                            ? 207 - getFontHeight(1024) - 6
                            : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177)
                            * 3 / 4) < 96 ? 96
                            : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177)
                            * 3 / 4 > 171 ? 207 - getFontHeight(1024) - 6
                            : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177)
                            * 3 / 4) - 8) / 4 >> 1);
                    // The icon is centred in the part of the 33-px row below the label line. With
                    // getFontHeight(0) = 10 it lands at rowY + 10 + 11 = rowY + 21.
                    int iconY = rowY + getFontHeight(0) + (33 - getFontHeight(0) >> 1);
                    drawFrame(321 + levelResults[page * 12 + cellIndex], iconX, iconY, 3, 0);
                }
                cellX += ((((177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3
                        / 4 > 171 ? 207 - getFontHeight(1024) - 6
                        : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3
                        / 4) < 96 ? 96
                        : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3
                        / 4 > 171 ? 207 - getFontHeight(1024) - 6
                        : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3
                        / 4) - 8) / 4;
                cellIndex++;
            }
            // After the third row, rowY has reached top + H - 2.
            rowY += 33;
        }
        // Frame 21 is drawn at top + 4, 4 px in from the left edge. The next call places it 4 px
        // in from the right edge, passing 24 where this one passes 20.
        drawFrame(21, centerX - ((((177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                > 171 ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                < 96 ? 96
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                > 171 ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                >> 1) + 4,
                (207 - getFontHeight(1024)
                - (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) >> 1) - 4
                + 4, 20, 0);
        drawFrame(21, centerX + ((((177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                > 171 ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                < 96 ? 96
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                > 171 ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                >> 1) - 4,
                (207 - getFontHeight(1024)
                - (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) >> 1) - 4
                + 4, 24, 0);
    }

   // ------------------------------------------------------------------ //
   // startLevelMap                                                      //
   // ------------------------------------------------------------------ //

   /**
    * Sets up the timers and scenery for the current stage. Mode 1 and 2
    * start a timed sequence; otherwise the stage advances after 5 seconds.
    * A finished stage's rating (0, 1 or 2) is stored from the score.
    */
   private static void startLevelMap(int mode) {
      mapEndTime = -1;
      mapStartTime = gameTime;
      // Stages 2 to 13 form group 0, 14 to 25 group 1, and so on. stageInGroup is the 0-based
      // position within the group.
      focusedColumn = (stage - 2) / 12;
      stageInGroup = (stage - 2) % 12;
      scrollSpeed = 0;
      // The stage group scales the camera by 176 * 2^17 / 19 per group. Group 1 gives 1214140 and
      // group 2 gives 2428281.
      scrollPos = (focusedColumn * 176 * 131072 / 19);

      if (mode == 1) {
         mapScrollStartTime = gameTime;
         // This equals the value the formula above gives for group 3 (528 * 131072 / 19).
         scrollPos = 3642421;
         scrollAccel = 1;
         mapFirstSpriteX = 165;
         mapSecondSpriteX = 528;
         burstPending = 0;
      } else if (mode == 2) {
         // only up to stage 48
         if (stage <= 48) {
            // The bonus starts 4200 ms after entry.
            mapScrollStartTime = (gameTime + 1800 + 400) + 2000;
            scrollAccel = 1;
         } else {
            // Past stage 48, mode 2 falls back to plain mode 0, so mapMode records 0 and the
            // stage auto-advances like any other.
            mode = 0;
            mapScrollStartTime = -1;
            mapEndTime = gameTime + 5000;
         }
      } else {
         mapScrollStartTime = -1;
         mapEndTime = gameTime + 5000;
      }

      if (focusedColumn == 0) {
         mapFirstSpriteX = 165;
      } else {
         mapFirstSpriteX = 187;
      }
      if (focusedColumn < 3) {
         mapSecondSpriteX = 517;
      } else {
         mapSecondSpriteX = 512;
      }

      mapMode = mode;

      // Ratings are indexed from stage 2, so stage 1 and mode-1 stages never write one. A score of
      // 0 or below gives rating 0 and also sets burstPending. Up to 100 gives 1, and above 100 gives
      // 2.
      if (stage > 1 && mode != 1) {
         if (lostCoins <= 0) {
            levelResults[stage - 2] = 0;
            burstPending = 1;
         } else if (lostCoins <= 100) {
            levelResults[stage - 2] = 1;
         } else {
            levelResults[stage - 2] = 2;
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
   // drawStoryScreen                                                    //
   // ------------------------------------------------------------------ //

   /**
    * Draws the story screen: background tiles, the story picture, and
    * the scrollable text panel below it.
    */
   private static void drawStoryScreen() {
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
      drawFrame(storyFrame, 88, (207 - getFontHeight(1024)) / 2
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
      drawTextLines(activeFont, textX, textTopY, textBoxFirstLine);

      // soft keys and scroll arrows
      drawSoftKeys(33, 36);
      // The arrows are drawn when scrolling is possible in either direction. Each arrow is shown
      // only for the direction still available.
      if (textBoxFirstLine > 0 || textBoxFirstLine < maxFirstLine) {
         drawScrollArrows(textBoxFirstLine > 0, textBoxFirstLine < maxFirstLine);
      }
   }

   // ------------------------------------------------------------------ //
   // advanceStory                                                       //
   // ------------------------------------------------------------------ //

   /**
    * Moves story picture 405 on to 406; otherwise records when the picture was shown.
    */
   private static void advanceStory() {
      if (storyFrame == 405) {
         storyFrame = 406;
         storyEndTime = -1;
      } else {
         storyEndTime = gameTime;
      }
   }

   // ------------------------------------------------------------------ //
   // resetLevelTimer                                                    //
   // ------------------------------------------------------------------ //

   /**
    * Sets the level's time limit, sets the level time back to 0 and stops the clock.
    */
   private static void resetLevelTimer(int timeLimit) {
      levelTimeLimit = timeLimit;
      levelTime = 0;
      clockRunning = false;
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
      return walking ? emptySlot : selectedSlot;
   }

   // ------------------------------------------------------------------ //
   // isHoldingItem                                                      //
   // ------------------------------------------------------------------ //

   private static boolean isHoldingItem() {
      return heldItem != noItem;
   }

   // ------------------------------------------------------------------ //
   // isPlayerIdle                                                       //
   // ------------------------------------------------------------------ //

   private static boolean isPlayerIdle() {
      // A turn may be skipped only after more than 5000 ms on the same selection, with no slot
      // change pending, no slow-down, and a settled slot.
      if (gameTime - selectTime > 5000
            && heldItem == noItem
            && !carryingTool
            && currentSlot() != emptySlot) {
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
   private static int addSlot(int newSlotType, int slotVariant) {
      // A slot is free when its type is -1. Clearing first resets its flags and target left over
      // from an earlier occupant.
      for (int i = 0; i < 18; ++i) {
         if (slotTypes[i] == -1) {
            clearSlot(i);
            slotTypes[i] = newSlotType;
            slotVariants[i] = slotVariant;
            return i;
         }
      }
      // A full table reports -1 here, while findSlot and findSlotAt report emptySlot.
      return -1;
   }

   /**
    * Clears a slot.
    */
   private static void clearSlot(int slotIdx) {
      slotTypes[slotIdx] = -1;
      slotVariants[slotIdx] = -1;
      upgradeBlinking[slotIdx] = false;
      levelBeforeUpgrade[slotIdx] = -1;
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
      return emptySlot;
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
         if (cursorColumn == slotGridColumn(i)
               && cursorRow == slotGridRow(i)) {
            return i;
         }
      }
      return emptySlot;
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
         if (itemBase[i << 1] == -1) {
            clearPair(i);
            itemBase[i << 1] = slotIdx;
            return i;
         }
      }
      return -1;
   }

   private static void clearPair(int pairIdx) {
      for (int k = 0; k < 2; ++k) {
         itemBase[(pairIdx << 1) + k] = -1;
         itemTopping[(pairIdx << 1) + k] = -1;
         bonusPieces[(pairIdx << 1) + k] = -1;
      }
   }

   /**
    * Returns true if two pairs are identical.
    */
   private static boolean pairsEqual(int pairA, int pairB) {
      for (int k = 0; k < 2; ++k) {
         // Both entries must match in slot, value and target.
         if (itemBase[(pairA << 1) + k] != itemBase[(pairB << 1) + k]
               || itemTopping[(pairA << 1) + k] != itemTopping[(pairB << 1) + k]
               || bonusPieces[(pairA << 1) + k] != bonusPieces[(pairB << 1) + k]) {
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
         if (itemBase[(pairIdx << 1) + k] != -1) {
            ++count;
         }
      }
      return count;
   }

   // ================================================================== //
   //  Grills                                                            //
   // ================================================================== //

   /**
    * Clears grill idx and sets its level.
    *
    * @return the index used
    */
   private static int initGrill(int idx, int level) {
      // Clearing first resets the state and time fields before the level is set. The index is
      // returned so the call can be used inline.
      clearGrill(idx);
      grillLevel[idx] = level;
      return idx;
   }

   private static void clearGrill(int idx) {
      grillLevel[idx] = -1;
      grillItem[idx] = noItem;
      grillCookingItem[idx] = noItem;
   }

   // ================================================================== //
   //  Mixers                                                            //
   // ================================================================== //

   private static int initMixer(int idx, int level) {
      clearMixer(idx);
      mixerLevel[idx] = level;
      return idx;
   }

   private static void clearMixer(int idx) {
      mixerLevel[idx] = -1;
      mixerItem[idx] = noItem;
      mixerColor[idx] = -1;
   }

   // ================================================================== //
   //  Fryers                                                            //
   // ================================================================== //

   private static int initFryer(int idx, int level) {
      clearFryer(idx);
      fryerLevel[idx] = level;
      return idx;
   }

   private static void clearFryer(int idx) {
      fryerLevel[idx] = -1;
      fryerItem[idx] = noItem;
      fryerColor[idx] = -1;
   }

   // ================================================================== //
   //  Tool and trash                                                    //
   // ================================================================== //

   /**
    * Sets the tool's level, with no uses and no refill running.
    *
    * @return 0
    */
   private static int initTool(int level) {
      // Returns 0 so the reset can be used inside an expression.
      toolLevel = level;
      toolUses = 0;
      toolRefilling = false;
      return 0;
   }

   /**
    * Empties the trash.
    *
    * @return 0
    */
   private static int clearTrash() {
      trashTime = 0;
      trashItem = noItem;
      return 0;
   }

   /**
    * The shelf holds an item when shelfItem is not noItem.
    */
   private static boolean shelfHasItem() {
      return shelfItem != noItem;
   }

   // ================================================================== //
   //  Customers                                                         //
   // ================================================================== //

   /**
    * Counts the customer slots whose state is not 0.
    */
   private static int countCustomers() {
      // Only the 4 effect entries exist, and a level of 0 marks one as idle.
      int count = 0;
      for (int i = 0; i < 4; ++i) {
         if (slotStates[i] != 0) {
            ++count;
         }
      }
      return count;
   }

   /**
    * A customer's patience, 255 down to 0, from how far now lies between its start and end
    * times; full while effects are frozen.
    */
   private static int customerPatience(int idx, int now) {
      // While effects are frozen, the first 21 frozen ticks keep every effect fully opaque
      // whatever its times.
      if (tutorialActive && tutorialStep <= 21) {
         return 255;
      }
      // The subtraction binds tighter than the shift, so this is (now - start) * 256 / duration.
      // For start 1000, end 3000 and now 2000 that gives 255 - 128 = 127. Elapsed times of 8388608
      // ms or more overflow the shift.
      int alpha = 255 - (now - patienceStart[idx] << 8) / (slotTimers[idx] - patienceStart[idx]);
      if (alpha < 0) {
         alpha = 0;
      }
      if (alpha > 255) {
         alpha = 255;
      }
      return alpha;
   }

   /**
    * Clears a customer slot.
    */
   private static void clearCustomer(int idx) {
      slotCards[idx] = -1;
      slotStates[idx] = 0;
      slotDeadlines[idx] = 0;
      slotTimers[idx] = 0;
      slotOrders[idx] = noItem;
      slotPayments[idx] = 0;
   }

   /**
    * Pushes a customer's patience start and end times forward by its duration times
    * the count; the start stays at most now, the end at most five durations ahead.
    *
    * @param idx           effect index
    * @param elapsedTicks  number of durations to add
    */
   private static void addPatienceUnits(int idx, int elapsedTicks) {
      // Effects at level 4 or above are left untouched.
      if (slotStates[idx] >= 4) {
         return;
      }

      // cardData holds 8 shorts per effect type, and field 2 is a duration in seconds. For a
      // 2-second duration and 3 ticks, both times move 6000 ms, and the end is capped at gameTime
      // + 10000.
      int tickMs      = 1000 * cardData[(slotCards[idx] << 3) + 2] * elapsedTicks;
      int maxExtend   = 5    * (1000 * cardData[(slotCards[idx] << 3) + 2]);

      patienceStart[idx] += tickMs;
      // The start is clamped to now, so the elapsed part of customerPatience never goes negative from
      // this shift.
      if (patienceStart[idx] > gameTime) {
         patienceStart[idx] = gameTime;
      }

      slotTimers[idx] += tickMs;
      if (slotTimers[idx] - gameTime > maxExtend) {
         slotTimers[idx] = gameTime + maxExtend;
      }
   }

   // ================================================================== //
   //  Stage reset                                                       //
   // ================================================================== //

   /**
    * Resets all slots, pairs, grills, mixers and customers and selects a fresh
    * start slot.
    */
   private static void resetForNewGame() {
      for (int i = 0; i < 18; ++i) {
         clearSlot(i);
      }
      for (int pairIdx = 0; pairIdx < 50; ++pairIdx) {
         clearPair(pairIdx);
      }
      for (int i = 0; i < 3; ++i) {
         clearGrill(i);
      }
      for (int i = 0; i < 3; ++i) {
         clearMixer(i);
      }
      for (int i = 0; i < 4; ++i) {
         clearCustomer(i);
      }
      for (int i = 0; i < 2; ++i) {
         fryerExtraLevel[i] = -1;
         fryerExtraLevel[i] = -1;
      }

      speedLevel = 0;
      toolLevel = -1;
      // clearTrash runs first and returns 0, so the start slot is type 5, variant 0. Every slot was
      // just cleared, so it lands at index 0.
      int baseIdx = addSlot(5, clearTrash());
      selectedSlot = baseIdx;
      heldItem = noItem;
      playerFrame = 180;
      selectTime = 0;
      nextFrameTime = gameTime + 5000;
      // selecting is cleared before selectSlot, so currentSlot returns the start slot and
      // previousSlot becomes that same slot. selectSlot then sets selectTime to gameTime,
      // replacing the 0 above.
      walking = false;

      selectSlot(baseIdx);
      // The sprite is snapped to the target so a fresh stage does not animate from the last
      // stage's position.
      playerNode = targetNode;
      // Sprite coordinates are table positions scaled by 2^18 / 19. A position of 19 gives 262144.
      // Positions above 8191 would overflow int before the divide.
      playerX = (pathData[targetNode << 1] * 262144 / 19);
      playerY = (pathData[(targetNode << 1) + 1] * 262144 / 19);
      carryingTool = false;
      idleFrame = 0;
      int targetSlot = 0;

      speedLevel = 0;
      addOrUpgradeStation(1, targetSlot);
      addOrUpgradeStation(2, targetSlot);
      coinCount = 0;
   }

   // ================================================================== //
   //  selectSlot                                                        //
   // ================================================================== //

   private static void selectSlot(int pressed) {
      previousSlot = currentSlot();
      selectedSlot = pressed;
      selectTime = gameTime;
      idleFrame = 0;
      walking = true;

      // The target sprite comes from the slot's type and variant. Type 0 maps variant v to sprite
      // v + 11.
      int group = slotTypes[pressed];
      int row = slotVariants[pressed];

      switch (group) {
         case 0:
            targetNode = row + 11;
            break;
         case 1:
            if (row == 0) {
               targetNode = 2;
            } else if (row == 1) {
               targetNode = 1;
            } else {
               targetNode = 3;
            }
            break;
         case 2:
            if (row == 0) {
               targetNode = 9;
            } else if (row == 1) {
               targetNode = 10;
            } else {
               targetNode = 8;
            }
            break;
         case 3:
            targetNode = (row == 0) ? 6 : 7;
            break;
         case 4:
            targetNode = 4;
            break;
         case 5:
            targetNode = 5;
            break;
         case 6:
            targetNode = 0;
            break;
         case 7:
            // Type 7 keeps whatever targetNode was set before.
            break;
         case 8:
            // Type 8 ends the selection at once, so no sprite movement follows.
            walking = false;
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
         popupId = -1;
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
      popupId = type;

      int boxBottom = 207 - getFontHeight(1024);
      int boxY = 26;
      int boxX = 32;
      int boxRight = 171;
      int alignFlags = 11;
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
         alignFlags = 15;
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
         int bonusTotal = tipCoins + earnedCoins - wastedCoins - lostCoins;
         String headingText = labels[217 + stage - 1];
         // Label 39 takes six numbered placeholders. The filled string then goes into placeholder
         // 2 of label 40.
         String stats = replacePlaceholder(labels[39], String.valueOf(lostCoins), 1);
         stats = replacePlaceholder(stats, String.valueOf(earnedCoins), 2);
         stats = replacePlaceholder(stats, String.valueOf(wastedCoins), 3);
         stats = replacePlaceholder(stats, String.valueOf(tipCoins), 4);
         stats = replacePlaceholder(stats, String.valueOf(bonusTotal), 5);
         stats = replacePlaceholder(stats, String.valueOf(totalScore), 6);
         text = replacePlaceholder(labels[40], headingText, 1);
         text = replacePlaceholder(text, stats, 2);
         playSound(resultSound, 1);

      } else if (type == 2) {
         // Identical to type 1 except for the label block used for the heading.
         String levelText = labels[265 + stage - 1];
         int total        = tipCoins + earnedCoins - wastedCoins - lostCoins;
         String stats = replacePlaceholder(labels[39], String.valueOf(lostCoins), 1);
         stats = replacePlaceholder(stats, String.valueOf(earnedCoins), 2);
         stats = replacePlaceholder(stats, String.valueOf(wastedCoins), 3);
         stats = replacePlaceholder(stats, String.valueOf(tipCoins), 4);
         stats = replacePlaceholder(stats, String.valueOf(total), 5);
         stats = replacePlaceholder(stats, String.valueOf(totalScore), 6);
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
            5, 6, alignFlags, true);
   }

   // ================================================================== //
   //  drawBackdrop                                                      //
   // ================================================================== //

   private static void drawBackdrop() {
      graphics.setColor(15463419);
      graphics.fillRect(0, 0, 176, 208);

      graphics.setColor(11587578);
      // Ruled lines are one font-0 line apart, starting 4 pixels below textBoxY and stopping at the
      // soft-key bar.
      for (int y = textBoxY + 6 - 2;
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

   private static void addEvent(int eventSlot, int eventCode) {
      // The event list holds 20 entries, and further events are dropped without notice.
      if (eventCount >= 20) {
         return;
      }
      eventSlots[eventCount] = eventSlot;
      eventArgs[eventCount] = eventCode;
      ++eventCount;
   }

   // ================================================================== //
   //  findQueuedPickup                                                  //
   // ================================================================== //

   private static int findQueuedPickup() {
      // Events are searched newest first, so the latest matching event is returned.
      for (int i = eventCount - 1; i >= 0; --i) {
         int slot = eventSlots[i];
         switch (slotTypes[slot]) {
            case 1: case 2: case 3:
               if (eventArgs[i] == -3) {
                  return i;
               }
               break;
            case 7:
               if (eventArgs[i] == -3) {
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
   //  findQueuedDrop                                                    //
   // ================================================================== //

   private static int findQueuedDrop() {
      for (int i = eventCount - 1; i >= 0; --i) {
         int slot = eventSlots[i];
         switch (slotTypes[slot]) {
            case 0:
               if (eventArgs[i] == -4) {
                  return i;
               }
               break;
            // Type 5 falls through, so it matches the same codes as types 2 and 3: -4, -5 or any
            // code of 0 and up.
            case 5:
               if (eventArgs[i] == -4) {
                  return i;
               }
               // fallthrough
            case 2: case 3:
               if (eventArgs[i] == -4
                     || eventArgs[i] == -5
                     || eventArgs[i] >= 0) {
                  return i;
               }
               break;
            case 7:
               if (eventArgs[i] == -4 || eventArgs[i] == -5) {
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
   //  willCarryTool                                                     //
   // ================================================================== //

   private static boolean willCarryTool() {
      // Events are applied in order starting from carryingTool. A type-4 event with -7 sets the
      // slow-down, and a later type-0 or type-5 event with -6 lifts it, so the last one wins.
      boolean slowed = carryingTool;
      for (int i = 0; i < eventCount; ++i) {
         int slot = eventSlots[i];
         if (slotTypes[slot] == 4
               && eventArgs[i] == -7) {
            slowed = true;
         }
         if (slowed && slotTypes[slot] == 0
               && eventArgs[i] == -6) {
            slowed = false;
         }
         if (slowed && slotTypes[slot] == 5
               && eventArgs[i] == -6) {
            slowed = false;
         }
      }
      return slowed;
   }

   // ================================================================== //
   //  remainingToolUses                                                 //
   // ================================================================== //

   private static int remainingToolUses() {
      // Each type-4 event with code -7 uses up one pending count. The result can drop below zero
      // if such events outnumber toolUses.
      int remaining = toolUses;
      for (int i = 0; i < eventCount; ++i) {
         if (slotTypes[eventSlots[i]] == 4
               && eventArgs[i] == -7) {
            --remaining;
         }
      }
      return remaining;
   }

   // ================================================================== //
   //  shelfWillHoldItem                                                 //
   // ================================================================== //

   private static boolean shelfWillHoldItem() {
      // The last type-7 event decides: -3 ends the purchase, and -4 or -5 starts one. Other codes
      // leave the earlier state.
      boolean pending = shelfItem != noItem;
      for (int i = 0; i < eventCount; ++i) {
         if (slotTypes[eventSlots[i]] == 7) {
            if (eventArgs[i] == -3) {
               pending = false;
            } else if (eventArgs[i] == -4
                  || eventArgs[i] == -5) {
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

    // Switching to another theme releases the previous theme's sprite sets before loading the new one.
    private static void setTheme(int themeId) {
        boolean changed = false;
        // Calling with the current theme reuses its loaded sprite set and only reassigns the icon
        // ids.
        if (currentTheme != themeId) {
            changed = true;
            // The intro counter is saved only when the theme actually changes.
            lastCheckTime = smoothedClock;
            // A negative currentTheme skips unloading, so no sprite sets are released.
            if (currentTheme >= 0) {
                unloadSpriteSet(3);
                unloadSpriteSet(6);
                unloadSpriteSet(4);
                unloadSpriteSet(5);
                System.gc();
            }
        }
        currentTheme = themeId;
        // Sprite sets per theme: 0 loads 3, 1 loads 6, 2 loads 5, 3 loads 4. Any other value keeps
        // the previous icon ids and loads nothing, after the old sets were already unloaded.
        switch (themeId) {
            case THEME_NORMAL: {
                titleIcon = 330;
                headerIcon = 331;
                alpha = 332;
                bitState = 333;
                cardIcon = 334;
                cullX = 336;
                floorTileFrame = 335;
                cornerMarkerFrame = 339;
                grillThemeFrame = 337;

                if(changed)
                    loadSpriteSet(3);
                break;
            }
            case 1: {
                titleIcon = 386;
                headerIcon = 387;
                alpha = 388;
                bitState = 389;
                cardIcon = 390;
                cullX = 392;
                floorTileFrame = 391;
                cornerMarkerFrame = 398;
                grillThemeFrame = 402;
                if(changed)
                    loadSpriteSet(6);
                break;
            }
            case THEME_MODE2: {
                titleIcon = 368;
                headerIcon = 369;
                alpha = 370;
                bitState = 371;
                cardIcon = 372;
                cullX = 374;
                floorTileFrame = 373;
                cornerMarkerFrame = 380;
                grillThemeFrame = 384;
                if(changed)
                    loadSpriteSet(5);
                break;
            }
            case THEME_MODE3: {
                titleIcon = 351;
                headerIcon = 352;
                alpha = 353;
                bitState = 354;
                cardIcon = 355;
                cullX = 357;
                floorTileFrame = 356;
                cornerMarkerFrame = 362;
                grillThemeFrame = 366;
                if(changed)
                    loadSpriteSet(4);
                break;
            }
            default: {
            }
        }
    }

    private static int slotGridColumn(int index) {
        switch (slotTypes[index]) {
            case -1: {
                return -1;
            }
            case 0: {
                return 0;
            }
            case 1: {
                // Any argument other than 0 or 1 yields 3.
                return (slotVariants[index] == 0) ? 2 : ((slotVariants[index] == 1) ? 1 : 3);
            }
            case 2: {
                return (slotVariants[index] == 0) ? 2 : ((slotVariants[index] == 1) ? 1 : 3);
            }
            case 3: case 4: case 5: {
                return 4;
            }
            case 6: {
                return 0;
            }
            case 7: {
                return 2;
            }
            case 8: case 9: {
                return -1;
            }
            default: {
                return -1;
            }
        }
    }

    private static int slotGridRow(int index) {
        switch (slotTypes[index]) {
            case -1: {
                return -1;
            }
            case 0: {
                // This works out to 4 - arg. For example, arg 1 gives 3.
                return (5 - slotVariants[index] - 1);
            }
            case 1: {
                return 0;
            }
            case 2: {
                return 4;
            }
            case 3: {
                // For example, arg 2 gives weight 4.
                return (2 + slotVariants[index]);
            }
            case 4: {
                return 0;
            }
            case 5: {
                return 1;
            }
            case 6: {
                return 0;
            }
            case 7: {
                return 2;
            }
            case 8: case 9: {
                return -1;
            }
            default: {
                return -1;
            }
        }
    }

    private static void paintScene() {
        // The timer baseline is 144, or 120 for THEME_NORMAL.
        int timerBase = 144;

        if (currentTheme == THEME_NORMAL) {
            graphics.setColor(8764612);
            graphics.fillRect(0, 0, 176, 186);
            timerBase = 120;
        } else if (currentTheme == 1) {
            fillGradientRect(0, 0, 176, 36, 6086635, 13301240, 8);
            // One scroll cycle lasts 240 * 418 = 100320 time units, so the offset advances one
            // pixel every 240 units and wraps at 418. For example, gameTime 24000 gives 418 *
            // 24000 / 100320 = 100. The product stays below 418 * 100320, which fits in an int.
            int period = 240 * 418;
            int scroll = 418 * (gameTime % period) / period;
            drawFrame(397, scroll % 418, 25, 40, 0);
            // The five frames sit at cumulative offsets 0, 44, 132, 198 and 286 from the scroll
            // position, each wrapped modulo 418.
            scroll += 44;
            drawFrame(397, scroll % 418, 27, 40, 0);
            scroll += 88;
            drawFrame(397, scroll % 418, 25, 40, 0);
            scroll += 66;
            drawFrame(397, scroll % 418, 23, 40, 0);
            scroll += 88;
            drawFrame(397, scroll % 418, 25, 40, 0);
        } else if (currentTheme == THEME_MODE2) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 68);

            for (int x = 0; x < 176; x += 19)
                drawFrame(377, x, 22, 36, 0);

            drawFrame(379, 88, 35, 40, 0);
            drawFrame(379, 88, 35, 24, 5);
            drawFrame(379, 88, 35, 36, 4);
            drawFrame(379, 88, 35, 20, 2);
            drawFrame(378, 88, 35, 33, 0);
        } else {
            fillGradientRect(0, 0, 176, 68, 0, 262325, 24);

            for (int x = -47; x < 176; x += 60)
                drawFrame(360, x, 64, 36, 0);

            for (int x = -64; x < 176; x += 60)
                drawFrame(361, x, 24, 36, 0);
        }

        // Floor tiles: rows shift right going down, then back up filling the right side.
        int rowStartX = 44;
        int rowShift = 5;
        int tileW = getFrameWidth(floorTileFrame);
        int tileH = getFrameHeight(floorTileFrame);

        if (currentTheme == THEME_MODE3)
            rowShift = 3;

        if (currentTheme == 1)
            rowStartX = tileW - 5;

        int y;
        // Each row's rightmost tile starts rowShift px further right than the row above: 5 px, or
        // 3 px for THEME_MODE3.
        for (y = 68; y < 186; y += tileH) {
            for (int x = rowStartX; x >= 0; x -= tileW)
                drawFrame(floorTileFrame, x, y, 24, 0);
            rowStartX += rowShift;
        }

        // The return pass starts at the shift of the last downward row, because rowStartX was
        // already advanced once more after that row. It climbs from the y where the downward pass
        // stopped and stops before 68 plus one tile height.
        int backX = rowStartX - rowShift;
        int minY = 68 + getFrameHeight(floorTileFrame);
        for (; y >= minY; y -= tileH) {
            for (int x = backX; x < 176; x += tileW)
                drawFrame(floorTileFrame, x, y, 36, 0);
            backX -= rowShift;
        }

        drawFrame(cullX, 48, 68, 20, 0);

        drawSelectionCornerMarks(true, false);
        drawSelectionCornerMarks(true, true);

        if (currentTheme == THEME_NORMAL) {
            fillGradientStrip(157, 0, 25, 135, 8764612, 7973553, 8);

            graphics.setColor(7908018);
            graphics.drawLine(151, 0, 151, 68);

            for (int x = 151; x >= 0; x -= 27)
                drawFrame(345, x, 68, 40, 0);

            drawFrame(344, -9, 28, 20, 0);

            int wallX = -7;
            for (int wallY = 68; wallY < 173; wallY += 17) {
                drawFrame(343, wallX, wallY, 20, 0);
                wallX += 4;
            }

            drawFrame(347, 23, 37, 36, 0);
            drawFrame(349, 68, 18, 6, 0);
            drawFrame(349, 95, 22, 6, 0);
            drawFrame(350, 155, 37, 20, 0);
            drawFrame(348, 6, 24, 33, 0);
        } else if (currentTheme == 1) {
            drawFrame(394, -9, 68, 36, 0);
            for (int x = 21; x < 176; x += 25)
                drawFrame(395, x, 68, 36, 0);

            int wallX = -7;
            for (int wallY = 68; wallY < 173; wallY += 17) {
                drawFrame(393, wallX, wallY, 20, 0);
                wallX += 4;
            }

        } else if (currentTheme == THEME_MODE2) {
            drawFrame(375, 19, 72, 36, 0);
            for (int x = 37; x < 176; x += 29)
                drawFrame(376, x, 72, 36, 0);

        } else {
            drawFrame(358, 13, 72, 36, 0);
            for (int x = 25; x < 176; x += 8)
                drawFrame(359, x, 72, 36, 0);
        }

        drawFrame(alpha, 133, 61, 20, 0);

        int topSlot;
        if ((topSlot = findSlot(4, 0)) != emptySlot && !isNewSlotBlinkedOff(topSlot)) {

            int topFrame = lookupShopValue(4, showsPreviousLevel(topSlot) ? levelBeforeUpgrade[topSlot] : toolLevel, 4);
            drawFrame(topFrame, 136, 51, 20, 0);

            if (toolRefilling)
                drawProgressBar(135, 47, ((gameTime - toolRefillStart) << 8) / (toolRefillEnd - toolRefillStart));

            if (topSlot == findSlotAt()) {
                // Badge frames 8..19 are drawn only for values 0..11. A value of 12 or more draws
                // nothing.
                if (firstSparklePhase < 12)
                    drawFrame(8 + firstSparklePhase, 138, 53, 3, 0);

                if (secondSparklePhase < 12)
                    drawFrame(8 + secondSparklePhase, 151, 61, 3, 0);

                drawSelectionTopCornersAndCursor();
            }

            if (toolUses > 0) {
                int elapsed;
                if ((elapsed = gameTime - toolRefillEnd) < 2200) {
                    drawFrame(83 + toolLevel, 136 + getFrameWidth(topFrame), 55, 24, 0);
                    if (elapsed > 1000) {
                        // Coins fly in one after another, every 300 ms.
                        elapsed -= 1000;
                        // After the first 1000 ms, a new coin appears every 300 ms and only the
                        // newest one moves. For example, elapsed 1700 becomes 700, giving 3 coins,
                        // with the third a third of the way from (138, 61) to its place.
                        int coinCount = 1 + elapsed / 300;
                        int coinX = 144;
                        int coinY = 64;
                        for (int i = 0; i < coinCount; i++) {
                            if (i == coinCount - 1) {
                                elapsed %= 300;
                                coinX = 138 + (coinX - 138) * elapsed / 300;
                                coinY = 61 + (coinY - 61) * elapsed / 300;
                            }
                            drawFrame(116, coinX, coinY, 20, 0);

                            // Coins fill two per row: (144, 64), (133, 64), then (147, 70), (136,
                            // 70), and so on, 6 px lower for each pair.
                            if ((i & 1) == 0)
                                coinX -= 11;
                            else {
                                coinX = 147;
                                coinY += 6;
                            }
                        }
                    }
                } else {
                    int coinX = 144;
                    int coinY = 64;
                    for (int i = 0; i < toolUses; i++) {
                        drawFrame(116, coinX, coinY, 20, 0);

                        if ((i & 1) == 0)
                            coinX -= 11;
                        else {
                            coinX = 147;
                            coinY += 6;
                        }
                    }
                }
            }

            if (containsEvent(topSlot))
                drawFrame(118, 147, 55, 3, 0);

            if (topSlot == findSlotAt())
                drawSelectionBottomCorners();
        }

        if (currentTheme == THEME_MODE2) {
            drawFrame(90, 133 + getFrameWidth(alpha) + 1, 61 + getFrameHeight(alpha), 40, 0);
            drawFrame(bitState, 139, 93, 20, 0);
        } else if (currentTheme == THEME_MODE3) {
            drawFrame(90, 133 + getFrameWidth(alpha) - 2, 61 + getFrameHeight(alpha), 40, 0);
            drawFrame(bitState, 138, 93, 20, 0);
        } else {
            drawFrame(90, 133 + getFrameWidth(alpha), 61 + getFrameHeight(alpha), 40, 0);
            drawFrame(bitState, 143, 93, 20, 0);
        }

        for (int col = 0; col < 3; col++) {
            int slot;
            if ((slot = findSlot(1, col)) != emptySlot && !isNewSlotBlinkedOff(slot)) {

                int value = (showsPreviousLevel(slot)) ? levelBeforeUpgrade[slot] : grillLevel[col];

                // Column x positions are 77 for col 0, 50 for col 1 and 104 for col 2, so the
                // middle index is leftmost.
                int colX = 50;
                if (col == 0)
                    colX += 27;
                else if (col == 2)
                    colX += 54;

                int frame = lookupShopValue(1, value, 4);
                drawFrame(grillThemeFrame, colX + 1, 79, 36, 0);
                drawFrame(grillThemeFrame + 1, colX + 7, 88, 36, 0);
                drawFrame(frame, colX, 88, 36, 0);

                if (isGrillBusy(col))
                    drawProgressBar(colX + 4, 41, ((gameTime - grillStartTime[col]) << 8) / (grillReadyTime[col] - grillStartTime[col]));
            }
        }

        // This second pass draws badges, scores and markers only after all three columns' frames
        // are drawn, so a neighbouring column cannot paint over them.
        for (int col = 0; col < 3; col++) {
            int slot;
            if ((slot = findSlot(1, col)) != emptySlot && !isNewSlotBlinkedOff(slot)) {
                int colX = 50;
                if (col == 0)
                    colX += 27;
                else if (col == 2)
                    colX += 54;

                if (slot == findSlotAt()) {
                    if (firstSparklePhase < 12)
                        drawFrame(8 + firstSparklePhase, colX + 3, 43, 3, 0);

                    if (secondSparklePhase < 12)
                        drawFrame(8 + secondSparklePhase, colX + 27, 62, 3, 0);
                    drawSelectionTopCornersAndCursor();
                }

                if (grillItem[col] != noItem) {
                    if (gameTime >= grillReadyTime[col] && gameTime < grillReadyTime[col] + 500) {
                        // The score rises from (-2, -8) to (0, 0) over 500 ms. For example, 250 ms
                        // gives (-1, -4).
                        int riseY = -8 + 8 * (gameTime - grillReadyTime[col]) / 500;
                        int riseX = -2 + 2 * (gameTime - grillReadyTime[col]) / 500;
                        drawFoodItem(grillItem[col], colX + 16 + riseX, riseY + 73, false, -1, false);
                        drawFrame(74 + grillLevel[col], colX + 3, 48, 20, 0);
                    } else
                        drawFoodItem(grillItem[col], colX + 16, 73, false, -1, false);
                }

                if (containsEvent(slot))
                    drawFrame(118, colX + 13 + 2 + 1, 58, 3, 0);

                if (slot == findSlotAt())
                    drawSelectionBottomCorners();
            }
        }

        if (currentTheme == THEME_MODE2)
            drawFrame(titleIcon, 26, 61, 20, 0);
        else
            drawFrame(titleIcon, 23, 61, 20, 0);

        int masterSlot;
        if ((masterSlot = findSlot(6, 0)) != emptySlot && !isNewSlotBlinkedOff(masterSlot)) {

            if (masterSlot == findSlotAt())
                drawSelectionTopCornersAndCursor();

            drawFrame(91, 26, 47, 20, 0);

            // Four frames (92..95) of 200 ms each loop every 800 ms.
            if (freezeActive)
                drawFrame(92 + gameTime % 800 / 200, 30, 56, 20, 0);

            if (containsEvent(masterSlot))
                drawFrame(118, 37, 53, 3, 0);

            if (masterSlot == findSlotAt()) {
                if (firstSparklePhase < 12)
                    drawFrame(8 + firstSparklePhase, 28, 52, 3, 0);
                if (secondSparklePhase < 12)
                    drawFrame(8 + secondSparklePhase, 41, 64, 3, 0);
            }
        }

        // The footer goes above the hero when the hero stands behind the card.
        boolean footerOnTop = false;
        int heroX;
        // Positions are fixed point: (v * 19) >> 18 maps 1 << 18 units to 19 pixels, so playerX
        // 262144 moves the hero 19 px right. The footer goes on top when the 17 px wide hero
        // overlaps the card horizontally and the hero's bottom (heroY + 50) is above the card's
        // vertical middle.
        if ((heroX = 88 + (playerX * 19 >> 18)) + 17 >= 87 && heroX < 87 + getFrameWidth(cardIcon)
                && 93 + (playerY * 19 >> 18) + 50 < 93 + (getFrameHeight(cardIcon) >> 1))
            footerOnTop = true;

        boolean bonusActive = (playerNode == 5) && !walking;

        // Normally the intro animation and slot rows are drawn before the hero, so the hero covers
        // them. When playerNode is 5 and nothing is busy, they are drawn after the hero instead.
        if (bonusActive == false) {
            drawTrash();
            drawFryers();
        }

        if (!footerOnTop)
            drawShelfArea();

        int heroLeft = 88 + (playerX * 19 >> 18);
        int heroY = 93 + (playerY * 19 >> 18);

        int rowY;
        // Rows are 19 px apart from y 56. The left and right panel buttons are redrawn over the
        // hero only when the row lies above heroY + 25.
        if (cursorRow < 4 && cursorColumn >= 1 && (rowY = 56 + cursorRow * 19) < heroY + 25) {
            if (!topCornersDrawn) {
                drawSelectionCornerMarks(false, false);
                drawSelectionTopCornersAndCursor();
            }
            if (rowY + 19 < heroY + 25 && !bottomCornersDrawn) {
                drawSelectionCornerMarks(false, true);
                drawSelectionBottomCorners();
            }
        }

        int heroFrame = playerFrame;

        boolean itemBehind = (heroFrame >= 190 && heroFrame <= 193) || (heroFrame >= 198 && heroFrame <= 201);

        // The hero frame is centred on heroLeft + 8.
        int drawX = heroLeft + 8 - (getFrameWidth(heroFrame) >> 1);
        int itemOffsetX;
        int itemOffsetY;
        if (heroFrame >= 198 && heroFrame <= 201) {
            itemOffsetX = 15;
            itemOffsetY = 15;
        } else if (heroFrame >= 194 && heroFrame <= 197) {
            itemOffsetX = 14;
            itemOffsetY = 16;
        } else {
            itemOffsetX = -2;
            itemOffsetY = 16;
        }

        if (carryingTool) {

            // This moves the item offset 2 px toward the hero: -2 becomes 0, 15 becomes 13, and 14
            // becomes 12.
            if (itemOffsetX < 0)
                itemOffsetX += 2;
            else
                itemOffsetX -= 2;

            // For frames 190..193 and 198..201 the item is drawn first, so the hero covers it. For
            // all other frames it is drawn on top.
            if (itemBehind)
                drawFrame(116, drawX + itemOffsetX, heroY + itemOffsetY, 33, 0);

            // Frame 180 maps to 189; every other frame uses the frame 16 ids later.
            int id = (heroFrame == 180) ? 189 : (heroFrame + 16);
            drawFrame(id, drawX, heroY, 20, 0);

            if (!itemBehind)
                drawFrame(116, drawX + itemOffsetX, heroY + itemOffsetY, 33, 0);
        } else if (heldItem != noItem) {

            if (itemBehind)
                drawFoodItem(heldItem, drawX + itemOffsetX, heroY + itemOffsetY, false, -1, true);

            int id = (heroFrame == 180) ? 189 : (heroFrame + 16);
            drawFrame(id, drawX, heroY, 20, 0);

            if (!itemBehind)
                drawFoodItem(heldItem, drawX + itemOffsetX, heroY + itemOffsetY, false, -1, true);
        } else
            drawFrame(heroFrame, drawX, heroY, 20, 0);

        if (bonusActive == true) {
            drawTrash();
            drawFryers();
        }

        if (footerOnTop)
            drawShelfArea();

        drawFrame(headerIcon, 37, 135, 20, 0);

        for (int col = 0; col < 3; col++) {
            int slot;
            if ((slot = findSlot(2, col)) != emptySlot && !isNewSlotBlinkedOff(slot)) {

                int value = (showsPreviousLevel(slot)) ? levelBeforeUpgrade[slot] : mixerLevel[col];

                // Bottom-row x positions are 95, 64 and 126 for cols 0, 1 and 2.
                int colX = 64;
                if (col == 0)
                    colX += 31;
                else if (col == 2)
                    colX += 62;

                int id = lookupShopValue(2, value, 4);
                drawFrame(id, colX, 136, 20, 0);

                if (slot == findSlotAt()) {

                    // In the bottom row, badges appear only when that column's value equals
                    // noItem.
                    if (mixerItem[col] == noItem) {
                        if (firstSparklePhase < 12)
                            drawFrame(8 + firstSparklePhase, colX + 4, 144, 3, 0);

                        if (secondSparklePhase < 12)
                            drawFrame(8 + secondSparklePhase, colX + 21, 150, 3, 0);
                    }
                    drawSelectionTopCornersAndCursor();
                }

                if (mixerItem[col] != noItem)
                    drawFoodItem(mixerItem[col], colX + 16, 152, false, -1, false);

                if (isMixerBusy(col))
                    drawProgressBar(colX + 7, 153, ((gameTime - mixerStartTime[col]) << 8) / (mixerReadyTime[col] - mixerStartTime[col]));

                if (isMixerBusy(col) || (mixerItem[col] != noItem && gameTime - mixerReadyTime[col] < 500)) {

                    int mixTopping = mixerColor[col];

                    int x = colX + getFrameWidth(id) - 1;
                    int fxY = 136 + (getFrameHeight(id) << 1) / 3;

                    int sinceMixStart = gameTime - mixerStartTime[col];
                    int sinceMixEnd = gameTime - mixerReadyTime[col];
                    int fxFrame;
                    // The effect frame counts 0 to 4 over the 500 ms after mixerStartTime and counts
                    // back from 5 to 0 over the 500 ms after mixerReadyTime. In between it alternates 5
                    // and 6 every 200 ms.
                    if (sinceMixStart >= 0 && sinceMixStart < 500)
                        fxFrame = sinceMixStart / 100;
                    else if (sinceMixEnd >= 0 && sinceMixEnd < 500)
                        fxFrame = (500 - sinceMixEnd) / 100;
                    else
                        fxFrame = 5 + (sinceMixStart + 100) % 400 / 200;

                    drawFrame(fxFrame + 96, x, fxY, 40, 0);

                    // The topping frames (103 + mixTopping * 2, toggling every 200 ms) show only
                    // after the 500 ms start-up and before mixerReadyTime is reached.
                    if (sinceMixStart > 500 && sinceMixEnd <= 0)
                        drawFrame(103 + mixTopping * 2 + sinceMixStart % 400 / 200, x - 17, fxY - 18, 17, 0);
                }

                if (containsEvent(slot))
                    drawFrame(118, colX + 16 + 2, 140, 3, 0);

                if (slot == findSlotAt())
                    drawSelectionBottomCorners();
            }
        }

        if (topCornersDrawn == false) {
            boolean hideLeft = false;
            int selected;
            // The left panel stays hidden while the selected slot is of type 0 and its argument is
            // playable.
            if ((selected = findSlotAt()) != emptySlot && slotTypes[selected] == 0 && isPlayable(slotVariants[selected]))
                hideLeft = true;

            if (!hideLeft) {
                drawSelectionCornerMarks(false, false);
                drawSelectionTopCornersAndCursor();
            }
        }

        if (bottomCornersDrawn == false) {
            drawSelectionCornerMarks(false, true);
            drawSelectionBottomCorners();
        }

        if (!tutorialActive) {
            // The two-line notice stays up for 3000 ms after goalTime. A negative goalTime
            // keeps it off.
            boolean fatigueActive = goalTime >= 0 && gameTime < goalTime + 3000;

            if (levelTime >= levelTimeLimit) {
                int yOff = 0;
                // During the first second past levelTimeLimit the timer slides up: a difference of
                // -500 gives -500 * 29 / 1000 = -14. From -1000 to -2000 the label banner slides
                // down from yOff = h to 0, and after that it stays in place. The banner is not
                // shown while fatigueActive.
                if (levelTimeLimit - levelTime > -1000) {
                    drawTimer(timerBase, (levelTimeLimit - levelTime) * 29 / 1000);
                } else if (!fatigueActive) {
                    int h = getFontHeight(1024) + 6;
                    if (levelTimeLimit - levelTime > -2000)
                        yOff = (2000 + (levelTimeLimit - levelTime)) * h / 1000;

                    int textW = textWidth(1024, labels[65]);
                    int x = 88 - (textW >> 1);
                    int textY = 3 - yOff;

                    graphics.setColor(16767557);
                    graphics.fillRect(x - 2, -yOff, textW + 4, h);

                    graphics.setColor(8388608);
                    graphics.drawRect(x - 2, -yOff, textW + 4, h - 1);

                    textOutlineColor = 16764960;
                    graphics.setColor(8388608);
                    drawText(1024, labels[65], x, textY, 20);
                }
            } else {
                int yOff = 0;
                // Before levelTime reaches 1000 the timer slides in from -29 to 0. For example,
                // levelTime 500 gives -14.
                if (levelTime < 1000)
                    yOff = -((1000 - levelTime) * 29) / 1000;
                drawTimer(timerBase, yOff);
            }

            if (fatigueActive) {
                int upperLineW = textWidth(1024, labels[316]);
                int lowerLineW = textWidth(1024, labels[317]);
                int widerLineW = (upperLineW >= lowerLineW) ? upperLineW : lowerLineW;

                int h = 2 * getFontHeight(1024);
                // The box is the wider of the two lines plus a quarter. For example, 80 px gives
                // 100 px.
                drawBox(88, h >> 1, widerLineW * 5 / 4, h);

                textOutlineColor = 16776192;
                graphics.setColor(1014754);
                drawText(1024, labels[316], 88, 0, 17);
                drawText(1024, labels[317], 88, getFontHeight(1024), 17);

                int lineW = textWidth(1024, labels[317]);
                drawFrame(120, 88 - lineW / 2 - 4, getFontHeight(0), 24, 0);
                drawFrame(120, 88 + lineW / 2 + 4, getFontHeight(0), 20, 0);
            }
        }

    }

    /**
     * 在当前选中格的角上绘制标记
     *
     * @param styleOnePass 为 true 时只绘制样式 1 的标记，否则只绘制样式 2 的标记
     * @param lowerCorners 为 true 时绘制下方两角，否则绘制上方两角
     */
    private static void drawSelectionCornerMarks(boolean styleOnePass, boolean lowerCorners) {
        // All corner markers and the cursor are suppressed while tutorialActive and canAdvance are
        // both set.
        if (tutorialActive && canAdvance) {
            return;
        }
        // Cell origin for (cursorRow, cursorColumn): rows are 19 tall and each row shifts right by 4
        // plus row*col/2. For example, row 2, tab 1 gives x = 18+8+1+28 = 55 and y = 94.
        int x = 18 + (cursorRow << 2) + cursorRow * cursorColumn / 2 + cursorColumn * 28;
        int y = 56 + cursorRow * 19;
        int style;
        // Tabs 1..3 use style 1 on rows 0, 1 and 3, and style 2 elsewhere. Row 2 of tab 2 follows
        // styleOnePass, so its markers are drawn in both passes.
        if (cursorColumn >= 1 && cursorColumn <= 3) {
            if (cursorRow == 3 || cursorRow == 1 || cursorRow == 0) {
                style = 1;
            } else if (cursorRow == 2) {
                if (cursorColumn == 2) {
                    style = styleOnePass ? 1 : 2;
                } else {
                    style = 2;
                }
            } else {
                style = 2;
            }
        } else {
            style = 2;
        }
        if (styleOnePass && style != 1) {
            return;
        }
        if (!styleOnePass && style == 1) {
            return;
        }
        int slot = findSlotAt();
        int slotType = slot >= 0 ? slotTypes[slot] : -1;
        // Slots of type 2, 3 and 4 never get corner markers.
        if (slotType == 2 || slotType == 4 || slotType == 3) {
            return;
        }
        int offset = style == 2 ? 2 : 12;
        if (!lowerCorners) {
            if (cursorRow != 1 || cursorColumn != 4) {
                if (style == 1) {
                    drawFrame(cornerMarkerFrame, x - cornerMarkerOffset, offset + y - cornerMarkerOffset, 20, 0);
                    drawFrame(cornerMarkerFrame + 1, x + cornerMarkerOffset + 30, offset + y - cornerMarkerOffset, 24, 0);
                } else {
                    drawFrame(140, x - cornerMarkerOffset, offset + y - cornerMarkerOffset, 20, 0);
                    drawFrame(141, x + cornerMarkerOffset + 30, offset + y - cornerMarkerOffset, 24, 0);
                }
            }
        } else {
            int lowerX = 18 + (cursorRow + 1 << 2) + (cursorRow + 1) * cursorColumn / 2 + cursorColumn * 28;
            int lowerY = 56 + (cursorRow + 1) * 19;
            if (style == 1) {
                drawFrame(cornerMarkerFrame + 2, lowerX - cornerMarkerOffset - 1, offset + lowerY + cornerMarkerOffset, 36, 0);
                drawFrame(cornerMarkerFrame + 3, lowerX + cornerMarkerOffset + 30, offset + lowerY + cornerMarkerOffset, 40, 0);
            } else {
                drawFrame(142, lowerX - cornerMarkerOffset, offset + lowerY + cornerMarkerOffset, 36, 0);
                drawFrame(143, lowerX + cornerMarkerOffset + 30, offset + lowerY + cornerMarkerOffset, 40, 0);
            }
        }
    }

    private static void drawSelectionTopCornersAndCursor() {
        if (tutorialActive && canAdvance) {
            return;
        }
        drawSelectionTopCorners(true);
    }

    /**
     * 绘制选中格上方两角的标记
     *
     * @param withCursor 是否同时绘制游标
     */
    private static void drawSelectionTopCorners(boolean withCursor) {
        if (tutorialActive && canAdvance) {
            return;
        }
        drawFrame(136, 18 + (cursorRow << 2) + cursorRow * cursorColumn / 2 + cursorColumn * 28 - cornerMarkerOffset, 56 + cursorRow * 19 - cornerMarkerOffset, 20, 0);
        // The right corner sits at the next column's origin, so it tracks the slant of the row.
        drawFrame(137, 18 + (cursorRow << 2) + cursorRow * (cursorColumn + 1) / 2 + (cursorColumn + 1) * 28 + cornerMarkerOffset, 56 + cursorRow * 19 - cornerMarkerOffset, 24, 0);
        if (withCursor) {
            drawCursor();
        }
        topCornersDrawn = true;
    }

    /**
     * 绘制选中格下方两角的标记
     */
    private static void drawSelectionBottomCorners() {
        if (tutorialActive && canAdvance) {
            return;
        }
        // The bottom corners use row cursorRow+1 as the lower edge of the cell.
        drawFrame(138, 18 + (cursorRow + 1 << 2) + (cursorRow + 1) * cursorColumn / 2 + cursorColumn * 28 - cornerMarkerOffset, 56 + (cursorRow + 1) * 19 + cornerMarkerOffset, 36, 0);
        drawFrame(139, 18 + (cursorRow + 1 << 2) + (cursorRow + 1) * (cursorColumn + 1) / 2 + (cursorColumn + 1) * 28 + cornerMarkerOffset, 56 + (cursorRow + 1) * 19 + cornerMarkerOffset, 40, 0);
        bottomCornersDrawn = true;
    }

    /**
     * 绘制游标
     */
    private static void drawCursor() {
        if (tutorialActive && canAdvance) {
            return;
        }
        // On tab 0 the cursor is offset by (6,-4) instead of (12,8).
        int offsetX = 12;
        int offsetY = 8;
        if (cursorColumn == 0) {
            offsetX -= 6;
            offsetY -= 12;
        }
        drawFrame(125, 18 + (cursorRow << 2) + cursorRow * cursorColumn / 2 + cursorColumn * 28 + offsetX, 56 + cursorRow * 19 + offsetY, 40, 0);
    }

    /**
     * 闪烁阶段结束后取消该位置的激活状态，并在其中心生成 10 个粒子
     */
    private static boolean isBlinking(int index) {
        // Timeline of the hidden phases, where a true result hides the slot: under 1000 it is
        // hidden in 250-tick halves, from 1000 to 2000 in 125-tick quarters, and from 2000 to 3000
        // every other 100 ticks. From 3000 on, the slot is deactivated once and then stays hidden
        // through the check above.
        if (!upgradeBlinking[index]) {
            return true;
        }
        int tick = levelTime;
        // After more than 150 idle ticks, the first 2000 ticks follow inGamePaintCount parity instead of the
        // timeline.
        if (animTick > 150 && levelTime < 2000) {
            if (inGamePaintCount % 2 == 0) {
                return true;
            }
            return false;
        }
        if (tick < 1000) {
            if (tick > 250 && tick < 500 || tick > 750 && tick < 1000) {
                return true;
            }
            return false;
        }
        if (levelTime < 2000) {
            tick -= 1000;
            if (tick > 125 && tick < 250 || tick > 375 && tick < 500 || tick > 625 && tick < 750 || tick > 875 && tick < 1000) {
                return true;
            }
            return false;
        }
        if (levelTime < 3000) {
            if (levelTime / 100 % 2 == 1) {
                return true;
            }
            return false;
        }
        // Clearing the flag first means the particle burst happens only once for each activation.
        upgradeBlinking[index] = false;
        int centerX = 18 + (slotGridRow(index) << 2) + slotGridRow(index) * slotGridColumn(index) / 2 + slotGridColumn(index) * 28 + 14;
        int centerY = 56 + slotGridRow(index) * 19 + 9;
        for (int particle = 0; particle < 10; ++particle) {
            // Speed is 80..139, so the modulo below never divides by zero.
            int speed = 80 + nextPositiveRandom() % 60;
            int horizontal = nextPositiveRandom() % speed;
            // The vertical part is half of the remaining magnitude. For speed 100 and horizontal
            // 60, that is sqrt(6400)/2 = 40, and horizontal then becomes 480.
            int vertical = isqrt(speed * speed - horizontal * horizontal) >> 1;
            horizontal <<= 3;
            // Bit 1 picks the horizontal sign and bit 0 the vertical sign, giving one of four
            // quadrants.
            int signs = nextPositiveRandom();
            if ((signs & 2) == 0) {
                horizontal = -horizontal;
            }
            if ((signs & 1) == 0) {
                vertical = -vertical;
            }
            spawnParticle(centerX, centerY, horizontal, vertical, 3000, 8);
        }
        return true;
    }

    private static boolean isNewSlotBlinkedOff(int index) {
        // isBlinking runs last, so its deactivation side effect only fires for an active, empty
        // slot; showsPreviousLevel does the same for occupied slots.
        if (levelBeforeUpgrade[index] == -1 && upgradeBlinking[index] && !isBlinking(index)) {
            return true;
        }
        return false;
    }

    private static boolean showsPreviousLevel(int index) {
        if (upgradeBlinking[index] && levelBeforeUpgrade[index] != -1 && !isBlinking(index)) {
            return true;
        }
        return false;
    }

    private static void drawCustomers() {
        int selectedIndex = -1;
        // Index 3 maps to row 2 and index 0 to row 5, so lower rows are drawn over upper ones.
        for (int index = 3; index >= 0; --index) {
            int slot;
            if ((slot = findSlot(0, index)) != emptySlot) {
                if (slotStates[index] != 0) {
                    int baseX = 18 + (5 - index << 2) + 0 / 2;
                    int baseY = 56 + (5 - index) * 19;
                    if (slotStates[index] != 5 && slotStates[index] != 6) {
                        int anchorY = baseY - 12;
                        int anchorX = baseX - 8;
                        int frame;
                        // cardData holds 8 shorts per card, and entry 7 is its frame; -1 means the
                        // card has no frame.
                        if ((frame = cardData[(slotCards[index] << 3) + 7]) == -1) {
                            // 向后查找有图块且不在 24..27 之间的卡
                            int card = slotCards[index];
                            int tries = 0;
                            while (cardData[(card << 3) + 7] == -1 || card >= 24 && card <= 27) {
                                // Card numbers wrap from 39 back to 0.
                                if (++card > 39) {
                                    card = 0;
                                }
                                if (++tries > 40) {
                                }
                            }
                            frame = cardData[(card << 3) + 7];
                        }
                        if (customerPatience(index, gameTime) < 24 && slotStates[index] < 4) {
                            frame += 2;
                        } else if (slotStates[index] == 2) {
                            ++frame;
                        }

                        int frameY = anchorY - getFrameHeight(frame) / 2;
                        int frameX = anchorX - getFrameWidth(frame);
                        if (frameX < 0) {
                            frameX = 0;
                        }

                        if (slotCards[index] >= 24 && slotCards[index] <= 27) {
                            // 在 -3..3 之间上下浮动
                            int phase = gameTime % 4000;
                            // This is a triangle wave with a 4000-tick period: +3 at phase 0, 0 at
                            // 1000, -3 at 2000, and back to +3 at 4000.
                            int bob = phase > 2000 ? -3 + (phase - 2000) * 3 / 1000 : -3 + (2000 - phase) * 3 / 1000;
                            if (bob > 3) {
                                bob = 3;
                            }
                            if (bob < -3) {
                                bob = -3;
                            }
                            frameY += bob;
                        }
                        drawFrame(frame, frameX, frameY, 20, 0);
                    }

                    // The cursor is drawn here only for items that drawCustomerBubble will not draw,
                    // because drawCustomerBubble draws its own cursor.
                    if (slot == findSlotAt()) drawSelectionTopCorners(!isPlayable(index));
                    if (slotStates[index] != 6) {
                        int left = 18 + (5 - index - 1 << 2) + 0 / 2;
                        int top = 56 + (5 - index - 1) * 19;
                        // This is the centre of the cell one row above the item's row, taken as
                        // the midpoint between columns 0 and 1.
                        int centerY = top + (56 + (5 - index) * 19 - top >> 1);
                        int centerX = left + (18 + (5 - index - 1 << 2) + (5 - index - 1) / 2 + 28 - left >> 1);
                        if (slotStates[index] == 4) {
                            // Digits are shown until fewer than 1000 ticks remain before
                            // slotTimers[index], and frame 124 is shown after that.
                            if (slotTimers[index] - gameTime > 1000) {
                                drawFoodItem(slotOrders[index], centerX + 4, centerY + 11, false, -1, false);
                            } else {
                                drawFrame(124, centerX + 4, centerY, 3, 0);
                            }
                            if (containsEvent(slot)) drawFrame(118, centerX, centerY, 20, 0);
                        } else if (slotStates[index] == 5) {
                            drawFrame(115, centerX + 4, centerY, 3, 0);
                            if (containsEvent(slot)) drawFrame(118, centerX, centerY, 20, 0);
                        }
                    }
                    if (slot == findSlotAt()) drawSelectionBottomCorners();
                }
                if (isPlayable(index)) {
                    // 选中的一项留到最后绘制，使其位于最上层
                    if (slot == findSlotAt()) {
                        selectedIndex = index;
                    } else {
                        drawCustomerBubble(index, false);
                    }
                }
            }
        }
        if (selectedIndex >= 0) {
            drawCustomerBubble(selectedIndex, true);
        }

        // Drawn after the items so that the cursor stays on top.
        if (cursorColumn == 1 && cursorRow > 0) {
            drawCursor();
        }
    }

    /**
     * 该位置的状态不是 2、5、6 时返回 true
     *
     * @param index 位置
     * @return 是否需要绘制该位置的物品
     */
    private static boolean isPlayable(int index) {
        int state;
        return (state = slotStates[index]) != 5 && state != 6 && state != 2;
    }

    /**
     * 绘制一个位置的物品
     *
     * @param index    位置
     * @param selected 是否为选中项，选中项使用大号图块
     */
    private static void drawCustomerBubble(int index, boolean selected) {
        // Items in state 1 appear only 800 ticks after patienceStart[index].
        if (slotStates[index] == 3 || slotStates[index] == 1 && gameTime > patienceStart[index] + 800) {
            int left = 18 + (5 - index - 1 << 2) + 0 / 2;
            int top = 56 + (5 - index - 1) * 19;
            int centerY = top + (56 + (5 - index) * 19 - top >> 1);
            int x = left + (18 + (5 - index - 1 << 2) + (5 - index - 1) / 2 + 28 - left >> 1);
            // Each index is raised 3 more pixels.
            int y = centerY - index * 3;
            int alpha = customerPatience(index, gameTime);
            boolean showBar = true;
            if (alpha < 24) {
                // Below alpha 24, the bar blinks and is visible for ticks 257..511 of every 512.
                showBar = gameTime % 512 > 256;
            }
            int slot = findSlot(0, index);
            int cursorX;
            int cursorY;
            int background;
            int markX;
            int markY;
            if (selected) {
                cursorX = x - 10;
                cursorY = y - 17;
                background = 176;
                drawFrame(176, x, y, 3, 0);
                if (showBar) {
                    // The bar width scales with 255-alpha. For example, alpha 0 gives 46*255>>8 =
                    // 45, and alpha 255 gives 0.
                    drawFrameBottom(x, y + 23, 46 * (255 - alpha) >> 8, 177);
                }
                markX = x + 29 - 4;
                markY = y - 23 + 4;
                x += 6;
            } else {
                cursorX = x - 6;
                cursorY = y - 12;
                background = 174;
                drawFrame(174, x, y, 3, 0);
                if (showBar) {
                    drawFrameBottom(x, y + 16, 32 * (255 - alpha) >> 8, 175);
                }
                markX = x + 20;
                markY = y - 16;
                x += 4;
            }

            setClipRect(0, 0, 176, 208);
            if (slotStates[index] == 3) {
                drawFoodItem(slotOrders[index], x, y + getFrameHeight(background) * 5 / 16, selected, slotDeadlines[index], false);
            } else if (slotStates[index] == 1) {
                if (selected) drawFrame(179, x, y, 3, 0);
                else drawFrame(178, x, y, 3, 0);
            }

            if (slot == findSlotAt()) {
                drawFrame(125, cursorX, cursorY, 40, 0);
                topCornersDrawn = true;
            }

            if (containsEvent(slot)) drawFrame(118, markX, markY, 24, 0);
        }
    }

    /**
     * 按表绘制最多两层图块，每层向上叠放
     *
     * @param id           表中的序号
     * @param x            X坐标
     * @param y            Y坐标
     * @param large        是否使用大号图块
     * @param revealStart  起始时间，不小于 0 时各层每隔 1000 依次显示；小于 0 时全部立即显示
     * @param withUnderlay 是否先在底部绘制 117 号图块
     */
    private static void drawFoodItem(int id, int x, int y, boolean large, int revealStart, boolean withUnderlay) {
        // Each layer's level variant and each bonus push the reveal time back by 1000. For
        // revealStart 5000 with no bonuses, layer 0 gains its level after 6000, layer 1 appears from
        // 7000, and layer 1 gains its level after 8000.
        int revealTime = revealStart + 1000;
        if (withUnderlay) drawFrame(117, x, y + 2, 33, 0);
        for (int layer = 0; layer < 2; ++layer) {
            int piece;
            // The table holds two entries per id, at id*2+layer, and drawing stops at the first
            // empty entry.
            if ((piece = itemBase[(id << 1) + layer]) == -1) return;
            int baseFrame;
            if (layer == 0) {
                if (large) {
                    baseFrame = 222;
                } else {
                    baseFrame = 223;
                }
            } else if (layer == 1) {
                if (large) {
                    baseFrame = 223;
                } else {
                    baseFrame = 224;
                }
            } else {
                baseFrame = layer + 224;
            }
            // The frame is the size base plus 15 per piece plus 3 per level step; level -1 adds
            // nothing.
            int frame = baseFrame + piece * 15;
            int level;
            if ((revealStart < 0 || gameTime > revealTime) && (level = itemTopping[(id << 1) + layer]) != -1) {
                frame += (level + 1) * 3;
            }

            revealTime += 1000;
            // These computed indices are redirected to frames 22..25.
            if (frame == 238) frame = 24;
            else if (frame == 244) frame = 25;
            else if (frame == 222) frame = 22;
            else if (frame == 225) frame = 23;
            drawFrame(frame, x, y, 33, 0);
            int bonus;
            if ((bonus = bonusPieces[(id << 1) + layer]) != -1) {
                if (revealStart < 0 || gameTime > revealTime) {
                    int bonusBase;
                    if (large) {
                        bonusBase = 303;
                    } else {
                        bonusBase = 299;
                    }
                    int bonusFrame;
                    if ((bonusFrame = bonusBase + bonus) == 303) bonusFrame = 26;
                    drawFrame(bonusFrame, x, y - (getFrameHeight(frame) << 1) / 3, 33, 0);
                }
                revealTime += 1000;
            }
            // The next layer is stacked half a frame height higher.
            y -= getFrameHeight(frame) >> 1;
            if (revealStart >= 0 && gameTime < revealTime) {
                break;
            }
        }
    }

    /**
     * 绘制画面下方界面
     */
    private static void drawShelfArea() {
        drawFrame(cardIcon, 87, 93, 20, 0);
        if (cursorRow == 2 && cursorColumn == 2) {
            drawSelectionCornerMarks(false, false);
            drawSelectionTopCornersAndCursor();
        }

        int slot;
        if ((slot = findSlot(7, 0)) != emptySlot && !isNewSlotBlinkedOff(slot)) {
            drawFrame(122, 93, 88, 20, 0);
            if (shelfHasItem()) {
                drawFoodItem(shelfItem, 104, 100, false, -1, false);
            }
            if (containsEvent(slot)) drawFrame(118, 105, 92, 3, 0);
            if (slot == findSlotAt()) {
                // Badge frames exist only for values 0..11, which are frames 8..19.
                if (firstSparklePhase < 12) drawFrame(8 + firstSparklePhase, 95, 90, 3, 0);
                if (secondSparklePhase < 12) drawFrame(8 + secondSparklePhase, 111, 96, 3, 0);
            }
        }
    }

    private static void drawFryers() {
        for (int index = 0; index < 2; ++index) {
            int slot;
            if ((slot = findSlot(3, index)) != emptySlot && !isNewSlotBlinkedOff(slot)) {
                int x = 153;
                int y = 115;
                // Slot 0 sits 22 pixels higher and 7 pixels further left than slot 1.
                if (index == 0) {
                    y -= 22;
                    x -= 7;
                }

                int frame;
                drawFrame(frame = lookupShopValue(3, showsPreviousLevel(slot) ? levelBeforeUpgrade[slot] : fryerLevel[index], 4), x, y, 20, 0);
                if (slot == findSlotAt()) {
                    if (fryerItem[index] == noItem) {
                        if (firstSparklePhase < 12) drawFrame(8 + firstSparklePhase, x + 4, y + 3, 3, 0);
                        if (secondSparklePhase < 12) drawFrame(8 + secondSparklePhase, x + 23, y + 19, 3, 0);
                    }
                    drawSelectionTopCornersAndCursor();
                }

                if (fryerItem[index] != noItem) {
                    drawFoodItem(fryerItem[index], x + 12, y + 14, false, -1, false);
                }
                if (isFryerBusy(index)) {
                    // Progress is elapsed time over total duration in 1/256ths. For example, start
                    // 1000, end 3000 and time 2000 give 128. End and start must differ.
                    drawProgressBar(x + 3, y + 17, (gameTime - fryerStartTime[index] << 8) / (fryerReadyTime[index] - fryerStartTime[index]));
                }

                // The icon stays for 400 ticks after the end, but only when the assignment differs
                // from noItem.
                if (isFryerBusy(index) || fryerItem[index] != noItem && gameTime - fryerReadyTime[index] < 400) {
                    x += getFrameWidth(frame) / 2;
                    y -= getFrameHeight(frame) / 2 - 2;
                    int sinceStart = gameTime - fryerStartTime[index];
                    int sinceEnd = gameTime - fryerReadyTime[index];
                    // The first 400 ticks after the start show steps 0 and 1, the 400 ticks after
                    // the end count down 2, 1, 0, and otherwise steps 2 and 3 alternate every 200
                    // ticks. These are frames 111..114.
                    int step = sinceStart >= 0 && sinceStart < 400 ? sinceStart / 200 : (sinceEnd >= 0 && sinceEnd < 400 ? (400 - sinceEnd) / 200 : 2 + sinceStart % 400 / 200);
                    drawFrame(step + 111, x, y, 17, 0);
                }
                if (containsEvent(slot)) drawFrame(118, x + 13 + 2, y + 11 - 4, 3, 0);
                if (slot == findSlotAt()) {
                    drawSelectionBottomCorners();
                }
            }
        }
    }

    private static void drawTrash() {
        if (gameTime >= trashTime && gameTime < trashTime + 1000) {
            // 图块沿抛物线移动
            int elapsed = gameTime - trashTime;
            int startX = 88 + pathData[10];
            int startY = 93 + pathData[11];
            int endX = 174;
            if (playerFrame >= 198 && playerFrame <= 201) {
                startX += 15;
                startY += 15;
                endX -= 10;
            } else {
                startX -= 2;
                startY += 16;
                endX += 6;
            }
            // This is a parabola over 1000 ticks. The quadratic term dips to -31 at 250, returns
            // to 0 at 500 and reaches +250 at 1000, added to a linear descent toward y=80.
            int offsetY = elapsed * (80 - startY) / 1000 + (elapsed * elapsed - elapsed * 1000 / 2) / 2000;
            int offsetX = (endX - startX) * elapsed / 1000;
            // The piece is drawn only until it falls 20 pixels below y=80.
            if (offsetY <= 80 - startY + 20) {
                // During the flight, drawing is clipped to the top 93 rows.
                setClipRect(0, 0, 176, 93);
                if (trashItem != noItem) {
                    drawFoodItem(trashItem, startX + offsetX, startY + offsetY, false, -1, false);
                } else {
                    drawFrame(116, startX + offsetX, startY + offsetY, 3, 0);
                }
                setClipRect(0, 0, 176, 208);
                drawFrame(89, 143, 93, 36, 0);
            }
        }

        int slot;
        if (containsEvent(slot = findSlot(5, 0))) drawFrame(118, 156, 77, 3, 0);

        if (slot == findSlotAt()) {
            if (firstSparklePhase < 12) drawFrame(8 + firstSparklePhase, 146, 77, 3, 0);
            if (secondSparklePhase < 12) drawFrame(8 + secondSparklePhase, 161, 81, 3, 0);
        }
    }

    /**
     * 绘制进度条
     *
     * @param x        X坐标
     * @param y        Y坐标
     * @param progress 进度，256 为满
     */
    private static void drawProgressBar(int x, int y, int progress) {
        drawFrame(123, x, y, 20, 0);

        graphics.setColor(10482910);
        // A full value of 256 fills 17 pixels, and 128 fills 8.
        graphics.fillRect(x + 1, y + 1, progress * 17 >> 8, 2);
    }

    /**
     * 绘制渐变色矩形（自上而下）
     *
     * @param x         X坐标
     * @param y         Y坐标
     * @param width     宽度
     * @param height    高度
     * @param fromColor 起始颜色
     * @param toColor   结束颜色
     * @param steps     渐变步数
     */
    private static void fillGradientRect(int x, int y, int width, int height, int fromColor, int toColor, int steps) {
        if (height <= 0) {
            return;
        } else {
            // Clamping steps to at least 1 avoids division by zero, and clamping to at most height
            // keeps every band at least one row tall.
            if (steps <= 0) {
                steps = 1;
            }

            if (steps > height) {
                steps = height;
            }

            // Any leftover rows go to the last band. For example, height 10 with 4 steps gives
            // bands of 2 rows at weights 0, 64 and 128, then 4 rows of pure toColor.
            int bandHeight = height / steps;
            int weightStep = 256 / steps;
            int bottom = y + height;
            int weight = 0;

            for (int band = 0; band < steps - 1; ++band) {
                // Red and blue are blended in one multiply because each 8-bit channel times a
                // weight of at most 256 stays within 16 bits, so they never carry into each other;
                // the masks then keep each channel's high byte, and the shift by 8 divides by 256.
                graphics.setColor(((fromColor & 0xff00ff) * (256 - weight) + (toColor & 0xff00ff) * weight & ~0xff00ff
                        | (fromColor & 0xff00) * (256 - weight) + (toColor & 0xff00) * weight & 0xff0000) >> 8);
                graphics.fillRect(x, y, width, bandHeight);
                y += bandHeight;
                weight += weightStep;
            }

            graphics.setColor(toColor);
            graphics.fillRect(x, y, width, bottom - y);
        }
    }

    /**
     * 绘制渐变色条纹（自左而右，从画面顶部开始）
     *
     * @param x         X坐标
     * @param y         Y坐标（未使用）
     * @param width     宽度
     * @param height    高度
     * @param fromColor 起始颜色
     * @param toColor   结束颜色
     * @param steps     渐变步数
     */
    private static void fillGradientStrip(int x, int y, int width, int height, int fromColor, int toColor, int steps) {
        if (width <= 0) {
            return;
        } else {
            if (steps <= 0) {
                steps = 1;
            }

            // Steps are clamped to the range 1..width so that bandWidth never becomes zero.
            if (steps > width) {
                steps = width;
            }

            int bandWidth = width / steps;
            int weightStep = 256 / steps;
            int right = x + width;
            int weight = 0;

            for (int band = 0; band < steps - 1; ++band) {
                graphics.setColor(((fromColor & 0xff00ff) * (256 - weight) + (toColor & 0xff00ff) * weight & ~0xff00ff
                        | (fromColor & 0xff00) * (256 - weight) + (toColor & 0xff00) * weight & 0xff0000) >> 8);
                graphics.fillRect(x, 0, bandWidth, height);
                x += bandWidth;
                weight += weightStep;
            }

            graphics.setColor(toColor);
            graphics.fillRect(x, 0, right - x, height);
        }
    }

    private static void drawBackground(int x, int y, int w, int h,
                                        int fromColor, int toColor, int steps) {

        int cX, cY;
        int amount;

        setClipRect(0, 0, 176, 208);

        // set draw color to original color
        graphics.setColor(fromColor);
        fillTriangle(0, 0, 30, 0, 0, 35);
        amount = 21;
        cX = 29;
        cY = 34;

        // gradually mix colors
        for (int i = 0; i < 10; i++) {
            // Red and blue are blended together under the 0xff00ff mask and green alone, each
            // weighted out of 256, then shifted down 8. With amount 128, black to white gives
            // 0x7f7f7f. Across the loop amount runs 21, 42 … 210, so the last band is still short
            // of toColor.
            graphics.setColor(
                    ((((fromColor & 0xff00ff) * (256 - amount) + (toColor & 0xff00ff) * amount) & 0xff00ff00) | (((fromColor & 0x00ff00) * (256 - amount) + (toColor & 0x00ff00) * amount) & 0x00ff0000)) >> 8);

            fillTriangle(176, 0 - 208 * (176 - cX) / 176, 0 - 176 * (208 - cY) / 208, 208, 176, 208);

            cX += 29;
            cY += 34;
            amount += 21;
        }

        // set draw color to final color
        graphics.setColor(toColor);
        fillTriangle(176, 0 - 208 * (176 - cX) / 176, 0 - 176 * (208 - cY) / 208, 208, 176, 208);
        setClipRect(0, 0, 176, 208);
    }

	// returns width of given number
	private static int measureNumber(int n, int base)
	{
		int width=0;// Width

		// A do-while so that 0 still yields one digit. 305 uses frames base+5, base+0 and base+3.
		do
		{
			width+=getFrameWidth(base+n%10);

		}
		while((n/=10)>0);

		return(width);
	}

	// draws given number.
	private static void drawNumber(int n, int x, int y, int base, int align, int extraFrame)
	{
		int w=measureNumber(n, base);

		if(extraFrame>=0)
			w+=getFrameWidth(extraFrame);

		// digits are drawn right to left, so move x to the right edge
		if(align==(Graphics.HCENTER|Graphics.VCENTER)||align==(Graphics.BOTTOM|Graphics.HCENTER)||align==(Graphics.TOP|Graphics.HCENTER))
			x+=w>>1;
		else if(align==(Graphics.VCENTER|Graphics.LEFT)||align==(Graphics.BOTTOM|Graphics.LEFT)||align==(Graphics.TOP|Graphics.LEFT))
			x+=w;

		if(align==(Graphics.HCENTER|Graphics.VCENTER)||align==(Graphics.VCENTER|Graphics.LEFT)||align==(Graphics.VCENTER|Graphics.RIGHT))
			y-=getFrameHeight(base)>>1;
		else if(align==(Graphics.BOTTOM|Graphics.HCENTER)||align==(Graphics.BOTTOM|Graphics.LEFT)||align==(Graphics.BOTTOM|Graphics.RIGHT))
			y-=getFrameHeight(base);

		do
		{
			drawFrame(base+(n%10), x, y, Graphics.TOP|Graphics.RIGHT, 0);
			x-=getFrameWidth(base+(n%10));

		}
		while((n/=10)>0);

		if(extraFrame>=0)
			drawFrame(extraFrame, x, y, Graphics.TOP|Graphics.RIGHT, 0);
	}

	// draw timer clock at x,y position
	private static void drawTimer(int x, int y)
	{
		drawFrame(313, x, y, Graphics.TOP|Graphics.LEFT, 0);

		// The share levelTime/levelTimeLimit of a full turn is rounded to the nearest 15 degrees, then
		// taken from 90. A quarter of levelTimeLimit gives 90, so arc 0. A levelTimeLimit of 0 is treated as
		// no progress, so arc stays 90.
		int arc=90-(((levelTimeLimit!=0)?(levelTime*360)/levelTimeLimit:0)+8)/15*15;
		// The result can go down to -270. Wrapping keeps arc in 0..359 so the quadrant tests and
		// the arc%90 switch below only see multiples of 15 in that range.
		if(arc<0)
			arc+=360;

		int timerFrame=-1;
		int animation=0;

		// The quadrant is passed to drawFrame as the transform, so one set of hand frames serves
		// all four quadrants.
		if(arc>270)
			animation=1;
		else if(arc>=180)
			animation=2;
		else if(arc>90)
			animation=3;

		if(arc==90||arc==270)
			timerFrame=320;
		else
			switch(arc%90)
			{
			case 0:
				timerFrame=314;
				break;
			case 15:
				timerFrame=315;
				break;
			case 30:
				timerFrame=316;
				break;
			case 45:
				timerFrame=317;
				break;
			case 60:
				timerFrame=318;
				break;
			case 75:
				timerFrame=319;
				break;
			}

		// The 7-pixel shifts move the hand's anchor into the quadrant it points at.
		if(arc==0||arc>=270)
			y+=7;
		else if(arc>=180)
		{
			y+=7;
			x-=7;
		}
		else if(arc>90)
			x-=7;

		drawFrame(timerFrame, x+14-1, y+6, Graphics.TOP|Graphics.LEFT, animation);
	}

	// draw only the lowest height rows of a bottom-anchored frame.
	private static void drawFrameBottom(int x, int y, int height, int frame)
	{
		// Clipping to the band of height pixels above y shows only the lower part of the
		// bottom-anchored frame. The full-screen clip is restored afterwards.
		setClipRect(0, y-height, 176, height);
		drawFrame(frame, x, y, Graphics.HCENTER|Graphics.BOTTOM, 0);
		setClipRect(0, 0, 176, 208);
	}

	// initialise menu information
	private static void openGameOverlay(int index, int param)
	{
		dialogKind=index;
		dialogSelection=0;
		dialogSlot=param;
		lastConfirmTime=gameTime;

		if(index==4)
		{
			layoutTextBox(1024, labels[319], 0, 0, 176, 208, 11, 11, 15, true);
			dialogCloseTime=gameTime+3000;
		}
		else if(index==7)
		{
			layoutTextBox(1024, labels[64], 0, 0, 176, 208, 11, 11, 15, true);
			dialogCloseTime=gameTime+3000;
		}
		else if(index==5)
		{
			layoutTextBox(1024, labels[318], 0, 0, 176, 208, 11, 11, 15, true);
			dialogCloseTime=gameTime+2500;
		}
		else if(index==6)
		{
            String str = lives > 2 ? replacePlaceholder(labels[139], lives - 1 + "", 1) : labels[140];
			layoutTextBox(1024, str, 0, 0, 176, 208, 11, 11, 15, true);
			dialogCloseTime=gameTime+2500;
		}
		else if(index==3)
		{
			param=slotVariants[param];
			// A card at level -1 offers one choice, and any other level offers level+2. One extra
			// cell is added for the closing icon.
			int choiceCount=(fryerExtraLevel[param]==-1)?1:(2+fryerExtraLevel[param]);
			dialogCellCount=choiceCount+1;
			// Icons are 16 pixels apart. The row is centred in the 90-wide box by shifting 8
			// pixels per missing icon: 3 icons start at 78.
			dialogFirstCellX=(((5-dialogCellCount)<<4)>>1)+62;
			dialogCellHeight=18;
			dialogCloseTime=-1;
		}
		else
		{
			dialogCellCount=5;
			dialogFirstCellX=62;
			dialogCellHeight=16;
			dialogCloseTime=-1;
		}
	}

	// check if the shown state has timed out; returns true once it has been closed
	private static boolean checkStateTimeout()
	{
		if(gameTime>dialogCloseTime)
		{
			// State 5 does not close on timeout. It chains to state 6 or 7, which is why false is
			// returned here.
			if(dialogKind==5)
			{
                if(lives<=1)
				    openGameOverlay(7, 0);
                else
                    openGameOverlay(6, 0);

				return(false);
			}

			dialogKind=-1;
			return(true);
		}

		return(false);
	}

	// draw a framed box centred at x,y
	private static void drawBox(int x, int y, int width, int height)
	{
		// Sizes round up to 18 plus a multiple of 9, because corners and edges are 9-pixel tiles.
		// A width of 90 stays 90 and a width of 40 becomes 45.
		width=18+9*((width-9-9+9-1)/9); //	 add space for borders
		height=18+9*((height-9-9+9-1)/9);

		int left=x-(width>>1);
		int top=y-(height>>1);

		// draw centre space
		graphics.setColor(16645586);
		graphics.fillRect(left+4, top+4, width-8, height-8);

		// draw horizontal borders
		for(int i=left+9; i<left+width-9; i+=9)
		{
			drawFrame(286, i, top, Graphics.TOP|Graphics.LEFT, 0);
			drawFrame(287, i, top+height, Graphics.BOTTOM|Graphics.LEFT, 0);
		}

		// draw vertical borders
		for(int i=top+9; i<top+height-9; i+=9)
		{
			drawFrame(288, left, i, Graphics.TOP|Graphics.LEFT, 0);
			drawFrame(289, left+width, i, Graphics.TOP|Graphics.RIGHT, 0);
		}

		drawFrame(282, left, top, Graphics.TOP|Graphics.LEFT, 0);
		drawFrame(283, left+width, top, Graphics.TOP|Graphics.RIGHT, 0);
		drawFrame(284, left, top+height, Graphics.BOTTOM|Graphics.LEFT, 0);
		drawFrame(285, left+width, top+height, Graphics.BOTTOM|Graphics.RIGHT, 0);
	}

	// draw menu on screen (e.g. dialog, list)
	private static void drawMenu()
	{
		int firstCellX=0; // x of the first menu item

		if(dialogKind<=0)
			return;

		if(dialogKind>=4)
		{
			// text box message
			drawBox(textBoxX+(textBoxWidth>>1), textBoxY+(textBoxHeight>>1), textBoxWidth, textBoxHeight);

			graphics.setColor(299230);
			textOutlineColor=16776846;
			drawTextLines(activeFont, textX, textTopY, textBoxFirstLine);
			return;
		}

		drawBox(102, 102, 90, 36);

		if(dialogKind==1)
		{
			firstCellX=62;
			int x=firstCellX;
			for(int i=0; i<dialogCellCount-1; i++)
			{
				drawFrame(290+i, x+(16-getFrameWidth(290+i))/2, 102, Graphics.VCENTER|Graphics.LEFT, 0);
				x+=16;
			}

			drawFrame(298, x+(16-getFrameWidth(298))/2, 102, Graphics.VCENTER|Graphics.LEFT, 0);
		}
		else if(dialogKind==2)
		{
			firstCellX=62;
			int x=firstCellX;
			for(int i=0; i<dialogCellCount-1; i++)
			{
				drawFrame(294+i, x+(16-getFrameWidth(294+i))/2, 102, Graphics.VCENTER|Graphics.LEFT, 0);
				x+=16;
			}

			drawFrame(298, x+(16-getFrameWidth(298))/2, 102, Graphics.VCENTER|Graphics.LEFT, 0);
		}
		else if(dialogKind==3)
		{
			int x=firstCellX=(((5-dialogCellCount)<<4)>>1)+62;
			for(int i=0; i<dialogCellCount-1; i++)
			{
				int base=(i==0)?26:303;
				if(i==0)
					drawFrame(base, x+(16-getFrameWidth(base))/2, 102, Graphics.VCENTER|Graphics.LEFT, 0);
				else
					drawFrame(base+i, x+(16-getFrameWidth(base+i))/2, 102, Graphics.VCENTER|Graphics.LEFT, 0);
				x+=16;
			}

			drawFrame(298, x+(16-getFrameWidth(298))/2, 102, Graphics.VCENTER|Graphics.LEFT, 0);
		}
		else
			return;

		graphics.setColor(0x80FF);
		int cellWidth=16;
		// The selection frame sits over cell dialogSelection, each cell 16 wide and dialogCellHeight tall, with a
		// darker outline one pixel outside.
		int left=firstCellX+dialogSelection*cellWidth;
		int top=102-(dialogCellHeight>>1);
		graphics.drawRect(left, top, cellWidth-1, dialogCellHeight-1);
		graphics.setColor(0x80);
		graphics.drawRect(left-1, top-1, cellWidth+1, dialogCellHeight+1);
	}

	// move forward in tutorial
	private static void advanceTutorial()
	{
		if(!tutorialActive) // tutorial in playing mode?
			return;

		tutorialStep++;
		tutorialStepTime=gameTime;

		// Step 25 ends the tutorial: it plays the sound, sets settings[4] and settings[5], saves
		// them and starts the level. Later calls only set clockRunning.
		if(tutorialStep>24)
		{
			// end of tutorial
			tutorialActive=false;
			tutorialSeen=true;

			if(tutorialStep==25)
				playSound(29, 1);

			if(tutorialStep==25)
			{
				settings[4]=0;
				settings[5]=1;
				saveOptions();

				resetLevel();
				runStateAction(1);
				return;
			}

			if(tutorialStep>25)
			{
		 		clockRunning=true;
				return;
			}
		}
		else
		{
			// show new tutorial text
			showTutorialText();
			tutorialTimeout=-1;
			tutorialTarget=findSlot(getTutorialGroup(), 0);

			// These steps wait for the player's action (see isStepBlocked) instead of a key press.
			tutorialAwaitsAction=(tutorialStep==3)||(tutorialStep==11)||(tutorialStep==17)
			 ||(tutorialStep==6)||(tutorialStep==22)||(tutorialStep==23)||(tutorialStep==20);

			// These steps also advance automatically after 3 seconds.
			if((tutorialStep==7)||(tutorialStep==8)||(tutorialStep==14)||(tutorialStep==24))
				tutorialTimeout=gameTime+3000;
		}
	}

	// shows tutorial text
	private static void showTutorialText()
	{
		// Tutorial texts start at label 87 for step 1.
		String text=labels[78+8+tutorialStep];
		getFontHeight(0);
		getFontHeight(0);

		// The box height leaves room for one line of font 1024 plus 3 pixels at the bottom.
		layoutTextBox(0, text, 0, 3, 176, 207-getFontHeight(1024)-3, 11, 13, 15, true);
		canAdvance=true;
	}

	// check if given tutorial step is blocked (waiting for user)
	private static boolean isStepBlocked()
	{
		// Returns true while the action the current step asks for has not happened yet.
		switch(tutorialStep)
		{
		case 3:
		case 11:
			if((grillLevel[0]!=-1)&&(grillItem[0]==-1))
				return(true);
			break;

		case 6:
			if(slotStates[0]!=3)
				return(true);
			break;

		case 17:
			if(mixerLevel[0]==-1)
				return(true);

			if(mixerItem[0]==-1)
				return(true);

			if(gameTime<mixerReadyTime[0])
				return(true);
			break;

		case 20:
			if(slotStates[0]!=5)
				return(true);
			break;

		case 24:
			if(slotStates[0]!=0)
				return(true);
			break;
		}

		return(false);
	}

	// returns the slot type the current tutorial step refers to
	private static int getTutorialGroup()
	{
		if(((tutorialStep>=1)&&(tutorialStep<=4))
		 ||((tutorialStep>=10)&&(tutorialStep<=14)))
				return(1);

		 if(((tutorialStep>=5)&&(tutorialStep<=8))
		  ||((tutorialStep>=19)&&(tutorialStep<=24)))
				return(0);

		 if(tutorialStep==9)
				return(5);

		 if((tutorialStep>=15)&&(tutorialStep<=18))
				return(2);

		return(emptySlot);
	}

	// whether given slot belongs to the tutorial's current group
	private static boolean matchesGroup(int slot)
	{
		if(slot==emptySlot)
			return(getTutorialGroup()==-1);

		int type=slotTypes[slot];
		int group;
		// A group of -1 lets every slot match.
		if((group=getTutorialGroup())==-1)
		{
			return(true);
		}

		return(type==group);
	}

	private static boolean isTutorialEnding()
	{
		return(tutorialActive&&(tutorialStep>24));
	}

	// reset all game params for start of new level
	private static void resetLevel()
	{
		// clear all slots of type 0
		for(int i=0; i<18; i++)
			if(slotTypes[i]==0)
				clearSlot(i);

		for(int i=0; i<4; i++)
			clearCustomer(i);

		// reset pairs
		for(int i=0; i<50; i++)
			clearPair(i);

		for(int i=0; i<3; i++)
			grillItem[i]=grillCookingItem[i]=noItem;

		for(int i=0; i<3; i++)
		{
			mixerItem[i]=noItem;
			mixerColor[i]=-1;
		}

		for(int i=0; i<2; i++)
		{
			fryerColor[i]=-1;
			fryerItem[i]=noItem;
		}

		toolUses=0;
		freezeActive=false;
		shelfItem=noItem;
		toolRefilling=false;

		carryingTool=false;
		heldItem=noItem;

		// Coins are zeroed only on level 1 and otherwise carry over. levelStartCoins starts at the
		// carried amount.
		if(stage==1)
			coinCount=0;

		// reset counters
		levelStartCoins=coinCount;
		lostCoins=0;
		earnedCoins=0;
		wastedCoins=0;
		tipCoins=0;

		goalTime=-1;
		timeUpSignaled=false;

		nextSparkTime=0;
		// levelTable holds 4 shorts per level at 4*(level-1). Index 0 is the pending-screen time in
		// seconds and index 3 is the number of queued entries in a cycle.
		customersLeft=levelTable[4*(stage-1)+3];
		spawnIndex=0;
		// spawnIndex sums the cycle lengths of all earlier levels, so it points at this level's first
		// pair in the table starting at 192. For level 3 it is levelTable[3]+levelTable[7].
		for(int i=1; i<stage; i++)
			spawnIndex+=levelTable[4*(i-1)+3];

		// Each pair at 192 is (entry type, delay in seconds), so the first spawn is due that many
		// seconds from now.
		nextCustomerTime=(levelStartTime=gameTime)+1000*levelTable[192+2*spawnIndex+1];

		if(findSlot(4, 0)!=emptySlot)
			startToolRefill();

		resetLevelTimer(levelTable[4*(stage-1)]*1000);

		if(!tutorialActive)
			clockRunning=true;

		cursorActionTime=gameTime+1000;
	}

	// returns score
	private static int getScore()
	{
		return(earnedCoins+tipCoins-lostCoins-wastedCoins);
	}

	// activate the next queued entry in a free customer slot
	private static void spawnCustomer()
	{
		int freeID=-1;
		final short unitType=levelTable[192+2*spawnIndex];

		for(int i=0; i<4; i++)
			if(slotStates[i]==0)
			{
				freeID=i;
				break;
			}

		if(freeID!=-1)
		{
			clearCustomer(freeID);
			slotCards[freeID]=unitType;
			patienceStart[freeID]=gameTime;
			// cardData holds 8 shorts per card. The active period is field 0 times field 2
			// seconds, in milliseconds.
			slotTimers[freeID]=gameTime+cardData[slotCards[freeID]<<3]*(1000*cardData[(slotCards[freeID]<<3)+2]);

			slotStates[freeID]=1;
			addSlot(0, freeID);
		}

		customersLeft--;
		spawnIndex++;

		nextCustomerTime=gameTime;
		// customersLeft counts down. Each time it reaches a multiple of the cycle length, spawnIndex rewinds
		// so this level's sequence repeats, with an extra 20 seconds before the next entry.
		if((customersLeft%levelTable[4*(stage-1)+3])==0)
		{
			// back to the begin of the cycle
			spawnIndex-=levelTable[4*(stage-1)+3];

			// add a pause after a full cycle
			nextCustomerTime+=20000;
		}

		nextCustomerTime+=1000*levelTable[192+2*spawnIndex+1];

		// Entry types 28-31 and 32-35 nudge every other running effect, except states 4 and 5, by
		// +1 or -1 depending on bit 2 or bit 4 of that effect's card flags.
		for(int i=0; i<4; i++)
			if((i!=freeID)&&(slotStates[i]!=0)&&(slotStates[i]!=4)&&(slotStates[i]!=5))
			{
				if((unitType>=28)&&(unitType<=31))
					addPatienceUnits(i, ((cardData[(slotCards[i]<<3)+6]&2)!=0)?1:-1);
				else if((unitType>=32)&&(unitType<=35))
					addPatienceUnits(i, ((cardData[(slotCards[i]<<3)+6]&4)!=0)?1:-1);
			}

		playSound(7, 1);
	}

	//  ---------------------------------------------------------

	// returns the coins lost when a customer leaves
	private static int customerLossPenalty(int id)
	{
		// The base cost is 50, plus 25 when the pair's second half is filled, so 75.
		int cost=50;

		for(int i=1; i<2; i++)
		{
			if(itemBase[(id<<1)+1]!=noItem)
				cost+=25;
		}

		return(cost);
	}

	//  ---------------------------------------------------------

	// add given unit to given slot
	private static int addOrUpgradeStation(int group, int targetLevel)
	{
		// level 0 adds a new slot, otherwise the slot one level lower gets upgraded
		int maxItems;
		switch(group)
		{
		case 1:
			maxItems=3;
			break;

		case 2:
			maxItems=3;
			break;

		case 3:
			maxItems=2;
			break;

		case 4:
			maxItems=1;
			break;

		case 6:
			maxItems=1;
			break;

		case 7:
			maxItems=1;
			break;

		case 8:
			maxItems=1;
			break;

		case 9:
			maxItems=2;
			break;

		default:
			return(emptySlot);
		}

		// find number of existing units in given group
		int unitCount=0;
		for(int i=0; i<18; i++)
			if(slotTypes[i]==group)
				unitCount++;

		// A targetLevel of 0 adds a new unit, capped per group by maxItems. Any other value upgrades
		// the first unit of the group found at level targetLevel-1, and levelBeforeUpgrade keeps the previous
		// level.
		if(targetLevel==0)
		{
			// add new slot
			int newSlot=emptySlot;
			if(unitCount>=maxItems)
				return(newSlot);

			int unitIndex=0;
			switch(group)
			{
			case 1:
				unitIndex=initGrill(unitCount, targetLevel);
				break;

			case 2:
				unitIndex=initMixer(unitCount, targetLevel);
				break;

			case 3:
				unitIndex=initFryer(unitCount, targetLevel);
				break;

			case 4:
				unitIndex=initTool(targetLevel);
				break;

			case 6:
				freezeActive=false;
				unitIndex=0;
				break;

			case 7:
				shelfItem=noItem;
				unitIndex=0;
				break;

			case 9:
				unitIndex=unitCount;
				fryerExtraLevel[unitCount]=targetLevel;
				break;

			default:
				return(emptySlot);
			}

			newSlot=addSlot(group, unitIndex);
			return(newSlot);
		}
		else
		{
 			// Group 8 has no units. An upgrade only records the story progress.
 			if(group==8)
 			{
 			 	speedLevel=targetLevel;
 			 	return(emptySlot);
			}

			for(int i=0; i<18; i++)
				if(slotTypes[i]==group)
				{
					int unitIndex=slotVariants[i];
					switch(group)
					{
					case 1:
						if(grillLevel[unitIndex]==(targetLevel-1))
						{
							levelBeforeUpgrade[i]=grillLevel[unitIndex];
							grillLevel[unitIndex]=targetLevel;
							return(i);
						}
						break;

					case 2:
						if(mixerLevel[unitIndex]==(targetLevel-1))
						{
							levelBeforeUpgrade[i]=mixerLevel[unitIndex];
							mixerLevel[unitIndex]=targetLevel;
							return(i);
						}
						break;

					case 3:
						if(fryerLevel[unitIndex]==(targetLevel-1))
						{
							levelBeforeUpgrade[i]=fryerLevel[unitIndex];
							fryerLevel[unitIndex]=targetLevel;
							return(i);
						}
						break;

					case 4:
						if(toolLevel==(targetLevel-1))
						{
							levelBeforeUpgrade[i]=toolLevel;
							toolLevel=targetLevel;
							return(i);
						}
						break;

					case 9:
						if(fryerExtraLevel[unitIndex]==(targetLevel-1))
						{
							fryerExtraLevel[unitIndex]=targetLevel;
							return(i);
						}
						break;
					}
				}
		}

		return(emptySlot);
	}

	//  ---------------------------------------------------------
	// whether given two pairs can be merged
	private static boolean canMerge(int targetPair, int sourcePair)
	{
		// both must be set, hold a single slot each, and the first one's second half must be free
		if((targetPair==noItem)||(sourcePair==noItem))
			return(false);

		if((countPairSlots(targetPair)!=1)||(countPairSlots(sourcePair)!=1))
			return(false);

		// Pairs occupy two halves at id*2 and id*2+1. Merging needs the target's first half filled
		// and its bonus half unused.
		if((itemTopping[(targetPair<<1)+0]==-1)||(bonusPieces[(targetPair<<1)+0]!=-1))
			return(false);

		return(true);
	}

	// merge given two pairs
	private static boolean mergePairs(int targetPair, int sourcePair)
	{
		if(canMerge(targetPair, sourcePair))
		{
			int source=sourcePair;
			int target=targetPair;

			// The source's first half becomes the target's second half. The source pair is then
			// freed.
			itemBase[(target<<1)+1]=itemBase[(source<<1)+0];
			itemTopping[(target<<1)+1]=itemTopping[(source<<1)+0];
			bonusPieces[(target<<1)+1]=bonusPieces[(source<<1)+0];

			clearPair(source);

			return(true);
		}

		return(false);
	}

	// move cursor
	private static void moveCursor(int dx, int dy)
	{
		cursorColumn+=dx;
		// Both cursor axes wrap within 0..4. cursorActionTime records the time of the last move.
		cursorColumn=wrapMod5(cursorColumn, 5);

		cursorRow+=dy;
		cursorRow=wrapMod5(cursorRow, 5);

		cursorActionTime=gameTime;
	}

	// start filling segment 'id' with a new pair, unless it is already busy
	private static void startGrilling(int id, int basePiece)
	{
		// A segment that is already filling ignores new pairs until its slot is freed.
		if(grillCookingItem[id]!=noItem)
			return;

		grillCookingItem[id]=allocPair(basePiece);
		grillStartTime[id]=gameTime;
		// grillReadyTime is the finish time, with a duration that depends on the segment's grillLevel level.
		grillReadyTime[id]=gameTime+lookupShopValue(1, grillLevel[id], 0);
	}

	// whether segment is busy with another pair
	private static boolean isGrillBusy(int id)
	{
		return(grillCookingItem[id]!=noItem);
	}

	// set active/new target for given segment
	private static void startMixing(int id, int val, int mixTopping)
	{
		// Only the first target is kept. Later calls only change the topping and restart the
		// timing.
		if(mixerItem[id]==noItem)
			mixerItem[id]=val;

		mixerColor[id]=mixTopping;
		mixerStartTime[id]=gameTime;
		mixerReadyTime[id]=gameTime+lookupShopValue(2, mixerLevel[id], 0);

		playSound(11, 1);
	}

	// check if segment has target
	private static boolean isMixerBusy(int id)
	{
		return(mixerColor[id]!=-1);
	}

    private static void startFrying(int slot, int owner, int charge) {
        // The owner changes only if the slot is currently held by noItem. The charge and
        // timings are reset either way.
        if (fryerItem[slot] == noItem) fryerItem[slot] = owner;
        fryerColor[slot] = charge;
        fryerStartTime[slot] = gameTime;
        // fryerReadyTime is the time the charge ends: now plus the duration that lookupShopValue gives
        // for the slot's level.
        fryerReadyTime[slot] = gameTime + lookupShopValue(3, fryerLevel[slot], 0);
        playSound(9, 1);
    }

    private static boolean isFryerBusy(int slot) {
        // -1 marks an empty slot.
        return fryerColor[slot] != -1;
    }

    // starts the tool refill
    private static void startToolRefill() {
        toolRefillStart = gameTime;
        // The animation runs from now until the duration for toolLevel has passed.
        toolRefillEnd = gameTime + lookupShopValue(4, toolLevel, 0);
        toolRefilling = true;
    }

    private static int itemWorth(int cell) {
        int total = 0;
        for (int side = 0; side < 2; side++) {
            // Each cell has two sides stored at index 2·cell + side. A bonus piece of value 2 adds
            // 12 + 5·2 = 22.
            if (itemBase[(cell << 1) + side] != -1) total += 15;
            if (itemTopping[(cell << 1) + side] != -1) total += 15;
            if (bonusPieces[(cell << 1) + side] != -1) total += 12 + 5 * bonusPieces[(cell << 1) + side];
        }
        return total;
    }

    private static void buildShopEntries() {
        shopEntryCount = 0;

        // all possible upgrades
        for (int kind = 0; kind < 18; kind++) {
            // The per-slot entries for kinds 3 and 9 are added by the second loop below.
            if (kind == 9 || kind == 3) continue;

            for (int level = 0; level < 4; level++) {
                int option = level;
                boolean valid = false;

                switch (kind) {
                    case 1:
                        for (int j = 0; j < 3; j++)
                            if ((option == 0 && grillLevel[j] == -1) || option == grillLevel[j] + 1) {
                                valid = true;
                                break;
                            }
                        break;
                    case 2:
                        for (int j = 0; j < 3; j++)
                            if ((option == 0 && mixerLevel[j] == -1) || option == mixerLevel[j] + 1) {
                                valid = true;
                                break;
                            }
                        break;
                    case 3:
                        for (int j = 0; j < 2; j++)
                            if ((option == 0 && fryerLevel[j] == -1) || option == fryerLevel[j] + 1) {
                                valid = true;
                                break;
                            }
                        break;
                    case 4:
                        if ((option == 0 && toolLevel == -1) || option == toolLevel + 1) valid = true;
                        break;
                    case 6:
                        if (findSlot(6, 0) == emptySlot) valid = true;
                        break;
                    case 7:
                        if (findSlot(7, 0) == emptySlot) valid = true;
                        break;
                    case 8:
                        if (option == speedLevel + 1) valid = true;
                        break;
                    case 9:
                        for (int j = 0; j < 2; j++) {
                            if (findSlot(3, j) == emptySlot) continue;
                            if ((option == 0 && fryerExtraLevel[j] == -1) || option == fryerExtraLevel[j] + 1) {
                                valid = true;
                                break;
                            }
                        }
                        break;
                }
                // Only entries with a positive price are listed. Each entry is a triple (kind,
                // level, side), and side is -1 when it does not apply.
                if (valid && lookupShopValue(kind, level, 1) > 0) {
                    shopEntries[3 * shopEntryCount] = kind;
                    shopEntries[3 * shopEntryCount + 1] = level;
                    shopEntries[3 * shopEntryCount + 2] = -1;
                    shopEntryCount++;
                }
            }
        }

        // upgrades for the slots of type 3
        int sideCount = 0;
        for (int slot = 0; slot < 18; slot++) {
            if (slotTypes[slot] == 3) {
                int cell = slotVariants[slot];
                // A card at level 2 switches the slot to level upgrades, which stop at level 2.
                // Below that, the next card level is offered.
                if (fryerExtraLevel[cell] == 2) {
                    if (fryerLevel[cell] < 2) {
                        shopEntries[3 * shopEntryCount] = 3;
                        shopEntries[3 * shopEntryCount + 1] = fryerLevel[cell] + 1;
                        // The side stored is the ordinal of this type-3 slot, not its slotVariants
                        // cell.
                        shopEntries[3 * shopEntryCount + 2] = sideCount;
                        shopEntryCount++;
                    }
                } else {
                    shopEntries[3 * shopEntryCount] = 9;
                    shopEntries[3 * shopEntryCount + 1] = fryerExtraLevel[cell] + 1;
                    shopEntries[3 * shopEntryCount + 2] = sideCount;
                    shopEntryCount++;
                }
                sideCount++;
            }
        }

        // a new slot of type 3
        if (sideCount < 2) {
            shopEntries[3 * shopEntryCount] = 3;
            shopEntries[3 * shopEntryCount + 1] = 0;
            shopEntries[3 * shopEntryCount + 2] = sideCount;
            shopEntryCount++;
        }
    }

    private static void drawShop() {
        if (shopClosed) return;

        int entryKind = shopEntries[3 * shopSelection], entryLevel = shopEntries[3 * shopSelection + 1], entryPrice = lookupShopValue(entryKind, entryLevel, 1);

        // draws the background
        for (int y = 0; y < 208; y += 19)
            for (int x = 0; x < 176; x += 19) drawFrame(20, x, y, 20, 0);

        // the card glass
        int gx = 40, gy = getFontHeight(0) + 7, gw = 96, gh = 58;
        fillGradientRect(gx, gy, gw, gh, 9117710, 14549508, 8);

        // the card frame
        drawFrame(32, 35, getFontHeight(0), 20, 0);
        drawFrame(31, 34, getFontHeight(0) + 12, 20, 0);
        drawFrame(33, 141, getFontHeight(0) + 12, 24, 0);
        drawFrame(34, 35, getFontHeight(0) + 12 + 52, 20, 0);

        int x, y, w;
        int dx;
        // slides the cards while the selection changes
        if (gameTime >= shopSlideStart && gameTime < shopSlideStart + 500) {
            // dir is true for a step backwards, including the wrap from the first entry to the
            // last. Indexes 0 and 1 always count as neighbours, not as a wrap.
            boolean dir = shopSelection != 0 && previousShopSelection > shopSelection
                    || shopSelection == 0 && previousShopSelection == 1
                    || previousShopSelection == 0 && shopSelection != 1;

            // Over 500 ms the old card slides out and the new one slides in from the opposite side
            // of the 96-px glass centred at x = 88. At 250 ms both are 48 px off centre.
            dx = 88 + (dir ? 1 : -1) * gw * (gameTime - shopSlideStart) / 500;
            drawShopCard(previousShopSelection, dx);
            dx = 88 + (dir ? -1 : 1) * (gw - gw * (gameTime - shopSlideStart) / 500);
            drawShopCard(shopSelection, dx);
        } else {
            dx = 88;
            drawShopCard(shopSelection, dx);

            if (purchaseTime == -1 || gameTime <= purchaseTime) {
                // price tag
                w = measureNumber(entryPrice, 39) + 6;
                int oy = getFontHeight(0) + 73 - 6 - 12;
                drawFrame(35, 102, oy, 20, 0);

                x = 119 - (w >> 1) + 6;
                y = oy + 6;
                drawNumber(entryPrice, x, y - 3, 39, 20, -1);
            }
        }

        if (purchaseTime != -1 && gameTime > purchaseTime) {
            int hh = 50;
            int base = getFontHeight(0) + 73 - 6;
            setClipRect(0, base - 50, 176, 50);
            // The purchase banner grows over 300 ms to 50 px and stays until 1700 ms. It then
            // shrinks back and is 0 at 2000 ms, so at 150 ms hh is 25. Its fill is skipped once hh
            // is 20 or less.
            if (gameTime < purchaseTime + 300) hh = 50 * (gameTime - purchaseTime) / 300;
            else if (gameTime > purchaseTime + 1700) hh = 50 * (300 - (gameTime - purchaseTime - 1700)) / 300;
            if (hh - 20 > 0) {
                graphics.setColor(0);
                graphics.fillRect(54, base - hh + 20, 69, hh - 20);
                graphics.setColor(15062992);
                graphics.fillRect(55, base - hh + 20, 67, hh - 20 - 1);
            }
            if (hh - 20 > 2) {
                graphics.setColor(15326422);
                graphics.drawLine(56, base - hh + 20, 56, base - 2);
            }
            drawFrame(30, 88, base - hh, 17, 0);
            graphics.setColor(3516207);
            y = getFontHeight(0) + 58 - hh + 33;
            drawText(0, labels[134], 88, y, 17);
            setClipRect(0, 0, 176, 208);
        }

        graphics.setColor(16766736);
        textOutlineColor = 0;
        y = 0;
        // The title scrolls up out of view by two font heights in the first 250 ms, then scrolls
        // back in over the next 250 ms.
        if (gameTime >= shopSlideStart && gameTime < shopSlideStart + 250) {
            int slideOutTime = gameTime - shopSlideStart;
            y -= 2 * getFontHeight(512) * slideOutTime / 250;
            drawText(512, currentLabel(), 88, y, 17);

        } else if (gameTime >= shopSlideStart && gameTime < shopSlideStart + 500) {
            int slideInTime = gameTime - shopSlideStart - 250;
            y -= 2 * getFontHeight(512) * (250 - slideInTime) / 250;
            drawText(512, currentLabel(), 88, y, 17);

        } else {
            drawText(512, currentLabel(), 88, 0, 17);
        }

        textOutlineColor = 10083839;
        graphics.setColor(5279601);

        String caption = labels[135];
        // The width is measured with the fixed sample "1000", so the caption's left edge stays put
        // whatever displayedCoins is.
        caption = replacePlaceholder(caption, "1000", 1);
        w = textWidth(1024, caption);
        drawText(1024, replacePlaceholder(labels[135], displayedCoins + "", 1), 88 - (w >> 1), getFontHeight(0) + 73, 20);

        if (shopEntryCount > 1) {
            // arrows
            int my = getFontHeight(0) + 36;
            int top = my - 11;
            int bottom = top + 22;

            graphics.setColor(0);
            fillTriangle(26, top + 1, 15, my + 1, 26, bottom + 1);
            graphics.setColor(540784);
            fillTriangle(27, top, 16, my, 27, bottom);

            graphics.setColor(0);
            fillTriangle(148, top + 1, 159, my + 1, 148, bottom + 1);
            graphics.setColor(540784);
            fillTriangle(149, top, 160, my, 149, bottom);
        }

        // description box
        y = 73 + (getFontHeight(0) << 1) + 2;
        fillGradientRect(5, y, 165, 207 - getFontHeight(1024) - y - 2, 9117710, 14549508, 8);
        graphics.setColor(16767264);
        graphics.drawRect(5, y - 1, 165, 207 - getFontHeight(1024) - y - 1);
        graphics.setColor(0xffffff);
        if (gameTime < shopSlideStart || gameTime >= shopSlideStart + 500)
            drawTextLines(activeFont, textX, textTopY, textBoxFirstLine);

        // ok button
        drawSoftKeys(133, (entryPrice <= coinCount) ? 132 : -1);

        softKeysPending = false;

        // scroller
        if (textBoxFirstLine > 0 || textBoxFirstLine < maxFirstLine) {
            drawScrollArrows(textBoxFirstLine > 0, textBoxFirstLine < maxFirstLine);
        }
    }

    private static String currentLabel() {
        int entryKind = shopEntries[3 * shopSelection], entryLevel = shopEntries[3 * shopSelection + 1];
        String caption = labels[lookupShopValue(entryKind, entryLevel, 2)];

        if (entryKind == 3 || entryKind == 9) {
            int slot = shopEntries[3 * shopSelection + 2];
            String name = caption;
            caption = labels[50];
            caption = replacePlaceholder(caption, name, 1);

            caption = replacePlaceholder(caption, slot + 1 + "", 2);
        }

        return caption;
    }

    private static void drawShopCard(int i, int dx) {
        int y = getFontHeight(0) + 36 + 2;
        // glass card
        setClipRect(40, y - 29, 96, 58);

        int entryLevel = shopEntries[i * 3 + 1];
        int entryKind = shopEntries[i * 3];
        int entryFrame = lookupShopValue(entryKind, entryLevel, 4);

        int x = dx;
        int dx1 = 0, dy1 = 0, dx2 = 0, dy2 = 0, drawParticles = 1;
        switch (entryKind) {
            case 1:
                dx1 = 3;
                dy1 = 6;
                dx2 = 27;
                dy2 = 25;
                break;
            case 2:
                dx1 = 4;
                dy1 = 8;
                dx2 = 21;
                dy2 = 14;
                break;
            case 3:
                dx1 = 4;
                dy1 = 3;
                dx2 = 23;
                dy2 = 19;
                if (entryLevel == 0) {
                    drawFrame(234, x - 26, y + 9, 3, 0);
                    drawFrame(235, x - 26, y, 3, 0);
                    drawFrame(26, x - 26, y - 8, 3, 0);
                    x += 10;
                }
                break;
            case 4:
                dx1 = 2;
                dy1 = 2;
                dx2 = 15;
                dy2 = 10;
                drawFrame(116, x + 9 - 1, y, 20, 0);
                break;
            case 6:
                dx1 = 2;
                dy1 = 5;
                dx2 = 15;
                dy2 = 17;
                break;
            case 7:
                dx1 = 2;
                dy1 = 2;
                dx2 = 18;
                dy2 = 8;
                break;
            case 8:
                dx1 = 36;
                dy1 = 26;
                // A negative dx2 suppresses the second particle.
                dx2 = -1;
                dy2 = -1;
                break;
            case 9:
                drawFrame(234, x, y + 9, 3, 0);
                drawFrame(235, x, y, 3, 0);
                y -= 8;
                // Kind 9 draws no particles.
                drawParticles = 0;
                break;
        }

        drawFrame(entryFrame, x, y, 3, 0);
        if (entryKind == 6) {
            drawFrame(gameTime % 800 / 200 + 92, x - 9 + 4, y - 10 + 9, 20, 0);
        }
        if (drawParticles != 0) {
            int t;
            // first particle
            int px = x - getFrameWidth(entryFrame) / 2 + dx1;
            int py = y - getFrameHeight(entryFrame) / 2 + dy1;
            // t runs 0..23 over each 4000 ms, and frames exist only for t < 12, so a particle
            // plays during the first 2 s of every 4 s. The second particle is offset by 1500 ms.
            t = 12 * (gameTime % 4000) / 2000;
            if (t < 12) drawFrame(t + 8, px, py, 3, 0);
            // second particle
            px = x - getFrameWidth(entryFrame) / 2 + dx2;
            py = y - getFrameHeight(entryFrame) / 2 + dy2;
            t = 12 * ((gameTime + 1500) % 4000) / 2000;
            if (t < 12 && dx2 >= 0) drawFrame(t + 8, px, py, 3, 0);
        }
        setClipRect(0, 0, 176, 208);
    }

    private static void moveSelection(int dx) {
        shopSlideStart = gameTime;
        previousShopSelection = shopSelection;
        shopSelection += dx;
        // The selection wraps at both ends.
        if (shopSelection < 0) shopSelection = shopEntryCount - 1;
        if (shopSelection >= shopEntryCount) shopSelection = 0;

        int entryKind = shopEntries[3 * shopSelection], entryLevel = shopEntries[3 * shopSelection + 1];

        int cap = lookupShopValue(entryKind, entryLevel, 3);

        String caption = "";
        String name = labels[cap];
        caption = replacePlaceholder(labels[138], caption, 1);
        caption = replacePlaceholder(caption, name, 2);

        int x = 5, y = getFontHeight(0) + 73 + 2 + getFontHeight(0), w = 165, h = 207 - getFontHeight(1024) - 2 - y;

        // box height fitted to whole text lines, centred in the free area
        int h2 = getFontHeight(0) * (h / getFontHeight(0)) + 8;
        y += h / 2 - h2 / 2;

        layoutTextBox(0, caption, x, y, w, h2, 4, 4, 15, true);
    }

    private static void buySelectedEntry(boolean f) {
        // While a purchase is being shown, further purchases are ignored.
        if (purchaseTime != -1) return; // a purchase is already being shown

        int entryKind = shopEntries[3 * shopSelection], entryLevel = shopEntries[3 * shopSelection + 1], entryPrice = lookupShopValue(entryKind, entryLevel, 1);

        if (entryPrice <= coinCount) {
            coinCount -= entryPrice;

            if (entryKind == 9) {
                int side = shopEntries[3 * shopSelection + 2];
                fryerExtraLevel[side] = entryLevel;
            } else if (entryKind == 3 && entryLevel > 0) {
                int side = shopEntries[3 * shopSelection + 2];
                // The old level is copied into levelBeforeUpgrade before fryerLevel is raised. Swapping
                // the two steps would store the new level. Only the first matching slot is
                // updated.
                for (int ti = 0; ti < 18; ti++) {
                    if (slotTypes[ti] == 3 && slotVariants[ti] == side) {
                        levelBeforeUpgrade[ti] = fryerLevel[side];
                        upgradeBlinking[ti] = true;
                        break;
                    }
                }
                fryerLevel[side] = entryLevel;
            } else {
                int t = addOrUpgradeStation(entryKind, entryLevel);
                // addOrUpgradeStation may return emptySlot, and in that case no slot is marked active.
                if (t != emptySlot) upgradeBlinking[t] = true;
            }

            playSound(1, 1);
            purchaseTime = gameTime;
            shopRebuildTime = gameTime + 2000;
        }

        // With no entries left, the menu finishes.
        if (shopEntryCount <= 0) shopClosed = true;
    }

    private static void drawStatusBar() {
        // buttons
        for (int x = 0; x < 176; x += 26) drawFrame(127, x, 208, 36, 0);
        graphics.setColor(9906217);
        graphics.drawLine(0, 185, 176, 185);

        if (!tutorialActive) {
            drawFrame(310, 58, 196, 20, 0);
            for (int x = 64; x < 97; x += 6) drawFrame(311, x, 196, 20, 0);
            drawFrame(312, 103, 196, 24, 0);
            // progressBar is the clip width in pixels, so it sets how much of the filled bar shows
            // over the empty one.
            setClipRect(58, 196, progressBar, 9);
            drawFrame(307, 58, 196, 20, 0);
            for (int x = 64; x < 97; x += 6) drawFrame(308, x, 196, 20, 0);
            drawFrame(309, 103, 196, 24, 0);
        }

        setClipRect(0, 0, 176, 208);
        if (!tutorialActive) {
            int n = getScore();
            // A negative score is shown as 0.
            if (n < 0) n = 0;
            drawFrame(59, 4, 208, 36, 0);
            drawNumber(n, 15, 207, 49, 36, -1);
        }

        drawFrame(126, 174, 205, 40, 0);

        if (!tutorialActive) {
            int tx = 121;
            for (int n = 0; n < 4; n++, tx += 11) {
                int iconFrame = 119;
                // Of the 4 icons, the first 4 - lives use frame 121 and the rest use 119.
                if (n < 4 - lives) iconFrame = 121;

                if (n == 4 - lives && lifeLostTime != -1 && gameTime > lifeLostTime) {
                    if (gameTime >= lifeLostTime + 3000) {
                        int throwTime = gameTime - (lifeLostTime + 3000);
                        // After 3000 ms the lost icon is thrown off the bar. The arc is y =
                        // (throwTime² - 474·throwTime) / 2000 pixels, so it rises to about -28 at
                        // throwTime = 237, is back at 0 at throwTime = 474, and is at 263 by
                        // throwTime = 1000. It drifts 88 px left per second.
                        int y = (throwTime * 2 * 13 - throwTime * 500 + throwTime * throwTime) / 2000;
                        int driftX = throwTime * -88 / 1000;

                        drawFrame(121, tx, 206, 40, 0);
                        drawFrame(119, tx + driftX, y + 206, 40, 0);
                        continue;
                    }
                    // Between 250 ms and 3000 ms after lifeLostTime, the icon about to be lost
                    // blinks, switching every 250 ms.
                    if (gameTime > lifeLostTime + 250 && gameTime % 500 < 250) iconFrame = 121;
                }

                drawFrame(iconFrame, tx, 206, 40, 0);
            }
        }
    }

    /**
     * The flag at settings[6] is cleared before writing and set again only after saveRecord
     * returns, so a failed write leaves it at 0. Any exception is swallowed, and updateSavedGameMenuItems
     * still runs.
     */
    private static void saveGame(int savedLevel, int savedScore, int savedLives) {
        settings[6] = 0;
        try {
            saveBytes = new ByteArrayOutputStream();
            recordStream = new DataOutputStream(saveBytes);

            // Field order here is the record layout: three ints, the byte savedLives, 3 + 3 + 4
            // level bytes, then four more bytes, 27 bytes in all. A level of -1 is written as the
            // byte 0xFF.
            recordStream.writeInt(savedLevel);
            recordStream.writeInt(savedScore);
            recordStream.writeInt(coinCount);

            recordStream.writeByte(savedLives);

            for (int j = 0; j < 3; j++) recordStream.writeByte(grillLevel[j]);
            for (int j = 0; j < 3; j++) recordStream.writeByte(mixerLevel[j]);
            for (int j = 0; j < 2; j++) {
                recordStream.writeByte(fryerLevel[j]);
                recordStream.writeByte(fryerExtraLevel[j]);
            }

            recordStream.writeByte(toolLevel);
            recordStream.writeByte(findSlot(6, 0) == -1 ? 0 : 1);
            recordStream.writeByte(findSlot(7, 0) == -1 ? 0 : 1);
            recordStream.writeByte(speedLevel);

            byte rms[] = saveBytes.toByteArray();

            saveBytes = null;
            recordStream = null;
            saveRecord("savegame", rms);
            settings[6] = 1;
            // Only the low 8 bits of savedLevel are kept here.
            settings[3] = (byte) savedLevel;
            saveOptions();
        } catch (Exception e) {
        }

        updateSavedGameMenuItems();
    }

    private static void restoreSavedGame() {
        resetProgress();
        // Only a set saved-game flag loads the record. Otherwise the fresh defaults stay.
        if (settings[6] == 1) {
            byte[] ret = loadRecord("savegame");
            // A missing record, or one that is cut short or unreadable, leaves the defaults from
            // resetProgress plus whatever was read before the exception.
            if (ret != null) {
                try {
                    recordBytes = new ByteArrayInputStream(ret);
                    loadInput = new DataInputStream(recordBytes);
                    // Field order is the record layout: three ints (level, score, coins), a byte
                    // for lives, 3 grill bytes, 3 mixer bytes, 2 pairs of (fryer, fryer extra
                    // level), a pending code, two flag bytes and one extra byte. A negative byte
                    // means the slot is empty.
                    stage = loadInput.readInt();
                    totalScore = loadInput.readInt();
                    coinCount = loadInput.readInt();
                    lives = loadInput.readByte();
                    int i;
                    // Clear all 18 slots first, so slots from the session before do not survive
                    // into the restored one.
                    for (i = 0; i < 18; ++i) {
                        clearSlot(i);
                    }
                    addSlot(5, clearTrash());
                    for (i = 0; i < 3; ++i) {
                        byte t = loadInput.readByte();
                        if (t >= 0) {
                            addSlot(1, initGrill(i, t));
                        }
                    }
                    for (i = 0; i < 3; ++i) {
                        byte t = loadInput.readByte();
                        if (t >= 0) {
                            addSlot(2, initMixer(i, t));
                        }
                    }
                    for (i = 0; i < 2; ++i) {
                        byte t = loadInput.readByte();
                        if (t >= 0) {
                            addSlot(3, initFryer(i, t));
                        }
                        t = loadInput.readByte();
                        if (t >= 0) {
                            fryerExtraLevel[i] = t;
                            addSlot(9, i);
                        }
                    }
                    byte code = loadInput.readByte();
                    if (code >= 0) {
                        addSlot(4, initTool(code));
                    }
                    if (loadInput.readByte() == 1) {
                        freezeActive = false;
                        addSlot(6, 0);
                    }
                    if (loadInput.readByte() == 1) {
                        shelfItem = noItem;
                        addSlot(7, 0);
                    }
                    speedLevel = loadInput.readByte();
                    addSlot(8, 0);
                    recordBytes = null;
                    loadInput = null;
                } catch (Exception e) {
                }
            }
        }
    }

    // 저장된 게임 플래그를 지우고 설정 저장
    private static void clearSavedGameFlag() {
        // Saved-game flag 0 means the continue path in restoreSavedGame is skipped.
        settings[6] = 0;
        updateSavedGameMenuItems();
        saveOptions();
    }

    // 랭킹 테이블에 새 기록 삽입 (동점 순위 재계산 포함)
    private static void recordHighScore() {
        int score = totalScore;
        loadHighScores(0);
        highScoreMode = false;
        // Only a score above the current 10th entry reaches the table. When it does, the loop
        // below always finds a slot.
        if (score > highScoreValues[9]) {
            String name = highScoreName = readPlayerName();
            String enteredName = inputPlayerName(labels[29], name, 33, 8);
            if (highScoreRecordId != 0 || highScoreValues == null) {
                loadHighScores(0);
            }
            int insertSlot = -1;
            for (int i = 0; i < 10; ++i) {
                // Strictly greater only, so a new score equal to an existing one goes below it.
                if (score <= highScoreValues[i]) {
                    continue;
                }
                /* 낮은 순위 슬롯들을 한 칸씩 아래로 밀기 */
                for (int j = 8; j >= i; --j) {
                    int k = 0;
                    while (k < 5) {
                        int n = 10;
                        highScoreValues[j + 1 + k * n] = highScoreValues[j + k * n];
                        ++k;
                    }
                    k = 0;
                    while (k < 2) {
                        int n = 10;
                        highScoreNames[j + 1 + k * n] = highScoreNames[j + k * n];
                        ++k;
                    }
                }
                highScoreValues[i] = score;
                highScoreValues[i + 10] = i;
                highScoreValues[i + 20] = 0;
                highScoreValues[i + 30] = ((int) (System.currentTimeMillis() / 1000L));
                // The new row's tie flag is 0, so the recount below always gives it its own
                // positional rank.
                highScoreValues[i + 40] = 0;
                highScoreNames[i] = enteredName;
                highScoreNames[i + 10] = "";
                insertSlot = i;
                break;
            }
            if (insertSlot >= 0) {
                // Recompute ranks top-down. A row keeps the previous row's rank only when its
                // score matches and its tie flag (column 4) is nonzero. Otherwise its rank is its
                // position plus one. For example, scores 50, 50 give ranks 1, 1 with the second
                // row's flag set, and 1, 2 without it.
                int rank = 1;
                int prevScore = -1;
                for (int j = 0; j < 10; ++j) {
                    if (highScoreValues[j] == prevScore && highScoreValues[j + 40] != 0) {
                        highScoreValues[j + 10] = rank;
                    } else {
                        highScoreValues[j + 10] = j + 1;
                        rank = j + 1;
                        prevScore = highScoreValues[j];
                    }
                }
                saveHighScores();
            }
            writePlayerName(enteredName);
            pendingScreen = 5;
            highScoreMode = true;
            saveHighScores();
        }
        resetProgress();
        leaveGameRequested = true;
    }

    private static void resetProgress() {
        totalScore = 0;
        stage = 1;
        lives = 4;
        gameState = 0;
        resetForNewGame();
    }

    private static void runStateAction(int actionId) {
        switch (actionId) {
            case 1:
                if (!tutorialActive) {
                    clockRunning = true;
                }
                break;
            case 2:
                clearSavedGameFlag();
                recordHighScore();
                break;
            case 3:
                openGameOverlay(4, -1);
                // Coins earned during this level are added to the score before saving.
                totalScore += coinCount - levelStartCoins;
                // Level 48 is the last one, so the saved game is cleared instead of advancing to a
                // level 49 save.
                if (stage >= 48) {
                    clearSavedGameFlag();
                } else {
                    saveGame(stage + 1, totalScore, lives);
                }
                playSound(17, 1);
                break;
            case 5:
                // True for levels 1, 13, 25 and 37, which pass screen indexes 0..3.
                if ((stage - 1) % 12 == 0) {
                    setTheme((stage - 1) / 12);
                }
                if (stage != settings[3]) {
                    settings[3] = (byte) stage;
                    saveOptions();
                }
                // levelTable holds 4 shorts per level. Level 13 reads index 49 for the popup and
                // index 48, times 1000, for the pending screen.
                showPopup(levelTable[(stage - 1) * 4 + 1], 0);
                resetLevelTimer(1000 * levelTable[(stage - 1) * 4]);
                break;
            case 6:
                if (stage == 1) {
                    startLevelMap(1);
                } else if ((stage - 1) % 12 == 0) {
                    startLevelMap(2);
                } else {
                    startLevelMap(0);
                }
                break;
            case 7: {
                loadSpriteSet(7);
                String title;
                if (stage <= 1) {
                    // The first level's popup has no deadline (-1). Later ones expire 3000 units
                    // of gameTime from now.
                    storyEndTime = -1;
                    title = labels[38];
                    storyFrame = 404;
                } else {
                    storyEndTime = gameTime + 3000;
                    title = labels[313];
                    storyFrame = 405;
                }
                // 화면 하단 영역 중앙에 줄 단위 높이의 텍스트 상자 배치
                layoutTextBox(0, title, 5,
                        (207 - getFontHeight(1024)) / 2
                        - (104 + ((207 - getFontHeight(1024) - 104 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2 + 104 + 1, 166,
                        (207 - getFontHeight(1024) - 104 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4, 2, 2, 15, true);
                break;
            }
            case 9:
                openGameOverlay(5, -1);
                // The coin count rolls back to its value at level start. The same level is saved again with
                // lives lowered by one.
                coinCount = levelStartCoins;
                saveGame(stage, totalScore, lives - 1);
                lifeLostTime = gameTime;
                playSound(13, 1);
                break;
            case 10:
                buildShopEntries();
                shopSelection = 0;
                previousShopSelection = 0;
                displayedCoins = coinCount;
                shopSlideStart = 0;
                // With nothing to sell, return without touching the selection fields or the party
                // slot.
                if (shopEntryCount <= 0) {
                    shopClosed = true;
                    break;
                }
                shopClosed = false;
                purchaseTime = -1;
                shopRebuildTime = -1;
                moveSelection(0);
                break;
            case 11:
                recordHighScore();
                break;
            default:
                break;
        }
        // Every action, including unknown ones, records its id here.
        gameState = actionId;
    }

    private static void drawLoadingScreen() {
        int x;
        int y;
        Graphics g = graphics;
        if (baseSpritesLoaded) {
            y = 0;
            while (y < 208) {
                x = 0;
                while (x < 176) {
                    drawFrame(20, x, y, 20, 0);
                    x += 19;
                }
                y += 19;
            }
        } else {
            g.setColor(7446955);
            g.fillRect(0, 0, 176, 208);
        }
        String sn = labels[18];
        String menu = "";
        // Draws 1 to 3 dots, cycling with loadingDotCount.
        int numDots = (loadingDotCount % 3);
        for (int x2 = 0; x2 <= numDots; ++x2) {
            menu = menu + ".";
        }
        menu = (new StringBuffer()).append(sn).append(menu).toString();
        g.setColor(2775432);
        drawText(0, menu, 5, 207 - getFontHeight(1024), 20);
        if (baseSpritesLoaded && menuBgLoaded) {
            // 애니메이션 시작 시점 기록
            if (loadingAnimStart == -1) {
                loadingAnimStart = loadingDotCount;
            }
            // The animation repeats every 7 steps counted from the first drawn frame. Steps 1 to 4
            // each add one more change, and at step 6 nothing is drawn.
            int buildStep = ((loadingDotCount - loadingAnimStart) % 7);
            // The pair is allocated and released within the same frame.
            int shownPair = allocPair(0);
            if (buildStep > 0) {
                itemTopping[shownPair << 1] = 0;
            }
            if (buildStep > 1) {
                itemBase[(shownPair << 1) + 1] = 1;
            }
            if (buildStep > 2) {
                itemTopping[(shownPair << 1) + 1] = 1;
            }
            if (buildStep > 3) {
                bonusPieces[(shownPair << 1) + 1] = 0;
            }
            if (buildStep != 6) {
                drawFoodItem(shownPair, 88, 104, true, -1, false);
            }
            clearPair(shownPair);
        }
    }

    /**
     * Mirrors settings[6] into dataShorts. Entry 563 becomes 0 and bit 0 of entry 566 is set only
     * while settings[6] is 1; otherwise they become 2 and clear.
     */
    private static void updateSavedGameMenuItems() {
        if (settings[6] == 1) {
            dataShorts[563] = 0;
            dataShorts[566] = (short) (dataShorts[566] | (1 << 0));
        } else {
            dataShorts[563] = 2;
            dataShorts[566] = (short) (dataShorts[566] & ~(1 << 0));
        }
    }

    private static void startLevel(int level, int startCoins) {
        // Clears the saved-game flag before starting. resetProgress then sets defaults, and the
        // lines below override them.
        clearSavedGameFlag();
        resetProgress();
        stage = level;
        totalScore = startCoins;
        coinCount = startCoins;
        lives = 4;
        leaveMenuPending = true;
    }

    private static void drawInfoPanel() {
        int i;
        for (i = 0; i < 208; i += 19) {
            for (int x = 0; x < 176; x += 19) {
                drawFrame(20, x, i, 20, 0);
            }
        }
        boolean framedPanel = false;
        if (menuBgLoaded) {
            int mode = screenStack[stackTop];
            // These modes, and -1, draw the framed text panel instead of the scene backdrop. Only
            // that panel gets a title.
            if (mode != 9 && mode != 7 && mode != 8 && mode != 5 && mode != 3 && mode != -1) {
                drawFrame(0, 88, 1, 17, 0);
                for (i = 10; i >= 0; i -= 26) {
                    drawFrame(7, 10, 63, 40, 0);
                }
                for (i = 166; i < 176; i += 26) {
                    drawFrame(7, 166, 63, 36, 0);
                }
                graphics.setColor(16776794);
                graphics.fillRect(0, 63, 176, 124);
                if (!confirmActive) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, selectionBarY, 176, selectionBarY + getFontHeight(0) - selectionBarY);
                }
                for (i = 0; i < 176; i += 26) {
                    drawFrame(6, i, 205, 36, 0);
                }
                // Picks a frame offset of 0..4 that advances every 200 units of smoothedClock; 650
                // gives 3. The four decorations use consecutive offsets mod 5, so their frame ids
                // stay within 1..5.
                i = (5 * (smoothedClock % 1000) / 1000);
                drawFrame(i + 1, 31, 10, 33, 0);
                drawFrame(1 + (i + 1) % 5, 45, 12, 33, 0);
                drawFrame(1 + (i + 2) % 5, 131, 16, 33, 0);
                drawFrame(1 + (i + 3) % 5, 147, 8, 33, 0);
                if (!confirmActive) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, selectionBarY, 176, selectionBarY + getFontHeight(0) - selectionBarY);
                }
            } else {
                int by = 207 - getFontHeight(1024) - 3;
                // Two offset copies, at 4 and then 2 pixels, are drawn behind the main frame to
                // give a stacked edge.
                for (i = 2; i > 0; i--) {
                    graphics.setColor(16777215);
                    graphics.fillRect(2 + i * 2, 3 + i * 2, 172, by - 3);
                    graphics.setColor(241130);
                    graphics.drawRect(2 + i * 2, 3 + i * 2, 171, by - 3);
                }
                fillGradientRect(2, 3, 172, 62, 16777215, 11459583, 8);
                graphics.setColor(11459583);
                graphics.fillRect(2, 65, 172, by - 65);
                graphics.setColor(241130);
                graphics.drawRect(2, 3, 171, by - 3);

                drawFrame(21, 7, 7, 20, 0);

                drawFrame(21, 169, 7, 24, 0);
                framedPanel = true;
            }
        }
        if (!confirmActive && framedPanel) {
            String title = labels[screenTitleLabel];
            // Modes 0 and 3 always use labels[47] as the title.
            if (screenStack[stackTop] == 0 || screenStack[stackTop] == 3) {
                title = labels[47];
            }
            graphics.setColor(16772710);
            textOutlineColor = 3158064;
            drawText(1025, title, 88, 13, 17);
        }
    }

    private static void applySettingChange(int settingIndex) {
        if (settingIndex == 4 && settings[4] == 0 && tutorialActive) {
            tutorialActive = false;
            resetLevel();
            runStateAction(1);
        }
        if (settingIndex == 0) {
            // With music off, menuMusicOn is cleared so the music starts again once it is turned
            // back on.
            if (settings[0] == 0) {
                menuMusicOn = false;
                return;
            }
            if (!menuMusicOn) {
                playSound(0, 0);
                menuMusicOn = true;
            }
        }
    }

    private static String buildScoreText() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            String line = labels[49];
            // Placeholders 1, 2 and 3 take rank, name and score. All 10 rows are emitted.
            line = replacePlaceholder(line, new StringBuffer().append("").append(highScoreValues[i + 10]).toString(), 1);
            line = replacePlaceholder(line, new StringBuffer().append("").append(highScoreNames[i]).toString(), 2);
            line = replacePlaceholder(line, new StringBuffer().append("").append(highScoreValues[i]).toString(), 3);
            buffer.append(line);
        }
        return buffer.toString();
    }

    private static String readPlayerName() {
        String res = "";
        byte[] ret;
        // Returns an empty string when the record is missing or unreadable.
        if ((ret = loadRecord("hsname")) != null) {
            try {
                recordBytes = new ByteArrayInputStream(ret);
                loadInput = new DataInputStream(recordBytes);
                res = loadInput.readUTF();
                recordBytes = null;
                loadInput = null;
            } catch (Exception e) {
            }
        }
        return res;
    }

    private static void writePlayerName(String name) {
        // Write errors are ignored, so the stored name may stay unchanged.
        try {
            saveBytes = new ByteArrayOutputStream();
            recordStream = new DataOutputStream(saveBytes);
            recordStream.writeUTF(name);
            byte[] data = saveBytes.toByteArray();
            saveBytes = null;
            recordStream = null;
            saveRecord("hsname", data);
        } catch (Exception e) {
        }
    }

    private static void drawNameEntry() {
        int i;
        for (i = 0; i < 208; i += 19) {
            for (int x = 0; x < 176; x += 19) {
                drawFrame(20, x, i, 20, 0);
            }
        }
        int len = nameFieldWidth;
        // Centres the field with 3 pixels of text padding. Wider than 174, it is clamped and the
        // text starts at x = 3.
        i = 88 - (len >> 1) + 3;
        if (len > 174) {
            len = 174;
            i = 3;
        }
        int fontHeight = getFontHeight(0);
        int cx = 88 - (len >> 1);
        String target = playerName;
        new StringBuffer().append("").append(totalScore).toString();
        graphics.setColor(540784);
        drawText(0, labels[29], 88, 13, 17);
        int cy = fontHeight + 13 + (fontHeight >> 3);
        // The field is never drawn above y = 93.
        if (cy < 93) {
            cy = 93;
        }
        // Centres the text line vertically in the 21-pixel-high field.
        int textY = cy + 11 - (fontHeight >> 1);
        graphics.setColor(16777079);
        graphics.fillRect(cx, cy, len - 1, 21);
        graphics.setColor(4737088);
        graphics.drawRect(cx, cy, len - 1, 21);
        graphics.setColor(540784);
        drawText(0, target, i, textY, 20);
        String tail = playerName;
        int tailLen = tail.length();
        int cw;
        // 입력 중에는 커서 밑줄을 깜빡이고, 그 외에는 마지막 글자 밑에 표시
        if (tailLen < 8 && (tailLen <= 0 || dialogOpen || smoothedClock - lastKeyTime > 1000)) {
            cw = textWidth(0, "_");
        } else {
            cw = textWidth(0, tail.substring(tailLen - 1, tailLen));
            tail = tail.substring(0, tailLen - 1);
        }
        int tx = i + textWidth(0, tail);
        int ty = textY + fontHeight;
        graphics.drawLine(tx, ty, tx + cw, ty);
        drawSoftKeys(34, 32);
    }
}
