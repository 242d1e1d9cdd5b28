// Part of the ScapeRune stand-in (stubs/scaperune): an item stack.
package com.rs2.model.d.b;

public final class a {
	private final int id;
	private final int amount;
	private final int charges;

	public a(int id, int amount) {
		this(id, amount, -1);
	}

	public a(int id, int amount, int charges) {
		this.id = id;
		this.amount = amount;
		this.charges = charges;
	}

	public int a() {
		return id;
	}

	public int b() {
		return amount;
	}

	public int c() {
		return charges;
	}

	/** A valid stack: id and amount above 0. */
	public boolean e() {
		return id > 0 && amount > 0;
	}
}
