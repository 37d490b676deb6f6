/*
 * Runs one game screen on a SurfaceView: a stacked tile board, a start menu, a scripted talk scene
 * and the per-stage transition hooks, all sharing the static sound, save, renderer and image
 * objects declared below. updateMenu and updateTalk are frame-stepped state machines: each call
 * advances at most one step and returns true once the sequence is done, so the caller must keep
 * calling them every frame. drawScene paints the talk scene purely from fields that updateTalk
 * sets, so the two must run in the same frame loop. loadStage fills the board from per-stage
 * tables and counts tiles, and initTileTables turns layer, row and column into screen positions.
 */
package com.dalrevan.ShangHaiMJ4_Lite;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import app.engine.Bitmap2;
import engine.Renderer;
import engine.SaveStore;
import engine.SoundEffects;
import app.text.IndexMath;

public class GameActivity extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Static, so every instance of this view shares one sound player, save store, renderer, image
     * bank and set of drawers.
     */
    static SoundEffects soundPlayer = new SoundEffects();
    static SaveStore buttonLayer = new SaveStore();
    static Renderer graphics = new Renderer();
    static ImageBank imageBank = new ImageBank();
    static ScriptDecoder actorDrawer = new ScriptDecoder();
    static DialogueLine animPlayer = new DialogueLine();
    static Animation animator = new Animation();

    /**
     * Set to 10 by the menu when a stage starts and to 9999 by talk command 32; other code reads
     * it to pick the next screen.
     */
    static int nextState = 0;
    /**
     * Scratch buffer shared by drawNumber and drawCountBox, filled least significant digit first;
     * ten slots cover every non-negative int.
     */
    static int[] digitBuf = new int[10];

    public static int currentStage = 1;
    /**
     * Each stage hook compares its stage with this value and, on a match, only sets its field to
     * 80 and returns.
     */
    public static int MAX_STAGES = 8;
    /**
     * Stamped in checkNetwork only when a connection is found.
     */
    public static long lastFrameMillis;

    String label;
    private TextView textView;
    private AdManager adDisplay;
    private Paint paint;
    public ProgressDialog dialog;

    // Start positions of the actors sliding in during a talk
    int topPanelX;
    int topPanelY;
    int leftPanelX;

    public int difficulty = 1;
    int phase = 0;
    byte speed = 3;
    byte[] buffer = new byte[1];
    int cursor = 0;
    boolean finished = false;
    int timer = 0;
    int score = 0;
    int elapsed = 0;

    // Menu
    int menuState = 0;
    int menuChoice = 0;
    /**
     * Frame counters: 0 means idle, and once started they count up until they pass 3.
     */
    int cancelDelay = 0;
    int confirmDelay = 0;

    /**
     * Added to boardOffsetX in initTileTables, so changing it shifts the whole board sideways.
     */
    int boardX = 0;
    int scrollY = 0;
    boolean active = true;
    boolean paused = false;

    // Board data
    int[][][] handTiles;
    /**
     * Same shape as handTiles; loadStage fills it with negative start offsets.
     */
    int[][][] meldTiles;
    /**
     * Indexed [row][col]: the highest layer holding a tile in that cell.
     */
    int[][] handTiles2;
    int[] tileTypes;
    int[] tileCounts;
    int[] pairCounts;
    int[] typeOrder;

    // Tile positions
    int[] cellBaseX;
    int[] cellBaseY;
    /**
     * cellX is indexed [layer][col] and cellY [layer][row]; filled by initTileTables.
     */
    int[][] cellX;
    int[][] cellY;

    int tileCount;
    /**
     * Set by talk commands 41, 42 and 43; the first two are clamped to at most 4 and 5.
     */
    int talkBackground;
    int talkEffect;
    int talkParam;

    // Talk actors
    ScriptState[] playerActors;
    ScriptState[] opponentTiles;
    int slideMode; // 0=none, 1=slide in, 2=slide out
    int actorIndex;
    /**
     * Number of command-17 steps left; each step adds 30 to bonusPoints, the slide distance in
     * pixels.
     */
    int pointsDelta;
    int bonusPoints;

    int boardOffsetX;
    int baseY;
    int hoverTile;
    ScriptState[] discards;
    ScriptState ghost;
    int cellIndex;
    int[] resultValues;

    // Talk script
    int menuSelection;
    /**
     * Picks which script start offset is read from the table at the head of talks.dat.
     */
    int talkIndex;
    /**
     * Byte position of the next script command; -1 means the script has ended.
     */
    int textOffset;
    byte[] textData;
    /**
     * Height of the letterbox bars, grown by 20 per frame up to 120.
     */
    int statusCounter;

    /**
     * Height of the black curtain covering the top and bottom; 240 on a 480-high screen covers
     * everything.
     */
    int curtainHeight;
    int flashTimer2;
    int flashPhase;

    int dropTarget;
    int fadeTarget;
    int bonusMultiplier;
    int charCount;
    int charIndex;
    int fontSize;
    final int[] lookupTable;
    int waitCounter;
    int connectedFlag;
    int banner_height;

    ShangHaiMJ4 activity;
    private SurfaceHolder surfaceHolder;

    // ==================== UTILITY METHODS ====================

    void drawNumber(int x, int y, int number, int style) {
        // Digits are split off least significant first, so 0 still yields one digit and 305 gives
        // digitBuf = 5, 0, 3 with digit = 3.
        int n = number;
        int digit = 0;
        for (int i = 0; i < 10; i++) {
            digitBuf[digit] = n % 10;
            n /= 10;
            digit++;
            if (n == 0) break;
        }

        int xi = 0;
        Bitmap2 img;
        // Style 3 draws 20x20 glyphs left to right starting at x, most significant digit first.
        if (style == 3) {
            img = imageBank.getImage(29);
            for (int i = digit - 1; i >= 0; i--) {
                graphics.drawAt(img, digitBuf[i], 20, 20, x + xi * 20, y);
                xi++;
            }
        } else if (style == 2) {
            img = imageBank.getImage(13);
            for (int i = 0; i <= digit - 1; i++) {
                graphics.drawAt(img, digitBuf[i], 14, 16, x - i * 14, y);
                xi++;
            }
        } else if (style == 1) {
            img = imageBank.getImage(12);
            for (int i = digit - 1; i >= 0; i--) {
                graphics.drawAt(img, digitBuf[i], 14, 16, x + xi * 14, y);
                xi++;
            }
        } else {
            img = imageBank.getImage(11);
            for (int i = digit - 1; i >= 0; i--) {
                graphics.drawAt(img, digitBuf[i], 14, 16, x + xi * 14, y);
                xi++;
            }
        }
    }

    /**
     * Draws a number as 30x28 slices cut at digit*30 from one image, 40 px apart, then two 28x34
     * end pieces whose positions depend on the digit count.
     */
    void drawCountBox(int x, int y, int value) {
        Bitmap2 img94 = imageBank.getImage(95);
        Bitmap2 img95 = imageBank.getImage(96);

        int n = value;
        int digit = 0;
        for (int i = 0; i < 10; i++) {
            digitBuf[digit] = n % 10;
            n /= 10;
            digit++;
            if (n <= 0) break;
        }

        int xi = 0;
        for (int i = digit - 1; i >= 0; i--) {
            graphics.drawRaw(img94, digitBuf[i] * 30, 0, 30, 28, x + xi * 40 + 10, y - 2);
            xi++;
        }

        // For value 42, xi is 2, so the digits sit at x+10 and x+50, the left piece at x+2 and the
        // right piece at x+88.
        graphics.drawRaw(img95, 0, 0, 28, 34, x + xi * 36 - 70, y - 4);
        graphics.drawRaw(img95, 28, 0, 28, 34, x + xi * 36 + 16, y - 4);
    }

    /**
     * Each layer z is drawn 7 px up and left of the one below (3 from OFFSET plus 4), giving the
     * stacked look; columns are 27 px and rows 35 px apart.
     */
    void initTileTables() {
        final int OFFSET = 3;
        int startX = boardOffsetX + boardX;
        int startY = baseY;

        // Writes layers 0..5 and indexes up to 10 and 8, so cellX needs 6 rows of at least 11 and
        // cellY 6 rows of at least 9.
        for (int z = 0; z < 6; z++) {
            int yOff = startY - z * OFFSET;
            for (int j = 1; j < 9; j++) {
                int xOff = startX - z * OFFSET;
                for (int k = 1; k < 11; k++) {
                    // With z = 1, k = 1 and cellBaseX[1] = 0 this gives startX - 7; cellY is
                    // rewritten for every k but gets the same value each time.
                    cellX[z][k] = (xOff - z * 4) + cellBaseX[z] * 2;
                    cellY[z][j] = (yOff - z * 4) + cellBaseY[z] * 3;
                    xOff += 27;
                }
                yOff += 35;
            }
        }
    }

    // ==================== BOARD INITIALIZATION ====================

    void loadStage(int stage) {
        int k, j;
        // Reset first, so a stage of 0 or less leaves tileCount at 0 and returns without touching
        // the board.
        tileCount = 0;

        if (stage <= 0) return;

        for (k = 1; k < 6; k++) {
            for (j = 1; j < 9; j++) {
                for (int i = 1; i < 11; i++) {
                    // Stages 1..20 each copy their own table; any higher stage hits default and
                    // leaves handTiles as they were.
                    switch (stage) {
                        case 1: handTiles[k][j][i] = MiscTables.byteTable0[IndexMath.index(k, -1, 10, j)][i]; break;
                        case 2: handTiles[k][j][i] = MiscTables.byteTable1[IndexMath.index(k, -1, 10, j)][i]; break;
                        case 3: handTiles[k][j][i] = MiscTables.byteTable2[IndexMath.index(k, -1, 10, j)][i]; break;
                        case 4: handTiles[k][j][i] = MiscTables.byteTable3[IndexMath.index(k, -1, 10, j)][i]; break;
                        case 5: handTiles[k][j][i] = MiscTables.byteTable4[IndexMath.index(k, -1, 10, j)][i]; break;
                        case 6: handTiles[k][j][i] = MiscTables.byteTable5[IndexMath.index(k, -1, 10, j)][i]; break;
                        case 7: handTiles[k][j][i] = MiscTables.byteTable6[IndexMath.index(k, -1, 10, j)][i]; break;
                        case 8: handTiles[k][j][i] = MiscTables.byteTable7[IndexMath.index(k, -1, 10, j)][i]; break;
                        case 9: handTiles[k][j][i] = MiscTables.byteTable8[IndexMath.index(k, -1, 10, j)][i]; break;
                        case 10: handTiles[k][j][i] = MiscTables.byteTable9[IndexMath.index(k, -1, 10, j)][i]; break;
                        case 11: handTiles[k][j][i] = MiscTables.byteTable10[IndexMath.index(k, -1, 10, j)][i]; break;
                        case 12: handTiles[k][j][i] = MiscTables.byteTable11[IndexMath.index(k, -1, 10, j)][i]; break;
                        case 13: handTiles[k][j][i] = MiscTables.byteTable12[IndexMath.index(k, -1, 10, j)][i]; break;
                        case 14: handTiles[k][j][i] = MiscTables.byteTable13[IndexMath.index(k, -1, 10, j)][i]; break;
                        case 15: handTiles[k][j][i] = MiscTables.byteTable14[IndexMath.index(k, -1, 10, j)][i]; break;
                        case 16: handTiles[k][j][i] = MiscTables.byteTable15[IndexMath.index(k, -1, 10, j)][i]; break;
                        case 17: handTiles[k][j][i] = MiscTables.byteTable16[IndexMath.index(k, -1, 10, j)][i]; break;
                        case 18: handTiles[k][j][i] = MiscTables.byteTable17[IndexMath.index(k, -1, 10, j)][i]; break;
                        case 19: handTiles[k][j][i] = MiscTables.byteTable18[IndexMath.index(k, -1, 10, j)][i]; break;
                        case 20: handTiles[k][j][i] = MiscTables.byteTable19[IndexMath.index(k, -1, 10, j)][i]; break;
                        default: break;
                    }
                }
            }
        }

        // Record the top layer of each occupied cell and count the tiles
        for (k = 1; k < 6; k++) {
            for (j = 1; j < 9; j++) {
                for (int i = 1; i < 11; i++) {
                    if (handTiles[k][j][i] != 0) {
                        handTiles2[j][i] = k;
                        tileCount++;
                    }
                }
            }
        }

        // Initial per-tile offsets, staggered by layer, column and row
        for (k = 1; k < 6; k++) {
            for (j = 8; j >= 1; j--) {
                for (int i = 1; i < 11; i++) {
                    // For example layer 1, column 1, row 8 gives -210, while layer 5, column 10,
                    // row 1 gives -1000 - 100 - 140 = -1240.
                    meldTiles[k][j][i] = -200 * k - 10 * i - (8 - j) * 20;
                }
            }
        }

        // Runs last because it works on the board and counts filled in above.
        findAvailableTiles();
    }

    // ==================== MENU ====================

    boolean updateMenu() {
        switch (menuState) {
            // Resets the counters and choice, then waits in state 20 from the next call.
            case 0:
                cancelDelay = 0;
                confirmDelay = 0;
                menuChoice = -1;
                menuState = 20;
                break;
            case 20:
                // On the press frame confirmDelay goes 1 then 2 below, so state 30 is reached two
                // calls later, when it passes 3.
                if (buttonLayer.isPressed(10)) {
                    menuChoice = 1;
                    confirmDelay = 1;
                    soundPlayer.playSound(22);
                }
                if (cancelDelay > 0) {
                    cancelDelay++;
                    if (cancelDelay > 3) menuState = 30;
                }
                if (confirmDelay > 0) {
                    confirmDelay++;
                    if (confirmDelay > 3) menuState = 30;
                }
                break;
            case 30:
                // A choice of 0 goes back to state 0; any other choice starts the current stage
                // and then sits in state 100.
                if (menuChoice == 0) {
                    menuState = 0;
                } else {
                    enterState(currentStage, true);
                    nextState = 10;
                    menuState = 100;
                }
                break;
            case 100:
                // Returns true on every call until menuState is reset elsewhere.
                return true;
        }
        return false;
    }

    // ==================== TALK ====================

    boolean updateTalk() {
        switch (menuSelection) {
            // Loads talks.dat only once, then reads the script start as a 2-byte value at
            // talkIndex*2.
            case 0: {
                animator.type = 11;
                statusCounter = 0;
                imageBank.clear();
                int n = talkIndex;
                if (textData == null) {
                    textData = buttonLayer.loadFile("talks.dat");
                }
                textOffset = 0;
                textOffset = SaveStore.readShort(textData, n * 2);
                menuSelection = 10;
                break;
            }

            case 10:
                // Six calls take the bars from 20 to 120; then the actors get their start spots
                // and script running begins.
                statusCounter += 20;
                if (statusCounter >= 120) {
                    animator.type = 10;
                    statusCounter = 120;
                    slideMode = 0;
                    topPanelX = 80;
                    topPanelY = 460;
                    leftPanelX = 260;
                    menuSelection = 20;
                }
                break;

            case 20: {
                // Every frame puts actor 1 and the current actor back at their slots and bank
                // before commands run.
                playerActors[1].pos = 11;
                opponentTiles[1].pos = 11;
                int a = actorIndex;
                playerActors[a].pos = a + 10;
                opponentTiles[a].pos = a + 10;
                opponentTiles[a].bank = 10;
                animPlayer.updateFlags();

                boolean ended = true;
                if (textOffset >= 0) {
                    ended = false;
                    // Run script commands until one waits for the next frame or the script ends
                    script:
                    while (true) {
                        int n = SaveStore.readShort(textData, textOffset);
                        switch (n) {
                            case 1: {
                                byte actor = textData[textOffset + 2];
                                short line = SaveStore.readShort(textData, textOffset + 3);
                                // Actor 1 gets its text box at x 360 and other actors at x 12;
                                // actor 0 only advances the offset.
                                if (actor == 1) {
                                    int pos = playerActors[actor].pos = actor + 10;
                                    opponentTiles[actor].pos = pos;
                                    opponentTiles[actor].bank = 10;
                                    animPlayer.setOffset(25, 30);
                                    animPlayer.setup(line, 0, 360, 0, 360, 0, 312, 105, 0L, 24, actor);
                                } else if (actor > 1) {
                                    int pos = playerActors[actor].pos = actor + 10;
                                    opponentTiles[actor].pos = pos;
                                    opponentTiles[actor].bank = 10;
                                    animPlayer.setOffset(25, 30);
                                    animPlayer.setup(line, 0, 12, 0, 12, 0, 312, 105, 0L, 24, actor);
                                }
                                textOffset += 5;
                                break script;
                            }
                            case 2:
                                // Waits on this command, frame after frame, until the line has
                                // finished playing.
                                if (animPlayer.isFinished()) {
                                    animPlayer.clear();
                                    textOffset += 2;
                                }
                                break script;
                            case 3: {
                                animPlayer.setOffset(0, 0);
                                // Adding 256 before the mask reads the byte as unsigned, 0..255,
                                // instead of as a negative Java byte.
                                int line = textData[textOffset + 2] + 256 & 0xff;
                                animPlayer.setup(line, 30, 190, 30, 190, 0, 240, 240, 0L, 24, 0);
                                textOffset += 3;
                                continue;
                            }
                            case 21:
                                soundPlayer.stopMusic();
                                soundPlayer.playMusic(textData[textOffset + 2], true, false);
                                textOffset += 4;
                                break script;
                            // End marker: with textOffset at -1 later frames skip the loop and
                            // move to the closing fade.
                            case 32767:
                                textOffset = -1;
                                ended = true;
                                break script;
                            case 31:
                                cellIndex = textData[textOffset + 2] + 256 & 0xff;
                                textOffset += 3;
                                continue;
                            case 32:
                                // Runs the next stage's intro and sets nextState to 9999 without
                                // ending the frame.
                                startIntro(currentStage);
                                nextState = 9999;
                                textOffset += 2;
                                continue;
                            case 12:
                                setFlashing(true);
                                textOffset += 2;
                                break script;
                            case 13:
                                setFlashing(false);
                                textOffset += 2;
                                break script;
                            case 14: {
                                int actor = textData[textOffset + 2] + 256 & 0xff;
                                int bank = textData[textOffset + 3] + 256 & 0xff;
                                if (actor == 1) {
                                    playerActors[actor].bank = bank;
                                } else if (actor > 1) {
                                    playerActors[actor].bank = bank;
                                }
                                textOffset += 4;
                                break script;
                            }
                            case 15: {
                                // Starts a slide of the chosen actor; pointsDelta sets how many
                                // command-17 frames follow.
                                slideMode = 1;
                                actorIndex = textData[textOffset + 2] + 256 & 0xff;
                                bonusPoints = 0;
                                byte skipped = textData[textOffset + 3];
                                pointsDelta = textData[textOffset + 4] + 256 & 0xff;
                                textOffset += 5;
                                continue;
                            }
                            case 16: {
                                slideMode = 2;
                                actorIndex = textData[textOffset + 2] + 256 & 0xff;
                                bonusPoints = 0;
                                byte skipped = textData[textOffset + 3];
                                pointsDelta = textData[textOffset + 4] + 256 & 0xff;
                                textOffset += 5;
                                continue;
                            }
                            case 17:
                                // Repeats each frame until pointsDelta runs out, so a delta of 3
                                // moves the actor 90 px over three frames.
                                bonusPoints += 30;
                                if (--pointsDelta <= 0) {
                                    textOffset += 2;
                                }
                                break script;
                            case 41:
                                talkBackground = textData[textOffset + 2] + 256 & 0xff;
                                if (talkBackground > 4) {
                                    talkBackground = 4;
                                }
                                textOffset += 3;
                                continue;
                            case 42:
                                talkEffect = textData[textOffset + 2] + 256 & 0xff;
                                if (talkEffect > 5) {
                                    talkEffect = 5;
                                }
                                textOffset += 3;
                                continue;
                            case 43:
                                talkParam = SaveStore.readShort(textData, textOffset + 2);
                                textOffset += 4;
                                continue;
                            // An unknown opcode skips just its 2 bytes and ends the frame.
                            default:
                                textOffset += 2;
                                break script;
                        }
                    }
                }
                if (ended) {
                    menuSelection = 60;
                }
                break;
            }

            // Starts the closing animation, and state 70 waits for it to finish before the scene
            // returns true.
            case 60:
                animator.setKind(8);
                menuSelection = 70;
                break;

            case 70:
                if (animator.update()) {
                    animator.type = 11;
                    menuSelection = 100;
                }
                break;

            case 80:
            // Resets the step and curtain phase so the next talk starts from state 0.
            case 100:
                menuSelection = 0;
                flashPhase = 0;
                return true;
        }
        return false;
    }

    // ==================== RENDERING ====================

    void drawScene() {
        int plane, x;

        for (plane = 0; plane < 8; plane++) {
            // Advances all 8 slots of both actor arrays before anything is drawn.
            actorDrawer.update(playerActors[plane]);
            actorDrawer.update(opponentTiles[plane]);
        }

        scrollWaves();

        // Letterbox bars of statusCounter height at the top and bottom of a 320x480 area.
        graphics.drawFrame(0, 0, 320, statusCounter, 0);
        graphics.drawFrame(0, 480 - statusCounter, 320, 480, 0);

        if (slideMode == 1) {
            // Slides left from topPanelY; with 460 and bonusPoints 90 the actor is at 370, and it
            // stops at 260 once bonusPoints reaches 200.
            x = topPanelY - bonusPoints;
            if (x <= 260) x = 260;
            drawTile(playerActors[actorIndex], x, 360, 0);
            // Actor 7's second part is drawn 30 px further left than the others.
            if (actorIndex == 7) {
                drawTile(opponentTiles[actorIndex], x - 30, 336, 0);
            } else {
                drawTile(opponentTiles[actorIndex], x, 336, 0);
            }
        }

        if (slideMode == 2) {
            // Sliding out has no stop, so the actor keeps moving right as bonusPoints grows.
            x = leftPanelX + bonusPoints;
            drawTile(playerActors[actorIndex], x, 360, 0);
            drawTile(opponentTiles[actorIndex], x, 336, 0);
        }

        drawTile(playerActors[1], topPanelX, 360, 0);
        drawTile(opponentTiles[1], topPanelX - 72, 336, 0);

        // 0 keeps the screen fully covered; 10 opens the curtain by 20 px per frame down to 120;
        // other values keep the last height.
        switch (flashTimer2) {
            case 0:
                curtainHeight = 240;
                break;
            case 10:
                curtainHeight = 240;
                flashPhase += 20;
                if (flashPhase >= 120) {
                    flashPhase = 120;
                }
                curtainHeight = 240 - flashPhase;
                break;
        }

        graphics.drawFrame(0, 0, 320, curtainHeight, 0);
        graphics.drawFrame(0, 480 - curtainHeight, 320, 480, 0);

        // The text layer is drawn only once the script has started running.
        if (menuSelection >= 20) {
            animPlayer.draw();
        }
    }

    // ==================== GAME ACTIVITY ====================

    void showLoadingDialog() {
        dialog = new ProgressDialog(activity);
        // Shows an indeterminate dialog with an empty title over the activity.
        dialog = ProgressDialog.show(activity, "", "Loading...", true);
        new Thread() {
            @Override
            public void run() {
            }
        }.start();
    }

    /**
     * A non-zero argument checks the connection; if the active network is connected and available,
     * the renderer is shifted down by the banner height and the banner shown.
     */
    void checkNetwork(int b) {
        AdManager ads = adDisplay;
        banner_height = ads.bannerHeight;
        if (b != 0) {
            ConnectivityManager connectivityManager = (ConnectivityManager) ads.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null && activeNetInfo.isConnected() && activeNetInfo.isAvailable()) {
                connectedFlag = 1;
                lastFrameMillis = System.currentTimeMillis();
                graphics.setTopOffset(banner_height);
                adDisplay.showBanner();
                return;
            }
        }
        // Reached with no network, a null network info or an argument of 0: no offset and no
        // banner.
        graphics.setTopOffset(0);
        adDisplay.hideBanner();
        connectedFlag = 0;
    }

    void resetAfterRound(int stage) {
        // The last stage only marks bonusMultiplier and skips the layout reset.
        if (stage == MAX_STAGES) {
            bonusMultiplier = 80;
            return;
        }
        // The message is sent only while active is true.
        if (active) {
            messageHandler.sendEmptyMessage(99);
        }

        setupOptionLayout();
        charCount = 0;
        bonusMultiplier = 0;
    }

    void startIntro(int stage) {
        if (stage == MAX_STAGES) {
            fadeTarget = 80;
            return;
        }
        // Sets up the layout, starts music 3 and clears hoverTile and fadeTarget.
        setupSingleLayout(0xa0, 0xf0, 0xa0, 0xf0);
        soundPlayer.playMusic(3, true, false);
        hoverTile = 0;
        fadeTarget = 0;
    }

    void playEffect(int stageadd) {
        if (stageadd == MAX_STAGES) {
            dropTarget = 80;
            return;
        }
        // Plays sound 7 unless this is the last stage.
        soundPlayer.playSound(7);
        dropTarget = 0;
    }

    void startOutro(int stage) {
        if (stage == MAX_STAGES) {
            charIndex = 80;
            return;
        }
        // Builds the result layout and checks the network again so the banner matches the current
        // connection.
        setupResultLayout();
        checkNetwork(1);
        fontSize = 0;
        charIndex = 0;
    }
}
