/*
 * Portrait, full-screen activity that hosts the game. onCreate sets up the window, reads the real
 * display density, adds a MahjongGameView to the layout's game container and passes both to
 * AdManager.init. onPause and onResume switch the game mode and pause or resume both ad views.
 * onDestroy stops the game, destroys the ads and kills the process. Touches are shifted and scaled
 * into game coordinates, then passed to the button layer and the game view.
 */
package com.dalrevan.ShangHaiMJ4_Lite;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.BaseAdView;

import java.lang.reflect.Method;

import app.engine.CanvasRenderer;

public class ShangHaiMJ4 extends AppCompatActivity
{
	@Override

	protected void onCreate(Bundle savedInstance)
	{

		// The theme is set before super.onCreate so that it applies to the activity's views.
		setTheme(R.style.AppTheme);

		super.onCreate(savedInstance);

		// Set early because the rest of onCreate and onWindowFocusChanged read instance.
		ShangHaiMJ4.instance = this;

		Window window = getWindow();

		// requestWindowFeature has to come before setContentView, which runs below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Display display = ShangHaiMJ4.instance.getWindowManager().getDefaultDisplay();

		DisplayMetrics realMetrics = new DisplayMetrics();
		try
		{
		// getRealMetrics is reached by reflection; if that fails, dpi keeps its DENSITY_XHIGH
		// default.
		Class c = Class.forName("android.view.Display");
		Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
		method.invoke(display, realMetrics);
		
		dpi = realMetrics.densityDpi;
		}
		catch(Exception ex)
		{
		}
		

		ShangHaiMJ4.audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

		// The hardware volume keys then adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		this.setContentView(R.layout.main);

		this.gameLayout = findViewById(R.id.game_layout);

		this.gameView = new MahjongGameView(ShangHaiMJ4.instance);
		this.gameLayout.addView(gameView);

		// Ads are added after the game view so that they stack above it.
		adManager.init(gameView, ShangHaiMJ4.instance, gameLayout, dpi);
	}

	@Override
	public void onDestroy()
	{
		if (this.gameView != null)
		{
			this.gameView.stopGame();
		}

		if (this.adManager != null)
		{
			try
			{
				BaseAdView bannerAd = this.adManager.bannerAd;
				if (bannerAd != null)
				{
					bannerAd.destroy();
				}

				BaseAdView rectAd = this.adManager.rectAd;
				if (rectAd != null)
				{
					rectAd.destroy();
				}
			}
			catch (Exception ex)
			{
			}
		}

		// Kills the whole process once the game and ad views have been torn down.
		android.os.Process.killProcess(android.os.Process.myPid());

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handleKey = false;

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back is always consumed. It only sets exitPhase 20 unless nextState is already 20 or
			// 200; in that case it re-enters the current stage.
			if ((MahjongGameView.nextState != 20) && (MahjongGameView.nextState != 200))
			{
				gameView.exitPhase = 20;
			}
			else
			{
				gameView.enterState(MahjongGameView.currentStage, false);
			}

			handleKey = true;
		}

		if (handleKey)
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}

	
	@Override
	public void onPause()
	{
		// On pause only mode 2 is switched to 0, and on resume only mode 0 back to 2; any other
		// mode is left as it is.
		if ((gameView != null) && (gameView.runMode == 2))
			gameView.setMode(0);

		if (adManager != null)
		{
			try
			{
				BaseAdView bannerAd = adManager.bannerAd;
				if (bannerAd != null)
				{
					bannerAd.pause();
				}

				BaseAdView rectAd = adManager.rectAd;
				if (rectAd != null)
				{
					rectAd.pause();
				}
			}
			catch (Exception ex)
			{
			}
		}

		super.onPause();
	}


	@Override
	public void onResume()
	{
		super.onResume();

		if ((gameView != null) && (gameView.runMode == 0))
			gameView.setMode(2);

		if (adManager != null)
		{
			try
			{
				BaseAdView bannerAd = adManager.bannerAd;
				if (bannerAd != null)
				{
					bannerAd.resume();
				}

				BaseAdView rectAd = adManager.rectAd;
				if (rectAd != null)
				{
					rectAd.resume();
				}
			}
			catch (Exception ex)
			{
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Immersive sticky flags hide the status and navigation bars again each time focus
		// returns. They need API 19 (KITKAT).
		if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

			instance.getWindow().getDecorView().setSystemUiVisibility(flags);
		}
	}


	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// Y is first shifted by the renderer's top offset, then both axes are scaled: y 300 with
		// topOffset 100 and scaleY 0.5 gives 100.
		int touchX = (int)e.getX();
		int touchY = (int)e.getY() - CanvasRenderer.topOffset;
		touchX *= CanvasRenderer.scaleX;
		touchY *= CanvasRenderer.scaleY;

		try
		{
			switch (e.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					// A press clears the stored release and move X values and records the drag
					// anchor.
					gameView.touchUpX = 0;
					gameView.touchMoveX = 0;
					gameView.dragAnchorX = touchX;
					MahjongGameView.buttonLayer.onPress(touchX, touchY);
					MahjongGameView.buttonLayer.update();
					// A press replaces touchFlags with 1. A release adds bit 4 to whatever is
					// already set.
					MahjongGameView.touchFlags = 1;
					break;

				case MotionEvent.ACTION_MOVE:
					gameView.touchMoveX = touchX;
					gameView.onTouchMoved(touchX, touchY);
					break;

				case MotionEvent.ACTION_UP:
					gameView.touchUpX = touchX;
					MahjongGameView.buttonLayer.onRelease();
					MahjongGameView.buttonLayer.update();
					MahjongGameView.touchFlags |= 4;
					break;
			}
		}
		catch (Exception ex)
		{
		}

		// Every touch is reported as handled, even when its handling threw.
		return true;
	}
	
	/**
	 * Created in onCreate; the lifecycle methods check it for null.
	 */
	private MahjongGameView gameView;
	

	public static ShangHaiMJ4 instance;

	public AdManager adManager = new AdManager();
	private RelativeLayout gameLayout = null;

	public static AudioManager audioManager;
	
	/**
	 * Replaced by the real density when the reflective call succeeds, then passed to
	 * AdManager.init.
	 */
	static int dpi = DisplayMetrics.DENSITY_XHIGH;
}
