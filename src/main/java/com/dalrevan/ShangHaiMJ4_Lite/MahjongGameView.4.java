/*
 * A mahjong game surface that lays out menu buttons for each screen, reads the system volume into
 * a volume bar, scans a layered board for tiles that can be moved, and steps a small phase machine
 * that plays an animation, loads or saves chart data, and then opens the intro screen. enterState
 * and enterResult both treat the static level value as the stop case. findAvailableTiles fills the
 * parallel boardTile arrays and scoreTable, and leaves the pair count in animSpeed. A loop thread
 * made in surfaceCreated drives the view, and surfaceChanged fixes the renderer to a 320x480
 * logical screen.
 */
package com.dalrevan.ShangHaiMJ4_Lite;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import config.GameSettings;
import app.engine.ByteReader;
import app.engine.CanvasRenderer;
import app.engine.SoundPlayer;

public class MahjongGameView extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder surfaceHolder;
    private GameLoader gameThread;
    private Paint paint;

    /**
     * Both enterState and enterResult treat this value as the stop case: enterState clears
     * gameRunning and returns, and enterResult goes to stage 80.
     */
    public static int level = 8;
    private TextView infoView;
    public int difficulty = 1;

    ShangHaiMJ4 activity;

    int pendingAction = 0;
    /**
     * Indexed [layer][row][col], where 0 marks an empty cell. findAvailableTiles reads col-1,
     * col+1 and row+1 and the layer above, so each layer needs a border of one cell around rows
     * 1..8 and cols 1..10.
     */
    int[][][] handTiles;
    int[][][] boardLayers;
    /**
     * Indexed [row][col]; each value is the layer of handTiles that findAvailableTiles checks at
     * that cell.
     */
    int[][] handTiles2;
    boolean dirty = false;

    int musicVolume = 0;
    int animationTick = 0;
    int volumeBarLength = 0;
    int cursor = 0;
    Sprite[] playerActors;
    Sprite[] opponentTiles;

    float[] scales = {1, 1};
    int animFrame = 0;
    int selectedIndex = 0;
    int cursorY2 = 0;
    int dropOffset = 0;
    int lastTile = 0;
    int lockCount = 0;

    boolean autoPlay = true;
    boolean showHints = true;
    boolean enabled = false;
    boolean stateReady = false;

    /**
     * Base offsets for each layer; findAvailableTiles compares a layer's entry with the next
     * layer's entry to choose which cells above to test.
     */
    int[] cellBaseX;
    int[] cellBaseY;

    int animSpeed;
    int hoverTile;

    int dealCount;
    Sprite[] discorderPile;
    Sprite[] discards;
    int cellCount;
    byte[] saveBuffer;
    int gameStage;
    int errorCode;
    int menuPage;
    int menuOffset;
    int bannerPos;
    int saveSlot;
    int buttonIndex;
    int topOffset;

    int buttonHeight;

    public ProgressDialog loadingDialog;

    static SoundPlayer soundPlayer = new SoundPlayer();

    static ByteReader eR = new ByteReader();
    static CanvasRenderer graphics = new CanvasRenderer();
    static Animator animator = new Animator();

    static int nextState = 0;
    public static boolean gameRunning;


    public static Thread gameThread2;
    public static int currentStage = 1;
    static int[] labelX;
    static int[] labelY;
    static byte[] chartBlockA;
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

    /**
     * Button rectangles go into slots 1 and up of ten-slot arrays, so slot 0 stays zero.
     */
    void enterState(int state, boolean intro) {
        // When state equals level, nothing is laid out and stateReady ends false.
        if (state == level) {
            gameRunning = false;
            stateReady = false;
            return;
        }

        enabled = intro;
        stateReady = true;

        if (intro) {
            eR.loadSizes(new int[] {12, 10, 7, 17, 14, 8, 16, 0, 0});
            int yp[] = new int[10];
            int xp[] = new int[10];
            int w[] = new int[10];
            int h[] = new int[10];
            // With hints on there are four buttons 60 apart (y 140 to 320). With hints off there
            // are five buttons 55 apart (y 100 to 320), so the last button sits at y 320 either
            // way.
            if (showHints) {
                xp[1] = 90;
                yp[1] = 140;
                w[1] = 120;
                h[1] = 30;
                xp[2] = 90;
                yp[2] = 200;
                w[2] = 120;
                h[2] = 30;
                xp[3] = 90;
                yp[3] = 260;
                w[3] = 120;
                h[3] = 30;
                xp[4] = 90;
                yp[4] = 320;
                w[4] = 120;
                h[4] = 30;
            } else {
                xp[1] = 90;
                yp[1] = 100;
                w[1] = 120;
                h[1] = 30;
                xp[2] = 90;
                yp[2] = 155;
                w[2] = 120;
                h[2] = 30;
                xp[3] = 90;
                yp[3] = 210;
                w[3] = 120;
                h[3] = 30;
                xp[4] = 90;
                yp[4] = 265;
                w[4] = 120;
                h[4] = 30;
                xp[5] = 90;
                yp[5] = 320;
                w[5] = 120;
                h[5] = 30;
            }

            // The layout is loaded from the renderer's static sprite arrays, so setSpriteData must
            // run first for loadLayout to see these rectangles.
            graphics.setSpriteData(xp, yp, w, h, false);

            eR.loadLayout(CanvasRenderer.spriteX, CanvasRenderer.spriteY, CanvasRenderer.spriteW, CanvasRenderer.spriteH);


            // Resources are released before intro sound 0 starts and screen 6 is chosen.
            releaseResources();
            soundPlayer.play(0, true, false);
            screen = 6;

            buttonHeight = 20;

        } else {
            // The non-intro screen uses four wider, flatter buttons (150x20) centred on x 160,
            // spaced 45 apart from y 175.
            eR.loadSizes(new int[] {12, 10, 7, 17, 14, 8, 16, 0, 0});
            int yp[] = new int[10];
            int xp[] = new int[10];
            int w[] = new int[10];
            int h[] = new int[10];
            xp[1] = 160;
            yp[1] = 175;
            w[1] = 150;
            h[1] = 20;
            xp[2] = 160;
            yp[2] = 220;
            w[2] = 150;
            h[2] = 20;
            xp[3] = 160;
            yp[3] = 265;
            w[3] = 150;
            h[3] = 20;
            xp[4] = 160;
            yp[4] = 310;
            w[4] = 150;
            h[4] = 20;
            graphics.setSpriteData(xp, yp, w, h, false);

            eR.loadLayout(CanvasRenderer.spriteX, CanvasRenderer.spriteY, CanvasRenderer.spriteW, CanvasRenderer.spriteH);

            // Only this branch sets gameRunning true. It also resets hoverTile and leftPage so
            // screen 4 opens at its first page.
            gameRunning = true;
            buttonHeight = 20;
            hoverTile = 0;
            screen = 4;
            leftPage = 0;
        }

    }

    /**
     * Turning flashing on restarts it from phase 0 with a timer of 10. Turning it off only zeroes
     * the timer.
     */
    void setFlashing(boolean flashing) {
        if (!flashing) {
            flashTimer = 0;
        } else {
            flashTimer = 10;
            flashPhase = 0;
        }
    }

    /**
     * Resets the animation and scale state, then derives the volume bar from stream 3. cursor is
     * the pixel step per volume unit, found by integer division. For example, a max of 15 gives
     * 326/15 = 21, so a volume of 7 draws 147 pixels.
     */
    void initVolume() {
        animFrame = 0;
        selectedIndex = 0;
        scales[1] = 1;
        scales[0] = 1;

        pendingAction = 0;
        dirty = autoPlay;
        musicVolume = GameSettings.displayMode;

        animationTick = ShangHaiMJ4.audioManager.getStreamVolume(3);
        int maxVol = ShangHaiMJ4.audioManager.getStreamMaxVolume(3);
        // maxVol must be non-zero here, since integer division by zero throws ArithmeticException.
        cursor = 326 / maxVol;

        final int i = maxVol;
        // At or above the maximum, the bar is set to a fixed 231 and is not multiplied out.
        if (animationTick >= i) {
            volumeBarLength = 231;
        } else {
            volumeBarLength = animationTick * cursor;
        }
    }

    /**
     * Parallel arrays filled from index 1 by findAvailableTiles: layer, column, row and kind of
     * each free tile.
     */
    int[] boardTileIds;
    int[] boardTileX;
    int[] boardTileY;
    int[] boardTileZ;

    int discardIndex;
    int pageIndex;
    /**
     * A count of free tiles per kind, with 43 slots for kinds 0..42.
     */
    int[] scoreTable;

    // Collects the tiles that are free to move, sorts them by kind and counts the pairs among them.
    void findAvailableTiles() {
        int i;
        // This constant 0 is both the reset value and the "empty cell" test below.
        final int cellId = 0;
        animSpeed = cellId;
        pageIndex = cellId;

        for (i = 0; i < 43; i++) {
            scoreTable[i] = cellId;
        }

        int col;
        int row;
        int tileType;
        // Rows 1..8 and columns 1..10 only, so the neighbour reads at row+1 and col±1 stay inside
        // the array border.
        for (row = 1; row < 9; row++) {
            for (col = 1; col < 11; col++) {
                tileType = handTiles2[row][col];
                // Compares this layer's base with the next layer's base. Equal bases give 0,
                // greater X only gives 1, greater Y only gives 2, and both greater gives 3. If
                // none match, discardIndex keeps its value from the previous cell or the previous
                // call.
                if (cellBaseX[tileType] == cellBaseX[tileType + 1] && cellBaseY[tileType] == cellBaseY[tileType + 1]) {
                    discardIndex = cellId;
                } else if (cellBaseX[tileType] > cellBaseX[tileType + 1] && cellBaseY[tileType] == cellBaseY[tileType + 1]) {
                    discardIndex = 1;
                } else if (cellBaseX[tileType] == cellBaseX[tileType + 1] && cellBaseY[tileType] > cellBaseY[tileType + 1]) {
                    discardIndex = 2;
                } else if (cellBaseX[tileType] > cellBaseX[tileType + 1] && cellBaseY[tileType] > cellBaseY[tileType + 1]) {
                    discardIndex = 3;
                }

                tileType = handTiles2[row][col];
                // Every case needs a non-empty tile with an empty left or right neighbour in its
                // own layer. The cases differ only in which cells of the layer above must also be
                // empty.
                switch (discardIndex) {
                    // Case 0 does not look at the layer above at all.
                    case 0:
                        if (handTiles[tileType][row][col] != 0) {
                            if (handTiles[tileType][row][col + 1] == cellId || handTiles[tileType][row][col - 1] == cellId) {
                                pageIndex++;
                                boardTileIds[pageIndex] = tileType;
                                boardTileX[pageIndex] = col;
                                boardTileY[pageIndex] = row;

                                // Kinds 41..44 all become 41 and kinds 45..48 all become 42, so
                                // any two tiles from the same range count as one kind when pairs
                                // are counted.
                                if (handTiles[tileType][row][col] >= 41 && handTiles[tileType][row][col] <= 44) {
                                    boardTileZ[pageIndex] = 41;

                                } else if (handTiles[tileType][row][col] >= 45 && handTiles[tileType][row][col] <= 48) {
                                    boardTileZ[pageIndex] = 42;

                                } else {
                                    boardTileZ[pageIndex] = handTiles[tileType][row][col];
                                }
                            }
                        }
                        break;
                    // Case 1 also needs the cell one column to the right in the layer above to be
                    // empty.
                    case 1:
                        if (handTiles[tileType][row][col] != 0) {
                            if (handTiles[tileType + 1][row][col + 1] == cellId) {
                                if ((handTiles[tileType][row][col + 1] == cellId || handTiles[tileType][row][col - 1] == cellId)) {
                                    pageIndex++;
                                    boardTileIds[pageIndex] = tileType;
                                    boardTileX[pageIndex] = col;
                                    boardTileY[pageIndex] = row;

                                    if (handTiles[tileType][row][col] >= 41 && handTiles[tileType][row][col] <= 44) {
                                        boardTileZ[pageIndex] = 41;

                                    } else if (handTiles[tileType][row][col] >= 45 && handTiles[tileType][row][col] <= 48) {
                                        boardTileZ[pageIndex] = 42;

                                    } else {
                                        boardTileZ[pageIndex] = handTiles[tileType][row][col];
                                    }
                                }
                            }
                        }
                        break;
                    // Case 2 also needs the cell one row down in the layer above to be empty.
                    case 2:
                        if (handTiles[tileType][row][col] != 0) {
                            if (handTiles[tileType + 1][row + 1][col] == cellId) {
                                if ((handTiles[tileType][row][col + 1] == cellId || handTiles[tileType][row][col - 1] == cellId)) {
                                    pageIndex++;
                                    boardTileIds[pageIndex] = tileType;
                                    boardTileX[pageIndex] = col;
                                    boardTileY[pageIndex] = row;

                                    if (handTiles[tileType][row][col] >= 41 && handTiles[tileType][row][col] <= 44) {
                                        boardTileZ[pageIndex] = 41;

                                    } else if (handTiles[tileType][row][col] >= 45 && handTiles[tileType][row][col] <= 48) {
                                        boardTileZ[pageIndex] = 42;

                                    } else {
                                        boardTileZ[pageIndex] = handTiles[tileType][row][col];
                                    }
                                }
                            }
                        }
                        break;
                    // Case 3 needs the three cells at (row+1, col), (row, col+1) and (row+1,
                    // col+1) in the layer above to be empty.
                    case 3:
                        if (handTiles[tileType][row][col] != 0) {
                            if (handTiles[tileType + 1][row + 1][col] == cellId) {
                                if (handTiles[tileType + 1][row][col + 1] == cellId && handTiles[tileType + 1][row + 1][col + 1] == cellId) {
                                    if ((handTiles[tileType][row][col + 1] == cellId || handTiles[tileType][row][col - 1] == cellId)) {//發現此牌可以移動
                                        pageIndex++;
                                        boardTileIds[pageIndex] = tileType;
                                        boardTileX[pageIndex] = col;
                                        boardTileY[pageIndex] = row;

                                        if (handTiles[tileType][row][col] >= 41 && handTiles[tileType][row][col] <= 44) {
                                            boardTileZ[pageIndex] = 41;

                                        } else if (handTiles[tileType][row][col] >= 45 && handTiles[tileType][row][col] <= 48) {
                                            boardTileZ[pageIndex] = 42;

                                        } else {
                                            boardTileZ[pageIndex] = handTiles[tileType][row][col];
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }//end of swicth
            }//end of for col
        }//end of for row
        // n counts slot 0 as well, because entries start at index 1. Three free tiles give
        // pageIndex 3 and n 4.
        final int n = pageIndex + 1;


        boolean swapped = true;

        int temp;
        // Sorts all four parallel arrays together by kind so they stay aligned, and stops early
        // after a pass with no swap. Slot 0 is part of the sort, which is why the counting below
        // skips it.
        for (i = 0; i <= n - 2 && swapped; i++) {//這是Bubble Sort結構    使用Bubble sort 進行排序
            swapped = false;
            for (int j = 0; j <= n - i - 2; j++) {
                if (boardTileZ[j] > boardTileZ[j + 1]) {
                    if (j < n && j >= 0 && j + 1 < n && j + 1 >= 0) {
                        temp = boardTileZ[j];
                        final int iii = boardTileIds[j];
                        final int jj = boardTileX[j];
                        final int ss = boardTileY[j];

                        boardTileZ[j] = boardTileZ[j + 1];
                        boardTileIds[j] = boardTileIds[j + 1];
                        boardTileX[j] = boardTileX[j + 1];
                        boardTileY[j] = boardTileY[j + 1];

                        boardTileZ[j + 1] = temp;
                        boardTileIds[j + 1] = iii;
                        boardTileX[j + 1] = jj;
                        boardTileY[j + 1] = ss;
                    }
                    swapped = true;
                }
            }
        }

        // Counting starts at 1, matching the entries written above.
        for (i = 1; i < n; i++) {
            scoreTable[boardTileZ[i]]++;
        }

        // Each kind adds count/2 to animSpeed, so the result is the number of pairs that can be
        // removed now. Three tiles of one kind add 1 and four add 2.
        for (i = 0; i < 43; i++) {
            int d = scoreTable[i];

            animSpeed += d >> 1;
        }
    }

    int flashTimer;
    int flashPhase;
    int gamePhase;
    int screen;
    int leftPage;

    /**
     * Stage 80 is used for the stop state. Any other state plays sound 1 and restarts at stage 0
     * with errorCode cleared.
     */
    void enterResult(int state) {
        if (state == level) {
            gameStage = 80;
        } else {
            soundPlayer.play(1, true, false);
            errorCode = 0;
            gameStage = 0;
        }
    }


    /**
     * Needs at least eight Sprite entries in both playerActors and opponentTiles. Player sprites
     * go to position 0 and opponent sprites to 10.
     */
    void startRound(int offset) {
        menuOffset = offset;
        setFlashing(false);
        releaseResources();
        for (int i = 0; i < 8; i++) {
            final Sprite sprite = playerActors[i];
            sprite.pos = 0;
            final Sprite sprite1 = opponentTiles[i];
            sprite1.pos = 10;
        }
        // 160,240 is the centre of the 320x480 logical screen set in surfaceChanged.
        setupSingleLayout(160, 240, 160, 240);
        menuPage = 0;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Maps the real surface size onto a fixed 320x480 logical screen. The view rectangle and
        // the scales are then reset to that logical size.
        graphics.configure(width, height, 320, 480, true);
        CanvasRenderer.viewX = 0;
        CanvasRenderer.viewY = 0;
        CanvasRenderer.viewWidth = 320;
        CanvasRenderer.viewHeight = 480;
        CanvasRenderer.scaleX = (float) 320 / CanvasRenderer.logicalWidth;
        CanvasRenderer.scaleY = (float) 480 / CanvasRenderer.logicalHeight;

        if (GameSettings.displayMode == 0)
            graphics.setFontSize(20, true);
        else
            graphics.setFontSize(24, false);

        // The top offset is 0 unless a banner is showing with bannerState below 3. A banner at 3
        // or more is hidden. Any exception here is ignored so the surface change still completes.
        try {
            if (gameThread != null) {
                graphics.setTopOffset(0);
                if (gameThread.isBannerShown()) {
                    if (gameThread.bannerState >= 3) {
                        gameThread.hideBanner();
                        graphics.setTopOffset(0);
                    } else {
                        graphics.setTopOffset(topOffset);
                    }
                } else
                    graphics.setTopOffset(0);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The loop thread is static and made only once, together with the callback registration,
        // so later surface creations reuse it.
        if (gameThread2 == null) {
            surfaceHolder = getHolder();
            surfaceHolder.addCallback(this);
            gameThread2 = new GameLoopThread(this);
        }
        // The loop is started and mode 2 set only when difficulty is 1.
        if (difficulty == 1) {
            gameThread2.start();
            setMode(2);
        }

    }

    /**
     * Each call runs one step and returns true only once gamePhase reaches 100. The steps are 0 →
     * 12 (wait for the animator) → 10 (load when no save slot) → 20. Phase 30 saves and then moves
     * on to 80 → 100.
     */
    boolean updateState2() {
        int i;
        switch (gamePhase) {
            case 0:
                dealCount = -1;
                animator.setKind(7);
                gamePhase = 12;
                break;
            // Phase 20 has no case here, so calls return false until other code changes gamePhase.
            case 10:
                if (saveSlot < 0)
                    loadChartData();
                gamePhase = 20;
                break;
            case 12:
                if (animator.update()) {
                    gamePhase = 10;
                }
                break;

            case 30:


                // The buffer layout is labelX and labelY as four bytes per value, then
                // chartBlockA, then flags and counts paired for blocks 0 to 4. Reading must follow
                // the same order. For example, five labelX and five labelY values take 40 bytes
                // before chartBlockA begins.
                if (saveSlot >= 0) {
                    try {
                        // pack the chart data into one buffer and store it
                        saveBuffer = new byte[256];
                        ByteReader.open("chart_52");

                        int pos = 0;
                        for (i = 0; i < labelX.length; i++) {
                            ByteReader.readInto(labelX[i], saveBuffer, pos);

                            pos += 4;

                        }
                        for (i = 0; i < labelY.length; i++) {
                            ByteReader.readInto(labelY[i], saveBuffer, pos);
                            pos += 4;

                        }
                        for (i = 0; i < chartBlockA.length; i++) {
                            saveBuffer[pos++] = (byte) chartBlockA[i];

                        }

                        for (i = 0; i < blinkFlags0.length; i++) {
                            saveBuffer[pos++] = (byte) blinkFlags0[i];

                        }
                        for (i = 0; i < blinkCounts0.length; i++) {
                            saveBuffer[pos++] = (byte) blinkCounts0[i];
                        }
                        for (i = 0; i < blinkFlags1.length; i++) {
                            saveBuffer[pos++] = (byte) blinkFlags1[i];
                        }
                        for (i = 0; i < blinkCounts1.length; i++) {
                            saveBuffer[pos++] = (byte) blinkCounts1[i];
                        }
                        for (i = 0; i < blinkFlags2.length; i++) {
                            saveBuffer[pos++] = (byte) blinkFlags2[i];
                        }
                        for (i = 0; i < blinkCounts2.length; i++) {
                            saveBuffer[pos++] = (byte) blinkCounts2[i];
                        }
                        for (i = 0; i < blinkFlags3.length; i++) {
                            saveBuffer[pos++] = (byte) blinkFlags3[i];
                        }
                        for (i = 0; i < blinkCounts3.length; i++) {
                            saveBuffer[pos++] = (byte) blinkCounts3[i];
                        }
                        for (i = 0; i < blinkFlags4.length; i++) {
                            saveBuffer[pos++] = (byte) blinkFlags4[i];
                        }
                        for (i = 0; i < blinkCounts4.length; i++) {
                            saveBuffer[pos++] = (byte) blinkCounts4[i];
                        }
                        // Data is written only if it fits under 256 bytes. Overrunning the buffer
                        // throws inside the try, the catch swallows it, and nothing is saved.
                        if (pos < saveBuffer.length) {
                            ByteReader.save(saveBuffer, pos);
                        }
                        saveBuffer = null;

                    } catch (Exception e) {
                    }
                }
                // The phase moves to 80 whether or not a slot was set or the save succeeded.
                gamePhase = 80;
                break;

            case 80:

                animator.type = 10;

                leftPage = 0;
                // If currentStage equals level, enterState clears gameRunning instead of building
                // the intro screen, but the phase still moves on to 100.
                enterState(currentStage, true);
                nextState = 10;
                gamePhase = 100;
                break;

            // This is the end state; every later call keeps returning true until gamePhase is
            // reset elsewhere.
            case 100:
                return true;
        }
        return false;
    }

}
