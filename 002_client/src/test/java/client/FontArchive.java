/*
 * Builds in memory a title archive holding a font file and index.dat, laid out as the client's
 * Archive reads it, for tests that need real text. Glyph shapes come from width() and set(), which
 * the tests also call to predict the drawn pixels. build() writes the two files, then a table of
 * name hashes and sizes followed by the file bodies, then a header. packedWhole chooses between
 * compressing the whole table and compressing each file.
 */
package client;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/** Builds a small 317 title archive holding a font of glyphs for '!' to '~'. */
final class FontArchive {
	static final int HEIGHT = 6;

	private FontArchive() {
	}

	/** The glyph of c: 3 to 5 wide, its outer columns set, inside a pattern that differs by c. */
	static int width(char c) {
		// 'A' is 65 and 65 % 3 is 2, so its glyph is 5 wide.
		return 3 + c % 3;
	}

	static boolean set(char c, int x, int y) {
		// For example, 'A' at (1, 0) is set, because 1 + 0 + 65 is even.
		return x == 0 || x == width(c) - 1 || (x + y + c) % 2 == 0;
	}

	static byte[] build(String fontName, boolean packedWhole) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ByteArrayOutputStream indexBytes = new ByteArrayOutputStream();
		DataOutputStream index = new DataOutputStream(indexBytes);
		data.write(new byte[] { 0, 0 });
		index.write(new byte[] { 0, 0, 0, 0, 1 });
		for (char c = 0; c < 256; c++) {
			// Only '!' to '~' get a glyph; every other of the 256 codes has width and height 0 and
			// no data bytes.
			boolean drawn = c > ' ' && c < 127;
			index.write(new byte[] { 0, 0 });
			// Each code takes seven index bytes, with width and height as shorts; the data holds
			// one byte per pixel, row by row, 1 where the pixel is set.
			index.writeShort(drawn ? width(c) : 0);
			index.writeShort(drawn ? HEIGHT : 0);
			index.write(0);
			for (int y = 0; drawn && y < HEIGHT; y++) {
				for (int x = 0; x < width(c); x++) {
					data.write(set(c, x, y) ? 1 : 0);
				}
			}
		}
		byte[][] files = { data.toByteArray(), indexBytes.toByteArray() };
		String[] names = { fontName + ".dat", "index.dat" };

		ByteArrayOutputStream table = new ByteArrayOutputStream();
		ByteArrayOutputStream bodies = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(table);
		out.writeShort(files.length);
		for (int i = 0; i < files.length; i++) {
			// Either way there is exactly one bzip2 layer: raw files inside a compressed table, or
			// compressed files inside a raw table.
			byte[] stored = packedWhole ? files[i] : bzip2(files[i]);
			// Each table entry holds the name hash, the unpacked length and the stored length,
			// with both lengths in three bytes.
			out.writeInt(Archive.nameHash(names[i]));
			triByte(out, files[i].length);
			triByte(out, stored.length);
			bodies.write(stored);
		}
		bodies.writeTo(table);
		byte[] content = table.toByteArray();
		byte[] stored = packedWhole ? bzip2(content) : content;
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		DataOutputStream header = new DataOutputStream(archive);
		// The header gives the unpacked and the stored table length; they are equal when
		// packedWhole is false.
		triByte(header, content.length);
		triByte(header, stored.length);
		header.write(stored);
		return archive.toByteArray();
	}

	/** bzip2 without its "BZh1" header, as the 317 archives keep it. */
	private static byte[] bzip2(byte[] plain) throws IOException {
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		try (BZip2CompressorOutputStream out = new BZip2CompressorOutputStream(packed, 1)) {
			out.write(plain);
		}
		byte[] bytes = packed.toByteArray();
		return Arrays.copyOfRange(bytes, 4, bytes.length);
	}

	private static void triByte(DataOutputStream out, int value) throws IOException {
		// Writes the low 24 bits, high byte first: 70000 is 0x011170 and is written as 01 11 70.
		// Higher bits are dropped.
		out.write(value >> 16);
		out.writeShort(value);
	}
}
