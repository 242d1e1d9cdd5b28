// Part of the ScapeRune stand-in (stubs/scaperune): the saves, data/characters/<name>.dat,
// in the stand-in's own plain format: one key=value a line.
package com.rs2.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import com.rs2.model.d.b.f;
import com.rs2.model.d.g;

public final class o {
	private static final String FOLDER = "./data/characters/";

	private o() {
	}

	/** Writes the player's save. */
	public static boolean a(g player) {
		com.rs2.model.a.f.a file = player.record;
		file.a = player.cU();
		file.e = player.at;
		com.rs2.model.g tile = player.B();
		if (tile != null) {
			file.p = tile.b();
			file.q = tile.c();
			file.r = tile.d();
		}
		file.bQ = player.bN().f().clone();
		file.bQ[3] = player.J;
		double[] experience = player.bN().g();
		file.bR = new long[experience.length];
		for (int i = 0; i < experience.length; i++) {
			file.bR[i] = (long) experience[i];
		}
		file.az = player.bj().b().j().clone();
		file.aA = player.bM().h().j().clone();
		for (int tab = 0; tab < f.TABS; tab++) {
			file.bank[tab] = player.bH().e(tab).clone();
		}
		return a(file);
	}

	/** Reads folder + name + ".dat" into the player; false when there is none. */
	public static boolean a(String folder, g player) throws IOException {
		File source = new File(folder + player.cU() + ".dat");
		if (!source.isFile()) {
			return false;
		}
		com.rs2.model.a.f.a file = read(source);
		player.record = file;
		player.at = file.e;
		player.b(new com.rs2.model.g(file.p, file.q, file.r));
		int[] levels = player.bN().f();
		double[] experience = player.bN().g();
		for (int i = 0; i < levels.length && i < file.bQ.length; i++) {
			levels[i] = file.bQ[i];
			experience[i] = file.bR[i];
		}
		// the hitpoints level is the current hitpoints; the maximum is what the experience gives
		player.J = file.bQ[3];
		player.K = com.rs2.model.d.c.levelFor(file.bR[3]);
		System.arraycopy(file.az, 0, player.bj().b().j(), 0, file.az.length);
		System.arraycopy(file.aA, 0, player.bM().h().j(), 0, file.aA.length);
		for (int tab = 0; tab < f.TABS; tab++) {
			System.arraycopy(file.bank[tab], 0, player.bH().e(tab), 0, f.SLOTS);
		}
		return true;
	}

	/** Writes that character file. */
	public static boolean a(com.rs2.model.a.f.a file) {
		StringBuilder out = new StringBuilder();
		line(out, "name", file.a);
		line(out, "password", file.b);
		line(out, "rights", file.e);
		line(out, "mode", file.cC);
		line(out, "position", file.p + "," + file.q + "," + file.r);
		line(out, "levels", list(file.bQ));
		line(out, "experience", list(file.bR));
		line(out, "inventory", items("", file.az));
		line(out, "equipment", items("", file.aA));
		StringBuilder bank = new StringBuilder();
		for (int tab = 0; tab < file.bank.length; tab++) {
			bank.append(items(tab + ":", file.bank[tab]));
		}
		line(out, "bank", bank);
		line(out, "tasks", list(file.bN));
		line(out, "unlocks", list(file.bL));
		line(out, "configs", list(file.bM));
		try {
			File target = new File(FOLDER, file.a + ".dat");
			target.getParentFile().mkdirs();
			Files.writeString(target.toPath(), out, StandardCharsets.UTF_8);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void line(StringBuilder out, String key, Object value) {
		out.append(key).append('=').append(value).append('\n');
	}

	private static String list(Object array) {
		String text = array instanceof int[] ? Arrays.toString((int[]) array) : Arrays.toString((long[]) array);
		return text.replaceAll("[\\[\\] ]", "");
	}

	private static String items(String prefix, com.rs2.model.d.b.a[] items) {
		StringBuilder out = new StringBuilder();
		for (int slot = 0; slot < items.length; slot++) {
			if (items[slot] != null) {
				out.append(prefix).append(slot).append(':').append(items[slot].a()).append(':')
					.append(items[slot].b()).append(':').append(items[slot].c()).append(';');
			}
		}
		return out.toString();
	}

	private static com.rs2.model.a.f.a read(File source) throws IOException {
		com.rs2.model.a.f.a file = new com.rs2.model.a.f.a();
		List<String> lines = Files.readAllLines(source.toPath(), StandardCharsets.UTF_8);
		for (int n = 0; n < lines.size(); n++) {
			String line = lines.get(n);
			int split = line.indexOf('=');
			if (split < 0) {
				throw new IOException(source.getName() + " line " + (n + 1) + " is not key=value");
			}
			String value = line.substring(split + 1);
			switch (line.substring(0, split)) {
				case "name": file.a = value; break;
				case "password": file.b = value; break;
				case "rights": file.e = Integer.parseInt(value); break;
				case "mode": file.cC = Integer.parseInt(value); break;
				case "position":
					int[] tile = ints(value);
					file.p = tile[0];
					file.q = tile[1];
					file.r = tile[2];
					break;
				case "levels": file.bQ = ints(value); break;
				case "experience": file.bR = Arrays.stream(value.split(",")).mapToLong(Long::parseLong).toArray(); break;
				case "inventory": readItems(value, file.az, null); break;
				case "equipment": readItems(value, file.aA, null); break;
				case "bank": readItems(value, null, file.bank); break;
				case "tasks": file.bN = ints(value); break;
				case "unlocks": file.bL = ints(value); break;
				case "configs": file.bM = ints(value); break;
				default: break;
			}
		}
		return file;
	}

	private static int[] ints(String value) {
		return Arrays.stream(value.split(",")).mapToInt(Integer::parseInt).toArray();
	}

	/** Entries slot:id:amount:charges (tab:slot:id:amount:charges in the bank), each ending in ';'. */
	private static void readItems(String value, com.rs2.model.d.b.a[] slots, com.rs2.model.d.b.a[][] tabs) {
		for (String entry : value.split(";")) {
			if (entry.isEmpty()) {
				continue;
			}
			int[] part = ints(entry.replace(':', ','));
			int at = part.length - 4;
			com.rs2.model.d.b.a item = new com.rs2.model.d.b.a(part[at + 1], part[at + 2], part[at + 3]);
			(tabs != null ? tabs[part[0]] : slots)[part[at]] = item;
		}
	}
}
