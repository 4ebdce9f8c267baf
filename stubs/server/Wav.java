/*
 * Part of the stand-in server (stubs/server), a local HTTP server that answers the app's calls to
 * servers that can't be reached here. Not app code.
 *
 * A WAV file (RIFF, 16-bit PCM, mono, 22050 Hz) of a sine tone, made on the fly: any byte range of
 * it is computed when asked for, so a long stream is never held in memory.
 */
package server;

import java.io.IOException;
import java.io.OutputStream;

final class Wav {
    static final int SAMPLE_RATE = 22050;
    static final int BYTES_PER_SAMPLE = 2;
    static final int HEADER_LENGTH = 44;

    private final long dataLength;
    private final double frequency;
    private final long firstSample;
    private final byte[] header;

    /**
     * @param durationMillis length of the sound
     * @param frequency tone in Hz
     * @param offsetMillis where in the tone the file starts (the tone goes on as if cut there)
     */
    Wav(long durationMillis, double frequency, long offsetMillis) {
        this.dataLength = Math.max(0, durationMillis) * SAMPLE_RATE / 1000 * BYTES_PER_SAMPLE;
        this.frequency = frequency;
        this.firstSample = Math.max(0, offsetMillis) * SAMPLE_RATE / 1000;
        this.header = header(dataLength);
    }

    long length() {
        return HEADER_LENGTH + dataLength;
    }

    private static byte[] header(long dataLength) {
        byte[] h = new byte[HEADER_LENGTH];
        ascii(h, 0, "RIFF");
        le32(h, 4, 36 + dataLength);
        ascii(h, 8, "WAVE");
        ascii(h, 12, "fmt ");
        le32(h, 16, 16);
        le16(h, 20, 1); // PCM
        le16(h, 22, 1); // mono
        le32(h, 24, SAMPLE_RATE);
        le32(h, 28, (long) SAMPLE_RATE * BYTES_PER_SAMPLE);
        le16(h, 32, BYTES_PER_SAMPLE);
        le16(h, 34, 16);
        ascii(h, 36, "data");
        le32(h, 40, dataLength);
        return h;
    }

    private static void ascii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) b[at + i] = (byte) s.charAt(i);
    }

    private static void le16(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    private static void le32(byte[] b, int at, long v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (8 * i));
    }

    private short sample(long n) {
        long index = firstSample + n;
        double t = (double) index / SAMPLE_RATE;
        // A soft beat of 2 Hz over the tone, so that playing (or not) can be heard.
        double envelope = 0.6 + 0.4 * Math.cos(2 * Math.PI * 2 * t);
        return (short) Math.round(Math.sin(2 * Math.PI * frequency * t) * 0.3 * envelope * Short.MAX_VALUE);
    }

    /** Writes the bytes from..to (both inclusive) of the file. */
    void write(OutputStream out, long from, long to) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long position = from;
        while (position <= to) {
            int count = (int) Math.min(buffer.length, to - position + 1);
            for (int i = 0; i < count; i++) {
                long p = position + i;
                if (p < HEADER_LENGTH) {
                    buffer[i] = header[(int) p];
                } else {
                    long dataIndex = p - HEADER_LENGTH;
                    short s = sample(dataIndex / 2);
                    buffer[i] = (dataIndex % 2 == 0) ? (byte) s : (byte) (s >> 8);
                }
            }
            out.write(buffer, 0, count);
            position += count;
        }
    }
}
