/*
 * Loads a 256-entry bitmap font from an archive and draws or measures strings with it on the
 * shared Raster pixel buffer. The constructor reads each glyph's size, offsets and bitmap, then
 * derives the per-glyph advance used by every drawing and measuring method. Each public method
 * first applies the same fixed list of word substitutions, then walks the characters and advances
 * x by glyphAdvance. Every pixel write goes through drawGlyph, which clips to the Raster bounds.
 * The tagged variants read five-character "@xxx@" markers that change colour or set strikethrough.
 */
package client;

public final class BitmapFont extends Raster {
    /**
     * Indexed by character code; each entry is a row-major width*height mask in which any non-zero
     * byte is a drawn pixel.
     */
    private final byte[][] glyphBitmaps = new byte[256][];

    private final int[] glyphWidths = new int[256];

    private final int[] glyphHeights = new int[256];

    private final int[] glyphOffsetX = new int[256];

    private final int[] glyphOffsetY = new int[256];

    private final int[] glyphAdvance = new int[256];

    /**
     * Height of the tallest glyph among codes below 128; the drawing methods subtract it from y,
     * so the y they receive is the bottom of a full-height line.
     */
    public int maxGlyphHeight;

    private boolean strikethrough;

    /**
     * Both buffers must come from the same archive: the first unsigned short of the .dat file
     * gives this font's offset into index.dat.
     */
    public BitmapFont(boolean uppercase, String name, Archive archive) {
        this.strikethrough = false;
        Buffer dataBuffer = new Buffer(archive.readFile(name + ".dat"));
        Buffer indexBuffer = new Buffer(archive.readFile("index.dat"));
        // The extra 4 bytes are skipped before the palette count byte.
        indexBuffer.position = dataBuffer.readUnsignedShort() + 4;
        int count = indexBuffer.readUnsignedByte();
        // Skips the 3-byte palette entries after the count; with count 0 nothing is skipped.
        if (count > 0)
            indexBuffer.position += 3 * (count - 1);
        int glyph = 0;
        while (true) {
            // The space's advance is copied only after every glyph is loaded, because 'I' and 'i'
            // must already have their trimmed advances.
            if (glyph >= 256) {
                // the space takes the advance of 'I' or 'i'
                if (uppercase) {
                    this.glyphAdvance[' '] = this.glyphAdvance['I'];
                    break;
                }
                this.glyphAdvance[' '] = this.glyphAdvance['i'];
                break;
            }
            this.glyphOffsetX[glyph] = indexBuffer.readUnsignedByte();
            this.glyphOffsetY[glyph] = indexBuffer.readUnsignedByte();
            int glyphWidth = this.glyphWidths[glyph] = indexBuffer.readUnsignedShort();
            int glyphHeight = this.glyphHeights[glyph] = indexBuffer.readUnsignedShort();
            // Each glyph's index record is 7 bytes: two offset bytes, two unsigned shorts for
            // size, and this storage-order byte.
            int type = indexBuffer.readUnsignedByte();
            int size = glyphWidth * glyphHeight;
            this.glyphBitmaps[glyph] = new byte[size];
            if (type == 0) {
                for (int k = 0; k < size; k++)
                    this.glyphBitmaps[glyph][k] = dataBuffer.readByte();
            } else if (type == 1) {
                // Type 1 stores the bitmap column by column; it is transposed here into the
                // row-major layout drawGlyph expects.
                for (int x = 0; x < glyphWidth; x++) {
                    for (int y = 0; y < glyphHeight; y++)
                        this.glyphBitmaps[glyph][x + y * glyphWidth] = dataBuffer.readByte();
                }
            }
            // Only codes below 128 count, so taller glyphs in the upper half never raise the line
            // height.
            if (glyphHeight > this.maxGlyphHeight && glyph < 128)
                this.maxGlyphHeight = glyphHeight;
            // The offset read from the index is replaced: glyphs start with 1 pixel of left
            // padding, and the advance is width plus 2.
            this.glyphOffsetX[glyph] = 1;
            this.glyphAdvance[glyph] = glyphWidth + 2;
            // trim spacing when the leftmost or rightmost column is nearly empty
            int leftColumnSum = 0;
            // Sums the leftmost column, ignoring the top seventh of rows; for height 14 rows 2 to
            // 13 are summed and the threshold is 2.
            for (int y = glyphHeight / 7; y < glyphHeight; y++)
                leftColumnSum += this.glyphBitmaps[glyph][y * glyphWidth];
            // A near-empty left column drops the left padding, moving the glyph flush left and
            // shortening the advance by 1.
            if (leftColumnSum <= glyphHeight / 7) {
                this.glyphAdvance[glyph]--;
                this.glyphOffsetX[glyph] = 0;
            }
            int rightColumnSum = 0;
            // Same test on the rightmost column; only the advance shrinks, since nothing on the
            // left moves.
            for (int y = glyphHeight / 7; y < glyphHeight; y++)
                rightColumnSum += this.glyphBitmaps[glyph][glyphWidth - 1 + y * glyphWidth];
            if (rightColumnSum <= glyphHeight / 7)
                this.glyphAdvance[glyph]--;
            glyph++;
        }
    }

