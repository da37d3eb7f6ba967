/*
 * Static file helpers for font loading: reserve a fresh empty file in the app cache, fill it from
 * a stream or a raw resource, and memory-map a file opened through a content URI. The typeface
 * base class calls createTempFontFile first, then one of the copy methods, and deletes the file
 * itself afterwards.
 */
package app.font.compat;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.StrictMode;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class TypefaceCompatUtil {

    public static boolean writeResourceToFile(File file,
                                              Resources resources,
                                              int id) {
        // If openRawResource throws, in stays null and the exception propagates to the caller
        // instead of the method returning false.
        InputStream in = null;
        try {
            in = resources.openRawResource(id);
            return copyStreamToFile(file, in);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore close failures
                }
            }
        }
    }

    public static boolean copyStreamToFile(File file, InputStream in) {
        // Relaxes StrictMode so the write may run on the calling thread, including the main one;
        // the finally block restores the previous policy on every path.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];
            int readLen = 0;
            // read returns -1 at end of stream; only readLen bytes are written because a read may
            // fill the buffer only partly.
            while ((readLen = in.read(buffer)) != -1) {
                out.write(buffer, 0, readLen);
            }
            return true;
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil",
                    "Error copying resource contents to temp file: " + e.getMessage());
            // A partly written file may remain; deleting it is left to the caller.
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore close failures
                }
            }
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public static File createTempFontFile(Context context) {
        final File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        // Process and thread ids keep names from colliding across threads. For example, pid 1234
        // and tid 5678 give .font1234-5678-0 up to .font1234-5678-99, and createNewFile only
        // succeeds for a name that did not exist.
        final String prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-";
        for (int i = 0; i < 100; i++) {
            final File file = new File(cacheDir, prefix + i);
            try {
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException e) {
                // try the next name
            }
        }
        return null;
    }

    public static ByteBuffer mapFontFile(Context context,
                                         CancellationSignal cancellationSignal, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r", cancellationSignal)) {
            if (pfd == null) {
                return null;
            }
            try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
                FileChannel channel = in.getChannel();
                final long size = channel.size();
                // Maps the whole file read-only; the mapping stays valid after the try blocks
                // close the stream and descriptor.
                return channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
            }
        } catch (IOException e) {
            return null;
        }
    }
}
