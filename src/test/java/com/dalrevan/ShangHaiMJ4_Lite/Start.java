package com.dalrevan.ShangHaiMJ4_Lite;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import app.engine.CanvasRenderer;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game and plays a script (-Dscript=FILE). It does the host's part only: the activity's
 * lifecycle, the game view's surface, the main looper, touches and keys. Words: tap X Y, hold X Y N,
 * drag X1 Y1 X2 Y2 (game coordinates, 320x480), back, pause, resume, wait N (frames), shot NAME.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-port-mdpi")
public class Start {
  private ActivityController<ShangHaiMJ4> controller;
  private ShangHaiMJ4 activity;
  private MahjongGameView view;
  private long downTime;

  @Test
  public void play() throws Exception {
    String script = System.getProperty("script");
    if (script == null) throw new IllegalArgumentException("give the script: -Dscript=FILE");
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
    for (String line : Files.readAllLines(Paths.get(script))) {
      String[] a = line.trim().split("\\s+");
      if (a[0].isEmpty() || a[0].startsWith("#")) continue;
      run(a);
    }
    controller.pause().stop().destroy();
  }

  private void run(String[] a) throws Exception {
    switch (a[0]) {
      case "tap": touch(MotionEvent.ACTION_DOWN, a[1], a[2]); frames(1); touch(MotionEvent.ACTION_UP, a[1], a[2]); break;
      case "hold": touch(MotionEvent.ACTION_DOWN, a[1], a[2]); frames(Integer.parseInt(a[3])); touch(MotionEvent.ACTION_UP, a[1], a[2]); break;
      case "drag": drag(num(a[1]), num(a[2]), num(a[3]), num(a[4])); break;
      case "back": key(KeyEvent.ACTION_DOWN); key(KeyEvent.ACTION_UP); break;
      case "pause": controller.pause(); break;
      case "resume": controller.resume(); break;
      case "wait": frames(Integer.parseInt(a[1])); break;
      case "shot": shot(a[1]); break;
      default: throw new IllegalArgumentException("unknown script word: " + String.join(" ", a));
    }
  }

  private static int num(String s) {
    return Integer.parseInt(s);
  }

  /** Runs N frames of about 33 ms, keeping the main looper going. */
  private void frames(int n) throws InterruptedException {
    for (int i = 0; i < n; i++) {
      Thread.sleep(33);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
    }
  }

  private void drag(int x1, int y1, int x2, int y2) throws InterruptedException {
    touch(MotionEvent.ACTION_DOWN, x1, y1);
    for (int i = 1; i <= 8; i++) {
      frames(1);
      touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
    }
    frames(1);
    touch(MotionEvent.ACTION_UP, x2, y2);
  }

  private void touch(int action, String x, String y) {
    touch(action, num(x), num(y));
  }

  /** Sends a touch at game coordinates, turned into the screen position that maps back to them. */
  private void touch(int action, int gx, int gy) {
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

  private void key(int action) {
    activity.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void shot(String name) throws Exception {
    File dir = new File("target/play");
    dir.mkdirs();
    Bitmap copy = CanvasRenderer.bufferBitmap.copy(Bitmap.Config.ARGB_8888, false);
    try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
      copy.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("shot " + name + ": nextState=" + MahjongGameView.nextState + " screen=" + view.screen
        + " stage=" + view.cellIndex + " tilesLeft=" + view.tileCount + " score=" + view.baseBonus);
  }
}
