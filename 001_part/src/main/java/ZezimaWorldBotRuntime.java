/*
 * Runs a scripted group of bots on the game server: one main bot that walks a looping route and up
 * to twelve fan bots that follow it and post chat lines. The host calls tick repeatedly. Each tick
 * refreshes the route and lines from a website manifest at most every five minutes, makes sure the
 * main bot exists by adopting a live one or spawning a new set, then advances the route and the
 * fans. Server objects are reached only through reflection on classes and members looked up by
 * name. All state is shared across ticks and held in this instance's fields.
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.SelectionKey;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import seltetro.ZezimaTributeKit;

/**
 * World-bot Zezima tribute actor: spawns or adopts Zezima plus fan bots, walks Zezima along a route,
 * keeps the fans following and chatting, and refreshes route and fan lines from a website manifest.
 */
public final class ZezimaWorldBotRuntime {
	/**
	 * Fan i takes entry i mod 12; since followerCount is capped at 12, each fan gets a different
	 * name.
	 */
	private static final String[] FAN_NAMES = {
		"Darkonecut0", "Sillyninja20", "Inkheart", "Volvovr0", "Mars Noob", "Gagton23",
		"Sophie72", "Reaper 4me", "I Eat Coal", "Range4Fish", "West Varrock", "Rune Andy"
	};
	/**
	 * Fallback chat lines, used until a manifest supplies a non-empty "lines" array.
	 */
	private static final String[] DEFAULT_FAN_LINES = {
		"omg zezima", "zezima!!!!!!!!", "follow him", "its really him", "zezima say hi",
		"look its zezima", "best player in rs", "dont crowd him", "screenie plz", "zezima is lvl 126"
	};

	private final String websiteUrl;
	private final String token;
	private final int followerCount;
	private final Random random = new Random();
	/**
	 * Lowercased names of bots already moved to their spawn tile, so a bot is teleported only once
	 * per bootstrap.
	 */
	private final Set<String> placedNames = new HashSet<>();

	private boolean bootstrapped;
	private Object zezimaPlayer;
	private final List<Object> fanPlayers = new ArrayList<>();
	private final List<Waypoint> route = new ArrayList<>();
	private final List<String> fanLines = new ArrayList<>();
	private int routeIndex;
	private long idleUntilMs;
	private long lastManifestFetchMs;
	private long lastRouteStepMs;
	private final long createdAtMs = System.currentTimeMillis();
	private long lastRebootstrapAttemptMs;
	/**
	 * One next-chat time per fan index; 16 slots cover the 12-fan cap.
	 */
	private final long[] nextFanChatMs = new long[16];

	/**
	 * A null token becomes empty, which turns off manifest fetches. followerCount is clamped to
	 * 0..12, so 20 becomes 12 and -3 becomes 0.
	 */
	public ZezimaWorldBotRuntime(String websiteUrl, String token, int followerCount) {
		this.websiteUrl = stripTrailingSlash(websiteUrl);
		this.token = token == null ? "" : token;
		this.followerCount = Math.max(0, Math.min(12, followerCount));
	}

	/**
	 * Catches every Throwable so one bad tick only logs. The manifest is read first so a fresh
	 * route and lines are in place before spawning. Route and fans run only when a main bot is
	 * present.
	 */
	public void tick() {
		try {
			maybeRefreshManifest();
			ensureTributePresence();
			if (zezimaPlayer == null) return;
			tickRoute();
			tickFans();
		} catch (Throwable t) {
			System.out.println("ZezimaWorldBotRuntime: tick error: "
				+ t.getClass().getSimpleName() + ": " + t.getMessage());
		}
	}

	/**
	 * Counts only non-null fan entries.
	 */
	public String status() {
		if (!bootstrapped) return "tribute-booting";
		int fans = 0;
		for (Object fan : fanPlayers) if (fan != null) fans++;
		return "tribute-ok:Zezima+" + fans;
	}

