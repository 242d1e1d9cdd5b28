/*
 * Gives the client's Swing window a dark theme and replaces the native title bar with a custom one
 * built inside the menu bar. decorate and addChrome rebuild that bar: a title label that drags the
 * window, the existing menus restyled, a hiscores icon button, and gameframe, minimize, maximize
 * and close buttons. ClientUiPolish instances are the listeners for all of these, and
 * actionPerformed routes each event by its source or action command. Timers call back into
 * fixFrameSize so frame size and panel layout keep following the current fixed or resizable mode.
 * All shared state is static, and frameCreated must supply the frame before any chrome, sizing or
 * dragging has an effect. Choosing a gameframe mode writes config files and, on the desktop,
 * restarts the JVM.
 */
package seltetro;

import client.Client;
import client.ClientPanelHolder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.MenuListener;

public class ClientUiPolish implements ActionListener, MouseListener, MouseMotionListener
{
	public static String version()
	{
		return "seltetro-ui-chrome-v20";
	}

	/**
	 * Boolean.getBoolean is true only when the property's value is "true", ignoring case. Any
	 * failure counts as false. In webclient mode the custom title bar, window dragging and frame
	 * sizing are all skipped.
	 */
	private static boolean isWebclient()
	{
		try
		{
			return Boolean.getBoolean("seltetro.webclient");
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	/**
	 * The system property wins over Client.clientMode. applyGameframeMode sets this property, so a
	 * chosen mode takes effect in this JVM at once and also in the relaunched one. Any failure
	 * falls back to fixed mode.
	 */
	public static boolean isResizableMode()
	{
		try
		{
			if (Boolean.getBoolean("seltetro.webclient.resizable"))
				return true;
			return Client.clientMode != 0;
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	/**
	 * UIManager defaults only reach components whose UI delegates are installed after this call.
	 * decorate and showMessageDialog call it again each time, which just overwrites the same keys
	 * with the same values. Errors are swallowed, so some keys may end up set and others not.
	 */
	public static void install()
	{
		try
		{
			JFrame.setDefaultLookAndFeelDecorated(false);
			JDialog.setDefaultLookAndFeelDecorated(false);

			// style, iconOnly, titleButton and the dialog code repeat these same RGB values as
			// literals, so a palette change must be made in each place.
			Color background = new Color(24, 25, 27);
			Color panel = new Color(34, 35, 38);
			Color selection = new Color(48, 50, 54);
			Color foreground = new Color(224, 226, 231);
			Color disabled = new Color(140, 144, 153);
			Color border = new Color(58, 60, 66);

			UIManager.put("control", panel);
			UIManager.put("info", panel);
			UIManager.put("text", foreground);
			UIManager.put("Panel.background", background);
			UIManager.put("RootPane.background", background);
			UIManager.put("MenuBar.background", background);
			UIManager.put("MenuBar.foreground", foreground);
			UIManager.put("Menu.background", background);
			UIManager.put("Menu.foreground", foreground);
			UIManager.put("Menu.selectionBackground", selection);
			UIManager.put("Menu.selectionForeground", foreground);
			UIManager.put("MenuItem.background", panel);
			UIManager.put("MenuItem.foreground", foreground);
			UIManager.put("MenuItem.selectionBackground", selection);
			UIManager.put("MenuItem.selectionForeground", foreground);
			UIManager.put("Button.background", background);
			UIManager.put("Button.foreground", foreground);
			UIManager.put("Button.select", selection);
			UIManager.put("Button.disabledText", disabled);
			UIManager.put("ToolTip.background", panel);
			UIManager.put("ToolTip.foreground", foreground);
			UIManager.put("ToolTip.border", BorderFactory.createLineBorder(border));
		}
		catch (Throwable ignore)
		{
		}
	}

	/**
	 * Set only by frameCreated. While it is null, sizing, chrome and dragging do nothing.
	 */
	private static JFrame frame;
	private static JLabel titleLabel;
	/**
	 * Recorded by keepMenu when it sees the menu titled "Gameframe". Its popup is opened under
	 * gameframeButton rather than from the bar.
	 */
	private static JMenu gameframeMenu;
	private static JButton gameframeButton;
	/**
	 * These hold the two original mode entries, found by their exact text before
	 * prepareGameframeMenu clears the menu.
	 */
	private static JMenuItem originalOrbsFixedItem;
	private static JMenuItem originalOrbsResizableItem;
	/**
	 * Makes sure the gameframe menu contents are replaced only once.
	 */
	private static boolean gameframeMenuPrepared;
	private static JButton minimizeButton;
	private static JButton maximizeButton;
	private static JButton closeButton;

	/**
	 * This 250 ms repeating timer is recognised in actionPerformed by identity. It is stopped and
	 * set to null after 16 ticks.
	 */
	private static javax.swing.Timer sizeFixTimer;
	private static int sizeFixTicks;
	/**
	 * Makes the root pane and background changes in forceFrameChrome happen only once.
	 */
	private static boolean chromeApplied;

	/**
	 * Offset from the frame's top-left corner to the pointer, captured on press. Dragging uses it
	 * so the frame keeps the same spot under the pointer.
	 */
	private static int dragX;
	private static int dragY;
	// Donator (crown) rank icon, handed out once from the bundled resource
	public static byte[] loadDonatorRankIconBytes()
	{
		// The webclient never receives the icon. Otherwise the resource is read at most once and
		// its bytes are returned at most once. Every later call, and every call after a failed or
		// empty read, returns null.
		if (Boolean.getBoolean("seltetro.webclient"))
			return null;
		try
		{
			if (seltetroDonatorRankIconProvided)
				return null;
			if (!seltetroDonatorRankIconLoaded)
			{
				// The flag is set before the read, so a missing resource or a failed read is not
				// retried on later calls.
				seltetroDonatorRankIconLoaded = true;
				InputStream is = null;
				try
				{
					is = ClientUiPolish.class.getResourceAsStream("/seltetro/donator-rank/crown_donator_purple.png");
					if (is != null)
						seltetroDonatorRankIconBytes = readAll(is);
				}
				finally
				{
					if (is != null)
						try { is.close(); } catch (Throwable ignore) { }
				}
			}
			// An empty resource is treated the same as a missing one.
			if (seltetroDonatorRankIconBytes != null && seltetroDonatorRankIconBytes.length > 0)
			{
				seltetroDonatorRankIconProvided = true;
				return seltetroDonatorRankIconBytes;
			}
			return null;
		}
		catch (Throwable t)
		{
			return null;
		}
	}
	/**
	 * State for loadDonatorRankIconBytes: the first flag guards the single read, the second guards
	 * the single hand-out, and the array holds what was read.
	 */
	private static boolean seltetroDonatorRankIconLoaded;
	private static boolean seltetroDonatorRankIconProvided;
	private static byte[] seltetroDonatorRankIconBytes;


	/**
	 * Looks up the system property first, then the environment variable, then a built-in local
	 * default. A blank value counts as unset. Trailing slashes are removed so that appending
	 * "/hiscores" gives exactly one slash; a base ending in two slashes loses both.
	 */
	private static String siteBase()
	{
		String base = System.getProperty("seltetro.siteUrl");
		if (base == null || base.trim().length() == 0)
			base = System.getenv("SELTETRO_WEBSITE_URL");
		if (base == null || base.trim().length() == 0)
			base = "http://127.0.0.1:8088";

		base = base.trim();
		while (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		return base;
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1. The caller owns the stream and must close
	 * it.
	 */
	private static byte[] readAll(InputStream in) throws java.io.IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1)
			out.write(buffer, 0, read);
		return out.toByteArray();
	}

	/**
	 * Both timeouts are 900 ms. Any error, including a non-success response that makes
	 * getInputStream throw, returns null. The stream is always closed in finally.
	 */
	private static byte[] urlBytes(String url)
	{
		InputStream in = null;
		try
		{
			URLConnection con = new URL(url).openConnection();
			con.setConnectTimeout(900);
			con.setReadTimeout(900);
			in = new BufferedInputStream(con.getInputStream());
			return readAll(in);
		}
		catch (Throwable t)
		{
			return null;
		}
		finally
		{
			if (in != null)
				try { in.close(); } catch (Throwable ignore) { }
		}
	}

	/**
	 * Uses a regex rather than a JSON parser, so only the first "path" string value anywhere in
	 * the text counts. The path must start with "/", must not contain ".." or "://", and must end
	 * in .png, .gif, .jpg or .jpeg in any case. For example "/icons/a.PNG" passes, while
	 * "/icons/../a.png" returns null.
	 */
	private static String manifestIconPath(String json)
	{
		try
		{
			if (json == null)
				return null;

			Matcher matcher = Pattern.compile("\\\"path\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"").matcher(json);
			if (!matcher.find())
				return null;

			// Turns each run of two backslashes followed by a slash into a single slash.
			String path = matcher.group(1).replace("\\\\/", "/");
			if (!path.startsWith("/") || path.indexOf("..") >= 0 || path.indexOf("://") >= 0)
				return null;

			String lower = path.toLowerCase(java.util.Locale.ENGLISH);
			if (!(lower.endsWith(".png") || lower.endsWith(".gif") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")))
				return null;

			return path;
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	/**
	 * Loads from a folder bundled on the class path and scales to 16x16. A missing resource gives
	 * null, and callers then leave the button without an icon.
	 */
	private static ImageIcon loadIcon(String name)
	{
		try
		{
			URL resource = ClientUiPolish.class.getResource("/seltetro/runelite-icons/" + name);
			if (resource == null)
				return null;

			Image image = new ImageIcon(resource).getImage();
			image = image.getScaledInstance(16, 16, Image.SCALE_SMOOTH);
			return new ImageIcon(image);
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	/**
	 * Recurses through getComponents, so every child container in the tree is styled too. Menu
	 * bars get the darker background and everything else gets the panel shade. An exception stops
	 * the walk part way through, leaving some components unstyled.
	 */
	public static void style(Component c)
	{
		if (c == null)
			return;

		Color background = new Color(24, 25, 27);
		Color panel = new Color(34, 35, 38);
		Color foreground = new Color(224, 226, 231);

		try
		{
			// The menu bar is one shade darker than its contents, so the items inside it stand out
			// against it.
			c.setBackground(c instanceof JMenuBar ? background : panel);
			c.setForeground(foreground);

			if (c instanceof AbstractButton)
			{
				AbstractButton b = (AbstractButton) c;
				b.setFocusPainted(false);
				b.setOpaque(true);
				// The padding gives text buttons room. Since the content area is not filled, only
				// the background colour set above shows behind them.
				b.setBorder(BorderFactory.createEmptyBorder(4, 9, 4, 9));
				b.setContentAreaFilled(false);
				b.setRolloverEnabled(true);
			}

			if (c instanceof JMenuBar)
			{
				JMenuBar bar = (JMenuBar) c;
				bar.setOpaque(true);
				bar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(44, 46, 50)));
			}

			if (c instanceof JPopupMenu)
			{
				JPopupMenu popup = (JPopupMenu) c;
				popup.setBorder(BorderFactory.createLineBorder(new Color(58, 60, 66)));
				popup.setBackground(panel);
			}

			if (c instanceof Container)
			{
				Component[] children = ((Container) c).getComponents();
				for (int i = 0; i < children.length; i++)
					style(children[i]);
			}
		}
		catch (Throwable ignore)
		{
		}
	}

	/**
	 * Turns a button or menu into a 34x28 cell that shows only an icon. command is both the
	 * tooltip and the action command, and actionPerformed and mouseClicked match on it, for
	 * example "Hiscores". Because the text is cleared, a missing icon leaves the button blank.
	 */
	private static void iconOnly(AbstractButton button, String command, String icon)
	{
		button.setActionCommand(command);
		button.setToolTipText(command);
		button.setText("");
		button.setFocusable(false);
		button.setFocusPainted(false);
		button.setOpaque(true);
		button.setContentAreaFilled(false);
		button.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setIconTextGap(0);
		button.setHorizontalAlignment(SwingConstants.CENTER);
		button.setVerticalAlignment(SwingConstants.CENTER);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setVerticalTextPosition(SwingConstants.CENTER);
		button.setForeground(new Color(224, 226, 231));
		button.setBackground(new Color(24, 25, 27));
		button.setRolloverEnabled(true);

		ImageIcon iconImage = loadIcon(icon);
		if (iconImage != null)
			button.setIcon(iconImage);

		// Minimum, preferred and maximum sizes are all equal, so the X-axis BoxLayout in decorate
		// never stretches the cell.
		Dimension size = new Dimension(34, 28);
		button.setMinimumSize(size);
		button.setPreferredSize(size);
		button.setMaximumSize(size);
	}

	/**
	 * The window-control buttons use glyph text. Each gets its own listener instance, and
	 * actionPerformed tells them apart by comparing the event source with the static button
	 * fields.
	 */
	private static JButton titleButton(String text, String tooltip)
	{
		JButton button = new JButton(text);
		button.setToolTipText(tooltip);
		button.setFocusable(false);
		button.setFocusPainted(false);
		button.setOpaque(true);
		button.setContentAreaFilled(false);
		button.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		button.setForeground(new Color(224, 226, 231));
		button.setBackground(new Color(24, 25, 27));
		Dimension size = new Dimension(34, 28);
		button.setMinimumSize(size);
		button.setPreferredSize(size);
		button.setMaximumSize(size);
		button.addActionListener(new ClientUiPolish());
		return button;
	}

	/**
	 * decorate puts this in place of the original hiscores menu. Its "Hiscores" command reaches
	 * openHiscores through actionPerformed.
	 */
	private static JButton hiscoresButton()
	{
		JButton button = new JButton();
		iconOnly(button, "Hiscores", "hiscore.gif");
		button.addActionListener(new ClientUiPolish());
		return button;
	}

	/**
	 * Opens the site's hiscores page in the default browser. If Desktop is unsupported, or the URI
	 * or browse call throws, a standard option-pane message shows the URL instead.
	 */
	public static void openHiscores()
	{
		String url = siteBase() + "/hiscores";
		try
		{
			URI uri = new URI(url);
			if (Desktop.isDesktopSupported())
			{
				Desktop.getDesktop().browse(uri);
				return;
			}
		}
		catch (Throwable ignore)
		{
		}

		JOptionPane.showMessageDialog(frame, "Open " + url + " in your browser.", "Hiscores", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Only has an effect once decorate has created the title label, which happens only outside
	 * webclient mode. A null value is ignored.
	 */
	public static void setTitle(String value)
	{
		if (titleLabel != null && value != null)
			titleLabel.setText(value);
	}

	/**
	 * Frame.setUndecorated throws while the frame is displayable. That is why the frame is
	 * disposed first and then shown again if it was visible before. In webclient mode only the
	 * background is set.
	 */
	private static void forceFrameChrome()
	{
		try
		{
			if (frame == null)
				return;

			if (isWebclient())
			{
				if (!chromeApplied)
				{
					frame.setBackground(new Color(24, 25, 27));
					chromeApplied = true;
				}
				return;
			}

			boolean visible = frame.isVisible();
			if (!frame.isUndecorated())
			{
				if (frame.isDisplayable())
					frame.dispose();
				frame.setUndecorated(true);
				if (visible)
					frame.setVisible(true);
			}

			// Runs on every call so the frame's resizable flag follows changes of mode.
			boolean resizable = isResizableMode();
			if (frame.isResizable() != resizable)
				frame.setResizable(resizable);

			if (!chromeApplied)
			{
				frame.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
				frame.getRootPane().setBorder(null);
				frame.setBackground(new Color(24, 25, 27));
				chromeApplied = true;
			}
		}
		catch (Throwable ignore)
		{
		}
	}

	/**
	 * Call this before decorate so the timers and size enforcement that decorate starts have a
	 * frame to act on.
	 */
	public static void frameCreated(JFrame value)
	{
		frame = value;
		forceFrameChrome();
	}

	/**
	 * Stores the label in the static field so setTitle can update it and decorate can skip it when
	 * re-adding the old bar children. Width may vary from 285 to 420 while height stays at the
	 * bar's 28.
	 */
	private static JLabel titleLabel()
	{
		titleLabel = new JLabel("SelteTro Client - by studio.example");
		titleLabel.setForeground(new Color(224, 226, 231));
		titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 12));
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 12f));
		Dimension minimum = new Dimension(285, 28);
		Dimension preferred = new Dimension(310, 28);
		Dimension maximum = new Dimension(420, 28);
		titleLabel.setMinimumSize(minimum);
		titleLabel.setPreferredSize(preferred);
		titleLabel.setMaximumSize(maximum);

		// One listener receives both press and drag, so it keeps the offset taken on press.
		ClientUiPolish listener = new ClientUiPolish();
		titleLabel.addMouseListener(listener);
		titleLabel.addMouseMotionListener(listener);
		return titleLabel;
	}

	// Finds the game's panel through the first static JPanel field of the holder class
	private static JPanel clientPanel()
	{
		// Fields are scanned in getDeclaredFields order. A field of JPanel type whose value is
		// null is skipped. setAccessible lets private fields be read.
		try
		{
			Field[] fields = ClientPanelHolder.class.getDeclaredFields();
			for (int i = 0; i < fields.length; i++)
			{
				if (JPanel.class.isAssignableFrom(fields[i].getType()))
				{
					fields[i].setAccessible(true);
					Object value = fields[i].get(null);
					if (value instanceof JPanel)
						return (JPanel) value;
				}
			}
		}
		catch (Throwable ignore)
		{
		}
		return null;
	}

	/**
	 * Called on every sizing timer tick, so each setter runs only when the current value differs.
	 * revalidate and repaint happen only if something changed. Fixed mode pins the game panel and
	 * its children to 765x503. Resizable mode gives a 1000x700 minimum and lets them fill the
	 * panel.
	 */
	private static void syncAppletPanelLayout(boolean resizable)
	{
		try
		{
			JPanel panel = clientPanel();
			if (panel == null)
				return;

			String want = resizable ? "resizable" : "fixed";
			Dimension fixedSize = new Dimension(765, 503);
			Dimension resizableMinimum = new Dimension(1000, 700);
			Dimension maximum = new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
			boolean changed = false;

			if (panel.getBorder() != null)
			{
				panel.setBorder(null);
				changed = true;
			}

			if (!Color.BLACK.equals(panel.getBackground()))
			{
				panel.setBackground(Color.BLACK);
				changed = true;
			}


			if (resizable)
			{
				// A minimum size that is not exactly 1000x700 gets replaced.
				Dimension minimum = panel.getMinimumSize();
				if (minimum == null || minimum.width != resizableMinimum.width || minimum.height != resizableMinimum.height)
				{
					panel.setMinimumSize(resizableMinimum);
					changed = true;
				}

				// Clearing the preferred size lets the layout work it out from the contents
				// instead of a pinned value.
				if (panel.getPreferredSize() != null)
				{
					panel.setPreferredSize(null);
					changed = true;
				}

				Dimension panelMax = panel.getMaximumSize();
				if (panelMax == null || panelMax.width != maximum.width || panelMax.height != maximum.height)
				{
					panel.setMaximumSize(maximum);
					changed = true;
				}
			}
			else
			{
				// Fixed mode also resets the client's own mode and size globals to 765x503 with
				// the chatbox at 338, the same values applyGameframeMode writes to settings.dat
				// for fixed mode.
				Client.clientMode = 0;
				Client.windowWidth = fixedSize.width;
				Client.windowHeight = fixedSize.height;
				Client.chatboxY = 338;
				Dimension minimum = panel.getMinimumSize();
				if (minimum == null || minimum.width != fixedSize.width || minimum.height != fixedSize.height)
				{
					panel.setMinimumSize(fixedSize);
					changed = true;
				}

				Dimension preferred = panel.getPreferredSize();
				if (preferred == null || preferred.width != fixedSize.width || preferred.height != fixedSize.height)
				{
					panel.setPreferredSize(fixedSize);
					changed = true;
				}

				Dimension panelMax = panel.getMaximumSize();
				if (panelMax == null || panelMax.width != fixedSize.width || panelMax.height != fixedSize.height)
				{
					panel.setMaximumSize(fixedSize);
					changed = true;
				}
			}

			// The "seltetro.layout" client property records which layout the panel already has.
			// Children are removed and re-added only on the first call or when the mode flips.
			if (!want.equals(panel.getClientProperty("seltetro.layout")))
			{
				Component[] old = panel.getComponents();
				panel.removeAll();
				// With a null layout in fixed mode, the bounds set further down decide where the
				// game surface sits.
				panel.setLayout(resizable ? new BorderLayout(0, 0) : null);
				for (int i = 0; i < old.length; i++)
				{
					if (old[i] == null)
						continue;
					if (resizable)
					{
						old[i].setMinimumSize(resizableMinimum);
						old[i].setPreferredSize(null);
						old[i].setMaximumSize(maximum);
						old[i].setLocation(0, 0);
					}
					else
					{
						old[i].setMinimumSize(fixedSize);
						old[i].setPreferredSize(fixedSize);
						old[i].setMaximumSize(fixedSize);
						old[i].setSize(fixedSize);
					}
					if (resizable)
						panel.add(old[i], BorderLayout.CENTER);
					else
						panel.add(old[i]);
				}
				panel.putClientProperty("seltetro.layout", want);
				changed = true;
			}

			if (!resizable)
			{
				Component[] components = panel.getComponents();
				// An unlaid-out panel reports size 0, so the fixed size is used instead. Example:
				// a panel 1000 wide gives x = (1000 - 765) / 2 = 117. A panel narrower than 765
				// gives 0, never a negative value.
				int panelWidth = panel.getWidth() > 0 ? panel.getWidth() : fixedSize.width;
				int panelHeight = panel.getHeight() > 0 ? panel.getHeight() : fixedSize.height;
				int x = Math.max(0, (panelWidth - fixedSize.width) / 2);
				int y = Math.max(0, (panelHeight - fixedSize.height) / 2);
				for (int i = 0; i < components.length; i++)
				{
					if (components[i] == null)
						continue;
					Dimension minimum = components[i].getMinimumSize();
					if (minimum == null || minimum.width != fixedSize.width || minimum.height != fixedSize.height)
					{
						components[i].setMinimumSize(fixedSize);
						changed = true;
					}
					Dimension preferred = components[i].getPreferredSize();
					if (preferred == null || preferred.width != fixedSize.width || preferred.height != fixedSize.height)
					{
						components[i].setPreferredSize(fixedSize);
						changed = true;
					}
					Dimension componentMax = components[i].getMaximumSize();
					if (componentMax == null || componentMax.width != fixedSize.width || componentMax.height != fixedSize.height)
					{
						components[i].setMaximumSize(fixedSize);
						changed = true;
					}
					if (components[i].getX() != x || components[i].getY() != y ||
						components[i].getWidth() != fixedSize.width || components[i].getHeight() != fixedSize.height)
					{
						components[i].setBounds(x, y, fixedSize.width, fixedSize.height);
						changed = true;
					}
				}
			}
			else
			{
				Component[] components = panel.getComponents();
				// In resizable mode each child is placed at the origin and sized to the whole
				// panel. An unsized panel falls back to 1000x700.
				int panelWidth = panel.getWidth() > 0 ? panel.getWidth() : resizableMinimum.width;
				int panelHeight = panel.getHeight() > 0 ? panel.getHeight() : resizableMinimum.height;
				for (int i = 0; i < components.length; i++)
				{
					if (components[i] == null)
						continue;
					Dimension minimum = components[i].getMinimumSize();
					if (minimum == null || minimum.width != resizableMinimum.width || minimum.height != resizableMinimum.height)
					{
						components[i].setMinimumSize(resizableMinimum);
						changed = true;
					}
					if (components[i].getPreferredSize() != null)
					{
						components[i].setPreferredSize(null);
						changed = true;
					}
					Dimension componentMax = components[i].getMaximumSize();
					if (componentMax == null || componentMax.width != maximum.width || componentMax.height != maximum.height)
					{
						components[i].setMaximumSize(maximum);
						changed = true;
					}
					if (components[i].getX() != 0 || components[i].getY() != 0)
					{
						components[i].setLocation(0, 0);
						changed = true;
					}
					if (components[i].getWidth() != panelWidth || components[i].getHeight() != panelHeight)
					{
						components[i].setSize(panelWidth, panelHeight);
						changed = true;
					}
				}
			}

			if (changed)
			{
				panel.revalidate();
				panel.repaint();
			}
		}
		catch (Throwable ignore)
		{
		}
	}

	/**
	 * Frame sizes include 28 extra pixels for the custom title bar. Fixed mode locks the frame's
	 * minimum, maximum and preferred sizes at 765x531. Resizable mode sets a 1000x728 minimum,
	 * removes the maximum, and only enlarges a frame that is smaller than that.
	 */
	public static void fixFrameSize()
	{
		try
		{
			if (frame == null)
				return;

			forceFrameChrome();

			if (isWebclient())
				return;

			boolean resizable = isResizableMode();
			boolean resizableSurface = resizable;
			// The panel uses the resizable layout only if the client also agrees to a resizable
			// surface. If that call throws, the frame's mode decides alone.
			try { resizableSurface = resizable && Client.seltetroUseResizableSurface(); } catch (Throwable ignore) { }
			syncAppletPanelLayout(resizableSurface);
			if (frame.isResizable() != resizable)
				frame.setResizable(resizable);

			Dimension fixedSize = resizable ? new Dimension(1000, 700 + 28) : new Dimension(765, 503 + 28);
			Dimension minimum = frame.getMinimumSize();
			if (minimum == null || minimum.width != fixedSize.width || minimum.height != fixedSize.height)
				frame.setMinimumSize(fixedSize);

			if (!resizable)
			{
				Dimension maximum = frame.getMaximumSize();
				if (maximum == null || maximum.width != fixedSize.width || maximum.height != fixedSize.height)
					frame.setMaximumSize(fixedSize);
			}
			else
			{
				// A null maximum puts the default back, so a resizable frame can grow or maximize
				// freely.
				frame.setMaximumSize(null);
			}

			Dimension preferred = frame.getPreferredSize();
			if (!resizable && (preferred == null || preferred.width != fixedSize.width || preferred.height != fixedSize.height))
				frame.setPreferredSize(fixedSize);

			if (resizable)
			{
				// A resizable frame the user has made larger is left alone. Only one below the
				// minimum is enlarged.
				if (frame.getWidth() < fixedSize.width || frame.getHeight() < fixedSize.height)
				{
					frame.setSize(fixedSize);
					frame.validate();
				}
			}
			else
			{
				if (frame.getWidth() != fixedSize.width || frame.getHeight() != fixedSize.height)
				{
					frame.setSize(fixedSize);
					frame.validate();
				}
			}
		}
		catch (Throwable ignore)
		{
		}
	}

	/**
	 * Sizing is applied once right away and then 16 more times at 250 ms, about four seconds in
	 * all. A later call while the timer is running does not start a second timer. A call after it
	 * stops starts a fresh run from zero ticks.
	 */
	private static void scheduleFrameSizeFixes()
	{
		try
		{
			fixFrameSize();
			if (isWebclient())
				return;

			if (sizeFixTimer != null && sizeFixTimer.isRunning())
				return;

			sizeFixTicks = 0;
			sizeFixTimer = new javax.swing.Timer(250, new ClientUiPolish());
			sizeFixTimer.setRepeats(true);
			sizeFixTimer.start();
		}
		catch (Throwable ignore)
		{
		}
	}

	/**
	 * Returns whether the caller should keep the component. Every component is styled first. Among
	 * buttons, only "World Map" is kept, and it becomes an icon. Components that are not buttons
	 * are always kept.
	 */
	public static boolean keepToolbar(Component component)
	{
		style(component);
		if (component instanceof AbstractButton)
		{
			AbstractButton button = (AbstractButton) component;
			if ("World Map".equals(button.getText()))
			{
				iconOnly(button, "World Map", "worldhopper.png");
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Matches the two entries by exact text. The search stops for good once both have been found.
	 * It must run before prepareGameframeMenu clears the menu, which is why prepareGameframeMenu
	 * calls it first.
	 */
	private static void captureOriginalGameframeItems()
	{
		try
		{
			if (gameframeMenu == null || (originalOrbsFixedItem != null && originalOrbsResizableItem != null))
				return;

			Component[] components = gameframeMenu.getMenuComponents();
			for (int i = 0; i < components.length; i++)
			{
				if (!(components[i] instanceof JMenuItem))
					continue;
				JMenuItem item = (JMenuItem) components[i];
				String text = item.getText();
				if ("474 & Orbs Gameframe".equals(text))
					originalOrbsFixedItem = item;
				if ("474 & Orbs Resizable Gameframe".equals(text))
					originalOrbsResizableItem = item;
			}
		}
		catch (Throwable ignore)
		{
		}
	}

	/**
	 * The "seltetro.mode:" prefix on the command is what makes actionPerformed send the click to
	 * applyGameframeMode.
	 */
	private static JMenuItem gameframeModeItem(String text, String command)
	{
		JMenuItem item = new JMenuItem(text);
		item.setActionCommand(command);
		item.addActionListener(new ClientUiPolish());
		style(item);
		return item;
	}

	/**
	 * Replaces the menu contents once with four mode entries. Their commands contain "hd" or "ld"
	 * and "fixed" or "resizable", and applyGameframeMode checks for those substrings.
	 */
	private static void prepareGameframeMenu()
	{
		try
		{
			if (gameframeMenu == null)
				return;

			captureOriginalGameframeItems();
			if (gameframeMenuPrepared)
				return;

			gameframeMenu.removeAll();
			gameframeMenu.add(gameframeModeItem("SD Fixed (474 & Orbs)", "seltetro.mode:ld-fixed"));
			gameframeMenu.add(gameframeModeItem("HD Fixed (474 & Orbs)", "seltetro.mode:hd-fixed"));
			gameframeMenu.addSeparator();
			gameframeMenu.add(gameframeModeItem("SD Resizable (474 & Orbs)", "seltetro.mode:ld-resizable"));
			gameframeMenu.add(gameframeModeItem("HD Resizable (474 & Orbs)", "seltetro.mode:hd-resizable"));
			style(gameframeMenu);
			gameframeMenuPrepared = true;
		}
		catch (Throwable ignore)
		{
		}
	}

	/**
	 * Only edits a userConfig.cfg that already exists in the working directory, with lines of the
	 * form "[KEY];value". Example: key HD_CHATBOX with value 1 turns the first line starting
	 * "[HD_CHATBOX];" into "[HD_CHATBOX];1", or appends it if there is none. The whole file is
	 * rewritten as ASCII. Any failure, including a byte that is not ASCII during the read, leaves
	 * the file untouched.
	 */
	private static void writeConfigFlag(String key, String value)
	{
		FileOutputStream fileOut = null;
		try
		{
			File file = new File("userConfig.cfg");
			if (!file.isFile())
				return;

			java.nio.charset.Charset charset = java.nio.charset.Charset.forName("US-ASCII");
			java.util.List<String> lines = java.nio.file.Files.readAllLines(file.toPath(), charset);
			boolean replaced = false;
			String prefix = "[" + key + "];";
			for (int i = 0; i < lines.size(); i++)
			{
				// Only the first matching line is replaced. Any later duplicate lines stay as they
				// are.
				if (lines.get(i).startsWith(prefix))
				{
					lines.set(i, prefix + value);
					replaced = true;
					break;
				}
			}

			if (!replaced)
				lines.add(prefix + value);

			String separator = System.getProperty("line.separator");
			StringBuffer out = new StringBuffer();
			for (int i = 0; i < lines.size(); i++)
				out.append(lines.get(i)).append(separator);

			fileOut = new FileOutputStream(file, false);
			fileOut.write(out.toString().getBytes(charset));
		}
		catch (Throwable ignore)
		{
		}
		finally
		{
			if (fileOut != null)
				try { fileOut.close(); } catch (Throwable ignore) { }
		}
	}

	/**
	 * HD mode sets the four HD flags to 1 and any other mode sets them to 0. The remaining two
	 * flags are always written as 0. Each call reads and rewrites the whole file.
	 */
	private static void writeModeConfig(boolean hd)
	{
		String value = hd ? "1" : "0";
		writeConfigFlag("HD_CHATBOX", value);
		writeConfigFlag("HD_MINIMAP", value);
		writeConfigFlag("HD_HPBAR", value);
		writeConfigFlag("HD_MODELS", value);
		writeConfigFlag("2007_MODELS", "0");
		writeConfigFlag("SHOW_TITLEBAR", "0");
	}

	/**
	 * Also true when the frame itself is resizable, even if the mode checks say fixed.
	 */
	private static boolean isResizableGameframe()
	{
		try
		{
			return isResizableMode() || (frame != null && frame.isResizable());
		}
		catch (Throwable ignore)
		{
			return false;
		}
	}

	/**
	 * Mode switching is disabled while logged in. The 500 ms timer calls this, so the button
	 * follows login changes. The maximize button is shown and enabled only for a resizable
	 * gameframe.
	 */
	private static void refreshGameframeButton()
	{
		if (gameframeButton != null)
		{
			gameframeButton.setEnabled(!Client.loggedIn);
			gameframeButton.setToolTipText("Gameframe");
		}

		if (maximizeButton != null)
		{
			boolean resizable = isResizableGameframe();
			maximizeButton.setVisible(resizable);
			maximizeButton.setEnabled(resizable);
		}
	}

	/**
	 * Uses substring tests. For example "seltetro.mode:hd-resizable" gives hd and resizable, while
	 * "seltetro.mode:ld-fixed" gives neither. The prefix contains neither word, and a null command
	 * gives both false.
	 */
	private static void applyGameframeMode(String command)
	{
		try
		{
			boolean hd = command != null && command.indexOf("hd") >= 0;
			boolean resizable = command != null && command.indexOf("resizable") >= 0;

			writeModeConfig(hd);
			// Setting the properties makes isResizableMode in this JVM see the choice immediately.
			System.setProperty("seltetro.webclient.hd", String.valueOf(hd));
			System.setProperty("seltetro.webclient.resizable", String.valueOf(resizable));

			Client.hdChatbox = hd;
			Client.hdMinimap = hd;
			Client.hdHpBar = hd;
			Client.hdModels = hd;
			Client.models2007 = false;
			Client.orbsEnabled = true;
			Client.showTitlebar = false;
			Client.gameframeRevision = 474;
			Client.gameframeChanged = true;
			Client.gameframeLoaded = false;

			try { Client.seltetroPrepareStartupSurface(); } catch (Throwable ignore) { }

			// Fields are written in a fixed binary order, and whatever reads settings.dat must
			// read them the same way. The two ints and first two bytes are always the same
			// constants. The rest encode the mode: 1000, 700 and 600 for resizable, or 765, 503
			// and 338 for fixed.
			DataOutputStream settings = null;
			try
			{
				File directory = new File("cache");
				File file = new File(directory, "settings.dat");
				File parent = file.getParentFile();
				if (parent != null)
					parent.mkdirs();

				// Creates the cache directory under the working directory if needed and overwrites
				// any existing file. A write error skips the relaunch and reaches the outer catch.
				settings = new DataOutputStream(new FileOutputStream(file, false));
				settings.writeInt(474);
				settings.writeInt(0);
				settings.writeByte(0);
				settings.writeByte(1);
				settings.writeByte(resizable ? 1 : 0);
				settings.writeShort(resizable ? 1000 : 765);
				settings.writeShort(resizable ? 700 : 503);
				settings.writeShort(resizable ? 600 : 338);
				settings.writeBoolean(false);
			}
			finally
			{
				if (settings != null)
					try { settings.close(); } catch (Throwable ignore) { }
			}

			if (!isWebclient())
			{
				// Relaunch the JVM with the new mode flags, then exit this one
				try
				{
					// Rebuilds the command line from the java binary under java.home, this JVM's
					// arguments, the new mode flags, the class path, and the main class or jar
					// with its arguments taken from sun.java.command. When that property is
					// absent, a fixed class name is used instead.
					java.util.List<String> args = new ArrayList<String>();
					String javaHome = System.getProperty("java.home");
					args.add(javaHome + File.separator + "bin" + File.separator + (System.getProperty("os.name", "").toLowerCase(java.util.Locale.ENGLISH).indexOf("win") >= 0 ? "java.exe" : "java"));
					java.util.List<String> jvmArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
					for (int i = 0; i < jvmArgs.size(); i++)
					{
						String arg = jvmArgs.get(i);
						// Drops any earlier mode flags so the new values appended below are the
						// only ones the new JVM sees.
						if (!arg.startsWith("-Dseltetro.webclient.hd=") && !arg.startsWith("-Dseltetro.webclient.resizable="))
							args.add(arg);
					}
					args.add("-Dseltetro.webclient.hd=" + hd);
					args.add("-Dseltetro.webclient.resizable=" + resizable);
					args.add("-cp");
					args.add(System.getProperty("java.class.path"));
					String[] launched = System.getProperty("sun.java.command", "org.eclipse.jdt.internal.jarinjarloader.JarRsrcLoader").split(" ");
					String mainClass = launched[0];
					// started with -jar, the command names the jar's path, not a class
					if (new File(mainClass).isFile())
						args.add("-jar");
					args.add(mainClass);
					for (int i = 1; i < launched.length; i++)
						args.add(launched[i]);

					ProcessBuilder builder = new ProcessBuilder(args);
					// The child starts in the same working directory, so it reads the
					// userConfig.cfg and cache files just written. Its output goes to this
					// process's streams.
					builder.directory(new File(System.getProperty("user.dir", ".")));
					builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
					builder.redirectError(ProcessBuilder.Redirect.INHERIT);
					builder.start();
					// Exits only after start has returned. If launching throws, this process keeps
					// running, the settings stay saved, and the user is told to restart.
					System.exit(0);
					return;
				}
				catch (Throwable launchError)
				{
					showMessageDialog(frame, "Mode saved. Restart the client to apply.", "Gameframe", JOptionPane.INFORMATION_MESSAGE);
				}
			}
			else
			{
				// The webclient never restarts. It only updates the title-bar buttons for the new
				// mode.
				refreshGameframeButton();
			}
		}
		catch (Throwable saveError)
		{
			showMessageDialog(frame, "The mode could not be saved: " + saveError.getMessage(), "Gameframe", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Returns true only for the hiscores menu, which is turned into a clickable icon. The
	 * "Gameframe" menu is recorded and returns false. A null menu returns false, and style ignores
	 * null.
	 */
	public static boolean keepMenu(JMenu menu)
	{
		style(menu);
		if (menu == null)
			return false;

		String text = menu.getText();
		if ("Hiscores".equals(text))
		{
			try
			{
				// Removing the menu's own listeners and items stops it from opening an empty
				// popup.
				MenuListener[] menuListeners = menu.getMenuListeners();
				for (int i = 0; i < menuListeners.length; i++)
					menu.removeMenuListener(menuListeners[i]);

				ActionListener[] actionListeners = menu.getActionListeners();
				for (int i = 0; i < actionListeners.length; i++)
					menu.removeActionListener(actionListeners[i]);

				menu.removeAll();
			}
			catch (Throwable ignore)
			{
			}

			iconOnly(menu, "Hiscores", "hiscore.gif");
			ClientUiPolish listener = new ClientUiPolish();
			menu.addActionListener(listener);
			// The mouse listener lets a click on the menu reach mouseClicked, which opens the
			// hiscores page.
			menu.addMouseListener(listener);
			return true;
		}

		if ("Gameframe".equals(text))
		{
			gameframeMenu = menu;
			style(menu);
			return false;
		}

		return false;
	}

	/**
	 * "&" is replaced first so the ampersands inside the entities added next are not escaped
	 * again. CRLF and CR become LF before LF becomes <br>. Example: "a<b\r\nc" gives
	 * "a&lt;b<br>c". A null message becomes "null".
	 */
	private static String htmlEscape(Object value)
	{
		return String.valueOf(value)
			.replace("&", "&amp;")
			.replace("<", "&lt;")
			.replace(">", "&gt;")
			.replace("\r\n", "\n")
			.replace("\r", "\n")
			.replace("\n", "<br>");
	}

	/**
	 * Gives dialog buttons a 1-pixel outline with 3x12 padding and white text on the dark
	 * background.
	 */
	private static JButton dialogButton(String text)
	{
		JButton button = new JButton(text);
		button.setFocusable(false);
		button.setFocusPainted(false);
		button.setOpaque(true);
		button.setContentAreaFilled(false);
		button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(91, 95, 105)), BorderFactory.createEmptyBorder(3, 12, 3, 12)));
		button.setForeground(Color.WHITE);
		button.setBackground(new Color(24, 25, 27));
		return button;
	}

	public static void showMessageDialog(Component parentComponent, Object message, String title, int messageType)
	{
		try
		{
			install();

			// The owner is the window containing the parent component, or the client frame when
			// there is no parent. When neither is a Frame or Dialog, the client frame is used.
			Window owner = parentComponent == null ? frame : SwingUtilities.getWindowAncestor(parentComponent);
			JDialog dialog;
			if (owner instanceof Frame)
				dialog = new JDialog((Frame) owner, title == null ? "Message" : title, true);
			else if (owner instanceof Dialog)
				dialog = new JDialog((Dialog) owner, title == null ? "Message" : title, true);
			else
				dialog = new JDialog(frame, title == null ? "Message" : title, true);

			dialog.setUndecorated(true);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

			Color header = new Color(24, 25, 27);
			Color panel = new Color(31, 32, 35);
			Color border = new Color(74, 78, 86);
			Color foreground = Color.WHITE;

			JPanel root = new JPanel(new BorderLayout(0, 0));
			root.setBackground(header);
			root.setBorder(BorderFactory.createLineBorder(border));

			JPanel titleBar = new JPanel(new BorderLayout());
			titleBar.setBackground(header);
			titleBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(44, 46, 50)));

			JLabel titleText = new JLabel(title == null ? "Message" : title);
			titleText.setForeground(foreground);
			titleText.setFont(titleText.getFont().deriveFont(Font.BOLD, 12f));
			titleText.setBorder(BorderFactory.createEmptyBorder(7, 10, 7, 10));

			JButton close = dialogButton("x");
			close.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));
			close.addActionListener(new ClientUiPolish());
			// Both the close button and OK carry the dialog in a client property. actionPerformed
			// looks it up and disposes the dialog before checking any action command.
			close.putClientProperty("seltetro.dialog", dialog);

			titleBar.add(titleText, BorderLayout.CENTER);
			titleBar.add(close, BorderLayout.EAST);

			JPanel body = new JPanel(new BorderLayout(10, 0));
			body.setBackground(panel);
			body.setBorder(BorderFactory.createEmptyBorder(12, 12, 10, 12));
			body.add(new JLabel(UIManager.getIcon(messageType == JOptionPane.ERROR_MESSAGE ? "OptionPane.errorIcon" : "OptionPane.informationIcon")), BorderLayout.WEST);

			// The message is escaped, so its text shows literally inside the HTML label and line
			// breaks become <br>.
			JComponent label = new JLabel("<html><body style='color:white;font-family:Dialog;font-size:11px;'>" + htmlEscape(message) + "</body></html>");
			label.setForeground(foreground);
			body.add(label, BorderLayout.CENTER);

			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
			buttons.setBackground(panel);
			buttons.setBorder(BorderFactory.createEmptyBorder(0, 12, 12, 12));

			JButton ok = dialogButton("OK");
			ok.addActionListener(new ClientUiPolish());
			ok.putClientProperty("seltetro.dialog", dialog);
			buttons.add(ok);

			root.add(titleBar, BorderLayout.NORTH);
			root.add(body, BorderLayout.CENTER);
			root.add(buttons, BorderLayout.SOUTH);

			dialog.setContentPane(root);
			dialog.getRootPane().setDefaultButton(ok);
			dialog.pack();
			Dimension size = dialog.getSize();
			// pack gives the natural size, which is then raised to at least 300x122.
			dialog.setSize(Math.max(300, size.width), Math.max(122, size.height));
			dialog.setLocationRelativeTo(parentComponent == null ? frame : parentComponent);
			dialog.setVisible(true);
		}
		catch (Throwable ignore)
		{
			JOptionPane.showMessageDialog(parentComponent, message, title, messageType);
		}
	}

	public static void showMessageDialog(Component parentComponent, Object message)
	{
		showMessageDialog(parentComponent, message, "Message", JOptionPane.INFORMATION_MESSAGE);
	}


	/**
	 * Rebuilds the bar once, marked by a client property. Later calls only refresh the buttons and
	 * restart the sizing timer. The rebuilt order is: title label, then glue that pushes the rest
	 * to the right, then the old children, then the gameframe and window buttons. The label and
	 * buttons are added only outside the webclient.
	 */
	public static void decorate(JMenuBar bar)
	{
		if (bar == null)
			return;

		install();
		style(bar);

		if (Boolean.TRUE.equals(bar.getClientProperty("seltetro.runeliteDecorated")))
		{
			refreshGameframeButton();
			scheduleFrameSizeFixes();
			return;
		}

		boolean browser = isWebclient();
		Component[] old = bar.getComponents();
		bar.removeAll();
		bar.putClientProperty("seltetro.runeliteDecorated", Boolean.TRUE);
		bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS));
		// Bar height is fixed at 28, which matches the 28 pixels fixFrameSize adds to the frame
		// height.
		bar.setMinimumSize(new Dimension(765, 28));
		bar.setPreferredSize(new Dimension(765, 28));
		bar.setMaximumSize(new Dimension(Short.MAX_VALUE, 28));

		ClientUiPolish listener = new ClientUiPolish();
		if (!browser)
		{
			bar.add(titleLabel());
			// With the bar listening as well, dragging empty bar space moves the window.
			bar.addMouseListener(listener);
			bar.addMouseMotionListener(listener);
		}

		bar.add(Box.createHorizontalGlue());

		for (int i = 0; i < old.length; i++)
		{
			Component component = old[i];
			if (component == null)
				continue;

			if (component == titleLabel)
				continue;

			if (component instanceof JMenu)
			{
				JMenu menu = (JMenu) component;
				// keepMenu's iconOnly gave the hiscores menu this command and tooltip, so a menu
				// it has processed is replaced here by a plain button.
				if ("Hiscores".equals(menu.getActionCommand()) || "Hiscores".equals(menu.getToolTipText()))
					bar.add(hiscoresButton());
				else
				{
					style(component);
					bar.add(component);
				}
				continue;
			}

			style(component);
			bar.add(component);
		}

		if (!browser)
		{
			gameframeButton = new JButton();
			iconOnly(gameframeButton, "Gameframe", "config.png");
			gameframeButton.addActionListener(new ClientUiPolish());
			gameframeButton.setEnabled(!Client.loggedIn);
			bar.add(gameframeButton);

			minimizeButton = titleButton("-", "Minimize");
			maximizeButton = titleButton("[]", "Maximize");
			maximizeButton.setVisible(false);
			maximizeButton.setEnabled(false);
			closeButton = titleButton("x", "Close");
			bar.add(minimizeButton);
			bar.add(maximizeButton);
			bar.add(closeButton);

			// The timer is not stored in any field. Every 500 ms it refreshes the buttons and
			// re-runs fixFrameSize through the general Timer branch of actionPerformed.
			javax.swing.Timer timer = new javax.swing.Timer(500, new ClientUiPolish());
			timer.setRepeats(true);
			timer.start();
		}

		refreshGameframeButton();
		scheduleFrameSizeFixes();
	}

	/**
	 * A component has only one parent, so the bar is removed from its current one before going
	 * into the pane's NORTH slot. The pane must use BorderLayout. On any error the bar is still
	 * added there.
	 */
	public static void addChrome(Container pane, JMenuBar menuBar)
	{
		try
		{
			decorate(menuBar);
			Container parent = menuBar.getParent();
			if (parent != null)
				parent.remove(menuBar);
			pane.add(menuBar, BorderLayout.NORTH);
			scheduleFrameSizeFixes();
		}
		catch (Throwable t)
		{
			pane.add(menuBar, BorderLayout.NORTH);
		}
	}

	/**
	 * Order matters. Timers come first, then dialog buttons, whose commands would otherwise fall
	 * through to the later checks. After that come mode commands and "Hiscores". The window
	 * buttons are last and are matched by identity. A null event only refreshes the buttons.
	 */
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		if (ev == null)
		{
			refreshGameframeButton();
			return;
		}

		Object source = ev.getSource();
		if (source == sizeFixTimer)
		{
			fixFrameSize();
			sizeFixTicks++;
			// Tick 16 stops the timer. Once the field is null, this branch no longer matches.
			if (sizeFixTicks >= 16 && sizeFixTimer != null)
			{
				sizeFixTimer.stop();
				sizeFixTimer = null;
			}
			return;
		}

		// Any other timer, here the 500 ms one from decorate.
		if (source instanceof javax.swing.Timer)
		{
			refreshGameframeButton();
			fixFrameSize();
			return;
		}

		if (source instanceof JComponent)
		{
			Object dialog = ((JComponent) source).getClientProperty("seltetro.dialog");
			if (dialog instanceof JDialog)
			{
				((JDialog) dialog).dispose();
				return;
			}
		}

		String action = ev.getActionCommand();
		if (action != null && action.startsWith("seltetro.mode:"))
		{
			applyGameframeMode(action);
			return;
		}

		if ("Hiscores".equals(action))
		{
			openHiscores();
			return;
		}

		refreshGameframeButton();

		if (source == minimizeButton && frame != null)
		{
			frame.setState(Frame.ICONIFIED);
			return;
		}

		if (source == maximizeButton && frame != null)
		{
			if ((frame.getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH)
				frame.setExtendedState(Frame.NORMAL);
			else
				frame.setExtendedState(Frame.MAXIMIZED_BOTH);
			return;
		}

		if (source == closeButton && frame != null)
		{
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			return;
		}

		if (source == gameframeButton && gameframeButton != null && gameframeButton.isEnabled() && gameframeMenu != null)
		{
			prepareGameframeMenu();
			style(gameframeMenu);
			JPopupMenu popup = gameframeMenu.getPopupMenu();
			// Aligns the popup's right edge with the button's right edge. Example: a 34-wide
			// button and a 180-wide popup give x = -146, so the popup opens leftward below the
			// button.
			int x = gameframeButton.getWidth() - popup.getPreferredSize().width;
			popup.show(gameframeButton, x, gameframeButton.getHeight());
		}
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		// If frame is null the exception is swallowed and the previous offsets stay.
		try
		{
			dragX = e.getXOnScreen() - frame.getX();
			dragY = e.getYOnScreen() - frame.getY();
		}
		catch (Throwable ignore)
		{
		}
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
		try
		{
			// New position equals pointer minus offset. Example: a press at screen (500,300) with
			// the frame at (400,290) stores offset (100,10). Dragging to (600,350) moves the frame
			// to (500,340).
			if (frame != null)
				frame.setLocation(e.getXOnScreen() - dragX, e.getYOnScreen() - dragY);
		}
		catch (Throwable ignore)
		{
		}
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		try
		{
			// Handles the hiscores menu from keepMenu, whose mouse listener sends clicks here. The
			// event is consumed once the page has been opened.
			Object source = e == null ? null : e.getSource();
			if (source instanceof AbstractButton && "Hiscores".equals(((AbstractButton) source).getActionCommand()))
			{
				openHiscores();
				e.consume();
			}
		}
		catch (Throwable ignore)
		{
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) { }

	@Override
	public void mouseEntered(MouseEvent e) { }

	@Override
	public void mouseExited(MouseEvent e) { }

	@Override
	public void mouseMoved(MouseEvent e) { }
}
