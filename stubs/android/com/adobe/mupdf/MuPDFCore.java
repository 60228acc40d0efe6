/*
 * Stand-in for the MuPDF engine's Android binding: it opens the PDF file, counts its pages and
 * draws a patch of a page at a given scale into a bitmap, handing the work to Apache PDFBox.
 */
package com.adobe.mupdf;

import android.content.Context;
import android.graphics.Bitmap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.File;

public class MuPDFCore {

    private PDDocument _document;
    private PDFRenderer _renderer;

    public MuPDFCore(Context context, String filePath) throws Exception {
        _document = PDDocument.load(new File(filePath));
        _renderer = new PDFRenderer(_document);
    }

    public synchronized int countPages() {
        return _document.getNumberOfPages();
    }

    /**
     * Draws the part (patchX, patchY, patchW, patchH) of the page, scaled to pageW x pageH, into
     * the top left of target.
     */
    public synchronized void drawPage(Bitmap target, int page, int pageW, int pageH, int patchX, int patchY, int patchW,
                                      int patchH, boolean isOverlay) {
        PDRectangle box = _document.getPage(page).getCropBox();
        float scale = pageW / box.getWidth();
        BufferedImage image;
        try {
            image = _renderer.renderImage(page, scale);
        } catch (java.io.IOException e) {
            // The page cannot be drawn; the target keeps what it had.
            return;
        }
        int width = Math.min(patchW, Math.min(target.getWidth(), image.getWidth() - patchX));
        int height = Math.min(patchH, Math.min(target.getHeight(), image.getHeight() - patchY));
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] pixels = image.getRGB(patchX, patchY, width, height, null, 0, width);
        target.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public synchronized void onDestroy() {
        try {
            _document.close();
        } catch (java.io.IOException e) {
            // Nothing more to free.
        }
        _document = null;
        _renderer = null;
    }
}
