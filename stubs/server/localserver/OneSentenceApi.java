// Stand-in: the cloud speech recognition service's one-sentence API (SentenceRecognition, signed
// with TC3-HMAC-SHA256), its server time query and the ASR SDK's telemetry endpoints.
package localserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Serves the one-sentence endpoint: sentence reads the body, checkSignature rebuilds the
 * TC3-HMAC-SHA256 signature from the request headers and body and compares it with the
 * Authorization header, audio checks the parameters and gets the audio bytes, and decodeMp3 or
 * decodeWav turns them into first-channel 16-bit PCM for Speech.transcribe. The text goes back in
 * a Response envelope. Each refusal or decoding failure comes back as Response.Error with HTTP
 * 200. register also points the SDK at these paths through system properties, and stats keeps what
 * the telemetry endpoints receive.
 */
public final class OneSentenceApi {
    /** The one account the service knows: the app's (res/values/strings_speech.xml). */
    static final String SECRET_ID = "AKIDtranslatorlocal0001";
    static final String SECRET_KEY = "translatorlocalsecretkey0001";
    /** A request whose timestamp is further than this (seconds) from the server clock is refused. */
    static final long MAX_CLOCK_SKEW = 300;
    static final int MAX_DATA_LENGTH = 3 * 1024 * 1024;
    /** What reached the telemetry endpoints, "<path> <data>" each. */
    public static final List<String> telemetry = new CopyOnWriteArrayList<>();

    private static final Pattern AUTHORIZATION = Pattern.compile(
            "TC3-HMAC-SHA256 Credential=([^/]+)/([0-9-]+)/([^/]+)/tc3_request, SignedHeaders=([a-z;-]+), Signature=([0-9a-f]{64})");

    private OneSentenceApi() {
    }

    static void register(HttpServer server) {
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/asr";
        server.createContext("/asr/sentence", exchange -> reply(exchange, 200, sentence(exchange)));
        server.createContext("/asr/server_time", exchange -> reply(exchange, 200,
                response(map("ServerTime", now(), "RequestId", UUID.randomUUID().toString()))));
        server.createContext("/asr/stats/", OneSentenceApi::stats);
        System.setProperty("qcloud.asr.sentence.url", base + "/sentence");
        System.setProperty("qcloud.asr.time.url", base + "/server_time");
        System.setProperty("qcloud.asr.stats.url", base + "/stats");
    }

    /** The server clock, epoch seconds: this machine's shifted by localserver.clockOffset seconds. */
    static long now() {
        return System.currentTimeMillis() / 1000 + Long.getLong("localserver.clockOffset", 0);
    }

