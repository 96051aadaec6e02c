package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static final int THEME_NORMAL = 0;
    private static final int THEME_MODE2 = 2;
    private static final int THEME_MODE3 = 3;

    private static int[] cachedPixels;
    private static boolean frameReady;
    private static byte[] TRNS_TAG = "tRNS".getBytes();
    private static byte[] IEND_TAG = "IEND".getBytes();
    private static int statePrimary;
    private static Font SMALL_FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static int textColor;
    private static int currentAnim = -1;
    private static int introCounter0;
    private static int currentLayout;
    private static int currentHudLayout;
    private static int offsetX;
    private static String[] labels = new String[320];
    private static boolean[] slotFlags = new boolean[20];
    private static int stateCounter0 = 0;
    private static Graphics graphics;
    private static boolean saveReadOnly = false;
    private static boolean modeQuestion;
    private static int offsetY;
    private static int cachedPixelWidth;
    private static int cachedPixelHeight;
    private static int[] roleTable;
    private static byte[] scanline;
    private static int[] featureTable;
    private static int bannerStart;
    private static int bannerClock;
    private static int activeSlot;
    private static boolean actionPending;
    private static int iconId;
    private static int fadeAlpha;
    private static int fadeStep;
    private static int iconId2;
    private static boolean busy;
    private static int emptySlot;
    private static int[] slotTypes;
    private static int[] actionArgs;
    private static int[] nodeValue;
    private static int activeTab;
    private static int cursorRow;
    private static int activeSlot2;
    private static int[] colIcon;
    private static int[] colBonus;
    private static int[] barMin;
    private static int[] barMax;
    private static int[] effectIcons;
    private static int[] bottomRow;
    private static int[] atkArr;
    private static int[] bottomStart;
    private static int[] bottomEnd;
    private static boolean isAnimating;
    private static int topSlotValue;
    private static int bonusCount;
    private static int animStart;
    private static int animEnd;
    private static boolean animating2;
    private static int badgeA;
    private static int badgeB;
    private static boolean flipHorizontal;
    private static boolean flipVertical;
    private static int rotation;
    private static int titleIcon;
    private static int alpha;
    private static int bitState;
    private static int headerIcon;
    private static int cardIcon;
    private static int cullX;
    private static int cullY;
    private static int bonusIcon;
    private static int buttonIcon;
    private static boolean mapBattleMode;
    private static int battleRound;
    private static int gameTime;
    private static int savedIntroCounter;
    private static String levelName;

    // Switching to another theme releases the previous theme's sprite sets before loading the new one.
    private static void setScreen(int screen) {
        boolean changed = false;
        // Calling with the current theme reuses its loaded sprite set and only reassigns the icon
        // ids.
        if (rotation != screen) {
            changed = true;
            // The intro counter is saved only when the theme actually changes.
            savedIntroCounter = introCounter0;
            // A negative rotation skips unloading, so no sprite sets are released.
            if (rotation >= 0) {
                unloadSpriteSet(3);
                unloadSpriteSet(6);
                unloadSpriteSet(4);
                unloadSpriteSet(5);
                System.gc();
            }
        }
        rotation = screen;
        // Sprite sets per theme: 0 loads 3, 1 loads 6, 2 loads 5, 3 loads 4. Any other value keeps
        // the previous icon ids and loads nothing, after the old sets were already unloaded.
        switch (screen) {
            case THEME_NORMAL -> {
                titleIcon = 330;
                headerIcon = 331;
                alpha = 332;
                bitState = 333;
                cardIcon = 334;
                cullX = 336;
                cullY = 335;
                bonusIcon = 339;
                buttonIcon = 337;

                if(changed)
                    loadSpriteSet(3);
            }
            case 1 -> {
                titleIcon = 386;
                headerIcon = 387;
                alpha = 388;
                bitState = 389;
                cardIcon = 390;
                cullX = 392;
                cullY = 391;
                bonusIcon = 398;
                buttonIcon = 402;
                if(changed)
                    loadSpriteSet(6);
            }
            case THEME_MODE2 -> {
                titleIcon = 368;
                headerIcon = 369;
                alpha = 370;
                bitState = 371;
                cardIcon = 372;
                cullX = 374;
                cullY = 373;
                bonusIcon = 380;
                buttonIcon = 384;
                if(changed)
                    loadSpriteSet(5);
            }
            case THEME_MODE3 -> {
                titleIcon = 351;
                headerIcon = 352;
                alpha = 353;
                bitState = 354;
                cardIcon = 355;
                cullX = 357;
                cullY = 356;
                bonusIcon = 362;
                buttonIcon = 366;
                if(changed)
                    loadSpriteSet(4);
            }
            default -> {
            }
        }
    }

    private static int nextNodeOf(int index) {
        return switch (slotTypes[index]) {
            case -1 -> {
                yield -1;
            }
            case 0 -> {
                yield 0;
            }
            case 1 -> {
                // Any argument other than 0 or 1 yields 3.
                yield (actionArgs[index] == 0) ? 2 : ((actionArgs[index] == 1) ? 1 : 3);
            }
            case 2 -> {
                yield (actionArgs[index] == 0) ? 2 : ((actionArgs[index] == 1) ? 1 : 3);
            }
            case 3, 4, 5 -> {
                yield 4;
            }
            case 6 -> {
                yield 0;
            }
            case 7 -> {
                yield 2;
            }
            case 8, 9 -> {
                yield -1;
            }
            default -> {
                yield -1;
            }
        };
    }

    private static int nodeWeight(int index) {
        return switch (slotTypes[index]) {
            case -1 -> {
                yield -1;
            }
            case 0 -> {
                // This works out to 4 - arg. For example, arg 1 gives 3.
                yield (5 - actionArgs[index] - 1);
            }
            case 1 -> {
                yield 0;
            }
            case 2 -> {
                yield 4;
            }
            case 3 -> {
                // For example, arg 2 gives weight 4.
                yield (2 + actionArgs[index]);
            }
            case 4 -> {
                yield 0;
            }
            case 5 -> {
                yield 1;
            }
            case 6 -> {
                yield 0;
            }
            case 7 -> {
                yield 2;
            }
            case 8, 9 -> {
                yield -1;
            }
            default -> {
                yield -1;
            }
        };
    }

    private static void paintScene() {
        // The timer baseline is 144, or 120 for THEME_NORMAL.
        int timerBase = 144;

        if (rotation == THEME_NORMAL) {
            graphics.setColor(8764612);
            graphics.fillRect(0, 0, 176, 186);
            timerBase = 120;
        } else if (rotation == 1) {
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
        } else if (rotation == THEME_MODE2) {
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
        int tileW = getFrameWidth(cullY);
        int tileH = getFrameHeight(cullY);

        if (rotation == THEME_MODE3)
            rowShift = 3;

        if (rotation == 1)
            rowStartX = tileW - 5;

        int y;
        // Each row's rightmost tile starts rowShift px further right than the row above: 5 px, or
        // 3 px for THEME_MODE3.
        for (y = 68; y < 186; y += tileH) {
            for (int x = rowStartX; x >= 0; x -= tileW)
                drawFrame(cullY, x, y, 24, 0);
            rowStartX += rowShift;
        }

        // The return pass starts at the shift of the last downward row, because rowStartX was
        // already advanced once more after that row. It climbs from the y where the downward pass
        // stopped and stops before 68 plus one tile height.
        int backX = rowStartX - rowShift;
        int minY = 68 + getFrameHeight(cullY);
        for (; y >= minY; y -= tileH) {
            for (int x = backX; x < 176; x += tileW)
                drawFrame(cullY, x, y, 36, 0);
            backX -= rowShift;
        }

        drawFrame(cullX, 48, 68, 20, 0);

        drawPanelButtons(true, false);
        drawPanelButtons(true, true);

        if (rotation == THEME_NORMAL) {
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
        } else if (rotation == 1) {
            drawFrame(394, -9, 68, 36, 0);
            for (int x = 21; x < 176; x += 25)
                drawFrame(395, x, 68, 36, 0);

            int wallX = -7;
            for (int wallY = 68; wallY < 173; wallY += 17) {
                drawFrame(393, wallX, wallY, 20, 0);
                wallX += 4;
            }

        } else if (rotation == THEME_MODE2) {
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
        if ((topSlot = findSlot(4, 0)) != emptySlot && !isAvailableSlot(topSlot)) {

            int topFrame = lookupShopValue(4, isActiveSlot(topSlot) ? nodeValue[topSlot] : topSlotValue, 4);
            drawFrame(topFrame, 136, 51, 20, 0);

            if (animating2)
                drawProgressBar(135, 47, ((gameTime - animStart) << 8) / (animEnd - animStart));

            if (topSlot == findSlotAt()) {
                // Badge frames 8..19 are drawn only for values 0..11. A value of 12 or more draws
                // nothing.
                if (badgeA < 12)
                    drawFrame(8 + badgeA, 138, 53, 3, 0);

                if (badgeB < 12)
                    drawFrame(8 + badgeB, 151, 61, 3, 0);

                showLeftButtons();
            }

            if (bonusCount > 0) {
                int elapsed;
                if ((elapsed = gameTime - animEnd) < 2200) {
                    drawFrame(83 + topSlotValue, 136 + getFrameWidth(topFrame), 55, 24, 0);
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
                    for (int i = 0; i < bonusCount; i++) {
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
                drawRightButtons();
        }

        if (rotation == THEME_MODE2) {
            drawFrame(90, 133 + getFrameWidth(alpha) + 1, 61 + getFrameHeight(alpha), 40, 0);
            drawFrame(bitState, 139, 93, 20, 0);
        } else if (rotation == THEME_MODE3) {
            drawFrame(90, 133 + getFrameWidth(alpha) - 2, 61 + getFrameHeight(alpha), 40, 0);
            drawFrame(bitState, 138, 93, 20, 0);
        } else {
            drawFrame(90, 133 + getFrameWidth(alpha), 61 + getFrameHeight(alpha), 40, 0);
            drawFrame(bitState, 143, 93, 20, 0);
        }

        for (int col = 0; col < 3; col++) {
            int slot;
            if ((slot = findSlot(1, col)) != emptySlot && !isAvailableSlot(slot)) {

                int value = (isActiveSlot(slot)) ? nodeValue[slot] : colIcon[col];

                // Column x positions are 77 for col 0, 50 for col 1 and 104 for col 2, so the
                // middle index is leftmost.
                int colX = 50;
                if (col == 0)
                    colX += 27;
                else if (col == 2)
                    colX += 54;

                int frame = lookupShopValue(1, value, 4);
                drawFrame(buttonIcon, colX + 1, 79, 36, 0);
                drawFrame(buttonIcon + 1, colX + 7, 88, 36, 0);
                drawFrame(frame, colX, 88, 36, 0);

                if (isBusy(col))
                    drawProgressBar(colX + 4, 41, ((gameTime - barMin[col]) << 8) / (barMax[col] - barMin[col]));
            }
        }

        // This second pass draws badges, scores and markers only after all three columns' frames
        // are drawn, so a neighbouring column cannot paint over them.
        for (int col = 0; col < 3; col++) {
            int slot;
            if ((slot = findSlot(1, col)) != emptySlot && !isAvailableSlot(slot)) {
                int colX = 50;
                if (col == 0)
                    colX += 27;
                else if (col == 2)
                    colX += 54;

                if (slot == findSlotAt()) {
                    if (badgeA < 12)
                        drawFrame(8 + badgeA, colX + 3, 43, 3, 0);

                    if (badgeB < 12)
                        drawFrame(8 + badgeB, colX + 27, 62, 3, 0);
                    showLeftButtons();
                }

                if (colBonus[col] != activeSlot2) {
                    if (gameTime >= barMax[col] && gameTime < barMax[col] + 500) {
                        // The score rises from (-2, -8) to (0, 0) over 500 ms. For example, 250 ms
                        // gives (-1, -4).
                        int riseY = -8 + 8 * (gameTime - barMax[col]) / 500;
                        int riseX = -2 + 2 * (gameTime - barMax[col]) / 500;
                        drawScoreDigits(colBonus[col], colX + 16 + riseX, riseY + 73, false, -1, false);
                        drawFrame(74 + colIcon[col], colX + 3, 48, 20, 0);
                    } else
                        drawScoreDigits(colBonus[col], colX + 16, 73, false, -1, false);
                }

                if (containsEvent(slot))
                    drawFrame(118, colX + 13 + 2 + 1, 58, 3, 0);

                if (slot == findSlotAt())
                    drawRightButtons();
            }
        }

        if (rotation == THEME_MODE2)
            drawFrame(titleIcon, 26, 61, 20, 0);
        else
            drawFrame(titleIcon, 23, 61, 20, 0);

        int masterSlot;
        if ((masterSlot = findSlot(6, 0)) != emptySlot && !isAvailableSlot(masterSlot)) {

            if (masterSlot == findSlotAt())
                showLeftButtons();

            drawFrame(91, 26, 47, 20, 0);

            // Four frames (92..95) of 200 ms each loop every 800 ms.
            if (isAnimating)
                drawFrame(92 + gameTime % 800 / 200, 30, 56, 20, 0);

            if (containsEvent(masterSlot))
                drawFrame(118, 37, 53, 3, 0);

            if (masterSlot == findSlotAt()) {
                if (badgeA < 12)
                    drawFrame(8 + badgeA, 28, 52, 3, 0);
                if (badgeB < 12)
                    drawFrame(8 + badgeB, 41, 64, 3, 0);
            }
        }

        // The footer goes above the hero when the hero stands behind the card.
        boolean footerOnTop = false;
        int heroX;
        // Positions are fixed point: (v * 19) >> 18 maps 1 << 18 units to 19 pixels, so fadeAlpha
        // 262144 moves the hero 19 px right. The footer goes on top when the 17 px wide hero
        // overlaps the card horizontally and the hero's bottom (heroY + 50) is above the card's
        // vertical middle.
        if ((heroX = 88 + (fadeAlpha * 19 >> 18)) + 17 >= 87 && heroX < 87 + getFrameWidth(cardIcon)
                && 93 + (fadeStep * 19 >> 18) + 50 < 93 + (getFrameHeight(cardIcon) >> 1))
            footerOnTop = true;

        boolean bonusActive = (iconId2 == 5) && !busy;

        // Normally the intro animation and slot rows are drawn before the hero, so the hero covers
        // them. When iconId2 is 5 and nothing is busy, they are drawn after the hero instead (line
        // 595).
        if (bonusActive == false) {
            drawIntroAnimation();
            drawSlotRows();
        }

        if (!footerOnTop)
            drawFooter();

        int heroLeft = 88 + (fadeAlpha * 19 >> 18);
        int heroY = 93 + (fadeStep * 19 >> 18);

        int rowY;
        // Rows are 19 px apart from y 56. The left and right panel buttons are redrawn over the
        // hero only when the row lies above heroY + 25.
        if (cursorRow < 4 && activeTab >= 1 && (rowY = 56 + cursorRow * 19) < heroY + 25) {
            if (!flipHorizontal) {
                drawPanelButtons(false, false);
                showLeftButtons();
            }
            if (rowY + 19 < heroY + 25 && !flipVertical) {
                drawPanelButtons(false, true);
                drawRightButtons();
            }
        }

        int normalId = iconId;

        boolean itemBehind = (normalId >= 190 && normalId <= 193) || (normalId >= 198 && normalId <= 201);

        // The hero frame is centred on heroLeft + 8.
        int drawX = heroLeft + 8 - (getFrameWidth(normalId) >> 1);
        int dw;
        int dh;
        if (normalId >= 198 && normalId <= 201) {
            dw = 15;
            dh = 15;
        } else if (normalId >= 194 && normalId <= 197) {
            dw = 14;
            dh = 16;
        } else {
            dw = -2;
            dh = 16;
        }

        if (actionPending) {

            // This moves the item offset 2 px toward the hero: -2 becomes 0, 15 becomes 13, and 14
            // becomes 12.
            if (dw < 0)
                dw += 2;
            else
                dw -= 2;

            // For frames 190..193 and 198..201 the item is drawn first, so the hero covers it. For
            // all other frames it is drawn on top.
            if (itemBehind)
                drawFrame(116, drawX + dw, heroY + dh, 33, 0);

            // Frame 180 maps to 189; every other frame uses the frame 16 ids later.
            int id = (normalId == 180) ? 189 : (normalId + 16);
            drawFrame(id, drawX, heroY, 20, 0);

            if (!itemBehind)
                drawFrame(116, drawX + dw, heroY + dh, 33, 0);
        } else if (activeSlot != activeSlot2) {

            if (itemBehind)
                drawScoreDigits(activeSlot, drawX + dw, heroY + dh, false, -1, true);

            int id = (normalId == 180) ? 189 : (normalId + 16);
            drawFrame(id, drawX, heroY, 20, 0);

            if (!itemBehind)
                drawScoreDigits(activeSlot, drawX + dw, heroY + dh, false, -1, true);
        } else
            drawFrame(normalId, drawX, heroY, 20, 0);

        if (bonusActive == true) {
            drawIntroAnimation();
            drawSlotRows();
        }

        if (footerOnTop)
            drawFooter();

        drawFrame(headerIcon, 37, 135, 20, 0);

        for (int col = 0; col < 3; col++) {
            int slot;
            if ((slot = findSlot(2, col)) != emptySlot && !isAvailableSlot(slot)) {

                int value = (isActiveSlot(slot)) ? nodeValue[slot] : effectIcons[col];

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
                    // activeSlot2.
                    if (bottomRow[col] == activeSlot2) {
                        if (badgeA < 12)
                            drawFrame(8 + badgeA, colX + 4, 144, 3, 0);

                        if (badgeB < 12)
                            drawFrame(8 + badgeB, colX + 21, 150, 3, 0);
                    }
                    showLeftButtons();
                }

                if (bottomRow[col] != activeSlot2)
                    drawScoreDigits(bottomRow[col], colX + 16, 152, false, -1, false);

                if (hasTarget(col))
                    drawProgressBar(colX + 7, 153, ((gameTime - bottomStart[col]) << 8) / (bottomEnd[col] - bottomStart[col]));

                if (hasTarget(col) || (bottomRow[col] != activeSlot2 && gameTime - bottomEnd[col] < 500)) {

                    int atk = atkArr[col];

                    int x = colX + getFrameWidth(id) - 1;
                    int fxY = 136 + (getFrameHeight(id) << 1) / 3;

                    int dt_1 = gameTime - bottomStart[col];
                    int dt_2 = gameTime - bottomEnd[col];
                    int fxFrame;
                    // The effect frame counts 0 to 4 over the 500 ms after bottomStart and counts
                    // back from 5 to 0 over the 500 ms after bottomEnd. In between it alternates 5
                    // and 6 every 200 ms.
                    if (dt_1 >= 0 && dt_1 < 500)
                        fxFrame = dt_1 / 100;
                    else if (dt_2 >= 0 && dt_2 < 500)
                        fxFrame = (500 - dt_2) / 100;
                    else
                        fxFrame = 5 + (dt_1 + 100) % 400 / 200;

                    drawFrame(fxFrame + 96, x, fxY, 40, 0);

                    // The attack frames (103 + atk * 2, toggling every 200 ms) show only after the
                    // 500 ms start-up and before bottomEnd is reached.
                    if (dt_1 > 500 && dt_2 <= 0)
                        drawFrame(103 + atk * 2 + dt_1 % 400 / 200, x - 17, fxY - 18, 17, 0);
                }

                if (containsEvent(slot))
                    drawFrame(118, colX + 16 + 2, 140, 3, 0);

                if (slot == findSlotAt())
                    drawRightButtons();
            }
        }

        if (flipHorizontal == false) {
            boolean hideLeft = false;
            int selected;
            // The left panel stays hidden while the selected slot is of type 0 and its argument is
            // playable.
            if ((selected = findSlotAt()) != emptySlot && slotTypes[selected] == 0 && isPlayable(actionArgs[selected]))
                hideLeft = true;

            if (!hideLeft) {
                drawPanelButtons(false, false);
                showLeftButtons();
            }
        }

        if (flipVertical == false) {
            drawPanelButtons(false, true);
            drawRightButtons();
        }

        if (!mapBattleMode) {
            // The two-line notice stays up for 3000 ms after battleRound. A negative battleRound
            // keeps it off.
            boolean fatigueActive = battleRound >= 0 && gameTime < battleRound + 3000;

            if (bannerClock >= bannerStart) {
                int yOff = 0;
                // During the first second past bannerStart the timer slides up: a difference of
                // -500 gives -500 * 29 / 1000 = -14. From -1000 to -2000 the label banner slides
                // down from yOff = h to 0, and after that it stays in place. The banner is not
                // shown while fatigueActive.
                if (bannerStart - bannerClock > -1000) {
                    drawTimer(timerBase, (bannerStart - bannerClock) * 29 / 1000);
                } else if (!fatigueActive) {
                    int h = getFontHeight(1024) + 6;
                    if (bannerStart - bannerClock > -2000)
                        yOff = (2000 + (bannerStart - bannerClock)) * h / 1000;

                    int textW = textWidth(1024, labels[65]);
                    int x = 88 - (textW >> 1);
                    int textY = 3 - yOff;

                    graphics.setColor(16767557);
                    graphics.fillRect(x - 2, -yOff, textW + 4, h);

                    graphics.setColor(8388608);
                    graphics.drawRect(x - 2, -yOff, textW + 4, h - 1);

                    textColor = 16764960;
                    graphics.setColor(8388608);
                    drawText(1024, labels[65], x, textY, 20);
                }
            } else {
                int yOff = 0;
                // Before bannerClock reaches 1000 the timer slides in from -29 to 0. For example,
                // bannerClock 500 gives -14.
                if (bannerClock < 1000)
                    yOff = -((1000 - bannerClock) * 29) / 1000;
                drawTimer(timerBase, yOff);
            }

            if (fatigueActive) {
                int dU = textWidth(1024, labels[316]);
                int dE = textWidth(1024, labels[317]);
                int dMax = (dU >= dE) ? dU : dE;

                int h = 2 * getFontHeight(1024);
                // The box is the wider of the two lines plus a quarter. For example, 80 px gives
                // 100 px.
                drawBox(88, h >> 1, dMax * 5 / 4, h);

                textColor = 16776192;
                graphics.setColor(1014754);
                drawText(1024, labels[316], 88, 0, 17);
                drawText(1024, labels[317], 88, getFontHeight(1024), 17);

                int lineW = textWidth(1024, labels[317]);
                drawFrame(120, 88 - lineW / 2 - 4, getFontHeight(0), 24, 0);
                drawFrame(120, 88 + lineW / 2 + 4, getFontHeight(0), 20, 0);
            }
        }

    }

}
