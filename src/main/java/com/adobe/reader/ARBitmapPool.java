/*
 * Every engine callback here, whether clear, a new document or a release, does the same thing: it
 * drains the one BitmapPool given at construction, which the app shares.
 */
package com.adobe.reader;

import pl.evdedex.kuchnia.google.play.image.BitmapPool;

/**
 * Lends the app's BitmapPool to the second PDF engine, and frees the pool's unused bitmaps when
 * the engine asks.
 */
public class ARBitmapPool {

    private final BitmapPool _bitmapPool;

    public ARBitmapPool(BitmapPool bitmapPool) {
        _bitmapPool = bitmapPool;
    }

    public void clear() {
        _bitmapPool.drain();
    }

    public void onNewPDFDocument() {
        _bitmapPool.drain();
    }

    public void releaseResource() {
        _bitmapPool.drain();
    }
}