    private static String sentence(HttpExchange exchange) throws IOException {
        String requestId = UUID.randomUUID().toString();
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            checkSignature(exchange.getRequestHeaders(), body);
            Map params = new Gson().fromJson(new String(body, StandardCharsets.UTF_8), Map.class);
            byte[] audio = audio(params);
            Pcm pcm = "mp3".equals(params.get("VoiceFormat")) ? decodeMp3(audio)
                    : decodeWav(AudioSystem.getAudioInputStream(new ByteArrayInputStream(audio)));
            if (pcm.data.length == 0) {
                throw new ApiError("FailedOperation.ErrorDecode", "the audio holds no samples");
            }
            String result = Speech.transcribe(pcm.data, pcm.sampleRate);
            // WordSize is always 0 and no WordList is sent, whatever WordInfo asks for; the cloud
            // service gives word timings when WordInfo asks for them.
            return response(map("Result", result, "AudioDuration", pcm.data.length * 500L / pcm.sampleRate,
                    "WordSize", 0, "RequestId", requestId));
        } catch (ApiError e) {
            return response(map("Error", map("Code", e.code, "Message", e.getMessage()), "RequestId", requestId));
        } catch (javax.sound.sampled.UnsupportedAudioFileException | javazoom.jl.decoder.JavaLayerException e) {
            return response(map("Error", map("Code", "FailedOperation.ErrorDecode", "Message", String.valueOf(e)),
                    "RequestId", requestId));
        }
    }

    private static void checkSignature(Headers headers, byte[] body) throws ApiError {
        if (!"SentenceRecognition".equals(headers.getFirst("X-TC-Action"))) {
            throw new ApiError("InvalidAction", "unknown action " + headers.getFirst("X-TC-Action"));
        }
        if (!"2019-06-14".equals(headers.getFirst("X-TC-Version"))) {
            throw new ApiError("NoSuchVersion", "unknown version " + headers.getFirst("X-TC-Version"));
        }
        long timestamp;
        try {
            timestamp = Long.parseLong(headers.getFirst("X-TC-Timestamp"));
        } catch (NumberFormatException e) {
            throw new ApiError("MissingParameter", "X-TC-Timestamp is missing or not a number");
        }
        if (Math.abs(timestamp - now()) > MAX_CLOCK_SKEW) {
            throw new ApiError("AuthFailure.SignatureExpire", "the request timestamp is off the server time "
                    + now() + " by more than " + MAX_CLOCK_SKEW + " s");
        }
        Matcher auth = AUTHORIZATION.matcher(String.valueOf(headers.getFirst("Authorization")));
        if (!auth.matches()) {
            throw new ApiError("AuthFailure.InvalidAuthorization", "the Authorization header is malformed");
        }
        if (!SECRET_ID.equals(auth.group(1))) {
            throw new ApiError("AuthFailure.SecretIdNotFound", "unknown SecretId");
        }
        String signedHeaders = auth.group(4);
        if (!(";" + signedHeaders + ";").contains(";content-type;") || !(";" + signedHeaders + ";").contains(";host;")) {
            throw new ApiError("AuthFailure.SignatureFailure", "content-type and host must be signed");
        }
        StringBuilder canonicalHeaders = new StringBuilder();
        for (String name : signedHeaders.split(";")) {
            canonicalHeaders.append(name).append(':')
                    .append(String.valueOf(headers.getFirst(name)).trim().toLowerCase()).append('\n');
        }
        SimpleDateFormat utcDay = new SimpleDateFormat("yyyy-MM-dd");
        utcDay.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = utcDay.format(new Date(timestamp * 1000));
        String canonicalRequest = "POST\n/\n\n" + canonicalHeaders + "\n" + signedHeaders + "\n" + sha256Hex(body);
        String scope = date + "/" + auth.group(3) + "/tc3_request";
        String stringToSign = "TC3-HMAC-SHA256\n" + timestamp + "\n" + scope + "\n"
                + sha256Hex(canonicalRequest.getBytes(StandardCharsets.UTF_8));
        byte[] key = hmac(("TC3" + SECRET_KEY).getBytes(StandardCharsets.UTF_8), date);
        key = hmac(hmac(key, auth.group(3)), "tc3_request");
        String signature = hex(hmac(key, stringToSign));
        if (!"asr".equals(auth.group(3)) || !date.equals(auth.group(2)) || !signature.equals(auth.group(5))) {
            throw new ApiError("AuthFailure.SignatureFailure", "the request signature does not match");
        }
    }

    /** Checks the call's parameters and gives its audio, sent along or fetched from Url. */
    private static byte[] audio(Map params) throws ApiError, IOException {
        for (String name : new String[]{"ProjectId", "SubServiceType", "EngSerViceType", "SourceType", "VoiceFormat", "UsrAudioKey"}) {
            if (params.get(name) == null) {
                throw new ApiError("MissingParameter", name + " is missing");
            }
        }
        checkValue(params, "SubServiceType", 2, 2);
        checkValue(params, "FilterDirty", 0, 2);
        checkValue(params, "FilterModal", 0, 2);
        checkValue(params, "FilterPunc", 0, 2);
        checkValue(params, "ConvertNumMode", 0, 1);
        // Only 16k_en and 16k_ko are served here, unlike the cloud service, which also takes other
        // engines such as 16k_zh; any other engine gives InvalidParameterValue.
        if (!"16k_en".equals(params.get("EngSerViceType")) && !"16k_ko".equals(params.get("EngSerViceType"))) {
            throw new ApiError("InvalidParameterValue", "EngSerViceType " + params.get("EngSerViceType") + " is not served");
        }
        // Only mp3 and wav are taken here, unlike the cloud service, which also accepts other
        // formats such as pcm and m4a.
        if (!"mp3".equals(params.get("VoiceFormat")) && !"wav".equals(params.get("VoiceFormat"))) {
            throw new ApiError("InvalidParameterValue", "VoiceFormat " + params.get("VoiceFormat") + " is not served");
        }
        int sourceType = checkValue(params, "SourceType", 0, 1);
        if (sourceType == 0) {
            if (!(params.get("Url") instanceof String)) {
                throw new ApiError("MissingParameter", "Url is missing");
            }
            try (InputStream in = new URL((String) params.get("Url")).openStream()) {
                return in.readAllBytes();
            } catch (IOException e) {
                throw new ApiError("FailedOperation.ErrorDownFile", "the audio could not be downloaded: " + e);
            }
        }
        if (!(params.get("Data") instanceof String) || !(params.get("DataLen") instanceof Number)) {
            throw new ApiError("MissingParameter", "Data and DataLen are needed when SourceType is 1");
        }
        byte[] data;
        try {
            data = Base64.getDecoder().decode((String) params.get("Data"));
        } catch (IllegalArgumentException e) {
            throw new ApiError("InvalidParameterValue", "Data is not base64");
        }
        if (data.length != ((Number) params.get("DataLen")).intValue()) {
            throw new ApiError("InvalidParameterValue", "DataLen does not match the length of Data");
        }
        if (data.length > MAX_DATA_LENGTH) {
            throw new ApiError("InvalidParameterValue", "Data is larger than 3MB");
        }
        return data;
    }

    private static int checkValue(Map params, String name, int min, int max) throws ApiError {
        Object value = params.get(name);
        if (value == null) {
            return min;
        }
        if (!(value instanceof Number) || ((Number) value).doubleValue() % 1 != 0
                || ((Number) value).intValue() < min || ((Number) value).intValue() > max) {
            throw new ApiError("InvalidParameterValue", name + " must be a whole number from " + min + " to " + max);
        }
        return ((Number) value).intValue();
    }

    /** 16-bit little-endian mono PCM (the first channel of the audio) and its sample rate. */
    public record Pcm(byte[] data, int sampleRate) {
    }

    public static Pcm decodeMp3(byte[] audio) throws javazoom.jl.decoder.JavaLayerException {
        Bitstream bitstream = new Bitstream(new ByteArrayInputStream(audio));
        Decoder decoder = new Decoder();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int sampleRate = 16000;
        Header header;
        while ((header = bitstream.readFrame()) != null) {
            SampleBuffer buffer = (SampleBuffer) decoder.decodeFrame(header, bitstream);
            sampleRate = buffer.getSampleFrequency();
            short[] samples = buffer.getBuffer();
            for (int i = 0; i < buffer.getBufferLength(); i += buffer.getChannelCount()) {
                out.write(samples[i]);
                out.write(samples[i] >> 8);
            }
            bitstream.closeFrame();
        }
        return new Pcm(out.toByteArray(), sampleRate);
    }

    private static Pcm decodeWav(AudioInputStream in) throws IOException {
        AudioFormat source = in.getFormat();
        int channels = source.getChannels();
        AudioFormat pcm16 = new AudioFormat(source.getSampleRate(), 16, channels, true, false);
        byte[] bytes = AudioSystem.getAudioInputStream(pcm16, in).readAllBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < bytes.length; i += 2 * channels) {
            out.write(bytes, i, 2);
        }
        return new Pcm(out.toByteArray(), (int) source.getSampleRate());
    }

    private static void stats(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/asr/stats/".length());
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!List.of("sdk_common", "realtime_asr_log", "onesentence_asr_log").contains(path) || !form.startsWith("data=")) {
            reply(exchange, 404, "{\"code\":0}");
            return;
        }
        telemetry.add(path + " " + URLDecoder.decode(form.substring(5), StandardCharsets.UTF_8));
        reply(exchange, 200, "{\"code\":1}");
    }

    private static String response(Map<String, Object> content) {
        return new Gson().toJson(map("Response", content));
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String sha256Hex(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static final class ApiError extends Exception {
        final String code;

        ApiError(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
