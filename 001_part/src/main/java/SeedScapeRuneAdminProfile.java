/*
 * Builds five preset character saves by creating a player object through reflection, filling its
 * public fields and arrays, and passing each object to a static save method. main creates
 * data/characters and resolves the three classes and the save method once. Then, for each
 * SeedProfile, it sets identity and position fields, fills the skill and experience arrays, and
 * marks tutorial state through applyTutorialCompleteState. It also fills the inventory, equips the
 * maxed profile only, and saves. After each save it requires displayName.dat to exist, or throws
 * and stops the remaining profiles.
 */
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public final class SeedScapeRuneAdminProfile {

	/**
	 * Written into every experience slot of a maxed profile; Arrays.fill on the long array widens
	 * this int.
	 */
	private static final int XP_99 = 13034431;
	/**
	 * Slot in the task array that applyTutorialCompleteState sets to TASK_COMPLETE; a zero-length
	 * array leaves it unwritten instead of throwing.
	 */
	private static final int TUTORIAL_ISLAND_TASK_INDEX = 0;
	private static final int TASK_COMPLETE = 1;
	/**
	 * Values written unchanged to field cC; PROFILES uses all four, with Admin and Demo sharing
	 * MODE_NORMAL.
	 */
	private static final int MODE_NORMAL = 0;
	private static final int MODE_IRONMAN = 1;
	private static final int MODE_ULTIMATE_IRONMAN = 2;
	private static final int MODE_HARDCORE_IRONMAN = 3;

	/**
	 * Rows are {config index, bit mask}; each mask is ORed into the existing value, so bits the
	 * player constructor already set survive. Rows with an index outside the array are skipped.
	 */
	private static final int[][] TUTORIAL_COMPLETE_CONFIGS = {
			{22, 0x02000000},
			{23, 0x00000080},
			{24, 0x03C00000}
	};
	/**
	 * Indices set to 1 in the unlock array; any index outside the array is skipped.
	 */
	private static final int[] TUTORIAL_COMPLETE_UNLOCKS = {0, 1, 2, 3, 13, 14, 15, 16, 17};

	// {equipment slot, item id}
	private static final int[][] EQUIPMENT = {
			{0, 4716},
			{1, 6570},
			{2, 1725},
			{3, 4718},
			{4, 4720},
			{7, 4722},
			{9, 7462},
			{10, 4131}
	};

	// {item id, amount}
	private static final int[][] STARTER_INVENTORY = {
			{995, 100000},
			{590, 1},
			{1351, 1},
			{1265, 1},
			{303, 1},
			{315, 10},
			{1277, 1},
			{1171, 1},
			{841, 1},
			{882, 100},
			{556, 100},
			{558, 100}
	};

	/**
	 * Processed in this order; only Admin is maxed and equipped. The display name also forms the
	 * file name checked after each save.
	 */
	private static final List<SeedProfile> PROFILES = Arrays.asList(
			new SeedProfile("Admin", "admin", 2, MODE_NORMAL, true),
			new SeedProfile("Demo", "demo", 0, MODE_NORMAL, false),
			new SeedProfile("IronDemo", "irondemo", 0, MODE_IRONMAN, false),
			new SeedProfile("HCIMDemo", "hcimdemo", 0, MODE_HARDCORE_IRONMAN, false),
			new SeedProfile("UIMDemo", "uimdemo", 0, MODE_ULTIMATE_IRONMAN, false)
	);

	private SeedScapeRuneAdminProfile() {
	}

	public static void main(String[] args) throws Exception {
		File file = new File("data/characters");
		// mkdirs is attempted only when the directory is missing; a failure aborts before any
		// class is loaded.
		if (!file.isDirectory() && !file.mkdirs()) {
			throw new IllegalStateException("Could not create " + file.getPath());
		}

		// Resolved once, outside the loop, so a missing class or method fails the run before any
		// profile is built.
		Class<?> player = Class.forName("com.rs2.model.a.f.a");
		Class<?> item = Class.forName("com.rs2.model.d.b.a");
		Class<?> saveHandler = Class.forName("com.rs2.util.o");
		Method save = saveHandler.getMethod("a", player);

		for (SeedProfile profile : PROFILES) {
			// A fresh object per profile keeps arrays filled for one profile out of the next.
			Object character = player.getConstructor().newInstance();
			set(player, character, "a", profile.displayName);
			set(player, character, "b", profile.password);
			set(player, character, "c", "127.0.0.1");
			set(player, character, "e", profile.rights);
			set(player, character, "g", "");
			set(player, character, "h", "");
			set(player, character, "p", 3235);
			set(player, character, "q", 3215);
			set(player, character, "r", 0);

			// Both arrays are changed in place; the fields are never reassigned.
			int[] skills = (int[]) field(player, character, "bQ");
			long[] experience = (long[]) field(player, character, "bR");
			if (profile.maxed) {
				Arrays.fill(skills, 99);
				Arrays.fill(experience, XP_99);
			} else {
				Arrays.fill(skills, 1);
				Arrays.fill(experience, 0L);
				// The length guard keeps the index-3 override from throwing; a non-maxed profile
				// ends with 1 in every skill except 10 at index 3, with 1154 experience there.
				if (skills.length > 3) {
					skills[3] = 10;
					experience[3] = 1154L;
				}
			}

			// Touches only the bN, bL and bM arrays.
			applyTutorialCompleteState(player, character);

			set(player, character, "cC", profile.mode);

			// Accessed through java.lang.reflect.Array, so any array type works; the twelve rows
			// fill indices 0 to 11 in table order and later slots keep what the constructor left.
			Object inventory = field(player, character, "az");
			for (int i = 0; i < STARTER_INVENTORY.length; i++) {
				int[] row = STARTER_INVENTORY[i];
				Array.set(inventory, i, item.getConstructor(int.class, int.class, int.class).newInstance(row[0], row[1], -1));
			}
			// EQUIPMENT rows carry their own slot, so slots 5, 6, 8 and any past 10 stay as
			// constructed.
			if (profile.maxed) {
				Object equipment = field(player, character, "aA");
				for (int[] row : EQUIPMENT) {
					Array.set(equipment, row[0], item.getConstructor(int.class, int.class, int.class).newInstance(row[1], 1, -1));
				}
			}

			// Static method, hence the null receiver.
			save.invoke(null, character);

			File profileFile = new File(file, profile.displayName + ".dat");
			// Failure is judged only by the file's existence in data/characters under the working
			// directory; a save written anywhere else ends the run here.
			if (!profileFile.isFile()) {
				throw new IllegalStateException("ScapeRune did not write " + profileFile.getPath());
			}
			System.out.println("Seeded ScapeRune preview profile: " + profileFile.getAbsolutePath()
					+ " rights=" + profile.rights
					+ " accountMode=" + profile.mode
					+ " tutorialComplete=true"
					+ " saveBytes=" + profileFile.length());
		}
	}

	/**
	 * Sets task slot 0 to TASK_COMPLETE, each listed unlock to 1, and ORs each config mask in;
	 * every write is bounds-checked, so smaller arrays drop entries silently.
	 */
	private static void applyTutorialCompleteState(Class<?> player, Object character) throws Exception {
		int[] requiredTasksComplete = (int[]) field(player, character, "bN");
		if (requiredTasksComplete.length > TUTORIAL_ISLAND_TASK_INDEX) {
			requiredTasksComplete[TUTORIAL_ISLAND_TASK_INDEX] = TASK_COMPLETE;
		}

		int[] requiredUnlocks = (int[]) field(player, character, "bL");
		for (int unlockIndex : TUTORIAL_COMPLETE_UNLOCKS) {
			if (unlockIndex >= 0 && unlockIndex < requiredUnlocks.length) {
				requiredUnlocks[unlockIndex] = 1;
			}
		}

		int[] configs = (int[]) field(player, character, "bM");
		for (int[] configuration : TUTORIAL_COMPLETE_CONFIGS) {
			int configId = configuration[0];
			int configValue = configuration[1];
			if (configId >= 0 && configId < configs.length) {
				// Example: configs[24] holding 0x1 becomes 0x03C00001.
				configs[configId] |= configValue;
			}
		}
	}

	private static Object field(Class<?> type, Object instance, String name) throws Exception {
		// getField finds only public fields, including inherited ones; a wrong name throws
		// NoSuchFieldException out of main.
		return type.getField(name).get(instance);
	}

	private static void set(Class<?> type, Object instance, String name, Object value) throws Exception {
		// Integer values are unboxed for int fields; a mismatched type throws
		// IllegalArgumentException.
		type.getField(name).set(instance, value);
	}

	/**
	 * Per-account settings read by main; rights and mode are copied into fields e and cC as given.
	 */
	private static final class SeedProfile {
		private final String displayName;
		private final String password;
		private final int rights;
		private final int mode;
		private final boolean maxed;

		private SeedProfile(String displayName, String password, int rights, int mode, boolean maxed) {
			this.displayName = displayName;
			this.password = password;
			this.rights = rights;
			this.mode = mode;
			this.maxed = maxed;
		}
	}
}
