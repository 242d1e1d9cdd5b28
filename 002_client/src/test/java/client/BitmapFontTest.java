/*
 * Checks BitmapFont by working out by hand what each call should put on screen and comparing whole
 * pixel arrays. loadFont builds a font from a FontArchive whose files are compressed one by one,
 * points Raster at a fresh WIDTH x HEIGHT array filled with BACKGROUND, and copies that array into
 * expected. Each test draws into Raster.pixels, then paint() sets the same glyph pixels in
 * expected from FontArchive.set, so any stray or missing pixel fails the array comparison. The
 * draw calls take a baseline y, and the glyph tops in paint sit FontArchive.HEIGHT (6) rows above
 * it, so y 16 gives top 10.
 */
package client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BitmapFontTest {
	private static final int WIDTH = 120;
	private static final int HEIGHT = 30;
	private static final int BACKGROUND = 0x123456;
	private BitmapFont font;
	private int[] expected;

	@BeforeEach
	void loadFont() throws Exception {
		font = new BitmapFont(false, "p12_full", new Archive(FontArchive.build("p12_full", false)));
		Raster.init(WIDTH, HEIGHT, new int[WIDTH * HEIGHT]);
		Arrays.fill(Raster.pixels, BACKGROUND);
		expected = Raster.pixels.clone();
	}

	/**
	 * Pen advance of one character is its glyph width plus 2; a space takes the advance of 'i',
	 * which is 3 + 2 = 5, since 'i' is 105 and 105 % 3 is 0.
	 */
	private static int advance(char c) {
		return c == ' ' ? FontArchive.width('i') + 2 : FontArchive.width(c) + 2;
	}

	/** Paints the text as the fixture's glyphs into expected, its top-left at x, top; returns the end x. */
	private int paint(String text, int x, int top, int color) {
		for (char c : text.toCharArray()) {
			// A space draws nothing but still advances the pen; glyph pixels start one column
			// right of the pen, at x + 1.
			for (int gy = 0; c != ' ' && gy < FontArchive.HEIGHT; gy++) {
				for (int gx = 0; gx < FontArchive.width(c); gx++) {
					if (FontArchive.set(c, gx, gy)) {
						expected[x + 1 + gx + (top + gy) * WIDTH] = color;
					}
				}
			}
			x += advance(c);
		}
		return x;
	}

	@Test
	void drawsTheGlyphsOfAFontFromEitherPacking() throws Exception {
		for (boolean packedWhole : new boolean[] { true, false }) {
			Archive archive = new Archive(FontArchive.build("p12_full", packedWhole));
			// Only the named font file and the index exist, and looking up INDEX.DAT must return
			// the same bytes as index.dat.
			assertNull(archive.readFile("b12_full.dat"));
			assertArrayEquals(archive.readFile("index.dat"), archive.readFile("INDEX.DAT"));
			// The raster is reset before each draw, so both packings draw over the same background
			// and the raster compared holds the second draw.
			Arrays.fill(Raster.pixels, BACKGROUND);
			new BitmapFont(false, "p12_full", archive).drawString(0xff0000, "Ab z~", 16, 5);
		}
		paint("Ab z~", 5, 10, 0xff0000);
		assertArrayEquals(expected, Raster.pixels);
	}

	@Test
	void alignsRightAndCentreAndDrawsRuneScapeAsSelteTro() {
		// Both replaced words are drawn as the SelteTro name, so they measure alike. Right-aligned
		// text ends at x 100. Centred text starts at 60 minus half its width, with the half
		// rounded down by integer division.
		assertEquals(font.measureWidth("SelteTro"), font.measureWidth("RuneScape"));
		font.drawStringRight("Jagex", 100, 0xffffff, 8);
		font.drawStringCenter(0xff00, "runescape", 16, 60);
		int width = font.measureWidth("SelteTro");
		paint("SelteTro", 100 - width, 2, 0xffffff);
		paint("seltetro", 60 - font.measureWidth("seltetro") / 2, 10, 0xff00);
		assertArrayEquals(expected, Raster.pixels);
	}

	@Test
	void colourTagsShadowAndStrikethrough() {
		// @ud1@ takes the colour in Client.customColor1, set here to green; tags take no width, so
		// the tagged string measures the same as abc.
		Client.customColor1 = 0x00ff00;
		assertEquals(font.measureWidth("abc"), font.measureTaggedWidth("a@red@b@ud1@c"));
		font.drawTaggedString(true, 2, 0xffffff, "a@red@b@ud1@c", 8);
		font.drawTaggedString(false, 2, 0xffff00, "@str@Hi", 20);
		font.drawStringShadow(0xff00ff, "ab", 8, 60, false);
		font.drawStringShadow(0x00ffff, "c", 20, 60, true);

		// The shadow pass is the same glyphs in black, one pixel right and one down (3, 3); it is
		// painted first so the coloured text overwrites it where they overlap.
		int x = paint("a", 3, 3, 0);
		x = paint("b", x, 3, 0);
		paint("c", x, 3, 0);
		x = paint("a", 2, 2, 0xffffff);
		x = paint("b", x, 2, 0xff0000);
		paint("c", x, 2, 0x00ff00);
		int end = paint("Hi", 2, 14, 0xffff00);
		paint("ab", 60, 2, 0xff00ff);
		paint("c", 61, 15, 0);
		paint("c", 60, 14, 0x00ffff);
		// The strike line runs two rows above the baseline (20 - 2 = 18), in 0x800000, from the
		// pen start to the pen end after Hi.
		for (int column = 2; column < end; column++) {
			expected[column + 18 * WIDTH] = 0x800000;
		}
		assertArrayEquals(expected, Raster.pixels);
	}

	@Test
	void waveAndFadeMoveEachGlyphVertically() {
		font.drawStringWave(0xffffff, "A", 20, 8, 10);
		font.drawStringFade(0, "A", 2, 10, 60, 0xffffff);
		int half = font.measureWidth("A") / 2;
		// The wave shifts the glyph by (int) (sin(8 / 5.0) * 5) = (int) 4.998 = 4, so its top is
		// 8; the fade shifts it by (int) (sin(2) * 7) = (int) 6.36 = 6, so its top is 10.
		paint("A", 20 - half, 4 + (int) (Math.sin(8 / 5.0) * 5.0), 0xffffff);
		paint("A", 60 - half, 4 + (int) (Math.sin(2) * 7.0), 0xffffff);
		assertArrayEquals(expected, Raster.pixels);
	}

	@Test
	void glyphsPastTheClipAreCut() {
		Raster.clipRight = 10;
		font.drawString(0xffffff, "MM", 10, 2);
		// M is 77, so its glyph is 5 wide. The first M fills columns 3 to 7. The second starts at
		// 2 + 7 + 1 = 10 and lies wholly past the clip, so blanking every column from 9 leaves
		// only the first M.
		paint("M", 2, 4, 0xffffff);
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				if (x >= Raster.clipRight - 1) {
					expected[x + y * WIDTH] = BACKGROUND;
				}
			}
		}
		assertArrayEquals(expected, Raster.pixels);
	}
}
