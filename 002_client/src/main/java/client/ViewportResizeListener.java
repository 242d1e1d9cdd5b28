/*
 * Keeps the game surface sized to its container. componentResized computes a target size: either
 * it fills the parent at no less than 1000x700, or it holds the 765x503 fixed viewport and centres
 * it in a larger parent. It stores that size in volatile pending fields and bumps a generation
 * counter. scheduleFlush restarts one shared non-repeating Swing timer on the event thread, so a
 * burst of resize events within 35 ms ends in one flushResize. flushResize applies the pending
 * size to the component, copies it into the host and Client width/height fields, clears the
 * surface to black and calls host.onResize.
 */
package client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.Timer;

final class ViewportResizeListener extends ComponentAdapter {
	private static final int RESIZE_DEBOUNCE_DELAY_MS = 35;
	/** Fixed-mode viewport size. */
	private static final int FIXED_VIEWPORT_WIDTH = 765;
	private static final int FIXED_VIEWPORT_HEIGHT = 503;
	private static final int RESIZABLE_MIN_WIDTH = 1000;
	private static final int RESIZABLE_MIN_HEIGHT = 700;

	private ClientPanelHolder host;

	ViewportResizeListener(ClientPanelHolder host) {
		this.host = host;
	}

	private volatile int pendingWidth = -1;
	private volatile int pendingHeight = -1;
	private volatile long resizeGeneration = 0L;
	private volatile Component pendingComponent = null;
	private Timer debounceTimer;

	private static boolean useResizableSurface() {
		try {
			// A missing method, a non-Boolean result or any thrown error all give false, which
			// selects the fixed path.
			Object result = Client.class.getDeclaredMethod("seltetroUseResizableSurface").invoke(null);
			return Boolean.TRUE.equals(result);
		} catch (Throwable t) {
			return false;
		}
	}

	@Override
	public final void componentResized(ComponentEvent e) {
		Component source = e.getComponent();
		source.setBackground(Color.BLACK);
		if (source.getParent() != null) {
			source.getParent().setBackground(Color.BLACK);
		}

		Dimension current = source.getSize();
		Container parent = source.getParent();
		// Resizable only when the client allows it and either clientMode is not 0 or the system
		// property seltetro.webclient.resizable is true.
		boolean allowResizable = useResizableSurface() && (
				Client.clientMode != 0 || Boolean.getBoolean("seltetro.webclient.resizable"));

		int targetWidth;
		int targetHeight;

		if (allowResizable) {
			// Resizable path: fill the parent, but never below the resizable minimum.
			Dimension parentSize = parent == null ? current : parent.getSize();
			targetWidth = Math.max(RESIZABLE_MIN_WIDTH, parentSize.width);
			targetHeight = Math.max(RESIZABLE_MIN_HEIGHT, parentSize.height);
			// Pins the surface to the parent's corner, undoing any centring left by the fixed
			// path.
			if (source.getX() != 0 || source.getY() != 0) {
				source.setLocation(0, 0);
				if (parent != null) {
					parent.repaint();
				}
			}
		} else {
			// Fixed path: never go below the 765x503 viewport.
			Dimension minimum = source.getMinimumSize();
			int minimumWidth = Math.max(minimum.width, FIXED_VIEWPORT_WIDTH);
			int minimumHeight = Math.max(minimum.height, FIXED_VIEWPORT_HEIGHT);
			// Clamps the current size between 765 and the larger of the minimum size and 765; e.g.
			// width 900 with a minimum of 0 gives min(900, 765) = 765.
			targetWidth = Math.max(FIXED_VIEWPORT_WIDTH, Math.min(current.width, minimumWidth));
			targetHeight = Math.max(FIXED_VIEWPORT_HEIGHT, Math.min(current.height, minimumHeight));
		}

		if (!allowResizable && parent != null) {
			Dimension parentSize = parent.getSize();
			// A parent larger than the target in either direction forces exactly 765x503, centred;
			// e.g. a 1000x700 parent places it at (117, 98).
			if (parentSize.width > targetWidth || parentSize.height > targetHeight) {
				targetWidth = FIXED_VIEWPORT_WIDTH;
				targetHeight = FIXED_VIEWPORT_HEIGHT;
				int x = Math.max(0, (parentSize.width - targetWidth) / 2);
				int y = Math.max(0, (parentSize.height - targetHeight) / 2);
				if (source.getX() != x || source.getY() != y) {
					source.setLocation(x, y);
					parent.repaint();
				}
			}
		}

		// Returns only when the pending, Client and host sizes all already equal the target, so
		// repeated events for one size don't restart the timer.
		if (targetWidth == this.pendingWidth
				&& targetHeight == this.pendingHeight
				&& targetWidth == Client.windowWidth
				&& targetHeight == Client.windowHeight
				&& targetWidth == this.host.viewportWidth
				&& targetHeight == this.host.viewportHeight) {
			return;
		}

		this.pendingWidth = targetWidth;
		this.pendingHeight = targetHeight;
		this.pendingComponent = source;
		long generation = ++this.resizeGeneration;
		scheduleFlush(generation);
	}

	private void scheduleFlush(long generation) {
		Runnable schedule = new Runnable() {
			@Override
			public void run() {
				// The timer is created once and reused; each restart pushes its single firing back
				// another 35 ms.
				if (debounceTimer == null) {
					debounceTimer = new Timer(RESIZE_DEBOUNCE_DELAY_MS, new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent event) {
							// Passes the generation current at firing time, so the flush applies
							// the newest pending size.
							flushResize(resizeGeneration);
						}
					});
					debounceTimer.setRepeats(false);
				}
				debounceTimer.restart();
			}
		};
		// Keeps all creation and restarting of debounceTimer on the event thread.
		if (EventQueue.isDispatchThread()) {
			schedule.run();
		} else {
			EventQueue.invokeLater(schedule);
		}
	}

	private void flushResize(long generation) {
		if (generation != this.resizeGeneration) {
			return;
		}

		int targetWidth = this.pendingWidth;
		int targetHeight = this.pendingHeight;
		// The initial -1 values mean no size has been requested yet.
		if (targetWidth <= 0 || targetHeight <= 0) {
			return;
		}

		Component component = this.pendingComponent;
		if (component != null) {
			Dimension current = component.getSize();
			if (current.width != targetWidth || current.height != targetHeight) {
				component.setSize(targetWidth, targetHeight);
			}
		}

		// The component size is corrected even when the stored sizes already match; only the state
		// update and onResize are skipped.
		if (targetWidth == Client.windowWidth
				&& targetHeight == Client.windowHeight
				&& targetWidth == this.host.viewportWidth
				&& targetHeight == this.host.viewportHeight) {
			return;
		}

		this.host.viewportWidth = targetWidth;
		this.host.viewportHeight = targetHeight;
		Client.windowWidth = targetWidth;
		Client.windowHeight = targetHeight;

		if (component != null) {
			Graphics g = component.getGraphics();
			if (g != null) {
				try {
					g.setColor(Color.BLACK);
					// Clears the whole new area to black before the host redraws at the new size.
					g.fillRect(0, 0, targetWidth, targetHeight);
				} finally {
					g.dispose();
				}
			}
		}
		// Runs last, after both the host and Client width/height pairs hold the new size.
		this.host.onResize();
	}
}
