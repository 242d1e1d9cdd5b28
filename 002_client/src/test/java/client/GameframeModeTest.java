package client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The Gameframe menu writes the mode's files and restarts the client in that mode. */
class GameframeModeTest {
	private static String pickMode(String mode) throws Exception {
		File report = new File("restarted.txt");
		report.delete();
		new File("picked.txt").delete();
		Process client = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
			"-Dtest.gameframeMode=" + mode, "-cp", System.getProperty("java.class.path"), GameframeRestartDriver.class.getName())
			.redirectErrorStream(true).redirectOutput(new File("gameframe.log")).start();
		long end = System.currentTimeMillis() + 40_000L;
		while (!report.isFile() || report.length() == 0) {
			assertTrue(System.currentTimeMillis() < end, "the client did not come back: " + Files.readString(new File("gameframe.log").toPath()));
			Thread.sleep(200);
		}
		client.waitFor();
		return Files.readString(report.toPath());
	}

	private static byte[] settings(boolean resizable) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(474);
		out.writeInt(0);
		out.write(new byte[] { 0, 1, (byte) (resizable ? 1 : 0) });
		out.writeShort(resizable ? 1000 : 765);
		out.writeShort(resizable ? 700 : 503);
		out.writeShort(resizable ? 600 : 338);
		out.writeBoolean(false);
		return bytes.toByteArray();
	}

	@Test
	void switchingModesWritesTheSettingsAndRestartsTheClientInThatMode() throws Exception {
		UiTestSupport.prepareWorkingFolder();

		String resizable = pickMode("SD Resizable (474 & Orbs)");
		assertTrue(resizable.matches("resizable=true frame=\\d{4}x\\d{3} maximise=true clientMode=1 hd=false viewport=\\d+x\\d+"), resizable);
		String[] frame = resizable.split(" ")[1].substring(6).split("x");
		assertTrue(Integer.parseInt(frame[0]) >= 1000 && Integer.parseInt(frame[1]) >= 728, resizable);
		assertArrayEquals(settings(true), Files.readAllBytes(new File("cache/settings.dat").toPath()));
		assertTrue(Files.readString(new File("userConfig.cfg").toPath()).contains("[HD_CHATBOX];0"));

		String fixed = pickMode("HD Fixed (474 & Orbs)");
		assertEquals("resizable=false frame=765x531 maximise=false clientMode=0 hd=true viewport=765x503", fixed);
		assertArrayEquals(settings(false), Files.readAllBytes(new File("cache/settings.dat").toPath()));
		assertTrue(Files.readString(new File("userConfig.cfg").toPath()).contains("[HD_MODELS];1"));
	}
}
