/*
 * Draws images, sprites, rectangles and outlined or word-wrapped text into an off-screen bitmap,
 * then copies that bitmap onto a SurfaceView's locked canvas once per frame. Most state is static
 * and shared: configure must run first to build the paints and scratch rectangles and, when double
 * buffering is requested, the bitmaps and bufferCanvas. A frame runs beginDraw, which locks the
 * surface, then any drawing calls, which write into bufferCanvas shifted by offsetX and offsetY,
 * then present, which scales the buffer onto the surface below topOffset and posts it. Each colour
 * is a 24-bit RGB value OR-ed with alphaBase, which setAlpha controls.
 */
package app.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;

public class CanvasRenderer {
  /**
   * Full logical height given to configure; setTopOffset subtracts topOffset from it to get
   * logicalHeight.
   */
  public static int totalHeight;
  public static Canvas backCanvas, bufferCanvas, surfaceCanvas;
  public static Bitmap bufferBitmap, backBitmap;
  public static int logicalWidth, logicalHeight;
  public static Paint textPaint;
  public static float scaleX = 1, scaleY = 1;
  private Canvas lockedCanvas;
  /**
   * charWidth is the fixed per-character width fitTextLength uses to estimate line widths, and
   * lineOffset is added to text y so callers pass the top of the text rather than its baseline;
   * setFontSize sets all three from measured glyph bounds.
   */
  public static int charWidth = 20, textHeight = 20, lineOffset = 20;
  /**
   * OR-ed into the flags of every drawImage call, so a bit set here flips or rotates every image
   * drawn afterwards.
   */
  public static int drawFlags;
  /**
   * True from a successful beginDraw until present posts the frame.
   */
  public static boolean locked;
  /**
   * Top byte of every colour this class sets; 0xFF000000 means fully opaque.
   */
  private static int alphaBase = 0xFF000000;
  public static Paint fillPaint;
  public static int bufferWidth, bufferHeight, viewWidth, viewHeight;
  /**
   * Up to 10 rectangles, filled index by index by setTouchRects.
   */
  public static int[] xPositions = new int[10];
  public static int[] yPositions = new int[10];
  public static int[] touchWidths = new int[10];
  public static int[] touchHeights = new int[10];
  /**
   * offsetX and offsetY shift most drawing calls (not drawString, drawChar or drawFilledRect);
   * outlineStyle 3 or 6 picks the outline drawWrappedText uses, in outlineColor.
   */
  public static int offsetX, offsetY, topOffset, outlineStyle, outlineColor;
  /**
   * Scale used by drawImage when flag 256 is set; drawScaled leaves these values in place, while
   * drawScaledAt resets them to 1.
   */
  public static float effectScaleX, effectScaleY;
  private SurfaceHolder surfaceHolder;
  /**
   * Reused scratch rectangles for each bitmap copy; they stay null until configure runs, so
   * drawing and present need configure first.
   */
  private Rect srcRect = null, dstRect = null;

