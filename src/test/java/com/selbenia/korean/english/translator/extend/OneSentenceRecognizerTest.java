/*
 * Tests MyQCloudOneSentenceRecognizer and the speech SDK's telemetry uploads against a server from
 * LocalServer, started on a free port for each test. Audio comes either from speech(), as
 * synthesized clips, or from microphone(), which feeds the shadow AudioRecord; bindRecorder()
 * makes the recorder service reachable. Every recognizer reports to the shared Replies listener.
 * reply() and error() wait for the next entry it collects and parse it as a result or an error
 * code. Telemetry is judged from OneSentenceApi.telemetry, the uploads the server recorded. The
 * public static helpers are also used by SpeechDialogTest.
 */
package com.selbenia.korean.english.translator.extend;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.google.gson.Gson;
import com.selbenia.korean.english.translator.R;
import com.selbenia.korean.english.translator.bean.OneSpeedResultBean;
import com.sun.net.httpserver.HttpServer;
import com.tencent.cloud.qcloudasrsdk.a.a;
import com.tencent.cloud.qcloudasrsdk.common.ServerTimeOffset;
import com.tencent.cloud.qcloudasrsdk.log.LogController;
import com.tencent.cloud.qcloudasrsdk.model.AsrLog;
import com.tencent.cloud.qcloudasrsdk.model.LogType;
import com.tencent.cloud.qcloudasrsdk.model.UvLog;
import com.tencent.cloud.qcloudasrsdk.recorder.service.QCloudAudioMp3RecoderService;
import com.tencent.cloud.qcloudasrsdk.util.ParamChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;
import localserver.OneSentenceApi;
import localserver.Speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OneSentenceRecognizerTest {
    private HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Replies replies = new Replies();

    @Before
    public void setUp() throws IOException {
        server = LocalServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Removes the server clock offset that one test sets, so it cannot carry into later tests
        // in the same JVM.
        System.clearProperty("localserver.clockOffset");
    }

    /** Speech made with espeak-ng, 16-bit mono at 16 kHz: suffix "raw" gives the PCM, "wav" a WAV file (44-byte header). */
    public static byte[] speech(String text, String suffix) throws Exception {
        File wav = File.createTempFile("espeak", ".wav");
        File out = File.createTempFile("speech", "." + suffix);
        try {
            // espeak-ng writes a WAV at speed 120. sox then converts it to 16 kHz mono signed
            // 16-bit, and the output file's suffix picks raw PCM or WAV.
            run("espeak-ng", "-v", "en-us", "-s", "120", "-w", wav.getPath(), text);
            run("sox", wav.getPath(), "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", out.getPath());
            return Files.readAllBytes(out.toPath());
        } finally {
            // Both temporary files are deleted even when a command fails.
            wav.delete();
            out.delete();
        }
    }

    private static void run(String... command) throws Exception {
        // Output goes to the test console. A nonzero exit status fails the assertion, and a
        // program that cannot be started throws from start().
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /** The device's microphone gives this PCM, then nothing; null gives endless silence. */
    public static int[] microphone(byte[] pcm) {
        // A one-element array lets the source advance the position and lets the caller watch it.
        int[] position = new int[1];
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // With no clip, every read claims the full size without writing, so recording
                // never runs dry.
                if (pcm == null) {
                    return size;
                }
                // Reads are cut at the end of the clip and then return 0. For example, 1000 bytes
                // left and a size of 4096 gives n = 1000.
                int n = Math.min(size, pcm.length - position[0]);
                System.arraycopy(pcm, position[0], data, offset, n);
                position[0] += n;
                return n;
            }
        });
        return position;
    }

    /** Lets bindService reach a running recorder service, as the system would. */
    public static void bindRecorder(Application app) {
        QCloudAudioMp3RecoderService service = Robolectric.setupService(QCloudAudioMp3RecoderService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, QCloudAudioMp3RecoderService.class), service.onBind(null));
    }

    public static void await(BooleanSupplier done, int seconds) throws InterruptedException {
        // Fails with "timed out" once the deadline passes. Between polls it runs the main-looper
        // tasks due now, so callbacks posted by worker threads reach the main thread, and sleeps
        // 20 ms so those threads can progress.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private MyQCloudOneSentenceRecognizer recognizer(Activity activity, String secretKey) {
        // A null activity picks the constructor without one, used by the tests that call recognize
        // directly; the recording tests pass an activity. The secret key is a parameter so a test
        // can make signing fail.
        MyQCloudOneSentenceRecognizer recognizer = activity == null
                ? new MyQCloudOneSentenceRecognizer(app.getString(R.string.speech_app_id),
                app.getString(R.string.speech_secret_id), secretKey)
                : new MyQCloudOneSentenceRecognizer(activity, app.getString(R.string.speech_app_id),
                app.getString(R.string.speech_secret_id), secretKey);
        recognizer.setCallback(replies);
        return recognizer;
    }

    private OneSpeedResultBean.ResponseBean reply() throws InterruptedException {
        // The count taken first means only a reply arriving after this call is returned. Any
        // exception sent with it fails the test before the JSON is parsed.
        int index = replies.replies.size();
        await(() -> replies.replies.size() > index, 60);
        assertNull(replies.exception);
        return new Gson().fromJson(replies.replies.get(index), OneSpeedResultBean.class).getResponse();
    }

    private String error() throws InterruptedException {
        int index = replies.replies.size();
        await(() -> replies.replies.size() > index, 30);
        // Reads Response.Error.Code. A reply without Response or Error ends in a
        // NullPointerException.
        return (String) ((java.util.Map) ((java.util.Map) new Gson().fromJson(replies.replies.get(index),
                java.util.Map.class).get("Response")).get("Error")).get("Code");
    }

    private void awaitTelemetry(String path, String appId) throws InterruptedException {
        // Waits up to 10 s for an upload recorded under path whose data carries this app id.
        await(() -> OneSentenceApi.telemetry.stream().anyMatch(t -> t.startsWith(path) && t.contains("\"appid\":" + appId)), 10);
        // lets the upload finish taking the reply
        Thread.sleep(200);
    }

    @Test
    public void urlAndDataAreRecognizedAsTheServerHeardThem() throws Exception {
        byte[] wav = speech("please open the window", "wav");
        // Dropping the 44-byte header leaves the raw 16 kHz PCM.
        byte[] raw = Arrays.copyOfRange(wav, 44, wav.length);
        String heard = Speech.transcribe(raw, 16000);
        // A second loopback server on a free port serves the WAV for the URL form of recognize.
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/clip.wav", exchange -> {
            exchange.sendResponseHeaders(200, wav.length);
            exchange.getResponseBody().write(wav);
            exchange.close();
        });
        files.start();
        try {
            MyQCloudOneSentenceRecognizer recognizer = recognizer(null, app.getString(R.string.speech_secret_key));
            recognizer.recognize("http://127.0.0.1:" + files.getAddress().getPort() + "/clip.wav", a.QCloudAudioFormatWav, "16k_en");
            OneSpeedResultBean.ResponseBean fromUrl = reply();
            assertEquals(heard, fromUrl.getResult());
            // Duration in ms is bytes × 1000 / (16000 × 2 bytes per second), which simplifies to
            // bytes × 500 / 16000. For example, 32000 bytes gives 1000 ms.
            assertEquals(raw.length * 500L / 16000, fromUrl.getAudioDuration());

            recognizer.recognize(wav, a.QCloudAudioFormatWav);
            assertEquals(heard, reply().getResult());
        } finally {
            files.stop(0);
        }
    }

    @Test
    public void signatureAndParametersAreChecked() throws Exception {
        byte[] wav = speech("yes", "wav");
        // A wrong secret key must make the server reject the signature.
        recognizer(null, "not" + app.getString(R.string.speech_secret_key)).recognize(wav, a.QCloudAudioFormatWav);
        assertEquals("AuthFailure.SignatureFailure", error());

        MyQCloudOneSentenceRecognizer recognizer = recognizer(null, app.getString(R.string.speech_secret_key));
        // The engine type 16k_fr is expected to be refused by the server as an invalid value.
        recognizer.setDefaultParams(0, 0, 0, 1, "16k_fr");
        recognizer.recognize(wav, a.QCloudAudioFormatWav);
        assertEquals("InvalidParameterValue", error());

        // checked before anything is sent
        try {
            recognizer.recognize("", a.QCloudAudioFormatWav, "16k_en");
            fail();
        } catch (RuntimeException e) {
            assertEquals("InvalidParams:Url paramter is not set", e.getMessage());
        }
        try {
            new ParamChecker().validate(com.tencent.cloud.qcloudasrsdk.b.b.w());
            fail();
        } catch (RuntimeException e) {
            assertEquals("InvalidParams:timestamp paramter is not set", e.getMessage());
        }
        // Only the two server round trips produced replies. The local checks threw without ever
        // reaching the listener.
        assertEquals(2, replies.replies.size());
    }

    @Test
    public void serverTimeOffsetCorrectsTheRequestTimestamp() throws Exception {
        // The server's clock runs 3600 s ahead, so a request stamped with local time is expected
        // to be refused as expired.
        System.setProperty("localserver.clockOffset", "3600");
        byte[] wav = speech("good morning", "wav");
        recognizer(null, app.getString(R.string.speech_secret_key)).recognize(wav, a.QCloudAudioFormatWav);
        assertEquals("AuthFailure.SignatureExpire", error());

        bindRecorder(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyQCloudOneSentenceRecognizer recognizer = recognizer(activity, app.getString(R.string.speech_secret_key));
        // A recognizer built with an activity picks up the server offset. Waiting until it is
        // within 1 s of 3600 lets the next request be accepted.
        await(() -> Math.abs(ServerTimeOffset.getInstance().getOffset() - 3600) <= 1, 10);
        recognizer.recognize(wav, a.QCloudAudioFormatWav);
        assertTrue(reply().getAudioDuration() > 0);
        awaitTelemetry("onesentence_asr_log", app.getString(R.string.speech_app_id));
    }

    @Test
    public void recordingStopsItselfAtSixtySeconds() throws Exception {
        // Endless silence means only the 60-second limit can end the recording.
        microphone(null);
        bindRecorder(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyQCloudOneSentenceRecognizer recognizer = recognizer(activity, app.getString(R.string.speech_secret_key));
        List<String> paths = new ArrayList<>();
        recognizer.setQCloudOneSentenceRecognizerAudioPathListener(paths::add);
        // Lets the service connection and other work posted during construction finish before
        // recording starts.
        shadowOf(Looper.getMainLooper()).idle();
        recognizer.recognizeWithRecorder();
        OneSpeedResultBean.ResponseBean reply = reply();
        assertTrue(replies.stopped);
        // The duration must fall from 60000 up to, but not including, 60500 ms, allowing a little
        // audio past the limit.
        assertTrue(reply.getAudioDuration() >= 60000 && reply.getAudioDuration() < 60500);
        assertTrue(paths.get(0).endsWith(".mp3"));
        awaitTelemetry("onesentence_asr_log", app.getString(R.string.speech_app_id));
    }

    @Test
    public void aRecordingThatCannotBeSentReachesTheListenerAsAFailure() throws Exception {
        microphone(null);
        bindRecorder(app);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyQCloudOneSentenceRecognizer recognizer = recognizer(activity, app.getString(R.string.speech_secret_key));
        // An empty engine type must fail the check on the recorded audio, and the message arrives
        // as the cause of the exception given to the listener.
        recognizer.setDefaultParams(0, 0, 0, 1, "");
        shadowOf(Looper.getMainLooper()).idle();
        recognizer.recognizeWithRecorder();
        recognizer.stopRecognizeWithRecorder();
        await(() -> !replies.replies.isEmpty(), 30);
        assertEquals("InvalidParams:EngSerViceType paramter is not set", replies.exception.getCause().getMessage());
    }

    @Test
    public void telemetryIsSentInBatchesOfMoreThanTwentyOrAtTheEnd() {
        LogController logs = LogController.getInstance();
        // Checking before each add shows that 20 records send nothing and the 21st sends them all
        // as one batch. App id 77 keeps these uploads apart from other tests'.
        for (int i = 0; i < 21; i++) {
            assertEquals(0, uploads("77").size());
            logs.addLog(new AsrLog("s", "v", "wifi", 0, "mic", 0, "t", false, "1"), 77, LogType.RealTime);
        }
        assertEquals(List.of("realtime_asr_log 21"), uploads("77"));
        // With its flag set to true this record ends the series, so the single remaining record is
        // sent at once.
        logs.addLog(new AsrLog("s", "v", "wifi", 0, "mic", 0, "t", true, "1"), 77, LogType.RealTime);
        assertEquals(List.of("realtime_asr_log 21", "realtime_asr_log 1"), uploads("77"));
    }

    /** A UV upload answered while a round is out deletes nothing of it; a refused batch goes in the next. */
    @Test
    public void telemetryOfARoundOutlivesAUvUploadAnsweredMeanwhile() throws Exception {
        AtomicBoolean heldBack = new AtomicBoolean();
        CountDownLatch held = new CountDownLatch(1), uvAnswered = new CountDownLatch(1);
        HttpServer stats = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        stats.setExecutor(Executors.newCachedThreadPool());
        stats.createContext("/", exchange -> {
            // The first 5 characters of the body are skipped, and the rest is URL-decoded into the
            // uploaded data.
            String path = exchange.getRequestURI().getPath().substring(1);
            String data = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    .substring(5), StandardCharsets.UTF_8);
            boolean accept = true;
            // Only the first upload of app id 80 that is not on sdk_common is held. It signals
            // held, waits until the sdk_common upload has been answered plus 500 ms, and is then
            // refused with code 0.
            if (!path.equals("sdk_common") && of(data, "80") && heldBack.compareAndSet(false, true)) {
                held.countDown();
                try {
                    uvAnswered.await(10, TimeUnit.SECONDS);
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }
                accept = false;
            }
            // Accepted uploads not on sdk_common are recorded as "path data" for uploads() and
            // records().
            if (accept && !path.equals("sdk_common")) {
                OneSentenceApi.telemetry.add(path + " " + data);
            }
            byte[] reply = (accept ? "{\"code\":1}" : "{\"code\":0}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
            // Counting down after close means the sdk_common reply has been sent before the held
            // request resumes.
            if (path.equals("sdk_common")) {
                uvAnswered.countDown();
            }
        });
        stats.start();
        String url = System.getProperty("qcloud.asr.stats.url");
        // The stats uploads go to this property's URL, so it points at the local stats server for
        // the test and is restored afterward.
        System.setProperty("qcloud.asr.stats.url", "http://127.0.0.1:" + stats.getAddress().getPort());
        try {
            LogController logs = LogController.getInstance();
            logs.addLog(new AsrLog("s", "v", "wifi", 0, "mic", 0, "t", false, "1"), 80, LogType.RealTime);
            // The first round runs on its own thread and blocks in the held request, while the UV
            // log is added meanwhile.
            Thread round = new Thread(logs::uploadLogs);
            round.start();
            assertTrue(held.await(10, TimeUnit.SECONDS));
            logs.addLog(new UvLog(), 80, LogType.ASRSDKUV);
            round.join(20000);
            // A second round must resend the refused record. Exactly one record of app 80 may end
            // up accepted, neither lost to the UV reply nor sent twice.
            logs.uploadLogs();
            assertEquals(1, records("80"));
        } finally {
            System.setProperty("qcloud.asr.stats.url", url);
            stats.stop(0);
        }
    }

    private static int records(String appId) {
        // Adds up the record counts of every upload for the app id. For example, batches of 21 and
        // 1 give 22.
        return uploads(appId).stream().mapToInt(upload -> Integer.parseInt(upload.split(" ")[1])).sum();
    }

    private static boolean of(String upload, String appId) {
        // The app id must be followed by a comma or a closing brace, so id 8 never matches 80.
        return upload.contains("\"appid\":" + appId + ",") || upload.contains("\"appid\":" + appId + "}");
    }

    /** "path records" of each telemetry upload of the app id. */
    private static List<String> uploads(String appId) {
        List<String> uploads = new ArrayList<>();
        for (String upload : OneSentenceApi.telemetry) {
            if (of(upload, appId)) {
                // Records are counted as the occurrences of the "end" key. Splitting with limit -1
                // keeps trailing empty parts, so pieces minus one is the count: two records give
                // three pieces.
                uploads.add(upload.substring(0, upload.indexOf(' ')) + " " + (upload.split("\"end\"", -1).length - 1));
            }
        }
        return uploads;
    }

    /**
     * Collects every result string in arrival order, the exception of the latest call and whether
     * recording stopped. Tests read these fields from the test thread through await.
     */
    private static class Replies implements MyQCloudOneSentenceRecognizerListener {
        final List<String> replies = new ArrayList<>();
        Exception exception;
        boolean stopped;

        @Override
        public void recognizeResult(MyQCloudOneSentenceRecognizer recognizer, String result, Exception e) {
            replies.add(result);
            // Overwritten on each call, so it holds only the latest reply's exception, or null.
            exception = e;
        }

        @Override
        public void didStartRecord() {
        }

        @Override
        public void didStopRecord() {
            stopped = true;
        }
    }
}
