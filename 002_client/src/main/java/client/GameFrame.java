/*
 * An AWT window that hosts the game applet and passes its paint and update calls to it. The window
 * is padded by 8x28 pixels, and every Graphics it hands out is shifted by 4,24, so the applet
 * draws from 0,0 inside the frame's edges. Switching to full screen goes through FullScreenManager
 * and sets the applet's fullScreen flag, which restoreWindow checks before leaving full screen.
 */
package client;

import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.Graphics;

final class GameFrame extends Frame {
   private final GameApplet applet;
   /**
    * Candidate modes, 800x600 before 640x480 and deeper colour first within each size, passed
    * whole to selectDisplayMode.
    */
   private static DisplayMode[] displayModes = new DisplayMode[]{new DisplayMode(800, 600, 32, 0), new DisplayMode(800, 600, 24, 0), new DisplayMode(800, 600, 16, 0), new DisplayMode(640, 480, 32, 0), new DisplayMode(640, 480, 24, 0), new DisplayMode(640, 480, 16, 0)};
   private FullScreenManager screenManager;

   public GameFrame(GameApplet applet, int width, int height) {
      this.applet = applet;
      this.setTitle("SelteTro");
      this.setResizable(false);
      this.setVisible(true);
      this.toFront();
      // Pads the requested size to match the 4,24 offset in getGraphics, e.g. 765x503 becomes a
      // 773x531 window.
      this.setSize(width + 8, height + 28);
      // Center on the screen.
      this.setLocationRelativeTo(null);
   }

   @Override
   public final Graphics getGraphics() {
      Graphics graphics = super.getGraphics();
      // Shifts the origin so the applet's drawing at 0,0 lands below the title bar and right of
      // the left edge.
      graphics.translate(4, 24);
      return graphics;
   }

   public final void enableFullScreen() {
      try {
         this.screenManager = new FullScreenManager();
         DisplayMode mode = this.screenManager.selectDisplayMode(displayModes);
         this.screenManager.enterFullScreen(mode, this);
         // Set only if both calls above succeed; an exception is printed and leaves the flag
         // unchanged.
         this.applet.fullScreen = true;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void restoreWindow(int width, int height) {
      try {
         if (this.applet.fullScreen) {
            // A new manager is made here rather than reusing the one kept by enableFullScreen.
            this.screenManager = new FullScreenManager();
            this.screenManager.exitFullScreen();
            this.applet.fullScreen = false;
         }

         this.setTitle("SelteTro");
         this.setResizable(false);
         this.setVisible(true);
         this.toFront();
         // Same padding as the constructor, so the window returns to its windowed size.
         this.setSize(width + 8, height + 28);
         this.setLocationRelativeTo(null);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   @Override
   public final void update(Graphics graphics) {
      this.applet.update(graphics);
   }

   @Override
   public final void paint(Graphics graphics) {
      this.applet.paint(graphics);
   }
}
