/*
 * Builds a ColorStateList from a "selector" element whose "item" children each give a colour, an
 * optional alpha factor and boolean state attributes. Parsing reads the pull parser forward until
 * the selector's closing tag or the end of the document, appending each item's final colour and
 * state spec to two parallel growable arrays. These are then copied into arrays of exactly the
 * item count, in document order, which is the order ColorStateList checks states in. Any other
 * root tag raises XmlPullParserException.
 */
package colors;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.StateSet;

import com.dalrevan.ShangHaiMJ4_Lite.R;

import java.io.IOException;

import res.StyleableAttrs;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ColorStateListParser {

    public static ColorStateList createFromXml(Resources resources, XmlPullParser parser, AttributeSet set, Resources.Theme theme)
            throws IOException, XmlPullParserException {
        TypedArray typedArray;
        String tag = parser.getName();
        if (tag.equals("selector")) {
            // Items count only one level below the selector; deeper start tags are passed over.
            int itemDepth = parser.getDepth() + 1;
            int[][] stateSpecLists = new int[20][];
            int[] colorArray = new int[20];
            int count = 0;
            while (true) {
                int parserElementType = parser.next();
                if (parserElementType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                int depth = parser.getDepth();
                // An end tag shallower than the items closes the selector.
                if (depth < itemDepth && parserElementType == XmlPullParser.END_TAG) {
                    break;
                }
                if (parserElementType == XmlPullParser.START_TAG && depth <= itemDepth && parser.getName().equals("item")) {
                    // Without a theme the attributes are read plainly, with no theme attribute
                    // lookup.
                    if (theme == null) {
                        typedArray = resources.obtainAttributes(set, StyleableAttrs.itemAttrs);
                    } else {
                        typedArray = theme.obtainStyledAttributes(set, StyleableAttrs.itemAttrs, 0, 0);
                    }
                    // A missing colour gives magenta; the alpha factor comes from index 1 if
                    // present, else index 2, else 1.0.
                    int baseColor = typedArray.getColor(0, Color.MAGENTA);
                    float alpha = 1.0f;
                    if (typedArray.hasValue(1)) {
                        alpha = typedArray.getFloat(1, 1.0f);
                    } else if (typedArray.hasValue(2)) {
                        alpha = typedArray.getFloat(2, 1.0f);
                    }
                    // Recycling is safe here because every value needed has been read.
                    typedArray.recycle();
                    int j = 0;
                    int numAttrs = set.getAttributeCount();
                    int[] stateSpec = new int[numAttrs];
                    // Every attribute except the colour and the alpha ones becomes a state: its
                    // resource id when true, the negated id when false.
                    for (int i = 0; i < numAttrs; i++) {
                        int attr = set.getAttributeNameResource(i);
                        // skip android:color, android:alpha and the app's alpha attribute
                        if (attr != android.R.attr.color && attr != android.R.attr.alpha && attr != R.attr.alpha) {
                            int stateBit = set.getAttributeBooleanValue(i, false) ? attr : -attr;
                            stateSpec[j++] = stateBit;
                        }
                    }
                    // Trims the spec to the j states actually written.
                    int[] stateSpecs = StateSet.trimStateSet(stateSpec, j);
                    // The factor multiplies the colour's own alpha: 0x80FF0000 with 0.5 gives
                    // alpha round(128 × 0.5) = 64, so 0x40FF0000.
                    int color = (Math.round(Color.alpha(baseColor) * alpha) << 24) | (baseColor & 16777215);
                    int totalCount = count + 1;
                    // Arrays start at 20 slots and double when full, so the 21st item grows them
                    // to 40.
                    if (totalCount > colorArray.length) {
                        int[] tempColors = new int[count <= 4 ? 8 : count * 2];
                        System.arraycopy(colorArray, 0, tempColors, 0, count);
                        colorArray = tempColors;
                    }
                    colorArray[count] = color;
                    if (totalCount > stateSpecLists.length) {
                        int[][] newList = new int[count > 4 ? count * 2 : 8][];
                        System.arraycopy(stateSpecLists, 0, newList, 0, count);
                        stateSpecLists = newList;
                    }
                    stateSpecLists[count] = stateSpecs;
                    count = totalCount;
                }
            }
            // Exact-length copies drop the unused tail slots.
            int[] colors = new int[count];
            int[][] stateSpecs = new int[count][];
            System.arraycopy(colorArray, 0, colors, 0, count);
            System.arraycopy(stateSpecLists, 0, stateSpecs, 0, count);
            return new ColorStateList(stateSpecs, colors);
        }
        throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + tag);
    }
}
