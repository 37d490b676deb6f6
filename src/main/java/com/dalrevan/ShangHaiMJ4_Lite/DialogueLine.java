package com.dalrevan.ShangHaiMJ4_Lite;

import android.content.res.AssetManager;

import app.engine.Bitmap2;
import app.engine.ByteReader;
import app.engine.CanvasRenderer;
import app.engine.Clock;

import java.io.InputStream;

/**
 * Types a message into a box a few characters per frame, pausing at page breaks. draw() runs each
 * frame and redraws the current page from pos; pageEnd marks how far the text has been revealed.
 */
class DialogueLine {

    // Static references
    static CanvasRenderer canvas;
    static BitmapBank bitmaps;
    static Clock clock;
    static ByteReader keys;

    // Tag string builder
    static StringBuffer tagBuffer = new StringBuffer();

    // Palette tables for text/shadow colors
    static int[] colorPalette = {15786496, 0, 15728640, 15790320, 15790320, 15786496, 16448250, 0, 0, 0};
    static int[] shadowPalette = {13401088, 0, 0, 820480, 1776, 13401088, 0, 0, 0};

    // State
    int flags;
    int pos;
    int pageEnd;
    int speed;
    int delayCounter;
    int rows;
    int cols;
    int maxCols;              // full column count of the dialog box

    // Position
    int left, top;            // dialog box position (screen-relative coords)
    short width, height;      // dialog dimensions in pixels
    short offsetX, offsetY;   // text content offset within dialog

    // Text
    String text;              // message content
    String tag;               // tag string (from 'T' codes)
    int tagFg;                // tag foreground color
    int tagShadow;            // tag shadow color
    int tagCols;              // tag box width in columns

    // Timing
    long timeLimit;
    long startTime;
    long nowTime;

    // Colors
    int fgColor;              // current text foreground color
    int shadowColor;          // current text shadow color
    int fontStyle;            // style argument passed with each drawn character

    // Frame
    boolean framed;           // use frame box vs simple cursor
    int frameStyle;           // frame style passed to setup

    int lineHeight;           // line spacing in pixels (textHeight + 1)

    DialogueLine() {
        framed = false;
        frameStyle = 0;
    }

    /**
     * Configure dialog for display.
     * @param msgId   message index (high byte = file, low byte = entry)
     * @param x       left position in pixels
     * @param y       top position
     * @param unused1 reserved
     * @param unused2 reserved
     * @param unused3 reserved
     * @param w       width in pixels
     * @param h       height in pixels
     * @param timeout max display time, 0 = no timeout
     * @param flags   renderer flags (font style, centering, wrapping, etc.)
     * @param frame   frame style; above 0 draws a frame box, otherwise a simple cursor
     */
    void setup(int msgId, int x, int y, int unused1, int unused2,
               int unused3, int w, int h, long timeout, int flags, int frame) {
        text = null;
        tag = null;
        text = loadMessage(msgId);

        this.flags = flags;
        // 0x100 wins when both style bits are set.
        if ((flags & 0x100) != 0) {
            fontStyle = 3;
        } else if ((flags & 0x200) != 0) {
            fontStyle = 6;
        } else {
            fontStyle = 1;
        }

        this.lineHeight = CanvasRenderer.textHeight + 1;
        this.width = (short) w;
        this.height = (short) h;

        // Compute column count from pixel width
        cols = w / 24;
        if (w % 24 != 0) {
            cols++;
        }
        rows = h / 24;
        if (h % 24 != 0) {
            rows++;
        }

        maxCols = cols;
        // Any of the 0x38 bits starts the box at zero columns and draw() widens it every frame.
        if ((flags & 0x38) != 0) {
            cols = 0;  // will be expanded during drawing
        }

        timeLimit = timeout;
        // getClass() only throws if clock is null; the time itself comes from a static field.
        clock.getClass();
        startTime = Clock.currentTime;
        clock.getClass();
        nowTime = Clock.currentTime;

        left = x;
        top = y;
        // Defaults are colour entry 1 with shadow entry 0; %C codes replace them.
        fgColor = colorPalette[1];
        shadowColor = shadowPalette[0];

        if (offsetX == 0 && offsetY == 0) {
            offsetX = 0;
            offsetY = 0;
        }

        pos = 0;
        pageEnd = 0;

        // A previous frameStyle is kept when frame is 0 or less.
        if (frame <= 0) {
            framed = false;
        } else {
            frameStyle = frame;
            framed = true;
        }
    }

