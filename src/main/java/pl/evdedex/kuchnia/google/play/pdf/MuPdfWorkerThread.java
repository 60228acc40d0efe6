/*
 * Looper-based thread that runs posted Runnables one at a time, in arrival order. The constructing
 * code passes a lock object and waits on it until isReady is true. In run, the thread prepares the
 * looper, creates the handler, flags readiness and notifies that lock before it starts looping.
 */
package pl.evdedex.kuchnia.google.play.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import pl.evdedex.kuchnia.google.play.debug.log.DpsLog;
import pl.evdedex.kuchnia.google.play.debug.log.DpsLogCategory;

public class MuPdfWorkerThread extends Thread {
    private Handler _handler       = null;
    private boolean _ready         = false;
    private Object  _readySignal   = null;

    public MuPdfWorkerThread(Object readySignal) {
        _readySignal = readySignal;
    }

    public synchronized boolean isReady() {
        return _ready;
    }

    public synchronized void post(Runnable runnable) {
        // A post made before run has created the handler is logged and the runnable is dropped.
        if (_handler == null) {
            DpsLog.e(DpsLogCategory.PDF, "MuPdfWorkerThread._handler is null"); //$NON-NLS-1$
        }
        else {
            Message msg = _handler.obtainMessage();
            // Message type 0 runs the posted callback
            msg.what = 0;
            msg.obj = runnable;
            _handler.sendMessage(msg);
        }
    }

    @Override
    public void run() {
        setName("MuPdfWorkerThread"); //$NON-NLS-1$
        Looper.prepare();

        // Create handler.

        _handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0:
                    Runnable callback = (Runnable) msg.obj;
                    callback.run();
                    break;
                }
            }
        };

        // Signal thread is ready.
        _ready = true;
        synchronized (_readySignal) {
            _readySignal.notify();
        }

        Looper.loop();
    }
}
