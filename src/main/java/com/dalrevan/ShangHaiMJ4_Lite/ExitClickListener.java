/*
 * Dialog button handler that pauses the music, sets game mode 3 and finishes the hosting activity.
 */
package com.dalrevan.ShangHaiMJ4_Lite;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener
{
	ExitClickListener(MahjongGameView game)
	{
		this.game = game;
	}

	final MahjongGameView game;

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		MahjongGameView.soundPlayer.pauseMusic();

		game.setMode(3);
		game.activity.finish();

	}
}
