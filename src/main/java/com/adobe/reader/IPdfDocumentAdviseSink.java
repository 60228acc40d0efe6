/*
 * One callback that carries the render status, page number, bitmap and crop box of a finished
 * patch.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Hears when a PDF engine has rendered a requested page patch.
 */
public interface IPdfDocumentAdviseSink {
    void onPageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox);
}
