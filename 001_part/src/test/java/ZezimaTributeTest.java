/*
 * Runs a ZezimaWorldBotRuntime with three fans against a world from StartScapeRuneServer and a
 * manifest posted to the website, ticking it once a second in the background. It checks the
 * bootstrapped actors' looks, stats and following, and waits for a manifest chat line. It then
 * replaces the runtime to check that Zezima is adopted and walked back.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.rs2.model.d.g;
import com.rs2.model.h;

import seltetro.ZezimaTributeKit;

/** The Zezima tribute as the bank bridge creates and ticks it, with a manifest served by the website stand-in. */
class ZezimaTributeTest {
	/**
	 * Volatile and reassigned near the end, so the tick loop switches to the new runtime on its
	 * next pass.
	 */
	private static volatile ZezimaWorldBotRuntime runtime;

	private static int distance(g a, g b) {
		// Chebyshev distance in tiles over x and y; plane is ignored.
		return Math.max(Math.abs(a.B().b() - b.B().b()), Math.abs(a.B().c() - b.B().c()));
	}

	@Test
	void zezimaAndFansBootstrapFollowChatAndWalkTheRoute() throws Exception {
		ServerTestSupport.captureOutput();
		ServerTestSupport.cleanData();
		int port = ServerTestSupport.startWebsite();
		ServerTestSupport.website("POST", "site/world-bots/manifest",
			"{\"lines\":[\"zezima pls\"],\"route\":[{\"x\":3222,\"y\":3218,\"plane\":0},{\"x\":3300,\"y\":3218,\"plane\":0}]}");
		ServerTestSupport.startServer(() -> StartScapeRuneServer.main(new String[0]));
		// Built with a trailing slash here and without one at the second construction; both forms
		// must work.
		runtime = new ZezimaWorldBotRuntime("http://127.0.0.1:" + port + "/", ServerTestSupport.TOKEN, 3);
		ServerTestSupport.inBackground(() -> {
			while (true) {
				runtime.tick();
				Thread.sleep(1000);
			}
		});

		ServerTestSupport.await("the bootstrap", 20, () -> ServerTestSupport.log.indexOf("ZezimaWorldBotRuntime: bootstrapped Zezima + 3 fan(s)") >= 0);
		assertEquals("tribute-ok:Zezima+3", runtime.status());
		assertEquals(13, new File("data/characters").list().length);
		g zezima = h.a("Zezima");
		// cX must be true for exactly four players: Zezima and the three fans.
		assertEquals(4, Arrays.stream(h.f()).filter(player -> player != null && player.cX).count());
		assertEquals(3222, zezima.B().b());
		assertEquals(99, zezima.J());
		// 13034431 is xpForLevel(99), which applyTributeStats sets for every skill.
		assertEquals(13034431, zezima.bN().g()[20]);
		assertEquals(10551, zezima.bM().h().j()[4].a());
		g fan = h.a("Sillyninja20");
		// applyFanStats stays well below 99: for slot 0, skill 0 gets 10 and skill 3 gets 16.
		assertTrue(fan.bN().f()[0] < 99);
		assertEquals(fan.bN().f()[3], fan.K());
		assertTrue(ZezimaTributeKit.isFollowing(fan, zezima));
		ServerTestSupport.await("a fan line from the manifest", 40, () -> ServerTestSupport.log.indexOf(": zezima pls") >= 0);

		// Zezima idles at the first waypoint; moved away, a runtime that adopts him walks him back with the fans
		zezima.b(new com.rs2.model.g(3240, 3218, 0));
		runtime = new ZezimaWorldBotRuntime("http://127.0.0.1:" + port, ServerTestSupport.TOKEN, 3);
		// x dropping below 3235 shows he is moving back toward the first waypoint at 3222.
		ServerTestSupport.await("Zezima walking back", 15, () -> zezima.B().b() < 3235);
		assertTrue(ServerTestSupport.log.indexOf("adopted existing Zezima tribute actor") >= 0);
		ServerTestSupport.await("the fans near him", 15, () -> distance(fan, zezima) <= 2);
	}
}
