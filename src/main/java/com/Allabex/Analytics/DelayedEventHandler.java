/*
 * Debounces a callback: each report() cancels any pending run and schedules a new one delayMillis
 * later, so only the last call in a burst fires. The callback is read only when the runnable runs,
 * so calling updateEvent before then changes what a pending report executes.
 */
package com.Allabex.Analytics;

import android.os.Handler;

public final class DelayedEventHandler {
    private final long delayMillis;
    private ReportEventCallback eventToReport;
    private final Handler handler;
    private ReportEventRunnable reportRunnable;

    final class ReportEventRunnable implements Runnable {
        @Override
        public final void run() {
            DelayedEventHandler.this.eventToReport.run();
        }
    }

    public interface ReportEventCallback {
        void run();
    }

    public DelayedEventHandler(long delayMillis, ReportEventCallback eventToReport) {
        this.delayMillis = delayMillis;
        this.eventToReport = eventToReport;
        // The no-argument Handler binds to the constructing thread's Looper, so the callback runs
        // on that thread.
        handler = new Handler();
    }

    public final void report() {
        // Cancelling first means two calls 300 ms apart with a 1000 ms delay give one run, 1000 ms
        // after the second call.
        this.cancel();
        if (reportRunnable == null)
            this.reportRunnable = new ReportEventRunnable();

        handler.postDelayed((Runnable) this.reportRunnable, this.delayMillis);
    }

    public final void cancel() {
        if (this.reportRunnable != null) {
            handler.removeCallbacks((Runnable) this.reportRunnable);
            this.reportRunnable = null;
        }
    }

    public final void updateEvent(ReportEventCallback updatedEventReport) {
        eventToReport = updatedEventReport;
    }
}