	/**
	 * Takes over a main bot that is already logged in. It fills a one-stop route and the default
	 * lines only where they are empty, then finds or spawns each fan. A failure partway leaves
	 * bootstrapped false, so the next tick tries again.
	 */
	private void adoptExistingTribute(Object zezima) {
		try {
			if (route.isEmpty()) route.add(new Waypoint(3222, 3218, 0, 45000, 90000));
			if (fanLines.isEmpty()) {
				for (String line : DEFAULT_FAN_LINES) fanLines.add(line);
			}
			ZezimaTributeKit.applyTributeLook(zezima);
			markSilentBot(zezima);
			if (fanPlayers.isEmpty()) {
				Waypoint home = route.get(0);
				for (int i = 0; i < followerCount; i++) {
					String fanName = FAN_NAMES[i % FAN_NAMES.length];
					Object fan = findPlayer(fanName);
					if (fan == null) {
						// Same five-wide spawn grid as doBootstrap, for example i=6 gives offset
						// (-1, 0).
						int ox = -2 + (i % 5);
						int oy = -1 + (i / 5);
						fan = ensureBot(fanName, new Waypoint(home.x + ox, home.y + oy, home.plane, 0, 0), i + 2, false);
					}
					if (fan != null) {
						ZezimaTributeKit.applyFanLook(fan, i + 2);
						ZezimaTributeKit.followPlayer(fan, zezima);
						fanPlayers.add(fan);
						nextFanChatMs[i] = System.currentTimeMillis() + 5000 + random.nextInt(25000);
					}
				}
			}
			bootstrapped = true;
			System.out.println("ZezimaWorldBotRuntime: adopted existing Zezima tribute actor");
		} catch (Throwable t) {
			System.out.println("ZezimaWorldBotRuntime: adopt failed: "
				+ t.getClass().getSimpleName() + ": " + t.getMessage());
		}
	}

	/**
	 * Wraps doBootstrap so a failure only logs and the caller's throttle decides when to retry.
	 */
	private void bootstrap() {
		try {
			doBootstrap();
		} catch (Throwable t) {
			System.out.println("ZezimaWorldBotRuntime: bootstrap failed: "
				+ t.getClass().getSimpleName() + ": " + t.getMessage());
		}
	}

	/**
	 * The default route has five stops, each with its own idle window. An existing route, for
	 * example from the manifest, is kept.
	 */
	private void doBootstrap() throws Exception {
		if (route.isEmpty()) {
			route.add(new Waypoint(3222, 3218, 0, 45000, 90000));
			route.add(new Waypoint(3210, 3424, 0, 55000, 120000));
			route.add(new Waypoint(3185, 3436, 0, 45000, 110000));
			route.add(new Waypoint(2965, 3380, 0, 55000, 130000));
			route.add(new Waypoint(2996, 3375, 0, 40000, 95000));
		}
		if (fanLines.isEmpty()) {
			for (String line : DEFAULT_FAN_LINES) fanLines.add(line);
		}

		SeedZezimaTributeProfiles.ensureSeeded(new File("data/characters"));
		Waypoint home = route.get(0);
		zezimaPlayer = ensureBot("Zezima", home, 1, true);
		ZezimaTributeKit.applyTributeLook(zezimaPlayer);
		markSilentBot(zezimaPlayer);

		// Fan i is offset by (-2 + i%5, -1 + i/5). From home (3222,3218), i=0 lands on
		// (3220,3217), i=4 on (3224,3217) and i=5 on (3220,3218).
		fanPlayers.clear();
		for (int i = 0; i < followerCount; i++) {
			// fans spawn in a grid of rows of five around the first waypoint
			int ox = -2 + (i % 5);
			int oy = -1 + (i / 5);
			Waypoint spawn = new Waypoint(home.x + ox, home.y + oy, home.plane, 0, 0);
			Object fan = ensureBot(FAN_NAMES[i % FAN_NAMES.length], spawn, i + 2, false);
			ZezimaTributeKit.applyFanLook(fan, i + 2);
			ZezimaTributeKit.followPlayer(fan, zezimaPlayer);
			fanPlayers.add(fan);
			nextFanChatMs[i] = System.currentTimeMillis() + 5000 + random.nextInt(25000);
		}
		bootstrapped = true;
		System.out.println("ZezimaWorldBotRuntime: bootstrapped Zezima + " + fanPlayers.size() + " fan(s)");
	}

