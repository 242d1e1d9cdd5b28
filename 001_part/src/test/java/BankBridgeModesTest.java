/*
 * Checks two launcher modes of the bank bridge in one world started by
 * StartScapeRuneServerWithBankBridge. First the website URL points at a port nothing listens on,
 * so each website call fails and is logged. Then a second bridge is started in dry-run mode with
 * preview bots, pointed back at the working website.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.rs2.model.h;

/** The bridge with the website down, then a dry-run bridge with preview bots, as the launcher starts each. */
class BankBridgeModesTest {
	private static String liveWebsite;

	@BeforeAll
	static void start() throws Exception {
		ServerTestSupport.captureOutput();
		ServerTestSupport.cleanData();
		ServerTestSupport.startWebsite();
		// Kept so the dry-run test can point its bridge back at the working website.
		liveWebsite = System.getProperty("seltetro.WEBSITE_URL");
		// freePort closes its socket before returning, so connections to this port are refused and
		// the bridge logs ConnectException.
		System.setProperty("seltetro.WEBSITE_URL", "http://127.0.0.1:" + ServerTestSupport.freePort());
		System.setProperty("seltetro.BANK_BRIDGE_POLL_SECONDS", "2");
		System.setProperty("seltetro.JAVA_WORLD_BOTS_ENABLED", "0");
		SeedScapeRuneAdminProfile.main(new String[0]);
		ServerTestSupport.startServer(() -> StartScapeRuneServerWithBankBridge.main(new String[0]));
		new ServerTestSupport.Session("Demo");
		ServerTestSupport.await("Demo online", 10, () -> h.a("Demo") != null);
	}

	@Test
	void websiteDownIsLoggedAndPollingGoesOn() throws Exception {
		ServerTestSupport.await("two skipped command polls", 20, () -> {
			String log = ServerTestSupport.log.toString();
			// Equal first and last indexes mean zero or one match, so this only holds once the
			// skip line has been logged twice, showing that polling went on after a failure.
			return log.indexOf("command poll skipped: ConnectException") != log.lastIndexOf("command poll skipped: ConnectException");
		});
		assertTrue(ServerTestSupport.log.indexOf("SelteTroBankDeliveryBridge: server status skipped: ConnectException") >= 0);
		assertTrue(ServerTestSupport.log.indexOf("profile snapshot skipped for Demo: ConnectException") >= 0);
	}

	@Test
	void dryRunListsPendingDeliveriesAndPreviewBotsFillTheWorld() throws Exception {
		System.setProperty("seltetro.WEBSITE_URL", liveWebsite);
		ServerTestSupport.website("POST", "site/deliveries",
			"{\"display_name\":\"Demo\",\"item_id\":995,\"quantity\":10,\"asset_status\":\"server_ready\"}");
		System.setProperty("seltetro.BANK_BRIDGE_DRY_RUN_POLL_ENABLED", "1");
		System.setProperty("seltetro.PREVIEW_BOT_TARGET", "3");
		System.setProperty("seltetro.JAVA_WORLD_BOTS_ENABLED", "1");
		// Built after the properties above are set, so this bridge runs as a dry run with a
		// preview target of three and world bots on.
		ServerTestSupport.inBackground(() -> new ScapeRuneBankDeliveryBridge().run());

		ServerTestSupport.await("the dry-run line", 20, () -> ServerTestSupport.log
			.indexOf("dry-run pending delivery id=1 player=Demo item=995 qty=10 asset=server_ready") >= 0);
		JSONObject status = ServerTestSupport.awaitWebsite("site/status", "preview-ok:3");
		assertTrue(status.getJSONObject("host").getString("world_bot_status").startsWith("preview-ok:3"));
		assertEquals(3, status.getJSONObject("stats").getInt("bot_count"));
		assertTrue(h.a("Solo Bot 3").cX);
		// A dry run only lists the delivery: it stays pending on the website, and the next check
		// finds no item 995 in Demo's bank.
		assertEquals("pending", ServerTestSupport.website("GET", "site/deliveries", null)
			.getJSONArray("deliveries").getJSONObject(0).getString("status"));
		assertEquals(0, h.a("Demo").bH().g(995));
	}
}
