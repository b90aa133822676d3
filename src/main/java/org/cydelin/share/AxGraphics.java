package org.cydelin.share;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap and colour helpers.
 */
public class AxGraphics {
    private static final String TAG = AxGraphics.class.getSimpleName();

    private static final int THUMBNAIL_SIZE_DP = 96;
    private static final int CORNER_RADIUS_DP = 4;

    public static byte[] bitmapToByte(final Bitmap bitmap) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * A new bitmap of the drawable, the caller's own: a BitmapDrawable's bitmap is shared with
     * every view that draws the same resource, so it is copied.
     */
    public static Bitmap drawableToBitmap(final Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        }
        final int width = Math.max(1, drawable.getIntrinsicWidth());
        final int height = Math.max(1, drawable.getIntrinsicHeight());
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Decoding at the device's size
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * The power-of-two sample size that brings width x height within maxWidth x maxHeight.
     */
    private static int getSampleSize(final int width, final int height, final int maxWidth, final int maxHeight) {
        int sampleSize = 1;
        while (width / (sampleSize * 2) >= maxWidth || height / (sampleSize * 2) >= maxHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static Bitmap decode(final byte[] data, final int maxWidth, final int maxHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = getSampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static byte[] readAll(final InputStream is) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[16384];
        try {
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            AxDebug.error(TAG, "readAll " + e.getMessage());
            // no partial image: an empty array decodes to null, as any failed decode does
            return new byte[0];
        }
        return out.toByteArray();
    }

    /**
     * Decodes the image no larger than needed for the device screen.
     */
    public static Bitmap getBitmapUponDevicePixels(final byte[] data) {
        return decode(data, AxTools.getScreenWidth(), AxTools.getScreenHeight());
    }

    public static Bitmap getBitmapUponDevicePixels(final InputStream is) {
        return getBitmapUponDevicePixels(readAll(is));
    }

    public static Bitmap getBitmapUponDevicePixels(final int resId) {
        final Resources res = AxTools.getAppContext().getResources();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = getSampleSize(options.outWidth, options.outHeight,
                AxTools.getScreenWidth(), AxTools.getScreenHeight());
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Decodes the image no larger than needed for half the device screen.
     */
    public static Bitmap getBitmapUponHalfDevicePixels(final InputStream is) {
        return decode(readAll(is), AxTools.getScreenWidth() / 2, AxTools.getScreenHeight() / 2);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Transformations
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * The drawable resId painted in the colour colorResId (its shape keeps its alpha; a dark word
     * on it stays dark).
     */
    public static Bitmap getColorBitmap(final Resources res, final int resId, final int colorResId) {
        final Bitmap source = BitmapFactory.decodeResource(res, resId);
        final Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        final Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(res.getColor(colorResId, null), PorterDuff.Mode.MULTIPLY));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }

    public static Bitmap getGreyScale(final Bitmap bitmap) {
        final Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        final Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /**
     * A new bitmap of bitmap scaled to newWidth x newHeight. With keepRatio a size of -1 follows
     * from the other one, and otherwise the bitmap is fitted within both.
     */
    public static Bitmap getResizedBitmap(final Bitmap bitmap, final int newWidth, final int newHeight,
                                          final boolean keepRatio) {
        int width = newWidth;
        int height = newHeight;
        if (keepRatio) {
            final float ratio = bitmap.getWidth() / (float) bitmap.getHeight();
            if (width < 0) {
                width = Math.round(height * ratio);
            } else if (height < 0) {
                height = Math.round(width / ratio);
            } else if (width / (float) height > ratio) {
                width = Math.round(height * ratio);
            } else {
                height = Math.round(width / ratio);
            }
        }
        final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), true);
        // at the same size Android may hand back the source itself
        return (scaled != bitmap) ? scaled : bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * bitmap fitted within the thumbnail size, keeping its ratio.
     */
    public static Bitmap getThumbnail(final Bitmap bitmap) {
        final int size = AxTools.dp2px(THUMBNAIL_SIZE_DP);
        if (bitmap.getWidth() <= size && bitmap.getHeight() <= size) {
            return bitmap;
        }
        return getResizedBitmap(bitmap, size, size, true);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Colours
    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * An RGB value (no alpha byte, as in MyTool's tab colours) made opaque.
     */
    public static int rgbToArgb(final int rgb) {
        return 0xFF000000 | rgb;
    }

    /**
     * color moved towards white by factor (0 keeps it, 1 gives white).
     */
    public static int getColorLighter(final int color, final float factor) {
        final int red = (int) (Color.red(color) + (255 - Color.red(color)) * factor);
        final int green = (int) (Color.green(color) + (255 - Color.green(color)) * factor);
        final int blue = (int) (Color.blue(color) + (255 - Color.blue(color)) * factor);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    /**
     * A rounded shape filled with the RGB colour rgb.
     */
    public static GradientDrawable getGradientDrawable(final int rgb) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(rgbToArgb(rgb));
        drawable.setCornerRadius(AxTools.dp2px(CORNER_RADIUS_DP));
        return drawable;
    }

    /**
     * A rounded shape filled with the RGB colour rgb and outlined with strokeColor.
     */
    public static GradientDrawable getGradientDrawable(final int rgb, final int strokeColor, final int strokeWidth) {
        final GradientDrawable drawable = getGradientDrawable(rgb);
        drawable.setStroke(strokeWidth, strokeColor);
        return drawable;
    }
}
