/*
 * Sets the resizable property before ClientPanelHolder.main, so the engine starts in mode 1 at
 * 1000 x 700. It then resizes the frame and waits for the viewport, Client's size and the raster
 * to follow.
 */
package client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

/** The SelteTro client window started in the resizable mode, as the Gameframe restart starts it. */
class ResizableWindowTest {
	@Test
	void resizableFrameFillsTheViewportAsItIsResized() throws Exception {
		UiTestSupport.prepareWorkingFolder();
		System.setProperty("seltetro.webclient.resizable", "true");
		ClientPanelHolder.main(new String[0]);
		JFrame frame = UiTestSupport.clientFrame();
		ClientPanelHolder holder = UiTestSupport.onEdt(() -> UiTestSupport.find(frame, ClientPanelHolder.class, any -> true));

		UiTestSupport.await("the resizable frame", () -> frame.isResizable() && frame.getWidth() >= 1000 && frame.getHeight() >= 728);
		assertEquals(1, Client.clientMode);
		assertTrue(UiTestSupport.onEdt(() -> UiTestSupport.button(frame, "Maximize").isVisible()));

		EventQueue.invokeAndWait(() -> frame.setSize(1200, 900));
		// The viewport keeps the full width and loses 28 rows to the chrome: 900 - 28 = 872.
		UiTestSupport.await("the viewport filling the frame", () -> Client.windowWidth == 1200 && Client.windowHeight == 872
			&& holder.getWidth() == 1200 && holder.viewportHeight == 872);
		// Raster changes size only when the engine next remakes its surface, so this is awaited
		// separately.
		UiTestSupport.await("the engine drawing at the new size", () -> Raster.width == 1200 && Raster.height == 872);
	}
}