  public void configure(int mWidth, int mHeight, int width, int height, boolean doubleBuffer) {
    // The text size comes from charWidth, which is 20 unless setFontSize has already changed it.
    textPaint = new Paint();
    textPaint.setTextSize(charWidth);
    textPaint.setAntiAlias(true);
    textPaint.setFakeBoldText(true);
    textPaint.setTextAlign(Paint.Align.LEFT);
    textPaint.setStyle(Paint.Style.FILL);
    lineOffset = 0;
    srcRect = new Rect();
    dstRect = new Rect();
    new RectF();
    fillPaint = new Paint();
    fillPaint.setARGB(255, 255, 255, 255);
    alphaBase = 0xFF000000;
    // These bounds are only logged here; unlike setFontSize, this leaves charWidth and textHeight
    // untouched.
    textPaint.getTextBounds("A", 0, 1, srcRect);
    System.out.println("word t:" + srcRect.top + ",w:" + srcRect.width() + ","
        + "h:" + srcRect.height());
    textPaint.getTextBounds("測", 0, 1, srcRect);
    System.out.println("word t:" + srcRect.top + ",w:" + srcRect.width() + ","
        + "h:" + srcRect.height());
    CanvasRenderer.offsetX = 0;
    CanvasRenderer.offsetY = 0;
    CanvasRenderer.topOffset = 0;
    CanvasRenderer.locked = false;
    CanvasRenderer.logicalWidth = mWidth;
    CanvasRenderer.logicalHeight = mHeight;
    // Kept so setTopOffset can recompute logicalHeight from the full height.
    totalHeight = mHeight;
    System.out.println("real:" + logicalWidth + "," + logicalHeight);
    CanvasRenderer.bufferWidth = width;
    CanvasRenderer.bufferHeight = height;
    // Bitmaps and canvases are made only when still null, so a later call with a new size updates
    // bufferWidth and bufferHeight but keeps the old bitmaps; RGB_565 holds no alpha channel.
    if (doubleBuffer) {
      if (bufferBitmap == null)
        bufferBitmap = Bitmap.createBitmap(width, height,
            Bitmap.Config.RGB_565);
      if (backBitmap == null)
        backBitmap = Bitmap.createBitmap(width, height,
            Bitmap.Config.RGB_565);
      if (CanvasRenderer.bufferCanvas == null) {
        CanvasRenderer.bufferCanvas = new Canvas(bufferBitmap);
      }
      if (backCanvas == null) {
        backCanvas = new Canvas(backBitmap);
      }
    }
  }

  /**
   * No masking is applied, so a channel above 255 spills into the next one; with an opaque
   * alphaBase, (255, 128, 0) gives 0xFFFF8000.
   */
  public int argbColor(int r, int g, int b) {
    return alphaBase | (r << 16) | (g << 8) | b;
  }

  /**
   * Returns null when no buffer exists or the lock fails or throws; otherwise the holder is kept
   * for present, which must follow to unlock the surface.
   */
  public Canvas beginDraw(SurfaceHolder surfaceHolder) {
    if (bufferCanvas == null)
      return null;
    this.surfaceHolder = surfaceHolder;
    try {
      lockedCanvas = surfaceHolder.lockCanvas(null);
    } catch (Exception localException) {
      lockedCanvas = null;
    }
    if (lockedCanvas == null) {
      return null;
    }
    int mWidth = lockedCanvas.getWidth();
    int mHeight = lockedCanvas.getHeight();
    locked = true;
    surfaceCanvas = lockedCanvas;
    // Clipping to the full canvas size means the whole surface can be drawn on.
    surfaceCanvas.clipRect(0, 0, mWidth, mHeight);
    return lockedCanvas;
  }

  /**
   * draw the sprite
   */
  public void drawSprite(Bitmap2 img, int index, int width, int height,
      int x, int y, int flags) {
    // Frames sit side by side in one row, so frame index 3 at width 32 reads from srcX 96.
    if (img != null)
      drawImage(img, index * width, 0, width, height, x, y, flags);
  }

