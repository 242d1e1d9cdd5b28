/*
 * Runs a world through StartScapeRuneServerWithBankBridge with bank delivery on and short sync
 * intervals, and logs Demo in over the text login. It then queues staff commands and deliveries at
 * the website and checks both the website's acknowledgements and their effect in the game. The
 * tests run in @Order because the website numbers commands and deliveries in queue order across
 * the whole class. That is why the kick in test 5 is command 9, after the eight queued in test 2,
 * and why removing Demo has to come last.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.rs2.model.h;

/** The bank bridge in apply mode, as StartScapeRuneServerWithBankBridge runs it, against the website stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BankBridgeTest {
	private static ServerTestSupport.Session demo;

	@BeforeAll
	static void start() throws Exception {
		ServerTestSupport.captureOutput();
		ServerTestSupport.cleanData();
		ServerTestSupport.startWebsite();
		// Turns bank delivery on; the status test reads this back as bank_delivery_enabled "1".
		System.setProperty("seltetro.JAVA_RUNTIME_BRIDGE_BANK_DELIVERY_ENABLED", "1");
		System.setProperty("seltetro.BANK_BRIDGE_POLL_SECONDS", "2");
		System.setProperty("seltetro.STATUS_SYNC_SECONDS", "5");
		System.setProperty("seltetro.PROFILE_SYNC_SECONDS", "5");
		// World bots stay off, so the status shows Demo as the only player and bot_count 0.
		System.setProperty("seltetro.JAVA_WORLD_BOTS_ENABLED", "0");
		SeedScapeRuneAdminProfile.main(new String[0]);
		ServerTestSupport.startServer(() -> StartScapeRuneServerWithBankBridge.main(new String[0]));
		demo = new ServerTestSupport.Session("Demo");
		ServerTestSupport.await("Demo online", 10, () -> h.a("Demo") != null);
	}

	private static JSONObject queue(String type, String payload) throws Exception {
		// The payload is spliced in as raw JSON, so callers pass an object literal, not a quoted
		// string.
		return ServerTestSupport.website("POST", "site/commands", "{\"type\":\"" + type + "\",\"payload\":" + payload + "}");
	}

	/** Waits until none of the website's commands or deliveries is pending or claimed, then returns them by id. */
	private static Map<String, JSONObject> settled(String kind) throws Exception {
		Map<String, JSONObject> byId = new HashMap<>();
		// Each poll refills byId from a fresh GET, so the returned map holds the last read, the
		// one in which nothing was pending or claimed.
		ServerTestSupport.await(kind + " acknowledged", 30, () -> {
			try {
				JSONArray all = ServerTestSupport.website("GET", "site/" + kind, null).getJSONArray(kind);
				byId.clear();
				for (int i = 0; i < all.length(); i++) {
					byId.put(String.valueOf(all.getJSONObject(i).get("id")), all.getJSONObject(i));
				}
				// Matched on the serialized text, so a single pending or claimed entry of any id
				// keeps the wait going; read errors also count as not settled yet.
				return all.toString().indexOf("\"status\":\"pending\"") < 0 && all.toString().indexOf("\"status\":\"claimed\"") < 0;
			} catch (Exception e) {
				return false;
			}
		});
		return byId;
	}

	@Test
	@Order(1)
	void serverStatusListsOnlinePlayersAndHealth() throws Exception {
		JSONObject status = ServerTestSupport.awaitWebsite("site/status", "\"display_name\":\"Demo\"");
		JSONObject player = status.getJSONArray("online_players").getJSONObject(0);
		// 3235 is the x of Demo's seeded save; ScapeRuneServerTest checks the same value after a
		// login.
		assertEquals(3235, player.getInt("x"));
		assertEquals(false, player.getBoolean("is_bot"));
		assertEquals(1, status.getJSONObject("stats").getInt("player_count"));
		assertEquals(0, status.getJSONObject("stats").getInt("bot_count"));
		assertEquals("1", status.getJSONObject("host").getString("bank_delivery_enabled"));
		assertTrue(ServerTestSupport.log.indexOf("runtime health census: players=") >= 0);
	}

	@Test
	@Order(2)
	void staffCommandsAreAppliedAndAcknowledged() throws Exception {
		// Three layers of escaping: the Java literal yields JSON whose message is curly } and
		// "quotes" in C:\new, which the chat check below expects after the [SelteTro] prefix.
		queue("broadcast", "{\"message\":\"curly } and \\\"quotes\\\" in C:\\\\new\"}");
		queue("broadcast", "{\"message\":\"\"}");
		queue("world_update", "{\"countdown_seconds\":30}");
		// Lower-case name on purpose: the acknowledgement names Demo, so the name lookup is
		// expected to ignore case.
		queue("player_message", "{\"display_name\":\"demo\",\"message\":\"psst\"}");
		queue("player_snapshot", "{\"username\":\"Demo\"}");
		queue("player_teleport_home", "{\"display_name\":\"Demo\"}");
		queue("player_message", "{\"display_name\":\"Nobody\",\"message\":\"hi\"}");
		queue("player_mute", "{\"display_name\":\"Demo\"}");
		// Ids follow queue order from 1, so the checks below find each command by its position in
		// the list above.
		Map<String, JSONObject> commands = settled("commands");

		assertEquals("Broadcast sent to 1 player(s).", commands.get("1").getString("message"));
		assertEquals("failed", commands.get("2").getString("status"));
		assertEquals("Broadcast message was empty.", commands.get("2").getString("message"));
		assertEquals("applied", commands.get("3").getString("status"));
		assertEquals("Message sent to Demo.", commands.get("4").getString("message"));
		assertEquals("Snapshot synced for Demo.", commands.get("5").getString("message"));
		assertEquals("Teleported Demo home.", commands.get("6").getString("message"));
		assertEquals("Player is not online.", commands.get("7").getString("message"));
		assertEquals("ignored", commands.get("8").getString("status"));
		// An acknowledgement reference carries the bridge name and the command id.
		assertEquals("scaperune-bank-bridge:1", commands.get("1").getString("ack_ref"));

		// Waits for the teleport line, which was queued after the broadcasts, the update and the
		// message. The earlier lines are then checked without waiting again.
		ServerTestSupport.await("the messages", 10, () -> demo.lines.contains("You have been moved home by a SelteTro staff member."));
		assertTrue(demo.lines.contains("[SelteTro] curly } and \"quotes\" in C:\\new"), demo.lines.toString());
		assertTrue(demo.lines.contains("[SelteTro] System update in 30 second(s)."));
		assertTrue(demo.lines.contains("[SelteTro] psst"));
		// 3222, 3218 is where the home teleport leaves Demo, read through the same B() chain that
		// ZezimaTributeKit.tileX and tileY use.
		assertEquals(3222, h.a("Demo").B().b());
		assertEquals(3218, h.a("Demo").B().c());
	}

	@Test
	@Order(3)
	void bankDeliveriesEndInTheBankOrFailWithTheReason() throws Exception {
		// Format arguments are item id, quantity and asset status; all four deliveries name Demo.
		String add = "{\"display_name\":\"Demo\",\"item_id\":%d,\"quantity\":%d,\"item_name\":\"Coins\",\"asset_status\":\"%s\"}";
		ServerTestSupport.website("POST", "site/deliveries", String.format(add, 995, 500, "server_ready"));
		ServerTestSupport.website("POST", "site/deliveries", String.format(add, 995, 250, "live"));
		ServerTestSupport.website("POST", "site/deliveries", String.format(add, 11792, 1, "live"));
		ServerTestSupport.website("POST", "site/deliveries", String.format(add, 995, 5, "draft"));
		Map<String, JSONObject> deliveries = settled("deliveries");

		assertEquals("delivered", deliveries.get("1").getString("status"));
		assertEquals("delivered", deliveries.get("2").getString("status"));
		assertEquals("scaperune-bank-bridge:Demo:2", deliveries.get("2").getString("ack_ref"));
		assertEquals("failed", deliveries.get("3").getString("status"));
		// Only server_ready and live assets get through; a live item can still fail on its id. The
		// reason reaches error_message as the exception's simple name followed by its message.
		assertEquals("IllegalArgumentException: item id outside current v3 envelope: 11792", deliveries.get("3").getString("error_message"));
		assertEquals("IllegalArgumentException: asset not server-ready: draft", deliveries.get("4").getString("error_message"));
		// 750 = 500 from delivery 1 plus 250 from delivery 2; the two failed deliveries add
		// nothing.
		assertEquals(750, h.a("Demo").bH().g(995));
		// The count must also be written to Demo's save file, not only held in the live bank.
		assertTrue(Files.readString(new File("data/characters/Demo.dat").toPath()).contains("bank=0:0:995:750:-1;"));
		assertTrue(demo.lines.contains("Your SelteTro store item has been delivered to your bank."));
	}

	@Test
	@Order(4)
	void profileSnapshotsReachTheWebsiteAndItsHiscores() throws Exception {
		// Matching quantity 750 waits for a snapshot taken after the deliveries landed.
		JSONObject snapshot = ServerTestSupport.awaitWebsite("site/snapshots?display_name=Demo", "\"quantity\":750");
		assertEquals(21, snapshot.getJSONArray("skills").length());
		assertEquals("Hitpoints", snapshot.getJSONArray("skills").getJSONObject(3).getString("skill"));
		// 1154 is xpForLevel(10) in ZezimaTributeKit, so hitpoints sits at level 10.
		assertEquals(1154, snapshot.getJSONArray("skills").getJSONObject(3).getLong("xp"));
		assertEquals(30, snapshot.getInt("total_level"));
		assertEquals(3, snapshot.getInt("combat_level"));
		assertEquals(12, snapshot.getJSONArray("inventory").length());
		assertEquals(0, snapshot.getJSONArray("equipment").length());
		assertEquals(0, snapshot.getJSONArray("bank").getJSONObject(0).getInt("tab"));
		String hiscores = ServerTestSupport.http("GET", System.getProperty("seltetro.WEBSITE_URL") + "/hiscores", null);
		// The hiscores row repeats the snapshot's total level 30, the 1154 xp and combat level 3.
		assertTrue(hiscores.contains("<td>Demo</td><td>30</td><td>1154</td><td>3</td>"), hiscores);
	}

	@Test
	@Order(5)
	void kickRemovesThePlayer() throws Exception {
		queue("player_kick", "{\"display_name\":\"Demo\"}");
		// Command 9 because the eight commands of test 2 took ids 1 to 8.
		assertEquals("Kicked Demo.", settled("commands").get("9").getString("message"));
		// Checked straight after the acknowledgement, so the kick must already have taken effect
		// when the bridge reports it.
		assertNull(h.a("Demo"));
		ServerTestSupport.await("the connection closed", 10, () -> demo.closed);
		assertTrue(demo.lines.contains("You have been disconnected by a SelteTro staff member."));
	}
}
