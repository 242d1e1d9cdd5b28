package seltetro;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Looks, stats, walking, following and chat for the Zezima tribute world bots. Reaches ScapeRune's
 * player objects by reflection, as ZezimaWorldBotRuntime and the bank bridge do.
 */
public final class ZezimaTributeKit {
	// {equipment slot, item id}, as SeedZezimaTributeProfiles seeds Zezima
	private static final int[][] ZEZIMA_EQUIPMENT = {
		{0, 9772}, {1, 1729}, {4, 10551}, {7, 4087}, {9, 7462}, {10, 11840}
	};

	// {head, body, legs}: plain outfits, one per fan slot
	private static final int[][] FAN_OUTFITS = {
		{1139, 1103, 1075}, {1153, 1115, 1067}, {579, 577, 1011},
		{1167, 1129, 1095}, {1157, 1119, 1069}, {1159, 1121, 1071}
	};

	private ZezimaTributeKit() {
	}

	/** The display form of a name: each word capitalised. */
	public static String formatDisplayName(String name) {
		StringBuilder out = new StringBuilder(name.trim());
		for (int i = 0; i < out.length(); i++) {
			if (i == 0 || out.charAt(i - 1) == ' ') {
				out.setCharAt(i, Character.toUpperCase(out.charAt(i)));
			}
		}
		return out.toString();
	}

	/** Zezima's outfit in the live equipment; other slots empty. */
	public static void applyTributeLook(Object player) {
		wear(player, ZEZIMA_EQUIPMENT);
	}

	/** The fan's own plain outfit, chosen by slot. */
	public static void applyFanLook(Object fan, int slot) {
		int[] outfit = FAN_OUTFITS[Math.floorMod(slot, FAN_OUTFITS.length)];
		wear(fan, new int[][] { {0, outfit[0]}, {4, outfit[1]}, {7, outfit[2]} });
	}

	/** Every level 99 (13,034,431 xp), hitpoints 99 of 99. */
	public static void applyTributeStats(Object bot) {
		setStats(bot, skill -> 99);
	}

	/** Modest levels that differ by slot; hitpoints match the hitpoints level. */
	public static void applyFanStats(Object bot, int slot) {
		setStats(bot, skill -> 10 + (slot * 4) + ((skill * 7 + slot) % 15));
	}

	public static void walkTo(Object player, int x, int y, int plane) {
		call(player, "ca", tile(x, y, plane));
	}

	public static void followPlayer(Object fan, Object leader) {
		call(fan, "cb", leader);
	}

	public static boolean isFollowing(Object fan, Object leader) {
		return leader != null && call(fan, "cc") == leader;
	}

	public static void sendPublicChat(Object player, String text) {
		call(player, "cd", text);
	}

	public static int tileX(Object player) {
		return ((Number) call(call(player, "B"), "b")).intValue();
	}

	public static int tileY(Object player) {
		return ((Number) call(call(player, "B"), "c")).intValue();
	}

	public static int tilePlane(Object player) {
		return ((Number) call(call(player, "B"), "d")).intValue();
	}

	private static void wear(Object player, int[][] rows) {
		Object[] equipment = (Object[]) call(call(call(player, "bM"), "h"), "j");
		Arrays.fill(equipment, null);
		try {
			Class<?> item = Class.forName("com.rs2.model.d.b.a");
			for (int[] row : rows) {
				equipment[row[0]] = item.getConstructor(int.class, int.class, int.class).newInstance(row[1], 1, -1);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("ScapeRune item stack unavailable", e);
		}
	}

	private static void setStats(Object bot, java.util.function.IntUnaryOperator levelForSkill) {
		Object skills = call(bot, "bN");
		int[] levels = (int[]) call(skills, "f");
		double[] experience = (double[]) call(skills, "g");
		for (int skill = 0; skill < levels.length && skill < experience.length; skill++) {
			levels[skill] = levelForSkill.applyAsInt(skill);
			experience[skill] = xpForLevel(levels[skill]);
		}
		try {
			bot.getClass().getField("K").setInt(bot, levels[3]);
			bot.getClass().getField("J").setInt(bot, levels[3]);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("ScapeRune hitpoints unavailable", e);
		}
		call(skills, "c");
	}

	private static double xpForLevel(int level) {
		int points = 0;
		for (int rawLevel = 1; rawLevel < level; rawLevel++) {
			points += (int) Math.floor(rawLevel + 300.0D * Math.pow(2.0D, rawLevel / 7.0D));
		}
		return Math.floor(points / 4.0D);
	}

	private static Object tile(int x, int y, int plane) {
		try {
			return Class.forName("com.rs2.model.g").getConstructor(int.class, int.class, int.class).newInstance(x, y, plane);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("ScapeRune tile unavailable", e);
		}
	}

	/** Calls the target's public method of that name taking the given arguments (none or one). */
	private static Object call(Object target, String name, Object... args) {
		try {
			for (Method method : target.getClass().getMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == args.length
						&& (args.length == 0 || args[0] == null || method.getParameterTypes()[0].isInstance(args[0]))) {
					return method.invoke(target, args);
				}
			}
			throw new NoSuchMethodException(target.getClass().getName() + "." + name);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("ScapeRune member unavailable: " + name, e);
		}
	}
}
