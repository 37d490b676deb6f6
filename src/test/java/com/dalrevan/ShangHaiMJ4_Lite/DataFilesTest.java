/*
 * Builds a misc.dat image in a little-endian buffer and feeds it to MiscTables.loadMiscData
 * through a ByteReader that returns those bytes, then loads the shipped data through the real
 * store. The other tests step ScriptDecoder over hand-written act.bin bytes, draw DialogueLine
 * pages into a recorder that logs each character, and run Animator kinds until update reports
 * done. Statics such as ScriptDecoder.actionData and the view size are saved and restored in
 * finally blocks because they outlive the test.
 */
package com.dalrevan.ShangHaiMJ4_Lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.engine.ByteReader;
import app.engine.CanvasRenderer;
import app.engine.Clock;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** misc.dat's sections, act.bin's opcodes, message paging and the screen transitions. */
@RunWith(RobolectricTestRunner.class)
public class DataFilesTest {

  /**
   * The anonymous reader ignores the requested name and hands back the same bytes for every
   * resource.
   */
  private static void load(byte[] file) {
    new MiscTables().loadMiscData(new ByteReader() {
      @Override
      public byte[] loadResource(String name) {
        return file;
      }
    });
  }

  /**
   * Reads the twenty static fields at call time, so it is called again after the shipped load to
   * see the arrays that load left.
   */
  private static byte[][][] byteTables() {
    return new byte[][][] {MiscTables.stageBoard0, MiscTables.stageBoard1, MiscTables.stageBoard2,
        MiscTables.stageBoard3, MiscTables.stageBoard4, MiscTables.stageBoard5, MiscTables.stageBoard6,
        MiscTables.stageBoard7, MiscTables.stageBoard8, MiscTables.stageBoard9, MiscTables.stageBoard10,
        MiscTables.stageBoard11, MiscTables.stageBoard12, MiscTables.stageBoard13,
        MiscTables.stageBoard14, MiscTables.stageBoard15, MiscTables.stageBoard16,
        MiscTables.stageBoard17, MiscTables.stageBoard18, MiscTables.stageBoard19};
  }