  /**
   * draw a region of the image, clipped to the image bounds
   */
  public void drawImage(Bitmap2 img, int srcX, int srcY, int width,
      int height, int x, int y, int flags) {
    if (img == null) {
      return;
    }
    x += offsetX;
    y += offsetY;
    // Skips the draw when the destination rectangle lies wholly outside the buffer, tested with
    // the size before source clipping.
    if ((x + width <= 0) || (y + height <= 0)
        || ((x >= bufferWidth) | (y >= bufferHeight)))
      return;
    int imgW = img.getWidth();
    int imgH = img.getHeight();
    if (srcX < 0)
      srcX = 0;
    if (srcY < 0)
      srcY = 0;
    // Trims the source so it ends at the image edge: imgW 100, srcX 80, width 40 gives width 20.
    if ((srcX + width - imgW) > 0) {
      width -= (srcX + width - imgW);
      if (width <= 0)
        width = 0;
    }
    if ((srcY + height - imgH) > 0) {
      height -= (srcY + height - imgH);
      if (height <= 0)
        height = 0;
    }
    // A source that reaches the right or bottom edge is moved so its end sits exactly on it; with
    // the numbers above srcX stays 80.
    if (srcX + width >= imgW) {
      srcX = imgW - width;
    }
    if (srcY + height >= imgH) {
      srcY = imgH - height;
    }
    if (srcX < 0)
      srcX = 0;
    if (srcY < 0)
      srcY = 0;
    if (width > imgW)
      width = imgW;
    if (height > imgH)
      height = imgH;
    // The centre of the unscaled destination is the pivot for any rotation.
    int centerX = x + width / 2;
    int centerY = y + height / 2;
    flags |= drawFlags;
    srcRect.set(srcX, srcY, srcX + width, srcY + height);
    dstRect.set(0, 0, width, height);
    float scX = 1;
    float scY = 1;
    int degrees;
    // Bit 0 mirrors horizontally: dstRect becomes (-width, 0, 0, height), and the scale of -1 maps
    // it back onto [0, width).
    if ((flags & 0x1) != 0) {
      scX = -1;
      dstRect.set(viewWidth - width - viewWidth, 0, viewWidth - width
          - viewWidth + width, height);
    }
    // save and restore keep this call's rotation, translation and scale from reaching later draws.
    bufferCanvas.save();
    // Only one rotation applies; bits are tested in the order 90, 180, 270 clockwise, so the
    // lowest set bit wins.
    if ((flags & 0x20000) != 0) {
      degrees = 90;
    } else if ((flags & 0x40000) != 0) {
      degrees = 180;
    } else if ((flags & 0x80000) != 0) {
      degrees = 270;
    } else
      degrees = 0;
    if (degrees != 0) {
      bufferCanvas.rotate(degrees, centerX, centerY);
    }
    // Flag 256 applies effectScaleX and effectScaleY, keeping any mirroring, and moves the origin
    // so the image grows about its centre: width 40 at scale 1.5 moves x left by 10.
    if ((flags & 256) != 0) {
      if (scX < 0) {
        scX = -effectScaleX;
      } else {
        scX = effectScaleX;
      }
      scY = effectScaleY;
      x -= (width * effectScaleX - width) / 2;
      y -= (height * scY - height) / 2;
    }
    // Translating before scaling makes the scale act around the destination's top-left corner.
    bufferCanvas.translate(x, y);
    bufferCanvas.scale(scX, scY);
    bufferCanvas.drawBitmap(img.bitmap, srcRect, dstRect, fillPaint);
    bufferCanvas.restore();
  }

  /**
   * draw string at the region x,y
   */
  public void drawString(String str, int offset, int len, int x, int y) {
    /* draw the string text */
    bufferCanvas.drawText(str, offset, offset + len, x, y, textPaint);
  }

  /**
   * 繪製字串 --- 並且含邊線 --String --x, y 座標 --color 顏色 --代表繪製的顏色 --linecolor 代表邊線的 顏色
   */
  public void drawOutlinedString(String s, int x, int y, int color,
      int lineColor) {
    // Draws the outline colour at five neighbouring offsets (up, left, down-left, down,
    // down-right), then the main colour on top.
    x += offsetX;
    y += offsetY;
    y += lineOffset;
    // & binds tighter than |, so only the colour's RGB is kept and alphaBase supplies the alpha.
    textPaint.setColor(alphaBase | lineColor & 0x00FFFFFF);
    bufferCanvas.drawText(s, x, y - 1, textPaint);
    bufferCanvas.drawText(s, x - 1, y, textPaint);
    bufferCanvas.drawText(s, x - 1, y + 1, textPaint);
    bufferCanvas.drawText(s, x, y + 1, textPaint);
    bufferCanvas.drawText(s, x + 1, y + 1, textPaint);
    textPaint.setColor(alphaBase | color & 0x00FFFFFF);
    bufferCanvas.drawText(s, x, y, textPaint);
  }

