package app.game;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// Shared static state of the game screen, plus the routines that build PNG images from raw sprite
// pixels, mirror and turn those pixels, and load sprite frames from a resource stream.
public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] crcTable;
    private static int crc;
    private static int bufferLength;
    private static int bufferLength2;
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
    private static boolean[] playerReady;
    private static VolumeControl volumeControl;
    private static Player[] players;
    private static PlayerListener playerListener = new PlayerEventListener();
    private static int currentPlayer;
    private static Sound[] sounds;
    private static int currentSound;
    private static boolean soundPlaying = false;
    private static Font smallBoldFont = Font.getFont(64, 1, 8);
    private static Font mediumBoldFont = Font.getFont(64, 1, 0);
    private static Font largeBoldFont = Font.getFont(64, 1, 16);
    private static Font smallPlainFont = Font.getFont(0, 0, 8);
    private static int fontHeight;
    private static int lastKey = -1;
    private static int pendingKey = -1;
    private static Graphics screenGraphics = null;
    private static int clipX = 0;
    private static int clipY = 0;
    private static int screenWidth = 176;
    private static int screenHeight = 208;
    private static int renderX;
    private static int renderY;
    private static int renderWidth;
    private static int renderHeight;
    private static boolean needsRedraw;
    private static int inputCursor;
    private static boolean levelLoaded;
    private static int currentLevel;
    private static int heldKey;
    private static int frameCounter;
    private static int fadeLevel;
    private static int lagAccum;
    private static int[] choices = new int[4];
    private static byte[] rleCache;
    private static byte[] textCache;
    private static short[] spriteTable;
    private static int[] textOffsets;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static byte language;
    private static boolean gameOver;
    private static int loadProgress;
    private static DataInputStream file;
    private static String[] texts = new String[320];
    private static int[] itemCounts = new int[20];
    private static boolean[] unlocked = new boolean[110];
    private static boolean[] completed = new boolean[20];
    private static int keyCount = 0;
    private static boolean isRunning;
    private static Graphics graphics;
    private static boolean frameReady = false;
    private static boolean isDirty;
    private static ByteArrayOutputStream saveBytes;
    private static DataOutputStream recordStream;
    private static ByteArrayInputStream loadBytes;
    private static DataInputStream loadStream;
    private static boolean listMode;
    private static boolean listMode2;
    private static boolean needsRedraw2;
    public static boolean debugMode;
    private static boolean autoKeyEnabled;
    private static boolean autoKeyDone;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int itemCount;
    private static Object keyLock = new Object();
    private static boolean exitPending;
    private static boolean dataLoaded;
    private static boolean paused;
    private static boolean menuOpen;
    private static boolean confirmOpen;
    private static boolean helpOpen;
    private static int plainTextCursor;
    private static String statusText;
    private static int[] slots = new int[5];
    private static int[] slotValues = new int[5];
    private static int[] effects = new int[9];
    private static int choiceIndex;
    private static int endTime;
    private static int combo;
    private static int boardX;
    private static int boardY;
    private static int boardWidth;
    private static int boardHeight;
    private static int boardCols;
    private static int boardRows;
    private static int misses;
    private static int capacity;
    private static int coins;
    private static int light;
    private static int[] spawnFrames;
    private static String[] effectNames;
    private static int gridW;
    private static int gridH;
    private static int pageCount;
    private static int cellH;
    private static int[] itemIds = new int[150];
    private static String[] itemNames = new String[150];
    private static String[] itemDescs = new String[150];
    private static boolean listScrolled;
    private static int maxContentH;
    private static int cellW;
    private static int listX;
    private static int listY;
    private static int listCursor;
    private static int maxListLen;
    private static int barH;
    private static int startY;
    private static int scrollDistance;
    private static int state;
    private static int pathLen;
    private static int menuCursor;
    private static int menuCount;
    private static String message;
    private static String plainText;
    private static boolean textWrapped;
    private static int dialogScreen;
    private static int enemyCount;
    private static int lastKeyTime;
    private static int cardCount;
    private static boolean dialogOpen;
    private static byte[] saveData;
    private static byte[] settingsData;
    private static boolean cheatMode;
    private static boolean infinite;
    private static Random random;
    private static int[] effectSlots;
    private static int priority;
    private static String lastMessage;
    private static int checksum;
    private static int[] effectTimers;
    private static int centreX;
    private static int angle;
    private static int bonusDeadline;
    private static int baseRadius;
    private static int armor;
    private static int flashUntil;
    private static int gravity;
    private static int currentRow;
    private static int cardStartX;
    private static int cardStartY;
    private static int focusedColumn;
    private static int effectAlpha;
    private static int animStep;
    private static int damage;
    private static byte[] mapData;
    private static int dropDelay;
    private static int columnWidth;
    private static int cellSize;
    private static int columnHeight;
    private static boolean dropping;
    private static int totalColumns;
    private static int totalRows;
    private static int cardRank;
    private static int mapOffset;
    private static boolean locked;
    private static int cardSpawnRate;
    private static int enemyLimit;
    private static int fadeAlpha;
    private static int fadeStep;
    private static int itemX;
    private static int itemY;
    private static int dropCount;
    private static int currentIcon;
    private static boolean busy;
    private static int gameState;
    private static short[] pathData;
    private static int pathIndex;
    private static int[] pathX;
    private static int[] pathY;
    private static short[] tileData;
    private static boolean[] tileVisited;
    private static int[] tileFlags;
    private static int mapWidth;
    private static int mapHeight;
    private static int mapCols;
    private static int mapRows;
    private static int[] entityX;
    private static int[] entityY;
    private static int[] entityType;
    private static int[] entityState;
    private static int[] entityFrame;
    private static int[] entityTimer;
    private static int[] entitySpeedX;
    private static int[] entitySpeedY;
    private static int[] entityHealth;
    private static int[] entityDir;
    private static int[] entityAnim;
    private static int[] entityWidth;
    private static int[] entityHeight;
    private static int[] entityFlags;
    private static int[] entityTarget;
    private static int[] entityValue;
    private static int[] entityLayer;
    private static int[] entityDelay;
    private static int[] entityOwner;
    private static boolean entitiesActive;
    private static int entityCount;
    private static int maxEntities;
    private static int spawnTimer;
    private static int spawnDelay;
    private static int spawnIndex;
    private static boolean bossActive;
    private static int bossX;
    private static int bossY;
    private static int bossHealth;
    private static int bossState;
    private static int bossTimer;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleSpeedX;
    private static int[] particleSpeedY;
    private static int[] particleLife;
    private static int[] particleType;
    private static int[] particleColor;
    private static short[] particleData;
    private static int particleCount;
    private static int maxParticles;
    private static int[] scoreTable;
    private static int[] bonusTable;
    private static int score;
    private static int highScore;
    private static int bonus;
    private static int lives;
    private static boolean timeStop;
    private static boolean waiting;
    private static int cameraX;
    private static int cameraY;
    private static int targetX;
    private static int targetY;
    private static int playerX;
    private static int playerY;
    private static int playerSpeedX;
    private static int playerSpeedY;
    private static int playerDir;
    private static int playerFrame;
    private static int playerState;
    private static int playerTimer;
    private static int playerHealth;
    private static int playerMaxHealth;
    private static int playerLevel;
    private static int playerExp;
    private static int attackDelay;
    private static int attackPower;
    private static int defense;
    private static int delay;
    private static boolean onGround;
    private static boolean jumping;
    private static boolean attacking;
    private static int jumpTimer;
    private static int hurtTimer;
    private static int invincibleTimer;
    private static boolean shaking;
    private static int shakeTimer;
    private static int shakeX;
    private static int shakeY;
    private static int worldSpeed;
    private static int worldGravity;
    private static int eventPeriod;
    private static int bonusFlags;
    private static int bonusCount;
    private static int baseHp;
    private static int healSpeed;
    private static boolean inStage;
    private static int stage;
    private static int stageCount;
    private static int stageTimer;
    private static int stageResult;
    private static boolean inGame;
    private static int[] playerList;
    private static int playerCount;
    private static int cursor;
    private static int listCursor2;
    private static int casts;
    private static int planned;
    private static int count;
    private static int loopProtect;
    private static short[] cardData;
    private static boolean showingLoading;
    private static int idleTime;
    private static int idleVolume;
    private static int bonusLevel;
    private static int numOfZones;
    private static int zoneBonus;
    private static int cardSelect;
    private static int style;
    private static int dailyProduction;
    private static int costDamage;
    private static int priceDamage;
    private static boolean keyHeld;
    private static int barWidth;
    private static String tooltip;
    private static boolean inGame2;
    private static int count2;
    private static int focus;
    private static int drawOrder;
    private static boolean transforming;
    private static int transformTime;
    private static int maxLevel;
    private static int target;
    private static int timeBound;
    private static int ownerId;

    private static void updateCrc(byte[] type, int byteCount) {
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
            int b = type[n];
            crc = crcTable[(crc ^ b) & 0xff] ^ (crc >>> 8);
        }
    }

    /**
     * Writes big-endian into outputBuffer, the data area of the next chunk. writeInt2 does the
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

    private static void writeInt2(int i) {
        pngBuffer[bufferLength++] = (byte) (i >> 24);
        pngBuffer[bufferLength++] = (byte) (i >>> 16);
        pngBuffer[bufferLength++] = (byte) (i >>> 8);
        pngBuffer[bufferLength++] = (byte) i;
    }

    /**
     * Appends a complete chunk to pngBuffer. Its data is the first byteCount bytes of
     * outputBuffer, which the caller fills beforehand.
     */
    private static void writeChunk(byte[] chunkType, int byteCount) {
        // Each chunk's CRC-32 starts from all ones and is complemented when written. It covers the
        // type and data but not the length.
        crc = 0xFFFFFFFF;
        writeInt2(byteCount);
        writeBytes(chunkType, 4);
        writeBytes(outputBuffer, byteCount);
        updateCrc(chunkType, 4);
        updateCrc(outputBuffer, byteCount);
        writeInt2(~crc);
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
        int prevA2 = 1;
        int prevB2 = 0;
        // Counts one unit per pixel plus one filter unit per row, so a 16 by 16 image gives 17 *
        // 16 = 272. For RGBA a pixel unit becomes four bytes and a filter unit one byte, so this
        // is not a byte count.
        int fileCounter = (width + 1) * height;
        // rowPos carries on across blocks, so a row may start in one stored block and end in the
        // next.
        int rowPos = 0;

        do {
            int chunkSize = fileCounter;
            // The caps keep the 5 header bytes plus one stored block inside the 4096-byte
            // outputBuffer. For RGBA they count pixel units, not bytes: 1015 units give at most
            // 4060 bytes, or 4065 with the header. Indexed blocks reach 4087 + 5 = 4092.
            if (palette == 255 && chunkSize > 1015) {
                chunkSize = 1015;
            } else if (chunkSize > 4087) {
                chunkSize = 4087;
            }
            fileCounter -= chunkSize;
            if (palette == 255) {
                int nextLine = 0;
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
                        outputBuffer[nextLine + 5] = (byte) red;
                        prevA2 += red;
                        prevB2 += prevA2;
                        // Reducing modulo 65521 after every byte keeps both sums far from int
                        // overflow.
                        prevA2 %= 65521;
                        prevB2 %= 65521;
                        nextLine++;
                        outputBuffer[nextLine + 5] = (byte) green;
                        prevA2 += green;
                        prevB2 += prevA2;
                        prevA2 %= 65521;
                        prevB2 %= 65521;
                        nextLine++;
                        outputBuffer[nextLine + 5] = (byte) blue;
                        prevA2 += blue;
                        prevB2 += prevA2;
                        prevA2 %= 65521;
                        prevB2 %= 65521;
                        nextLine++;
                        alpha = value;
                    }
                    rowPos++;
                    // At a row start only this single zero filter byte is written. Otherwise this
                    // byte is the pixel's alpha, its fourth byte.
                    outputBuffer[nextLine + 5] = (byte) alpha;
                    if (alpha < 0) {
                        alpha += 256;
                    }
                    prevA2 += alpha;
                    prevB2 += prevA2;
                    prevA2 %= 65521;
                    prevB2 %= 65521;
                    j++;
                    nextLine++;
                }
                // From here chunkSize is the byte count of the block, which the stored-block
                // header needs, rather than the unit count.
                chunkSize = nextLine;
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
                    prevA2 += value;
                    prevB2 += prevA2;
                    prevA2 %= 65521;
                    prevB2 %= 65521;
                }
            }

            // Stored block header: final flag, length and its complement
            if (fileCounter == 0) {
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
        } while (fileCounter > 0);

        // Adler-32 is written big-endian, with b in the high half and a in the low half, after the
        // final block.
        putIntAt(0, (prevB2 << 16) + prevA2);
        writeChunk(IDAT_TAG, 4);

        writeChunk(IEND_TAG, 0);
        bufferLength2 = bufferLength;

        return inputPos;
    }

    private static Image createImage(byte[] buffer, int offset, int length) {
        Image image;
        image = Image.createImage(buffer, 0, length);
        return image;
    }

    /**
     * Reads the unchanged pixels from pixelBuffer and writes them flipped into pngBuffer at
     * pixelOffset + pixelStart. rotated is cleared so encodePng keeps width and height.
     */
    private static void mirrorPixels(boolean flipX, boolean flipY) {
        rotated = false;
        int increment = 1;
        int endOffset = 0;
        int outputPos2 = pixelOffset + pixelStart;
        int pixelPos = pixelStart;

        if (flipX) {
            increment = -1;
            // Offsets count pixels; for RGBA they are shifted left by 2 to count four bytes each.
            outputPos2 += trueColor ? (imageWidth - 1) << 2 : imageWidth - 1;
            if (!flipY) {
                // With flipX the copy starts at the last pixel of the first row and steps back.
                // After a row the position is one before that row, so adding two widths reaches
                // the last pixel of the next row. With width 3 it writes 2, 1, 0, then moves to -1
                // + 6 = 5.
                endOffset = imageWidth << 1;
            }
        }
        if (flipY) {
            outputPos2 += trueColor ? (imageWidth * (imageHeight - 1)) << 2 : imageWidth * (imageHeight - 1);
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
                pngBuffer[outputPos2] = pixelBuffer[pixelPos];
                if (trueColor) {
                    pngBuffer[outputPos2 + 1] = pixelBuffer[pixelPos + 1];
                    pngBuffer[outputPos2 + 2] = pixelBuffer[pixelPos + 2];
                    pngBuffer[outputPos2 + 3] = pixelBuffer[pixelPos + 3];
                    outputPos2 += increment << 2;
                    pixelPos += 4;
                } else {
                    outputPos2 += increment;
                    pixelPos++;
                }
            }
            outputPos2 += trueColor ? endOffset << 2 : endOffset;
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
        int outputPos2 = pixelOffset + pixelStart;
        int pixelPos = pixelStart;

        // With w = imageWidth and h = imageHeight, source pixel (x, y) lands at output (column,
        // row) as follows: both flips (h-1-y, w-1-x), flipX (h-1-y, x), flipY (y, w-1-x), neither
        // (y, x).
        if (flipX && flipY) {
            increment = -imageHeight;
            endOffset = imageHeight * imageWidth - 1;
            outputPos2 += trueColor ? (imageWidth * imageHeight - 1) << 2 : imageWidth * imageHeight - 1;
        } else if (flipX) {
            endOffset = -imageHeight * imageWidth - 1;
            outputPos2 += trueColor ? (imageHeight - 1) << 2 : imageHeight - 1;
        } else if (flipY) {
            endOffset = imageHeight * imageWidth + 1;
            increment = -imageHeight;
            outputPos2 += trueColor ? (imageHeight * (imageWidth - 1)) << 2 : imageHeight * (imageWidth - 1);
        }

        for (int srcY = 0; srcY < imageHeight; srcY++) {
            for (int srcX = 0; srcX < imageWidth; srcX++) {
                pngBuffer[outputPos2] = pixelBuffer[pixelPos];
                if (trueColor) {
                    pngBuffer[outputPos2 + 1] = pixelBuffer[pixelPos + 1];
                    pngBuffer[outputPos2 + 2] = pixelBuffer[pixelPos + 2];
                    pngBuffer[outputPos2 + 3] = pixelBuffer[pixelPos + 3];
                    outputPos2 += increment << 2;
                    pixelPos += 4;
                } else {
                    outputPos2 += increment;
                    pixelPos++;
                }
            }
            outputPos2 += trueColor ? endOffset << 2 : endOffset;
        }
    }

    // The frames of a sprite are followed by its transformed copies, listed in cachedImageFlags
    // and ended by the value 15
    private static int findFrameIndex(int meta, int flipBits) {
        // cachedImageFlags[i] holds the transform code of image i + 1, and the last copy's slot
        // holds 15. For example, a frame at 10 with copies 4 and 1 has flags 4, 1, 15 at 10 to 12,
        // and asking for 1 returns 12. flipBits 0 gives the untransformed frame.
        int imageIndex = spriteTable[meta + 50];
        if (flipBits != 0) {
            int tmp;
            while ((tmp = cachedImageFlags[imageIndex]) != 15) {
                imageIndex++;
                if (tmp == flipBits) {
                    return imageIndex;
                }
            }
        }
        return imageIndex;
    }

    private static int getFrameHeight(int meta) {
        int frameIndex = findFrameIndex(meta, 0);
        return cachedImages[frameIndex].getHeight();
    }

    private static int getFrameWidth(int meta) {
        int frameIndex = findFrameIndex(meta, 0);
        return cachedImages[frameIndex].getWidth();
    }

    /**
     * Set index covers images from spriteTable[41 + index] up to, but not including,
     * spriteTable[42 + index]. If the first image is already cached, the whole set is taken as
     * loaded.
     */
    private static void loadSpriteSet(int index) {
        int imageIndex = spriteTable[index + 41];
        if (!palettesLoaded) {
            try {
                openResource("p", 0L);
                int paletteCount;
                // Counts and sizes are unsigned bytes. A palette of size n holds n - 1 RGB565
                // shorts for entries 1 onward, and entry 0 stays 0.
                if ((paletteCount = file.readByte()) < 0) {
                    paletteCount += 256;
                }
                palettes = new short[paletteCount][];
                for (int i = 0; i < paletteCount; i++) {
                    int size;
                    if ((size = file.readByte()) < 0) {
                        size += 256;
                    }
                    palettes[i] = new short[size];
                    for (int j = 1; j < size; j++) {
                        palettes[i][j] = file.readShort();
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
            for (; imageIndex < spriteTable[41 + (index + 1)]; imageIndex = loadFrame(imageIndex)) {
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
        for (int imageIndex = spriteTable[index + 41]; imageIndex < spriteTable[41 + (index + 1)]; imageIndex++) {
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
            imageWidth = file.readUnsignedShort();
            imageHeight = file.readUnsignedShort();

            int size = ((paletteIndex = file.readUnsignedByte()) == 255 ? imageWidth << 2 : imageWidth) * imageHeight;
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

            cachedImages[imageIndex] = createImage(pngBuffer, 0, bufferLength2);

            byte tmad = file.readByte();
            int optCount = tmad & 0xF;

            if (optCount > 0) {
                int[] optimizations = new int[optCount];
                for (int o = 0; o < optCount; o++) {
                    optimizations[o] = file.readByte();
                }

                for (int o = 0; o < optCount; o++) {
                    int option = optimizations[o];

                    for (int i = 0; i < pixelStart; i++) {
                        pngBuffer[i + pixelOffset] = pixelBuffer[i];
                    }

                    // 1 and 3 turn the frame a quarter each way, 2 turns it half, 4 and 5 mirror
                    // it, and 6 and 7 transpose it across either diagonal. drawFrame swaps width
                    // and height for 1, 3, 6 and 7.
                    switch (option) {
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

                    cachedImages[imageIndex + 1] = createImage(pngBuffer, 0, bufferLength2);
                    // The code goes into the slot before the copy's own index, as findFrameIndex
                    // expects.
                    cachedImageFlags[imageIndex] = optimizations[o];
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
            int tq = frameWidth;
            frameWidth = frameHeight;
            frameHeight = tq;
        }

        // Anchor bits: 1 horizontal centre, 8 right, 2 vertical centre, 32 bottom
        int xPos = x - ((anchor & 1) != 0 ? frameWidth >> 1 : (anchor & 8) != 0 ? frameWidth : 0);
        int yPos = y - ((anchor & 2) != 0 ? frameHeight >> 1 : (anchor & 32) != 0 ? frameHeight : 0);

        int index = findFrameIndex(meta, flipBits);
        graphics.drawImage(cachedImages[index], xPos, yPos, 0);
    }
}
