/*
 * Helpers for the window tests, meant to be called from a test thread. await polls a condition on
 * the Swing thread every 100 ms and fails after 20 seconds. onEdt runs a read there through
 * invokeAndWait and returns its value. window, find and button look up the showing SelteTro frame
 * and components inside it.
 */
package client;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JFrame;

/** Shared by the client window tests: waits, lookups on the Swing thread, and the title archive. */
final class UiTestSupport {
	private UiTestSupport() {
	}

	/** Puts a font archive where the engine looks for cache/title.jag and forgets any saved settings. */
	static void prepareWorkingFolder() throws Exception {
		// The archive is packed whole. Deleting userConfig.cfg makes the engine write it from its
		// current values at startup.
		new File("cache").mkdirs();
		Files.write(new File("cache/title.jag").toPath(), FontArchive.build("p12_full", true));
		new File("userConfig.cfg").delete();
	}

	static void await(String what, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20_000L;
		while (!onEdt(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	static <T> T onEdt(Supplier<T> read) throws Exception {
		AtomicReference<T> value = new AtomicReference<>();
		// EventQueue.invokeAndWait throws when called on the event thread itself, so these helpers
		// cannot be used from Swing callbacks.
		EventQueue.invokeAndWait(() -> value.set(read.get()));
		return value.get();
	}

	/** The client's window, once it is showing. */
	static JFrame clientFrame() throws Exception {
		// Raster.pixels is set once the engine has made its first surface, so the window is drawn
		// as well as shown.
		await("the client window", () -> window(JFrame.class) != null && Raster.pixels != null);
		return onEdt(() -> window(JFrame.class));
	}

	static <T extends Frame> T window(Class<T> type) {
		for (Window window : Window.getWindows()) {
			// Only a showing frame titled SelteTro counts, and the first one in Window.getWindows
			// order is returned.
			if (type.isInstance(window) && window.isShowing() && "SelteTro".equals(((Frame) window).getTitle())) {
				return type.cast(window);
			}
		}
		return null;
	}

	/**
	 * Searches depth-first: a child is tested before its own children, which come before later
	 * siblings. Returns null when nothing matches.
	 */
	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> wanted) {
		for (Component child : root.getComponents()) {
			if (type.isInstance(child) && wanted.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, wanted);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static AbstractButton button(Container root, String tooltip) {
		// Buttons are matched by tooltip, such as Minimize or Close.
		return find(root, AbstractButton.class, button -> tooltip.equals(button.getToolTipText()));
	}
}
