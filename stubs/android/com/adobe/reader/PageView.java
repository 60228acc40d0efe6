/*
 * Stand-in for the second PDF engine's page view. The engine is not here (JNIInitializer never
 * loads it): a document opened through it reports every page request as failed.
 */
package com.adobe.reader;

import pl.evdedex.kuchnia.google.play.pdf.PdfPageBitmapRequest;
import pl.evdedex.kuchnia.google.play.pdf.TetraPdfDocument;

public class PageView {

    private static final int STATUS_FAILED = 1;

    private final TetraPdfDocument _document;

    public PageView(TetraPdfDocument document) {
        _document = document;
    }

    public void openDocument(PdfPageBitmapRequest request) {
        _document.onOpened();
    }

    public void getPageBitmap(PdfPageBitmapRequest request) {
        _document.onPageBitmapReady(STATUS_FAILED, request.pageNum, null, null);
    }

    public void cancelGetPageBitmap() {
    }

    public void closeDocument() {
    }
}
