package app.game;

import com.nokia.mid.sound.Sound;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static Graphics graphics;
    private static boolean isRunning = false;
    private static boolean frameReady;

    private static int dialogScreen, choiceIndex;
    private static int combo;
    private static int[] pixelBuffer;
    private static String[] itemDescs = new String[150];
    private static int endTime, bonusTotal, gameTime;
    private static byte[] animFrames;
    private static Sound[] sounds;
    private static int barPosition;
    private static boolean[] achieved = new boolean[20];

    private static int keyCount = 0;
    private static int animTick;
    private static int menuState;
    private static short[] iconPositions;

    private static int emptySlot;
    private static int[] slotTypes;
    private static boolean[] active;
    private static int[] nodeValue;
    private static int[] cacheTable;
    private static int bufferLength, bufferLength2;
    private static int cursorRow, activeSlot2;
    private static int activeTab;
    private static int[] leftPieces;
    private static int[] colsA;
    private static int[] bonusPieces;
    private static int[] barrackLevel;
    private static int[] assignedTo;
    private static int[] keyArr;
    private static int[] doorArr;
    private static int bgIndex;
    private static int bgCount;
    private static int bgX;
    private static int[] activeCard;
    private static int[] activeEffects;
    private static int[] bgSrc;
    private static int[] bgDst;
    private static int[] bgCols;
    private static int[] bgRows;

    private static boolean hasUpdated = false;
    private static int buttonOffset;
    private static short[] cardData;

    private static byte[] IEND_TAG = "IEND".getBytes();
    private static int badgeA, badgeB;
    private static boolean flipX, flipY;
    private static int frameHeight;
    private static int stepCount;
    private static int cardIcon, bonusIcon, clipX;
    private static boolean animPlaying;
    private static boolean canAdvance;
    private static int idleTime;

    private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static String statusText;

    /**
     * 在当前选中格的角上绘制标记
     *
     * @param motionA 为 true 时只绘制样式 1 的标记，否则只绘制样式 2 的标记
     * @param motionB 为 true 时绘制下方两角，否则绘制上方两角
     */
    private static void drawPanelButtons(boolean motionA, boolean motionB) {
        // All corner markers and the cursor are suppressed while animPlaying and canAdvance are
        // both set.
        if (animPlaying && canAdvance) {
            return;
        }
        // Cell origin for (cursorRow, activeTab): rows are 19 tall and each row shifts right by 4
        // plus row*col/2. For example, row 2, tab 1 gives x = 18+8+1+28 = 55 and y = 94.
        int x = 18 + (cursorRow << 2) + cursorRow * activeTab / 2 + activeTab * 28;
        int y = 56 + cursorRow * 19;
        int style;
        // Tabs 1..3 use style 1 on rows 0, 1 and 3, and style 2 elsewhere. Row 2 of tab 2 follows
        // motionA, so its markers are drawn in both passes.
        if (activeTab >= 1 && activeTab <= 3) {
            if (cursorRow == 3 || cursorRow == 1 || cursorRow == 0) {
                style = 1;
            } else if (cursorRow == 2) {
                if (activeTab == 2) {
                    style = motionA ? 1 : 2;
                } else {
                    style = 1;
                }
            } else {
                style = 2;
            }
        } else {
            style = 2;
        }
        if (motionA && style != 1) {
            return;
        }
        if (!motionA && style == 1) {
            return;
        }
        int slot = findSlotAt();
        int slotType = slot >= 0 ? slotTypes[slot] : -1;
        // Slots of type 2, 3 and 4 never get corner markers.
        if (slotType == 2 || slotType == 4 || slotType == 3) {
            return;
        }
        int offset = style == 2 ? 2 : 12;
        if (!motionB) {
            if (cursorRow != 1 || activeTab != 4) {
                if (style == 1) {
                    drawFrame(bonusIcon, x - buttonOffset, offset + y - buttonOffset, 20, 0);
                    drawFrame(bonusIcon + 1, x + buttonOffset + 30, offset + y - buttonOffset, 24, 0);
                } else {
                    drawFrame(140, x - buttonOffset, offset + y - buttonOffset, 20, 0);
                    drawFrame(141, x + buttonOffset + 30, offset + y - buttonOffset, 24, 0);
                }
            }
        } else {
            int lowerX = 18 + (cursorRow + 1 << 2) + (cursorRow + 1) * activeTab / 2 + activeTab * 28;
            int lowerY = 56 + (cursorRow + 1) * 19;
            if (style == 1) {
                drawFrame(bonusIcon + 2, lowerX - buttonOffset - 1, offset + lowerY + buttonOffset, 36, 0);
                drawFrame(bonusIcon + 3, lowerX + buttonOffset + 30, offset + lowerY + buttonOffset, 40, 0);
            } else {
                drawFrame(142, lowerX - buttonOffset, offset + lowerY + buttonOffset, 36, 0);
                drawFrame(143, lowerX + buttonOffset + 30, offset + lowerY + buttonOffset, 40, 0);
            }
        }
    }

    private static void showLeftButtons() {
        if (animPlaying && canAdvance) {
            return;
        }
        drawLeftButtons(true);
    }

    /**
     * 绘制选中格上方两角的标记
     *
     * @param motionA 是否同时绘制游标
     */
    private static void drawLeftButtons(boolean motionA) {
        if (animPlaying && canAdvance) {
            return;
        }
        drawFrame(136, 18 + (cursorRow << 2) + cursorRow * activeTab / 2 + activeTab * 28 - buttonOffset, 56 + cursorRow * 19 - buttonOffset, 20, 0);
        // The right corner sits at the next column's origin, so it tracks the slant of the row.
        drawFrame(137, 18 + (cursorRow << 2) + cursorRow * (activeTab + 1) / 2 + (activeTab + 1) * 28 + buttonOffset, 56 + cursorRow * 19 - buttonOffset, 24, 0);
        if (motionA) {
            drawCursor();
        }
        flipX = true;
    }

    /**
     * 绘制选中格下方两角的标记
     */
    private static void drawRightButtons() {
        if (animPlaying && canAdvance) {
            return;
        }
        // The bottom corners use row cursorRow+1 as the lower edge of the cell.
        drawFrame(138, 18 + (cursorRow + 1 << 2) + (cursorRow + 1) * activeTab / 2 + activeTab * 28 - buttonOffset, 56 + (cursorRow + 1) * 19 + buttonOffset, 36, 0);
        drawFrame(139, 18 + (cursorRow + 1 << 2) + (cursorRow + 1) * (activeTab + 1) / 2 + (activeTab + 1) * 28 + buttonOffset, 56 + (cursorRow + 1) * 19 + buttonOffset, 40, 0);
        flipY = true;
    }

    /**
     * 绘制游标
     */
    private static void drawCursor() {
        if (animPlaying && canAdvance) {
            return;
        }
        // On tab 0 the cursor is offset by (6,-4) instead of (12,8).
        int offsetX = 12;
        int offsetY = 8;
        if (activeTab == 0) {
            offsetX -= 6;
            offsetY -= 12;
        }
        drawFrame(125, 18 + (cursorRow << 2) + cursorRow * activeTab / 2 + activeTab * 28 + offsetX, 56 + cursorRow * 19 + offsetY, 40, 0);
    }

    /**
     * 闪烁阶段结束后取消该位置的激活状态，并在其中心生成 10 个粒子
     */
    private static boolean isBlinking(int index) {
        // Timeline of the hidden phases, where a true result hides the slot: under 1000 it is
        // hidden in 250-tick halves, from 1000 to 2000 in 125-tick quarters, and from 2000 to 3000
        // every other 100 ticks. From 3000 on, the slot is deactivated once and then stays hidden
        // through the check above.
        if (!active[index]) {
            return true;
        }
        int tick = animTick;
        // After more than 150 idle ticks, the first 2000 ticks follow clipX parity instead of the
        // timeline.
        if (idleTime > 150 && animTick < 2000) {
            if (clipX % 2 == 0) {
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
        if (animTick < 2000) {
            tick -= 1000;
            if (tick > 125 && tick < 250 || tick > 375 && tick < 500 || tick > 625 && tick < 750 || tick > 875 && tick < 1000) {
                return true;
            }
            return false;
        }
        if (animTick < 3000) {
            if (animTick / 100 % 2 == 1) {
                return true;
            }
            return false;
        }
        // Clearing the flag first means the particle burst happens only once for each activation.
        active[index] = false;
        int centerX = 18 + (nodeWeight(index) << 2) + nodeWeight(index) * nextNodeOf(index) / 2 + nextNodeOf(index) * 28 + 14;
        int centerY = 56 + nodeWeight(index) * 19 + 9;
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

    private static boolean isAvailableSlot(int index) {
        // isBlinking runs last, so its deactivation side effect only fires for an active, empty
        // slot; isActiveSlot does the same for occupied slots.
        if (nodeValue[index] == -1 && active[index] && !isBlinking(index)) {
            return true;
        }
        return false;
    }

    private static boolean isActiveSlot(int index) {
        if (active[index] && nodeValue[index] != -1 && !isBlinking(index)) {
            return true;
        }
        return false;
    }

    private static void drawMenuItems() {
        int selectedIndex = -1;
        // Index 3 maps to row 2 and index 0 to row 5, so lower rows are drawn over upper ones.
        for (int index = 3; index >= 0; --index) {
            int slot;
            if ((slot = findSlot(0, index)) != emptySlot) {
                if (activeEffects[index] != 0) {
                    int baseX = 18 + (5 - index << 2) + 0 / 2;
                    int baseY = 56 + (5 - index) * 19;
                    if (activeEffects[index] != 5 && activeEffects[index] != 6) {
                        int anchorY = baseY - 12;
                        int anchorX = baseX - 8;
                        int frame;
                        // cardData holds 8 shorts per card, and entry 7 is its frame; -1 means the
                        // card has no frame.
                        if ((frame = cardData[(activeCard[index] << 3) + 7]) == -1) {
                            // 向后查找有图块且不在 24..27 之间的卡
                            int card = activeCard[index];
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
                        if (effectAlpha(index, gameTime) < 24 && activeEffects[index] < 4) {
                            frame += 2;
                        } else if (activeEffects[index] == 2) {
                            ++frame;
                        }

                        int frameY = anchorY - getFrameHeight(frame) / 2;
                        int frameX = anchorX - getFrameWidth(frame);
                        if (frameX < 0) {
                            frameX = 0;
                        }

                        if (activeCard[index] >= 24 && activeCard[index] <= 27) {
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

                    // The cursor is drawn here only for items that drawSlotItem will not draw,
                    // because drawSlotItem draws its own cursor.
                    if (slot == findSlotAt()) drawLeftButtons(!isPlayable(index));
                    if (activeEffects[index] != 6) {
                        int left = 18 + (5 - index - 1 << 2) + 0 / 2;
                        int top = 56 + (5 - index - 1) * 19;
                        // This is the centre of the cell one row above the item's row, taken as
                        // the midpoint between columns 0 and 1.
                        int centerY = top + (56 + (5 - index) * 19 - top >> 1);
                        int centerX = left + (18 + (5 - index - 1 << 2) + (5 - index - 1) / 2 + 28 - left >> 1);
                        if (activeEffects[index] == 4) {
                            // Digits are shown until fewer than 1000 ticks remain before
                            // bgCols[index], and frame 124 is shown after that.
                            if (bgCols[index] - gameTime > 1000) {
                                drawScoreDigits(bgRows[index], centerX + 4, centerY + 11, false, -1, false);
                            } else {
                                drawFrame(124, centerX + 4, centerY, 3, 0);
                            }
                            if (containsEvent(slot)) drawFrame(118, centerX, centerY, 20, 0);
                        } else if (activeEffects[index] == 5) {
                            drawFrame(115, centerX + 4, centerY, 3, 0);
                            if (containsEvent(slot)) drawFrame(118, centerX, centerY, 20, 0);
                        }
                    }
                    if (slot == findSlotAt()) drawRightButtons();
                }
                if (isPlayable(index)) {
                    // 选中的一项留到最后绘制，使其位于最上层
                    if (slot == findSlotAt()) {
                        selectedIndex = index;
                    } else {
                        drawSlotItem(index, false);
                    }
                }
            }
        }
        if (selectedIndex >= 0) {
            drawSlotItem(selectedIndex, true);
        }

        // Drawn after the items so that the cursor stays on top.
        if (activeTab == 1 && cursorRow > 0) {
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
        return (state = activeEffects[index]) != 5 && state != 6 && state != 2;
    }

    /**
     * 绘制一个位置的物品
     *
     * @param index    位置
     * @param selected 是否为选中项，选中项使用大号图块
     */
    private static void drawSlotItem(int index, boolean selected) {
        // Items in state 1 appear only 800 ticks after bgDst[index].
        if (activeEffects[index] == 3 || activeEffects[index] == 1 && gameTime > bgDst[index] + 800) {
            int left = 18 + (5 - index - 1 << 2) + 0 / 2;
            int top = 56 + (5 - index - 1) * 19;
            int centerY = top + (56 + (5 - index) * 19 - top >> 1);
            int x = left + (18 + (5 - index - 1 << 2) + (5 - index - 1) / 2 + 28 - left >> 1);
            // Each index is raised 3 more pixels.
            int y = centerY - index * 3;
            int alpha = effectAlpha(index, gameTime);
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
                    drawBorder(x, y + 23, 46 * (255 - alpha) >> 8, 177);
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
                    drawBorder(x, y + 16, 32 * (255 - alpha) >> 8, 175);
                }
                markX = x + 20;
                markY = y - 16;
                x += 4;
            }

            setClipRect(0, 0, 176, 208);
            if (activeEffects[index] == 3) {
                drawScoreDigits(bgRows[index], x, y + getFrameHeight(background) * 5 / 16, selected, bgSrc[index], false);
            } else if (activeEffects[index] == 1) {
                if (selected) drawFrame(179, x, y, 3, 0);
                else drawFrame(178, x, y, 3, 0);
            }

            if (slot == findSlotAt()) {
                drawFrame(125, cursorX, cursorY, 40, 0);
                flipX = true;
            }

            if (containsEvent(slot)) drawFrame(118, markX, markY, 24, 0);
        }
    }

    /**
     * 按表绘制最多两层图块，每层向上叠放
     *
     * @param id        表中的序号
     * @param x         X坐标
     * @param y         Y坐标
     * @param start     是否使用大号图块
     * @param end       起始时间，不小于 0 时各层每隔 1000 依次显示；小于 0 时全部立即显示
     * @param isExpView 是否先在底部绘制 117 号图块
     */
    private static void drawScoreDigits(int id, int x, int y, boolean start, int end, boolean isExpView) {
        // Each layer's level variant and each bonus push the reveal time back by 1000. For end
        // 5000 with no bonuses, layer 0 gains its level after 6000, layer 1 appears from 7000, and
        // layer 1 gains its level after 8000.
        int revealTime = end + 1000;
        if (isExpView) drawFrame(117, x, y + 2, 33, 0);
        for (int layer = 0; layer < 2; ++layer) {
            int piece;
            // The table holds two entries per id, at id*2+layer, and drawing stops at the first
            // empty entry.
            if ((piece = leftPieces[(id << 1) + layer]) == -1) return;
            int baseFrame;
            if (layer == 0) {
                if (start) {
                    baseFrame = 222;
                } else {
                    baseFrame = 223;
                }
            } else if (layer == 1) {
                if (start) {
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
            if ((end < 0 || gameTime > revealTime) && (level = colsA[(id << 1) + layer]) != -1) {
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
                if (end < 0 || gameTime > revealTime) {
                    int bonusBase;
                    if (start) {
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
            if (end >= 0 && gameTime < revealTime) {
                break;
            }
        }
    }

    /**
     * 绘制画面下方界面
     */
    private static void drawFooter() {
        drawFrame(cardIcon, 87, 93, 20, 0);
        if (cursorRow == 2 && activeTab == 2) {
            drawPanelButtons(false, false);
            showLeftButtons();
        }

        int slot;
        if ((slot = findSlot(7, 0)) != emptySlot && !isAvailableSlot(slot)) {
            drawFrame(122, 93, 88, 20, 0);
            if (isCoolingDown()) {
                drawScoreDigits(bgX, 104, 100, false, -1, false);
            }
            if (containsEvent(slot)) drawFrame(118, 105, 92, 3, 0);
            if (slot == findSlotAt()) {
                // Badge frames exist only for values 0..11, which are frames 8..19.
                if (badgeA < 12) drawFrame(8 + badgeA, 95, 90, 3, 0);
                if (badgeB < 12) drawFrame(8 + badgeB, 111, 96, 3, 0);
            }
        }
    }

    private static void drawSlotRows() {
        for (int index = 0; index < 2; ++index) {
            int slot;
            if ((slot = findSlot(3, index)) != emptySlot && !isAvailableSlot(slot)) {
                int x = 153;
                int y = 115;
                // Slot 0 sits 22 pixels higher and 7 pixels further left than slot 1.
                if (index == 0) {
                    y -= 22;
                    x -= 7;
                }

                int frame;
                drawFrame(frame = lookupShopValue(3, isActiveSlot(slot) ? nodeValue[slot] : barrackLevel[index], 4), x, y, 20, 0);
                if (slot == findSlotAt()) {
                    if (assignedTo[index] == activeSlot2) {
                        if (badgeA < 12) drawFrame(8 + badgeA, x + 4, y + 3, 3, 0);
                        if (badgeB < 12) drawFrame(8 + badgeB, x + 23, y + 19, 3, 0);
                    }
                    showLeftButtons();
                }

                if (assignedTo[index] != activeSlot2) {
                    drawScoreDigits(assignedTo[index], x + 12, y + 14, false, -1, false);
                }
                if (isSlotOccupied(index)) {
                    // Progress is elapsed time over total duration in 1/256ths. For example, start
                    // 1000, end 3000 and time 2000 give 128. End and start must differ.
                    drawProgressBar(x + 3, y + 17, (gameTime - keyArr[index] << 8) / (doorArr[index] - keyArr[index]));
                }

                // The icon stays for 400 ticks after the end, but only when the assignment differs
                // from activeSlot2.
                if (isSlotOccupied(index) || assignedTo[index] != activeSlot2 && gameTime - doorArr[index] < 400) {
                    x += getFrameWidth(frame) / 2;
                    y -= getFrameHeight(frame) / 2 - 2;
                    int sinceStart = gameTime - keyArr[index];
                    int sinceEnd = gameTime - doorArr[index];
                    // The first 400 ticks after the start show steps 0 and 1, the 400 ticks after
                    // the end count down 2, 1, 0, and otherwise steps 2 and 3 alternate every 200
                    // ticks. These are frames 111..114.
                    int step = sinceStart >= 0 && sinceStart < 400 ? sinceStart / 200 : (sinceEnd >= 0 && sinceEnd < 400 ? (400 - sinceEnd) / 200 : 2 + sinceStart % 400 / 200);
                    drawFrame(step + 111, x, y, 17, 0);
                }
                if (containsEvent(slot)) drawFrame(118, x + 13 + 2, y + 11 - 4, 3, 0);
                if (slot == findSlotAt()) {
                    drawRightButtons();
                }
            }
        }
    }

    private static void drawIntroAnimation() {
        if (gameTime >= bgIndex && gameTime < bgIndex + 1000) {
            // 图块沿抛物线移动
            int elapsed = gameTime - bgIndex;
            int startX = 88 + iconPositions[10];
            int startY = 93 + iconPositions[11];
            int endX = 174;
            if (menuState >= 198 && menuState <= 201) {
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
                if (bgCount != activeSlot2) {
                    drawScoreDigits(bgCount, startX + offsetX, startY + offsetY, false, -1, false);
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
            if (badgeA < 12) drawFrame(8 + badgeA, 146, 77, 3, 0);
            if (badgeB < 12) drawFrame(8 + badgeB, 161, 81, 3, 0);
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

}
