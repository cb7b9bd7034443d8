package com.adkit.util;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.InputStream;

/**
 * Frames of a GIF, decoded by glide's StandardGifDecoder. Use: read(...), then repeatedly
 * getCurrentFrame(), advance() and wait getDelay() milliseconds.
 */
public class GifDecoder {
    /**
     * Glide asks this provider for every bitmap and array it needs.
     */
    private final StandardGifDecoder decoder = new StandardGifDecoder(new PlainBitmapProvider());
    // delay of the frame last returned by getCurrentFrame
    private int frameDelay = 0;

    /**
     * Supplies freshly allocated bitmaps and arrays; nothing is pooled.
     */
    private static final class PlainBitmapProvider
            implements com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider {

        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        /**
         * Glide hands back only its own working bitmap, never a frame given to the caller.
         */
        @Override
        public void release(Bitmap bitmap) {
            bitmap.recycle();
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
            // not pooled: the garbage collector frees the array
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
            // not pooled: the garbage collector frees the array
        }
    }

    /**
     * Reads the whole GIF (and closes the stream); returns glide's status, 0 when it is fine.
     */
    public int read(InputStream in, int contentLength) {
        return decoder.read(in, contentLength);
    }

    public int getFrameCount() {
        return decoder.getFrameCount();
    }

    /**
     * The frame at the current position; before the first advance that is frame 0. Null when
     * the GIF has no frames or cannot be decoded.
     */
    public Bitmap getCurrentFrame() {
        if (decoder.getFrameCount() <= 0) {
            return null;
        }
        // Glide's getNextFrame yields null while the index is below 0, so the first call moves
        // onto frame 0.
        if (decoder.getCurrentFrameIndex() < 0) {
            decoder.advance();
        }
        // Despite their names, getNextFrame and getNextDelay read the current index without moving
        // it. Only advance moves it.
        Bitmap frame = decoder.getNextFrame();
        // The delay is kept with the returned frame, so getDelay still matches that frame after
        // advance.
        frameDelay = decoder.getNextDelay();
        return frame;
    }

    /**
     * Moves to the next frame, wrapping after the last.
     */
    public void advance() {
        // A GIF with no frames is left where it is.
        if (decoder.getFrameCount() > 0) {
            decoder.advance();
        }
    }

    /**
     * How long in milliseconds the frame last returned by getCurrentFrame is shown.
     */
    public int getDelay() {
        return frameDelay;
    }
}
