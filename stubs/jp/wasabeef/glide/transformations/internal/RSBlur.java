// Stand-in for glide-transformations' RSBlur (no Glide 3 version served): hands on to the Java blur instead of RenderScript.
package jp.wasabeef.glide.transformations.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.RSRuntimeException;

public final class RSBlur {

	private RSBlur() { }

	/** Blurs the bitmap in place, as the RenderScript version does. */
	public static Bitmap blur(Context context, Bitmap bitmap, int radius) throws RSRuntimeException {
		return FastBlur.blur(bitmap, radius, true);
	}
}
