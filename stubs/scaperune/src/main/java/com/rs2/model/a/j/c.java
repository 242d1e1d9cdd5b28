// Part of the ScapeRune stand-in (stubs/scaperune): the skill names, in order.
package com.rs2.model.a.j;

public final class c {
	public static String[] a = {
		"Attack", "Defence", "Strength", "Hitpoints", "Ranged", "Prayer", "Magic", "Cooking",
		"Woodcutting", "Fletching", "Fishing", "Firemaking", "Crafting", "Smithing", "Mining",
		"Herblore", "Agility", "Thieving", "Slayer", "Farming", "Runecrafting"
	};

	private c() {
	}
}
