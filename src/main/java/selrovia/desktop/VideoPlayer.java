/*
 * Plays an in-memory video by piping its bytes into external ffmpeg processes instead of decoding
 * in Java. play finds an ffmpeg executable and probes the frame rate with a short-lived process.
 * It then starts one process that emits PPM frames and, if it starts, a second that emits raw
 * 16-bit stereo PCM. Daemon threads feed stdin, drain stderr, push decoded frames into a bounded
 * queue and write audio to a sound line, while a Swing timer polls the queue at the probed
 * interval and paints each frame. A shared stopped flag ends every loop; the reader's ended flag
 * tells the timer when an empty queue means end of stream.
 */
package selrovia.desktop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * 视频播放：借助外接的 ffmpeg 解码。
 *
 * 按以下顺序找 ffmpeg（ffmpeg.exe 或 ffmpeg）：
 *   - 程序所在目录下的 ffmpeg 文件夹、程序所在目录；
 *   - 上一级目录下的 ffmpeg 文件夹、上一级目录；
 *   - 当前工作目录下的 ffmpeg 文件夹、当前工作目录；
 *   - 系统 PATH 里的各个目录。
 * 都找不到就弹一个说明框，告诉用户怎么装。
 *
 * 视频字节流直接喂给 ffmpeg 的标准输入，不落盘；解出来的画面一帧一帧塞到队列里，
 * 定时器按帧率从队列里取出来刷到窗口上，声音另起一个 ffmpeg 进程解成 PCM 直接播放。
 */
public final class VideoPlayer {
    private static final int MAX_WIDTH = 640;
    /**
     * Caps the frames held in memory; the reader waits while the queue is full. At 640x360 a
     * TYPE_INT_RGB frame is 640*360*4 = 921,600 bytes, so a full queue holds about 14.7 MB.
     */
    private static final int QUEUE_FRAMES = 16;

    /** 缓存找到的 ffmpeg 路径，别每次都去找一遍。 */
    private static volatile File cached;

    private VideoPlayer() {}

    /** 返回找到的 ffmpeg 可执行文件；都找不到时返回当前目录下的 ffmpeg.exe。 */
    public static File findFfmpeg() {
        // The volatile field is read once, so the null check and the return see the same value.
        File c = cached;
        if (c != null) return c;
        String exe = "ffmpeg.exe";
        // 带 .exe 和不带后缀的两个候选都试。
        String[] names = { exe, "ffmpeg" };
        // The first existing file in search order wins and is cached; a later match in another
        // directory is never seen.
        for (File dir : candidateDirs()) {
            for (String n : names) {
                File f = new File(dir, n);
                if (f.isFile()) { cached = f; return f; }
            }
        }
        // 找不到就退回到当前目录下的 ffmpeg.exe；这个不缓存，用户照说明装好之后再点就能找到。
        return new File(exe);
    }

    /**
     * Duplicates are possible, for example when the program directory is also the working
     * directory; they cost only an extra check because the first match returns.
     */
    private static File[] candidateDirs() {
        List<File> out = new ArrayList<File>();
        try {
            // The location is a jar file or a classes directory; a null code source throws, which
            // the catch below absorbs.
            java.net.URL loc = VideoPlayer.class.getProtectionDomain().getCodeSource().getLocation();
            File loc0 = new File(loc.toURI());
            File base = loc0.isFile() ? loc0.getParentFile() : loc0;
            if (base != null) {
                out.add(new File(base, "ffmpeg"));
                out.add(base);
                File parent = base.getParentFile();
                if (parent != null) {
                    out.add(new File(parent, "ffmpeg"));
                    out.add(parent);
                }
            }
        } catch (Throwable ignored) { /* 取不到程序所在位置时忽略，只查工作目录 */ }
        out.add(new File(System.getProperty("user.dir", "."), "ffmpeg"));
        out.add(new File(System.getProperty("user.dir", ".")));
        String path = System.getenv("PATH");
        if (path != null) {
            // Empty PATH entries, as in "a;;b", are skipped.
            for (String p : path.split(File.pathSeparator)) if (p.length() > 0) out.add(new File(p));
        }
        return out.toArray(new File[0]);
    }

    public static boolean isAvailable() {
        // Has the side effect of caching the executable when one is found.
        return findFfmpeg().isFile();
    }