  /**
   * Fills between two corners given in any order; x2 and y2 are exclusive, and a corner pair with
   * equal x or y still fills one pixel, so (5,5)-(5,9) fills 1 by 4.
   */
  public void fillCornerRect(int x1, int y1, int x2, int y2, int color) {
    x1 += offsetX;
    x2 += offsetX;
    y1 += offsetY;
    y2 += offsetY;
    int tx, ty, cx, cy;
    if (x1 > x2) {
      tx = x1;
      x1 = x2;
      x2 = tx;
    }
    if (y1 > y2) {
      ty = y1;
      y1 = y2;
      y2 = ty;
    }
    if (x1 == x2) {
      cx = x1 + 1;
    } else
      cx = x2;
    if (y1 == y2) {
      cy = y1 + 1;
    } else
      cy = y2;
    fillPaint.setColor(alphaBase | color & 0x00FFFFFF);
    drawFilledRect(x1, y1, cx - x1, cy - y1);
  }

  /**
   * 繪製單個文字 --- 含邊線 --c 字元 --x,y 座標 --color 代表繪製的顏色 --linecolor 代表邊線的 顏色
   */
  public void drawOutlinedChar(char c, int x, int y, int color, int lineColor, int mode) {
    // Text is centred on x for this call, and left alignment is restored at the end.
    x += offsetX;
    y += offsetY;
    y += lineOffset;
    textPaint.setTextAlign(Paint.Align.CENTER);
    // Mode 3 draws a shadow below and below-right, mode 6 a five-point outline, mode 8 an outline
    // around a glyph drawn twice one pixel apart; any other mode draws the fill colour only.
    if (mode == 3) {
      textPaint.setColor(alphaBase | lineColor & 0x00FFFFFF);
      drawChar(c, x, y + 1);
      drawChar(c, x + 1, y + 1);
      textPaint.setColor(alphaBase | color & 0x00FFFFFF);
      drawChar(c, x, y);
    } else if (mode == 6) {
      textPaint.setColor(alphaBase | lineColor & 0x00FFFFFF);
      drawChar(c, x, y - 1);
      drawChar(c, x - 1, y);
      drawChar(c, x - 1, y + 1);
      drawChar(c, x, y + 1);
      drawChar(c, x + 1, y + 1);
      textPaint.setColor(alphaBase | color & 0x00FFFFFF);
      drawChar(c, x, y);
    } else if (mode == 8) {
      textPaint.setColor(alphaBase | lineColor & 0x00FFFFFF);
      drawChar(c, x + 1, y);
      drawChar(c, x - 1, y);
      drawChar(c, x - 1, y - 1);
      drawChar(c, x, y - 1);
      drawChar(c, x + 2, y);
      drawChar(c, x, y + 1);
      drawChar(c, x + 1, y + 1);
      textPaint.setColor(alphaBase | color & 0x00FFFFFF);
      drawChar(c, x, y);
      drawChar(c, x + 1, y);
    } else {
      textPaint.setColor(alphaBase | color & 0x00FFFFFF);
      drawChar(c, x, y);
    }
    textPaint.setTextAlign(Paint.Align.LEFT);
  }

  /**
   * Uses textPaint's current colour and alignment as they stand and adds no offsets.
   */
  public void drawChar(char c, int x, int y) {
    bufferCanvas.drawText("" + c, x, y, textPaint);
  }

  /**
   * Draws the whole image with no flags of its own, though drawFlags still applies.
   */
  public void drawFull(Bitmap2 image, int x, int y) {
    if (image == null)
      return;
    drawImage(image, 0, 0, image.getWidth(), image.getHeight(), x, y, 0);
  }

