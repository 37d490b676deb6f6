/*
 * Dialog button handler that puts the game back in mode 2, whichever button was pressed.
 */
package com.dalrevan.ShangHaiMJ4_Lite;

import android.content.DialogInterface;

class ButtonClickListener implements DialogInterface.OnClickListener
{
	ButtonClickListener(MahjongGameView game)
	{
		this.game = game;
	}

	final MahjongGameView game;

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		game.setMode(2);

	}
}
