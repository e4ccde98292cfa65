/*
 * Checks two static VideoPlayer methods. findFfmpeg must return an existing file whose directory
 * is exactly one of the PATH entries. probeFps, which is private and reached by reflection, must
 * read 10 fps from a clip that ffmpeg generates.
 */
package selrovia.desktop;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VideoPlayerTest {

    /** 程序目录和工作目录里都没有 ffmpeg 时，要在 PATH 上找到它（Debian 的 ffmpeg 装在 /usr/bin）。 */
    @Test
    void findsFfmpegOnPath() {
        File f = VideoPlayer.findFfmpeg();
        assertTrue(f.isFile(), "没找到 ffmpeg：" + f);
        String[] path = System.getenv("PATH").split(File.pathSeparator);
        // The parent path is compared as a string to each PATH entry split on the platform
        // separator.
        assertTrue(Arrays.asList(path).contains(f.getParent()), f + " 不在 PATH 上");
    }

    /** 帧率取自 Video: 流信息行；进度行 "frame=   30 fps=..." 里的 30 是帧数，不是帧率。 */
    @Test
    void frameRateComesFromTheStreamLineNotTheProgressLine() throws Exception {
        File mp4 = File.createTempFile("clip", ".mp4");
        // The 3 s clip at rate 10 has 30 frames, so reading the frame count from a progress line
        // would give 30 instead of 10.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=10:duration=3", "-pix_fmt", "yuv420p", "-movflags", "+faststart",
                mp4.getPath()).start().waitFor());
        Method probe = VideoPlayer.class.getDeclaredMethod("probeFps", File.class, byte[].class);
        probe.setAccessible(true);
        // probeFps is static, so the receiver is null; it takes the ffmpeg binary and the clip's
        // bytes, and its boxed result is cast to double.
        assertEquals(10.0, (double) probe.invoke(null, VideoPlayer.findFfmpeg(), Files.readAllBytes(mp4.toPath())));
        mp4.delete();
    }
}
