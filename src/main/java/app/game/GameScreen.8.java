package app.game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so every instance and every draw call reads the same values that the update
 * code last stored.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] cacheTable;
    private static int currentLevel;
    private static byte[] frameBackup = new byte[18749];
    private static int textColor;
    private static String[] labels = new String[320];
    private static Graphics graphics;
    private static int distance;
    private static int flashUntil;
    private static int jumpPower;
    private static byte[] animFrames;
    private static int animStep3;
    /**
     * gameTime is compared against distance plus fixed offsets (1800, 2400, 3800) to time the cell
     * highlight in drawLevelButton.
     */
    private static int gameTime;

    /**
     * Draws one page of a 12-cell grid as a panel centred horizontally at centerX. The geometry
     * comes from fh = getFontHeight(1024) and A = 201 - fh. Height H is 177 when A >= 177,
     * otherwise A - (A - 129) / 2. Width W is H * 3 / 4, raised to 96 if smaller. Top is ((207 -
     * fh - H) >> 1) - 4 and left is centerX - W / 2. Example fh = 16: A = 185, H = 177, W = 132,
     * top = 3, left = centerX - 66. Example fh = 40: A = 161, H = 145, W = 108, top = 7. labels
     * needs page + 43 < 320.
     */
    private static void drawLevelButton(int page, int centerX) {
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
        drawFrame(centerX - ((((177 > 207 - getFontHeight(1024) - 6 ? 207 - getFontHeight(1024) - 6 - (207 - getFontHeight(1024) - 6 - 129) / 2 : 177) * 3 / 4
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
        textColor = 16719863;
        // The page title, labels[page + 43], sits 4 px above the first grid row.
        drawText(1024, labels[page + 43].toUpperCase(), centerX, rowY - 4, 33);
        int cellIndex = 0;
        int highlightIndex;
        boolean highlight;
        // Before distance + 1800, the cell at animStep3 - 2 is lit; that is the first cell without
        // an icon. After that the highlight moves one cell further on. It is then shown only while
        // flashUntil is -1; otherwise no cell is lit.
        if (gameTime >= distance + 1800) {
            highlightIndex = animStep3 - 2 + 1;
            highlight = false;
            if (flashUntil == -1) {
                highlight = true;
                // flashStart is distance + 2400. From distance + 1800 up to flashStart, the new
                // cell is lit steadily.
                int flashStart = distance + 1800 + 400 + 200;
                // Blink the highlighted cell for a while after the flash starts
                if (jumpPower != 1 && gameTime >= flashStart && gameTime < flashStart + 1400) {
                    // Lit for the first 200 of every 400 units, i.e. [0,200), [400,600),
                    // [800,1000) and [1200,1400) after flashStart. After this window, or whenever
                    // jumpPower is 1, the cell stays lit.
                    highlight = (gameTime - flashStart) % 400 < 200;
                }
            }
        } else {
            highlight = true;
            highlightIndex = animStep3 - 2;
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
                // animStep3.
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
                // Only cells below animStep3 - 2 get an icon. animFrames must therefore have an
                // entry for every such global cell number.
                if (page * 12 + cellIndex < animStep3 - 2) {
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
                    drawFrame(321 + animFrames[page * 12 + cellIndex], iconX, iconY, 3, 0);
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
}
