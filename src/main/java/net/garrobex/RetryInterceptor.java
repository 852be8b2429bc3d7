/*
 * Retries an HTTP call through OkHttp's interceptor chain while the response is not 2xx, up to
 * maxRetries extra attempts.
 */
package net.garrobex;

import app.log.LogUtil;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;

public class RetryInterceptor implements Interceptor {

    private static final Logger LOG = LoggerFactory.getLogger(RetryInterceptor.class);

    /**
     * 最大重试次数
     */
    public int maxRetries;

    public RetryInterceptor(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();
        Response response;
        int retryCount = 0;
        LogUtil.warn(LOG, "myRetryNum=" + retryCount);
        response = chain.proceed(request);
        // With maxRetries = 1, a 503 followed by a 200 returns the 200, and two 503s return the
        // second. An IOException from proceed is thrown at once, without a retry.
        while (!response.isSuccessful() && retryCount < maxRetries) {
            retryCount++;
            LogUtil.warn(LOG, "myRetryNum=" + retryCount);
            // retry the request; OkHttp sends no new request while the last response is open
            response.close();
            response = chain.proceed(request);
        }
        return response;
    }

}