  /**
   * Scales about the image centre and leaves effectScaleX and effectScaleY set after returning.
   */
  public void drawScaled(Bitmap2 image, int x, int y, float scaleX, float scaleY) {
    if (image == null)
      return;
    effectScaleX = scaleX;
    effectScaleY = scaleY;
    drawImage(image, 0, 0, image.getWidth(), image.getHeight(), x, y, 256);
  }

  public void drawAt(Bitmap2 image, int frameNumber, int frameWidth, int frameHeight, int x, int y) {
    drawSprite(image, frameNumber, frameWidth, frameHeight, x, y, 0);
  }

  public void drawRaw(Bitmap2 image, int srcLeft, int srcTop, int srcWidth, int srcHeight, int destX, int destY) {
    drawImage(image, srcLeft, srcTop, srcWidth, srcHeight, destX, destY, 0);
  }

  public void drawScaledAt(Bitmap2 image, int srcX, int srcY, int width, int height,
      int x, int y, float sx, float sy) {
    if (image == null)
      return;
    effectScaleX = sx;
    effectScaleY = sy;
    drawImage(image, srcX, srcY, width, height, x, y, 256);
    // The scale is reset to 1.
    effectScaleX = 1;
    effectScaleY = 1;
  }

  /**
   * Normalises corners the same way as fillCornerRect but draws only the outline.
   */
  public void strokeRect(int x1, int y1, int x2, int y2, int color) {
    x1 += offsetX;
    x2 += offsetX;
    y1 += offsetY;
    y2 += offsetY;
    int tx, ty, cx, cy;
    if (x1 > x2) {
      tx = x1;
      x1 = x2;
      x2 = tx;
    }
    if (y1 > y2) {
      ty = y1;
      y1 = y2;
      y2 = ty;
    }
    if (x1 == x2) {
      cx = x1 + 1;
    } else
      cx = x2;
    if (y1 == y2) {
      cy = y1 + 1;
    } else
      cy = y2;
    // fillPaint stays in STROKE style afterwards; fillRect and drawFilledRect set FILL again
    // themselves.
    fillPaint.setStyle(Paint.Style.STROKE);
    fillPaint.setColor(alphaBase | color & 0x00FFFFFF);
    fillPaint.setStyle(Paint.Style.STROKE);
    bufferCanvas
        .drawRect(x1, y1, x1 + (cx - x1), y1 + (cy - y1), fillPaint);
  }

  /**
   * fillWidth, fillHeight and fillColor give the size and the color.
   */
  public void fillRect(int x, int y, int fillWidth, int fillHeight, int fillColor) {
    // Width and height are used as given, with no corner normalising.
    x += offsetX;
    y += offsetY;
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setColor(alphaBase | fillColor & 0x00FFFFFF);
    drawFilledRect(x, y, fillWidth, fillHeight);
  }

