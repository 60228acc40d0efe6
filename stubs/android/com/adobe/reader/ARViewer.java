/*
 * Stand-in for the second PDF engine's viewer: it runs the engine's work on one worker thread.
 * The engine itself is not here (JNIInitializer never loads it), so this is only reached if it is.
 */
package com.adobe.reader;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.evdedex.kuchnia.google.play.pdf.PdfLibrary;

public class ARViewer {

    private final ExecutorService _worker = Executors.newSingleThreadExecutor();

    public ARViewer(Context context, PdfLibrary library) {
    }

    public void postToWorkerThread(Runnable runnable) {
        _worker.execute(runnable);
    }

    public void trimCache(ARDocViewManager docViewManager) {
    }
}
