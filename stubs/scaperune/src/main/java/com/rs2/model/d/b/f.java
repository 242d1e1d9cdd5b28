// Part of the ScapeRune stand-in (stubs/scaperune): a player's bank, in tabs.
package com.rs2.model.d.b;

public final class f {
	public static final int TABS = 9;
	public static final int SLOTS = 352;
	private final a[][] tabs = new a[TABS][SLOTS];

	/** The number of tabs. */
	public int a() {
		return tabs.length;
	}

	/** That tab's live slots. */
	public a[] e(int tab) {
		return tabs[tab];
	}

	/** The total amount of that item in all tabs. */
	public int g(int itemId) {
		int total = 0;
		for (a[] tab : tabs) {
			for (a item : tab) {
				if (item != null && item.a() == itemId) {
					total += item.b();
				}
			}
		}
		return total;
	}

	/** Adds the stack onto the same item in that tab, else into its first empty slot; false when the tab is full. */
	public boolean a(a item, int tab) {
		a[] slots = tabs[tab];
		int empty = -1;
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] != null && slots[i].a() == item.a()) {
				slots[i] = new a(item.a(), slots[i].b() + item.b(), slots[i].c());
				return true;
			}
			if (slots[i] == null && empty < 0) {
				empty = i;
			}
		}
		if (empty < 0) {
			return false;
		}
		slots[empty] = item;
		return true;
	}

	/** Refresh: the stand-in has no client interface to update. */
	public void c() {
	}
}
