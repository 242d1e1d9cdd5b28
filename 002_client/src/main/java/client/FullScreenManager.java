package client;

import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

/** Full-screen mode on the default screen device. */
final class FullScreenManager {
	private final GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();

	/** The first of the wanted modes that the device offers, else its current mode. */
	DisplayMode selectDisplayMode(DisplayMode[] wanted) {
		DisplayMode[] offered = device.getDisplayModes();
		for (DisplayMode mode : wanted) {
			for (DisplayMode candidate : offered) {
				if (candidate.getWidth() == mode.getWidth() && candidate.getHeight() == mode.getHeight()
						&& (candidate.getBitDepth() == mode.getBitDepth() || candidate.getBitDepth() == DisplayMode.BIT_DEPTH_MULTI)) {
					return candidate;
				}
			}
		}
		return device.getDisplayMode();
	}

	/** Makes the frame the full-screen window, switching mode where the device allows. */
	void enterFullScreen(DisplayMode mode, Frame frame) {
		device.setFullScreenWindow(frame);
		if (mode != null && device.isDisplayChangeSupported()) {
			device.setDisplayMode(mode);
		}
	}

	/** Ends whatever full-screen window the device has. */
	void exitFullScreen() {
		if (device.getFullScreenWindow() != null) {
			device.setFullScreenWindow(null);
		}
	}
}
