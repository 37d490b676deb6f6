package app.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ByteReader's touch buttons, numbers and records; CanvasRenderer's clipping and word wrap. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

  /** One game frame as GameLoopThread runs it: the code whose slot reads state 2, or 0. */
  private static int frame(ByteReader b) {
    b.beginFrame();
    int edge = 0;
    for (int slot = 7; slot <= 23; slot++) {
      b.updateKey(0, slot, false);
      if (b.isPressed(slot)) edge = slot;
    }
    return edge;
  }

  private static int tap(ByteReader b, int x, int y) {
    b.onPress(x, y);
    b.update();
    b.onRelease();
    b.update();
    int code = frame(b);
    frame(b);
    return code;
  }

  @Test
  public void touchRectanglesAreCentredAndGiveOneEdgePerPress() {
    ByteReader b = new ByteReader();
    b.setCodes(new int[] {12, 10, 7});
    // Slot 0 is a rectangle at 20,20 that carries no code; slot 1 (code 12) is centred on
    // 100,100 and 40x20; slot 2 (code 10) on 200,100; slot 3 has no size.
    b.setTouchRects(new int[] {20, 100, 200, 50, 0, 0, 0, 0, 0, 0},
        new int[] {20, 100, 100, 300, 0, 0, 0, 0, 0, 0},
        new int[] {30, 40, 40, 0, 0, 0, 0, 0, 0, 0},
        new int[] {30, 20, 20, 50, 0, 0, 0, 0, 0, 0});
    assertEquals("centre of slot 1 gives its code, codes[0]", 12, tap(b, 100, 100));
    assertEquals("slot 2 carries codes[1]", 10, tap(b, 200, 100));
    assertEquals("top-left corner is inside", 12, tap(b, 80, 90));
    assertEquals("last pixel is inside", 12, tap(b, 119, 109));
    assertEquals("right edge x+w/2 is outside", 0, tap(b, 120, 100));
    assertEquals("left of x-w/2 is outside", 0, tap(b, 79, 100));
    assertEquals("below y+h/2 is outside", 0, tap(b, 100, 110));
    assertEquals("slot 0 never has a code", 0, tap(b, 20, 20));
    assertEquals("a rectangle without size takes no hit", 0, tap(b, 50, 300));

    // A press held over frames: state 2 on its first frame only, then 1, then 0 after release.
    b.onPress(200, 100);
    b.update();
    assertEquals(10, frame(b));
    assertEquals(0, frame(b));
    assertTrue("still held", b.isHeld(10));
    assertTrue(b.hasKeyState(10, 1));
    b.onRelease();
    b.update();
    frame(b);
    assertFalse("released", b.isHeld(10));

    // inRect is the corner form x1 <= x < x2, y1 <= y < y2 on the last point, kept after release.
    b.onPress(10, 20);
    b.onRelease();
    assertTrue(b.inRect(10, 20, 11, 21));
    assertFalse("x2 is exclusive", b.inRect(0, 0, 10, 30));
    assertFalse("y2 is exclusive", b.inRect(0, 0, 30, 20));
    assertFalse(b.inRect(11, 0, 30, 30));
  }

  @Test
  public void numbersAreLittleEndianAndRecordsKeepBuffersWhenMissing() {
    byte[] b = new byte[8];
    ByteReader.writeInt(0x12345678, b, 1);
    assertArrayEquals(new byte[] {0, 0x78, 0x56, 0x34, 0x12, 0, 0, 0}, b);
    assertEquals(0x12345678, ByteReader.readInt(b, 1));
    ByteReader.writeInt(-2, b, 4);
    assertEquals(-2, ByteReader.readInt(b, 4));
    assertEquals(0x1234, ByteReader.readShort(new byte[] {0x34, 0x12}, 0));
    assertEquals("signed", -2, ByteReader.readShort(new byte[] {(byte) 0xFE, (byte) 0xFF}, 0));
    assertEquals("low byte unsigned", 200, ByteReader.readShort(new byte[] {(byte) 200, 0}, 0));
    assertEquals(0xC8, ByteReader.readInt(new byte[] {(byte) 0xC8, 0, 0, 0}, 0));

    new ByteReader().setContext(RuntimeEnvironment.getApplication());
    byte[] buf = new byte[6];
    Arrays.fill(buf, (byte) 7);
    assertFalse(ByteReader.openRecord("rec"));
    ByteReader.readRecord(buf, buf.length);
    assertArrayEquals("a missing record leaves the buffer", new byte[] {7, 7, 7, 7, 7, 7}, buf);
    ByteReader.writeBytes(new byte[] {1, 2, 3, 4}, 3);
    assertTrue(ByteReader.openRecord("rec"));
    assertEquals("only len bytes are stored", 3, ByteReader.readRecord(buf, buf.length));
    assertArrayEquals(new byte[] {1, 2, 3, 7, 7, 7}, buf);
    assertEquals("at most len bytes are read", 2, ByteReader.readRecord(buf = new byte[4], 2));
    assertArrayEquals(new byte[] {1, 2, 0, 0}, buf);
    ByteReader.writeBytes(new byte[] {9}, 1);
    assertEquals("a write replaces the record", 1, ByteReader.readRecord(new byte[8], 8));
    assertFalse("records are per name", ByteReader.openRecord("other"));
  }

  /** Records each bitmap draw as "src dst translate", and the last scale. */
  private static class RecordingCanvas extends Canvas {
    final List<String> draws = new ArrayList<>();
    float tx, ty, sx;

    @Override
    public void scale(float sx, float sy) {
      this.sx = sx;
    }

    @Override
    public void translate(float dx, float dy) {
      tx = dx;
      ty = dy;
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
      draws.add(src.toShortString() + " " + dst.toShortString() + " " + (int) tx + "," + (int) ty);
    }
  }

  @Test
  public void drawImageClampsTheSourceToTheImageAndSkipsOffBuffer() {
    CanvasRenderer r = new CanvasRenderer();
    r.configure(320, 480, 320, 480, true);
    Canvas saved = CanvasRenderer.bufferCanvas;
    RecordingCanvas c = new RecordingCanvas();
    CanvasRenderer.bufferCanvas = c;
    CanvasRenderer.drawFlags = 0;
    try {
      Bitmap2 img = new Bitmap2(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
      r.drawImage(img, 90, 0, 20, 50, 10, 20, 0);
      assertEquals("[90,0][100,50] [0,0][10,50] 10,20", c.draws.get(0));
      r.drawImage(img, -5, 40, 30, 20, 0, 0, 0);
      assertEquals("negative x and overlong height", "[0,40][30,50] [0,0][30,10] 0,0", c.draws.get(1));
      r.drawImage(img, 0, 0, 150, 80, 0, 0, 0);
      assertEquals("no wider than the image", "[0,0][100,50] [0,0][100,50] 0,0", c.draws.get(2));
      r.drawSprite(img, 3, 20, 50, 5, 6, 0);
      assertEquals("frame 3 of width 20", "[60,0][80,50] [0,0][20,50] 5,6", c.draws.get(3));
      int n = c.draws.size();
      r.drawImage(img, 0, 0, 20, 20, 320, 0, 0);
      r.drawImage(img, 0, 0, 20, 20, 0, 480, 0);
      r.drawImage(img, 0, 0, 20, 20, -20, 0, 0);
      r.drawImage(img, 0, 0, 20, 20, 0, -20, 0);
      assertEquals("rectangles wholly off the buffer are skipped", n, c.draws.size());
      r.drawImage(img, 0, 0, 20, 20, -19, -19, 0);
      assertEquals("one pixel on the buffer is drawn", n + 1, c.draws.size());
      // scaled by 2 about its centre: x 50 and width 20 move left by 10, once offset by 5
      CanvasRenderer.offsetX = 5;
      r.drawScaledAt(img, 0, 0, 20, 20, 50, 60, 2, 2);
      assertEquals("[0,0][20,20] [0,0][20,20] 45,50", c.draws.get(n + 1));
      assertEquals(2, c.sx, 0);
      CanvasRenderer.offsetX = 0;
      CanvasRenderer.effectScaleX = CanvasRenderer.effectScaleY = 2;
      r.drawImage(img, 0, 0, 20, 20, 50, 60, 256 | 1);
      assertEquals("flipped, the same place", "[0,0][20,20] [-20,0][0,20] 40,50", c.draws.get(n + 2));
      assertEquals(-2, c.sx, 0);
    } finally {
      CanvasRenderer.bufferCanvas = saved;
      CanvasRenderer.offsetX = 0;
      CanvasRenderer.effectScaleX = CanvasRenderer.effectScaleY = 1;
    }
  }

  @Test
  public void beginDrawGivesNothingWhenTheSurfaceWillNotLock() {
    CanvasRenderer r = new CanvasRenderer();
    r.configure(320, 480, 320, 480, true);
    Canvas surface = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
    int[] locks = {0};
    SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
        new Class<?>[] {SurfaceHolder.class}, (p, m, a) -> {
          if (m.getName().equals("lockCanvas") && locks[0]++ > 0) throw new IllegalStateException("lost");
          return m.getName().equals("lockCanvas") ? surface : null;
        });
    assertSame(surface, r.beginDraw(holder));
    r.present();
    assertNull("the posted canvas came back", r.beginDraw(holder));
  }

  /** Records each drawn line as "text@x,y". */
  private static class LineRecorder extends CanvasRenderer {
    final List<String> lines = new ArrayList<>();

    @Override
    public void drawString(String str, int offset, int len, int x, int y) {
      lines.add(str.substring(offset, offset + len) + "@" + x + "," + y);
    }
  }

  @Test
  public void drawWrappedTextSplitsAtPercentQAndWrapsLongLines() {
    LineRecorder r = new LineRecorder();
    r.configure(320, 480, 320, 480, true);
    int savedWidth = CanvasRenderer.charWidth;
    CanvasRenderer.charWidth = 10;
    CanvasRenderer.lineOffset = 0;
    CanvasRenderer.outlineStyle = 0;
    // Width 100 takes 9 characters of 10 pixels; the 11-character line wraps after 9, and the
    // empty line between %Q%Q takes a row but draws nothing.
    String s = "ABC%QDEFGHIJKLMN%Q%QXY";
    try {
      assertEquals(4, r.drawWrappedText(s, 20, 0, 100, 0, 10, 480, 0, 0, 0, 0));
      assertEquals(Arrays.asList("ABC@0,0", "DEFGHIJKL@0,20", "MN@0,40", "XY@0,80"), r.lines);
      r.lines.clear();
      assertEquals("two lines skipped", 2, r.drawWrappedText(s, 20, 0, 100, 2, 10, 480, 0, 0, 0, 0));
      assertEquals(Arrays.asList("MN@0,0", "XY@0,40"), r.lines);
      r.lines.clear();
      assertEquals("display count", 2, r.drawWrappedText(s, 20, 0, 100, 0, 2, 480, 5, 7, 0, 0));
      assertEquals(Arrays.asList("ABC@5,7", "DEFGHIJKL@5,27"), r.lines);
      r.lines.clear();
      // Lines are drawn only while y < height + 2 * spacing: 20 + 40 keeps y 0, 20 and 40.
      assertEquals(3, r.drawWrappedText(s, 20, 0, 100, 0, 10, 20, 0, 0, 0, 0));
      assertEquals(Arrays.asList("ABC@0,0", "DEFGHIJKL@0,20", "MN@0,40"), r.lines);
      r.lines.clear();
      r.drawWrappedText("ABC", 20, 0, 100, 0, 10, 480, 0, 0, 0, 1);
      assertEquals("centred", "ABC@" + ((100 - r.measureTextWidth("ABC")) >> 1) + ",0", r.lines.get(0));
      r.lines.clear();
      // a line ending in a lone % that just overflows width 95
      r.drawWrappedText("ABCDEFGHI%", 20, 0, 95, 0, 10, 480, 0, 0, 0, 0);
      assertEquals("ABCDEFGHI@0,0", r.lines.get(0));
    } finally {
      CanvasRenderer.charWidth = savedWidth;
    }
  }
}
