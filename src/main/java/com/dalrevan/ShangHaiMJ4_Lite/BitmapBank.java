package com.dalrevan.ShangHaiMJ4_Lite;

import android.graphics.BitmapFactory;

import app.engine.Bitmap2;
import app.engine.ByteReader;
import app.engine.CanvasRenderer;
import settings.GameSettings;

import java.io.InputStream;
import java.util.Arrays;

/**
 * Images by id: image n is the asset img<n>.png, loaded on first use and cached until release().
 * A sheet is a horizontal strip of square frames whose side is the image height.
 */
class BitmapBank {
	static ByteReader store;
	static CanvasRenderer renderer;
	static GameSettings settings;
	// Ids run up to 283.
	static Bitmap2[] bitmaps = new Bitmap2[284];
	static short[][] frameData = new short[284][];
	static Bitmap2[] tileCache = new Bitmap2[6];
	static short[][] tileFrameData = new short[6][];
	static int[][] paletteTable;
	static int effectMode;
	static int effectStep;
	static int effectPhase;

	/**
	 * Nothing to load ahead: getImage loads each image when first asked for.
	 */
	void loadAll() {
	}

	/**
	 * Gives null when the image is missing.
	 */
	Bitmap2 getImage(int id) {
		if (bitmaps[id] == null) {
			try {
				InputStream in = MahjongGameView.appContext.getAssets().open("img" + id + ".png");
				bitmaps[id] = new Bitmap2(BitmapFactory.decodeStream(in));
				in.close();
			} catch (Exception e) {
			}
		}
		return bitmaps[id];
	}

	/**
	 * Images have one variant, so channel is not used.
	 */
	Bitmap2 getBitmap(int id, int channel) {
		return getImage(id);
	}

	/**
	 * Draws frame 'frame' of sheet 'id' with its bottom-left corner at x, y.
	 */
	void draw(int id, int frame, int x, int y, int flags) {
		Bitmap2 img = getImage(id);
		if (img != null) {
			int side = img.getHeight();
			renderer.drawSprite(img, frame, side, side, x, y - side, flags);
		}
	}

	void drawLayeredBitmap(int id, int srcX, int srcY, int width, int height, int x, int y, int flags, int channel) {
		renderer.drawImage(getBitmap(id, channel), srcX, srcY, width, height, x, y, flags);
	}

	/**
	 * Effect sheets (act.bin commands 0x0B and 0x0C) have no images, so nothing is drawn.
	 */
	void drawTileEffect(int effect, int frame, int x, int y, int channel) {
	}

	void drawTintedEffect(int effect, int frame, int x, int y, int channel, int mode, int phase) {
		drawTileEffect(effect, frame, x, y, channel);
	}

	/**
	 * Drops the loaded images; a later getImage loads them again.
	 */
	void release() {
		Arrays.fill(bitmaps, null);
	}

	void clear() {
		release();
		Arrays.fill(frameData, null);
	}

	void reset() {
		clear();
	}
}
