package com.adkit.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.base.util.AdUtils;
import com.core.util.IoUtils;
import com.evlarex.widget.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloaded files kept under java.io.tmpdir/ads, each named by the MD5 of its url.
 */
public class FileCache {
    /**
     * The limit applies to connecting and to each read separately, 30 s each.
     */
    private static final int TIMEOUT_MS = 30 * 1000;

    private final File dir;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public FileCache() {
        // The directory is not created here; download creates it when it first needs it.
        this.dir = new File(System.getProperty("java.io.tmpdir"), "ads");
    }

    /**
     * The cache file of the url, whether or not it has been downloaded yet.
     */
    public File getFile(String url) {
        // The same url always maps to the same 32-hex-char name. A null url gives a null child
        // name, which File rejects with a NullPointerException.
        return new File(dir, AdUtils.digest(url));
    }

    /**
     * The decoded cached file of the url, or null when it is not cached (or not an image).
     */
    public Bitmap getBitmap(String url) {
        File file = getFile(url);
        if (!file.isFile()) {
            return null;
        }
        // decodeFile gives null when the file is not a decodable image.
        return BitmapFactory.decodeFile(file.getPath());
    }

    /**
     * Downloads the image off the main thread, then sets it on the view on the main thread.
     */
    public void display(final String url, final ImageView view) {
        // A new thread is started on every call, even when several calls use the same url.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(url);
                    final Bitmap bitmap = getBitmap(url);
                    if (bitmap == null) {
                        Logger.warning("Not an image: " + url);
                        return;
                    }
                    // ImageView may only be touched on the main thread, hence the post.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bitmap);
                        }
                    });
                } catch (IOException e) {
                    // On failure the view keeps whatever image it already had.
                    Logger.error(e);
                }
            }
        }, "evlarex-image").start();
    }

    /**
     * The cached file of the url, downloaded first when missing. The download goes to a temp
     * file that is renamed once complete, so a cache file is never partial.
     */
    public File download(String url) throws IOException {
        if (url == null) {
            throw new IOException("No url to download");
        }
        File file = getFile(url);
        // A cached file is returned as it is, with no network request.
        if (file.isFile()) {
            return file;
        }
        // mkdirs can fail because another thread just created the directory, so isDirectory is
        // checked again before giving up.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Cannot create " + dir);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        File temp = null;
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            // The temp file is created in the cache directory itself, so the rename stays within
            // one file system.
            temp = File.createTempFile(file.getName(), ".tmp", dir);
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(temp);
                try {
                    IoUtils.copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // The rename can fail because a parallel download of the same url already produced the
            // file. That file is accepted.
            if (!temp.renameTo(file) && !file.isFile()) {
                throw new IOException("Cannot move " + temp + " to " + file);
            }
            return file;
        } finally {
            // This runs on every path. After a successful rename the temp file no longer exists,
            // so nothing is deleted.
            if (temp != null && temp.exists()) {
                temp.delete();
            }
            connection.disconnect();
        }
    }
}
