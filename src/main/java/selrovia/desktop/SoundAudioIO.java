/*
 * Provides microphone capture, streamed playback and one-shot WAV playback with javax.sound lines.
 * Capture and streaming use a fixed 16 kHz, 16-bit, mono, little-endian format, while WAV playback
 * uses whatever format the parsed file declares. Each start method first calls its stop method, so
 * at most one line of each kind is open, and release() stops all three. Capture and WAV playback
 * each run on their own daemon thread that loops while a volatile flag holds; streamed playback
 * has no thread and writes on the caller's thread in feedPlay.
 */
package selrovia.desktop;

import selrovia.core.AudioIO;
import selrovia.core.ChatCore;
import selrovia.core.Wav;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/** javax.sound implementation of AudioIO: 16kHz/16-bit/mono PCM. */
public class SoundAudioIO implements AudioIO {

  /**
   * A frame size of 2 bytes at 16000 frames per second gives 32000 bytes of audio per second.
   */
  private static final AudioFormat FMT =
      new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ChatCore.AUDIO_RATE, ChatCore.AUDIO_BITS,
          ChatCore.AUDIO_CHANNELS, 2, ChatCore.AUDIO_RATE, false);
  /**
   * 640 bytes is 320 samples, so each onPcm callback carries 20 ms of audio.
   */
  private static final int CHUNK = 640;

  private volatile TargetDataLine micLine;
  private volatile boolean micRunning;
  private Thread micThread;

  private volatile SourceDataLine playLine;
  private volatile boolean playRunning;

  private volatile SourceDataLine wavLine;
  /**
   * Each clip gets its own cancel flag, so starting a new clip never clears the cancellation of
   * one whose worker has not stopped yet.
   */
  private volatile AtomicBoolean wavCancelled = new AtomicBoolean();
  private Thread wavThread;

  @Override public boolean canRecord() {
    try { return AudioSystem.isLineSupported(new DataLine.Info(TargetDataLine.class, FMT)); }
    catch (Throwable t) { return false; }
  }

  @Override public boolean canPlay() {
    try { return AudioSystem.isLineSupported(new DataLine.Info(SourceDataLine.class, FMT)); }
    catch (Throwable t) { return false; }
  }

  @Override public void startMic(final Mic mic) throws Exception {
    stopMic();
    TargetDataLine line = (TargetDataLine) AudioSystem.getLine(new DataLine.Info(TargetDataLine.class, FMT));
    // The 5120-byte line buffer holds 160 ms of audio.
    line.open(FMT, 5120);
    line.start();
    micLine = line;
    micRunning = true;
    // The loop rereads micLine on each pass so that stopMic clearing it ends the loop; a read
    // error also ends it, while callback exceptions are swallowed so capture goes on. buf is
    // reused for every chunk, so onPcm must copy any bytes it keeps past the call.
    micThread = new Thread(new Runnable() {
      @Override public void run() {
        byte[] buf = new byte[CHUNK];
        while (micRunning) {
          TargetDataLine l = micLine;
          if (l == null) break;
          int n;
          try { n = l.read(buf, 0, buf.length); } catch (Throwable t) { break; }
          if (n > 0) {
            try { mic.onPcm(buf, n); } catch (Throwable ignore) { /* callback */ }
          }
        }
      }
    }, "selrovia-mic");
    micThread.setDaemon(true);
    micThread.start();
  }

  @Override public void stopMic() {
    // The flag and the field are cleared before the line is closed so the worker sees the stop;
    // the join waits at most 300 ms and then returns even if the thread is still running.
    micRunning = false;
    TargetDataLine l = micLine;
    micLine = null;
    if (l != null) {
      try { l.stop(); } catch (Throwable ig) { }
      try { l.close(); } catch (Throwable ig) { }
    }
    Thread t = micThread;
    micThread = null;
    if (t != null) {
      try { t.join(300); } catch (InterruptedException ig) { }
    }
  }

  @Override public void startPlay() throws Exception {
    stopPlay();
    SourceDataLine line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, FMT));
    // 10240 bytes is 320 ms of audio in FMT.
    line.open(FMT, 10240);
    line.start();
    playLine = line;
    playRunning = true;
  }

  @Override public void feedPlay(byte[] pcm, int len) {
    SourceDataLine l = playLine;
    // Data fed before startPlay or after stopPlay is dropped silently; write errors are ignored as
    // well.
    if (l == null || !playRunning) return;
    try { l.write(pcm, 0, len); } catch (Throwable ig) { }
  }

  @Override public void stopPlay() {
    playRunning = false;
    SourceDataLine l = playLine;
    playLine = null;
    if (l != null) {
      // Flushing discards queued audio so that playback stops at once instead of running out the
      // buffer.
      try { l.flush(); } catch (Throwable ig) { }
      try { l.stop(); } catch (Throwable ig) { }
      try { l.close(); } catch (Throwable ig) { }
    }
  }

  /** Synchronous WAV line playback on a daemon thread. */
  @Override public void playWav(final byte[] wav, final Runnable onDone) {
    stopWav();
    final AtomicBoolean cancelled = new AtomicBoolean();
    wavCancelled = cancelled;
    wavThread = new Thread(new Runnable() {
      @Override public void run() {
        SourceDataLine line = null;
        boolean ok = false;
        try {
          Wav.Pcm pcm = Wav.parse(wav);
          if (pcm == null) return;
          // Frame size comes from channels and bits, so 2 channels of 16 bits give 4 bytes per
          // frame; the data is always treated as signed little-endian.
          AudioFormat fmt = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, pcm.sampleRate,
              pcm.bits, pcm.channels, pcm.channels * pcm.bits / 8, pcm.sampleRate, false);
          line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, fmt));
          line.open(fmt, 16384);
          // Publishing the line and stopWav's cancel-and-take share one lock, so a clip cancelled
          // while it was opening never takes wavLine from the clip that replaced it.
          synchronized (SoundAudioIO.this) {
            if (cancelled.get()) return;
            wavLine = line;
          }
          line.start();
          // Writing in 4096-byte steps lets a cancellation take effect between writes instead of
          // only after the whole clip.
          int off = 0, step = 4096;
          while (off < pcm.data.length && !cancelled.get()) {
            int n = Math.min(step, pcm.data.length - off);
            line.write(pcm.data, off, n);
            off += n;
          }
          // onDone runs only when all data was written and drained without cancellation or error;
          // a cancelled, unparsable or failed clip never calls it.
          if (!cancelled.get()) { line.drain(); ok = !cancelled.get(); }
        } catch (Throwable t) {
          ok = false;
        } finally {
          // Clears wavLine only while it is still this clip's line; a newer clip's line stays
          // reachable by stopWav.
          synchronized (SoundAudioIO.this) { if (wavLine == line) wavLine = null; }
          if (line != null) {
            try { line.stop(); } catch (Throwable ig) { }
            try { line.close(); } catch (Throwable ig) { }
          }
          if (ok && onDone != null) {
            try { onDone.run(); } catch (Throwable ig) { }
          }
        }
      }
    }, "selrovia-wav");
    wavThread.setDaemon(true);
    wavThread.start();
  }

  @Override public void stopWav() {
    // stopWav only flushes and stops the line and does not wait for the worker; the worker's
    // finally block closes the line.
    SourceDataLine l;
    synchronized (this) {
      wavCancelled.set(true);
      l = wavLine;
      wavLine = null;
    }
    if (l != null) {
      try { l.flush(); } catch (Throwable ig) { }
      try { l.stop(); } catch (Throwable ig) { }
    }
  }

  @Override public void release() {
    stopMic();
    stopPlay();
    stopWav();
  }
}
