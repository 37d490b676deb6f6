/*
 * Runs full-screen transition effects chosen by a kind number. setKind resets the state and,
 * depending on the kind, either builds the grid arrays or stores shutter geometry through
 * configure or setParams. The caller then calls update once per frame, and for kinds 5–8 also
 * draw, until update returns true. Kinds 12 and 14 finish as kind 10, kinds 13 and 15 finish as
 * kind 11, and update returns true for those two kinds on every later call. display must be
 * assigned before draw runs.
 */
package com.dalrevan.ShangHaiMJ4_Lite;

import app.engine.CanvasRenderer;
import java.util.Random;

class Animator {
    /**
     * Shared by every instance; draw fills the shutter bars through it.
     */
    static CanvasRenderer display;
    static BitmapBank effects;
    /**
     * For the grid kinds, the number of cells switched on in each row, starting at 1; for kinds 14
     * and 15, one random value 0–19 per screen row.
     */
    int[] offsets;
    /**
     * Per-cell counters indexed [row][column] that update raises by step: capped at 32 for kinds 1
     * and 2, uncapped for kinds 3 and 4.
     */
    int[][] weights;
    int[] positions;
    int type;
    public int style;
    public int size;
    public int spriteWidth;
    public int spriteHeight;
    public int originX;
    public int originY;
    public int fadeStart;
    public int shutterStep;
    public int maxDistance;
    public int range;
    public int extra;
    int columns;
    int rows;
    /**
     * Its meaning depends on the kind: rows started (kinds 1 and 2), a countdown or count-up (12,
     * 13), pixels swept (14, 15), or the shutter position that draw advances (5–8).
     */
    int progress;
    int step;
    /**
     * The bit with value 2 is the stop flag: requestStop sets it, and update and draw test it.
     */
    int flags;
    int barColor;
    int flags3;
    static Random random;

    Animator() {
        step = 8;
    }

    void configure(final int x, final int y, final int spriteWidth, final int spriteHeight, final int size, final int style, final int shutterStep, int fadeStart, final int maxDistance) {
        flags = 0;
        if (fadeStart > size) {
            fadeStart = size;
        }
        this.size = size;
        // Example: spriteWidth 320, size 32 and fadeStart 10 give (32−10)×(10−1) = 198. A
        // spriteWidth below twice size gives 0 or less, which draw handles with the opening
        // formula.
        range = (this.size - fadeStart) * (spriteWidth / size - 1);
        setParams(x, y, spriteWidth, spriteHeight, style, shutterStep, fadeStart, range, maxDistance, 0, 0, 0, 0);
    }

    void setKind(final int type) {
        // Every kind starts from these defaults, and the cases below override only what they need.
        progress = 1;
        step = 8;
        this.type = type;
        originX = 0;
        originY = 0;
        size = 22;
        fadeStart = 2;
        shutterStep = 2;
        style = 0;
        switch (type) {
            case 14:
            case 15: {
                progress = 0;
                offsets = new int[CanvasRenderer.viewHeight];
                for (int i = 0; i < CanvasRenderer.viewHeight; ++i) {
                    // Masking off the sign bit keeps the remainder in 0–19.
                    offsets[i] = (Animator.random.nextInt() & Integer.MAX_VALUE) % 20;
                }
                step = 24;
                return;
            }
            case 5: {
                configure(0, 0, CanvasRenderer.viewWidth, CanvasRenderer.viewHeight, 32, 3, 6, 10, 0);
                return;
            }
            case 6: {
                configure(0, 0, CanvasRenderer.viewWidth, CanvasRenderer.viewHeight, 32, 1, 6, 10, 0);
                return;
            }
            case 7: {
                setParams(0, 0, CanvasRenderer.viewWidth, CanvasRenderer.viewHeight / 2 + 3, 7, 24, 0, 0, 0, 1, 16777215, CanvasRenderer.viewWidth,CanvasRenderer.viewHeight);
                return;
            }
            case 8: {
                setParams(0, 0, CanvasRenderer.viewWidth, CanvasRenderer.viewHeight, 6, 24, 0, CanvasRenderer.viewHeight / 2 + 3, 0, 1, 16777215, CanvasRenderer.viewWidth,CanvasRenderer.viewHeight);
                return;
            }
            case 12: {
                progress = 4;
                break;
            }
            case 13: {
                progress = 0;
                break;
            }
        }
        // The grid rounds up to whole 32-pixel cells, so width 330 gives 10 + 1 = 11 columns. The
        // arrays are square at the larger of columns and rows so that both fit.
        columns = CanvasRenderer.viewWidth / 32;
        if (CanvasRenderer.viewWidth % 32 > 0) {
            ++columns;
        }
        rows = CanvasRenderer.viewHeight / 32;
        if (CanvasRenderer.viewHeight % 32 > 0) {
            ++rows;
        }
        int length = columns;
        if (length <= rows) {
            length = rows;
        }
        offsets = new int[length];
        weights = new int[length][length];
        positions = new int[length];
        for (int j = 0; j < length; ++j) {
            offsets[j] = 1;
            positions[j] = j * 32;
            for (int k = 0; k < length; ++k) {
                weights[j][k] = 0;
            }
        }
    }

