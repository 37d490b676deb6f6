/*
 * Handles a cancelled dialog, for example one dismissed with Back, by putting the game back in
 * mode 2.
 */
package com.dalrevan.ShangHaiMJ4_Lite;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener
{
	CancelListener(MahjongGameView game)
	{
		this.game = game;
	}

	final MahjongGameView game;

	@Override
	public void onCancel(DialogInterface dialog)
	{

		game.setMode(2);

	}
}
