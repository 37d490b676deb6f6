/*
 * Holds the state of the game screen and draws it each frame using shared static helpers: an image
 * bank, a canvas renderer, a sound player and a button layer. drawGame chooses what to show from
 * gameStage. It always draws the cell board, shows the counters through stage 76, then adds one
 * dialog, a four-row list or the four-button menu, and at stage 50 moves a tile toward its target
 * in fixed-point steps. Each setup*Layout method resets the button layer's codes and gives it new
 * touch rectangles through graphics.setSpriteData, so one must run whenever the on-screen buttons
 * change. setMode switches the run mode, starting or stopping sound.
 */
package com.dalrevan.ShangHaiMJ4_Lite;
import android.app.ProgressDialog;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import app.text.DrawPositions;
import app.engine.Bitmap2;
import app.engine.ByteReader;
import app.engine.CanvasRenderer;
import app.engine.Clock;
import app.engine.SoundPlayer;
import java.util.Random;

public class GameActivity extends SurfaceView implements SurfaceHolder.Callback {

	private SurfaceHolder surfaceHolder;
	public ProgressDialog loadingDialog;
	private TextView infoView;
	private Paint paint;

	/**
	 * Passed as the first argument to DrawPositions.drawAtPosition for every blinking image in
	 * drawGame.
	 */
	static int blinkTick;

	/**
	 * These helpers are static, so every instance shares one renderer, image bank, sound player
	 * and button layer.
	 */
	static SoundPlayer soundPlayer = new SoundPlayer();

	static ByteReader buttonLayer = new ByteReader();

	static CanvasRenderer graphics = new CanvasRenderer();

	static ImageBank imageBank = new ImageBank();

	static ScriptDecoder actorDrawer = new ScriptDecoder();

	/**
	 * scratch buffer for the digits of a number, lowest digit first
	 */
	static int[] digitBuf = new int[10];

	/**
	 * Read only at stage 26: entry 0 minus one goes to drawCountBox, entry 3 is drawn as a number
	 * and entry 4 as hh:mm:ss.
	 */
	static int[] pointTable;

	private AdManager gameThread;

	/**
	 * for those string is need to be draw on the game
	 */
	String message, assetName;
	
	public int difficulty = 1;

	int phase=0;

	int pendingAction = 0;

	boolean dirty = false;
	
	int musicVolume = 0;
	
	int cursor = 0;

	int selectedIndex = 0;

	int cursorY2 = 0;
	
	int dropOffset = 0;
	
	boolean autoPlay = false;
	
	/**
	 * Same seven values that open the code list most layouts pass to buttonLayer.setCodes.
	 */
	final int[] tileCodes = { 12, 10, 7, 17, 14, 8, 16 };
	
	int bonusCount = 0;
	
	/**
	 * Entries 8 and 9 scale the up and down list arrows by 1.3 + 0.2 * value, so 0 draws them at
	 * 1.3 and 1 at 1.5.
	 */
	int[]	animScales	= new int[10];

	boolean	active		= true;
	
	Random random = new Random();

	byte[] directions = new byte[]{1,0,3};
	
	boolean dragging = false;
	
	boolean enabled = true;
	
	boolean ready = false;
	
	int[][][] handTiles;

	int[][][] discardTiles;

	int[][][] meldTiles;

	int[][] handTiles2;

	int cursorCol;

	int[] handCounts;

	int[] meldCountA;
	
	int countdown;

	int lastIndex;

	int[] checked;
	
	int curCell;
	
	int currentPlayer;

	IntTriple gameState;

	ScriptState activeTile;
	
	ScriptState[] channels;

	int cellCount;
	
	int activeCount;
	
	/**
	 * Selects what drawGame adds over the board: 22, 24 and 26 are dialogs, 30 and above the list,
	 * and up to 20 or exactly 28 the four-button menu.
	 */
	int gameStage;

	/**
	 * At stage 40, 0 makes the left choice blink and any other value the right one.
	 */
	int errorCode;

	int[] patternA;

	int[] patternB;

	int pickedSlot;

	int hintIndex;

	/**
	 * Offset of the first visible list row, so visible row j shows label hintCount + j.
	 */
	int hintCount;

