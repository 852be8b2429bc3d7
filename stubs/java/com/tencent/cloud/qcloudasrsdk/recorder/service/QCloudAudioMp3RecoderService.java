// Stand-in: the cloud ASR SDK's MP3 recorder service: records the microphone through AudioRecord
// and encodes MP3 with jump3r (de.sciss:jump3r).
package com.tencent.cloud.qcloudasrsdk.recorder.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;

public class QCloudAudioMp3RecoderService extends Service {
    private static final String TAG = "QCloudAudioMp3Recoder";
    public static final int SAMPLE_RATE = 16000;
    private static final int BIT_RATE_KBPS = 32;

    private final b binder = new b();
    private volatile c_2 listener;
    private volatile boolean recording;

    public class b extends Binder {
        public QCloudAudioMp3RecoderService a() {
            return QCloudAudioMp3RecoderService.this;
        }
    }

    /** Both calls come from the recording thread. */
    public interface c_2 {
        void onStop(String path);

        /** period: frames in this read; duration: whole seconds recorded; length: MP3 bytes written. */
        void recordAudioData(int period, int duration, int length);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void c(c_2 listener) {
        this.listener = listener;
    }

    /** Starts recording on its own thread, unless a recording runs. */
    public synchronized void d() {
        if (recording) {
            return;
        }
        recording = true;
        new Thread(this::record, TAG).start();
    }

    /** Ends the recording: the recording thread finishes the file and calls onStop. */
    public void e() {
        recording = false;
    }

    private void record() {
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE / 5);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
                BIT_RATE_KBPS, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        File file = new File(getCacheDir(), "qcloud_audio_" + System.currentTimeMillis() + ".mp3");
        byte[] pcm = new byte[bufferSize];
        byte[] mp3 = new byte[bufferSize + 7200];
        long frames = 0;
        int length = 0;
        try (FileOutputStream out = new FileOutputStream(file)) {
            audioRecord.startRecording();
            while (recording) {
                int read = audioRecord.read(pcm, 0, pcm.length);
                if (read < 0) {
                    break;
                }
                if (read == 0) {
                    Thread.sleep(10);
                    continue;
                }
                int encoded = encoder.encodeBuffer(pcm, 0, read, mp3);
                out.write(mp3, 0, encoded);
                frames += read / 2;
                length += encoded;
                c_2 current = listener;
                if (current != null) {
                    current.recordAudioData(read / 2, (int) (frames / SAMPLE_RATE), length);
                }
            }
            out.write(mp3, 0, encoder.encodeFinish(mp3));
        } catch (Exception e) {
            Log.e(TAG, "recording failed", e);
        } finally {
            recording = false;
            audioRecord.stop();
            audioRecord.release();
            encoder.close();
        }
        c_2 current = listener;
        if (current != null) {
            current.onStop(file.getPath());
        }
    }
}