  @Test
  public void miscSectionsStopAtAWrongTagAndReadTheirOwnFields() {
    // The first 52 bytes hold 16-bit section offsets: slot k at byte 2k for byte tables 0..19,
    // then bytes 40, 42, 44, 46, 48 and 50 for the other sections.
    ByteBuffer b = ByteBuffer.allocate(2000).order(ByteOrder.LITTLE_ENDIAN);
    b.position(52);
    // Byte tables 0..19: count 3, tags 1, 1, then 2, which ends the section with row 2 null.
    for (int k = 0; k < 20; k++) {
      // The absolute putShort writes this table's offset into the header without moving the
      // position, so each section starts where the last one ended.
      b.putShort(2 * k, (short) b.position());
      b.putShort((short) 0x7F7F).put((byte) 3);
      for (int r = 0; r < 3; r++) {
        // Rows 0 and 1 carry tag 1 and row 2 carries tag 2, so reading stops at row 2 and leaves
        // it null while the array keeps the count's length of 3.
        b.putShort((short) (r < 2 ? 1 : 2));
        // Byte 11 is 200, which reads back as the signed byte -56 (200 - 256); the other bytes are
        // k*3+r+j, so byte 0 of table k row r is k*3+r and byte 10 is that plus 10.
        for (int j = 0; j < 12; j++) b.put((byte) (j == 11 ? 200 : k * 3 + r + j));
      }
    }
    // stageConfig: tag 2 with a 16-bit field 0 and one byte every two after it; then tag 1 stops.
    b.putShort(40, (short) b.position());
    // Count 2, tag 2, then the 16-bit 600 that becomes field 0 of row 0.
    b.putShort((short) 0).put((byte) 2).putShort((short) 2).putShort((short) 600);
    // Fields 1 to 11 are one byte each, each followed by a 0x55 byte that must be skipped; the
    // last is -2 to check a signed read, giving {600, 1..10, -2}.
    for (int j = 1; j <= 11; j++) b.put((byte) (j == 11 ? -2 : j)).put((byte) 0x55);
    // Tag 1 is not the tag this section reads, so row 1 stays null; the 24 zero bytes keep any
    // read inside the buffer.
    b.putShort((short) 1).put(new byte[24]);
    // values0: 20 ints from +5; hintSettings: shorts at +5, +7, +9.
    b.putShort(42, (short) b.position());
    b.put(new byte[] {0, 0, 20, 0x55, 0x55});
    // Twenty ints i*1000-5, so the first is -5 and checks the sign.
    for (int i = 0; i < 20; i++) b.putInt(i * 1000 - 5);
    b.putShort(44, (short) b.position());
    // Count 3 and two filler bytes, then the shorts 1, -1 and 300 at +5, +7 and +9.
    b.put(new byte[] {0, 0, 3, 0x55, 0x55}).putShort((short) 1).putShort((short) -1).putShort((short) 300);
    // intTable1: tag 30, bytes at +0, +2, +4, +6, +16 and shorts at +8..+14, +18; then tag 2.
    b.putShort(46, (short) b.position());
    b.putShort((short) 0).put((byte) 2).putShort((short) 30);
    // Four bytes at the even offsets +0 to +6 with 0x55 fillers between; -4 checks the sign.
    b.put(new byte[] {1, 0x55, 2, 0x55, 3, 0x55, -4, 0x55});
    b.putShort((short) 1000).putShort((short) -1000).putShort((short) 2).putShort((short) 3);
    // Byte 5 at +16 and short 700 at +18 finish row 0; then tag 2 starts row 1, which stops the
    // section and leaves it null.
    b.put(new byte[] {5, 0x55}).putShort((short) 700).putShort((short) 2).put(new byte[20]);
    b.putShort(48, (short) b.position());
    b.put(new byte[5]);
    for (int i = 0; i < 5; i++) b.putInt(500 - 100 * i);
    b.putShort(50, (short) b.position());
    b.put(new byte[5]);
    for (int i = 0; i < 5; i++) b.putInt(-i);
    load(b.array());

    byte[][][] tables = byteTables();
    for (int k = 0; k < 20; k++) {
      // Three comes from the count byte, although only two rows were read.
      assertEquals("table " + k + " is sized by its count", 3, tables[k].length);
      for (int r = 0; r < 2; r++) {
        assertEquals("table " + k + " row " + r, k * 3 + r, tables[k][r][0]);
        assertEquals(k * 3 + r + 10, tables[k][r][10]);
        assertEquals(-56, tables[k][r][11]);
      }
      assertNull("table " + k + ": a wrong tag stops the section", tables[k][2]);
    }
    assertEquals(2, MiscTables.stageConfig.length);
    assertArrayEquals(new int[] {600, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, -2}, MiscTables.stageConfig[0]);
    assertNull(MiscTables.stageConfig[1]);
    for (int i = 0; i < 20; i++) assertEquals(i * 1000 - 5, MiscTables.values0[i]);
    assertArrayEquals(new int[] {1, -1, 300}, MiscTables.hintSettings);
    assertArrayEquals(new int[] {1, 2, 3, -4, 1000, -1000, 2, 3, 5, 700}, MiscTables.intTable1[0]);
    assertNull(MiscTables.intTable1[1]);
    assertArrayEquals(new int[] {500, 400, 300, 200, 100}, MiscTables.defaultChartScores);
    assertArrayEquals(new int[] {0, -1, -2, -3, -4}, MiscTables.values3);

    // The shipped file: 20 boards of 50 full rows, and 20 stage rows with a time and a map node
    // among the six the map draws.
    ByteReader store = new ByteReader();
    // With a context, the real ByteReader loads the shipped misc.dat from the application's
    // resources.
    store.setContext(RuntimeEnvironment.getApplication());
    new MiscTables().loadMiscData(store);
    tables = byteTables();
    for (byte[][] t : tables) {
      assertEquals(50, t.length);
      for (byte[] row : t) assertEquals(12, row.length);
    }
    assertEquals(20, MiscTables.stageConfig.length);
    for (int[] stage : MiscTables.stageConfig) {
      assertTrue(stage[0] > 0);
      // Field 11 is the map node, one of the six the map draws.
      assertTrue(stage[11] >= 0 && stage[11] < 6);
    }
    assertEquals(5, MiscTables.defaultChartScores.length);
    assertEquals(5, MiscTables.values3.length);
  }

