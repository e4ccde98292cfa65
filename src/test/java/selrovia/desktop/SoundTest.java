/*
 * Tests SoundAudioIO against the audio stub started once before all tests. The first test plays a
 * 440 Hz tone into the "mic" device with paplay and captures it through startMic. It then plays
 * that capture back with playWav while parec records "speaker.monitor", and checks both captures
 * by a zero-crossing frequency estimate within 20 Hz. The second test starts the same clip twice
 * in a row, calls stopWav, and expects silence afterwards.
 */
package selrovia.desktop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import selrovia.core.Wav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** 语音消息经声卡替身（stubs/audio）：麦克风录下放进去的声音，点开时从扬声器放出来。 */
class SoundTest {

    @BeforeAll
    static void soundCard() throws Exception {
        // start.sh must exit 0 before any test runs; inheritIO puts its output in the test log.
        assertEquals(0, new ProcessBuilder("stubs/audio/start.sh").inheritIO().start().waitFor());
    }

    @Test
    void voiceMessageIsRecordedFromTheMicAndPlayedToTheSpeaker() throws Exception {
        SoundAudioIO io = new SoundAudioIO();
        assertTrue(io.canRecord() && io.canPlay());

        File tone = File.createTempFile("tone", ".wav");
        // 1.5 s at 16000 Hz, mono, 16 bit gives 24000 samples, or 48000 bytes of PCM before the
        // WAV header.
        Files.write(tone.toPath(), Wav.wrap(sine(440, 16000, 1.5), 16000, 1, 16));
        ByteArrayOutputStream rec = new ByteArrayOutputStream();
        // rec is locked both here and when it is read below, so chunks written from the capture
        // callback and the final toByteArray do not interleave.
        io.startMic((pcm, len) -> { synchronized (rec) { rec.write(pcm, 0, len); } });
        // waitFor returns only when paplay has finished, so stopMic runs after the whole tone has
        // been fed to the mic.
        assertEquals(0, new ProcessBuilder("paplay", "-d", "mic", tone.getPath()).start().waitFor());
        io.stopMic();
        byte[] recorded;
        synchronized (rec) { recorded = rec.toByteArray(); }
        // With a delta of 20, any estimate from 420 to 460 passes.
        assertEquals(440, frequency(recorded, 16000), 20);

        File heard = File.createTempFile("speaker", ".raw");
        Process parec = listen(heard);
        // Gives parec time to attach before playback starts, so the start of the clip is not
        // missed.
        Thread.sleep(300);
        CountDownLatch done = new CountDownLatch(1);
        io.playWav(Wav.wrap(recorded, 16000, 1, 16), done::countDown);
        // The completion callback releases the latch; playback must finish within 10 s.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        Thread.sleep(300);
        parec.destroy();
        parec.waitFor();
        assertEquals(440, frequency(Files.readAllBytes(heard.toPath()), 16000), 20);
        tone.delete();
        heard.delete();
    }

    /** 前一段还在起步时又点开一段：旧的那段要被取消，stopWav 要能停住新的那段。 */
    @Test
    void aSecondClipCancelsTheFirstAndStopWavSilencesBoth() throws Exception {
        SoundAudioIO io = new SoundAudioIO();
        byte[] clip = Wav.wrap(sine(440, 16000, 4), 16000, 1, 16);
        // The second call comes at once, while the first clip is still starting.
        io.playWav(clip, null);
        io.playWav(clip, null);
        // The clip lasts 4 s, so stopping after 1 s leaves about 3 s that must not be heard.
        Thread.sleep(1000);
        io.stopWav();
        // Waits before listening, so sound still buffered at stop time is not counted.
        Thread.sleep(300);
        File heard = File.createTempFile("speaker", ".raw");
        Process parec = listen(heard);
        Thread.sleep(1000);
        parec.destroy();
        parec.waitFor();
        // frequency gives 0 only when at most one sample exceeds 2000 in magnitude.
        assertEquals(0, frequency(Files.readAllBytes(heard.toPath()), 16000), "停了之后还在响");
        heard.delete();
    }

    /** 把扬声器放出的声音录进 to（16kHz/16 位/单声道 PCM），直到进程被结束。 */
    private static Process listen(File to) throws Exception {
        return new ProcessBuilder("parec", "-d", "speaker.monitor", "--rate=16000", "--channels=1",
                "--format=s16le", "--raw", to.getPath()).start();
    }

    private static byte[] sine(int hz, int rate, double seconds) {
        ByteBuffer b = ByteBuffer.allocate((int) (rate * seconds) * 2).order(ByteOrder.LITTLE_ENDIAN);
        // An amplitude of 12000 stays inside the short range and well above the 2000 threshold of
        // frequency.
        for (int i = 0; b.hasRemaining(); i++) b.putShort((short) (12000 * Math.sin(2 * Math.PI * hz * i / rate)));
        return b.array();
    }

    /** 在第一个和最后一个响的采样之间数过零次数，得出主频；没有声音时为 0。 */
    private static int frequency(byte[] pcm, int rate) {
        ByteBuffer b = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        int n = pcm.length / 2, first = -1, last = -1, crossings = 0;
        // Samples above 2000 in magnitude count as sound; quieter noise outside that span is
        // ignored.
        for (int i = 0; i < n; i++) if (Math.abs(b.getShort(i * 2)) > 2000) { if (first < 0) first = i; last = i; }
        if (first < 0 || last == first) return 0;
        for (int i = first + 1; i <= last; i++) if ((b.getShort(i * 2) >= 0) != (b.getShort(i * 2 - 2) >= 0)) crossings++;
        // Each period crosses zero twice; 880 crossings over 16000 samples at 16000 Hz give 880 /
        // 2 * 16000 / 16000 = 440.
        return (int) Math.round(crossings / 2.0 * rate / (last - first));
    }
}
