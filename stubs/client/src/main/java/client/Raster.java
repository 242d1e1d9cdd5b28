// Stand-in for the 317 client engine's 2D pixel area (stubs/client): not SelteTro's code.
package client;

public class Raster {
	public static int[] pixels;
	public static int width;
	public static int height;
	public static int clipTop;
	public static int clipBottom;
	public static int clipLeft;
	public static int clipRight;

	/** Draws into these pixels; the clip is the whole area. */
	public static void init(int width, int height, int[] pixels) {
		Raster.pixels = pixels;
		Raster.width = width;
		Raster.height = height;
		clipTop = 0;
		clipLeft = 0;
		clipBottom = height;
		clipRight = width;
	}

	public static void drawHorizontalLine(int y, int color, int length, int x) {
		if (y < clipTop || y >= clipBottom) {
			return;
		}
		int from = Math.max(x, clipLeft);
		int to = Math.min(x + length, clipRight);
		for (int i = from; i < to; i++) {
			pixels[i + y * width] = color;
		}
	}
}