    void setParams(final int originX, final int originY, final int spriteWidth, final int spriteHeight, final int style, final int shutterStep, final int fadeStart, final int range, final int maxDistance, final int flags, final int barColor, final int width, final int flags3) {
        this.maxDistance = maxDistance;
        this.style = style;
        this.spriteWidth = spriteWidth;
        this.spriteHeight = spriteHeight;
        this.range = range;
        this.shutterStep = shutterStep;
        this.originX = originX;
        this.originY = originY;
        this.fadeStart = fadeStart;
        this.flags = flags;
        this.barColor = barColor;
        this.flags3 = flags3;
    }

    boolean update() {
        switch (type) {
            case 3:
            case 4: {
                for (int i=0; i < rows; ++i) {
                    for (int j=0; j < columns; ++j) {
                        weights[i][j] += step;
                    }
                }
                break;
            }
            case 1:
            case 2: {
                // The bound is read again on each pass, so a row started during this call is also
                // grown in this call.
                for (int k=0; k < progress; ++k) {
                    int l=0;

                    while (l < offsets[k]) {
                        weights[k][l] += step;
                        if (weights[k][l] > 32) {
                            weights[k][l] = 32;
                        }
                        ++l;
                    }
                    // Once the newest cell in a row reaches 16, the row widens by one, and a row's
                    // first widening also starts the next row, capped at rows. With step 8, cell 0
                    // of row 0 reaches 16 on the second update, so that same call also grows row
                    // 1.
                    if (weights[k][offsets[k] - 1] >= 16 && offsets[k] < columns) {
                        if (offsets[k] == 1 && ++progress >= rows) {
                            progress = rows;
                        }
                        ++offsets[k];
                    }
                }
                break;
            }
            case 5:
            case 6:
            case 7:
            case 8: {
                if ((flags & 0x2) != 0) {
                    clear();
                    return true;
                }
                return false;
            }
            case 12: {
                // Counts down from 4, so the fifth update goes below 0 and finishes.
                if (--progress < 0) {
                    clear();
                    type = 10;
                    return true;
                }
                return false;
            }
            case 13: {
                // Counts up from 0, so the fifth update passes 4 and finishes.
                if (++progress > 4) {
                    clear();
                    type = 11;
                    return true;
                }
                return false;
            }
            case 10:
            case 11: {
                return true;
            }
            case 14: {
                progress += step;
                // Sweeps 24 pixels per call; with a width of 320 it passes 350 on the 15th call.
                if (progress > CanvasRenderer.viewWidth + 30) {
                    clear();
                    type = 10;
                    return true;
                }
                break;
            }
            case 15: {
                progress += step;
                if (progress > CanvasRenderer.viewWidth + 30) {
                    clear();
                    type = 11;
                    return true;
                }
                break;
            }
        }
        return false;
    }

    void clear() {
        offsets = null;
        weights = null;
        positions = null;
    }

    static {
        random = new Random();
    }

    /**
     * After this, draw does nothing and the next update for kinds 5–8 clears the arrays and
     * returns true.
     */
    void requestStop() {
        flags |= 2;
    }

    /**
     * Called every frame after the screen is drawn. Kinds 5–8 draw as a plain shutter: two bars
     * of colour barColor from the top and bottom edges. Kind 7 (range 0) opens from spriteHeight;
     * the others close over range, up to half the height plus 3. Each call advances by shutterStep, and
     * the last one, fully closed or open, calls requestStop().
     */
    public void draw() {
        if (type < 5 || type > 8 || (flags & 2) != 0) {
            return;
        }
        // Example for kind 8 on a 480-pixel screen: range is 243 and shutterStep is 24, so the
        // bars reach 1, 25, … 241. Then progress 265 clamps to 243, and the 12th call stops.
        final int end = range > 0 ? range : spriteHeight;
        if (progress > end) {
            progress = end;
        }
        final int bar = range > 0 ? progress * (spriteHeight / 2 + 3) / range : spriteHeight - progress;
        display.fillRect(originX, originY, spriteWidth, bar, barColor);
        display.fillRect(originX, CanvasRenderer.viewHeight - bar, spriteWidth, bar, barColor);
        if (progress == end) {
            requestStop();
        }
        progress += shutterStep;
    }
}
