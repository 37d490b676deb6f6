/*
 * Runs one banner load for AdManager. It polls until the SDK is ready, attaches a BannerListener
 * on the first run, then posts the ad request to the UI thread. At the end it clears the static
 * bannerLoading flag so that loadBanner can start another load.
 */
package com.dalrevan.ShangHaiMJ4_Lite;

import com.google.android.gms.ads.AdRequest;

class BannerLoadThread extends Thread
{
	BannerLoadThread(AdManager parent)
	{
		this.parent = parent;
	}
	
	final AdManager parent;
	
	@Override
	public void run()
	{
		super.run();

		long startTimer = System.currentTimeMillis();
		
		// Wait while an interstitial is loading, then for the SDK init, at most 10 seconds
		while(true)
		{
			if (parent.interstitialState == 1)
				continue;
			
			if (parent.initState >= 2)
				break;
			
			
			long interval = System.currentTimeMillis() - startTimer;
			
			if(interval >= 10000)
				break;
		}
		
		if (parent.bannerEnabled)
		{
			if (parent.listenerSet == false)
			{
				if (parent.bannerAd != null)
				{
					parent.listenerSet = true;

					parent.bannerAd.setAdListener(new BannerListener(parent));
				}
			}
		}

		parent.activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (parent.bannerAd != null)
					{
						// A request already in flight (state 1) is not repeated; states 0, 2 and 3
						// allow a new one.
						if (parent.bannerState != 1)
						{
							parent.bannerState = 1;

							AdRequest adRequest = new AdRequest.Builder().build();

							parent.bannerAd.loadAd(adRequest);

							// If no show was requested, the view stays GONE while it loads.
							if (parent.bannerVisible == false)
								AdManager.hideBannerNow(parent);
						}
					}
				}
				catch (Exception ex)
				{
				}

				AdManager.bannerLoading = false;
			}
		});
	}
}
