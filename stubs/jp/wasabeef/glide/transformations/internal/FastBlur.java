// Stand-in for glide-transformations' FastBlur (no Glide 3 version served): a blur of the bitmap in plain Java.
package jp.wasabeef.glide.transformations.internal;

import android.graphics.Bitmap;

public final class FastBlur {

	private FastBlur() { }

	/**
	 * Blurs with two box passes of half the radius in each direction, which together weigh the
	 * neighbours like a triangle of the given radius. Works on the bitmap itself when it may be
	 * reused and is mutable, else on a copy. A radius below 1 leaves the image as it is.
	 */
	public static Bitmap blur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
		Bitmap bitmap;
		if (canReuseInBitmap && sentBitmap.isMutable()) {
			bitmap = sentBitmap;
		} else {
			bitmap = sentBitmap.copy(sentBitmap.getConfig() != null ? sentBitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
		}
		if (radius < 1) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		int[] buffer = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		int boxRadius = Math.max(1, (radius + 1) / 2);
		for (int pass = 0; pass < 2; pass++) {
			boxBlur(pixels, buffer, w, h, boxRadius, true);
			boxBlur(buffer, pixels, w, h, boxRadius, false);
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	// Averages each pixel with its neighbours within r along rows (horizontal) or columns,
	// repeating the edge pixels beyond the border.
	private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
		int lines = horizontal ? h : w;
		int length = horizontal ? w : h;
		int step = horizontal ? 1 : w;
		int window = 2 * r + 1;
		for (int line = 0; line < lines; line++) {
			int start = horizontal ? line * w : line;
			int a = 0;
			int red = 0;
			int g = 0;
			int b = 0;
			for (int i = -r; i <= r; i++) {
				int p = in[start + clamp(i, length) * step];
				a += p >>> 24;
				red += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int i = 0; i < length; i++) {
				out[start + i * step] = ((a / window) << 24) | ((red / window) << 16) | ((g / window) << 8) | (b / window);
				int leaving = in[start + clamp(i - r, length) * step];
				int entering = in[start + clamp(i + r + 1, length) * step];
				a += (entering >>> 24) - (leaving >>> 24);
				red += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
				g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
				b += (entering & 0xff) - (leaving & 0xff);
			}
		}
	}

	private static int clamp(int i, int length) {
		return i < 0 ? 0 : (i >= length ? length - 1 : i);
	}
}
