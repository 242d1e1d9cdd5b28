/*
 * Prepares server data files and optionally repairs saves with zero or negative hitpoints. It then
 * starts a ScapeRuneBankDeliveryBridge runnable on a daemon thread and clicks the start button of
 * a hidden launcher panel on the Event Dispatch Thread. --repair-only forces the repair pass and
 * returns before the bridge or panel exist. The main thread then blocks on a private monitor,
 * since the daemon bridge thread alone would not keep the JVM running. The helpers behave as in
 * StartScapeRuneServer.
 */
import com.rs2.launcher.Cpanel;

import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.SelectionKey;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

public final class StartScapeRuneServerWithBankBridge {

	private StartScapeRuneServerWithBankBridge() {
	}

	public static void main(String[] args) throws Exception {
		boolean repairOnly = args.length > 0 && "--repair-only".equals(args[0]);
		ensureServerDataFiles();
		repairZeroHpCharacterSaves(repairOnly);
		if (repairOnly) {
			return;
		}
		// Built and started before the server button is clicked, so it runs alongside server
		// startup.
		ScapeRuneBankDeliveryBridge bridge = new ScapeRuneBankDeliveryBridge();
		Thread bridgeThread = new Thread(bridge, "SelteTroBankDeliveryBridge");
		// Must be set before start; as a daemon it ends with the JVM.
		bridgeThread.setDaemon(true);
		bridgeThread.start();

		// invokeAndWait blocks until the block finishes on the Event Dispatch Thread; exceptions
		// come back as InvocationTargetException.
		SwingUtilities.invokeAndWait(() -> {
			try {
				Cpanel panel = new Cpanel();
				panel.setVisible(false);
				hideLauncherWindows();
				// get(null) works only because the field is static; setAccessible lifts access
				// checks.
				Field field = Cpanel.class.getDeclaredField("l");
				field.setAccessible(true);
				JButton button = (JButton) field.get(null);
				if (button == null) {
					throw new IllegalStateException("ScapeRune Start Server button was not initialized.");
				}
				// Listeners run synchronously inside doClick, so windows they create are hidden by
				// the next call.
				button.doClick();
				hideLauncherWindows();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
		// Block the main thread so the process keeps running
		Object keepAlive = new Object();
		// The monitor must be held to call wait; nothing in this class notifies it.
		synchronized (keepAlive) {
			keepAlive.wait();
		}
	}

	private static void hideLauncherWindows() {
		// Includes ownerless windows, not just the panel.
		for (Window window : Window.getWindows()) {
			window.setVisible(false);
		}
	}

	private static void ensureServerDataFiles() throws Exception {
		File dataDirectory = new File("./data");
		if (!dataDirectory.exists() && !dataDirectory.mkdirs()) {
			throw new IllegalStateException("Could not create server data directory: " + dataDirectory.getAbsolutePath());
		}
		File minutesLog = new File(dataDirectory, "minutes.log");
		if (!minutesLog.exists() && !minutesLog.createNewFile()) {
			throw new IllegalStateException("Could not create server minutes log: " + minutesLog.getAbsolutePath());
		}
		// Fills an empty file with 0 and a line separator; existing content is kept.
		if (minutesLog.length() == 0L) {
			try (FileWriter writer = new FileWriter(minutesLog, false)) {
				writer.write("0");
				writer.write(System.lineSeparator());
			}
		}
	}

	private static void repairZeroHpCharacterSaves(boolean forceEnabled) {
		// Requires the property to equal "1" exactly, unless --repair-only forced it.
		boolean enabled = forceEnabled || "1".equals(System.getProperty("seltetro.REPAIR_ZERO_HP_SAVES", "0"));
		if (!enabled) {
			System.out.println("SelteTroServerStartupRepair: disabled; set -Dseltetro.REPAIR_ZERO_HP_SAVES=1 or pass --repair-only to audit local saves.");
			return;
		}
		File characterDirectory = new File("./data/characters");
		// Case-insensitive suffix match; a null result means the directory is missing or
		// unreadable and no summary is printed.
		File[] files = characterDirectory.listFiles((dir, name) -> name.toLowerCase().endsWith(".dat"));
		if (files == null) {
			return;
		}
		int scanned = 0;
		int loaded = 0;
		int repaired = 0;
		int skipped = 0;
		for (File file : files) {
			scanned++;
			// Removes the .dat suffix, four characters long in any case, e.g. Demo.DAT gives Demo.
			String name = file.getName().substring(0, file.getName().length() - 4);
			try {
				// Inside the try, so a missing class is logged per file and startup continues.
				Class<?> playerClass = Class.forName("com.rs2.model.d.g");
				Object player = playerClass.getConstructor(SelectionKey.class).newInstance((SelectionKey) null);
				invoke(player, "e", String.class, name);
				Class<?> io = Class.forName("com.rs2.util.o");
				// Load failures reach the catch before loaded is incremented.
				io.getMethod("a", String.class, playerClass).invoke(null, "./data/characters/", player);
				loaded++;
				int hitpoints = ((Number) invoke(player, "J")).intValue();
				if (hitpoints <= 0) {
					// Math.max guarantees the restored value is at least 1, e.g. a K result of -3
					// restores 1.
					int maxHitpoints = Math.max(1, ((Number) invoke(player, "K")).intValue());
					invoke(player, "i", int.class, maxHitpoints);
					// Only repaired players are saved back.
					io.getMethod("a", playerClass).invoke(null, player);
					repaired++;
					System.out.println("SelteTroServerStartupRepair: restored HP for " + invoke(player, "cU") + " from " + hitpoints + " to " + maxHitpoints);
				}
			} catch (Throwable throwable) {
				// Every failure, Errors included, is counted and logged, and the pass moves on to
				// the next file.
				skipped++;
				Throwable root = rootCause(throwable);
				System.out.println("SelteTroServerStartupRepair: skipped " + file.getName() + ": " + root.getClass().getSimpleName() + ": " + root.getMessage());
			}
		}
		System.out.println("SelteTroServerStartupRepair: scanned=" + scanned + " loaded=" + loaded + " repaired=" + repaired + " skipped=" + skipped);
	}

	private static Object invoke(Object instance, String methodName, Class<?> parameterType, Object value) throws Exception {
		// Always returns null; the invoked method's result is dropped.
		instance.getClass().getMethod(methodName, parameterType).invoke(instance, value);
		return null;
	}

	private static Object invoke(Object instance, String methodName) throws Exception {
		return instance.getClass().getMethod(methodName).invoke(instance);
	}

	/**
	 * Unwraps reflective InvocationTargetException wrappers, then walks getCause to the root so
	 * the log shows the underlying exception.
	 */
	private static Throwable rootCause(Throwable throwable) {
		Throwable current = throwable;
		while (current instanceof InvocationTargetException && ((InvocationTargetException) current).getTargetException() != null) {
			current = ((InvocationTargetException) current).getTargetException();
		}
		while (current.getCause() != null) {
			current = current.getCause();
		}
		return current;
	}
}
