/*
 * Reports uncaught exceptions to one listener and keeps a stored set of crash signatures that
 * decides which crashes are already known. Constructing a manager puts its ExceptionHandler in
 * front of the current default handler, unless one is already installed. The handler reports
 * through CrashManager.this and then passes the crash on to the handler it replaced. The signature
 * set is loaded lazily from storage under lock on first use, and addSignatures grows it and saves
 * it back.
 */
package com.jalvibex.library.crash;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.util.CollectionUtils;

import java.util.ArrayList;

public class CrashManager {

    public interface CrashListener {
        void onCrash(CrashInfo info);
    }

    private static final String TAG = CrashManager.class.getSimpleName();

    private final Object lock = new Object();

    private CrashListener listener;
    private CrashSignatures signatures;
    private ExceptionHandler defaultHandler;

    public CrashManager() {
        // The handler is built before the check below, so it captures whatever default handler
        // exists now as the one to pass crashes on to.
        defaultHandler = new ExceptionHandler();
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        }
    }

    public void setListener(CrashListener listener) {
        this.listener = listener;
    }

    /**
     * The lock keeps a crash and a concurrent addSignatures from both loading the set; the field
     * is read after the lock is released.
     */
    private CrashSignatures getSignatures() {
        synchronized (lock) {
            ensureSignaturesLoaded();
        }
        return signatures;
    }

    public void addSignatures(ArrayList<String> signatures) {

        if (!CollectionUtils.isEmpty(signatures)) {
            synchronized (lock) {
                ensureSignaturesLoaded();
                // The whole set is saved after each addition, so a later load from storage
                // includes these signatures.
                this.signatures.signatures.addAll(signatures);
                JalvibexCore.getInstance().getStorage().saveCrashSignatures(this.signatures);
            }
        }
    }

    /**
     * Falls back to an empty set when storage returns null, so callers can use signatures after
     * this returns; both callers hold lock.
     */
    private void ensureSignaturesLoaded() {
        if (signatures == null) {
            signatures = JalvibexCore.getInstance().getStorage().loadCrashSignatures();
            if (signatures == null) {
                signatures = new CrashSignatures();
            }
        }
    }

    /**
     * Sends a throwable through the same reporting path; with passOn false the previous handler is
     * not called.
     */
    public void dispatchUncaught(Thread t, Throwable e, boolean passOn) {
        defaultHandler.handleException(t, e, passOn);
    }

    private class ExceptionHandler implements Thread.UncaughtExceptionHandler {

        private Thread.UncaughtExceptionHandler previousHandler;

        public ExceptionHandler() {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            // A second manager's handler is not installed; it passes crashes on past the first
            // one's, which would report them again.
            if (previousHandler instanceof ExceptionHandler) {
                previousHandler = ((ExceptionHandler) previousHandler).previousHandler;
            }
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            handleException(t, e, true);
        }

        public void handleException(Thread t, Throwable e, boolean passOn) {

            if (listener != null) {
                CrashInfo info = new CrashInfo(t, e, false);

                CrashSignatures signatures = CrashManager.this.getSignatures();
                // containsAll returns true for an empty info.signatures, so a crash with no
                // signatures is not reported; a single signature missing from the stored set is
                // enough to report it.
                if (!signatures.signatures.containsAll(info.signatures)) {
                    info.timestamp = System.currentTimeMillis();
                    listener.onCrash(info);
                }
            }

            // passOn is true on the thread-death path, where the crash is also handed to the
            // previous handler. dispatchUncaught with false only reports it.
            if (passOn) {
                previousHandler.uncaughtException(t, e);
            }
        }
    }
}
