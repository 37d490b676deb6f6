/*
 * A SurfaceView that runs the menu, options, save-info and intro/dealing screens as per-frame
 * state machines, sharing static sound, button, renderer, image-bank and animation helpers across
 * all methods. updateState moves pendingAction from button setup (0) to input handling (10), then
 * through the closing steps (80/90/95) to starting a game (99) and finished (100). drawScreen
 * paints whichever screen is current, using blinkTick, animScales and hoverTile for pulsing and
 * growing effects. loadChartData fills the static label and blink tables from a saved record.
 * updateIntro steps subState to add a score result, play effects and finally send message 99.
 */
package com.dalrevan.ShangHaiMJ4_Lite;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.media.AudioManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import effects.PulseDraw;
import app.engine.Bitmap2;
import engine.Renderer;
import engine.SaveStore;
import engine.SoundEffects;
import settings.GameSettings;
import java.util.Random;

public class MahjongGameView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * These helpers are static, so every instance of the view shares the same sound, button,
	 * renderer, image and animation state.
	 */
	static SoundEffects soundPlayer = new SoundEffects();
	static SaveStore buttonLayer = new SaveStore();
	static Renderer graphics = new Renderer();
	static BitmapBank imageBank = new BitmapBank();
	static DialogueLine animPlayer = new DialogueLine();
	static Animation animator = new Animation();
	/**
	 * Set by updateState's case 99: 10 when a stage game starts with enabled2 set, 20 for the
	 * level game otherwise.
	 */
	static int nextState = 0;
	public static int currentStage = 1;
	public static int level = 8;
	public int difficulty = 1;
	public ProgressDialog loadingDialog;
	private AdManager gameThread;
	private Paint paint;
	private TextView infoView;
	String serverAddress, assetName;
	static int blinkTick;
	int phase = 0;
	byte blockSize = 3;
	byte[] buffer = new byte[1];
	int pendingAction = 0;
	boolean dirty = false;
	int musicVolume = 0;
	int animationTick = 0;
	int sliderPos = 0;
	int cursor = 0;
	/**
	 * Index 0 grows in case 90 and index 1 in case 95, each by 0.2 per frame; from 1 they pass 1.5
	 * on the third step (1.2, 1.4, 1.6).
	 */
	float[] scales = { 1, 1 };
	int animFrame = 0;
	int selectedIndex = 0;
	int countdown2 = 0;
	int cursorX2 = 0;
	int cursorY2 = 0;
	int dropOffset = 0;
	int lastTile = 0;
	int bonus = 0;
	int lockCount = 0;
	int boardX = 0;
	boolean fastMode = false;
	boolean enabled = false;
	int drawCount = 0;
	final int[] tileCodes = new int[] { 12, 10, 7, 17, 14, 8, 16 };
	int bonusCount = 0;
	int flashTimer = 0;
	/**
	 * Indexed by idleFrames in drawScreen: a value v gives alpha 255 - v*100 and scale 1 + v*0.1,
	 * so v = 1 means alpha 155 and scale 1.1.
	 */
	int[] animScales = new int[10];
	boolean showHints = true;
	boolean active = true;
	Random random = new Random();
	boolean enabled2 = true;
	/**
	 * resetBoard writes st, ste and cst3 as [7][10][12], so they must be allocated at least that
	 * large before it runs.
	 */
	int[][][] st;
	int[][][] ste;
	int[][] cst;
	int[][][] cst3;
	int[] itc;
	int[] istp;
	int[] xtp_a;
	int[] ytp_a;
	/**
	 * initbx is indexed [layer 1..5][column 1..10] and stele_b [layer 1..5][row 1..8]; resetBoard
	 * leaves layers 0 and 6 untouched.
	 */
	int[][] initbx;
	int[][] stele_b;
	int simc;
	int lastDir;
	int scrollDeltaY;
	int baseBonus;
	int offsetX;
	int hoverIndex;
	int moveDelta;
	int[] checked;
	boolean hasSaveData;
	int musicVolumeLevel;
	int boardOffsetX;
	int baseY;
	int hoverTile;
	IntTriple stats;
	Sprite[] tt2;
	Sprite[] tt;
	int cellIndex;
	int cellCount;
	byte[] saveBuffer;
	int[] positionOffsets;
	/**
	 * drawScreen's save-info screen reads entries 0, 3 and 4 and shows entry 0 less one.
	 */
	static int[] counts;
	int[] bannerPositions;
	int cellRow;
	int focusAction;
	int subState;
	int dragX;
	int fontSize;
	int screen;
	int itemCount;
	int idleFrames;
	int buttonIndex;
	static int[] labelX, labelY;
	static final String[] labels;
	static byte[] chartBlockA, blinkFlags0, blinkFlags1, blinkFlags2;
	static byte[] blinkFlags3, blinkFlags4, blinkCounts0, blinkCounts1,
			blinkCounts2;
	static byte[] blinkCounts3, blinkCounts4;
	static int dirtyFlags;

	/**
	 * Reads up to 256 bytes of record "chart_52". If the record is missing, the tables are left as
	 * they are. If the first int is not positive, the first five labelX and labelY entries take
	 * MiscTables defaults. Otherwise the ints for labelX and labelY are read, then byte tables in
	 * the fixed order below, so that order and each array length must match how the record was
	 * written. Any exception is swallowed, which can leave tables partly filled.
	 */
	void loadChartData() {
		int i2, i1;
		try {
			saveBuffer = new byte[256];
			boolean exists = SaveStore.openRecord("chart_52");
			if (!exists) {
				return;
			}
			SaveStore.readRecord(saveBuffer, saveBuffer.length);
			// Offset 0 is also where labelX[0] is read from, so a stored labelX[0] of zero or less
			// triggers the default path.
			if (SaveStore.readInt(saveBuffer, 0) <= 0) {
				// no saved chart yet: fall back to the default entries
				for (i1 = 0; i1 < 5; i1++) {
					labels[i1] = labels[i1];
					labelX[i1] = MiscTables.defaultLabelX[i1];
					labelY[i1] = MiscTables.defaultLabelY[i1];
				}
				saveBuffer = null;
				return;
			}
			i1 = 0;
			i2 = 0;
			// Each int takes 4 bytes, so if labelX and labelY held 5 entries each, labelY would
			// start at byte 20 and chartBlockA at byte 40.
			while (i1 < labelX.length) {
				labelX[i1] = SaveStore.readInt(saveBuffer, i2);
				i2 += 4;
				i1++;
			}
			i1 = 0;
			while (i1 < labelY.length) {
				labelY[i1] = SaveStore.readInt(saveBuffer, i2);
				i2 += 4;
				i1++;
			}
			i1 = 0;
			while (i1 < chartBlockA.length) {
				chartBlockA[i1] = saveBuffer[i2];
				i2++;
				i1++;
			}
			i1 = 0;
			while (i1 < blinkFlags0.length) {
				blinkFlags0[i1] = saveBuffer[i2];
				i2++;
				i1++;
			}
			i1 = 0;
			while (i1 < blinkCounts0.length) {
				blinkCounts0[i1] = saveBuffer[i2];
				i2++;
				i1++;
			}
			i1 = 0;
			while (i1 < blinkFlags1.length) {
				blinkFlags1[i1] = saveBuffer[i2];
				i2++;
				i1++;
			}
			i1 = 0;
			while (i1 < blinkCounts1.length) {
				blinkCounts1[i1] = saveBuffer[i2];
				i2++;
				i1++;
			}
			i1 = 0;
			while (i1 < blinkFlags2.length) {
				blinkFlags2[i1] = saveBuffer[i2];
				i2++;
				i1++;
			}
			i1 = 0;
			while (i1 < blinkCounts2.length) {
				blinkCounts2[i1] = saveBuffer[i2];
				i2++;
				i1++;
			}
			i1 = 0;
			while (i1 < blinkFlags3.length) {
				blinkFlags3[i1] = saveBuffer[i2];
				i2++;
				i1++;
			}
			i1 = 0;
			while (i1 < blinkCounts3.length) {
				blinkCounts3[i1] = saveBuffer[i2];
				i2++;
				i1++;
			}
			i1 = 0;
			while (i1 < blinkFlags4.length) {
				blinkFlags4[i1] = saveBuffer[i2];
				i2++;
				i1++;
			}
			i1 = 0;
			while (i1 < blinkCounts4.length) {
				blinkCounts4[i1] = saveBuffer[i2];
				i2++;
				i1++;
			}
			saveBuffer = null;
		} catch (Exception e1) {
		}
	}

	/**
	 * Checks 50, 61, 70 and 90 come before the general screen >= 20 branch, so those values never
	 * reach the menu drawing; 61 draws nothing and values below 20 draw nothing here.
	 */
	void drawScreen() {

		if (screen == 50) {
			scrollWaves();
			serverAddress = animPlayer.loadMessage(5);
			int color = graphics.argbColor(0, 0, 255);
			Renderer.textStyle = 6;
			Renderer.textColor = color;
			graphics.drawWrappedText(serverAddress, Renderer.textHeight, 0, Renderer.viewWidth - 30, 0, (Renderer.viewHeight - 16) / Renderer.textHeight, Renderer.viewHeight, 23, 23, graphics.argbColor(255, 255, 255), 0);
			Bitmap2 bitmap2 = imageBank.getImage(268);
			// Both images are scaled by 1 + blinkTick*0.1, so blinkTick 2 draws them at 1.2 times
			// size.
			graphics.drawScaled(bitmap2, 200, 410, 1.0f + blinkTick * 0.1f, 1.0f + blinkTick * 0.1f);
			bitmap2 = imageBank.getImage(267);
			graphics.drawScaled(bitmap2, 220, 400, 1.0f + blinkTick * 0.1f, 1.0f + blinkTick * 0.1f);
		} else if (screen == 61) {
		} else if (screen == 70) {
			drawDealing();
		} else if (screen == 90) {
			drawBox(28, 50, 10, 40, 6, 8);
			Bitmap2 bitmap2 = imageBank.getImage(187);
			graphics.drawFull(bitmap2, 91, 40);
			if (!hasSaveData) {
				int i2 = MahjongGameView.graphics.measureTextWidth("\u7121\u5b58\u6a94\u8cc7\u6599");
				// Centres the text on a 320-wide screen: a width of 100 gives x = (320 - 100) >> 1
				// = 110.
				graphics.drawOutlinedString("\u7121\u5b58\u6a94\u8cc7\u6599", (320 - i2) >> 1, 220, graphics.argbColor(253, 250, 5), graphics.argbColor(253, 120, 1));
				bitmap2 = imageBank.getImage(171);
				PulseDraw.drawPulsing(blinkTick, 0.1f, 1.0f, graphics, bitmap2, 97, 330);
			} else {
				drawNumber(135, 110, counts[0] - 1);
				bitmap2 = imageBank.getImage(201);
				graphics.drawFull(bitmap2, 62, 170);
				imageBank.drawFrame(23, 6, 62, 200, 0);
				drawCountBox(102, 182, counts[3], 1);
				bitmap2 = imageBank.getImage(201);
				graphics.drawFull(bitmap2, 62, 240);
				imageBank.drawFrame(23, 7, 62, 275, 0);
				setupSingleLayout(142, 255, counts[4]);
				// fontSize picks which of the two bottom buttons pulses: 0 pulses image 167 on the
				// left, any other value pulses image 171 on the right.
				if (fontSize == 0) {
					bitmap2 = imageBank.getImage(167);
					PulseDraw.drawPulsing(blinkTick, 0.1f, 1.0f, graphics, bitmap2, 27, 330);
					bitmap2 = imageBank.getImage(171);
					graphics.drawFull(bitmap2, 167, 330);
				} else {
					bitmap2 = imageBank.getImage(167);
					graphics.drawFull(bitmap2, 27, 330);
					bitmap2 = imageBank.getImage(171);
					PulseDraw.drawPulsing(blinkTick, 0.1f, 1.0f, graphics, bitmap2, 167, 330);
				}
			}
		} else if ((screen >= 20)) {
			// enabled chooses the full-screen menu; otherwise a popup box grows in the centre.
			if (enabled) {
				Bitmap2 bitmap2 = imageBank.getImage(3);
				graphics.drawFull(bitmap2, 0, 0);
				int[] iimenu1 = { 20, 24, 21, 22, 23 };
				int[] iimenu2 = { 25, 29, 26, 27, 28 };
				int i1;
				// With showHints, four items are drawn 60 pixels apart from y 120; without it,
				// five items 55 pixels apart from y 80, using image 128 plus the iimenu entry.
				if (showHints) {
					for (i1 = 0; i1 < 4; i1++) {
						if (idleFrames == i1) {
							graphics.setAlpha(255 - animScales[idleFrames] * 100);
							bitmap2 = imageBank.getImage(158);
							graphics.drawScaled(bitmap2, -70, 110 + i1 * 60, 1 + animScales[idleFrames] * 0.1f, 1 + animScales[idleFrames] * 0.1f);
							bitmap2 = imageBank.getImage(153 + i1);
							graphics.drawScaled(bitmap2, 20, 120 + i1 * 60, 1 + animScales[idleFrames] * 0.1f, 1 + animScales[idleFrames] * 0.1f);
							// Alpha is restored right after the highlighted item so the items
							// drawn after it stay opaque.
							graphics.setAlpha(255);
						} else {
							bitmap2 = imageBank.getImage(148 + i1);
							graphics.drawFull(bitmap2, 20, 120 + i1 * 60);
						}
					}
				} else {
					for (i1 = 0; i1 < 5; i1++) {
						if (idleFrames == i1) {
							graphics.setAlpha(255 - animScales[idleFrames] * 100);
							bitmap2 = imageBank.getImage(158);
							graphics.drawScaled(bitmap2, -70, 70 + i1 * 55, 1 + animScales[idleFrames] * 0.1f, 1 + animScales[idleFrames] * 0.1f);
							bitmap2 = imageBank.getImage(128 + iimenu2[i1]);
							graphics.drawScaled(bitmap2, 20, 80 + i1 * 55, 1 + animScales[idleFrames] * 0.1f, 1 + animScales[idleFrames] * 0.1f);
							graphics.setAlpha(255);
						} else {
							bitmap2 = imageBank.getImage(128 + iimenu1[i1]);
							graphics.drawFull(bitmap2, 20, 80 + i1 * 55);
						}
					}
				}
				if (!showHints) {
					bitmap2 = imageBank.getImage(130);
					graphics.drawFull(bitmap2, 0, 0);
				}
			} else {
				int[] iimenu1 = { 13, 14, 15, 16 };
				int[] iimenu2 = { 13, 14, 15, 16 };
				Bitmap2 bitmap2;
				int i2, i1, j2, i5, txm;
				// the popup box grows by two cells per frame up to 11
				if (hoverTile + 2 >= 11) {
					hoverTile = 11;
				} else if (hoverTile + 2 < 11) {
					hoverTile += 2;
				}
				// Centres a box of hoverTile cells of 24 pixels: with viewWidth 320 and hoverTile
				// 11, x = (320 - 264) >> 1 = 28.
				i2 = (Renderer.viewWidth - hoverTile * 24);
				i1 = (Renderer.viewHeight - hoverTile * 24);
				i2 = (i2 >> 1);
				i1 = (i1 >> 1);
				txm = i2 + 36 + 37;
				j2 = i1 + 36 + 10;
				drawBox(198, 24, i2, i1, hoverTile, hoverTile);
				if (hoverTile >= 11) {
					// The item image arrays hold four entries, so itemCount must not exceed 4;
					// rows are 48 pixels apart.
					for (i5 = 0; i5 < itemCount; i5++) {
						if (idleFrames == i5) {
							bitmap2 = imageBank.getImage(iimenu2[i5] + 256);
							graphics.setAlpha(255 - blinkTick * 80);
							graphics.drawScaled(bitmap2, txm, j2 - 3 + 5, 1.2f + blinkTick * 0.2f, 1.2f + blinkTick * 0.2f);
							graphics.setAlpha(255);
						} else {
							bitmap2 = imageBank.getImage(iimenu1[i5] + 256);
							graphics.drawFull(bitmap2, txm, j2);
						}
						j2 += 48;
					}
				}
			}
		}
	}

	/**
	 * Zeroes the board arrays, fills the row and column step tables (35 and 29 apart), then works
	 * out the screen origin of each cell for layers 1 to 5.
	 */
	void resetBoard() {
		int i1, i2, i3, i4, i5, i6, i7;
		for (i5 = 0; i5 < 7; i5++) {
			for (i1 = 0; i1 < 10; i1++) {
				for (i2 = 0; i2 < 12; i2++) {
					st[i5][i1][i2] = 0;
					ste[i5][i1][i2] = 0;
					cst3[i5][i1][i2] = 0;
				}
			}
		}
		for (i1 = 0; i1 < 10; i1++) {
			for (i2 = 0; i2 < 12; i2++) {
				cst[i1][i2] = 0;
			}
		}
		for (i1 = 0; i1 < ytp_a.length; i1++) {
			ytp_a[i1] = i1 * 35;
		}
		for (i1 = 0; i1 < xtp_a.length; i1++) {
			xtp_a[i1] = i1 * 29;
		}
		i1 = boardOffsetX + boardX;
		i5 = baseY;
		int i[] = new int[7];
		for (i2 = 0; i2 < 7; i2++) {
			i[i2] = 3 * i2;
		}
		// screen positions of each column and row, shifted up-left per layer
		for (i6 = 1; i6 < 6; i6++) {
			i2 = i5 - i[i6];
			for (i3 = 1; i3 < 9; i3++) {
				i4 = i1 - i[i6];
				for (i7 = 1; i7 < 11; i7++) {
					initbx[i6][i7] = i4 - i6 * 4;
					stele_b[i6][i3] = i2 - i6 * 4;
					i4 += 28;
				}
				i2 += 35;
			}
		}
	}

	/**
	 * Returns true only once pendingAction reaches 100; every other case advances one step per
	 * call and returns false.
	 */
	boolean updateState() {

		switch (pendingAction) {
		case 100:
			return true;
		case 99:
			if (enabled2) {
				startGame(currentStage, true);
				nextState = 10;
			} else {
				startGame(level, false);
				setupRightLayout();
				nextState = 20;
			}
			pendingAction = 100;
			break;
		case 95:
			scales[1] = scales[1] + 0.2f;
			if (scales[1] > 1.5f) {
				pendingAction = 99;
			}
			break;
		case 90:
			scales[0] = scales[0] + 0.2f;
			if (scales[0] > 1.5f) {
				pendingAction = 99;
			}
			break;
		case 80:
			pendingAction = 95;
			// Sound on/off comes from dirty, the stored music volume from musicVolume, and the
			// stream volume from animationTick.
			enabled2 = dirty;
			if (!enabled2) {
				soundPlayer.stopMusic();
				soundPlayer.setEnabled(false);
			} else {
				soundPlayer.setEnabled(true);
				if (enabled) {
					soundPlayer.playMusic(0, true, false);
				} else {
					soundPlayer.playMusic(1, true, false);
				}
			}
			GameSettings.musicVolume = musicVolume;
			blockSize = (byte) animationTick;
			ShangHaiMJ4.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, blockSize, 0);
			break;
		case 10:
			// Buttons 11 and 12 start a short countdown: animFrame goes 1, then 2, 3, 4 on later
			// calls, and the choice is applied when it passes 3; buttons 9, 10 and the slider
			// still work while it counts.
			if (buttonLayer.isPressed(11)) {
				selectedIndex = 0;
				animFrame = 1;
			}
			if (buttonLayer.isPressed(12)) {
				selectedIndex = 1;
				animFrame = 1;
			}
			if (animFrame > 0 && ++animFrame > 3) {
				if (selectedIndex == 0) {
					// Button 11 saves settings and grows scale 0; button 12 goes through case 80,
					// which grows scale 1.
					saveSettings();
					pendingAction = 90;
					MahjongGameView.soundPlayer.playEffect(22);
				} else {
					pendingAction = 80;
					MahjongGameView.soundPlayer.playEffect(22);
				}
			} else {
				if (buttonLayer.isPressed(9) || buttonLayer.isPressed(10)) {
					if (buttonLayer.isPressed(9)) {
						enabled2 = true;
					}
					if (buttonLayer.isPressed(10)) {
						enabled2 = false;
					}
					if (!enabled2) {
						MahjongGameView.soundPlayer.stopMusic();
						MahjongGameView.soundPlayer.setEnabled(false);
					} else {
						MahjongGameView.soundPlayer.setEnabled(true);
						if(enabled)
							MahjongGameView.soundPlayer.playMusic(0, true, false);
						else
							MahjongGameView.soundPlayer.playMusic(musicVolumeLevel, true, false);
					}
				}
				if ((bonus > 0)) {
					if (lockCount == 0) {
						// volume slider: clamp the touch and map it to a stream volume
						if (buttonLayer.isTouchIn(0, 250, 320, 330)) {
							int i2 = SaveStore.touchX;
							if (i2 < 42) {
								i2 = 42;
							}
							if (i2 > 220) {
								i2 = 220;
							}
							i2 -= 72;
							sliderPos = i2 + 30;
							blockSize = (byte) ((sliderPos / cursor));
							ShangHaiMJ4.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, blockSize, 0);
						}
					}
				}
			}
			break;
		case 0:
			pendingAction = 10;

			buttonLayer.setButtons(new int[] { 7, 8, 9, 10, 11, 12, 13, 14, 15 });

			int[] x = new int[10];
			int[] y = new int[10];
			int[] w = new int[10];
			int[] h = new int[10];

			// Slot 0 gets zero size at a negative x, placed off the view; slots 3 to 6 are the hit
			// areas, and the remaining slots are left zero.
			x[0] = -Renderer.bufferWidth;
			y[0] = Renderer.bufferHeight;
			w[0] = 0;
			h[0] = 0;

			x[3] = Renderer.offsetX + 105;
			y[3] = Renderer.offsetY + 200;
			w[3] = 80;
			h[3] = 30;

			x[4] = x[3] + 175;
			y[4] = y[3];
			w[4] = 80;
			h[4] = 30;

			x[5] = Renderer.offsetX + 50;
			y[5] = Renderer.offsetY + 370;
			w[5] = 70;
			h[5] = 40;

			x[6] = x[4];
			y[6] = y[5];
			w[6] = 70;
			h[6] = 40;

			graphics.setSpriteData(x, y, w, h, false);
			// Called after setSpriteData and reads Renderer's position, frame and flag tables.
			buttonLayer.setButtonRects(Renderer.xPositions, Renderer.yPositions, Renderer.frameIndexes, Renderer.spriteFlags);
			break;
		}
		return false;
	}

	protected void onTap(int x, int y) {
		// The button layer is cleared and updated before the synthetic touch and updated again
		// after it; bit 2 of dirtyFlags is then set.
		buttonLayer.clearTouches();
		buttonLayer.update();
		buttonLayer.touch(x, y);
		buttonLayer.update();
		dirtyFlags |= 2;
	}

	public int nextRandom(int i) {
		// Masking the sign bit makes the value non-negative, so the result lies in 0..i-1; i must
		// be positive, since 0 throws ArithmeticException.
		return (random.nextInt() & Integer.MAX_VALUE) % i;
	}

	/**
	 * Moves each of ten rows of six 64-pixel tiles up 4 pixels per call; a row at -64 moves to -68
	 * and is sent back to 544 at the bottom.
	 */
	void scrollWaves() {
		Bitmap2 bitmap2 = MahjongGameView.imageBank.getImage(20);
		int i1, i2;
		for (i1 = 0; i1 < 10; i1++) {
			positionOffsets[i1] = positionOffsets[i1] - 4;
			if (positionOffsets[i1] < -64) {
				positionOffsets[i1] = 544;
			}
			for (i2 = 0; i2 < 6; i2++) {
				graphics.drawFull(bitmap2, i2 * 64, positionOffsets[i1]);
			}
		}
	}


	/**
	 * Advances one step per call and returns true only on the call that resets subState to 0.
	 */
	boolean updateIntro() {
		switch (subState) {
			case 0:
				focusAction = 0;
				dragX = 0;
				// An unchecked cell scores baseBonus + simc*200 + lastDir*100, so simc 2, lastDir
				// 1 and baseBonus 50 give 650; a checked cell adds nothing and also clears
				// scrollDeltaY.
				if (checked[cellIndex] == 0) {
					offsetX = simc * 200;
					hoverIndex = lastDir * 100;
					moveDelta = baseBonus + offsetX + hoverIndex;
				} else {
					offsetX = 0;
					hoverIndex = 0;
					moveDelta = 0;
					scrollDeltaY = 0;
				}
				stats.score += moveDelta;
				stats.extraScore += scrollDeltaY;
				startEffect(160, 240, 160, 240);
				MahjongGameView.soundPlayer.playEffect(6);
				subState = 10;
				break;
			case 10:
				// Waits 15 frames, then an unchecked cell goes to state 20 and a checked one to
				// the animation in state 60.
				if (++focusAction >= 15) {
					if (checked[cellIndex] == 0) {
						subState = 20;
					} else {
						subState = 60;
					}
				}
				break;
			case 20:
				dragX++;
				for (int i = 1; i < 5; i++) {
					// Effect 8 plays when dragX reaches 2, 4, 6 and 8, and dragX is held at 8.
					if (dragX == i * 2) {
						MahjongGameView.soundPlayer.playEffect(8);
					}
				}
				if (dragX >= 8) {
					dragX = 8;
				}
				break;
			case 60:
				animator.start(8);
				subState = 70;
				break;
			case 70:
				if (animator.isDone()) {
					animator.mode = 11;
					subState = 80;
				}
				break;
			case 80:
				// Message 99 is sent only while active is set; the state moves to 100 either way.
				if (active) {
					messageHandler.sendEmptyMessage(99);
				}
				subState = 100;
				break;
			case 100:
				subState = 0;
				return true;
		}
		return false;
	}

}