    /**
     * @param onFinished 视频播放到流尾之后调用，调用发生在 EDT 上。
     */
    public static void play(final byte[] video, final Runnable onFinished) {
        final File ffmpeg = findFfmpeg();
        if (!ffmpeg.isFile()) {
            showError("本机没有找到 ffmpeg，暂时无法播放视频。\n\n"
                    + "从 v3.0.0 起安装包不再内置 ffmpeg（它一个人就有 87MB，去掉之后安装包才能压到 20MB 上下）。\n"
                    + "想播视频的话，任选一种：\n"
                    + "  1) 把 ffmpeg.exe 放进程序目录下的 ffmpeg 文件夹；\n"
                    + "  2) 把 ffmpeg.exe 所在目录加进系统 PATH；\n"
                    + "  3) 用 winget install Gyan.FFmpeg 装一份。\n\n"
                    + "文字、图片、语音、通话都不受影响。");
            return;
        }
        // Blocks the calling thread until the probe's stderr ends, which the probe's own kill
        // timer forces after about 1.5 s.
        final double fps = probeFps(ffmpeg, video);

        final JFrame frame = new JFrame("视频");
        final FramePanel panel = new FramePanel();
        frame.setLayout(new BorderLayout());
        frame.add(panel, BorderLayout.CENTER);
        frame.setBackground(Color.BLACK);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setSize(680, 440);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        WinGuard.protectAllProcessWindows();

        final ArrayDeque<BufferedImage> queue = new ArrayDeque<BufferedImage>();
        final AtomicBoolean stopped = new AtomicBoolean(false);
        final AtomicBoolean ended = new AtomicBoolean(false);

        // 起视频解码进程：字节流从标准输入喂进去，解出来的每一帧是一张 PPM 从标准输出出来。
        final Process videoProc;
        try {
            videoProc = startVideoProcess(ffmpeg);
        } catch (Throwable t) {
            // Only a failure of the video process aborts playback; the audio process below is
            // optional.
            frame.dispose();
            showError("视频解码启动失败：" + t.getMessage());
            return;
        }
        Process audioProc = null;
        try {
            audioProc = startAudioProcess(ffmpeg);
        } catch (Throwable ignored) { /* 音频进程起不来就只播画面 */ }

        final Process audioProcFinal = audioProc;
        // 字节流喂进两个进程的标准输入，然后把标准输入关掉，解码器才能知道"输入到头了"。
        feedStdin(videoProc, video);
        // Each process gets its own feeder thread writing the whole array, so both decode the full
        // stream independently.
        if (audioProcFinal != null) feedStdin(audioProcFinal, video);

        // 音频进程起来了就起线程把它的 PCM 边读边写给扬声器。
        if (audioProcFinal != null) {
            Thread at = new Thread(new Runnable() {
                @Override public void run() {
                    SourceDataLine line = null;
                    try {
                        // 固定 s16le 44100Hz 2声道，和 startAudioProcess 的输出一致。
                        AudioFormat fmt = new AudioFormat(44100f, 16, 2, true, false);
                        // An unsupported format or missing device throws here; the catch swallows
                        // it and the video plays silently.
                        line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, fmt));
                        // 32768 bytes is 8192 sample frames of 4 bytes, about 186 ms at 44100 Hz.
                        line.open(fmt, 32768);
                        line.start();
                        InputStream audio = audioProcFinal.getInputStream();
                        byte[] chunk = new byte[8192];
                        int n;
                        while (!stopped.get() && (n = audio.read(chunk)) > 0) {
                            // 管道一次可能只给出半帧（每帧 4 字节）：补齐整帧再写，否则 write 抛异常、后面全静音
                            n += audio.readNBytes(chunk, n, (4 - n % 4) % 4);
                            // Example: read returns 8190, 8190 % 4 = 2, so (4 - 2) % 4 = 2 more
                            // bytes are requested, giving 8192. The top-up never overruns the
                            // buffer because a full 8192-byte read needs none. If EOF cuts the
                            // top-up short, n - n % 4 drops the partial frame.
                            line.write(chunk, 0, n - n % 4);
                        }
                        // Drain only on a natural end so the tail is heard; after a stop, flush in
                        // finally discards buffered audio at once.
                        if (!stopped.get()) line.drain();
                    } catch (Throwable ignored) {
                    } finally {
                        if (line != null) {
                            try { line.flush(); } catch (Throwable ignored) {}
                            try { line.stop(); } catch (Throwable ignored) {}
                            try { line.close(); } catch (Throwable ignored) {}
                        }
                    }
                }
            }, "selrovia-video-audio");
            // Daemon threads do not keep the JVM alive if playback is abandoned.
            at.setDaemon(true);
            at.start();
        }

        // 读视频帧的线程：不停地从 videoProc 的标准输出里读 PPM 帧，塞到 queue 里。
        Thread vt = new Thread(new Runnable() {
            @Override public void run() {
                InputStream in = videoProc.getInputStream();
                try {
                    while (!stopped.get()) {
                        BufferedImage frame0 = readPpm(in);
                        // A malformed header also yields null, ending playback early as if the
                        // stream were over.
                        if (frame0 == null) break; // 读到尾了
                        synchronized (queue) {
                            // The 100 ms timed wait lets the loop recheck stopped even if no
                            // notify arrives after a window close.
                            while (queue.size() >= QUEUE_FRAMES && !stopped.get()) {
                                try { queue.wait(100L); } catch (InterruptedException e) { return; }
                            }
                            queue.add(frame0);
                            queue.notifyAll();
                        }
                    }
                } catch (Throwable ignored) {
                } finally {
                    // ended is set on every exit path, so the timer can finish after an EOF, a bad
                    // frame or an exception.
                    ended.set(true);
                    synchronized (queue) { queue.notifyAll(); }
                }
            }
        }, "selrovia-video-read");
        vt.setDaemon(true);
        vt.start();

        // ffmpeg 的 stderr 随便读一读（不读的话缓冲区满了会把解码进程堵死）。
        drainStderr(videoProc);
        // drainStderr also runs for the audio process so neither ffmpeg stalls on a full stderr
        // pipe.
        if (audioProcFinal != null) drainStderr(audioProcFinal);

        // Example: 30 fps gives round(33.3) = 33 ms; 120 fps gives 8 ms, raised to the 15 ms
        // floor; the 25 fps fallback gives 40 ms.
        final int delay = Math.max(15, (int) Math.round(1000.0 / (fps > 1.0 ? fps : 25.0)));
        final Timer timer = new Timer(delay, null);
        timer.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                if (stopped.get()) { timer.stop(); return; }
                BufferedImage next;
                synchronized (queue) {
                    // poll returns null on an empty queue; notifyAll wakes a reader waiting for
                    // free space.
                    next = queue.poll();
                    queue.notifyAll();
                }
                if (next != null) {
                    panel.setImage(next);
                } else if (ended.get()) {
                    // Reached only when the queue is empty and the reader has ended, so every
                    // buffered frame is shown first.
                    timer.stop();
                    finish(frame, videoProc, audioProcFinal, stopped, onFinished);
                }
            }
        });
        timer.start();

        // Closing never calls finish, so onFinished runs only after playback reaches the end.
        frame.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                stopped.set(true);
                timer.stop();
                kill(videoProc);
                if (audioProcFinal != null) kill(audioProcFinal);
                // Frees the queued frames; the reader sees stopped within one 100 ms wait.
                synchronized (queue) { queue.clear(); }
            }
        });
    }

    /**
     * done is the same flag as stopped, so getAndSet makes this run once and also ends the audio
     * loop without draining.
     */
    private static void finish(JFrame frame, Process videoProc, Process audioProc, AtomicBoolean done, Runnable onFinished) {
        if (done.getAndSet(true)) return; // 已经停止过就不再重复处理
        kill(videoProc);
        if (audioProc != null) kill(audioProc);
        // Disposal is queued, so onFinished runs before the frame actually closes; its exceptions
        // are swallowed.
        SwingUtilities.invokeLater(new Runnable() {
            @Override public void run() { frame.dispose(); }
        });
        if (onFinished != null) {
            try { onFinished.run(); } catch (Throwable ignored) {}
        }
    }

    /** 起一条命令：从标准输入读字节流，输出 PPM 帧序列到标准输出；音频不要。 */
    private static Process startVideoProcess(File ffmpeg) throws IOException {
        // -an drops audio; image2pipe with the ppm codec writes back-to-back P6 images, which
        // readPpm parses one at a time.
        ProcessBuilder pb = new ProcessBuilder(
                ffmpeg.getAbsolutePath(),
                "-hide_banner", "-loglevel", "error",
                "-i", "pipe:0",
                "-an",
                "-vf", "scale=" + MAX_WIDTH + ":-2:flags=fast_bilinear",
                "-f", "image2pipe",
                "-vcodec", "ppm",
                "pipe:1");
        // Keeping stderr separate stops log text from mixing into the binary frame stream.
        pb.redirectErrorStream(false);
        return pb.start();
    }

    /** 起一条命令：从标准输入读字节流，输出 s16le 44100 2声道 的 PCM；视频不要。 */
    private static Process startAudioProcess(File ffmpeg) throws IOException {
        // The s16le, 2-channel, 44100 Hz output must match the AudioFormat built in play.
        ProcessBuilder pb = new ProcessBuilder(
                ffmpeg.getAbsolutePath(),
                "-hide_banner", "-loglevel", "error",
                "-i", "pipe:0",
                "-vn",
                "-f", "s16le",
                "-acodec", "pcm_s16le",
                "-ac", "2",
                "-ar", "44100",
                "pipe:1");
        pb.redirectErrorStream(false);
        return pb.start();
    }

    /** 后台线程把字节流塞进进程标准输入，塞完关掉，让解码器知道"到头了"。 */
    private static void feedStdin(final Process process, final byte[] data) {
        // Example: 150,000 bytes go out as 65536, 65536 and 18928. Closing in finally gives the
        // decoder end-of-input even after a write failure.
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                OutputStream sink = process.getOutputStream();
                try {
                    int off = 0;
                    while (off < data.length) {
                        int chunk = Math.min(65536, data.length - off);
                        sink.write(data, off, chunk);
                        off += chunk;
                    }
                    sink.flush();
                } catch (Throwable ignored) {
                    // 进程提前死了（比如窗口关了），管道断开是正常情况，不用上报。
                } finally {
                    try { sink.close(); } catch (Throwable ignored) {}
                }
            }
        }, "selrovia-video-feed");
        t.setDaemon(true);
        t.start();
    }

    /** ffmpeg 的 stderr 没人读的话缓冲区会满造成解码卡死，所以无脑读掉。 */
    private static void drainStderr(final Process process) {
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    InputStream err = process.getErrorStream();
                    byte[] b = new byte[4096];
                    // read returns -1 at end of stream, ending the loop.
                    while (err.read(b) > 0) { /* 丢弃 */ }
                } catch (Throwable ignored) {}
            }
        }, "selrovia-video-err");
        t.setDaemon(true);
        t.start();
    }

    private static void kill(Process process) {
        try { process.destroy(); } catch (Throwable ignored) {}
    }

    /** 启动一个短命的解码进程，从 stderr 里找 fps；1.5 秒后杀掉该进程，取不到时按 25 算。 */
    private static double probeFps(File ffmpeg, byte[] data) {
        Process proc = null;
        try {
            // Unlike the decode commands, this one has no -loglevel error, so the stream
            // description line reaches stderr; -f null decodes and discards.
            ProcessBuilder pb = new ProcessBuilder(
                    ffmpeg.getAbsolutePath(),
                    "-hide_banner",
                    "-i", "pipe:0",
                    "-f", "null",
                    "-");
            proc = pb.start();
            feedStdin(proc, data);
            final Process probe = proc;
            // Killing the probe closes its stderr, which unblocks readLine; the 3 s deadline below
            // is only checked after a line arrives.
            Thread killer = new Thread(new Runnable() {
                @Override public void run() {
                    try { Thread.sleep(1500L); } catch (InterruptedException ignored) {}
                    kill(probe);
                }
            });
            killer.setDaemon(true);
            killer.start();
            // "Stream #0:0: Video: h264 ..., 30 fps, ..."  找那一行里的 " fps"。
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(proc.getErrorStream(), "UTF-8"));
            String line;
            long deadline = System.currentTimeMillis() + 3000L;
            double best = 0.0;
            while ((line = r.readLine()) != null && System.currentTimeMillis() < deadline) {
                int idx = line.indexOf(" fps");
                // 只认 Video: 流信息行；进度行 "frame=  100 fps=..." 里的帧数不是帧率
                if (idx > 0 && line.contains("Video:")) {
                    // 取 " fps" 前面那一串数字
                    int start = idx;
                    // Walks back over digits and dots: in "..., 29.97 fps, ..." it stops at the
                    // space, giving "29.97". An empty run makes parseDouble throw, which is
                    // ignored.
                    while (start > 0) {
                        char ch = line.charAt(start - 1);
                        if (Character.isDigit(ch) || ch == '.') start--;
                        else break;
                    }
                    try {
                        double v = Double.parseDouble(line.substring(start, idx));
                        // A later matching line overwrites an earlier one, so the last value in
                        // range wins.
                        if (v > 1.0 && v < 240.0) best = v;
                    } catch (Exception ignored) {}
                }
            }
            kill(proc);
            return best > 1.0 ? best : 25.0;
        } catch (Throwable ignored) {
            kill(proc);
            return 25.0;
        }
    }

    /** 从流里读一个 PPM P6 图片，格式不对或读到流尾返回 null。 */
    private static BufferedImage readPpm(InputStream in) throws IOException {
        // Returns null rather than throwing on a missing or wrong magic number, which ends the
        // reader loop.
        int c = readNonSpace(in);
        if (c < 0) return null;
        if (c != 'P') return null;
        c = readNonSpace(in);
        if (c != '6') return null;
        int w = readInt(in);
        int h = readInt(in);
        // readInt consumes one character after the digits, the single whitespace before the binary
        // pixels. max is only checked for being positive, and each pixel is read as three bytes.
        int max = readInt(in);
        // The 8192 limit keeps w*h*3 within int: 8192*8192*3 = 201,326,592.
        if (w <= 0 || h <= 0 || max <= 0 || w > 8192 || h > 8192) return null;
        byte[] data = new byte[w * h * 3];
        int off = 0;
        while (off < data.length) {
            // Loops over short pipe reads; EOF mid-frame drops the partial frame.
            int n = in.read(data, off, data.length - off);
            if (n < 0) return null;
            off += n;
        }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            int ro = y * w * 3;
            for (int x = 0; x < w; x++) {
                int bo = ro + x * 3;
                // Example: bytes 0x12, 0x34, 0x56 pack to 0x123456.
                row[x] = ((data[bo] & 0xff) << 16) | ((data[bo + 1] & 0xff) << 8) | (data[bo + 2] & 0xff);
            }
            img.setRGB(0, y, w, 1, row, 0, w);
        }
        return img;
    }

    /**
     * Treats every character at or below space as whitespace and skips # comments to the end of
     * the line.
     */
    private static int readNonSpace(InputStream in) throws IOException {
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '#') {
                while ((c = in.read()) >= 0 && c != '\n') { }
                continue;
            }
            if (c > ' ') return c;
        }
        return -1;
    }

    /**
     * A non-digit first character yields 0, which readPpm rejects.
     */
    private static int readInt(InputStream in) throws IOException {
        int c = readNonSpace(in);
        long v = 0;
        while (c >= '0' && c <= '9') {
            v = v * 10 + (c - '0');
            // Stops before the long can overflow; any value over 100000 already fails the 8192
            // check.
            if (v > 100000) break;
            c = in.read();
        }
        return (int) v;
    }

    /**
     * Holds the latest frame; setImage is called from the timer on the EDT.
     */
    private static final class FramePanel extends JPanel {
        private BufferedImage image;

        FramePanel() {
            setBackground(Color.BLACK);
            setPreferredSize(new Dimension(640, 360));
        }

        void setImage(BufferedImage image) {
            this.image = image;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Reads the field once so the null check and the drawing use the same image.
            BufferedImage img = this.image;
            if (img == null) return;
            int w = getWidth();
            int h = getHeight();
            // Example: a 660x400 panel and a 640x360 image give s = min(1.031, 1.111) = 1.031, so
            // dw = 660, dh = 371, dx = 0, dy = 14.
            double s = Math.min((double) w / img.getWidth(), (double) h / img.getHeight());
            int dw = Math.max(1, (int) (img.getWidth() * s));
            int dh = Math.max(1, (int) (img.getHeight() * s));
            int dx = (w - dw) / 2;
            int dy = (h - dh) / 2;
            g.drawImage(img.getScaledInstance(dw, dh, Image.SCALE_FAST), dx, dy, null);
        }
    }

    private static void showError(String msg) {
        // The dialog is modal, so the caller waits until it is dismissed.
        JOptionPane.showMessageDialog(null, msg, "视频", JOptionPane.WARNING_MESSAGE);
    }
}
