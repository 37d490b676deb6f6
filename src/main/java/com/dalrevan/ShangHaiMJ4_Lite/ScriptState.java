/*
 * Per-animation cursor and output fields that ScriptDecoder.step reads and writes. The last copies
 * let step notice when pos or bank was changed from outside.
 */
package com.dalrevan.ShangHaiMJ4_Lite;

class ScriptState
{
	int		 pos;
	int      lastPos;
	int		 bank;
	int		 lastBank;
	short    cursor;

	short    base;

	short    bitmapId;
	short    frameWidth;
	short    frameHeight;

	int      channel;
	byte     frameNumber;

	short    drawOffsetX;
	short    drawOffsetY;
	byte     holdFrames;
	byte     holdLeft;

	short    sourceX;
	short    sourceY;

	byte     flags;
}
