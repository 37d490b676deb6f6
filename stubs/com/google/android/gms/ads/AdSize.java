// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members the game calls. No network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

/** A size in dp; pixels are the dp size times the display density. */
public final class AdSize {
  public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

  private final int width, height;

  public AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /** The given width; the height is 15% of the display height, kept within 50 to 90 dp. */
  public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    int heightDp = (int) (dm.heightPixels / dm.density);
    return new AdSize(width, Math.max(50, Math.min(90, heightDp * 15 / 100)));
  }

  public int getWidthInPixels(Context context) {
    return Math.round(width * context.getResources().getDisplayMetrics().density);
  }

  public int getHeightInPixels(Context context) {
    return Math.round(height * context.getResources().getDisplayMetrics().density);
  }
}
