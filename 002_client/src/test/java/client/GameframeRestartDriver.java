package client;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JMenuItem;

/**
 * Starts the client as ClientPanelHolder's main does. The first run picks the Gameframe mode named by
 * -Dtest.gameframeMode (and leaves picked.txt), which restarts the client with this class as its main;
 * the restarted client writes what its window shows, and its arguments, to restarted.txt and exits.
 */
public final class GameframeRestartDriver {
	public static void main(String[] args) throws Exception {
		ClientPanelHolder.main(args);
		JFrame frame = UiTestSupport.clientFrame();
		// createNewFile is atomic and true only for the run that made picked.txt: that run picks,
		// the restarted one reports.
		if (new File("picked.txt").createNewFile()) {
			EventQueue.invokeAndWait(() -> UiTestSupport.button(frame, "Gameframe").doClick());
			EventQueue.invokeAndWait(() -> {
				// A popup's items may sit in a window of their own, so every window is searched
				// for the showing item with the mode's text.
				for (Window window : Window.getWindows()) {
					JMenuItem item = UiTestSupport.find(window, JMenuItem.class,
						candidate -> candidate.isShowing() && candidate.getText().equals(System.getProperty("test.gameframeMode")));
					if (item != null) {
						item.doClick();
					}
				}
			});
			// If the pick does not end this process, it ends itself with status 1 after 20
			// seconds.
			Thread.sleep(20_000L);
			System.exit(1);
		}
		Thread.sleep(2_000L);
		String report = UiTestSupport.onEdt(() -> "resizable=" + System.getProperty("seltetro.webclient.resizable")
			+ " frame=" + frame.getWidth() + "x" + frame.getHeight()
			+ " maximise=" + UiTestSupport.button(frame, "Maximize").isVisible()
			+ " clientMode=" + Client.clientMode + " hd=" + Client.hdModels
			+ " viewport=" + Client.windowWidth + "x" + Client.windowHeight + " args=" + String.join(",", args));
		Files.writeString(new File("restarted.txt").toPath(), report);
		System.exit(0);
	}
}
