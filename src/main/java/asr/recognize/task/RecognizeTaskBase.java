package asr.recognize.task;

import net.garrobex.TaskListener;

/**
 * A recognition task run once on an executor. requestId holds the id of the request the task
 * serves; clients find the task by it.
 */
public abstract class RecognizeTaskBase implements Runnable {

    /**
     * Not final and 0 until assigned; set it before a client looks the task up.
     */
    protected int requestId;

    protected final TaskListener<TaskState> taskListener;

    protected RecognizeTaskBase(TaskListener<TaskState> taskListener) {
        this.taskListener = taskListener;
    }
}