    /**
     * Check input to advance text display.
     * Sets bit 0x20000 when a key is pressed or held or the time limit is
     * reached; held keys and the timeout also set bit 0x8000000 in the
     * paging modes.
     */
    void updateFlags() {
        // Skip check if already finished
        if ((flags & 0x1000000) != 0) {
            return;
        }

        int triggerNext = 0;
        int triggerSkip = 0;

        // Single presses only reveal the rest of the page; they never turn a page.
        if (keys.isPressed(19) || keys.isPressed(9)) {
            triggerNext = 1;
        }
        if (keys.isPressed(20) || keys.isPressed(15)) {
            triggerNext = 1;
        }
        if (keys.isPressed(21) || keys.isPressed(11)) {
            triggerNext = 1;
        }
        if (keys.isPressed(22) || keys.isPressed(13)) {
            triggerNext = 1;
        }
        // Held keys both advance and skip
        if (keys.isHeld(12) || keys.isHeld(23)
                || keys.isHeld(23)) {
            triggerNext = 1;
            triggerSkip = 1;
        }

        // Timeout check
        if (timeLimit > 0) {
            // nowTime is refreshed only by setup() and draw(), and startTime resets on each new
            // page, so the limit is per page.
            if (nowTime - startTime >= timeLimit) {
                triggerNext = 1;
                triggerSkip = 1;
            }
        }

        if (triggerNext == 1) {
            flags |= 0x20000;
        }

        // Page waiting: skip to the next page
        if ((flags & 0x4000000) != 0 && triggerSkip == 1) {
            flags |= 0x8000000;
        }
        // Closing requested: allow the dialog to finish
        if ((flags & 0x10000000) != 0 && triggerSkip == 1) {
            flags |= 0x8000000;
        }
    }

    /**
     * Reset dialog for reuse with new text.
     */
    void clear() {
        // Setting the finished bit makes draw() and updateFlags() return at once until setup()
        // replaces flags.
        flags = 0x1000000;
        speed = 1;
        delayCounter = 1;
        text = null;
        tag = null;
        nowTime = 0;
        startTime = 0;
        timeLimit = 0;
    }

    /**
     * Check if dialog has finished all text display.
     * @return true once bit 0x1000000 is set
     */
    boolean isFinished() {
        return (flags & 0x1000000) != 0;
    }

    /**
     * Load message text from asset files "msg<n>.bin".
     * Binary format:
     *   - 2 bytes: count of message entries in the file
     *   - count*2 bytes: short offsets to each message
     *   - remaining bytes: concatenated message data
     * Entry index = msgId & 0xFF, file index = (msgId >> 8) + 1
     */
    String loadMessage(int msgId) {
        String result = "";
        byte[] readBuf = new byte[2];

        try {
            AssetManager am = MahjongGameView.appContext.getAssets();

            // Compute file number and entry index
            int fileNum = (msgId >> 8) + 1;
            String fileName = "msg" + fileNum + ".bin";

            InputStream is = am.open(fileName);

            // Read entry count
            ByteReader.readFully(is, readBuf);
            short entryCount = ByteReader.readShort(readBuf, 0);

            // Read all offsets
            int[] offsets = new int[entryCount];
            byte[] offsetBuf = new byte[entryCount * 2];
            ByteReader.readFully(is, offsetBuf);
            for (int i = 0; i < entryCount; i++) {
                offsets[i] = ByteReader.readShort(offsetBuf, i * 2);
            }
            is.close();

            // Re-open and seek to the target entry
            is = MahjongGameView.appContext.getAssets().open(fileName);

            int entryIdx = msgId & 0xFF;
            // Data starts after the 2-byte count and the offset table; with 10 entries that is 22
            // bytes plus the entry's offset.
            long seekPos = (short) (entryCount * 2 + 2) + offsets[entryIdx];

            // Skip to position
            long remaining = seekPos;
            // InputStream.skip may skip fewer bytes than asked, so it is repeated until the target
            // is reached.
            try {
                do {
                    long skipped = is.skip(remaining);
                    if (skipped < remaining) {
                        remaining -= skipped;
                    } else {
                        break;
                    }
                } while (remaining > 0);
            } catch (Exception e) {
                // ignore
            }

            // Read message data
            int msgLen = offsets[entryIdx + 1] - offsets[entryIdx];
            if (msgLen > 0) {
                byte[] msgBuf = new byte[msgLen];
                ByteReader.readFully(is, msgBuf);
                result = ByteReader.readString(msgBuf);
            }
            is.close();
        } catch (Exception e) {
            // ignore
        }

        return result;
    }

