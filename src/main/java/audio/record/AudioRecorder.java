/*
 * Captures mono 16-bit PCM from the microphone through Android's AudioRecord at the configured
 * sample rate. The constructor only sizes the buffer. start creates and starts the recorder, read
 * pulls samples into a caller's array, and stop releases it. The started and recording flags are
 * static, so every instance shares them and only one capture can run until stop is called.
 */
package audio.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;
import app.config.ClientConfig;
import audio.error.AudioRecognizeException;
import audio.error.ErrorCode;

/**
 * 分片语音采集器
 */
public class AudioRecorder implements AudioSource {

    int audioSource;
    int sampleRate;
    int channelConfig;
    int audioFormat;
    int bufferSize;

    private String tag = AudioRecorder.class.getName();

    private static boolean started;
    private static boolean recording;

    private AudioRecord audioRecord;



    public AudioRecorder() {
        this(MediaRecorder.AudioSource.MIC, ClientConfig.getSampleRate(), AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    }

    private AudioRecorder(int audioSource, int sampleRate, int channelConfig, int audioFormat) {
        this.audioSource = audioSource;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;

        // The result is a byte count, or a negative error code, which is clamped to 0 below.
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

        if (bufferSize < 0) {
            bufferSize = 0;
            Log.e(tag, "AudioRecord.getMinBufferSize error");
        }

    }

    @Override
    public int read(short[] buf, int length) {
        return audioRecord.read(buf, 0, length);
    }


    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public int getSampleCount() {
        // bufferSize is in bytes and each 16-bit sample takes two, so 3840 bytes give 1920
        // samples.
        return bufferSize / 2;
    }

    @Override
    public void start() throws AudioRecognizeException {

        // The flag is static, so a start on any instance since the last stop fails here.
        if (started) {
            throw new AudioRecognizeException(ErrorCode.AUDIO_RECORD_MULTI_START);
        }

        audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);

        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            // Released before throwing, so the recorder that failed to initialize is not kept.
            audioRecord.release();
            throw new AudioRecognizeException(ErrorCode.AUDIO_RECORD_INIT_FAILED);
        }

        if (!started && audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {

            started = true;

            try {
                audioRecord.startRecording();
                recording = true;
            } catch (IllegalStateException e) {
                throw new AudioRecognizeException(ErrorCode.AUDIO_RECORD_START_FAILED);
            }


        } else {
            throw new AudioRecognizeException(ErrorCode.AUDIO_RECORD_START_FAILED);
        }


    }

    @Override
    public void stop() {

        audioRecord.stop();
        audioRecord.release();

        audioRecord = null;

        started = false;
        recording = false;

    }
}
