// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members the game calls. No network.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
  public AdView(Context context) {
    super(context);
  }
}
