// Stand-in: the web translation API (GET q, from, to, appid, salt, sign = MD5(appid + q + salt +
// key); reply trans_result[] of src/dst, one per line of q). It translates word by word with the
// glossary that ML Kit's stand-in shares (glossary.Glossary).
package localserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import glossary.Glossary;

public final class TranslationApi {
    /** The one account the service knows: the app's (TranslateUtils). */
    static final String APP_ID = "YOUR_APP_ID";
    static final String SECRET_KEY = "YOUR_SECRET_KEY";
    static final String PATH = "/api/trans/vip/translate";

    private TranslationApi() {
    }

    static void register(HttpServer server) {
        server.createContext(PATH, TranslationApi::handle);
        System.setProperty("trans.api.url", "http://127.0.0.1:" + server.getAddress().getPort() + PATH);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String q = params.get("q");
        Map<String, Object> reply = new LinkedHashMap<>();
        // Any appid other than APP_ID gets the same 54001 Invalid Sign reply in this stub, whereas
        // the real service reports an unknown appid with an error code of its own.
        if (!APP_ID.equals(params.get("appid"))
                || !md5(APP_ID + q + params.get("salt") + SECRET_KEY).equals(params.get("sign"))) {
            reply.put("error_code", "54001");
            reply.put("error_msg", "Invalid Sign");
        } else {
            List<Map<String, String>> results = new ArrayList<>();
            for (String line : q.split("\n")) {
                Map<String, String> result = new LinkedHashMap<>();
                result.put("src", line);
                result.put("dst", Glossary.translate(line, params.get("from"), params.get("to")));
                results.add(result);
            }
            reply.put("from", params.get("from"));
            reply.put("to", params.get("to"));
            reply.put("trans_result", results);
        }
        byte[] body = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
