package com.dalrevan.ShangHaiMJ4_Lite;

/**
 * Held by MahjongGameView as logic; the view keeps the game rules itself, so this holds nothing.
 */
class GameLogic {
}
