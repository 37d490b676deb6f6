package com.dalrevan.ShangHaiMJ4_Lite;

/**
 * Decoder state for one caller. cursor is an offset from base, and both are shorts.
 */
class ScriptState
{
	int		 pos;
	int      lastPos;
	int		 bank;
	int		 lastBank;
	short    cursor;

	short    base;

	short    instrument;
	short    tempo;
	short    targetLevel;

	int      channel;
	byte     volume;

	short    loopStart;
	short    loopEnd;
	byte     loopCount;
	byte     repeat;

	short    pitchStart;
	short    pitchEnd;

	byte     flags;
}
