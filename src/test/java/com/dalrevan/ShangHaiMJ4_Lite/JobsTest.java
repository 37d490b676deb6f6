/*
 * Plays the real game end to end, one test per player action, through the driver `d` and its game
 * view `v`. Every test starts at the main menu because `open` waits for it. Waits all go through
 * `until`, which polls a condition on `v`, on the static `nextState` or on screen pixels. Helpers
 * build on each other in a fixed order: `newGame`, then `toMap`, then `enterStage`, then
 * `matchPair`, then `clearStage`. Saved records and settings outlive `d.close()`, so a test can
 * reopen the game and check what was kept.
 */
package com.dalrevan.ShangHaiMJ4_Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.View;
import app.engine.ByteReader;
import app.engine.CanvasRenderer;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * One test per thing a player does, each played through the real activity, its game
 * view and the game's own loop thread, with touches and keys sent to the activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-port-mdpi")
public class JobsTest {
  // Colours of the game's drawing as the RGB 565 buffer holds them.
  private static final int PANEL_RED = 0xff730008, BAR_YELLOW = 0xfffffb08, TRACK_GREY = 0xff292829,
      BACK_ORANGE = 0xffe77910;
  /**
   * Replaced by each call of `open`, and `v` is always its view, so a test that reopens must use
   * the fields again rather than keep old copies.
   */
  private GameDriver d;
  private MahjongGameView v;

  /**
   * Runs before each test, and tests call it again after `d.close()` to start a fresh game in the
   * same run; it only returns once the main menu is ready.
   */
  @Before
  public void open() throws Exception {
    d = new GameDriver();
    v = d.view;
    until("the main menu", this::menuReady);
  }

  @After
  public void close() throws Exception {
    d.close();
  }

  /**
   * The state lives in a static field, so it is read without going through `v`, and after a reopen
   * it shows whatever the new game has set.
   */
  private static int state() {
    return MahjongGameView.nextState;
  }

  /** Waits until a frame leaves colour c (as the 565 buffer holds it) at x, y of the screen. */
  private void drawn(String what, int x, int y, int c) throws InterruptedException {
    // Reads the renderer's shared bitmap, so x and y are screen pixels, and `c` must be given in
    // 565-rounded form as the constants above are.
    until(what + " drawn", () -> CanvasRenderer.bufferBitmap.getPixel(x, y) == c);
  }

  private void until(String what, BooleanSupplier cond) throws InterruptedException {
    // Every wait shares the one limit of 900, and the description is only used to name what never
    // happened when the wait fails.
    d.waitUntil(what, cond, 900);
  }

  private boolean menuReady() {
    // A zero `confirmPending` is required so that a tap lands on an idle menu and is not taken by
    // a pending confirmation.
    return state() == 10 && v.menuOpen && v.inTitleMenu && v.screen == 20 && v.confirmPending == 0;
  }

  private boolean popupReady() {
    return v.menuOpen && !v.inTitleMenu && v.screen == 20 && v.confirmPending == 0;
  }

  private boolean mapReady() {
    // The check on item 3 sitting 180 below item 0 means the four rows have reached their 60-pixel
    // spacing, so taps at 210 + 60 * i hit them; for example, item 2 is at y 330.
    return state() == 14 && v.mapStep == 20 && v.menuItemY[3] == v.menuItemY[0] + 180 && v.menuConfirm == 0;
  }

  /** Selects item i of a select-then-confirm menu unless it is selected, then confirms it. */
  private void choose(int selected, int i, int x, int y) throws InterruptedException {
    // The first tap selects and a second tap on the selected item confirms; with item 3 already
    // selected and `i` 3, one tap is enough.
    if (selected != i) d.tap(x, y);
    d.tap(x, y);
  }

  private void mainMenu(int i) throws InterruptedException {
    until("the main menu", this::menuReady);
    // Rows sit 60 apart from y 140, so item 3 is at y 320, which is the tap
    // `mainMenuSelectsThenConfirms` uses.
    choose(v.selectedItem, i, 90, 140 + 60 * i);
  }

  private void popup(int i) throws InterruptedException {
    until("the popup", this::popupReady);
    // Popup rows are 45 apart from y 175; item 3, which quits to the title, is at y 310.
    choose(v.selectedItem, i, 160, 175 + 45 * i);
  }

