/*
 * Builds and drives the game's ad views. init creates an adaptive banner across the top of the
 * given container and a medium rectangle at its right edge, and starts SDK setup on an
 * AdsInitThread. Banner loads run through BannerLoadThread and BannerListener, and interstitial
 * loads through a worker thread and InterstitialCallback. These helpers report back by writing
 * this object's state fields (initState, bannerState, interstitialState and the loading flags),
 * not by returning values. init must run first: the show, hide and load methods and isBannerShown
 * return early until it has set initialized.
 */
package com.dalrevan.ShangHaiMJ4_Lite;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class AdManager
{	
	/**
	 * Set by init. showInterstitial and InterstitialCallback read it and skip their mode changes
	 * when it is null.
	 */
	MahjongGameView game;
	
	Activity activity;

	/**
	 * Null until init creates it, which is why the show, hide and load paths check it.
	 */
	public AdView bannerAd;

	/**
	 * Holds a loaded interstitial until it is shown or fails. Once it is null again,
	 * showInterstitial starts a new load instead of showing.
	 */
	InterstitialAd interstitial;

	public boolean bannerEnabled = true;

	public AdManager()
	{
	}

	/**
	 * Ensures BannerLoadThread attaches a BannerListener only once.
	 */
	public boolean listenerSet = false;
	
	/**
	 * Stops a second init call from adding the ad views again.
	 */
	boolean initialized = false;
	boolean initStarted = false;
	/**
	 * SDK setup progress: 0 not started, 1 started here, 2 completed and 3 error, the last two set
	 * by AdsInitThread.
	 */
	int initState = 0;

	/**
	 * Requested visibility. BannerListener and BannerLoadThread consult it when a load returns.
	 */
	public boolean bannerVisible = false;
	/**
	 * Height in pixels. It stays 50 until init measures the adaptive size.
	 */
	int bannerHeight = 50;
	
	/**
	 * 0 means no request has been made, 1 a request is in flight, 2 loaded and 3 failed.
	 */
	int bannerState = 0;
	/**
	 * Static, so it is shared by every AdManager. loadBanner sets it and BannerLoadThread's UI
	 * runnable clears it.
	 */
	static boolean bannerLoading = false;

	/**
	 * 1 while a load is in flight, 2 loaded, 3 failed. BannerLoadThread waits while it is 1.
	 */
	int interstitialState = 0;
	static boolean interstitialLoading = false;
	
	private RelativeLayout container = null;
	float screenWidth = 0.0f;

	/**
	 * Right-edge medium rectangle. ShangHaiMJ4 pauses, resumes and destroys it together with the
	 * banner.
	 */
	public AdView rectAd;
	
	/**
	 * Stores the references on every call, but builds the views and starts SDK setup only on the
	 * first call.
	 */
	void init(MahjongGameView game, ShangHaiMJ4 parent, RelativeLayout container, int dpi)
	{
		this.game = game;
		this.activity = parent;
		this.container = container;
		if (!this.initialized)
		{
			this.initialized = true;

			if (!this.initStarted)
			{
				this.initStarted = true;
				this.initState = 1;

				// AdsInitThread moves initState to 2 or 3 when it finishes.
				new AdsInitThread(this).start();
			}

			this.bannerEnabled = true;

			RelativeLayout.LayoutParams adParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			adParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			adParam.addRule(RelativeLayout.CENTER_HORIZONTAL);

			RelativeLayout layout = new RelativeLayout(this.activity);
			layout.setLayoutParams(adParam);

			this.bannerAd = new AdView(this.activity);
			this.bannerAd.setAdUnitId("ca-app-pub-0000000000000000/0000000001");

			AdSize adSize = getAdSize();
			bannerAd.setAdSize(adSize);

			// getHeightInPixels turns the adaptive size's height into pixels for this activity's
			// display.
			bannerHeight = adSize.getHeightInPixels(this.activity);

			layout.addView(bannerAd);

			this.container.addView(layout);

			// Raising the wrapper keeps the banner drawn above the game view, which onCreate added
			// earlier.
			this.container.bringChildToFront(layout);

			// getAdSize, called above, has already stored the width, so this block runs only if
			// that reading was zero.
			if (screenWidth == 0.0f)
			{
				Display display = this.activity.getWindowManager().getDefaultDisplay();
				DisplayMetrics displayMetrics = new DisplayMetrics();
				display.getMetrics(displayMetrics);

				screenWidth = displayMetrics.widthPixels;
			}

			RelativeLayout.LayoutParams adParamR = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			adParamR.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			adParamR.addRule(RelativeLayout.CENTER_VERTICAL);
			// The margin is 60 px, or 40 px on screens 960 px wide or less, and 5 px when the
			// rectangle would take more than half the width. For example, on a 720 px screen at
			// density 2 the 300 dp rectangle is 600 px wide; 720-600=120 is less than 360, so the
			// margin becomes 5.
			adParamR.rightMargin = 60;
			if (screenWidth <= 960)
				adParamR.rightMargin = 40;

			AdSize rectSize = AdSize.MEDIUM_RECTANGLE;
			int width = rectSize.getWidthInPixels(this.activity);

			if (screenWidth - width < screenWidth / 2)
				adParamR.rightMargin = 5;

			RelativeLayout layoutR = new RelativeLayout(this.activity);
			layoutR.setLayoutParams(adParamR);

			this.rectAd = new AdView(this.activity);
			rectAd.setAdUnitId("ca-app-pub-0000000000000000/0000000002");
			rectAd.setAdSize(rectSize);
			layoutR.addView(this.rectAd);

			this.container.addView(layoutR);
			this.container.bringChildToFront(layoutR);
		}
	}

	/**
	 * Converts the pixel width to dp, the unit the adaptive banner call takes: 1080 px at density
	 * 3 gives 360. It also overwrites screenWidth as a side effect.
	 */
	private AdSize getAdSize()
	{
	    Display display = activity.getWindowManager().getDefaultDisplay();
	    DisplayMetrics outMetrics = new DisplayMetrics();
	    display.getMetrics(outMetrics);

	    screenWidth = outMetrics.widthPixels;
	    float density  = outMetrics.density;

	    int adWidth = (int) (screenWidth / density);


	    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this.activity, adWidth);
	}
	
	/**
	 * Starts a thread that only posts showBannerNow to the UI thread, so the view changes after
	 * this method returns.
	 */
	public void showBanner()
	{
		if (initialized == false)
			return;
		if (bannerEnabled == false)
			return;

		new Thread()
		{
			@Override
			public void run()
			{
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						showBannerNow(AdManager.this);
					}
				});
			}
		}.start();
	}

	static void showBannerNow(AdManager parent)
	{
		if (parent.initialized == false)
			return;
		if (parent.bannerEnabled == false)
			return;

		// Set even before any ad has loaded, so that BannerListener can reveal the view when the
		// load finishes.
		parent.bannerVisible = true;
		
		if (parent.bannerAd != null)
		{
			parent.bannerAd.setVisibility(View.VISIBLE);
			
			AdSize adSize = parent.getAdSize();
			
			// Re-measures the height from the current display width.
			parent.bannerHeight = adSize.getHeightInPixels(parent.activity);
		}
	}

	/**
	 * The counterpart of showBanner: it posts hideBannerNow to the UI thread the same way.
	 */
	public void hideBanner()
	{
		if (initialized == false)
			return;
		if (bannerEnabled == false)
			return;

		new Thread()
		{
			@Override
			public void run()
			{
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						hideBannerNow(AdManager.this);
					}
				});
			}
		}.start();
	}
	
	static void hideBannerNow(AdManager parent)
	{
		if (parent.initialized == false)
			return;
		if (parent.bannerEnabled == false)
			return;

		// Clearing this stops BannerListener from making the view visible after a later load.
		parent.bannerVisible = false;
		
		
		if (parent.bannerAd != null)
			parent.bannerAd.setVisibility(View.GONE);
	}
	
	/**
	 * True only after init, with banners enabled, once a request has been made (bannerState is not
	 * 0) and while visibility is requested. A failed load (state 3) still counts.
	 */
	public boolean isBannerShown()
	{
		if (initialized == false)
			return false;
		if (bannerEnabled == false)
			return false;

		if (bannerState == 0)
			return false;
		
		return bannerVisible;
	}
	
	/**
	 * Measures afresh from the current display on each call instead of returning the cached
	 * bannerHeight, and updates screenWidth through getAdSize.
	 */
	public int getBannerHeight()
	{
        return getAdSize().getHeightInPixels(activity);
	}

	/**
	 * Only one load runs at a time, guarded by the static interstitialLoading flag. The worker
	 * waits until initState reaches 2 or 10 seconds pass, then makes the request on the UI thread.
	 */
	public void loadInterstitial()
	{
		if (!initialized)
			return;

		if (interstitialLoading)
			return;

		interstitialLoading = true;

		new Thread()
		{
			@Override
			public void run()
			{
				super.run();
				
				long startTimer = System.currentTimeMillis();
				
				// Wait for the SDK to finish initialising, at most 10 seconds
				while(true)
				{
					if (initState >= 2)
						break;
					
					long interval = System.currentTimeMillis() - startTimer;
					
					if(interval >= 10000)
						break;
				}
				
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// State 1 makes BannerLoadThread hold off its own request until this
							// load settles.
							interstitialState = 1;

							AdRequest adRequest = new AdRequest.Builder().build();

							InterstitialAd.load(activity, "ca-app-pub-0000000000000000/0000000003", adRequest,
									new InterstitialAdLoadCallback()
									{
										@Override
										public void onAdFailedToLoad(LoadAdError loadAdError)
										{
											Log.i("GameAds", loadAdError.toString());
											// With interstitial back to null, the next
											// showInterstitial call starts a fresh load.
											interstitialState = 3;
											interstitial = null;
											interstitialLoading = false;
										}

										@Override
										public void onAdLoaded(InterstitialAd ad)
										{
											interstitial = ad;
											Log.d("GameAds", "admob Interstitial loaded");
											interstitialState = 2;
											interstitialLoading = false;
											// Attached as soon as the ad loads, so that show,
											// failure and dismissal events update this manager.
											attachFullScreenCallback(AdManager.this);
										}
									});
						}
						catch(Exception ex)
						{
							// Without this reset, a request that threw would block every later
							// load.
							interstitialLoading = false;
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Does nothing when no interstitial is loaded.
	 */
	static void attachFullScreenCallback(AdManager parent)
	{
		if (parent.interstitial != null)
		{
			parent.interstitial.setFullScreenContentCallback(new InterstitialCallback(parent));
		}
	}
	
	/**
	 * If an interstitial is ready it is shown on the UI thread; otherwise a load is started and
	 * nothing is shown.
	 */
	public void showInterstitial()
	{
		if (initialized == false)
			return;

	    
		new Thread()
		{
			@Override
			public void run()
			{
				super.run();

				activity.runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						if (interstitial != null)
						{
							MahjongGameView game = AdManager.this.game;
							if(game != null)
							{
								// The game is put in mode 0 before the ad covers the screen;
								// InterstitialCallback sets mode 2 when the ad is dismissed.
								game.setMode(0);
							}
							
							interstitial.show(activity);
						}
						else
						{
							loadInterstitial();
						}
					}
				});
			}
		}.start();
	}
	/**
	 * Starts a banner load unless one is already under way; BannerLoadThread clears bannerLoading
	 * when its request has been made.
	 */
	public void loadBanner()
	{
		if (initialized == false)
			return;
		if (bannerLoading)
			return;
		bannerLoading = true;
		new BannerLoadThread(this).start();
	}
}
