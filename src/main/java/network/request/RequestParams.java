/*
 * Holds the URL, query parameters, headers and either a POST body or raw bytes for one request,
 * and builds the final URL. HttpRequestTask reads buildUrl, getHeaders and getBody, while
 * WebSocketTask reads getData and getMode.
 */
package network.request;

import android.text.TextUtils;

import okhttp3.RequestBody;

import java.util.Iterator;
import java.util.Map;

//网络请求需要的参数
public class RequestParams {

    private final String url;
    private final Map<String, String> headers;
    private final boolean webSocket;
    private byte[] data;
    /**
     * WebSocketTask sends an end message instead of the data when this is 1.
     */
    private int mode = 0;
    private Map<String, String> params;
    private RequestBody body;

    public RequestParams(String url, Map<String, String> httpParams,
                         Map<String, String> headers, boolean webSocket) {
        this.url = url;
        this.params = httpParams;
        this.headers = headers;
        System.currentTimeMillis();
        this.webSocket = webSocket;
    }


    /**
     * Joins entries as name=value with &, in map iteration order and without encoding; e.g. {a=1,
     * b=2} gives a=1&b=2. Returns null for a null or empty map.
     */
    private String buildQuery(Map<String, String> requestParams) {
        if (requestParams != null && !requestParams.isEmpty()) {
            StringBuilder queryString = new StringBuilder();
            boolean firstQueryElement = true;
            Iterator<Map.Entry<String, String>> currentIterator = requestParams.entrySet().iterator();
            while (true) {
                Map.Entry<String, String> next;
                do {
                    if (!currentIterator.hasNext()) {
                        return queryString.toString();
                    }
                    next = currentIterator.next();
                    if (!firstQueryElement) {
                        queryString.append("&");
                    }
                    String name = next.getKey();
                    String value = next.getValue();
                    firstQueryElement = false;
                    queryString.append(name);
                    queryString.append("=");
                    queryString.append(value);
                } while (firstQueryElement);

            }
        }
        return null;
    }

    /**
     * Writes into the map given to the constructor; ignored when that map is null.
     */
    public void putHeader(String key, String value) {
        if (headers != null) {
            headers.put(key, value);
        }
    }

    public String buildUrl() {
        String url = this.url;
        String query = buildQuery(this.params);
        if (!TextUtils.isEmpty(query)) {
            url = this.url + this.params.get("appid") + "?" + query;
        }
        return url.replace("+", "%2B");
    }

    public int getMode() {
        return mode;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public boolean isWebSocket() {
        return webSocket;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public RequestBody getBody() {
        return body;
    }

    public byte[] getData() {
        return data;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setBody(RequestBody body) {
        this.body = body;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setValue(double value) {
    }
}
