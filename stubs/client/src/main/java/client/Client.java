// Stand-in for the 317 client engine (stubs/client): not SelteTro's code, and no game. It holds the
// state SelteTro's client files read and write, reads and writes userConfig.cfg, loads the title
// archive's font and the donator crown, and each frame draws what SelteTro's code decides: the
// status lines, the zoom, the size and the mode.
package client;

import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import seltetro.ClientUiPolish;

public class Client extends GameApplet {
	private static final String[] CONFIG_KEYS = {
		"HD_CHATBOX", "HD_MINIMAP", "HD_HPBAR", "HD_MODELS", "2007_MODELS", "SHOW_TITLEBAR"
	};

	public static int cameraZoom = 600;
	public static int clientMode;
	public static int windowWidth = 765;
	public static int windowHeight = 503;
	public static int customColor1 = 0xffffff;
	public static int customColor2 = 0xffffff;
	public static int gameframeRevision = 474;
	public static int chatboxY = 338;
	public static boolean hdChatbox;
	public static boolean hdMinimap;
	public static boolean hdHpBar;
	public static boolean hdModels;
	public static boolean models2007;
	public static boolean orbsEnabled = true;
	public static boolean showTitlebar;
	public static boolean gameframeChanged;
	public static boolean gameframeLoaded;
	public static boolean loggedIn;
	public int cameraMode = -1;

	private BitmapFont font;
	private BufferedImage crown;
	private BufferedImage surface;

	public Client() {
		seltetroPrepareStartupSurface();
	}

	public static void main(String[] args) {
		new Client().createClientFrame(765, 503);
	}

	/** Whether the engine's surface is the resizable one. */
	public static boolean seltetroUseResizableSurface() {
		return clientMode != 0;
	}

	/** The surface for the chosen mode: resizable from 1000x700, else fixed 765x503. */
	public static void seltetroPrepareStartupSurface() {
		boolean resizable = Boolean.getBoolean("seltetro.webclient.resizable");
		clientMode = resizable ? 1 : 0;
		windowWidth = resizable ? 1000 : 765;
		windowHeight = resizable ? 700 : 503;
	}

	@Override
	void startUp() {
		loadSettings();
		File titleArchive = new File("cache/title.jag");
		try {
			font = new BitmapFont(false, "p12_full", new Archive(Files.readAllBytes(titleArchive.toPath())));
		} catch (IOException e) {
			EventQueue.invokeLater(() -> ClientUiPolish.showMessageDialog(null,
				"The title archive " + titleArchive.getPath() + " is missing: no text can be drawn.",
				"SelteTro", JOptionPane.ERROR_MESSAGE));
		}
		byte[] crownBytes = ClientUiPolish.loadDonatorRankIconBytes();
		try {
			crown = crownBytes == null ? null : ImageIO.read(new ByteArrayInputStream(crownBytes));
		} catch (IOException e) {
			crown = null;
		}
	}

	/** Reads the [KEY];value lines of userConfig.cfg, or writes the file with the current values. */
	private static void loadSettings() {
		File file = new File("userConfig.cfg");
		boolean[] values = { hdChatbox, hdMinimap, hdHpBar, hdModels, models2007, showTitlebar };
		try {
			if (!file.isFile()) {
				StringBuilder out = new StringBuilder();
				for (int i = 0; i < CONFIG_KEYS.length; i++) {
					out.append('[').append(CONFIG_KEYS[i]).append("];").append(values[i] ? 1 : 0).append(System.lineSeparator());
				}
				Files.writeString(file.toPath(), out, StandardCharsets.US_ASCII);
				return;
			}
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.US_ASCII)) {
				for (int i = 0; i < CONFIG_KEYS.length; i++) {
					if (line.startsWith("[" + CONFIG_KEYS[i] + "];")) {
						values[i] = line.endsWith(";1");
					}
				}
			}
		} catch (IOException ignored) {
		}
		hdChatbox = values[0];
		hdMinimap = values[1];
		hdHpBar = values[2];
		hdModels = values[3];
		models2007 = values[4];
		showTitlebar = values[5];
	}

	/** The surface at the window size, re-made when that changed. */
	synchronized void resizeSurface() {
		if (surface == null || surface.getWidth() != windowWidth || surface.getHeight() != windowHeight) {
			surface = new BufferedImage(windowWidth, windowHeight, BufferedImage.TYPE_INT_RGB);
			Raster.init(windowWidth, windowHeight, ((DataBufferInt) surface.getRaster().getDataBuffer()).getData());
		}
	}

	@Override
	synchronized void drawFrame(Graphics graphics) {
		MouseWheelCameraZoom.applyDefault(600);
		resizeSurface();
		Arrays.fill(Raster.pixels, 0);
		if (font != null) {
			font.drawTaggedString(true, 10, 0xffff00, "Welcome to RuneScape", 24);
			String version = ClientUiPolish.version();
			font.drawTaggedString(true, 10, 0xffffff, version, 44);
			font.drawTaggedString(true, 10, 0xffffff, "Zoom: " + cameraZoom, 64);
			font.drawTaggedString(true, 10, 0xffffff, windowWidth + "x" + windowHeight + " "
				+ (hdModels ? "HD" : "SD") + " " + (clientMode == 0 ? "fixed" : "resizable"), 84);
			if (crown != null) {
				drawCrown(14 + font.measureWidth(version), 44 - crown.getHeight());
			}
		}
		graphics.drawImage(surface, 0, 0, null);
	}

	private void drawCrown(int x, int y) {
		for (int row = 0; row < crown.getHeight(); row++) {
			for (int column = 0; column < crown.getWidth(); column++) {
				int argb = crown.getRGB(column, row);
				if ((argb >>> 24) != 0 && x + column < Raster.width && y + row >= 0 && y + row < Raster.height) {
					Raster.pixels[x + column + (y + row) * Raster.width] = argb & 0xffffff;
				}
			}
		}
	}
}