	/**
	 * A main bot no longer found in the registry is dropped with its fans, and the code then tries
	 * to adopt one by name. Only when none exists does it spawn. The first spawn waits 10 s after
	 * construction, and each spawn attempt is at least 20 s after the last.
	 */
	private void ensureTributePresence() {
		if (zezimaPlayer != null && !isLivePlayer(zezimaPlayer)) {
			zezimaPlayer = null;
			fanPlayers.clear();
			bootstrapped = false;
		}
		if (zezimaPlayer == null) zezimaPlayer = findPlayer("Zezima");
		if (zezimaPlayer != null) {
			if (!bootstrapped) adoptExistingTribute(zezimaPlayer);
			return;
		}
		// On the first attempt lastRebootstrapAttemptMs is 0, so the 20 s check below passes at
		// once.
		if (!bootstrapped && !readyForBootstrap()) return;

		long now = System.currentTimeMillis();
		if (now - lastRebootstrapAttemptMs < 20_000) return;
		lastRebootstrapAttemptMs = now;
		// Clearing placedNames makes ensureBot teleport every bot back to its spawn tile on this
		// rebuild.
		if (bootstrapped) {
			System.out.println("ZezimaWorldBotRuntime: tribute actors missing; re-bootstrapping...");
			placedNames.clear();
			fanPlayers.clear();
			bootstrapped = false;
		}
		bootstrap();
		// doBootstrap may have failed before assigning the bot, so the registry is checked again.
		if (zezimaPlayer == null) zezimaPlayer = findPlayer("Zezima");
	}

	private boolean readyForBootstrap() {
		return System.currentTimeMillis() - createdAtMs >= 10_000;
	}

	/**
	 * Acts at most every 4 s and not while idling. Within 2 tiles of the target it starts an idle
	 * and moves to the next stop, wrapping to 0 after the last. Otherwise it sends a walk order
	 * again.
	 */
	private void tickRoute() throws Exception {
		if (route.isEmpty()) return;
		long now = System.currentTimeMillis();
		if (now < idleUntilMs) return;
		if (now - lastRouteStepMs < 4000) return;

		Waypoint target = route.get(routeIndex);
		int dist = distance(tileX(zezimaPlayer), tileY(zezimaPlayer), target.x, target.y);
		if (dist <= 2) {
			// For the window 45000..90000 the idle is 45000 plus nextInt(45000), so 45 to just
			// under 90 s. Math.max keeps nextInt's bound at least 1 when min equals max.
			idleUntilMs = now + target.idleMinMs
				+ random.nextInt((int) Math.max(1, target.idleMaxMs - target.idleMinMs));
			routeIndex = (routeIndex + 1) % route.size();
			lastRouteStepMs = now;
		} else {
			ZezimaTributeKit.walkTo(zezimaPlayer, target.x, target.y, target.plane);
			lastRouteStepMs = now;
		}
	}

	/**
	 * Fans that stopped following get a new follow order. Each fan chats when its slot's time has
	 * passed and is then rescheduled 5 to just under 30 s later.
	 */
	private void tickFans() {
		if (zezimaPlayer == null) return;
		long now = System.currentTimeMillis();
		for (int i = 0; i < fanPlayers.size(); i++) {
			Object fan = fanPlayers.get(i);
			if (fan == null) continue;
			if (!ZezimaTributeKit.isFollowing(fan, zezimaPlayer)) {
				ZezimaTributeKit.followPlayer(fan, zezimaPlayer);
			}
			if (now >= nextFanChatMs[i]) {
				// fanLines is filled before any fan exists, and parseManifest only replaces it
				// with a non-empty list.
				ZezimaTributeKit.sendPublicChat(fan, fanLines.get(random.nextInt(fanLines.size())));
				nextFanChatMs[i] = now + 5000 + random.nextInt(25000);
			}
		}
	}

