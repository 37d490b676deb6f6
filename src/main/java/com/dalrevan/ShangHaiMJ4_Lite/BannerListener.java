/*
 * Receives banner load results and records them in AdManager.bannerState: 2 on success, 3 on
 * failure.
 */
package com.dalrevan.ShangHaiMJ4_Lite;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

class BannerListener extends AdListener
{
	BannerListener(AdManager parent)
	{
		this.parent = parent;
	}
	
	final AdManager parent;
	
	@Override
    public void onAdFailedToLoad(LoadAdError adError)
	{
    	Log.d("GameAds", "admob banner:" + adError.toString());
    	parent.bannerState = 3;
    }
    
    @Override
    public void onAdLoaded()
    {
    	parent.bannerState = 2;
		Log.d("GameAds", "admob banner loaded");
		
		// A loaded banner is revealed only if showBanner was called and hideBanner has not been
		// called since; otherwise it stays hidden.
		if(parent.bannerVisible)
		{
			parent.bannerAd.setVisibility(View.VISIBLE);
			parent.bannerHeight = parent.getBannerHeight();
		}
    }
}