  private void mapMenu(int i) throws InterruptedException {
    until("the map menu", this::mapReady);
    choose(v.pickedSlot, i, 230, 210 + 60 * i);
  }

  private void newGame() throws InterruptedException {
    mainMenu(0);
    until("the title", () -> state() == 11 && v.titleStep == 20);
    d.tap(235, 435);
    until("the opening talk", () -> state() == 12);
  }

  /** Holds the talk button until talk state s is over; gives the number of holds. */
  private int talk(int s) throws InterruptedException {
    int holds = 0;
    // The loop ends once the state moves on, returns 0 when talk `s` never began, and fails after
    // 100 holds so that a stuck talk cannot hang the test.
    for (; state() == s; holds++) {
      assertTrue("talk " + s + " does not end " + d.state(), holds < 100);
      d.hold(160, 240, 3);
    }
    return holds;
  }

  private void toMap() throws InterruptedException {
    newGame();
    talk(12);
    until("the stage map", this::mapReady);
  }

  /** From the map menu: the stage list, row j, Go, the stage talk; gives its number of holds. */
  private int enterStage(int j) throws InterruptedException {
    mapMenu(0);
    // The list shows at most four rows, and the wait below needs at least one stage unlocked,
    // because otherwise the index would be -1.
    int rows = Math.min(v.unlockedCount, 4);
    // With two stages unlocked, `rows` is 2 and the wait ends when row 1 sits 60 below row 0.
    until("the stage list", () -> v.mapStep == 30 && v.subMenuItemY[rows - 1] == v.subMenuItemY[0] + 60 * (rows - 1));
    choose(v.selectedItem, j, 230, 210 + 60 * j);
    until("the go / back prompt", () -> v.mapStep == 40);
    // The Go button of the prompt; (216, 240) is its back button.
    d.tap(85, 240);
    // A stage may open with its talk (16) or skip straight on, so any of the three states is
    // accepted before `talk` runs.
    until("the stage", () -> state() == 16 || state() == 18 || state() == 20);
    int holds = talk(16);
    until("play", () -> state() == 20 && v.pickState == 0 && v.tileCount > 0);
    return holds;
  }

  private void save() throws InterruptedException {
    mapMenu(2);
    until("the save prompt", () -> v.mapStep == 26 && v.saveStep == 20);
    // The left button at (90, 350) answers yes; (235, 350) answers no.
    d.tap(90, 350);
    until("the map menu", this::mapReady);
  }

  /** Free tiles as listed by the game: [layer, row, col, kind] for list index i (1-based). */
  private int[] free(int i) {
    // The game's lists start at index 1, so `i` runs from 1 to `freeTileCount`.
    return new int[] {v.freeTileLayer[i], v.freeTileRow[i], v.freeTileCol[i], v.freeTileKind[i]};
  }

  private void tap(int[] t) throws InterruptedException {
    d.tapTile(t[0], t[1], t[2]);
  }

  /** Taps a tile and waits for the pick state s (1 first pick, 4 first refused, 5 second refused). */
  private void pick(int[] t, int s) throws InterruptedException {
    tap(t);
    until("pick state " + s + " after layer " + t[0] + " row " + t[1] + " col " + t[2], () -> v.pickState == s);
  }

  /** Taps two free tiles of one kind and waits for them to go. */
  private void matchPair() throws InterruptedException {
    // Rebuilds the free-tile lists from the current board first, since earlier matches leave them
    // stale.
    v.findAvailableTiles();
    for (int i = 1; i <= v.freeTileCount; i++) {
      for (int j = i + 1; j <= v.freeTileCount; j++) {
        if (v.freeTileKind[i] == v.freeTileKind[j]) {
          int[] a = free(i), b = free(j);
          // Taken before the picks, so the wait passes only once exactly these two tiles are gone
          // and no pick is pending.
          int left = v.tileCount;
          pick(a, 1);
          tap(b);
          until("the pair at rows " + a[1] + "/" + b[1] + ", cols " + a[2] + "/" + b[2] + " to go",
              () -> v.tileCount == left - 2 && v.pickState == 0);
          return;
        }
      }
    }
    // The driver's state dump is attached so that a board with no free pair can be inspected.
    throw new AssertionError("no free pair on the board " + d.state());
  }

