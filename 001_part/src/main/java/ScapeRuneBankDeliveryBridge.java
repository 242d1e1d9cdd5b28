/*
 * Runs a polling loop inside the game server's JVM: it reads the live player array by reflection,
 * reports server status and per-player snapshots to a website HTTP API, applies staff commands
 * fetched from that API, and claims bank deliveries and adds them to player banks. Each cycle of
 * pollOnce first bootstraps bot players and ticks the world-bot runtime, then re-reads the players
 * and runs the status post, the command poll, the health census and the per-player snapshot and
 * delivery steps, in that order. Timestamps, a per-name snapshot map, a per-cycle snapshot budget
 * and the set of managed bot names persist between cycles and shape what each step does. Every
 * game call goes through reflection by member name, and most helpers swallow failures and return
 * fallbacks, so a missing member usually degrades one value rather than stopping the cycle.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.SelectionKey;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Same-JVM bridge for ScapeRune applying SelteTro bank deliveries.
 *
 * Apply mode is off by default; without it, pending deliveries are only logged
 * when dry-run polling is enabled. Apply mode is enabled with:
 *
 * -Dseltetro.JAVA_RUNTIME_BRIDGE_BANK_DELIVERY_ENABLED=1
 */
public final class ScapeRuneBankDeliveryBridge implements Runnable {
    /**
     * Trailing slashes are removed so that request can append paths that start with "/" without
     * producing a double slash.
     */
    private final String websiteUrl = stripTrailingSlash(
        System.getProperty("seltetro.WEBSITE_URL", "http://127.0.0.1:8088"));
    private final String token = System.getProperty(
        "seltetro.SERVER_CONTROL_TOKEN", "local-preview-seltetro-sync-token");
    /**
     * Only the exact string "1" turns apply mode on; "true" or "yes" leave it off. The flags below
     * that use !"0".equals work the other way round: they stay on for any value except "0".
     */
    private final boolean applyEnabled = "1".equals(
        System.getProperty("seltetro.JAVA_RUNTIME_BRIDGE_BANK_DELIVERY_ENABLED", "0"));
    private final boolean profileSyncEnabled = !"0".equals(
        System.getProperty("seltetro.PROFILE_SYNC_ENABLED", "1"));
    /**
     * intProperty clamps each value to its range, so a poll setting of 1 becomes 2 and a
     * non-numeric setting falls back to 10.
     */
    private final int pollSeconds = intProperty("seltetro.BANK_BRIDGE_POLL_SECONDS", 10, 2, 300);
    private final int profileSyncSeconds = intProperty("seltetro.PROFILE_SYNC_SECONDS", 30, 5, 600);
    private final int statusSyncSeconds = intProperty("seltetro.STATUS_SYNC_SECONDS", 10, 5, 300);
    private final boolean worldBotsEnabled = !"0".equals(
        System.getProperty("seltetro.JAVA_WORLD_BOTS_ENABLED", "1"));
    private final boolean commandPollingEnabled = !"0".equals(
        System.getProperty("seltetro.JAVA_RUNTIME_BRIDGE_COMMANDS_ENABLED", "1"));
    private final boolean profileSyncBotsEnabled = "1".equals(
        System.getProperty("seltetro.PROFILE_SYNC_BOTS", "0"));
    private final boolean dryRunDeliveryPollEnabled = "1".equals(
        System.getProperty("seltetro.BANK_BRIDGE_DRY_RUN_POLL_ENABLED", "0"));
    private final boolean dryRunDeliveryPollBotsEnabled = "1".equals(
        System.getProperty("seltetro.BANK_BRIDGE_DRY_RUN_POLL_BOTS", "0"));
    private final boolean runtimeDiagnosticsEnabled = !"0".equals(
        System.getProperty("seltetro.RUNTIME_DIAGNOSTICS", "1"));
    /**
     * Passed to the world-bot runtime constructor, clamped to 0..12.
     */
    private final int worldBotFollowers = intProperty("seltetro.JAVA_WORLD_BOT_FOLLOWERS", 12, 0, 12);
    /**
     * When above zero, preview bots are spawned up to this count, and pollOnce stops overwriting
     * worldBotStatus with the runtime status so that the combined preview status is kept.
     */
    private final int previewBotTarget = intProperty("seltetro.PREVIEW_BOT_TARGET", 0, 0, 1000);
    /**
     * Caps the unforced snapshot posts per cycle; pollOnce resets the remaining budget to this
     * value, and forced snapshots never consume it.
     */
    private final int profileSyncMaxPerPoll = intProperty("seltetro.PROFILE_SYNC_MAX_PER_POLL", 8, 1, 200);
    /**
     * Sent as the limit both in the dry-run GET query and in the claim body, clamped to 1..50.
     */
    private final int limit = intProperty("seltetro.BANK_BRIDGE_LIMIT", 20, 1, 50);
    /**
     * Maps a lowercased display name to the time in ms of its last successful snapshot post;
     * entries are only added or overwritten, never removed.
     */
    private final Map<String, Long> lastProfileSync = new HashMap<>();
    /**
     * These timestamps start at zero, so the first check of each throttle passes at once.
     */
    private long lastStatusSync = 0L;
    private long lastHealthDiagnostics = 0L;
    private long lastCommandPoll = 0L;
    private long lastPreviewBotBootstrap = 0L;
    /**
     * Refilled at the start of each cycle and decremented by each unforced snapshot post that
     * succeeds.
     */
    private int profileSyncBudgetRemaining = 0;
    /**
     * Makes the first census run regardless of the 60 s window; after that the census runs only on
     * the timer.
     */
    private boolean runtimeCensusLogged = false;
    private boolean worldBotsBootstrapped = false;
    /**
     * Free-text status reported as world_bot_status in the status JSON; the preview and runtime
     * bootstrap steps build it as segments joined with ";".
     */
    private String worldBotStatus = "not-started";
    private ZezimaWorldBotRuntime zezimaRuntime;
    /**
     * Keys come from nameKey, so "  Foo " and "foo" share one entry. Only the keys matter:
     * ensureWorldBot adds each name it spawns or reuses, and isBotPlayer treats any listed name as
     * a bot.
     */
    private final Map<String, Boolean> managedWorldBotNames = new HashMap<>();
    /**
     * Once set, the runtime constructor is never tried again for the rest of the process.
     */
    private boolean zezimaRuntimeUnavailable;
    /**
     * Advertised in the status JSON only while command polling is on; applyCommand has one branch
     * for each of these six types.
     */
    private static final String COMMAND_CAPABILITIES =
        "broadcast,world_update,player_message,player_kick,player_teleport_home,player_snapshot";
    /**
     * Reported as-is in the status JSON; applyCommand answers "ignored" for these and for any
     * other type without a branch.
     */
    private static final String IGNORED_COMMAND_TYPES =
        "start,stop,restart,deploy_update,bot_settings_saved,world_settings_saved,webclient_target_saved,webclient_networking_saved,exec_result,player_mute,player_unmute,player_ban";
    /**
     * Compared case-insensitively after trimming by isZezimaTributeBot, so these players count as
     * bots and receive no unforced snapshots.
     */
    private static final String[] WORLD_BOT_NAMES = {
        "Darkonecut0", "Sillyninja20", "Inkheart", "Volvovr0",
        "Mars Noob", "Gagton23", "Sophie72", "Reaper 4me",
        "I Eat Coal", "Range4Fish", "West Varrock", "Rune Andy"
    };

