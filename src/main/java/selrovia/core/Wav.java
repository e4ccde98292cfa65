/*
 * Builds and reads the PCM WAVE layout used for voice messages. wrap puts a fixed 44-byte RIFF
 * header in front of raw samples. parse walks the chunk list until it reaches a data chunk after a
 * valid fmt chunk, and returns the samples with their format, or null for anything that is not
 * integer PCM.
 */
package selrovia.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** RIFF/WAVE PCM 的封装与解析（语音消息）。 */
public final class Wav {

    private Wav() { }

    public static final class Pcm {
        public final int sampleRate;
        public final int channels;
        public final int bits;
        public final byte[] data;
        Pcm(int sampleRate, int channels, int bits, byte[] data) {
            this.sampleRate = sampleRate; this.channels = channels; this.bits = bits; this.data = data;
        }
    }

    /** 把 PCM 包成 44 字节头的 WAV 文件。 */
    public static byte[] wrap(byte[] pcm, int sampleRate, int channels, int bits) {
        // Bytes per sample frame; for 16-bit mono this is 2, so the byte rate written below is
        // 16000 * 2 = 32000.
        int blockAlign = channels * bits / 8;
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8-byte header: 4 for WAVE, 24 for the fmt
        // chunk and 8 + pcm.length for data, which totals 36 + pcm.length.
        b.put(new byte[] { 'R', 'I', 'F', 'F' }).putInt(36 + pcm.length).put(new byte[] { 'W', 'A', 'V', 'E' });
        // A 16-byte fmt body whose format code 1 marks integer PCM.
        b.put(new byte[] { 'f', 'm', 't', ' ' }).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(sampleRate).putInt(sampleRate * blockAlign).putShort((short) blockAlign).putShort((short) bits);
        b.put(new byte[] { 'd', 'a', 't', 'a' }).putInt(pcm.length).put(pcm);
        return b.array();
    }

    /** 按块遍历解析 WAV；不是 PCM WAVE（数据来自网络）时返回 null。 */
    public static Pcm parse(byte[] wav) {
        // Only the RIFF and WAVE tags at offsets 0 and 8 are checked; the declared RIFF size is
        // never read.
        if (wav == null || wav.length < 12 || !tag(wav, 0, "RIFF") || !tag(wav, 8, "WAVE")) return null;
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int rate = 0, channels = 0, bits = 0;
        boolean fmt = false;
        int off = 12;
        while (off + 8 <= wav.length) {
            // Chunk sizes are unsigned 32-bit, so the int is masked into a long to keep large
            // sizes from turning negative.
            long size = b.getInt(off + 4) & 0xFFFFFFFFL;
            int body = off + 8;
            if (tag(wav, off, "fmt ")) {
                // Needs the 16 standard fmt bytes inside the buffer and format code 1; longer fmt
                // chunks are accepted, and their extra bytes are skipped by the size.
                if (size < 16 || body + 16 > wav.length || b.getShort(body) != 1) return null;
                channels = b.getShort(body + 2);
                rate = b.getInt(body + 4);
                bits = b.getShort(body + 14);
                fmt = true;
            } else if (tag(wav, off, "data")) {
                // A data chunk seen before fmt, or one with no channels, no rate, or a sample size
                // other than 8 or 16 bits, is rejected.
                if (!fmt || channels <= 0 || rate <= 0 || (bits != 8 && bits != 16)) return null;
                // A data size larger than what remains is clamped to the buffer end, so a
                // truncated file still returns the bytes it has.
                int end = (int) Math.min(wav.length, body + size);
                return new Pcm(rate, channels, bits, Arrays.copyOfRange(wav, body, end));
            }
            // Chunks are padded to even length, so an odd size skips one extra byte: a LIST chunk
            // of size 3 at offset 38 moves on to 38 + 8 + 3 + 1 = 50.
            off = (int) Math.min(Integer.MAX_VALUE, body + size + (size & 1));
        }
        return null;
    }

    private static boolean tag(byte[] b, int off, String t) {
        // Compares the four bytes as ASCII with the tag characters; callers ensure four bytes
        // remain.
        for (int i = 0; i < 4; i++) if (b[off + i] != t.charAt(i)) return false;
        return true;
    }
}