  /** Clears the stage in play pair by pair, taps the tally away, then the first-clear talk; s follows it. */
  private void clearStage(int s) throws InterruptedException {
    while (v.tileCount > 0) matchPair();
    // The tally must have finished and its red panel be on screen before the tap, or the tap may
    // come too early.
    until("the tally", () -> state() == 100 && v.clearStep == 20 && v.tallyStep == 8);
    drawn("the tally's panel", 150, 320, PANEL_RED);
    d.tap(160, 240);
    until("the clear talk", () -> state() == 110);
    talk(110);
    until("state " + s + " after the clear", () -> state() == s);
  }

  @Test
  public void startLeavesTheTitle() throws Exception {
    assertTrue(v.menuOpen && v.inTitleMenu && v.screen == 20);
    newGame();
  }

  @Test
  public void talksWaitForTheHeldButton() throws Exception {
    newGame();
    // the script waits on its command 2 until the line shown is over
    until("a talk line", () -> v.talkStep == 20 && v.textOffset > 0 && ByteReader.readShort(v.textData, v.textOffset) == 2);
    // Without the talk button held, 30 passes must leave the script on the same offset.
    int at = v.textOffset;
    d.passes(30);
    assertEquals("the talk went on by itself", at, v.textOffset);
    d.hold(160, 240, 3);
    until("the next line", () -> v.textOffset != at);
    talk(12);
    until("the stage map", this::mapReady);
    // The first visit of stage 1 plays a talk, so at least one hold is needed.
    assertTrue("no talk before the first visit of stage 1", enterStage(0) > 0);
  }

  @Test
  public void mainMenuSelectsThenConfirms() throws Exception {
    // The first tap only selects: item 3 becomes selected and the state stays at 10 until the
    // second tap.
    d.tap(90, 320);
    assertEquals(3, v.selectedItem);
    d.passes(10);
    assertEquals(10, state());
    d.tap(90, 320);
    until("help", () -> state() == 5000);
    drawn("the back button", 270, 395, BACK_ORANGE);
    // The tap goes a little above where the orange is checked, inside the same back button.
    d.tap(275, 370);
    until("the main menu again", this::menuReady);
  }

  @Test
  public void stageMapListsRecordsSavesAndReturns() throws Exception {
    toMap();
    mapMenu(0);
    until("the stage list", () -> v.mapStep == 30);
    // With only one stage unlocked, this scroll tap must leave the list at its top.
    d.tap(245, 450);
    assertEquals("the list scrolled past its one stage", 0, v.stageListTop);
    d.tap(230, 210);
    until("the go / back prompt", () -> v.mapStep == 40);
    d.tap(216, 240);
    mapMenu(1);
    until("the record", () -> v.mapStep == 22);
    d.tap(160, 390);
    mapMenu(2);
    until("the save prompt", () -> v.mapStep == 26 && v.saveStep == 20);
    d.tap(235, 350);
    until("the map menu", this::mapReady);
    // Answering no must not create the save record.
    assertFalse("'no' saved", ByteReader.openRecord("save_52"));
    save();
    assertTrue("save_52 not written", ByteReader.openRecord("save_52"));
    mapMenu(3);
    until("the title menu", this::menuReady);
  }

  @Test
  public void playRemovesFreeMatchingPairsOnly() throws Exception {
    toMap();
    enterStage(0);
    // Waiting for the clock to fall proves that play has started.
    int time = v.timeLeft;
    until("the clock to run", () -> v.timeLeft < time);
    int score = v.playerScore;
    matchPair();
    // Each matched pair is worth 100 points.
    assertEquals(score + 100, v.playerScore);
    int left = v.tileCount;
    // a blocked tile (both sides taken) is refused: the next free tile becomes the first pick
    int[] blocked = null;
    // Scans rows 1 to 8 and columns 1 to 10, finding the topmost layer of each cell from 5 down.
    // The tile counts as blocked when both of its neighbours on that same layer are filled. The
    // last one found is used.
    for (int r = 1; r < 9; r++) {
      for (int c = 1; c < 11; c++) {
        int l = 5;
        while (l > 0 && v.boardTiles[l][r][c] == 0) l--;
        if (l > 0 && v.boardTiles[l][r][c - 1] != 0 && v.boardTiles[l][r][c + 1] != 0) blocked = new int[] {l, r, c};
      }
    }
    assertNotNull("no blocked tile on the board", blocked);
    pick(blocked, 4);
    until("the refusal to end", () -> v.pickState == 0);
    // a tile of another kind does not match
    v.findAvailableTiles();
    int[] a = free(1);
    // Starts at list index 2 and skips tiles of the first pick's kind; this relies on another kind
    // being free.
    int b = 2;
    while (v.freeTileKind[b] == a[3]) b++;
    pick(a, 1);
    pick(free(b), 5);
    until("the refusal to end", () -> v.pickState == 0);
    assertEquals(left, v.tileCount);
    // the hint removes a pair, three times and no more
    for (int h = 2; h >= 0; h--) {
      int n = v.tileCount;
      d.tap(260, 470);
      until("the hint", () -> v.tileCount == n - 2 && state() == 20);
      assertEquals(h, v.hintsLeft);
    }
    // A fourth hint does nothing, so six tiles in all are gone: three pairs.
    d.tap(260, 470);
    d.passes(20);
    assertEquals(left - 6, v.tileCount);
    // a drag scrolls the board
    d.drag(100, 30, 160, 30);
    assertEquals(60, v.boardX);
    matchPair();
  }

