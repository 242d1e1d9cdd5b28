/*
 * Runs the client twice in child JVMs to check that choosing a Gameframe mode writes
 * cache/settings.dat and userConfig.cfg and restarts the client in that mode. Each run starts
 * GameframeRestartDriver, which on its first start clicks the named mode and, once restarted,
 * writes restarted.txt. pickMode polls for that report. The first run launches from the class
 * path; the second launches from a manifest-only jar with an argument, to check that the restart
 * uses the same launch and keeps the arguments.
 */
package client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;

/** The Gameframe menu writes the mode's files and restarts the client in that mode. */
class GameframeModeTest {
	private static String pickMode(String mode, String... launch) throws Exception {
		File report = new File("restarted.txt");
		// Without an old report, the poll below cannot return early; without picked.txt, the
		// driver takes its mode-picking branch.
		report.delete();
		new File("picked.txt").delete();
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Dtest.gameframeMode=" + mode));
		command.addAll(List.of(launch));
		// All child output goes to gameframe.log, which is shown if the restart times out.
		Process client = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("gameframe.log")).start();
		long end = System.currentTimeMillis() + 40_000L;
		// Waits up to 40 seconds for a non-empty report, since an empty file may still be being
		// written.
		while (!report.isFile() || report.length() == 0) {
			assertTrue(System.currentTimeMillis() < end, "the client did not come back: " + Files.readString(new File("gameframe.log").toPath()));
			Thread.sleep(200);
		}
		client.waitFor();
		return Files.readString(report.toPath());
	}

	/**
	 * The expected settings.dat. The two variants differ only in the flag byte and the three
	 * shorts: 1000, 700, 600 for resizable against 765, 503, 338 for fixed.
	 */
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

	/** A jar that starts the driver, its classes found through the manifest's Class-Path. */
	private static String driverJar() throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, GameframeRestartDriver.class.getName());
		StringBuilder classPath = new StringBuilder();
		// java -jar ignores -cp, so the test class path goes into the manifest as file URIs
		// separated by spaces.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			classPath.append(new File(entry).toURI()).append(' ');
		}
		manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath.toString().trim());
		// The jar holds only the manifest; every class is reached through its Class-Path.
		new JarOutputStream(new FileOutputStream("client.jar"), manifest).close();
		return "client.jar";
	}

	@Test
	void switchingModesWritesTheSettingsAndRestartsTheClientInThatMode() throws Exception {
		UiTestSupport.prepareWorkingFolder();

		String resizable = pickMode("SD Resizable (474 & Orbs)", "-cp", System.getProperty("java.class.path"), GameframeRestartDriver.class.getName());
		assertTrue(resizable.matches("resizable=true frame=\\d{4}x\\d{3} maximise=true clientMode=1 hd=false viewport=\\d+x\\d+ args="), resizable);
		String[] frame = resizable.split(" ")[1].substring(6).split("x");
		// Resizable mode starts from 1000 x 700, and with 28 rows of chrome the frame is at least
		// 1000 x 728.
		assertTrue(Integer.parseInt(frame[0]) >= 1000 && Integer.parseInt(frame[1]) >= 728, resizable);
		assertArrayEquals(settings(true), Files.readAllBytes(new File("cache/settings.dat").toPath()));
		assertTrue(Files.readString(new File("userConfig.cfg").toPath()).contains("[HD_CHATBOX];0"));

		// started from a jar with an argument: the restart runs the same jar with the same argument
		String fixed = pickMode("HD Fixed (474 & Orbs)", "-jar", driverJar(), "world2");
		// Fixed mode has an exact size, 765 x 531 around a 765 x 503 viewport, and world2 must
		// reach the restarted main.
		assertEquals("resizable=false frame=765x531 maximise=false clientMode=0 hd=true viewport=765x503 args=world2", fixed);
		assertArrayEquals(settings(false), Files.readAllBytes(new File("cache/settings.dat").toPath()));
		assertTrue(Files.readString(new File("userConfig.cfg").toPath()).contains("[HD_MODELS];1"));
	}
}