	int[] posX;

	int[] posY;

	int[] endPosX;

	int[] endPosY;

	int[] rectX;

	int[] rectY;
	
	/**
	 * Fixed-point tile position with 8 fractional bits, advanced by twice accX/accY each frame at
	 * stage 50.
	 */
	int[] posX2;
	
	int[] posY2;
	
	int[] accX;
	
	int[] accY;
	
	int[] cellRow;
	
	int[] cellCol;
	
	byte[] frameIds;
	
	int bannerPos;
	
	int fontColor;
	
	int buttonIndex;

	ShangHaiMJ4 activity;
	
	void drawGame() {
		// Background goes first so every later image is drawn over it.
		Bitmap2 bg = imageBank.get(132);

		graphics.drawFull(bg, 0, 0);
		bg = imageBank.get(189);

		// Inclusive bound, so cellRow, cellCol and frameIds need at least lastIndex + 1 entries.
		for (int k = 0; k <= lastIndex; ++k) {

			graphics.drawFull(bg, cellRow[k], cellCol[k]);
			imageBank.draw(22, frameIds[k], cellRow[k] - 15, cellCol[k] - 40, 0);
		}

		// Marks the current cell only between stages 20 and 42, 10 pixels above it.
		if (gameStage >= 20 && gameStage <= 42) {
			bg = imageBank.get(19);
			graphics.drawRaw(bg, 0, 0, 24, 24, cellRow[curCell], cellCol[curCell] - 10);
		}

		if (gameStage <= 76) {
			imageBank.draw(23, 6, 20, 480, 0);
			imageBank.draw(23, 7, 180, 480, 0);
			drawNumber(40, 460, gameState.count, 1);
			drawClock(218, 460, gameState.seconds);
		}

		final int[] buttons = new int[] { 6, 7, 8, 11 };
		// Stage 28, like every stage up to 20, falls through to the else branch that draws the
		// four-button menu.
		if (gameStage > 20 && gameStage != 28) {
			if (gameStage == 22) {
				drawBox(28, 50, 10, 40, 6, 8);

				bg = imageBank.get(97);
				graphics.drawFull(bg, 62, 70);
				bg = imageBank.get(26);
				graphics.drawFull(bg, 90, 70);

				for (int i = 0; i < countdown; ++i) {
					imageBank.draw(23, i, 55 + i * 70, 200, 0);
				}

				bg = imageBank.get(97);
				graphics.drawFull(bg, 62, 240);
				bg = imageBank.get(27);
				graphics.drawFull(bg, 83, 240);
				
				final int tx = graphics.argbColor(0, 11, 122);
				int h = graphics.textHeight;
				final String text = message;
				CanvasRenderer.outlineStyle = 6;
				CanvasRenderer.outlineColor = tx;
				// Centres the text on a 320-pixel width; a 200-pixel message gives (320 - 200) >>
				// 1 = 60.
				int wide = (320 - graphics.measureTextWidth(text)) >> 1;
				graphics.drawWrappedText(text, h, 0, 160, 0, 20, 480, wide, 330, graphics.argbColor(255, 255, 255), 1);
				bg = imageBank.get(169);
				DrawPositions.drawAtPosition(blinkTick, 0.1f, 1.0f, graphics, bg, 94, 370);
			} else if (gameStage == 24) {
				drawBox(28, 50, 35, 190, 5, 2);
				// Fixed message for stage 24, centred the same way as the stage 22 text.
				String text = "Lite\u7248\u672c\u7121\u6cd5\u4f7f\u7528\u6b64\u529f\u80fd!";
				int wide =(320 - graphics.measureTextWidth(text)) >> 1;
				// Minus binds before the shift, so this is (480 - textHeight) / 2 + 17; a height
				// of 20 gives 247.
				graphics.drawOutlinedString(text, wide, (480-graphics.textHeight>>1)+17,
						graphics.argbColor(255, 255, 255),
						graphics.argbColor(0, 0, 255));
			} else if (gameStage == 26) {
				drawBox(28, 50, 10, 40, 6, 8);

				bg = imageBank.get(186);
				graphics.drawFull(bg, 90, 40);
				drawCountBox(135, 110, pointTable[0] - 1);

				bg = imageBank.get(201);
				graphics.drawFull(bg, 62, 170);
				imageBank.draw(23, 6, 62, 200, 0);
				drawNumber(102, 182, pointTable[3], 1);

				bg = imageBank.get(201);
				graphics.drawFull(bg, 62, 240);
				imageBank.draw(23, 7, 62, 275, 0);
				drawClock(142, 255, pointTable[4]);

				if (fontColor==0) {
					final Bitmap2 res = imageBank.get(170);
					DrawPositions.drawAtPosition(blinkTick, 0.1f, 1.0f, graphics, res, 27, 330);
					bg = imageBank.get(171);
					graphics.drawFull(bg, 167, 330);
				} else {
					final Bitmap2 res = imageBank.get(170);
					graphics.drawFull(res, 27, 330);
					bg = imageBank.get(171);
					DrawPositions.drawAtPosition(blinkTick, 0.1f, 1.0f, graphics, bg, 167, 330);
				}
			} else if (gameStage >= 30) {
				bg = imageBank.get(8);
				int cnt = activeCount;
				
				// At most four row boxes are drawn even when the list is longer.
				if (cnt > 4) {
					cnt = 4;
				}

				for (int k = cnt - 1; k >= 0; --k) {
					drawBox(191, 14, 180, patternB[k], 10, 3);
				}

				for (int j = 0; j < 4; ++j) {
					// Labels are drawn only for rows whose y equals patternB[0] + 60 * j, so rows
					// off that spacing show a box without a label.
					if (patternB[j] == patternB[0] + j * 60) {
						int y = patternB[j] + 8;
						int k = hintCount + j;
						Bitmap2 res;
						Bitmap2 icon;
						// checked is indexed one past the label, so it needs at least hintCount +
						// 5 entries.
						if (checked[k + 1] == 1) {
							res = imageBank.get(163);
							icon = imageBank.get(164);
						} else {
							res = imageBank.get(143);
							icon = imageBank.get(144);
						}

						// Splits the label into digits, lowest first; 37 gives digitBuf {7, 3} and
						// a count of 2, and 0 still gives one digit because the loop stores before
						// testing.
						int t = k;
						int dgtCnt = 0;
						for (int index = 0; index < 10; ++index) {
							digitBuf[index] = t % 10;
							t /= 10;
							++dgtCnt;
							if (t == 0) break;
						}

						// Walks the digits in reverse so the highest is drawn first, each 26
						// pixels wide from x 235.
						for (int index = dgtCnt - 1, digPos = 0; index >= 0; --index, ++digPos) {
							graphics.drawAt(res, digitBuf[index], 26, 26, 225 + digPos * 26 + 10, y - 2);
						}

						// Places the two halves of the icon around the digits; two digits give
						// 277, so the left half lands at 223 and the right at 301.
						int digPos= 225 + dgtCnt * 26;
						graphics.drawRaw(icon, 0, 0, 26, 26, digPos - 54, y);
						graphics.drawRaw(icon, 26, 0, 26, 26, digPos + 24, y);
					}
				}
				
				bg = imageBank.get(136);

				// Arrows appear only when rows are hidden: only the lower one at the top
				// (hintCount <= 0), only the upper one at the bottom (hintCount >= activeCount -
				// 4), both in between.
				if (activeCount > 4) {
					int i = activeCount - 4;
					if (hintCount <= 0) {
						// (Clock.frame & 3) >> 1 runs 0, 0, 1, 1, moving the image down one pixel
						// every two frames.
						graphics.drawScaledAt(bg, 0, 20, 26, 20, 235,
								430 + ((Clock.frame & 3) >> 1), 1.3f + animScales[9] * 0.2f, 1.3f + animScales[9] * 0.2f);
					} else if (hintCount >= i) {
						graphics
								.drawScaledAt(bg, 0, 0, 26, 20, 235, 150 + ((Clock.frame & 3) >> 1), 1.3f + animScales[8]
										* 0.2f, 1.3f + animScales[8] * 0.2f);
					} else {

						graphics
								.drawScaledAt(bg, 0, 0, 26, 20, 235, 150 + ((Clock.frame & 3) >> 1), 1.3f + animScales[8]
										* 0.2f, 1.3f + animScales[8] * 0.2f);
						graphics.drawScaledAt(bg, 0, 20, 26, 20, 235, 430 + ((Clock.frame & 3) >> 1), 1.3f
								+ animScales[9] * 0.2f, 1.3f + animScales[9] * 0.2f);
					}
				}

				// Pointer sits beside the chosen row, 60 pixels per row below y 199.
				drawTimer(155, 199 + hintIndex * 60);
				if (gameStage == 30 || gameStage == 40) {

					bg = imageBank.get(194);
					// Bobbing marker above the current player's cell, shown at stages 30 and 40.
					int y = cellCol[currentPlayer] - 15;
					graphics.drawFull(bg, cellRow[currentPlayer] + 1, y + ((Clock.frame & 3) >> 1));
				}

				if (gameStage == 40) {
					drawBox(195, 36, 16, 186, 8, 3);

					if (errorCode == 0) {
						bg = imageBank.get(169);
						DrawPositions.drawAtPosition(blinkTick, 0.1f, 1.0f, graphics, bg, 26, 216);
						bg = imageBank.get(168);
						graphics.drawFull(bg, 163, 216);
					} else {
						bg = imageBank.get(169);
						graphics.drawFull(bg, 26, 216);
						bg = imageBank.get(168);
						DrawPositions.drawAtPosition(blinkTick, 0.1f, 1.0f, graphics, bg, 163, 216);
					}
				}

				if (gameStage == 50) {

					posX2[0] += accX[0] * 2;
					posY2[0] += accY[0] * 2;

					// Clamps each axis at its target so the double step cannot overshoot; an axis
					// with zero step is not clamped.
					if (accX[0] > 0) {
						if (posX2[0] >= endPosX[0]) {
							posX2[0] = endPosX[0];
						}
					} else if (accX[0] < 0) {
						if (posX2[0] <= endPosX[0]) {
							posX2[0] = endPosX[0];
						}
					}

					// 如果方向為dw
					if (accY[0] > 0) {
						if (posY2[0] >= endPosY[0]) {
							posY2[0] = endPosY[0];
						}
					} else if (accY[0] < 0) {
						if (posY2[0] <= endPosY[0]) {
							posY2[0] = endPosY[0];
						}
					}

					// Shifting out the 8 fractional bits gives pixels; 6656 becomes 26.
					rectX[0] = posX2[0] >> 8;
					rectY[0] = posY2[0] >> 8;

					activeTile.pos = 1;

					// The bank follows only the horizontal direction from start to end, 15
					// rightward and 14 leftward; if start and end share an x or a y, no test
					// matches and the bank stays as it was.
					if (posX[0] < endPosX[0] && posY[0] > endPosY[0]) {
						activeTile.bank = 15;
					}
					if (posX[0] > endPosX[0] && posY[0] < endPosY[0]) {
						activeTile.bank = 14;
					}
					if (posX[0] < endPosX[0] && posY[0] < endPosY[0]) {
						activeTile.bank = 15;
					}

					if (posX[0] > endPosX[0] && posY[0] > endPosY[0]) {
						activeTile.bank = 14;
					}

					// Advances the tile's animation before drawing it, so each frame shows the
					// next step.
					actorDrawer.step(activeTile);
					drawTile(activeTile, rectX[0], rectY[0] - 5, 0);
				}

			}
		} else {
			// Drawn bottom row first, each box carrying its button icon from the buttons array.
			for (int k = 3; k >= 0; --k) {
				drawBox(191, 14, 180, patternA[k], 10, 3);
				imageBank.draw(22, buttons[k], 196, patternA[k] + 8, 0);
			}
			drawTimer(155, 199 + pickedSlot * 60);
		}

	}
	
