/*
 * Runs the game as a frame-by-frame state machine on a SurfaceView, with update() advancing one
 * step per call. Each call moves through the title screen, the stage map menu and save prompt,
 * board setup and tile drop-in, play monitoring, automatic pair removal, time-up, stage clear,
 * failure, continue and retry menus, and the ending. The top-level state is held in nextState.
 * Each screen keeps its own step counter (titleStep, mapStep, saveStep, boardStep, clearStep and
 * others), and the code that enters a screen sets that counter, often to 0 for the full sequence
 * or 80 to jump near the end. Static helpers for sound, input, rendering and animation are shared
 * by every instance, while board and menu data live in instance fields that persist between
 * frames.
 */
package com.dalrevan.ShangHaiMJ4_Lite;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Static fields are shared by every instance and keep their values across instances; instance
 * fields hold the state of one running session.
 */
public class GameActivity extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Counts frames after a button press so the action fires after a short blink. A press sets the
     * hover or confirm flag and the same frame raises this to 1, so the action runs on the fourth
     * frame, when the count passes 3. It is static and shared by every screen, so each screen
     * resets it to 0 before using it.
     */
    static int blinkCounter;
    /**
     * When true, update() returns right after the phase handling, so the state machine below does
     * not advance.
     */
    public static boolean gameRunning;
    static Globals.SoundEffects soundPlayer = new Globals.SoundEffects();
    static Globals.SaveStore saveStore = new Globals.SaveStore();
    static Globals.Renderer renderer = new Globals.Renderer();
    static Globals.Cursor idleButtons = new Globals.Cursor();
    static FrameTimer animPlayer = new FrameTimer();
    static Animator animator = new Animator();
    /**
     * Top-level state chosen by the main switch in update(); it starts at 0, which loads labels
     * and stage config on the first frame.
     */
    static int nextState = 0;
    /**
     * When currentStage equals level, several screens skip their opening steps by starting at step
     * 80 instead of 0. With the defaults of 1 and 8 these differ, so the full sequences run.
     */
    public static int currentStage = 1;
    public static int level = 8;
    /**
     * Save slots: indexes 0 to 7 receive stage, score, record, gameState x and y, clear count,
     * unlocked count and map position. The whole length is written to the save buffer.
     */
    static int[] pointTable;
    /**
     * Copy of stageCleared taken at save time; the save loop writes every entry.
     */
    static int[] savedHistory;
    /**
     * Filled with five entries from ConfigLoader in state 0, together with labelX and labelY.
     */
    static final String[] labels;
    static int[] labelX;
    static int[] labelY;

    String message;
    /**
     * In the shown code this object is used only to call showInterstitial.
     */
    private AdManager gameThread;
    private Paint paint;
    public int difficulty = 1;
    /**
     * Separate from nextState and checked first in update(), so its sequence advances even on
     * frames where gameRunning or paused stop the main switch: 10 shows an interstitial, 20 resets
     * the mode and sends message 1, and it then returns to 0.
     */
    int phase = 0;
    byte blockSize = 3;
    byte[] buffer = new byte[1];
    boolean dirty = false;
    int counter = 0;
    int cursor = 0;
    float[] scales = {1.0F, 1.0F};
    int animFrame = 0;
    int countdown2 = 0;
    int cursorY2 = 0;
    int dropOffset = 0;
    int lastTile = 0;
    int bonus = 0;
    int lockCount = 0;
    int boardX = 0;
    boolean fastMode = false;
    boolean autoPlay = false;
    int selectedItem = 0;
    /**
     * The first four entries serve as button ids for the four map menu items, matched by index in
     * the step-20 input loop.
     */
    final int[] tileCodes = {12, 10, 7, 17, 14, 8, 16};
    int buttonHover = 0;
    int menuConfirm = 0;
    int[] animScales = new int[10];
    byte[] directions = {1, 0, 3};
    boolean dragging = false;
    boolean enabled = true;
    boolean paused = false;
    /**
     * Indexed [layer][row][col]. The drop-in loop scans layers 1 to 5, rows 8 down to 1 and
     * columns 1 to 10. A value above 0 marks a tile, and removal sets it to 0.
     */
    int[][][] boardTiles;
    /**
     * Indexed like boardTiles.
     */
    int[][][] tileStates;
    /**
     * Per-tile drop-in offset; negative values rise by 25 per frame during board step 20 until
     * they snap to 0.
     */
    int[][][] tileOffsets;
    /**
     * Stack height per [row][col]; pair removal lowers it but clamps it at a minimum of 1.
     */
    int[][] stackHeights;
    int cursorCol;
    int cursorRow;
    int pickCount;
    /**
     * The two pick slots, index 0 and 1, are cleared whenever a board is set up.
     */
    int[] pickLayer;
    int[] pickRow;
    int[] pickCol;
    int[] pickTile;
    /**
     * Entries 1 to 5, one per layer, are read from the stage's config row during board setup.
     */
    int[] layerOffsetX;
    int[] layerOffsetY;
    int stageTime;
    int tilesLeft;
    int hintsLeft;
    int timeLeft;
    int elapsedTicks;
    int scoreTotal;
    int clearCount;
    int recordValue;
    int matchCount;
    int comboCount;
    int comboTimer;
    boolean finished;
    int[] stageCleared;
    boolean hasSaveData;
    int freeTileCount;
    /**
     * These four parallel arrays describe free tiles and are read from index 1 through
     * freeTileCount, as filled by findAvailableTiles.
     */
    int[] boardTileLayer;
    int[] boardTileX;
    int[] boardTileY;
    int[] boardTileKind;
    /**
     * Indexes into mapNodeX and mapNodeY: the node being left, the destination node, and the node
     * the marker currently occupies.
     */
    int moveFrom;
    int moveTo;
    int mapPosition;
    int remainingMoves;
    int musicTrack;
    int tickDelay;
    int credits;
    int idleFrames;
    /**
     * x and y are saved to pointTable. x is clamped to at least 0 when a round fails, and a
     * positive count offers the continue menu instead of a restart.
     */
    IntTriple gameState;
    Sprite cursorA;
    Sprite cursorB;
    int stageNumber;
    int stageCount;
    int unlockedCount;
    final int[] keyCodes;
    byte[] saveBuffer;
    int titleStep;
    int titleScrollY;
    int titleImageIndex;
    int titleNextImage;
    int mapStep;
    int mapAnimTimer;
    int[] menuItemY;
    int[] subMenuItemY;
    int pressedItem;
    int targetStage;
    int subMenuCursor;
    int mapScroll;
    /**
     * Index 0 of these arrays describes the map marker's move, with positions in 8.8 fixed point
     * (pixels shifted left by 8).
     */
    int[] moveStartX;
    int[] moveStartY;
    int[] moveEndX;
    int[] moveEndY;
    int[] movePosX;
    int[] movePosY;
    int[] moveVelX;
    int[] moveVelY;
    /**
     * Holds the signed per-frame step for x at index 0 and y at index 1, in 1/256 units before
     * scaling by moveSpeed.
     */
    int[] moveDir;
    int[] moveSpeed;
    int[] mapNodeX;
    int[] mapNodeY;
    int boardStep;
    int droppedTiles;
    /**
     * Indexed by stageNumber - 1 and subtracted from 33 to give tickDelay for that stage.
     */
    final int[] levelOffsets;
    int clearStep;
    int resultTimer;
    int timeUpStep;
    int timeUpTicks;
    int failStep;
    int failTicks;
    int saveStep;
    int saveChoice;
    int restartFlag;
    int flashTimer;
    int shakeTimer;
    int hintTimer;
    int effectStep;
    int autoMatchStep;
    int matchFirst;
    int matchSecond;
    ShangHaiMJ4 activity;

    /**
     * Advances the game by one frame. It first steps the ad phase, then stops if gameRunning or
     * paused, then runs the handler for nextState. Each handler changes nextState only when its
     * own step sequence reports done, so one state may take many frames.
     */
    public void update() {
        switch (phase) {
            // Phase sequence: show the interstitial this frame, then reset the mode and notify the
            // handler on the next frame.
            case 10: {
                gameThread.showInterstitial();
                phase = 20;
                break;
            }
            case 20: {
                setMode(0);
                messageHandler.sendEmptyMessage(1);
                phase = 0;
                break;
            }
        }
        // These checks come after the phase switch, so the ad and mode sequence finishes even
        // while the main machine is held.
        if (gameRunning) {
            return;
        }
        if (paused) {
            return;
        }
        switch (nextState) {
            case 0: {
                // Copies the first five label names and their x and y positions from ConfigLoader
                // into the static tables.
                for (int i = 0; i < 5; ++i) {
                    labels[i] = ConfigLoader.labelNames[i];
                    labelX[i] = ConfigLoader.values2[i];
                    labelY[i] = ConfigLoader.values3[i];
                }
                loadStageConfig();
                nextState = 5;
                break;
            }
            case 5: {
                // Waits until dragging is set, then restarts the session through enterState and
                // goes to the title setup in state 10.
                if (dragging) {
                    restartFlag = 0;
                    enterState(currentStage, true);
                    nextState = 10;
                }
                break;
            }
            case 10: {
                // Clamps a negative credit count to 0.
                if (credits <= 0) {
                    credits = 0;
                }
                scoreTotal = 0;
                clearCount = 0;
                recordValue = 0;
                // Clears all 11 stage-cleared flags; stageNumber, which is 1-based, indexes this
                // array directly.
                for (int i = 0; i < 11; ++i) {
                    stageCleared[i] = 0;
                }
                moveFrom = 0;
                moveTo = 1;
                mapPosition = 0;
                // When currentStage equals level, the title setup, sound and music are skipped,
                // and the title starts at step 80, which only waits for the animator to finish.
                if (currentStage == level) {
                    titleStep = 80;
                } else {
                    playEffect(1);
                    setupSingleLayout(235, 435, 80, 80);
                    soundPlayer.playMusic(0, true, false);
                    titleStep = 0;
                }
                nextState = 11;
                break;
            }
            case 11: {
                // title screen
                boolean titleDone = false;
                switch (titleStep) {
                    case 0: {
                        titleNextImage = 1;
                        buttonHover = 0;
                        blinkCounter = 0;
                        titleScrollY = 160;
                        animPlayer.setOffset(0, 0);
                        // The text row sits two text heights below y 240.
                        int textY = Globals.Renderer.textHeight * 2 + 240;
                        animPlayer.setup(1, 25, textY, 25, textY, 0, 240, 288, 0L, 24, 0);
                        titleStep = 20;
                        break;
                    }
                    case 20: {
                        // The title image scrolls up 30 px per frame. From 160 it reaches -80
                        // after 8 frames, and after each wrap it restarts at 400, reaching -80
                        // again after 16 frames. The index is set to -1 after reaching 6, so the
                        // next increment gives 0, while titleNextImage is computed before that
                        // wrap.
                        if ((titleScrollY -= 30) <= -80) {
                            ++titleImageIndex;
                            titleNextImage = titleImageIndex + 1;
                            if (titleImageIndex >= 6) {
                                titleImageIndex = -1;
                            }
                            titleScrollY = 400;
                        }
                        if (saveStore.isPressed(12, 2)) {
                            soundPlayer.playSound(22);
                            buttonHover = 1;
                        }
                        // Short-circuit evaluation means blinkCounter only counts while
                        // buttonHover is set. Once it passes 3, the title starts transition kind 6
                        // and moves to step 80 to wait for it.
                        if (buttonHover > 0 && ++blinkCounter > 3) {
                            buttonHover = 0;
                            blinkCounter = 0;
                            animator.setKind(6);
                            titleStep = 80;
                        }
                        break;
                    }
                    case 80: {
                        // animator.update() returns true once the current transition ends; the
                        // title then sets its type to 11 and clears animPlayer before finishing.
                        if (animator.update()) {
                            animator.type = 11;
                            animPlayer.clear();
                            titleStep = 100;
                        }
                        break;
                    }
                    case 100: {
                        titleDone = true;
                        break;
                    }
                }
                // Ending the title starts talk 10, and state 12 waits for updateTalk() to report
                // it done.
                if (titleDone) {
                    startTalk(10);
                    nextState = 12;
                }
                break;
            }
            case 12: {
                if (updateTalk()) {
                    // Puts the map marker back at node 0, heading for node 1, before the map menu
                    // opens.
                    moveFrom = 0;
                    moveTo = 1;
                    mapPosition = 0;
                    enterMapMenu(currentStage);
                    nextState = 14;
                }
                break;
            }
            case 14: {
                // stage map and its menu
                boolean mapDone = false;
                // Map screen step machine. It starts at 0 on entry and returns to 0 when a stage
                // has loaded (step 100) or when the player restarts (item 3).
                switch (mapStep) {
                    case 0: {
                        mapScroll = 0;
                        selectedItem = 0;
                        pressedItem = 0;
                        targetStage = 0;
                        subMenuCursor = 0;
                        moveFrom = mapPosition;
                        menuConfirm = 0;
                        blinkCounter = 0;
                        layoutMapMenu();
                        // All four menu items start stacked at y 190; step 20 then fans them out.
                        for (int i = 0; i < 4; ++i) {
                            menuItemY[i] = 190;
                        }
                        mapStep = 10;
                        break;
                    }
                    case 10: {
                        animator.setKind(7);
                        mapStep = 12;
                        break;
                    }
                    case 12: {
                        if (animator.update()) {
                            mapStep = 20;
                        }
                        break;
                    }
                    case 14: {
                        layoutMapMenu();
                        for (int i = 0; i < 4; ++i) {
                            menuItemY[i] = 190;
                        }
                        mapStep = 20;
                        break;
                    }
                    case 20: {
                        // Items 1 to 3 slide down 20 px per frame until item i sits i*60 below
                        // item 0. Item 1 reaches 250 after 3 frames, and item 3 reaches 370 after
                        // 9 frames.
                        for (int i = 1; i < 4; ++i) {
                            menuItemY[i] += 20;
                            if (menuItemY[i] >= menuItemY[0] + i * 60) {
                                menuItemY[i] = menuItemY[0] + i * 60;
                            }
                        }
                        // Input is accepted only once item 3 has fully fanned out.
                        if (menuItemY[3] == menuItemY[0] + 180) {
                            for (int i = 0; i < 4; ++i) {
                                // A press on an item that is not selected only selects it, with
                                // sound 20. A press on the selected item confirms it with sound
                                // 21. The loop continues past a press, so if several items
                                // register in one frame, the last one sets pressedItem.
                                if (!saveStore.isPressed(tileCodes[i], 2)) continue;
                                pressedItem = i;
                                if (selectedItem == i) {
                                    soundPlayer.playSound(21);
                                    menuConfirm = 1;
                                    clearLayout();
                                    continue;
                                }
                                soundPlayer.playSound(20);
                                selectedItem = pressedItem;
                            }
                        }
                        if (menuConfirm > 0 && ++blinkCounter > 3) {
                            menuConfirm = 0;
                            blinkCounter = 0;
                            // Confirmed actions: item 0 collapses the menu and opens the stage
                            // list, item 1 shows the record message, item 2 opens the save prompt,
                            // and item 3 restarts the session at state 10.
                            switch (pressedItem) {
                                case 0: {
                                    layoutMapMenu();
                                    mapStep = 28;
                                    break;
                                }
                                case 1: {
                                    message = animPlayer.loadMessage(recordValue);
                                    menuConfirm = 0;
                                    blinkCounter = 0;
                                    setupSingleLayout(160, 390, 100, 100);
                                    mapStep = 22;
                                    break;
                                }
                                case 2: {
                                    // When currentStage equals level, the save prompt starts at
                                    // step 80 with the current saveChoice; otherwise it lays out
                                    // the prompt and defaults the choice to saving.
                                    if (currentStage == level) {
                                        saveStep = 80;
                                    } else {
                                        setupResultLayout();
                                        saveChoice = 0;
                                        saveStep = 0;
                                    }
                                    mapStep = 26;
                                    break;
                                }
                                case 3: {
                                    restartFlag = 0;
                                    enterState(currentStage, true);
                                    mapStep = 0;
                                    nextState = 10;
                                    break;
                                }
                            }
                        }
                        // Runs every frame of step 20, so the stage list is always restacked at y
                        // 190 with its cursor at 0 when step 28 opens it.
                        for (int i = 0; i < 5; ++i) {
                            subMenuItemY[i] = 190;
                        }
                        subMenuCursor = 0;
                        break;
                    }
                    case 22: {
                        // The record message stays up until button 12 is pressed, then the menu is
                        // rebuilt and input returns to step 20.
                        if (saveStore.wasPressed(12)) {
                            soundPlayer.playSound(22);
                            menuConfirm = 1;
                        }
                        if (menuConfirm > 0 && ++blinkCounter > 3) {
                            menuConfirm = 0;
                            blinkCounter = 0;
                            layoutMapMenu();
                            mapStep = 20;
                        }
                        break;
                    }
                    case 24: {
                        // Returns to the menu once idleButtons is no longer visible.
                        if (!idleButtons.isVisible()) {
                            menuConfirm = 0;
                            blinkCounter = 0;
                            layoutMapMenu();
                            mapStep = 20;
                        }
                        break;
                    }
                    case 26: {
                        // save prompt
                        boolean saveDone = false;
                        // Save prompt steps: 0 resets the blink state, 20 waits for a choice, and
                        // 100 performs the choice; both paths pass through step 80.
                        switch (saveStep) {
                            case 0: {
                                menuConfirm = 0;
                                blinkCounter = 0;
                                saveStep = 20;
                                break;
                            }
                            case 20: {
                                // Button 12 chooses to save (choice 0) and button 10 chooses to
                                // skip (choice 1). Button 10 is checked second, so it wins if both
                                // register in the same frame.
                                if (saveStore.justPressed(12)) {
                                    soundPlayer.playSound(22);
                                    saveChoice = 0;
                                    menuConfirm = 1;
                                }
                                if (saveStore.justPressed(10)) {
                                    soundPlayer.playSound(22);
                                    saveChoice = 1;
                                    menuConfirm = 1;
                                }
                                if (menuConfirm > 0 && ++blinkCounter > 3) {
                                    menuConfirm = 0;
                                    blinkCounter = 0;
                                    // Saving goes through steps 30, 80 and 100; skipping jumps to
                                    // 80, then 100, where nothing is written because saveChoice is
                                    // 1.
                                    saveStep = saveChoice == 0 ? 30 : 80;
                                }
                                break;
                            }
                            case 30: {
                                saveStep = 80;
                                break;
                            }
                            case 80: {
                                saveStep = 100;
                                break;
                            }
                            case 100: {
                                // Copies the session values and the clear history into the static
                                // save tables before they are serialized.
                                if (saveChoice == 0) {
                                    pointTable[0] = stageNumber;
                                    pointTable[1] = scoreTotal;
                                    pointTable[2] = recordValue;
                                    pointTable[3] = gameState.x;
                                    pointTable[4] = gameState.y;
                                    pointTable[5] = clearCount;
                                    pointTable[6] = unlockedCount;
                                    pointTable[7] = mapPosition;
                                    for (int i = 0; i < 11; ++i) {
                                        savedHistory[i] = stageCleared[i];
                                    }
                                    // Any exception while opening or writing is caught and
                                    // ignored, and the menu still returns to step 20. hasSaveData
                                    // is set right after open returns, before any bytes are
                                    // written.
                                    try {
                                        saveBuffer = new byte[256];
                                        Globals.SaveStore.open("save_52");
                                        hasSaveData = true;
                                        // Byte 0 holds a fixed marker. Each int then takes 4 bytes
                                        // from offset 1, so with 8 point entries and 11 history
                                        // entries, offset ends at 1 + 19*4 = 77.
                                        saveBuffer[0] = 95;
                                        int offset = 1;
                                        for (int i = 0; i < pointTable.length; ++i) {
                                            Globals.SaveStore.writeInt(pointTable[i], saveBuffer, offset);
                                            offset += 4;
                                        }
                                        for (int i = 0; i < savedHistory.length; ++i) {
                                            Globals.SaveStore.writeInt(savedHistory[i], saveBuffer, offset);
                                            offset += 4;
                                        }
                                        // The buffer is handed to writeBytes together with the
                                        // filled length, and only when that length is below the
                                        // 256-byte capacity.
                                        if (offset < saveBuffer.length) {
                                            Globals.SaveStore.writeBytes(saveBuffer, offset);
                                        }
                                        saveBuffer = null;
                                    } catch (Exception ignored) {}
                                }
                                saveDone = true;
                                break;
                            }
                        }
                        if (saveDone) {
                            layoutMapMenu();
                            mapStep = 20;
                        }
                        break;
                    }
                    case 28: {
                        // Collapses items 1 to 3 back onto item 0 at 20 px per frame. Once item 3
                        // is back, it clears the list cursor and takes the first stage's map node
                        // from config column 11.
                        for (int i = 1; i < 4; ++i) {
                            menuItemY[i] -= 20;
                            if (menuItemY[i] <= menuItemY[0]) {
                                menuItemY[i] = menuItemY[0];
                            }
                        }
                        if (menuItemY[3] <= menuItemY[0]) {
                            mapScroll = 0;
                            targetStage = 0;
                            subMenuCursor = 0;
                            moveTo = ConfigLoader.intTable0[0][11];
                            mapStep = 30;
                        }
                        break;
                    }
                    case 30: {
                        // Only as many list entries as are unlocked, up to 4, are animated. With
                        // unlockedCount 2, only entry 1 slides down, to 60 px below entry 0.
                        int tweenCap = 4;
                        if (unlockedCount <= 4) {
                            tweenCap = unlockedCount;
                        }
                        for (int i = 1; i < tweenCap; ++i) {
                            subMenuItemY[i] += 20;
                            if (subMenuItemY[i] >= subMenuItemY[0] + i * 60) {
                                subMenuItemY[i] = subMenuItemY[0] + i * 60;
                            }
                        }
                        // The route is rebuilt every frame of step 30 from the current node to the
                        // node of targetStage, taken from column 11 of that stage's config row.
                        moveFrom = mapPosition;
                        moveTo = ConfigLoader.intTable0[targetStage][11];
                        int srcCellX = mapNodeX[mapPosition];
                        int srcCellY = mapNodeY[mapPosition];
                        int dstCellX = mapNodeX[moveTo];
                        int dstCellY = mapNodeY[moveTo];
                        moveSpeed[0] = 3;
                        // Node coordinates are shifted into 8.8 fixed point. moveVelX and moveVelY
                        // briefly hold the end point, which is read into the to-coordinates below
                        // and then overwritten with real velocities.
                        movePosX[0] = moveStartX[0] = srcCellX << 8;
                        movePosY[0] = moveStartY[0] = srcCellY << 8;
                        moveVelX[0] = moveEndX[0] = dstCellX << 8;
                        moveVelY[0] = moveEndY[0] = dstCellY << 8;
                        int fromTileX = movePosX[0];
                        int fromTileY = movePosY[0];
                        int toTileX = moveVelX[0];
                        int toTileY = moveVelY[0];
                        int dx = Math.abs(toTileX - fromTileX);
                        int dy = Math.abs(toTileY - fromTileY);
                        // per-axis step in 1/256 units; the longer axis moves at full speed
                        int stepX = 256;
                        int stepY;
                        // Straight cases: with dx 0, y moves at 256 and x at 0. With dy 0, x moves
                        // at 256 and y at 0. When both are 0, the result is also x 256 and y 0.
                        if (dx == 0) {
                            stepY = 256;
                        } else {
                            stepY = 0;
                        }
                        int straightStepX;
                        if (dy == 0) {
                            stepY = 0;
                            straightStepX = 256;
                        } else {
                            straightStepX = 0;
                        }
                        // Diagonal case: the longer axis gets 256 and the shorter gets its ratio
                        // in 1/256 units. For dx 100 px and dy 50 px, stepY = (12800 << 8) / 25600
                        // = 128. For dx 50 px and dy 200 px, stepY first comes out at 1024, so it
                        // becomes stepX = 64 and stepY = 256. Equal distances keep both at 256.
                        if (dx > 0 && dy > 0) {
                            if (dx > dy) {
                                int ratio = (dx << 8) / dy;
                                if (ratio > 256) {
                                    stepY = (dy << 8) / dx;
                                } else {
                                    stepX = ratio;
                                    stepY = 256;
                                }
                            } else {
                                stepY = (dy << 8) / dx;
                                if (stepY > 256) {
                                    stepX = (dx << 8) / dy;
                                    stepY = 256;
                                }
                            }
                        } else {
                            stepX = straightStepX;
                        }
                        // The sign of each step points from the start node toward the destination.
                        int speedY = toTileY < fromTileY ? -stepY : stepY;
                        moveDir[0] = toTileX < fromTileX ? -stepX : stepX;
                        moveDir[1] = speedY;
                        // Magnitudes are multiplied by moveSpeed 3, so the faster axis moves
                        // 768/256 = 3 px per frame. The sign is then taken again from start versus
                        // end.
                        moveVelX[0] = Math.abs(moveDir[0]) * moveSpeed[0];
                        moveVelY[0] = Math.abs(moveDir[1]) * moveSpeed[0];
                        if (moveStartX[0] > moveEndX[0]) {
                            moveVelX[0] = -moveVelX[0];
                        }
                        if (moveStartY[0] > moveEndY[0]) {
                            moveVelY[0] = -moveVelY[0];
                        }
                        break;
                    }
                    // Collapses the visible list entries back onto entry 0, then returns to the
                    // menu once the last animated entry has arrived.
                    case 42: {
                        int tweenCap = 4;
                        if (unlockedCount < 4) {
                            tweenCap = unlockedCount;
                        }
                        for (int i = 1; i < tweenCap; ++i) {
                            subMenuItemY[i] -= 20;
                            if (subMenuItemY[i] <= subMenuItemY[0]) {
                                subMenuItemY[i] = subMenuItemY[0];
                            }
                        }
                        mapAnimTimer = 0;
                        if (subMenuItemY[tweenCap - 1] == subMenuItemY[0]) {
                            mapStep = 20;
                        }
                        break;
                    }
                    case 50: {
                        // mapPosition takes the destination right away. Arrival compares only the
                        // whole-pixel parts (>> 8), so a leftover fraction does not delay the
                        // switch to step 70.
                        mapPosition = moveTo;
                        if (movePosX[0] >> 8 == moveEndX[0] >> 8 && movePosY[0] >> 8 == moveEndY[0] >> 8) {
                            mapStep = 70;
                        }
                        break;
                    }
                    case 70: {
                        // Before the stage opens, an interstitial is requested and transition kind
                        // 8 starts.
                        gameThread.showInterstitial();
                        animator.setKind(8);
                        mapStep = 76;
                        break;
                    }
                    case 76: {
                        if (animator.update()) {
                            animator.type = 11;
                            // stageNumber is 1-based, one more than the list index targetStage,
                            // and the stage loads once the transition finishes.
                            loadStage(stageNumber = targetStage + 1);
                            mapStep = 80;
                        }
                        break;
                    }
                    case 80: {
                        mapStep = 100;
                        break;
                    }
                    case 100: {
                        mapStep = 0;
                        mapDone = true;
                        break;
                    }
                }
                if (mapDone) {
                    // A stage not yet cleared first plays its intro talk (stageNumber + 10) in
                    // state 16. A cleared stage goes straight to board setup in state 18. In both
                    // cases, when currentStage equals level, the board starts at step 80, which
                    // skips setup and drop-in.
                    if (stageCleared[stageNumber] == 0) {
                        startTalk(stageNumber + 10);
                        nextState = 16;
                    } else {
                        if (currentStage == level) {
                            boardStep = 80;
                        } else {
                            boardStep = 0;
                        }
                        nextState = 18;
                    }
                }
                break;
            }
            case 16: {
                if (updateTalk()) {
                    if (currentStage == level) {
                        boardStep = 80;
                    } else {
                        boardStep = 0;
                    }
                    nextState = 18;
                }
                break;
            }
            case 18: {
                // board setup and tile drop-in
                boolean boardReady = false;
                switch (boardStep) {
                    case 0: {
                        // A larger offset for the stage gives a shorter tick delay.
                        tickDelay = 33 - levelOffsets[stageNumber - 1];
                        resetBoard();
                        int stageRow = stageNumber - 1;
                        cursorCol = 1;
                        cursorRow = 1;
                        pickCount = 0;
                        for (int i = 0; i < 2; ++i) {
                            pickLayer[i] = 0;
                            pickRow[i] = 0;
                            pickCol[i] = 0;
                            pickTile[i] = 0;
                        }
                        stageTime = ConfigLoader.intTable0[stageRow][0];
                        flashTimer = 0;
                        shakeTimer = 0;
                        hintTimer = 0;
                        hintsLeft = 3;
                        timeLeft = stageTime;
                        elapsedTicks = 0;
                        matchCount = 0;
                        comboCount = 0;
                        comboTimer = 0;
                        // Layer i reads config columns 2i-1 and 2i, so layer 1 uses columns 1 and
                        // 2 and layer 5 uses columns 9 and 10; column 0 holds the stage time.
                        for (int i = 1; i < 6; ++i) {
                            layerOffsetX[i] = ConfigLoader.intTable0[stageRow][i * 2 - 1];
                            layerOffsetY[i] = ConfigLoader.intTable0[stageRow][i * 2];
                        }
                        loadStage(stageNumber);
                        boardX = 0;
                        boardStep = 5;
                        break;
                    }
                    case 5: {
                        animator.setKind(7);
                        boardStep = 10;
                        break;
                    }
                    case 10: {
                        if (animator.update()) {
                            droppedTiles = 0;
                            boardStep = 20;
                        }
                        break;
                    }
                    case 20: {
                        // Each frame, negative offsets rise by 25. A tile is snapped to 0 and
                        // counted on the frame its offset passes 0 or lands on -25. For example,
                        // -100 becomes -75, then -50, then -25, and is snapped and counted on that
                        // third frame; -110 overshoots to 15 on its fifth frame and is snapped
                        // there. Once at 0, a tile is not counted again.
                        for (int layer = 1; layer < 6; ++layer) {
                            for (int row = 8; row >= 1; --row) {
                                for (int col = 1; col < 11; ++col) {
                                    if (boardTiles[layer][row][col] <= 0) continue;
                                    if (tileOffsets[layer][row][col] < 0) {
                                        tileOffsets[layer][row][col] += 25;
                                    }
                                    if (tileOffsets[layer][row][col] > 0 || tileOffsets[layer][row][col] + 25 == 0) {
                                        tileOffsets[layer][row][col] = 0;
                                        ++droppedTiles;
                                    }
                                }
                            }
                        }
                        // Drop-in ends once the count of snapped tiles reaches tilesLeft.
                        if (droppedTiles >= tilesLeft) {
                            boardStep = 80;
                        }
                        break;
                    }
                    case 80: {
                        boardStep = 100;
                        break;
                    }
                    case 100: {
                        boardStep = 0;
                        boardReady = true;
                        break;
                    }
                }
                if (boardReady) {
                    finished = false;
                    // Selects play music as track 15 plus randomInt(3), then resets the round
                    // counters and cursor before play starts in state 20.
                    musicTrack = randomInt(3) + 15;
                    blinkCounter = 0;
                    buttonHover = 0;
                    lockCount = 0;
                    bonus = 0;
                    lastTile = 0;
                    cursorRow = 1;
                    cursorCol = 1;
                    beginRound();
                    startPlay();
                    nextState = 20;
                }
                break;
            }
            case 20: {
                // playMusic is called every frame of play.
                soundPlayer.playMusic(musicTrack, true, false);
                // Order of checks: a timeLeft of exactly 0 goes to time-up (70); otherwise an
                // empty board goes to stage clear (100); otherwise no remaining moves goes to
                // failure (1000). If none apply, play continues.
                if (timeLeft != 0) {
                    if (tilesLeft <= 0) {
                        if (currentStage == level) {
                            clearStep = 80;
                        } else {
                            clearStep = 0;
                        }
                        nextState = 100;
                        break;
                    }
                    if (remainingMoves <= 0) {
                        enterGameOver(currentStage);
                        nextState = 1000;
                    }
                    break;
                }
                if (currentStage == level) {
                    timeUpStep = 80;
                } else {
                    timeUpStep = 0;
                }
                nextState = 70;
                break;
            }
            case 50: {
                boolean effectDone = false;
                // Plays sound 24, sets cursorA to kind 8 and state 0, then passes through steps 20
                // and 30 to step 80 on later frames before returning to play.
                switch (effectStep) {
                    case 0: {
                        soundPlayer.playSound(24);
                        cursorA.kind = 8;
                        cursorA.state = 0;
                        effectStep = 20;
                        break;
                    }
                    case 20: {
                        effectStep = 30;
                        break;
                    }
                    case 30: {
                        effectStep = 80;
                        break;
                    }
                    case 80:
                    case 100: {
                        effectDone = true;
                        break;
                    }
                }
                if (effectDone) {
                    finished = false;
                    nextState = 20;
                }
                break;
            }
            case 60: {
                // remove a matching pair of free tiles
                boolean matchDone = false;
                // Auto-match: lists the free tiles, then chooses the pair with the lowest first
                // index and, for that tile, the lowest later index of the same kind. For kinds [5,
                // 7, 5, 7] at indexes 1 to 4, it picks 1 and 3.
                switch (autoMatchStep) {
                    case 0: {
                        soundPlayer.playSound(23);
                        findAvailableTiles();
                        search:
                        for (int first = 1; first < freeTileCount + 1; ++first) {
                            for (int second = first + 1; second < freeTileCount + 1; ++second) {
                                if (boardTileKind[first] == boardTileKind[second]) {
                                    matchFirst = first;
                                    matchSecond = second;
                                    break search;
                                }
                            }
                        }
                        cursorB.kind = 8;
                        cursorB.state = 1;
                        autoMatchStep = 20;
                        break;
                    }
                    case 20: {
                        // Waits until bit 1 of cursorB's flags is set before removing the pair.
                        if ((cursorB.flags & 1) != 0) {
                            autoMatchStep = 100;
                        }
                        break;
                    }
                    case 30: {
                        autoMatchStep = 80;
                        break;
                    }
                    case 80: {
                        autoMatchStep = 100;
                        break;
                    }
                    case 100: {
                        int pickedLayer = boardTileLayer[matchFirst];
                        int matchLayer = boardTileLayer[matchSecond];
                        int pickedX = boardTileX[matchFirst];
                        int matchX = boardTileX[matchSecond];
                        int pickedY = boardTileY[matchFirst];
                        int matchY = boardTileY[matchSecond];
                        // Removes both tiles, lowers tilesLeft by 2 and lowers both stack heights,
                        // clamped at 1. The free list is then rebuilt, because removal can uncover
                        // other tiles.
                        boardTiles[pickedLayer][pickedY][pickedX] = 0;
                        boardTiles[matchLayer][matchY][matchX] = 0;
                        tilesLeft -= 2;
                        stackHeights[pickedY][pickedX]--;
                        stackHeights[matchY][matchX]--;
                        if (stackHeights[pickedY][pickedX] <= 0) {
                            stackHeights[pickedY][pickedX] = 1;
                        }
                        if (stackHeights[matchY][matchX] <= 0) {
                            stackHeights[matchY][matchX] = 1;
                        }
                        findAvailableTiles();
                        autoMatchStep = 110;
                        break;
                    }
                    case 110: {
                        autoMatchStep = 0;
                        matchDone = true;
                        break;
                    }
                }
                if (matchDone) {
                    nextState = 20;
                }
                break;
            }
            case 70: {
                // time up
                boolean timeUpDone = false;
                // Time-up runs for 15 ticks and plays sound 9 on every tick not divisible by 5,
                // which is 12 of the 15.
                switch (timeUpStep) {
                    case 0: {
                        timeUpTicks = 0;
                        timeUpStep = 20;
                        break;
                    }
                    case 20: {
                        if (++timeUpTicks % 5 != 0) {
                            soundPlayer.playSound(9);
                        }
                        if (timeUpTicks >= 15) {
                            timeUpStep = 100;
                        }
                        break;
                    }
                    case 100: {
                        timeUpStep = 0;
                        timeUpDone = true;
                        break;
                    }
                }
                if (timeUpDone) {
                    // A board that is already empty is treated as cleared even after time runs
                    // out; otherwise the round fails.
                    if (tilesLeft <= 0) {
                        if (currentStage == level) {
                            clearStep = 80;
                        } else {
                            clearStep = 0;
                        }
                        nextState = 100;
                        break;
                    }
                    enterGameOver(currentStage);
                    nextState = 1000;
                }
                break;
            }
            case 100: {
                // updateStageClear() returns true when its sequence ends. A first clear records
                // the flag and plays talk stageNumber + 30; a repeat clear goes straight back to
                // the map.
                if (updateStageClear()) {
                    if (stageCleared[stageNumber] == 0) {
                        stageCleared[stageNumber] = 1;
                        startTalk(stageNumber + 30);
                        nextState = 110;
                        break;
                    }
                    enterMapMenu(currentStage);
                    nextState = 14;
                }
                break;
            }
            case 110: {
                if (updateTalk()) {
                    // Unlocks the next stage. stageNumber is incremented, unlockedCount follows
                    // it, and both are capped at stageCount, so 3 becomes 4 with 4 stages
                    // unlocked.
                    unlockedCount = ++stageNumber;
                    if (stageNumber >= stageCount) {
                        unlockedCount = stageCount;
                    }
                    if (stageNumber >= stageCount) {
                        stageNumber = stageCount;
                    }
                    enterMapMenu(currentStage);
                    nextState = 14;
                    // Checked after the map is re-entered: once the last stage is flagged as
                    // cleared, the ending replaces the map, resources are released and the machine
                    // moves to state 9999.
                    if (stageCleared[stageCount] == 1) {
                        startEnding(currentStage);
                        releaseResources();
                        nextState = 9999;
                    }
                }
                break;
            }
            case 1000: {
                // round failed
                boolean failDone = false;
                // Failure sequence. Running out of time waits 15 frames in step 30. Running out of
                // moves first waits 15 idle frames in step 20, then the same 15. While neither
                // condition holds, step 10 keeps waiting.
                switch (failStep) {
                    case 0: {
                        failTicks = 0;
                        idleFrames = 0;
                        if (gameState.x < 0) {
                            gameState.x = 0;
                        }
                        failStep = 10;
                        break;
                    }
                    case 10: {
                        if (timeLeft <= 0) {
                            failStep = 30;
                        } else if (remainingMoves <= 0) {
                            failStep = 20;
                        }
                        break;
                    }
                    case 20: {
                        if (++idleFrames >= 15) {
                            failStep = 30;
                        }
                        break;
                    }
                    case 30: {
                        if (++failTicks >= 15) {
                            failStep = 80;
                        }
                        break;
                    }
                    case 80: {
                        failStep = 100;
                        break;
                    }
                    case 100: {
                        failStep = 0;
                        failDone = true;
                        break;
                    }
                }
                if (failDone) {
                    // With continues left, the continue menu opens; otherwise an interstitial is
                    // requested and the session restarts at state 10.
                    if (gameState.count > 0) {
                        enterContinueMenu(currentStage);
                        nextState = 2000;
                        break;
                    }
                    gameThread.showInterstitial();
                    restartFlag = 0;
                    enterState(currentStage, true);
                    nextState = 10;
                }
                break;
            }
            case 2000: {
                // The shown switch leaves nextState unchanged here and hands each frame to
                // updateContinueMenu().
                updateContinueMenu();
                break;
            }
            case 3000: {
                // When the retry menu reports done, the session restarts through enterState and
                // title setup.
                if (updateRetryMenu()) {
                    restartFlag = 0;
                    enterState(currentStage, true);
                    nextState = 10;
                }
                break;
            }
            case 4000: {
                updateBonusMenu();
                break;
            }
            case 5000: {
                updateMenu();
                break;
            }
            case 9999: {
                // The ending runs every frame from here, and this switch sets no further state.
                updateEnding();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Clears the 320 by 480 area with color 0 before other drawing.
     */
    void drawBackground() {
        renderer.fillRect(0, 0, 320, 480, 0);
    }
}