  @Test
  public void stageClearThenTimeUp() throws Exception {
    toMap();
    enterStage(0);
    clearStage(14);
    assertEquals("stage 2 not opened", 2, v.unlockedCount);
    enterStage(1);
    // each failure takes a continue; the last one left ends the game
    for (int left = 2; left >= 0; left--) {
      assertEquals(left + 1, v.playerStats.continuesLeft);
      // The clock is set directly so that time up comes without playing the stage out.
      v.timeLeft = 1; // stage 2 lasts minutes; this leaves it one second
      until("time up", () -> state() == 70);
      if (left == 0) break;
      until("the continue menu", () -> state() == 2000 && v.continueStep == 20 && v.continueEntryFrames == 10);
      drawn("the continue menu's panel", 155, 240, PANEL_RED);
      assertEquals(left, v.playerStats.continuesLeft);
      // Taking the continue, at (85, 240), restarts stage 2 with fresh time.
      d.tap(85, 240);
      until("play again", () -> state() == 20 && v.timeLeft > 1 && v.stageNumber == 2);
    }
    until("the title menu", this::menuReady);
    assertEquals(0, v.playerStats.continuesLeft);
  }

  @Test
  public void pausePopupResumesHelpsSetsAndQuits() throws Exception {
    toMap();
    enterStage(0);
    // The top-right corner opens the pause popup.
    d.tap(300, 10);
    until("the popup", this::popupReady);
    int time = v.timeLeft;
    d.passes(40);
    // The popup freezes the clock for 40 passes.
    assertEquals("the clock runs under the popup", time, v.timeLeft);
    popup(0);
    until("play", () -> !v.menuOpen && state() == 20);
    // Back during play opens the same popup.
    d.back();
    popup(1);
    until("help", () -> v.screen == 50);
    d.tap(210, 415);
    until("play", () -> !v.menuOpen && state() == 20);
    d.back();
    popup(2);
    until("options", () -> state() == 4000 && v.optionsStep == 10);
    d.tap(280, 370);
    until("play", () -> !v.menuOpen && state() == 20);
    d.back();
    popup(3);
    until("the title menu", this::menuReady);
  }

  @Test
  public void optionsSaveAndRestore() throws Exception {
    assertTrue(v.soundEnabled);
    mainMenu(2);
    until("options", () -> state() == 4000 && v.optionsStep == 10);
    // (280, 200) turns sound off and (105, 200) turns it on.
    d.tap(280, 200);
    assertFalse(v.soundEnabled);
    AudioManager audio = (AudioManager) d.activity.getSystemService(Context.AUDIO_SERVICE);
    int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    // Dragging the slider from x 60 to 150 fills the bar up to about 150: yellow at 140, grey
    // track at 160.
    d.drag(60, 290, 150, 290);
    drawn("the volume bar", 140, 290, BAR_YELLOW);
    drawn("the slider's track", 160, 290, TRACK_GREY);
    int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    assertNotEquals("the volume bar did not move", before, volume);
    assertEquals(v.volumeSetting, volume);
    // (50, 370) keeps the changes and (280, 370) cancels them.
    d.tap(50, 370);
    until("the title menu", this::menuReady);
    // The `cfg` record holds sound in byte 0, which is 0 for off, and the volume in byte 2.
    byte[] cfg = new byte[3];
    assertTrue(ByteReader.openRecord("cfg"));
    ByteReader.readRecord(cfg, 3);
    assertEquals(0, cfg[0]);
    assertEquals(volume, cfg[2]);
    // Closing and reopening checks that sound stays off from the record, not from memory.
    d.close();
    open();
    assertFalse("sound came back on", v.soundEnabled);
    mainMenu(2);
    until("options", () -> state() == 4000 && v.optionsStep == 10);
    d.tap(105, 200);
    assertTrue(v.soundEnabled);
    d.tap(280, 370);
    until("the title menu", this::menuReady);
    assertFalse("cancel kept the change", v.soundEnabled);
  }