	/*
	 * Switches the run mode: entering mode 2 resumes input (and sound when coming from mode 0),
	 * entering mode 0 stops the sound.
	 */
	public void setMode(int mode)
	{
		int oldMode = this.difficulty;

		this.difficulty = mode;
		// Mode 3 only records the value and returns, leaving sound and input as they were.
		if (mode == 3)
		{
			System.out.println("stop");
			return;
		}
		// Acts only on a change into mode 2, so calling setMode(2) again does nothing.
		if (oldMode != 2 && mode == 2) {
			System.out.println("running all");
			
			// Sound resumes only when leaving mode 0, the one mode that stopped it.
			if (oldMode == 0) {
				soundPlayer.resume();
			}
			
			this.infoView.setVisibility(INVISIBLE);
			
			buttonLayer.clear();
		} else if (mode == 0) {
			soundPlayer.stop();
		}
	}
	
	void setupStartLayout() {
		// Rectangles go in slots 1 and 2; slot 0 and the rest stay zero.
		buttonLayer.setCodes(new int[] { 12, 10, 7, 17, 14, 8, 16, 0, 0 });

		int[] posX = new int[10];
		int[] posY = new int[10];
		int[] width = new int[10];
		int[] height = new int[10];

		posX[1] = 25;
		posY[1] = 370;
		height[1] = 70;
		width[1] = 70;

		posX[2] = 275;
		posY[2] = 370;
		height[2] = 70;
		width[2] = 70;

		// Fresh arrays each call, so the new rectangles replace every earlier one.
		graphics.setSpriteData(posX, posY, width, height, false);
		// Hands over graphics's tables only after setSpriteData has run on them.
		buttonLayer.setSpriteTable(graphics.xPositions, graphics.yPositions, graphics.frameIndexes,
				graphics.spriteFlags);

	}

