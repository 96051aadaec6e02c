package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {

   private static int dialogScreen;
   private static int boardLeft;
   private static int bottomY;
   private static int bitState;
   private static int coins;
   private static VolumeControl volumeControl;
   private static int gridW;
   private static int cellH;
   private static int boardX;
   private static int boardY;
   private static int boardWidth2;
   private static int boardHeight2;
   private static int textX;
   private static int textY;
   private static int activeFont;
   private static int barH;
   private static boolean inTextLoop;
   private static int distance;
   private static int currentLevel;
   private static int flashUntil;
   private static int gravity;
   private static int jumpPower;
   private static int focusedColumn;
   private static int emptySlot;
   private static int cursorX2;
   private static int holdLimit;
   private static int hideAt;
   private static int buttonOffset;
   private static int badgeA;
   private static int badgeB;
   private static int bufferLength;
   private static boolean flipX;
   private static boolean flipY;
   private static int gameTime;
   private static int clipX;
   private static GameScreen instance;
   private static boolean animPlaying;
   private static byte[] animFrames;
   private static int eventY;
   private static int eventCount;
   private static boolean canAdvance;
   private static boolean inGame2;
   private static boolean inGame3;
   private static boolean inMenu;
   private static int cardStartX;
   private static int cardStartY;
   private static int animLoop;
   private static int pendingKey = -1;
   private static int heldKey = -1;
   private static boolean isDirty;
   private static int screenWidth = 176;
   private static int screenHeight = 208;
   private static Graphics graphics;
   private static GameMidlet midlet;
   private static Font smallFont = Font.getFont(64, 1, 8);
   private static int textColor;
   private static int scrollOffset = 0;
   private static boolean showingLoading;
   private static int clickCount;
   private static int cardOffset;
   private static int animTimer;
   private static int[] cacheTable;
   private static int frameDelta;
   private static int flagToggleTime;
   private static int animStep;
   private static byte[] IEND_TAG = "IEND".getBytes();
   private static int dotCount;
   private static String[] labels = new String[320];
   public static Thread gameThread;
   private static boolean isRunning = false;
   private static int animStep3;
   private static int rotation;
   private static boolean frameReady;
   private static int cameraY;
   private static byte[] frameBackup = new byte[18749];
   private static int distance3;
   private static int bufferLength2;
   private static byte[] buffer = new byte[4096];
   private static int currentBar;

   // Shows the loading overlay and yields until the next frame has been painted.
   private static void waitForRepaint() {
      // This only runs when a frame has already been completed.
      if(!frameReady) {
         return;
      }

      inMenu = false;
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
      inGame3 = true;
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
      pendingKey = -1;
      // Only one frame is drawn per isRunning request. Extra system repaints draw nothing and
      // leave frameReady unchanged.
      if(!isRunning) {
         return;
      }

      isRunning = false;
      graphics = g;
      if(showingLoading) {
         if(isDirty) {
            // Loading box with one to three animated dots
            String loadingText = labels[18];

            // This appends one to three dots in turn.
            for(int dot = 0; dot < 1 + dotCount % 3; ++dot) {
               loadingText = (new StringBuffer()).append(loadingText).append(".").toString();
            }

            ++dotCount;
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
            drawMenuBackground();
         }
      } else {
         if(inTextLoop) {
            drawNameEntry();
         } else if(!inGame2) {
            drawScreen();
         } else {
            // This counts in-game paints.
            ++clipX;
            if(clickCount != 0) {
               if(clickCount == 10) {
                  drawMenu2();
               } else {
                  if(clickCount == 7) {
                     drawBoard();
                  } else if(clickCount == 6) {
                     // Fixed-point scroll in pixels. For example, gravity 65536 gives 19 * 65536
                     // >> 17 = 9.
                     int scroll = gravity * 19 >> 17;
                     // The -1 sentinel in flashUntil keeps the four-button strip from showing.
                     // Buttons are spaced one screen width (176) apart.
                     if(jumpPower == 1 && gameTime >= flashUntil && flashUntil != -1) {
                        drawTileGrid(-scroll);
                        drawLevelButton(0, 88 - scroll);
                        drawLevelButton(1, 88 - scroll + 176);
                        drawLevelButton(2, 88 - scroll + 352);
                        drawLevelButton(3, 88 - scroll + 528);
                        drawHorizon(-scroll);
                     } else if(jumpPower == 2 && gameTime >= flashUntil) {
                        if(flashUntil != -1) {
                           drawTileGrid(-scroll);
                           drawHorizon(-scroll);
                           drawLevelButton(focusedColumn, 88 - scroll + focusedColumn * 176);
                           drawLevelButton(focusedColumn + 1, 88 - scroll + (focusedColumn + 1) * 176);
                           drawAnimation(scroll);
                        } else {
                           drawTileGrid(-scroll);
                           drawHorizon(-scroll);
                           // With no flash pending, only the next button is drawn, centred.
                           drawLevelButton(focusedColumn + 1, 88);
                           drawAnimation(scroll);
                        }
                     } else {
                        drawTileGrid(-scroll);
                        drawHorizon(-scroll);
                        drawLevelButton(focusedColumn, 88);
                        drawAnimation(scroll);
                     }

                     int firstX = cardStartX - scroll;
                     // This pushes the card away from the centre column (88) by an eighth of its
                     // distance from it. For example, x 168 becomes 178.
                     int firstLeft = firstX + (firstX - 88) / 8;
                     drawFrame(328, firstLeft, 207 - getFontHeight(1024) + 1, 33, 0);
                     int secondX = cardStartY - scroll;
                     int secondLeft = secondX + (secondX - 88) / 8;
                     drawFrame(329, secondLeft, 207 - getFontHeight(1024) + 1, 33, 0);
                     // The second frame sits 37 px to the right of the first.
                     drawFrame(329, secondLeft + 36 + 1, 207 - getFontHeight(1024) + 1, 33, 0);
                     if(animStep3 > 1 && gameTime < distance + 1800) {
                        int visible = 1;
                        // The message blinks during its first 800 ms
                        if(gameTime < distance + 800) {
                           // The message shows for 200 ms and hides for 200 ms during the first
                           // 800 ms, then stays lit until 1800 ms.
                           if((gameTime - distance) % 400 < 200) {
                              visible = 1;
                           } else {
                              visible = 0;
                           }
                        }

                        if(visible != 0) {
                           String message;
                           // animStep3 is at least 2 here, so the index never goes below 0.
                           if(animFrames[animStep3 - 2] == 0) {
                              message = labels[144];
                           } else if(animFrames[animStep3 - 2] == 1) {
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
                           textColor = 17370;
                           drawText(1025, message, 88, getPanelY(4) - (messageHeight >> 1), 17);
                        }
                     }

                     drawSoftKeys(33, 36);
                  } else if(holdLimit != -1) {
                     int showKeys = 0;
                     // Soft keys and arrows are drawn only when hideAt is -1.
                     if(hideAt == -1) {
                        showKeys = 1;
                     }

                     if(holdLimit == 0) {
                        // animStep3 ranges 1 to 12, 13 to 24, 25 to 36 and above select the four
                        // backdrops. The title index cycles 145 to 156.
                        if(animStep3 > 36) {
                           graphics.setColor(13434676);
                           graphics.fillRect(0, 0, 176, 72);
                           fillGradientRect(0, 72, 176, 136, 13434676, 8577285, 24);
                           drawFrame(133, 0, 0, 20, 0);
                           graphics.setColor(808375);
                           String title = labels[145 + (animStep3 - 1) % 12];
                           int titleX = 135;
                           int titleWidth = textWidth(0, title);
                           // The title is centred at 135 unless it would pass x 174. Then its
                           // right edge is kept 2 px from the border. For example, width 90 gives
                           // x 129.
                           if(135 + (titleWidth >> 1) > 174) {
                              titleX = 176 - (titleWidth >> 1) - 2;
                           }

                           drawText(0, title, titleX, 18, 17);
                        } else if(animStep3 > 24) {
                           fillGradientRect(0, 0, 176, 208, 12254767, 5826304, 24);
                           drawFrame(131, 176, 0, 24, 0);
                           graphics.setColor(808375);
                           drawText(0, labels[145 + (animStep3 - 1) % 12], 5, 12, 20);
                        } else if(animStep3 > 12) {
                           graphics.setColor(11926064);
                           graphics.fillRect(0, 0, 176, 208);
                           fillGradientRect(0, 48, 176, 160, 11926064, 14415931, 24);
                           drawFrame(132, 176, 0, 24, 0);
                           graphics.setColor(808375);
                           drawText(0, labels[145 + (animStep3 - 1) % 12], 5, 24, 20);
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
                           String title = labels[145 + (animStep3 - 1) % 12];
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
                     drawTextLines(activeFont, textX, textY, barH);
                     if(showKeys != 0) {
                        drawSoftKeys(33, 36);
                        // The up arrow shows when scrolled down, and the down arrow shows while
                        // more lines remain below.
                        drawScrollArrows(barH > 0, barH < cellH);
                     }
                  } else {
                     flipY = false;
                     flipX = false;
                     buttonOffset = 0;
                     int elapsed = gameTime - cursorX2;
                     // After ten seconds the button offset swings between -1 and 1
                     if(elapsed >= 10000) {
                        // After ten idle seconds the offset steps -1, 0, 1, 0, each for 350 ms of
                        // a 1400 ms cycle, because integer division rounds the ramp. For example,
                        // phase 200 gives -1 and phase 900 gives 1.
                        int phase = elapsed % 1400;
                        if(phase >= 700) {
                           buttonOffset = 1 - (phase % 700 << 1) / 700;
                        } else {
                           buttonOffset = (phase << 1) / 700 - 1;
                        }
                     }

                     // badgeA runs 0 to 23 once every 4000 ms, and badgeB is a quarter cycle
                     // ahead. For example, gameTime 3000 gives badgeA 18 and badgeB 0.
                     badgeA = 12 * (gameTime % 4000) / 2000;
                     badgeB = (badgeA + 6) % 24;
                     paintScene();
                     drawMenuItems();
                     drawParticles();
                     if(rotation == 0) {
                        drawFrame(346, 0, 186, 36, 0);
                     }

                     int boardRight = 143 + getFrameWidth(bitState);
                     if(rotation == 2) {
                        boardRight -= 4;
                     }

                     if(rotation == 3) {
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

                     drawButtons();
                     drawEffects();
                     // The text box replaces the menu only while the animation can advance.
                     if(!animPlaying || !canAdvance) {
                        drawMenu();
                     }

                     if(animPlaying) {
                        if(canAdvance) {
                           drawBox(boardX + (boardWidth2 >> 1), boardY + (boardHeight2 >> 1), boardWidth2, boardHeight2);
                           graphics.setColor(344972);
                           drawTextLines(activeFont, textX, textY, barH);
                        }

                        int markCell = 0;
                        if(animLoop == 1 || animLoop == 5 || animLoop == 9 || animLoop == 10 || animLoop == 15 || animLoop == 19) {
                           markCell = 1;
                        }

                        if(animLoop > 24) {
                           markCell = 1;
                        }

                        drawFrame(126, 174, 205, 40, 0);
                        if(markCell != 0 && !canAdvance && gameTime > eventY && eventCount != emptySlot) {
                           int column = nextNodeOf(eventCount);
                           int row = nodeWeight(eventCount);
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
                           drawScrollArrows(barH > 0, barH < cellH);
                           drawSoftKeys(35, -1);
                        }
                     }

                     inGame3 = false;
                  }

               }
            }

            // The board view clears this itself, so the keys are added only over the other in-game
            // views.
            if(inGame3) {
               inGame3 = false;
               drawSoftKeys(-1, 36);
            }

         }
      }

      // Reached only after a real draw. waitForRepaint spins on this flag.
      frameReady = true;
   }

}