  @Test
  public void loadRestoresTheSave() throws Exception {
    toMap();
    enterStage(0);
    clearStage(14);
    save();
    d.close();
    open();
    mainMenu(1);
    until("the load prompt", () -> v.screen == 90 && v.loadStep == 20);
    // No returns to the title, and the second prompt's yes loads the save.
    d.tap(235, 350);
    until("the title menu", this::menuReady);
    mainMenu(1);
    until("the load prompt", () -> v.screen == 90 && v.loadStep == 20);
    d.tap(90, 350);
    until("the map", this::mapReady);
    assertEquals("the unlocked stages not restored", 2, v.unlockedCount);
    assertEquals("the cleared stage 1 not restored (stageCleared[1])", 1, v.stageCleared[1]);
  }

  @Test
  public void backAsksBeforeExit() throws Exception {
    // Cancel, then no, then yes. Yes must come last because it finishes the activity.
    for (int which : new int[] {DialogInterface.BUTTON_NEGATIVE, 0, DialogInterface.BUTTON_POSITIVE}) {
      ShadowAlertDialog.reset();
      d.back();
      until("the exit dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
      // The game is held at run mode 0 while the dialog is shown and goes back to 2 once it is
      // answered.
      assertEquals(0, v.runMode);
      d.answer(which);
      d.frames(1);
      if (which != DialogInterface.BUTTON_POSITIVE) {
        assertEquals(2, v.runMode);
        assertFalse(d.activity.isFinishing());
        // Selecting item 1 proves that touches work again, and the tap on item 0 restores the
        // selection that the next round starts from.
        d.tap(90, 200);
        assertEquals("no input after the dialog", 1, v.selectedItem);
        d.tap(90, 140);
      }
    }
    assertTrue("yes did not finish the activity", d.activity.isFinishing());
  }

  @Test
  public void lifecyclePauseStopsInput() throws Exception {
    d.pause();
    // Pausing sets run mode 0, in which the tap below must change nothing.
    assertEquals(0, v.runMode);
    d.tap(90, 320);
    d.passes(10);
    assertEquals("input taken while paused", 0, v.selectedItem);
    d.resume();
    assertEquals(2, v.runMode);
    d.tap(90, 320);
    assertEquals(3, v.selectedItem);
  }

  @Test
  public void adsFollowTheGame() throws Exception {
    AdManager ads = d.activity.adManager;
    mainMenu(1);
    until("the load prompt", () -> v.screen == 90 && v.loadStep == 20);
    until("the banner", () -> ads.bannerVisible && ads.bannerAd.getVisibility() == View.VISIBLE);
    // While the banner shows, the game's drawing starts below it.
    assertEquals(ads.bannerHeight, CanvasRenderer.topOffset);
    d.tap(235, 350);
    ConnectivityManager net = (ConnectivityManager) d.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Removing the active network makes the next banner hide and moves the drawing back up to the
    // top.
    shadowOf(net).setActiveNetworkInfo(null);
    mainMenu(1);
    until("the load prompt", () -> v.screen == 90 && v.loadStep == 20);
    until("the banner to hide", () -> !ads.bannerVisible && ads.bannerAd.getVisibility() == View.GONE);
    assertEquals(0, CanvasRenderer.topOffset);
    d.tap(235, 350);
    toMap();
    enterStage(0);
    // Entering a stage loads an interstitial.
    until("an interstitial", () -> ads.interstitial != null);
    InterstitialAd first = ads.interstitial;
    d.tap(300, 10);
    popup(3);
    toMap();
    enterStage(0);
    // Quitting to the title and entering again replaces the loaded interstitial, and play resumes
    // at run mode 2.
    assertNotSame("the interstitial was not shown", first, ads.interstitial);
    assertEquals(2, v.runMode);
  }
}
