package net.garrobex.callback;

import app.request.RecognizeRequest;

/**
 * How a recognition task tells its client that it started, stopped, succeeded or failed. The
 * boolean is true when the task ended with it (a flow timeout).
 */
public interface TaskCallback {

    void onStart(RecognizeRequest request, boolean isFinished);

    void onSuccess(RecognizeRequest request);

    /**
     * Carries no cause; the request tells which recognition failed.
     */
    void onError(RecognizeRequest request);

    void onStop(RecognizeRequest request, boolean isFinished);
}
