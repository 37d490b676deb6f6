/*
 * A surface view that runs the game's title, intro and dealing screens as per-frame state
 * machines, drawing through static helpers shared by every instance: the image bank, renderer,
 * sound player, button layer and animator. The update methods advance an integer stage field once
 * per call and return true only on the frame they hand off, after setting nextState and calling
 * enterState or loadRound. drawDealing reads gamePhase, dealCount, saveSlot and the static blink
 * arrays to draw the deal and the five-row table. loadRound resets the round state and requests
 * the images used in play.
 */
package com.dalrevan.ShangHaiMJ4_Lite;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import app.engine.Bitmap2;
import app.engine.CanvasRenderer;
import engine.SaveStore;
import app.engine.SoundPlayer;

/**
 * Most working state sits in instance fields, but the helpers, the blink arrays and blinkTick are
 * static, so any second instance shares and changes them.
 */
public class MahjongGameView extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * Frame counter for updateMainMenu's confirmation flash; the menu restarts it at 0 when it
     * enters and when it leaves the flash.
     */
    static int blinkTick;
    public static boolean running;
    public static boolean exitRequested;
    public static boolean gameRunning;

    static SoundPlayer soundPlayer = new SoundPlayer();
    static SaveStore buttonLayer = new SaveStore();
    static CanvasRenderer graphics = new CanvasRenderer();
    static BitmapBank imageBank = new BitmapBank();
    static ScriptDecoder actorDrawer = new ScriptDecoder();
    static DialogueLine animPlayer = new DialogueLine();
    static Animation animator = new Animation();
    /**
     * Set by the update methods when they finish (10 or 18); resetGame sets it back to 0.
     */
    static int nextState = 0;
    public static int currentStage = 1;
    static int[] labelX;
    /**
     * Read five times by drawDealing, one string per table row, so it needs at least five entries.
     */
    public static final String[] digitLabels;
    /**
     * Only element 0 of each blinkFlags and blinkCounts array is used here; the trailing digit 0
     * to 4 matches the saveSlot value that selects it.
     */
    static byte[] blinkFlags0;
    static byte[] blinkFlags1;
    static byte[] blinkFlags2;
    static byte[] blinkFlags3;
    static byte[] blinkFlags4;
    static byte[] blinkCounts0;
    static byte[] blinkCounts1;
    static byte[] blinkCounts2;
    static byte[] blinkCounts3;
    static byte[] blinkCounts4;

    int cursorX;
    int cursorY;
    int baseOffset;
    int frameIndex;
    int cloudX;
    int cloudY;
    private TextView infoView;
    private AdManager gameThread;

    public int difficulty = 1;
    int pendingAction = 0;
    boolean dirty = false;
    int selectedIndex = 0;
    int countdown2 = 0;
    int cursorX2 = 0;
    int cursorY2 = 0;
    int dropOffset = 0;
    int lastTile = 0;
    boolean fastMode = false;
    final int[] tileCodes = {12, 10, 7, 17, 14, 8, 16};
    int bonusCount = 0;
    int flashTimer = 0;
    int[][] handTiles2;
    int colCount;
    int[] handCounts;
    boolean finished;
    ScriptState[] playerActors;
    int hoverTile;
    int dealCount;
    IntTriple gameState;
    ScriptState[] discards;
    ScriptState[] buttons;
    ScriptState[] opponentTiles2;
    int cellIndex;
    int cellCount;
    int activeCount;
    int bannerPos;
    int subState;
    int fadeTarget;
    int bonusCounter;
    int flashColor;
    int hasSecond;
    int bonusMultiplier;
    int bonusTotal;
    int charCount;
    int gamePhase;
    int saveSlot;
    int[] seatOffsets;
    int idleFrames;
    int buttonIndex;
    ShangHaiMJ4 activity;

/**
 * Draws nothing while gamePhase is 10 or less, and only the waves at phase 12. At any other phase
 * it also advances and draws the dealt tile, and once the deal is done it draws the table.
 */
