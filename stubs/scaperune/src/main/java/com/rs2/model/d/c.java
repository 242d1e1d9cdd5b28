// Part of the ScapeRune stand-in (stubs/scaperune): a player's skills.
package com.rs2.model.d;

import java.util.Arrays;

public final class c {
	private final int[] levels = new int[com.rs2.model.a.j.c.a.length];
	private final double[] experience = new double[levels.length];

	c() {
		Arrays.fill(levels, 1);
		levels[3] = 10;
		experience[3] = 1154;
	}

	/** The live levels. */
	public int[] f() {
		return levels;
	}

	/** The live experience. */
	public double[] g() {
		return experience;
	}

	/** The total level. */
	public int d() {
		int total = 0;
		for (int level : levels) {
			total += level;
		}
		return total;
	}

	/** The combat level, by the 317 formula. */
	public int e() {
		double base = 0.25 * (levels[1] + levels[3] + levels[5] / 2);
		double melee = 0.325 * (levels[0] + levels[2]);
		double range = 0.325 * (levels[4] * 3 / 2);
		double magic = 0.325 * (levels[6] * 3 / 2);
		return (int) (base + Math.max(melee, Math.max(range, magic)));
	}

	/** Refresh after the arrays were changed: the stand-in has no client interface to update. */
	public void c() {
	}

	/** The level that this much experience gives. */
	public static int levelFor(double xp) {
		int points = 0;
		for (int level = 1; level < 99; level++) {
			points += (int) Math.floor(level + 300.0 * Math.pow(2.0, level / 7.0));
			if (Math.floor(points / 4.0) > xp) {
				return level;
			}
		}
		return 99;
	}
}
