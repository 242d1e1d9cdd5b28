// Part of the ScapeRune stand-in (stubs/scaperune): a character file.
package com.rs2.model.a.f;

public class a {
	/** Name. */
	public String a = "";
	/** Password. */
	public String b = "";
	/** Host. */
	public String c = "";
	/** Rights. */
	public int e;
	public String g = "";
	public String h = "";
	/** Position. */
	public int p = 3222;
	public int q = 3218;
	public int r;
	/** Levels. */
	public int[] bQ = new int[com.rs2.model.a.j.c.a.length];
	/** Experience. */
	public long[] bR = new long[bQ.length];
	/** Inventory. */
	public com.rs2.model.d.b.a[] az = new com.rs2.model.d.b.a[28];
	/** Equipment. */
	public com.rs2.model.d.b.a[] aA = new com.rs2.model.d.b.a[14];
	/** The bank, by tab. */
	public com.rs2.model.d.b.a[][] bank = new com.rs2.model.d.b.a[com.rs2.model.d.b.f.TABS][com.rs2.model.d.b.f.SLOTS];
	/** Tasks complete. */
	public int[] bN = new int[32];
	/** Unlocks. */
	public int[] bL = new int[32];
	/** Configs. */
	public int[] bM = new int[32];
	/** Account mode. */
	public int cC;
}
