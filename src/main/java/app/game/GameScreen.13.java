package app.game;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// One part of the GameScreen class: the shop menu drawing, the slot logic, the move
// selection, the bottom bar and the save-game writer.
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int bufferLength;
    private static int bufferLength2;
    private static byte[] IEND_TAG = "IEND".getBytes();
    private static byte[] IDAT_TAG = "IDAT".getBytes();
    private static byte[] buffer = new byte[4096];
    private static int animStep4;
    private static int tickCount;
    private static boolean paused = false;
    private static Font boldFont = Font.getFont(64, 1, 8);
    private static int textColor;
    private static Graphics screenGraphics = null;
    private static int screenWidth = 176;
    private static int animPhase;
    private static byte[] settings;
    private static boolean isDirty;
    private static String[] labels = new String[320];
    private static Graphics graphics;
    private static ByteArrayOutputStream saveBytes;
    private static DataOutputStream recordStream;
    private static boolean inGame2;
    private static boolean inGame3;
    private static int boardRows;
    private static int misses;
    private static int coins;
    private static int roundCount;
    private static int cellH;
    private static int lineCount;
    private static int ax;
    private static int ay;
    private static int activeFont;
    private static int barH;
    private static byte[] resourceData;
    private static byte[] recordData;
    private static int coinCount;
    private static int emptySlot;
    private static int[] slotTypes;
    private static int[] actionArgs;
    private static boolean[] active;
    private static int[] nodeValue;
    private static int activeSlot2;
    private static int[] leftPieces;
    private static int[] colsA;
    private static int[] bonusPieces;
    private static int[] colsB;
    private static int[] bottomRow;
    private static int[] barrackLevel;
    private static int[] assignedTo;
    private static int[] barrackCharge;
    private static int[] keyArr;
    private static int[] doorArr;
    private static int[] cardLevel;
    private static int frameDelay;
    private static int animStart;
    private static int animEnd;
    private static boolean animRunning;
    private static int bgSpeed;
    private static int bitState;
    private static boolean animPlaying;
    private static int currentIndex;
    private static int entryCount;
    private static boolean finished;
    private static int[] entries;
    private static int prevX;
    private static int bonusTimer;
    private static int baseScore;
    private static int bonusCount;
    private static int bonusIndex;
    private static int bossPhase;
    private static int bossTimer;
    private static int strikeCount;
    private static int gameTime;

    private static void assignSlot(int slot, int owner, int charge) {
        // The owner changes only if the slot is currently held by activeSlot2. The charge and
        // timings are reset either way.
        if (assignedTo[slot] == activeSlot2) assignedTo[slot] = owner;
        barrackCharge[slot] = charge;
        keyArr[slot] = gameTime;
        // doorArr is the time the charge ends: now plus the duration that lookupShopValue gives
        // for the slot's level.
        doorArr[slot] = gameTime + lookupShopValue(3, barrackLevel[slot], 0);
        playSound(9, 1);
    }

    private static boolean isSlotOccupied(int slot) {
        // -1 marks an empty slot.
        return barrackCharge[slot] != -1;
    }

    // starts a board animation
    private static void startAnimation() {
        animStart = gameTime;
        // The animation runs from now until the duration for frameDelay has passed.
        animEnd = gameTime + lookupShopValue(4, frameDelay, 0);
        animRunning = true;
    }

    private static int countPieces(int cell) {
        int total = 0;
        for (int side = 0; side < 2; side++) {
            // Each cell has two sides stored at index 2·cell + side. A bonus piece of value 2 adds
            // 12 + 5·2 = 22.
            if (leftPieces[(cell << 1) + side] != -1) total += 15;
            if (colsA[(cell << 1) + side] != -1) total += 15;
            if (bonusPieces[(cell << 1) + side] != -1) total += 12 + 5 * bonusPieces[(cell << 1) + side];
        }
        return total;
    }

    private static void buildMenuEntries() {
        entryCount = 0;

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
                            if ((option == 0 && colsB[j] == -1) || option == colsB[j] + 1) {
                                valid = true;
                                break;
                            }
                        break;
                    case 2:
                        for (int j = 0; j < 3; j++)
                            if ((option == 0 && bottomRow[j] == -1) || option == bottomRow[j] + 1) {
                                valid = true;
                                break;
                            }
                        break;
                    case 3:
                        for (int j = 0; j < 2; j++)
                            if ((option == 0 && barrackLevel[j] == -1) || option == barrackLevel[j] + 1) {
                                valid = true;
                                break;
                            }
                        break;
                    case 4:
                        if ((option == 0 && frameDelay == -1) || option == frameDelay + 1) valid = true;
                        break;
                    case 6:
                        if (findSlot(6, 0) == emptySlot) valid = true;
                        break;
                    case 7:
                        if (findSlot(7, 0) == emptySlot) valid = true;
                        break;
                    case 8:
                        if (option == bgSpeed + 1) valid = true;
                        break;
                    case 9:
                        for (int j = 0; j < 2; j++) {
                            if (findSlot(3, j) == emptySlot) continue;
                            if ((option == 0 && cardLevel[j] == -1) || option == cardLevel[j] + 1) {
                                valid = true;
                                break;
                            }
                        }
                        break;
                }
                // Only entries with a positive price are listed. Each entry is a triple (kind,
                // level, side), and side is -1 when it does not apply.
                if (valid && lookupShopValue(kind, level, 1) > 0) {
                    entries[3 * entryCount] = kind;
                    entries[3 * entryCount + 1] = level;
                    entries[3 * entryCount + 2] = -1;
                    entryCount++;
                }
            }
        }

        // upgrades for the slots of type 3
        int sideCount = 0;
        for (int slot = 0; slot < 18; slot++) {
            if (slotTypes[slot] == 3) {
                int cell = actionArgs[slot];
                // A card at level 2 switches the slot to level upgrades, which stop at level 2.
                // Below that, the next card level is offered.
                if (cardLevel[cell] == 2) {
                    if (barrackLevel[cell] < 2) {
                        entries[3 * entryCount] = 3;
                        entries[3 * entryCount + 1] = barrackLevel[cell] + 1;
                        // The side stored is the ordinal of this type-3 slot, not its actionArgs
                        // cell.
                        entries[3 * entryCount + 2] = sideCount;
                        entryCount++;
                    }
                } else {
                    entries[3 * entryCount] = 9;
                    entries[3 * entryCount + 1] = cardLevel[cell] + 1;
                    entries[3 * entryCount + 2] = sideCount;
                    entryCount++;
                }
                sideCount++;
            }
        }

        // a new slot of type 3
        if (sideCount < 2) {
            entries[3 * entryCount] = 3;
            entries[3 * entryCount + 1] = 0;
            entries[3 * entryCount + 2] = sideCount;
            entryCount++;
        }
    }

    private static void drawMenu2() {
        if (finished) return;

        int toDraw = entries[3 * currentIndex], toDraw2 = entries[3 * currentIndex + 1], c = lookupShopValue(toDraw, toDraw2, 1);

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
        if (gameTime >= bonusCount && gameTime < bonusCount + 500) {
            // dir is true for a step backwards, including the wrap from the first entry to the
            // last. Indexes 0 and 1 always count as neighbours, not as a wrap.
            boolean dir = currentIndex != 0 && bonusIndex > currentIndex
                    || currentIndex == 0 && bonusIndex == 1
                    || bonusIndex == 0 && currentIndex != 1;

            // Over 500 ms the old card slides out and the new one slides in from the opposite side
            // of the 96-px glass centred at x = 88. At 250 ms both are 48 px off centre.
            dx = 88 + (dir ? 1 : -1) * gw * (gameTime - bonusCount) / 500;
            drawSlot(bonusIndex, dx);
            dx = 88 + (dir ? -1 : 1) * (gw - gw * (gameTime - bonusCount) / 500);
            drawSlot(currentIndex, dx);
        } else {
            dx = 88;
            drawSlot(currentIndex, dx);

            if (prevX == -1 || gameTime <= prevX) {
                // price tag
                w = measureNumber(c, 39) + 6;
                int oy = getFontHeight(0) + 73 - 6 - 12;
                drawFrame(35, 102, oy, 20, 0);

                x = 119 - (w >> 1) + 6;
                y = oy + 6;
                drawNumber(c, x, y - 3, 39, 20, -1);
            }
        }

        if (prevX != -1 && gameTime > prevX) {
            int hh = 50;
            int base = getFontHeight(0) + 73 - 6;
            setClipRect(0, base - 50, 176, 50);
            // The purchase banner grows over 300 ms to 50 px and stays until 1700 ms. It then
            // shrinks back and is 0 at 2000 ms, so at 150 ms hh is 25. Its fill is skipped once hh
            // is 20 or less.
            if (gameTime < prevX + 300) hh = 50 * (gameTime - prevX) / 300;
            else if (gameTime > prevX + 1700) hh = 50 * (300 - (gameTime - prevX - 1700)) / 300;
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
        textColor = 0;
        y = 0;
        // The title scrolls up out of view by two font heights in the first 250 ms, then scrolls
        // back in over the next 250 ms.
        if (gameTime >= bonusCount && gameTime < bonusCount + 250) {
            int kk = gameTime - bonusCount;
            y -= 2 * getFontHeight(512) * kk / 250;
            drawText(512, currentLabel(), 88, y, 17);

        } else if (gameTime >= bonusCount && gameTime < bonusCount + 500) {
            int kk = gameTime - bonusCount - 250;
            y -= 2 * getFontHeight(512) * (250 - kk) / 250;
            drawText(512, currentLabel(), 88, y, 17);

        } else {
            drawText(512, currentLabel(), 88, 0, 17);
        }

        textColor = 10083839;
        graphics.setColor(5279601);

        String caption = labels[135];
        // The width is measured with the fixed sample "1000", so the caption's left edge stays put
        // whatever baseScore is.
        caption = replacePlaceholder(caption, "1000", 1);
        w = textWidth(1024, caption);
        drawText(1024, replacePlaceholder(labels[135], baseScore + "", 1), 88 - (w >> 1), getFontHeight(0) + 73, 20);

        if (entryCount > 1) {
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
        if (gameTime < bonusCount || gameTime >= bonusCount + 500)
            drawTextLines(activeFont, ax, ay, barH);

        // ok button
        drawSoftKeys(133, (c <= coinCount) ? 132 : -1);

        inGame3 = false;

        // scroller
        if (barH > 0 || barH < cellH) {
            drawScrollArrows(barH > 0, barH < cellH);
        }
    }

    private static String currentLabel() {
        int toDraw = entries[3 * currentIndex], toDraw2 = entries[3 * currentIndex + 1];
        String caption = labels[lookupShopValue(toDraw, toDraw2, 2)];

        if (toDraw == 3 || toDraw == 9) {
            int slot = entries[3 * currentIndex + 2];
            String name = caption;
            caption = labels[50];
            caption = replacePlaceholder(caption, name, 1);

            caption = replacePlaceholder(caption, slot + 1 + "", 2);
        }

        return caption;
    }

    private static void drawSlot(int i, int dx) {
        int y = getFontHeight(0) + 36 + 2;
        // glass card
        setClipRect(40, y - 29, 96, 58);

        int toDraw2 = entries[i * 3 + 1];
        int toDraw = entries[i * 3];
        int toDraw3 = lookupShopValue(toDraw, toDraw2, 4);

        int x = dx;
        int dx1 = 0, dy1 = 0, dx2 = 0, dy2 = 0, draw2nd = 1;
        switch (toDraw) {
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
                if (toDraw2 == 0) {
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
                draw2nd = 0;
                break;
        }

        drawFrame(toDraw3, x, y, 3, 0);
        if (toDraw == 6) {
            drawFrame(gameTime % 800 / 200 + 92, x - 9 + 4, y - 10 + 9, 20, 0);
        }
        if (draw2nd != 0) {
            int t;
            // first particle
            int px = x - getFrameWidth(toDraw3) / 2 + dx1;
            int py = y - getFrameHeight(toDraw3) / 2 + dy1;
            // t runs 0..23 over each 4000 ms, and frames exist only for t < 12, so a particle
            // plays during the first 2 s of every 4 s. The second particle is offset by 1500 ms.
            t = 12 * (gameTime % 4000) / 2000;
            if (t < 12) drawFrame(t + 8, px, py, 3, 0);
            // second particle
            px = x - getFrameWidth(toDraw3) / 2 + dx2;
            py = y - getFrameHeight(toDraw3) / 2 + dy2;
            t = 12 * ((gameTime + 1500) % 4000) / 2000;
            if (t < 12 && dx2 >= 0) drawFrame(t + 8, px, py, 3, 0);
        }
        setClipRect(0, 0, 176, 208);
    }

    private static void moveSelection(int dx) {
        bonusCount = gameTime;
        bonusIndex = currentIndex;
        currentIndex += dx;
        // The selection wraps at both ends.
        if (currentIndex < 0) currentIndex = entryCount - 1;
        if (currentIndex >= entryCount) currentIndex = 0;

        int toDraw = entries[3 * currentIndex], toDraw2 = entries[3 * currentIndex + 1];

        int cap = lookupShopValue(toDraw, toDraw2, 3);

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

    private static void applySelected(boolean f) {
        // While a purchase is being shown, further purchases are ignored.
        if (prevX != -1) return; // a purchase is already being shown

        int toDraw = entries[3 * currentIndex], toDraw2 = entries[3 * currentIndex + 1], c = lookupShopValue(toDraw, toDraw2, 1);

        if (c <= coinCount) {
            coinCount -= c;

            if (toDraw == 9) {
                int side = entries[3 * currentIndex + 2];
                cardLevel[side] = toDraw2;
            } else if (toDraw == 3 && toDraw2 > 0) {
                int side = entries[3 * currentIndex + 2];
                // The old level is copied into nodeValue before barrackLevel is raised. Swapping
                // the two steps would store the new level. Only the first matching slot is
                // updated.
                for (int ti = 0; ti < 18; ti++) {
                    if (slotTypes[ti] == 3 && actionArgs[ti] == side) {
                        nodeValue[ti] = barrackLevel[side];
                        active[ti] = true;
                        break;
                    }
                }
                barrackLevel[side] = toDraw2;
            } else {
                int t = useCard(toDraw, toDraw2);
                // useCard may return emptySlot, and in that case no slot is marked active.
                if (t != emptySlot) active[t] = true;
            }

            playSound(1, 1);
            prevX = gameTime;
            bonusTimer = gameTime + 2000;
        }

        // With no entries left, the menu finishes.
        if (entryCount <= 0) finished = true;
    }

    private static void drawButtons() {
        // buttons
        for (int x = 0; x < 176; x += 26) drawFrame(127, x, 208, 36, 0);
        graphics.setColor(9906217);
        graphics.drawLine(0, 185, 176, 185);

        if (!animPlaying) {
            drawFrame(310, 58, 196, 20, 0);
            for (int x = 64; x < 97; x += 6) drawFrame(311, x, 196, 20, 0);
            drawFrame(312, 103, 196, 24, 0);
            // bossPhase is the clip width in pixels, so it sets how much of the filled bar shows
            // over the empty one.
            setClipRect(58, 196, bossPhase, 9);
            drawFrame(307, 58, 196, 20, 0);
            for (int x = 64; x < 97; x += 6) drawFrame(308, x, 196, 20, 0);
            drawFrame(309, 103, 196, 24, 0);
        }

        setClipRect(0, 0, 176, 208);
        if (!animPlaying) {
            int n = getScore();
            // A negative score is shown as 0.
            if (n < 0) n = 0;
            drawFrame(59, 4, 208, 36, 0);
            drawNumber(n, 15, 207, 49, 36, -1);
        }

        drawFrame(126, 174, 205, 40, 0);

        if (!animPlaying) {
            int tx = 121;
            for (int n = 0; n < 4; n++, tx += 11) {
                int toDraw2 = 119;
                // Of the 4 icons, the first 4 - strikeCount use frame 121 and the rest use 119.
                if (n < 4 - strikeCount) toDraw2 = 121;

                if (n == 4 - strikeCount && bossTimer != -1 && gameTime > bossTimer) {
                    if (gameTime >= bossTimer + 3000) {
                        int kk = gameTime - (bossTimer + 3000);
                        // After 3000 ms the lost icon is thrown off the bar. The arc is y = (kk² -
                        // 474·kk) / 2000 pixels, so it rises to about -28 at kk = 237, is back at
                        // 0 at kk = 474, and is at 263 by kk = 1000. It drifts 88 px left per
                        // second.
                        int y = (kk * 2 * 13 - kk * 500 + kk * kk) / 2000;
                        int kk2 = kk * -88 / 1000;

                        drawFrame(121, tx, 206, 40, 0);
                        drawFrame(119, tx + kk2, y + 206, 40, 0);
                        continue;
                    }
                    // Between 250 ms and 3000 ms after bossTimer, the icon about to be lost
                    // blinks, switching every 250 ms.
                    if (gameTime > bossTimer + 250 && gameTime % 500 < 250) toDraw2 = 121;
                }

                drawFrame(toDraw2, tx, 206, 40, 0);
            }
        }
    }

    /**
     * The flag at settings[6] is cleared before writing and set again only after saveRecord
     * returns, so a failed write leaves it at 0. Any exception is swallowed, and updateSoundFlag
     * still runs.
     */
    private static void saveGame(int n, int m, int kk) {
        settings[6] = 0;
        try {
            saveBytes = new ByteArrayOutputStream();
            recordStream = new DataOutputStream(saveBytes);

            // Field order here is the record layout: three ints, the byte kk, 3 + 3 + 4 level
            // bytes, then four more bytes, 27 bytes in all. A level of -1 is written as the byte
            // 0xFF.
            recordStream.writeInt(n);
            recordStream.writeInt(m);
            recordStream.writeInt(coinCount);

            recordStream.writeByte(kk);

            for (int j = 0; j < 3; j++) recordStream.writeByte(colsB[j]);
            for (int j = 0; j < 3; j++) recordStream.writeByte(bottomRow[j]);
            for (int j = 0; j < 2; j++) {
                recordStream.writeByte(barrackLevel[j]);
                recordStream.writeByte(cardLevel[j]);
            }

            recordStream.writeByte(frameDelay);
            recordStream.writeByte(findSlot(6, 0) == -1 ? 0 : 1);
            recordStream.writeByte(findSlot(7, 0) == -1 ? 0 : 1);
            recordStream.writeByte(bgSpeed);

            byte rms[] = saveBytes.toByteArray();

            saveBytes = null;
            recordStream = null;
            saveRecord("savegame", rms);
            settings[6] = 1;
            // Only the low 8 bits of n are kept here.
            settings[3] = (byte) n;
            saveOptions();
        } catch (Exception e) {
        }

        updateSoundFlag();
    }
}
