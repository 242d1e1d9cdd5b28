package client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * A 317 archive: 3-byte unpacked and packed sizes (different when the whole archive is packed),
 * a 2-byte entry count, then per entry the name hash and its unpacked and packed sizes, the data
 * following the table. Packing is bzip2 without its "BZh1" header.
 */
public final class Archive {
	private final byte[] data;
	private final boolean packedWhole;
	private final int[] nameHashes;
	private final int[] unpackedSizes;
	private final int[] packedSizes;
	private final int[] offsets;

	public Archive(byte[] archive) {
		Buffer buffer = new Buffer(archive);
		int unpackedSize = buffer.readUnsignedTriByte();
		int packedSize = buffer.readUnsignedTriByte();
		packedWhole = packedSize != unpackedSize;
		if (packedWhole) {
			data = unpack(archive, 6, packedSize, unpackedSize);
			buffer = new Buffer(data);
		} else {
			data = archive;
		}
		int entries = buffer.readUnsignedShort();
		nameHashes = new int[entries];
		unpackedSizes = new int[entries];
		packedSizes = new int[entries];
		offsets = new int[entries];
		int offset = buffer.position + entries * 10;
		for (int i = 0; i < entries; i++) {
			nameHashes[i] = buffer.readInt();
			unpackedSizes[i] = buffer.readUnsignedTriByte();
			packedSizes[i] = buffer.readUnsignedTriByte();
			offsets[i] = offset;
			offset += packedSizes[i];
		}
	}

	/** The entry of that name, or null when the archive has none. */
	public byte[] readFile(String name) {
		int hash = nameHash(name);
		for (int i = 0; i < nameHashes.length; i++) {
			if (nameHashes[i] == hash) {
				if (packedWhole) {
					byte[] file = new byte[unpackedSizes[i]];
					System.arraycopy(data, offsets[i], file, 0, file.length);
					return file;
				}
				return unpack(data, offsets[i], packedSizes[i], unpackedSizes[i]);
			}
		}
		return null;
	}

	static int nameHash(String name) {
		int hash = 0;
		String upper = name.toUpperCase();
		for (int i = 0; i < upper.length(); i++) {
			hash = hash * 61 + upper.charAt(i) - 32;
		}
		return hash;
	}

	private static byte[] unpack(byte[] source, int offset, int packedSize, int unpackedSize) {
		InputStream packed = new SequenceInputStream(new ByteArrayInputStream(new byte[] { 'B', 'Z', 'h', '1' }),
			new ByteArrayInputStream(source, offset, packedSize));
		try (InputStream in = new BZip2CompressorInputStream(packed)) {
			byte[] out = in.readNBytes(unpackedSize);
			if (out.length != unpackedSize) {
				throw new IOException("archive entry ended after " + out.length + " of " + unpackedSize + " bytes");
			}
			return out;
		} catch (IOException e) {
			throw new IllegalStateException("bad bzip2 data in archive", e);
		}
	}
}
