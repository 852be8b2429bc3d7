/*
 * Wraps a short sample array by reference; getSamples returns that same array.
 */
package audio.buffer;

public class AudioData {

    private final short[] samples;

    public AudioData(short[] samples) {
        this.samples = samples;
    }

    public short[] getSamples() {
        return samples;
    }
}
