// Part of the ScapeRune stand-in (stubs/scaperune): the world's players.
package com.rs2.model;

public final class h {
	private static final com.rs2.model.d.g[] players = new com.rs2.model.d.g[2000];

	private h() {
	}

	/** The player slots, null where free. */
	public static com.rs2.model.d.g[] f() {
		return players;
	}

	/** The online player of that name, ignoring case; else null. */
	public static synchronized com.rs2.model.d.g a(String name) {
		for (com.rs2.model.d.g player : players) {
			if (player != null && player.cU().equalsIgnoreCase(name)) {
				return player;
			}
		}
		return null;
	}

	/** Takes the player into a free slot, once. */
	public static synchronized void a(com.rs2.model.d.g player) {
		int free = -1;
		for (int i = 0; i < players.length; i++) {
			if (players[i] == player) {
				return;
			}
			if (players[i] == null && free < 0) {
				free = i;
			}
		}
		if (free >= 0) {
			players[free] = player;
		}
	}

	/** Removes the player: saves it, closes its text connection and frees its slot. */
	public static void b(com.rs2.model.d.g player) {
		synchronized (h.class) {
			for (int i = 0; i < players.length; i++) {
				if (players[i] == player) {
					players[i] = null;
				}
			}
		}
		com.rs2.util.o.a(player);
		if (player.socket != null) {
			try {
				player.socket.close();
			} catch (java.io.IOException ignored) {
			}
		}
	}
}
