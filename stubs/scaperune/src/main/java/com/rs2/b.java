// Part of the ScapeRune stand-in (stubs/scaperune): the server's constants.
package com.rs2;

public final class b {
	/** Client revision. */
	public static int aA = 317;

	private b() {
	}
}
