/*
 * Creates missing character saves for one maxed, equipped account and twelve level-1 accounts laid
 * out in a grid. It uses a reflected player class, item class and static save method. ensureSeeded
 * creates the directory, resolves the classes once, and calls seedProfile per name. seedProfile
 * returns early for any name whose .dat already exists with nonzero length, so reruns leave
 * existing saves untouched. main takes an optional directory argument.
 */
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Ensures local Zezima + fan tribute skeleton profiles exist in the given character directory.
 * Reflection-based seed (same pattern as SeedScapeRuneAdminProfile).
 */
public final class SeedZezimaTributeProfiles {

	private static final int XP_99 = 13034431;

	private static final String[] FAN_NAMES = {
			"Darkonecut0",
			"Sillyninja20",
			"Inkheart",
			"Volvovr0",
			"Mars Noob",
			"Gagton23",
			"Sophie72",
			"Reaper 4me",
			"I Eat Coal",
			"Range4Fish",
			"West Varrock",
			"Rune Andy"
	};

	// {equipment slot, item id}
	private static final int[][] ZEZIMA_EQUIPMENT = {
			{0, 9772},
			{1, 1729},
			{4, 10551},
			{7, 4087},
			{9, 7462},
			{10, 11840}
	};

	private SeedZezimaTributeProfiles() {
	}

	public static void ensureSeeded(File charDir) throws Exception {
		if (!charDir.isDirectory() && !charDir.mkdirs()) {
			throw new IllegalStateException("Could not create " + charDir.getPath());
		}
		Class<?> player = Class.forName("com.rs2.model.a.f.a");
		Class<?> item = Class.forName("com.rs2.model.d.b.a");
		Class<?> saveHandler = Class.forName("com.rs2.util.o");
		Method save = saveHandler.getMethod("a", player);

		// The maxed account goes first, at the anchor tile (3222, 3218).
		seedProfile(charDir, player, item, save, "Zezima", true, 3222, 3218);
		int i = 0;
		for (String fan : FAN_NAMES) {
			// Five per row: dx runs -2 to 2 and dy starts at -1, so index 0 lands at (3220, 3217),
			// index 5 at (3220, 3218) and index 11 at (3221, 3219).
			int dx = -2 + (i % 5);
			int dy = -1 + (i / 5);
			seedProfile(charDir, player, item, save, fan, false, 3222 + dx, 3218 + dy);
			i++;
		}
	}

	private static void seedProfile(File charDir, Class<?> player, Class<?> item, Method save,
			String displayName, boolean maxed, int x, int y) throws Exception {
		File outFile = new File(charDir, displayName + ".dat");
		// An empty file counts as missing and is seeded again.
		if (outFile.isFile() && outFile.length() > 0L) {
			return;
		}

		Object character = player.getConstructor().newInstance();
		String password = passwordFor(displayName);
		set(player, character, "a", displayName);
		set(player, character, "b", password);
		set(player, character, "c", "127.0.0.1");
		set(player, character, "e", 0);
		set(player, character, "g", "");
		set(player, character, "h", "");
		set(player, character, "p", x);
		set(player, character, "q", y);
		set(player, character, "r", 0);

		// Arrays are changed in place; non-maxed accounts get 1 everywhere except 10 at index 3
		// with 1154 experience.
		int[] skills = (int[]) field(player, character, "bQ");
		long[] experience = (long[]) field(player, character, "bR");
		if (maxed) {
			Arrays.fill(skills, 99);
			Arrays.fill(experience, XP_99);
			Object equipment = field(player, character, "aA");
			// Clearing first leaves only the table's slots holding items.
			clearItemArray(equipment);
			setEquipmentRows(equipment, item, ZEZIMA_EQUIPMENT);
		} else {
			Arrays.fill(skills, 1);
			Arrays.fill(experience, 0L);
			if (skills.length > 3) {
				skills[3] = 10;
				experience[3] = 1154L;
			}
		}

		save.invoke(null, character);
		// Only existence is checked here, unlike the length test at the top.
		if (!outFile.isFile()) {
			throw new IllegalStateException("ScapeRune did not write " + outFile.getPath());
		}
		System.out.println("SeedZezimaTributeProfiles: wrote " + outFile.getName());
	}

	private static String passwordFor(String displayName) {
		// Deterministic, so reruns yield the same password for a name; a hashCode of
		// Integer.MIN_VALUE keeps its minus sign through Math.abs.
		return "seltetro-" + Math.abs(displayName.hashCode());
	}

	private static void setEquipmentRows(Object equipment, Class<?> item, int[][] rows) throws Exception {
		for (int[] row : rows) {
			int slot = row[0];
			int itemId = row[1];
			// Each item gets amount 1 and third argument -1; a slot past the array length throws
			// ArrayIndexOutOfBoundsException.
			Array.set(equipment, slot, item.getConstructor(int.class, int.class, int.class).newInstance(itemId, 1, -1));
		}
	}

	/**
	 * Works on any array type through java.lang.reflect.Array.
	 */
	private static void clearItemArray(Object equipment) {
		int len = Array.getLength(equipment);
		for (int idx = 0; idx < len; idx++) {
			Array.set(equipment, idx, null);
		}
	}

	private static Object field(Class<?> type, Object instance, String name) throws Exception {
		// Only public fields, including inherited ones, are found.
		return type.getField(name).get(instance);
	}

	private static void set(Class<?> type, Object instance, String name, Object value) throws Exception {
		type.getField(name).set(instance, value);
	}

	public static void main(String[] args) throws Exception {
		// Relative to the working directory when no argument is given.
		File charDir = new File(args.length > 0 ? args[0] : "data/characters");
		ensureSeeded(charDir);
	}
}
