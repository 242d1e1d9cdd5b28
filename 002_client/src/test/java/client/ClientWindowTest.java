/*
 * Starts the SelteTro client once for the whole class through ClientPanelHolder.main, then checks
 * the fixed-mode window: its chrome, the wheel zoom, dragging by the title, minimising and the
 * hiscores fallback. start() prepares the working folder and sets the site URL property before
 * main, so startup sees both. The frame and the engine component are shared statics, so a test
 * that changes the window puts it back, as the minimise test does. Swing state is read through
 * UiTestSupport.onEdt, and events are dispatched inside EventQueue.invokeAndWait.
 */
package client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SelteTro client window in the fixed mode, started as ClientPanelHolder's main starts it. */
class ClientWindowTest {
	private static JFrame frame;
	private static ClientPanelHolder holder;

	@BeforeAll
	static void start() throws Exception {
		UiTestSupport.prepareWorkingFolder();
		// Points the site at a loopback address, so the hiscores fallback text is known in
		// advance.
		System.setProperty("seltetro.siteUrl", "http://127.0.0.1:9/");
		ClientPanelHolder.main(new String[0]);
		frame = UiTestSupport.clientFrame();
		holder = UiTestSupport.onEdt(() -> UiTestSupport.find(frame, ClientPanelHolder.class, any -> true));
	}

	private static boolean anyPixel(int color, int fromRow, int toRow) {
		int[] pixels = Raster.pixels;
		// Scans the engine raster rows from fromRow up to, but not including, toRow for the exact
		// colour.
		return Arrays.stream(pixels, fromRow * Raster.width, toRow * Raster.width).anyMatch(pixel -> pixel == color);
	}

	@Test
	void darkTitleBarOverTheFixedViewportWithTheStatusLines() throws Exception {
		// 28 rows of chrome sit over the 765 x 503 viewport: 503 + 28 = 531.
		UiTestSupport.await("the fixed frame size", () -> frame.getSize().equals(new Dimension(765, 531)));
		assertTrue(frame.isUndecorated());
		assertFalse(frame.isResizable());
		assertEquals(new Dimension(765, 503), holder.getSize());
		assertTrue(UiTestSupport.onEdt(() -> UiTestSupport.find(frame, JLabel.class,
			label -> "SelteTro Client - by studio.example".equals(label.getText())) != null));
		for (String button : new String[] { "Hiscores", "Gameframe", "Minimize", "Close" }) {
			assertTrue(UiTestSupport.onEdt(() -> UiTestSupport.button(frame, button).isShowing()), button);
		}
		assertFalse(UiTestSupport.onEdt(() -> UiTestSupport.button(frame, "Maximize").isVisible()));

		// The stub engine draws its yellow line at baseline 24, so the glyphs of the 6-row font
		// fill rows 18 to 23.
		UiTestSupport.await("the status lines", () -> anyPixel(0xffff00, 18, 24) && anyPixel(0xc8c8c8, 28, 44));
		// prepareWorkingFolder deleted userConfig.cfg, so startup writes it from the current
		// values, with HD models off in the fixed mode.
		assertTrue(Files.readString(new File("userConfig.cfg").toPath()).contains("[HD_MODELS];0"));
	}

	@Test
	void wheelZoomsOnlyOverTheViewport() throws Exception {
		EventQueue.invokeAndWait(() -> {
			// Moving the pointer first puts it at the same point as the wheel event that follows.
			holder.dispatchEvent(new MouseEvent(holder, MouseEvent.MOUSE_MOVED, 0L, 0, 100, 100, 0, false));
			holder.dispatchEvent(new MouseWheelEvent(holder, MouseEvent.MOUSE_WHEEL, 0L, 0, 100, 100, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
		});
		// From the default 600, one notch gives 664. Twenty more notches leave it at 1400, so the
		// zoom stops there.
		assertEquals(664, Client.cameraZoom);
		EventQueue.invokeAndWait(() -> holder.dispatchEvent(new MouseWheelEvent(holder, MouseEvent.MOUSE_WHEEL, 0L, 0, 100, 100,
			0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 20)));
		assertEquals(1400, Client.cameraZoom);
		EventQueue.invokeAndWait(() -> {
			// With the pointer at x 600, the wheel must leave the zoom unchanged.
			holder.dispatchEvent(new MouseEvent(holder, MouseEvent.MOUSE_MOVED, 0L, 0, 600, 100, 0, false));
			holder.dispatchEvent(new MouseWheelEvent(holder, MouseEvent.MOUSE_WHEEL, 0L, 0, 600, 100, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -3));
		});
		// Gives drawFrame time to run; it calls applyDefault(600) each frame, and the zoom of 1400
		// must survive that.
		Thread.sleep(100);
		assertEquals(1400, Client.cameraZoom, "the engine keeps the user's zoom");
	}

	@Test
	void titleDragMovesTheWindowAndMinimiseIconifies() throws Exception {
		JLabel title = UiTestSupport.onEdt(() -> UiTestSupport.find(frame, JLabel.class, label -> label.getText().startsWith("SelteTro")));
		Point start = UiTestSupport.onEdt(frame::getLocation);
		EventQueue.invokeAndWait(() -> {
			// Press and drag differ by 40 across and 30 down in screen coordinates, so the window
			// must move by exactly that amount.
			title.dispatchEvent(new MouseEvent(title, MouseEvent.MOUSE_PRESSED, 0L, 0, 5, 5, start.x + 20, start.y + 10, 1, false, MouseEvent.BUTTON1));
			title.dispatchEvent(new MouseEvent(title, MouseEvent.MOUSE_DRAGGED, 0L, 0, 45, 35, start.x + 60, start.y + 40, 1, false, MouseEvent.BUTTON1));
		});
		UiTestSupport.await("the window moved", () -> frame.getLocation().equals(new Point(start.x + 40, start.y + 30)));

		EventQueue.invokeAndWait(() -> UiTestSupport.button(frame, "Minimize").doClick());
		UiTestSupport.await("the window iconified", () -> frame.getState() == Frame.ICONIFIED);
		// Restores the window for the other tests that share it.
		EventQueue.invokeAndWait(() -> frame.setState(Frame.NORMAL));
	}

	@Test
	void hiscoresSaysWhereWhenNoBrowserOpens() throws Exception {
		// Runs only where no browser can be opened, because a browser would show the page instead
		// of the dialog.
		assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE),
			"a browser would open the page instead");
		// The click is queued, not waited on, and the dialog is polled for below, so the test
		// thread is never held by the click. The dialog text joins the site URL with hiscores.
		EventQueue.invokeLater(() -> UiTestSupport.button(frame, "Hiscores").doClick());
		UiTestSupport.await("the hiscores dialog", () -> Arrays.stream(Window.getWindows()).anyMatch(window -> window.isShowing()
			&& window instanceof JDialog && UiTestSupport.find((JDialog) window, JLabel.class,
				label -> String.valueOf(label.getText()).contains("Open http://127.0.0.1:9/hiscores in your browser.")) != null));
		// Disposes every dialog so none is left open over the shared window.
		EventQueue.invokeAndWait(() -> Arrays.stream(Window.getWindows()).filter(window -> window instanceof JDialog).forEach(Window::dispose));
	}
}
