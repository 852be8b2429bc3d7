/*
 * Drives the speech SDK end to end under Robolectric. A paced fake microphone feeds known PCM
 * through AudioRecorder, AsrClient sends it to a local server, and a Results listener collects
 * each sentence and the whole text. setUp starts the server, empties RealtimeApi.heard and grants
 * the recording permission. tearDown stops the server, sets the protocol back to WebSocket and
 * clears the system properties some tests set. assertSentences compares every reported sentence
 * with the audio the server kept at the same index. Tests choose the transport by calling protocol
 * before the client is built.
 */
package asr;

import android.Manifest;
import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.selbenia.korean.english.translator.R;

import app.config.ClientConfig;
import app.error.RecognizeException;
import app.error.ServiceException;
import app.listener.AudioCallback;
import app.listener.ResultListener;
import app.request.RecognizeRequest;
import app.request.ResultInfo;
import app.request.model.ServerProtocol;
import app.request.model.VadConfig;
import asr.session.AsrClient;
import audio.record.AudioRecorder;
import auth.sign.HmacSigner;
import localserver.LocalServer;
import localserver.RealtimeApi;
import localserver.Speech;

import static com.selbenia.korean.english.translator.extend.OneSentenceRecognizerTest.await;
import static com.selbenia.korean.english.translator.extend.OneSentenceRecognizerTest.speech;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RealtimeSdkTest {
    private HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start(0);
        // assertSentences reads heard from index 0, so audio left over from an earlier test would
        // shift every comparison.
        RealtimeApi.heard.clear();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        // Resets the static protocol and drops the cached HTTP client, so a later test that never
        // calls protocol runs over WebSocket.
        protocol(ServerProtocol.ServerProtocolWSS);
        // Both properties are set only by refusedCookiesAndALostSliceAreSentAgain and would
        // otherwise carry into later tests in the same JVM.
        System.clearProperty("localserver.asr.cookieTtlMs");
        System.clearProperty("localserver.asr.loseSeq");
    }

    /** The microphone gives this PCM (16 kHz) at the pace of a real one, then silence. */
    public static int[] microphone(byte[] pcm) {
        // The PCM is 16-bit little-endian with two bytes per sample, so an odd trailing byte is
        // dropped.
        short[] samples = new short[pcm.length / 2];
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        // position counts the samples handed out so far and is returned so callers can see how far
        // playback got. start holds the time of the first read. One-element arrays let the
        // anonymous reader change them.
        int[] position = new int[1];
        long[] start = new long[1];
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // The clock starts on the first read, not when the provider is installed, so time
                // spent building the client does not make the first buffer late.
                if (start[0] == 0) {
                    start[0] = System.nanoTime();
                }
                // At 16 kHz each sample lasts 62500 ns, and a read waits until the last sample it
                // returns would have been captured. For example, reading 1600 samples at position
                // 3200 waits until 4800 × 62500 ns = 0.3 s after the first read.
                long wait = start[0] + (position[0] + size) * 62500L - System.nanoTime();
                if (wait > 0) {
                    try {
                        // The wait is split into whole milliseconds plus the leftover nanoseconds,
                        // which stay below one million as Thread.sleep requires.
                        Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                    } catch (InterruptedException e) {
                        // An interrupted read returns no samples instead of throwing.
                        return 0;
                    }
                }
                for (int i = 0; i < size; i++, position[0]++) {
                    // Past the end of the given PCM the microphone yields zeros, so recording goes
                    // on over silence until something stops it.
                    data[offset + i] = position[0] < samples.length ? samples[position[0]] : 0;
                }
                return size;
            }
        });
        return position;
    }

    /** PCM of the phrases spoken one after another, with a second of silence before each. */
    public static byte[] conversation(byte[]... phrases) {
        // There is room for 20 s of 16 kHz 16-bit audio (640000 bytes); longer input throws
        // BufferOverflowException.
        ByteBuffer out = ByteBuffer.allocate(16000 * 2 * 20);
        for (byte[] phrase : phrases) {
            // 32000 zero bytes make 16000 samples, one second of silence, before each phrase.
            out.put(new byte[32000]).put(phrase);
        }
        // Only the bytes written are returned, because flip sets the limit to the position
        // reached.
        byte[] pcm = new byte[out.position()];
        out.flip().get(pcm);
        return pcm;
    }

    static void protocol(ServerProtocol protocol) throws Exception {
        // serverProtocol is static, so null is passed as the target and the change holds for every
        // client until it is set again.
        Field field = ClientConfig.class.getDeclaredField("serverProtocol");
        field.setAccessible(true);
        field.set(null, protocol);
        // The recognizer builds its HTTP client once, for the protocol it meets first.
        field = net.garrobex.RecognizeClient.class.getDeclaredField("httpClient");
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Collects the callbacks for the test thread: each finished sentence in order, the whole text,
     * and any failure. The volatile fields and the synchronized list let the await conditions
     * polled on the test thread see values written by the callbacks.
     */
    static class Results implements ResultListener {
        final List<String> sentences = Collections.synchronizedList(new ArrayList<>());
        volatile String text;
        volatile String failure;

        @Override
        public void onText(RecognizeRequest request, String resultText) {
            // The whole text marks the end of recognition; recognize and the tests wait on it.
            text = resultText;
        }

        @Override
        public void onPartialResult(RecognizeRequest request, ResultInfo partial, int index) {
        }

        @Override
        public void onFailure(RecognizeRequest request, RecognizeException recognize, ServiceException error) {
            // Both exceptions are kept as one string. Any non-null value ends the waits and fails
            // assertNull.
            failure = recognize + " " + error;
        }

        @Override
        public void onEnd(RecognizeRequest request, ResultInfo sentence, int sentenceIndex) {
            // One entry per finished sentence; assertSentences matches entries to
            // RealtimeApi.heard by index.
            sentences.add(sentence.getText());
        }
    }

    private AsrClient client() throws Exception {
        // The app id, secret id and key come from string resources. The app id must parse as an
        // int, or this throws NumberFormatException.
        return new AsrClient(app, Integer.parseInt(app.getString(R.string.speech_app_id)), 0,
                app.getString(R.string.speech_secret_id), new HmacSigner(app.getString(R.string.speech_secret_key)));
    }

    /** Plays the speech into the microphone, recognizes it with the SDK and stops when it is over. */
    private Results recognize(byte[] pcm) throws Exception {
        // played[0] counts samples, so below it is compared with pcm.length / 2, not with the byte
        // length.
        int[] played = microphone(pcm);
        AsrClient client = client();
        AudioRecorder recorder = new AudioRecorder();
        RecognizeRequest request = new RecognizeRequest.Builder().setAudioSource(recorder).build();
        Results results = new Results();
        // The 3000 ms head silence outlasts the one second of silence that conversation puts
        // before the first phrase.
        client.start(request, results, null, null, new VadConfig.Builder().setHeadSilenceMs(3000).build());
        // Stopped as the last phrase ends, so its flow ends with the recording.
        await(() -> played[0] >= pcm.length / 2 || results.failure != null, 60);
        // The recording must still be running when all the PCM has played, so the stop call below
        // ends it rather than the VAD.
        assertTrue(recorder.isRecording());
        // The request is named to stop by its uuid hash; the whole text then arrives through
        // onText.
        client.stop(request.getUuidHash());
        await(() -> results.text != null || results.failure != null, 30);
        assertNull(results.failure);
        return results;
    }

    /**
     * Each phrase was heard by the server as one sentence, in order (its audio holds the phrase),
     * and its text is what pocketsphinx makes of that audio; the whole text joins them.
     */
    static void assertSentences(Results results, byte[]... phrases) throws Exception {
        assertEquals(phrases.length, results.sentences.size());
        for (int i = 0; i < phrases.length; i++) {
            // Index i of heard must be the audio of the i-th phrase.
            byte[] heard = RealtimeApi.heard.get(i);
            // The middle of the phrase's sound (espeak pads it with silence, which a flow may leave out)
            int first = 0, last = phrases[i].length / 2 - 1;
            while (Math.abs(sample(phrases[i], first)) < 1000) first++;
            while (Math.abs(sample(phrases[i], last)) < 1000) last--;
            // Trims a fifth from each end of the sound span. For example, first = 2000 and last =
            // 12000 give from = 4000 and to = 10000, which is the byte range 8000 to 20000.
            int from = first + (last - first) / 5, to = last - (last - first) / 5;
            // The slice must appear at a sample-aligned offset in the audio the server got for
            // this sentence.
            assertTrue("sentence " + i + " holds its phrase", indexOf(heard, Arrays.copyOfRange(phrases[i], from * 2, to * 2)) >= 0);
            // Runs of whitespace are collapsed to one space and the ends trimmed before the
            // comparison with the reported sentence.
            assertEquals(Speech.transcribe(heard, 16000).replaceAll("\\s+", " ").trim(), results.sentences.get(i));
        }
        // The whole text is the sentences joined with no separator.
        assertEquals(String.join("", results.sentences), results.text);
    }

    private static short sample(byte[] pcm, int i) {
        // The low byte is masked to 0..255 and the signed high byte carries the sign. For example,
        // bytes 0x18 and 0xFC give 24 | -1024 = -1000.
        return (short) (pcm[2 * i] & 0xff | pcm[2 * i + 1] << 8);
    }

    private static int indexOf(byte[] data, byte[] part) {
        // Steps by two bytes so a match starts on a sample boundary, and returns the byte offset
        // of the first match or -1. An empty part matches at 0.
        search:
        for (int i = 0; i + part.length <= data.length; i += 2) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue search;
                }
            }
            return i;
        }
        return -1;
    }

    @Test
    public void recognizesEachSentenceOverWebSocket() throws Exception {
        // There is no protocol call here, so the test runs over WebSocket, as tearDown leaves it.
        byte[] first = speech("where is the train station", "raw"), second = speech("good morning", "raw");
        assertSentences(recognize(conversation(first, second)), first, second);
    }

    @Test
    public void webSocketRecognitionThatEndsByItselfReportsTheWholeTextAndClosesItsSession() throws Exception {
        byte[] phrase = speech("good night my friend", "raw");
        microphone(conversation(phrase));
        // Counting the open sessions first lets the last wait show that this recognition's session
        // closed again.
        int open = RealtimeApi.openSessions();
        Results results = new Results();
        // No stop call: the recording ends on the silence after the phrase.
        client().start(new RecognizeRequest.Builder().setAudioSource(new AudioRecorder()).build(), results, null, null,
                new VadConfig.Builder().setHeadSilenceMs(3000).build());
        // Here onText is the only sign that recognition ended, since nothing calls stop.
        await(() -> results.text != null || results.failure != null, 30);
        assertNull(results.failure);
        assertSentences(results, phrase);
        await(() -> RealtimeApi.openSessions() == open, 10);
    }

    @Test
    public void recognizesEachSentenceOverHttpSlices() throws Exception {
        // protocol also clears the cached HTTP client, so this run builds one for HTTP.
        protocol(ServerProtocol.ServerProtocolHTTP);
        byte[] first = speech("where is the train station", "raw"), second = speech("good morning", "raw");
        assertSentences(recognize(conversation(first, second)), first, second);
    }

    @Test
    public void refusedCookiesAndALostSliceAreSentAgain() throws Exception {
        protocol(ServerProtocol.ServerProtocolHTTP);
        // Every cookie is refused (107, the slice goes again signed) and the server drops the
        // first copy of slice 3 of each voice (110 at the end, the voice is sent again from 3).
        System.setProperty("localserver.asr.cookieTtlMs", "0");
        // Both properties are read by the local server and cleared in tearDown.
        System.setProperty("localserver.asr.loseSeq", "3");
        byte[] phrase = speech("where is the train station", "raw");
        // assertSentences still expects exactly one sentence holding the phrase, so the slices
        // sent again must neither repeat nor lose audio.
        assertSentences(recognize(conversation(phrase)), phrase);
    }

    @Test
    public void wordlessAudioEndsRecognitionAfterTheSilenceTimeout() throws Exception {
        protocol(ServerProtocol.ServerProtocolHTTP);
        // A tone is voice to the recorder but holds no words for the server.
        byte[] tone = new byte[16000 * 2 * 9];
        for (int i = 0; i < tone.length / 2; i++) {
            // A 440 Hz sine with a peak of 8000; each sample advances the phase by 2π·440/16000 ≈
            // 0.173 rad.
            short sample = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 16000));
            tone[2 * i] = (byte) sample;
            tone[2 * i + 1] = (byte) (sample >> 8);
        }
        int[] played = microphone(tone);
        long[] ended = new long[1];
        RecognizeRequest request = new RecognizeRequest.Builder().setAudioSource(new AudioRecorder()).build();
        Results results = new Results();
        // No stop call follows, so the end of this recording must come from the SDK itself.
        client().start(request, results, new AudioCallback() {
            public void onRecordStop(RecognizeRequest request) {
                // Records how many samples had been played when recording stopped.
                ended[0] = played[0];
            }
            public void onRecognizeStart(RecognizeRequest request, int voiceIndex) {}
            public void onRecognizeFinish(RecognizeRequest request, int voiceIndex) {}
            public void onVolume(RecognizeRequest request, int volume) {}
            public void onAudioData(short[] data, int length) {}
            public void onFlowStart(RecognizeRequest request, int voiceIndex) {}
            public void onRecordStart(RecognizeRequest request) {}
        }, null, new VadConfig.Builder().setSpeechGate(true).setTotalTimeoutMs(20000).build());
        await(() -> ended[0] > 0, 20);
        // Empty replies for the speech timeout (5 s): the task cancels itself before the tone ends.
        assertTrue(ended[0] + " samples", ended[0] > 16000 * 5 && ended[0] < 16000 * 8);
        // No sentence is reported for audio without words.
        assertEquals(0, results.sentences.size());
    }
}