    /**
     * Loops until the thread is interrupted. Any Throwable from a cycle is logged with its stack
     * trace and the loop carries on, and the sleep follows failed cycles as well, so a persistent
     * error repeats once every pollSeconds rather than spinning.
     */
    @Override
    public void run() {
        log("started; applyEnabled=" + applyEnabled + " website=" + websiteUrl
            + " profileSync=" + profileSyncEnabled
            + " profileSyncBots=" + profileSyncBotsEnabled
            + " profileSyncMaxPerPoll=" + profileSyncMaxPerPoll
            + " dryRunDeliveryPoll=" + dryRunDeliveryPollEnabled
            + " dryRunDeliveryPollBots=" + dryRunDeliveryPollBotsEnabled);
        while (true) {
            try {
                pollOnce();
            } catch (Throwable t) {
                log("poll error: " + t.getClass().getName() + ": " + t.getMessage());
                t.printStackTrace(System.out);
            }
            try {
                Thread.sleep(pollSeconds * 1000L);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag before returning so the owner of the thread can
                // still see that it was interrupted.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * One cycle. The static no-arg method f on com.rs2.model.h is called twice: first only as a
     * gate, so bot bootstrap runs only while the result is an Object[], and again after bootstrap
     * and tick so that the array used below includes any players they logged in. Exceptions from
     * claim or pending propagate out of the loop, ending the cycle for the remaining players.
     */
    private void pollOnce() throws Exception {
        Object playerList = Class.forName("com.rs2.model.h").getDeclaredMethod("f").invoke(null);
        if (!(playerList instanceof Object[])) {
            return;
        }
        maybeBootstrapWorldBots();
        if (zezimaRuntime != null) {
            zezimaRuntime.tick();
            // With a preview target, maybeBootstrapWorldBots has already written the combined
            // preview and runtime status, so it is left in place.
            if (previewBotTarget <= 0) {
                worldBotStatus = zezimaRuntime.status();
            }
        }
        playerList = Class.forName("com.rs2.model.h").getDeclaredMethod("f").invoke(null);
        if (!(playerList instanceof Object[])) {
            return;
        }
        Object[] players = (Object[]) playerList;
        // The budget is refilled before the status and command steps; snapshots forced by commands
        // do not draw on it anyway.
        profileSyncBudgetRemaining = profileSyncMaxPerPoll;
        maybePostServerStatus(players);
        maybePollCommands(players);
        maybeLogRuntimeHealth(players);
        for (Object player : players) {
            if (player == null) {
                continue;
            }
            String displayName = displayName(player);
            if (displayName.isEmpty()) {
                continue;
            }
            boolean botPlayer = isBotPlayer(player);
            maybePostSnapshot(player, displayName, botPlayer, false);
            // Apply mode polls humans always and bots only with the dry-run bots flag; dry-run
            // mode also needs the dry-run poll flag. For example, with apply on, a bot player and
            // the bots flag at 0, allowDeliveryPoll is false and the player is skipped.
            boolean allowDeliveryPoll = applyEnabled ? (!botPlayer || dryRunDeliveryPollBotsEnabled)
                : (dryRunDeliveryPollEnabled && (!botPlayer || dryRunDeliveryPollBotsEnabled));
            if (!allowDeliveryPoll) {
                continue;
            }
            // Apply mode claims deliveries with a POST, while dry-run only lists them with a GET,
            // so dry-run leaves the deliveries untouched on the website.
            List<Delivery> deliveries = applyEnabled ? claim(displayName) : pending(displayName);
            if (deliveries.isEmpty()) {
                continue;
            }
            if (!applyEnabled) {
                for (Delivery delivery : deliveries) {
                    log("dry-run pending delivery id=" + delivery.id
                        + " player=" + displayName
                        + " item=" + delivery.itemId
                        + " qty=" + delivery.quantity
                        + " asset=" + delivery.assetStatus);
                }
                continue;
            }
            // Each delivery is applied and acked on its own; applyAndAck catches its own failures,
            // so one bad delivery does not stop the rest.
            for (Delivery delivery : deliveries) {
                applyAndAck(player, displayName, delivery);
            }
        }
    }

    /**
     * Logs a census of the player array: counts of players, bots and entries whose J value is at
     * or below zero, a sample of the others, and a full list of the zero entries with the result
     * of G as their target.
     */
    private void maybeLogRuntimeHealth(Object[] players) {
        if (!runtimeDiagnosticsEnabled) {
            return;
        }
        long now = System.currentTimeMillis();
        boolean firstPoll = !runtimeCensusLogged;
        // After the first census, another runs only when at least 60 s have passed since the last
        // one.
        if (!firstPoll && now - lastHealthDiagnostics < 60000L) {
            return;
        }
        runtimeCensusLogged = true;
        lastHealthDiagnostics = now;
        int online = 0;
        int bots = 0;
        int zeroHp = 0;
        StringBuilder zeroHpNames = new StringBuilder();
        StringBuilder sample = new StringBuilder();
        for (Object player : players) {
            if (player == null) {
                continue;
            }
            String displayName = displayName(player);
            if (displayName.isEmpty()) {
                displayName = "<unnamed>";
            }
            boolean botPlayer = isBotPlayer(player);
            // J and K are logged as hp and max hp; if reading J fails, the Integer.MIN_VALUE
            // fallback counts the player in the zeroHp list, where it prints as -2147483648.
            int hp = safeInt(player, "J", Integer.MIN_VALUE);
            int maxHp = safeInt(player, "K", Integer.MIN_VALUE);
            online++;
            if (botPlayer) {
                bots++;
            }
            if (hp <= 0) {
                zeroHp++;
                if (zeroHpNames.length() > 0) {
                    zeroHpNames.append("; ");
                }
                zeroHpNames.append(displayName)
                    .append(" class=").append(player.getClass().getName())
                    .append(" hp=").append(hp).append("/").append(maxHp)
                    .append(" bot=").append(botPlayer)
                    .append(" target=").append(actorName(safeInvoke(player, "G")));
            } else if (sample.length() < 500) {
                if (sample.length() > 0) {
                    sample.append("; ");
                }
                sample.append(displayName)
                    .append(" class=").append(player.getClass().getName())
                    .append(" hp=").append(hp).append("/").append(maxHp)
                    .append(" bot=").append(botPlayer);
            }
        }
        log("runtime health census: players=" + online + " bots=" + bots + " zeroHp=" + zeroHp
            + " sample=[" + sample + "]");
        if (zeroHp > 0) {
            log("runtime health anomaly zeroHp=[" + zeroHpNames + "]");
        }
    }

    /**
     * Runs the preview bootstrap when a preview target is set, then constructs the world-bot
     * runtime once. The resulting status joins both parts with ";", for example "preview-ok:4;"
     * followed by the runtime status.
     */
    private void maybeBootstrapWorldBots() {
        if (!worldBotsEnabled) {
            return;
        }
        String previewStatus = null;
        if (previewBotTarget > 0) {
            maybeBootstrapPreviewWorldBots();
            previewStatus = worldBotStatus;
        }
        // A failed construction is permanent: afterwards only the preview status, tagged
        // tribute-unavailable, is reported.
        if (zezimaRuntimeUnavailable) {
            if (previewStatus != null) {
                worldBotStatus = previewStatus + ";tribute-unavailable";
            }
            return;
        }
        if (zezimaRuntime == null) {
            try {
                // Any Throwable from the constructor, including linkage errors, marks the runtime
                // as unavailable for good.
                zezimaRuntime = new ZezimaWorldBotRuntime(websiteUrl, token, worldBotFollowers);
            } catch (Throwable t) {
                zezimaRuntimeUnavailable = true;
                worldBotStatus = (previewStatus == null ? "" : previewStatus + ";")
                    + "tribute-unavailable:" + t.getClass().getSimpleName();
                log("Zezima tribute runtime unavailable: " + t.getClass().getSimpleName()
                    + ": " + t.getMessage());
                return;
            }
        }
        worldBotsBootstrapped = true;
        worldBotStatus = (previewStatus == null ? "" : previewStatus + ";") + zezimaRuntime.status();
    }

    /**
     * Returns true when the trimmed name equals "zezima" or one of WORLD_BOT_NAMES, ignoring case;
     * null and empty names give false.
     */
    private boolean isZezimaTributeBot(String displayName) {
        if (displayName == null || displayName.isEmpty()) {
            return false;
        }
        if ("zezima".equalsIgnoreCase(displayName.trim())) {
            return true;
        }
        for (String botName : WORLD_BOT_NAMES) {
            if (botName.equalsIgnoreCase(displayName.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tops the live bot count up to previewBotTarget, with attempts at least 30 s apart. The count
     * includes every player that isBotPlayer accepts, not only preview bots.
     */
    private void maybeBootstrapPreviewWorldBots() {
        int currentBots = countBotPlayers();
        if (currentBots >= previewBotTarget) {
            worldBotsBootstrapped = true;
            worldBotStatus = "preview-ok:" + currentBots;
            return;
        }
        long now = System.currentTimeMillis();
        // lastPreviewBotBootstrap starts at 0, so the first attempt runs at once; it is stamped
        // before spawning, so a failed attempt also waits 30 s.
        if (now - lastPreviewBotBootstrap < 30000L) {
            worldBotsBootstrapped = false;
            worldBotStatus = "preview-waiting:" + currentBots + "/" + previewBotTarget;
            return;
        }
        lastPreviewBotBootstrap = now;
        try {
            prepareNativeBotNameLists();
            int needed = previewBotTarget - currentBots;
            int spawned = 0;
            // Spawns the missing indices from currentBots upward. For example, 3 bots and a target
            // of 5 give indices 3 and 4, which are ordinals 4 and 5.
            for (int index = currentBots; index < previewBotTarget && spawned < needed; index++) {
                int ordinal = index + 1;
                int[] location = previewBotLocation(index);
                ensureWorldBot(previewBotName(index), nativeBotTypeForOrdinal(ordinal), location[0], location[1], 0, ordinal);
                spawned++;
            }
            int refreshedBots = countBotPlayers();
            // Bootstrapped is true only when a recount reaches the target; otherwise the status
            // reads preview-partial with the live count.
            worldBotsBootstrapped = refreshedBots >= previewBotTarget;
            worldBotStatus = (worldBotsBootstrapped ? "preview-ok:" : "preview-partial:") + refreshedBots;
            log("preview bots bootstrapped: requested=" + previewBotTarget
                + " existing=" + currentBots
                + " spawned=" + spawned
                + " live=" + refreshedBots);
        } catch (Throwable t) {
            worldBotStatus = "preview-failed:" + t.getClass().getSimpleName() + ":" + t.getMessage();
            log("preview bot bootstrap skipped: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Calls the static no-arg methods b and c, then d, on com.rs2.a.a. d's failure is swallowed on
     * its own, and any other failure is swallowed too, so previewBotName falls back to its
     * generated names.
     */
    private void prepareNativeBotNameLists() {
        try {
            Class<?> botLoader = Class.forName("com.rs2.a.a");
            invokeStatic(botLoader, "b");
            invokeStatic(botLoader, "c");
            try {
                invokeStatic(botLoader, "d");
            } catch (Throwable optionalStepError) {
                // Optional step; failures are ignored.
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Uses entry index of the static list d on com.rs2.a.a when it exists and is not blank after
     * trimming; otherwise it returns "Solo Bot " followed by index+1, so index 0 gives "Solo Bot
     * 1".
     */
    private String previewBotName(int index) {
        try {
            Field namesField = Class.forName("com.rs2.a.a").getDeclaredField("d");
            namesField.setAccessible(true);
            Object rawNames = namesField.get(null);
            if (rawNames instanceof List && index >= 0 && index < ((List<?>) rawNames).size()) {
                String name = String.valueOf(((List<?>) rawNames).get(index)).trim();
                if (!name.isEmpty()) {
                    return name;
                }
            }
        } catch (Throwable ignored) {
        }
        return "Solo Bot " + (index + 1);
    }

    /**
     * Indices 0 to 7 get fixed coordinates. Later indices cycle through 24 base points with a
     * deterministic jitter whose spread widens with each pass: index 8 uses base 0 with spread 4,
     * index 32 uses base 0 again with spread 7, index 56 spread 10, and index 80 spread 4 again.
     */
    private int[] previewBotLocation(int index) {
        if (index < 8) {
            int[][] starterLocations = new int[][] {
                { 3221, 3219 }, { 3224, 3218 }, { 3220, 3216 }, { 3225, 3221 },
                { 3219, 3223 }, { 3227, 3216 }, { 3223, 3225 }, { 3217, 3218 }
            };
            return starterLocations[index];
        }

        int[][] worldLocations = new int[][] {
            { 3210, 3424 }, { 3185, 3436 }, { 3253, 3420 }, { 3164, 3485 },
            { 3093, 3492 }, { 3012, 3355 }, { 2996, 3377 }, { 3092, 3244 },
            { 3042, 3236 }, { 3273, 3166 }, { 3082, 3420 }, { 2957, 3216 },
            { 2809, 3438 }, { 2726, 3485 }, { 2662, 3305 }, { 2606, 3093 },
            { 2898, 3440 }, { 2440, 3090 }, { 3366, 3267 }, { 3088, 3520 },
            { 2598, 3422 }, { 2918, 3176 }, { 3492, 3489 }, { 2852, 2955 }
        };
        int overflowIndex = Math.max(0, index - 8);
        int[] knownLocation = worldLocations[overflowIndex % worldLocations.length];
        int cycle = overflowIndex / worldLocations.length;
        int seed = mixPreviewIndex(index + 1);
        // spread is 4, 7 or 10, so boundedOffset never returns 0 here; it moves a zero to +1 or
        // -1.
        int spread = 4 + ((cycle % 3) * 3);
        int xOffset = boundedOffset(seed, spread);
        // The y offset uses the seed shifted by 8 bits, so x and y vary independently for one
        // index.
        int yOffset = boundedOffset(seed >>> 8, spread);
        if (xOffset == 0 && yOffset == 0) {
            yOffset = 2 + (cycle % 3);
        }
        return new int[] { knownLocation[0] + xOffset, knownLocation[1] + yOffset };
    }

    /**
     * Deterministic integer mixing: multiply, xor with the high half, and repeat. Overflow wraps
     * silently, so the same input always yields the same output and a bot index always lands on
     * the same spot.
     */
    private int mixPreviewIndex(int value) {
        int mixed = value * 73244475;
        mixed = (mixed ^ (mixed >>> 16)) * 73244475;
        return mixed ^ (mixed >>> 16);
    }

    /**
     * value % (2*spread+1) lies in -2*spread..2*spread; abs and the subtraction map it into
     * -spread..spread. With spread 4, value 13 gives 4-4=0, which becomes -1 because 13 is odd;
     * value -5 gives 5-4=1.
     */
    private int boundedOffset(int value, int spread) {
        int offset = Math.abs(value % ((spread * 2) + 1)) - spread;
        if (offset == 0 && spread > 2) {
            offset = (value & 1) == 0 ? 1 : -1;
        }
        return offset;
    }

    /**
     * Ordinals cycle through three values: 1, 4, 7... give 1; 2, 5, 8... give 4; 3, 6, 9... give
     * 0. floorMod keeps ordinal 0 in range, giving 0. ensureWorldBot writes the result into the
     * int field at.
     */
    private int nativeBotTypeForOrdinal(int ordinal) {
        int slot = Math.floorMod(ordinal - 1, 3);
        if (slot == 0) {
            return 1;
        }
        if (slot == 1) {
            return 4;
        }
        return 0;
    }

    /**
     * Any failure, such as a null or non-array player list, returns 0, which makes the preview
     * bootstrap act as if no bots were online.
     */
    private int countBotPlayers() {
        int count = 0;
        try {
            Object playerList = Class.forName("com.rs2.model.h").getDeclaredMethod("f").invoke(null);
            int length = Array.getLength(playerList);
            for (int index = 0; index < length; index++) {
                Object player = Array.get(playerList, index);
                if (isBotPlayer(player)) {
                    count++;
                }
            }
        } catch (Throwable ignored) {
            return 0;
        }
        return count;
    }

    /**
     * Spawns a bot player with the given name, or reuses a player already online under it, then
     * places it at x, y, height and heals it. Both paths return the player that was positioned.
     */
    private Object ensureWorldBot(String displayName, int npcId, int x, int y, int height, int ordinal) throws Exception {
        // The name is registered before any lookup, so isBotPlayer classifies it as a bot even if
        // creation fails later.
        managedWorldBotNames.put(nameKey(displayName), Boolean.TRUE);
        Object existing = findPlayer(displayName);
        if (existing != null) {
            if (isBotPlayer(existing)) {
                configurePreviewActor(existing, displayName, ordinal, npcId);
            }
            placeAt(existing, x, y, height);
            healPlayer(existing);
            return existing;
        }

        Class<?> playerType = Class.forName("com.rs2.model.d.g");
        // The constructor that takes a SelectionKey is called with null. The cast to Object passes
        // one null argument instead of a null varargs array.
        Constructor<?> constructor = playerType.getDeclaredConstructor(SelectionKey.class);
        constructor.setAccessible(true);
        Object bot = constructor.newInstance((Object) null);
        configurePreviewActor(bot, displayName, ordinal, npcId);

        // cX is the boolean field that isBotPlayer reads as its last check, and A is set to the
        // name before login so the login step sees it.
        setBoolean(bot, "cX", true);
        setBoolean(bot, "eo", true);
        setString(bot, "A", displayName);
        loginBot(bot);

        // After login, the instance registered under the name is preferred, and the constructed
        // object is used only when the lookup finds nothing.
        Object loggedIn = findPlayer(displayName);
        if (loggedIn == null) {
            loggedIn = bot;
        }
        placeAt(loggedIn, x, y, height);
        healPlayer(loggedIn);
        return loggedIn;
    }

    /**
     * Sets identity and appearance members on a bot through reflective setters that return false
     * on failure, so a missing member is skipped silently. uniqueId derives from the name's
     * hashCode, so a name always maps to the same id.
     */
    private void configurePreviewActor(Object bot, String displayName, int ordinal, int npcId) {
        String uniqueId = "seltetro-" + Math.abs(displayName.hashCode());
        String renderName = displayCaseName(displayName);
        invokeTyped(bot, "e", String.class, renderName);
        try {
            Method hashMethod = Class.forName("com.rs2.util.j").getDeclaredMethod("a", String.class);
            hashMethod.setAccessible(true);
            // The lowercased name goes to the static a(String) on com.rs2.util.j, and the result
            // is passed to c(long) only when it is a Number.
            Object hashedName = hashMethod.invoke(null, displayName.toLowerCase(Locale.ROOT));
            if (hashedName instanceof Number) {
                invokeTyped(bot, "c", long.class, ((Number) hashedName).longValue());
            }
        } catch (Throwable ignored) {
        }
        invokeTyped(bot, "f", String.class, uniqueId);
        invokeTyped(bot, "g", String.class, uniqueId);
        invokeTyped(bot, "aj", int.class, -1);
        // Reads static int aA of com.rs2.b and falls back to 317 when it cannot.
        invokeTyped(bot, "ai", int.class, staticInt("com.rs2.b", "aA", 317));
        setBoolean(bot, "cX", true);
        ensurePacketController(bot);
        setIntField(bot, "at", npcId);
        applyPreviewBotStats(bot, Math.max(1, ordinal));
        invokeTyped(bot, "d", String.class, "127.0.0.1");

        try {
            Class<?> normalScreen = Class.forName("com.rs2.model.d.s");
            Object screenSize = normalScreen.getField("c").get(null);
            invokeTyped(bot, "a", normalScreen, screenSize);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Resets every skill to level 1 with 0 xp, then sets levels derived from the ordinal. Ordinal
     * 5 gives tier 5: attack 47, defence 48, strength 42, hitpoints 49, ranged 39, magic 22 and
     * prayer 35; style 1 then lifts ranged to max(39, 47+12)=59. Any failure leaves whatever was
     * already applied.
     */
    private void applyPreviewBotStats(Object bot, int ordinal) {
        try {
            Object skills = invoke(bot, "bN");
            int[] levels = (int[]) invoke(skills, "f");
            double[] unscaledXp = (double[]) invoke(skills, "g");
            if (levels == null || unscaledXp == null) {
                return;
            }
            int statCount = Math.min(levels.length, unscaledXp.length);
            for (int index = 0; index < statCount; index++) {
                levels[index] = 1;
                unscaledXp[index] = 0D;
            }

            // tier repeats every 12 ordinals, so ordinal 12 drops back to the lowest tier.
            int tier = ordinal % 12;
            int attack = clampLevel(12 + (tier * 7) + (ordinal % 5));
            int defence = clampLevel(10 + (tier * 7) + ((ordinal * 3) % 6));
            int strength = clampLevel(8 + (tier * 6) + ((ordinal * 5) % 7));
            int hitpoints = clampLevel(Math.max(10, 12 + (tier * 7) + ((ordinal * 2) % 8)));
            int ranged = clampLevel(6 + (tier * 6) + ((ordinal * 7) % 8));
            int magic = clampLevel(1 + (tier * 4) + (ordinal % 4));
            int prayer = clampLevel(4 + (tier * 6) + ((ordinal * 11) % 9));
            int style = ordinal % 4;
            if (style == 1) {
                ranged = clampLevel(Math.max(ranged, attack + 12));
            } else if (style == 2) {
                prayer = clampLevel(Math.max(prayer, attack + 10));
            } else if (style == 3) {
                strength = clampLevel(Math.max(strength, attack + 8));
                magic = clampLevel(Math.max(magic, 30 + (tier * 4)));
            }

            setSkill(levels, unscaledXp, 0, attack);
            setSkill(levels, unscaledXp, 1, strength);
            setSkill(levels, unscaledXp, 2, defence);
            setSkill(levels, unscaledXp, 3, hitpoints);
            setSkill(levels, unscaledXp, 4, ranged);
            setSkill(levels, unscaledXp, 5, magic);
            setSkill(levels, unscaledXp, 6, prayer);
            // Skills from index 7 up get a mixed pseudo-random level of 12 plus 0..77, so 12..89.
            for (int index = 7; index < statCount; index++) {
                int level = clampLevel(12 + Math.abs(mixPreviewIndex((ordinal * 31) + (index * 17)) % 78));
                setSkill(levels, unscaledXp, index, level);
            }

            // K and J are set to the hitpoints level, the same fields the census and healPlayer
            // read.
            setIntField(bot, "K", hitpoints);
            setIntField(bot, "J", hitpoints);
            invokeNoArg(skills, "c");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Ignores ids outside either array, and stores the clamped level together with its xp from
     * xpForLevel.
     */
    private void setSkill(int[] levels, double[] unscaledXp, int skillId, int level) {
        if (skillId < 0 || skillId >= levels.length || skillId >= unscaledXp.length) {
            return;
        }
        int clampedLevel = clampLevel(level);
        levels[skillId] = clampedLevel;
        unscaledXp[skillId] = xpForLevel(clampedLevel);
    }

    private int clampLevel(int level) {
        if (level < 1) {
            return 1;
        }
        return level > 99 ? 99 : level;
    }

    /**
     * Sums floor(n + 300 * 2^(n/7)) for n from 1 to level-1, then divides by 4 and floors. Level 1
     * gives 0; level 2 gives floor(332/4)=83; level 3 adds 367, giving floor(699/4)=174.
     */
    private double xpForLevel(int level) {
        int clampedLevel = clampLevel(level);
        int points = 0;
        for (int rawLevel = 1; rawLevel < clampedLevel; rawLevel++) {
            points += (int) Math.floor(rawLevel + 300.0D * Math.pow(2.0D, rawLevel / 7.0D));
        }
        return Math.floor(points / 4.0D);
    }

    /**
     * Tries the public static a(String) on com.rs2.model.h first. If that throws or returns null,
     * it scans the array from f for a case-insensitive display-name match, and returns null when
     * neither finds one.
     */
    private Object findPlayer(String displayName) {
        try {
            Object found = Class.forName("com.rs2.model.h").getMethod("a", String.class).invoke(null, displayName);
            if (found != null) {
                return found;
            }
        } catch (Throwable ignored) {
        }
        try {
            Object playerList = Class.forName("com.rs2.model.h").getDeclaredMethod("f").invoke(null);
            int length = Array.getLength(playerList);
            for (int index = 0; index < length; index++) {
                Object candidate = Array.get(playerList, index);
                if (candidate != null && displayName.equalsIgnoreCase(displayName(candidate))) {
                    return candidate;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Passes the bot to the public static a on com.rs2.model.h, typed by the player class, and
     * then calls the public no-arg be on it, in that order.
     */
    private void loginBot(Object bot) throws Exception {
        Class<?> playerType = Class.forName("com.rs2.model.d.g");
        Class.forName("com.rs2.model.h").getMethod("a", playerType).invoke(null, bot);
        Method startMethod = bot.getClass().getMethod("be");
        startMethod.setAccessible(true);
        startMethod.invoke(bot);
    }

    /**
     * Builds a com.rs2.model.g from x, y and height, then tries b and then a with it. invokeOneArg
     * looks up public methods by the argument's exact runtime class. Only errors from building the
     * location object propagate.
     */
    private void placeAt(Object player, int x, int y, int height) throws Exception {
        Object location = Class.forName("com.rs2.model.g")
            .getConstructor(int.class, int.class, int.class)
            .newInstance(x, y, height);
        if (!invokeOneArg(player, "b", location)) {
            invokeOneArg(player, "a", location);
        }
    }

    /**
     * Passes the K value to i(int), substituting 10 when reading K fails or gives a value at or
     * below zero.
     */
    private void healPlayer(Object player) {
        int maxHp = safeInt(player, "K", 10);
        if (maxHp <= 0) {
            maxHp = 10;
        }
        try {
            Method healMethod = method(player.getClass(), "i", int.class);
            healMethod.setAccessible(true);
            healMethod.invoke(player, maxHp);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Appends value to a static List field only when it is not already there; a missing field, a
     * non-list field or any other error is ignored.
     */
    private void addToStaticList(String loaderClassName, String fieldName, Object value) {
        try {
            Field field = Class.forName(loaderClassName).getDeclaredField(fieldName);
            field.setAccessible(true);
            Object list = field.get(null);
            if (list instanceof List && !((List<?>) list).contains(value)) {
                @SuppressWarnings("unchecked")
                List<Object> typed = (List<Object>) list;
                typed.add(value);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Public no-arg methods only, including inherited ones; reports false instead of throwing.
     */
    private boolean invokeNoArg(Object target, String methodName) {
        try {
            target.getClass().getMethod(methodName).invoke(target);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Matches only a public method whose single parameter type is exactly arg's runtime class; a
     * null arg throws inside the try and gives false.
     */
    private boolean invokeOneArg(Object target, String methodName, Object arg) {
        try {
            target.getClass().getMethod(methodName, arg.getClass()).invoke(target, arg);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Unlike invokeOneArg, it finds methods of any visibility declared up the class hierarchy,
     * with the exact given parameter type.
     */
    private boolean invokeTyped(Object target, String methodName, Class<?> parameterType, Object value) {
        try {
            Method method = method(target.getClass(), methodName, parameterType);
            method.setAccessible(true);
            method.invoke(target, value);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Passes the name through the static b(String) on com.rs2.util.j, and keeps the original when
     * the result is null, blank or the call fails.
     */
    private String displayCaseName(String displayName) {
        try {
            Method method = Class.forName("com.rs2.util.j").getDeclaredMethod("b", String.class);
            method.setAccessible(true);
            Object value = method.invoke(null, displayName);
            if (value == null) {
                return displayName;
            }
            String text = String.valueOf(value).trim();
            return text.isEmpty() ? displayName : text;
        } catch (Throwable ignored) {
            return displayName;
        }
    }

    /**
     * Returns fallback when the class or field is missing or the field cannot be read as an int.
     */
    private int staticInt(String className, String fieldName, int fallback) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.getInt(null);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * This setter and the two after it write only when the field exists somewhere in the hierarchy
     * and its declared type matches exactly; otherwise they do nothing.
     */
    private void setBoolean(Object target, String fieldName, boolean value) {
        try {
            Field field = findField(target.getClass(), fieldName);
            if (field != null && field.getType() == boolean.class) {
                field.setAccessible(true);
                field.setBoolean(target, value);
            }
        } catch (Throwable ignored) {
        }
    }

    private void setString(Object target, String fieldName, String value) {
        try {
            Field field = findField(target.getClass(), fieldName);
            if (field != null && field.getType() == String.class) {
                field.setAccessible(true);
                field.set(target, value);
            }
        } catch (Throwable ignored) {
        }
    }

    private void setIntField(Object target, String fieldName, int value) {
        try {
            Field field = findField(target.getClass(), fieldName);
            if (field != null && field.getType() == int.class) {
                field.setAccessible(true);
                field.setInt(target, value);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Fills field w with a new com.rs2.c.a built from the player, but only when w has exactly that
     * type and is still null, so an existing value is never replaced.
     */
    private void ensurePacketController(Object player) {
        try {
            Field field = findField(player.getClass(), "w");
            Class<?> controllerType = Class.forName("com.rs2.c.a");
            if (field == null || field.getType() != controllerType) {
                return;
            }
            field.setAccessible(true);
            if (field.get(player) != null) {
                return;
            }
            field.set(player, controllerType.getConstructor(Class.forName("com.rs2.model.d.g")).newInstance(player));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Walks superclasses because getDeclaredField sees only one class's own fields, private ones
     * included; returns null when no class in the chain declares the name.
     */
    private Field findField(Class<?> startType, String fieldName) {
        Class<?> current = startType;
        while (current != null) {
            try {
                return current.getDeclaredField(fieldName);
            } catch (NoSuchFieldException missing) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Posts the status JSON at most once per statusSyncSeconds. The timestamp is stamped before
     * the request, so a failed post waits a full interval instead of retrying on the next cycle.
     */
    private void maybePostServerStatus(Object[] players) {
        long now = System.currentTimeMillis();
        if (now - lastStatusSync < statusSyncSeconds * 1000L) {
            return;
        }
        lastStatusSync = now;
        try {
            request("POST", "/api/seltetro/v1/server-control/status", serverStatusJson(players));
        } catch (Throwable t) {
            log("server status skipped: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Builds {"online":true, "source", "online_players":[...], "stats":{player_count, bot_count},
     * "host":{...}}. Players with an empty display name are left out of both the list and the
     * counts, and a failed position lookup reports 0,0,0.
     */
    private String serverStatusJson(Object[] players) {
        int playerCount = 0;
        int botCount = 0;
        StringBuilder playersJson = new StringBuilder();
        playersJson.append('[');
        boolean first = true;
        for (Object player : players) {
            if (player == null) {
                continue;
            }
            String displayName = displayName(player);
            if (displayName.isEmpty()) {
                continue;
            }
            boolean isBot = isBotPlayer(player);
            if (isBot) {
                botCount += 1;
            }
            playerCount += 1;
            if (!first) {
                playersJson.append(',');
            }
            first = false;
            int[] location = position(player);
            playersJson.append('{');
            field(playersJson, "display_name", displayName).append(',');
            field(playersJson, "class_name", player.getClass().getName()).append(',');
            playersJson.append("\"is_bot\":").append(isBot).append(',');
            field(playersJson, "x", location[0]).append(',');
            field(playersJson, "y", location[1]).append(',');
            field(playersJson, "z", location[2]);
            playersJson.append('}');
        }
        playersJson.append(']');

        StringBuilder json = new StringBuilder();
        json.append('{');
        json.append("\"online\":true,");
        field(json, "source", "scaperune-bank-bridge").append(',');
        json.append("\"online_players\":").append(playersJson).append(',');
        json.append("\"stats\":{");
        field(json, "player_count", playerCount).append(',');
        field(json, "bot_count", botCount);
        json.append("},");
        json.append("\"host\":{");
        field(json, "launcher", "StartScapeRuneServerWithBankBridge").append(',');
        field(json, "bank_delivery_enabled", applyEnabled ? "1" : "0").append(',');
        field(json, "world_bot_status", worldBotStatus).append(',');
        field(json, "command_capabilities", commandPollingEnabled ? COMMAND_CAPABILITIES : "").append(',');
        field(json, "ignored_command_types", IGNORED_COMMAND_TYPES);
        json.append('}');
        json.append('}');
        return json.toString();
    }

    /**
     * Fetches up to 25 commands at most every 5 s, although cycles run only every pollSeconds,
     * then applies and acks them one by one. An ack failure throws out of the loop, so the later
     * commands in that batch are neither applied nor acked this time.
     */
    private void maybePollCommands(Object[] players) {
        if (!commandPollingEnabled) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastCommandPoll < 5000L) {
            return;
        }
        lastCommandPoll = now;
        try {
            String json = request("GET", "/api/seltetro/v1/server-control/commands?limit=25", null);
            List<Command> commands = parseCommands(json);
            for (Command command : commands) {
                CommandResult result = applyCommand(command, players);
                ackCommand(command, result.status, result.message);
            }
        } catch (Throwable t) {
            log("command poll skipped: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Dispatches on the lowercased type and turns each outcome into a CommandResult. Errors the
     * branches catch become failed results with a message; only unknown types are ignored.
     */
    private CommandResult applyCommand(Command command, Object[] players) {
        String type = command.type.toLowerCase(Locale.ROOT);
        if ("broadcast".equals(type)) {
            String message = command.payloadString("message");
            if (message.isEmpty()) {
                return CommandResult.failed("Broadcast message was empty.");
            }
            int messaged = messageAll(players, "[SelteTro] " + message);
            return CommandResult.applied("Broadcast sent to " + messaged + " player(s).");
        }
        if ("world_update".equals(type)) {
            // A missing countdown parses as 0, and negatives are clamped to 0. With no message and
            // countdown 30 the text is "System update in 30 second(s)."; message "Restart" with
            // countdown 0 stays "Restart".
            int countdown = Math.max(0, command.payloadInt("countdown_seconds"));
            String message = command.payloadString("message");
            String computed = message.isEmpty()
                ? "System update in " + countdown + " second(s)."
                : message + (countdown > 0 ? " (" + countdown + " second countdown)" : "");
            int messaged = messageAll(players, "[SelteTro] " + computed);
            return CommandResult.applied("World update notice sent to " + messaged + " player(s).");
        }
        if ("player_message".equals(type)) {
            Object target = findCommandPlayer(command, players);
            if (target == null) {
                return CommandResult.failed("Player is not online.");
            }
            String message = command.payloadString("message");
            if (message.isEmpty()) {
                return CommandResult.failed("Player message was empty.");
            }
            message(target, "[SelteTro] " + message);
            return CommandResult.applied("Message sent to " + displayName(target) + ".");
        }
        if ("player_snapshot".equals(type)) {
            Object target = findCommandPlayer(command, players);
            if (target == null) {
                return CommandResult.failed("Player is not online.");
            }
            // Forced, so the budget, rate limit and bot filters in maybePostSnapshot do not apply.
            maybePostSnapshot(target, displayName(target), isBotPlayer(target), true);
            return CommandResult.applied("Snapshot synced for " + displayName(target) + ".");
        }
        if ("player_teleport_home".equals(type)) {
            Object target = findCommandPlayer(command, players);
            if (target == null) {
                return CommandResult.failed("Player is not online.");
            }
            try {
                placeAt(target, 3222, 3218, 0);
                message(target, "You have been moved home by a SelteTro staff member.");
                maybePostSnapshot(target, displayName(target), isBotPlayer(target), true);
                return CommandResult.applied("Teleported " + displayName(target) + " home.");
            } catch (Throwable t) {
                return CommandResult.failed("Teleport failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }
        if ("player_kick".equals(type)) {
            Object target = findCommandPlayer(command, players);
            if (target == null) {
                return CommandResult.failed("Player is not online.");
            }
            try {
                // The player is sent the message before the static b on com.rs2.model.h is called
                // with it.
                message(target, "You have been disconnected by a SelteTro staff member.");
                Class.forName("com.rs2.model.h").getMethod("b", Class.forName("com.rs2.model.d.g")).invoke(null, target);
                return CommandResult.applied("Kicked " + displayName(target) + ".");
            } catch (Throwable t) {
                return CommandResult.failed("Kick failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        }
        return CommandResult.ignored("Command type " + command.type + " is not applied by the local Java bridge.");
    }

    /**
     * Takes the payload's display_name, or username when that is empty, matches it
     * case-insensitively in the given array, then falls back to findPlayer on the live list.
     * Returns null when the payload has neither name.
     */
    private Object findCommandPlayer(Command command, Object[] players) {
        String desired = command.payloadString("display_name");
        if (desired.isEmpty()) {
            desired = command.payloadString("username");
        }
        if (desired.isEmpty()) {
            return null;
        }
        for (Object player : players) {
            if (player != null && desired.equalsIgnoreCase(displayName(player))) {
                return player;
            }
        }
        return findPlayer(desired);
    }

    /**
     * Messages only named non-bot players and returns how many were reached; the log line repeats
     * the full text.
     */
    private int messageAll(Object[] players, String message) {
        int messaged = 0;
        for (Object player : players) {
            if (player == null || isBotPlayer(player) || displayName(player).isEmpty()) {
                continue;
            }
            message(player, message);
            messaged += 1;
        }
        log("world message sent to " + messaged + " player(s): " + message);
        return messaged;
    }

    /**
     * Sends a one-element acks array; the id, status and message pass through json() so quotes and
     * newlines stay valid JSON.
     */
    private void ackCommand(Command command, String status, String message) throws IOException {
        String json = "{"
            + "\"acks\":[{"
            + "\"id\":\"" + json(command.id) + "\","
            + "\"status\":\"" + json(status) + "\","
            + "\"source\":\"scaperune-bank-bridge\","
            + "\"message\":\"" + json(message) + "\","
            + "\"ack_ref\":\"scaperune-bank-bridge:" + json(command.id) + "\""
            + "}]"
            + "}";
        request("POST", "/api/seltetro/v1/server-control/commands/ack", json);
    }

    /**
     * Read-only listing used in dry-run mode; the name is URL-encoded into the query string.
     */
    private List<Delivery> pending(String displayName) throws IOException {
        String json = request("GET",
            "/api/seltetro/v1/bank-deliveries?display_name="
                + url(displayName) + "&limit=" + limit,
            null);
        return parseDeliveries(json);
    }

    /**
     * claimRef appends the current ms time, so each claim in each cycle carries a distinct
     * reference; the lease is fixed at 60 s.
     */
    private List<Delivery> claim(String displayName) throws IOException {
        String claimRef = "scaperune-bank-bridge:" + displayName + ":" + System.currentTimeMillis();
        String json = "{"
            + "\"display_name\":\"" + json(displayName) + "\","
            + "\"claim_ref\":\"" + json(claimRef) + "\","
            + "\"lease_seconds\":60,"
            + "\"limit\":" + limit
            + "}";
        return parseDeliveries(request("POST", "/api/seltetro/v1/bank-deliveries/claim", json));
    }

    /**
     * Always sends exactly one ack per delivery. The status starts as failed and becomes delivered
     * only after validate and applyDelivery both return; an exception from either leaves it
     * failed, with error set to, for example, "IllegalArgumentException: quantity must be
     * positive".
     */
    private void applyAndAck(Object player, String displayName, Delivery delivery) {
        String status = "failed";
        String error = "";
        String ackRef = "scaperune-bank-bridge:" + displayName + ":" + delivery.id;
        try {
            validate(delivery);
            applyDelivery(player, delivery);
            status = "delivered";
            // The message and snapshot come after the status is set, and both catch their own
            // errors, so neither can turn a delivered item back into failed.
            message(player, "Your SelteTro store item has been delivered to your bank.");
            maybePostSnapshot(player, displayName, true);
            log("delivered id=" + delivery.id + " player=" + displayName
                + " item=" + delivery.itemId + " qty=" + delivery.quantity);
        } catch (Throwable t) {
            error = t.getClass().getSimpleName() + ": " + t.getMessage();
            log("failed id=" + delivery.id + " player=" + displayName + " error=" + error);
        }
        // A failed ack is only logged; the delivery is not retried in this cycle.
        try {
            ack(delivery, status, ackRef, error);
        } catch (IOException e) {
            log("ack error id=" + delivery.id + ": " + e.getMessage());
        }
    }

    /**
     * This overload and the next derive the bot flag from isBotPlayer; the next also passes force.
     */
    private void maybePostSnapshot(Object player, String displayName) {
        maybePostSnapshot(player, displayName, isBotPlayer(player), false);
    }

    private void maybePostSnapshot(Object player, String displayName, boolean force) {
        maybePostSnapshot(player, displayName, isBotPlayer(player), force);
    }

    /**
     * Unforced posts are skipped, in this order: for bots unless bot sync is on, for the named bot
     * list, when the cycle budget is spent, or when the same lowercased name posted within
     * profileSyncSeconds. force bypasses all four, but the global profileSyncEnabled switch still
     * applies.
     */
    private void maybePostSnapshot(Object player, String displayName, boolean effectiveBotPlayer, boolean force) {
        if (!profileSyncEnabled) {
            return;
        }
        if (!force && effectiveBotPlayer && !profileSyncBotsEnabled) {
            return;
        }
        if (!force && isZezimaTributeBot(displayName)) {
            return;
        }
        if (!force && profileSyncBudgetRemaining <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // Keyed by lowercase without trimming, unlike nameKey.
        Long last = lastProfileSync.get(displayName.toLowerCase(Locale.ROOT));
        if (!force && last != null && now - last < profileSyncSeconds * 1000L) {
            return;
        }
        try {
            postSnapshot(player, displayName);
            // The time is recorded and the budget spent only after a successful post, so a failed
            // post leaves both unchanged.
            lastProfileSync.put(displayName.toLowerCase(Locale.ROOT), now);
            if (!force) {
                profileSyncBudgetRemaining -= 1;
            }
        } catch (Throwable t) {
            log("profile snapshot skipped for " + displayName + ": " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Any reflection failure while building the JSON propagates to maybePostSnapshot, which logs
     * it and skips this player.
     */
    private void postSnapshot(Object player, String displayName) throws Exception {
        String json = snapshotJson(player, displayName);
        request("POST", "/api/seltetro/v1/character/snapshot", json);
        log("profile snapshot synced player=" + displayName);
    }

    /**
     * Builds an equipment-only JSON document marked with equipment_mode "replace", in the same
     * field format as snapshotJson.
     */
    private String lookJson(Object player, String displayName) throws Exception {
        StringBuilder json = new StringBuilder();
        json.append('{');
        field(json, "source", "scaperune-same-jvm").append(',');
        field(json, "display_name", displayName).append(',');
        field(json, "equipment_mode", "replace").append(',');
        json.append("\"equipment\":").append(equipmentJson(player));
        json.append('}');
        return json.toString();
    }

    /**
     * Collects position from B (b, c and d as x, y and plane), skills from bN, and equipment,
     * inventory and bank into one JSON object. bN is looked up only among the runtime class's own
     * declared methods, not its superclasses.
     */
    private String snapshotJson(Object player, String displayName) throws Exception {
        Object location = invoke(player, "B");
        int x = invokeInt(location, "b");
        int y = invokeInt(location, "c");
        int plane = invokeInt(location, "d");

        Method skillMethod = player.getClass().getDeclaredMethod("bN");
        skillMethod.setAccessible(true);
        Object skill = skillMethod.invoke(player);
        int[] levels = (int[]) invoke(skill, "f");
        double[] unscaledXp = (double[]) invoke(skill, "g");
        int totalLevel = invokeInt(skill, "d");
        int combatLevel = invokeInt(skill, "e");
        long totalXp = totalXp(unscaledXp);

        StringBuilder json = new StringBuilder();
        json.append('{');
        field(json, "source", "scaperune-same-jvm").append(',');
        field(json, "display_name", displayName).append(',');
        field(json, "combat_level", combatLevel).append(',');
        field(json, "total_level", totalLevel).append(',');
        field(json, "total_xp", totalXp).append(',');
        field(json, "x", x).append(',');
        field(json, "y", y).append(',');
        field(json, "plane", plane).append(',');
        json.append("\"skills\":").append(skillsJson(levels, unscaledXp)).append(',');
        json.append("\"equipment\":").append(equipmentJson(player)).append(',');
        json.append("\"inventory\":").append(inventoryJson(player)).append(',');
        json.append("\"bank\":").append(bankJson(player));
        json.append('}');
        return json.toString();
    }

    /**
     * Pairs skill names from the static String[] a of com.rs2.model.a.j.c with levels and xp,
     * stopping at the shortest of the three arrays. Levels are floored at 1; xp is truncated to a
     * long and floored at 0.
     */
    private String skillsJson(int[] levels, double[] unscaledXp) throws Exception {
        Class<?> skillClass = Class.forName("com.rs2.model.a.j.c");
        String[] names = (String[]) skillClass.getField("a").get(null);
        StringBuilder json = new StringBuilder("[");
        int count = Math.min(names.length, Math.min(levels.length, unscaledXp.length));
        for (int index = 0; index < count; index++) {
            if (index > 0) {
                json.append(',');
            }
            json.append('{');
            field(json, "skill_id", index).append(',');
            field(json, "skill", names[index]).append(',');
            field(json, "level", Math.max(1, levels[index])).append(',');
            field(json, "xp", Math.max(0L, (long) unscaledXp[index]));
            json.append('}');
        }
        json.append(']');
        return json.toString();
    }

    /**
     * Follows bM, h, then j, and casts the last result to Object[]; passing tab -1 leaves the tab
     * field out.
     */
    private String equipmentJson(Object player) throws Exception {
        Object actorEquipment = invoke(player, "bM");
        Object containerWrapper = invoke(actorEquipment, "h");
        Object container = invoke(containerWrapper, "j");
        return itemArrayJson((Object[]) container, -1);
    }

    private String inventoryJson(Object player) throws Exception {
        Object inventory = invoke(player, "bj");
        Object containerWrapper = invoke(inventory, "b");
        Object container = invoke(containerWrapper, "j");
        return itemArrayJson((Object[]) container, -1);
    }

    /**
     * Flattens every tab into one array. The tab count comes from a, at least 1, and each tab's
     * e(int) result is used directly as the item array. Tabs [{a}], [] and [{b},{c}] produce
     * [{a},{b},{c}], with each item carrying its tab number.
     */
    private String bankJson(Object player) throws Exception {
        Object bank = invoke(player, "bH");
        int maxBanks = Math.max(1, invokeInt(bank, "a"));
        StringBuilder json = new StringBuilder("[");
        boolean wroteAny = false;
        for (int tab = 0; tab < maxBanks; tab++) {
            Method bankGetter = method(bank.getClass(), "e", int.class);
            bankGetter.setAccessible(true);
            Object containerWrapper = bankGetter.invoke(bank, tab);
            String tabJson = itemArrayJson((Object[]) containerWrapper, tab);
            // "[]" has length 2, so empty tabs are skipped and no stray comma is written.
            if (tabJson.length() <= 2) {
                continue;
            }
            String inner = tabJson.substring(1, tabJson.length() - 1);
            if (wroteAny) {
                json.append(',');
            }
            wroteAny = true;
            json.append(inner);
        }
        json.append(']');
        return json.toString();
    }

    /**
     * Keeps the array index as slot, so gaps stay visible, and skips null entries and ids at or
     * below zero. All three getters run before the id check, so a failure in any of them aborts
     * the whole snapshot. Quantity is floored at 1.
     */
    private String itemArrayJson(Object[] items, int bankTab) throws Exception {
        StringBuilder json = new StringBuilder("[");
        boolean wroteAny = false;
        for (int slot = 0; slot < items.length; slot++) {
            Object item = items[slot];
            if (item == null) {
                continue;
            }
            int itemId = invokeInt(item, "a");
            int amount = invokeInt(item, "b");
            int charges = invokeInt(item, "c");
            if (itemId <= 0) {
                continue;
            }
            if (wroteAny) {
                json.append(',');
            }
            wroteAny = true;
            json.append('{');
            if (bankTab >= 0) {
                field(json, "tab", bankTab).append(',');
            }
            field(json, "slot", slot).append(',');
            field(json, "item_id", itemId).append(',');
            field(json, "item_name", itemName(itemId)).append(',');
            field(json, "quantity", Math.max(1, amount)).append(',');
            field(json, "extra", charges);
            json.append('}');
        }
        json.append(']');
        return json.toString();
    }

    /**
     * Uses c of the static a(int) definition lookup on com.rs2.model.d.b.b; when that is null or
     * fails, it returns a placeholder such as "Item 42".
     */
    private String itemName(int itemId) {
        try {
            Object definition = Class.forName("com.rs2.model.d.b.b")
                .getDeclaredMethod("a", int.class)
                .invoke(null, itemId);
            if (definition != null) {
                return String.valueOf(invoke(definition, "c"));
            }
        } catch (Throwable ignored) {
        }
        return "Item " + itemId;
    }

    /**
     * Resolves the method through the whole class hierarchy at any visibility. A missing method
     * throws NoSuchMethodException, which callers without their own catch pass upward.
     */
    private static Object invoke(Object target, String methodName) throws Exception {
        Method method = method(target.getClass(), methodName);
        method.setAccessible(true);
        return method.invoke(target);
    }

    /**
     * Throws ClassCastException when the result is not a Number, and NullPointerException when it
     * is null.
     */
    private static int invokeInt(Object target, String methodName) throws Exception {
        return ((Number) invoke(target, methodName)).intValue();
    }

    /**
     * Each entry is truncated toward zero and negatives count as 0 before summing.
     */
    private static long totalXp(double[] unscaledXp) {
        long totalXp = 0L;
        for (double xp : unscaledXp) {
            totalXp += Math.max(0L, (long) xp);
        }
        return totalXp;
    }

    /**
     * Same getters as snapshotJson, but any failure yields 0,0,0 instead of throwing.
     */
    private int[] position(Object player) {
        try {
            Object location = invoke(player, "B");
            return new int[] {
                invokeInt(location, "b"),
                invokeInt(location, "c"),
                invokeInt(location, "d")
            };
        } catch (Throwable ignored) {
            return new int[] { 0, 0, 0 };
        }
    }

    /**
     * Checks, in order, the managed-name set, the fixed bot name list, a class name under
     * com.rs2.a., and finally the boolean field cX. Any error in the field check gives false.
     */
    private boolean isBotPlayer(Object player) {
        if (player == null) {
            return false;
        }
        String displayName = displayName(player);
        if (managedWorldBotNames.containsKey(nameKey(displayName))) {
            return true;
        }
        if (isZezimaTributeBot(displayName)) {
            return true;
        }
        String className = player.getClass().getName();
        if ("com.rs2.a.a".equals(className) || className.startsWith("com.rs2.a.")) {
            return true;
        }
        try {
            Field field = findField(player.getClass(), "cX");
            if (field == null || field.getType() != boolean.class) {
                return false;
            }
            field.setAccessible(true);
            return field.getBoolean(player);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * null maps to "", so lookups never see a null key.
     */
    private String nameKey(String displayName) {
        return displayName == null ? "" : displayName.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Turns any failure, a missing method or a non-number result, into fallback.
     */
    private int safeInt(Object target, String methodName, int fallback) {
        try {
            return invokeInt(target, methodName);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private Object safeInvoke(Object target, String methodName) {
        try {
            return target == null ? null : invoke(target, methodName);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private String actorName(Object actor) {
        if (actor == null) {
            return "<none>";
        }
        try {
            if (actor.getClass().getName().startsWith("com.rs2.model.d.")) {
                String displayName = displayName(actor);
                if (!displayName.isEmpty()) {
                    return displayName;
                }
            }
            if (actor.getClass().getName().startsWith("com.rs2.model.c.")) {
                Method identity = method(actor.getClass(), "aF");
                identity.setAccessible(true);
                return "npc:" + identity.invoke(actor);
            }
        } catch (Throwable ignored) {
        }
        return actor.getClass().getName();
    }

    /**
     * getDeclaredMethod matches exact parameter types on one class only, so this walks up to the
     * superclasses. The exception names only the starting type and the method.
     */
    private static Method method(Class<?> type, String methodName, Class<?>... parameters) throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredMethod(methodName, parameters);
            } catch (NoSuchMethodException missing) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + methodName + "()");
    }

    /**
     * Looks only at methods declared on type itself, at any visibility.
     */
    private static void invokeStatic(Class<?> type, String methodName) throws Exception {
        Method method = type.getDeclaredMethod(methodName);
        method.setAccessible(true);
        method.invoke(null);
    }

    /**
     * String values are escaped and quoted; the int and long overloads below append the number
     * bare, so field(sb, "x", 5) writes "x":5.
     */
    private static StringBuilder field(StringBuilder json, String name, String value) {
        return json.append('"').append(json(name)).append("\":\"").append(json(value)).append('"');
    }

    private static StringBuilder field(StringBuilder json, String name, int value) {
        return json.append('"').append(json(name)).append("\":").append(value);
    }

    private static StringBuilder field(StringBuilder json, String name, long value) {
        return json.append('"').append(json(name)).append("\":").append(value);
    }

    /**
     * Rejects ids at or below 0, item ids outside 1..11791, non-positive quantities, and asset
     * statuses other than server_ready or live, ignoring case. Missing fields parse as 0 or "", so
     * they fail here.
     */
    private void validate(Delivery delivery) {
        if (delivery.id <= 0) {
            throw new IllegalArgumentException("delivery id must be positive");
        }
        if (delivery.itemId <= 0 || delivery.itemId >= 11792) {
            throw new IllegalArgumentException("item id outside current v3 envelope: " + delivery.itemId);
        }
        if (delivery.quantity <= 0) {
            throw new IllegalArgumentException("quantity must be positive");
        }
        String assetStatus = delivery.assetStatus.toLowerCase(Locale.ROOT);
        if (!"server_ready".equals(assetStatus) && !"live".equals(assetStatus)) {
            throw new IllegalArgumentException("asset not server-ready: " + delivery.assetStatus);
        }
    }

    /**
     * Adds the item to the bank and then saves the player, checking each step. The methods are
     * looked up only on the runtime classes themselves, so a member declared only on a superclass
     * fails with NoSuchMethodException and the delivery is acked as failed.
     */
    private void applyDelivery(Object player, Delivery delivery) throws Exception {
        Method bankGetter = player.getClass().getDeclaredMethod("bH");
        bankGetter.setAccessible(true);
        Object bank = bankGetter.invoke(player);

        Class<?> itemStackClass = Class.forName("com.rs2.model.d.b.a");
        Object itemStack = itemStackClass
            .getConstructor(int.class, int.class)
            .newInstance(delivery.itemId, delivery.quantity);
        Method eligible = itemStackClass.getDeclaredMethod("e");
        eligible.setAccessible(true);
        // Only an exact Boolean.TRUE from e passes; false, null or a non-Boolean result rejects
        // the stack before anything touches the bank.
        if (!Boolean.TRUE.equals(eligible.invoke(itemStack))) {
            throw new IllegalArgumentException("native item stack rejected");
        }

        Method getAmount = bank.getClass().getDeclaredMethod("g", int.class);
        getAmount.setAccessible(true);
        // The bank's total for the item is read before and after the add, so the check compares
        // counts, not the add's result alone.
        int before = ((Number) getAmount.invoke(bank, delivery.itemId)).intValue();

        // Add the stack to bank tab 0.
        Method addItem = bank.getClass().getDeclaredMethod("a", itemStackClass, int.class);
        addItem.setAccessible(true);
        Object result = addItem.invoke(bank, itemStack, 0);

        Method commit = bank.getClass().getDeclaredMethod("c");
        commit.setAccessible(true);
        commit.invoke(bank);

        int after = ((Number) getAmount.invoke(bank, delivery.itemId)).intValue();
        // A FALSE result fails, and so does any shortfall: before 10, quantity 5 and after 14
        // throws. A non-Boolean result from the add is judged by the counts alone.
        if (Boolean.FALSE.equals(result) || after < before + delivery.quantity) {
            throw new IllegalStateException("bank amount did not increase as expected; before="
                + before + " after=" + after);
        }

        // Persists the player through the static a of com.rs2.util.o, looked up with the player's
        // runtime class; an explicit FALSE return counts as failure.
        Class<?> saveWriter = Class.forName("com.rs2.util.o");
        Method save = saveWriter.getDeclaredMethod("a", player.getClass());
        save.setAccessible(true);
        Object saved = save.invoke(null, player);
        if (Boolean.FALSE.equals(saved)) {
            throw new IllegalStateException("ScapeRune save writer returned false");
        }
    }

    /**
     * delivery_id is written as a bare number, and claim_ref echoes the reference the website sent
     * with the claimed delivery.
     */
    private void ack(Delivery delivery, String status, String ackRef, String errorMessage) throws IOException {
        String json = "{"
            + "\"delivery_id\":" + delivery.id + ","
            + "\"status\":\"" + json(status) + "\","
            + "\"claim_ref\":\"" + json(delivery.claimRef) + "\","
            + "\"ack_ref\":\"" + json(ackRef) + "\","
            + "\"error_message\":\"" + json(errorMessage) + "\""
            + "}";
        request("POST", "/api/seltetro/v1/bank-deliveries/ack", json);
    }

    /**
     * Gets the receiver from bR, falling back to the public field w when it is null, then calls
     * a(String) declared on the receiver's class. Failures are logged with only the exception
     * class name.
     */
    private void message(Object player, String message) {
        try {
            Method receiverMethod = player.getClass().getDeclaredMethod("bR");
            receiverMethod.setAccessible(true);
            Object receiver = receiverMethod.invoke(player);
            if (receiver == null) {
                Field field = player.getClass().getField("w");
                receiver = field.get(player);
            }
            if (receiver != null) {
                Method sendMessage = receiver.getClass().getDeclaredMethod("a", String.class);
                sendMessage.setAccessible(true);
                sendMessage.invoke(receiver, message);
            }
        } catch (Throwable t) {
            log("message send skipped: " + t.getClass().getSimpleName());
        }
    }

    /**
     * Tries cU and then di, returning the first non-blank trimmed value, or "" when neither gives
     * one; most callers skip players with an empty name.
     */
    private String displayName(Object player) {
        for (String methodName : new String[] { "cU", "di" }) {
            try {
                Method method = method(player.getClass(), methodName);
                method.setAccessible(true);
                Object value = method.invoke(player);
                String text = value == null ? "" : value.toString().trim();
                if (!text.isEmpty()) {
                    return text;
                }
            } catch (Throwable ignored) {
            }
        }
        return "";
    }

    /**
     * Sends one request with a 3 s connect timeout and a 5 s read timeout and the bearer token. A
     * body is written only when non-null, with its length in UTF-8 bytes rather than chars. Any
     * non-2xx status throws IOException with the response text, for example "HTTP 401 from /path:
     * ...".
     */
    private String request(String method, String path, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(websiteUrl + path).openConnection();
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
        // For status 400 and up, the error stream is read when present; otherwise getInputStream
        // throws IOException for such statuses.
        byte[] response = (status >= 400 && conn.getErrorStream() != null
            ? conn.getErrorStream()
            : conn.getInputStream()).readAllBytes();
        String text = new String(response, StandardCharsets.UTF_8);
        if (status < 200 || status >= 300) {
            throw new IOException("HTTP " + status + " from " + path + ": " + text);
        }
        return text;
    }

    private List<Delivery> parseDeliveries(String json) {
        List<Delivery> deliveries = new ArrayList<>();
        for (String objectJson : parseObjectArray(json, "deliveries")) {
            deliveries.add(Delivery.fromJsonObject(objectJson));
        }
        return deliveries;
    }

    /**
     * Commands whose id or type is missing are dropped, so they are neither applied nor acked.
     */
    private List<Command> parseCommands(String json) {
        List<Command> commands = new ArrayList<>();
        for (String objectJson : parseObjectArray(json, "commands")) {
            Command command = Command.fromJsonObject(objectJson);
            if (!command.id.isEmpty() && !command.type.isEmpty()) {
                commands.add(command);
            }
        }
        return commands;
    }

    /**
     * Finds the first occurrence of the quoted key, then scans from the next '[' and collects each
     * top-level {...} as a substring, tracking nesting and string state, until a ']' at depth 0.
     * {"deliveries":[{"id":1,"x":{"a":2}},{"id":2}]} yields two strings, the first with its nested
     * object. No key or no '[' gives an empty list.
     */
    private List<String> parseObjectArray(String json, String key) {
        List<String> objects = new ArrayList<>();
        int keyIndex = json.indexOf("\"" + key + "\"");
        if (keyIndex < 0) {
            return objects;
        }
        int arrayStart = json.indexOf('[', keyIndex);
        if (arrayStart < 0) {
            return objects;
        }
        int depth = 0;
        int start = -1;
        boolean inString = false;
        boolean escaped = false;
        for (int i = arrayStart + 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (escaped) {
                escaped = false;
                continue;
            }
            if (c == '\\') {
                // Backslashes only escape inside strings.
                escaped = inString;
                continue;
            }
            if (c == '"') {
                inString = !inString;
                continue;
            }
            if (inString) {
                continue;
            }
            // Only a brace opened at depth 0 records a start, so nested objects stay inside their
            // parent's substring.
            if (c == '{') {
                if (depth == 0) {
                    start = i;
                }
                depth += 1;
            } else if (c == '}') {
                depth -= 1;
                if (depth == 0 && start >= 0) {
                    objects.add(json.substring(start, i + 1));
                    start = -1;
                }
            } else if (c == ']' && depth == 0) {
                break;
            }
        }
        return objects;
    }

    private static int intProperty(String name, int defaultValue, int min, int max) {
        try {
            // Values outside the range are clamped, so 999 with max 300 gives 300; a non-numeric
            // value returns the default unclamped.
            int value = Integer.parseInt(System.getProperty(name, Integer.toString(defaultValue)));
            return Math.max(min, Math.min(max, value));
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Uses form encoding, so a space becomes "+", as in "Foo Bar" to "Foo+Bar".
     */
    private static String url(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Escapes backslashes first so the backslashes added for quotes are not doubled again; null
     * becomes "". Other control characters such as tab pass through unchanged.
     */
    private static String json(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\r", "\\r")
            .replace("\n", "\\n");
    }

    /** Undoes json() in one pass, so an escaped backslash before n or r stays a backslash. */
    private static String unjson(String value) {
        return Pattern.compile("\\\\([\"\\\\nr])").matcher(value).replaceAll(escape ->
            escape.group(1).equals("n") ? "\n" : escape.group(1).equals("r") ? "\r" : Matcher.quoteReplacement(escape.group(1)));
    }

    private static String stripTrailingSlash(String value) {
        String result = value;
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Every log line goes to standard output with a fixed prefix.
     */
    private static void log(String message) {
        System.out.println("SelteTroBankDeliveryBridge: " + message);
    }

    /**
     * Holds one delivery parsed from the website's JSON. Missing numbers become 0 and missing
     * strings ""; validate rejects such values before anything is applied.
     */
    private static final class Delivery {
        final int id;
        final String displayName;
        final int itemId;
        final String itemName;
        final int quantity;
        final String assetStatus;
        final String sourceType;
        final String claimRef;

        Delivery(int id, String displayName, int itemId, String itemName, int quantity,
            String assetStatus, String sourceType, String claimRef) {
            this.id = id;
            this.displayName = displayName;
            this.itemId = itemId;
            this.itemName = itemName;
            this.quantity = quantity;
            this.assetStatus = assetStatus;
            this.sourceType = sourceType;
            this.claimRef = claimRef;
        }

        static Delivery fromJsonObject(String json) {
            return new Delivery(
                number(json, "id"),
                string(json, "display_name"),
                number(json, "item_id"),
                string(json, "item_name"),
                number(json, "quantity"),
                string(json, "asset_status"),
                string(json, "source_type"),
                string(json, "claim_ref")
            );
        }

        /**
         * Matches only a run of digits, so "1.5" reads as 1. A run too large for int makes
         * parseInt throw NumberFormatException, which propagates out of parsing to the caller.
         */
        private static int number(String json, String key) {
            Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(-?\\d+)").matcher(json);
            return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
        }

        /**
         * Takes the first occurrence of the key anywhere in the object text, at any nesting depth,
         * and unescapes the captured value with unjson.
         */
        private static String string(String json, String key) {
            Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\"").matcher(json);
            if (!matcher.find()) {
                return "";
            }
            return unjson(matcher.group(1));
        }
    }

    /**
     * Holds one queued staff command. Its payload is kept as raw JSON text, and the payload
     * accessors search only within that text.
     */
    private static final class Command {
        final String id;
        final String type;
        final String payloadJson;

        Command(String id, String type, String payloadJson) {
            this.id = id;
            this.type = type;
            this.payloadJson = payloadJson;
        }

        /**
         * A missing payload becomes "{}", so payloadString returns "" and payloadInt returns 0.
         */
        static Command fromJsonObject(String json) {
            return new Command(
                string(json, "id"),
                string(json, "type"),
                object(json, "payload")
            );
        }

        String payloadString(String key) {
            return string(payloadJson, key);
        }

        int payloadInt(String key) {
            return number(payloadJson, key);
        }

        /**
         * Returns the balanced {...} that starts at the first '{' after the key, ignoring braces
         * inside strings, or "{}" when the key, the brace or the closing brace is missing.
         */
        private static String object(String json, String key) {
            int keyIndex = json.indexOf("\"" + key + "\"");
            if (keyIndex < 0) {
                return "{}";
            }
            int start = json.indexOf('{', keyIndex);
            if (start < 0) {
                return "{}";
            }
            int depth = 0;
            boolean inString = false;
            boolean escaped = false;
            for (int i = start; i < json.length(); i++) {
                char c = json.charAt(i);
                if (escaped) {
                    escaped = false;
                    continue;
                }
                if (c == '\\') {
                    // Backslashes only escape inside strings.
                    escaped = inString;
                    continue;
                }
                if (c == '"') {
                    inString = !inString;
                    continue;
                }
                if (inString) {
                    continue;
                }
                if (c == '{') {
                    depth += 1;
                } else if (c == '}') {
                    depth -= 1;
                    if (depth == 0) {
                        return json.substring(start, i + 1);
                    }
                }
            }
            return "{}";
        }

        private static int number(String json, String key) {
            Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(-?\\d+)").matcher(json);
            return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
        }

        private static String string(String json, String key) {
            Matcher matcher = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:\\\\.|[^\"])*)\"").matcher(json);
            if (!matcher.find()) {
                return "";
            }
            return unjson(matcher.group(1));
        }
    }

    /**
     * The status string, applied, failed or ignored, is sent unchanged as the ack status by
     * ackCommand.
     */
    private static final class CommandResult {
        final String status;
        final String message;

        CommandResult(String status, String message) {
            this.status = status;
            this.message = message;
        }

        static CommandResult applied(String message) {
            return new CommandResult("applied", message);
        }

        static CommandResult failed(String message) {
            return new CommandResult("failed", message);
        }

        static CommandResult ignored(String message) {
            return new CommandResult("ignored", message);
        }
    }
}
