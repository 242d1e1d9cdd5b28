/*
 * Reads big-endian values from a byte array, each read advancing position by the value's width in
 * bytes.
 */
package client;

/** Reads big-endian values from a byte array. */
public final class Buffer {
	public final byte[] payload;
	public int position;

	public Buffer(byte[] payload) {
		this.payload = payload;
	}

	public int readUnsignedByte() {
		return payload[position++] & 0xff;
	}

	public byte readByte() {
		return payload[position++];
	}

	public int readUnsignedShort() {
		return (readUnsignedByte() << 8) + readUnsignedByte();
	}

	public int readUnsignedTriByte() {
		return (readUnsignedByte() << 16) + readUnsignedShort();
	}

	/**
	 * A first short of 0x8000 or more shifts into the sign bit, so the result can be negative.
	 */
	public int readInt() {
		return (readUnsignedShort() << 16) + readUnsignedShort();
	}
}
