/*
 * Runs one step of a mahjong tile-matching state machine each time update is called, using board
 * arrays indexed by layer, row and column. States 0 and 1 look at the tile under the cursor and
 * record its top layer, position and kind into slot 0 or slot 1. State 2 compares the two kinds
 * and starts a countdown in offCur. On a mismatch the game goes back to selection. On a match it
 * passes through state 6 into state 3, which clears the pair, updates the score counters and calls
 * findAvailableTiles. update itself never leaves states 0 and 1; it only refreshes the current
 * pick.
 */
package com.dalrevan.ShangHaiMJ4_Lite;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MahjongGameView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Shared by every instance; update only uses it to reset rootNode when a match countdown ends
     * and currentStage is not equal to level.
     */
    static Painter actorDrawer = new Painter();
    /**
     * Static, so every view sees it; update sets it to 50 when the match countdown ends, at the
     * same moment it enters state 3.
     */
    static int nextState = 0;

    public static int currentStage = 1;     // Current level, persisted
    public static int level = 8;            // Episode level cap, persisted
    int frameCount = 0;
    boolean showHints = true;

    // Game data objects
    int[][][] blockHave;
    /**
     * Indexed [layer][row][col] like blockHave; state 3 marks the picked cells here with -1 for a
     * moment before it zeroes them.
     */
    int[][][] blockStack;
    /**
     * Per-cell counter indexed [row][col]; each removed tile lowers it by one, but it never drops
     * below 1.
     */
    int[][] blockStatus;
    /**
     * Column index into the board arrays; the pick logic also reads column t-1 and t+1, so the
     * arrays need a spare column on each side.
     */
    int cursorX;
    int cursorY;
    /**
     * 0 and 1 are the two picks, 2 compares them, 3 removes the pair, 4 and 5 count down back to
     * 0, and 6 counts down into 3.
     */
    int curState;
    /**
     * Layer of each pick: slot 0 for the first tile, slot 1 for the second.
     */
    int[] handCount;
    /**
     * Column of each pick; myNum2 holds the matching row.
     */
    int[] myNum;
    int[] myNum2;
    /**
     * Kind code of each pick: -3 means the tile is blocked, 0 means no tile, and anything else is
     * the matching key.
     */
    int[] selectedKind;
    /**
     * Chooses which cells on the layer above must be empty before a tile counts as free: 0 checks
     * none, 1 checks the right neighbour, 2 the cell below, and 3 all three.
     */
    int mode;
    int comboLimit;
    int timeLine;
    int combo;
    int bonus;
    boolean matched;
    GUINode rootNode;
    int layerIndex;
    /**
     * Frame countdown shared by states 4, 5 and 6.
     */
    int offCur;
    /**
     * Lowered by one on every match and reset to 0 once it reaches 0 or combo goes past
     * comboLimit.
     */
    int mode4;
    int stageEndTimer;
    int stepCount;

    // Logic updates
    void update() {

        // Copies the cursor once so that every read in this step uses the same cell.
        int t = cursorX;
        int t2 = cursorY;
        switch (curState) {
            // Check selectable tiles (first pick); -3 marks a blocked tile
            case 0:
                // Every occupied layer overwrites the slot, so the highest occupied layer from 1
                // to 5 wins. Checks reach layer i2+1, which means layer 6 must exist.
                for(int i2=1; i2<6; i2++) {
                    if (blockHave[i2][t2][t] != 0) {
                        // Records the layer so that state 3 can clear the right cell.
                        handCount[0] = i2;
                        switch (mode) {
                            case 0:
                                // A tile whose left and right neighbours on the same layer are
                                // both occupied is blocked and gets -3.
                                if(blockHave[i2][t2][t+1] != 0 && blockHave[i2][t2][t-1] != 0){
                                    myNum[0]=t;
                                    myNum2[0]=t2;
                                    selectedKind[0]=-3;
                                }else{
                                    myNum[0]=t;
                                    myNum2[0]=t2;
                                    // Kinds 41 to 44 collapse to 41 and kinds 45 to 48 collapse to
                                    // 42, so any two tiles in the same group match. For example,
                                    // 46 and 47 both become 42.
                                    if( blockHave[i2][t2][t]>=41&&blockHave[i2][t2][t]<=44 ) selectedKind[0]=41;
                                    else if( blockHave[i2][t2][t]>=45&&blockHave[i2][t2][t]<=48) selectedKind[0]=42;
                                    else selectedKind[0]=blockHave[i2][t2][t];
                                }
                                break;
                            case 1:
                                // Mode 1 blocks the tile when the next layer up holds something
                                // one column to the right.
                                if(blockHave[i2+1][t2][t+1] == 0){
                                    if( blockHave[i2][t2][t+1] != 0 && blockHave[i2][t2][t-1] != 0 ){
                                        myNum[0]=t;
                                        myNum2[0]=t2;
                                        selectedKind[0]=-3;
                                    }else{
                                        myNum[0]=t;
                                        myNum2[0]=t2;
                                        if( blockHave[i2][t2][t]>=41&&blockHave[i2][t2][t]<=44 ) selectedKind[0]=41;
                                        else if( blockHave[i2][t2][t]>=45&&blockHave[i2][t2][t]<=48) selectedKind[0]=42;
                                        else selectedKind[0]=blockHave[i2][t2][t];
                                    }
                                }else{
                                    myNum[0]=t;
                                    myNum2[0]=t2;
                                    selectedKind[0]=-3;
                                }
                                break;
                            case 2:
                                // Mode 2 blocks the tile when the next layer up holds something
                                // one row down.
                                if(blockHave[i2+1][t2+1][t] == 0){
                                    if( blockHave[i2][t2][t+1] != 0 && blockHave[i2][t2][t-1] != 0 ){
                                        myNum[0]=t;
                                        myNum2[0]=t2;
                                        selectedKind[0]=-3;
                                    }else{
                                        myNum[0]=t;
                                        myNum2[0]=t2;
                                        if( blockHave[i2][t2][t]>=41&&blockHave[i2][t2][t]<=44 ) selectedKind[0]=41;
                                        else if( blockHave[i2][t2][t]>=45&&blockHave[i2][t2][t]<=48) selectedKind[0]=42;
                                        else selectedKind[0]=blockHave[i2][t2][t];
                                    }
                                }else{
                                    myNum[0]=t;
                                    myNum2[0]=t2;
                                    selectedKind[0]=-3;
                                }
                                break;
                            case 3:
                                // Mode 3 needs the right, lower and lower-right cells of the next
                                // layer to be empty before the side check runs.
                                if(blockHave[i2+1][t2][t+1] == 0 && blockHave[i2+1][t2+1][t] == 0 && blockHave[i2+1][t2+1][t+1] == 0) {
                                    if(blockHave[i2][t2][t+1] != 0 && blockHave[i2][t2][t-1] != 0 ){
                                        myNum[0]=t;
                                        myNum2[0]=t2;
                                        selectedKind[0]=-3;
                                    }else{
                                        myNum[0]=t;
                                        myNum2[0]=t2;
                                        if( blockHave[i2][t2][t]>=41&&blockHave[i2][t2][t]<=44 ) selectedKind[0]=41;
                                        else if( blockHave[i2][t2][t]>=45&&blockHave[i2][t2][t]<=48) selectedKind[0]=42;
                                        else selectedKind[0]=blockHave[i2][t2][t];
                                    }
                                }else{
                                    myNum[0]=t;
                                    myNum2[0]=t2;
                                    selectedKind[0]=-3;
                                }
                                break;
                        }
                    }
                }
                // If layer 1 is empty, no layer can have been picked, so the slot is cleared to 0.
                if (blockHave[1][t2][t] == 0)  selectedKind[0] = 0;
                break;

            // Check the second selected tile
            case 1:
                // Same rules as the first pick, but written into slot 1.
                for(int i2=1; i2<6; i2++) {
                    if (blockHave[i2][t2][t] != 0) {
                        handCount[1] = i2;
                        switch (mode) {
                            case 0:
                                if(blockHave[i2][t2][t+1] != 0 && blockHave[i2][t2][t-1] != 0){
                                    myNum[1]=t;
                                    myNum2[1]=t2;
                                    selectedKind[1]=-3;
                                }else{
                                    myNum[1]=t;
                                    myNum2[1]=t2;
                                    if( blockHave[i2][t2][t]>=41&&blockHave[i2][t2][t]<=44 ) selectedKind[1]=41;
                                    else if( blockHave[i2][t2][t]>=45&&blockHave[i2][t2][t]<=48) selectedKind[1]=42;
                                    else selectedKind[1]=blockHave[i2][t2][t];
                                }
                                break;
                            case 1:
                                if(blockHave[i2+1][t2][t+1] == 0){
                                    if( blockHave[i2][t2][t+1] != 0 && blockHave[i2][t2][t-1] != 0 ){
                                        myNum[1]=t;
                                        myNum2[1]=t2;
                                        selectedKind[1]=-3;
                                    }else{
                                        myNum[1]=t;
                                        myNum2[1]=t2;
                                        if( blockHave[i2][t2][t]>=41&&blockHave[i2][t2][t]<=44 ) selectedKind[1]=41;
                                        else if( blockHave[i2][t2][t]>=45&&blockHave[i2][t2][t]<=48) selectedKind[1]=42;
                                        else selectedKind[1]=blockHave[i2][t2][t];
                                    }
                                }else{
                                    myNum[1]=t;
                                    myNum2[1]=t2;
                                    selectedKind[1]=-3;
                                }
                                break;
                            case 2:
                                if(blockHave[i2+1][t2+1][t] == 0){
                                    if( blockHave[i2][t2][t+1] != 0 && blockHave[i2][t2][t-1] != 0 ){
                                        myNum[1]=t;
                                        myNum2[1]=t2;
                                        selectedKind[1]=-3;
                                    }else{
                                        myNum[1]=t;
                                        myNum2[1]=t2;
                                        if( blockHave[i2][t2][t]>=41&&blockHave[i2][t2][t]<=44 ) selectedKind[1]=41;
                                        else if( blockHave[i2][t2][t]>=45&&blockHave[i2][t2][t]<=48) selectedKind[1]=42;
                                        else selectedKind[1]=blockHave[i2][t2][t];
                                    }
                                }else{
                                    myNum[1]=t;
                                    myNum2[1]=t2;
                                    selectedKind[1]=-3;
                                }
                                break;
                            case 3:
                                if(blockHave[i2+1][t2][t+1] == 0 && blockHave[i2+1][t2+1][t] == 0 && blockHave[i2+1][t2+1][t+1] == 0) {
                                    if(blockHave[i2][t2][t+1] != 0 && blockHave[i2][t2][t-1] != 0 ){
                                        myNum[1]=t;
                                        myNum2[1]=t2;
                                        selectedKind[1]=-3;
                                    }else{
                                        myNum[1]=t;
                                        myNum2[1]=t2;
                                        if( blockHave[i2][t2][t]>=41&&blockHave[i2][t2][t]<=44 ) selectedKind[1]=41;
                                        else if( blockHave[i2][t2][t]>=45&&blockHave[i2][t2][t]<=48) selectedKind[1]=42;
                                        else selectedKind[1]=blockHave[i2][t2][t];
                                    }
                                }else{
                                    myNum[1]=t;
                                    myNum2[1]=t2;
                                    selectedKind[1]=-3;
                                }
                                break;
                        }
                    }
                }
                if (blockHave[1][t2][t] == 0)  selectedKind[1] = 0;
                break;

            // Compare the two selected tiles
            case 2:
                // The countdown length decides the delay. offCur is lowered before the test for
                // below zero, so 8 gives nine steps in state 5 and 4 gives five steps in state 6.
                if (selectedKind[0]!=selectedKind[1]) {
                    offCur = 8;
                    curState = 5;
                }else{
                    offCur = 4;
                    curState = 6;
                }
                break;

            case 3:
                // Pulls both picks into locals because the loop below overwrites curState and
                // matched.
                int layer1 = handCount[0];
                int x1 = myNum[0];
                int y1 = myNum2[0];
                int kind1 = selectedKind[0];
                int layer2 = handCount[1];
                int x2 = myNum[1];
                int y2 = myNum2[1];
                int kind2 = selectedKind[1];

                // Scans rows 1 to 8 and columns 1 to 10. The break only leaves the column loop, so
                // the row loop keeps running.
                for(int row=1; row<9; row++){
                    for(int col=1; col<11; col++){
                        if(kind1 == kind2){
                            blockStack[layer1][y1][x1]=-1;
                            blockStack[layer2][y2][x2]=-1;
                            // Removal happens on the first scanned cell of layer1 that holds -1,
                            // which at the latest is the first pick's own cell.
                            if(blockStack[layer1][row][col] == -1){
                                blockHave[layer1][y1][x1]= 0;
                                blockHave[layer2][y2][x2]= 0;
                                blockStack[layer1][y1][x1] = 0;
                                blockStack[layer2][y2][x2] = 0;
                                curState = 0;
                                matched = true;
                                break;
                            }
                        }else{
                            // Different kinds end the attempt at once and report no match.
                            curState = 0;
                            matched = false;
                        }
                    }
                }

                // Successful elimination
                if(matched){
                    // A match takes 2 off timeLine and adds 5 to combo and 100 to bonus.
                    timeLine-=2;
                    combo+=5;
                    // For example, with mode4 at 1 the decrement gives 0, so it stays at 0; with
                    // mode4 at 3 and combo still within the limit, it becomes 2.
                    if(--mode4 <= 0 || combo > comboLimit)  mode4 = 0;
                    bonus+=100;

                    // Both picked cells lose one count, clamped back to 1 so the value stays
                    // positive.
                    blockStatus[y1][x1]--;
                    blockStatus[y2][x2]--;
                    if(blockStatus[y1][x1]<=0)blockStatus[y1][x1]=1;
                    if(blockStatus[y2][x2]<=0)blockStatus[y2][x2]=1;
                    // Runs only after both cells are cleared, so it sees the board without the
                    // pair.
                    findAvailableTiles();
                }
                break;


            // Count down, then back to selection
            case 4:
                // offCur is lowered before the test, so it must go below zero before selection
                // resumes.
                offCur--;
                if(offCur<0) {
                    curState = 0;
                }
                break;


            // Mismatch: count down, then back to selection
            case 5:
                // Reached from state 2 on a mismatch, this state lasts nine steps and clears
                // nothing.
                offCur--;
                if(offCur<0)
                    curState = 0;
                break;

            // Match: count down, then remove the pair
            case 6:
                // Reached from state 2 on a match; the pair is still on the board while this
                // counts down.
                offCur--;
                if(offCur<0){

                    // On the stage equal to level, stageEndTimer is set to 80; on any other stage
                    // rootNode is reset and the timer is cleared.
                    if(currentStage== level){
                        stageEndTimer = 80;
                    }else{
                        actorDrawer.reset(rootNode);
                        stageEndTimer = 0;
                    }
                    // Sets nextState before switching to state 3, so the pair is removed on the
                    // next call to update.
                    nextState = 50;
                    curState = 3;
                }
                break;

            default:
                break;
        }
    }

}