	/**
	 * Clear the layout
	 */
	void clearLayout() {
		buttonLayer.setCodes(new int[] { 12, 10, 7, 17, 14, 8, 16, 0, 0 });

		int[] posX = new int[10];
		int[] posY = new int[10];
		int[] width = new int[10];
		int[] height = new int[10];

		// Slots 0 to 4 get -1 while slots 5 to 9 stay zero.
		for (int i = 0; i < 5; ++i) {

			{
				posX[i] = -1;
				posY[i] = -1;
				width[i] = -1;
				height[i] = -1;
			}
		}

		graphics.setSpriteData(posX, posY, width, height, false);
		buttonLayer.setSpriteTable(graphics.xPositions, graphics.yPositions, graphics.frameIndexes,
				graphics.spriteFlags);

	}

	void setupOptionLayout() {
		buttonLayer.setCodes(new int[] { 12, 10, 7, 17, 14, 8, 16, 0, 0 });

		int[] posX = new int[10];
		int[] posY = new int[10];
		int[] width = new int[10];
		int[] height = new int[10];

		posX[1] = 85;
		posY[1] = 240;
		height[1] = 80;
		width[1] = 60;

		posX[2] = 216;
		posY[2] = 240;
		height[2] = 80;
		width[2] = 60;

		graphics.setSpriteData(posX, posY, width, height, false);
		buttonLayer.setSpriteTable(graphics.xPositions, graphics.yPositions, graphics.frameIndexes,
				graphics.spriteFlags);

	}

