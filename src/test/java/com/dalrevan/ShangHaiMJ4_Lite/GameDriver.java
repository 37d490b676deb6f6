package com.dalrevan.ShangHaiMJ4_Lite;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import app.engine.CanvasRenderer;
import app.engine.Clock;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The host's part of a run: builds the real ShangHaiMJ4, gives its game view the surface (which
 * starts the game's own loop thread), keeps the main looper going frame by frame and sends touches
 * and keys to the activity as a user would. Coordinates are the game's (320x480).
 */
final class GameDriver {
  final ActivityController<ShangHaiMJ4> controller;
  final ShangHaiMJ4 activity;
  final MahjongGameView view;
  private final Thread loop;
  private long downTime;
  private boolean destroyed;

  GameDriver() throws Exception {
    // On a device the destroyed activity kills its process; here statics live on. The buffer
    // canvases belong to the shadows Robolectric resets between tests, and the ad load guards
    // would block every later load, so they start afresh as in a new process.
    CanvasRenderer.bufferCanvas = CanvasRenderer.backCanvas = CanvasRenderer.surfaceCanvas = null;
    CanvasRenderer.bufferBitmap = CanvasRenderer.backBitmap = null;
    AdManager.bannerLoading = AdManager.interstitialLoading = false;
    controller = Robolectric.buildActivity(ShangHaiMJ4.class).setup();
    activity = controller.get();
    Field f = ShangHaiMJ4.class.getDeclaredField("gameView");
    f.setAccessible(true);
    view = (MahjongGameView) f.get(activity);
    SurfaceHolder holder = view.getHolder();
    int w = view.getWidth() > 0 ? view.getWidth() : 320;
    int h = view.getHeight() > 0 ? view.getHeight() : 480;
    view.surfaceCreated(holder);
    view.surfaceChanged(holder, PixelFormat.RGB_565, w, h);
    loop = MahjongGameView.loopThread;
  }

  /** Runs N frames of about 33 ms, keeping the main looper going. */
  void frames(int n) throws InterruptedException {
    for (int i = 0; i < n; i++) {
      Thread.sleep(33);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
    }
  }

  /** Pumps frames until the game loop has started N more passes (a whole pass has run after now). */
  void passes(int n) throws InterruptedException {
    for (int seen = 0, i = 0; seen < n; i++) {
      long t = Clock.currentTime;
      frames(1);
      if (Clock.currentTime != t) seen++;
      if (i > 600 || !loop.isAlive()) fail("the game loop " + (loop.isAlive() ? "stalled" : "died"));
    }
  }

  /** Pumps frames until cond holds; fails after maxFrames. */
  void waitUntil(String what, BooleanSupplier cond, int maxFrames) throws InterruptedException {
    for (int i = 0; !cond.getAsBoolean(); i++) {
      if (i >= maxFrames || !loop.isAlive()) {
        fail((loop.isAlive() ? "timed out waiting for " : "game loop died waiting for ") + what + " " + state());
      }
      frames(1);
    }
  }

  void waitUntil(BooleanSupplier cond, int maxFrames) throws InterruptedException {
    waitUntil("the condition", cond, maxFrames);
  }

  /** Touch down, held for N game passes, up; then a whole pass with no touch. */
  void hold(int x, int y, int n) throws InterruptedException {
    touch(MotionEvent.ACTION_DOWN, x, y);
    passes(n);
    touch(MotionEvent.ACTION_UP, x, y);
    passes(2);
  }

  void tap(int x, int y) throws InterruptedException {
    hold(x, y, 1);
  }

  /** Down at the first point, eight moves a game pass apart, up at the second point. */
  void drag(int x1, int y1, int x2, int y2) throws InterruptedException {
    touch(MotionEvent.ACTION_DOWN, x1, y1);
    for (int i = 1; i <= 8; i++) {
      passes(1);
      touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
    }
    passes(2);
    touch(MotionEvent.ACTION_UP, x2, y2);
    passes(2);
  }

  /** Sends a touch at game coordinates, turned into the screen position that maps back to them. */
  void touch(int action, int gx, int gy) {
    long now = SystemClock.uptimeMillis();
    if (action == MotionEvent.ACTION_DOWN) downTime = now;
    float x = screen(gx, CanvasRenderer.scaleX, 0);
    float y = screen(gy, CanvasRenderer.scaleY, CanvasRenderer.topOffset);
    MotionEvent e = MotionEvent.obtain(downTime, now, action, x, y, 0);
    activity.dispatchTouchEvent(e);
    e.recycle();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The least screen pixel s with (int) ((s - offset) * scale) >= g, as ShangHaiMJ4.onTouchEvent maps it. */
  private static int screen(int g, float scale, int offset) {
    int s = scale > 0 ? (int) Math.floor(g / scale) : g;
    while (s > 0 && (int) ((s - 1) * scale) >= g) s--;
    while ((int) (s * scale) < g) s++;
    return s + offset;
  }

  void back() {
    for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
      activity.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** The dialog on screen (the exit dialog), or null. */
  AlertDialog dialog() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  /**
   * Answers the dialog on screen as a user would: a tap on its button (DialogInterface's
   * BUTTON_POSITIVE or BUTTON_NEGATIVE), or with 0 Back on it, which cancels it.
   */
  void answer(int button) {
    AlertDialog dialog = dialog();
    if (dialog == null) fail("no dialog is showing " + state());
    if (button == 0) {
      dialog.cancel();
    } else {
      dialog.getButton(button).performClick();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  void pause() {
    controller.pause();
  }

  void resume() {
    controller.resume();
  }

  /** Taps the middle of the tile at layer, row, col, wherever the board is scrolled. */
  void tapTile(int layer, int row, int col) throws InterruptedException {
    tap(view.boardX + 27 * (col - 1) + 14 - 7 * layer, 35 * (row - 1) + 17 - 7 * layer);
  }

  String state() {
    return "(nextState=" + MahjongGameView.nextState + " screen=" + view.screen + " mapStep=" + view.mapStep
        + " stage=" + view.stageNumber + " tilesLeft=" + view.tileCount + " score=" + view.playerScore + ")";
  }

  void shot(String name) throws Exception {
    File dir = new File("target/play");
    dir.mkdirs();
    Bitmap copy = CanvasRenderer.bufferBitmap.copy(Bitmap.Config.ARGB_8888, false);
    try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
      copy.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("shot " + name + ": nextState=" + MahjongGameView.nextState + " screen=" + view.screen
        + " stage=" + view.stageNumber + " tilesLeft=" + view.tileCount + " score=" + view.playerScore
        + (dialog() != null ? " dialog=\"" + shadowOf(dialog()).getTitle() + "\"" : "")
        + " finishing=" + activity.isFinishing());
  }

  /** Pauses, stops and destroys the activity (once) and waits for the game loop to end. */
  void close() throws InterruptedException {
    if (!destroyed) {
      destroyed = true;
      controller.pause().stop().destroy();
    }
    loop.join(10000);
    assertFalse("the game loop is still running after destroy", loop.isAlive());
  }
}
