/*
 * Blurs a bitmap for Glide. The source is first resized to a target size while keeping its ratio,
 * then drawn at 1/sampling scale into a pooled or new ARGB_8888 bitmap, then blurred by
 * RenderScript where available or by FastBlur otherwise. Every constructor funnels into the
 * six-argument one, which fills in the shared Glide pool, a radius of 25, sampling of 1 and a 0 by
 * 0 target as needed. Parameters are fixed after construction and also make up the cache id.
 */
package com.belmerel.meet.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.renderscript.RSRuntimeException;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.belmerel.meet.CUtil;

import jp.wasabeef.glide.transformations.internal.FastBlur;
import jp.wasabeef.glide.transformations.internal.RSBlur;

import junit.framework.Assert;

/*
	A Glide transformation for applying a blur filter to an image. This particular implementation
	implements the ability to down sample and resize the image prior to blurring taking effect.
 */
public class CBlurTransformation implements Transformation<Bitmap> {

    /**
     * Source of reusable bitmaps for the down-sampled canvas, also handed to the returned
     * resource.
     */
    private BitmapPool bitmapPool;

    private Context context;
    private int radius = 0;
    private int sampling = 1;

    private int targetWidth = 0;
    private int targetHeight = 0;

    private static int MAX_RADIUS = 25;
    private static int DEFAULT_DOWN_SAMPLING = 1;

    public CBlurTransformation(Context context) {
        this(context, Glide.get(context).getBitmapPool(), MAX_RADIUS, DEFAULT_DOWN_SAMPLING);
    }

    public CBlurTransformation(Context context, BitmapPool bitmapPool) {
        this(context, bitmapPool, MAX_RADIUS, DEFAULT_DOWN_SAMPLING);
    }

    public CBlurTransformation(Context context, BitmapPool bitmapPool, int radius) {
        this(context, bitmapPool, radius, DEFAULT_DOWN_SAMPLING);
    }

    public CBlurTransformation(Context context, int radius) {
        this(context, Glide.get(context).getBitmapPool(), radius, DEFAULT_DOWN_SAMPLING);
    }

    public CBlurTransformation(Context context, int radius, int sampling) {
        this(context, Glide.get(context).getBitmapPool(), radius, sampling);
    }

    public CBlurTransformation(Context context, BitmapPool bitmapPool, int radius, int sampling) {
        this(context, bitmapPool, radius, sampling, 0, 0);
    }

    public CBlurTransformation(Context context, int radius, int sampling, int targetWidth, int targetHeight) {
        this(context, Glide.get(context).getBitmapPool(), radius, sampling, targetWidth, targetHeight);
    }

    public CBlurTransformation(Context context, BitmapPool bitmapPool, int radius, int sampling, int targetWidth, int targetHeight) {
        Assert.assertNotNull(context);
        Assert.assertNotNull(bitmapPool);

        // Keeps the application context instead of the one passed in, so an activity given to the
        // constructor is not held by this object.
        this.context = context.getApplicationContext();
        this.bitmapPool = bitmapPool;
        this.radius = radius;
        this.sampling = sampling;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }


    @Override
    public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
        Assert.assertNotNull(resource);
        Bitmap source = resource.get();
        Assert.assertNotNull(source);

        Bitmap newSource = source;

        // resize the incoming bitmap when it differs from the target size
        if (targetWidth != source.getWidth() || targetHeight != source.getHeight()) {
            newSource = CUtil.resizeWithPreservedRatio(source, targetWidth, targetHeight);
        }

        int width = newSource.getWidth();
        int height = newSource.getHeight();

        // Down sampling uses integer division: a 400x300 bitmap with sampling 4 gives a 100x75
        // canvas, which the blur then works on at lower cost.
        int scaledWidth = width / sampling;
        int scaledHeight = height / sampling;

        Bitmap bitmap = bitmapPool.get(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Scaling the canvas by 1/sampling lets drawBitmap shrink the full-size image into the
        // smaller bitmap, and FILTER_BITMAP_FLAG smooths that shrink.
        canvas.scale(1 / (float)sampling, 1 / (float)sampling);
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(newSource, 0, 0, paint);

        // Only a bitmap produced by the resize is recycled; the original source belongs to the
        // incoming resource and must stay usable.
        if (source!=newSource) {
            // bitmap is copied to the canvas, and not needed anymore
            newSource.recycle();
        }

        // and we are ready to blur it finally
        if (Build.VERSION.SDK_INT >= 17) {
            // RenderScript blur needs API 17 or later; if it throws at runtime, the software
            // FastBlur is run on the same bitmap instead.
            try {
                bitmap = RSBlur.blur(context, bitmap, radius);
            } catch (RSRuntimeException e) {
                bitmap = FastBlur.blur(bitmap, radius, true);
            }
        } else {
            bitmap = FastBlur.blur(bitmap, radius, true);
        }

        return BitmapResource.obtain(bitmap, bitmapPool);
    }

    @Override
    public String getId() {
        // Glide keys cached results by this id, so every parameter that changes the output is
        // included, and two instances with equal settings share cache entries.
        return "CBlurTransformation(radius=" + radius + ", sampling=" + sampling
                + ", targetWidth=" + targetWidth + ", targetHeight=" + targetHeight + ")";
    }

}