    /**
     * Set the text content offset within the dialog box.
     * @param dx horizontal offset in pixels
     * @param dy vertical offset in pixels
     */
    void setOffset(int dx, int dy) {
        offsetX = (short) dx;
        offsetY = (short) dy;
    }

    /**
     * Draw a bobbing page-advance cursor (single bitmap, no frame).
     * @param cx Cursor X
     * @param cy Cursor Y
     */
    void drawCursor(int cx, int cy) {
        Bitmap2 cursorBmp = bitmaps.getImage(52);
        // (frameCount & 3) >> 1 steps 0,0,1,1, bobbing the cursor one pixel every two frames.
        canvas.drawFull(cursorBmp, cx, cy + ((Clock.frameCount & 3) >> 1));
    }

    /**
     * Draw a dialog frame box from 24x24 tiles of one bitmap.
     * Draws: 4 corners, top/bottom edges, left/right edges, center fill.
     * @param fx    screen left X
     * @param fy    screen top Y
     * @param cols  number of columns (width = cols*24)
     * @param rows  number of rows (height = rows*24)
     * @param blink 1 = draw the page-advance marker, 0 = none
     */
    void drawFrame(int fx, int fy, int cols, int rows, int blink) {
        Bitmap2 bmp_cur = bitmaps.getImage(86);
        Bitmap2 arrow = bitmaps.getImage(85);
        Bitmap2 borderSheet = bitmaps.getImage(87);
        if (borderSheet == null) {
            return;
        }

        // right and bottom are the top-left corners of the last tiles; below 2 columns or rows the
        // corners overlap.
        int right = fx + (cols - 1) * 24;
        int bottom = fy + (rows - 1) * 24;

        // Corners
        canvas.getClass();
        // These are static renderer fields and are not restored here.
        CanvasRenderer.effectScaleX = 1.1f;
        CanvasRenderer.effectScaleY = 1.1f;
        canvas.drawSprite(borderSheet, 0, 24, 24, fx, fy, 0);
        canvas.drawSprite(borderSheet, 2, 24, 24, right, fy, 0);
        canvas.drawSprite(borderSheet, 5, 24, 24, fx, bottom, 0);
        canvas.drawSprite(borderSheet, 7, 24, 24, right, bottom, 0);


        // Top and bottom edges
        int pixelX = fx + 24;
        for (int c = 1; c < cols - 1; c++) {
            canvas.drawSprite(borderSheet, 1, 24, 24, pixelX, fy, 0);
            canvas.drawSprite(borderSheet, 6, 24, 24, pixelX, bottom, 0);
            pixelX += 24;
        }

        // Left and right edges
        int pixelY = fy + 24;
        for (int r = 1; r < rows - 1; r++) {
            canvas.drawSprite(borderSheet, 3, 24, 24, fx, pixelY, 0);
            canvas.drawSprite(borderSheet, 4, 24, 24, right, pixelY, 0);
            pixelY += 24;
        }

        // Center fill (white rect over the inner area)
        canvas.getClass();
        CanvasRenderer.drawFlags = 0;
        for (int r = 1; r < rows - 1; r++) {
            for (int c = 1; c < cols - 1; c++) {
                canvas.fillRect(fx + 24, fy + 24, right - fx - 24, bottom - fy - 24, canvas.argbColor(255, 255, 255));
            }
        }

        // Extra decorations based on frame style and the dialog's width
        if (frameStyle == 1 && this.cols >= 4) {
            canvas.drawFull(bmp_cur, fx + 72, fy - 12);
        }
        if (frameStyle != 1 && this.cols >= 10) {
            canvas.drawFull(arrow, fx + 192, fy + 96);
        }

        // Bottom-right bobbing cursor
        if (blink == 1) {
            Bitmap2 pageMarker = bitmaps.getImage(14);
            canvas.drawFull(pageMarker, right, bottom + ((Clock.frameCount & 3) >> 1));
        }
    }

