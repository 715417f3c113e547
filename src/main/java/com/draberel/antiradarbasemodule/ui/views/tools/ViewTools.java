/*
 * Static helpers that render views into ARGB_8888 bitmaps, load mutable bitmaps from drawable
 * resources and draw one bitmap onto another's top-right corner.
 */
package com.draberel.antiradarbasemodule.ui.views.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

public class ViewTools {

    public static Bitmap convertViewToBitmap(View v) {
        // UNSPECIFIED specs let the view choose its own size; a view that measures to zero width
        // or height makes createBitmap throw.
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        Bitmap bitmap = Bitmap.createBitmap(v.getMeasuredWidth(),
                v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.draw(canvas);
        return bitmap;
    }

    public static Bitmap convertViewToBitmap(View v, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Skips measuring and lays the view out at the given size before drawing it.
        v.layout(0, 0, width, height);
        v.draw(canvas);
        return bitmap;
    }

    public static Bitmap bitmapFromDrawableResource(Context context, int drawableId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bitmap is mutable so it can back a Canvas, as drawSmallImageOnTopRight needs.
        options.inMutable = true;
        return BitmapFactory.decodeResource(context.getResources(), drawableId, options);
    }

    public static void drawSmallImageOnTopRight(Bitmap source, Bitmap bitmap) {
        Canvas canvas = new Canvas(source);
        // Draws onto source in place: a 100-pixel-wide source and a 20-pixel-wide overlay put the
        // overlay at x 80, y 0.
        canvas.drawBitmap(bitmap, source.getWidth() - bitmap.getWidth(), 0, null);
    }
}