	/**
	 * Reuses a registered bot when one has this name. Otherwise it builds a player with a null
	 * SelectionKey, configures it and logs it in. If the registry still lacks it, it registers it
	 * once more, and as a last resort returns the unregistered instance. rights is 1 for the main
	 * bot and 3 for fans.
	 */
	private Object ensureBot(String name, Waypoint spawn, int slot, boolean zezima) throws Exception {
		int rights = zezima ? 1 : 3;
		Object existing = findPlayer(name);
		if (existing != null) {
			configureBot(existing, name, slot, zezima, rights);
			if (!placedNames.contains(nameKey(name))) {
				placeAt(existing, spawn.x, spawn.y, spawn.plane);
				placedNames.add(nameKey(name));
			}
			heal(existing);
			return existing;
		}

		// connection-less player instance built through the server's SelectionKey constructor
		Class<?> playerClass = Class.forName("com.rs2.model.d.g");
		Constructor<?> ctor = playerClass.getDeclaredConstructor(SelectionKey.class);
		ctor.setAccessible(true);
		// The null goes inside an Object array so it is passed as the one constructor argument,
		// not read as a null varargs array.
		Object bot = ctor.newInstance(new Object[] { null });
		configureBot(bot, name, slot, zezima, rights);
		setBoolean(bot, "cX", true);
		setBoolean(bot, "eo", true);
		setString(bot, "A", name);
		// loginBot may register the bot itself, so the registry is checked before registerBot is
		// tried.
		loginBot(bot);
		Object reg = findPlayer(name);
		if (reg == null) {
			try {
				registerBot(bot);
				reg = findPlayer(name);
			} catch (Throwable ignored) {
			}
			if (reg == null) {
				System.out.println("ZezimaWorldBotRuntime: warning " + name + " not found in live registry after spawn");
				reg = bot;
			}
		}
		if (!placedNames.contains(nameKey(name))) {
			placeAt(reg, spawn.x, spawn.y, spawn.plane);
			placedNames.add(nameKey(name));
		}
		heal(reg);
		return reg;
	}

	/**
	 * Sets identity, flags, rights, stats and a packet controller through named members. The host
	 * string comes from the name's hash, so the same name always gets the same host. staticInt
	 * falls back to 317 when com.rs2.b.aA can't be read. The screen-mode call is optional and its
	 * failure is ignored.
	 */
	private void configureBot(Object bot, String name, int slot, boolean zezima, int rights) throws Exception {
		String displayName = ZezimaTributeKit.formatDisplayName(name);
		invokeTyped(bot, "e", String.class, displayName);
		String host = "seltetro-" + Math.abs(name.hashCode());
		invokeTyped(bot, "f", String.class, host);
		invokeTyped(bot, "g", String.class, host);
		invokeTyped(bot, "aj", int.class, -1);
		invokeTyped(bot, "ai", int.class, staticInt("com.rs2.b", "aA", 317));

		setBoolean(bot, "cX", true);
		setBoolean(bot, "eo", true);
		setBoolean(bot, "di", true);
		setInt(bot, "at", rights);
		setString(bot, "A", name);
		ensurePacketController(bot);
		applyNameHash(bot, name);

		if (zezima) {
			ZezimaTributeKit.applyTributeStats(bot);
		} else {
			ZezimaTributeKit.applyFanStats(bot, slot);
		}
		invokeTyped(bot, "d", String.class, "127.0.0.1");
		try {
			Class<?> screenMode = Class.forName("com.rs2.model.d.s");
			invokeTyped(bot, "a", screenMode, screenMode.getField("c").get(null));
		} catch (Throwable ignored) {
		}
	}

