/*
 * Common contract for request tasks: attach a listener, start running, and cancel.
 */
package network.request;

import app.request.ErrorInfo;
import net.gardanex.NetworkException;

//网络请求任务
public interface NetworkTask<T extends ErrorInfo> {

    void setListener(TaskListener listener);

    <T> T start() throws NetworkException;

    boolean cancel();

}