	void setupTileLayout() {
		buttonLayer.setCodes(new int[] { 12, 10, 7, 17, 14, 8, 16, 0, 0 });

		int[] posX = new int[10];
		int[] posY = new int[10];
		int[] width = new int[10];
		int[] height = new int[10];

		// Four 100 by 30 rows 60 pixels apart, matching the list rows' spacing.
		posX[1] = 230;
		posY[1] = 210;
		height[1] = 30;
		width[1] = 100;

		posX[2] = 230;
		posY[2] = 270;
		height[2] = 30;
		width[2] = 100;

		posX[3] = 230;
		posY[3] = 330;
		height[3] = 30;
		width[3] = 100;

		posX[4] = 230;
		posY[4] = 390;
		height[4] = 30;
		width[4] = 100;

		// Slots 5 and 6 sit above and below the rows, near the list arrows.
		posX[5] = 245;
		posY[5] = 150;
		height[5] = 20;
		width[5] = 100;

		posX[6] = 245;
		posY[6] = 450;
		height[6] = 20;
		width[6] = 100;

		graphics.setSpriteData(posX, posY, width, height, false);
		buttonLayer.setSpriteTable(graphics.xPositions, graphics.yPositions, graphics.frameIndexes,
				graphics.spriteFlags);
	}

	/**
	 * Fills only the caller's arrays and never calls setSpriteData, so the caller must pass arrays
	 * of at least seven entries and apply them itself; its code list also differs.
	 */
	void setupMixedLayout(int[] px, int[] py, int[] wd, int[] ht) {
		buttonLayer.setCodes(new int[] { 12, 14, 7, 17, 10, 8, 16, 10 });

		px[0] = 90;
		py[0] = 410;
		wd[0] = 80;
		ht[0] = 80;

		px[1] = 245;
		py[1] = 415;
		wd[1] = 50;
		ht[1] = 50;

		px[4] = 300;
		py[4] = 10;
		wd[4] = 50;
		ht[4] = 50;

		px[6] = 230;
		py[6] = 290;
		wd[6] = 100;
		ht[6] = 30;

	}

