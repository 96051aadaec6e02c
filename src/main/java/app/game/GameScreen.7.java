package app.game;

import com.nokia.mid.sound.Sound;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int pngOffset;
    private static int pngLength;
    private static byte[] iendChunk = "IEND".getBytes();
    private static boolean pngPatched = false;
    private static byte[] pngData = new byte[18749];
    private static boolean pngDataReady;
    private static int pngDataOffset;
    private static int pngDataLength;
    private static byte[] pngCopy = new byte[18749];
    private static int pngCopyOffset;
    private static int pngCopyLength;
    private static Player[] players;
    private static PlayerListener playerListener = new SoundListener();
    private static int currentPlayer;
    private static Sound[] sounds;
    private static int soundVolume;
    private static int unusedFrameBufferIndex2;
    private static int currentSound = -1;
    private static int pendingSound = -1;
    private static int soundRepeat = 0;
    private static int keyCode;
    private static int lastSize;
    private static int keyHeld;
    private static int keyRepeat;
    private static boolean playHuh;
    private static boolean dirty;
    private static Graphics graphics;
    private static boolean isPlayWin;
    private static ByteArrayOutputStream bufOut;
    private static DataOutputStream dosOut;
    private static boolean isDirty;
    private static boolean paused2;
    public static boolean paused;
    private static boolean resetsize;
    private static boolean lastArrow;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int highScoreRecordId;
    private static int[] isFinalChoice;
    private static String[] scoreDateTime;
    private static int nameColSoftRight;
    private static int currentCompany;
    private static int currentArrow;
    private static int currentSelect;
    private static int[] numTitles = new int[150];
    private static String[] titles = new String[150];
    private static String[] labels = new String[150];
    private static boolean hasItem;
    private static int xstart;
    private static int xend;
    private static int ystart;
    private static int yend;
    private static int ccounter;
    private static int ocounter;
    private static int maxLineWidth;
    private static int txIcon;
    private static int startNewQuiz;
    private static int maxWidth;
    private static int wrapFontId;
    private static int wrapWidth;
    private static int wrapHeight;
    private static String wrapSource;
    private static String currentEqual;
    private static boolean pausedY;
    private static int inputLimit;
    private static int selectQuestionIndex;
    private static int currentQuestionIndex;
    private static int currentCount;
    private static boolean acceptInput;
    private static byte[] lbuffer;
    private static byte[] abuffer;
    private static boolean pausedX;
    private static boolean dismissConfirm;
    private static Random random;
    // Effect slots of 4 ints: value, x, y, expiry time
    private static int[] isSelected;
    private static int currentExpIcons;
    private static String lb;
    private static int rasterx;
    // Particle slots of 7 ints: x, y, vx, vy, color, expiry time, frame
    private static int[] particles;
    private static int currentParticle;
    private static int hasn;
    private static int HASXC;
    private static int LNDES1;
    private static int bhy1;
    private static byte[] sl;
    private static int scoreBonus;
    private static int iconState;
    private static int currentTime;
    private static int framesPassed;

    /**
     * Writes the 50 ints, then the 20 strings, as record "420" + highScoreRecordId. This order is
     * the record layout. Returns false for a negative id or on any failure.
     */
    private static boolean saveHighScores() {
        if (highScoreRecordId < 0)
            return false;
        boolean result = false;
        try {
            bufOut = new ByteArrayOutputStream();
            dosOut = new DataOutputStream(bufOut);
            for (int i = 0; i < isFinalChoice.length; i++) {
                dosOut.writeInt(isFinalChoice[i]);
            }
            for (int i = 0; i < scoreDateTime.length; i++) {
                dosOut.writeUTF(scoreDateTime[i]);
            }
            byte[] saveData = bufOut.toByteArray();
            bufOut = null;
            dosOut = null;
            result = saveRecord("420" + highScoreRecordId, saveData);
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Resets table index to defaults and saves it. isFinalChoice holds scores 20000 down to 1000
     * in 0-9, ranks 1-10 in 10-19, zeros in 20-29 and 40-49, and seconds-based times in 30-39.
     * scoreDateTime holds names in 0-9, with 10-19 empty.
     */
    private static void resetHighScores(int index) {
        if (isFinalChoice == null) {
            isFinalChoice = new int[50];
            scoreDateTime = new String[20];
        }
        highScoreRecordId = index;
        for (int i = 0; i < 10; i++) {
            isFinalChoice[10 + i] = i + 1;
            switch (i) {
                case 0:
                    isFinalChoice[i] = 20000;
                    break;
                case 1:
                    isFinalChoice[i] = 15000;
                    break;
                case 2:
                    isFinalChoice[i] = 10000;
                    break;
                case 3:
                    isFinalChoice[i] = 5000;
                    break;
                case 4:
                    isFinalChoice[i] = 4000;
                    break;
                case 5:
                    isFinalChoice[i] = 3000;
                    break;
                case 6:
                    isFinalChoice[i] = 2500;
                    break;
                case 7:
                    isFinalChoice[i] = 2000;
                    break;
                case 8:
                    isFinalChoice[i] = 1500;
                    break;
                case 9:
                    isFinalChoice[i] = 1000;
                    break;
            }
            isFinalChoice[20 + i] = 0;
            scoreDateTime[i] = "Jill";
            isFinalChoice[40 + i] = 0;
            isFinalChoice[30 + i] = (int) (System.currentTimeMillis() / 1000L);
            scoreDateTime[10 + i] = "";
        }
        saveHighScores();
    }

    /**
     * Builds wrapText input: each entry is 0x14, rank, space, name, 0x15, score. So "1 Jill" is
     * drawn on the left and "20000" on the right.
     */
    private static String formatHighScores(int index) {
        if (highScoreRecordId != index) {
            loadResource(index);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            sb.append('\u0014').append(isFinalChoice[10 + i]).append(' ')
                    .append(scoreDateTime[i]).append('\u0015').append(isFinalChoice[i]);
        }
        return sb.toString();
    }

    // Splits text into lines; characters 0x14 and 0x16 switch the line style,
    // 0x15 separates a label from its value.
    private static void wrapText(int fontId, String text, int lineWidth, int boxHeight, boolean resetDims) {
        if (resetDims) {
            wrapFontId = fontId;
            wrapSource = text;
            wrapWidth = lineWidth;
            wrapHeight = boxHeight;
        }
        int i = 0;
        int segEnd = -1;
        int lastSpace = -1, textType = 17;
        // Text that wraps to more than 150 lines overruns numTitles, titles and labels.
        for (int line = 0; line < 150; line++) {
            if (titles[line] != null)
                titles[line] = null;
            if (labels[line] != null)
                labels[line] = null;
        }
        System.gc();
        maxWidth = lineWidth;
        // Lines per page. The floor of 1 keeps the page count finite when the box is shorter than
        // one line.
        nameColSoftRight = boxHeight / getFontHeight(fontId);
        if (nameColSoftRight < 1)
            nameColSoftRight = 1;
        currentCompany = 0;
        String hotkey = null;
        int iHotkey = -1;
        boolean dodgy = false;
        int ms = (int) System.currentTimeMillis();
        hasItem = false;
        for (; i < text.length(); i++) {
            // Long texts wait for a repaint every 250 ms, so frames keep being drawn while
            // wrapping.
            if ((!isDirty || (!paused2 && isDirty)) && (int) (System.currentTimeMillis() - ms) > 250) {
                playHuh = true;
                waitForRepaint();
                ms = (int) System.currentTimeMillis();
            }
            boolean dontProcess = true;
            boolean dontProcess2 = false;
            int tx = i;
            int newType = -1;
            char c;
            if ((c = text.charAt(i)) != '\n') {
                if (c == '\u0014') {
                    newType = 20;
                } else if (c == '\u0016') {
                    newType = 17;
                } else if (c == '\u0015') {
                    if (textType == 20 && iHotkey < 0) {
                        hotkey = text.substring(segEnd + 1, i);
                        iHotkey = i;
                        dontProcess = false;
                        c = ' ';
                    } else {
                        newType = 24;
                    }
                } else {
                    dodgy = true;
                    dontProcess = false;
                }
            }
            // A style code ends no line. Advancing segEnd drops it from the next segment only when
            // it sits right after the previous break.
            if (!dodgy && newType != -1) {
                textType = newType;
                dontProcess = false;
                newType = -1;
                segEnd++;
            } else if (!dontProcess && getTextWidth(fontId, text.substring(segEnd + 1, i + 1)) >= maxWidth) {
                dontProcess = true;
                if (iHotkey >= 0) {
                    tx = iHotkey;
                    iHotkey = -1;
                    newType = 24;
                } else if (lastSpace != -1) {
                    tx = lastSpace;
                } else {
                    tx = i - 1;
                    dontProcess2 = true;
                }
            }
            if (c == ' ')
                lastSpace = i;
            if (!dontProcess && i == text.length() - 1) {
                dontProcess = true;
                tx = text.length();
            }
            if (dontProcess) {
                if (iHotkey >= 0) {
                    titles[currentCompany] = hotkey;
                    labels[currentCompany] = text.substring(iHotkey + 1, tx);
                    // -65535 marks a line split by 0x15. Its title is drawn left and its label at
                    // the right edge.
                    numTitles[currentCompany] = -65535;
                    iHotkey = -1;
                } else {
                    titles[currentCompany] = text.substring(segEnd + 1, tx);
                    numTitles[currentCompany] = textType;
                }
                segEnd = tx;
                i = tx;
                // With no space to break at, the character at tx starts the next line instead of
                // being lost.
                if (dontProcess2)
                    segEnd--;
                currentCompany++;
                lastSpace = -1;
                dodgy = false;
                if (newType != -1)
                    textType = newType;
                int width;
                if ((width = getTextWidth(fontId, titles[currentCompany - 1])) > maxLineWidth) {
                    maxLineWidth = width;
                }
            }
        }
        currentArrow = 0;
        // Page count, rounded up: 23 lines at 10 per page give 3.
        while (currentArrow * nameColSoftRight < currentCompany) {
            currentArrow++;
        }
        // Highest first line that still fills a page: 13 in that example. It is negative when all
        // lines fit on one page. setLine clamps to it.
        currentSelect = currentCompany - nameColSoftRight;
        hasItem = true;
        playHuh = false;
        System.gc();
    }

    private static void paintTextBox(int fontId, int x, int y, int count) {
        if (!hasItem)
            return;
        for (int i = count; i < count + nameColSoftRight && i < currentCompany; i++) {
            if (i >= 0 && i < 150) {
                int currentType = numTitles[i];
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
                drawText(fontId, titles[i], lineX, y, currentType);
                if (swapSeparator) {
                    drawText(fontId, labels[i], lineX + maxWidth, y, 24);
                }
                y += getFontHeight(fontId);
            }
        }
    }

    /**
     * Wraps text inside padding x2, y2 of the box at (x0, y0) sized x1 by y1: a 176-wide box with
     * x2 = 4 wraps at 168. Afterwards xstart, xend, ystart and yend hold the box's x, y, width and
     * height.
     */
    private static void renderTextBox(int fontId, String text, int x0, int y0, int x1, int y1, int x2, int y2, int alignment,
            boolean disableShit) {
        // maxLineWidth only grows inside wrapText, so it must be reset before each new text.
        maxLineWidth = 0;
        wrapText(fontId, text, x1 - (x2 << 1), y1 - (y2 << 1), true);
        xstart = x0 + x2;
        xend = y0 + y2;
        ystart = (x1 - (x2 << 1));
        yend = (y1 - (y2 << 1));
        ccounter = xstart;
        ocounter = xend;
        int neededH;
        if ((neededH = currentCompany * getFontHeight(fontId)) < yend)
            ocounter += (yend >> 1) - (neededH >> 1);
        if (alignment != 0) {
            // Vertical alignment (bits 4 and 8) applies only when the text fits on one page.
            // Horizontal alignment (bits 1 and 2) always applies.
            if (currentArrow == 1) {
                int space = (y1 - (y2 << 1)) - neededH;
                if (((alignment & 4)) != 0 && ((alignment & 8)) != 0) {
                    xend += space >> 1;
                    yend -= space;
                } else if (((alignment & 4)) != 0) {
                    xend = ocounter = xend + yend - neededH;
                    yend = neededH;
                } else if (((alignment & 8)) != 0) {
                    ocounter = xend;
                    yend = neededH;
                }
            }
            int space = (x1 - (x2 << 1)) - maxLineWidth;
            if (((alignment & 1)) != 0 && ((alignment & 2)) != 0) {
                xstart += space >> 1;
                ystart -= space;
            } else if (((alignment & 1)) != 0) {
                xstart += space >> 1;
                ystart -= space >> 1;
            } else if (((alignment & 2)) != 0) {
                ystart -= space >> 1;
            }
        }
        // Grows the area back out by the padding on every side.
        xstart -= x2;
        xend -= y2;
        ystart += x2 << 1;
        yend += y2 << 1;
        txIcon = fontId;
        startNewQuiz = 0;
    }

    /**
     * Scrolls one line down (2) or up (4), keeping startNewQuiz within 0..currentSelect. Returns
     * false when already at that limit.
     */
    private static boolean setLine(int direction) {
        if (direction == 2) {
            if (++startNewQuiz > currentSelect) {
                startNewQuiz = currentSelect;
                return false;
            }
            return true;
        }
        if (direction == 4) {
            if (--startNewQuiz < 0) {
                startNewQuiz = 0;
                return false;
            }
            return true;
        }
        return true;
    }

    private static void cancelTextBox() {
        if (!dismissConfirm) {
            dismissConfirm = true;
            currentEqual = "";
        }
    }

    /**
     * Modal input loop that runs frames until pausedX is set or gameThread is cleared. It returns
     * currentEqual, which starts as def or "" and is emptied by cancelTextBox.
     */
    private static String textBox(String str, String def, int x, int y) {
        acceptInput = false;
        abuffer = loadBytes(0, 0, 51, null);
        lbuffer = loadBytes(0, 51, 11, null);
        inputLimit = 8;
        currentEqual = (def == null) ? "" : def;
        currentCount = 0;
        pausedY = true;
        pausedX = false;
        selectQuestionIndex = -1;
        currentQuestionIndex = lastSize;

        boolean oldPaused2 = paused2;
        paused2 = false;
        resetKeys();

        resetsize = true;
        lastArrow = true;
        dismissConfirm = false;
        while (!pausedX && gameThread != null) {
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
            } while (!isPlayWin || dirty);
            resetsize = false;
        }
        abuffer = null;
        lbuffer = null;
        pausedY = false;
        paused2 = oldPaused2;
        return currentEqual;
    }

    private static int random() {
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
    private static void createEffect(int type, int x, int y) {
        isSelected[currentExpIcons << 2] = type;
        isSelected[(currentExpIcons << 2) + 1] = x;
        isSelected[(currentExpIcons << 2) + 2] = y;
        isSelected[(currentExpIcons << 2) + 3] = currentTime + 900;
        currentExpIcons++;
        if (currentExpIcons == 12)
            currentExpIcons = 0;
    }

    private static void renderEffects() {
        for (int i = 0; i < 12; i++) {
            if (isSelected[(i << 2) + 3] > currentTime) {
                int cx, cy, sy;
                cx = isSelected[i << 2];
                cy = isSelected[(i << 2) + 1];
                // Rises 26 pixels over the lifetime: cy with 900 ms left, cy - 26 at expiry.
                sy = cy - 26 + 26 * (isSelected[(i << 2) + 3] - currentTime) / 900;
                drawNumber(isSelected[(i << 2) + 2], cx, sy, 60, 3, 70);
                if (i == rasterx) {
                    unusedFrameBufferIndex2 = 6048540;
                    graphics.setColor(16372232);
                    sy -= 6;
                    drawText(1024, lb, cx, sy, 33);
                }
            }
        }
    }

    // Integer square root in 8.8 fixed point (Newton iteration).
    private static int isqrt(int a_nNumber) {
        int nRoot = a_nNumber;
        while (true) {
            if (nRoot == 0)
                nRoot = 1;
            // Precedence makes this (nRoot + (a << 8) / nRoot) >> 1. Shifting the input by 8 keeps
            // an 8.8 argument and its root in the same scale. Inputs of 2^23 or more overflow the
            // shift.
            int nRootNext = nRoot + (a_nNumber << 8) / nRoot >> 1;
            // Stops once two estimates differ by less than 1.0, so the result is approximate: 1024
            // (4.0) goes 1024, 640, 524 and returns 524, about 2.05.
            if ((nRoot - nRootNext) < 256 && (nRootNext - nRoot) < 256)
                return nRootNext;
            nRoot = nRootNext;
        }
    }

    /**
     * Spawns an icon particle in the oldest of 40 slots. type and icon are not stored, and the
     * color slot keeps its earlier value.
     */
    private static void createParticle(int bx, int by, int vx, int vy, int type, int icon) {
        int i = currentParticle;
        // Positions are stored relative to (88, 93) and scaled by 262144/19, which renderParticles
        // undoes with * 19 >> 18: bx = 107 stores 262144 and renders at 88 + 19 = 107.
        int x = (bx - 88) * 262144 / 19;
        int y = (by - 93) * 262144 / 19;
        particles[i * 7] = x;
        particles[i * 7 + 1] = y;
        particles[i * 7 + 5] = currentTime + 3000;
        particles[i * 7 + 2] = vx;
        particles[i * 7 + 3] = vy;
        particles[i * 7 + 6] = 8;
        currentParticle++;
        if (currentParticle >= 40)
            currentParticle = 0;
        // hasn holds the lifetime of the newest particle and sets the size thresholds for star
        // dots.
        hasn = 3000;
    }

    /**
     * Launches a star from (sx, sy) so that, under the gravity of 5 in updateParticles, it reaches
     * (ex, ey) after delay steps. delay must be positive or the divisions throw.
     */
    private static void createStarParticle(int sx, int sy, int ex, int ey, int delay, int color) {
        int i = currentParticle;
        int x1 = (sx - 88) * 262144 / 19;
        int y1 = (sy - 93) * 262144 / 19;
        int x2 = (ex - 88) * 262144 / 19;
        int y2 = (ey - 93) * 262144 / 19;
        particles[i * 7] = x1;
        particles[i * 7 + 1] = y1;
        particles[i * 7 + 5] = currentTime + delay;
        int x = (x2 - x1) / delay;
        // Gravity adds 5 * delay * delay / 2 to y over the flight, so lowering vy by 5 * delay / 2
        // cancels it and the net move is y2 - y1.
        int y = (y2 - y1) / delay - (5) * delay / 2;
        particles[i * 7 + 2] = x;
        particles[i * 7 + 3] = y;
        particles[i * 7 + 4] = color;
        particles[i * 7 + 6] = -1;
        currentParticle++;
        if (currentParticle >= 40)
            currentParticle = 0;
        hasn = delay;
    }

    private static void updateParticles() {
        for (int i = 0; i < 40; i++) {
            if (particles[i * 7 + 5] != -1) {
                // Moving by framesPassed steps at once and adding g * f * f / 2 keeps the path the
                // same however frames are grouped. Icon particles use g = 1, stars use g = 5.
                particles[i * 7] += ((framesPassed) * particles[i * 7 + 2]);
                if (particles[i * 7 + 6] >= 0) {
                    particles[i * 7 + 1] += ((framesPassed) * particles[i * 7 + 3])
                            + ((((1) * (framesPassed) * (framesPassed) >> 1)));
                    particles[i * 7 + 3] += ((framesPassed));
                } else {
                    particles[i * 7 + 1] += ((framesPassed) * particles[i * 7 + 3])
                            + ((((5) * (framesPassed) * (framesPassed) >> 1)));
                    particles[i * 7 + 3] += ((framesPassed) * (5));
                }
                if (currentTime > particles[i * 7 + 5])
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
                int diff = particles[i * 7 + 5] - currentTime;
                if (particles[i * 7 + 6] >= 0) {
                    // Steps through 12 frames from the stored one every 2000 ms.
                    int icon = particles[i * 7 + 6] + 12 * (currentTime % 2000) / 2000;
                    drawFrame(icon, x, y, 3, 0);
                } else {
                    // Star dots shrink from 3 to 2 to 1 pixels once the remaining time drops below
                    // half, then a quarter, of hasn.
                    if (diff < hasn >> 2)
                        graphics.fillRect(x, y, 1, 1);
                    else if (diff < hasn >> 1)
                        graphics.fillRect(x, y, 2, 2);
                    else
                        graphics.fillRect(x, y, 3, 3);
                }
            }
        }
    }

    /**
     * X of item ccb in a 4-column grid centered on 88. The grid width is 3/4 of the panel height,
     * at least 96. With a 16-pixel font that is 132, columns are 31 wide, and items 0 and 3 land
     * at 41 and 134.
     */
    private static int getXOfSlideItem(int ccb) {
        return 88 - (((177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                > 171 ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4)
                < 96 ? 96
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
                > 171 ? 207 - getFontHeight(1024) - 6
                : (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4) / 2
                + 4 + ccb % 4 * (((((177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2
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
     * Y of item ccb: rows are 33 pixels apart. With both fonts 16 pixels high, row 0 sits at 103.
     */
    private static int getYOfSlideItem(int ccb) {
        return (207 - getFontHeight(1024)
                - (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) >> 1) - 4
                + (177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) - 99 - 2
                + ccb / 4 * 33 + getFontHeight(0) + (33 - getFontHeight(0) >> 1);
    }

    /**
     * Shows the item only from 1800 ms after HASXC, blinking in 200 ms phases for the next 400 ms.
     * iconState must be at least 2 to index sl.
     */
    private static void renderSlide(int xOffset) {
        if (iconState < 2)
            return;
        if (currentTime < HASXC + 1800)
            return;

        renderParticles();

        boolean draw = true;
        if (currentTime < HASXC + 1800 + 400)
            draw = ((currentTime % 400) < 200);

        if (draw) {
            int x = getXOfSlideItem(bhy1);
            int y = getYOfSlideItem(bhy1);
            x += (LNDES1 * 176) - xOffset;
            drawFrame(321 + sl[iconState - 2], x, y, 3, 0);
        }
    }

    /**
     * Paints the band under the slide panel. With a 16-pixel font it starts at 190, clamped to 168
     * or below 207 minus the font height. Horizontal lines follow at gaps of 2, 4, 8 and so on.
     */
    private static void fillThePartOfScreenWithColor(int xoff) {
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
}
