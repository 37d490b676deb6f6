/*
 * Follows a shown interstitial for AdManager. It drops the reference once the ad is shown or fails
 * to show. On dismissal it restores game mode 2, resets blinkTimer and starts the next load.
 */
package com.dalrevan.ShangHaiMJ4_Lite;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

class InterstitialCallback extends FullScreenContentCallback
{
	InterstitialCallback(AdManager parent)
	{
		this.parent = parent;
	}
	
	final AdManager parent;

	@Override
	public void onAdDismissedFullScreenContent()
	{
		Log.d("GameAds", "The ad was dismissed.");

		MahjongGameView game = parent.game;
		
		if (game != null)
		{
			game.setMode(2);
			game.blinkTimer = 0;
		}

    	parent.loadInterstitial();
	}

	@Override
	public void onAdFailedToShowFullScreenContent(AdError adError)
	{
		Log.d("GameAds", "The ad failed to show.");
		parent.interstitial = null;
		// No reload is started here; because interstitial is now null, the next showInterstitial
		// call starts one.
		parent.interstitialState = 3;
	}

	@Override
	public void onAdShowedFullScreenContent()
	{
		parent.interstitial = null;
		Log.d("GameAds", "The ad was shown.");
	}
}
