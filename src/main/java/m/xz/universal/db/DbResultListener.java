/*
 * Receives an insert or delete success message, or a failure message.
 */
package m.xz.universal.db;

public interface DbResultListener {
    void onSuccess(String message);

    void onMessage(String message);
}