void drawDealing() {
        Bitmap2 bitmap = imageBank.getImage(9);
        int phase = gamePhase;
        if (phase <= 10) {
            return;
        } else if (phase == 12) {
            scrollWaves();
            return;
        } else {
            scrollWaves();
            ScriptState[] opp = opponentTiles2;
            opp[0].pos = 1;
            opp[0].bank = 17;
            actorDrawer.step(opp[0]);
            // dealCount stops at 6, so seatOffsets needs at least seven entries; the tile is drawn
            // at seatOffsets[dealCount] + 5.
            dealCount = dealCount + 1;
            int d = dealCount;
            if (d >= 6) {
                dealCount = 6;
            }
            drawTile(opp[0], 160, seatOffsets[dealCount] - 15 + 20, 0);
            int d2 = dealCount;
            // The table appears only after the deal reaches its final step and is then redrawn on
            // every later frame.
            if (d2 == 6) {
                int y = 95;
                int seat = saveSlot;
                // A negative saveSlot skips the highlight but still draws the five table rows
                // below.
                if (seat >= 0) {
                    if (seat == 0) {
                        byte[] flags = blinkFlags0;
                        // Refill rule for the selected row: a negative flag with a count of 0 or
                        // less is set to 3 and the count to 3, so the decrement below does not run
                        // on the same frame.
                        if (flags[0] < 0) {
                            byte[] counts = blinkCounts0;
                            if (counts[0] <= 0) {
                                flags[0] = 3;
                                counts[0] = 3;
                            }
                        }
                        // A flag that is still negative here has a positive count; it becomes 11
                        // and the count drops by one, so three refills in a row cost one count
                        // each.
                        if (flags[0] < 0) {
                            flags[0] = 11;
                            byte[] counts = blinkCounts0;
                            counts[0] = (byte) (counts[0] - 1);
                        }
                    } else if (seat == 1) {
                        byte[] flags = blinkFlags1;
                        if (flags[0] < 0) {
                            byte[] counts = blinkCounts1;
                            if (counts[0] <= 0) {
                                flags[0] = 3;
                                counts[0] = 3;
                            }
                        }
                        if (flags[0] < 0) {
                            flags[0] = 11;
                            byte[] counts = blinkCounts1;
                            counts[0] = (byte) (counts[0] - 1);
                        }
                    } else if (seat == 2) {
                        byte[] flags = blinkFlags2;
                        if (flags[0] < 0) {
                            byte[] counts = blinkCounts2;
                            if (counts[0] <= 0) {
                                flags[0] = 3;
                                counts[0] = 3;
                            }
                        }
                        if (flags[0] < 0) {
                            flags[0] = 11;
                            byte[] counts = blinkCounts2;
                            counts[0] = (byte) (counts[0] - 1);
                        }
                    } else if (seat == 3) {
                        byte[] flags = blinkFlags3;
                        if (flags[0] < 0) {
                            byte[] counts = blinkCounts3;
                            if (counts[0] <= 0) {
                                flags[0] = 3;
                                counts[0] = 3;
                            }
                        }
                        if (flags[0] < 0) {
                            flags[0] = 11;
                            byte[] counts = blinkCounts3;
                            counts[0] = (byte) (counts[0] - 1);
                        }
                    } else if (seat == 4) {
                        byte[] flags = blinkFlags4;
                        if (flags[0] < 0) {
                            byte[] counts = blinkCounts4;
                            if (counts[0] <= 0) {
                                flags[0] = 3;
                                counts[0] = 3;
                            }
                        }
                        if (flags[0] < 0) {
                            flags[0] = 11;
                            byte[] counts = blinkCounts4;
                            counts[0] = (byte) (counts[0] - 1);
                        }
                    }
                    
                    // The selected row's digits are drawn here at saveSlot * 40 + 118, the same y
                    // as its row below, so that row is drawn twice. The two cells then mark it at
                    // +105 and +135, e.g. slot 2 gives 198, 185 and 215.
                    int seat2 = saveSlot;
                    if (seat2 != 0) {
                        if (seat2 != 1) {
                            if (seat2 != 2) {
                                if (seat2 != 3) {
                                    if (seat2 == 4) {
                                        drawDigits(blinkFlags4, blinkCounts4, 92, seat2 * 40 + 118, 0);
                                    }
                                } else {
                                    drawDigits(blinkFlags3, blinkCounts3, 92, seat2 * 40 + 118, 0);
                                }
                            } else {
                                drawDigits(blinkFlags2, blinkCounts2, 92, seat2 * 40 + 118, 0);
                            }
                        } else {
                            drawDigits(blinkFlags1, blinkCounts1, 92, seat2 * 40 + 118, 0);
                        }
                    } else {
                        drawDigits(blinkFlags0, blinkCounts0, 92, seat2 * 40 + 118, 0);
                    }
                    graphics.drawCell(bitmap, 0, 8, 8, 93, saveSlot * 40 + 105);
                    graphics.drawCell(bitmap, 1, 8, 8, 93, saveSlot * 40 + 135);
                }
                
                // Each of the five rows sits 40 pixels below the last, from 118 to 278, matching
                // rowY below because y starts at 95 and gains 23.
                drawDigits(blinkFlags0, blinkCounts0, 92, 118, 0);
                drawDigits(blinkFlags1, blinkCounts1, 92, 158, 0);
                drawDigits(blinkFlags2, blinkCounts2, 92, 198, 0);
                drawDigits(blinkFlags3, blinkCounts3, 92, 238, 0);
                drawDigits(blinkFlags4, blinkCounts4, 92, 278, 0);
                int index = 0;
                while (index < 5) {
                    String label = digitLabels[index];
                    int rowY = y + 23;
                    Bitmap2 glyphs = imageBank.getImage(56);
                    int length = label.length();
                    for (int i = 0; i < length; i++) {
                        int ch = label.charAt(i);
                        short gx;
                        short gy;
                        // Map the character to its cell in the 12-column glyph sheet
                        byte code = (byte) ch;
                        
                        if (code == '+') {
                            gx = 30;
                            gy = gx;
                        } else if (code >= 'A' && code <= 'Z') {
                            // Letters fill indices 0 to 25 row by row; e.g. 'N' is index 13,
                            // giving column 1 and row 1, so the source is (10, 10).
                            code = (byte) (code - 'A');
                            gx = (short) ((code % 12) * 10);
                            int row = code / 12;
                            gy = (short) (row * 10);
                        } else if (code >= '0' && code <= ';') {
                            // Digits and the next two characters continue at index 26; e.g. '0' is
                            // index 26, which gives (20, 20), and ';' is index 37, which gives
                            // (10, 30).
                            code = (byte) (code - '0');
                            int idx = code + 26;
                            gx = (short) ((idx % 12) * 10);
                            int row = idx / 12;
                            gy = (short) (row * 10);
                        } else {
                            gx = 110;
                            gy = 30;
                        }
                        graphics.drawRegion(glyphs, gx, gy, 10, 10, i * 7 + 50, rowY);
                    }
                    // The row's labelX value is drawn as a three-place number at x 141, one pixel
                    // below the row's text.
                    drawNumber(141, y + 24, labelX[index], 3);
                    index++;
                    y = y + 40;
                }
            }
        }
    }

