// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members the game calls. No network.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** A plain, empty View. A load reports loaded to the listener, posted to the main thread. */
public abstract class BaseAdView extends View {
  private AdListener listener;

  protected BaseAdView(Context context) {
    super(context);
  }

  public void setAdUnitId(String adUnitId) {}

  public void setAdSize(AdSize size) {}

  public void setAdListener(AdListener listener) {
    this.listener = listener;
  }

  public void loadAd(AdRequest request) {
    new Handler(Looper.getMainLooper()).post(() -> {
      if (listener != null) listener.onAdLoaded();
    });
  }

  public void pause() {}

  public void resume() {}

  public void destroy() {}
}
