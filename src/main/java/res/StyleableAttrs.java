package res;

import com.dalrevan.ShangHaiMJ4_Lite.R;

/**
 * Attributes ColorStateListParser reads for each item, in ascending id order: index 0 the colour,
 * 1 and 2 the alpha.
 */
public final class StyleableAttrs {
    public static final int[] itemAttrs = {android.R.attr.color, android.R.attr.alpha, R.attr.alpha};
}
