// Stand-in: the speech SDK's voice encoder (it compresses 16-bit PCM for upload); this one hands
// the PCM on unchanged, so slices carry 16-bit little-endian mono PCM.
package com.qq.wx.voice.vad;

public class b {

    /** Encodes one slice of 16-bit little-endian PCM. */
    public byte[] a(byte[] pcm) {
        return pcm == null ? new byte[0] : pcm.clone();
    }
}
