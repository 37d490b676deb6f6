package com.dalrevan.ShangHaiMJ4_Lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.engine.ByteReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The board rules and the play states on a real MahjongGameView (its loop thread is never
 * started): free tiles and pairs, picking, the end-of-round checks, the auto-match, the map's
 * save and the "cfg" settings.
 */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {
  private MahjongGameView v;

  static MahjongGameView newView() throws Exception {
    ShangHaiMJ4 a = Robolectric.buildActivity(ShangHaiMJ4.class).setup().get();
    Field f = ShangHaiMJ4.class.getDeclaredField("gameView");
    f.setAccessible(true);
    return (MahjongGameView) f.get(a);
  }

  @Before
  public void setUp() throws Exception {
    v = newView();
    MahjongGameView.gameHeld = false;
    v.paused = false;
  }

  private void put(int layer, int row, int col, int kind) {
    v.boardTiles[layer][row][col] = kind;
    v.topLayer[row][col] = Math.max(v.topLayer[row][col], layer);
    v.tileCount++;
  }

  /**
   * Layer 1 is shifted right of layer 2 (layerShiftX 1 against 0), so a layer-1 tile is also held
   * down by a layer-2 tile one column to its right. Free: 41 and 44 in row 2 (the 7 between them
   * has both sides taken), 48 on layer 2 over a 5 in row 4 (it holds down the 45), 46 in row 4,
   * the lone 31 and 30 on layer 2, the top 9 in row 6 and the four 12s in row 8.
   */
  private void board() {
    v.resetBoard();
    v.tileCount = 0;
    Arrays.fill(v.layerShiftX, 0);
    Arrays.fill(v.layerShiftY, 0);
    v.layerShiftX[1] = 1;
    put(1, 2, 1, 41);
    put(1, 2, 2, 7);
    put(1, 2, 3, 44);
    put(2, 3, 4, 31);
    put(1, 4, 1, 45);
    put(1, 4, 2, 5);
    put(2, 4, 2, 48);
    put(1, 4, 5, 46);
    put(2, 5, 5, 30);
    put(1, 6, 1, 9);
    put(2, 6, 1, 9);
    for (int col : new int[] {5, 6, 8, 9}) put(1, 8, col, 12);
  }

  private String freeList() {
    StringBuilder s = new StringBuilder();
    for (int i = 1; i <= v.freeTileCount; i++) {
      s.append(v.freeTileKind[i]).append('@').append(v.freeTileLayer[i]).append(':')
          .append(v.freeTileRow[i]).append(',').append(v.freeTileCol[i]).append(' ');
    }
    return s.toString().trim();
  }

  @Test
  public void freeTilesAreListedByKindAndCountedAsPairs() {
    board();
    v.findAvailableTiles();
    // kind@layer:row,col sorted by kind; 41..44 count as 41 and 45..48 as 42.
    assertEquals("9@2:6,1 12@1:8,5 12@1:8,6 12@1:8,8 12@1:8,9 30@2:5,5 31@2:3,4 41@1:2,1 "
        + "41@1:2,3 42@2:4,2 42@1:4,5", freeList());
    assertEquals("pairs: 41+44, 48+46 and two of 12", 4, v.freePairCount);
  }

  @Test
  public void everyShippedStageDealsEvenGroupsWithAFreePair() {
    for (int stage = 1; stage <= 20; stage++) {
      v.resetBoard();
      // another stage first: the board of the last one loaded must not show through
      v.loadStage(21 - stage);
      v.loadStage(stage);
      int[] kinds = new int[64];
      int tiles = 0;
      for (int layer = 1; layer < 6; layer++) {
        for (int row = 1; row < 9; row++) {
          for (int col = 1; col < 11; col++) {
            int k = v.boardTiles[layer][row][col];
            int top = v.topLayer[row][col];
            assertTrue("stage " + stage + ": no tile on the recorded top layer",
                top == 0 || v.boardTiles[top][row][col] != 0);
            if (k == 0) continue;
            tiles++;
            kinds[k >= 41 && k <= 44 ? 41 : k >= 45 && k <= 48 ? 45 : k]++;
            assertTrue("stage " + stage + ": top layer recorded", v.topLayer[row][col] >= layer);
          }
        }
      }
      assertTrue("stage " + stage + " has tiles", tiles > 0);
      assertEquals("stage " + stage + ": tiles left", tiles, v.tileCount);
      for (int k = 0; k < kinds.length; k++) {
        assertEquals("stage " + stage + ": kind " + k + " pairs up", 0, kinds[k] % 2);
      }
      assertTrue("stage " + stage + " starts with a free pair", v.freePairCount > 0);
    }
  }

  private int pick(int slot, int row, int col, int mode) {
    v.pickState = slot;
    v.cursorRow = row;
    v.cursorCol = col;
    v.cursorShiftMode = mode;
    v.updateTileMatch();
    return v.selectedKind[slot];
  }

  @Test
  public void pickingChecksFreedomAndMatchesGroupsThenRemovesThePair() {
    board();
    v.findAvailableTiles();
    // cursorShiftMode is how the layer above the cursor's is shifted: 1 right, 2 down, 3 both. 31, 30 and
    // 48 on layer 2 sit down-right of 44, below 46 and right of 45.
    int[][] cells = {{2, 1}, {2, 3}, {4, 5}, {4, 1}};
    int[][] kinds = {{41, 41, 41, 41}, {41, 41, 41, -3}, {42, 42, -3, -3}, {42, -3, 42, -3}};
    for (int slot = 0; slot < 2; slot++) {
      for (int mode = 0; mode < 4; mode++) {
        for (int c = 0; c < cells.length; c++) {
          assertEquals("slot " + slot + " mode " + mode + " cell " + Arrays.toString(cells[c]),
              kinds[c][mode], pick(slot, cells[c][0], cells[c][1], mode));
        }
        assertEquals("both sides taken", -3, pick(slot, 2, 2, mode));
        assertEquals("empty cell", 0, pick(slot, 1, 1, mode));
      }
    }
    assertEquals(9, pick(0, 6, 1, 0));
    assertEquals("the top layer is the one picked", 2, v.selectedLayer[0]);

    // A mismatch (12 against 46) waits nine steps and removes nothing.
    pick(0, 8, 5, 1);
    pick(1, 4, 5, 1);
    v.pickState = 2;
    v.updateTileMatch();
    assertEquals(5, v.pickState);
    for (int i = 0; i < 9; i++) v.updateTileMatch();
    assertEquals(0, v.pickState);
    assertEquals(15, v.tileCount);

    // 41 and 44 match: five steps, then the pair goes and the score and time grow.
    pick(0, 2, 1, 1);
    pick(1, 2, 3, 1);
    v.timeLeft = 30;
    v.playerScore = 0;
    v.pickState = 2;
    v.updateTileMatch();
    assertEquals(6, v.pickState);
    for (int i = 0; i < 5; i++) v.updateTileMatch();
    assertEquals(3, v.pickState);
    assertEquals(50, MahjongGameView.nextState);
    v.updateTileMatch();
    assertEquals(0, v.boardTiles[1][2][1]);
    assertEquals(0, v.boardTiles[1][2][3]);
    assertEquals(7, v.boardTiles[1][2][2]);
    assertEquals("tiles left", 13, v.tileCount);
    assertEquals(100, v.playerScore);
    assertEquals(35, v.timeLeft);
    assertEquals("the 7 is free now but alone: 48+46 and the 12s", 3, v.freePairCount);
    assertTrue(freeList().contains("7@1:2,2"));
  }

  private int run20() {
    MahjongGameView.nextState = 20;
    v.updateGame();
    return MahjongGameView.nextState;
  }

  @Test
  public void playEndsOnClearBoardNoFreePairOrTimeUp() {
    v.timeLeft = 100;
    v.tileCount = 4;
    v.freePairCount = 1;
    assertEquals("play goes on", 20, run20());
    v.tileCount = 0;
    assertEquals("board clear", 100, run20());
    assertEquals(0, v.clearStep);
    v.tileCount = 4;
    v.freePairCount = 0;
    assertEquals("no free pair", 1000, run20());
    v.timeLeft = 0;
    v.tileCount = 0;
    assertEquals("time up is checked first", 70, run20());
    for (int tiles : new int[] {4, 0}) {
      v.tileCount = tiles;
      v.timeUpStep = 0;
      MahjongGameView.nextState = 70;
      int frames = 0;
      while (MahjongGameView.nextState == 70 && frames++ < 40) v.updateGame();
      assertEquals("time-up runs 17 frames", 17, frames);
      assertEquals("after time up, clear only if no tiles are left", tiles == 0 ? 100 : 1000,
          MahjongGameView.nextState);
    }
  }

  /** Records where each actor frame is drawn, as "x,y". */
  private static class ActorRecorder extends app.engine.CanvasRenderer {
    final java.util.List<String> draws = new java.util.ArrayList<>();

    @Override
    public void drawAt(app.engine.Bitmap2 image, int f, int s, int c, int x, int y) {
      draws.add(x + "," + y);
    }
  }

  @Test
  public void autoMatchRemovesTheFirstFreePairAndRebuildsTheList() {
    board();
    v.stageNumber = 1;
    MahjongGameView.graphics.configure(320, 480, 320, 480, true);
    ActorRecorder r = new ActorRecorder();
    r.configure(320, 480, 320, 480, true);
    app.engine.CanvasRenderer saved = BitmapBank.renderer;
    BitmapBank.renderer = r;
    try {
      for (int round = 0; round < 3; round++) {
        MahjongGameView.nextState = 60;
        v.autoMatchStep = 0;
        int frames = 0;
        while (MahjongGameView.nextState == 60 && frames++ < 50) {
          v.updateGame();
          // drawBoard steps the marker; its end sets the flag state 60 waits for.
          v.drawBoard(0, 0);
        }
        assertEquals(20, MahjongGameView.nextState);
      }
    } finally {
      BitmapBank.renderer = saved;
    }
    // The first pair's two markers, on the 12s at row 8, columns 5 and 6 of layer 1.
    for (int col : new int[] {5, 6}) {
      String at = (v.colBaseX[col] + v.boardX - 46 + v.layerShiftX[1] + v.hintMarker.drawOffsetX) + ","
          + (v.rowBaseY[8] + 27 + v.layerShiftY[1] + v.hintMarker.drawOffsetY);
      assertTrue("no marker at " + at + " for column " + col + ": " + r.draws, r.draws.contains(at));
    }
    // The lowest kind first: the 12s two by two, then 41 and 44, which frees the 7.
    assertEquals(0, v.boardTiles[1][8][5] + v.boardTiles[1][8][6] + v.boardTiles[1][8][8]);
    assertEquals(0, v.boardTiles[1][2][1] + v.boardTiles[1][2][3]);
    assertEquals(9, v.tileCount);
    assertEquals("7@1:2,2 9@2:6,1 30@2:5,5 31@2:3,4 42@2:4,2 42@1:4,5", freeList());
    assertEquals(1, v.freePairCount);
  }

  private void confirmSaveChoice(int code) {
    MahjongGameView.buttonLayer.clear();
    MahjongGameView.buttonLayer.updateKey(0, code, true);
    MahjongGameView.nextState = 14;
    v.mapStep = 26;
    v.saveStep = 20;
    for (int i = 0; i < 10 && v.mapStep == 26; i++) v.updateGame();
    MahjongGameView.buttonLayer.clear();
    assertEquals("back to the map menu", 20, v.mapStep);
  }

  @Test
  public void mapSaveWritesSave52OnlyWhenChosen() {
    v.playerStats = new IntTriple();
    v.playerStats.continuesLeft = 7;
    v.playerStats.totalSeconds = -2;
    v.stageNumber = 3;
    v.recordIconCount = 1234567;
    v.recordMessageId = 5;
    v.lastShownNode = 6;
    v.unlockedCount = 4;
    v.mapPosition = 2;
    for (int i = 0; i < 11; i++) v.stageCleared[i] = i % 3 == 1 ? 1 : 0;
    confirmSaveChoice(10);
    assertFalse("button 10 skips the save", ByteReader.openRecord("save_52"));
    confirmSaveChoice(12);
    assertTrue(ByteReader.openRecord("save_52"));
    byte[] b = new byte[256];
    assertEquals("marker and 19 ints", 77, ByteReader.readRecord(b, b.length));
    assertEquals(95, b[0]);
    int[] got = new int[19];
    for (int i = 0; i < 19; i++) got[i] = ByteReader.readInt(b, 1 + 4 * i);
    assertArrayEquals(new int[] {3, 1234567, 5, 7, -2, 6, 4, 2, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1},
        got);
  }

  @Test
  public void cfgKeepsSoundAndVolumeAcrossStarts() throws Exception {
    assertTrue("no cfg: sound on", v.soundEnabled);
    assertEquals("no cfg: volume 3", 3, v.volumeSetting);
    v.soundEnabled = false;
    v.volumeSetting = 5;
    v.cfgRecord[1] = 9;
    Method save = MahjongGameView.class.getDeclaredMethod("saveSettings");
    save.setAccessible(true);
    save.invoke(v);
    byte[] b = new byte[8];
    ByteReader.openRecord("cfg");
    assertEquals(3, ByteReader.readRecord(b, b.length));
    assertArrayEquals(new byte[] {0, 9, 5}, Arrays.copyOf(b, 3));
    MahjongGameView next = newView();
    assertFalse(next.soundEnabled);
    assertEquals(5, next.volumeSetting);
    assertEquals("byte 1 is kept", 9, next.cfgRecord[1]);
  }
}
