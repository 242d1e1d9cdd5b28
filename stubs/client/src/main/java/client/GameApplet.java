// Stand-in for the 317 client engine's applet shell (stubs/client): not SelteTro's code. An AWT
// component that runs the engine loop, drawing on itself or into a GameFrame, and tracks the mouse.
package client;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class GameApplet extends Canvas implements Runnable {
	/** The pointer over the drawing area; -1 when it is outside. */
	public int mouseX = -1;
	public int mouseY = -1;
	public boolean fullScreen;
	private GameFrame gameFrame;

	/** Starts the engine loop drawing on this component. */
	public final void initClientFrame(int width, int height) {
		setSize(width, height);
		trackMouse(this, 0, 0);
		start();
	}

	/** Opens the engine's own window and starts the loop drawing into it. */
	public final void createClientFrame(int width, int height) {
		gameFrame = new GameFrame(this, width, height);
		trackMouse(gameFrame, 4, 24);
		gameFrame.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.VK_F11) {
					if (fullScreen) {
						gameFrame.restoreWindow(765, 503);
					} else {
						gameFrame.enableFullScreen();
					}
				}
			}
		});
		gameFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				System.exit(0);
			}
		});
		start();
	}

	private void trackMouse(java.awt.Component source, int left, int top) {
		MouseAdapter tracker = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent event) {
				mouseX = event.getX() - left;
				mouseY = event.getY() - top;
			}

			@Override
			public void mouseDragged(MouseEvent event) {
				mouseMoved(event);
			}

			@Override
			public void mouseExited(MouseEvent event) {
				mouseX = -1;
				mouseY = -1;
			}
		};
		source.addMouseListener(tracker);
		source.addMouseMotionListener(tracker);
	}

	private void start() {
		Thread thread = new Thread(this, "Engine");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run() {
		startUp();
		while (true) {
			Graphics graphics = gameFrame != null ? gameFrame.getGraphics() : getGraphics();
			if (graphics != null) {
				drawFrame(graphics);
				graphics.dispose();
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	void startUp() {
	}

	void drawFrame(Graphics graphics) {
	}

	/** The loop redraws every frame: nothing is cleared in between. */
	@Override
	public void update(Graphics graphics) {
		paint(graphics);
	}

	@Override
	public void paint(Graphics graphics) {
	}
}
