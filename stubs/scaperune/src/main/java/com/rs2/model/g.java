// Part of the ScapeRune stand-in (stubs/scaperune): a tile.
package com.rs2.model;

public final class g {
	private final int x;
	private final int y;
	private final int z;

	public g(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int b() {
		return x;
	}

	public int c() {
		return y;
	}

	public int d() {
		return z;
	}

	@Override
	public String toString() {
		return x + "," + y + "," + z;
	}
}
