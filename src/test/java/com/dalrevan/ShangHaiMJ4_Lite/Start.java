package com.dalrevan.ShangHaiMJ4_Lite;

import android.content.DialogInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game and plays a script (-Dscript=FILE), one word a line, through GameDriver. Words:
 * tap X Y, hold X Y N, drag X1 Y1 X2 Y2 (game coordinates, 320x480), back, pause, resume, wait N
 * (frames), shot NAME, and yes, no, cancel (answer the exit dialog).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h480dp-port-mdpi")
public class Start {
  @Test
  public void play() throws Exception {
    String script = System.getProperty("script");
    if (script == null) throw new IllegalArgumentException("give the script: -Dscript=FILE");
    GameDriver d = new GameDriver();
    for (String line : Files.readAllLines(Paths.get(script))) {
      String[] a = line.trim().split("\\s+");
      if (a[0].isEmpty() || a[0].startsWith("#")) continue;
      switch (a[0]) {
        case "tap": d.tap(num(a[1]), num(a[2])); break;
        case "hold": d.hold(num(a[1]), num(a[2]), num(a[3])); break;
        case "drag": d.drag(num(a[1]), num(a[2]), num(a[3]), num(a[4])); break;
        case "back": d.back(); break;
        case "pause": d.pause(); break;
        case "resume": d.resume(); break;
        case "yes": d.answer(DialogInterface.BUTTON_POSITIVE); break;
        case "no": d.answer(DialogInterface.BUTTON_NEGATIVE); break;
        case "cancel": d.answer(0); break;
        case "wait": d.frames(num(a[1])); break;
        case "shot": d.shot(a[1]); break;
        default: throw new IllegalArgumentException("unknown script word: " + line.trim());
      }
    }
    d.close();
  }

  private static int num(String s) {
    return Integer.parseInt(s);
  }
}
