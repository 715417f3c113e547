/*
 * Static helpers that move text and serialized objects to and from storage. Each one catches every
 * exception, prints its stack trace and reports failure as false or null instead of throwing. Text
 * is UTF-8 in both directions. The object pair writes and reads the same file name under the app's
 * private files directory, so a load only sees what a matching save wrote.
 */
package com.draberel.android_tools;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

public class FileTools {

    public static boolean saveTextFile(File file, String text) {
        // try-with-resources closes the stream even when the write fails. An existing file is
        // overwritten. A null text throws inside the try and so gives false.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it. Returns null on a read error.
     */
    public static String getStringFromInputStream(InputStream stream) {
        // Binding the caller's stream in the try header is what closes it, on success and on
        // failure alike.
        try (InputStream input = stream) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            // The bytes are gathered first and decoded once, so a multibyte character split across
            // two 8192-byte reads still decodes whole.
            return output.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Serializes the object into the app's private file. The object must be Serializable.
     */
    public static boolean saveObjectToInternalStorage(Context context, String fileName, Object object) {
        // MODE_PRIVATE replaces any earlier content of the file. An object that cannot be
        // serialized throws inside writeObject, and the method returns false.
        try (ObjectOutputStream stream = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            stream.writeObject(object);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when the file is missing or cannot be read back.
     */
    public static Object loadObjectFromInternalStorage(Context context, String fileName) {
        // The existence check returns null quietly for a file never saved, without a stack trace.
        // openFileInput reads from the same getFilesDir directory.
        if (!new File(context.getFilesDir(), fileName).exists()) {
            return null;
        }
        try (ObjectInputStream stream = new ObjectInputStream(context.openFileInput(fileName))) {
            // The caller casts the result. A stored class that no longer deserializes also ends in
            // null.
            return stream.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
