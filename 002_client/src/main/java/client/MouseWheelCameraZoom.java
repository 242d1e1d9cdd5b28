package client;

import java.awt.event.MouseWheelEvent;

/**
 * Mouse wheel zoom for the default camera (only while no camera mode is set).
 * Updates the live zoom immediately.
 */
public final class MouseWheelCameraZoom {

	/** Each wheel notch changes zoom by this amount (larger = more travel per scroll). */
	private static final int STEP = 64;

	private static final int MIN_ZOOM = 128;
	private static final int MAX_ZOOM = 1400;

	private static boolean userZoom = false;
	private static int userZoomValue = 0;

	private MouseWheelCameraZoom() {
	}

	public static boolean handle(Client client, MouseWheelEvent event) {
		if (client == null || event == null) {
			return false;
		}
		int rot = event.getWheelRotation();
		if (rot == 0) {
			return false;
		}
		// Only the default camera zooms; any other camera mode leaves the wheel event unconsumed.
		if (client.cameraMode != -1) {
			return false;
		}
		if (!isOverGameViewport(client)) {
			return false;
		}
		// One notch is 64: zoom 1380 scrolled one notch gives 1444, clamped to 1400.
		int zoom = Client.cameraZoom + rot * STEP;
		if (zoom < MIN_ZOOM) {
			zoom = MIN_ZOOM;
		} else if (zoom > MAX_ZOOM) {
			zoom = MAX_ZOOM;
		}
		// Static, so once the user scrolls, applyDefault keeps this value for the rest of the run.
		userZoom = true;
		userZoomValue = zoom;
		Client.cameraZoom = zoom;
		event.consume();
		return true;
	}

	public static int applyDefault(int defaultZoom) {
		if (userZoom) {
			// Already clamped when stored, so it is not clamped again.
			Client.cameraZoom = userZoomValue;
			return userZoomValue;
		}
		int clamped = clamp(defaultZoom);
		Client.cameraZoom = clamped;
		return clamped;
	}

	private static int clamp(int zoom) {
		if (zoom < MIN_ZOOM) {
			return MIN_ZOOM;
		}
		if (zoom > MAX_ZOOM) {
			return MAX_ZOOM;
		}
		return zoom;
	}

	/** True when the pointer is over the game viewport (not the chat or side panel area). */
	private static boolean isOverGameViewport(Client client) {
		int mx = client.mouseX;
		int my = client.mouseY;
		if (mx < 0 || my < 0) {
			return false;
		}
		int maxX;
		int maxY;
		if (Client.clientMode == 0) {
			maxX = 512;
			maxY = 334;
		} else {
			// Excludes the side panel and chat but never shrinks below the fixed 512x334: a
			// 1000x700 window gives 803x535.
			maxX = Math.max(512, Client.windowWidth - 197);
			maxY = Math.max(334, Client.windowHeight - 165);
		}
		return mx < maxX && my < maxY;
	}
}