    /**
     * Parse and render the message text.
     * Handles special control codes:
     *   %N / %Q = line break
     *   %P = page break
     *   %C<n>  = set color palette index
     *   %T...  = tag string (displayed in small box above dialog)
     *   %t...  = already read tag, skipped up to '.'
     */
    void draw() {
        // Early exit if already finished
        int renderFlags = flags;
        if ((renderFlags & 0x1000000) != 0) {
            return;
        }

        String displayText = this.text;
        int curFg = this.fgColor;
        int curShadow = this.shadowColor;
        int curPos = this.pos;
        int boxLeft = this.left;
        int boxTop = this.top;

        // Centering adjustments
        if ((renderFlags & 2) != 0) {
            // For example a view 800 wide with left 0 and width 600 gives left 100.
            boxLeft = (CanvasRenderer.viewWidth - (boxLeft + width)) >> 1;
        }
        if ((renderFlags & 4) != 0) {
            boxTop = (CanvasRenderer.viewHeight - (boxTop + height)) >> 1;
        }

        // Update timing
        clock.getClass();
        nowTime = Clock.currentTime;

        // Show the full box width at once
        if ((renderFlags & 0x20000) != 0) {
            cols = maxCols;
        }

        // Expand columns while the box opens
        if ((renderFlags & 0x38) != 0) {
            // 0x20 is one of the 0x38 bits, so in that mode the box grows by 4 columns per frame.
            cols += 2;
            if (cols >= maxCols) {
                cols = maxCols;
            }
        }

        // Text origin
        if ((renderFlags & 0x20) != 0) {
            // Center the opening box horizontally
            cols += 2;
            if (cols >= maxCols) {
                cols = maxCols;
            }
            // For example a view 480 wide with 10 columns gives left 120.
            boxLeft = (CanvasRenderer.viewWidth - cols * 24) >> 1;
        }
        if ((renderFlags & 0x20) != 0) {
            boxLeft += (maxCols - cols) * 24;
        }

        int textX = boxLeft + offsetX;
        int textY = boxTop + offsetY;
        // Right and bottom bounds
        int rightBound = boxLeft + width - (offsetX << 1);
        int bottomBound = boxTop + height - offsetY;

        // Draw dialog frame or cursor
        clock.getClass();
        nowTime = Clock.currentTime;
        // The advance marker shows only while no skip is pending and 0x80 is clear.
        if ((renderFlags & 0x8000000) != 0
                || (renderFlags & 0x80) != 0) {
            if (framed) {
                drawFrame(boxLeft, boxTop, cols, rows, 0);
            } else {
                // The plain cursor uses the raw left and top, ignoring centring and the opening
                // shift.
                drawCursor(left + width - 10, top + height - 37);
            }
        } else {
            if (framed) {
                drawFrame(boxLeft, boxTop, cols, rows, 1);
            } else {
                drawCursor(left + width - 10, top + height - 37);
            }
        }

        // Parse and render text character by character
        canvas.getClass();
        // A fresh copy each frame, so writes into chars last only for this call.
        char[] chars = displayText.toCharArray();
        int textLen = displayText.length();

        while (true) {
            // Speed control: only render one char every N frames
            if (curPos > pageEnd) {
                if ((flags & 0x20000) != 0) {
                    delayCounter = 0;
                }
                delayCounter--;
                if (delayCounter > 0) {
                    break;  // exit text loop — wait for next frame
                }
                delayCounter = speed;
                pageEnd = curPos;
            }

            // Page waiting: start the next page once requested
            if ((flags & 0x4000000) != 0) {
                // Clears the press so it does not carry into revealing the next page.
                flags &= ~0x20000;
                if ((flags & 0x8000000) != 0) {
                    // The next page starts where this one stopped; pos keeps that start for later
                    // frames.
                    curPos = pageEnd;
                    pos = curPos;
                    textX = boxLeft + offsetX;
                    textY = boxTop + offsetY;
                    startTime = nowTime;
                    flags &= 0xF3FFFFFF;  // clear 0x4000000 | 0x8000000
                }
            }

            // End of text reached
            if ((flags & 0x2000000) != 0) {
                pageEnd = this.pos;
                flags &= ~0x2000000;
                // Sets closing plus pressed, so the whole page stays shown while it waits for
                // 0x8000000.
                flags |= 0x10020000;
                break;  // exit text loop
            }

            // Closing: finish the dialog once requested
            if ((flags & 0x10000000) != 0) {
                flags |= 0x20000;
                if ((flags & 0x8000000) != 0
                        && (flags & 0x200000) == 0) {
                    flags |= 0x1000000;
                    text = null;
                    tag = null;
                    startTime = nowTime;
                    // Clears the closing, skip, end-of-text and pressed bits but keeps the
                    // finished bit.
                    flags &= 0xE5FDFFFF;  // clear the paging bits
                    System.gc();
                    break;  // exit text loop
                }
            }

            // Get current character
            char ch = (curPos < textLen) ? chars[curPos] : 0;

            // ---- Control code processing ----

            if (ch == 0) {
                // NUL = end of string
                flags |= 0x2000000;

            } else if (ch == '\t'    // tab — skip
                    || ch == '\b'    // backspace — skip
                    || ch == '\uFEFF') {  // BOM — skip
                curPos++;

            } else if (ch == '%') {
                // Control code prefix
                delayCounter = 0;
                int nextIdx = curPos + 1;
                // A lone '%' as the last character stops this frame without raising end-of-text.
                if (nextIdx >= textLen) break;
                char nextCh = chars[nextIdx];

                if (nextCh == 'N' || nextCh == 'Q') {
                    // Line break
                    textX = boxLeft + offsetX;
                    textY += lineHeight;
                    curPos += 2;
                    // Too close to the bottom: the page ends here and waits for a skip.
                    if (textY >= bottomBound - lineHeight) {
                        pageEnd = curPos;
                        flags |= 0x4000000;
                        break;
                    }

                } else if (nextCh == 't') {
                    // Lowercase 't' = already read tag, skip past the next '.'
                    while (chars[curPos] != '.') {
                        curPos++;
                    }
                    curPos++;

                } else if (nextCh == 'T') {
                    // '%T' = tag string — mark as read, extract tag
                    chars[nextIdx] = 't';
                    curPos += 2;          // skip past "%T" prefix
                    if (chars[curPos] == '\uFEFF') {
                        curPos++;
                    }
                    // Next char is color digit
                    char colorDigit = chars[curPos];
                    // Digits 0 to 8 index both tables; shadowPalette has only 9 entries.
                    tagFg = colorPalette[colorDigit - '0'];
                    tagShadow = shadowPalette[colorDigit - '0'];
                    curPos++;
                    // Collect tag string until '.'
                    tagBuffer.delete(0, 32);
                    while (chars[curPos] != '.') {
                        tagBuffer.append(chars[curPos]);
                        curPos++;
                    }
                    tag = tagBuffer.toString();
                    // Compute tag box width in columns
                    int tagWidth = canvas.measureTextWidth(tag) + 24;
                    // Text width plus a 24-pixel margin, rounded up; for example 50 px gives 74,
                    // so 4 columns.
                    tagCols = tagWidth / 24;
                    if (tagWidth % 24 != 0) {
                        tagCols++;
                    }
                    curPos++;  // skip the '.'

                } else if (nextCh == 'C') {
                    // Color code: %C<digit> = set text color
                    curPos += 2;
                    if (curPos >= textLen) break;
                    char colorDigit = chars[curPos];
                    curFg = colorPalette[colorDigit - '0'];
                    this.fgColor = curFg;
                    curShadow = shadowPalette[colorDigit - '0'];
                    this.shadowColor = curShadow;
                    curPos++;

                } else if (nextCh == 'P') {
                    // Page break: %P
                    if ((flags & 0x4000000) == 0) {
                        curPos += 2;
                        pageEnd = curPos;
                        flags |= 0x4000000;
                    }
                    break;  // exit text loop immediately
                } else {
                    // Any other code is skipped with its letter.
                    curPos += 2;
                }

            } else {
                // ---- Normal character rendering ----
                canvas.drawOutlinedChar(ch, textX, textY, curFg, curShadow, fontStyle);
                curPos++;

                // Advance cursor X
                int charWidth = (int) CanvasRenderer.textPaint.measureText(String.valueOf(ch));

                // A character may reach up to 24 pixels past rightBound before wrapping.
                if (textX < rightBound - charWidth + 24) {
                    textX += charWidth;
                } else {
                    textX = boxLeft + offsetX;
                    textY += lineHeight;
                    // Wrapping allows 48 pixels more height than the %N check before ending the
                    // page.
                    if (textY >= bottomBound - lineHeight + 48) {
                        // End of display area
                        pageEnd = curPos;
                        flags |= 0x4000000;
                        break;
                    }
                }
            }
        }

        // Draw tag box if active
        if (tag != null) {
            int tagX = boxLeft + 10;
            int tagY = boxTop - 18 - 3;
            // A two-row frame of tagCols columns sitting 21 pixels above the dialog.
            drawFrame(boxLeft, tagY, tagCols, 2, 0);
            canvas.drawOutlinedString(tag, tagX, tagY + 4, tagFg, tagShadow);
        }
    }
}
