/*
 * Paints a bitmap into its bounds as a rounded rectangle, with a clamped BitmapShader so the
 * bitmap itself is the fill. The corner radius starts at zero, which gives square corners, until
 * setCornerRadius changes it. toBitmap draws the drawable onto a fresh ARGB_8888 canvas the size
 * of the source.
 */
package ru.melsania.newark.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap with rounded corners. toBitmap gives the rounded picture as a new bitmap of the
 * source's size, for places that take a Bitmap (notifications, widget rows).
 */
public class RoundedDrawable extends Drawable {
    private final Bitmap bitmap;
    private final Paint paint;
    private float cornerRadius;

    public RoundedDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader has no matrix, so the bitmap is not scaled to the bounds, and CLAMP repeats
        // its edge pixels where the bounds reach past it.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        invalidateSelf();
    }

    public Bitmap toBitmap() {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // toBitmap also leaves the drawable's bounds at the bitmap's size, so a caller that shows
        // it elsewhere gets these bounds.
        setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        draw(canvas);
        return result;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(new RectF(getBounds()), cornerRadius, cornerRadius, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the cut-off corners stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
