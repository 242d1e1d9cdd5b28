// Part of the ScapeRune stand-in (stubs/scaperune): an item container.
package com.rs2.model.d.b;

public final class c {
	private final a[] items;

	public c(int size) {
		items = new a[size];
	}

	/** The live item array, null where empty. */
	public a[] j() {
		return items;
	}
}