	/**
	 * The name is lowercased before it goes to com.rs2.util.j.a, and c is set only when a Number
	 * comes back. Every failure is ignored.
	 */
	private void applyNameHash(Object bot, String name) {
		try {
			Class<?> nameUtil = Class.forName("com.rs2.util.j");
			Method longName = nameUtil.getDeclaredMethod("a", String.class);
			longName.setAccessible(true);
			Object result = longName.invoke(null, name.toLowerCase(Locale.ROOT));
			if (result instanceof Number) {
				invokeTypedQuiet(bot, "c", long.class, ((Number) result).longValue());
			}
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Works only if E() returns a Map, where it sets the three flags to FALSE. Any other result or
	 * error is ignored.
	 */
	private void markSilentBot(Object bot) {
		try {
			Object attrs = bot.getClass().getMethod("E").invoke(bot);
			if (attrs instanceof Map) {
				Map map = (Map) attrs;
				map.put("canPickup", Boolean.FALSE);
				map.put("isShopping", Boolean.FALSE);
				map.put("isBanking", Boolean.FALSE);
			}
		} catch (Throwable ignored) {
		}
	}

	/**
	 * The fetch time is stored before the token check, so with no token this returns cheaply for
	 * another 5 minutes. On the first tick the stored time is 0, so the fetch runs at once. Errors
	 * only log, and the current route and lines stay.
	 */
	private void maybeRefreshManifest() {
		long now = System.currentTimeMillis();
		if (now - lastManifestFetchMs < 300_000) return;
		lastManifestFetchMs = now;
		if (token.isEmpty()) return;
		try {
			String body = request("GET", "/api/seltetro/v1/world-bots/manifest", null);
			parseManifest(body);
		} catch (Throwable t) {
			System.out.println("ZezimaWorldBotRuntime: manifest fetch skipped: " + t.getMessage());
		}
	}

	/**
	 * Each part replaces its list only when non-empty. Manifest stops get a fixed 35–120 s idle
	 * window. A stop with a negative or missing x or y is dropped, and a missing plane is 0.
	 */
	private void parseManifest(String body) {
		if (body == null || body.isEmpty()) return;
		List<String> lines = parseStringArray(body, "lines");
		if (!lines.isEmpty()) {
			fanLines.clear();
			fanLines.addAll(lines);
		}
		List<String> waypoints = parseObjectArray(body, "\"route\"");
		if (!waypoints.isEmpty()) {
			route.clear();
			for (String waypoint : waypoints) {
				int x = jsonInt(waypoint, "x", -1);
				int y = jsonInt(waypoint, "y", -1);
				int plane = jsonInt(waypoint, "plane", 0);
				if (x >= 0 && y >= 0) {
					route.add(new Waypoint(x, y, plane, 35_000, 120_000));
				}
			}
			// Keeps routeIndex valid when the new route is shorter, for example index 4 with three
			// stops goes back to 0.
			if (routeIndex >= route.size()) routeIndex = 0;
		}
	}

	/**
	 * First tries the static lookup with each name variant, then scans the full player array for a
	 * case-insensitive match on either name source. Reflection errors are skipped, and null means
	 * not found.
	 */
	private Object findPlayer(String name) {
		for (String lookup : lookupNames(name)) {
			try {
				Class<?> world = Class.forName("com.rs2.model.h");
				Object player = world.getMethod("a", String.class).invoke(null, lookup);
				if (player != null) return player;
			} catch (Throwable ignored) {
			}
		}
		try {
			Class<?> world = Class.forName("com.rs2.model.h");
			Object players = world.getDeclaredMethod("f").invoke(null);
			int length = java.lang.reflect.Array.getLength(players);
			for (int i = 0; i < length; i++) {
				Object player = java.lang.reflect.Array.get(players, i);
				if (player != null && matchesPlayerName(player, name)) return player;
			}
		} catch (Throwable ignored) {
		}
		return null;
	}

	/**
	 * A blank name gives no variants, and matchesPlayerName also rejects it, so findPlayer returns
	 * null. When formatting only changes letter case, two variants are tried instead of three.
	 */
	private static String[] lookupNames(String name) {
		String raw = name == null ? "" : name.trim();
		if (raw.isEmpty()) return new String[0];
		String formatted = ZezimaTributeKit.formatDisplayName(raw);
		String lower = raw.toLowerCase(Locale.ROOT);
		if (formatted.equalsIgnoreCase(raw)) return new String[] { raw, lower };
		return new String[] { raw, formatted, lower };
	}

	/**
	 * cU() is compared first. If that call fails or doesn't match, the public field A decides.
	 */
	private static boolean matchesPlayerName(Object player, String name) {
		String wanted = name == null ? "" : name.trim();
		if (wanted.isEmpty()) return false;
		try {
			Object display = player.getClass().getMethod("cU").invoke(player);
			if (wanted.equalsIgnoreCase(display == null ? "" : display.toString().trim())) return true;
		} catch (Throwable ignored) {
		}
		try {
			Object field = player.getClass().getField("A").get(player);
			return wanted.equalsIgnoreCase(field == null ? "" : field.toString().trim());
		} catch (Throwable ignored) {
		}
		return false;
	}

	/**
	 * Liveness is tested by name: true when the name read from this object still resolves in the
	 * registry, even if it resolves to a different object.
	 */
	private boolean isLivePlayer(Object player) {
		if (player == null) return false;
		try {
			Object display = player.getClass().getMethod("cU").invoke(player);
			String name = display == null ? "" : display.toString().trim();
			if (!name.isEmpty() && findPlayer(name) != null) return true;
		} catch (Throwable ignored) {
		}
		try {
			Object field = player.getClass().getField("A").get(player);
			String name = field == null ? "" : field.toString().trim();
			return !name.isEmpty() && findPlayer(name) != null;
		} catch (Throwable ignored) {
		}
		return false;
	}

	private Object spawnConfigStyleBot(String name, int rights) {
		try {
			Class<?> botLoader = Class.forName("com.rs2.a.a");
			for (String method : new String[] { "b", "c", "d" }) {
				try {
					Method scan = botLoader.getMethod(method);
					scan.setAccessible(true);
					scan.invoke(null);
				} catch (Throwable ignored) {
				}
			}

			Field namesField = botLoader.getDeclaredField("d");
			namesField.setAccessible(true);
			Object namesObj = namesField.get(null);
			if (!(namesObj instanceof List)) return null;
			@SuppressWarnings("unchecked")
			List<String> names = (List<String>) namesObj;
			if (!(names instanceof ArrayList)) {
				names = new ArrayList<>(names);
				namesField.set(null, names);
			}

			int nextIndex = names.size();
			names.add(name.toLowerCase(Locale.ROOT));
			Method spawnMethod = botLoader.getMethod("a", int.class, String.class, int.class);
			spawnMethod.setAccessible(true);
			spawnMethod.invoke(null, nextIndex, "127.0.0.1", rights);

			return findPlayer(name);
		} catch (Throwable t) {
			System.out.println("ZezimaWorldBotRuntime: config-style spawn failed for " + name + ": "
				+ t.getClass().getSimpleName() + ": " + t.getMessage());
			return null;
		}
	}

	private Object createNativeBot(String name, int rights) {
		try {
			Class<?> botLoader = Class.forName("com.rs2.a.a");
			Constructor<?> ctor = botLoader.getDeclaredConstructor(String.class, String.class, int.class);
			ctor.setAccessible(true);
			String host = "seltetro-" + Math.abs(name.hashCode());
			return ctor.newInstance(name, host, rights);
		} catch (Throwable t) {
			System.out.println("ZezimaWorldBotRuntime: native spawn failed for " + name + ": "
				+ t.getClass().getSimpleName() + ": " + t.getMessage());
			return null;
		}
	}

	/**
	 * Same registration as loginBot, but a failing be() is ignored so a partial registration can
	 * still be found by name.
	 */
	private void registerBot(Object bot) throws Exception {
		Class<?> playerClass = Class.forName("com.rs2.model.d.g");
		Class<?> world = Class.forName("com.rs2.model.h");
		world.getMethod("a", playerClass).invoke(null, bot);
		try {
			Method init = bot.getClass().getMethod("be");
			init.setAccessible(true);
			init.invoke(bot);
		} catch (Throwable ignored) {
		}
	}

	private void loginBot(Object bot) throws Exception {
		Class<?> playerClass = Class.forName("com.rs2.model.d.g");
		Class<?> world = Class.forName("com.rs2.model.h");
		world.getMethod("a", playerClass).invoke(null, bot);
		Method joinWorld = bot.getClass().getMethod("be");
		joinWorld.setAccessible(true);
		joinWorld.invoke(bot);
	}

	/**
	 * Builds a com.rs2.model.g from (x, y, plane) and passes it to the bot's b method.
	 */
	private void placeAt(Object bot, int x, int y, int plane) throws Exception {
		Class<?> locClass = Class.forName("com.rs2.model.g");
		Object loc = locClass.getConstructor(int.class, int.class, int.class)
			.newInstance(x, y, plane);
		bot.getClass().getMethod("b", locClass).invoke(bot, loc);
	}

	/**
	 * Passes field K to i(int), using 10 when K is zero or negative. All errors are ignored.
	 */
	private void heal(Object bot) {
		try {
			int maxHp = getIntField(bot, "K");
			if (maxHp <= 0) maxHp = 10;
			bot.getClass().getMethod("i", int.class).invoke(bot, maxHp);
		} catch (Throwable ignored) {
		}
	}

	private int tileX(Object player) { return ZezimaTributeKit.tileX(player); }
	private int tileY(Object player) { return ZezimaTributeKit.tileY(player); }
	private int tilePlane(Object player) { return ZezimaTributeKit.tilePlane(player); }

	/**
	 * Chebyshev distance: (3220,3218) to (3222,3221) is max(2,3) = 3, so a diagonal step counts as
	 * 1.
	 */
	private static int distance(int x1, int y1, int x2, int y2) {
		return Math.max(Math.abs(x1 - x2), Math.abs(y1 - y2));
	}

	/**
	 * Key for placedNames: trimmed and lowercased, with null mapped to "".
	 */
	private static String nameKey(String name) {
		return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Timeouts are 3 s to connect and 5 s to read. A body, when given, is sent as fixed-length
	 * UTF-8 JSON. For 4xx/5xx the error stream is read if there is one, and any non-2xx status
	 * throws with that body in the message.
	 */
	private String request(String method, String path, String body) throws IOException {
		URL url = new URL(websiteUrl + path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(3000);
		conn.setReadTimeout(5000);
		conn.setRequestProperty("Accept", "application/json");
		conn.setRequestProperty("Authorization", "Bearer " + token);
		if (body != null) {
			byte[] payload = body.getBytes(StandardCharsets.UTF_8);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			conn.setFixedLengthStreamingMode(payload.length);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(payload);
			}
		}
		int status = conn.getResponseCode();
		byte[] response = (status >= 400 && conn.getErrorStream() != null
			? conn.getErrorStream() : conn.getInputStream()).readAllBytes();
		String responseBody = new String(response, StandardCharsets.UTF_8);
		if (status < 200 || status >= 300) {
			throw new IOException("HTTP " + status + " from " + path + ": " + responseBody);
		}
		return responseBody;
	}

	/**
	 * field is matched as raw text, which is why the caller passes it with its quotes. The array
	 * runs from the next '[' to the first ']' after it. Brace depth splits out top-level objects,
	 * so "{a:{b}},{c}" gives "{a:{b}}" and "{c}".
	 */
	private static List<String> parseObjectArray(String json, String field) {
		List<String> objects = new ArrayList<>();
		int start = json.indexOf(field);
		if (start < 0) return objects;
		int arrayStart = json.indexOf('[', start);
		int arrayEnd = json.indexOf(']', arrayStart);
		if (arrayStart < 0 || arrayEnd < 0) return objects;
		String array = json.substring(arrayStart + 1, arrayEnd);
		int depth = 0;
		int objectStart = -1;
		for (int i = 0; i < array.length(); i++) {
			char c = array.charAt(i);
			if (c == '{') {
				if (depth == 0) objectStart = i;
				depth++;
			} else if (c == '}') {
				depth--;
				if (depth == 0 && objectStart >= 0) {
					objects.add(array.substring(objectStart, i + 1));
					objectStart = -1;
				}
			}
		}
		return objects;
	}

	/**
	 * The regex takes the array body up to the first ']' and then each quoted item, allowing
	 * backslash escapes. Only \" is unescaped, so ["say \"hi\"", "x"] gives say "hi" and x.
	 */
	private static List<String> parseStringArray(String json, String field) {
		List<String> values = new ArrayList<>();
		java.util.regex.Matcher arrayMatcher = java.util.regex.Pattern
			.compile("\"" + java.util.regex.Pattern.quote(field) + "\"\\s*:\\s*\\[([^\\]]*)\\]")
			.matcher(json);
		if (!arrayMatcher.find()) return values;
		java.util.regex.Matcher itemMatcher = java.util.regex.Pattern
			.compile("\"((?:\\\\.|[^\"])*)\"")
			.matcher(arrayMatcher.group(1));
		while (itemMatcher.find()) {
			values.add(itemMatcher.group(1).replace("\\\"", "\""));
		}
		return values;
	}

	/**
	 * Takes the first "field": integer match anywhere in the text. A missing field or digits too
	 * large for an int give the fallback.
	 */
	private static int jsonInt(String object, String field, int fallback) {
		java.util.regex.Matcher matcher = java.util.regex.Pattern
			.compile("\"" + java.util.regex.Pattern.quote(field) + "\"\\s*:\\s*(-?\\d+)")
			.matcher(object);
		if (!matcher.find()) return fallback;
		try {
			return Integer.parseInt(matcher.group(1));
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	/**
	 * Trailing slashes are removed so paths can be appended, and a null or blank URL gets a fixed
	 * local default.
	 */
	private static String stripTrailingSlash(String url) {
		String value = url == null ? "" : url.trim();
		while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
		return value.isEmpty() ? "http://127.0.0.1:8088" : value;
	}

	/**
	 * Returns the fallback when the class or public static field is missing or can't be read as an
	 * int.
	 */
	private static int staticInt(String className, String field, int fallback) {
		try {
			return Class.forName(className).getField(field).getInt(null);
		} catch (Throwable ignored) {
			return fallback;
		}
	}

	/**
	 * getMethod finds only public methods, declared or inherited. type must be the exact parameter
	 * type, for example int.class rather than Integer.class.
	 */
	private static void invokeTyped(Object target, String method, Class<?> type, Object value) throws Exception {
		Method m = target.getClass().getMethod(method, type);
		m.setAccessible(true);
		m.invoke(target, value);
	}

	private static void invokeTypedQuiet(Object target, String method, Class<?> type, Object value) throws Exception {
		invokeTyped(target, method, type, value);
	}

	private static void setBoolean(Object target, String field, boolean value) throws Exception {
		target.getClass().getField(field).setBoolean(target, value);
	}

	private static void setString(Object target, String field, String value) throws Exception {
		target.getClass().getField(field).set(target, value);
	}

	private static void setInt(Object target, String field, int value) throws Exception {
		target.getClass().getField(field).setInt(target, value);
	}

	/**
	 * Acts only when public field w is declared as com.rs2.c.a and still null. It then fills w
	 * with a controller built from this player, so calling it again changes nothing.
	 */
	private static void ensurePacketController(Object target) throws Exception {
		Field field = target.getClass().getField("w");
		Class<?> controllerClass = Class.forName("com.rs2.c.a");
		if (field.getType() != controllerClass) return;
		if (field.get(target) != null) return;
		Class<?> playerClass = Class.forName("com.rs2.model.d.g");
		Constructor<?> ctor = controllerClass.getConstructor(playerClass);
		field.set(target, ctor.newInstance(target));
	}

	private static int getIntField(Object target, String field) throws Exception {
		return target.getClass().getField(field).getInt(target);
	}

	/**
	 * A route stop: tile, plane, and the idle window in ms used when it is reached. idleMaxMs
	 * should not be below idleMinMs.
	 */
	private static final class Waypoint {
		private final int x;
		private final int y;
		private final int plane;
		private final long idleMinMs;
		private final long idleMaxMs;

		private Waypoint(int x, int y, int plane, long idleMinMs, long idleMaxMs) {
			this.x = x;
			this.y = y;
			this.plane = plane;
			this.idleMinMs = idleMinMs;
			this.idleMaxMs = idleMaxMs;
		}
	}
}
