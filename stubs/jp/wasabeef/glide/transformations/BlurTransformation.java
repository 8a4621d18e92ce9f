// Stand-in for glide-transformations' BlurTransformation for Glide 3 (not served): scales the image down, then blurs it.
package jp.wasabeef.glide.transformations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import jp.wasabeef.glide.transformations.internal.FastBlur;

public class BlurTransformation implements Transformation<Bitmap> {
	private final BitmapPool bitmapPool;
	private final int radius;
	private final int sampling;

	public BlurTransformation(Context context, int radius, int sampling) {
		this.bitmapPool = Glide.get(context).getBitmapPool();
		this.radius = radius;
		this.sampling = Math.max(1, sampling);
	}

	/** The result is the source reduced by the sampling factor and blurred by the radius. */
	@Override
	public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
		Bitmap source = resource.get();
		int width = Math.max(1, source.getWidth() / sampling);
		int height = Math.max(1, source.getHeight() / sampling);

		Bitmap bitmap = bitmapPool.get(width, height, Bitmap.Config.ARGB_8888);
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(bitmap);
		canvas.scale(1 / (float) sampling, 1 / (float) sampling);
		Paint paint = new Paint();
		paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(source, 0, 0, paint);

		bitmap = FastBlur.blur(bitmap, radius, true);
		return BitmapResource.obtain(bitmap, bitmapPool);
	}

	@Override
	public String getId() {
		return "BlurTransformation(radius=" + radius + ", sampling=" + sampling + ")";
	}
}