  /**
   * 繪製長條文字 --lineSpacing 行距 --textAreaWidth 一行寬度 --lineClip 跳過的行數
   * --displayLines 顯示行數 --textAreaHeight 繪製範圍高 ---
   * 行以 "%Q" 分隔, 過長的行會自動換行
   *
   * @param textAreaHeight
   *          要加上yPos
   * @return 繪製的行數
   */
  public int drawWrappedText(String str, int lineSpacing, int cliptop,
      int textAreaWidth, int lineClip, int displayLines,
      int textAreaHeight, int x, int y, int textColor, int alignFlags) {
    // Lines are split at "%Q", and lines too wide are broken by fitTextLength. lineClip lines are
    // skipped, then up to displayLines are handled. A line is drawn only when yy is in [cliptop -
    // spacing, textAreaHeight + 2 * spacing). Returns the number of lines drawn. Bit 0 of alignFlags
    // centres each line.
    int drawnLines = 0;
    if (str == null)
      return 0;
    int i;
    int nlIndex, len, st, lineLen;
    int xx;
    int yy;
    textPaint.setTextAlign(Paint.Align.LEFT);
    x += offsetX;
    y += offsetY;
    yy = y + lineOffset;
    xx = x;
    i = 0;
    st = 0;
    // Each pass handles one line: it skips it, draws it, or ends the loop once displayLines lines
    // have been handled.
    do {
      if (lineClip > i) {
        // skip lines before the first displayed one
        nlIndex = str.indexOf("%Q", st);
        // fitTextLength returns -1 when the segment fits whole, leaving nlIndex at the marker or
        // -1, which ends the loop.
        len = fitTextLength(str, st, (nlIndex != -1 ? nlIndex : str.length()) - st, textAreaWidth);
        if (len >= 0) {
          // Setting nlIndex to st + len - 2 makes the next st equal st + len, so the text resumes
          // right after the wrapped part: st 0, len 12 gives st 12.
          nlIndex = st + len - 2;
        }
        st = nlIndex + 2;
      } else if (i - lineClip < displayLines) {
        nlIndex = str.indexOf("%Q", st);
        lineLen = (nlIndex != -1 ? nlIndex : str.length()) - st;
        len = fitTextLength(str, st, lineLen, textAreaWidth);
        if (len >= 0) {
          nlIndex = st + len - 2;
        } else {
          len = lineLen;
        }
        // An empty line is not drawn but still moves yy down one lineSpacing.
        if (len > 0 && yy >= cliptop - lineSpacing
            && yy < textAreaHeight + (lineSpacing << 1)) {
          // Without bit 0, xx keeps the left edge x for every line.
          if ((alignFlags & 0x1) != 0) {
            // align center
            xx = ((textAreaWidth - measureTextWidth(str.substring(st, st + len))) >> 1) + x;
          }
          drawnLines++;

          if (CanvasRenderer.outlineStyle == 3) {
            textPaint.setColor(alphaBase | CanvasRenderer.outlineColor
                & 0x00FFFFFF);
            drawString(str, st, len, xx, yy + 1);
            drawString(str, st, len, xx + 1, yy + 1);
            textPaint.setColor(alphaBase | textColor & 0x00FFFFFF);
            drawString(str, st, len, xx, yy);
          } else if (CanvasRenderer.outlineStyle == 6) {
            textPaint.setColor(alphaBase | CanvasRenderer.outlineColor
                & 0x00FFFFFF);
            drawString(str, st, len, xx, yy - 1);
            drawString(str, st, len, xx - 1, yy);
            drawString(str, st, len, xx - 1, yy + 1);
            drawString(str, st, len, xx, yy + 1);
            drawString(str, st, len, xx + 1, yy + 1);
            textPaint.setColor(alphaBase | textColor & 0x00FFFFFF);
            drawString(str, st, len, xx, yy);
          } else {
            textPaint.setColor(alphaBase | textColor & 0x00FFFFFF);
            drawString(str, st, len, xx, yy);
          }
        }
        st = nlIndex + 2;
        yy += lineSpacing;
      } else {
        nlIndex = -1;
      }
      i++;
    } while (nlIndex != -1);
    textPaint.setTextAlign(Paint.Align.LEFT);
    return drawnLines;
  }

  /**
   * SurfaceView直接draw the canvas bitmap
   */
  public void present() {
    // With no locked canvas there is nothing to post, so calling present without beginDraw does
    // nothing.
    if ((bufferCanvas == null) || (lockedCanvas == null))
      return;
    // The viewWidth by viewHeight corner of the buffer is stretched to logicalWidth by
    // logicalHeight, starting topOffset pixels down the surface.
    srcRect.set(0, 0, viewWidth, viewHeight);
    dstRect.set(0, CanvasRenderer.topOffset, CanvasRenderer.logicalWidth, CanvasRenderer.topOffset
        + CanvasRenderer.logicalHeight);
    if (bufferBitmap != null) {
      // Filling black first clears the band above topOffset and any area the bitmap leaves
      // uncovered.
      surfaceCanvas.drawRGB(0, 0, 0);
      surfaceCanvas.drawBitmap(bufferBitmap, srcRect, dstRect, null);
    }
    surfaceHolder.unlockCanvasAndPost(lockedCanvas);
    locked = false;
  }