/**
 * Title-menu state machine kept in bonusMultiplier: 0 resets and goes to 20, 20 waits for a
 * choice, 30 to 50 plays animation kind 8, then 80 and 100 pass through one frame each. Returns
 * true only at 100, after setting nextState.
 */
boolean updateMainMenu() {
        int state = bonusMultiplier;
        if (state != 0) {
            if (state == 20) {
                int test = bonusTotal;
                // Input is read only while bonusTotal equals 10.
                if (test == 10) {
                    // Button 12 chooses 0 and button 10 chooses 1; if both are pressed on the same
                    // frame the second check wins, so the choice is 1.
                    if (buttonLayer.isPressed(12)) {
                        soundPlayer.play(22);
                        charCount = 0;
                        flashTimer = 1;
                    }
                    if (buttonLayer.isPressed(10)) {
                        soundPlayer.play(22);
                        charCount = 1;
                        flashTimer = 1;
                    }
                    // After a choice the view refreshes each frame for seven frames, with
                    // blinkTick running 1 to 7, before choice 0 goes on to the animation at 30.
                    // Choice 1 skips it and goes straight to 80.
                    int count = flashTimer;
                    if (count > 0) {
                        gameThread.refresh();
                        int f = blinkTick;
                        f++;
                        blinkTick = f;
                        if (f > 6) {
                            flashTimer = 0;
                            blinkTick = 0;
                            if (charCount == 0) {
                                bonusMultiplier = 30;
                            } else {
                                bonusMultiplier = 80;
                            }
                        }
                    }
                }
            } else if (state == 30) {
                animator.setKind(8);
                bonusMultiplier = 50;
            } else if (state == 50) {
                if (animator.update()) {
                    bonusMultiplier = 80;
                }
            } else if (state == 80) {
                bonusMultiplier = 100;
            } else if (state == 100) {
                // Choice 0 starts the round at cellIndex and moves to state 18. Choice 1 clears
                // gameState.first and idleFrames and re-enters currentStage, moving to state 10.
                if (charCount == 0) {
                    loadRound(cellIndex);
                    nextState = 18;
                } else {
                    gameState.first = 0;
                    idleFrames = 0;
                    enterState(currentStage, true);
                    nextState = 10;
                }
                return true;
            }
        } else {
            bonusTotal = 0;
            flashTimer = 0;
            blinkTick = 0;
            bonusMultiplier = 20;
        }
        return false;
    }

/**
 * Sets nextState to 0 and mode 3, saves settings and silences every sound. running ends true and
 * the exit and game-running flags end false.
 */
public void resetGame() {
        nextState = 0;
        setMode(3);
        running = true;
        saveSettings();
        soundPlayer.stopAll();
        exitRequested = false;
        gameRunning = false;
    }

/**
 * Intro state machine kept in fadeTarget: 0 initialises, 20 starts animation kind 7, 30 waits for
 * it and then sets up the dialogue line, and 70 scrolls the background while the dialogue plays.
 * 90 and 100 each pass in one frame; 100 re-enters currentStage and returns true.
 */
