package com.adkit.view;

import android.graphics.Bitmap;

import com.adkit.data.FileCache;
import com.adkit.event.EventListener;
import com.adkit.event.UpdateEvent;
import com.core.common.CommonUtils;
import com.evlarex.widget.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A bitmap that may still be loading; listeners hear an UpdateEvent when it changes.
 */
public class ImageLoadable {
    private static final String RESOURCE_PREFIX = "res://";

    /**
     * volatile because the download thread writes it while other threads read it.
     */
    private volatile Bitmap bitmap = null;
    private final Notifier notifier = new Notifier();

    /**
     * Delivers update events to the listeners added to its image.
     */
    public static final class Notifier {
        /**
         * fire iterates a snapshot, so listeners can be added from other threads during a fire
         * without a ConcurrentModificationException.
         */
        private final CopyOnWriteArrayList<EventListener<UpdateEvent>> listeners =
                new CopyOnWriteArrayList<EventListener<UpdateEvent>>();

        private Notifier() {
            // created by ImageLoadable only
        }

        public void fire(Object source, UpdateEvent event) {
            for (EventListener<UpdateEvent> l : listeners) {
                l.onEvent(source, event);
            }
        }
    }

    /**
     * "res:///path" is read at once from the classpath resource "/path", and so is a url whose file
     * the FileCache already holds; any other url is downloaded through the FileCache on a
     * background thread, and the listeners are told once the bitmap is there.
     */
    public static ImageLoadable fromUrl(final String url) {
        final ImageLoadable image = new ImageLoadable();
        // A null url skips this branch and the cache lookup. The download thread then fails with
        // "No url to download" and the bitmap stays null.
        if (url != null && url.startsWith(RESOURCE_PREFIX)) {
            String path = url.substring(RESOURCE_PREFIX.length());
            InputStream in = ImageLoadable.class.getResourceAsStream(path);
            if (in == null) {
                Logger.warning("No resource " + path);
                // The image keeps a null bitmap, and its listeners are never told anything.
                return image;
            }
            try {
                image.bitmap = CommonUtils.decodeBitmap(in, -1, -1);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.error(e);
                }
            }
            return image;
        }
        // Every FileCache uses the same directory, so a new one per call still finds earlier
        // downloads.
        final FileCache cache = new FileCache();
        image.bitmap = url == null ? null : cache.getBitmap(url);
        // A cache hit fires no event, so callers should read getBitmap before waiting for
        // listeners.
        if (image.bitmap != null) {
            return image;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    cache.download(url);
                    Bitmap loaded = cache.getBitmap(url);
                    if (loaded == null) {
                        Logger.warning("Not an image: " + url);
                        return;
                    }
                    // The bitmap is set before the fire, so listeners read the new one. They run
                    // on this thread, not the main one.
                    image.bitmap = loaded;
                    // A listener added after this fire never hears about this bitmap.
                    image.getNotifier().fire(image, new UpdateEvent());
                } catch (IOException e) {
                    Logger.error(e);
                }
            }
        }, "evlarex-image").start();
        return image;
    }

    /**
     * The loaded bitmap, or null while loading or after a failure.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Adds a listener for update events; adding the same listener again has no effect.
     */
    public void addListener(EventListener<UpdateEvent> l) {
        notifier.listeners.addIfAbsent(l);
    }

    public Notifier getNotifier() {
        return notifier;
    }
}
