package asr.recognize.task;

/**
 * The state a recognition task reports to its TaskListener.
 */
public class TaskState {
}
