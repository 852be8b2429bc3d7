/*
 * Callbacks for the four outcomes of a task, each receiving its state.
 */
package net.garrobex;

import asr.recognize.task.TaskState;

public interface TaskListener<T extends TaskState> {

    void onStart(T state);

    void onSuccess(T state);

    void onError(T state);

    void onStop(T state);
}
