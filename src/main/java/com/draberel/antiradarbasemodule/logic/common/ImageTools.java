package com.draberel.antiradarbasemodule.logic.common;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

public class ImageTools {

    /**
     * Returns the drawable (mutated, so other users of the resource are not affected) drawn in
     * shades of grey.
     */
    public static Drawable convertDrawableToGrayScale(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        Drawable result = drawable.mutate();
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        result.setColorFilter(new ColorMatrixColorFilter(matrix));
        return result;
    }

    /**
     * The first frame of the video file, or null when the file has none.
     */
    public static Bitmap retriveVideoFrameFromVideo(String videoPath) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            return retriever.getFrameAtTime();
        } finally {
            retriever.release();
        }
    }
}
