package selrovia.desktop;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class VideoPlayerTest {

    /** 程序目录和工作目录里都没有 ffmpeg 时，要在 PATH 上找到它（Debian 的 ffmpeg 装在 /usr/bin）。 */
    @Test
    void findsFfmpegOnPath() {
        File f = VideoPlayer.findFfmpeg();
        assertTrue(f.isFile(), "没找到 ffmpeg：" + f);
        String[] path = System.getenv("PATH").split(File.pathSeparator);
        assertTrue(Arrays.asList(path).contains(f.getParent()), f + " 不在 PATH 上");
    }
}
