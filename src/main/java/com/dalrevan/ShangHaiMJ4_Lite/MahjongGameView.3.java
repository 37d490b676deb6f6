/*
 * Draws one frame of a tile-stacking board game and provides two small drawing helpers and a setup
 * routine. drawBoard paints the background, then five stacked tile layers from the
 * three-dimensional handTiles grid, with the cursor frame and blinking highlights drawn inside
 * each layer's pass so higher layers cover them. After the layers come animated markers, a
 * magnified preview while the board is pressed, the top status bar and a countdown bar with a
 * minutes:seconds readout. All drawing goes through the shared static graphics, imageBank and
 * actorDrawer objects, and nextState picks which overlays appear. drawBoard indexes many array
 * fields directly, so they must be filled before it runs.
 */
package com.dalrevan.ShangHaiMJ4_Lite;

import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import app.engine.Bitmap2;
import app.engine.ByteReader;
import app.engine.CanvasRenderer;
import app.engine.Clock;

/**
 * Surface view that also receives surface lifecycle callbacks; its drawing state lives in the
 * fields below.
 */
public class MahjongGameView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * The static members are shared by every instance of the view.
     */
    static ByteReader reader = new ByteReader();
    static CanvasRenderer graphics = new CanvasRenderer();
    static ImageBank imageBank = new ImageBank();
    static ScriptDecoder actorDrawer = new ScriptDecoder();
    /**
     * drawBoard checks this for 20 (clocks run), 50 and 60 (marker pairs), 70 (flashing sprite)
     * and below 70 (preview allowed).
     */
    static int nextState = 0;
    /**
     * The three TILE_ values are the choices passed as the last argument of drawRect when the
     * cursor frame is drawn.
     */
    public static final int TILE_UPPER;
    public static final int TILE_PLAIN;
    public static final int TILE_LOWER;
    /**
     * initGame fills the first five entries of these three arrays, so each needs room for at least
     * five.
     */
    static final String[] labels;
    static int[] labelX;
    static int[] labelY;
    private TextView infoView;
    private Paint paint;
    public int difficulty = 1;
    int phase = 0;
    byte[] buffer = new byte[1];
    boolean dirty = false;
    int musicVolume = 0;
    int animationTick = 0;
    int lastTile = 0;
    int bonus = 0;
    int lockCount = 0;
    int boardX = 0;
    boolean fastMode = false;

    /**
     * Indexed [layer 1..5][row 1..8][column 1..10]; 0 means empty, otherwise the tens digit
     * selects a tile sheet and the units digit a frame in it.
     */
    int[][][] handTiles;
    /**
     * Per-cell vertical pixel offset, same indexing as handTiles, added to a tile's drawn y.
     */
    int[][][] meldTiles;
    /**
     * [row][column] to layer number for the cursor; a 0 here is treated as layer 1 when deciding
     * where the frame goes.
     */
    int[][] handTiles2;
    int cursorCol;
    int colCount;
    int bonusState;
    /**
     * Layer numbers of the two highlighted tiles; entries 0 and 1 pair with meldCountA and
     * colSeedA entries 0 and 1.
     */
    int[] handCounts;
    /**
     * Column of each highlighted tile, multiplied by the 29-pixel cell width.
     */
    int[] meldCountA;
    /**
     * Row of each highlighted tile, multiplied by the 35-pixel cell height.
     */
    int[] colSeedA;
    /**
     * Per-layer shift, scaled by 2 in x (cellBaseY by 3 in y); index m+1 is read for layer 5, so
     * entries up to 6 are needed.
     */
    int[] cellBaseX;
    int[] cellBaseY;
    /**
     * Kept between frames, so when no shift pattern matches the previous frame's value is reused.
     */
    int mode;
    /**
     * Pixel origin of each column (baseX) and row (rowBaseY) for the cursor frame and the markers.
     */
    int[] baseX;
    int[] rowBaseY;
    /**
     * Preview position tables indexed [layer][column] and [layer][row].
     */
    int[][] cellX;
    int[][] cellY;
    int comboLimit;
    int pageIndex;
    int iconCount;
    /**
     * Remaining time in seconds shown as mm:ss; it drops by one every 16 frames while nextState is
     * 20.
     */
    int comboCount;
    int scrollDeltaY;
    int baseBonus;
    /**
     * Layer, column and row of board tiles, indexed by pairIndexA and pairIndexB for the state-60
     * markers.
     */
    int[] boardTileIds;
    int[] boardTileX;
    int[] boardTileY;
    int pageTotal;
    int boardOffsetX;
    int baseY;
    IntTriple gameState;
    ScriptState[] discards;
    ScriptState ghost;
    ScriptState cursorA;
    ScriptState cursorB;
    int buttonCount;
    int blinkCount;
    int[] handIds;
    /**
     * The entry at buttonCount - 1 gives the top y for the preview touch test, so buttonCount must
     * be at least 1.
     */
    final int[] bitmapPalette;
    int iconFrame;
    int blinkCounter;
    int buttonHover;
    int pairTimerA;
    int pairTimerB;
    int pairIndexA;
    int pairIndexB;

    /**
     * The int parameters are not read; everything comes from fields. Draw order matters because
     * each call paints over the ones before it.
     */
    void drawBoard(int digit, int base)
    {
        int offsetX = 0;
        int offsetY = 0;
        // offsetX and offsetY are still 0 here, so baseX2 is boardX + boardOffsetX and topY is
        // baseY.
        int baseX2 = boardX + boardOffsetX + offsetX;
        int topY = baseY + offsetY;
        int shardW = 5;
        int shardH = 4;
        // After these steps offsetX is boardOffsetX - 34 and offsetY is baseY - 39; for example
        // boardOffsetX 40 gives offsetX 6.
        offsetX += boardOffsetX;
        offsetX -= 29;
        offsetX -= shardW;
        offsetY += baseY;
        offsetY -= 35;
        offsetY -= shardH;
        // Only the first ten slots are filled from handIds, which therefore needs at least ten
        // entries; a tile of kind k uses slot k + 1.
        Bitmap2 sprites[] = new Bitmap2[15];

        for (int i = 0; i < 10; i++)
        {
            int spriteId = handIds[i];
            sprites[i] = imageBank.getImage(spriteId);
        }

        drawBackground();

        graphics.drawImage(sprites[0], boardX - 80, 0);

        int scanRow1 = handCounts[0];
        int scanRow2 = handCounts[1];

        // offs[m] is 3 pixels per layer, so layer 5 is drawn 15 pixels up and left of where layer
        // 0 would be.
        int offs[] = { 0, 3, 6, 9, 12, 15, 18 };
        int width = 29;
        int height = 35;
        // Layers go from 1 upward, so a higher layer's tiles are painted over the ones beneath.
        for (int m = 1; m < 6; m++)
        {
            int y = topY - offs[m];
            // Rows start at 1 and columns at 1, so index 0 is never drawn and the arrays need
            // sizes of at least 9 and 11.
            for (int getTileLoc1 = 1; getTileLoc1 < 9; getTileLoc1++)
            {
                int xx = baseX2 - offs[m];
                for (int getTileLoc2 = 1; getTileLoc2 < 11; getTileLoc2++)
                {
                    if (handTiles[m] [getTileLoc1] [getTileLoc2] != 0)
                    {
                        // For a value of 37 this gives kind 3 and number 7; a value of 39 is
                        // clamped to 7 just below.
                        int meldtile_1 = handTiles[m] [getTileLoc1] [getTileLoc2] / 10;
                        int meldtile_2 = handTiles[m] [getTileLoc1] [getTileLoc2] % 10;
                        // Kind 3 numbers above 7 and kind 4 numbers above 8 reuse the 7th or 8th
                        // frame of their sheet.
                        if (meldtile_1 == 3 && meldtile_2 > 7)
                        {
                            meldtile_2 = 7;
                        }
                        if (meldtile_1 == 4 && meldtile_2 > 8)
                        {
                            meldtile_2 = 8;
                        }

                        // Frames are 43 pixels wide, so number 1 starts at x 0 and number 5 at x
                        // 172.
                        int setTileLoc = (meldtile_2 - 1) * 43;
                        // Cells step 29 by 35 while frames are 43 by 50, so neighbouring tiles
                        // overlap; each layer also moves 4 pixels up and left per level.
                        graphics.drawRegion(sprites[meldtile_1 + 1], setTileLoc
                        , 0, 43, 50, xx + cellBaseX[m] * 2 - m * 4, y + cellBaseY[m] * 3 - m * 4 + meldTiles[m] [getTileLoc1] [getTileLoc2]);
                    }
                    xx += width;
                }
                y += height;
            }

            // frame around the tile under the cursor, on its own layer
            if (m == handTiles2[colCount] [cursorCol] || m == 1 && handTiles2[colCount] [cursorCol] == 0)
            {
                // mode describes how the next layer up is shifted relative to this one: 0 same, 1
                // left, 2 up, 3 up-left; in any other case mode keeps its old value.
                if (cellBaseX[m] == cellBaseX[m + 1] && cellBaseY[m] == cellBaseY[m + 1])
                {
                    mode = 0;
                }
                else
                if (cellBaseX[m] > cellBaseX[m + 1] && cellBaseY[m] == cellBaseY[m + 1])
                {
                    mode = 1;
                }
                else
                if (cellBaseX[m] == cellBaseX[m + 1] && cellBaseY[m] > cellBaseY[m + 1])
                {
                    mode = 2;
                }
                else
                if (cellBaseX[m] > cellBaseX[m + 1] && cellBaseY[m] > cellBaseY[m + 1])
                {
                    mode = 3;
                }
                // Example: with offsetX 6, boardOffsetX 40, cellBaseX[m] 3 and m 2, this is baseX2
                // - 58, then + 21 for the layer term.
                int cur_shard_x2 = baseX2 + offsetX - boardOffsetX + cellBaseX[m] * 2 - 30;
                cur_shard_x2 += Math.abs(m - 5) * 7;

                int cur_shard_y2 = offsetY + cellBaseY[m] * 3 - 30;
                cur_shard_y2 += Math.abs(m - 5) * 7;

                // An empty cursor cell on this layer keeps TILE_PLAIN.
                int tiletype = TILE_PLAIN;
                // colCount is the row index and cursorCol the column; the checks below read the
                // horizontal neighbours and the cells in the layer above.
                if (handTiles[m] [colCount] [cursorCol] != 0)
                {
                    switch (mode)
                    {
                        case 0:
                            // With no shift, TILE_UPPER needs both left and right neighbours
                            // occupied.
                            if (handTiles[m] [colCount] [cursorCol + 1] != 0 && handTiles[m] [colCount] [cursorCol - 1] != 0)
                            {
                                tiletype = TILE_UPPER;
                            } else
                            {
                                tiletype = TILE_LOWER;
                            }
                            break;

                        case 1:
                            // Shifted left, a tile in the layer above at the next column makes it
                            // TILE_UPPER before the neighbour test runs.
                            if (handTiles[m + 1] [colCount] [cursorCol + 1] != 0)
                            {
                                tiletype = TILE_UPPER;
                                break;
                            }
                            if (handTiles[m] [colCount] [cursorCol + 1] != 0 && handTiles[m] [colCount] [cursorCol - 1] != 0)
                            {
                                tiletype = TILE_UPPER;
                            } else
                            {
                                tiletype = TILE_LOWER;
                            }
                            break;

                        case 2:
                            // Shifted up, a tile in the layer above at the next row makes it
                            // TILE_UPPER.
                            if (handTiles[m + 1] [colCount + 1] [cursorCol] != 0)
                            {
                                tiletype = TILE_UPPER;
                                break;
                            }
                            if (handTiles[m] [colCount] [cursorCol + 1] != 0 && handTiles[m] [colCount] [cursorCol - 1] != 0)
                            {
                                tiletype = TILE_UPPER;
                            } else
                            {
                                tiletype = TILE_LOWER;
                            }
                            break;

                        case 3:
                            // Shifted both ways, any of the three covering cells in the layer
                            // above counts; the neighbour test after this can only raise the
                            // result to TILE_UPPER.
                            if (handTiles[m + 1] [colCount] [cursorCol + 1] != 0 || handTiles[m + 1] [colCount + 1] [cursorCol] != 0 || handTiles[m + 1] [colCount + 1] [cursorCol + 1] != 0)
                            {
                                tiletype = TILE_UPPER;
                            } else
                            {
                                tiletype = TILE_LOWER;
                            }
                            if (handTiles[m] [colCount] [cursorCol + 1] != 0 && handTiles[m] [colCount] [cursorCol - 1] != 0)
                            {
                                tiletype = TILE_UPPER;
                            }
                            break;
                    }
                }
                // The 29 by 35 rectangle matches one cell step, placed at the cursor's column and
                // row origins.
                graphics.drawRect(cur_shard_x2 + baseX[cursorCol], cur_shard_y2 + rowBaseY[colCount], (cur_shard_x2 + baseX[cursorCol]) + 29, (cur_shard_y2 + rowBaseY[colCount]) + 35, tiletype);
            }
            // Drawn inside the layer loop so tiles on higher layers cover the highlight.
            if (scanRow1 == m)
            {
                int calcx = baseX2 + offsetX - boardOffsetX + cellBaseX[m] * 2 - 9;
                calcx += meldCountA[0] * 29;
                calcx += Math.abs(m - 5) * 7;
                calcx -= 20;

                int offset_y = offsetY + cellBaseY[m] * 3 - 11;
                offset_y += colSeedA[0] * 35;
                offset_y += Math.abs(m - 5) * 7;
                offset_y -= 20;

                Bitmap2 imgA1Daa[] = new Bitmap2[2];
                imgA1Daa[0] = imageBank.getImage(30);
                imgA1Daa[1] = imageBank.getImage(31);
                int index = 0;
                // First highlight: bonusState 1 or 6 gives image 30, 4 or 5 gives image 31,
                // anything else gives 2, which is never drawn.
                if (bonusState == 1)
                {
                    index = 0;
                } else
                {
                    index = 2;
                }
                if (bonusState == 4)
                {
                    index = 1;
                }
                if (bonusState == 5)
                {
                    index = 1;
                }
                if (bonusState == 6)
                {
                    index = 0;
                }
                // Bit 1 of Clock.ticks makes the highlight show for two ticks and hide for two.
                if (index <= 1 && ((Clock.ticks & 2) >> 1) != 0)
                {
                    graphics.drawRegion(imgA1Daa[index], 0, 0, 29, 35, calcx, offset_y);
                }
            }

            if (scanRow2 == m)
            {
                int calcx = baseX2 + offsetX - boardOffsetX + cellBaseX[m] * 2 - 9;
                calcx += meldCountA[1] * 29;
                calcx += Math.abs(m - 5) * 7;
                calcx -= 20;

                int offset_y = offsetY + cellBaseY[m] * 3 - 11;
                offset_y += colSeedA[1] * 35;
                offset_y += Math.abs(m - 5) * 7;
                offset_y -= 20;

                Bitmap2 imgA1Daa[] = new Bitmap2[2];
                imgA1Daa[0] = imageBank.getImage(30);
                imgA1Daa[1] = imageBank.getImage(31);

                int index = 0;

                // Second highlight: only bonusState 5 (image 31) or 6 (image 30) shows it, so in
                // states 1 and 4 only the first tile blinks.
                if (bonusState == 5)
                {
                    index = 1;
                } else
                {
                    index = 2;
                }
                if (bonusState == 6)
                {
                    index = 0;
                }
                if (index <= 1 && ((Clock.ticks & 2) >> 1) != 0)
                {
                    graphics.drawRegion(imgA1Daa[index], 0, 0, 29, 35, calcx, offset_y);
                }
            }

        }

        // markers over the two selected tiles
        if (nextState == 50)
        {
            int p1A = meldCountA[0];
            int p1B = colSeedA[0];
            int p2A = meldCountA[1];
            int p2B = colSeedA[1];
            int cacx = boardX - 26;
            // The marker animation advances every frame, but nothing is drawn until pairTimerA
            // reaches 20; both markers share cursorA and so show the same frame.
            actorDrawer.update(cursorA);
            if (pairTimerA >= 20)
            {
                // Per layer 1 to 5 the x shift goes 0, -2, -5, -8, -11 and the y offset 31, 29,
                // 26, 23, 20; layers outside 1..5 draw nothing.
                switch (handCounts[0])
                {
                    default:
                    break;

                    case 1:
                        drawActor(cursorA, cellBaseX[1] + cacx + baseX[p1A], cellBaseY[1] + 31 + rowBaseY[p1B], 0);
                    break;

                    case 2:
                        drawActor(cursorA, cacx - 2 + cellBaseX[2] + baseX[p1A], cellBaseY[2] + 29 + rowBaseY[p1B], 0);
                    break;

                    case 3:
                        drawActor(cursorA, cacx - 5 + cellBaseX[3] + baseX[p1A], cellBaseY[3] + 26 + rowBaseY[p1B], 0);
                    break;

                    case 4:
                        drawActor(cursorA, cacx - 8 + cellBaseX[4] + baseX[p1A], cellBaseY[4] + 23 + rowBaseY[p1B], 0);
                    break;

                    case 5:
                        drawActor(cursorA, cacx - 11 + cellBaseX[5] + baseX[p1A], cellBaseY[5] + 20 + rowBaseY[p1B], 0);
                    break;
                }
                switch (handCounts[1])
                {
                    default:
                    break;

                    case 1:
                        drawActor(cursorA, cacx + cellBaseX[1] + baseX[p2A], cellBaseY[1] + 31 + rowBaseY[p2B], 0);
                    break;

                    case 2:
                        drawActor(cursorA, cacx - 2 + cellBaseX[2] + baseX[p2A], cellBaseY[2] + 29 + rowBaseY[p2B], 0);
                    break;

                    case 3:
                        drawActor(cursorA, cacx - 5 + cellBaseX[3] + baseX[p2A], 26 + cellBaseY[3] + rowBaseY[p2B], 0);
                    break;

                    case 4:
                        drawActor(cursorA, cacx - 8 + cellBaseX[4] + baseX[p2A], cellBaseY[4] + 23 + rowBaseY[p2B], 0);
                    break;

                    case 5:
                        drawActor(cursorA, cacx - 11 + cellBaseX[5] + baseX[p2A], cellBaseY[5] + 20 + rowBaseY[p2B], 0);
                    break;
                }
            }
        }
        if (nextState == 60)
        {
            int p3A = boardTileX[pairIndexA];
            int p4A = boardTileX[pairIndexB];
            int p3B = boardTileY[pairIndexA];
            int p4B = boardTileY[pairIndexB];
            int cacx2 = boardX - 46;
            actorDrawer.update(cursorB);
            if (pairTimerB >= 20)
            {
                // the second marker is placed relative to where the first one ended up
                int cacy2 = 27;
                // This switch has no default, so for an id outside 1..5 cacx2 stays boardX - 46
                // and cacy2 stays 27.
                switch (boardTileIds[pairIndexA])
                {
                    case 1:
                        cacx2 += cellBaseX[1];
                        cacy2 = 27 + cellBaseY[1];
                        drawActor(cursorB, baseX[p3A] + cacx2, rowBaseY[p3B] + cacy2, 0);
                    break;

                    case 2:
                        cacx2 -= 2;
                        cacx2 += cellBaseX[2];
                        cacy2 = cellBaseY[2] + 25;
                        drawActor(cursorB, baseX[p3A] + cacx2, rowBaseY[p3B] + cacy2, 0);
                    break;

                    case 3:
                        cacx2 -= 5;
                        cacx2 += cellBaseX[3];
                        cacy2 = cellBaseY[3] + 22;
                        drawActor(cursorB, baseX[p3A] + cacx2, rowBaseY[p3B] + cacy2, 0);
                    break;

                    case 4:
                        cacx2 -= 8;
                        cacx2 += cellBaseX[4];
                        cacy2 = cellBaseY[4] + 19;
                        drawActor(cursorB, baseX[p3A] + cacx2, rowBaseY[p3B] + cacy2, 0);
                    break;

                    case 5:
                        cacx2 -= 11;
                        cacx2 += cellBaseX[5];
                        cacy2 = cellBaseY[5] + 16;
                        drawActor(cursorB, baseX[p3A] + cacx2, rowBaseY[p3B] + cacy2, 0);
                    break;
                }
                // Example with both ids 2: cacx2 becomes boardX - 48 + cellBaseX[2], and the
                // second x adds another -2 + cellBaseX[2], so that shift is applied twice.
                switch (boardTileIds[pairIndexB])
                {
                    default:
                    break;

                    case 1:
                        drawActor(cursorB, cacx2 + cellBaseX[1] + baseX[p4A], cacy2 + cellBaseY[1] + rowBaseY[p4B], 0);
                    break;

                    case 2:
                        drawActor(cursorB, cacx2 - 2 + cellBaseX[2] + baseX[p4A], cacy2 - 2 + cellBaseY[2] + rowBaseY[p4B], 0);
                    break;

                    case 3:
                        drawActor(cursorB, cacx2 - 5 + cellBaseX[3] + baseX[p4A], cacy2 - 5 + cellBaseY[3] + rowBaseY[p4B], 0);
                    break;

                    case 4:
                        drawActor(cursorB, cacx2 - 8 + cellBaseX[4] + baseX[p4A], cacy2 - 8 + cellBaseY[4] + rowBaseY[p4B], 0);
                    break;

                    case 5:
                        drawActor(cursorB, cacx2 - 11 + cellBaseX[5] + baseX[p4A], cacy2 - 11 + cellBaseY[5] + rowBaseY[p4B], 0);
                    break;
                }
            }
        }
        // enlarged preview of the tile under the cursor while the board is pressed
        if (nextState < 70 && reader.isTouched(boardX + 0, bitmapPalette[buttonCount - 1], boardX + 320, 400) && bonus > 0 && lockCount == 0)
        {
            int xx;
            int yy;
            int v;
            // The preview is placed from the cursor layer's cellX and cellY entries and raised 50
            // pixels above the tile.
            xx = cellX[handTiles2[colCount] [cursorCol]] [cursorCol];
            yy = cellY[handTiles2[colCount] [cursorCol]] [colCount];
            yy -= 50;
            v = handTiles2[colCount] [cursorCol];
            // Nothing is drawn when the cursor's cell on that layer is empty.
            if (handTiles[v] [colCount] [cursorCol] > 0)
            {
                v = handTiles[v] [colCount] [cursorCol];
                int type = v / 10;
                int num = v % 10;

                // The preview uses image type + 21 from imageBank, not the sprites array, and the
                // same 43 by 50 frames scaled 1.5 times to about 64 by 75.
                Bitmap2 imgtemp = imageBank.getImage(type + 21);

                if (type == 3 && num > 7)
                {
                    num = 7;
                }
                if (type == 4 && num > 8)
                {
                    num = 8;
                }
                graphics.drawRegionScaled(imgtemp, (num - 1) * 43, 0, 43, 50, xx + boardX, yy, 1.5F, 1.5F);
            }
        }

        Bitmap2 imgA21Daa = imageBank.getImage(283);

        // lampoffset is 0 or 1, so the lamp moves between y -10 and -9 every two ticks.
        int lampoffset = (Clock.ticks & 3) >> 1;
        int lampopent = -10;
        int what_lamp = lampoffset + lampopent;
        graphics.drawImageScaled(imgA21Daa, 270, what_lamp, 0.7F, 0.7F);

        graphics.drawImage(sprites[8], 0, 3);

        // Top bar: pageIndex, pageTotal and baseBonus, each followed by an icon from sheet 23.
        drawNumber(40, 7, pageIndex, 0);
        imageBank.drawSprite(23, 5, 120, 30, 0);
        drawNumber(160, 7, pageTotal, 0);
        imageBank.drawSprite(23, 6, 210, 30, 0);
        drawNumber(230, 7, baseBonus, 1);
        graphics.drawImage(sprites[9], 175, 455);

        int slow = 0;
        // iconCount icons spaced 30 pixels apart starting at x 240.
        for ( ; slow < iconCount; slow++)
        {
            imageBank.drawSprite(23, 4, slow * 30 + 240, 480, 0);
        }
        Bitmap2 imgTimera = imageBank.getImage(50);
        Bitmap2 imgTimerb = imageBank.getImage(51);
        // buttonHover counts frames only in state 20; once it passes 15 (16 frames) one second is
        // taken off comboCount and scrollDeltaY goes up by one.
        if (nextState == 20)
        {
            buttonHover++;
        }
        int inctime = 15;
        if (buttonHover > inctime)
        {
            comboCount -= 1;
            scrollDeltaY += 1;
            buttonHover = 0;
        }
        // comboCount stops at 0, but scrollDeltaY keeps rising on later steps.
        if (comboCount <= 0)
        {
            comboCount = 0;
        }
        // Animation 21 is chosen when 60 seconds or fewer remain, otherwise 20; update runs before
        // each draw so the frame is current.
        ghost.active = 1;
        if (comboCount <= 60)
        {
            ghost.animation = 21;
            actorDrawer.update(ghost);
            drawActor(ghost, 16, 480, 0);
        } else
        {
            ghost.animation = 20;
            actorDrawer.update(ghost);
            drawActor(ghost, 16, 480, 0);
        }
        // Bar frame: a 6-pixel left cap at x 32, six 20-pixel middle pieces from x 38 to 138, and
        // a 14-pixel right cap at x 158.
        graphics.drawRegion(imgTimera, 0, 0, 6, 18, 32, 460);
        for (int dx = 0; dx < 6; dx++)
        {
            graphics.drawRegion(imgTimera, 6, 0, 20, 18, dx * 20 + 38, 460);
        }

        graphics.drawRegion(imgTimera, 40, 0, 14, 18, 158, 460);
        // time bar and mm:ss readout
        if (comboLimit > 0 && comboLimit <= 600)
        {
            int tmeout = comboLimit;
            int timestep = 4;
            // count is comboLimit / 4; for comboLimit 600 it is 150, so blinkCounter goes up once
            // every 151 frames in state 20.
            int count = tmeout / timestep;
            if (nextState == 20)
            {
                iconFrame += 1;
            }
            if (iconFrame > count)
            {
                blinkCounter += 1;
                iconFrame = 0;
            }
            // Once it passes 120 it is held at 130, which empties the fill below.
            if (blinkCounter > 120)
            {
                blinkCounter = 130;
            }
            // The 8-pixel end piece shows only before the first step.
            if (blinkCounter == 0)
            {
                graphics.drawRegion(imgTimerb, 8, 0, 8, 8, 156, 466);
            }
            // The fill covers 119 - 2 * blinkCounter pixels; at blinkCounter 10, u runs 1 to 100,
            // covering x 37 to 136, and at 60 or more nothing is drawn.
            for (int u = 1; u < 121 - blinkCounter * 2; u++)
            {
                graphics.drawRegion(imgTimerb, 0, 0, 2, 8, u * 1 + 36, 466);
            }
            int newtimer = comboCount;
            Bitmap2 ldfant = imageBank.getImage(199);
            // Example: comboCount 125 gives d2 2 and d1 5, shown as 02 and 05 around the separator
            // image.
            int d1 = newtimer % 60;
            int d2 = newtimer / 60;
            int calc2 = d2 % 60;
            drawNumber(74, 460, calc2, 2);
            graphics.drawImage(ldfant, 88, 460);
            drawNumber(116, 460, d1, 2);
        }
        // blinkCount is not changed here; the sprite appears whenever blinkCount is not a multiple
        // of 5.
        if (nextState == 70 && blinkCount % 5 != 0)
        {
            imageBank.drawSprite(24, 4, 56, 203, 0);
        }
    }

    // draws a framed panel from a 3x3 tile sheet and fills its inside with the panel's colour
    void drawPanel(int imageId, int tileSize, int x, int y, int cols, int rows)
    {
        // A missing image draws nothing.
        Bitmap2 frame = imageBank.getImage(imageId);
        if (frame == null)
        {
            return;
        }
        int lastCol = cols - 1;
        int lastRow = rows - 1;
        int rightX = x + lastCol * tileSize;
        int bottomY = y + lastRow * tileSize;
        // Frames 0, 2, 5 and 7 are the corners; 1 and 6 are the top and bottom edges, 3 and 4 the
        // left and right edges.
        graphics.drawFrame(frame, 0, tileSize, tileSize, x, y, 0);
        graphics.drawFrame(frame, 2, tileSize, tileSize, rightX, y, 0);
        graphics.drawFrame(frame, 5, tileSize, tileSize, x, bottomY, 0);
        graphics.drawFrame(frame, 7, tileSize, tileSize, rightX, bottomY, 0);
        int innerX = x + tileSize;
        int edgeX = innerX;
        // Edges fill only the gaps between corners; with cols 4, tileSize 16 and x 0, corners sit
        // at 0 and 48 and top edges at 16 and 32, while cols 2 draws no top edge.
        for (int c = 1; c < lastCol; c++)
        {
            graphics.drawFrame(frame, 1, tileSize, tileSize, edgeX, y, 0);
            graphics.drawFrame(frame, 6, tileSize, tileSize, edgeX, bottomY, 0);
            edgeX += tileSize;
        }
        int innerY = y + tileSize;
        int edgeY = innerY;
        for (int r = 1; r < lastRow; r++)
        {
            graphics.drawFrame(frame, 3, tileSize, tileSize, x, edgeY, 0);
            graphics.drawFrame(frame, 4, tileSize, tileSize, rightX, edgeY, 0);
            edgeY += tileSize;
        }
        // Each pass fills the same rectangle from (innerX, innerY) to (rightX, bottomY); image ids
        // not listed get no fill.
        for (int r = 1; r < lastRow; r++)
        {
            for (int c = 1; c < lastCol; c++)
            {
                switch (imageId)
                {
                    case 28:
                    case 191:
                    case 195:
                        graphics.fillRect(innerX, innerY, rightX, bottomY, graphics.rgb(119, 0, 10));
                    break;

                    case 198:
                        graphics.fillRect(innerX, innerY, rightX, bottomY, graphics.rgb(245, 238, 186));
                    break;

                    case 196:
                        graphics.fillRect(innerX, innerY, rightX, bottomY, graphics.rgb(227, 0, 0));
                    break;
                }
            }
        }
    }

    /**
     * Sets up a new game; it should run before drawBoard uses the fields it prepares.
     */
    public void initGame()
    {
        // Seventeen 1 ms sleeps give a short pause; any exception from sleep is ignored.
        for (int i = 0; i < 17; i++)
        {
            imageBank.getClass();
            try
            {
                Thread.sleep(1L);
            }
            catch (Exception e)
            {
            }
        }
        resetBoard();

        gameState = new IntTriple();
        gameState.state = 0;
        gameState.step = 0;

        // gameState.state stays 3 while labels and chart data load, then returns to 0 before round
        // 1 starts.
        gameState.state = 3;
        for (int i = 0; i < 5; i++)
        {
            // Copies the first five entries, so each MiscTables array must have at least five.
            labels[i] = MiscTables.labelTexts[i];
            labelX[i] = MiscTables.labelXs[i];
            labelY[i] = MiscTables.labelYs[i];
        }
        loadChartData();
        gameState.state = 0;
        loadRound(1);
    }

    /**
     * Draws three cells 15 pixels apart; for kind 0 or 1, xs[i] and ys[i] pick a 10 by 10 cell,
     * for example 3 and 1 read from source (30, 10).
     */
    void drawDigits(byte[] xs, byte[] ys, int baseX, int baseY, int kind)
    {
        Bitmap2 bmp = null;
        int scale = 10;
        if (kind == 0)
        {
            bmp = imageBank.getImage(56);
        }
        else
        if (kind == 1)
        {
            bmp = imageBank.getImage(57);
        }
        else
        {
            scale = 0;
        }
        for (int i = 0; i < 3; i++)
        {
            graphics.drawRegion(bmp, xs[i] * scale, ys[i] * scale, scale, scale, i * 15 + baseX, baseY);
        }
    }
}
