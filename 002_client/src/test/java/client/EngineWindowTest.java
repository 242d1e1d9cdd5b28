/*
 * Starts the engine on its own through Client.main and waits for its GameFrame titled SelteTro and
 * for a drawn raster. It then presses F11 twice: the first press must make the frame the default
 * screen's full-screen window; the second must release it and show the frame again at its former
 * width.
 */
package client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

/** The engine's own window, as Client's main opens it, with F11 for full screen. */
class EngineWindowTest {
	private static Window fullScreenWindow() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow();
	}

	@Test
	void gameFrameTitledSelteTroTurnsFullScreenOnAndOffWithF11() throws Exception {
		UiTestSupport.prepareWorkingFolder();
		Client.main(new String[0]);
		UiTestSupport.await("the engine window", () -> UiTestSupport.window(GameFrame.class) != null && Raster.pixels != null);
		GameFrame frame = UiTestSupport.onEdt(() -> UiTestSupport.window(GameFrame.class));
		// The frame is 8 pixels wider than the 765 viewport, and the same width must come back
		// after full screen.
		assertEquals(765 + 8, frame.getWidth());

		Runnable f11 = () -> frame.dispatchEvent(new KeyEvent(frame, KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_F11, KeyEvent.CHAR_UNDEFINED));
		EventQueue.invokeAndWait(f11);
		UiTestSupport.await("full screen", () -> fullScreenWindow() == frame);
		EventQueue.invokeAndWait(f11);
		UiTestSupport.await("the window back", () -> fullScreenWindow() == null && frame.isShowing());
		assertEquals(765 + 8, frame.getWidth());
	}
}
