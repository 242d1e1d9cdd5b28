// Part of the ScapeRune stand-in (stubs/scaperune): a player's equipment (14 slots).
package com.rs2.model.d.b;

public final class d {
	private final c container = new c(14);

	public c h() {
		return container;
	}
}
