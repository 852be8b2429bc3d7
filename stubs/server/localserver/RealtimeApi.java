// Stand-in: the cloud speech recognition service's real-time API, as the real-time SDK
// (asr.recognize.task.AudioRecognizeTask, net.garrobex.WssTask) uses it: audio slices posted over
// HTTP, and a WebSocket session (on its own port, served by Java-WebSocket). Audio is 16-bit
// little-endian mono PCM; Speech.transcribe (pocketsphinx) gives the text.
package localserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HTTP: POST /asr/v1/{appid}?{params} with one slice as the body. The first request of a voice
 * is signed (Authorization: Base64 HMAC-SHA1, keyed with the account's secret key, of the params
 * sorted by name and joined as name=value with '&'); its reply sets a cookie that the voice's
 * later requests may send instead. Codes: 0 (result_list holds the text so far, slice_type 2 with
 * the voice's sentence once its end=1 slice has come and every slice before it), 107 (the cookie
 * is unknown or expired), 110 (slices are missing at the end: seq names the first, send again
 * from there), 4 (signature refused).
 * WebSocket: /asr/v2/{appid}?{params}&signature=..., the same signature; binary frames are audio,
 * the text {"type": "end"} ends a sentence and is answered with it (slice_type 2).
 * Settings: localserver.asr.cookieTtlMs (how long a cookie lasts, default 60000) and
 * localserver.asr.loseSeq (a seq whose first arrival in each voice is acknowledged and dropped).
 */
public final class RealtimeApi {
    private static final Gson GSON = new Gson();
    /** How much new audio (bytes, 2 s at 16 kHz) is heard before the partial text is refreshed. */
    private static final int PARTIAL_BYTES = 64000;
    private static final Map<String, Voice> voices = new ConcurrentHashMap<>();
    /** The audio of each sentence transcribed, in the order the sentences were answered. */
    public static final List<byte[]> heard = new CopyOnWriteArrayList<>();
    /** cookie -> voice id and the time it runs out. */
    private static final Map<String, Object[]> cookies = new ConcurrentHashMap<>();
    private static Sessions sessions;

    private RealtimeApi() {
    }

    /** The WebSocket sessions open now. */
    public static int openSessions() {
        return sessions.getConnections().size();
    }