    /**
     * Right-aligns: the text ends at x, because its measured width is subtracted before drawing.
     */
    public final void drawStringRight(String s, int x, int color, int y) {
        String text = s.replace("RuneScape", "SelteTro").replace("Runescape", "SelteTro").replace("runescape", "seltetro").replace("Jagex", "SelteTro").replace("jagex", "seltetro");
        drawString(color, text, y, x - measureWidth(text));
    }

    /**
     * Centres on x using integer division; a 45-pixel string starts 22 pixels left of x.
     */
    public final void drawStringCenter(int color, String s, int y, int x) {
        String text = s.replace("RuneScape", "SelteTro").replace("Runescape", "SelteTro").replace("runescape", "seltetro").replace("Jagex", "SelteTro").replace("jagex", "seltetro");
        drawString(color, text, y, x - measureWidth(text) / 2);
    }

    public final void drawStringCenterShadow(int color, int x, String s, int y, boolean shadow) {
        String text = s.replace("RuneScape", "SelteTro").replace("Runescape", "SelteTro").replace("runescape", "seltetro").replace("Jagex", "SelteTro").replace("jagex", "seltetro");
        drawTaggedString(shadow, x - measureTaggedWidth(text) / 2, color, text, y);
    }

    /**
     * Skips each five-character tag with the same test drawTaggedString uses, so measured and
     * drawn widths agree.
     */
    public final int measureTaggedWidth(String s) {
        String text = s.replace("RuneScape", "SelteTro").replace("Runescape", "SelteTro").replace("runescape", "seltetro").replace("Jagex", "SelteTro").replace("jagex", "seltetro");
        if (text == null)
            return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            // A tag needs '@' at both i and i + 4; jumping 4 plus the loop's increment passes all
            // five characters.
            if (text.charAt(i) == '@' && i + 4 < text.length() && text.charAt(i + 4) == '@') {
                i += 4;
                continue;
            }
            width += this.glyphAdvance[text.charAt(i)];
        }
        return width;
    }

    /**
     * Counts every character, tags included, so this suits only untagged text.
     */
    public final int measureWidth(String s) {
        String text = s.replace("RuneScape", "SelteTro").replace("Runescape", "SelteTro").replace("runescape", "seltetro").replace("Jagex", "SelteTro").replace("jagex", "seltetro");
        if (text == null)
            return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++)
            width += this.glyphAdvance[text.charAt(i)];
        return width;
    }

    /**
     * Draws untagged text in one colour; spaces are never drawn but still advance x.
     */
    public final void drawString(int color, String s, int y, int x) {
        String text = s.replace("RuneScape", "SelteTro").replace("Runescape", "SelteTro").replace("runescape", "seltetro").replace("Jagex", "SelteTro").replace("jagex", "seltetro");
        if (text == null)
            return;
        y -= this.maxGlyphHeight;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch != ' ')
                drawGlyph(this.glyphBitmaps[ch], x + this.glyphOffsetX[ch], y + this.glyphOffsetY[ch], this.glyphWidths[ch], this.glyphHeights[ch], color);
            x += this.glyphAdvance[ch];
        }
    }

    /**
     * When shadow is set, each glyph is drawn first in colour 0 one pixel right and down, then
     * overdrawn by the main colour.
     */
    public final void drawStringShadow(int color, String s, int y, int x, boolean shadow) {
        String text = s.replace("RuneScape", "SelteTro").replace("Runescape", "SelteTro").replace("runescape", "seltetro").replace("Jagex", "SelteTro").replace("jagex", "seltetro");
        if (text == null)
            return;
        y -= this.maxGlyphHeight;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch != ' ') {
                if (shadow)
                    drawGlyph(this.glyphBitmaps[ch], x + this.glyphOffsetX[ch] + 1, y + this.glyphOffsetY[ch] + 1, this.glyphWidths[ch], this.glyphHeights[ch], 0);
                drawGlyph(this.glyphBitmaps[ch], x + this.glyphOffsetX[ch], y + this.glyphOffsetY[ch], this.glyphWidths[ch], this.glyphHeights[ch], color);
            }
            x += this.glyphAdvance[ch];
        }
    }

    /**
     * Centres the text on x, then shifts each glyph vertically by up to 5 pixels on a sine of its
     * index and the phase.
     */
    public final void drawStringWave(int color, String s, int x, int phase, int y) {
        String text = s.replace("RuneScape", "SelteTro").replace("Runescape", "SelteTro").replace("runescape", "seltetro").replace("Jagex", "SelteTro").replace("jagex", "seltetro");
        if (text == null)
            return;
        x -= measureWidth(text) / 2;
        y -= this.maxGlyphHeight;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // With i = 0 and phase 0 the sine is 0, so the first glyph starts unshifted; the int
            // cast truncates toward zero.
            if (ch != ' ')
                drawGlyph(this.glyphBitmaps[ch], x + this.glyphOffsetX[ch], y + this.glyphOffsetY[ch] + (int) (Math.sin(i / 2.0 + phase / 5.0) * 5.0), this.glyphWidths[ch], this.glyphHeights[ch], color);
            x += this.glyphAdvance[ch];
        }
    }

    /**
     * Moves glyphs both ways, using different index rates for x and y so the wobble is not a
     * diagonal line.
     */
    public final void drawStringCenterWave(int x, String s, int phase, int y, int color) {
        String text = s.replace("RuneScape", "SelteTro").replace("Runescape", "SelteTro").replace("runescape", "seltetro").replace("Jagex", "SelteTro").replace("jagex", "seltetro");
        if (text == null)
            return;
        x -= measureWidth(text) / 2;
        y -= this.maxGlyphHeight;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch != ' ')
                drawGlyph(this.glyphBitmaps[ch], x + this.glyphOffsetX[ch] + (int) (Math.sin(i / 5.0 + phase / 5.0) * 5.0), y + this.glyphOffsetY[ch] + (int) (Math.sin(i / 3.0 + phase / 5.0) * 5.0), this.glyphWidths[ch], this.glyphHeights[ch], color);
            x += this.glyphAdvance[ch];
        }
    }

    /**
     * The bounce shrinks as fade grows: amount is 7 - fade/8, so fade 16 gives 5 pixels and fade
     * 56 or more gives none.
     */
    public final void drawStringFade(int fade, String s, int phase, int y, int x, int color) {
        String text = s.replace("RuneScape", "SelteTro").replace("Runescape", "SelteTro").replace("runescape", "seltetro").replace("Jagex", "SelteTro").replace("jagex", "seltetro");
        if (text == null)
            return;
        // The clamp stops a large fade from turning into a negative, inverted sine amplitude.
        double amount = 7.0 - fade / 8.0;
        if (amount < 0.0)
            amount = 0.0;
        x -= measureWidth(text) / 2;
        y -= this.maxGlyphHeight;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch != ' ')
                drawGlyph(this.glyphBitmaps[ch], x + this.glyphOffsetX[ch], y + this.glyphOffsetY[ch] + (int) (Math.sin(i / 1.5 + phase) * amount), this.glyphWidths[ch], this.glyphHeights[ch], color);
            x += this.glyphAdvance[ch];
        }
    }

    /**
     * The colour starts as the argument and changes at each colour tag until the end of the
     * string.
     */
    public final void drawTaggedString(boolean shadow, int x, int color, String s, int y) {
        String text = s.replace("RuneScape", "SelteTro").replace("Runescape", "SelteTro").replace("runescape", "seltetro").replace("Jagex", "SelteTro").replace("jagex", "seltetro");
        this.strikethrough = false;
        int startX = x;
        if (text == null)
            return;
        y -= this.maxGlyphHeight;
        for (int i = 0; i < text.length(); i++) {
            // "@xxx@" tags change the colour or toggle strikethrough
            if (text.charAt(i) == '@' && i + 4 < text.length() && text.charAt(i + 4) == '@') {
                // The three characters between the '@' signs name the tag; matching is exact and
                // case-sensitive.
                String tag = text.substring(i + 1, i + 4);
                int tagColor;
                if (tag.equals("red")) {
                    tagColor = 16711680;
                } else if (tag.equals("ud1")) {
                    // These two colours are read from Client static fields at draw time, so
                    // changes there apply to the next call.
                    tagColor = Client.customColor1;
                } else if (tag.equals("ud2")) {
                    tagColor = Client.customColor2;
                } else if (tag.equals("gre")) {
                    tagColor = 65280;
                } else if (tag.equals("blu")) {
                    tagColor = 255;
                } else if (tag.equals("yel")) {
                    tagColor = 16776960;
                } else if (tag.equals("cya")) {
                    tagColor = 65535;
                } else if (tag.equals("mag")) {
                    tagColor = 16711935;
                } else if (tag.equals("whi")) {
                    tagColor = 16777215;
                } else if (tag.equals("bla")) {
                    tagColor = 0;
                } else if (tag.equals("lre")) {
                    tagColor = 16748608;
                } else if (tag.equals("dre")) {
                    tagColor = 8388608;
                } else if (tag.equals("dbl")) {
                    tagColor = 128;
                } else if (tag.equals("or1")) {
                    tagColor = 16756736;
                } else if (tag.equals("or2")) {
                    tagColor = 16740352;
                } else if (tag.equals("or3")) {
                    tagColor = 16723968;
                } else if (tag.equals("gr1")) {
                    tagColor = 12648192;
                } else if (tag.equals("gr2")) {
                    tagColor = 8453888;
                } else if (tag.equals("gr3")) {
                    tagColor = 4259584;
                } else {
                    // Any unknown three-letter tag yields -1, which leaves the colour unchanged,
                    // but it is still skipped and not drawn.
                    if (tag.equals("str"))
                        this.strikethrough = true;
                    if (tag.equals("end"))
                        this.strikethrough = false;
                    tagColor = -1;
                }
                if (tagColor != -1)
                    color = tagColor;
                // Skips past the closing '@'; the loop's increment adds the fifth character.
                i += 4;
                continue;
            }
            char ch = text.charAt(i);
            if (ch != ' ') {
                if (shadow)
                    drawGlyph(this.glyphBitmaps[ch], x + this.glyphOffsetX[ch] + 1, y + this.glyphOffsetY[ch] + 1, this.glyphWidths[ch], this.glyphHeights[ch], 0);
                drawGlyph(this.glyphBitmaps[ch], x + this.glyphOffsetX[ch], y + this.glyphOffsetY[ch], this.glyphWidths[ch], this.glyphHeights[ch], color);
            }
            x += this.glyphAdvance[ch];
        }
        // After all text is drawn, one line covers the span from startX to the final x at 0.7 of
        // the line height, so strikethrough applies to the whole string if the last tag left it
        // set.
        if (this.strikethrough)
            drawHorizontalLine(y + (int) (this.maxGlyphHeight * 0.7), 8388608, x - startX, startX);
    }

    /**
     * Clips the glyph rectangle to the Raster clip edges, then copies it, writing the colour only
     * where the mask byte is non-zero.
     */
    private void drawGlyph(byte[] glyph, int x, int y, int width, int height, int color) {
        // offset indexes the destination pixel; stride takes it from the end of one drawn row to
        // the start of the next.
        int offset = x + y * Raster.width;
        int stride = Raster.width - width;
        int srcSkip = 0;
        int srcOffset = 0;
        if (y < clipTop) {
            int clip = clipTop - y;
            height -= clip;
            y = clipTop;
            srcOffset += clip * width;
            offset += clip * Raster.width;
        }
        // Cuts rows at the bottom edge; y = 95, height 10 and clipBottom 100 leave 4 rows.
        if (y + height >= clipBottom)
            height -= y + height - clipBottom + 1;
        // Left clipping skips the same number of source and destination columns per row; srcSkip
        // and stride also grow so each row still ends aligned.
        if (x < clipLeft) {
            int clip = clipLeft - x;
            width -= clip;
            x = clipLeft;
            srcOffset += clip;
            offset += clip;
            srcSkip += clip;
            stride += clip;
        }
        // Columns cut on the right are skipped in both source and destination at the end of every
        // row.
        if (x + width >= clipRight) {
            int clip = x + width - clipRight + 1;
            width -= clip;
            srcSkip += clip;
            stride += clip;
        }
        // A glyph fully outside the clip area, or one of size zero, draws nothing.
        if (width <= 0 || height <= 0)
            return;
        int[] pixels = Raster.pixels;
        // columns are drawn four at a time, then the remainder
        int fullGroups = -(width >> 2);
        int remainder = -(width & 3);
        for (int row = -height; row < 0; ++row) {
            for (int group = fullGroups; group < 0; ++group) {
                if (glyph[srcOffset++] != 0)
                    pixels[offset++] = color;
                else
                    ++offset;
                if (glyph[srcOffset++] != 0)
                    pixels[offset++] = color;
                else
                    ++offset;
                if (glyph[srcOffset++] != 0)
                    pixels[offset++] = color;
                else
                    ++offset;
                if (glyph[srcOffset++] != 0)
                    pixels[offset++] = color;
                else
                    ++offset;
            }
            for (int px = remainder; px < 0; ++px) {
                if (glyph[srcOffset++] != 0)
                    pixels[offset++] = color;
                else
                    ++offset;
            }
            // Moves both indices to the start of the next row, past any columns clipped on either
            // side.
            offset += stride;
            srcOffset += srcSkip;
        }
    }
}
