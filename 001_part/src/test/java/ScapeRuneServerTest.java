/*
 * Exercises the launchers and seeders without the bridge: saves from the admin and Zezima seeders
 * are read back field by field, the zero-hitpoints repair is run, and a server with no visible
 * window takes a text login and chat. Each test first calls cleanData, so every save a test reads
 * is one it wrote itself.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.rs2.model.d.g;
import com.rs2.model.h;
import com.rs2.util.o;

class ScapeRuneServerTest {
	/**
	 * The save directory that the seeders and the repair run write into, and that the tests count
	 * or read.
	 */
	private static final File CHARACTERS = new File("data/characters");

	@BeforeAll
	static void capture() {
		ServerTestSupport.captureOutput();
	}

	/**
	 * Reads a save back into a fresh g; the assertion fails the test when o.a returns false for
	 * that name.
	 */
	private static g load(String name) throws Exception {
		g player = new g(null);
		player.e(name);
		assertTrue(o.a("./data/characters/", player), name + " has a save");
		return player;
	}

	@Test
	void adminSeederWritesProfilesThatHoldWhatItSet() throws Exception {
		ServerTestSupport.cleanData();
		// Only output after this mark counts, because log holds everything printed since
		// captureOutput.
		int before = ServerTestSupport.log.length();
		SeedScapeRuneAdminProfile.main(new String[0]);
		String out = ServerTestSupport.log.substring(before);
		for (String line : new String[] { "Admin.dat rights=2 accountMode=0", "Demo.dat rights=0 accountMode=0",
				"IronDemo.dat rights=0 accountMode=1", "HCIMDemo.dat rights=0 accountMode=3", "UIMDemo.dat rights=0 accountMode=2" }) {
			// Each of the five profiles must report its rights, its account mode, a finished
			// tutorial and a save size.
			assertTrue(out.contains(line + " tutorialComplete=true saveBytes="), line);
		}

		g admin = load("Admin");
		assertEquals(2, admin.at);
		// This is the levels array reached through bN(), the same one ZezimaTributeKit.setStats
		// fills; for Admin every entry must be 99.
		assertTrue(Arrays.stream(admin.bN().f()).allMatch(level -> level == 99));
		assertEquals(99, admin.J());
		assertEquals(99, admin.K());
		// Indexes 3 and 10 of the array that ZezimaTributeKit.wear fills with equipment.
		assertEquals(4718, admin.bM().h().j()[3].a());
		assertEquals(4131, admin.bM().h().j()[10].a());
		assertEquals(3235, admin.B().b());
		assertEquals(1, admin.record.bN[0]);
		assertEquals(0x03C00000, admin.record.bM[24]);

		g iron = load("IronDemo");
		assertEquals(1, iron.record.cC);
		assertEquals("irondemo", iron.record.b);
		assertEquals(1, iron.bN().f()[0]);
		assertEquals(10, iron.J());
		assertEquals(100000, iron.bj().b().j()[0].b());
		assertEquals(558, iron.bj().b().j()[11].a());
		assertTrue(Arrays.stream(iron.bM().h().j()).allMatch(item -> item == null));
	}

	@Test
	void zezimaSeederWritesZezimaAndTwelveFansOnce() throws Exception {
		ServerTestSupport.cleanData();
		int before = ServerTestSupport.log.length();
		SeedZezimaTributeProfiles.main(new String[] { "data/characters" });
		// 13 saves: Zezima and twelve fans.
		assertEquals(13, CHARACTERS.list().length);
		assertEquals(9772, load("Zezima").bM().h().j()[0].a());
		assertEquals(3220, load("Darkonecut0").B().b());
		int afterFirst = ServerTestSupport.log.length();
		assertTrue(ServerTestSupport.log.substring(before, afterFirst).contains("wrote Mars Noob.dat"));

		SeedZezimaTributeProfiles.main(new String[] { "data/characters" });
		// A second run over the same directory must write no save.
		assertFalse(ServerTestSupport.log.substring(afterFirst).contains("SeedZezimaTributeProfiles: wrote"));
	}

	@Test
	void repairOnlyRestoresZeroHitpointsAndLeavesTheRestAlone() throws Exception {
		ServerTestSupport.cleanData();
		CHARACTERS.mkdirs();
		g hurt = new g(null);
		hurt.e("Hurt");
		// 1358 is xpForLevel(11) in ZezimaTributeKit, which is why the repair log below expects HP
		// to come back as 11.
		hurt.bN().g()[3] = 1358;
		hurt.i(0);
		o.a(hurt);
		g healthy = new g(null);
		healthy.e("Healthy");
		o.a(healthy);
		byte[] healthyBefore = Files.readAllBytes(new File(CHARACTERS, "Healthy.dat").toPath());
		// The non-numeric "x" makes this save unreadable, giving the skipped case in the counts
		// below.
		Files.writeString(new File(CHARACTERS, "Broken.dat").toPath(), "levels=1,x\n");

		int before = ServerTestSupport.log.length();
		StartScapeRuneServer.main(new String[] { "--repair-only" });
		String out = ServerTestSupport.log.substring(before);

		assertTrue(out.contains("SelteTroServerStartupRepair: restored HP for Hurt from 0 to 11"), out);
		assertTrue(out.contains("skipped Broken.dat: NumberFormatException"), out);
		assertTrue(out.contains("scanned=3 loaded=2 repaired=1 skipped=1"), out);
		assertEquals(11, load("Hurt").J());
		// Byte-for-byte equal: the repair must not rewrite a save it had nothing to repair.
		assertArrayEquals(healthyBefore, Files.readAllBytes(new File(CHARACTERS, "Healthy.dat").toPath()));
		assertEquals("0", Files.readString(new File("data/minutes.log").toPath()).trim());
	}

	@Test
	void serverStartsHiddenAndTakesATextLogin() throws Exception {
		ServerTestSupport.cleanData();
		SeedScapeRuneAdminProfile.main(new String[0]);
		ServerTestSupport.startServer(() -> StartScapeRuneServer.main(new String[0]));

		// Without -Dseltetro.REPAIR_ZERO_HP_SAVES=1, the normal launcher only logs that the repair
		// is off.
		assertTrue(ServerTestSupport.log.indexOf("SelteTroServerStartupRepair: disabled; set -Dseltetro.REPAIR_ZERO_HP_SAVES=1") >= 0);
		assertEquals("0", Files.readString(new File("data/minutes.log").toPath()).trim());
		// The server must show no window.
		assertTrue(Arrays.stream(Window.getWindows()).noneMatch(Window::isVisible));

		ServerTestSupport.Session demo = new ServerTestSupport.Session("Demo");
		// Waits with the lower-case name and then reads with "Demo", so both spellings are
		// expected to find the logged-in player.
		ServerTestSupport.await("Demo online", 10, () -> h.a("demo") != null);
		g player = h.a("Demo");
		assertTrue(Arrays.asList(h.f()).contains(player));
		assertEquals(3235, player.B().b(), "loaded from its save");
		assertNotNull(player.bR());

		demo.say("hello world");
		// Public chat is echoed back to the speaker's own session.
		ServerTestSupport.await("public chat", 10, () -> demo.lines.contains("Demo: hello world"));
		demo.socket.close();
		// Closing the socket must remove the player within ten seconds.
		ServerTestSupport.await("Demo removed", 10, () -> h.a("Demo") == null);
		assertNull(h.a("Demo"));
	}
}