	void setupResultLayout() {
		buttonLayer.setCodes(new int[] { 12, 10, 7, 17, 14, 8, 16, 0, 0 });

		int[] posX = new int[10];
		int[] posY = new int[10];
		int[] width = new int[10];
		int[] height = new int[10];

		posX[1] = 90;
		posY[1] = 350;
		width[1] = 70;
		height[1] = 80;

		posX[2] = 235;
		posY[2] = 350;
		width[2] = 70;
		height[2] = 80;

		graphics.setSpriteData(posX, posY, width, height, false);
		buttonLayer.setSpriteTable(graphics.xPositions, graphics.yPositions, graphics.frameIndexes,
				graphics.spriteFlags);

	}

	void setupRightLayout() {
		buttonLayer.setCodes(new int[] { 12, 10, 7, 17, 14, 8, 16, 0, 0 });

		int[] posX = new int[10];
		int[] posY = new int[10];
		int[] width = new int[10];
		int[] height = new int[10];

		// Only slots 4 and 6 get rectangles.
		posX[4] = 300;
		posY[4] = 10;
		width[4] = 50;
		height[4] = 50;

		posX[6] = 260;
		posY[6] = 480;
		width[6] = 90;
		height[6] = 30;

		graphics.setSpriteData(posX, posY, width, height, false);
		buttonLayer.setSpriteTable(graphics.xPositions, graphics.yPositions, graphics.frameIndexes,
				graphics.spriteFlags);

	}

	void setupSingleLayout(int x, int y, int wide, int tall) {
		buttonLayer.setCodes(new int[] { 12, 10, 7, 17, 14, 8, 16, 0, 0 });

		int[] posX = new int[10];
		int[] posY = new int[10];
		int[] width = new int[10];
		int[] height = new int[10];

		// Only slot 1 is set, to the caller's rectangle.
		posX[1] = x;
		posY[1] = y;
		width[1] = wide;
		height[1] = tall;

		graphics.setSpriteData(posX, posY, width, height, false);
		buttonLayer.setSpriteTable(graphics.xPositions, graphics.yPositions, graphics.frameIndexes,
				graphics.spriteFlags);
	}

	void drawTimer(int x, int y) {
		Bitmap2 icon = imageBank.get(135);
		// Bobs right one pixel every two frames, like the arrows.
		graphics.drawFull(icon, x + ((Clock.frame & 3) >> 1), y);
	}

	/**
	 * Draws a count of seconds as hh:mm:ss.
	 */
	void drawClock(int x, int y, int value) {
		// 3725 seconds splits into hour 1, minute 2 and second 5; hours wrap at 60.
		int t = value;

		int second = t % 60;
		t /= 60;
		int minute = t % 60;
		t /= 60;
		int hour = t % 60;
		drawNumber(x, y, hour, 2);
		Bitmap2 img = imageBank.get(199);
		// Separators sit 14 and 56 pixels right of x, with minutes at 42 and seconds at 84.
		graphics.drawFull(img, x + 2 + 12, y);
		drawNumber(x + 2 + 12 + 28, y, minute, 2);
		graphics.drawFull(img, x + 2 + 12 + 28 + 14, y);
		drawNumber(x + 2 + 12 + 28 + 14 + 28, y, second, 2);
	}

}
