package com.dalrevan.ShangHaiMJ4_Lite;

/**
 * Declared by MahjongGameView as dealer and left null: the game deals no tiles, every board comes
 * from misc.dat.
 */
class Dealer {
}