    static void register(HttpServer server) throws IOException {
        server.createContext("/asr/v1/", RealtimeApi::slice);
        synchronized (RealtimeApi.class) {
            if (sessions != null) {
                try {
                    sessions.stop();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            sessions = new Sessions();
            sessions.setDaemon(true);
            sessions.setReuseAddr(true);
            sessions.start();
            try {
                sessions.started.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        System.setProperty("qcloud.asr.realtime.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/asr/v1/");
        System.setProperty("qcloud.asr.realtime.wss.url", "ws://127.0.0.1:" + sessions.getPort() + "/asr/v2/");
    }

    private static class Voice {
        final Map<Integer, byte[]> slices = new TreeMap<>();
        final java.util.Set<Integer> lost = new java.util.HashSet<>();
        int endSeq = -1;
        int heard;
        int partialAt;
        boolean partialRunning;
        String partial = "";
        Map<String, Object> finalReply;
    }

    private static void slice(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String voiceId = params.getOrDefault("voice_id", "");
        int seq = parseInt(params.get("seq"));
        Map<String, Object> reply;
        String setCookie = null;
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String refused = cookie == null ? checkSignature(params, exchange.getRequestHeaders().getFirst("Authorization")) : null;
        if (refused != null) {
            reply = reply(4, refused, voiceId, seq);
        } else if (cookie != null && !validCookie(cookie, voiceId)) {
            reply = reply(107, "cookie is invalid or expired", voiceId, seq);
        } else {
            if (cookie == null) {
                setCookie = "asr_voice=" + UUID.randomUUID();
                cookies.put(setCookie, new Object[]{voiceId,
                        System.currentTimeMillis() + Long.getLong("localserver.asr.cookieTtlMs", 60000)});
            }
            reply = receive(voiceId, seq, "1".equals(params.get("end")), body, sampleRate(params));
        }
        byte[] out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (setCookie != null) {
            exchange.getResponseHeaders().set("Set-Cookie", setCookie);
        }
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static boolean validCookie(String cookie, String voiceId) {
        Object[] entry = cookies.get(cookie);
        return entry != null && entry[0].equals(voiceId) && System.currentTimeMillis() < (Long) entry[1];
    }

    private static Map<String, Object> receive(String voiceId, int seq, boolean end, byte[] audio, int sampleRate)
            throws IOException {
        Voice voice = voices.computeIfAbsent(voiceId, id -> new Voice());
        synchronized (voice) {
            if (voice.finalReply != null) {
                return end ? voice.finalReply : reply(0, "success", voiceId, seq);
            }
            if (seq == Integer.getInteger("localserver.asr.loseSeq", -1) && voice.lost.add(seq)) {
                return result(reply(0, "success", voiceId, seq), 1, 0, voice.partial);
            }
            if (!voice.slices.containsKey(seq)) {
                voice.heard += audio.length;
            }
            voice.slices.put(seq, audio);
            if (!end) {
                if (voice.heard - voice.partialAt >= PARTIAL_BYTES && !voice.partialRunning) {
                    voice.partialAt = voice.heard;
                    voice.partialRunning = true;
                    byte[] sofar = joined(voice);
                    new Thread(() -> {
                        String text = transcribe(sofar, sampleRate);
                        synchronized (voice) {
                            voice.partial = text;
                            voice.partialRunning = false;
                        }
                    }).start();
                }
                return result(reply(0, "success", voiceId, seq), voice.partial.isEmpty() ? 0 : 1, 0, voice.partial);
            }
            voice.endSeq = seq;
            // Slices sent just before the end may still be on their way: wait for them a while.
            long deadline = System.currentTimeMillis() + 4000;
            int missing;
            while ((missing = firstMissing(voice)) >= 0 && System.currentTimeMillis() < deadline) {
                try {
                    voice.wait(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (voice.finalReply != null) {
                return voice.finalReply;
            }
            if (missing >= 0) {
                return reply(110, "slices are missing, send them again", voiceId, missing);
            }
            byte[] sentence = joined(voice);
            heard.add(sentence);
            voice.finalReply = result(reply(0, "success", voiceId, seq), 2, 0, transcribe(sentence, sampleRate));
            return voice.finalReply;
        }
    }

    private static int firstMissing(Voice voice) {
        for (int i = 0; i < voice.endSeq; i++) {
            if (!voice.slices.containsKey(i)) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] joined(Voice voice) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] slice : voice.slices.values()) {
            out.write(slice, 0, slice.length);
        }
        return out.toByteArray();
    }

    private static String transcribe(byte[] pcm, int sampleRate) {
        try {
            return pcm.length < 2 ? "" : Speech.transcribe(pcm, sampleRate).replaceAll("\\s+", " ").trim();
        } catch (IOException e) {
            return "";
        }
    }

    private static int sampleRate(Map<String, String> params) {
        return String.valueOf(params.get("engine_model_type")).startsWith("8k") ? 8000 : 16000;
    }

    private static Map<String, Object> reply(int code, String message, String voiceId, int seq) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("message", message);
        map.put("voice_id", voiceId);
        map.put("seq", seq);
        return map;
    }

    private static Map<String, Object> result(Map<String, Object> reply, int sliceType, int index, String text) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("slice_type", sliceType);
        result.put("index", index);
        result.put("voice_text_str", text);
        reply.put("result_list", List.of(result));
        return reply;
    }

    /** Null when the request is signed by the account's key and has not run out, else why not. */
    private static String checkSignature(Map<String, String> params, String signature) {
        if (!OneSentenceApi.SECRET_ID.equals(params.get("secretid"))) {
            return "unknown secretid";
        }
        if (parseInt(params.get("expired")) < OneSentenceApi.now()) {
            return "the request has expired";
        }
        // Only the sorted params are signed here. In the real service, the signed text also starts
        // with the request's host and path.
        Map<String, String> signed = new TreeMap<>(params);
        signed.remove("signature");
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : signed.entrySet()) {
            text.append(text.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(OneSentenceApi.SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
            return expected.equals(signature) ? null : "the signature does not match";
        } catch (java.security.GeneralSecurityException e) {
            return String.valueOf(e);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new TreeMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The WebSocket sessions: one sentence index and audio buffer per connection. */
    private static class Sessions extends WebSocketServer {
        final java.util.concurrent.CountDownLatch started = new java.util.concurrent.CountDownLatch(1);

        Sessions() {
            super(new InetSocketAddress("127.0.0.1", 0));
        }

        private static class Session {
            final Map<String, String> params;
            final ByteArrayOutputStream audio = new ByteArrayOutputStream();
            int index;

            Session(Map<String, String> params) {
                this.params = params;
            }
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String resource = handshake.getResourceDescriptor();
            int q = resource.indexOf('?');
            Map<String, String> params = query(q < 0 ? null : resource.substring(q + 1));
            String refused = checkSignature(params, params.get("signature"));
            if (refused != null) {
                conn.send(GSON.toJson(reply(4, refused, params.getOrDefault("voice_id", ""), -1)));
                conn.close(1000);
                return;
            }
            // Nothing is sent when the handshake succeeds, while the real service answers it with
            // code 0 and the voice_id.
            conn.setAttachment(new Session(params));
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            Session session = conn.getAttachment();
            if (session != null) {
                synchronized (session) {
                    byte[] bytes = new byte[message.remaining()];
                    message.get(bytes);
                    // Audio is only buffered, so no partial results are sent while it streams,
                    // unlike the real service.
                    session.audio.write(bytes, 0, bytes.length);
                }
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            Session session = conn.getAttachment();
            if (session == null || !message.replace(" ", "").equals("{\"type\":\"end\"}")) {
                return;
            }
            synchronized (session) {
                heard.add(session.audio.toByteArray());
                String text = transcribe(session.audio.toByteArray(), sampleRate(session.params));
                session.audio.reset();
                Map<String, Object> reply = reply(0, "success", session.params.get("voice_id"), session.index);
                // The connection stays open for a further sentence. The real service sends a
                // message with final set to 1 after the end, then closes.
                conn.send(GSON.toJson(result(reply, 2, session.index++, text)));
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            started.countDown();
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
