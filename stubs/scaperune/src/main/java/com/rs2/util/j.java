// Part of the ScapeRune stand-in (stubs/scaperune): player names.
package com.rs2.util;

public final class j {
	private j() {
	}

	/** The name as a base-37 long. */
	public static long a(String name) {
		long value = 0L;
		for (int i = 0; i < name.length() && i < 12; i++) {
			char c = Character.toLowerCase(name.charAt(i));
			value *= 37L;
			if (c >= 'a' && c <= 'z') {
				value += 1 + c - 'a';
			} else if (c >= '0' && c <= '9') {
				value += 27 + c - '0';
			}
		}
		while (value % 37L == 0L && value != 0L) {
			value /= 37L;
		}
		return value;
	}

	/** Display case: the first letter of each word upper case. */
	public static String b(String name) {
		StringBuilder out = new StringBuilder(name);
		for (int i = 0; i < out.length(); i++) {
			if (i == 0 || out.charAt(i - 1) == ' ') {
				out.setCharAt(i, Character.toUpperCase(out.charAt(i)));
			}
		}
		return out.toString();
	}
}
