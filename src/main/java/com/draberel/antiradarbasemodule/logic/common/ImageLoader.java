/*
 * Serves an image from a cache file when that file decodes; otherwise it downloads the image with
 * HttpRequest, decodes the bytes and writes them to the same file for the next call. The cache
 * read and decode run on the calling thread, while the download is asynchronous. Both paths end in
 * deliver, which posts the result to the main looper.
 */
package com.draberel.antiradarbasemodule.logic.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.draberel.android_tools.http.HttpRequest;
import com.draberel.android_tools.http.HttpResponse;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Loads images by URL and keeps them in the app's cache folder under the given file name. The
 * handler is called on the main thread, with null when the image could not be loaded.
 */
public class ImageLoader {

    public interface LoadHandler {
        void didLoadImage(Bitmap image);
    }

    private Context context;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        this.context = context;
    }

    public void downloadImage(String url, LoadHandler handler) {
        // The default cache name comes from the URL's hash: a hash of 255 gives "image_ff", and
        // two URLs with equal hashes share one file.
        downloadImage(url, "image_" + Integer.toHexString(url.hashCode()), handler);
    }

    public void downloadImage(String url, String cacheFileName, final LoadHandler handler) {
        final File file = new File(context.getCacheDir(), cacheFileName);
        if (file.exists()) {
            // A file that does not decode falls through to a fresh download instead of delivering
            // null.
            Bitmap image = BitmapFactory.decodeFile(file.getPath());
            if (image != null) {
                deliver(handler, image);
                return;
            }
        }

        HttpRequest request = new HttpRequest(url, new HttpExceptionLogger());
        request.sendAsynchronously(new HttpRequest.HttpResponseHandler() {
            @Override
            public void onResponseDidReceive(HttpResponse response) {
                byte[] data = response.getData();
                Bitmap image = null;
                if (data != null && data.length > 0) {
                    image = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
                // Only bytes that decoded are written, so a failed response leaves no cache file;
                // a write error is logged and the image is still delivered.
                if (image != null) {
                    try (FileOutputStream stream = new FileOutputStream(file)) {
                        stream.write(data);
                    } catch (Exception e) {
                        LogWriter.logException(e);
                    }
                }
                deliver(handler, image);
            }
        });
    }

    private void deliver(final LoadHandler handler, final Bitmap image) {
        // With no handler, the download still fills the cache.
        if (handler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.didLoadImage(image);
            }
        });
    }
}