  @Test
  public void scriptOpcodesSetFramesHoldsAndBanks() {
    // Saved so the finally block can put the shipped data back for later tests.
    byte[] saved = ScriptDecoder.actionData;
    // One position with three banks at 10, 29 and 39.
    ScriptDecoder.actionData = new byte[] {1, 0, 0, 0, 6, 0, 25, 0, 35, 0,
        // bank 0: offsets -3, 5; image 254 width 100 height 10; hold 1; end frame; go to bank 1
        0x06, 0, -3, -1, 5, 0, 0x03, 0, -2, 100, 10, 0x05, 0, 1, 0x7F, 0, 0x70, 0, 1,
        // bank 1: hold 2; image 0x82 (width x3); loop end
        0x05, 0, 2, 0x03, 0, (byte) 0x82, 100, 10, 0x71, 0,
        // bank 2: frame 7; back to the block start
        0x04, 0, 7, 0x77, 0};
    try {
      ScriptDecoder d = new ScriptDecoder();
      ScriptState s = new ScriptState();
      assertTrue(d.step(s));
      assertEquals(10, s.base);
      assertEquals(-3, s.drawOffsetX);
      assertEquals(5, s.drawOffsetY);
      assertEquals("image read unsigned", 254, s.bitmapId);
      assertEquals(200, s.frameWidth);
      assertEquals(30, s.frameHeight);
      // The cursor counts from the bank base: the opcodes take 6 + 5 + 3 + 2 bytes, so 16 points
      // at the 0x70 that follows 0x7F.
      assertEquals("0x7F steps past itself", 16, s.cursor);
      assertEquals("hold count", 1, s.holdLeft);
      // With hold count 1, this step uses up a frame without reading, leaving the cursor at 16 and
      // flag bit 0 clear.
      d.step(s);
      assertEquals("a hold frame reads nothing", 16, s.cursor);
      assertEquals(0, s.flags & 1);
      d.step(s);
      assertEquals("0x70 switches bank", 1, s.bank);
      assertEquals(1, s.flags & 1);
      // Bank 1 starts at base 29 with the offsets reset; its hold (3 bytes) and image (5 bytes)
      // bring the cursor to 8, where 0x71 stays and sets the flag.
      d.step(s);
      assertEquals("the new bank starts afresh", 29, s.base);
      assertEquals(0, s.drawOffsetX);
      assertEquals(0x82, s.bitmapId);
      assertEquals(300, s.frameWidth);
      assertEquals("0x71 waits at itself", 8, s.cursor);
      assertEquals(1, s.flags);
      // The flag is cleared by hand: the next two steps are the hold of 2 and leave it 0, and the
      // third reaches 0x71 again.
      s.flags = 0;
      d.step(s);
      d.step(s);
      assertEquals("held for the count", 0, s.flags);
      d.step(s);
      assertEquals(1, s.flags);
      // Bank 2 is chosen directly: from base 39, opcode 0x04 sets frame 7, and 0x77 sends the
      // cursor back to 0.
      s.bank = 2;
      d.step(s);
      assertEquals(39, s.base);
      assertEquals(7, s.frameNumber);
      assertEquals("0x77 rewinds", 0, s.cursor);
    } finally {
      ScriptDecoder.actionData = saved;
    }
  }

  /** Records each drawn character as "c@x,y" and its colour; images are left out. */
  private static class CharRecorder extends CanvasRenderer {
    /**
     * Each entry is the character and its x,y; colours is a parallel list with one colour per
     * character.
     */
    final List<String> chars = new ArrayList<>();
    final List<Integer> colours = new ArrayList<>();

    @Override
    public void drawImage(app.engine.Bitmap2 img, int sx, int sy, int w, int h, int x, int y, int f) {}

    @Override
    public void drawOutlinedChar(char c, int x, int y, int color, int lineColor, int mode) {
      chars.add(c + "@" + x + "," + y);
      colours.add(color);
    }

    /**
     * Clears both lists after joining the first character of each entry, so every check sees only
     * what the following draws produced.
     */
    String text() {
      StringBuilder s = new StringBuilder();
      for (String c : chars) s.append(c.charAt(0));
      chars.clear();
      colours.clear();
      return s.toString();
    }
  }

