/*
 * Starts the Mobile Ads SDK on a background thread and reports the result in AdManager's shared
 * fields. initState becomes 2 when the completion listener fires, or 3, with initStarted cleared,
 * if the setup calls throw.
 */
package com.dalrevan.ShangHaiMJ4_Lite;

import android.util.Log;
import android.webkit.WebSettings;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

class AdsInitThread extends Thread
{
	AdsInitThread(AdManager parent)
	{
		this.parent = parent;
	}

	final AdManager parent;

	@Override
	public void run()
	{
		super.run();

		try
		{
			WebSettings.getDefaultUserAgent(this.parent.activity);

			MobileAds.initialize(parent.activity, new OnInitializationCompleteListener() {
			    @Override
			    public void onInitializationComplete(InitializationStatus initializationStatus) {
			    	Log.d("GameAds", "MobileAds Init.");
			    	
			    	// The listener runs after initialize has returned. loadInterstitial and
			    	// BannerLoadThread poll for this value.
			    	parent.initState = 2;
			    }
			});
		}
		catch(Exception ex)
		{
			Log.d("GameAds", "MobileAds Init Error: 3");
			
			parent.initState = 3;
			
			parent.initStarted = false;
		}
	}
}
