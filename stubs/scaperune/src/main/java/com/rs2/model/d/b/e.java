// Part of the ScapeRune stand-in (stubs/scaperune): a player's inventory (28 slots).
package com.rs2.model.d.b;

public final class e {
	private final c container = new c(28);

	public c b() {
		return container;
	}
}
