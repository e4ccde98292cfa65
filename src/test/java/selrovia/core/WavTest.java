/*
 * Checks Wav in both directions: a wrap-then-parse round trip, a hand-built file with an 18-byte
 * fmt chunk and an odd-length LIST chunk with padding before data, and inputs that parse must
 * reject.
 */
package selrovia.core;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class WavTest {

    @Test
    void wrapThenParseGivesTheSamePcm() {
        byte[] pcm = { 1, 2, 3, 4, 5, 6 };
        Wav.Pcm p = Wav.parse(Wav.wrap(pcm, 16000, 1, 16));
        assertEquals(16000, p.sampleRate);
        assertEquals(1, p.channels);
        assertEquals(16, p.bits);
        assertArrayEquals(pcm, p.data);
    }

    /** 不能假定 44 字节头：fmt 块加长、中间夹着 LIST 块（奇数长度带填充字节）。 */
    @Test
    void parseWalksTheChunks() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The RIFF size is left as zero because parse never reads it.
        o.writeBytes("RIFF\0\0\0\0WAVE".getBytes());
        o.writeBytes("fmt ".getBytes());
        // An 18-byte fmt body: format 1, 2 channels, 44100 Hz, byte rate 176400 = 44100 * 4, block
        // align 4, 16 bits, then a 2-byte extension size of 0.
        o.writeBytes(le(18, (short) 1, (short) 2, 44100, 176400, (short) 4, (short) 16, (short) 0));
        o.writeBytes("LIST".getBytes());
        // Size 3 is odd, so the body is followed by one pad byte, which is the trailing 0 on the
        // next line.
        o.writeBytes(le(3));
        o.writeBytes(new byte[] { 'a', 'b', 'c', 0 });
        o.writeBytes("data".getBytes());
        o.writeBytes(le(4));
        o.writeBytes(new byte[] { 9, 8, 7, 6 });
        Wav.Pcm p = Wav.parse(o.toByteArray());
        assertEquals(44100, p.sampleRate);
        assertEquals(2, p.channels);
        assertArrayEquals(new byte[] { 9, 8, 7, 6 }, p.data);
    }

    @Test
    void anythingButPcmWaveIsNull() {
        byte[] wav = Wav.wrap(new byte[8], 16000, 1, 16);
        byte[] floatWav = wav.clone();
        // In wrap's 44-byte header the format code's low byte is at offset 20, after the 12-byte
        // RIFF header and the 8-byte fmt chunk header.
        floatWav[20] = 3; // 格式码 3 = IEEE float
        assertNull(Wav.parse(floatWav));
        assertNull(Wav.parse("not a wave file at all".getBytes()));
        // 30 bytes keep the fmt chunk header but only 10 of its 16 body bytes, so the body + 16
        // check fails.
        assertNull(Wav.parse(java.util.Arrays.copyOf(wav, 30)), "fmt 块被截断");
        assertNull(Wav.parse(null));
    }

    /**
     * Packs each Integer as 4 bytes and each Short as 2, little-endian, up to 64 bytes in all.
     */
    private static byte[] le(Object... v) {
        ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        for (Object x : v) if (x instanceof Short s) b.putShort(s); else b.putInt((Integer) x);
        return java.util.Arrays.copyOf(b.array(), b.position());
    }
}
