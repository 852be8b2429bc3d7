/*
 * Checks two engine rules against controlled input: how recorded audio is cut into voice flows and
 * slices and when silence ends the recording, and how many times a failing HTTP slice request is
 * sent before it is reported as failed. A scripted microphone and a local server that answers
 * every request with status 500 supply the input, and each test compares the ordered list of
 * events the listeners reported.
 */
package asr;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import app.request.ResultInfo;
import asr.listener.RecognitionListener;
import asr.listener.Request;
import asr.listener.RequestBuilder;
import audio.buffer.AudioData;
import audio.buffer.AudioFlowManager;
import audio.callback.FlowListener;
import audio.error.AudioRecognizeException;
import audio.record.AudioSource;
import net.gardanex.NetworkException;
import net.garrobex.RetryInterceptor;
import network.request.HttpRequestTask;
import network.request.RequestParams;
import network.request.TaskListener;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

    /** A microphone that hears the given samples (16 kHz), then silence. */
    static class Signal implements AudioSource {
        /**
         * All parts joined in order; position is the next sample to hand out, volatile because the
         * thread reading audio advances it while the listener callbacks read it.
         */
        final short[] pcm;
        volatile int position;

        Signal(short[]... parts) {
            int length = 0;
            for (short[] part : parts) length += part.length;
            pcm = new short[length];
            int at = 0;
            for (short[] part : parts) {
                System.arraycopy(part, 0, pcm, at, part.length);
                at += part.length;
            }
        }

        public int read(short[] buf, int length) {
            // Past the end it hands out zeros and always reports the full length, so silence
            // simply goes on.
            for (int i = 0; i < length; i++, position++) {
                buf[i] = position < pcm.length ? pcm[position] : 0;
            }
            return length;
        }

        public boolean isRecording() {
            return true;
        }

        public int getSampleCount() {
            return 320;
        }

        public void start() {
        }

        public void stop() {
        }
    }

    static short[] tone(int ms) {
        // 16 samples per millisecond at 16 kHz, a 440 Hz sine of amplitude 8000; tone(600) gives
        // 9600 samples.
        short[] s = new short[ms * 16];
        for (int i = 0; i < s.length; i++) s[i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000));
        return s;
    }

    /** Runs the engine with the default voice settings over the signal until it stops; gives what it told. */
    static List<String> record(Signal signal, Request[] engine) throws Exception {
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        // Times are in ms; slices of 1600 samples are 100 ms at 16 kHz.
        engine[0] = new RequestBuilder().setHeadSilenceMs(1500).setEndpointTimeoutMs(5000).setSpeechTimeoutMs(5000)
                .setTotalTimeoutMs(5000).setMinSpeechMs(80).setTailSilenceMs(200).setGain(2.5f).setSliceCount(1600)
                .setAudioSource(signal).build();
        engine[0].setFlowListener(new FlowListener() {
            public boolean onData(String flow, int index, AudioData data) {
                events.add("slice " + index + " " + data.getSamples().length);
                return true;
            }

            public void onFinish(String flow, int index, AudioData data) {
                events.add("end " + index + " " + flow);
            }
        });
        engine[0].setRecognitionListener(new RecognitionListener() {
            public void onStart() {
                events.add("start");
            }
            public void onAudioData(short[] audioData, int length) {}
            // Only a timed-out first flow ends the recording here; otherwise recording goes on.
            public void onFirstFlow(boolean timedOut) {
                events.add("first flow timeout " + timedOut + " @" + signal.position);
                if (timedOut) engine[0].stopRecording();
            }
            public void onNextFlow(boolean timedOut) {
                events.add("next flow timeout " + timedOut + " @" + signal.position);
                // Any next-flow report ends the recording, so each run stops at the first one.
                engine[0].stopRecording();
            }
            public void onFlowStart(String voiceId) {
                events.add("flow @" + signal.position);
            }
            public void onRecognizeStart(String voiceId) {}
            public void onNewVoiceId(String voiceId) {}
            public void onError(AudioRecognizeException e) {
                events.add("error " + e);
            }
            public void onLevel(int rms) {}
            public void onEnd() {
                events.add("stop");
            }
        });
        engine[0].startRecording();
        // Polls for onEnd for up to 10 s and returns whatever was recorded by then, so a hang
        // shows up as a list mismatch rather than a stuck test.
        long end = System.currentTimeMillis() + 10000;
        while (!events.contains("stop") && System.currentTimeMillis() < end) Thread.sleep(10);
        return events;
    }

    @Test
    public void voiceIsCutIntoFlowsOfWholeSlicesAndSilenceEndsTheRecording() throws Exception {
        // 400 ms silence, 600 ms voice, 500 ms silence, 300 ms voice, then silence.
        Signal signal = new Signal(new short[6400], tone(600), new short[8000], tone(300));
        Request[] engine = new Request[1];
        List<String> events = record(signal, engine);
        // A flow starts after 80 ms of voice (with that voice) and ends after 200 ms of silence.
        String first = events.get(11).substring(6), second = events.get(18).substring(6);
        // Trace: 80 ms of voice is 1280 samples, so the first flow starts at 6400 + 1280 = 7680
        // and the second at 24000 + 1280 = 25280. The first holds 600 ms of voice and 200 ms of
        // tail silence, 12800 samples or eight 1600-sample slices, so its end has index 8; the
        // second holds 300 + 200 ms, five slices. The timeout comes at 32000 + 5 × 16000 = 112000.
        assertEquals(Arrays.asList("start", "flow @7680", "first flow timeout false @7680",
                "slice 0 1600", "slice 1 1600", "slice 2 1600", "slice 3 1600", "slice 4 1600", "slice 5 1600",
                "slice 6 1600", "slice 7 1600", "end 8 " + first, "flow @25280",
                "slice 0 1600", "slice 1 1600", "slice 2 1600", "slice 3 1600", "slice 4 1600", "end 5 " + second,
                // 5 s after the last flow ended (at 2 s) with no voice
                "next flow timeout true @112000", "stop"), events);
        // The flow's audio stays at hand for sending again.
        AudioFlowManager.FlowInfo info = engine[0].getAudioFlowManager().getInfo(first);
        // The index counts the eight whole slices of the flow's 12800 samples.
        assertEquals(8, info.getIndex());
        assertEquals(0, info.getRemaining());
        assertTrue(info.isFinished());
        // The stored audio starts at 6400, where voice began, not at 7680 where the flow was
        // detected, so the 80 ms that triggered it are kept.
        assertArrayEquals(Arrays.copyOfRange(signal.pcm, 6400, 19200), engine[0].getAudioFlowManager().read(first, 0, 12800));

        // No voice within 1.5 s of the start.
        assertEquals(Arrays.asList("start", "first flow timeout true @24000", "stop"), record(new Signal(), engine));

        // A flow's end carries its own last slice, though another flow was written after it.
        AudioFlowManager flows = new AudioFlowManager(2, 10);
        List<short[]> ends = new ArrayList<>();
        flows.setListener(new FlowListener() {
            public boolean onData(String flow, int index, AudioData data) {
                return true;
            }

            public void onFinish(String flow, int index, AudioData data) {
                ends.add(data.getSamples());
            }
        });
        flows.addFlow("a");
        flows.addFlow("b");
        // Both flows take data before either ends, so finishing a must report a's own samples, not
        // the ones last written to b.
        flows.feed("a", new short[]{1, 2}, 0, 2);
        flows.feed("b", new short[]{3, 4}, 0, 2);
        flows.finish("a");
        assertArrayEquals(new short[]{1, 2}, ends.get(0));
    }

    @Test
    public void aFailingRequestIsSentSixTimesThenFails() throws Exception {
        // Loopback on port 0; every request is counted and answered 500 with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        AtomicInteger sent = new AtomicInteger();
        server.createContext("/", exchange -> {
            sent.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        // The client and interceptor the recognizer uses for HTTP slices.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new RetryInterceptor(1)).build();
        try {
            // Two rounds share the client and server, and sent keeps counting across them, so the
            // check after round n expects 6 × n, which is 12 after the second.
            for (int request = 1; request <= 2; request++) {
                List<String> events = Collections.synchronizedList(new ArrayList<>());
                Map<String, String> query = new TreeMap<>();
                query.put("appid", "1");
                RequestParams params = new RequestParams("http://127.0.0.1:" + server.getAddress().getPort() + "/asr/v1/",
                        query, new HashMap<>(), false);
                params.setBody(RequestBody.create(null, new byte[0]));
                // Each round gets its own task and single-thread executor, while the client and
                // its interceptor stay the same.
                HttpRequestTask<ResultInfo> task = new HttpRequestTask<>(Executors.newSingleThreadExecutor(), client,
                        params, response -> null);
                task.setListener(new TaskListener<ResultInfo>() {
                    public void onCancelled(RequestParams p, boolean cancel) {}
                    public void onError(RequestParams p, int code, String error) {
                        events.add("error " + code);
                    }
                    public void onRetry(RequestParams p, int retryCount) {
                        events.add("retry " + retryCount);
                    }
                    public void onSuccess(RequestParams p, ResultInfo result) {}
                    public void onFailure(RequestParams p, NetworkException exception) {
                        events.add("failure " + exception.getCode());
                    }
                    public void onSending(RequestParams p) {}
                });
                task.start();
                long end = System.currentTimeMillis() + 10000;
                while (!events.contains("failure 500") && System.currentTimeMillis() < end) Thread.sleep(10);
                // Each of three tries goes out twice (the interceptor's retry), for every request.
                assertEquals(Arrays.asList("error 500", "retry 1", "error 500", "retry 2", "error 500", "failure 500"), events);
                assertEquals(6 * request, sent.get());
            }
        } finally {
            server.stop(0);
        }
    }
}
