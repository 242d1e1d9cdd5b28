// Part of the ScapeRune stand-in (stubs/scaperune): a screen mode.
package com.rs2.model.d;

public final class s {
	public static final s c = new s();

	private s() {
	}
}
