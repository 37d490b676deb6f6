package colors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.R.attr;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.TypedValue;
import android.util.Xml;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/** A selector's items become a ColorStateList with the right colour for each state. */
@RunWith(RobolectricTestRunner.class)
public class ColorStateListParserTest {
  private static final String ANDROID = "http://schemas.android.com/apk/res/android";

  private static XmlPullParser parse(String xml) throws Exception {
    XmlPullParser p = Xml.newPullParser();
    p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
    p.setInput(new StringReader(xml));
    return p;
  }

  /**
   * Encodes the XML string the way aapt compiles a resource, since Resources.obtainAttributes
   * reads attributes only from a compiled parser (a parser from Xml.newPullParser is refused
   * with a ClassCastException, on Android as here). The compiled parser is also the AttributeSet.
   */
  private static XmlResourceParser compile(Resources res, String xml) throws Exception {
    // Attribute names lead the string pool, in the order of the resource map; other strings follow.
    List<String> pool = new ArrayList<>();
    Map<Integer, Integer> attrIndex = new LinkedHashMap<>();
    Map<String, Integer> strIndex = new HashMap<>();
    Function<String, Integer> str = t -> strIndex.computeIfAbsent(t, k -> {
      pool.add(k);
      return pool.size() - 1;
    });
    ByteBuffer nodes = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
    for (int pass = 0; pass < 2; pass++) {
      XmlPullParser p = parse(xml);
      for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
        if (e == XmlPullParser.END_TAG && pass == 1) {
          nodes.putShort((short) 0x0103).putShort((short) 16).putInt(24).putInt(1).putInt(-1)
              .putInt(-1).putInt(str.apply(p.getName()));
        }
        if (e != XmlPullParser.START_TAG) continue;
        List<int[]> attrs = new ArrayList<>();
        for (int i = 0; i < p.getAttributeCount(); i++) {
          String name = p.getAttributeName(i);
          int id = res.getIdentifier(name, "attr",
              ANDROID.equals(p.getAttributeNamespace(i)) ? "android" : "com.dalrevan.ShangHaiMJ4_Lite");
          if (pass == 0) {
            attrIndex.computeIfAbsent(id, k -> {
              pool.add(name);
              return pool.size() - 1;
            });
            continue;
          }
          String v = p.getAttributeValue(i);
          int type = TypedValue.TYPE_FLOAT;
          int data;
          if (v.equals("true") || v.equals("false")) {
            type = TypedValue.TYPE_INT_BOOLEAN;
            data = v.equals("true") ? -1 : 0;
          } else if (v.startsWith("#")) {
            type = v.length() == 9 ? TypedValue.TYPE_INT_COLOR_ARGB8 : TypedValue.TYPE_INT_COLOR_RGB8;
            data = (int) (Long.parseLong(v.substring(1), 16) | (v.length() == 9 ? 0 : 0xFF000000L));
          } else {
            data = Float.floatToIntBits(Float.parseFloat(v));
          }
          attrs.add(new int[] {id, str.apply(p.getAttributeNamespace(i)), attrIndex.get(id), type, data});
        }
        if (pass == 0) continue;
        attrs.sort((x, y) -> Integer.compare(x[0], y[0]));
        nodes.putShort((short) 0x0102).putShort((short) 16).putInt(36 + 20 * attrs.size()).putInt(1)
            .putInt(-1).putInt(-1).putInt(str.apply(p.getName())).putShort((short) 20)
            .putShort((short) 20).putShort((short) attrs.size()).putShort((short) 0)
            .putShort((short) 0).putShort((short) 0);
        for (int[] a : attrs) {
          nodes.putInt(a[1]).putInt(a[2]).putInt(-1).putShort((short) 8).put((byte) 0)
              .put((byte) a[3]).putInt(a[4]);
        }
      }
    }
    ByteBuffer strings = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
    int[] offsets = new int[pool.size()];
    for (int i = 0; i < pool.size(); i++) {
      offsets[i] = strings.position();
      byte[] b = pool.get(i).getBytes(StandardCharsets.UTF_8);
      strings.put((byte) pool.get(i).length()).put((byte) b.length).put(b).put((byte) 0);
    }
    while (strings.position() % 4 != 0) strings.put((byte) 0);
    int poolSize = 28 + 4 * pool.size() + strings.position();
    int mapSize = 8 + 4 * attrIndex.size();
    int total = 8 + poolSize + mapSize + nodes.position();
    ByteBuffer out = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
    out.putShort((short) 3).putShort((short) 8).putInt(total);
    out.putShort((short) 1).putShort((short) 28).putInt(poolSize).putInt(pool.size()).putInt(0)
        .putInt(0x100).putInt(28 + 4 * pool.size()).putInt(0);
    for (int o : offsets) out.putInt(o);
    out.put(strings.array(), 0, strings.position());
    out.putShort((short) 0x0180).putShort((short) 8).putInt(mapSize);
    for (int id : attrIndex.keySet()) out.putInt(id);
    out.put(nodes.array(), 0, nodes.position());
    Class<?> block = Class.forName("android.content.res.XmlBlock");
    Constructor<?> c = block.getDeclaredConstructor(byte[].class);
    c.setAccessible(true);
    java.lang.reflect.Method newParser = block.getDeclaredMethod("newParser");
    newParser.setAccessible(true);
    return (XmlResourceParser) newParser.invoke(c.newInstance((Object) out.array()));
  }

  @Test
  public void selectorItemsGiveColoursPerStateInOrder() throws Exception {
    String xml = "<selector xmlns:android='" + ANDROID + "'"
        + " xmlns:app='http://schemas.android.com/apk/res-auto'>"
        + "<item android:state_pressed='true' android:color='#ff0000'/>"
        + "<item android:state_enabled='false' android:color='#80112233'/>"
        + "<item android:state_checked='true' android:alpha='0.5' android:color='#0000ff'/>"
        + "<item android:state_selected='true' app:alpha='0.25' android:color='#00ff00'/>"
        + "<item android:state_focused='true' app:alpha='0.25' android:alpha='1.0' android:color='#00ff00'/>"
        + "<item android:state_activated='true'/>"
        + "<item android:color='#102030'><item android:color='#405060'/></item>"
        + "</selector>";
    Resources res = RuntimeEnvironment.getApplication().getResources();
    for (Resources.Theme theme : new Resources.Theme[] {null, res.newTheme()}) {
      XmlResourceParser p = compile(res, xml);
      while (p.next() != XmlPullParser.START_TAG) {}
      ColorStateList c = ColorStateListParser.createFromXml(res, p, p, theme);
      assertArrayEquals("one spec per direct item, in order; false states negative",
          new int[][] {{attr.state_pressed}, {-attr.state_enabled}, {attr.state_checked},
              {attr.state_selected}, {attr.state_focused}, {attr.state_activated}, {}},
          c.getStates());
      // alpha 0.5 gives 0x80, app:alpha 0.25 gives 0x40 unless android:alpha is also set, an
      // item without a colour gets magenta, and the nested item is not read.
      assertArrayEquals(new int[] {0xFFFF0000, 0x80112233, 0x800000FF, 0x4000FF00, 0xFF00FF00,
          0xFFFF00FF, 0xFF102030}, c.getColors());
      assertEquals("first match wins", 0xFFFF0000,
          c.getColorForState(new int[] {attr.state_pressed, attr.state_checked}, 0));
      assertEquals(0x80112233, c.getColorForState(new int[] {attr.state_checked}, 0));
      assertEquals(0x800000FF,
          c.getColorForState(new int[] {attr.state_enabled, attr.state_checked}, 0));
      assertEquals(0xFF102030, c.getColorForState(new int[] {attr.state_enabled}, 0));
    }
  }
}
