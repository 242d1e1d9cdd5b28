// Part of the ScapeRune stand-in (stubs/scaperune): a player's packet sender.
package com.rs2.c;

import com.rs2.model.d.g;

public class a {
	private final g player;

	public a(g player) {
		this.player = player;
	}

	/** A game message to the player. */
	public void a(String message) {
		System.out.println("[message] " + player.cU() + ": " + message);
		player.sendLine(message);
	}
}
