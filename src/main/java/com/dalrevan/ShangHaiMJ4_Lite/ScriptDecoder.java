/*
 * Runs a byte-coded animation script, held in the static actionData, one step per call against a
 * ScriptState. Shorts at the start of the data locate the command block for the state's pos and
 * bank. Commands then set the bitmap, frame size, offsets, channel and flags until a control
 * command, or any unknown byte, ends the step. holdFrames and holdLeft let later calls return
 * without reading commands, so a frame is held for a set number of calls.
 */
package com.dalrevan.ShangHaiMJ4_Lite;

import app.engine.ByteReader;

class ScriptDecoder
{
	static byte[] actionData;

	/**
	 * Returns false only when the resolved base is zero. In every other case it returns true,
	 * including after a caught exception.
	 */
	boolean step(ScriptState s)
	{
		try
		{
			byte[] script = actionData;
			boolean running = true;

			// If something outside changed pos or bank since the last call, the script restarts:
			// every field is cleared and only the new pos and bank are kept.
			if (s.pos != s.lastPos || s.bank != s.lastBank)
			{
				int pos = s.pos;
				int bank = s.bank;
				this.reset(s);
				s.pos = pos;
				s.bank = bank;
			}

			s.lastPos = s.pos;
			s.lastBank = s.bank;

			if (s.base == 0)
			{
				// The first short is doubled and 2 is added, then the pos entry is added, then the
				// bank entry found at that sum is added. Example: first short 3 and pos 1 entry 10
				// give 6+2+10=18; a bank 0 entry of 20 at offset 18 gives base 38.
				short base = (short) ((ByteReader.readShort(script, 0) << 1) + 2
						+ ByteReader.readShort(script, 2 + (s.pos << 1)));
				s.base = (short) (base + ByteReader.readShort(script, (s.bank << 1) + base));

				// A base of zero is resolved again on every call, and step keeps returning false
				// until it is nonzero.
				if (s.base == 0)
				{
					s.cursor = 0;
					return false;
				}
				else
				{
					s.cursor = 0;
				}
			}

			// While holdLeft is positive, each call only counts down and reads no commands.
			if (s.holdLeft > 0)
			{
				s.holdLeft -= 1;
				return true;
			}

			// Commands are processed until one of them ends this step
			while (true)
			{
				if (!running)
				{
					return true;
				}

				// Each command byte sits at base + cursor, and its operands start two bytes after
				// it.
				int index = s.base + s.cursor;

				switch (script[index])
				{
				case 0x70:
					running = false;
					// Since base is not cleared here, the new bank takes effect through the
					// pos/bank change check on the next call, which re-resolves the block.
					s.holdLeft = s.holdFrames;
					s.bank = script[index + 2];
					s.cursor = 0;
					s.flags |= 0x01;
					break;

				case 0x71:
					s.holdLeft -= 1;

					if (s.holdLeft > 0)
						break;

					running = false;
					s.holdLeft = s.holdFrames;
					s.flags |= 0x01;
					break;

				case 0x77:
					running = false;
					s.holdLeft = s.holdFrames;
					// Holds the frame, then starts the block again from its first command.
					s.cursor = 0;
					break;

				case 0x7F:
					running = false;
					s.holdLeft = s.holdFrames;
					// Holds the frame and steps past this two-byte command, so the next active
					// step continues after it.
					s.cursor += 2;
					break;

				default:
					running = false;
					// Any unknown byte ends the step and rewinds to the start of the block.
					s.cursor = 0;
					break;

				case 0x03:
					// (b+0x100)&0xFF reads the byte as unsigned, so -2 becomes 254. The width byte
					// is doubled, or tripled for images 0x82 and 0x85: 100 becomes 200 or
					// 300.
					s.bitmapId = (short) ((script[index + 2] + 0x100) & 0xFF);

					if (s.bitmapId != 0x82 && s.bitmapId != 0x85)
						s.frameWidth = (short) (((script[index + 3] + 0x100) & 0xFF) * 200 / 100);
					else
						s.frameWidth = (short) (((script[index + 3] + 0x100) & 0xFF) * 300 / 100);

					s.frameHeight = (short) (((script[index + 4] + 0x100) & 0xFF) * 300 / 100);
					s.cursor += 5;
					s.flags &= 0xF7;
					break;

				case 0x05:
					// A zero or negative byte fails the holdLeft > 0 check, so no hold happens.
					s.holdLeft = s.holdFrames = script[index + 2];
					s.cursor += 3;
					break;

				case 0x04:
					s.frameNumber = script[index + 2];
					s.cursor += 3;
					break;

				case 0x06:
					s.drawOffsetX = ByteReader.readShort(script, index + 2);
					s.drawOffsetY = ByteReader.readShort(script, index + 4);
					s.cursor += 6;
					break;

				case 0x0B:
					s.bitmapId = (short) (script[index + 2] + 0x3E8);
					// Width and height bytes are taken as signed here, unlike in 0x03.
					s.frameWidth = script[index + 3];
					s.frameHeight = script[index + 4];
					s.cursor += 5;
					break;

				case 0x0C:
					s.bitmapId = (short) (script[index + 2] + 0x7D0);
					s.frameWidth = script[index + 3];
					s.frameHeight = script[index + 4];
					s.cursor += 5;
					break;

				case 0x14:
					s.channel = 0;
					s.cursor += 2;
					break;

				case 0x15:
					s.channel = 1;
					s.cursor += 2;
					break;

				case 0x1E:
					s.flags &= 0xFD;
					s.cursor += 2;
					break;

				case 0x1F:
					// Replaces all flags with 0x02, while 0x1E clears only that bit.
					s.flags = 0x02;
					s.cursor += 2;
					break;

				case 0x20:
					s.bitmapId = (short) ((script[index + 2] + 0x100) & 0xFF);
					s.sourceX = ByteReader.readShort(script, index + 3);
					s.sourceY = ByteReader.readShort(script, index + 5);
					s.frameWidth = ByteReader.readShort(script, index + 7);
					s.frameHeight = ByteReader.readShort(script, index + 9);
					s.cursor += 11;
					// Source rectangle operands are shorts, and flags become 0x08, which a later
					// 0x03 clears.
					s.flags = 0x08;
					break;
				}
			}
		}
		catch (Exception ex)
		{
			// An exception, such as an index past the end of the data, is printed and the step
			// still returns true.
			ex.printStackTrace();
		}

		return true;
	}

	/**
	 * Zeroes every field; step depends on base being 0 so that it re-resolves the command block.
	 */
	void reset(ScriptState s)
	{
		s.pos = 0;
		s.bank = 0;
		s.channel = 0;
		s.flags = 0;
		s.bitmapId = 0;
		s.frameNumber = 0;
		s.frameWidth = 0;
		s.frameHeight = 0;
		s.drawOffsetX = 0;
		s.drawOffsetY = 0;
		s.holdFrames = 0;
		s.holdLeft = 0;
		s.sourceX = 0;
		s.sourceY = 0;
		s.lastPos = 0;
		s.lastBank = 0;
		s.base = 0;
		s.cursor = 0;
	}
}
