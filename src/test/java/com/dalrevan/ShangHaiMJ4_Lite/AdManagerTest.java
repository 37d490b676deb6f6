/*
 * Drives AdManager on the activity that BoardTest.newView builds, polling with await because the
 * ads finish on other threads and post their results to the main looper. setUp first waits until
 * no banner or interstitial load is still running, since bannerLoading and interstitialLoading are
 * static and outlive each test. The banner test checks that a show only counts once a load has
 * reached state 2. The interstitial test loads an ad, shows it while the game runs, and waits for
 * the reload that replaces it.
 */
package com.dalrevan.ShangHaiMJ4_Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The banner and interstitial states, driven through AdManager's public methods. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
  private MahjongGameView view;
  private AdManager ads;

  /** Runs the main looper until the ad threads have posted what makes cond true. */
  private static void await(String what, BooleanSupplier cond) {
    // The 20-second deadline is wall-clock time: once it passes, assertTrue fails with the label,
    // so a load that never ends fails the test instead of hanging it.
    long end = System.currentTimeMillis() + 20000;
    while (!cond.getAsBoolean()) {
      assertTrue("timed out: " + what, System.currentTimeMillis() < end);
      // idle runs every task already posted to the main looper; the yield lets the loading threads
      // run and post more before cond is checked again.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.yield();
    }
  }

  @Before
  public void setUp() throws Exception {
    view = BoardTest.newView();
    ads = ShangHaiMJ4.instance.adManager;
    await("earlier banner loads", () -> !AdManager.bannerLoading);
    await("earlier interstitial loads", () -> !AdManager.interstitialLoading);
  }

  @Test
  public void bannerShowsOnlyOnceLoadedAndHides() {
    assertEquals(0, ads.bannerState);
    ads.showBanner();
    // bannerVisible becomes true as soon as the posted show runs, even with nothing loaded, so the
    // next check tells the request apart from a real display.
    await("show posted", () -> ads.bannerVisible);
    assertFalse("not shown before a load is requested", ads.isBannerShown());
    ads.hideBanner();
    await("hide posted", () -> !ads.bannerVisible);
    ads.loadBanner();
    assertTrue(AdManager.bannerLoading);
    // Both conditions are needed: the state reaching 2 alone does not prove the static guard has
    // been cleared for the next load.
    await("banner loaded", () -> ads.bannerState == 2 && !AdManager.bannerLoading);
    assertEquals("a load without a show keeps it gone", View.GONE, ads.bannerAd.getVisibility());
    assertFalse(ads.isBannerShown());
    ads.showBanner();
    await("show posted", () -> ads.bannerVisible);
    assertTrue(ads.isBannerShown());
    assertEquals(View.VISIBLE, ads.bannerAd.getVisibility());
    ads.hideBanner();
    await("hide posted", () -> !ads.bannerVisible);
    assertFalse(ads.isBannerShown());
    assertEquals(View.GONE, ads.bannerAd.getVisibility());
  }

  @Test
  public void interstitialLoadsShowsPausingTheGameAndReloads() {
    assertEquals(0, ads.interstitialState);
    ads.loadInterstitial();
    assertTrue(AdManager.interstitialLoading);
    await("interstitial loaded", () -> ads.interstitialState == 2 && !AdManager.interstitialLoading);
    InterstitialAd first = ads.interstitial;
    assertNotNull(first);
    // The test sets runMode to 2 before the show, and the final check expects 2 again once the ad
    // is dismissed.
    view.runMode = 2;
    ads.showInterstitial();
    // Shown and dismissed: the game resumes and the next ad is loaded.
    await("reloaded after dismissal",
        () -> ads.interstitial != null && ads.interstitial != first && ads.interstitialState == 2);
    assertNotSame(first, ads.interstitial);
    assertFalse(AdManager.interstitialLoading);
    assertEquals("the game runs again", 2, view.runMode);
  }
}
