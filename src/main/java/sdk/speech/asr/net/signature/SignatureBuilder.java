package sdk.speech.asr.net.signature;

import java.util.Map;
import java.util.TreeMap;

/**
 * The text a slice request is signed over: its query parameters sorted by name, joined as
 * name=value with '&', unencoded, the way RequestParams puts them in the URL.
 */
public class SignatureBuilder {

    public static String build(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        // A TreeMap copy gives name order for any map type. Values stay unencoded, so the text
        // matches the query exactly.
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return builder.toString();
    }
}
