/*
 * Bitmap helpers for sampled decoding from bytes, reading image dimensions without decoding
 * pixels, choosing a power-of-two sample size, and making a center-cropped circular copy of a
 * bitmap. The methods share no state. The minimum side from getImageMinSide and a target size can
 * go through calculateInSampleSize to get a value for decodeSampledBitmap.
 */
package com.pririvan.clocall.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class BitmapUtil {

    private BitmapUtil() { }

    public static Bitmap decodeSampledBitmap(byte[] pic, int sampleSize) {
        BitmapFactory.Options options = null;
        // Sizes of 1 or less leave options null, so the image decodes at full size; pic must not
        // be null because its length is read.
        if (sampleSize > 1) {
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
        }
        return BitmapFactory.decodeByteArray(pic, 0, pic.length, options);
    }

    public static Bitmap toRoundBitmap(Bitmap bitmap, int dstWidth, int dstHeight) {
        if (bitmap == null) {
            return null;
        }

        Bitmap.Config config = bitmap.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }

        Bitmap output = Bitmap.createBitmap(dstWidth, dstHeight, config);

        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        canvas.drawARGB(0, 0, 0, 0);
        paint.setAntiAlias(true);
        final RectF rectF = new RectF(0, 0, dstWidth, dstHeight);
        // The opaque oval is drawn first; with SRC_IN the bitmap then shows only where the oval
        // is, leaving the corners transparent.
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Center crop: the largest source rectangle with the destination's aspect ratio. For
        // 400x200 into 100x100, scale is 2, both half sizes are 100, and the source rectangle is
        // (100, 0, 300, 200).
        float scale = Math.min((float)width / dstWidth, (float)height / dstHeight);
        int newDstWidth = (int)(dstWidth * scale / 2);
        int newDstHeight = (int)(dstHeight * scale / 2);
        int hw = width / 2;
        int hh = height / 2;
        final Rect srcRect = new Rect(
                hw - newDstWidth, hh - newDstHeight, hw + newDstWidth, hh + newDstHeight);
        canvas.drawBitmap(bitmap, srcRect, rectF, paint);

        return output;
    }

    public static int calculateInSampleSize(int origin, int target) {
        if (target < 1 || origin < 1) {
            return 1;
        }
        int sample = 1;
        // Halves while half the origin is still at least 80% of the target, so the result is a
        // power of two. For 1000 and 200, 500 and 250 pass but 125 does not, giving 4.
        while (origin >> 1 >= target * 0.8F) {
            sample <<= 1;
            origin >>= 1;
        }
        return sample;
    }

    public static int getImageMinSide(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only bounds are decoded, so no pixel memory is allocated and the call itself returns no
        // bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return Math.min(options.outWidth, options.outHeight);
    }

}