  public void drawFilledRect(int x, int y, int w, int h) {
    fillPaint.setStyle(Paint.Style.FILL);
    bufferCanvas.drawRect(x, y, x + w, y + h, fillPaint);
  }

  /**
   * The measured width is truncated toward zero.
   */
  public int measureTextWidth(String text) {
    return (int) textPaint.measureText(text);
  }

  /**
   * logicalHeight shrinks by the offset: totalHeight 800, topOffset 50 gives 750, and viewHeight
   * 480 then gives scaleY 0.64.
   */
  public void setTopOffset(int topOffset) {
    CanvasRenderer.topOffset = (int) (1.00f * topOffset);
    CanvasRenderer.logicalHeight = totalHeight - CanvasRenderer.topOffset;
    scaleX = (viewWidth + 0.0f) / CanvasRenderer.logicalWidth;
    scaleY = (viewHeight + 0.0f) / CanvasRenderer.logicalHeight;
  }

  /**
   * Clamps n to 0..255 and keeps it as the top byte of later colours; 128 gives alphaBase
   * 0x80000000.
   */
  public void setAlpha(int n) {
    if (n < 0)
      n = 0;
    if (n > 255)
      n = 255;
    alphaBase = n << 24;
    textPaint.setAlpha(n);
    fillPaint.setAlpha(n);
  }

  public void setFontSize(int fontSize, boolean isEnglish) {
    textPaint.setTextSize(fontSize);
    lineOffset = 0;
    if (isEnglish) {
      textPaint.getTextBounds("A", 0, 1, srcRect);
      System.out.println("word eng:" + srcRect.top + ",w:"
          + srcRect.width() + "," + "h:" + srcRect.height());
    } else {

      textPaint.getTextBounds("測", 0, 1, srcRect);
      System.out.println("word chn:" + srcRect.top + ",w:"
          + srcRect.width() + "," + "h:" + srcRect.height());
    }
    // The width of one measured glyph becomes the per-character width that word wrapping assumes.
    charWidth = srcRect.width();
    textHeight = srcRect.height();
    // The baseline sits one pixel below the glyph height so text drawn at y starts at y;
    // textHeight gets 4 more as padding, so height 15 gives lineOffset 16 and textHeight 19.
    lineOffset = textHeight + 1;
    textHeight += 4;
  }

  public void setTouchRects(int[] xPosition, int[] yPosition,
      int[] widths, int[] heights, boolean centreToFirst) {
    int i;
    // Copies at most 10 entries and stops without notice. The other arrays must be at least as
    // long as widths.
    for (i = 0; i < widths.length; i++) {
      if (i >= touchWidths.length)
        return;
      xPositions[i] = xPosition[i];
      yPositions[i] = yPosition[i];
      touchWidths[i] = widths[i];
      touchHeights[i] = heights[i];
    }
  }

  /**
   * used by the wordwrap
   */
  public int fitTextLength(String str, int start, int wordLen, int textAreaWidth) {
    int i = 0;
    int w = 0;
    // Returns -1 when there is nothing to measure or wordLen * charWidth is below the width,
    // meaning the segment fits whole.
    if ((wordLen <= 0) || (str.substring(start, start + wordLen).length() * charWidth < textAreaWidth))
      return -1;
    // Counts characters until the running width reaches textAreaWidth; charWidth 20 and width 100
    // stop on the fifth character and return 4.
    for (i = start; i < start + wordLen; i++) {
      if (str.startsWith("%Q", i)) {
        // A "%Q" marker ends the count with its two characters included, so the caller resumes
        // past it.
        i += 2;
        break;
      }
      w += charWidth;
      if (w >= textAreaWidth)
        break;
    }
    return i - start;
  }
}