boolean updateIntro2() {
        int state = fadeTarget;
        if (state != 0) {
            if (state == 20) {
                animator.setKind(7);
                fadeTarget = 30;
            } else if (state == 30) {
                if (animator.update()) {
                    animPlayer.setOffset(0, 0);
                    DialogueLine line = animPlayer;
                    int h = CanvasRenderer.textHeight;
                    line.setup(3, 25, h * 2 + 240, 25, h * 2 + 240, 0, 240, 336, 0L, 24, 0);
                    fadeTarget = 70;
                }
            } else if (state == 70) {
                animPlayer.updateFlags();
                // Both scroll layers move 2 pixels per frame and jump from 320 to -320. Because
                // cursorY starts at -320 and cursorX at 0, the two stay 320 apart and tile a
                // 640-pixel loop.
                int x1 = cursorX;
                x1 += 2;
                cursorX = x1;
                int y1 = cursorY;
                y1 += 2;
                cursorY = y1;
                int f1 = baseOffset;
                f1 += 2;
                baseOffset = f1;
                int f2 = frameIndex;
                f2++;
                frameIndex = f2;
                if (x1 >= 320) {
                    cursorX = -320;
                }
                if (cursorY >= 320) {
                    cursorY = -320;
                }
                // Every 75 frames (150 / 2) the offset restarts and a new random pair is drawn for
                // cloudX and cloudY.
                if (baseOffset >= 150) {
                    baseOffset = 0;
                    cloudX = nextRandom(3);
                    cloudY = nextRandom(3);
                }
                // frameIndex cycles 0 through 8, nine frames per loop.
                if (frameIndex > 8) {
                    frameIndex = 0;
                }
                if (animPlayer.isFinished()) {
                    // flashColor starts at 0x01E0 and drops by 5 each frame once the dialogue has
                    // finished, and by a further 10 each frame while a stored game exists.
                    flashColor -= 5;
                    int b2 = bonusCounter;
                    if (b2 > 0) {
                        hasSecond = b2 + 1;
                    }
                }
                if (hasStoredGame()) {
                    flashColor -= 10;
                    int b3 = bonusCounter;
                    int s3 = hasSecond;
                    // Leaves the intro only when bonusCounter is 0 and hasSecond has been set;
                    // hasSecond is set above only while bonusCounter is positive.
                    if (b3 == 0 && s3 != 0) {
                        fadeTarget = 90;
                    }
                }
            } else if (state == 90) {
                fadeTarget = 100;
            } else if (state == 100) {
                idleFrames = 0;
                enterState(currentStage, true);
                nextState = 10;
                return true;
            }
        } else {
            bonusCounter = 0;
            flashColor = 0x01E0;
            cursorX = 0;
            cursorY = -320;
            baseOffset = 0;
            frameIndex = 0;
            // Both buttons start at pos 1 on banks 5 and 6, and actor 1 on pos 11, bank 0.
            for (int i = 0; i < 2; i++) {
                buttons[i].pos = 1;
            }
            ScriptState[] btns = buttons;
            btns[0].bank = 5;
            btns[1].bank = 6;
            ScriptState[] actors = playerActors;
            actors[1].pos = 11;
            actors[1].bank = 0;
            hoverTile = 0;
            hasSecond = 0;
            fadeTarget = 20;
        }
        return false;
    }

/**
 * Releases the bank's images, empties the bank and then asks the runtime for a garbage collection;
 * a later getImage call must request images again.
 */
void releaseResources() {
        imageBank.release();
        imageBank.clear();
        System.gc();
    }

/**
 * Prepares a round: it clears the finished and running flags and stores round in both cellIndex
 * and activeCount before resetting the board.
 */
void loadRound(int round) {
        int k;
        gameRunning = false;
        finished = false;
        cellIndex = round;
        activeCount = round;
        resetBoard();
        IntTriple state = gameState;
        // A count of zero or less, as left by the menu's choice 1, starts again at 3 with second
        // cleared; a positive count carries over from the last round.
        if (state.first <= 0) {
            state.second = 0;
            state.first = 3;
        }
        // Pre-load the images used while playing.
        for (k = 0; k < 6; k++) {
            // Only the calls matter here, since the returned bitmaps are discarded: images 31 to
            // 36, 41 to 44, 71, 72 and 50.
            imageBank.getImage(k + 31);
        }
        for (k = 0; k < 4; k++) {
            imageBank.getImage(k + 41);
        }
        for (k = 0; k < 2; k++) {
            imageBank.getImage(k + 71);
        }
        imageBank.getImage(50);
    }

    /**
     * Nothing is released when the surface goes away; releaseResources has to be called
     * separately.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {}

}
