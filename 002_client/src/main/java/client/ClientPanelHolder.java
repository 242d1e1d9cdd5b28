package client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import seltetro.ClientUiPolish;

/** The SelteTro client window: the engine in a panel under SelteTro's window chrome. */
public class ClientPanelHolder extends Client {
	/** Holds the engine component; ClientUiPolish finds it as the first static JPanel field. */
	private static JPanel panel;
	int viewportWidth = 765;
	int viewportHeight = 503;

	/** Called after Client.windowWidth and windowHeight changed: the engine draws at the new size. */
	void onResize() {
		resizeSurface();
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			ClientUiPolish.install();
			JFrame frame = new JFrame("SelteTro");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			ClientUiPolish.frameCreated(frame);

			ClientPanelHolder holder = new ClientPanelHolder();
			panel = new JPanel(new BorderLayout());
			panel.setBackground(Color.BLACK);
			panel.setPreferredSize(new Dimension(765, 503));
			panel.add(holder, BorderLayout.CENTER);
			holder.addComponentListener(new ViewportResizeListener(holder));
			holder.addMouseWheelListener(event -> MouseWheelCameraZoom.handle(holder, event));

			JMenuBar menuBar = new JMenuBar();
			for (String name : new String[] { "Hiscores", "Gameframe" }) {
				JMenu menu = new JMenu(name);
				if (ClientUiPolish.keepMenu(menu)) {
					menuBar.add(menu);
				}
			}
			ClientUiPolish.addChrome(frame.getContentPane(), menuBar);
			frame.getContentPane().add(panel, BorderLayout.CENTER);
			frame.pack();
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
			holder.initClientFrame(765, 503);
		});
	}
}
