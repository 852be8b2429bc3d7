/*
 * Receives the rows a query read, or a message on failure.
 */
package m.xz.universal.db;

import java.util.List;

public interface DbQueryListener {
    void onSuccess(List data);

    void onMessage(String message);
}
