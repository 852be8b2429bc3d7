// Stand-in: the speech-to-text engine behind the local server's recognition APIs; hands the
// audio to Debian's pocketsphinx (pocketsphinx_continuous, model pocketsphinx-en-us).
package localserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class Speech {
    private Speech() {
    }

    /** Transcribes 16-bit little-endian mono PCM at the given sample rate. */
    public static String transcribe(byte[] pcm, int sampleRate) throws IOException {
        File wav = File.createTempFile("speech", ".wav");
        File wav16 = File.createTempFile("speech16", ".wav");
        try {
            Files.write(wav.toPath(), wav(pcm, sampleRate));
            run("sox", wav.getPath(), "-r", "16000", "-c", "1", "-b", "16", wav16.getPath());
            return run("pocketsphinx_continuous", "-infile", wav16.getPath(), "-logfn", "/dev/null").trim();
        } finally {
            wav.delete();
            wav16.delete();
        }
    }

    static byte[] wav(byte[] pcm, int sampleRate) {
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
        return b.array();
    }

    private static String run(String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(false).start();
        try (InputStream in = process.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            if (process.waitFor() != 0) {
                throw new IOException(command[0] + " failed");
            }
            return out.toString(StandardCharsets.UTF_8);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