  @Test
  public void dialogueBreaksLinesAndPagesAndSetsColours() {
    MahjongGameView.appContext = RuntimeEnvironment.getApplication();
    CharRecorder r = new CharRecorder();
    r.configure(320, 480, 320, 480, true);
    // With a text height of 20, lines come out 21 apart, as the X@0,21 check below shows.
    CanvasRenderer.textHeight = 20;
    DialogueLine.canvas = r;
    DialogueLine.bitmaps = new BitmapBank();
    DialogueLine.clock = new Clock();
    DialogueLine.keys = new ByteReader();
    DialogueLine d = new DialogueLine();
    d.clear();
    // msg1.bin entry 3: "All stages clear!%NWell played.%NThank you for%Nplaying!" in a box 70
    // high: three lines of 21 fit, so the page ends at the third %N.
    d.setup(3, 0, 0, 0, 0, 0, 240, 70, 0L, 0, 0);
    d.draw();
    assertEquals("All stages clear!Well played.Thank you for", r.text());
    // The output of a second draw of the same page is thrown away, so the key checks below see
    // only the draws that follow.
    d.draw();
    r.text();
    DialogueLine.keys.updateKey(0, 9, true);
    d.updateFlags();
    d.draw();
    assertEquals("a page waits for a held key, not a press",
        "All stages clear!Well played.Thank you for", r.text());
    // A fresh ByteReader drops key 9 before key 12 is set, and with key 12 the page turns.
    DialogueLine.keys = new ByteReader();
    DialogueLine.keys.updateKey(0, 12, true);
    d.updateFlags();
    d.draw();
    // The new page starts again at 0,0; the recorder logs x moving one per character.
    assertEquals("[p@0,0, l@1,0]", r.chars.subList(0, 2).toString());
    assertEquals("playing!", r.text());

    DialogueLine.keys = new ByteReader();
    r.text();
    d.setup(3, 0, 0, 0, 0, 0, 240, 70, 0L, 0, 0);
    // Replacing the text after setup: %C2 changes the colour from C on, %Q moves X to the next
    // line at y 21, and %P ends the first page after X.
    d.text = "AB%C2CD%QX%PEF";
    d.draw();
    assertEquals("[A@0,0, B@1,0, C@2,0, D@3,0, X@0,21]", r.chars.toString());
    assertEquals("%C2 colours what follows", List.of(0, 0, 15728640, 15728640, 15728640), r.colours);
    r.text();
    d.updateFlags();
    d.draw();
    assertEquals("ABCDX", r.text());
    // With key 23 set, the next draw shows the page after %P; one more updateFlags with the key
    // still set closes the dialogue.
    DialogueLine.keys.updateKey(0, 23, true);
    d.updateFlags();
    d.draw();
    assertEquals("after %P the next page", "EF", r.text());
    assertFalse(d.isFinished());
    d.updateFlags();
    d.draw();
    assertTrue("a held key closes the last page", d.isFinished());

    DialogueLine.keys = new ByteReader();
    d.setup(3, 0, 0, 0, 0, 0, 240, 70, 0L, 0, 0);
    // The unknown code %x is dropped along with its letter, leaving 56.
    d.text = "5%x6";
    d.draw();
    assertEquals("an unknown code is skipped", "56", r.text());
    d.setup(5 << 8, 0, 0, 0, 0, 0, 240, 70, 0L, 0, 0);
    d.draw();
    assertEquals("a message file that is not there shows nothing", "", r.text());
  }

  private static final class BarRecorder extends CanvasRenderer {
    /**
     * Stays -1 until fillRect is called, then keeps the height of the last bar drawn.
     */
    int lastHeight = -1;

    @Override
    public void fillRect(int x, int y, int w, int h, int colour) {
      lastHeight = h;
    }
  }

  @Test
  public void transitionKinds5To8FinishAfterTheShutterEnds() {
    // The view size is static, so it is saved here and restored in the finally block.
    int w = CanvasRenderer.viewWidth, h = CanvasRenderer.viewHeight;
    CanvasRenderer.viewWidth = 320;
    CanvasRenderer.viewHeight = 480;
    BarRecorder r = new BarRecorder();
    Animator.display = r;
    try {
      for (int kind = 5; kind <= 8; kind++) {
        Animator a = new Animator();
        a.setKind(kind);
        int frames = 0;
        boolean done = false;
        // Each frame draws before it updates; the 100-frame cap keeps a kind that never finishes
        // from looping forever.
        while (!done && frames++ < 100) {
          a.draw();
          done = a.update();
        }
        assertTrue("kind " + kind + " finishes", done);
        assertTrue("kind " + kind + " takes several frames", frames > 5);
        // At 480 high, kind 7 ends with a bar height of 0 and kinds 5, 6 and 8 with 243.
        assertEquals("kind " + kind + " ends fully " + (kind == 7 ? "open" : "closed"),
            kind == 7 ? 0 : 243, r.lastHeight);
        assertTrue("and stays finished", a.update());
      }
      // kinds 1 to 4 step by 8 even after a kind 14 slide: a row widens on the second update
      Animator a = new Animator();
      // Setting kind 14 first leaves that kind's state behind, so the steps below check that kind
      // 1 does not take it over.
      a.setKind(14);
      a.setKind(1);
      a.update();
      assertEquals(1, a.offsets[0]);
      a.update();
      assertEquals(2, a.offsets[0]);
    } finally {
      CanvasRenderer.viewWidth = w;
      CanvasRenderer.viewHeight = h;
    }
  }
}
