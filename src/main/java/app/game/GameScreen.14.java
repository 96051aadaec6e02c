package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

// 메인 GameCanvas
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] imageData;
    private static int imageWidth;
    private static int imageHeight;
    private static boolean imageHasAlpha;
    // PNG 이미지 데이터 청크 태그
    private static byte[] idatTag = "IDAT".getBytes();
    private static boolean decodeFailed = false;
    private static byte[] chunkBuffer = new byte[4096];
    private static int chunkLength;
    private static Player[] players;
    private static int currentSound;
    private static int pendingSound;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int dynamicSubTextY;
    private static int selectedIndex = -1;
    private static int scrollOffset = 0;
    private static int screenHeight = 208;
    private static int viewY;
    private static int menuSortMode;
    private static boolean repaintRequested;
    private static boolean pauseRequested;
    private static int cursorX;
    private static int cursorY;
    private static int cursorWidth;
    private static int cursorHeight;
    private static byte[] settings;
    private static short[] dataShorts;
    private static int[] spriteOffsets;
    private static boolean spritesLoaded;
    private static boolean useLegacyInstantiation;
    private static int spriteCount;
    private static String[] labels = new String[320];
    private static boolean textLoaded;
    private static Graphics gameG;
    private static ByteArrayOutputStream saveBytes;
    private static DataOutputStream recordStream;
    private static ByteArrayInputStream loadBytes;
    private static DataInputStream loadInput;
    private static boolean levelStartPending;
    private static boolean userReturnGate;
    private static int[] menuTouchActive = new int[5];
    private static int dpadDir;
    private static int menuOptionIds;
    private static int scoreScreenStep;
    private static int menuItemCount;
    private static int menuCardOriginZ;
    private static int sortLocalScreen;
    // 랭킹 테이블: 점수, 순위, 예비, 시각(초), 동점 플래그 (각 10칸)
    private static int[] resultBg;
    private static String[] wpStatusText;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuItemHeight;
    private static int menuTop;
    private static int menuBottom;
    private static String inputBuffer;
    private static int sceneTransitionTimer;
    private static boolean signPulseTimer;
    private static int popupDeadline;
    private static int popupId;
    private static boolean menuRequested;
    private static int playerMeso;
    private static int firstMenuCard;
    private static int[] enemyPosTarget;
    private static int[] enemyAnimCounter;
    private static int[] enemyPosStart;
    private static int[] cardLevel;
    private static boolean menuLoadParticle;
    private static int spawnStarIdx;
    private static int savedExtraValue;
    private static int bonusCount;
    private static boolean particleSpawnEnabled;
    private static int levelStartMeso;
    private static int shopCursor;
    private static int shopItemCount;
    private static boolean shopEmpty;
    private static int shopSelection;
    private static int shopPrevSelection;
    private static int shopMeso;
    private static int shopSpent;
    private static int shopScroll;
    private static int localCastTimer;
    private static short[] menuCursor;
    private static boolean menuScrollY;
    private static int playerKillCount;
    private static int gameState;
    private static int newGamePlusBoost;
    private static int loadingTimer;
    private static int soundTimer;
    private static int menuMode;
    private static int arenaPageStartTick;
    private static boolean bgmStarted;
    private static int subtitleMaxWidth;
    private static String nextKeyState;
    private static boolean p1Casted;
    private static boolean menuBgLoaded;

    private static void restoreSavedGame() {
        resetProgress();
        // Only a set saved-game flag loads the record. Otherwise the fresh defaults stay.
        if (settings[6] == 1) {
            byte[] ret = loadRecord("savegame");
            // A missing record, or one that is cut short or unreadable, leaves the defaults from
            // resetProgress plus whatever was read before the exception.
            if (ret != null) {
                try {
                    loadBytes = new ByteArrayInputStream(ret);
                    loadInput = new DataInputStream(loadBytes);
                    // Field order is the record layout: three ints (level, score, meso), a byte
                    // for newGamePlusBoost, 3 tile bytes, 3 moat bytes, 2 pairs of (tower, card
                    // level), a pending code, two flag bytes and one extra byte. A negative byte
                    // means the slot is empty.
                    gameState = loadInput.readInt();
                    playerKillCount = loadInput.readInt();
                    playerMeso = loadInput.readInt();
                    newGamePlusBoost = loadInput.readByte();
                    int i;
                    // Clear all 18 slots first, so slots from the session before do not survive
                    // into the restored one.
                    for (i = 0; i < 18; ++i) {
                        clearSlot(i);
                    }
                    addSlot(5, resetRoll());
                    for (i = 0; i < 3; ++i) {
                        byte t = loadInput.readByte();
                        if (t >= 0) {
                            addSlot(1, setTileOwner(i, t));
                        }
                    }
                    for (i = 0; i < 3; ++i) {
                        byte t = loadInput.readByte();
                        if (t >= 0) {
                            addSlot(2, setMoatOwner(i, t));
                        }
                    }
                    for (i = 0; i < 2; ++i) {
                        byte t = loadInput.readByte();
                        if (t >= 0) {
                            addSlot(3, setTowerOwner(i, t));
                        }
                        t = loadInput.readByte();
                        if (t >= 0) {
                            cardLevel[i] = (int) t;
                            addSlot(9, i);
                        }
                    }
                    byte code = loadInput.readByte();
                    if (code >= 0) {
                        addSlot(4, resetPending(code));
                    }
                    if (loadInput.readByte() == 1) {
                        menuLoadParticle = false;
                        addSlot(6, 0);
                    }
                    if (loadInput.readByte() == 1) {
                        spawnStarIdx = firstMenuCard;
                        addSlot(7, 0);
                    }
                    savedExtraValue = loadInput.readByte();
                    addSlot(8, 0);
                    loadBytes = null;
                    loadInput = null;
                } catch (Exception e) {
                }
            }
        }
    }

    // 저장된 게임 플래그를 지우고 설정 저장
    private static void resetState() {
        // Saved-game flag 0 means the continue path in restoreSavedGame is skipped.
        settings[6] = 0;
        updateSoundFlag();
        saveOptions();
    }

    // 랭킹 테이블에 새 기록 삽입 (동점 순위 재계산 포함)
    private static void recordHighScore() {
        int score = playerKillCount;
        loadResource(0);
        p1Casted = false;
        // Only a score above the current 10th entry reaches the table. When it does, the loop
        // below always finds a slot.
        if (score > resultBg[9]) {
            String name = nextKeyState = readPlayerName();
            String cycleNo = formatName(labels[29], name, 33, 8);
            if (sortLocalScreen != 0 || resultBg == null) {
                loadResource(0);
            }
            int insertSlot = -1;
            for (int i = 0; i < 10; ++i) {
                // Strictly greater only, so a new score equal to an existing one goes below it.
                if (score <= resultBg[i]) {
                    continue;
                }
                /* 낮은 순위 슬롯들을 한 칸씩 아래로 밀기 */
                for (int j = 8; j >= i; --j) {
                    int k = 0;
                    while (k < 5) {
                        int n = 10;
                        resultBg[j + 1 + k * n] = resultBg[j + k * n];
                        ++k;
                    }
                    k = 0;
                    while (k < 2) {
                        int n = 10;
                        wpStatusText[j + 1 + k * n] = wpStatusText[j + k * n];
                        ++k;
                    }
                }
                resultBg[i] = score;
                resultBg[i + 10] = i;
                resultBg[i + 20] = 0;
                resultBg[i + 30] = ((int) (System.currentTimeMillis() / 1000L));
                // The new row's tie flag is 0, so the recount below always gives it its own
                // positional rank.
                resultBg[i + 40] = 0;
                wpStatusText[i] = cycleNo;
                wpStatusText[i + 10] = "";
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
                    if (resultBg[j] == prevScore && resultBg[j + 40] != 0) {
                        resultBg[j + 10] = rank;
                    } else {
                        resultBg[j + 10] = j + 1;
                        rank = j + 1;
                        prevScore = resultBg[j];
                    }
                }
                saveScores();
            }
            writePlayerName(cycleNo);
            scoreScreenStep = 5;
            p1Casted = true;
            saveScores();
        }
        resetProgress();
        menuScrollY = true;
    }

    private static void resetProgress() {
        playerKillCount = 0;
        gameState = 1;
        newGamePlusBoost = 4;
        loadingTimer = 0;
        resetStage();
    }

    private static void runStateAction(int i) {
        switch (i) {
            case 1:
                if (!particleSpawnEnabled) {
                    menuRequested = true;
                }
                break;
            case 2:
                resetState();
                recordHighScore();
                break;
            case 3:
                showScreen(4, -1);
                // Meso earned during this level is added to the score before saving.
                playerKillCount += playerMeso - levelStartMeso;
                // Level 48 is the last one, so the saved game is cleared instead of advancing to a
                // level 49 save.
                if (gameState >= 48) {
                    resetState();
                } else {
                    saveGame(gameState + 1, playerKillCount, newGamePlusBoost);
                }
                playSound(17, 1);
                break;
            case 5:
                // True for levels 1, 13, 25 and 37, which pass screen indexes 0..3.
                if ((gameState - 1) % 12 == 0) {
                    setScreen((gameState - 1) / 12);
                }
                if (gameState != settings[3]) {
                    settings[3] = (byte) gameState;
                    saveOptions();
                }
                // menuCursor holds 4 shorts per level. Level 13 reads index 49 for the popup and
                // index 48, times 1000, for the pending screen.
                showPopup(menuCursor[(gameState - 1) * 4 + 1], 0);
                setPendingScreen(1000 * menuCursor[(gameState - 1) * 4]);
                break;
            case 6:
                if (gameState == 1) {
                    enterStage(1);
                } else if ((gameState - 1) % 12 == 0) {
                    enterStage(2);
                } else {
                    enterStage(0);
                }
                break;
            case 7: {
                loadSpriteSet(7);
                String title;
                if (gameState <= 1) {
                    // The first level's popup has no deadline (-1). Later ones expire 3000 units
                    // of soundTimer from now.
                    popupDeadline = -1;
                    title = labels[38];
                    popupId = 404;
                } else {
                    popupDeadline = soundTimer + 3000;
                    title = labels[313];
                    popupId = 405;
                }
                // 화면 하단 영역 중앙에 줄 단위 높이의 텍스트 상자 배치
                drawWrappedText(0, title, 5,
                        (207 - getFontHeight(1024)) / 2
                        - (104 + ((207 - getFontHeight(1024) - 104 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4)) / 2 + 104 + 1, 166,
                        (207 - getFontHeight(1024) - 104 - 4 - 2 - 2) / getFontHeight(0) * getFontHeight(0) + 4, 2, 2, 15, true);
                break;
            }
            case 9:
                showScreen(5, -1);
                // Meso rolls back to its value at level start. The same level is saved again with
                // newGamePlusBoost lowered by one.
                playerMeso = levelStartMeso;
                saveGame(gameState, playerKillCount, newGamePlusBoost - 1);
                localCastTimer = soundTimer;
                playSound(13, 1);
                break;
            case 10:
                buildMenuEntries();
                shopCursor = 0;
                shopScroll = 0;
                shopMeso = playerMeso;
                shopSpent = 0;
                // With nothing to sell, return without touching the selection fields or the party
                // slot.
                if (shopItemCount <= 0) {
                    shopEmpty = true;
                    break;
                }
                shopEmpty = false;
                shopSelection = -1;
                shopPrevSelection = -1;
                updatePartySlotToScreen(0);
                break;
            case 11:
                recordHighScore();
                break;
            default:
                break;
        }
        // Every action, including unknown ones, records its id here.
        loadingTimer = i;
    }

    private static void drawMenuBackground() {
        int x;
        int y;
        Graphics g = gameG;
        if (useLegacyInstantiation) {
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
        // Draws 1 to 3 dots, cycling with menuMode.
        int numDots = (menuMode % 3);
        for (int x2 = 0; x2 <= numDots; ++x2) {
            menu = menu + ".";
        }
        menu = (new StringBuffer()).append(sn).append(menu).toString();
        g.setColor(2775432);
        drawText(0, menu, 5, 207 - getFontHeight(1024), 20);
        if (useLegacyInstantiation && menuBgLoaded) {
            // 애니메이션 시작 시점 기록
            if (arenaPageStartTick == -1) {
                arenaPageStartTick = menuMode;
            }
            // The animation repeats every 7 steps counted from the first drawn frame. Steps 1 to 4
            // each add one more change, and at step 6 nothing is drawn.
            int md = ((menuMode - arenaPageStartTick) % 7);
            // The pair is allocated and released within the same frame.
            int eid = allocPair(0);
            if (md > 0) {
                enemyAnimCounter[eid << 1] = 0;
            }
            if (md > 1) {
                enemyPosTarget[(eid << 1) + 1] = 1;
            }
            if (md > 2) {
                enemyAnimCounter[(eid << 1) + 1] = 1;
            }
            if (md > 3) {
                enemyPosStart[(eid << 1) + 1] = 0;
            }
            if (md != 6) {
                drawScoreDigits(eid, 88, 104, true, -1, false);
            }
            clearPair(eid);
        }
    }

    /**
     * Mirrors settings[6] into dataShorts. Entry 563 becomes 0 and bit 0 of entry 566 is set only
     * while settings[6] is 1; otherwise they become 2 and clear.
     */
    private static void updateSoundFlag() {
        if (settings[6] == 1) {
            dataShorts[563] = 0;
            dataShorts[566] = (short) (dataShorts[566] | (1 << 0));
        } else {
            dataShorts[563] = 2;
            dataShorts[566] = (short) (dataShorts[566] & ~(1 << 0));
        }
    }

    private static void startLevel(int level, int meso) {
        // Clears the saved-game flag before starting. resetProgress then sets defaults, and the
        // lines below override them.
        resetState();
        resetProgress();
        gameState = level;
        playerKillCount = meso;
        playerMeso = meso;
        newGamePlusBoost = 4;
        levelStartPending = true;
    }

    private static void drawInfoPanel() {
        int i;
        for (i = 0; i < 208; i += 19) {
            for (int x = 0; x < 176; x += 19) {
                drawFrame(20, x, i, 20, 0);
            }
        }
        boolean s = false;
        if (menuBgLoaded) {
            int mode = menuTouchActive[dpadDir];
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
                gameG.setColor(16776794);
                gameG.fillRect(0, 63, 176, 124);
                if (!userReturnGate) {
                    gameG.setColor(16777215);
                    gameG.fillRect(0, menuCardOriginZ, 176, menuCardOriginZ + getFontHeight(0) - menuCardOriginZ);
                }
                for (i = 0; i < 176; i += 26) {
                    drawFrame(6, i, 205, 36, 0);
                }
                // Picks a frame offset of 0..4 that advances every 200 units of menuSortMode; 650
                // gives 3. The four decorations use consecutive offsets mod 5, so their frame ids
                // stay within 1..5.
                i = (5 * (menuSortMode % 1000) / 1000);
                drawFrame(i + 1, 31, 10, 33, 0);
                drawFrame(1 + (i + 1) % 5, 45, 12, 33, 0);
                drawFrame(1 + (i + 2) % 5, 131, 16, 33, 0);
                drawFrame(1 + (i + 3) % 5, 147, 8, 33, 0);
                if (!userReturnGate) {
                    gameG.setColor(16777215);
                    gameG.fillRect(0, menuCardOriginZ, 176, menuCardOriginZ + getFontHeight(0) - menuCardOriginZ);
                }
            } else {
                int by = 207 - getFontHeight(1024) - 3;
                // Two offset copies, at 4 and then 2 pixels, are drawn behind the main frame to
                // give a stacked edge.
                for (i = 2; i > 0; i--) {
                    gameG.setColor(16777215);
                    gameG.fillRect(2 + i * 2, 3 + i * 2, 172, by - 3);
                    gameG.setColor(241130);
                    gameG.drawRect(2 + i * 2, 3 + i * 2, 171, by - 3);
                }
                fillGradientRect(2, 3, 172, 62, 16777215, 11459583, 8);
                gameG.setColor(11459583);
                gameG.fillRect(2, 65, 172, by - 65);
                gameG.setColor(241130);
                gameG.drawRect(2, 3, 171, by - 3);

                drawFrame(21, 7, 7, 20, 0);

                drawFrame(21, 169, 7, 24, 0);
                s = true;
            }
        }
        if (!userReturnGate && s) {
            String title = labels[menuOptionIds];
            // Modes 0 and 3 always use labels[47] as the title.
            if (menuTouchActive[dpadDir] == 0 || menuTouchActive[dpadDir] == 3) {
                title = labels[47];
            }
            gameG.setColor(16772710);
            dynamicSubTextY = 3158064;
            drawText(1025, title, 88, 13, 17);
        }
    }

    private static void handleKeyEvent(int i) {
        if (i == 4 && settings[4] == 0 && particleSpawnEnabled) {
            particleSpawnEnabled = false;
            stopActiveEffect();
            runStateAction(1);
        }
        if (i == 0) {
            // With music off, bgmStarted is cleared so the music starts again once it is turned
            // back on.
            if (settings[0] == 0) {
                bgmStarted = false;
                return;
            }
            if (!bgmStarted) {
                playSound(0, 0);
                bgmStarted = true;
            }
        }
    }

    private static String buildScoreText() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            String line = labels[49];
            // Placeholders 1, 2 and 3 take rank, name and score. All 10 rows are emitted.
            line = replacePlaceholder(line, new StringBuffer().append("").append(resultBg[i + 10]).toString(), 1);
            line = replacePlaceholder(line, new StringBuffer().append("").append(wpStatusText[i]).toString(), 2);
            line = replacePlaceholder(line, new StringBuffer().append("").append(resultBg[i]).toString(), 3);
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
                loadBytes = new ByteArrayInputStream(ret);
                loadInput = new DataInputStream(loadBytes);
                res = loadInput.readUTF();
                loadBytes = null;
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
        int len = subtitleMaxWidth;
        // Centres the field with 3 pixels of text padding. Wider than 174, it is clamped and the
        // text starts at x = 3.
        i = 88 - (len >> 1) + 3;
        if (len > 174) {
            len = 174;
            i = 3;
        }
        int fw = getFontHeight(0);
        int cx = 88 - (len >> 1);
        String target = inputBuffer;
        new StringBuffer().append("").append(playerKillCount).toString();
        gameG.setColor(540784);
        drawText(0, labels[29], 88, 13, 17);
        int cy = fw + 13 + (fw >> 3);
        // The field is never drawn above y = 93.
        if (cy < 93) {
            cy = 93;
        }
        // Centres the text line vertically in the 21-pixel-high field.
        int textY = cy + 11 - (fw >> 1);
        gameG.setColor(16777079);
        gameG.fillRect(cx, cy, len - 1, 21);
        gameG.setColor(4737088);
        gameG.drawRect(cx, cy, len - 1, 21);
        gameG.setColor(540784);
        drawText(0, target, i, textY, 20);
        String tail = inputBuffer;
        int tailLen = tail.length();
        int cw;
        // 입력 중에는 커서 밑줄을 깜빡이고, 그 외에는 마지막 글자 밑에 표시
        if (tailLen < 8 && (tailLen <= 0 || signPulseTimer || menuSortMode - sceneTransitionTimer > 1000)) {
            cw = textWidth(0, "_");
        } else {
            cw = textWidth(0, tail.substring(tailLen - 1, tailLen));
            tail = tail.substring(0, tailLen - 1);
        }
        int tx = i + textWidth(0, tail);
        int ty = textY + fw;
        gameG.drawLine(tx, ty, tx + cw, ty);
        drawSoftKeys(34, 32);
    }
}
